import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the menus and battles. Per-member static arrays have 3 entries and are
 * indexed by Sprite.kind.
 */
public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public static ResourcePack imageLoader;
  public static ResourcePack archive2;
  public final int canvasWidth;
  public static int panelWidth;
  public static int screenHeight;
  public static int screenWidth;
  public static int battleLevel;
  public static int cameraLeft;
  public static int[] activeUnits;
  public static int[] attackQueue;
  public static int[] attackTimers;
  public int viewX;
  public int viewY;
  public int[][] buttonRects;
  public int[][][] cardOffsets;
  public static int[] atkBuffTurns = new int[3];
  public static int[] slotLimits = new int[3];
  public static int[] rewardCounter = new int[3];
  public static int animFrame;
  public static int cellSize;
  public static int comboCount;
  public static int frameDelay;
  public int battleX;
  public int actorOffsetX;
  public int baseDamage;
  public int cameraX;
  public int[] actorPosX;
  public int[] actorPosY;
  public int[] actorLevel;
  public int[] cdValues;
  public int[] effectValues;
  public int activeSlot;
  public int clearTimer;
  public int activeIndex;
  public int attackerIndex;
  public int[] choices;
  public boolean isPaused;
  public boolean autoBattle;
  public boolean battleActive;
  public boolean inputLocked;
  public boolean canUse;
  public boolean[] actionFlags;
  public static boolean[] blockedFlags = new boolean[3];
  public static boolean captureSuccess = false;
  public static byte screenState;
  public byte[] levelData;
  public byte itemUseMode;
  public static byte currentClass;
  public String[] buttonLabels;
  public static String[] archiveTexts = new String[3];
  public Image backgroundImage2;
  public Image armImage;
  public Image[] cardImages;
  public static Image headerImage;
  public static Image cardIcon;
  public static Image imgPanel;
  public static Image closeImage;
  public static Image armFrameImage;
  public static Image badgeImage;
  public static Image armRoleImage;
  public static Image[] buttonImages = new Image[3];
  public static Image[] glassSkillImages = new Image[2];
  public static Image[] bladeImages = new Image[2];
  public static Image[] arrowImages = new Image[2];
  public int cellX;
  public int cellY;
  public int cellW;
  public int cellH;
  public int attackPower;
  public int defensePower;
  public int cellGap;
  public static boolean altForm;
  public static boolean clearFlag;
  public static byte nextScene;
  public static int activeIndex2;
  public static boolean blackScreen = false;
  public static Sprite player;
  public static SlotTable actors = new SlotTable(30);
  public static SlotTable actorList = new SlotTable(3);
  public static Sprite[] partyMembers;
  public static Sprite[] enemies;
  public static Image[] battleImages = new Image[3];
  public static Random random = new Random();
  public int[][] grid;
  public static int[] itemCounts;
  public byte categoryKey;
  public static int[] hpValues = new int[3];
  public static int[] maxHpValues = new int[3];
  public static int[] actorMp = new int[3];
  public static int[] actorMaxMp = new int[3];
  public static int[] actorAtk = new int[3];
  public int[] atkArr;
  public int[] baseAtk;
  public int actionDelay;
  public int actionTimer;
  public boolean actionPending;
  public MenuView btnStart;
  public MenuView actionSelector;
  public MenuView battleMenu;
  public MenuView btnItem;
  public MenuView armMenu;

  /**
   * Loads only the images that are still null, but the arm menu is rebuilt on every call. It
   * leaves the screen in state 19 with 18 as the next scene.
   */
  public void loadImages() {
    if (armImage == null) {
      armImage = imageLoader.getPackedImage("/arm.png");
    }
    if (headerImage == null) {
      headerImage = imageLoader.getPackedImage("/sd.png");
    }
    if (cardImages[0] == null) {
      cardImages[0] = imageLoader.getPackedImage("/num1_1.png");
    }
    if (cardImages[1] == null) {
      cardImages[1] = imageLoader.getPackedImage("/num1_2.png");
    }
    if (cardImages[2] == null) {
      cardImages[2] = imageLoader.getPackedImage("/num2_1.png");
    }
    if (cardImages[3] == null) {
      cardImages[3] = imageLoader.getPackedImage("/num2_2.png");
    }
    if (cardImages[4] == null) {
      cardImages[4] = imageLoader.getPackedImage("/num3.png");
    }
    if (armFrameImage == null) {
      armFrameImage = imageLoader.getPackedImage("/armf.png");
    }
    if (badgeImage == null) {
      badgeImage = imageLoader.getPackedImage("/wxjs.png");
    }
    if (armRoleImage == null) {
      armRoleImage = imageLoader.getPackedImage("/armrole0.png");
    }
    if (cardIcon == null) {
      cardIcon = imageLoader.getPackedImage("/menuname.png");
    }
    if (imgPanel == null) {
      imgPanel = imageLoader.getPackedImage("/menudata.png");
    }
    if (closeImage == null) {
      closeImage = imageLoader.getPackedImage("/money.png");
    }
    armMenu = new MenuView(armImage, levelData, 8, 9, 0, 0, 5, 1);
    armMenu.setLayout(cardOffsets[0], buttonRects[0]);
    armMenu.focus();
    armMenu.showFrame = false;
    armMenu.showArrows = true;

    applySlotAssignment(0);
    itemUseMode = 0;
    nextScene = 18;
    screenState = 19;
  }

  public void releaseImages()
  {
    // armImage is kept when activeIndex2 is -1.
    if (activeIndex2 != -1)
      armImage = null;
    headerImage = null;
    cardImages[0] = null;
    cardImages[1] = null;
    cardImages[2] = null;
    cardImages[3] = null;
    cardImages[4] = null;
    armFrameImage = null;
    badgeImage = null;
    armRoleImage = null;
    cardIcon = null;
    imgPanel = null;
    closeImage = null;
    itemUseMode = 0;
  }

  /**
   * The three slots are loaded before the menu is built. Scene 110 sizes the menu from the screen
   * width, and every other scene uses a fixed 150.
   */
  public void buildOptionMenu() {
    for (int i = 0; i < 3; i++) {
      loadSlot(i);
    }

    if (nextScene == 110) {
      btnItem = new MenuView(null, archiveTexts, 0, 0, 3, 1, screenWidth - 25);
    }
    else {
      btnItem = new MenuView(null, archiveTexts, 0, 0, 3, 1, 150);
    }

    btnItem.showFrame = false;
    btnItem.leftAlign = true;
    btnItem.centerVertically();
    btnItem.centerHorizontally();
    btnItem.focus();

    screenState = 35;
  }

  /**
   * The member's kind indexes the per-member stat arrays. A flipped member refuses the item. HP is
   * clamped to the maximum.
   */
  public void restoreHp(int arg, int arg1)
  {
    Sprite sprite = (Sprite)actorList.get(arg);
    if (sprite.flipped) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    byte b = sprite.kind;
    hpValues[b] += getLayerB(arg1, 7);
    if (hpValues[b] > maxHpValues[b])
      hpValues[b] = maxHpValues[b];
  }

  /**
   * Same rules as restoreHp, applied to MP.
   */
  public void restoreMp(int arg, int arg1)
  {
    Sprite sprite = (Sprite)actorList.get(arg);
    if (sprite.flipped) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    byte b = sprite.kind;
    actorMp[b] += getLayerB(arg1, 8);
    if (actorMp[b] > actorMaxMp[b])
      actorMp[b] = actorMaxMp[b];
  }

  /**
   * Timed stat item. Modes 1, 2 and 3 set a turn counter from column 2, then rebuild the stat from
   * its base value. Using it again resets the duration and does not stack. tickBuffs restores the
   * base when the counter reaches zero.
   */
  public void equipItem(int arg, int arg1, int arg2)
  {
    Sprite sprite = (Sprite)actorList.get(arg);
    if ((activeIndex2 == 0) || (sprite.flipped)) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    byte b = sprite.kind;
    if (arg2 == 1) {
      atkBuffTurns[b] = getLayerB(arg1, 2);
      // The member in activeUnits[0] gets one extra turn on the counter.
      if (arg == activeUnits[0])
      {
        atkBuffTurns[b] += 1;
      }
      atkArr[b] = actorPosX[b];
      // Percentage boost over the base: base 80 with a value of 25 gives 80 + 80 * 25 / 100 = 100.
      atkArr[b] += atkArr[b] * getLayerB(arg1, 9) / 100;
    }
    if (arg2 == 2) {
      slotLimits[b] = getLayerB(arg1, 2);
      baseAtk[b] = actorPosY[b];
      baseAtk[b] += baseAtk[b] * getLayerB(arg1, 10) / 100;
    }
    if (arg2 == 3) {
      rewardCounter[b] = getLayerB(arg1, 2);
      actorAtk[b] = actorLevel[b];
      actorAtk[b] += getLayerB(arg1, 11);
    }
  }

  /**
   * Permanent increases that add directly onto the current values. Raising the max HP or MP does
   * not change current HP or MP. Any arg2 outside 1..5 does nothing.
   */
  public void boostItem(int arg, int arg1, int arg2)
  {
    if (activeIndex2 == -1) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    Sprite sprite = (Sprite)actorList.get(arg);
    byte b = sprite.kind;
    if (arg2 == 1) {
      maxHpValues[b] += getLayerB(arg1, 7);
    } else if (arg2 == 2) {
      actorMaxMp[b] += getLayerB(arg1, 8);
    } else if (arg2 == 3) {
      atkArr[b] += getLayerB(arg1, 9);
    } else if (arg2 == 4) {
      baseAtk[b] += getLayerB(arg1, 10);
    }
    else if (arg2 == 5)
      actorAtk[b] += getLayerB(arg1, 11);
  }

  /**
   * Only works on a member whose flipped flag is set; it clears the flag and re-adds the member to
   * the acting list. On any other member it refuses the item and sets canUse to false.
   */
  public void restockItem(int arg, int arg1)
  {
    Sprite sprite = (Sprite)actorList.get(arg);
    if (sprite.flipped) {
      byte b = sprite.kind;
      sprite.flipped = false;
      choices[0] += 1;
      // rebuild the list of party members that can still act
      int i = 0;
      // choices[0] holds the count and choices[1..count] the actorList indices of unflipped
      // members in ascending order. Each k resumes scanning after the index found for k - 1, so no
      // index repeats.
      for (int k = 1; k < choices[0] + 1; k++) {
        for (int j = i; j < actorList.count; j++) {
          if (!((Sprite)actorList.get(j)).flipped)
          {
            System.out.println(new StringBuffer().append("i==").append(k).toString());
            System.out.println(new StringBuffer().append("j==").append(j).toString());
            choices[k] = j;
            i = j + 1;
            break;
          }
        }
      }
      // Mode 1 adds 15 percent of max HP (3/20: max 200 gives +30) without clamping to the
      // maximum. Mode 2 restores HP to the maximum.
      if (arg1 == 1)
        hpValues[b] += maxHpValues[b] * 3 / 20;
      else if (arg1 == 2)
        hpValues[b] = maxHpValues[b];
      attackTimers[b] = 0;
    }
    else {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
    }
  }

  /**
   * Damage roll. Because Random.nextInt() can be negative, "% n" yields -(n-1)..n-1. So 95 +
   * nextInt() % 6 scales by 90..100 percent, and 100 + nextInt() % 10 by 91..109 percent. When arg
   * is 1 the result goes to cellW, otherwise to cellH.
   */
  public void calcDamage(int arg)
  {
    if (arg == 1) {
      // Example: baseAtk 40 with a roll of 0 gives 40 * 95 / 100 = 38. If this attacker is
      // activeSlot, 38 / 4 = 9 is added, giving 47.
      defensePower = 
        baseAtk[partyMembers[attackerIndex].kind] * (95 + random.nextInt() % 6) / 100;
      if (attackerIndex == activeSlot) {
        defensePower += defensePower / 4;
      }
      if (clearFlag)
      {
        if (autoBattle)
          cellW = cameraX;
        else
          cellW = baseDamage;
      } else {
        cellX = (enemies[attackQueue[0]].stunTime * (100 + random.nextInt() % 10) / 100);
        cellW = (cellX - defensePower);
      }

      // Zero or negative damage is replaced by 10 + nextInt() % 10, which is 1..19, so a hit never
      // deals nothing.
      if (cellW <= 0) {
        cellW = (random.nextInt() % 10 + 10);
      }
      // Cleared after each enemy-side roll, so the activeSlot bonus applies to one calculation
      // only.
      activeSlot = -1;
    } else {
      if (altForm) {
        cellH = (calcPrice(cellGap, partyMembers[activeUnits[0]].kind) * (100 + random.nextInt() % 5) / 100);
      }
      else {
        attackPower = (atkArr[partyMembers[activeUnits[0]].kind] * (100 + random.nextInt() % 10) / 100);
        cellY = (enemies[activeIndex].knockback * (95 + random.nextInt() % 6) / 100);
        cellH = (attackPower - cellY);
        if (cellH <= 0) {
          cellH = (random.nextInt() % 10 + 10);
        }
        if (captureSuccess)
        {
          // Adds four fifths of the damage: 50 becomes 50 + 40 = 90.
          cellH += cellH * 4 / 5;
        }
      }
    }
  }

  public void loadSceneImages(int arg1, boolean arg2) {
    actorOffsetX = -24;
    actionFlags[2] = (this.actionFlags[1] = this.actionFlags[0] = false);
    battleActive = true;

    // When arg2 is true the damage comes from calcPrice with a 96..104 percent roll. Otherwise
    // calcDamage runs, with 1 when clearFlag is set and 0 when it is not.
    if (arg2) {
      cellH = (calcPrice(arg1, partyMembers[activeUnits[0]].kind) * (100 + random.nextInt() % 5) / 100);
    }
    else {
      int i = 0;
      if (clearFlag) {
        i = 1;
      }
      calcDamage(i);
    }

    // Every effect array is dropped first, so only the images of the chosen effect stay
    // referenced. Each case then allocates its own array.
    battleImages = null;
    buttonImages = null;
    glassSkillImages = null;
    bladeImages = null;
    arrowImages = null;
    switch (arg1) {
    case 14:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg02.png");
      }
      if (glassSkillImages == null) {
        glassSkillImages = new Image[1];
      }
      if (glassSkillImages[0] == null) {
        glassSkillImages[0] = imageLoader.getPackedImage("/mg14.png");
      }
      clearTimer = -1996554240;
      break;
    case 12:
      if (buttonImages == null) {
        buttonImages = new Image[2];
        buttonImages[0] = imageLoader.getPackedImage("/mg12.png");
        buttonImages[1] = imageLoader.getPackedImage("/mg13.png");
      }
      clearTimer = -2013265665;
      break;
    case 15:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg15.png");
      }
      if (bladeImages == null) {
        bladeImages = new Image[2];
      }
      if (bladeImages[0] == null) {
        bladeImages[0] = imageLoader.getPackedImage("/mg151.png");
      }
      if (bladeImages[1] == null) {
        bladeImages[1] = imageLoader.getPackedImage("/mg152.png");
      }
      clearTimer = -2013265665;
      break;
    case 16:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg16.png");
      }
      clearTimer = -2013265665;
      break;
    case 13:
      clearTimer = -2013200640;
      break;
    case 17:
      clearTimer = -1999406348;
      break;
    case 11:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg11.png");
      }
      clearTimer = -2013265665;
      break;
    case 8:
      blackScreen = true;
      break;
    case 9:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/actArrow_1.png");
        battleImages[1] = imageLoader.getPackedImage("/actArrow_2.png");
      }
      clearTimer = -2013265665;
      break;
    case 7:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg151.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg152.png");
      }
      clearTimer = -2013265665;
      break;
    case 10:
      if (battleImages == null) {
        battleImages = new Image[2];
        if (clearFlag) {
          battleImages[0] = imageLoader.getPackedImage("/mg83.png");
          battleImages[1] = imageLoader.getPackedImage("/mg84.png");
        }
        else {
          battleImages[0] = imageLoader.getPackedImage("/mg81.png");
          battleImages[1] = imageLoader.getPackedImage("/mg82.png");
        }
      }
      clearTimer = -2013265665;
      blackScreen = true;
      break;
    case 3:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (altForm) {
        if (battleImages[0] == null)
          battleImages[0] = imageLoader.getPackedImage("/mg41.png");
      }
      else if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg42.png");
      }
      clearTimer = -1996553985;
      break;
    case 6:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg7.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg71.png");
      }
      // cdValues are staggered in steps of 6 (0, 6, 12, ...). effectValues is a 12-step cycle that
      // is symmetric around zero and peaks at plus and minus 30.
      for (int j = 0; j < cdValues.length; j++)
      {
        cdValues[j] = (j * 6);
      }
      effectValues = new int[] { 0, 15, 26, 30, 26, 15, 0, -15, 
        -26, -30, -26, -15 };
      clearTimer = -2013200640;
      break;
    case 5:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg6.png");
      }
      clearTimer = -1275068416;
      break;
    case 4:
      if (battleImages == null) {
        battleImages = new Image[3];
      }
      if ((battleImages[0] == null) && (battleImages[0] == null)) {
        battleImages[0] = imageLoader.getPackedImage("/mg5.png");
      }
      clearTimer = -2013265665;
      break;
    case 18:
      if (battleImages == null) {
        battleImages = new Image[3];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg19.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg182.png");
      }
      if (battleImages[2] == null) {
        battleImages[2] = imageLoader.getPackedImage("/mg183.png");
      }
      clearTimer = -1275068416;
      break;
    case 0:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg02.png");
      }
      clearTimer = -2013200640;
      break;
    case 1:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg02.png");
      }
      clearTimer = -2013200640;
      break;
    case 19:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getPackedImage("/mg02.png");
      }
      if (arrowImages == null) {
        arrowImages = new Image[2];
      }
      if (arrowImages[0] == null) {
        arrowImages[0] = imageLoader.getPackedImage("/actArrow_1.png");
      }
      if (arrowImages[1] == null) {
        arrowImages[1] = imageLoader.getPackedImage("/actArrow_2.png");
      }
      clearTimer = -1275068416;
      break;
    case 2:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getPackedImage("/mg3.png");
      }
      clearTimer = -1996488960;
    }
  }

  /**
   * Shifts the history down by one entry and stores the newest player x, y and facing at index 0,
   * dropping the oldest entry. The loop runs from the end so that no entry is overwritten before
   * it has been copied.
   */
  public void recordPosition()
  {
    for (int i = grid.length - 1; i > 0; i--) {
      grid[i][0] = grid[(i - 1)][0];
      grid[i][1] = grid[(i - 1)][1];
      grid[i][2] = grid[(i - 1)][2];
    }
    grid[0][0] = player.positionX;
    grid[0][1] = player.positionY;
    grid[0][2] = player.facing;
  }

  /**
   * Mode 0 matches items whose category value is 5..19, and mode 1 matches values above 19.
   * Returns true if any matching item has a positive count. Any other mode returns false.
   */
  public boolean hasMemberOfKind(int arg1) {
    boolean aFlag = false;
    for (int i = 0; i < itemCounts.length; i++) {
      if (((arg1 == 0) && (getLayerB(i, categoryKey) >= 5) && (getLayerB(i, categoryKey) <= 19)) || ((arg1 == 1) && (getLayerB(i, categoryKey) > 19)))
      {
        if (itemCounts[i] > 0)
          aFlag = true;
      }
    }
    return aFlag;
  }

  /**
   * Only on-screen sprites move. A sprite that cannot be placed turns with direction 1. A
   * placeable sprite that is not grounded turns using its last direction.
   */
  public void useEntry(Sprite arg) {
    if (isOnScreen(arg)) {
      if (canPlace(arg)) {
        if (!arg.grounded)
          randomTurn(arg, arg.lastDirection);
      }
      else
        randomTurn(arg, 1);
    }
  }

  /**
   * Returns the first actor of that kind, or null when none matches.
   */
  public Sprite findItemByType(int arg1) {
    for (int i = 0; i < actors.size(); i++) {
      if (((Sprite)actors.get(i)).kind == arg1) {
        return (Sprite)actors.get(i);
      }
    }
    return null;
  }

  /**
   * Mode 0 sets screenState before checking MP. Without MP it only shows the dialog and returns,
   * with the menu already closed.
   */
  public void enterMode(int arg) {
    switch (arg) {
    case 0:
      battleMenu = null;
      screenState = 18;
      if (actorMp[currentClass] <= 0) {
        showDialog("灵力不够了！", 2000, false); return;
      }
      actionDelay = 5;
      actionTimer = 0;
      actionPending = true;
      if (currentClass == 0) {
        if (backgroundImage2 == null) {
          backgroundImage2 = imageLoader.getPackedImage("/glass.png");
        }
        if (!blockedFlags[0])
        {
          blockedFlags[0] = true;
        }
      } else if (currentClass == 1) {
        blockedFlags[1] = true;
        // The image is cleared first, so the check below always reloads it. This sheet uses 25x43
        // frames and a step of 8; exitMode must restore the 18x36, step 4 values.
        player.mainImage = null;
        if (player.mainImage == null) {
          player.mainImage = imageLoader.getPackedImage("/rr0.png");
          player.frameWidth = 25;
          player.frameHeight = 43;
          player.moveStep = 8;
        }
      }

      break;
    case 1:
      battleMenu = null;
      screenState = 18;
    }
  }

  public void exitMode(int arg1)
  {
    switch (arg1) {
    case 0:
      if (currentClass == 0) {
        if (blockedFlags[0]) {
          blockedFlags[0] = false;
        }
        backgroundImage2 = null;
      } else if (currentClass == 1) {
        blockedFlags[1] = false;
        player.mainImage = null;
        if (player.mainImage == null) {
          player.mainImage = imageLoader.getPackedImage("/r0.png");
          player.frameWidth = 18;
          player.frameHeight = 36;
          player.moveStep = 4;
        }
      }
      actionSelector = null;
      // State 16 is kept. Every other state returns to 18.
      if (screenState != 16) {
        screenState = 18;
      }
      break;
    case 1:
      actionSelector = null;
      if (screenState != 16)
        screenState = 18;
    }
  }

  /**
   * buttonLabels must hold at least battleX entries.
   */
  public void showNameMenu() {
    String[] strings = new String[battleX];
    for (int i = 0; i < battleX; i++) {
      strings[i] = buttonLabels[i];
    }
    btnStart = new MenuView(null, strings, 0, 40, battleX, 1, 130);
    btnStart.centerVertically();
    screenState = 106;
  }

  /**
   * Counts down the three timed effects for one member. A counter that reaches exactly zero
   * restores that stat from its base array. Counters already at zero are left alone.
   */
  public void tickBuffs(int arg)
  {
    byte b = ((Sprite)actorList.get(arg)).kind;
    if (atkBuffTurns[b] > 0) {
      atkBuffTurns[b] -= 1;
      if (atkBuffTurns[b] == 0)
        atkArr[b] = actorPosX[b];
    }
    if (slotLimits[b] > 0) {
      slotLimits[b] -= 1;
      if (slotLimits[b] == 0)
        baseAtk[b] = actorPosY[b];
    }
    if (rewardCounter[b] > 0) {
      rewardCounter[b] -= 1;
      if (rewardCounter[b] == 0)
        actorAtk[b] = actorLevel[b];
    }
  }

  public static void drawImage(Graphics graphics, Image image, int x, int y)
  {
    if (image != null)
      graphics.drawImage(image, x, y, GraphicsUtil.ANCHOR);
  }

  /**
   * The image must be non-null because its size is read before drawing. Unlike drawImage, this
   * method has no null check.
   */
  public static void drawImageEx(Graphics graphics, Image image, int x, int y, int opacity)
  {
    GraphicsUtil.drawTransformedImage(graphics, image, 0, 0, image.getWidth(), image.getHeight(), opacity, x, y);
  }
}
