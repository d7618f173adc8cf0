import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static ResourcePack pak;
    public SlotTable effects = new SlotTable(20);
    public static int screenW;
    public static int screenH;
    public static int skillParam;
    public static int currentMap;
    public static int updateX;
    public static int updateY;
    public static int cardCount;
    public static int[] cardReflectOffset = {0, -78, 78};
    public int tag;
    public int delay;
    public int currSelectedIndex;
    public int x_img;
    public int y_img;
    public int[][] cardDisplayX;
    public int[][][] grayLevelInfo;
    public static boolean dirty;
    public byte curStateType;
    public byte stateCount;
    public static int curSelectedStateIndex;
    public Image heroImage;
    public int mapW;
    public int mapH;
    public int t_width;
    public int t_height;
    public byte[][] tileLayer;
    public byte[][] upLayer;
    private static int offsetX;
    private static int offsetY;
    public static SlotTable actorList = new SlotTable(3);
    public String[] labels;
    public int[] keys;
    public static boolean updateKey;
    public int currentRoleIndex;
    public MenuView pageMenu1;
    public MenuView pageMenu1Sub;
    public MenuView buyMenu;
    public MenuView battleMenu1;
    public MenuView pageMenu2;
    public MenuView pageMenu2Sub;

    // Draws both tile layers for the visible tile range, shifted by the scroll position.
    private void drawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow, int scrollX, int scrollY) {
        for (int col = fromCol; col < toCol; col++) {
            for (int row = fromRow; row < toRow; row++) {
                // Visible range may run past the map edges; only cells inside the map are drawn,
                // and the layers are indexed [column][row].
                if (col >= 0 && row >= 0 && col < mapW && row < mapH) {
                    // Screen position, e.g. col 3, t_width 16, scrollX 20, offsetX 0 gives drawX
                    // 28.
                    int drawX = col * t_width - scrollX + offsetX;
                    int drawY = row * t_height - scrollY + offsetY;
                    int tile = tileLayer[col][row] - 1;
                    if (tile != 255) {
                        ImageUtil.drawFrame(graphics, heroImage, tile, t_width, t_height, 0, drawX, drawY);
                    }
                    int upTile = upLayer[col][row] - 1;
                    if (upTile != 255) {
                        ImageUtil.drawFrame(graphics, heroImage, upTile, t_width, t_height, 0, drawX, drawY);
                    }
                }
            }
        }
    }

    public void releaseImage() {
        heroImage = null;
        System.gc();
    }

    public void loadImage(String s) {
        // The old image is dropped and collected before loading, so both images never need to be
        // held at once.
        releaseImage();
        heroImage = pak.getImage(s);
        System.gc();
    }

    public int indexOfKey(int keyCode) {
        for (int i = 0; i < keys.length; i++) {
            // Keys whose label is null are skipped; the first match wins, and -1 means no match.
            if (keyCode == keys[i] && labels[i] != null) {
                return i;
            }
        }
        return -1;
    }

    // Key codes 6, 53 ('5') and 5 count as the action key.
    public static boolean isActionKey(int keyCode) {
        if (keyCode != 6 && keyCode != 53 && keyCode != 5) {
            return false;
        }
        return true;
    }

    public void CallState() {
        switch (curStateType) {
            case 0:
                loadImages();
                break;
            case 1:
                showSelectedItem();
                break;
            case 2:
                selectFirstEntry();
                break;
            case 3:
                initStoryMenu();
                break;
            case 4:
                initMainMenu();
                break;
            default:
                break;
        }
    }

    public void ResetState() {
        switch (curStateType) {
            case 0:
                pageMenu1Sub = null;
                battleMenu1 = null;
                currentRoleIndex = 0;
                break;
            case 1:
                pageMenu2 = null;
                break;
            case 2:
                currentRoleIndex = 0;
                pageMenu2Sub = null;
                break;
            case 3:
                pageMenu1 = null;
                break;
            case 4:
                buyMenu = null;
                break;
            default:
                break;
        }
    }

    public void CallStateKey(int keyCode) {
        // A negative selected state index disables state switching.
        if (curSelectedStateIndex < 0) {
            return;
        }
        // Star steps to the previous state type and pound to the next, wrapping around; e.g. with
        // stateCount 5, type 0 goes back to 4.
        if (keyCode == KEY_STAR) {
            // Clears the menus of the state being left before the type changes.
            ResetState();
            curStateType--;
            if (curStateType < 0) {
                curStateType = (byte) (stateCount - 1);
            }
            CallState();
        } else if (keyCode == KEY_POUND) {
            ResetState();
            curStateType++;
            if (curStateType > stateCount - 1) {
                curStateType = 0;
            }
            CallState();
        }
    }

    public void refreshSelection() {
        // The actor's kind picks the rows of grayLevelInfo and cardDisplayX used for layout.
        byte type = ((Sprite) actorList.get(currentRoleIndex)).kind;
        if (pageMenu1Sub != null) {
            pageMenu1Sub = null;
        }
        applySlotAssignment(currentRoleIndex);
        // battleMenu1 must be non-null here; ResetState clears it when leaving type 0.
        battleMenu1.layoutCells(grayLevelInfo[type], cardDisplayX[type]);
    }

    public void keyPressed(int keyCode) {
        // Negative key codes are stored as their absolute value.
        int keyIndex = Math.abs(keyCode);
        // While updateKey is set, key presses are dropped.
        if (updateKey) {
            return;
        }
        skillParam = keyIndex;
        dirty = true;
    }
}
