import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public ScrollingText currentMenu;
    private Thread gameThread;
    public static AudioPlayer audioPlayer;
    public static ResourceLoader archive;
    public static ResourceLoader imageLoader;
    public static ResourceLoader resourceLoader;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static int offsetY;
    public static int panelWidth;
    public static int panelHeight;
    public static int selectedIndex = 0;
    public static int cursorIndex;
    public static int screenWidth;
    public static int screenHeight;
    public static int hashSeedB = 0x88000000;
    public static int pageIndex;
    public static int queueIndex;
    public static int[] activeUnits;
    public static int[] attackQueue;
    public static int[] attackTimers;
    public int equipSlot;
    public int attacksUsed;
    public int selectedRow;
    public static int[] atkBuffTurns = new int[3];
    public static int[] slotLimits = new int[3];
    public static int comboCount;
    public static int animFrame;
    public static int cellSize;
    public static int cameraTop;
    public int charIndex;
    public int menuIndex;
    public int menuOffset;
    public int itemCount;
    public int scrollOffset;
    public int frameTick;
    public int blinkTick;
    public int animStep;
    public int stepCount;
    public int waitTicks;
    public int pageCount;
    public int rowCount;
    public int columnCount;
    public int cellHeight;
    public int dialogTicks;
    public int lineIndex;
    public int equipIndex;
    public int cellCol;
    public int backgroundOffset;
    public int facing;
    public boolean battleActive;
    public boolean canUse;
    public boolean locked;
    public boolean active;
    public boolean[] actionFlags;
    public boolean isBossFight;
    public boolean blackout;
    public boolean isWalking;
    public boolean[] actorReady;
    public boolean battleActive2;
    public static boolean[] blockedFlags = new boolean[3];
    public static boolean[] availableFlags = new boolean[3];
    public static boolean confirmHeld = false;
    public static byte screenState;
    public byte[] rawData;
    public byte alignment;
    public byte defaultSkill;
    public static byte[] flagBytes = new byte[2];
    public byte[][] tileGrid;
    public String currentLevelName;
    public String currentLine;
    public static String[] dialogLines;
    public static String[] dialogueLines;
    public static final String[] soundLabel = {"音效："};
    public static final String[] onOffLabels = {"开", "关"};
    public Image armImage;
    public Image backgroundImage3;
    public static Image iconImage;
    public static Image bannerImage;
    public static Image buttonImage;
    public static Image boardImage;
    public static Image cursorImage;
    public int gridRow;
    public int gridCol;
    public static byte nextScene;
    public byte[] mapData;
    public Image heroImage;
    public byte layerCount;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public byte[][] baseLayer;
    public byte[][] overlayLayer;
    private static boolean needsRedraw = true;
    private static Image backgroundImage;
    public static int bonusScore = 0;
    public static Sprite player;
    public static SlotTable actors = new SlotTable(30);
    public static SlotTable actorList = new SlotTable(3);
    public static int cameraX2;
    public static int cameraY;
    public String[] labels;
    public static boolean battlePending;
    public boolean hasPopup;
    public int currentSlot;
    public int lastTargetCell;
    public boolean isPlayerTurn;
    public int combo;
    public String currentStageName;
    public int actorIdCounter;
    public int heroScrollBaseX;
    public int heroScrollBaseY;
    public static Random random = new Random();
    public static boolean busyFlag;
    public int carriedCount;
    public int[][] grid;
    public static int[] actorElement = new int[3];
    public int choiceX;
    public int choiceY;
    public int damageE;
    public boolean isCritical;
    public int reviveCount;
    public int shieldA;
    public int shieldB;
    public static int gameMode;
    private static SlotTable eventQueue;
    private static int scriptPos;
    public MenuView btnStart;
    public MenuView btnOption;
    public MenuView activeMenu;
    public MenuView confirmMenu;
    public MenuView actionMenu;
    public MenuView btnOk;
    public MenuView btnBuy;
    public MenuView btnSell;
    public MenuView actionSelector;
    public MenuView battleMenu;
    public MenuView battleMenu2;

    /**
     * Walks the player one step. The event check uses the cell the player stands on before moving.
     * Scripts fire only in gameMode 5 and switch it to 3.
     */
    public void moveHero(int direction) {
        // Rotate the player to face the requested direction.
        player.turn(direction);

        // Check which cell the player is standing on (the middle of the sprite)
        int currentIndex = cellIndexAt(
                player.positionX + player.hitOffsetX + player.hitWidth / 2,
                player.positionY + player.hitOffsetY + player.hitHeight / 2);

        // k indexes labels for this cell's event, or -1 when the cell has none. A cell with an
        // event also suppresses the random battle below.
        int k = indexOfKey(currentIndex);
        if (k != -1 && combo != currentIndex && gameMode == 5) {
            // The player is on a scripted tile - run its event script.
            readScriptFile(archive, "/" + labels[k]);
            gameMode = 3;
        }
        // Storing the cell after the check means a tile's script runs once on entering it, not
        // again while standing on it.
        combo = currentIndex;
        // The requested direction is kept in baseOffsetX so the facing can be restored with
        // setFacing after the move test, whether the move succeeds or not.
        player.baseOffsetX = direction;

        equipIndex = 0;
        player.turn(player.lastDirection);
        if (canPlace(player)) {
            // Nothing in the way - advance the camera and remember the last step
            // so allies can follow along.
            moveCursor(player.lastDirection);
            equipIndex++;
            currentSlot = -1;

            player.setFacing(player.baseOffsetX);

            // Shift the recent-positions history so allies can retrace the leader.
            for (int i = grid.length - 1; i > 0; i--) {
                grid[i][0] = grid[i - 1][0];
                grid[i][1] = grid[i - 1][1];

                grid[i][2] = grid[i - 1][2];
            }
            // Slot 0 always holds the latest position.
            grid[0][0] = player.positionX;
            grid[0][1] = player.positionY;
            grid[0][2] = player.facing;
        } else {
            // Blocked.
            confirmHeld = false;

            player.setFacing(player.baseOffsetX);
            if (currentSlot != 0) {
                int lastSlot = currentSlot;
            }
        }

        // Update every follower.
        for (int pno = 1; pno < actorList.size(); pno++) {
            Sprite actor = (Sprite) actors.get(pno);
            handleItemSelect(actor);
            actor = null;
        }

        // Count steps walked, and after enough of them start a random battle.
        if (confirmHeld && !blockedFlags[0] && !blockedFlags[1]
                && !blockedFlags[2]) {
            // Steps count only while confirmHeld is set and no blockedFlags entry is set. A
            // blocked move clears confirmHeld, so walking into walls does not count.
            damageE++;
        }
        if (k == -1 && active && !blockedFlags[0] && !blockedFlags[1]
                && !blockedFlags[2]) {
            if (battleActive2) {
                // A battle starts once the step count passes choiceX + animStep, and animStep is
                // then rolled again.
                if (damageE > choiceX + animStep) {
                    animStep = random.nextInt() % choiceY;
                    startBattle(0);
                }
            }
        }
    }

    /**
     * Tests a move of p.moveStep in p.facing (1 is +Y, 2 is -X, 3 is -Y, 4 is +X). It fails at the
     * map border, on any of nine blocked probe points, or on overlap with an on-screen sprite. It
     * sets isPlayerTurn only for blocked tiles, and may run a script and switch gameMode when the
     * player and a sprite touch.
     */
    public boolean canPlace(Sprite p) {
        // Where the sprite would end up after this move.
        if (p.levelIndex == 0) {
            lastTargetCell = -1;
        }
        isPlayerTurn = false;

        int hitLeft = 0;
        int hitTop = 0;
        // The hit box is shifted by the step for the tile probes, while sNextX/sNextY track the
        // frame origin for the border test.
        hitLeft = p.positionX + p.hitOffsetX;
        hitTop = p.positionY + p.hitOffsetY;

        int sNextX = p.positionX;
        int sNextY = p.positionY;
        // By facing
        switch (p.facing) {
        case 1:
            hitTop = hitTop + p.moveStep;
            sNextY = sNextY + p.moveStep;
            break;
        case 2:
            hitLeft = hitLeft - p.moveStep;
            sNextX = sNextX - p.moveStep;
            break;
        case 3:
            hitTop = hitTop - p.moveStep;
            sNextY = sNextY - p.moveStep;
            break;
        case 4:
            hitLeft = hitLeft + p.moveStep;
            sNextX = sNextX + p.moveStep;
            break;
        }

        int spriteWidth = p.frameWidth;
        int spriteHeight = p.frameHeight;
        // With blockedFlags[1] set, the border test uses a fixed 18x36 frame instead of the
        // sprite's own frame.
        if (blockedFlags[1]) {
            spriteWidth = 18;
            spriteHeight = 36;

        }

        // Map borders
        if (sNextX < 0 || sNextY < 0
                || sNextX + spriteWidth >= mapWidth * tileWidth
                || sNextY + spriteHeight >= mapHeight * tileHeight) {
            if (p.levelIndex == 0) {
                currentSlot = -1;
            }
            return false;
        }

        int next_cell_index = 0;
        // Middle of the top edge
        int next_cell_x = hitLeft + p.hitWidth / 2;
        int next_cell_y = hitTop;
        // Probes stop at the first blocked cell. So lastTargetCell ends as that cell on failure,
        // or as the centre cell when all nine are free.
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Middle of the bottom edge
        next_cell_x = hitLeft + p.hitWidth / 2;
        next_cell_y = hitTop + p.hitHeight;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Middle of the left edge
        next_cell_x = hitLeft;
        next_cell_y = hitTop + p.hitHeight / 2;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }
        // Middle of the right edge
        next_cell_x = hitLeft + p.hitWidth;
        next_cell_y = hitTop + p.hitHeight / 2;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Top left corner
        next_cell_x = hitLeft;
        next_cell_y = hitTop;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Top right corner
        next_cell_x = hitLeft + p.hitWidth;
        next_cell_y = hitTop;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Bottom right corner
        next_cell_x = hitLeft + p.hitWidth;
        next_cell_y = hitTop + p.hitHeight;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Bottom left corner
        next_cell_x = hitLeft;
        next_cell_y = hitTop + p.hitHeight;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        // Middle
        next_cell_x = hitLeft + p.hitWidth / 2;
        next_cell_y = hitTop + p.hitHeight / 2;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (p.levelIndex == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            isPlayerTurn = true;
            return false;
        }

        boolean flipOver = true;
        for (int objno = 0; objno < actors.size(); objno++) { // Monster collision detection
            Sprite o = (Sprite) actors.get(objno);
            // Grounded sprites block only at index 0; other grounded sprites are passed through.
            if (o.grounded && objno > 0) {
                continue;
            }

            if (o.equals(p)) {
                continue;
            }
            // If the monster is on the screen
            if (isOnScreen((Sprite) actors.get(objno))) {
                // Only the four corners and the centre of p are tested against o, fewer points
                // than the tile probes.
                if (o.containsPoint(hitLeft, hitTop)) {
                    flipOver = false;
                } else if (o.containsPoint(hitLeft + p.hitWidth, hitTop)) {
                    flipOver = false;
                } else if (o.containsPoint(hitLeft, hitTop + p.hitHeight)) {
                    flipOver = false;
                } else if (o.containsPoint(hitLeft + p.hitWidth, hitTop
                        + p.hitHeight)) {
                    flipOver = false;
                } else if (o.containsPoint(hitLeft + p.hitWidth / 2, hitTop
                        + p.hitHeight / 2)) {
                    flipOver = false;
                }

                if (!flipOver) {
                    // A moving sprite with attackPower above 0 that runs into the sprite at index
                    // 0 triggers its script, but only in gameMode 5 with no battleMenu2.
                    if (!p.equals(player) && objno == 0 && p.moving && p.attackPower > 0
                            && gameMode == 5 && battleMenu2 == null) {
                        // A monster walked into the player
                        currentSlot = p.levelIndex;
                        if (player.attackPower > 0) {
                            readScriptFile(archive, p.alternatePath);
                        }

                        setGameMode(3);
                    }

                    if (p.equals(player)) { // The Player
                        currentSlot = o.levelIndex;

                        if (findActorById(currentSlot) != null && gameMode == 5
                                && battleMenu2 == null
                                && findActorById(currentSlot).visible) {
                            // The other sprite turns to face the player
                            findActorById(currentSlot).turn(player.facing);
                            if (player.attackPower > 0) {
                                readScriptFile(archive,
                                        findActorById(currentSlot).alternatePath);
                            }

                            setGameMode(3);
                        }
                    }

                    // Any overlap blocks the move, even when no script runs.
                    return false;
                }
            }
        }

        return true;
    }

    // adjust volume text
    public void updateSoundLabel() {
        // A zero in flagBytes[0] shows onOffLabels[1]; any other value shows onOffLabels[0].
        String lbl = onOffLabels[0];

        if (flagBytes[0] == 0)
            lbl = onOffLabels[1];

        soundLabel[0] = "音效：";
        btnOk.items[0] = soundLabel[0] + lbl;
    }

    // random turn sprite
    public void randomTurn(Sprite o, int i) {
        int face = 0;
        if (random.nextInt() % i == 0) {
            face = Math.abs(random.nextInt() % 4) + 5;
        }

        switch (face) {
        case 1:
            o.setFacing(1);
            break;
        case 2:
            o.setFacing(2);
            break;
        case 3:
            o.setFacing(3);
            break;
        case 4:
            o.setFacing(4);
            break;
        }
    }

    // move sprite to facing direction
    public void moveActor(Sprite o, byte pFacing) {
        if (o.visible && o.alive == true) {
            switch (pFacing) {
            case 1:
                o.positionY += o.moveStep;
                break;
            case 2:
                o.positionX -= o.moveStep;
                break;
            case 3:
                o.positionY -= o.moveStep;
                break;
            case 4:
                o.positionX += o.moveStep;
                break;
            }
            o.animCounter++;
        }
    }

    /**
     * Each cell has two bytes after a 4-byte header, one per layer: layer j of cell c is at c*2 +
     * j + 4, so cell 10, layer 1 is byte 25. A zero in layer 0 or a negative byte in any checked
     * layer blocks the cell.
     */
    public boolean isCellFree(int cellIndex) {
        try {
            if (mapData[cellIndex * 2 + 4] == 0)
                return false;
            else {
                for (int j = 0; j < layerCount; j++) {
                    if (mapData[cellIndex * 2 + j + 4] < 0)
                        return false;
                }
            }
            return true;
        } catch (Exception e) {
        }
        // Cells outside the map data count as free
        return true;
    }

    public int cellIndexAt(int x, int y) {
        // Example: x 35, y 50, 16-pixel tiles, mapWidth 20 gives row 3 and column 2, so index 3*20
        // + 2 = 62. Integer division truncates toward zero, so coordinates between -tileWidth and
        // 0 still fall in column 0.
        return (y / tileHeight * mapWidth + x / tileWidth);
    }

    // Is the sprite on the screen
    public boolean isOnScreen(Sprite sprite) {
        // The camera offsets start at 0 and scrollView keeps them at 0 or below, so their absolute
        // values give the visible top-left in map pixels.
        if ((sprite.positionX + sprite.frameWidth) > Math.abs(cameraX2)
                && (sprite.positionY + sprite.frameHeight) > Math.abs(cameraY)
                && sprite.positionX < (Math.abs(cameraX2) + screenWidth)
                && sprite.positionY < (Math.abs(cameraY) + screenHeight)) {
            return true;
        }
        return false;
    }

    // Whether the player is past the screen centre in the given direction
    public boolean isFacing(int facing) {
        // Uses the on-screen offset, not the map position. For codes 2 and 3 it is true when the
        // centre is at or past the screen centre, and for 4 and 1 when it is at or before it.
        // Other codes return true.
        int charCenterX = player.offsetX + player.frameWidth / 2;
        int charCenterY = player.offsetY + player.frameHeight / 2;
        int sc_center_x = screenWidth / 2;
        int sc_center_y = screenHeight / 2;

        if (facing == 2) {
            if (charCenterX < sc_center_x)
                return false;
            else
                return true;
        } else if (facing == 4) {
            if (charCenterX > sc_center_x)
                return false;
            else
                return true;
        } else if (facing == 3) {
            if (charCenterY < sc_center_y)
                return false;
            else
                return true;
        } else if (facing == 1) {
            if (charCenterY > sc_center_y)
                return false;
            else
                return true;
        }

        return true;
    }

    // Find monster by npcID (ID check)
    public Sprite findActorById(int npcID) {
        // Returns null when no sprite has this id; showMessage and startAnimation dereference the
        // result without checking.
        try {
            int actorIndex = indexOfActor(npcID);
            if (actorIndex < 0)
                return null;
            else
                return (Sprite) actors.get(actorIndex);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * First match wins, so sprites sharing a levelIndex after the first are never found.
     */
    public int indexOfActor(int npcId) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Sprite) actors.get(i)).levelIndex == npcId) {
                return i;
            }
        }
        return -1;
    }

    // Scroll the camera as long as it stays inside the map
    public boolean scrollView(int facing, int pvalue) {
        // Returns false without moving when the camera would leave the map, so moveCursor moves
        // the sprite on screen instead. Unknown directions return true. gridRow/gridCol move by
        // the same amount as the camera.
        switch (facing) {
        case 1:
            if (cameraY + pvalue <= 0) {
                cameraY += pvalue;
                gridCol += pvalue;
                return true;
            }
            return false;
        case 2:
            // Example: screen width 176 and a 640-pixel map keep cameraX2 above -464.
            if (cameraX2 - pvalue > screenWidth - mapWidth * tileWidth) {
                cameraX2 -= pvalue;
                gridRow -= pvalue;
                return true;
            }
            return false;
        case 3:
            if (cameraY - pvalue > screenHeight - mapHeight * tileHeight
                    - pvalue) {
                cameraY -= pvalue;
                gridCol -= pvalue;
                return true;
            }
            return false;
        case 4:
            if (cameraX2 + pvalue <= 0) {
                cameraX2 += pvalue;
                gridRow += pvalue;
                return true;
            }
            return false;
        default:
            break;
        }
        return true;
    }

    // player step change ( step + scroll )
    private void moveCursor(int facing) {
        if (isFacing(facing)) {
            if (scrollView(facing, player.moveStep)) {
                player.step(facing);
            } else {
                player.moveWithin(facing, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.moveWithin(facing, 0, 0, screenWidth, screenHeight);
        }
    }

    public void initLevel(int startCol, int startRow) {
        cellCol = startCol;
        backgroundOffset = startRow;
        facing = player.facing;
        syncPlayerPosition();
        cameraY = 0;
        cameraX2 = 0;
        player.reset();

        // Replays steps from the reset position through moveCursor, so the camera ends where
        // walking there would leave it. Example: column 5, 16-pixel tiles, start 0, step 4 gives
        // 20 steps.
        for (int c = player.positionX; c < cellCol * tileWidth; c += player.moveStep) {
            moveCursor(2);
            recordPosition();
        }

        for (int c = player.positionY; c < backgroundOffset * tileHeight; c += player.moveStep) {
            moveCursor(3);
            recordPosition();
        }

        needsRedraw = true;
    }

    public void showMessage(String iniFile, String message, int iActorIdx) {
        confirmHeld = false;
        lineIndex = 0;
        alignment = 0;
        charIndex = 0;
        isBossFight = false;

        this.currentLine = iniFile;

        int actorId = findActorIdByName(this.currentLine);
        Sprite spr = findActorById(actorId);

        if (bannerImage == null) {
            // The banner is chosen only while bannerImage is null. Grounded sprites look up
            // actorElement by kind, so kind must be 0 to 2; others use kind directly. If nothing
            // matches, bannerImage stays null.
            if ((spr.grounded && actorElement[spr.kind] == 0)
                    || (!spr.grounded && spr.kind == 0)) {
                bannerImage = imageLoader.getImage("/t0.png");
            } else if ((spr.grounded && actorElement[spr.kind] == 1)
                    || (!spr.grounded && spr.kind == 1)) {
                bannerImage = imageLoader.getImage("/t1.png");
            } else if ((spr.grounded && actorElement[spr.kind] == 2)
                    || (!spr.grounded && (spr.kind == 2 || spr.kind == 16))) {
                bannerImage = imageLoader.getImage("/t2.png");
            }
        }

        dialogueLines = wrapText(message, screenWidth - 35);

        // A negative actor index selects state 9 and clears hasPopup.
        if (iActorIdx >= 0)
            screenState = 8;
        else {
            hasPopup = false;
            screenState = 9;
        }
        setGameMode(4);
    }

    // current display info box
    public void showDialog(String strMsg, int tick, boolean defSelection) {
        // Keeps the state shown before the dialog replaces it with 10.
        nextScene = screenState;

        cellHeight = tick;
        dialogTicks = 0;
        blackout = defSelection;

        dialogLines = wrapText(strMsg, screenWidth - 40);

        // Lines are 17 pixels high: 3 lines on a 208-pixel screen start at (208 - 51) / 2 = 78.
        btnSell = new MenuView(null, dialogLines, 8, (screenHeight - dialogLines.length
                                                          * 17) / 2, dialogLines.length, 1,
                                   panelWidth - 32);
        // A tick of 0 or less shows the more-arrow; cellHeight keeps the tick for timing the
        // dialog.
        if (tick <= 0) {
            btnSell.showMoreArrow = true;
        }
        btnSell.highlightOn = false;
        btnSell.inFocus = true;
        btnSell.focus();
        btnSell.centerVertically();
        btnSell.centerHorizontally();

        screenState = 10;
        setGameMode(4);
    }

    // create the scrolling popup text
    public void showPopup(String strContent, int type) {
        // Types other than 0 and 1 leave currentMenu unchanged.
        if (type == 0) {
            currentMenu = new ScrollingText(strContent, 154, 90,
                    smallFont.getHeight(), 1, smallFont);
        } else if (type == 1) {
            currentMenu = new ScrollingText(strContent, 154, 60,
                    smallFont.getHeight(), 1, smallFont);
        }
    }

    public void startAnimation(int dir, int rows) {
        pageCount = dir;
        rowCount = 0;

        // moveStep is a divisor here, so a speed of 0 throws. The facing is set only when
        // cameraTop is not 0.
        int speed = findActorById(cameraTop).moveStep;
        if (cameraTop != 0) {
            findActorById(cameraTop).facing = (byte) dir;
        }

        // Number of steps to cover the rows of tiles, minus one: 2 rows, 16-pixel tiles and speed
        // 4 give 7.
        columnCount = rows * (tileWidth / speed) - 1;
        busyFlag = true;
        setGameMode(4);
    }

    /**
     * Types 0 and 1 drop level resources; 0 also rewinds audio and reloads menu images, and 1 sets
     * isCritical. Any other type calls finishEquipChange.
     */
    public void resetState(int rType) {
        if (rType == 0 || rType == 1) {
            btnStart = null;
            btnOption = null;
            activeMenu = null;
            confirmMenu = null;
            actionMenu = null;
            armImage = null;
            boardImage = null;
            cursorImage = null;
            heroImage = null;
            labels = null;
            btnBuy = null;
            currentLevelName = null;
            buttonImage = null;
            buttonImage = null;
            mapData = null;
            backgroundImage = null;
            backgroundImage3 = null;
            player.mainImage = null;

            iconImage = null;
            actionSelector = null;
            battleMenu = null;
            // Runs after the references are cleared, so the dropped images can be reclaimed before
            // new ones load.
            System.gc();

            if (rType == 0) {
                if (audioPlayer != null) {
                    audioPlayer.rewind();
                }
                isCritical = false;
                loadMenuImages();
            } else {
                isCritical = true;
            }

            releaseImages();
            clearImageCache();
            eventQueue.reset();
            scriptPos = 0;
            bonusScore = 0;
            currentStageName = " ";
        } else {
            finishEquipChange();
        }
    }

    public void addScore(int money, boolean showBox) {
        carriedCount += money;

        if (showBox)
            showDialog("得到：" + String.valueOf(money) + "文", 800, false);
    }

    public Sprite addActor(int id, int strType, int splitId, int lockType, boolean objType,
            boolean isBlock, String alterName, String order, boolean isItem) {
        actorIdCounter++;
        setGameMode(4);

        // Add sprite
        Sprite obj = new Sprite(id, actorIdCounter, false);
        obj.setFacing(strType);
        obj.alive = true;
        obj.grounded = objType;
        obj.blocked = isItem;
        obj.visible = isBlock;

        obj.alternatePath = alterName;
        obj.extraPath = order;

        obj.positionX = splitId * tileWidth;
        obj.positionY = lockType * tileHeight;

        // If the new sprite overlaps the hero, try nearby cells
        if (isWalking) {
            if (obj.containsPoint(heroScrollBaseX + player.hitOffsetX,
                    heroScrollBaseY + player.hitOffsetY)
                    || obj.containsPoint(heroScrollBaseX + player.hitOffsetX,
                            heroScrollBaseY + player.hitOffsetY
                                    + player.hitHeight)
                    || obj.containsPoint(heroScrollBaseX + player.hitOffsetX
                            + player.hitWidth, heroScrollBaseY
                            + player.hitOffsetY + player.hitHeight)
                    || obj.containsPoint(heroScrollBaseX + player.hitOffsetX
                            + player.hitWidth, heroScrollBaseY
                            + player.hitOffsetY)) {
                obj.positionY += tileHeight;
                // canPlace tests a step in the sprite's facing from the new spot, not the spot
                // itself.
                if (!canPlace(obj)) {
                    obj.positionY -= tileHeight * 2;
                    if (!canPlace(obj)) {
                        obj.positionX += tileWidth;
                        if (!canPlace(obj)) {
                            obj.positionX -= tileWidth * 2;
                        }
                    }
                }
            }
        }

        if (objType) {
            if (id == 1) {
                // The first grounded sprite with id 1 or 2 sets flag R1 or R2 to 1.
                if (getNameValue("R1") == 0)
                    setFlag("R1", 1);
            } else if (id == 2) {
                if (getNameValue("R2") == 0)
                    setFlag("R2", 1);
            }
        }

        obj.setFacing(strType);
        actors.add(obj);

        // Grounded sprites are also added to actorList, whose size moveHero uses to update
        // followers.
        if (obj.grounded) {
            actorList.add(obj);
        }
        setGameMode(3);
        return obj;
    }

    public void setTarget(int target, int time, int length) {
        confirmHeld = false;
        battlePending = true;
        this.reviveCount = target;
        shieldA = time;
        shieldB = length;

        screenState = 11;
        setGameMode(4);
    }

    public void setCellFlag(int basemap, int col, int row, int type) {
        // Uses the same layout as isCellFree, with basemap as the layer. A negative type blocks
        // the cell in mapData, while baseLayer and overlayLayer (indexed [col][row]) keep only its
        // magnitude.
        int cellIdx = (row * mapWidth + col);
        mapData[cellIdx * 2 + basemap + 4] = (byte) type;

        if (basemap == 0)
            baseLayer[col][row] = (byte) Math.abs(mapData[cellIdx * 2
                    + basemap + 4]);
        else {
            overlayLayer[col][row] = (byte) Math.abs(mapData[cellIdx * 2
                    + basemap + 4]);
        }
    }

    public void clearCell(int col, int row) {
        int index = (row * mapWidth + col);
        // Clears the label stored for this cell's event, if the cell has one.
        int tag = indexOfKey(index);
        if (tag >= 0)
            labels[tag] = null;
    }
}
