import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
  private Thread gameThread;
  public SlotTable effects = new SlotTable(20);
  public static int cursorIndex;
  public static int gameMode;
  public static int screenHeight;
  public boolean actionPending2;
  public static int attackTimers[];
  public int fallbackIndex;
  public static int[] slotOffsetY = new int[]{0,-78,78};
  public int bonusFrames;
  public int currentRoleIndex;
  public static Sprite[] enemies;
  public int grid[][];
  public byte adjacency[][];
  public byte charges[];
  public boolean[] actionFlags;
  public final static int equipTable[][][] = {{{1,1},{1,0},{0,2},{11,0},{6,16}},{{7,1},{7,0},{10,2},{11,4},{8,11}},{{5,5},{5,4},{1,8},{9,3},{6,14}}};
  public boolean intro;
  public static int[] activeUnits;
  public int activeIndex;
  public static byte currentClass;
  public static boolean busyFlag;
  public static Sprite player;
  public static SlotTable actors = new SlotTable(30);
  public static SlotTable actorList = new SlotTable(3);
  public static Sprite[] partyMembers;
  public MenuView battleMenu2;

  public MenuView activeMenu;

  public MenuView btnOk;

  public int facing;

  public int cellCol;

  public static short[][] layerA;
  public static int screenWidth;
  public byte categoryKey;
  public static short[][] armData;
  public static ResourcePack imageLoader;
  public static short[][] layerC;
  public boolean autoBattle;
  public MenuView actionMenu2;
  public boolean[] actorReady;
  public MenuView battleMenu3;
  public int cameraX;
  public Image cardImages[];
  public static byte screenState;
  public int cellCount;
  public int anchorY;
  public int activeIndex3;
  public int backgroundOffset;
  public static Image tileImages[][] = new Image[3][4];
  public static byte nextScene;
  public int actorHeight;
  public static int atkBuffTurns[] = new int[3];
  public int activeCount;
  public boolean isPaused;
  public static ResourcePack archive2;
  public int buffTime;
  public int stepCount;
  public int bonusScore;

  public int shopMode;
  public MenuView battleMenu;

  public int actionMode;

  public static final String[] equipMenuLabels = new String[]{"购买装备", "卖出装备"};
  public static final String[] itemMenuLabels = new String[]{"购买道具", "卖出道具"};
  public static final String[] stopMechanismLabels = new String[]{"停止机关破解", "暂时不停止"};
  public static final String[] useMechanismLabels = new String[]{"使用机关破解", "暂时不使用"};
  public static final String[] stopMazeLabels = new String[]{"停止奇门遁甲", "继续奇门遁甲"};
  public static final String[] useMazeLabels = new String[]{"使用奇门遁甲", "现在不使用"};
  public static final String[] stopTrackLabels = new String[]{"停止寻踪觅影", "暂时不停止"};
  public static final String[] useTrackLabels = new String[]{"使用寻踪觅影", "暂时不使用"};

  public int currentValue;
  public static Random random = new Random();

  public static byte armRanks[];
  public static final String[] soundLabel = new String[]{"音效："};

  public static int []itemCounts;


  public int []offset;

  private static final int S_MENU2 = 107;
  private static final int S_SHOP = 109;
  private static final int S_STAT = 108;
  public int tileWidth;
  public int tileHeight;

  public static final String[] buyMenuLabels = new String[]{"购买", "说明", "取消"};
  public static final String[] sellMenuLabels = new String[]{"卖出", "说明", "取消"};

  public MenuView actionMenu;

  public MenuView actionSelector;

  public void showEquipMenu() {
    int u;
    // shopMode 0 shows the equipment menu; any other value shows the item menu.
    if(this.shopMode == 0) {
      // The labels are copied into a fresh array, so MenuView never receives the shared static
      // array.
      String[] messageText = new String[equipMenuLabels.length];
      for(u = 0; u < equipMenuLabels.length; ++u) {
        messageText[u] = equipMenuLabels[u];
      }
      this.activeMenu = new MenuView((Image)null, messageText, 0, 40, 2, 1, 78);
      this.activeMenu.centerHorizontally();
      screenState = S_SHOP;
    } else {
      String[] messageText = new String[itemMenuLabels.length];
      for(u = 0; u < itemMenuLabels.length; ++u) {
        messageText[u] = itemMenuLabels[u];
      }
      this.activeMenu = new MenuView((Image)null, messageText, 0, 40, 2, 1, 78);
      this.activeMenu.centerHorizontally();
      screenState = S_SHOP;
    }
  }

  public void showItemMenu(int i) {
    int u;
    // i selects the menu: 0 is track, 1 is maze, 2 is mechanism. Any other value keeps the
    // previous battleMenu but still switches the screen.
    currentClass = (byte)i;
    //----------------------------出现按钮--------------------
    String[] labels;
    if(i == 1) {
      labels = new String[useMazeLabels.length];
      for(u = 0; u < useMazeLabels.length; ++u) {
        labels[u] = useMazeLabels[u];
      }

      this.battleMenu = new MenuView((Image)null, labels, 0, 40, 2, 1, 88);
      this.battleMenu.centerHorizontally();
      this.battleMenu.centerVertically();
    }

    if(i == 0) {
      labels = new String[useTrackLabels.length];
      for(u = 0; u < useTrackLabels.length; ++u) {
        labels[u] = useTrackLabels[u];
      }

      this.battleMenu = new MenuView((Image)null, labels, 0, 40, 2, 1, 88);
      this.battleMenu.centerHorizontally();
      this.battleMenu.centerVertically();
    }

    if(i == 2) {
      labels = new String[useMechanismLabels.length];
      for(u = 0; u < useMechanismLabels.length; ++u) {
        labels[u] = useMechanismLabels[u];
      }

      this.battleMenu = new MenuView((Image)null, labels, 0, 40, 2, 1, 88);
      this.battleMenu.centerHorizontally();
      this.battleMenu.centerVertically();
    }
    screenState = S_MENU2;
  }

  /**
   * Builds the matching stop menu with the same i values as showItemMenu, then switches to S_STAT.
   */
  public void showSkillMenu(int i) {
    int u;
    if(i == 1) {
      String[] labels = new String[stopMazeLabels.length];
      for(u = 0; u < stopMazeLabels.length; ++u) {
        labels[u] = stopMazeLabels[u];
      }
      this.actionSelector = new MenuView((Image)null, labels, 0, 40, 2, 1, 88);
      this.actionSelector.centerHorizontally();
      this.actionSelector.centerVertically();
    }

    if(i == 0) {
      String[] labels = new String[stopTrackLabels.length];
      for(u = 0; u < stopTrackLabels.length; ++u) {
        labels[u] = stopTrackLabels[u];
      }
      this.actionSelector = new MenuView((Image)null, labels, 0, 40, 2, 1, 88);
      this.actionSelector.centerHorizontally();
      this.actionSelector.centerVertically();
    } else if(i == 2) {
      String[] labels = new String[stopMechanismLabels.length];
      for(u = 0; u < stopMechanismLabels.length; ++u) {
        labels[u] = stopMechanismLabels[u];
      }
      this.actionSelector = new MenuView((Image)null, labels, 0, 40, 2, 1, 88);
      this.actionSelector.centerHorizontally();
      this.actionSelector.centerVertically();
    }
    screenState = S_STAT;
  }

  public void showTradeMenu() {
    String[] messageText;
    int u;
    // actionMode 0 shows the buy options; any other value shows the sell options. Both lead to
    // screen 111.
    if(actionMode == 0) {
      messageText = new String[buyMenuLabels.length];
      for(u = 0; u < buyMenuLabels.length; ++u) {
        messageText[u] = buyMenuLabels[u];
      }
      this.actionMenu = new MenuView((Image)null, messageText, 0, 40, 3, 1, 78);
      this.actionMenu.centerHorizontally();
      screenState = 111;
    } else {
      messageText = new String[sellMenuLabels.length];
      for(u = 0; u < sellMenuLabels.length; ++u) {
        messageText[u] = sellMenuLabels[u];
      }
      this.actionMenu = new MenuView((Image)null, messageText, 0, 40, 3, 1, 78);
      this.actionMenu.centerHorizontally();
      screenState = 111;
    }

  }

  private void handleItemSelect(Sprite unit) {

    // If the unit can be placed, it keeps moving in its last direction; otherwise it is moved in
    // direction 1.
    if (canPlace(unit))
      moveActor(unit, unit.lastDirection);
    else {
      moveActor(unit, 1);
    }
  }

  public void drawTiledFrame(Graphics g, Image image, int x, int y, int width, int height)
  {
    // The left half of the image is the corner and the right half is the edge. halfH is the full
    // image height, not half of it.
    int halfW = image.getWidth() / 2;
    int halfH = image.getHeight();
    for (int i = 0; i < width / halfW; i++) {
      GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, halfH, 0, x + halfW * i, y);
      GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, halfH, 3, x + halfW * i, y + height - halfH);
    }
    // The sides and corners are skipped when the box is no larger than one image cell, so only the
    // top and bottom strips appear.
    if ((width > halfW) && (height > halfH)) {
      // The side strips are clipped 3 pixels in from the top and bottom so they do not draw over
      // the top and bottom edges.
      g.setClip(x, y + 3, width, height - 6);
      for (int i = 0; i < height / halfH; i++) {
        GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, halfH, 6, x, y + halfH * i);
        GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, halfH, 5, x + width - halfW, y + halfH * i);
      }
    }
    if ((width > halfW) && (height > halfH)) {
      // The clip must be reset to the full screen before the corners are drawn, or they would be
      // cut off by the side-strip clip.
      g.setClip(0, 0, screenWidth, screenHeight);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, halfH, 0, x, y);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, halfH, 2, x + width - halfW, y);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, halfH, 1, x, y + height - halfH);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, halfH, 3, x + width - halfW, y + height - halfH);
    }
  }

  /**
   * Draws a box from a frame image split into four u×u cells: corner at (0,0), top edge at (u,0),
   * side edge at (0,u) and fill at (u,u). Here u is half the image width, so the image is taken to
   * be square.
   */
  public static void drawFramedBox(Graphics graphics, Image frameImage, int x, int y, int width, int height)
  {
    int u = frameImage.getWidth() / 2;

    int col;
    // Tiles cover columns 1 to (width-2u)/u+1. For example, width 100 and u 8 give 11 tiles, from
    // x+8 to x+96, so the last one runs under the right edge.
    for (col = 1; col <= (width - u * 2) / u + 1; ++col)
    {
      for (int row = 1; row <= (height - u * 2) / u + 1; ++row) {
        GraphicsUtil.drawTransformedImage(graphics, frameImage, u, u, u, u, 0, x + col * u, y + u * row);
      }
    }

    for (col = 1; col <= (width - u * 2) / u + 1; ++col) {
      GraphicsUtil.drawTransformedImage(graphics, frameImage, u, 0, u, u, 0, x + col * u, y);
      GraphicsUtil.drawTransformedImage(graphics, frameImage, u, 0, u, u, 1, x + col * u, y + (height - u));
    }

    for (col = 1; col <= (height - u * 2) / u + 1; ++col) {
      GraphicsUtil.drawTransformedImage(graphics, frameImage, 0, u, u, u, 0, x, y + col * u);
      GraphicsUtil.drawTransformedImage(graphics, frameImage, 0, u, u, u, 2, x + width - u, y + u * col);
    }

    // Corners are drawn last so they cover the fill and edge tiles that run past the border.
    GraphicsUtil.drawTransformedImage(graphics, frameImage, 0, 0, u, u, 0, x, y);
    GraphicsUtil.drawTransformedImage(graphics, frameImage, 0, 0, u, u, 1, x, y + height - u);
    GraphicsUtil.drawTransformedImage(graphics, frameImage, 0, 0, u, u, 2, x + width - u, y);
    GraphicsUtil.drawTransformedImage(graphics, frameImage, 0, 0, u, u, 3, x + width - u, y + height - u);
    // The extra black inner border is drawn only on screen 36, or on screen 35 when the next scene
    // is 110.
    if ((screenState == 36) || ((screenState == 35) && (nextScene == 110))) {
      graphics.setColor(0);
      graphics.drawLine(x + 4, y + 5, x + width - 5, y + 5);
      graphics.drawLine(x + 4, y + height - 6, x + width - 5, y + height - 6);
      graphics.drawLine(x + 5, y + 4, x + 5, y + height - 5);
      graphics.drawLine(x + width - 6, y + 4, x + width - 6, y + height - 5);
      graphics.drawRect(x + 5, y + 5, 3, 3);
      graphics.drawRect(x + 5, y + height - 9, 3, 3);
      graphics.drawRect(x + width - 9, y + 5, 3, 3);
      graphics.drawRect(x + width - 9, y + height - 9, 3, 3);
    }
  }

  public static int getLayerB(int row, int col) {
    return GameCanvas.armData[row][col];
  }

  public static int getLayerC(int row, int col) {
    return GameCanvas.layerC[row][col];
  }

  public static int getLayerA(int row, int col) {
    return GameCanvas.layerA[row][col];
  }


  /**
   * Clears target highlights. For a party, the whole party is cleared when the selected option's
   * adjacency entry is 1; otherwise only activeIndex is cleared. activeIndex always ends at -1,
   * which selectFreeSlot checks for.
   */
  public void clearSelection(boolean flag)
  {
    if (flag)
    {


      if (adjacency[partyMembers[activeUnits[0]].kind][battleMenu3.getSelectedIndex()] ==  1){
        for (int i = 0; i < partyMembers.length; i++) {
          partyMembers[i].highlighted = false;
        }
      } else {
        partyMembers[activeIndex].highlighted = false;
      }
    }
    else if (intro)
    {
      for (int i = 0; i < enemies.length; i++) {
        enemies[i].highlighted = false;
      }
    }
    else enemies[activeIndex].highlighted = false;

    activeIndex = -1;
  }

  public void selectFreeSlot()
  {
    busyFlag = true;
    // Scans enemies from index 0, wrapping around, and highlights the first one that is not
    // flipped. The scan ends only when such an enemy exists.
    if (activeIndex == -1) {
      boolean resetFlag = true;
      for (int i = 0; resetFlag; ) {
        if (!enemies[i].flipped) {
          enemies[i].highlighted = true;
          activeIndex = i;
          resetFlag = false;
        } else {
          i++; if (i > enemies.length - 1) i = 0; 
        }
      }battleMenu2.highlightOn = false;
      battleMenu2.focus();
      busyFlag = false;
    }
  }


  public void syncPlayerPosition()
  {
    int x1 = cellCol * tileWidth;
    int x2 = backgroundOffset * tileHeight;

    // All 16 grid rows get the same x, y and facing, so none keep an older position. For example,
    // cellCol 3 and tileWidth 16 give x 48.
    for (int i = 0; i < 16; i++)
    {
      grid[i][0] = x1;
      grid[i][1] = x2;
      grid[i][2] = facing;
    }

    player.positionX = x1;
    player.positionY = x2;

    repaint();
  }

  public void 开始游戏()
  {
   // A frameless, centred, single-entry sound menu, shown on screen 33.
   this.btnOk = new MenuView((Image)null, soundLabel, 0, 0, 1, 1, 110);
   fireSoundEvent();
   this.btnOk.showFrame = false;
   this.btnOk.centerVertically();
   this.btnOk.centerHorizontally();
   this.btnOk.focus();
   screenState = 33;
  }

   /**
    * Keys 1 and 50 (the '2' key code) move forward through the slots; keys 2 and 56 (the '8' key
    * code) move backward. This handles at most three units, and a single unit returns at once.
    */
   public void moveSelection(Sprite[] units, int direction)
  {
    if (activeIndex >= 0)
    {
      switch (direction)
      {
      case 1:
      case 50:

        if (units.length == 1) return;

        units[activeIndex].highlighted = false;

        // step forward through the slots until one that is not flipped is found
        boolean unset = true;
        while (unset) {
          if (activeIndex == 0) { activeIndex = 1; } 
          else if (activeIndex == 1) { activeIndex = 2; } 
          else if (activeIndex == 2) activeIndex = 0;

          // With only two units, moving forward from index 1 reaches 2, which wraps here to 0.
          if (activeIndex > units.length - 1) activeIndex = 0;

          if (!units[activeIndex].flipped) { units[activeIndex].highlighted = true;
            unset = false;
          }
        }
        break;
      case 2:
      case 56:
        if (units.length == 1) return;

        units[activeIndex].highlighted = false;

        // step backward through the slots until one that is not flipped is found
        boolean skipped = true;
        while (skipped) {
          if (activeIndex == 0) { activeIndex = 2; } 
          else if (activeIndex == 1) { activeIndex = 0; } 
          else if (activeIndex == 2) activeIndex = 1;

          // With only two units, moving backward from index 0 reaches 2, which is pulled back here
          // to 1.
          if (activeIndex > units.length - 1) activeIndex = 1;

          if (!units[activeIndex].flipped) { units[activeIndex].highlighted = true;
            skipped = false;
          }
        }
        break;
      default:
        break;
      }
    }
  }

  public void spawnEffect(int x, int y, int count, int speed, int style, int scaleMode, boolean gravity)
  {
    String[] paths = new String[] { "/h1.png", "/h2.png" };

    SpriteEffect effect;

    // Style 0 uses one of the two images at random. Any other style passes both images to the
    // effect.
    if (style == 0) {
      int ra = Math.abs(random.nextInt() % paths.length);
      effect = new SpriteEffect(imageLoader.getImage(paths[ra]), count, scaleMode);
      effect.setDrift(0, 4);
    } else {
      Image[] images = new Image[paths.length];

      for (int i = 0; i < images.length; i++) {
        images[i] = imageLoader.getImage(paths[i]);
      }

      effect = new SpriteEffect(images, count, scaleMode);
      effect.setDrift(2, 2);
    }
    int factor = 20;
    for (int i = 0; i < count; i++)
    {
      int vx; int vy; int seed;
      if (!gravity)
      {
        // random.nextInt() % factor gives -19..19. Without gravity, vy is forced into -19..0.
        vx = random.nextInt() % factor;
        vy = -1 * Math.abs(random.nextInt() % factor);

        // speed must not be zero, or the modulo throws ArithmeticException. Math.abs keeps the
        // seed in 0..speed-1.
        seed = Math.abs(random.nextInt() % speed);
      } else {
        vx = random.nextInt() % factor;
        vy = random.nextInt() % factor;

        seed = Math.abs(random.nextInt() % speed);
      }
      effect.addParticle(i, x, y, vx, vy, seed);
    }
    effects.add(effect);
  }

  /**
   * Takes the head of the activeUnits queue: the unit is marked ready, its attack timer is
   * cleared, and the rest shift left. activeUnits needs at least activeCount+1 slots, because the
   * slot at activeCount is read and then set to -1.
   */
  public void removeSelectedItem()
  {
    partyMembers[activeUnits[0]].highlighted = false;
    actorReady[partyMembers[activeUnits[0]].kind] = true;
    attackTimers[partyMembers[activeUnits[0]].kind] = 0;
    for (int i = 0; i < activeCount; i++) activeUnits[i] = activeUnits[(i + 1)];
    activeUnits[activeCount] = -1;
    activeCount -= 1;
  }

  public String[] getOptionLabels(int kind, int info) {
    String[] labels = (String[])null;
    byte index;
    // info 0 reads the kind from actorList; any other value reads it from partyMembers.
    if(info == 0)
      index = ((Sprite)GameCanvas.actorList.get(kind)).kind;
    else
      index = partyMembers[kind].kind;

    // charges holds the highest option index, not a count. A value of 2 gives 3 labels, and a
    // negative value returns null.
    byte limit = charges[index];
    if(limit >= 0) {
      labels = new String[limit + 1];
      for(int u = 0; u < limit + 1; ++u) {
        labels[u] = martialSkillNames[adjacency[index][u]];
      }
    }
    return labels;
  }

  public void showItemOptions(int kind, int info)
  {
    String[] labels = getOptionLabels(kind, info);
    this.battleMenu3 = new MenuView(null, labels, 20, screenHeight - 178, 4, 1, 100);
    this.battleMenu3.focus();
    this.battleMenu3.centerHorizontally();
    this.battleMenu3.highlightOn = true;
    // Screen 23 is the default. With info 0 the menu has no frame, the role index is recorded, and
    // screen 12 is used instead.
    screenState = 23;
    if (info == 0)
    {
      battleMenu3.showFrame = false;
      battleMenu3.centerHorizontally();
      currentRoleIndex = kind;
      screenState = 12;
    }
  }

  public void showSideMenu()
  {
    actionMenu2 = buildItemMenu();
    actionMenu2.focus();
    screenState = 22;
  }

  /**
   * Equipping takes the sprite from actors and adds it to actorList. If the last entry has a
   * higher kind, the new sprite is placed before it, so only that last pair is kept in order.
   */
  public void toggleEquip(int kind, boolean equip)
  {
    Sprite old;
    if (equip)
    {
      int j = findActorIndex(kind, 1);
      if (j < 0) return;
      old = (Sprite)GameCanvas.actors.get(j);
      old.grounded = true;
      int s = actorList.size();
      if (s > 1) {
        if (((Sprite)actorList.get(s - 1)).kind > old.kind) {
          Sprite temp = (Sprite)actorList.get(s - 1);
          actorList.removeAt(s - 1);
          actorList.add(old);
          actorList.add(temp);
          temp = null;
        }
        else
        {
          actorList.add((Sprite)GameCanvas.actors.get(j));
        }
      }
      else {
        actorList.add((Sprite)GameCanvas.actors.get(j));
      }

      // Flags R1 and R2 are set to 2 when kind 1 or kind 2 is equipped, and back to 0 when it is
      // removed.
      if (kind == 1) setFlag("R1", 2);
      else if (kind == 2) setFlag("R2", 2);
      old = null;
    } else {
      // Unequipping removes the sprite from actorList, then clears grounded and visible on its
      // entry in actors.
      int j = findActorIndex(kind, 0);
      if (j < 0) return;
      actorList.removeAt(j);
      int k = findActorIndex(kind, 1);
      ((Sprite)GameCanvas.actors.get(k)).grounded = false;
      ((Sprite)GameCanvas.actors.get(k)).visible = false;
      if (kind == 1) setFlag("R1", 0);
      else if (kind == 2) setFlag("R2", 0);
    }
  }

  public MenuView createMenu(String[] options)
  {
    // The menu has one row per option, starts focused and has its highlight off.
    MenuView menu = new MenuView(((Image)null), options, 20, 20, options.length, 1, 140);
    menu.centerVertically();
    menu.centerHorizontally();
    menu.inFocus = true;
    menu.highlightOn = false;
    return menu;
  }

  public byte[] collectFreeIndices()
  {
    int fc = 0;
    byte[] array = (byte[])null;

    // armRanks is reused as scratch space and must be at least as long as itemCounts. Each slot is
    // set to -1 before it can be reused. fc never passes i, so the matching indices end up packed
    // at the front.
    for (int i = 0; i < itemCounts.length; i++) {
      armRanks[i] = -1;
      // An item counts only if its layer B value for categoryKey is between 5 and 19 and at least
      // one is held.
      if ((getLayerB(i, categoryKey) >= 5) && (getLayerB(i, categoryKey) <= 19) && (itemCounts[i] > 0)) {
        armRanks[fc] = (byte) i;
        fc++;
      }
    }

    if (fc > 0) {
      array = new byte[fc];
      for (int i = 0; i < fc; i++) {
        array[i] = armRanks[i];
      }
    }

    // Returns null, not an empty array, when nothing matches.
    return array;
  }

}
