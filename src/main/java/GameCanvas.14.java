import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the full-screen canvas for the battle scene. Static fields hold state shared between
 * battle frames, and per-skill animation is driven by effectFrame.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
 public static ResourceLoader imageLoader;
 public static ResourceLoader secondaryLoader;
 public ObjectList effects = new ObjectList(20);
 public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
 public static int gameState;
 public static int screenWidth;
 public static int screenHeight;
 public static int borderColor = -1996496005;
 /**
  * There are three slots with the same x. Slot 0 is in the middle and slots 1 and 2 are 78 px
  * above and below.
  */
 public static int[] slotOffsetX = {0, 0, 0};
 public static int[] slotOffsetY = {0, -78, 78};
 public static int[] activeUnits;
 public static int[] attackQueue;
 public int selectedItem;
 public int activeIndex3;
 public int[] layerValues;
 public int actorOffsetX;
 public int actorOffsetY;
 public int posY;
 public int frameCounter;
 public int direction;
 public int activeIndex;
 public int attackerIndex;
 public boolean autoBattle;
 public boolean swingReturning;
 public boolean actionPending2;
 public boolean[] actionFlags;
 public boolean intro;
 public boolean isChoosing;
 public boolean autoPlay;
 
 public static byte lastEnemyType = -1;
 public static Image[] buttonImages = new Image[3];
 public static Image[] glassSkillImages = new Image[2];
 public static Image[] bladeImages = new Image[2];
 public static Image[] arrowImages = new Image[2];
 public static Image[][] tileImages = new Image[3][4];
 public int cellW;
 public int cellH;
 public int cellGap;
 
 public static boolean altForm;
 public boolean isSkipping;
 public static boolean enemySkillActive;
 public static boolean isRecording;
 public static boolean attackPhase;
 public static boolean clearFlag;
 public static boolean battleActive;
 public static boolean blackScreen = false;
 public int[] rainX;
 public int[] rainY;
 public int[] rainLength;
 public int[] rainSpeed;
 public static Sprite[] partyMembers;
 public static Sprite[] enemies;
 public int effectFrame;
 
 public static Image[] battleImages = new Image[3];
 public int stepValue;
 public static Random random = new Random();
 public static int colorGreen = 0xff00;
 public static int textColor = 0xffffff;
 public static int colorBlack = 0x0;
 public static int colorRed = 0xff0000;
 public static int[] actorElement = new int[3];
    
   
    /**
     * This draws one battle frame in a fixed order: panel, optional flash, the enemy layer (leap,
     * numbers or plain), the party layer, the current skill's frame for cellGap, then all effects.
     * enemies and partyMembers must hold 1..3 entries to match the three slots. Reaching a skill's
     * last frame calls handleEvent.
     */
    public void renderBattle(Graphics paramGraphics)
    {
        paramGraphics.setFont(smallFont);
        drawPartyPanel(paramGraphics, -1);
        if (GameCanvas.altForm || clearFlag)
        {
            switch (cellGap)
            {
                case 5:
                case 18:
                    // For skills 5 and 18 the whole screen is filled with textColor every third
                    // frameCounter tick from effect frame 2 on. This covers the panel drawn above,
                    // while sprites and effects drawn later stay on top.
                    if ((frameCounter % 3) == 1)
                    {
                        if (effectFrame >= 2)
                        {
                            paramGraphics.setColor(textColor);
                            paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    break;
            }
        }
        if (isRecording)
        {
            String str = "-" + cellH;
            Sprite[] arrayOfSprite = enemies;
            int i = Sprite.hudX;
            int j = Sprite.hudY;
            int k = textColor;
            // autoPlay switches the display to the party side: a plus sign, the party anchor
            // shifted by (+5, -10), and green text.
            if (autoPlay)
            {
                str = "+" + cellH;
                arrayOfSprite = partyMembers;
                i = Sprite.anchorX + 5;
                j = Sprite.anchorY - 10;
                k = colorGreen;
            }
            else
            {
                // The enemy being hit is drawn even when its attackPower is 0, so it stays visible
                // under its number.
                enemies[activeIndex].drawBody(paramGraphics, slotOffsetX[activeIndex], slotOffsetY[activeIndex]);
            }
            if (isSkipping)
            {
                intro = false;
                // When getLayerC(cellGap, 4) is 2, the number goes on every sprite of the side
                // that isn't flipped. Any other value puts it on activeIndex only.
                if (getLayerC(cellGap, 4) == 2) {
                    intro = true;
                }
                if (intro)
                {
                    for (int m = 0; m < arrayOfSprite.length; m++)
                    {
                        if (arrayOfSprite[m].flipped) {
                            continue;
                        }
                        // Shaking starts only on effect frame 1 and only on the enemy side; with
                        // autoPlay the party sprites never shake here.
                        if (effectFrame == 1) {
                            if (!autoPlay) {
                                arrayOfSprite[m].shake(3);
                            }
                        }
                        GameCanvas.drawOutlinedText(paramGraphics, str, i + slotOffsetX[m], j + slotOffsetY[m] - 5, 0, k);
                    }
                }
                else
                {
                    if (effectFrame == 1) {
                        if (!autoPlay) {
                            arrayOfSprite[activeIndex].shake(3);
                        }
                    }
                    GameCanvas.drawOutlinedText(paramGraphics, str, i + slotOffsetX[activeIndex] + 5, j + slotOffsetY[activeIndex] - 5, 0, k);
                }
            }
            else
            {
                if (effectFrame == 1) {
                    enemies[activeIndex].shake(3);
                }
                GameCanvas.drawOutlinedText(paramGraphics, "-" + cellH, Sprite.hudX + slotOffsetX[activeIndex] + 5, Sprite.hudY + slotOffsetY[activeIndex], 0, textColor);
            }
            // When autoPlay is off, the activeIndex enemy was already drawn before the numbers and
            // is skipped here so it is not drawn twice. Enemies with attackPower 0 or less are not
            // drawn.
            for (int m = 0; m < enemies.length; m++)
            {
                if (((autoPlay) || (m != activeIndex)) && (enemies[m].attackPower > 0)) {
                    enemies[m].drawBody(paramGraphics, slotOffsetX[m], slotOffsetY[m]);
                }
            }
        }
        else if ((attackPhase) && (effectFrame >= 6))
        {
            for (int m = 0; m < enemies.length; m++) {
                if ((m != attackQueue[0]) && (enemies[m].attackPower > 0))
                {
                    enemies[m].drawBody(paramGraphics, slotOffsetX[m], slotOffsetY[m]);
                }
                else
                {
                    if (effectFrame == 8) {
                        enemies[attackQueue[0]].formIndex = 1;
                    }
                    // The frame is stepped back before it is saved in n, so the step-back sticks.
                    // The leap is held near frame 5 once for each remaining unit of direction, and
                    // direction is set back to 2 at frame 9 for the next leap.
                    if ((effectFrame == 6) && (direction > 0))
                    {
                        effectFrame -= 1;
                        direction -= 1;
                    }
                    // The clamp to 7 works on the field itself and is undone at the restore below.
                    // That keeps the real counter running so the frame 8 and frame 9 tests still
                    // fire.
                    int n = effectFrame;
                    if (effectFrame >= 7) {
                        effectFrame = 7;
                    }
                    // This is a cubic arc on the clamped frame: (f-4)^3 - 27 gives -26 at frame 5,
                    // -19 at frame 6 and 0 from frame 7 on. The sprite is lifted while it travels
                    // and lands on the last step.
                    int i1 = (effectFrame - 4) * (effectFrame - 4) * (effectFrame - 4) - 27;
                    enemies[attackQueue[0]].jumpOffset = i1;
                    // This moves over 7 steps from the enemy's own slot toward the attacker's
                    // anchor, stopping one attacker-tile width minus 5 short. With anchorX - hudX
                    // = 100 and a tile width of 30 the x offset is 64 at frame 6 and 75 at frame
                    // 7, using integer division. The leading and trailing Sprite.hudX cancel, so
                    // drawBody gets an offset.
                    enemies[attackQueue[0]].drawBody(paramGraphics, Sprite.hudX + slotOffsetX[attackQueue[0]] + ((Sprite.anchorX - Sprite.hudX) - tileImages[attackerIndex][0].getWidth() + 5) * effectFrame / 7 - Sprite.hudX, Sprite.hudY + slotOffsetY[attackQueue[0]] + ((Sprite.anchorY + slotOffsetY[attackerIndex]) - (Sprite.hudY + slotOffsetY[attackQueue[0]])) * effectFrame / 7 - Sprite.hudY + i1);
                    effectFrame = n;
                    if (effectFrame == 9)
                    {
                        enemies[attackQueue[0]].formIndex = 0;
                        direction = 2;
                    }
                }
            }
        }
        else
        {
            // Slots are drawn in the order 1, 0, 2, which is top, middle and bottom (slotOffsetY
            // -78, 0, 78), so lower sprites overlap upper ones. A single enemy is handled apart
            // because the table's first entry is slot 1. More than three sprites would run past
            // the table.
            byte[] arrayOfByte = {1, 0, 2};
            if (enemies.length == 1)
            {
                if (enemies[0].attackPower > 0) {
                    enemies[0].drawBody(paramGraphics, slotOffsetX[0], slotOffsetY[0]);
                }
            }
            else {
                for (int m = 0; m < enemies.length; m++) {
                    if (enemies[arrayOfByte[m]].attackPower > 0) {
                        enemies[arrayOfByte[m]].drawBody(paramGraphics, slotOffsetX[arrayOfByte[m]], slotOffsetY[arrayOfByte[m]]);
                    }
                }
            }
        }
        if (enemySkillActive)
        {
            for (int m = 0; m < partyMembers.length; m++)
            {
                drawPartyPanel(paramGraphics, m);
                if (m == activeUnits[0])
                {
                    // A party member whose kind is 1 never pauses. The others are held at frame
                    // 3/4 once per unit of direction, because the step-back happens before n is
                    // saved.
                    if ((effectFrame == 4) && (direction > 0) && (partyMembers[m].kind != 1))
                    {
                        effectFrame -= 1;
                        direction -= 1;
                    }
                    int n = effectFrame;
                    // The member reaches the target at frame 3 and stays there. The real frame
                    // count is restored after the draw.
                    if (effectFrame >= 3) {
                        effectFrame = 3;
                    }
                    // actorElement has three entries, so kind must be 0..2 here.
                    if (actorElement[partyMembers[m].kind] == 1)
                    {
                        partyMembers[activeUnits[0]].jumpOffset = 0;
                    }
                    lastEnemyType = partyMembers[m].kind;
                    // x moves from the anchor toward Sprite.hudX over 3 steps, and y moves from
                    // the member's slot to the activeIndex slot. With anchorX - hudX = 90 the x
                    // offset goes -30, -60, -90.
                    partyMembers[activeUnits[0]].drawBody(paramGraphics, Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.anchorX - Sprite.hudX) * effectFrame / 3 - Sprite.anchorX, Sprite.anchorY + slotOffsetY[activeUnits[0]] + (Sprite.hudY + slotOffsetY[activeIndex] - (Sprite.anchorY + slotOffsetY[activeUnits[0]])) * effectFrame / 3 - Sprite.anchorY);
                    effectFrame = n;
                }
            }
        }
        else if (battleActive)
        {
            if (autoBattle)
            {
                // cellGap 1 puts a rising plus-number over every enemy that isn't flipped. Other
                // values use slot 0 only.
                if (cellGap == 1)
                {
                    for (int m = 0; m < enemies.length; m++) {
                        if (!enemies[m].flipped) {
                            drawOutlinedText(paramGraphics, "+" + posY, Sprite.hudX + slotOffsetX[m] + 5, Sprite.hudY + slotOffsetY[m] - 10 - effectFrame * 2, 0, colorGreen);
                        }
                    }
                }
                else
                {
                    drawOutlinedText(paramGraphics, "+" + posY, Sprite.hudX + slotOffsetX[0] + 5, Sprite.hudY + slotOffsetY[0] - 10 - effectFrame * 2, 0, colorGreen);
                }
            }
            else
            {
                for (int m = 0; m < partyMembers.length; m++) {
                    if (!partyMembers[m].flipped)
                    {
                        // With isChoosing set, attackerIndex follows the loop, so every living
                        // member gets its number. attackerIndex is left at the last living member
                        // for later skill code. Otherwise the number is drawn at the existing
                        // attackerIndex once per living member.
                        if (isChoosing) {
                            attackerIndex = m;
                        }
                        if (effectFrame == 1) {
                            partyMembers[attackerIndex].shake(3);
                        }
                        // The number rises 2 px per effect frame from 10 px above the anchor.
                        drawOutlinedText(paramGraphics, "-" + cellW, Sprite.anchorX + slotOffsetX[attackerIndex] + 5, Sprite.anchorY + slotOffsetY[attackerIndex] - 10 - effectFrame * 2, 0, textColor);
                    }
                }
            }
            byte[] arrayOfByte = {1, 0, 2};
            if (partyMembers.length == 1) {
                drawPartyPanel(paramGraphics, 0);
            } else {
                for (int m = 0; m < partyMembers.length; m++) {
                    drawPartyPanel(paramGraphics, arrayOfByte[m]);
                }
            }
        }
        else
        {
            byte[] arrayOfByte = {1, 0, 2};
            if (partyMembers.length == 1) {
                drawPartyPanel(paramGraphics, 0);
            } else {
                for (int m = 0; m < partyMembers.length; m++) {
                    drawPartyPanel(paramGraphics, arrayOfByte[m]);
                }
            }
        }
        if ((GameCanvas.altForm) || (clearFlag))
        {
            // This is the event id handed to handleEvent once the skill finishes: 31 with
            // clearFlag, otherwise 30.
            int i = 30;
            if (clearFlag) {
                i = 31;
            }
            if (!clearFlag) {
                // The skill name is shown only when clearFlag is not set.
                drawOutlinedText(paramGraphics, martialSkillNames[cellGap], 5, 5, colorBlack, colorRed);
            }
            switch (cellGap)
            {
                case 0:
                {
                    int m = 10;
                    if ((effectFrame >= 1) && (actionPending2))
                    {
                        actionPending2 = false;
                        int n = 30;
                        if (battleImages == null) {
                            // Breaking here skips handleEvent for this frame. actionPending2 is
                            // already cleared, so this burst is never spawned for the current use
                            // of the skill.
                            break;
                        }
                        SpriteEffect localSlotTable = new SpriteEffect(battleImages, n, 1);
                        for (int i1 = 0; i1 < n; i1++)
                        {
                            // Math.abs is applied after the modulo, giving 0..screenWidth-1.
                            // nextInt() % screenWidth on its own can be negative.
                            int i2 = Math.abs(random.nextInt() % screenWidth);
                            int i3 = Math.abs(random.nextInt() % screenHeight);
                            int i4;
                            int i5;
                            if (clearFlag)
                            {
                                // The delta is the distance to the centre of the target divided by
                                // m. For example, start 20 and target 120 with m = 10 gives 10 per
                                // step, and ten steps cover the distance. Integer division can
                                // leave a particle up to m-1 px short.
                                i4 = (Sprite.hudX + slotOffsetX[0] + ((enemies[0].secondaryImage.getWidth() - battleImages[0].getWidth()) >> 1) - i2) / m;
                                i5 = (Sprite.hudY + slotOffsetY[0] + ((enemies[0].secondaryImage.getHeight() - battleImages[0].getHeight()) >> 1) - i3) / m;
                            }
                            else
                            {
                                i4 = (Sprite.anchorX + slotOffsetX[activeIndex] + ((tileImages[activeIndex3][2].getWidth() - battleImages[0].getWidth()) >> 1) - i2) / m;
                                i5 = (Sprite.anchorY + slotOffsetY[activeIndex] + ((tileImages[activeIndex3][2].getHeight() - battleImages[0].getHeight()) >> 1) - i3) / m;
                            }
                            localSlotTable.addParticle(i1, i2, i3, i4, i5, m + 1);
                        }
                        effects.add(localSlotTable);
                    }
                    if (effectFrame > m + 1) {
                        handleEvent(i);
                    }
                    break;
                }
                case 1:
                {
                    int m = 5;
                    if ((effectFrame >= 1) && (actionPending2))
                    {
                        actionPending2 = false;
                        int n = 15;
                        if (battleImages == null) {
                            break;
                        }
                        // One 15-particle effect converges on each target that isn't flipped, in 5
                        // steps rather than 10.
                        if (clearFlag)
                        {
                            for (int i2 = 0; i2 < enemies.length; i2++) {
                                if (!enemies[i2].flipped)
                                {
                                    SpriteEffect localSlotTable = new SpriteEffect(battleImages, n, 1);
                                    for (int i3 = 0; i3 < n; i3++)
                                    {
                                        int i4 = Math.abs(random.nextInt() % screenWidth);
                                        int i5 = Math.abs(random.nextInt() % screenHeight);
                                        localSlotTable.addParticle(i3, i4, i5, (Sprite.hudX + slotOffsetX[i2] + ((enemies[i2].getWidth() - battleImages[0].getWidth()) >> 1) - i4) / m, (Sprite.hudY + slotOffsetY[i2] + ((enemies[i2].getHeight() - battleImages[0].getHeight()) >> 1) - i5) / m, m);
                                    }
                                    effects.add(localSlotTable);
                                }
                            }
                        }
                        else {
                            for (int i2 = 0; i2 < partyMembers.length; i2++) {
                                if (!partyMembers[i2].flipped)
                                {
                                    SpriteEffect localSlotTable = new SpriteEffect(battleImages, n, 1);
                                    for (int i3 = 0; i3 < n; i3++)
                                    {
                                        int i4 = Math.abs(random.nextInt() % screenWidth);
                                        int i5 = Math.abs(random.nextInt() % screenHeight);
                                        localSlotTable.addParticle(i3, i4, i5, (Sprite.anchorX + slotOffsetX[i2] + ((tileImages[i2][2].getWidth() - battleImages[0].getWidth()) >> 1) - i4) / m, (Sprite.anchorY + slotOffsetY[i2] + ((tileImages[i2][2].getHeight() - battleImages[0].getHeight()) >> 1) - i5) / m, m);
                                    }
                                    effects.add(localSlotTable);
                                }
                            }
                        }
                    }
                    if (effectFrame > m + 1) {
                        handleEvent(i);
                    }
                    break;
                }
                case 2:
                {
                    // No one-shot guard: a new 4-particle effect is added on every frame until
                    // frame 10. Its x spreads -29..29 around the slot, since the modulo keeps its
                    // sign.
                    int m = Sprite.hudX;
                    int n = activeIndex;
                    if (clearFlag)
                    {
                        m = Sprite.anchorX;
                        n = attackerIndex;
                    }
                    int i2 = 4;
                    if (battleImages[0] == null) {
                        break;
                    }
                    SpriteEffect localSlotTable = new SpriteEffect(battleImages[0], i2, 1);
                    for (int i3 = 0; i3 < i2; i3++) {
                        localSlotTable.addParticle(i3, m + slotOffsetX[n] + random.nextInt() % 30, 0, 0, Math.abs(random.nextInt() % 20), 10);
                    }
                    effects.add(localSlotTable);
                    if (effectFrame > 9) {
                        handleEvent(i);
                    }
                    break;
                }
                case 3:
                {
                    int m = -1;
                    int n = screenWidth - 40;
                    int i1 = 10;
                    if (clearFlag)
                    {
                        n = 10;
                        m = 1;
                    }
                    // On frame 1 a single marker is placed in the top corner on the side the
                    // attack comes from.
                    if (effectFrame == 1)
                    {
                        SpriteEffect localSlotTable = new SpriteEffect(battleImages[0], 1, 1);
                        localSlotTable.addParticle(0, n, i1, 0, 0, 3);
                        effects.add(localSlotTable);
                    }
                    if (effectFrame == 4)
                    {
                        if (battleImages[0] == null) {
                            break;
                        }
                        // This builds 16 particles in diagonal rows of 1, 3, 5 and 7, spaced 30 px
                        // and starting at y 10, -50, -110 and -170. Every row ends on y = 10, so
                        // the group forms a wedge that slides in with delta (m*20, 20).
                        int i2 = 16;
                        int i3 = 60;
                        int i4 = i3 / 2;
                        int i5 = 20;
                        SpriteEffect localSlotTable = new SpriteEffect(battleImages[0], i2, 1);
                        for (int i6 = 0; i6 < i2; i6++) {
                            if (clearFlag)
                            {
                                if (i6 == 0) {
                                    localSlotTable.addParticle(i6, n, i1, m * i5, i5, 10);
                                } else if (i6 < 4) {
                                    localSlotTable.addParticle(i6, n - (i6 - 1) * i4, i1 - i3 + (i6 - 1) * i4, m * i5, i5, 10);
                                } else if (i6 < 9) {
                                    localSlotTable.addParticle(i6, n - (i6 - 4) * i4, i1 - i3 * 2 + (i6 - 4) * i4, m * i5, i5, 10);
                                } else if (i6 < 16) {
                                    localSlotTable.addParticle(i6, n - (i6 - 9) * i4, i1 - i3 * 3 + (i6 - 9) * i4, m * i5, i5, 10);
                                }
                            }
                            else if (i6 == 0) {
                                localSlotTable.addParticle(i6, n, i1, m * i5, i5, 10);
                            } else if (i6 < 4) {
                                localSlotTable.addParticle(i6, n + (i6 - 1) * i4, i1 - i3 + (i6 - 1) * i4, m * i5, i5, 10);
                            } else if (i6 < 9) {
                                localSlotTable.addParticle(i6, n + (i6 - 4) * i4, i1 - i3 * 2 + (i6 - 4) * i4, m * i5, i5, 10);
                            } else if (i6 < 16) {
                                localSlotTable.addParticle(i6, n + (i6 - 9) * i4, i1 - i3 * 3 + (i6 - 9) * i4, m * i5, i5, 10);
                            }
                        }
                        effects.add(localSlotTable);
                    }
                    if (effectFrame > 13) {
                        handleEvent(i);
                    }
                    break;
                }
                case 4:
                    if (effectFrame == 1)
                    {
                        if (battleImages[0] == null) {
                            break;
                        }
                        int n = 30;
                        SpriteEffect localSlotTable = new SpriteEffect(battleImages[0], n, 1);
                        for (int i2 = 0; i2 < n; i2++) {
                            if (clearFlag) {
                                // 30 particles start off screen on one side, at y from -h/3 to
                                // 2h/3, and cross at 10..20 px per step. With clearFlag they come
                                // from the left, otherwise from the right.
                                localSlotTable.addParticle(i2, GraphicsUtil.randomInRange(-screenWidth, 0), GraphicsUtil.randomInRange(-screenHeight / 3, screenHeight * 2 / 3), GraphicsUtil.randomInRange(10, 20), 4, 15);
                            } else {
                                localSlotTable.addParticle(i2, GraphicsUtil.randomInRange(screenWidth, screenWidth * 2), GraphicsUtil.randomInRange(-screenHeight / 3, screenHeight * 2 / 3), GraphicsUtil.randomInRange(-20, -10), 4, 15);
                            }
                        }
                        effects.add(localSlotTable);
                    }
                    if (effectFrame > 16) {
                        handleEvent(i);
                    }
                    break;
                case 5:
                {
                    int m = Sprite.anchorX;
                    int n = Sprite.anchorY;
                    if (clearFlag)
                    {
                        m = Sprite.hudX;
                        n = Sprite.hudY;
                    }
                    int i1;
                    // The last drawImageEx argument alternates between 0 and 2 on even and odd
                    // frames.
                    if (effectFrame % 2 == 0) {
                        i1 = 0;
                    } else {
                        i1 = 2;
                    }
                    if (effectFrame <= 4)
                    {
                        if (battleImages[0] != null) {
                            drawImageEx(paramGraphics, battleImages[0], m + slotOffsetX[activeIndex3], n + slotOffsetY[activeIndex3] + 5, i1);
                        }
                    }
                    else if (battleImages[0] != null) {
                        if (clearFlag)
                        {
                            int i2 = Sprite.hudX + slotOffsetX[activeIndex3] - (Sprite.anchorX + slotOffsetX[attackerIndex]);
                            int i3 = Sprite.hudY + slotOffsetY[activeIndex3] - (Sprite.anchorY + slotOffsetY[attackerIndex]);
                            // On frames 5..9 the image covers 1/5 of the gap per frame and reaches
                            // the other end on frame 9. With a 100 px gap it is 40 px along at
                            // frame 6.
                            drawImageEx(paramGraphics, battleImages[0], Sprite.hudX + slotOffsetX[activeIndex3] - (effectFrame - 4) * i2 / 5, Sprite.hudY + slotOffsetY[activeIndex3] - (effectFrame - 4) * i3 / 5 + 5, i1);
                        }
                        else
                        {
                            int i2 = Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.hudX + slotOffsetX[activeIndex]);
                            int i3 = Sprite.anchorY + slotOffsetY[activeUnits[0]] - (Sprite.hudY + slotOffsetY[activeIndex]);
                            drawImageEx(paramGraphics, battleImages[0], Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 4) * i2 / 5, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 4) * i3 / 5 + 5, i1);
                        }
                    }
                    if (effectFrame > 9) {
                        handleEvent(i);
                    }
                    break;
                }
                case 6:
                {
                    int m = 12;
                    // With screenWidth = 176: n = 15 trail pieces 12 px apart, i2 = 15*12/30 + 1 =
                    // 7. The first sweep runs on frames 2..14 and the second on frames 15..29, and
                    // the event fires from frame 31.
                    int n = screenWidth / m + 1;
                    int i1 = 30;
                    int i2 = n * m / i1 + 1;
                    if (effectFrame > 1)
                    {
                        if (effectFrame < i2 * 2 + 1)
                        {
                            int i3 = i1 * (effectFrame - 1) - 26;
                            int i4 = i1 * (effectFrame - 1) - 26;
                            for (int i5 = 1; i5 < n; i5++) {
                                drawImageEx(paramGraphics, battleImages[1], i3 - i5 * m, i4 - i5 * m, 0);
                            }
                            drawImageEx(paramGraphics, battleImages[0], i3, i4, 0);
                        }
                        else if (effectFrame < i2 * 4 + 2)
                        {
                            // The second sweep starts at the right edge and runs down-left, with
                            // the trail mirrored to the right of the head.
                            int i3 = -i1 * (effectFrame - (i2 * 2 + 1)) + screenWidth;
                            int i4 = i1 * (effectFrame - (i2 * 2 + 1)) - 26;
                            for (int i5 = 1; i5 < n; i5++) {
                                drawImageEx(paramGraphics, battleImages[1], i3 + i5 * m, i4 - i5 * m + 6, 2);
                            }
                            drawImageEx(paramGraphics, battleImages[0], i3, i4, 2);
                        }
                    }
                    if (effectFrame > i2 * 4 + 2) {
                        handleEvent(i);
                    }
                    break;
                }
                case 7:
                {
                    int i1 = Sprite.hudX;
                    int i2 = Sprite.hudY;
                    int i3 = enemies.length;
                    if (clearFlag)
                    {
                        i1 = Sprite.anchorX;
                        i2 = Sprite.anchorY;
                        i3 = 3;
                    }
                    for (int i4 = i3 - 1; i4 >= 0; i4--) {
                        if (!enemies[i4].flipped)
                        {
                            int i5 = 1;
                            // Four copies are drawn along a diagonal. Image 0 is used on frames 1,
                            // 4, 7 and so on, and image 1 otherwise.
                            int[] arrayOfInt1 = {-16, 0, 16, 32};
                            int[] arrayOfInt2 = {-8, 0, 8, 16};
                            if ((effectFrame - 1) % 3 == 0) {
                                i5 = 0;
                            }
                            for (int i7 = 0; i7 < arrayOfInt1.length; i7++) {
                                if (battleImages[i5] != null) {
                                    drawImage(paramGraphics, battleImages[i5], i1 + slotOffsetX[i4] + arrayOfInt1[i7], i2 + slotOffsetY[i4] + arrayOfInt2[i7]);
                                }
                            }
                        }
                    }
                    if (effectFrame > 12) {
                        handleEvent(i);
                    }
                    break;
                }
                case 8:
                    if (effectFrame >= 1)
                    {
                        if (effectFrame < 6)
                        {
                            // This fades to black in five steps of 0x33 alpha, about 20% each, on
                            // frames 1..5. clearFlag darkens the left half, otherwise the right
                            // half.
                            int[] arrayOfInt = {0x33000000, 0x66000000, 0x99000000, 0xCC000000, 0xFF000000};
                            if (clearFlag) {
                                GraphicsUtil.fillAlphaRect(paramGraphics, arrayOfInt[(effectFrame - 1)], 9, 9, screenWidth / 2 - 9, screenWidth - 18);
                            } else {
                                GraphicsUtil.fillAlphaRect(paramGraphics, arrayOfInt[(effectFrame - 1)], screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                            }
                        }
                        else
                        {
                            paramGraphics.setColor(0);
                            if (clearFlag) {
                                paramGraphics.fillRect(9, 9, screenWidth / 2 - 9, screenWidth - 18);
                            } else {
                                paramGraphics.fillRect(screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                            }
                            int i2 = 80;
                            if (effectFrame == 6)
                            {
                                // Frame 6 only allocates the 80 streaks, and frames 7..27 draw
                                // them. The counter must pass through frame 6, or the arrays are
                                // still null.
                                rainX = new int[i2];
                                rainY = new int[i2];
                                rainLength = new int[i2];
                                rainSpeed = new int[i2];
                                for (int i3 = 0; i3 < i2; i3++)
                                {
                                    rainLength[i3] = GraphicsUtil.randomInRange(0, 50);
                                    rainY[i3] = GraphicsUtil.randomInRange(9, screenWidth - 18);
                                    if (clearFlag)
                                    {
                                        // With clearFlag the streaks start to the left of the
                                        // screen and move right at 20..50 px per frame. Otherwise
                                        // they start 1..4 screen widths to the right and move
                                        // left.
                                        rainX[i3] = (GraphicsUtil.randomInRange(-screenWidth, 0) - rainLength[i3]);
                                        rainSpeed[i3] = GraphicsUtil.randomInRange(20, 50);
                                    }
                                    else
                                    {
                                        rainX[i3] = GraphicsUtil.randomInRange(screenWidth, screenWidth * 4);
                                        rainSpeed[i3] = GraphicsUtil.randomInRange(-50, -20);
                                    }
                                }
                            }
                            else
                            {
                                paramGraphics.setColor(16777215);
                                for (int i3 = 0; i3 < i2; i3++)
                                {
                                    paramGraphics.fillRect(rainX[i3], rainY[i3], rainLength[i3], 1);
                                    rainX[i3] += rainSpeed[i3];
                                }
                            }
                        }
                    }
                    // The streak arrays are released and blackScreen is cleared before handing
                    // off.
                    if (effectFrame > 27)
                    {
                        blackScreen = false;
                        rainX = null;
                        rainY = null;
                        rainLength = null;
                        rainSpeed = null;
                        handleEvent(i);
                    }
                    break;
                case 9:
                {
                    int i1 = Sprite.hudX;
                    int i2 = Sprite.hudY;
                    int i3 = activeIndex;
                    if (clearFlag)
                    {
                        i1 = Sprite.anchorX;
                        i2 = Sprite.anchorY;
                        i3 = attackerIndex;
                    }
                    if (effectFrame < 10)
                    {
                        if (battleImages[(effectFrame & 0x1)] != null) {
                            // y is 9 px per frame plus the slot offset with no base y, so the
                            // image falls from the top. Frame parity picks the image.
                            drawImage(paramGraphics, battleImages[(effectFrame & 0x1)], i1 + slotOffsetX[i3], 9 * effectFrame + slotOffsetY[i3]);
                        }
                    }
                    else if (effectFrame == 10)
                    {
                        Image[] localObject = new Image[2];
                        // These two images are fetched again each time frame 10 is reached. 40
                        // particles then burst from the target at random -20..20 per step.
                        localObject[0] = imageLoader.getImage("/mg01.png");
                        localObject[1] = imageLoader.getImage("/mg02.png");
                        int i5 = 40;
                        SpriteEffect localSlotTable = new SpriteEffect(localObject, i5, 1);
                        for (int i6 = 0; i6 < i5; i6++) {
                            localSlotTable.addParticle(i6, i1 + slotOffsetX[i3], i2 + slotOffsetY[i3], GraphicsUtil.randomInRange(-20, 20), GraphicsUtil.randomInRange(-20, 20), 10);
                        }
                        effects.add(localSlotTable);
                    }
                    if (effectFrame > 20) {
                        handleEvent(i);
                    }
                    break;
                }
                case 10:
                    if (effectFrame <= 25)
                    {
                        if (effectFrame >= 1)
                        {
                            if (effectFrame < 6)
                            {
                                int[] arrayOfInt = {0x33000000, 0x66000000, 0x99000000, 0xCC000000, 0xFF000000};
                                if (clearFlag) {
                                    GraphicsUtil.fillAlphaRect(paramGraphics, arrayOfInt[(effectFrame - 1)], 9, 9, screenWidth / 2 - 9, screenWidth - 18);
                                } else {
                                    GraphicsUtil.fillAlphaRect(paramGraphics, arrayOfInt[(effectFrame - 1)], screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                                }
                            }
                            else
                            {
                                paramGraphics.setColor(0);
                                if (clearFlag) {
                                    paramGraphics.fillRect(9, 9, screenWidth / 2 - 9, screenWidth - 18);
                                } else {
                                    paramGraphics.fillRect(screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                                }
                                int i2 = 5;
                                int i3 = -1;
                                if (clearFlag) {
                                    i3 = 1;
                                }
                                if (battleImages == null) {
                                    break;
                                }
                                SpriteEffect localSlotTable = new SpriteEffect(battleImages, i2, 1, (byte)2);
                                for (int i4 = 0; i4 < i2; i4++) {
                                    // From frame 6 to frame 25, 5 particles spawn each frame at
                                    // random x above the screen and fall diagonally at 15 px per
                                    // step.
                                    localSlotTable.addParticle(i4, Math.abs(random.nextInt() % screenWidth), -20, i3 * 15, 15, 15);
                                }
                                effects.add(localSlotTable);
                            }
                        }
                    }
                    else
                    {
                        blackScreen = false;
                        handleEvent(i);
                    }
                    break;
                case 11:
                {
                    // The end test comes first, so nothing spawns on the frame that hands off.
                    if (effectFrame > 15)
                    {
                        handleEvent(i);
                        break;
                    }
                    int i2 = 5;
                    int i3 = Sprite.hudX;
                    int i4 = activeIndex;
                    if (clearFlag)
                    {
                        i3 = Sprite.anchorX;
                        i4 = attackerIndex;
                    }
                    if (battleImages[0] == null) {
                        break;
                    }
                    SpriteEffect localSlotTable = new SpriteEffect(battleImages[0], i2, 1);
                    for (int i5 = 0; i5 < i2; i5++) {
                        if (clearFlag) {
                            localSlotTable.addParticle(i5, i3 + slotOffsetX[i4] + Math.abs(random.nextInt() % 40) - 17, i3 + Sprite.anchorY + slotOffsetY[i4] - GraphicsUtil.randomInRange(20, 40) - 50, 0, -10, 10);
                        } else {
                            localSlotTable.addParticle(i5, i3 + slotOffsetX[i4] + Math.abs(random.nextInt() % 40) - 10, i3 + Sprite.hudY + slotOffsetY[i4] - GraphicsUtil.randomInRange(20, 40), 0, -10, 10);
                        }
                    }
                    effects.add(localSlotTable);
                    break;
                }
                case 12:
                    if (effectFrame == 1)
                    {
                        int i1 = 20;
                        if (buttonImages[0] == null) {
                            break;
                        }
                        SpriteEffect localSlotTable = new SpriteEffect(buttonImages, i1, 1, (byte)2);
                        int i2 = Sprite.anchorX;
                        int i3 = Sprite.anchorY;
                        int i4 = activeUnits[0];
                        int i5 = -1;
                        if (clearFlag)
                        {
                            i2 = Sprite.hudX;
                            i3 = Sprite.hudY;
                            i4 = attackQueue[0];
                            i5 = 1;
                        }
                        for (int i6 = 0; i6 < i1; i6++) {
                            localSlotTable.addParticle(i6, i2 + slotOffsetX[i4], i3 + slotOffsetY[i4], i5 * GraphicsUtil.randomInRange(2, 10), random.nextInt() % 10, 20);
                        }
                        effects.add(localSlotTable);
                    }
                    if (effectFrame > 21) {
                        handleEvent(i);
                    }
                    break;
                case 13:
                {
                    int i1 = 30;
                    // With screenHeight = 208: i2 = 7, so the centre line grows 30 px per frame
                    // and reaches the top at frame 7. With screenWidth = 176: i4 = 6 frames of
                    // widening by 15 px each side. Then 5 flashing frames follow, and the event
                    // fires from frame 19.
                    int i2 = screenHeight / i1 + 1;
                    int i3 = 15;
                    int i4 = screenWidth / 2 / i3 + 1;
                    if (effectFrame <= i2)
                    {
                        paramGraphics.setColor(16777215);
                        paramGraphics.fillRect(screenWidth / 2, screenHeight - i1 * effectFrame, 1, i1 * effectFrame);
                        paramGraphics.setColor(8538336);
                        paramGraphics.fillRect(screenWidth / 2 + 1, screenHeight - i1 * effectFrame, 1, i1 * effectFrame);
                        paramGraphics.fillRect(screenWidth / 2 - 1, screenHeight - i1 * effectFrame, 1, i1 * effectFrame);
                    }
                    else if (effectFrame <= i2 + i4)
                    {
                        int i5 = screenWidth / 2 - i3 * (effectFrame - i2);
                        int i6 = i3 * (effectFrame - i2) * 2;
                        paramGraphics.setColor(16777215);
                        // The band is filled first and then edged with thin stripes, mirrored on
                        // both sides of the band.
                        paramGraphics.fillRect(i5, 0, i6, screenHeight);
                        paramGraphics.setColor(8538336);
                        paramGraphics.fillRect(i5, 0, 1, screenHeight);
                        paramGraphics.fillRect(i5 + i6 - 1, 0, 1, screenHeight);
                        paramGraphics.setColor(11761136);
                        paramGraphics.fillRect(i5 + 1, 0, 2, screenHeight);
                        paramGraphics.fillRect(i5 + i6 - 3, 0, 2, screenHeight);
                        paramGraphics.setColor(15650047);
                        paramGraphics.fillRect(i5 + 3, 0, 2, screenHeight);
                        paramGraphics.fillRect(i5 + i6 - 5, 0, 2, screenHeight);
                        paramGraphics.fillRect(i5 + 6, 0, 1, screenHeight);
                        paramGraphics.fillRect(i5 + i6 - 7, 0, 1, screenHeight);
                    }
                    else if (effectFrame <= i2 + i4 + 5)
                    {
                        // Even frames fill white and odd frames red.
                        if ((effectFrame & 0x1) == 0) {
                            paramGraphics.setColor(16777215);
                        } else {
                            paramGraphics.setColor(16711680);
                        }
                        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (effectFrame > i2 + i4 + 5) {
                        handleEvent(i);
                    }
                    break;
                }
                case 14:
                {
                    int m = Sprite.anchorX;
                    int n = Sprite.anchorY;
                    int i1 = activeIndex;
                    if (clearFlag)
                    {
                        m = Sprite.hudX;
                        n = Sprite.hudY;
                        i1 = attackerIndex;
                    }
                    int i2;
                    if (effectFrame % 2 == 0) {
                        i2 = 0;
                    } else {
                        i2 = 2;
                    }
                    // The two copies hold in place for frames 1..10. On frames 11..14 they cover
                    // only 4/5 of the path before the burst at frame 15.
                    if (effectFrame <= 10)
                    {
                        if (battleImages[0] != null)
                        {
                            drawImageEx(paramGraphics, glassSkillImages[0], m + slotOffsetX[activeIndex3] + 12, n + slotOffsetY[activeIndex3], i2);
                            drawImageEx(paramGraphics, glassSkillImages[0], m + slotOffsetX[activeIndex3] - 12, n + slotOffsetY[activeIndex3] + 7, i2);
                        }
                    }
                    else if ((effectFrame > 10) && (effectFrame < 15))
                    {
                        if (glassSkillImages[0] != null) {
                            if (clearFlag)
                            {
                                int i3 = Sprite.hudX + slotOffsetX[activeIndex3] - (Sprite.anchorX + slotOffsetX[attackerIndex]);
                                int i4 = Sprite.hudY + slotOffsetY[activeIndex3] - (Sprite.anchorY + slotOffsetY[attackerIndex]);
                                drawImageEx(paramGraphics, glassSkillImages[0], Sprite.hudX + slotOffsetX[activeIndex3] - (effectFrame - 10) * i3 / 5, Sprite.hudY + slotOffsetY[activeIndex3] - (effectFrame - 10) * i4 / 5 + 5, i2);
                                drawImageEx(paramGraphics, glassSkillImages[0], Sprite.hudX + slotOffsetX[activeIndex3] - (effectFrame - 10) * i3 / 5 - 24, Sprite.hudY + slotOffsetY[activeIndex3] - (effectFrame - 10) * i4 / 5 + 12, i2);
                            }
                            else
                            {
                                int i3 = Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.hudX + slotOffsetX[activeIndex]);
                                int i4 = Sprite.anchorY + slotOffsetY[activeUnits[0]] - (Sprite.hudY + slotOffsetY[activeIndex]);
                                drawImageEx(paramGraphics, glassSkillImages[0], Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 10) * i3 / 5, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 10) * i4 / 5 + 5, i2);
                                drawImageEx(paramGraphics, glassSkillImages[0], Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 10) * i3 / 5 - 24, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 10) * i4 / 5 + 12, i2);
                            }
                        }
                    }
                    else if ((effectFrame >= 15) && (actionPending2))
                    {
                        actionPending2 = false;
                        int i3 = 30;
                        if (battleImages == null) {
                            break;
                        }
                        SpriteEffect localSlotTable = new SpriteEffect(battleImages, i3, 1);
                        for (int i4 = 0; i4 < i3; i4++)
                        {
                            int i5 = Sprite.hudX + slotOffsetX[i1];
                            int i6 = Sprite.hudY + slotOffsetY[i1];
                            if (clearFlag)
                            {
                                i5 = Sprite.anchorX + slotOffsetX[i1];
                                i6 = Sprite.anchorY + slotOffsetY[i1];
                            }
                            localSlotTable.addParticle(i4, i5, i6, (i5 - Math.abs(random.nextInt() % screenWidth)) / 10, (i6 - Math.abs(random.nextInt() % screenHeight)) / 10, 7);
                        }
                        effects.add(localSlotTable);
                    }
                    if (effectFrame > 20) {
                        handleEvent(i);
                    }
                    break;
                }
                case 15:
                    if ((effectFrame >= 1) && (actionPending2))
                    {
                        actionPending2 = false;
                        int m = 30;
                        if (battleImages == null) {
                            break;
                        }
                        SpriteEffect localSlotTable = new SpriteEffect(battleImages, m, 1);
                        int n = 10;
                        for (int i1 = 0; i1 < m; i1++)
                        {
                            int i2 = Math.abs(random.nextInt() % screenWidth);
                            int i3 = Math.abs(random.nextInt() % screenHeight);
                            int i4;
                            int i5;
                            if (clearFlag)
                            {
                                // With clearFlag the target is always slot 1, so enemies needs at
                                // least two entries.
                                i4 = (Sprite.hudX + slotOffsetX[1] + ((enemies[1].getWidth() - battleImages[0].getWidth()) >> 1) - i2) / n;
                                i5 = (Sprite.hudY + slotOffsetY[1] + ((enemies[1].getHeight() - battleImages[0].getHeight()) >> 1) - i3) / n;
                            }
                            else
                            {
                                i4 = (Sprite.anchorX + slotOffsetX[activeIndex3] + ((tileImages[activeIndex3][2].getWidth() - battleImages[0].getWidth()) >> 1) - i2) / n;
                                i5 = (Sprite.anchorY + slotOffsetY[activeIndex3] + ((tileImages[activeIndex3][2].getHeight() - battleImages[0].getHeight()) >> 1) - i3) / n;
                            }
                            localSlotTable.addParticle(i1, i2, i3, i4, i5, n + 1);
                        }
                        effects.add(localSlotTable);
                    }
                    else if (effectFrame > 12)
                    {
                        Image image;
                        if (effectFrame % 2 == 0) {
                            image = bladeImages[0];
                        } else {
                            image = bladeImages[1];
                        }
                        if (image != null) {
                            if (clearFlag)
                            {
                                int i2 = Sprite.hudX + slotOffsetX[activeIndex3] - (Sprite.anchorX + slotOffsetX[attackerIndex]);
                                int i3 = Sprite.hudY + slotOffsetY[activeIndex3] - (Sprite.anchorY + slotOffsetY[attackerIndex]);
                                drawImageEx(paramGraphics, image, Sprite.hudX + slotOffsetX[activeIndex3] - (effectFrame - 12) * i2 / 5, Sprite.hudY + slotOffsetY[activeIndex3] - (effectFrame - 12) * i3 / 5 + 5, 0);
                            }
                            else
                            {
                                int i2 = Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.hudX + slotOffsetX[activeIndex]);
                                int i3 = Sprite.anchorY + slotOffsetY[activeUnits[0]] - (Sprite.hudY + slotOffsetY[activeIndex]);
                                drawImageEx(paramGraphics, image, Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 12) * i2 / 5, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 12) * i3 / 5 + 5, 0);
                            }
                        }
                    }
                    if (effectFrame > 17) {
                        handleEvent(i);
                    }
                    break;
                case 16:
                {
                    int m = Sprite.hudX;
                    int n = activeIndex;
                    if (clearFlag)
                    {
                        m = Sprite.anchorX;
                        n = attackerIndex;
                    }
                    int i1 = 4;
                    if (battleImages[0] == null) {
                        break;
                    }
                    SpriteEffect localSlotTable = new SpriteEffect(battleImages[0], i1, 1);
                    for (int i2 = 0; i2 < i1; i2++) {
                        // This is the same as skill 2, but the vertical value skips Math.abs and
                        // so ranges -19..19.
                        localSlotTable.addParticle(i2, m + slotOffsetX[n] + random.nextInt() % 30, 0, 0, random.nextInt() % 20, 10);
                    }
                    effects.add(localSlotTable);
                    if (effectFrame > 9) {
                        handleEvent(i);
                    }
                    break;
                }
                case 17:
                {
                    int m = 5;
                    int n = 50;
                    int i1 = 50;
                    // With screenWidth = 176: i2 = 126/50 + 1 = 3. Tiles appear at slot 0 from
                    // frame 5 and at slots 1 and 2 from frame 10, then slide left 50 px per frame
                    // on frames 15..17.
                    int i2 = (screenWidth - n) / i1 + 1;
                    if (effectFrame < m * 3)
                    {
                        if (effectFrame >= m) {
                            drawImage(paramGraphics, tileImages[activeIndex3][2], Sprite.anchorX + slotOffsetX[0] - n, Sprite.anchorY + slotOffsetY[0]);
                        }
                        if (effectFrame >= m * 2)
                        {
                            drawImage(paramGraphics, tileImages[activeIndex3][2], Sprite.anchorX + slotOffsetX[1] - n, Sprite.anchorY + slotOffsetY[1]);
                            drawImage(paramGraphics, tileImages[activeIndex3][2], Sprite.anchorX + slotOffsetX[2] - n, Sprite.anchorY + slotOffsetY[2]);
                        }
                    }
                    else if (effectFrame < m * 3 + i2)
                    {
                        drawImage(paramGraphics, tileImages[activeIndex3][2], Sprite.anchorX + slotOffsetX[0] - n - (effectFrame - m * 3) * i1, Sprite.anchorY + slotOffsetY[0]);
                        drawImage(paramGraphics, tileImages[activeIndex3][2], Sprite.anchorX + slotOffsetX[1] - n - (effectFrame - m * 3) * i1, Sprite.anchorY + slotOffsetY[1]);
                        drawImage(paramGraphics, tileImages[activeIndex3][2], Sprite.anchorX + slotOffsetX[2] - n - (effectFrame - m * 3) * i1, Sprite.anchorY + slotOffsetY[2]);
                    }
                    if (effectFrame > m * 3 + i2) {
                        handleEvent(i);
                    }
                    break;
                }
                case 18:
                    if (effectFrame >= 2)
                    {
                        int m = Sprite.hudX;
                        int n = Sprite.hudY;
                        int i1 = activeIndex;
                        if (clearFlag)
                        {
                            m = Sprite.anchorX;
                            n = Sprite.anchorY;
                            i1 = attackerIndex;
                        }
                        drawImageEx(paramGraphics, battleImages[0], m + slotOffsetX[i1] + actorOffsetX, n + slotOffsetY[i1] - 20, 0);
                        // actorOffsetX must start at a multiple of 4 between -24 and 0, or the
                        // -12, -24 and 0 tests never match. -12 is passed on both the outward and
                        // return swing, so the overlay frames 1 and 2 play twice per 12-frame
                        // cycle.
                        if (actorOffsetX == -12) {
                            actorOffsetY = 1;
                        }
                        if ((actorOffsetY == 1) || (actorOffsetY == 2)) {
                            drawImageEx(paramGraphics, battleImages[actorOffsetY], m + slotOffsetX[i1], n + slotOffsetY[i1], 0);
                        }
                        // actorOffsetY advances every frame, so the overlay shows only on the two
                        // frames after -12 is reached.
                        actorOffsetY += 1;
                        if (swingReturning) {
                            actorOffsetX += 4;
                        } else {
                            actorOffsetX -= 4;
                        }
                        if (actorOffsetX == -24) {
                            swingReturning = true;
                        }
                        if (actorOffsetX == 0) {
                            swingReturning = false;
                        }
                    }
                    if (effectFrame > 20) {
                        handleEvent(i);
                    }
                    break;
                case 19:
                {
                    int m = Sprite.hudX;
                    int n = Sprite.hudY;
                    if (clearFlag)
                    {
                        m = Sprite.anchorX;
                        n = Sprite.anchorY;
                    }
                    if (effectFrame < 18)
                    {
                        // Markers appear on slots 2, 1 and 0 at frames 2, 8 and 14. actionFlags is
                        // indexed by slot and needs three entries.
                        if (effectFrame == 2) {
                            actionFlags[2] = true;
                        }
                        if (effectFrame == 8) {
                            actionFlags[1] = true;
                        }
                        if (effectFrame == 14) {
                            actionFlags[0] = true;
                        }
                        if (clearFlag) {
                            for (int i1 = partyMembers.length - 1; i1 >= 0; i1--) {
                                if ((!partyMembers[i1].flipped) && (actionFlags[i1]))
                                {
                                    drawImageEx(paramGraphics, arrowImages[0], m + slotOffsetX[i1] + 3, n + slotOffsetY[i1] + 10, 0);
                                }
                            }
                        } else {
                            for (int i1 = enemies.length - 1; i1 >= 0; i1--) {
                                if ((!enemies[i1].flipped) && (actionFlags[i1]))
                                {
                                    drawImageEx(paramGraphics, arrowImages[0], m + slotOffsetX[i1] + 3, n + slotOffsetY[i1] + 10, 0);
                                }
                            }
                        }
                    }
                    if (effectFrame > 17)
                    {
                        // From frame 18 on, the arrow image alternates by frame parity.
                        int i1 = effectFrame % 2;
                        if (clearFlag) {
                            for (int i2 = 0; i2 < partyMembers.length; i2++) {
                                if ((!partyMembers[i2].flipped) && (actionFlags[i2]))
                                {
                                    drawImageEx(paramGraphics, arrowImages[i1], m + slotOffsetX[i2] + 3, n + slotOffsetY[i2] + 10, 0);
                                }
                            }
                        } else {
                            for (int i2 = 0; i2 < enemies.length; i2++) {
                                if ((!enemies[i2].flipped) && (actionFlags[i2]))
                                {
                                    drawImageEx(paramGraphics, arrowImages[i1], m + slotOffsetX[i2] + 3, n + slotOffsetY[i2] + 10, 0);
                                }
                            }
                        }
                    }
                    if (effectFrame > 24)
                    {
                        int i1 = 30;
                        int i2 = 0;
                        // Frames 25, 30 and 35 release slots 2, 1 and 0 in turn. On other frames
                        // i2 stays 0 and the burst condition below fails.
                        if (effectFrame == 25)
                        {
                            actionFlags[2] = false;
                            i2 = 2;
                        }
                        if (effectFrame == 30)
                        {
                            actionFlags[1] = false;
                            i2 = 1;
                        }
                        if (effectFrame == 35)
                        {
                            actionFlags[0] = false;
                            i2 = 0;
                        }
                        int i3 = Sprite.anchorX + slotOffsetX[i2];
                        int i4 = Sprite.anchorY + slotOffsetY[i2];
                        // The burst centre is the party anchor of the slot, or the hud position
                        // plus 6 with altForm.
                        if (altForm)
                        {
                            i3 = Sprite.hudX + slotOffsetX[i2] + 6;
                            i4 = Sprite.hudY + slotOffsetY[i2] + 6;
                        }
                        // Java binds && tighter than ||, so this reads (three-member side and
                        // frame 25) or frame 30 or frame 35. The slot-2 burst at frame 25 needs a
                        // full line-up, but frames 30 and 35 always pass and rely on the slot
                        // check below.
                        if ((((altForm) && (enemies.length > 2)) || ((clearFlag) && (partyMembers.length > 2))) && (effectFrame == 25) || (effectFrame == 30) || (effectFrame == 35))
                        {
                            // slots beyond the current line-up have nothing to burst from
                            if ((battleImages == null) || ((clearFlag) && ((i2 >= partyMembers.length) || (partyMembers[i2].flipped))) || ((altForm) && ((i2 >= enemies.length) || (enemies[i2].flipped)))) {
                                break;
                            }
                            SpriteEffect localSlotTable = new SpriteEffect(battleImages, i1, 1);
                            for (int i5 = 0; i5 < i1; i5++) {
                                localSlotTable.addParticle(i5, i3, i4, (i3 - Math.abs(random.nextInt() % screenWidth)) / 10, (i4 - Math.abs(random.nextInt() % screenHeight)) / 10, 5);
                            }
                            effects.add(localSlotTable);
                        }
                    }
                    if (effectFrame > 40) {
                        handleEvent(i);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Particle effects are drawn last so they cover sprites, numbers and screen fills.
        for (int j = 0; j < effects.size(); j++) {
            ((SpriteEffect)effects.get(j)).render(paramGraphics);
        }
    }
   
   
}
