import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;

/**
 * FullCanvas from the Nokia UI API takes the whole display, including the soft-key strip, so the
 * soft keys arrive as key events instead of through Commands.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Because this is static, the setting is shared by all instances and starts true each time the
     * class loads.
     */
    public static boolean hardMode = true;
    public ScrollingText currentMenu;
    private Thread gameThread;
    public static MidiPlayer audioPlayer;
    /**
     * These handles are static and null until assigned, so any code reading them must run after
     * they are set.
     */
    public static ResourcePack archive;
    public static ResourcePack imageLoader;
    public static ResourcePack archive2;

    /**
     * Each canvas gets its own table, created before any constructor body runs.
     */
    public SlotTable effects = new SlotTable(20);
    /**
     * Face 0, style 1 and size 8 are Font.FACE_SYSTEM, Font.STYLE_BOLD and Font.SIZE_SMALL. The
     * font is built once at class load and shared by every instance.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public long startTime;
    /**
     * Three outer rows of five pairs, read as equipTable[row][entry][0 or 1]. A row index of 3 or
     * an entry index of 5 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[][][] equipTable = {
        {{1, 1}, {1, 0}, {0, 2}, {11, 0}, {6, 16}},
        {{7, 1}, {7, 0}, {10, 2}, {11, 4}, {8, 11}},
        {{5, 5}, {5, 4}, {1, 8}, {9, 3}, {6, 14}}
    };
    /**
     * Because this is final, every constructor must assign it exactly once, and it cannot change
     * afterwards.
     */
    public final int canvasWidth;
    public static int offsetX;
    public static int offsetY;
    public static int panelWidth;
    public static int panelHeight;
    public static int selectedIndex = 0;
    public static int cursorIndex;
    public static int hoverIndex;
    public static int dialogIndex;
    public static int screenWidth;
    public static int screenHeight;
    public static int battleLevel;
    public static int cursorCol;
    public static int borderColor = -1996496005;
    public static int hashSeedB = -2013265920;
    public static int pageIndex;
    public static int queueIndex;
    /**
     * The three slots share one x. On y, slot 1 sits 78 above slot 0 and slot 2 sits 78 below it,
     * which puts slots 1 and 2 156 apart. Both arrays must stay three long to match the other
     * per-slot arrays.
     */
    public static int[] slotOffsetX = new int[]{0, 0, 0};
    public static int[] slotOffsetY = new int[]{0, -78, 78};
    public static int[] activeUnits;
    public static int[] attackQueue;
    public static int[] attackTimers;
    public int posX;
    public int posY;
    public int anchorY;
    public int activeIndex3;
    public int actionCounter;
    public int attackPower2;
    public int defense;
    public int dirtyCount;
    public int[] flags;
    public int[][] buttonRects;
    public int[][][] cardOffsets;
    /**
     * These static arrays, like every static field here, outlive any single canvas and are
     * initialized only once at class load. A new game sees the previous game's values unless
     * something resets them.
     */
    public static int[] atkBuffTurns = new int[3];
    public static int[] slotLimits = new int[3];
    public static int[] rewardCounter = new int[3];
    public static int comboCount;
    public static int animFrame;
    public static int cellSize;
    public static int cameraLeft;
    public static int cameraTop;
    public int charIndex;
    public int battleX;
    public int actorPixelX;
    public int actorPixelY;
    public int actorOffsetX;
    public int actorOffsetY;
    public int shopMode;
    public int actorHeight;
    public int actionMode;
    public int itemIndex;
    public int damage;
    public int animStep;
    public int critRate;
    public int restValue;
    public int fallbackIndex;
    public int cellCount;
    public int equipSlot;
    public int buffTime;
    public int actionLimit;
    public int cameraX;
    public int attackLimit;
    public int attacksUsed;
    public int animFrame2;
    public int animDelay;
    public int forcedReward;
    public int fadeAlpha;
    public int playMinutes;
    public int prevSelection;
    public int currentSelection;
    public int frameCounter;
    public int pageCount;
    public int rowCount;
    public int columnCount;
    public int animPhase;
    public int cellHeight;
    public int dialogTicks;
    public int lineIndex;
    public int[] actorPosX;
    public int[] actorPosY;
    public int[] actorLevel;
    public int[] defValues;
    public int[] cdValues;
    public int[] effectValues;
    public int activeSlot;
    public int equipIndex;
    public int animFrame3;
    public int bagIndex;
    public int pendingAction;
    public int clearTimer;
    public int direction;
    public int fromX;
    public int fromY;
    public int deltaX;
    public int deltaY;
    public int pressedKey;
    public int lastKeyTime;
    public int cellCol;
    public int backgroundOffset;
    public int facing;
    public int activeCount;
    public int attackQueueSize;
    public int activeIndex;
    public int attackerIndex;
    public int[] choiceArray;
    public int[] choices;
    public int[] effectFrames;
    public int[] actionDone;
    public boolean isPaused;
    public boolean autoBattle;
    public boolean battleActive;
    public boolean actionPending2;
    public boolean canUse;
    public boolean active;
    public boolean[] actionFlags;
    public boolean isBossFight;
    public boolean animating2;
    public boolean isRaining;
    public boolean intro;
    public boolean isChoosing;
    public boolean hasBuff;
    public boolean blackout;
    public boolean creditsDone;
    public boolean creditsStarted;
    public boolean dirtyFlag;
    public boolean isPlayingMusic;
    public boolean isWalking;
    public boolean isMenuOpen;
    public boolean autoPlay;
    public boolean[] actorReady;
    public boolean battleActive2;
    public boolean inBattle;
    public boolean inBattle2;
    public static boolean isTitleShown = false;
    public static boolean[] blockedFlags = new boolean[3];
    public static boolean[] availableFlags = new boolean[3];
    public static boolean isBossBattle = false;
    public static boolean isExitRequested;
    public static boolean isDebug = false;
    public static boolean captureSuccess = false;
    public static boolean isRegistered = false;
    public static boolean confirmHeld = false;
    public static boolean dirty;
    public static boolean isSoundLoaded;
    public static byte screenState;
    public byte[] levelData;
    public byte difficultyBonus;
    public byte alignment;
    public byte defaultSkill;
    public byte elementType;
    public byte itemUseMode;
    public byte maxLevel;
    public byte animFrame4;
    public byte armorType;
    public byte difficulty;
    /**
     * Starts at -1 rather than the byte default of 0, so a stored 0 stays distinguishable from
     * "not yet set".
     */
    public static byte lastEnemyType = -1;
    public static byte currentClass;
    public static byte[] flagBytes = new byte[2];
    public byte[] dataBuffer;
    public byte[][] eventFlags;
    public byte[][] adjacency;
    public byte[] comboCounts;
    public byte[] charges;
    public String playerName;
    public String autoSavePath;
    public String bgmName;
    public String hintText;
    public String npcName;
    public String currentLevelName;
    public String currentLine;
    public String[] choiceLabels;
    public String[] buttonLabels;
    public String[] credits;
    public String hintText2;
    public String[] menuItems;
    public String[] altMenuItems;
    /**
     * Positions in this list matter. nameCount and bestScores take their size from it, so an entry
     * inserted mid-list shifts every later index. The array is not final, but both sizes are fixed
     * once at class load, so replacing the array later leaves them at the old length.
     */
    public static String[] saveKeys = {"s", "gs", "level", "money", "notime", "R1", "R2", "tcj", "shan1", "shan2", "shan3",
            "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "bao1", "bao2", "bao3", "bao4", "bao5", "bao6",
            "bao7", "bao8", "bao9", "bao10", "chat", "ww", "xx", "olds", "key", "type", "screen", "roomid", "ms1",
            "ms2", "ms3", "ms4", "ms5", "ms6", "ms7", "ms8", "ms9", "ms10", "gsb", "sgyl", "kn", "islt", "xb1", "xb2",
            "ghost1", "ghost2", "ghost3", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f19", "f20", "f21",
            "f22", "f23", "f24", "f25", "f26", "f27", "f28", "f29", "f30", "f31", "f32", "f33", "f34", "f35", "f36",
            "bao11", "bao12", "bao13", "bao14", "bao15", "bao16", "bao17", "bao18", "bao19", "bao20", "bao21", "bao22",
            "ms8num", "ms8npc1", "ms8npc2", "ms8npc3", "ms8npc4", "ms8npc5", "ms8npc6", "ms8npc7", "ms8npc8", "ms8npc9",
            "jixing"};
    /**
     * Static initializers run in source order, so this line and the next must stay below saveKeys.
     * Moved above it, they would read saveKeys while it is still null and class loading would fail
     * with a NullPointerException.
     */
    public static int nameCount = saveKeys.length;
    /**
     * Holds one int per save key, all zero until written. With the 107 keys above, valid indexes
     * run from 0 to 106.
     */
    public static int[] bestScores = new int[saveKeys.length];
    public static String[] dialogLines;
    public static String[] dialogueLines;
    public int barWidth;
    public int barHeight;
    public byte bonusMultiplier;
    public boolean isSaved;
    public boolean isSkipping;
    public static final String[] specialItemNames = new String[]{
        "\u7ecf\u9a8c\u7ffb\u500d", "\u7ec8\u6781\u5957\u88c5", "\u5b9d\u53c2", "\u4e94\u4e07\u94dc\u94b1",
        "\u7ec8\u6781\u5fc5\u6740", "\u6613\u7b4b\u7ecf", "\u65b0\u624b\u88c5\u5907", "\u79fb\u5f62\u6362\u5f71"
    };
    public static final String[] shopMenuLabels = new String[]{"购买", "说明", "返回"};
    public static final String[] deathMenuLabels = new String[]{
        "\u5373\u65f6\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"
    };
    public static final String[] equipMenuLabels2 = new String[]{"\u5929\u7f61\u5957\u88c5", "\u4e91\u971e\u5957\u88c5", "\u5fa1\u98ce\u5957\u88c5", "\u8fd4\u56de"};
    public static final String[] expBoostTexts = new String[]{
        "\u6218\u6597\u83b7\u5f97\u7ecf\u9a8c\u503c\u53d8\u4e3a\u539f\u6765\u76842\u500d\uff01", "\u6218\u6597\u83b7\u5f97\u7ecf\u9a8c\u503c\u53d8\u4e3a\u539f\u6765\u76844\u500d\uff01", "\u6218\u6597\u83b7\u5f97\u7ecf\u9a8c\u503c\u53d8\u4e3a\u539f\u6765\u76845\u500d\uff01"
    };
    public static final String[] setDescriptions = new String[]{
        "\u9646\u5251\u950b\u7684\u7ec8\u6781\u5957\u88c5\uff0c\u9690\u85cf\u795e\u79d8\u529b\u91cf\uff01", "\u53f8\u5f92\u6167\u7684\u7ec8\u6781\u5957\u88c5\uff0c\u9690\u85cf\u795e\u79d8\u529b\u91cf\uff01", "\u6797\u771f\u771f\u7684\u7ec8\u6781\u5957\u88c5\uff0c\u9690\u85cf\u795e\u79d8\u529b\u91cf\uff01"
    };
    public String checkKeyA;
    public String checkKeyB;
    public String checkKeyC;
    /**
     * Every piece is a constant string, so the + joins happen at compile time. Line breaks are
     * embedded as \n, and each entry opens with a space and two blank lines.
     */
    public static final String[] helpTexts = new String[]{
        " \n\n- \u6e38\u620f\u4f7f\u7528\u89c4\u5219 -\n\u9075\u5faa\u89d2\u8272\u626e\u6f14\u7c7b\u6e38\u620f\u7684\u4e00\u822c\u89c4\u5219\uff0c\u5267\u60c5-\u6218\u6597-\u63a2\u7d22\uff0c\u6e38\u620f\u4e2d\u91c7\u7528\u968f\u673a\u9047\u654c\u6a21\u5f0f\uff0c\u6218\u6597\u4e2d\u5982\u679c\u88ab\u654c\u4eba\u6253\u6b7b\uff0c\u6e38\u620f\u7ed3\u675f\u754c\u9762\u5e76\u8fd4\u56de\u4e3b\u754c\u9762\uff0c\u6e38\u620f\u4e2d\u6709\u4fdd\u5b58\u8fdb\u5ea6\u7684\u529f\u80fd\u3002" + " \n\n- \u64cd\u4f5c\u65b9\u6cd5 -\n" + "\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 2,4,6,8\n\n" + "\u6e38\u620f\u83dc\u5355\u53ca\u53d6\u6d88\uff1a\n    \u53f3\u529f\u80fd\u952e\n\n" + "\u786e\u5b9a\uff1a\n    \u5de6\u529f\u80fd\u952e\n\n" + "\u6218\u6597\u4e2d\u5207\u6362\u654c\u4eba:\n\u5bfc\u822a\u952e\u4e0a/\u4e0b\n\n" + "\u5bf9\u8bdd\u548c\u653b\u51fb\u654c\u4eba\uff1a\n\u6570\u5b57\u952e5\u53ca\u786e\u5b9a\u952e\n\n" + "\u5728\u7279\u6b8a\u72b6\u6001\u4e0b\u5f00\u542f\u4e3b\u89d2\u7279\u6b8a\u6280\u80fd\uff1a\n*\u952e\u3001#\u952e\n",
        " \n\n\u5236\u4f5c\uff1a\n\n\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4\n\n" + "\u5236\u4f5c\u56e2\u961f\uff1a\n\n\u7b56\u5212\uff1a\u8d75\u4e00\n\n\u7a0b\u5e8f\uff1a\u94b1\u4e8c\n\n\u7f8e\u672f\uff1a\u5b59\u4e09\u3001\u674e\u56db\n\n\u6d4b\u8bd5\uff1a\u5468\u4e94\n\n" + "\u7279\u522b\u611f\u8c22\uff08\u97f3\u4e50\uff09\uff1a\n\u5434\u516d\n\n\u5ba2\u670d\u7535\u8bdd\uff1a\n00000000\n\n\u516c\u53f8\u7f51\u5740\uff1a\nhttp://game.example/\n",
        " \n\n\u660e\u671d\u521d\u5e74\uff0c\u5929\u4e0b\u65b0\u5b9a\u3002\u81ea\u660e\u592a\u7956\u9a7e\u5d29\u540e\uff0c\u60e0\u5e1d\u4ee5\u7687\u592a\u5b59\u8eab\u4efd\u5373\u4f4d\uff0c\u800c\u5f53\u65f6\u71d5\u738b\u9547\u5b88\u5317\u7586\uff0c\u52bf\u529b\u65e5\u6e10\u5e9e\u5927\u3002\u60e0\u5e1d\u8fd1\u81e3\u65f6\u5e38\u5efa\u8bae\u524a\u85e9\u4ee5\u52a0\u5f3a\u541b\u738b\u96c6\u6743\uff0c\u56e0\u6b64\u8bf8\u85e9\u738b\u4eba\u4eba\u81ea\u5371\uff0c\u800c\u71d5\u738b\u66f4\u662f\u65f6\u6709\u9ec4\u888d\u52a0\u8eab\u4e4b\u91ce\u5fc3\u3002\u9646\u5251\u950b\u8eab\u4e3a\u5927\u660e\u5f00\u56fd\u529f\u81e3\u2014\u2014\u9646\u4ef2\u4ea8\u4e4b\u5b59\uff0c\u56e0\u5148\u7956\u53d7\u201c\u80e1\u60df\u5eb8\u515a\u6848\u201d\u7275\u8fde\u800c\u88ab\u6740\u3002\u9646\u5251\u950b\u4e4b\u7236\u643a\u5bb6\u5c0f\u5916\u9003\u6570\u5e74\u4e4b\u4e45\uff0c\u9690\u59d3\u57cb\u540d\u3002\u81f3\u660e\u592a\u7956\u9a7e\u5d29\u65f6\uff0c\u60e0\u5e1d\u4e0d\u4e88\u8ffd\u7a76\u80e1\u60df\u5eb8\u6848\u7b49\u5f80\u4e8b\u3002\u9646\u5251\u950b\u5e74\u65b9\u5341\u4e5d\uff0c\u5bb6\u4e2d\u7236\u6bcd\u5747\u5df2\u4ea1\u6545\uff0c\u5251\u950b\u9042\u91cd\u4ee5\u5bb6\u4f20\u6b66\u827a\u53d7\u547d\u5b98\u5e9c\uff0c\u6545\u4e8b\u5373\u4ece\u6b64\u5f00\u59cb\u3002\n"
    };
    /**
     * Twenty-four steps, so valid indexes run from 0 to 23.
     */
    public static final String[] questSteps = new String[]{
        "\u524d\u5f80\u626c\u5dde\u5e9c\u8859\u95e8", "\u56de\u6000\u82f1\u6751\u53d6\u884c\u56ca", "\u53bb\u9690\u7075\u5cf0\u62dc\u8bbf\u53f8\u5f92\u53d4\u7236", "\u53bb\u5357\u8fb9\u5c71\u6d1e\u53d6\u201c\u5929\u51b2\u5251\u201d", "\u5c06\u4e66\u4fe1\u4ea4\u4e88\u5357\u4eac\u901a\u5224\u674e\u5927\u4eba", "\u53bb\u770b\u770b\u90a3\u5973\u5b50\u7684\u60c5\u51b5", "\u5e2e\u6797\u771f\u771f\u641c\u5bfb\u7269\u4ef6", "\u53bb\u5357\u4eac\u57ce\u5317\u8ffd\u56de\u5b98\u94f6",
        "\u56de\u5357\u4eac\u5e9c\u8859\u4ea4\u5dee", "\u8d76\u5f80\u6cb3\u5357", "\u5148\u53bb\u5ba2\u6808\u4f4f\u4e0b", "\u79bb\u5f00\u5ba2\u6808", "\u5728\u5ba2\u6808\u5185\u5bfb\u627e\u79d8\u9053", "\u5728\u5ba2\u6808\u5185\u5bfb\u627e\u94a5\u5319",
        "\u7528\u94a5\u5319\u6253\u5f00\u79d8\u9053", "\u7a7f\u8d8a\u79d8\u9053", "\u5728\u5f00\u5c01\u57ce\u5185\u5bfb\u627e\u5468\u738b\u8c0b\u53cd\u7684\u8bc1\u636e", "\u53bb\u51e4\u4ed9\u9547\u8c03\u67e5", "\u5728\u5ba4\u5185\u5bfb\u627e\u5bc6\u5ba4", "\u8c03\u67e5\u53e4\u5893",
        "\u79bb\u5f00\u53e4\u5893", "\u53bb\u5468\u738b\u5e9c\u6293\u6355\u5468\u738b", "\u5bfb\u627e\u5468\u738b\u5e9c\u5bc6\u5ba4", "\u6293\u6355\u5468\u738b"
    };
    /**
     * The trailing comma adds no element, so this holds ten titles, the same count as
     * questDetails. The two line up by index and must be edited together.
     */
    public static final String[] questTitles = new String[]{
        "\u5b8c\u74a7\u5f52\u8d75", "\u4e0a\u53e4\u5b9d\u85cf", "\u8840\u503a\u8840\u507f", "\u5bfb\u8e2a\u89c5\u5f71", "\u51a4\u9b42\u4e0d\u6563", "\u5bb6\u4e66\u62b5\u4e07\u91d1", "\u6076\u8d2f\u6ee1\u76c8", "\u5343\u91cc\u5171\u5a75\u5a1f", "\u51f6\u76f8\u6bd5\u9732", "\u65a9\u8349\u9664\u6839",
    };
    public static final String[] questDetails = new String[]{
        "\u5728\u9690\u7075\u5cf0\u5e2e\u626c\u5dde\u897f\u95e8\u7684\u5546\u4eba\u4e59\u627e\u56de\u4e22\u5931\u7684\u201c\u5173\u5c71\u74a7\u201d", "\u5728\u9690\u7075\u6d1e\u91cc\u6216\u8bb8\u6709\u4e0a\u53e4\u5b9d\u85cf\uff01", "\u5728\u5357\u4eac\u57ce\u4e1c\u6740\u6b7b\u5c3d\u53ef\u80fd\u591a\u7684\u8d3c\u5bc7\u53ca\u722a\u7259,\u73b0\u5728\u5df2\u7ecf\u6740\u6b7b", "\u5728\u9650\u5b9a\u65f6\u95f4\u5185\uff0c\u641c\u7d22\u5230\u5357\u4eac\u5317\u95e8\u3001\u5357\u4eac\u4e1c\u95e8\u573a\u666f\u5185\u76842\u4e2a\u4fe1\u6807\uff0c\u4e0e\u8859\u5f79\u5bf9\u8bdd\u5f00\u59cb", "\u8d85\u5ea6\u4e1c\u754c\u6d1e\u5929\u4e2d\u7684\u6240\u6709\u4ea1\u7075", "\u5c06\u7f57\u8299\u7684\u4e66\u4fe1\u4ea4\u7ed9\u5357\u4eac\u57ce\u4e2d\u7684\u6797\u79c0\u624d", "\u627e\u5230\u9e2d\u9f9f\u5e76\u6d88\u706d\u4ed6\uff01", "\u628a\u90d1\u5bb6\u70e7\u997c\u9001\u7ed9\u5f00\u5c01\u57ce\u6240\u6709\u7684\u5c45\u6c11", "\u6cb3\u5357\u4e1c\u8fb9\u754c\uff0c\u81ea\u6765\u6709\u5fc3\u4eba\u3002\u6d1e\u5929\u6df1\u5e9c\u5730\uff0c\u518d\u9047\u9b54\u969c\u795e\u3002", "\u627e\u5230\u4ec7\u6708\u5e76\u6d88\u706d\u4ed6\uff01",
    };
    public static final String[] mainMenuLabels = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    public static final String[] soundLabel = {"\u97f3\u6548\uff1a"};
    /**
     * Five entries, so a battle menu cursor must stay within 0 to 4.
     */
    public static final String[] battleMenuLabels = {"\u653b\u51fb", "\u6280\u80fd", "\u9632\u5fa1", "\u7269\u54c1", "\u9003\u8dd1"};
    public static final String[] martialSkillNames = new String[]{
        "灵光聚顶", "五气朝元", "黑煞功", "天罡剑阵",
        "飞雪流光", "手里剑", "困龙诀", "炙炎破",
        "玄光破", "归元气功", "日落九天", "毒雾",
        "风吼无常", "横扫千军", "血滴子", "火枪袭",
        "冰障术", "迷踪术", "风雷破", "仙音破"
    };
    public static final String[] onOffLabels = {"开", "关"};
    public static final String[] setCompleteTexts = new String[]{
        "\u5929\u7f61\u5957\u88c5\u96c6\u9f50\uff01\n\u5c5e\u6027\u589e\u52a0\uff01", "\u4e91\u971e\u5957\u88c5\u96c6\u9f50\uff01\n\u5c5e\u6027\u589e\u52a0\uff01", "\u5fa1\u98ce\u5957\u88c5\u96c6\u9f50\uff01\n\u5c5e\u6027\u589e\u52a0\uff01"
    };
    /**
     * All three entries are null until filled, and string concatenation would print them as
     * "null". archiveLabels below has the same three-slot layout.
     */
    public static String[] archiveTexts = new String[3];
    public static String[] archiveLabels = new String[]{"\u5b58\u6863\u4e00\uff1a", "\u5b58\u6863\u4e8c\uff1a", "\u5b58\u6863\u4e09\uff1a"};
    public static final String[] restPromptLabels = new String[]{
        "\u4f11\u606f\u4e00\u4e0b\u5427", "\u8fd8\u662f\u8d76\u8def\u5427"
    };
    public static final String[] equipMenuLabels = new String[]{"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
    public static final String[] itemMenuLabels = new String[]{"\u8d2d\u4e70\u9053\u5177", "\u5356\u51fa\u9053\u5177"};
    public static final String[] buyMenuLabels = new String[]{"\u8d2d\u4e70", "\u8bf4\u660e", "\u53d6\u6d88"};
    public static final String[] sellMenuLabels = new String[]{"\u5356\u51fa", "\u8bf4\u660e", "\u53d6\u6d88"};
    /**
     * This and the following five arrays each hold exactly two options, so any selection index
     * into them must be 0 or 1.
     */
    public static final String[] stopMechanismLabels = new String[]{
        "\u505c\u6b62\u673a\u5173\u7834\u89e3", "\u6682\u65f6\u4e0d\u505c\u6b62"
    };
    public static final String[] useMechanismLabels = new String[]{"\u4f7f\u7528\u673a\u5173\u7834\u89e3", "\u6682\u65f6\u4e0d\u4f7f\u7528"};
    public static final String[] stopMazeLabels = {"\u505c\u6b62\u5947\u95e8\u9041\u7532", "\u7ee7\u7eed\u5947\u95e8\u9041\u7532"};
    public static final String[] useMazeLabels = new String[]{"\u4f7f\u7528\u5947\u95e8\u9041\u7532", "\u73b0\u5728\u4e0d\u4f7f\u7528"};
    public static final String[] stopTrackLabels = new String[]{
        "\u505c\u6b62\u5bfb\u8e2a\u89c5\u5f71", "\u6682\u65f6\u4e0d\u505c\u6b62"
    };
    public static final String[] useTrackLabels = new String[]{"\u4f7f\u7528\u5bfb\u8e2a\u89c5\u5f71", "\u6682\u65f6\u4e0d\u4f7f\u7528"};
    public static String currentMusic;

}
