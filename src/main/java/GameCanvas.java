import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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

    public static ResourcePack battleArchive;


    /**
     * Each canvas gets its own table, created before any constructor body runs.
     */
    public SlotTable effects = new SlotTable(20);

    /**
     * Built once at class load and shared by every instance.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public long startTime;

    /**
     * Three outer rows of five pairs, read as actImageOffsets[row][entry][0 or 1]. A row index of 3 or
     * an entry index of 5 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[][][] actImageOffsets = {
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

    public static int pendingKey;

    public static int hoverIndex;

    public static int pauseBandHeight;

    public static int screenWidth;

    public static int screenHeight;

    public static int battleLevel;

    public static int cursorCol;

    public static int borderColor = -1996496005;

    public static int shadeColor = -2013265920;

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

    public static int[] heroGauge;

    public int anchorY;

    public int casterSlot;

    public int actionCounter;

    public int textScrollY;

    public int equipInfoTicks;

    public int textMargin;

    public int[] flags;

    public int[][] buttonRects;

    public int[][][] cardOffsets;

    /**
     * These static arrays, like every static field here, outlive any single canvas and are
     * initialized only once at class load. A new game sees the previous game's values unless
     * something resets them.
     */
    public static int[] atkBuffTurns = new int[3];

    public static int[] defBuffTurns = new int[3];

    public static int[] speedBuffTurns = new int[3];

    public static int walkerKind;

    public static int speakerId;

    public static int speakerKind;

    public static int walkerId;

    public int charIndex;

    public int bossKind;

    public int actorOffsetX;

    public int actorOffsetY;

    public int battleScriptStage;

    public int encounterExtraSteps;

    public int restValue;

    public int equipSlot;

    public int bossHealsUsed;

    public int bossTurns;

    public int slotPlayMinutes;

    public int playMinutes;

    public int prevSelection;

    public int currentSelection;

    public int frameCounter;

    public int walkDirection;

    public int walkStep;

    public int walkStepLimit;

    public int animPhase;

    public int cellHeight;

    public int dialogTicks;

    public int lineIndex;

    public int[] battleBaseAtk;

    public int[] battleBaseDef;

    public int[] battleBaseSpeed;

    public int[] partyLineup;

    public int[] cdValues;

    public int[] effectValues;

    public int activeSlot;

    public int equipIndex;

    public int loadLineCount;

    public int resultTicks;

    public int pendingAction;

    public int skillTint;

    public int direction;

    public int fromX;

    public int fromY;

    public int deltaX;

    public int deltaY;

    public int skillStartX;

    public int skillStartY;

    public int levelStartCol;

    public int levelStartRow;

    public int facing;

    public int activeCount;

    public int attackQueueSize;

    public int activeIndex;

    public int attackerIndex;

    public int[] choiceArray;

    public int[] livingHeroes;

    public int[] livingEnemies;

    public int[] enemyGauge;

    public boolean bossSkillPending;

    public boolean enemySkillHeals;

    public boolean battleActive;

    public boolean burstPending;

    public boolean canUse;

    public boolean encountersAllowed;

    public boolean[] actionFlags;

    public boolean pageFullyShown;

    public boolean equipInfoTiming;

    public boolean running;

    public boolean heroSkillHitsAll;

    public boolean enemySkillHitsAll;

    public boolean setBonusReached;

    public boolean blackout;

    public boolean autoScrollDone;

    public boolean gameStarting;

    public boolean dirtyFlag;

    public boolean savedEncountersOn;

    public boolean restorePending;

    public boolean isMenuOpen;

    public boolean heroSkillHeals;

    public boolean[] actorReady;

    public boolean battleWon;

    public boolean battleOver;

    public static boolean scriptedBattle = false;

    public static boolean[] modeActive = new boolean[3];

    public static boolean[] availableFlags = new boolean[3];

    public static boolean isBossBattle = false;

    public static boolean isExitRequested;

    public static boolean showEnemyHp = false;

    public static boolean critHit = false;

    public static boolean isRegistered = false;

    public static boolean walkKeyHeld = false;

    // Set by the key handlers on the event thread and polled by run().
    public static volatile boolean keyPending;

    public static boolean isSoundLoaded;

    public static byte screenState;

    public byte[] levelData;

    public byte difficultyBonus;

    public byte typewriterPhase;

    public byte questCount;

    public byte elementType;

    public byte menuTab;

    public byte menuTabCount;

    public byte roleWalkTick;

    public byte resumeState;

    public byte difficulty;

    /**
     * Starts at -1 rather than the byte default of 0, so a stored 0 stays distinguishable from
     * "not yet set".
     */
    public static byte lastEnemyType = -1;

    public static byte[] flagBytes = new byte[2];

    public byte[] dataBuffer;

    public byte[][] skillLearned;

    public byte[][] learnedSkills;

    public byte[] setPieceCounts;

    public byte[] lastSkillIndex;

    public String slotPlaceName;

    public String openingScript;

    public String bossSkillScript;

    public String winScript;

    public String choiceScript;

    public String currentLevelName;

    public String currentLine;

    public String[] choiceLabels;

    public String[] buttonLabels;

    public String[] textLines;

    public String hintText2;

    public String[] menuItems;

    public String[] altMenuItems;

    /**
     * Positions in this list matter. nameCount and scriptVars take their size from it, so an entry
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
            "jixing", "right"};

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
    public static int[] scriptVars = new int[saveKeys.length];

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

    public boolean hasItem5;

    public boolean hasItem7;

    public Image glassImage;

    public Image armImage;

    public Image imgFrame;

    public Image imgUi;

    public Image imgMe;

    public Image backgroundImage3;

    public Image[] cardImages;

    public static Image faceImage;

    public static Image imgHudFrame;

    public static Image backdropImage;

    public static Image fightMenuImage;

    public static Image iconImage;

    public static Image bannerImage;

    public static Image imgShop;

    public static Image imgRank;

    public static Image buttonImage;

    public static Image boardImage;

    public static Image adImage;

    public static Image footerImage;

    public static Image background;

    public static Image tabStripImage;

    public static Image headerImage;

    public static Image cardFrame;

    public static Image cardIcon;

    public static Image imgPanel;

    public static Image closeImage;

    public static Image armFrameImage;

    public static Image badgeImage;

    public static Image armRoleImage;

    public static Image[] buttonImages = new Image[3];

    public static Image[] glassSkillImages = new Image[2];

    public static Image[] bladeImages = new Image[2];

    public static Image[] skillArrowImages = new Image[2];

    public static Image[][] actImages = new Image[3][4];

    public static Image[] battleArrowImages = new Image[2];

    public static Image[] imgDark = new Image[2];

    /**
     * Sizes imageCache, imageCacheX and imageCacheY at 20 entries each; it has to stay declared above
     * the arrays it sizes.
     */
    public static byte imageCacheSize = 20;

    public int spriteCount;

    public static Image[] imageCache = new Image[imageCacheSize];

    public static int[] imageCacheX = new int[imageCacheSize];

    public static int[] imageCacheY = new int[imageCacheSize];

    public int imageOffsetX;

    public int imageOffsetY;

    public int gridPage;

    public static byte rowCount2 = 36;

    public static short[][] sprData;

    public static short[][] armData;

    public static short[][] skillData;

    public static byte sprCols = 18;

    public static byte armCols = 13;

    public static byte skillCols = 8;

    public int enemyAttackRoll;

    public int enemyDefenseRoll;

    public int enemyActionValue;

    public int heroActionValue;

    public int heroAttackRoll;

    public int cellPad;

    public int currentSkill;

    public static boolean heroCasting;

    public static boolean heroAttacking;

    public static boolean enemyHurt;

    public static boolean enemyAttacking;

    public static boolean enemyCasting;

    public static boolean heroHurt;

    public static byte cachedNameCount;

    /**
     * Sizes cachedNames and cachedImages; it has to stay declared above them.
     */
    public static byte listSize = 20;

    public static String[] cachedNames = new String[listSize];

    public static Image[] cachedImages = new Image[listSize];

    public int fadeCounter;

    public int fadeLimit;

    public int scrollOpenSteps;

    public int scrollOpenStep;

    public boolean introFlip;

    public boolean introForward;

    public Image imgFont;

    public Image imgFont2;

    public Image imgUp;

    public Image imgMm;

    public Image imgZhou1;

    public Image imgZhou2;

    public static byte prevScreenState;

    public static int battleContext;

    public byte lastScene;

    public static int battlePhase;

    public byte[] mapData;

    public Image tilesetImage;

    public int hp;

    public byte layerCount;

    public int mapWidth;

    public int mapHeight;

    public int tileWidth;

    public int tileHeight;

    public byte[][] baseLayer;

    public byte[][] overlayLayer;

    private static boolean isFirstLaunch = true;

    private static boolean needsRedraw = true;

    private static Image backgroundImage;

    private static Graphics backGraphics;

    private static int bufferStartX;

    private static int bufferStartY;

    private static int bufferTilesX;

    private static int bufferTilesY;

    private static int bufferWidth;

    private static int bufferHeight;

    private static int bufferEndX;

    private static int bufferEndY;

    private static int mapOffsetX;

    private static int mapOffsetY;

    private static int shakeX;

    private static int shakeY;

    private static int frameIndex = 0;

    public static int bonusScore = 0;

    public static int[] pixelBuffer;

    public static boolean blackScreen = false;

    public int[] rainX;

    public int[] rainY;

    public int[] rainLength;

    public int[] rainSpeed;

    public static Sprite player;

    public static SlotTable actors = new SlotTable(30);

    public static SlotTable actorList = new SlotTable(3);

    public static Sprite[] partyMembers;

    public static Sprite[] enemies;

    public static int cameraX;

    public static int cameraY;

    public String mapScriptName;

    public String[] labels;

    public int[] keys;

    public static boolean upHeld;

    public static boolean downHeld;

    public static boolean leftHeld;

    public static boolean rightHeld;

    public static boolean busyFlag;

    public static boolean hasSeenEnding;

    public int effectFrame;

    public boolean hasPopup;

    public int touchedActorId;

    public int lastTargetCell;

    public boolean blockedByTile;

    public static Image[] battleImages = new Image[3];

    public int readPos;

    public static int animTick;

    public String lastSceneName;

    public int lastCell;

    public String currentImageName;

    public String lastScript;

    public String scriptSceneName;

    public String currentStageName;

    public int actorIdCounter;

    public boolean anySaveExists;

    public int savedCameraX;

    public int savedCameraY;

    public int savedHeroX;

    public int savedHeroY;

    public int savedOffsetX;

    public int savedOffsetY;

    public byte savedFacing;

    public int savedImageX;

    public int savedImageY;

    public static Random random = new Random();

    public static String[] itemNames;

    public static String[] armDescs;

    public static String[] sprNames;

    public static String[] sprDescs;

    public static String[] skillNames;

    public static String[] skillDescriptions;

    public static boolean scriptWalking;

    public boolean randomBattle;

    /**
     * Colours are packed 0xRRGGBB ints of the kind Graphics.setColor(int) takes, e.g. 65280 is
     * 0x00FF00.
     */
    public static int colorOrange = 16748838;

    public static int colorGreen = 65280;

    public static int textColor = 16777215;

    public static int colorBlack = 0;

    public static int colorYellow = 16776960;

    public static int colorRed = 16711680;

    public int[] slotLevels;

    public long[] slotExp;

    public int currentRoleIndex;

    public static byte[][] equippedItems = new byte[3][5];

    public int[][] posHistory;

    public static byte[] bagItemIds;

    public static int[] itemCounts;

    public static int[] armPower;

    public static byte[] shopItemIds;

    public static int[] itemPrices;

    public static int[] sprPower;

    public byte categoryKey;

    public byte endRank;

    public long[] roleExp;

    public long[] levelStartExp;

    public long[] lastLevelExpSpan;

    public int[] roleLevel;

    public static int[] hpValues = new int[3];

    public static int[] maxHpValues = new int[3];

    public static int[] actorMp = new int[3];

    public static int[] actorMaxMp = new int[3];

    public static int[] actorSpeed = new int[3];

    public static int[] actorGaugeMax = new int[3];

    public int[] actorDefense;

    public static int[] actorElement = new int[3];

    public Image[] effectImages;

    public int flashFrames;

    public int flashTicks;

    public boolean flashOn;

    public int maxRows;

    public int elapsedTicks;

    public boolean hasPendingUse;

    public int barValue;

    public int barTarget;

    public int encounterMinSteps;

    public int encounterStepRange;

    public int stepsWalked;

    public boolean isCritical;

    public int panRemainingX;

    public int panRemainingY;

    public int panStep;

    private static SlotTable eventQueue;

    public static String currentScript;

    private static int scriptLine;

    public MenuView choiceMenu;

    public MenuView questMenu;

    public MenuView buySellMenu;

    public MenuView shopItemMenu;

    public MenuView tradeMenu;

    public MenuView btnPrev;

    public MenuView soundMenu;

    public MenuView targetMenu;

    public MenuView pauseMenu;

    public MenuView messageBox;

    public MenuView modeStopMenu;

    public MenuView modeMenu;

    public MenuView commandMenu;

    public MenuView saveMenu;

    public MenuView loadMenu;

    public MenuView btnDefend;

    public MenuView armMenu;

    public MenuView itemMenu;

    public MenuView skillMenu;

    public MenuView backButton;

    public MenuView btnLoad;

    public MenuView btnMap;

    public MenuView btnShop;

    public MenuView btnInfo;

    public MenuView btnConfirm;


    public void hideNotify() {
        // Cleared here and set again only at the very end of onResume, after the 50 ms pause.
        running = false;   
        if (screenState != 105 && screenState != 0xf && screenState != 0x9) {
            // resumeState holds the state to return to, and onResume copies it back into
            // screenState, so it has to be saved before screenState is overwritten at the end.
            resumeState = screenState;
            // flagBytes[0] is the sound setting. The player is touched only when sound is on and one
            // exists, and it is dropped so that onResume builds a fresh one.
            if(flagBytes[0]!=0 && audioPlayer != null){
                audioPlayer.rewind();
                audioPlayer.release();
                audioPlayer = null;
            }
        } else if (battleContext<0) {
	        lastScene = screenState;
	        resumeState = 15;
	        hasPopup = false;
	        screenState = 13;
	        if(flagBytes[0]!=0 && audioPlayer != null){
                audioPlayer.rewind();
                audioPlayer.release();
                audioPlayer = null;
            }
        }
        // Always ends in state 105, so the 13 set in the branch above never survives this method;
        // onResume restores from resumeState, not from screenState.
        screenState = 105;
    }


    public void showNotify() {
    }


    public void onResume() {
        // Restores the state saved by hideNotify. When that is 105 or 9, or no music has played
        // yet, no music starts, and when it is 15 /ft.mid plays instead of currentMusic.
        screenState = resumeState;
        if (screenState != 105 && screenState != 0xf && screenState != 0x9) {
            if(flagBytes[0]!=0 && currentMusic != null){
                audioPlayer = new MidiPlayer(currentMusic, -1);
                audioPlayer.play();
            }
        } else if (resumeState == 0xf) {
        	hasPopup = true;
        	if(flagBytes[0]!=0){
                audioPlayer = new MidiPlayer("/ft.mid", -1);
                audioPlayer.play();
            }
        }

        // Short pause before running is set again; an interrupt or other exception is ignored
        // and the resume carries on.
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            // ignore
        }
        running = true;
    }


    public GameCanvas() {
   		canvasWidth = 2;
   		extraEnemyCount = -1;
   		textScrollY = 0;
   		textMargin = 60;
   		flags = new int[50];
   		buttonRects = new int[][]{{98, 42}, {92, 46}, {99, 45}};
   		cardOffsets = new int[][][]{{{25, 10}, {-10, 36}, {36, 64}, {-10, 91}, {25, 124}}, {{31, 0}, {-2, 26}, {41, 60}, {-2, 77}, {31, 116}}, {{24, 7}, {-11, 27}, {35, 60}, {-11, 78}, {24, 114}}};
   		bossKind = -1;
   		actorOffsetX = -24;
   		actorOffsetY = 0;
   		encounterExtraSteps = 0;
   		lineIndex = 0;
   		battleBaseAtk = new int[3];
   		battleBaseDef = new int[3];
   		battleBaseSpeed = new int[3];
   		partyLineup = new int[3];
   		cdValues = new int[12];
   		effectValues = new int[12];
   		activeSlot = -1;
   		resultTicks = 0;
   		direction = 1;
   		activeCount = -1;
   		attackQueueSize = -1;
   		activeIndex = -1;
   		attackerIndex = -1;
   		bossSkillPending = false;
   		battleActive = true;
   		burstPending = false;
   		canUse = true;
   		encountersAllowed = true;
   		actionFlags = new boolean[3];	
   		running = true;	
   		heroSkillHitsAll = false;
   		enemySkillHitsAll = false;
   		setBonusReached = false;
   		autoScrollDone = false;
   		gameStarting = false;
   		encountersOn = false;
   		battleWon = true;
   		battleOver = false;
   		levelData = new byte[]{-1, -1, -1, -1, -1};
   		difficultyBonus = 0;
   		questCount = 0;
   		elementType=20;
   		menuTabCount=5;
   		difficulty = 0;	
   		dataBuffer = new byte[]{0, 1, 0, 2};
   		// elementType must be assigned before this line because it sets the second dimension, here
   		// 20.
   		skillLearned = new byte[3][elementType];
   		learnedSkills = new byte[3][20];
   		setPieceCounts = new byte[3];
   		lastSkillIndex = new byte[3];
   		slotPlaceName = "";
   		buttonLabels = new String[5];
   		hintText2 = "";
   		hasItem5 = false;	
   		hasItem7 =false;
   		checkKeyA = "10600000000";
   		checkKeyB = "";
   		checkKeyC = "BILLING_CODE_PLACEHOLDER";	
   		cardImages = new Image[5];
   		spriteCount = 0;
   		gridPage = 0;
   		fadeLimit = 86;
   		scrollOpenSteps = 2;
   		// Copied after scrollOpenSteps is set, so both start at 2.
   		scrollOpenStep = scrollOpenSteps;
   		introFlip = false;
   		introForward = false;
   		layerCount = 2;	
   		lastSceneName = null;
   		currentStageName = new String(" ");
   		randomBattle = true;
   		slotLevels = new int[3];
   		slotExp = new long[3];
   		money = 500;
   		currentRoleIndex = 0;
   		posHistory = new int[16][3];
   		categoryKey = 1;
   		endRank = 2;
   		roleExp = new long[3];
   		levelStartExp = new long[3];
   		lastLevelExpSpan = new long[3];
   		roleLevel = new int[3];
   		actorAttack = new int[3];
   		actorDefense = new int[3];
   		screenWidth = 240;
   		hoverIndex = screenWidth;
   		screenHeight = 320;
   		pauseBandHeight = screenHeight;
   		// Shift binds looser than subtraction, so this is (240 - 128) >> 1 = 56; the next line
   		// gives (320 - 128) >> 1 = 96.
   		battleLevel = screenWidth - 128 >> 1;
   		cursorCol = screenHeight - 128 >> 1;
   		offsetX=32;
   		offsetY=56;
   		panelWidth=176;
   		panelHeight=208;
   		// Moves each button position into screen coordinates by the panel offset, e.g. {98, 42}
   		// becomes {130, 98}. Running this loop a second time would shift them again.
   		for(int i = 0; i < buttonRects.length; i++) {
   			buttonRects[i][0] += offsetX;
   			buttonRects[i][1] += offsetY;	
   		}
   		// A quarter of the screen height: 240 * 80 = 19200 ints.
   		pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
	   	try {
	        RecordStore recordStore = RecordStore.openRecordStore("SETUP", true);  //打开记录仓库中"SETUP"这张表
	        // Record 1 holds flagBytes. On first launch both bytes default to 1 and are added, so
	        // record 1 exists for the setRecord(1, ...) in saveSetup.
	        if (recordStore.getNumRecords() > 0) {
	        	flagBytes = recordStore.getRecord(1);
	        } else {
	            flagBytes[1] = flagBytes[0] = 1;
	            recordStore.addRecord(flagBytes, 0, flagBytes.length);
	        }
	        recordStore.closeRecordStore();
	    } catch (Exception e) {
	    	GraphicsUtil.printError(e);
	    }
        queueIndex = 100;
        // The thread starts before loadData runs, so run() can execute while the tables are still
        // being read; loadData sets screenState to 0x64 only at its end.
        gameThread = new Thread(this);
        gameThread.start();
	    startTime = System.currentTimeMillis();
	    loadData();
    }

    
	/**
	 * Switches music on or off and stores the choice in the SETUP store. Turning it on releases
	 * any existing player first, so only one is held, and restarts currentMusic from the
	 * beginning.
	 */
	public void setSound(boolean enabled) {
    	if (enabled) {
    		if(audioPlayer!=null){
    			audioPlayer.release();
        		audioPlayer = null;
    		}      		
    		audioPlayer = new MidiPlayer(currentMusic, -1); 
    		dirtyFlag = false;
    		flagBytes[0] = 0x1;
    		audioPlayer.play();
    	}else {
        	flagBytes[0] = 0x0;
        	if(audioPlayer!=null){
            	audioPlayer.release();
	        	audioPlayer = null;
        	}
        }
    	// saveSetup swallows write errors, so the flag in memory can differ from the stored one.
    	saveSetup();
    }


    /**
     * Overwrites record 1, which the constructor creates when the store is empty; any error is
     * ignored.
     */
    private void saveSetup() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SETUP", true);
            rs.setRecord(1, flagBytes, 0, flagBytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

	
    /**
     * Reads three tables from /ma.pak. Each starts with an int row count, and every row is a
     * short, a UTF name, the remaining shorts and a UTF description. An arm row therefore has 1 +
     * 12 shorts, a spr row 1 + 17 and a skill row 1 + 7.
     */
    public void loadData() {
        archive = new ResourcePack("/ma.pak");
        imgUi = archive.getImage("/ui.png");	
        ByteArrayInputStream reader = null;
        DataInputStream input = null;
        try {
            reader = new ByteArrayInputStream(archive.getBytes("/arm.tbd"));
            input = new DataInputStream(reader);
            int armCount = input.readInt();	
            armData = new short[armCount][armCols];
            itemNames = new String[armCount];
            armDescs = new String[armCount];	
            // These five arrays are sized to match the table but left zero here.
            itemCounts = new int[armCount];
            armPower = new int[armCount];	
            bagItemIds = new byte[armCount];
            shopItemIds = new byte[armCount];
            itemPrices = new int[armCount];
            for (int i = 0; i < armCount; ++i) {
                armData[i][0] = input.readShort();
                itemNames[i] = input.readUTF();	
                int j = 1;
                while (j < armCols) {
                    armData[i][j] = input.readShort();
                    ++j;
                }
                armDescs[i] = input.readUTF();	
            }
        } catch (IOException ex) {
            ex.printStackTrace();	
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException closeEx) {
                closeEx.printStackTrace();	
            }
        }
        // reader and input are reused; the finally block above has already closed the previous
        // pair.
        try {
            reader = new ByteArrayInputStream(archive.getBytes("/spr.tbd"));
            input = new DataInputStream(reader);
            int sprCount = input.readInt();
            sprData = new short[sprCount][sprCols];
            sprNames = new String[sprCount];
            sprDescs = new String[sprCount];
            for (int i = 0; i < sprCount; ++i) {
                sprData[i][0] = input.readShort();
                sprNames[i] = input.readUTF();	
                int col = 1;
                while (col < sprCols) {
                    sprData[i][col] = input.readShort();
                    ++col;
                }
                sprDescs[i] = input.readUTF();	
            }
        } catch (IOException ex) {
            ex.printStackTrace();	
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException closeEx) {
                closeEx.printStackTrace();	
            }
        }
        try {
            reader = new ByteArrayInputStream(archive.getBytes("/skill.tbd"));
            input = new DataInputStream(reader);
            int skillCount = input.readInt();
            skillData = new short[skillCount][skillCols];
            skillNames = new String[skillCount];
            skillDescriptions = new String[skillCount];
            for (int i = 0; i < skillCount; ++i) {
                skillData[i][0] = input.readShort();
                skillNames[i] = input.readUTF();	
                int col = 1;
                while (col < skillCols) {
                    skillData[i][col] = input.readShort();
                    ++col;
                }
                skillDescriptions[i] = input.readUTF();	
            }
        } catch (IOException ex) {
            ex.printStackTrace();	
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException closeEx) {
                closeEx.printStackTrace();	
            }
        }
        this.repaint();
        imageLoader = new ResourcePack("/co.pak");
        animTick = 0;
        // Set last, after all three tables and both packs are in place.
        screenState = 0x64;
    }


    /**
     * Each image is loaded only while its field is null, so repeated calls reuse whatever
     * enterScene has not released. /ma.pak is opened again on every call.
     */
    public void loadMenuImages() {
        imgUi = null;
        archive = new ResourcePack("/ma.pak");
    	if (imgUp == null) {
    		imgUp = archive.getImage("/up.png");
    	}
    	if (imgMe == null) {
    		imgMe = archive.getImage("/me.png");
    	}
        if (imgFont == null) {
        	imgFont = archive.getImage("/font.png"); 
        }
        if (imgFont2 == null) {
        	imgFont2 = archive.getImage("/font2.png"); 
        }
        if (imgMm == null) {
            imgMm = archive.getImage("/mm.png");
        }
        if (imgZhou1 == null) {
            imgZhou1 = archive.getImage("/zhou1.png");
        }
        if (imgZhou2 == null) {
            imgZhou2 = archive.getImage("/zhou2.png");
        }
        if (adImage == null) {
            adImage = archive.getImage("/ad.png");
        }
        if (footerImage == null) {
            footerImage = archive.getImage("/back.png");
        }
        if (imgDark[0] == null) {
            imgDark[0] = imageLoader.getImage("/dark.png");
        }
        if (imgDark[1] == null) {
            imgDark[1] = imageLoader.getImage("/dark2.png");
        }
        if (background == null) {
            background = imageLoader.getImage("/pmbg.png");
        }
        if (cardFrame == null) {
            cardFrame = imageLoader.getImage("/menurect.png");
        }
        fadeCounter = 0;	
        // anySaveExists is true when any of the three save slots exists.
        if (!hasSave(0) && !hasSave(1) && !hasSave(2)) {
            anySaveExists = false;	
        } else {
            anySaveExists = true;
        }
        gameStarting = false;	
        currentSelection = 0;
        screenState = 0x6E;
        // The previous player is released first so only one is held.
        if(audioPlayer!=null){
            audioPlayer.release();
            audioPlayer = null;
        }
        if (flagBytes[0] != 0) {
            audioPlayer = new MidiPlayer("/main.mid", -1);
            audioPlayer.play();
        }
        // Recorded so that onResume and setSound restart this same track.
        currentMusic = "/main.mid";
    }


    public void initSettings() {
    	setFlag("type", 0);	
    	setFlag("screen", 1);	
    	setFlag("jixing", 0);	
    }


    /**
     * busyFlag stays set for the whole scene switch; if startGame throws, it is never cleared.
     */
    public void enterScene(boolean loadSave, int slot) {
        busyFlag = true;
        gameStarting = false;
        // Holds -1 during the switch, until the new scene sets its own state.
        screenState = -0x1;	
        // Menu images are dropped so that the System.gc() below can reclaim them before scene
        // images load.
        imgMe = null;
        imgFont = null;
        imgFont2 = null;
        imgUp = null;
        imgMm = null;
        imgZhou1 = null;
        imgZhou2 = null;
        if (tabStripImage == null) {
            tabStripImage = imageLoader.getImage("/pm.png");
        }
        if (buttonImage == null) {
            buttonImage = imageLoader.getImage("/biao.png");
        }
        if (iconImage == null) {
            iconImage = imageLoader.getImage("/mission.png");
        }
        System.gc();
        if (loadSave) {
            this.startGame(loadSave, slot);
        } else {
        	eventQueue = new SlotTable(90);	
            animTick = 0;
        	setGameMode(3);
        	// The width passed is 240 - 60 = 180.
        	textLines = wrapText(helpTexts[2],screenWidth-textMargin);
        	textScrollY = 0;
        	autoScrollDone = false;
        	screenState = 0x11;
        }
        busyFlag = false;
    }


    /*
    持续消耗灵力，不足时退出该模式
     */
    public void drainSpirit() {
        // Every tenth animTick, each actor with modeActive set loses actorMaxMp / 80 by integer
        // division: a maximum of 400 loses 5 per drain, 80 drains from full. With a maximum below
        // 80 the drain is 0 and the mode never ends this way.
        for(int i=0;i<3;i++){
			if(modeActive[i]){
				if(animTick%10==0){
					actorMp[i]-=actorMaxMp[i]/80;
				}
				// A value of exactly 0 does not end the mode; only a later drain that goes below
				// zero does, after which the value is clamped to 0. Several actors can trigger
				// exitMode and the dialog in the same call.
				if(actorMp[i]<0){
				    actorMp[i] = 0;
				    walkKeyHeld = false;
				    exitMode(0);
				    showDialog("灵力不够了！", 2000, false);	
				}
			}
        }
    }


    /**
     * Counts calls while hasPendingUse is set, and at maxRows runs /notime.s once and resets. With
     * maxRows at 0 or less it fires on the first call.
     */
    public void updateNoTimeAlert() {
        if (hasPendingUse) {
            elapsedTicks++;
            if (elapsedTicks >= maxRows) {	
                readScriptFile(archive, "/notime.s");
                hasPendingUse = false;
                elapsedTicks = 0;
            }
        }
        
    }

	public static int speakerIcon = 0;

	public int heroPixelX;

	public int heroPixelY;

	public int defaultRow;

	public boolean actionFlag2;

	
	public void run(){
		long frameStart;
		while(true) {
			if(keyPending) {
				handleKey(pendingKey);
				keyPending = false;
			}
			
			if(running) {
				frameStart = System.currentTimeMillis();
				if(screenState >= -1 && screenState < 100){
					frameCounter++;
					processScript();
					animTick++;
					if(equipInfoTiming) {
						equipInfoTicks++;
					}
					
					switch(screenState){
						case 8:
						case 9:
							if(animPhase++>3) {
								animPhase = 0;
							}
							break;
						case 10:
							dialogTicks+=queueIndex;
							if(cellHeight > 0 && dialogTicks >= cellHeight) applyNextScene();
							
							break;
						case 11:
							if(panRemainingX > 0) {
								panRemainingX -= panStep;
								imageOffsetX -= panStep;
								cameraX -= panStep;
							}
							
							if(panRemainingX < 0) {
								panRemainingX += panStep;
								imageOffsetX += panStep;
								cameraX += panStep;
							}
							
							if(panRemainingY > 0) {
								panRemainingY -= panStep;
								imageOffsetY -= panStep;
								cameraY -= panStep;
							}
							
							if(panRemainingY < 0) {
								panRemainingY += panStep;
								imageOffsetY += panStep;
								cameraY += panStep;
							}
							
							if(panRemainingX == 0 && panRemainingY == 0) {
								busyFlag = false;
								setGameMode(3);
								screenState = 18;
							}
							
							break;
						case 18:
							if(!hasItem5) drainSpirit();
							
							updateNoTimeAlert();
							if(scriptWalking) {
								if(walkStep++ <= walkStepLimit) {
									if(walkerId == 0) {
										moveHero(walkDirection);
									} else {
										Sprite target = findActorById(walkerId);
										target.turn(walkDirection);
										target.turn(target.lastDirection);
										if(canPlace(target)) {
											target.visible = true;
											moveActor(target, target.facing);
											target.visible = false;
										}
										
										target.setFacing(walkDirection);
									}
								} else {
									encountersOn = savedEncountersOn;
									scriptWalking = false;
									gameMode = 3;
									walkerId = -1;
								}
							} else {
								moveHeldDirection();
							}
								
							for(int i = 1; i < actors.size(); ++i) {
								Sprite actor = (Sprite) actors.get(i);
								
								if(actor.speedStat == 5 || actor.speedStat == 6) {
									if(actor.animCounter > queueIndex * 10) {
										removeActor(actor.actorId);
										break;
									}
								}
								
								if(actor.patrolLength > 0) {
									if(frameCounter%2 == 0) { 
										byte facing = actor.facing;
										actor.turn(facing);
										actor.turn(actor.lastDirection);
										if(canPlace(actor)) {
											actor.visible = true;
											moveActor(actor, actor.facing);
											if(gameMode == 5 && prevScreenState == 8) {
												touchedActorId = -1;
												prevScreenState = 18;
												
											}
											actor.visible = false;
										}
										
										actor.setFacing(facing);
										++actor.patrolStep;
										++actor.animCounter;
										if(actor.patrolStep > actor.patrolLength) {
											actor.patrolStep = 0;
											actor.turn(facing);
										}
									}
								}

								if(!actor.grounded) {
									if(actor.visible) {
										if(!actor.grounded) randomTurn(actor, 30);
										
										wanderActor(actor);
									}
								}
							}
							
							Sprite member;
							int row = 1;		
												
							for(int i = 1; i < actorList.size(); ++i) {
								member = (Sprite) actorList.get(i);
								
								member.trailX = posHistory[row*4][0];
								member.trailY = posHistory[row*4][1];
								member.facing = (byte) posHistory[row*4][2];
								
								member.positionX = member.trailX;
								member.positionY = member.trailY;
								++row;
								wanderActor(member);
							}
							
							break;
						case 20:
						case 22:
							if(currentMenu != null) {
								currentMenu.scroll();
							}
							
							break;
					}
					
					// update the effects, removing the finished ones
					int effectIndex = 0;
					
					while(true) {
						if(effectIndex < effects.size()) {
							if(((SpriteEffect) effects.get(effectIndex)).finished) {
								effects.removeAt(effectIndex);
								continue;
							} else{
								((SpriteEffect) effects.get(effectIndex)).update();
							}
							
							++effectIndex;
							continue;
						}
						
						if(hasPopup && screenState != 16) tick();
						
						if(!hasPopup) flushFrame();
							
						if(battleOver) {
							flushFrame();
							if(battleWon) {
								busyFlag = true;
								if(altMenuItems != null) {
									if(resultTicks == 20) {
										btnLoad = createMenu(menuItems);
									} else if(resultTicks == 10) {
										btnLoad = createMenu(altMenuItems);
									}
								} else if(resultTicks == 10) {
									btnLoad = createMenu(menuItems);
								}
							} else if(resultTicks == 10) {
								btnLoad = createMenu(new String[]{"\u6218\u6597\u5931\u8d25"});
							}
							
							if(resultTicks == 0) {
								handleEvent(29);
							}
							
							--resultTicks;
						}
						
						break;
					}
				} else {
					switch(screenState){
						case 100:
							++animTick;
							if(animTick >= 15) loadMenuImages();
							
							repaint();
							break;
						case 110:
							++animTick;
							repaint();
							break;
						default:
							repaint();
							break;
					}
				}
					
				long elapsed = System.currentTimeMillis() - frameStart;
				if(elapsed < queueIndex) {
					try {
						Thread.sleep(queueIndex - elapsed);
					} catch (Exception ignored) {}
				}
			}
		}
	}

	
	public static void drawOutlinedText(Graphics graphics, String s, int x, int y, int outlineColor, int textColor) {
		graphics.setColor(outlineColor);
		graphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(textColor);
		graphics.drawString(s, x, y, GraphicsUtil.anchor);
	}

	
	public void drawIntro(Graphics graphics) {
		graphics.drawImage(imgMe, 0,0,Graphics.TOP | Graphics.LEFT);
		int framesPerColumn = 7,columnWidth = 23,imgFontHeight = 142,imgFontX = (screenWidth-imgFont.getWidth())>>1,imgFontY = 35,holdFrames = 5,fadeFrames = 15,imgFont2X = (screenWidth-imgFont2.getWidth())>>1;
		int imgFont2Y = 20,imgMmX = (screenWidth-imgMm.getWidth())/2,imgMmY = 260;
		if(fadeCounter < (framesPerColumn<<3)) {
			int shownColumns = fadeCounter/framesPerColumn,columnFrame = fadeCounter%framesPerColumn;
			if(shownColumns > 0) GraphicsUtil.drawTransformedImage(graphics, imgFont, columnWidth*(8-shownColumns), 0, columnWidth*shownColumns, imgFontHeight, 0, imgFontX+columnWidth*(8-shownColumns), imgFontY);
			GraphicsUtil.drawImageAlpha(graphics, imgFont, columnWidth*(7-shownColumns), 0, 18, imgFontHeight, 0, imgFontX+columnWidth*(7-shownColumns), imgFontY, 0xFF*columnFrame/framesPerColumn);
		} else if(fadeCounter < ((framesPerColumn<<3)+holdFrames+fadeFrames)) {
			graphics.drawImage(imgFont, imgFontX, imgFontY, 0);
			if(fadeCounter >= ((framesPerColumn<<3)+holdFrames)) {
				int alpha = 0xFF-(0xFF*(fadeCounter-(((framesPerColumn<<3)+holdFrames)))/fadeFrames);
				GraphicsUtil.drawImageTinted(graphics, imgFont2, imgFont2X, imgFont2Y, 0, (alpha<<24)|0xFFFFFF);
			}
		} else {
			graphics.drawImage(imgFont, imgFontX, imgFontY, 0);
			graphics.drawImage(imgFont2, imgFont2X, imgFont2Y, 0);
			if(fadeCounter > ((framesPerColumn<<3)+holdFrames+fadeFrames+5)) {
				graphics.drawImage(imgUp, 146, 176, 0);
			}
			
			if(fadeCounter > ((framesPerColumn<<3)+holdFrames+fadeFrames+10)) {
				int open = ((imgMm.getWidth()/2)*scrollOpenStep/scrollOpenSteps);
				if(introFlip&&introForward) {
					++scrollOpenStep;
					if(scrollOpenStep > scrollOpenSteps) {
						scrollOpenStep = scrollOpenSteps;
						introFlip = false;
					}
				} else {
					--scrollOpenStep;
					if(scrollOpenStep < 0) {
						scrollOpenStep = 0;
						introFlip = true;
						introForward = false;
						busyFlag = false;
					}
				}
				
				graphics.setClip((imgMmX-imgZhou1.getWidth()+open+imgZhou1.getWidth()), imgMmY, (imgMmX+imgMm.getWidth()-open-((imgMmX-imgZhou1.getWidth()+open+imgZhou1.getWidth()))), imgMm.getHeight()/5);
				if(introFlip&&introForward){
					graphics.drawImage(imgMm, imgMmX, imgMmY-imgMm.getHeight()/5*prevSelection, Graphics.TOP | Graphics.LEFT);
				}else graphics.drawImage(imgMm, imgMmX, imgMmY-imgMm.getHeight()/5*currentSelection, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0,0, screenWidth, screenHeight);
				graphics.drawImage(imgZhou1, imgMmX-imgZhou1.getWidth()+open, imgMmY-6, Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawTransformedImage(graphics, imgZhou1, 0, 0, imgZhou1.getWidth(), imgZhou1.getHeight(), 2, imgMmX+imgMm.getWidth()-open, imgMmY-6);
				graphics.drawImage(imgZhou2, (imgMmX-imgZhou1.getWidth()-imgZhou2.getWidth()-2-(fadeCounter/2)%3), imgMmY+2, Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawTransformedImage(graphics, imgZhou2, 0, 0, imgZhou2.getWidth(), imgZhou2.getHeight(), 2, imgMmX+imgMm.getWidth()+imgZhou1.getWidth()+2+((fadeCounter/2)%3), imgMmY+2);
			}
		} 
		++fadeCounter;
	}


	public void drawTextPage(Graphics graphics) {
		int footerOffset = 25,textX = 28,top = 30,bottomMargin = 63,lineHeight = smallFont.getHeight()+4;
		drawFramedBox(graphics, background, 0, 0, screenWidth, screenHeight);
		int step = 3;
		if(!autoScrollDone) {
			if(!gameStarting) {
				if(textLines.length*lineHeight + textScrollY >= screenHeight - bottomMargin) {
					textScrollY -= step;
				} else {
					autoScrollDone = true;
				}
			}
		} else {
			if(upHeld) {
				if(textScrollY < 0) {
					textScrollY += step;
				}
			} else if(downHeld) {
				if(textLines.length*lineHeight + textScrollY >= screenHeight - bottomMargin) {
					textScrollY -= step;
				}
			}
		}
		graphics.setColor(0);
		graphics.setClip(0, top, screenWidth, screenHeight-bottomMargin);
		for(int i = 0; i < textLines.length; ++i) {
			int y = lineHeight*i+top;
			graphics.drawString(textLines[i], textX, y+textScrollY, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(footerImage, screenWidth-footerImage.getWidth()-10, screenHeight-footerOffset, Graphics.TOP | Graphics.LEFT);
		if(autoScrollDone) {
			if(textScrollY < 0) GraphicsUtil.drawTransformedImage(graphics, adImage, 0, 0, adImage.getWidth(), adImage.getHeight(), 1, (screenWidth-adImage.getWidth())/2, 10);
			if(textLines.length*lineHeight + textScrollY >= screenHeight - bottomMargin) {
				graphics.drawImage(adImage, (screenWidth-adImage.getWidth())/2, screenHeight-20, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	
	private void handleHelpKey(int key) {
		switch(key) {
			case KEY_NUM2:
			case 1:
				upHeld = true;
				break;
			case KEY_NUM8:
			case 2:
				downHeld = true;
				break;
		}
		
		switch(key) {
			case 7:
			case -11:
				System.gc();
				screenState = 110;
				break;
		}
	}

	
	private void handleStoryKey(int key) {
		switch(key) {
			case KEY_NUM2:
			case 1:
				upHeld = true;
				break;
			case KEY_NUM8:
			case 2:
				downHeld = true;
				break;
		}
		
		switch(key) {
			case 7:
			case -11:
			case 5:
				if(!gameStarting) {
					gameStarting = true;
					startGame(false, 0);
				}
				
				break;
		}
	}

	
	public static String[] wrapText(String text, int maxWidth) {
		int breakIndex = 0, lineStart = 0, lineWidth = 0;
		SlotTable lines = new SlotTable(90);
		for(int index = 0; index < text.length(); ++index) {
			lineWidth += smallFont.charWidth(text.charAt(index));
			if(lineWidth >= maxWidth || text.charAt(index) == '\n') {
				breakIndex = index;
				lines.add(new String(text.substring(lineStart, breakIndex)));
				lineStart = index;
				lineWidth = 0;
			}
		}
		
		if(breakIndex < text.length()) {
			if(text.charAt(breakIndex) == '\n') {
				++breakIndex;
			}
			lines.add(new String(text.substring(breakIndex, text.length())));
		}
		
		String[] result = new String[lines.size()];
		for(int index = 0; index < lines.size(); ++index) {
			result[index] = (String) lines.get(index);
			if(index != lines.size() - 1 && result[index].startsWith("\n"))
				result[index] = result[index].substring(1, result[index].length());
		}
		
		return result;
	}

	
	public void startGame(boolean loadSave, int slot) {
		restorePending = loadSave;
		
		for(int i = 0; i < modeActive.length; ++i)modeActive[i] = false;
		lastEnemyType = -1;
		pageIndex = 0;
		adImage = null;
		for(int i = 0; i < availableFlags.length; i++) availableFlags[i] = false;
		player = new Sprite(0, 0, false);
		player.grounded = true;
		
		for(int j = 0; j < 3; j++){
			roleExp[j] = 0;
			levelStartExp[j] = 0;
			lastLevelExpSpan[j] = 0;
			roleLevel[j] = 1;
			hpValues[j] = getSprData(j, 2);
			maxHpValues[j] = hpValues[j];
			actorMp[j] = getSprData(j, 3);
			actorMaxMp[j] = actorMp[j];
			actorSpeed[j] = getSprData(j, 4);
			actorGaugeMax[j] = getSprData(j, 5);
			actorAttack[j] = getSprData(j,7);
			actorDefense[j] = getSprData(j,8);
			actorElement[j] = j;
			partyLineup[j] = j;
		}
		
		for(int j = 0; j < 3; ++j) {
			for(int k = 0; k < 20; ++k) {
				learnedSkills[j][k] = -1;
			}
			lastSkillIndex[j] = -1;
		}
		
		for(int j = 0; j < 3; ++j) {
			for(int k = 0; k < elementType; ++k) {
				skillLearned[j][k] = 0;
			}
		}
		
		skillLearned[0][0] = 1;
		skillLearned[0][3] = 1;
		skillLearned[1][4] = 1;
		skillLearned[1][0] = 1;
		skillLearned[1][7] = 1;
		skillLearned[2][2] = 1;
		skillLearned[2][5] = 1;
		
		for(int i = 0; i < 3; ++i){
			setPieceCounts[i] = 0;
		}
		
		for(int j = 0; j < 3; ++j) {
			atkBuffTurns[j] = 0;
			defBuffTurns[j] = 0;
			speedBuffTurns[j] = 0;
		}

		int shopCount = 0;
		
		for(int j=45; j <= 68; j++){
			if(getArmData(j,4) ==0){
				shopItemIds[shopCount] = (byte)j;
				shopCount++;
			}
		}
	
		if(shopCount > 0) {
			int[] powers = new int[shopCount];
			int j = 0;
			while(true) {
				if(j >= shopCount) {
					sprPower = powers;
					break;
				}

				powers[j] = shopItemIds[j];
				++j;
			}
		}
		
		adImage = imageLoader.getImage("/ad.png");
		cameraY = 0;
		cameraX = 0;
		
		for(int role = 0; role < 3; ++role) {
			for(int j = 0; j < 5; ++j) {
				equippedItems[role][j] = -1;
			}
		}

		for(int j = 0; j < itemCounts.length; ++j) {
			itemCounts[j] = 0;
			bagItemIds[j] = -1;
		}

		runLoadLoop();
		if(loadSave){
			try {
				RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
				if(store.getNumRecords() <= 0) {
					gameMode = 3;
					store.closeRecordStore();
					return;
				}
				gameMode = 5;
				eventQueue.reset();
				loadLineCount = 0;
				System.gc();
				currentStageName = " ";
				
				flushFrame();
				
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream input = new DataInputStream(stream);
				short varCount = input.readShort();
				for(int j = 0; j < varCount; ++j) {
					scriptVars[j] = input.readInt();
				}
				
				cameraX = input.readShort();
				cameraY = input.readShort();
				player.positionX = input.readShort();
				player.positionY = input.readShort();
				player.offsetX = input.readShort();
				player.offsetY = input.readShort();
				player.facing = input.readByte();
				questCount = input.readByte(); 
				
				for(int j = 0; j < questCount; ++j) {
					flags[j] = input.readInt();
				}
				
				savedCameraX = cameraX;
				savedCameraY = cameraY;
				byte[] nameBytes = new byte[input.readByte()];
				input.read(nameBytes);
				scriptSceneName = new String(nameBytes);
				byte[] scriptNameBytes = new byte[input.readByte()];
				input.read(scriptNameBytes);
				String scriptName = new String(scriptNameBytes);
				money = input.readInt();

				for(int j = 0; j < itemCounts.length; ++j) {
					itemCounts[j] = input.readInt();
				}

				for(int role = 0; role < 3; ++role) {
					for(int j = 0; j < 5; ++j) {
						equippedItems[role][j] = input.readByte();
					}

					for(int j = 0; j < 20; ++j) {
						learnedSkills[role][j] = input.readByte();
					}

					for(int j = 0; j < elementType; ++j) {
						skillLearned[role][j] = input.readByte();
					}
					
					partyLineup[role] = input.readByte();
					lastSkillIndex[role] = input.readByte();
					setPieceCounts[role] = input.readByte();
					roleExp[role] = input.readLong();
					levelStartExp[role] = input.readLong();
					lastLevelExpSpan[role] = input.readLong();
					roleLevel[role] = input.readByte();
					hpValues[role] = input.readInt();
					maxHpValues[role] = input.readInt();
					actorMp[role] = input.readInt();
					actorMaxMp[role] = input.readInt();
					actorSpeed[role] = input.readInt();
					actorGaugeMax[role] = input.readInt();
					actorAttack[role] = input.readInt();
					actorDefense[role] = input.readInt();
					actorElement[role] = input.readInt();

					for(int j = 0; j < 16; ++j) {
						posHistory[j][role] = input.readShort();
					}
				}

				imageOffsetX = input.readInt();
				imageOffsetY = input.readInt();
				pageIndex = input.readInt();

				for(int j = 0; j < availableFlags.length; ++j) {
					availableFlags[j] = input.readBoolean();
				}

				currentLevelName = input.readUTF();
				playMinutes = input.readInt();
				difficultyBonus = input.readByte();
				bonusMultiplier = input.readByte();
				hasItem5 = input.readBoolean();
				hasItem7 = input.readBoolean();
				savedHeroX = player.positionX;
				savedHeroY = player.positionY;
				savedOffsetX = player.offsetX;
				savedOffsetY = player.offsetY;
				savedFacing = player.facing;
				savedImageX = imageOffsetX;
				savedImageY = imageOffsetY;
				scriptLine = 0;
				eventQueue.add("\u001d" + scriptSceneName);
				eventQueue.add("\u0006" + scriptName);
				input.close();
				store.closeRecordStore();
				System.gc();
				gameMode = 3;
			} catch (Exception ignored) {
			}
		} else {
			readScriptFile(imageLoader, "/start.s");
		}
		initSettings();
	}

	public int killCount;

	public boolean encountersOn;

	
	public int money;

	public int[] actorAttack;


	public void saveGame(int slot) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(byteStream);

			// The write order below is the save format. Whatever reads a slot back must read the
			// same fields in the same order and widths.
			out.writeShort(nameCount);

			for ( int i=0; i<nameCount; i++ ){
				out.writeInt(scriptVars[i]);
			}

			out.writeShort(cameraX);
			out.writeShort(cameraY);
			out.writeShort(player.positionX);
			out.writeShort(player.positionY);
			out.writeShort(player.offsetX);
			out.writeShort(player.offsetY);
			out.writeByte(player.facing);
			out.writeByte(questCount);
			for (int i = 0; i < questCount; ++i) {
				out.writeInt(flags[i]);
			}
            // The length prefix is a single byte and counts the bytes written.
            byte[] nameBytes = scriptSceneName.getBytes();
            out.writeByte(nameBytes.length);
            out.write(nameBytes);
            byte[] scriptNameBytes = mapScriptName.getBytes();
            out.writeByte(scriptNameBytes.length);
            out.write(scriptNameBytes);
			out.writeInt(money);
	        for (int i = 0; i < itemCounts.length; i++) {
	            out.writeInt(itemCounts[i]);
	        }
			for ( int role = 0; role<3; role++ ){
				for (int j = 0; j < 5; j++) {
					out.writeByte(equippedItems[role][j]);
				}
				for (int j = 0; j < 20; j++) {
					out.writeByte(learnedSkills[role][j]);
				}
				for (int j = 0; j < elementType; j++) {
					out.writeByte(skillLearned[role][j]);
				}
				out.writeByte(partyLineup[role]);
				out.writeByte(lastSkillIndex[role]);
				out.writeByte(setPieceCounts[role]);
	        	out.writeLong(roleExp[role]);
	        	out.writeLong(levelStartExp[role]);
	        	out.writeLong(lastLevelExpSpan[role]);
				out.writeByte(roleLevel[role]);
	        	out.writeInt(hpValues[role]);
	        	out.writeInt(maxHpValues[role]);
	        	out.writeInt(actorMp[role]);
	        	out.writeInt(actorMaxMp[role]);
	        	out.writeInt(actorSpeed[role]);
	        	out.writeInt(actorGaugeMax[role]);
	        	out.writeInt(actorAttack[role]);
	        	out.writeInt(actorDefense[role]);
				out.writeInt(actorElement[role]);
				for (int i = 0; i < 16; ++i) {
					out.writeShort(posHistory[i][role]);
				}
			}

			out.writeInt(imageOffsetX);
			out.writeInt(imageOffsetY);
			out.writeInt(pageIndex);
			for ( int i = 0; i<availableFlags.length; i++){
				out.writeBoolean(availableFlags[i]);
			}
			out.writeUTF(currentLevelName);
			// The cast applies to the millisecond difference before the division. Only whole
			// minutes are added, and startTime is reset, so the remainder is dropped: 150000 ms
			// adds 2 and the last 30000 ms are not carried over.
			playMinutes += (int) (System.currentTimeMillis() - startTime) / 60000;
			startTime = System.currentTimeMillis();
			out.writeInt(playMinutes);
			out.writeByte(difficultyBonus);
			out.writeByte(bonusMultiplier);
			out.writeBoolean(hasItem5);
			out.writeBoolean(hasItem7);

			// Opening with create=true first makes sure the store exists, so deleteRecordStore
			// does not throw for a slot never saved. After the delete, the store reopened below
			// holds only the one record added there.
			RecordStore.openRecordStore("WXJS" + slot, true).closeRecordStore();
			RecordStore.deleteRecordStore("WXJS" + slot);
			RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
			byte[] data = byteStream.toByteArray();
			try {
				store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}

			byteStream.close();
			out.close();
			showDialog("游戏已保存", 0, false);
		}
		catch(Exception e){
			e.printStackTrace();
			showDialog("保存失败", 0, false);
		}

		anySaveExists = true;
	}

	
	public boolean hasSave(int slot) {
		boolean isSave = false;
		try {
			// Opening with create=true leaves an empty store behind for a slot never used. Any
			// exception reports no save.
			RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
			if (store.getNumRecords() > 0)
				isSave = true;
			else
				isSave = false;
			store.closeRecordStore();
		} catch (Exception ex) {
		}
		return isSave;
	}


	public static void clearImageCache() {
		actors.reset();
		actorList.reset();

		// Dropping the arrays and running gc before allocating new ones lets the old images be
		// freed first. This also empties actors and actorList, so callers must add the player
		// again afterwards.
		cachedNames = null;
		cachedImages = null;
		System.gc();
		cachedNames = new String[listSize];
		cachedImages = new Image[listSize];
		cachedNameCount = (byte) 0;
	}


	public static Image loadCachedImage(ResourcePack pack, String name) {
		int found = -1;
		// The lookup is a linear scan by name. A miss appends at cachedNameCount, which
		// clearImageCache resets to 0. A found entry whose image is null is loaded again.
		for (int i = 0; i < cachedNameCount; ++i) {
			if (name.compareTo(cachedNames[i]) == 0) {
				found = i;
				break;
			}
		}
		if (found == -1){
			cachedNames[cachedNameCount] = name;
			cachedImages[cachedNameCount] = pack.getImage(name);
			cachedNameCount = (byte) (cachedNameCount + 1);
			return cachedImages[cachedNameCount - 1];
		}else{
			if (cachedImages[found] == null)
				cachedImages[found] = pack.getImage(name);
			return cachedImages[found];
		}
	}


	/**
	 * The time grows piecewise with level, with fixed values at 0, 9, 19 and 29. At level 5 it is
	 * 150 * 6 / 5 + 300 = 480 in hard mode and 444 otherwise.
	 */
	public long expToNextLevel(int actor) {
		if (roleLevel[actor] == 0)
			return 100L;
		else if (roleLevel[actor] > 0 && roleLevel[actor] < 9)
			return (hardMode ? 150 : 120) * (roleLevel[actor] + 1) / (10 - roleLevel[actor]) + 300;
		else if (roleLevel[actor] == 9)
			return 1300L;
		else if (roleLevel[actor] >= 10 && roleLevel[actor] < 19)
			return (hardMode ? 1000 : 1200) * (roleLevel[actor] + 3) / (20 - roleLevel[actor]) + 700;
		else if (roleLevel[actor] == 19)
			return 15500L;
		else if (roleLevel[actor] >= 20 && roleLevel[actor] < 29)
			return (hardMode ? 10000 : 4000) * roleLevel[actor] / (30 - roleLevel[actor]) + 1000;
		else if (roleLevel[actor] == 29)
			return 170000L;
		else if (roleLevel[actor] >= 30 && roleLevel[actor] <= 49)
			return (hardMode ? 80000 : 20000)
					* (roleLevel[actor] + 10) / (50 - roleLevel[actor]) + 10000;
		else
			return 80000
					* (roleLevel[actor] + 10) / (51 - roleLevel[actor]) + 10000;
	}

	
	// 角色到达特定等级时学会技能
	public void checkRoleEvent(int actor) {
		int skillId = -1;
		if (actor == 0) {
			if (roleLevel[actor] == 15)
				skillId = 13;
		} else if (actor == 1) {
			if (roleLevel[actor] == 4)
				skillId = 6;
			else if (roleLevel[actor] == 7)
				skillId = 16;
			else if (roleLevel[actor] == 11)
				skillId = 8;
			else if (roleLevel[actor] == 15)
				skillId = 1;
			else if (roleLevel[actor] == 17)
				skillId = 18;
			else if (roleLevel[actor] == 24){
				if (!hardMode)
					skillId = 12;
			}
		} else if (actor == 2) {
			if (roleLevel[actor] == 14)
				skillId = 15;
			else if (roleLevel[actor] == 21)
				skillId = 17;
		}
		// skillLearned marks a skill as learned, so each one is granted at most once even if the
		// level is reached again.
		if (skillId >= 0 && skillLearned[actor][skillId] == 0) {
			learnSkill((byte) actor, (byte) skillId, false);
			skillLearned[actor][skillId] = 1;
		}
	}


	public void levelUpRole(int actor) {
		// The span is taken from the level before the increment below.
		lastLevelExpSpan[actor] = expToNextLevel(actor);
		roleLevel[actor]++;
		checkRoleEvent(actor);
		int slot = 0;
		int[] factors = new int[4];
		int divisor = 100;
		switch (actorElement[actor]) {
		case 0:
			factors[0] = 104;
			factors[1] = 104;
			factors[2] = 105;
			factors[3] = 104;
			break;
		case 1:
			factors[0] = 102;
			factors[1] = 107;
			factors[2] = 102;
			factors[3] = 102;
			break;
		case 2:
			factors[0] = 102;
			factors[1] = 102;
			factors[2] = 107;
			factors[3] = 102;
			break;
		}

		// The stat scaling must stay between this pass with -1 and the matching pass with 1 below.
		for (slot = 0; slot < 4; ++slot) {
			applyEffect(actor, equippedItems[actor][slot], slot, -1);
		}

		// These tiers replace the element factors. Level 50 matches the first tier because it is
		// tested first. Levels 60 to 69 match no tier and keep the element factors.
		if (roleLevel[actor] > 40 && roleLevel[actor] <= 50) {
			factors[0] = 101;
			factors[1] = 101;
			factors[2] = 101;
			factors[3] = 101;
		} else if (roleLevel[actor] >= 50 && roleLevel[actor] < 60) {
			factors[0] = 108;
			factors[1] = 108;
			factors[2] = 108;
			factors[3] = 108;
			divisor = 105;
		} else if (roleLevel[actor] >= 70 && roleLevel[actor] < 90) {
			factors[0] = 108;
			factors[1] = 108;
			factors[2] = 108;
			factors[3] = 108;
			divisor = 106;
		} else if (roleLevel[actor] >= 90 && roleLevel[actor] < 120) {
			factors[0] = 121;
			factors[1] = 121;
			factors[2] = 121;
			factors[3] = 121;
			divisor = 120;
		} else if (roleLevel[actor] >= 120) {
			factors[0] = 201;
			factors[1] = 201;
			factors[2] = 201;
			factors[3] = 201;
			divisor = 200;
		}

		// Integer division truncates, so small stats may not grow: 20 * 102 / 100 stays 20, while
		// 200 * 104 / 100 gives 208. An actorElement outside 0 to 2 leaves every factor at 0,
		// which sets these stats to 0.
		maxHpValues[actor] = maxHpValues[actor] * factors[0] / divisor;
		if (actorElement[actor] == 2) {
			maxHpValues[actor]++;
		}

		System.out.println("maxHp[" + actor + "]==" +  maxHpValues[actor]);
		actorMaxMp[actor] = actorMaxMp[actor] * factors[1] / divisor;
		System.out.println("maxMp[" + actor + "]==" + actorMaxMp[actor]);
		actorAttack[actor] = actorAttack[actor] * factors[2] / divisor;//攻
		System.out.println("attack[" + actor + "]==" + actorAttack[actor]);
		actorDefense[actor] = actorDefense[actor] * factors[3] / divisor;//防
		if (actorElement[actor] == 1) {
			actorDefense[actor]++;
		}

		System.out.println("defend[" + actor + "]==" + actorDefense[actor]);

		for (slot = 0; slot < 4; ++slot) {
			applyEffect(actor, equippedItems[actor][slot], slot, 1);
		}

		// Levelling up refills HP and MP to the new maxima.
		hpValues[actor] = maxHpValues[actor];
		actorMp[actor] = actorMaxMp[actor];
	}


	public void loadRoleImage() {
		// The image file is chosen by the kind of the sprite at currentRoleIndex in actorList.
		byte kind = ((Sprite) actorList.get(currentRoleIndex)).kind;
		armRoleImage = null;
		armRoleImage = imageLoader.getImage("/armrole" + kind + ".png");
	}


	public boolean changeStage(String sceneName) {
	    this.lastSceneName = sceneName;
		// A matching stage name returns at once without reloading the pack. The method always
		// returns true.
		if (currentStageName.compareTo(sceneName) == 0) {
			return true;
		}
		releaseImage();
		// Images and cached names are released before archive is replaced and gc runs, so the old
		// pack can be freed before the new one loads.
		clearImageCache();

		archive = null;
		System.gc();
		currentStageName = sceneName;
		archive = new ResourcePack(sceneName);

		setGameMode(3);
		return true;
	}


	public byte readByte() {
		// The byte is returned signed, so values above 127 come back negative.
		byte b = this.mapData[readPos];
		readPos++;
		return b;
	}


	public boolean loadMap(String scriptName, String imageName) {
	    this.lastScript = scriptName;
		setGameMode(4);
		cameraY = cameraX = 0;
		imageOffsetY = spriteCount = imageOffsetX = 0;
	    backgroundImage = null;
	    this.backgroundImage3 = null;
	  
		randomBattle = true;
		clearImageCache();
		imageCache = new Image[imageCacheSize];
		
		isMenuOpen = true;
		effects.reset();
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		hasSeenEnding = false;
		scriptWalking = false;
		flashOn = false;
		isBossBattle = false;
		encountersOn = false;
		cameraY = 0;
		cameraX = 0;
		barTarget = 0;
		barValue = 0;
		weatherType = 0;
		killCount = getNameValue("kn");
		stepsWalked = 0;
		encountersAllowed = true;
		walkKeyHeld = false;
		setFlag("level", roleLevel[0]);
		setFlag("money", money);
		player.moveStep = 4;
		effectImages = null;
		mapData = null;
		System.gc();
		mapScriptName = currentScript;
		this.labels = null;
		this.actorIdCounter = 0;
		player.reset();
		// clearImageCache above emptied both lists, so the player is added back here, before any
		// other actor.
		actors.add(player);
		actorList.add(player);

		this.readPos = 0;
		this.mapData = archive.getBytes(scriptName);

		// The map file holds width, height, tile width and tile height as signed bytes. Then come
		// width*height cells row by row, each a base byte and an overlay byte stored by absolute
		// value. The labels follow, then one byte for hp.
		this.mapWidth = readByte();
		this.mapHeight = readByte();
	    this.tileWidth = readByte();
	    this.tileHeight = readByte();

		// These arrays are indexed [column][row], although the file is read row by row.
		this.baseLayer = new byte[this.mapWidth][this.mapHeight]; // 用于存储地图映射信息的二维数组
		this.overlayLayer = new byte[this.mapWidth][this.mapHeight]; // 用于存储地图映射信息的二维数组
		
		for (int row = 0; row < this.mapHeight; row++) {
			for (int col = 0; col < this.mapWidth; col++) {
				this.baseLayer[col][row] = (byte) Math.abs(this.mapData[this.readPos]);
				readPos++;
				this.overlayLayer[col][row] = (byte) Math.abs(this.mapData[this.readPos]);
				readPos++;
			}
		}
		byte labelCount = readByte();    //标签数量   
		this.labels = new String[labelCount];
		this.keys = new int[labelCount];
		for (int i = 0; i < labelCount; i++) {
			// Each label is a 16-bit big-endian position, a length byte, then that many text bytes
			// decoded with the platform default encoding.
			int position  = (readByte()<<8) | (readByte() & 0xFF);
			byte textLength = readByte();  //描述长度
			this.keys[i] = position;
			
			String label = new String(this.mapData, readPos, textLength);
			readPos += textLength;
			this.labels[i] = label;
		}
		this.hp = readByte();
		
		this.currentImageName = imageName;
		loadImage(imageName);
		initBuffer();
		setGameMode(3);
		// A name value of 2 for R1 or R2 places that companion on the player's tile.
		if (getNameValue("R1") == 2) {
			this.addActor(1, 1, player.positionX / this.tileWidth, player.positionY / this.tileHeight, true, true, null, null, false);
		}
		if (getNameValue("R2") == 2) {
			this.addActor(2, 1, player.positionX / this.tileWidth, player.positionY / this.tileHeight, true, true, null, null, false);
		}
		// When modeActive[1] is set, the player switches to /rr0.png with 25x43 frames and a
		// step of 8 instead of 4.
		if (modeActive[1]) {
			player.mainImage = null;
			if (player.mainImage == null) {
				player.mainImage = imageLoader.getImage("/rr0.png");
			}

			player.frameWidth = 25;
			player.frameHeight = 43;
			player.moveStep = 8;
		}
		return true;
	}


	public static void initBuffer() {
        if (isFirstLaunch) {
			System.gc();
        	// The buffer gets one cell more than the screen covers, plus one for a remainder. A
        	// 176x208 screen gets 12x14 cells, which is 192x224 pixels.
        	bufferTilesX = 1 + (screenWidth >> 4);
        	bufferTilesY = 1 + (screenHeight >> 4);
	        if (screenWidth % 16 != 0)
	        	bufferTilesX++;
	        if (screenHeight % 16 != 0)
	        	bufferTilesY++;
	        // These sizes are in 16-pixel cells, while redrawBufferArea steps by tileWidth and
	        // tileHeight. The two match only for 16-pixel tiles.
	        bufferWidth = bufferTilesX << 4;
	        bufferHeight = bufferTilesY << 4;
			backgroundImage = Image.createImage(bufferWidth,bufferHeight);
	        backGraphics = backgroundImage.getGraphics();
	        needsRedraw = true;
        }
    }

	
    private void paintMapBuffered(Graphics graphics) {
		int screenW = screenWidth, screenH = screenHeight;
		int offX = -cameraX, offY = -cameraY;
		graphics.setClip(mapOffsetX, mapOffsetY, screenW, screenH);
		// While frameIndex is positive, the view alternates between -2 and +2 pixels on odd and
		// even frames.
		if (frameIndex > 0 ) {//画面抖动
			shakeX = -2 + (frameIndex & 1) * 4;
			shakeY = -2 + (frameIndex & 1) * 4;
		}else {
			shakeX = 0;
			shakeY = 0;
		}
		if (isFirstLaunch && backgroundImage != null) {
			
			// The back buffer is a ring: map tile m always lands in buffer column m %
			// bufferTilesX, and rows work the same way. Scrolling therefore only needs the newly
			// exposed strips redrawn.
			int tileStartX = offX / tileWidth;// 计算起始和结束瓦片列
            int tileEndX = tileStartX + bufferTilesX - 1;
            int tileStartY = offY / tileHeight;// 计算起始和结束瓦片行
            int tileEndY = tileStartY + bufferTilesY - 1;

            if (needsRedraw) {
            	needsRedraw = false;
            	backGraphics.setColor(0);
            	backGraphics.fillRect(0, 0, bufferWidth,bufferHeight);
            	redrawBufferArea(tileStartX,tileStartY,tileEndX,tileEndY);
            	bufferStartX = tileStartX;
            	bufferEndX = tileEndX;
            	bufferStartY = tileStartY;
            	bufferEndY = tileEndY;
            }else {
            	int segStart, segEnd;
            	
            	// New columns are drawn over the old row range first, then new rows over the new
            	// column range, so the corner both strips share gets drawn. Clamping each segment
            	// to the new range means a jump wider than the buffer redraws the new range once.
            	// Scrolling right by one tile redraws only column tileEndX.
            	if (bufferStartX != tileStartX) {
            		if (tileStartX < bufferStartX) {
        				segStart = tileStartX;
        				segEnd = bufferStartX-1>tileEndX ? tileEndX : bufferStartX-1;
        			}else {
        				segStart = bufferEndX+1<tileStartX ? tileStartX : bufferEndX+1;
        				segEnd = tileEndX;
        			}
            		redrawBufferArea(segStart,bufferStartY,segEnd,bufferEndY);
            		bufferStartX = tileStartX;
            		bufferEndX = tileEndX;
				}
            	if (bufferStartY != tileStartY) {
        			if (tileStartY < bufferStartY) {
        				segStart = tileStartY;
        				segEnd = bufferStartY-1>tileEndY ? tileEndY : bufferStartY-1;
        			}else {
        				segStart = bufferEndY+1<tileStartY ? tileStartY : bufferEndY+1;
        				segEnd = tileEndY;
        			}
					redrawBufferArea(bufferStartX,segStart,bufferEndX,segEnd);
					bufferStartY = tileStartY;
					bufferEndY = tileEndY;
				}
            }
            int srcX, srcEndX, srcY, srcEndY;
			
            // Source offsets wrap at the buffer size, so a view crossing the buffer edge is drawn
            // in two or four clipped pieces. With bufferWidth 192, offX 150 and a screen 176 wide,
            // srcEndX is 134: 42 columns come from x 150 and the remaining 134 from x 0.
            srcX = offX % bufferWidth;
            srcEndX = (offX + screenW) % bufferWidth;
            srcY = offY % bufferHeight;
            srcEndY = (offY + screenH) % bufferHeight;
            if (srcEndX > srcX) {
                if (srcEndY > srcY)
                    graphics.drawImage(backgroundImage, -srcX + mapOffsetX + shakeX,
                            -srcY + mapOffsetY + shakeY, 0);
                else {
                    graphics.setClip(shakeX + mapOffsetX, shakeY + mapOffsetY, screenW, bufferHeight - srcY);
                    graphics.drawImage(backgroundImage, -srcX + mapOffsetX + shakeX,
                            -srcY + mapOffsetY + shakeY ,0);
                    graphics.setClip(shakeX + mapOffsetX, bufferHeight - srcY + mapOffsetY + shakeY, screenW, srcEndY);
                    graphics.drawImage(backgroundImage, -srcX + mapOffsetX + shakeX,
                    		bufferHeight - srcY + mapOffsetY + shakeY, 0);
                }
            } else {
                if (srcEndY > srcY) {
                    graphics.setClip(shakeX + mapOffsetX, shakeY + mapOffsetY, bufferWidth - srcX,
                            screenH);
                    graphics.drawImage(backgroundImage, -srcX + mapOffsetX + shakeX,
                            -srcY + mapOffsetY + shakeY, 0);

                    graphics.setClip(bufferWidth - srcX + mapOffsetX + shakeX, shakeY + mapOffsetY, srcEndX,
                            screenH);
                    graphics.drawImage(backgroundImage, bufferWidth - srcX + mapOffsetX + shakeX,
                            -srcY + mapOffsetY + shakeY , 0);
                }
                else {
                    graphics.setClip(shakeX + mapOffsetX, shakeY + mapOffsetY, bufferWidth - srcX,
                            bufferHeight - srcY);
                    graphics.drawImage(backgroundImage, -srcX + mapOffsetX + shakeX,
                            -srcY + mapOffsetY + shakeY , 0);

                    graphics.setClip(bufferWidth - srcX + mapOffsetX + shakeX, shakeY + mapOffsetY, srcEndX,
                            bufferHeight - srcY);
                    graphics.drawImage(backgroundImage, bufferWidth - srcX + mapOffsetX + shakeX, -srcY + mapOffsetY + shakeY, 0);

                    graphics.setClip(shakeX + mapOffsetX, bufferHeight - srcY + mapOffsetY + shakeY,
                            bufferWidth - srcX, srcEndY);
                    graphics.drawImage(backgroundImage, -srcX + mapOffsetX + shakeX,
                            bufferHeight - srcY + mapOffsetY + shakeY, 0);

                    graphics.setClip(bufferWidth - srcX + mapOffsetX + shakeX, bufferHeight - srcY + mapOffsetY + shakeY,
                            srcEndX, srcEndY);
                    graphics.drawImage(backgroundImage, bufferWidth - srcX + mapOffsetX + shakeX,
                            bufferHeight - srcY + mapOffsetY + shakeY, 0);
                }
            }
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		else
			paintMap(graphics);
	}


	public int pixelToTileX(int pixel) {
		return pixel / tileWidth;
	}


	public int pixelToTileY(int pixel) {
		return pixel / tileHeight;
	}

	
	public void paintMap(Graphics graphics) {
		// This path draws without the buffer: the tile range is clamped to the map, and tiles are
		// offset by the camera and the shake.
		int startTileX = pixelToTileX(-cameraX);
		int startTileY = pixelToTileY(-cameraY);

		if (startTileX < 0)
			startTileX = 0;
		if (startTileY < 0)
			startTileY = 0;
		int endTileX = Math.min(mapWidth, pixelToTileX((short) ((-cameraX)+ screenWidth)) + 1);
		int endTileY = Math.min(mapHeight, pixelToTileY((short) ((-cameraY) +screenHeight)) + 1);
		this.drawTiles(graphics, startTileX, startTileY, endTileX, endTileY, -cameraX+shakeX,-cameraY+shakeY);
	}

	
	public void redrawBufferArea(int firstCol, int firstRow, int lastCol, int lastRow) {
        int baseTile, overlayTile;
        backGraphics.setColor(0);
        for (int col = firstCol; col <= lastCol; col++) {
            if (col >= 0 && col < mapWidth) {
                int drawX = col % bufferTilesX * tileWidth;
                for (int row = firstRow; row <= lastRow; row++) {
                    if (row >= 0 && row < mapHeight) {
                        int drawY = row % bufferTilesY * tileHeight;
                        // Layer values are tile numbers plus one, and 0 means no tile; an empty
                        // base cell is filled black. Cells outside the map are skipped and keep
                        // whatever the buffer held.
                        baseTile = baseLayer[col][row] - 1;
                        if (baseTile >= 0) {
                            GraphicsUtil.drawImageCell(backGraphics, tilesetImage, baseTile,
                                    tileWidth, tileHeight, 0, drawX, drawY);
                        }
                        else{
                            backGraphics.setClip(drawX,drawY,tileWidth,tileHeight);
                        	backGraphics.fillRect(drawX , drawY, tileWidth, tileHeight);
                        }
                        overlayTile = overlayLayer[col][row] - 1;
                        if (overlayTile >= 0) {
                            GraphicsUtil.drawImageCell(backGraphics, tilesetImage, overlayTile,
                                    tileWidth, tileHeight, 0, drawX, drawY);
                        }
                    }
                }
            }
        }
    }

    public static int currentMap;

    public static int updateX;

    public static int updateY;

    public static int cardCount;

    public int tag;

    public int delay;

    public int currSelectedIndex;

    public int x_img;

    public int y_img;

    public MenuView equipInfoMenu;


    // Draws both tile layers for the visible tile range, shifted by the scroll position.
    private void drawTiles(Graphics graphics, int fromCol, int fromRow, int toCol, int toRow, int scrollX, int scrollY) {
        for (int col = fromCol; col < toCol; col++) {
            for (int row = fromRow; row < toRow; row++) {
                // Visible range may run past the map edges; only cells inside the map are drawn,
                // and the layers are indexed [column][row].
                if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
                    // Screen position, e.g. col 3, tileWidth 16, scrollX 20, mapOffsetX 0 gives drawX
                    // 28.
                    int drawX = col * tileWidth - scrollX + mapOffsetX;
                    int drawY = row * tileHeight - scrollY + mapOffsetY;
                    int tile = baseLayer[col][row] - 1;
                    if (tile != 255) {
                        GraphicsUtil.drawImageCell(graphics, tilesetImage, tile, tileWidth, tileHeight, 0, drawX, drawY);
                    }
                    int upTile = overlayLayer[col][row] - 1;
                    if (upTile != 255) {
                        GraphicsUtil.drawImageCell(graphics, tilesetImage, upTile, tileWidth, tileHeight, 0, drawX, drawY);
                    }
                }
            }
        }
    }


    public void releaseImage() {
        tilesetImage = null;
        System.gc();
    }


    public void loadImage(String name) {
        // The old image is dropped and collected before loading, so both images never need to be
        // held at once.
        releaseImage();
        tilesetImage = archive.getImage(name);
        System.gc();
    }


    public int indexOfKey(int position) {
        for (int i = 0; i < keys.length; i++) {
            // Keys whose label is null are skipped; the first match wins, and -1 means no match.
            if (position == keys[i] && labels[i] != null) {
                return i;
            }
        }
        return -1;
    }


    // Key codes 6, KEY_NUM5 and 5 count as the action key.
    public static boolean isActionKey(int keyCode) {
        if (keyCode != 6 && keyCode != KEY_NUM5 && keyCode != 5) {
            return false;
        }
        return true;
    }


    public void openMenuTab() {
        switch (menuTab) {
            case 0:
                openArmMenu();
                break;
            case 1:
                openBagMenu();
                break;
            case 2:
                openSkillView();
                break;
            case 3:
                openQuestMenu();
                break;
            case 4:
                openPauseMenu();
                break;
            default:
                break;
        }
    }


    public void closeMenuTab() {
        switch (menuTab) {
            case 0:
                equipInfoMenu = null;
                armMenu = null;
                currentRoleIndex = 0;
                break;
            case 1:
                itemMenu = null;
                break;
            case 2:
                currentRoleIndex = 0;
                skillMenu = null;
                break;
            case 3:
                questMenu = null;
                break;
            case 4:
                pauseMenu = null;
                break;
            default:
                break;
        }
    }


    public void switchMenuTab(int keyCode) {
        // A negative selected state index disables state switching.
        if (battleContext < 0) {
            return;
        }
        // Star steps to the previous state type and pound to the next, wrapping around; e.g. with
        // menuTabCount 5, type 0 goes back to 4.
        if (keyCode == KEY_STAR) {
            // Clears the menus of the state being left before the type changes.
            closeMenuTab();
            menuTab--;
            if (menuTab < 0) {
                menuTab = (byte) (menuTabCount - 1);
            }
            openMenuTab();
        } else if (keyCode == KEY_POUND) {
            closeMenuTab();
            menuTab++;
            if (menuTab > menuTabCount - 1) {
                menuTab = 0;
            }
            openMenuTab();
        }
    }


    public void refreshSelection() {
        // The actor's kind picks the rows of cardOffsets and buttonRects used for layout.
        byte kind = ((Sprite) actorList.get(currentRoleIndex)).kind;
        if (equipInfoMenu != null) {
            equipInfoMenu = null;
        }
        applySlotAssignment(currentRoleIndex);
        // armMenu must be non-null here; closeMenuTab clears it when leaving type 0.
        armMenu.setLayout(cardOffsets[kind], buttonRects[kind]);
    }


    public void keyPressed(int keyCode) {
        // Negative key codes are stored as their absolute value.
        int key = Math.abs(keyCode);
        // While busyFlag is set, key presses are dropped.
        if (busyFlag) {
            return;
        }
        pendingKey = key;
        keyPending = true;
    }

   public static ResourcePack extraArchive;

   public static int fadeTimer;

   public boolean activeFlag;


   public synchronized void handleKey( int key )
   {
      // While busyFlag is set, every key is dropped whatever the screenState, so any path that
      // sets it must clear it later.
      if ( busyFlag )
         return;
      // KEY_STAR always triggers a collection first, and in state 18 the same key still goes on to
      // open a menu.
      if ( key == KEY_STAR )
         System.gc();
      switch ( screenState )
      {
      case 7:
         if ( key != 7 && key != -11 )
            break;
         imgFrame = null;
         screenState = 18;
         break;

      case 8:
         if ( isActionKey( key ) )
         {
            // Confirming takes two presses. The first sets typewriterPhase to 2 when two or more lines
            // remain, else 1. The second moves on two lines. With 5 lines and lineIndex 4, one
            // line remains, so typewriterPhase is 1, and the next press makes lineIndex 6, which ends
            // the dialogue.
            if ( !pageFullyShown )
            {
               pageFullyShown = true;
               if ( dialogueLines.length - lineIndex >= 2 )
                  typewriterPhase = 2;
               else
                  typewriterPhase = 1;
               break;
            }
            pageFullyShown = false;
            lineIndex += 2;
            typewriterPhase = 0;
            charIndex = 0;
            if ( lineIndex >= dialogueLines.length )
            {
               prevScreenState = 8;
               setGameMode( 3 );
               screenState = 18;
               bannerImage = null;
            }
         }
         break;

      case 9:
         if ( isActionKey( key ) )
         {
            if ( !pageFullyShown )
            {
               pageFullyShown = true;
               if ( dialogueLines.length - lineIndex >= 2 )
                  typewriterPhase = 2;
               else
                  typewriterPhase = 1;
               break;
            }
            pageFullyShown = false;
            lineIndex += 2;
            typewriterPhase = 0;
            charIndex = 0;
            if ( lineIndex >= dialogueLines.length )
            {
               prevScreenState = 9;
               setGameMode( 3 );
               screenState = 15;
               bannerImage = null;
               activeFlag = true;
               // When bossSkillPending is set, state 31 takes over instead of building the menu.
               if ( bossSkillPending )
               {
                  setState( 31 );
                  break;
               }
               createMenu();
            }
         }
         break;

      case 10:
         // Confirm is ignored until cellHeight has counted down to 0 or below.
         if ( isActionKey( key ) && cellHeight <= 0 )
            applyNextScene();
         break;

      case 12:
         handleSkillKey( key );
         break;

      case 13:
         btnDefend.handleKey( key );
         break;

      case 14:
         switchMenuTab( key );
         if ( pauseMenu != null )
         {
            pauseMenu.handleKey( key );
         }
         if ( key != 7 && key != -11 )
            break;
         // Images are released and the button dropped before the collection, so the memory can be
         // reclaimed before state 18 redraws.
         releaseImages();
         pauseMenu = null;
         System.gc();
         screenState = 18;
         break;

      case 15:
      {
         // While battleOver is true, keys do not move the cursor here; the only effect is that
         // resultTicks returns to 0.
         if ( battleOver )
         {
            resultTicks = 0;
            break;
         }
         boolean skip = false;
         // busyFlag is set before moveSelection so keys that arrive meanwhile are dropped. On the
         // confirm path it stays set for state 25 to clear; every other path clears it at the end.
         busyFlag = true;
         moveSelection( enemies, key );
         if ( activeIndex != -1 && commandMenu != null )
         {
            switch ( key )
            {
            case 5:
            case 6:
            case KEY_NUM5:
               tickBuffs( activeUnits[0] );
               busyFlag = true;
               skip = true;
               enemies[activeIndex].highlighted = false;
               commandMenu = null;
               System.gc();
               activeFlag = true;
               setState( 25 );
               break;

            case 7:
               commandMenu.visible = true;
               clearSelection( heroSkillHeals );
               commandMenu.focus();
               commandMenu.highlightOn = true;
               activeFlag = true;
               break;

            default:
               break;
            }
         }
         if ( skip )
            break;
         if ( commandMenu != null && commandMenu.highlightOn )
            commandMenu.handleKey( key );
         busyFlag = false;
         break;
      }

      case 17:
         handleStoryKey( key );
         break;

      case 18:
         // While scriptWalking is set, no key reaches the exploration controls.
         if ( scriptWalking )
            return;
         switch ( key )
         {
         case 1:
         case KEY_NUM2:
            upHeld = true;
            walkKeyHeld = true;
            break;

         case 2:
         case KEY_NUM8:
            downHeld = true;
            walkKeyHeld = true;
            break;

         case 3:
         case KEY_NUM4:
            leftHeld = true;
            walkKeyHeld = true;
            break;

         case 4:
         case KEY_NUM6:
            rightHeld = true;
            walkKeyHeld = true;
            break;

         case 5:
         case KEY_NUM5:
            // Only in gameMode 5 and outside the player turn. The cell must lie inside the map:
            // with a 10 by 8 map, valid cells are 0 to 79.
            if ( gameMode == 5 && !blockedByTile )
            {
               if ( lastTargetCell >= 0 && lastTargetCell < mapWidth * mapHeight )
               {
                  int nameIndex = indexOfKey( lastTargetCell );
                  if ( nameIndex > -1 )
                  {
                     readScriptFile( archive, "/" + labels[nameIndex] );
                     setGameMode( 3 );
                  }
               }
               // findActorById is called several times here, so it must return the same actor on each
               // call for the checks to agree.
               if ( findActorById( touchedActorId ) != null && commandMenu == null && findActorById( touchedActorId ).health > 0 )
               {
                  if ( findActorById( touchedActorId ).scriptPath != null )
                     readScriptFile( archive, findActorById( touchedActorId ).scriptPath );
                  setGameMode( 3 );
               }
            }
            break;

         case 6:
            if ( hardMode )
            {
               openSkillMenu();
               flushFrame();
               prevScreenState = 18;
            }
            break;

         case 7:
            // Images load only when no slot is blocked and no item use is pending.
            if ( !modeActive[0] && !modeActive[1] && !modeActive[2] && !hasPendingUse )
               openArmMenu();
            break;

         case KEY_POUND:
            // An active mode opens its stop menu. Otherwise the mode menu opens
            // only when this mode is available and no other mode is active.
            if ( !modeActive[0] )
            {
               if ( availableFlags[0] && !modeActive[1] && !modeActive[2] )
                  showModeMenu( 0 );
               break;
            }
            showModeStopMenu( 0 );
            break;

         case KEY_STAR:
            if ( !modeActive[1] )
            {
               if ( availableFlags[1] && !modeActive[0] && !modeActive[2] )
                  showModeMenu( 1 );
               break;
            }
            showModeStopMenu( 1 );
            break;

         default:
            break;
         }
         break;

      case 19:
         handleEquipKey( key );
         break;

      case 20:
         switchMenuTab( key );
         if ( questMenu != null )
         {
            questMenu.handleKey( key );
         }
         if ( key != 7 && key != -11 )
            break;
         releaseImages();
         questMenu = null;
         System.gc();
         screenState = 18;
         break;

      case 21:
         targetMenu.handleKey( key );
         // 7 and -11 both close this screen and give focus back to itemMenu in state 22.
         if ( key == 7 || key == -11 )
         {
            itemMenu.focus();
            if ( targetMenu != null )
               targetMenu = null;
            screenState = 22;
         }
         repaint();
         break;

      case 22:
         handleBagKey( key );
         break;

      case 23:
      {
         skillMenu.handleKey( key );
         Sprite[] list = enemies;
         if ( key != 7 && key != -11 )
         {
            // Each row of learnedSkills belongs to a party member kind and each column to a
            // skillMenu index; a negative entry marks an empty slot, and selecting it does
            // nothing.
            if ( isActionKey( key ) && learnedSkills[partyMembers[activeUnits[0]].kind][skillMenu.getSelectedIndex()] >= 0 )
            {
               skillMenu.visible = false;
               commandMenu.visible = false;
               currentSkill = learnedSkills[partyMembers[activeUnits[0]].kind][skillMenu.getSelectedIndex()];
               // The MP cost is checked here but only subtracted after the target is confirmed, so
               // backing out of target selection costs nothing.
               if ( actorMp[partyMembers[activeUnits[0]].kind] < skillMpCost( currentSkill, partyMembers[activeUnits[0]].kind ) )
               {
                  showDialog( "\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", 500, false );
                  skillMenu.highlightOn = false;
                  skillMenu.visible = true;
                  commandMenu.visible = true;
                  screenState = 23;
               }
               else
               {
                  busyFlag = true;
                  if ( activeIndex == -1 )
                  {
                     boolean searching = true;
                     int slot = 0;
                     // pick the first target that is not defeated, wrapping around the list
                     while ( searching )
                     {
                        // A currentSkill of 0 or 1 retargets the scan to partyMembers and sets
                        // heroSkillHeals, so the later moveSelection and the highlight clearing also act
                        // on the party.
                        if ( currentSkill <= 1 )
                        {
                           list = partyMembers;
                           heroSkillHeals = true;
                           partyMembers[activeUnits[0]].highlighted = false;
                        }
                        if ( !list[slot].defeated )
                        {
                           heroSkillHitsAll = false;
                           // When getSkillData reports 2 for this currentSkill, every entry in list is
                           // highlighted and moveSelection is skipped below, so the cursor cannot
                           // leave the whole group.
                           if ( getSkillData( currentSkill, 4 ) == 2 )
                              heroSkillHitsAll = true;
                           if ( heroSkillHitsAll )
                           {
                              for ( int i = 0; i < list.length; i++ )
                              {
                                 list[i].highlighted = true;
                              }
                           }
                           else
                           {
                              list[slot].highlighted = true;
                           }
                           activeIndex = slot;
                           searching = false;
                           continue;
                        }
                        slot++;
                        if ( slot > list.length - 1 )
                           slot = 0;
                     }
                     skillMenu.highlightOn = false;
                     skillMenu.focus();
                     flushFrame();
                     busyFlag = false;
                     return;
                  }
               }
            }
         }
         else
         {
            if ( activeIndex != -1 )
            {
               skillMenu.visible = true;
               commandMenu.visible = true;
               clearSelection( heroSkillHeals );
               skillMenu.highlightOn = true;
               skillMenu.focus();
               heroSkillHitsAll = false;
               heroSkillHeals = false;
               screenState = 23;
            }
            else
            {
               messageBox = null;
               commandMenu.visible = true;
               skillMenu = null;
               commandMenu.focus();
               activeFlag = true;
               screenState = 15;
            }
            System.gc();
         }
         if ( heroSkillHeals )
            list = partyMembers;
         if ( !heroSkillHitsAll )
            moveSelection( list, key );
         if ( activeIndex != -1 && isActionKey( key ) )
         {
            // In hardMode, id 19 has limited charges for row 0. With lastSkillIndex[0] at 2 it sits in
            // column 2 and that column is emptied. At 3 it is taken out of whichever of columns 2
            // or 3 holds it, and column 3 shifts left when needed, so columns 2 and 3 stay packed.
            if ( currentSkill == 19 && hardMode )
            {
               if ( lastSkillIndex[0] == 2 )
                  learnedSkills[0][2] = -1;
               else if ( lastSkillIndex[0] == 3 )
               {
                  if ( learnedSkills[0][2] == 19 )
                  {
                     learnedSkills[0][2] = learnedSkills[0][3];
                     learnedSkills[0][3] = -1;
                  }
                  else if ( learnedSkills[0][3] == 19 )
                     learnedSkills[0][3] = -1;
               }
               // This decrement comes after the column check, because that check reads the count
               // as it was before this use.
               lastSkillIndex[0]--;
            }
            tickBuffs( activeUnits[0] );
            busyFlag = true;
            for ( int i = 0; i < list.length; i++ )
            {
               list[i].highlighted = false;
            }
            activeFlag = true;
            screenState = 15;
            burstPending = true;
            setState( 30 );
            loadSkillImages( currentSkill, heroSkillHeals );
            // The kind is read again after loadSkillImages, so activeUnits[0] must still name the
            // same party member here.
            actorMp[partyMembers[activeUnits[0]].kind] -= skillMpCost( currentSkill, partyMembers[activeUnits[0]].kind );
            skillMenu = null;
            commandMenu = null;
            System.gc();
            busyFlag = false;
         }
         break;
      }

      case 33:
         soundMenu.handleKey( key );
         if ( key != 7 && key != -11 )
            break;
         soundMenu = null;
         System.gc();
         // pauseMenu must still exist here, because this state is only left by going back to state
         // 14.
         pauseMenu.focus();
         screenState = 14;
         break;

      case 34:
         saveMenu.handleKey( key );
         switch ( key )
         {
         case -11:
         case 7:
            actionCounter = 0;
            if ( pauseMenu != null )
               pauseMenu.focus();
            // prevScreenState holds the state to return to, so whoever opens this screen must set it
            // first.
            screenState = prevScreenState;
            break;

         default:
            break;
         }
         break;

      case 35:
         loadMenu.handleKey( key );
         switch ( key )
         {
         case -11:
         case 7:
            actionCounter = 0;
            if ( pauseMenu != null )
               pauseMenu.focus();
            screenState = prevScreenState;
            break;

         default:
            break;
         }
         break;

      case 36:
         handleHelpKey( key );
         break;

      case 105:
         if ( key == 6 )
            onResume();
         break;

      case 106:
         choiceMenu.handleKey( key );
         switch ( key )
         {
         case 5:
         case 6:
         case KEY_NUM5:
            // Picking the entry at index rightChoice - 1 stores 1 under "right" and any other
            // entry stores 0. The choiceScript script runs in both cases.
            if ( choiceMenu.getSelectedIndex() == rightChoice - 1 )
            {
               choiceMenu = null;
               screenState = 18;
               setFlag( "right", 1 );
            }
            else
            {
               choiceMenu = null;
               screenState = 18;
               setFlag( "right", 0 );
            }
            readScriptFile( archive, choiceScript );
            break;

         case 7:
            choiceMenu = null;
            screenState = 18;
            break;

         default:
            break;
         }
         break;

      case S_MODE_MENU:
         modeMenu.handleKey( key );
         if ( key == 7 )
         {
            modeMenu = null;
            screenState = 18;
         }
         break;

      case S_MODE_STOP_MENU:
         modeStopMenu.handleKey( key );
         if ( key == 7 )
         {
            modeStopMenu = null;
            screenState = 18;
         }
         break;

      case S_SHOP:
         buySellMenu.handleKey( key );
         if ( key == 7 )
         {
            buySellMenu = null;
            screenState = 18;
         }
         break;

      case 110:
         // While the fade runs, every key is swallowed. A confirm key jumps the fade to its end
         // and sets busyFlag.
         if ( fadeCounter <= fadeLimit )
         {
            if ( key == 6 || key == 5 || key == KEY_NUM5 )
            {
               fadeCounter = fadeLimit;
               busyFlag = true;
            }
            return;
         }
         if ( key == 3 || key == KEY_NUM4 )
         {
            prevSelection = currentSelection;
            // The five title entries wrap around: left from 0 goes to 4 and right from 4 goes to
            // 0.
            if ( --currentSelection < 0 )
               currentSelection = 4;
            introForward = true;
            busyFlag = true;
         }
         else if ( key == 4 || key == KEY_NUM6 )
         {
            prevSelection = currentSelection;
            if ( ++currentSelection > 4 )
               currentSelection = 0;
            introForward = true;
            busyFlag = true;
         }
         switch ( key )
         {
         default:
            break;

         case 5:
         case 6:
         case KEY_NUM5:
            switch ( currentSelection )
            {
            default:
               break;

            case 0:
               enterScene( false, 0 );
               break;

            case 1:
               // Storing the current state lets the option menu come back to this screen.
               prevScreenState = (byte) screenState;
               buildOptionMenu();
               break;

            case 2:
            case 3:
               // Entries 2 and 3 map to helpTexts 0 and 1.
               textLines = wrapText( helpTexts[currentSelection - 2], screenWidth - textMargin );
               textScrollY = 0;
               autoScrollDone = false;
               screenState = 36;
               break;

            case 4:
               Midlet.quit();
               break;
            }
            break;

         case 7:
            screenState = 110;
            break;
         }
         break;

      case 111:
         tradeMenu.handleKey( key );
         if ( key == 7 )
         {
            tradeMenu = null;
            shopItemMenu.focus();
            // Going back steps through the menus in turn: 111 to 112 to 109.
            screenState = 112;
         }
         break;

      case 112:
         shopItemMenu.handleKey( key );
         if ( key == 7 )
         {
            shopItemMenu = null;
            buySellMenu.focus();
            screenState = S_SHOP;
         }
         break;

      case 113:
         backButton.handleKey( key );
         if ( key == 7 )
         {
            backButton = null;
            screenState = 18;
         }
         break;

      case 114:
         btnMap.handleKey( key );
         switch ( key )
         {
         default:
            break;

         case 5:
         case 6:
         case KEY_NUM5:
            // barWidth keeps the chosen index for state 115. Index 1 takes the set-picker path
            // through state 117; the rest go straight to the shop menu.
            barWidth = btnMap.getSelectedIndex();
            if ( barWidth == 1 )
               openEquipMenu();
            else
               openShopMenu();
            break;

         case 7:
            btnMap = null;
            screenState = 18;
            // prevScreenState is copied after screenState is changed, so both become 18.
            prevScreenState = screenState;
            break;
         }
         break;

      case 115:
         btnShop.handleKey( key );
         switch ( key )
         {
         default:
            break;

         case 7:
            btnShop = null;
            btnMap = null;
            screenState = 18;
            prevScreenState = screenState;
            break;

         case 5:
         case 6:
         case KEY_NUM5:
            int btnIndex = btnShop.getSelectedIndex();
            // Dialogs shown from here come back to this state.
            prevScreenState = 115;
            switch ( btnIndex )
            {
            default:
               break;

            case 0:
               if ( barWidth == 0 )
               {
                  // bonusMultiplier only steps up one level per purchase: 0, 1, 2, 3. At 3 the
                  // purchase is refused before sendSms runs.
                  if ( bonusMultiplier >= 3 )
                  {
                     showDialog( "\u8BE5\u9879\u5DF2\u7ECF\u8D2D\u4E70", 1000,
                           false );
                     break;
                  }
                  // Each purchase is granted only when sendSms returns true; on false nothing
                  // changes and the menu stays open.
                  if ( ! SmsSender.sendSms ( checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  if ( bonusMultiplier == 0 )
                     bonusMultiplier = 1;
                  else if ( bonusMultiplier == 1 )
                     bonusMultiplier = 2;
                  else if ( bonusMultiplier == 2 )
                     bonusMultiplier = 3;
                  break;
               }
               if ( barWidth == 1 )
               {
                  if ( barHeight == 0 )
                  {
                     if ( ! SmsSender.sendSms (
                           checkKeyA, checkKeyB,
                           checkKeyC) )
                        break;
                     obtainItem( 3, false );
                     obtainItem( 9, false );
                     obtainItem( 24, false );
                     obtainItem( 39, false );
                     obtainItem( 43, false );
                     break;
                  }
                  if ( barHeight == 1 )
                  {
                     if ( ! SmsSender.sendSms (
                           checkKeyA, checkKeyB,
                           checkKeyC) )
                        break;
                     obtainItem( 4, false );
                     obtainItem( 14, false );
                     obtainItem( 29, false );
                     obtainItem( 37, false );
                     obtainItem( 42, false );
                     break;
                  }
                  if ( barHeight != 2 )
                     break;
                  if ( ! SmsSender.sendSms ( checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  obtainItem( 2, false );
                  obtainItem( 19, false );
                  obtainItem( 34, false );
                  obtainItem( 38, false );
                  obtainItem( 41, false );
                  break;
               }
               if ( barWidth == 2 )
               {
                  // The purchase is refused if any of items 60 to 64 already has a count of 20 or
                  // more.
                  if ( itemCounts[60] > 19
                        || itemCounts[61] > 19 || itemCounts[62] > 19
                        || itemCounts[63] > 19 || itemCounts[64] > 19 )
                  {
                     showDialog( "\u7269\u54C1\u5DF2\u6EE1", 1000, false );
                     break;
                  }
                  if ( ! SmsSender.sendSms ( checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  obtainItem( 60, false );
                  obtainItem( 61, false );
                  obtainItem( 62, false );
                  obtainItem( 63, false );
                  obtainItem( 64, false );
                  break;
               }
               if ( barWidth == 3 )
               {
                  if ( ! SmsSender.sendSms (
                        checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  addMoney( 50000, false );
                  break;
               }
               if ( barWidth == 4 )
               {
                  int skillIdx = 0;
                  // This uses row 0 and id 19, the same pair the hardMode charge logic in state 23
                  // counts down.
                  if ( isCompatible( (byte) skillIdx, (byte) 19 ) )
                  {
                     showDialog( "\u8BE5\u9879\u5DF2\u7ECF\u8D2D\u4E70", 1000,
                           false );
                     break;
                  }
                  if ( ! SmsSender.sendSms ( checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  learnSkill( (byte) skillIdx, (byte) 19, false );
                  break;
               }
               if ( barWidth == 5 )
               {
                  if ( hasItem5 )
                  {
                     showDialog( "\u8BE5\u9879\u5DF2\u7ECF\u8D2D\u4E70", 1000,
                           false );
                     break;
                  }
                  if ( ! SmsSender.sendSms ( checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  hasItem5 = true;
                  break;
               }
               if ( barWidth == 6 )
               {
                  if ( ! SmsSender.sendSms (
                        checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  obtainItem( 0, false );
                  obtainItem( 0, false );
                  obtainItem( 0, false );
                  obtainItem( 5, false );
                  obtainItem( 10, false );
                  obtainItem( 15, false );
                  obtainItem( 20, false );
                  obtainItem( 25, false );
                  obtainItem( 30, false );
                  obtainItem( 40, false );
                  obtainItem( 40, false );
                  obtainItem( 40, false );
                  break;
               }
               if ( barWidth == 7 )
               {
                  if ( hasItem7 )
                  {
                     showDialog( "\u8BE5\u9879\u5DF2\u7ECF\u8D2D\u4E70", 1000,
                           false );
                     break;
                  }
                  if ( ! SmsSender.sendSms ( checkKeyA, checkKeyB,
                        checkKeyC) )
                     break;
                  hasItem7 = true;
               }
               break;

            case 1:
               if ( barWidth == 0 )
               {
                  if ( bonusMultiplier == 0 )
                  {
                     showDialog( expBoostTexts[0], 0, false );
                     break;
                  }
                  if ( bonusMultiplier == 1 )
                  {
                     showDialog( expBoostTexts[1], 0, false );
                     break;
                  }
                  if ( bonusMultiplier == 2 )
                     showDialog( expBoostTexts[2], 0, false );
                  break;
               }
               if ( barWidth == 1 )
               {
                  if ( barHeight == 0 )
                  {
                     showDialog( setDescriptions[0], 0, false );
                     break;
                  }
                  if ( barHeight == 1 )
                  {
                     showDialog( setDescriptions[1], 0, false );
                     break;
                  }
                  if ( barHeight == 2 )
                     showDialog( setDescriptions[2], 0, false );
                  break;
               }
               if ( barWidth == 2 )
               {
                  showDialog( "\u4E16\u95F4\u7F55\u89C1\u7684\u65E0\u4EF7\u4E4B\u5B9D\uFF0C\u98DF\u7528\u540E\u53EF\u6C38\u4E45\u63D0\u5347\u89D2\u8272\u5404\u9879\u5C5E\u6027\uFF01",
                        0, false );
                  break;
               }
               if ( barWidth == 3 )
               {
                  showDialog( "\u4E00\u6587\u94B1\u96BE\u5012\u82F1\u96C4\u6C49.\u7ACB\u5373\u6FC0\u6D3B\u5151\u6362\u5F53\u65F6\u8D27\u5E015\u4E07\u6587\u94DC\u94B1\uFF01",
                        0, false );
                  break;
               }
               if ( barWidth == 4 )
               {
                  showDialog( "\u79D2\u6740\u4E00\u5207\u7684\u7EC8\u6781\u7EDD\u6280\u4ED9\u97F3\u7834\uFF0C\u52A9\u60A8\u95EF\u8FC7\u4EFB\u4F55\u96BE\u5173\uFF01\u4F7F\u7528\u540E\u5373\u4F1A\u88AB\u9057\u5FD8\uFF01",
                        0, false );
                  break;
               }
               if ( barWidth == 5 )
               {
                  showDialog( "\u5185\u529F\u53D8\u5F97\u96C4\u539A\uFF0C\u4F7F\u7528\u5947\u95E8\u9041\u7532\u3001\u5BFB\u8E2A\u89C5\u5F71\u65F6\u4E0D\u8017\u7075\u529B\uFF01",
                        0, false );
                  break;
               }
               if ( barWidth == 6 )
               {
                  showDialog( "\u53EF\u4F7F\u5168\u961F\u83B7\u5F97\u4E00\u5957\u65B0\u624B\u88C5\u5907\uFF01",
                        0, false );
                  break;
               }
               if ( barWidth == 7 )
                  showDialog( "\u4F7F\u5168\u961F\u9003\u8131\u6218\u6597\u7684\u6210\u529F\u7387\u5927\u5927\u63D0\u9AD8\uFF01",
                        0, false );
               break;

            case 2:
               // When barWidth is 1, backing out returns to the set picker in state 117. Every
               // other case returns to state 114.
               if ( barWidth == 1 )
               {
                  btnShop = null;
                  screenState = 117;
                  btnConfirm.focus();
                  break;
               }
               btnShop = null;
               screenState = 114;
               btnMap.focus();
               break;
            }
            break;
         }
         break;

      case 116:
         btnInfo.handleKey( key );
         switch ( key )
         {
         case 5:
         case 6:
         case KEY_NUM5:
            switch ( btnInfo.getSelectedIndex() )
            {
            case 0:  // restore hp/mp
               // The menu closes and the state changes before sendSms runs, so the outcome does
               // not affect where the screen goes.
               btnInfo = null;
               screenState = 18;
               if ( SmsSender.sendSms ( checkKeyA, checkKeyB, checkKeyC) )
               {
                  // Only when sendSms returns true, HP and MP are refilled for every actor in
                  // actorList, using each sprite's kind as the index.
                  for ( int i = 0; i < actorList.size(); i++ )
                  {
                     Sprite sprite = ( Sprite ) actorList.get( i );
                     int s = sprite.kind;
                     hpValues[s] = maxHpValues[s];
                     actorMp[s] = actorMaxMp[s];
                  }
               }
               break;

            case 1:
               btnInfo = null;
               screenState = 18;
               readScriptFile( imageLoader, "/end.s" );
               break;

            default:
               break;
            }
            break;

         default:
            break;
         }
         break;

      case 117:
         btnConfirm.handleKey( key );
         switch ( key )
         {
         case 5:
         case 6:
         case KEY_NUM5:
            barHeight = btnConfirm.getSelectedIndex();
            // Entry 3 goes back to state 114. Entries 0 to 2 set barHeight, which picks the set
            // granted in state 115.
            if ( barHeight == 3 )
            {
               btnConfirm = null;
               screenState = 114;
               btnMap.focus();
               break;
            }
            openShopMenu();
            break;

         case 7:
            // Leaving clears all three shop menus, so a later visit must build them again.
            btnShop = null;
            btnConfirm = null;
            btnMap = null;
            screenState = 18;
            prevScreenState = screenState;
            break;

         default:
            break;
         }
         break;

      default:
         break;
      }
   }

   public static final int _equipTable[][][] = {
      {{1, 1}, {1, 0}, {0, 2}, {11, 0}, {6, 16}},
      {{7, 1}, {7, 0}, {10, 2}, {11, 4}, {8, 11}},
      {{5, 5}, {5, 4}, {1, 8}, {9, 3}, {6, 14}}
   };

   public static int otherColor = -2013265920;

   public static String slotLabels[] = {
      "\u5B58\u6863\u4E00\uFF1A","\u5B58\u6863\u4E8C\uFF1A","\u5B58\u6863\u4E09\uFF1A"
   };






   public int skillMpCost(int skillId, int actor){
      if(this.getSkillData(skillId, 6) == 0)
         return this.getSkillData(skillId, 2);
      // Integer division: base 20, column 7 = 4, roleLevel 3 gives 20 + 12/2 = 26.
      return this.getSkillData(skillId, 2) + (this.getSkillData(skillId, 7) * this.roleLevel[actor] / 2);
   }


   public int skillPower(int skillId, int actor){
      if(skillId == 19 && hardMode)
         return 99999;
      // A column-3 value above 10000 is a percentage of actorAttack: 10050 gives actorAttack[actor] * 50 /
      // 100.
      if(this.getSkillData(skillId, 3) > 10000)
         return (this.actorAttack[actor] * (this.getSkillData(skillId, 3) - 10000)) / 100;
      if(this.getSkillData(skillId, 6) == 0)
         return this.getSkillData(skillId, 3);
      // Column 3 grows by column 6 percent per level above 1, then column 7 is added per level
      // above 1. Base 100, rate 10, step 5, roleLevel 3: 110, then 121, plus 10 gives 131.
      long power = (this.getSkillData(skillId, 3) * (100 + this.getSkillData(skillId, 6))) / 100;
      for(int i = 0; i < (this.roleLevel[actor] - 2); i++)
         power = (power * (100 + this.getSkillData(skillId, 6))) / 100;
      // At roleLevel 1 the growth is undone, so the result is the plain base.
      if(this.roleLevel[actor] - 1 == 0)
         power = this.getSkillData(skillId, 3);
      return (int)(power + (this.getSkillData(skillId, 7) * (this.roleLevel[actor] - 1)));
   }


   // Picks an item id at random, weighted by column 12 of its table row.
   public int pickWeightedItem(){
      int itemId = 0;
      int count = 0;
      int total = 0;
      for(int i = 0; i <= 68; i++){
         if(this.getArmData(i, 12) != 0)
            count++;
      }
      // Each row holds an item id and its half-open range [start, end) in the running weight
      // total; weights 3 and 5 give [0,3) and [3,8).
      int table[][] = new int[count][3];
      int idx = 0;
      for(int i = 0; i <= 68; i++){
         if(this.getArmData(i, 12) != 0){
            table[idx][0] = i;
            table[idx][1] = total;
            table[idx][2] = (total + this.getArmData(i, 12));
            idx++;
            total += this.getArmData(i, 12);
         }
      }
      // With no weighted items total is 0, roll is 0 and the method returns 0.
      int roll = total == 0 ? 0 : Math.abs(random.nextInt()) % total;
      for(int i = 0; i < idx; i++){
         if(roll >= table[i][1] && roll < table[i][2]){
            itemId = table[i][0];
            break;
         }
      }
      return itemId;
   }


   public void applyNextScene(){
      // Focus goes to the first menu that exists, in this order.
      if(this.skillMenu != null){
         this.skillMenu.focus();
         this.skillMenu.highlightOn = true;
      } else if(this.targetMenu != null){
         this.targetMenu.focus();
      } else if(this.itemMenu != null){
         this.itemMenu.focus();
      }
      this.messageBox = null;
      this.dialogTicks = 0;
      this.setGameMode(3);
      Runtime.getRuntime().gc();
      if(prevScreenState == 115){
         screenState = 115;
         this.btnShop.focus();
      } else if(prevScreenState == 111){
         screenState = 111;
         this.tradeMenu.focus();
      } else if(prevScreenState == 112){
         // A nonzero tradeMode drops shopItemMenu and reopens the shop (S_SHOP).
         if(this.tradeMode == 0){
            screenState = 112;
            this.shopItemMenu.focus();
         } else {
            this.shopItemMenu = null;
            screenState = S_SHOP;
            this.openShop();
         }
      } else if(prevScreenState == 34){
         this.saveMenu = null;
         this.pauseMenu = null;
         screenState = 18;
      } else {
         screenState = prevScreenState;
      }
   }


   // Reads only the summary shown for a save slot; all other saved fields are skipped.
   private void loadSlot(int slot){
      // Creates the store if absent, so an empty slot shows the no-save label.
      try{
         RecordStore store = RecordStore.openRecordStore("WXJS" + slot, true);
         if(store.getNumRecords() <= 0){
            this.archiveTexts[slot] = slotLabels[slot] + "  " + "\u6CA1\u6709\u5B58\u6863";
            store.closeRecordStore();
         } else {
            // Every skip below must match the written layout exactly, field for field; lengths
            // come from counts in the stream and from itemCounts.length and elementType, which
            // must equal their values at save time.
            byte data[] = store.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteArray);
            short varCount = dataIn.readShort();
            for(int k = 0; k < varCount; k++)
               dataIn.readInt();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readByte();
            byte flagCount = dataIn.readByte();
            for(int k = 0; k < flagCount; k++){
               dataIn.readInt();
            }
            byte nameBytes[] = new byte[dataIn.readByte()];
            dataIn.read(nameBytes);
            byte scriptNameBytes[] = new byte[dataIn.readByte()];
            dataIn.read(scriptNameBytes);
            dataIn.readInt();
            for(int k = 0; k < this.itemCounts.length; k++){
               dataIn.readInt();
            }
            for(int role = 0; role < 3; role++){
               for(int n = 0; n < 5; n++)
                  dataIn.readByte();
               for(int n = 0; n < 20; n++)
                  dataIn.readByte();
               for(int n = 0; n < this.elementType; n++)
                  dataIn.readByte();
               // partyLineup, slotExp and slotLevels are shared across slots, so they hold the
               // last slot read.
               this.partyLineup[role] = dataIn.readByte();
               dataIn.readByte();
               dataIn.readByte();
               this.slotExp[role] = dataIn.readLong();
               dataIn.readLong();
               dataIn.readLong();
               this.slotLevels[role] = dataIn.readByte();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               dataIn.readInt();
               for(int n = 0; n < 16; n++)
                  dataIn.readShort();
            }
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readInt();
            for(int k = 0; k < availableFlags.length; k++){
               dataIn.readBoolean();
            }
            this.slotPlaceName = dataIn.readUTF();
            // Any exception is swallowed; a failure before this line leaves archiveTexts[slot]
            // unchanged.
            this.archiveTexts[slot] = slotLabels[slot] + "  " + this.slotPlaceName;
            this.slotPlayMinutes = dataIn.readInt();
            dataIn.readByte();
            dataIn.readByte();
            dataIn.readBoolean();
            dataIn.readBoolean();
            dataIn.close();
            store.closeRecordStore();
            byteArray.close();
            dataIn.close();
            byteArray = null;
            dataIn = null;
            store = null;
            data = null;
            System.gc();
         }
      } catch(Exception ex){
      }
   }


   public void keyReleased(int key){
      // These flags last only while a key is held; every release clears them.
      this.rightHeld = false;
      this.leftHeld = false;
      this.downHeld = false;
      this.upHeld = false;
      this.hasSeenEnding = false;
      if(screenState == 18)
         walkKeyHeld = false;
   }


   public void flushBuffer(){
      this.effects.reset();
   }


   private void finishEquipChange(){
      this.resetBattle();
      if(this.findActorById(this.touchedActorId).visible){
         // With matching facing the actor is turned; otherwise it is set to the player's facing.
         if(this.findActorById(this.touchedActorId).facing == this.player.facing)
            this.findActorById(this.touchedActorId).turn(this.player.facing);
         else
            this.findActorById(this.touchedActorId).setFacing(this.player.facing);
      }
      gameMode = 5;
      screenState = 18;
   }


   public Sprite getMember(int index){
      return (Sprite)actorList.get(index);
   }


   private void applySlotAssignment(int memberIndex){
      byte kind = this.getMember(memberIndex).kind;
      for(int k = 0; k < 5; k++){
         // Out-of-range indices, including both "none" values, are shown and stored as -1.
         if(equippedItems[kind][k] >= 0 && equippedItems[kind][k] < this.itemCounts.length)
            this.armMenu.itemIds[k] = this.levelData[k] = equippedItems[kind][k];
         else
            this.armMenu.itemIds[k] = this.levelData[k] = -1;
      }
   }


   public void openQuitMenu(){
      String optionNames[] = new String[this.deathMenuLabels.length];
      for(int k = 0; k < this.deathMenuLabels.length; k++)
         optionNames[k] = this.deathMenuLabels[k];
      this.btnInfo = new MenuView(null, optionNames, 0, 40, 2, 1, 100);
      this.btnInfo.centerHorizontally();
      screenState = 116;
   }


   public void openSkillMenu(){
      String optionNames[] = new String[this.specialItemNames.length];
      for(int k = 0; k < this.specialItemNames.length; k++)
         optionNames[k] = this.specialItemNames[k];
      this.btnMap = new MenuView(null, optionNames, 0, 40, 5, 1, 100);
      this.btnMap.centerHorizontally();
      screenState = 114;
   }


   /**
    * Screen 115 is the one applyNextScene returns to by focusing btnShop.
    */
   public void openShopMenu(){
      String optionNames[] = new String[this.shopMenuLabels.length];
      for(int k = 0; k < this.shopMenuLabels.length; k++)
         optionNames[k] = this.shopMenuLabels[k];
      this.btnShop = new MenuView(null, optionNames, 0, 40, 3, 1, 50);
      this.btnShop.centerHorizontally();
      screenState = 115;
   }


   public void openEquipMenu(){
      String optionNames[] = new String[this.equipMenuLabels2.length];
      for(int k = 0; k < this.equipMenuLabels2.length; k++)
         optionNames[k] = this.equipMenuLabels2[k];
      this.btnConfirm = new MenuView(null, optionNames, 0, 40, 4, 1, 120);
      this.btnConfirm.centerHorizontally();
      screenState = 117;
   }


   public boolean isCompatible(byte flg, byte link){
      byte kind = flg;
      byte class_i = this.lastSkillIndex[kind];
      for(int i = 0; i <= class_i; i++){
         if(this.learnedSkills[kind][i] == link)
            return true;
      }
      return false;
   }


   // Scans items from start towards end for one of the given type that fits the role and is not yet fully assigned.
   private boolean findFreeSlot(int type, int role, int start, int end, int step){
      // Clamping keeps indices within -1..itemCounts.length; start above end scans downwards.
      if(start < -1)
         start = -1;
      if(end > this.itemCounts.length)
         end = this.itemCounts.length;
      int scanDir = 1;
      if(start > end)
         scanDir = -1;
      if(scanDir > 0){
         for(int item = start; item < end; item = item + step){
            if(this.itemCounts[item] > 0 && this.getArmData(item, this.categoryKey) == type){
               // An endRank value of 9 fits any role.
               if(this.getArmData(item, this.endRank) == role || this.getArmData(item, this.endRank) == 9){
                  int assigned = 0;
                  for(int k = 0; k < 3; k++){
                     if(equippedItems[k][type] == item)
                        assigned++;
                  }
                  // An item is free while fewer roles hold it for this type than its count.
                  if(assigned < this.itemCounts[item]){
                     equippedItems[role][type] = (byte)item;
                     return true;
                  }
               }
            }
         }
      } else if(scanDir < 0){
         for(int item = start; item > end; item = item - step){
            if(this.itemCounts[item] > 0 && this.getArmData(item, this.categoryKey) == type){
               if(this.getArmData(item, this.endRank) == role || this.getArmData(item, this.endRank) == 9){
                  int assigned = 0;
                  for(int k = 0; k < 3; k++){
                     if(equippedItems[k][type] == item)
                        assigned++;
                  }
                  if(assigned < this.itemCounts[item]){
                     equippedItems[role][type] = (byte)item;
                     return true;
                  }
               }
            }
         }
      }
      return false;
   }


   private void moveEquipSlot(int dir){
      int type = this.armMenu.getSelectedIndex();
      byte kind = this.getMember(this.currentRoleIndex).kind;
      byte old = equippedItems[kind][type];
      // The old item's effect is removed before searching and the new one applied afterwards, so
      // stats change only by the difference.
      this.applyEffect(kind, old, type, -1);
      if(dir > 0){
         // Wraps: stepping forward from "none" starts at index 0, stepping back from "none" starts
         // at the last item.
         if(equippedItems[kind][type] == this.itemCounts.length)
            equippedItems[kind][type] = -1;
         this.findFreeSlot(type, kind, (equippedItems[kind][type] + 1), this.itemCounts.length, 1);
      } else {
         if(equippedItems[kind][type] == -1)
            equippedItems[kind][type] = (byte)this.itemCounts.length;
         this.findFreeSlot(type, kind, (equippedItems[kind][type] - 1), -1, 1);
      }
      // An unchanged index means no free item was found; the slot becomes "none", using the
      // sentinel matching the direction so the next press wraps.
      if(old == equippedItems[kind][type]){
         if(dir > 0)
            equippedItems[kind][type] = -1;
         else
            equippedItems[kind][type] = (byte)this.itemCounts.length;
      }
      this.applyEffect(kind, equippedItems[kind][type], type, 1);
   }


   public MenuView buildItemMenu(){
      byte itemIds[] = collectFreeIndices();
      MenuView menu = new MenuView(this.armImage, itemIds, 8, 9, 13 + this.offsetX, 37 + this.offsetY, 3, 8);
      menu.cellWidth = 19;
      menu.cellHeight = 19;
      // The menu reads the same itemCounts array, so count changes show without rebuilding.
      menu.counts = this.itemCounts;
      menu.showFrame = false;
      return menu;
   }

    public static int menuX;

    public static int menuY;

    public int waitTicks;

    public int shopSelection;

    public boolean returnToOverlay;

    public String[] memberNames;

    /**
     * Crit chance per hero kind, read as a percentage threshold; never filled.
     */
    public static int[] critRates = new int[3];

    public static int[] defaultParty = new int[3];

    public MenuView noticeMenu;

    public MenuView returnMenu;


    /**
     * Menus are matched by reference, so a menu field set to null before this call matches
     * nothing. Tag 0 carries a selection. Tag 1 only refreshes the detail popup for the quest and
     * bag menus.
     */
    public void onMenuAction(Object menu, int eventTag, int index) {
        switch (eventTag) {
            case 0:
                if (menu == noticeMenu) {
                    break;
                }
                if (menu == modeMenu) {
                    enterMode(index);
                    break;
                }
                if (menu == modeStopMenu) {
                    exitMode(index);
                    break;
                }
                if (menu == buySellMenu) {
                    // 0 = buy, 1 = sell
                    switch (index) {
                        case 0:
                            tradeMode = 0;
                            openShop();
                            break;
                        case 1:
                            tradeMode = 1;
                            openShop();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (menu == shopItemMenu) {
                    shopSelection = shopItemMenu.getSelectedIndex();
                    showTradeMenu();
                    break;
                }
                if (menu == tradeMenu) {
                    switch (index) {
                        case 0:
                            // The confirm menu is dropped and the page set back to the item list
                            // before branching, so every outcome below starts from page 112.
                            tradeMenu = null;
                            screenState = 112;
                            if (tradeMode == 0) {
                                // Spending down to exactly zero is allowed. With money 100 and
                                // price 100 the purchase goes through and leaves 0.
                                if (money - itemPrices[shopSelection] < 0) {
                                    showDialog("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 0, false);
                                    break;
                                }
                                int itemType = getArmData(shopItemIds[shopSelection], 2);
                                // Purchase limits: in shop kind 0, type 9 items stop at 3 held and
                                // other types at 1 held. In shop kind 1, any item stops at 20
                                // held. A count of 2 on a type 9 item still allows one more.
                                if (shopMode == 0 && (itemType == 9 && itemCounts[shopItemIds[shopSelection]] > 2
                                        || itemType != 9 && itemCounts[shopItemIds[shopSelection]] > 0)
                                        || shopMode == 1 && itemCounts[shopItemIds[shopSelection]] > 19) {
                                    showDialog("\u6570\u91cf\u5df2\u6ee1\uff01", 0, false);
                                    break;
                                }
                                money -= itemPrices[shopSelection];
                                obtainItem(shopItemIds[shopSelection], false);
                                showDialog("\u8d2d\u4e70\u6210\u529f\uff01", 0, false);
                                break;
                            }
                            // Selling credits the same listed price used for buying and takes one
                            // from the held count.
                            money += itemPrices[shopSelection];
                            itemCounts[shopItemIds[shopSelection]]--;
                            showDialog("\u5356\u51fa\u6210\u529f\uff01", 0, false);
                            break;
                        case 1:
                            showDialog(armDescs[shopItemIds[shopSelection]], 0, false);
                            break;
                        case 2:
                            tradeMenu = null;
                            shopItemMenu.focus();
                            screenState = 112;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Index 0 dismisses the box and restores the page shown before it. returnToOverlay
                // takes precedence over the page checks. The skill list and the battle menu only
                // regain focus while no battle target is chosen (activeIndex < 0).
                if (menu == messageBox) {
                    if (index == 0) {
                        screenState = prevScreenState;
                        hasPopup = true;
                        messageBox = null;
                        System.gc();
                        if (returnToOverlay) {
                            if (returnMenu != null) {
                                returnMenu.focus();
                            }
                            break;
                        }
                        if (screenState == 23 && activeIndex < 0) {
                            skillMenu.focus();
                            break;
                        }
                        if (screenState == 21) {
                            targetMenu.focus();
                            break;
                        }
                        if (screenState == 22) {
                            itemMenu.focus();
                            break;
                        }
                        if (screenState == 15 && commandMenu != null && activeIndex < 0) {
                            commandMenu.focus();
                        }
                    }
                    break;
                }
                if (menu == loadMenu) {
                    // Choosing a slot with no saved game does nothing and leaves the load menu
                    // open.
                    if (hasSave(index)) {
                        releaseImages();
                        enterScene(true, index);
                        actionCounter = 0;
                    }
                    break;
                }
                if (menu == saveMenu) {
                    // record the party line-up before writing the slot
                    if (actorList.size() == 1) {
                        partyLineup[0] = 0;
                        partyLineup[2] = -1;
                        partyLineup[1] = -1;
                    } else if (actorList.size() == 2) {
                        partyLineup[0] = 0;
                        partyLineup[2] = -1;
                        for (int i = 0; i < 2; i++) {
                            Sprite member = (Sprite) actors.get(i);
                            if (member.grounded) {
                                partyLineup[1] = member.kind;
                            }
                        }
                    } else if (actorList.size() == 3) {
                        for (int i = 0; i < 3; i++) {
                            partyLineup[i] = defaultParty[i];
                        }
                    }
                    saveGame(index);
                    releaseImages();
                    actionCounter = 0;
                    break;
                }
                if (menu == pauseMenu) {
                    switch (index) {
                        case 0:
                            pauseMenu = null;
                            releaseImages();
                            screenState = 18;
                            break;
                        case 1:
                            openSaveMenu();
                            break;
                        case 2:
                            // prevScreenState is set before the load menu opens, so leaving it goes
                            // back to the pause page.
                            prevScreenState = 14;
                            buildOptionMenu();
                            break;
                        case 3:
                            showSoundMenu();
                            break;
                        case 4:
                            // The page is cleared before the scene switch, so no screen handler
                            // runs against the old page while the scene loads.
                            screenState = -1;
                            System.gc();
                            resetState(0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (menu == soundMenu) {
                    switch (index) {
                        case 0:
                            // Each press toggles sound and stores the settings at once.
                            if (flagBytes[0] == 1) {
                                setSound(false);
                            } else {
                                setSound(true);
                            }
                            updateSoundLabel();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (menu == commandMenu) {
                    switch (index) {
                        case 0:
                            {
                                // The battle menu is hidden before the target is picked.
                                commandMenu.visible = false;
                                critHit = false;
                                // The remainder keeps the sign of nextInt, so abs is needed to get
                                // 0..99. A crit (critHit) needs roll <= rate, so a rate of 30 gives
                                // 31 chances in 100. The rate is looked up by the kind of the
                                // front unit, which must be 0..2 to fit critRates.
                                int roll = Math.abs(random.nextInt() % 100);
                                if (roll >= 0 && roll <= critRates[partyMembers[activeUnits[0]].kind]) {
                                    critHit = true;
                                }
                                selectFreeSlot();
                                break;
                            }
                        case 1:
                            showSkillList(activeUnits[0], 1);
                            break;
                        case 2:
                            activeSlot = activeUnits[0];
                            tickBuffs(activeSlot);
                            dequeueActiveUnit();
                            clearBattleMenus();
                            hasPopup = true;
                            break;
                        case 3:
                            menuTab = 1;
                            if (hasMemberOfKind(0)) {
                                showItemList();
                                showPopup(itemNames[bagItemIds[itemMenu.getSelectedIndex()]] + "\u00d7"
                                        + itemCounts[bagItemIds[itemMenu.getSelectedIndex()]] + "\n"
                                        + armDescs[bagItemIds[itemMenu.getSelectedIndex()]], 0);
                            } else {
                                showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            }
                            // The bag page is entered even when it is empty, and the popup then
                            // shows the empty-bag text.
                            screenState = 22;
                            break;
                        case 4:
                            {
                                // retreat: fails by chance, or always when retreat is not allowed
                                int roll = Math.abs(random.nextInt() % 100);
                                // && binds tighter than ||, so retreat fails when the 0..99 roll
                                // is under the threshold, or always in a scripted battle (!randomBattle).
                                // Thresholds are 10 with hasItem7, 90 in hard mode and 70
                                // otherwise, so escape succeeds 90%, 10% or 30% of the time.
                                if (roll >= 0 && roll < (hasItem7 ? 10 : hardMode ? 90 : 70) || !randomBattle) {
                                    hasPopup = true;
                                    showDialog("\u64a4\u9000\u5931\u8d25\uff01", 500, false);
                                    tickBuffs(activeUnits[0]);
                                    dequeueActiveUnit();
                                    clearBattleMenus();
                                    setState(3);
                                    screenState = 15;
                                    break;
                                }
                                flushBuffer();
                                reviveHeroes();
                                resetBattle();
                                System.gc();
                                screenState = 18;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
                if (menu == itemMenu) {
                    // A bag slot of -1 marks an empty entry, and a held count of 0 is also
                    // skipped.
                    if (bagItemIds[itemMenu.getSelectedIndex()] >= 0 && itemCounts[bagItemIds[itemMenu.getSelectedIndex()]] > 0) {
                        // Property 1 values above 17 act without a target. Value 18 is refused
                        // while battleContext is -1, and 19 while battleContext is 0. Other values
                        // above 17 are simply consumed.
                        if (getArmData(bagItemIds[itemMenu.getSelectedIndex()], 1) > 17) {
                            // items that act on the whole party, no target needed
                            canUse = true;
                            byte item = bagItemIds[itemMenu.getSelectedIndex()];
                            if (getArmData(item, 1) == 18) {
                                if (battleContext == -1) {
                                    canUse = false;
                                    showDialog("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
                                } else {
                                    encountersAllowed = false;
                                }
                            } else if (getArmData(item, 1) == 19) {
                                if (battleContext == 0) {
                                    canUse = false;
                                    showDialog("\u65e0\u6cd5\u4f7f\u7528\u8be5\u7269\u54c1\uff01", 1000, false);
                                } else {
                                    showEnemyHp = true;
                                }
                            }
                            if (canUse) {
                                // The count is decremented first. On reaching zero the slot
                                // becomes -1 in both bagItemIds and the menu's itemIds, so the empty
                                // slot can no longer pass the check above.
                                if (--itemCounts[item] <= 0) {
                                    itemCounts[item] = 0;
                                    bagItemIds[itemMenu.getSelectedIndex()] = -1;
                                    itemMenu.counts = itemCounts;
                                    itemMenu.itemIds[itemMenu.getSelectedIndex()] = -1;
                                    currentMenu = null;
                                    showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                                } else {
                                    showPopup(itemNames[bagItemIds[itemMenu.getSelectedIndex()]] + "\u00d7"
                                            + itemCounts[bagItemIds[itemMenu.getSelectedIndex()]] + "\n"
                                            + armDescs[bagItemIds[itemMenu.getSelectedIndex()]], 0);
                                }
                                if (targetMenu != null) {
                                    targetMenu = null;
                                    System.gc();
                                }
                                itemMenu.focus();
                                screenState = 22;
                            }
                            break;
                        }
                        // item needs a target: list the party members
                        memberNames = new String[actorList.size()];
                        for (int i = 0; i < actorList.size(); i++) {
                            Sprite member = (Sprite) actorList.get(i);
                            memberNames[i] = member.nameKey;
                        }
                        targetMenu = new MenuView(null, memberNames, 0, 0, actorList.size(), 1, 63);
                        targetMenu.cellHeight = 20;
                        targetMenu.cellWidth = 63;
                        targetMenu.posX = menuX + 30;
                        targetMenu.posY = menuY + 50;
                        targetMenu.centerVertically();
                        targetMenu.centerHorizontally();
                        targetMenu.layout();
                        targetMenu.focus();
                        screenState = 21;
                    }
                    break;
                }
                if (menu == targetMenu) {
                    // The item comes from the bag's current selection, so the bag menu must still
                    // exist and keep the selection it had when the target list opened.
                    byte item = bagItemIds[itemMenu.getSelectedIndex()];
                    int target = targetMenu.getSelectedIndex();
                    canUse = true;
                    // Property 1 selects the effect: 5 restores HP, 6 restores MP, 7 restores
                    // both, 8..10 cure with subtype 1..3, 11..15 boost with subtype 1..5, and
                    // 16..17 revive with subtype 1..2. An item outside 5..19 consumes nothing.
                    if (item >= 0 && getArmData(item, 1) >= 5 && getArmData(item, 1) <= 19) {
                        if (getArmData(item, 1) == 5) {
                            restoreHp(target, item);
                        } else if (getArmData(item, 1) == 6) {
                            restoreMp(target, item);
                        } else if (getArmData(item, 1) == 7) {
                            restoreHp(target, item);
                            restoreMp(target, item);
                        } else if (getArmData(item, 1) >= 8 && getArmData(item, 1) <= 10) {
                            applyTimedBuff(target, item, getArmData(item, 1) - 7);
                        } else if (getArmData(item, 1) >= 11 && getArmData(item, 1) <= 15) {
                            applyPermanentBoost(target, item, getArmData(item, 1) - 10);
                        } else if (getArmData(item, 1) == 16 || getArmData(item, 1) == 17) {
                            reviveMember(target, getArmData(item, 1) - 15);
                        }
                        // canUse is read again after the effect calls, so the count only drops
                        // if it is still true at this point.
                        if (canUse) {
                            if (--itemCounts[item] <= 0) {
                                itemCounts[item] = 0;
                                bagItemIds[itemMenu.getSelectedIndex()] = -1;
                                itemMenu.counts = itemCounts;
                                itemMenu.itemIds[itemMenu.getSelectedIndex()] = -1;
                                currentMenu = null;
                                showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                            } else {
                                showPopup(itemNames[bagItemIds[itemMenu.getSelectedIndex()]] + "\u00d7"
                                        + itemCounts[bagItemIds[itemMenu.getSelectedIndex()]] + "\n"
                                        + armDescs[bagItemIds[itemMenu.getSelectedIndex()]], 0);
                            }
                        }
                    }
                    if (canUse) {
                        // With battleContext -1 a used item hands control back to the battle menu
                        // for the front unit. Otherwise the bag regains focus.
                        if (battleContext == -1) {
                            tickBuffs(activeUnits[0]);
                            dequeueActiveUnit();
                            clearBattleMenus();
                            hasPopup = true;
                            screenState = 15;
                            break;
                        }
                        if (targetMenu != null) {
                            targetMenu = null;
                            System.gc();
                        }
                        itemMenu.focus();
                        screenState = 22;
                    }
                }
                break;
            case 1:
                if (menu == questMenu) {
                    switch (index) {
                        case 0:
                            // Entry 0 is the main story step. Other entries hold quest ids offset
                            // by 100, so flag 103 reads questDetails[3]. Flag 102 also appends
                            // killCount (the kill count).
                            showPopup(questSteps[flags[0]], 1);
                            break;
                        default:
                            if (flags[index] == 102) {
                                showPopup(questDetails[flags[index] - 100] + killCount + "\u7ec4", 1);
                                break;
                            }
                            showPopup(questDetails[flags[index] - 100], 1);
                            break;
                    }
                    break;
                }
                if (menu == itemMenu) {
                    if (bagItemIds[itemMenu.getSelectedIndex()] > 0) {
                        if (bagItemIds[itemMenu.getSelectedIndex()] >= 0) {
                            showPopup(itemNames[bagItemIds[itemMenu.getSelectedIndex()]] + "\u00d7"
                                    + itemCounts[bagItemIds[itemMenu.getSelectedIndex()]] + "\n"
                                    + armDescs[bagItemIds[itemMenu.getSelectedIndex()]], 0);
                        }
                        break;
                    }
                    currentMenu = null;
                    showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
                }
                break;
            default:
                break;
        }
    }


    public void handleSkillKey(int keyCode) {
        switchMenuTab(keyCode);
        // '1' and '3' cycle through the party members
        if (keyCode == KEY_NUM1) {
            currentRoleIndex--;
            if (currentRoleIndex < 0) {
                currentRoleIndex = actorList.size() - 1;
            }
            showSkillList(currentRoleIndex, 0);
        } else if (keyCode == KEY_NUM3) {
            currentRoleIndex++;
            if (currentRoleIndex >= actorList.size()) {
                currentRoleIndex = 0;
            }
            showSkillList(currentRoleIndex, 0);
        }
        if (skillMenu != null) {
            skillMenu.handleKey(keyCode);
            // 7 and -11 close the skill view. 5 or '5' shows the highlighted skill's
            // description, found through learnedSkills[kind][row].
            if (keyCode != 7 && keyCode != -11) {
                if (skillMenu.highlightOn && (keyCode == 5 || keyCode == KEY_NUM5)) {
                    showDialog(skillDescriptions[learnedSkills[((Sprite) actorList.get(currentRoleIndex)).kind][skillMenu.getSelectedIndex()]], 0, false);
                }
            } else {
                releaseImages();
                currentRoleIndex = 0;
                skillMenu = null;
                System.gc();
                screenState = 18;
            }
        }
    }


    public void handleBagKey(int keyCode) {
        switchMenuTab(keyCode);
        if (itemMenu != null) {
            itemMenu.handleKey(keyCode);
        }
        // Keys other than 7 and -11 end here after reaching the menu. Only those two close the
        // bag.
        if (keyCode != 7 && keyCode != -11) {
            return;
        }
        releaseImages();
        if (itemMenu != null) {
            itemMenu = null;
        }
        System.gc();
        // Outside battle (battleContext 0) the bag returns to the map page. Otherwise it returns to
        // page 15, where commandMenu must exist to take focus.
        if (battleContext == 0) {
            screenState = 18;
        } else {
            screenState = 15;
        }
        if (screenState == 15) {
            commandMenu.focus();
            hasPopup = true;
        }
    }


    public void handleEquipKey(int keyCode) {
        switchMenuTab(keyCode);
        // '1' and '3' cycle through the party members
        if (keyCode == KEY_NUM1) {
            currentRoleIndex--;
            if (currentRoleIndex < 0) {
                currentRoleIndex = actorList.size() - 1;
            }
            loadRoleImage();
            refreshSelection();
        } else if (keyCode == KEY_NUM3) {
            currentRoleIndex++;
            if (currentRoleIndex >= actorList.size()) {
                currentRoleIndex = 0;
            }
            loadRoleImage();
            refreshSelection();
        }
        if (armMenu != null) {
            armMenu.handleKey(keyCode);
        }
        if (equipInfoMenu != null) {
            equipInfoMenu.handleKey(keyCode);
        }
        // Navigation keys: 3/'4' shift the slot's item by -1, 4/'6' by +1, and 1/'2', 2/'8', 5 and 6
        // only pick up the highlighted slot.
        if (keyCode == 1 || keyCode == KEY_NUM2 || keyCode == 2 || keyCode == KEY_NUM8 || keyCode == 3 || keyCode == KEY_NUM4
                || keyCode == 4 || keyCode == KEY_NUM6 || keyCode == 6 || keyCode == 5) {
            equipInfoTicks = 0;
            if (keyCode != 3 && keyCode != KEY_NUM4) {
                if (keyCode != 4 && keyCode != KEY_NUM6) {
                    equipSlot = armMenu.getSelectedIndex();
                } else {
                    equipSlot = armMenu.getSelectedIndex();
                    moveEquipSlot(1);
                }
            } else {
                equipSlot = armMenu.getSelectedIndex();
                moveEquipSlot(-1);
            }
            byte kind = getMember(currentRoleIndex).kind;
            byte item = equippedItems[kind][equipSlot];
            if (equipInfoMenu != null) {
                equipInfoMenu = null;
                if (keyCode == 6 || keyCode == 5) {
                    keyCode = -1;
                }
            }
            // A negative or out-of-range id means the slot is empty, so only the panel is cleared.
            if (item >= 0 && item < itemCounts.length) {
                int levelRequired = getArmData(item, 6);
                int skillId = getArmData(item, 3);
                String info = itemNames[item] + "\uff1a" + armDescs[item] + "\n"
                        + "\u7b49\u7ea7\u8981\u6c42\uff1a" + levelRequired + "\n";
                String withSkill;
                // Skill id 99 means the item carries no extra skill. Any other value indexes
                // skillNames.
                if (skillId == 99) {
                    withSkill = info + "\u65e0\u9644\u52a0\u6280\u80fd\uff01\n";
                } else {
                    withSkill = info + "\u9644\u52a0\u6280\u80fd\uff1a" + skillNames[skillId] + "\n";
                }
                int colorMode = 1;
                String result;
                if (roleLevel[kind] >= levelRequired) {
                    colorMode = -1;
                    result = withSkill + "\u88c5\u5907\u4f7f\u7528\u6210\u529f";
                } else {
                    // A member below the required level keeps the old slot: the shift made above
                    // is reversed. With level 5 and a requirement of 8, a '4' press shifts -1 and
                    // is then shifted +1.
                    result = withSkill + "\u88c5\u5907\u4f7f\u7528\u5931\u8d25";
                    // level too low: undo the slot change
                    if (keyCode != 4 && keyCode != KEY_NUM6) {
                        if (keyCode == 3 || keyCode == KEY_NUM4) {
                            moveEquipSlot(1);
                        }
                    } else {
                        moveEquipSlot(-1);
                    }
                }
                // Set bonus text replaces the whole message and is shown only once, because the
                // flag is cleared here.
                if (setBonusReached) {
                    colorMode = 2;
                    result = setCompleteTexts[kind];
                    setBonusReached = false;
                }
                String[] lines = wrapText(result, 140);
                // Vertical moves (1/'2', 2/'8') change slot without opening the info panel.
                if (keyCode != 1 && keyCode != KEY_NUM2 && keyCode != 2 && keyCode != KEY_NUM8) {
                    equipInfoMenu = new MenuView(null, lines, 0, 0, lines.length, 1, 150);
                    equipInfoMenu.highlightOn = false;
                    equipInfoMenu.inFocus = true;
                    equipInfoMenu.colorMode = (byte) colorMode;
                    equipInfoMenu.centerHorizontally();
                    int menuHeight = equipInfoMenu.getPixelHeight();
                    // Slots 0 and 1 put the panel at the bottom of the view, and slots 2..4 put it
                    // near the top. With offsetY 56, panelHeight 208 and a menu height of 60, posY
                    // is 209.
                    switch (equipSlot) {
                        case 0:
                        case 1:
                            equipInfoMenu.posY = offsetY + panelHeight - menuHeight + 5;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            equipInfoMenu.posY = offsetY + 13;
                            break;
                        default:
                            break;
                    }
                }
                equipInfoTiming = true;
                armMenu.focus();
            } else {
                equipInfoMenu = null;
            }
            // The slot icons are reloaded from equippedItems after every navigation key.
            applySlotAssignment(currentRoleIndex);
        }
        // Closing returns to whatever page opened the equipment view.
        if (keyCode == 7 || keyCode == -11) {
            releaseImages();
            equipInfoMenu = null;
            armMenu.iconSheet = null;
            armMenu = null;
            currentRoleIndex = 0;
            System.gc();
            screenState = prevScreenState;
        }
    }


    public void openSaveMenu() {
        // Each of the three slot labels is reloaded before the menu is built, so the list reflects
        // the current saves.
        for (int i = 0; i < 3; i++) {
            loadSlot(i);
        }
        saveMenu = new MenuView(null, archiveTexts, 0, 0, 3, 1, 150);
        saveMenu.showFrame = false;
        saveMenu.leftAlign = true;
        saveMenu.centerVertically();
        saveMenu.centerHorizontally();
        saveMenu.focus();
        prevScreenState = 14;
        screenState = 34;
    }


    public void openPauseMenu() {
        // The menu receives a new array, not the shared static label list.
        String[] itemList = new String[mainMenuLabels.length];
        for (int i = 0; i < mainMenuLabels.length; i++) {
            itemList[i] = mainMenuLabels[i];
        }
        // The row count of 5 matches the number of pause labels.
        pauseMenu = new MenuView(null, itemList, 0, 0, 5, 1, 110);
        pauseMenu.showFrame = false;
        pauseMenu.focus();
        pauseMenu.centerVertically();
        pauseMenu.centerHorizontally();
        prevScreenState = 18;
        screenState = 14;
    }


    public void openQuestMenu() {
        // the first entry is the main story, the others come from the quest flags
        String[] questList = new String[questCount];
        questList[0] = "\u5267\u60c5\u4efb\u52a1";
        for (int i = 1; i < questList.length; i++) {
            questList[i] = questTitles[flags[i] - 100];
        }
        // At most four quests are visible at a time.
        questMenu = new MenuView(null, questList, 0, offsetY + 35, questList.length >= 4 ? 4 : questList.length, 1, 130);
        questMenu.centerHorizontally();
        questMenu.focus();
        questMenu.showFrame = false;
        showPopup(questSteps[flags[0]], 1);
        prevScreenState = 18;
        screenState = 20;
    }


    public void openSkillView() {
        prevScreenState = 18;
        showSkillList(0, 0);
    }


    public void openBagMenu() {
        // The detail popup reads the selected bag slot, so it is only built when the bag holds
        // something.
        if (hasMemberOfKind(0)) {
            showItemList();
            showPopup(itemNames[bagItemIds[itemMenu.getSelectedIndex()]] + "\u00d7" + itemCounts[bagItemIds[itemMenu.getSelectedIndex()]]
                    + "\n" + armDescs[bagItemIds[itemMenu.getSelectedIndex()]], 0);
        } else {
            showPopup("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 0);
        }
        prevScreenState = 18;
        screenState = 22;
    }

  public int viewX;

  public int viewY;

  public static int frameDelay;

  public boolean inputLocked;

  public int heroDefenseRoll;


  /**
   * Loads only the images that are still null, but the arm menu is rebuilt on every call. It
   * leaves the screen in state 19 with prevScreenState 18.
   */
  public void openArmMenu() {
    if (armImage == null) {
      armImage = imageLoader.getImage("/arm.png");
    }
    if (headerImage == null) {
      headerImage = imageLoader.getImage("/sd.png");
    }
    if (cardImages[0] == null) {
      cardImages[0] = imageLoader.getImage("/num1_1.png");
    }
    if (cardImages[1] == null) {
      cardImages[1] = imageLoader.getImage("/num1_2.png");
    }
    if (cardImages[2] == null) {
      cardImages[2] = imageLoader.getImage("/num2_1.png");
    }
    if (cardImages[3] == null) {
      cardImages[3] = imageLoader.getImage("/num2_2.png");
    }
    if (cardImages[4] == null) {
      cardImages[4] = imageLoader.getImage("/num3.png");
    }
    if (armFrameImage == null) {
      armFrameImage = imageLoader.getImage("/armf.png");
    }
    if (badgeImage == null) {
      badgeImage = imageLoader.getImage("/wxjs.png");
    }
    if (armRoleImage == null) {
      armRoleImage = imageLoader.getImage("/armrole0.png");
    }
    if (cardIcon == null) {
      cardIcon = imageLoader.getImage("/menuname.png");
    }
    if (imgPanel == null) {
      imgPanel = imageLoader.getImage("/menudata.png");
    }
    if (closeImage == null) {
      closeImage = imageLoader.getImage("/money.png");
    }
    armMenu = new MenuView(armImage, levelData, 8, 9, 0, 0, 5, 1);
    armMenu.setLayout(cardOffsets[0], buttonRects[0]);
    armMenu.focus();
    armMenu.showFrame = false;
    armMenu.showArrows = true;

    applySlotAssignment(0);
    menuTab = 0;
    prevScreenState = 18;
    screenState = 19;
  }


  public void releaseImages()
  {
    // armImage is kept when battleContext is -1.
    if (battleContext != -1)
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
    menuTab = 0;
  }


  /**
   * The three slots are loaded before the menu is built. Scene 110 sizes the menu from the screen
   * width, and every other scene uses a fixed 150.
   */
  public void buildOptionMenu() {
    for (int i = 0; i < 3; i++) {
      loadSlot(i);
    }

    if (prevScreenState == 110) {
      loadMenu = new MenuView(null, archiveTexts, 0, 0, 3, 1, screenWidth - 25);
    }
    else {
      loadMenu = new MenuView(null, archiveTexts, 0, 0, 3, 1, 150);
    }

    loadMenu.showFrame = false;
    loadMenu.leftAlign = true;
    loadMenu.centerVertically();
    loadMenu.centerHorizontally();
    loadMenu.focus();

    screenState = 35;
  }


  /**
   * The member's kind indexes the per-member stat arrays. A defeated member refuses the item. HP is
   * clamped to the maximum.
   */
  public void restoreHp(int memberIndex, int itemId)
  {
    Sprite sprite = (Sprite)actorList.get(memberIndex);
    if (sprite.defeated) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    byte kind = sprite.kind;
    hpValues[kind] += getArmData(itemId, 7);
    if (hpValues[kind] > maxHpValues[kind])
      hpValues[kind] = maxHpValues[kind];
  }


  /**
   * Same rules as restoreHp, applied to MP.
   */
  public void restoreMp(int memberIndex, int itemId)
  {
    Sprite sprite = (Sprite)actorList.get(memberIndex);
    if (sprite.defeated) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    byte kind = sprite.kind;
    actorMp[kind] += getArmData(itemId, 8);
    if (actorMp[kind] > actorMaxMp[kind])
      actorMp[kind] = actorMaxMp[kind];
  }


  /**
   * Timed stat item. Modes 1, 2 and 3 set a turn counter from column 2, then rebuild the stat from
   * its base value. Using it again resets the duration and does not stack. tickBuffs restores the
   * base when the counter reaches zero.
   */
  public void applyTimedBuff(int memberIndex, int itemId, int mode)
  {
    Sprite sprite = (Sprite)actorList.get(memberIndex);
    if ((battleContext == 0) || (sprite.defeated)) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    byte kind = sprite.kind;
    if (mode == 1) {
      atkBuffTurns[kind] = getArmData(itemId, 2);
      // The member in activeUnits[0] gets one extra turn on the counter.
      if (memberIndex == activeUnits[0])
      {
        atkBuffTurns[kind] += 1;
      }
      actorAttack[kind] = battleBaseAtk[kind];
      // Percentage boost over the base: base 80 with a value of 25 gives 80 + 80 * 25 / 100 = 100.
      actorAttack[kind] += actorAttack[kind] * getArmData(itemId, 9) / 100;
    }
    if (mode == 2) {
      defBuffTurns[kind] = getArmData(itemId, 2);
      actorDefense[kind] = battleBaseDef[kind];
      actorDefense[kind] += actorDefense[kind] * getArmData(itemId, 10) / 100;
    }
    if (mode == 3) {
      speedBuffTurns[kind] = getArmData(itemId, 2);
      actorSpeed[kind] = battleBaseSpeed[kind];
      actorSpeed[kind] += getArmData(itemId, 11);
    }
  }


  /**
   * Permanent increases that add directly onto the current values. Raising the max HP or MP does
   * not change current HP or MP. Any mode outside 1..5 does nothing.
   */
  public void applyPermanentBoost(int memberIndex, int itemId, int mode)
  {
    if (battleContext == -1) {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
      return;
    }
    Sprite sprite = (Sprite)actorList.get(memberIndex);
    byte kind = sprite.kind;
    if (mode == 1) {
      maxHpValues[kind] += getArmData(itemId, 7);
    } else if (mode == 2) {
      actorMaxMp[kind] += getArmData(itemId, 8);
    } else if (mode == 3) {
      actorAttack[kind] += getArmData(itemId, 9);
    } else if (mode == 4) {
      actorDefense[kind] += getArmData(itemId, 10);
    }
    else if (mode == 5)
      actorSpeed[kind] += getArmData(itemId, 11);
  }


  /**
   * Only works on a member whose defeated flag is set; it clears the flag and re-adds the member to
   * the acting list. On any other member it refuses the item and sets canUse to false.
   */
  public void reviveMember(int memberIndex, int mode)
  {
    Sprite sprite = (Sprite)actorList.get(memberIndex);
    if (sprite.defeated) {
      byte kind = sprite.kind;
      sprite.defeated = false;
      livingHeroes[0] += 1;
      // rebuild the list of party members that can still act
      int scanFrom = 0;
      // livingHeroes[0] holds the count and livingHeroes[1..count] the actorList indices of undefeated
      // members in ascending order. Each k resumes scanning after the index found for k - 1, so no
      // index repeats.
      for (int k = 1; k < livingHeroes[0] + 1; k++) {
        for (int j = scanFrom; j < actorList.size(); j++) {
          if (!((Sprite)actorList.get(j)).defeated)
          {
            System.out.println(new StringBuffer().append("i==").append(k).toString());
            System.out.println(new StringBuffer().append("j==").append(j).toString());
            livingHeroes[k] = j;
            scanFrom = j + 1;
            break;
          }
        }
      }
      // Mode 1 adds 15 percent of max HP (3/20: max 200 gives +30) without clamping to the
      // maximum. Mode 2 restores HP to the maximum.
      if (mode == 1)
        hpValues[kind] += maxHpValues[kind] * 3 / 20;
      else if (mode == 2)
        hpValues[kind] = maxHpValues[kind];
      heroGauge[kind] = 0;
    }
    else {
      canUse = false;
      showDialog("无法使用该物品！", 1000, false);
    }
  }


  /**
   * Damage roll. Because Random.nextInt() can be negative, "% n" yields -(n-1)..n-1. So 95 +
   * nextInt() % 6 scales by 90..100 percent, and 100 + nextInt() % 10 by 91..109 percent. When enemyTurn
   * is 1 the result goes to enemyActionValue, otherwise to heroActionValue.
   */
  public void calcDamage(int enemyTurn)
  {
    if (enemyTurn == 1) {
      // Example: actorDefense 40 with a roll of 0 gives 40 * 95 / 100 = 38. If this attacker is
      // activeSlot, 38 / 4 = 9 is added, giving 47.
      heroDefenseRoll = 
        actorDefense[partyMembers[attackerIndex].kind] * (95 + random.nextInt() % 6) / 100;
      if (attackerIndex == activeSlot) {
        heroDefenseRoll += heroDefenseRoll / 4;
      }
      if (enemyCasting)
      {
        if (enemySkillHeals)
          enemyActionValue = bossHealAmount;
        else
          enemyActionValue = bossSkillDamage;
      } else {
        enemyAttackRoll = (enemies[attackQueue[0]].attack * (100 + random.nextInt() % 10) / 100);
        enemyActionValue = (enemyAttackRoll - heroDefenseRoll);
      }

      // Zero or negative damage is replaced by 10 + nextInt() % 10, which is 1..19, so a hit never
      // deals nothing.
      if (enemyActionValue <= 0) {
        enemyActionValue = (random.nextInt() % 10 + 10);
      }
      // Cleared after each enemy-side roll, so the activeSlot bonus applies to one calculation
      // only.
      activeSlot = -1;
    } else {
      if (heroCasting) {
        heroActionValue = (skillPower(currentSkill, partyMembers[activeUnits[0]].kind) * (100 + random.nextInt() % 5) / 100);
      }
      else {
        heroAttackRoll = (actorAttack[partyMembers[activeUnits[0]].kind] * (100 + random.nextInt() % 10) / 100);
        enemyDefenseRoll = (enemies[activeIndex].defense * (95 + random.nextInt() % 6) / 100);
        heroActionValue = (heroAttackRoll - enemyDefenseRoll);
        if (heroActionValue <= 0) {
          heroActionValue = (random.nextInt() % 10 + 10);
        }
        if (critHit)
        {
          // Adds four fifths of the damage: 50 becomes 50 + 40 = 90.
          heroActionValue += heroActionValue * 4 / 5;
        }
      }
    }
  }


  public void loadSkillImages(int skillId, boolean skillDamage) {
    actorOffsetX = -24;
    actionFlags[2] = (this.actionFlags[1] = this.actionFlags[0] = false);
    battleActive = true;

    // When skillDamage is true the damage comes from skillPower with a 96..104 percent roll. Otherwise
    // calcDamage runs, with 1 when enemyCasting is set and 0 when it is not.
    if (skillDamage) {
      heroActionValue = (skillPower(skillId, partyMembers[activeUnits[0]].kind) * (100 + random.nextInt() % 5) / 100);
    }
    else {
      int enemyTurn = 0;
      if (enemyCasting) {
        enemyTurn = 1;
      }
      calcDamage(enemyTurn);
    }

    // Every effect array is dropped first, so only the images of the chosen effect stay
    // referenced. Each case then allocates its own array.
    battleImages = null;
    buttonImages = null;
    glassSkillImages = null;
    bladeImages = null;
    skillArrowImages = null;
    switch (skillId) {
    case 14:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg02.png");
      }
      if (glassSkillImages == null) {
        glassSkillImages = new Image[1];
      }
      if (glassSkillImages[0] == null) {
        glassSkillImages[0] = imageLoader.getImage("/mg14.png");
      }
      skillTint = -1996554240;
      break;
    case 12:
      if (buttonImages == null) {
        buttonImages = new Image[2];
        buttonImages[0] = imageLoader.getImage("/mg12.png");
        buttonImages[1] = imageLoader.getImage("/mg13.png");
      }
      skillTint = -2013265665;
      break;
    case 15:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg15.png");
      }
      if (bladeImages == null) {
        bladeImages = new Image[2];
      }
      if (bladeImages[0] == null) {
        bladeImages[0] = imageLoader.getImage("/mg151.png");
      }
      if (bladeImages[1] == null) {
        bladeImages[1] = imageLoader.getImage("/mg152.png");
      }
      skillTint = -2013265665;
      break;
    case 16:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg16.png");
      }
      skillTint = -2013265665;
      break;
    case 13:
      skillTint = -2013200640;
      break;
    case 17:
      skillTint = -1999406348;
      break;
    case 11:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg11.png");
      }
      skillTint = -2013265665;
      break;
    case 8:
      blackScreen = true;
      break;
    case 9:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/actArrow_1.png");
        battleImages[1] = imageLoader.getImage("/actArrow_2.png");
      }
      skillTint = -2013265665;
      break;
    case 7:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg151.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg152.png");
      }
      skillTint = -2013265665;
      break;
    case 10:
      if (battleImages == null) {
        battleImages = new Image[2];
        if (enemyCasting) {
          battleImages[0] = imageLoader.getImage("/mg83.png");
          battleImages[1] = imageLoader.getImage("/mg84.png");
        }
        else {
          battleImages[0] = imageLoader.getImage("/mg81.png");
          battleImages[1] = imageLoader.getImage("/mg82.png");
        }
      }
      skillTint = -2013265665;
      blackScreen = true;
      break;
    case 3:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (heroCasting) {
        if (battleImages[0] == null)
          battleImages[0] = imageLoader.getImage("/mg41.png");
      }
      else if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg42.png");
      }
      skillTint = -1996553985;
      break;
    case 6:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg7.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg71.png");
      }
      // cdValues are staggered in steps of 6 (0, 6, 12, ...). effectValues is a 12-step cycle that
      // is symmetric around zero and peaks at plus and minus 30.
      for (int j = 0; j < cdValues.length; j++)
      {
        cdValues[j] = (j * 6);
      }
      effectValues = new int[] { 0, 15, 26, 30, 26, 15, 0, -15, 
        -26, -30, -26, -15 };
      skillTint = -2013200640;
      break;
    case 5:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg6.png");
      }
      skillTint = -1275068416;
      break;
    case 4:
      if (battleImages == null) {
        battleImages = new Image[3];
      }
      if ((battleImages[0] == null) && (battleImages[0] == null)) {
        battleImages[0] = imageLoader.getImage("/mg5.png");
      }
      skillTint = -2013265665;
      break;
    case 18:
      if (battleImages == null) {
        battleImages = new Image[3];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg19.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg182.png");
      }
      if (battleImages[2] == null) {
        battleImages[2] = imageLoader.getImage("/mg183.png");
      }
      skillTint = -1275068416;
      break;
    case 0:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg02.png");
      }
      skillTint = -2013200640;
      break;
    case 1:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg02.png");
      }
      skillTint = -2013200640;
      break;
    case 19:
      if (battleImages == null) {
        battleImages = new Image[2];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg01.png");
      }
      if (battleImages[1] == null) {
        battleImages[1] = imageLoader.getImage("/mg02.png");
      }
      if (skillArrowImages == null) {
        skillArrowImages = new Image[2];
      }
      if (skillArrowImages[0] == null) {
        skillArrowImages[0] = imageLoader.getImage("/actArrow_1.png");
      }
      if (skillArrowImages[1] == null) {
        skillArrowImages[1] = imageLoader.getImage("/actArrow_2.png");
      }
      skillTint = -1275068416;
      break;
    case 2:
      if (battleImages == null) {
        battleImages = new Image[1];
      }
      if (battleImages[0] == null) {
        battleImages[0] = imageLoader.getImage("/mg3.png");
      }
      skillTint = -1996488960;
    }
  }


  /**
   * Shifts the history down by one entry and stores the newest player x, y and facing at index 0,
   * dropping the oldest entry. The loop runs from the end so that no entry is overwritten before
   * it has been copied.
   */
  public void recordPosition()
  {
    for (int i = posHistory.length - 1; i > 0; i--) {
      posHistory[i][0] = posHistory[(i - 1)][0];
      posHistory[i][1] = posHistory[(i - 1)][1];
      posHistory[i][2] = posHistory[(i - 1)][2];
    }
    posHistory[0][0] = player.positionX;
    posHistory[0][1] = player.positionY;
    posHistory[0][2] = player.facing;
  }


  /**
   * Mode 0 matches items whose category value is 5..19, and mode 1 matches values above 19.
   * Returns true if any matching item has a positive count. Any other mode returns false.
   */
  public boolean hasMemberOfKind(int mode) {
    boolean found = false;
    for (int i = 0; i < itemCounts.length; i++) {
      if (((mode == 0) && (getArmData(i, categoryKey) >= 5) && (getArmData(i, categoryKey) <= 19)) || ((mode == 1) && (getArmData(i, categoryKey) > 19)))
      {
        if (itemCounts[i] > 0)
          found = true;
      }
    }
    return found;
  }


  /**
   * Only on-screen sprites move. A sprite that cannot be placed turns with direction 1. A
   * placeable sprite that is not grounded turns using its last direction.
   */
  public void wanderActor(Sprite sprite) {
    if (isOnScreen(sprite)) {
      if (canPlace(sprite)) {
        if (!sprite.grounded)
          randomTurn(sprite, sprite.lastDirection);
      }
      else
        randomTurn(sprite, 1);
    }
  }


  /**
   * Returns the first actor of that kind, or null when none matches.
   */
  public Sprite findActorByKind(int kind) {
    for (int i = 0; i < actors.size(); i++) {
      if (((Sprite)actors.get(i)).kind == kind) {
        return (Sprite)actors.get(i);
      }
    }
    return null;
  }


  /**
   * Mode 0 sets screenState before checking MP. Without MP it only shows the dialog and returns,
   * with the menu already closed.
   */
  public void enterMode(int mode) {
    switch (mode) {
    case 0:
      modeMenu = null;
      screenState = 18;
      if (actorMp[currentClass] <= 0) {
        showDialog("灵力不够了！", 2000, false); return;
      }
      flashFrames = 5;
      flashTicks = 0;
      flashOn = true;
      if (currentClass == 0) {
        if (glassImage == null) {
          glassImage = imageLoader.getImage("/glass.png");
        }
        if (!modeActive[0])
        {
          modeActive[0] = true;
        }
      } else if (currentClass == 1) {
        modeActive[1] = true;
        // The image is cleared first, so the check below always reloads it. This sheet uses 25x43
        // frames and a step of 8; exitMode must restore the 18x36, step 4 values.
        player.mainImage = null;
        if (player.mainImage == null) {
          player.mainImage = imageLoader.getImage("/rr0.png");
          player.frameWidth = 25;
          player.frameHeight = 43;
          player.moveStep = 8;
        }
      }

      break;
    case 1:
      modeMenu = null;
      screenState = 18;
    }
  }


  public void exitMode(int mode)
  {
    switch (mode) {
    case 0:
      if (currentClass == 0) {
        if (modeActive[0]) {
          modeActive[0] = false;
        }
        glassImage = null;
      } else if (currentClass == 1) {
        modeActive[1] = false;
        player.mainImage = null;
        if (player.mainImage == null) {
          player.mainImage = imageLoader.getImage("/r0.png");
          player.frameWidth = 18;
          player.frameHeight = 36;
          player.moveStep = 4;
        }
      }
      modeStopMenu = null;
      // State 16 is kept. Every other state returns to 18.
      if (screenState != 16) {
        screenState = 18;
      }
      break;
    case 1:
      modeStopMenu = null;
      if (screenState != 16)
        screenState = 18;
    }
  }


  /**
   * buttonLabels must hold at least choiceCount entries.
   */
  public void showChoiceMenu() {
    String[] names = new String[choiceCount];
    for (int i = 0; i < choiceCount; i++) {
      names[i] = buttonLabels[i];
    }
    choiceMenu = new MenuView(null, names, 0, 40, choiceCount, 1, 130);
    choiceMenu.centerVertically();
    screenState = 106;
  }


  /**
   * Counts down the three timed effects for one member. A counter that reaches exactly zero
   * restores that stat from its base array. Counters already at zero are left alone.
   */
  public void tickBuffs(int memberIndex)
  {
    byte kind = ((Sprite)actorList.get(memberIndex)).kind;
    if (atkBuffTurns[kind] > 0) {
      atkBuffTurns[kind] -= 1;
      if (atkBuffTurns[kind] == 0)
        actorAttack[kind] = battleBaseAtk[kind];
    }
    if (defBuffTurns[kind] > 0) {
      defBuffTurns[kind] -= 1;
      if (defBuffTurns[kind] == 0)
        actorDefense[kind] = battleBaseDef[kind];
    }
    if (speedBuffTurns[kind] > 0) {
      speedBuffTurns[kind] -= 1;
      if (speedBuffTurns[kind] == 0)
        actorSpeed[kind] = battleBaseSpeed[kind];
    }
  }


  public static void drawImage(Graphics graphics, Image image, int x, int y)
  {
    if (image != null)
      graphics.drawImage(image, x, y, GraphicsUtil.anchor);
  }


  /**
   * The image must be non-null because its size is read before drawing. Unlike drawImage, this
   * method has no null check.
   */
  public static void drawImageEx(Graphics graphics, Image image, int x, int y, int transform)
  {
    GraphicsUtil.drawTransformedImage(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
  }

  public static int globalState;

  public static int globalCounter;

  // ARGB colour 0x88FFE37B
  public static int overlayColor = -1996496005;

  public int[] layerData;

  public static int tickCount;

  public int battleResult;

  public int menuIndex;

  public byte[] scriptBuffer;


  public void setState(int mode) {
    // Pending drawing is painted before the mode changes, so the last frame of the previous state
    // is shown.
    flushFrame();
    battlePhase = mode;
    // Resets the frame counter that tick() uses to time each state's animation.
    this.effectFrame = 0;
    hasPopup = true;
    switch (mode) {
      case 25:
        heroSkillHitsAll = false;
        heroAttacking = true;
        calcDamage(0);
        fromX = slotOffsetX[activeUnits[0]];
        fromY = slotOffsetY[activeUnits[0]];
        deltaX = slotOffsetX[activeUnits[0]] - slotOffsetX[this.activeIndex];
        deltaY = slotOffsetY[activeUnits[0]] - slotOffsetY[this.activeIndex];
        break;
      case 26:
        enemyHurt = true;
        break;
      case 27:
        enemyHurt = false;
        heroAttacking = false;
        enemySkillHitsAll = false;
        clearBattleMenus();
        for (int i = 0; i < partyMembers.length; i++)
          partyMembers[i].highlighted = false;
        screenState = 15;
        enemyAttacking = true;
        // livingHeroes[0] holds the count and entries sit at 1..count. Math.abs turns a negative
        // remainder into 0..count-1, then +1 skips the count. Throws if livingHeroes[0] is 0.
        attackerIndex = livingHeroes[Math.abs(random.nextInt() % livingHeroes[0]) + 1];
        calcDamage(1);
        fromX = slotOffsetX[attackQueue[0]];
        fromY = slotOffsetY[attackQueue[0]];
        deltaX = slotOffsetX[attackerIndex] - slotOffsetX[attackQueue[0]];
        deltaY = slotOffsetY[attackerIndex] - slotOffsetY[attackQueue[0]];
        break;
      case 28:
        heroHurt = true;
        break;
      case 30:
    	casterSlot = activeUnits[0];
        heroCasting = true;
        this.skillStartX = fromX = Sprite.anchorX + slotOffsetX[activeUnits[0]];
        this.skillStartY = fromY = Sprite.anchorY - 5 + slotOffsetY[activeUnits[0]];
        deltaX = slotOffsetX[activeUnits[0]] - slotOffsetX[this.activeIndex];
        deltaY = slotOffsetY[activeUnits[0]] - slotOffsetY[this.activeIndex];
        break;
      case 31:
        anchorY = Sprite.anchorY - 5 + slotOffsetY[0];
        casterSlot = attackQueue[0];
        currentSkill = this.equipSlot;
        enemySkillHitsAll = false;
        burstPending = true;
        if (getSkillData(currentSkill, 4) == 2) {
          enemySkillHitsAll = true;
        }
        enemyCasting = true;
        clearBattleMenus();
        screenState = 15;
        for (int i = 0; i < partyMembers.length; i++) {
          partyMembers[i].highlighted = false;
        }
        attackerIndex = livingHeroes[Math
            .abs(random.nextInt() % livingHeroes[0]) + 1];
        loadSkillImages(currentSkill, false);
        break;
      default:
        break;
    }
  }

  
  public void flushFrame() {
    repaint();
    serviceRepaints();
  }


  public void tick() {
        // --- Fill party action gauges ---
        for (int partyIndex = 0; partyIndex < partyMembers.length; partyIndex++) {
            Sprite member = partyMembers[partyIndex];
            byte kind = member.kind;

            // A gauge below its cap grows by actorSpeed each tick. It is clamped at actorGaugeMax, so the
            // unit joins the queue once per fill. With def 100 and atk 30 it goes 30, 60, 90, then
            // is clamped to 100 and queued on the fourth tick.
            if (!member.defeated && heroGauge[kind] < actorGaugeMax[kind]) {
                heroGauge[kind] += actorSpeed[kind];
                if (heroGauge[kind] >= actorGaugeMax[kind]) {
                    heroGauge[kind] = actorGaugeMax[kind];
                    // Pre-increment means a count of -1 marks an empty queue and the first unit
                    // lands at index 0, which is the turn owner read below.
                    activeUnits[(++activeCount)] = partyIndex;
                }
            }
        }

        // --- Fill enemy action gauges ---
        for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
        	Sprite enemy = enemies[enemyIndex];
            if (enemy.defeated) {
                continue;
            }
            if (enemyGauge[enemyIndex] < enemy.gaugeMax) {
                enemyGauge[enemyIndex] += enemy.speed;
                if (enemyGauge[enemyIndex] >= enemy.gaugeMax) {
                    enemyGauge[enemyIndex] = enemy.gaugeMax;
                    // Same scheme as the party queue: attackQueueSize >= 0 means at least one
                    // enemy is waiting, and attackQueue[0] acts next.
                    attackQueue[++attackQueueSize] = enemyIndex;
                }
            }
        }

        // --- Decide enemy turn ---
        if (attackQueueSize >= 0 && battlePhase != 26 && battlePhase != 25
                && battlePhase != 30 && battlePhase != 31
                && battlePhase != 27 && battlePhase != 28) {
            int roll;

            if (activeIndex != -1) {
                clearSelection(heroSkillHeals);
            }
            // Gives 0..99, used as a percentage roll.
            roll = Math.abs(random.nextInt() % 100);
            enemySkillHeals = false;

            if (enemies[attackQueue[0]].kind == bossKind) {
                bossTurns = bossTurns + 1;
                equipSlot = bossHealMode - 1;
                int anyEnemyLow = 0;
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].defeated
                            && enemies[i].health < enemies[i].maxHealth / 3) {
                        anyEnemyLow = 1;
                    }
                }
				// Mode 0 looks only at the acting enemy. Both modes are capped by bossHealsUsed
				// against bossHealLimit.
				if (equipSlot == 0 && enemies[attackQueue[0]].health < enemies[attackQueue[0]].maxHealth / 3
				        && bossHealAmount > 0 && bossHealsUsed < bossHealLimit
				        && roll >= 0 && roll <= 100) {
					bossHealsUsed++;
					
					burstPending = true;
					enemySkillHeals = true;
					// The script runs only once, moving battleScriptStage to 2. The return skips the party
					// turn, the frame counter and the repaint for this tick.
					if ((battleScriptStage == 0 || battleScriptStage == 1)
							&& !bossSkillScript.equals("")) {
						battleScriptStage = 2;
						bossSkillPending = true;
						readScriptFile(battleArchive,
								bossSkillScript);
						return;
					}

					setState(31);
				} else if (equipSlot == 1 && anyEnemyLow != 0 && bossHealAmount > 0
						&& bossHealsUsed < bossHealLimit && roll >= 0
						&& roll <= 100) {
					bossHealsUsed = bossHealsUsed + 1;
					enemySkillHeals = true;

					setState(31);
				} else {
					// Assigns the fallback slot before testing it. With bossSkillChance 25, rolls 0..24
					// pass, which is a 25% chance.
					if ((equipSlot = bossSkill) >= 0 && roll >= 0 && roll < bossSkillChance) {

						if ((battleScriptStage == 0 || battleScriptStage == 1)
								&& !bossSkillScript.equals("")) {
							battleScriptStage = 2;
							bossSkillPending = true;
							readScriptFile(battleArchive,
									bossSkillScript);
							return;
						}

						setState(31);
					} else {
						setState(27);
					}
				}
			} else {
				setState(27);
			}
		}

        // --- Party member turn ---
		if (activeUnits[0] >= 0 && actorReady[partyMembers[activeUnits[0]].kind]
		        && battlePhase != 26 && battlePhase != 25
		        && battlePhase != 30 && battlePhase != 31
		        && battlePhase != 27 && battlePhase != 28) {
			// Cleared so the menu or script opens only once for this party turn.
			actorReady[partyMembers[activeUnits[0]].kind] = false;
			partyMembers[activeUnits[0]].highlighted = true;
			isRegistered = true;

			selectedIndex = 0;
			// The first party turn runs the openingScript script instead of the menu and sets
			// battleScriptStage to 1.
			if (!randomBattle && battleScriptStage == 0
			        && !openingScript.equals("")) {
				battleScriptStage = 1;
				readScriptFile(battleArchive, openingScript);
			} else {
				createMenu();
			}
		}
		this.effectFrame++;
		switch (battlePhase) {
		
		case 24:
			handleEvent(24);
			break;
		
		case 25:

			// Animation starts at frame 5 and the state ends after frame 10.
			if (this.effectFrame == 5) {
				partyMembers[activeUnits[0]].startAnimation(0, 600);
			}
			if (this.effectFrame > 9) {
				handleEvent(25);
			}
			break;
		
		case 27:
			if (this.effectFrame > 11) {
				handleEvent(27);
			}
			break;
		
		case 28:
			if (this.effectFrame == 3) {
				handleEvent(28);
			}
			break;

		case 26:
			if (this.effectFrame == 3) {
				handleEvent(26);
			}
			break;

		case 29:
			handleEvent(29);
			break;

		default:
			break;
		}
		flushFrame();
  }

	private Thread thread;

	public int winDropItem = -1;


	/**
	 * Dispatches battle-flow events 24 to 32. It always resets battlePhase to -1 and ends with a garbage
	 * collection, except where a case returns early.
	 */
	public void handleEvent(int eventId) {
		battlePhase = -1;
		if (!heroCasting) {
			effectFrame = 0;
		}

		switch (eventId) {
		case 24:
			busyFlag = false;
			break;

		case 25:
			heroAttacking = false;
			partyMembers[activeUnits[0]].endAttack();
			if (!heroCasting) {
				setState(26);
			}
			break;

		case 26: {
			skillTint = -2013265920;
			enemyHurt = false;
			isSkipping = false;
			if (heroCasting) {
				heroCasting = false;
			}
			boolean enemyFell = false;
			Sprite[] targets = enemies;
			int target = activeIndex;
			if (heroSkillHeals) {
				targets = partyMembers;
				for (int i = 0; i < partyMembers.length; i++) {
					if (!partyMembers[i].defeated) {
						// a single-target heal only affects the selected hero
						if (currentSkill == 0) {
							i = activeIndex;
						}
						byte kind = partyMembers[i].kind;
						hpValues[kind] += heroActionValue;
						if (hpValues[kind] > maxHpValues[kind]) {
							hpValues[kind] = maxHpValues[kind];
						}
						if (currentSkill == 0) {
							break;
						}
					}
				}

			} else {
				for (int k = 0; k < enemies.length; k++) {
					if (enemies[k].defeated) {
						continue;
					}
					// With heroSkillHitsAll set, every living enemy is hit. Otherwise only the chosen
					// activeIndex is hit, and the loop breaks after the first living enemy.
					if (heroSkillHitsAll) {
						activeIndex = k;
					}
					enemies[activeIndex].health -= heroActionValue;
					if (enemies[activeIndex].health <= 0) {
						enemies[activeIndex].defeated = true;
						livingEnemies[0]--;
						// livingEnemies[0] counts living enemies and livingEnemies[1..] lists their
						// indices. Reaching zero wins the battle: rewards are granted, then
						// survivors are topped up and the rest of this case is skipped.
						if (livingEnemies[0] <= 0) {
							spawnEffect(Sprite.hudX
									+ slotOffsetX[activeIndex]
									+ enemies[activeIndex].frameWidth / 2,
									Sprite.hudY
											+ slotOffsetY[activeIndex]
											+ enemies[activeIndex].frameHeight / 2,
									40, 20, 1, 1, true);
							handleEvent(32);
							for (int j = 0; j < actorList.size(); j++) {
								byte kind = ((Sprite) actorList.get(j)).kind;
								if (hpValues[kind] > 1) {
									// HP below half of maxHpValues gains 15 percent of it but stops at half.
									// For example, a max of 200 and an HP of 50 gives 80, while an HP of 90
									// stops at 100.
									if (hpValues[kind] < maxHpValues[kind] / 2) {
										hpValues[kind] += (maxHpValues[kind] * 3) / 20;
										if (hpValues[kind] >= maxHpValues[kind] / 2) {
											hpValues[kind] = maxHpValues[kind] / 2;
										}
									}
									// MP below 40 percent of actorMaxMp gains 16 percent of actorMaxMp,
									// capped at 40 percent.
									if (actorMp[kind] < (actorMaxMp[kind] * 2) / 5) {
										actorMp[kind] += (actorMaxMp[kind] * 16) / 100;
										if (actorMp[kind] >= (actorMaxMp[kind] * 2) / 5) {
											actorMp[kind] = (actorMaxMp[kind] * 2) / 5;
										}
									}
								} else {
									// Members at 1 HP or less are set to 10 HP and 10 MP instead.
									actorMp[kind] = hpValues[kind] = 10;
								}
							}

							return;
						}
						int queuePos = -1;
						// attackQueueSize is the index of the last queued enemy, with -1 meaning
						// empty, so the search uses <=. Removal shifts the tail left and writes -1
						// into the freed slot.
						for (int j = 0; j <= attackQueueSize; j++) {
							if (attackQueue[j] != activeIndex) {
								continue;
							}
							queuePos = j;
							break;
						}

						if (queuePos >= 0) {
							for (int j = queuePos; j < attackQueueSize; j++) {
								attackQueue[j] = attackQueue[j + 1];
							}

							attackQueue[attackQueueSize] = -1;
							attackQueueSize--;
						}
						spawnEffect(Sprite.hudX
								+ slotOffsetX[activeIndex]
								+ enemies[activeIndex].frameWidth / 2,
								Sprite.hudY
										+ slotOffsetY[activeIndex]
										+ enemies[activeIndex].frameHeight / 2, 40,
								20, 1, 1, true);
						int pos = -1;
						for (int j = 1; j <= livingEnemies[0] + 1; j++) {
							if (livingEnemies[j] != activeIndex) {
								continue;
							}
							pos = j;
							break;
						}

						if (pos >= 0) {
							for (int j = pos; j < livingEnemies[0] + 1; j++) {
								livingEnemies[j] = livingEnemies[j + 1];
							}

						}
						livingEnemies[livingEnemies[0] + 1] = -1;
						enemyFell = true;
					}
					if (!heroSkillHitsAll) {
						break;
					}
				}

			}
			// The acting hero leaves the head of activeUnits when its target survived or an enemy
			// fell.
			if (targets[target].health > 0 || enemyFell) {
				partyMembers[activeUnits[0]].highlighted = false;
				heroGauge[partyMembers[activeUnits[0]].kind] = 0;
				for (int j = 0; j < activeCount; j++) {
					activeUnits[j] = activeUnits[j + 1];
				}

				activeUnits[activeCount] = -1;
			}
			activeCount--;
			activeIndex = -1;
			for (int i = 0; i < partyMembers.length; i++) {
				if (!partyMembers[i].defeated) {
					actorReady[partyMembers[i].kind] = true;
				}
			}

			heroSkillHeals = false;
			busyFlag = false;
			break;
		}

		case 27:
			System.gc();
			enemyAttacking = false;
			setState(28);
			break;

		case 28: {
			skillTint = -2013265920;
			if (enemies[attackQueue[0]].jumpOffset < 0) {
				enemies[attackQueue[0]].jumpOffset = 0;
			}
			heroHurt = false;
			byte targetKind = partyMembers[attackerIndex].kind;
			// With enemySkillHeals, the enemy restores health (HP) instead of dealing damage: all living
			// enemies when currentSkill is 1, otherwise only the attacker. The result is capped at
			// maxHealth.
			if (enemySkillHeals) {
				if (currentSkill == 1) {
					for (int i = 0; i < enemies.length; i++) {
						if (!enemies[i].defeated) {
							enemies[i].health += enemyActionValue;
							if (enemies[i].health > enemies[i].maxHealth) {
								enemies[i].health = enemies[i].maxHealth;
							}
						}
					}

				} else {

					enemies[attackQueue[0]].health += enemyActionValue;
					if (enemies[attackQueue[0]].health > enemies[attackQueue[0]].maxHealth)
						enemies[attackQueue[0]].health = enemies[attackQueue[0]].maxHealth;
				}
			} else if (enemySkillHitsAll) {
				for (int i = 0; i < partyMembers.length; i++) {
					if (!partyMembers[i].defeated) {
						byte heroKind = partyMembers[i].kind;
						hpValues[heroKind] -= enemyActionValue;
					}
				}

			} else {
				hpValues[targetKind] -= enemyActionValue;
			}
			boolean heroFell = false;
			// Once bossTurns has reached a positive bossTurnLimit while heroes stand, rewards are
			// granted before deaths are checked.
			if (bossTurnLimit > 0 && bossTurns == bossTurnLimit && livingHeroes[0] > 0)
				handleEvent(32);
			for (int memberIndex = 0; memberIndex < partyMembers.length; memberIndex++) {
				if (!partyMembers[memberIndex].defeated) {
					if (enemySkillHitsAll) {
						attackerIndex = memberIndex;
					}
					byte heroKind = partyMembers[attackerIndex].kind;
					if (hpValues[heroKind] <= 0) {
						hpValues[heroKind] = 0;
						partyMembers[attackerIndex].defeated = true;
						// livingHeroes[0] counts living heroes and livingHeroes[1..] lists their indices.
						// When it reaches zero, handleEvent(32) runs with no survivors, which only
						// clears battleWon.
						livingHeroes[0]--;
						busyFlag = true;
						// busyFlag is held while the menu views are dropped.
						clearBattleMenus();
						busyFlag = false;
						if (livingHeroes[0] <= 0) {
							livingHeroes[0] = 0;
							handleEvent(32);
							return;
						}
						int unitPos = -1;
						for (int j = 0; j <= activeCount; j++) {
							if (activeUnits[j] != attackerIndex) {
								continue;
							}
							unitPos = j;
							break;
						}

						if (unitPos >= 0) {
							for (int i = unitPos; i < activeCount; i++) {
								activeUnits[i] = activeUnits[i + 1];
							}

							activeUnits[activeCount] = -1;
							activeCount--;
						}
						int choicePos = -1;
						for (int j = 1; j <= livingHeroes[0] + 1; j++) {
							if (livingHeroes[j] != attackerIndex) {
								continue;
							}
							choicePos = j;
							break;
						}

						if (choicePos >= 0) {
							for (int j = choicePos; j < livingHeroes[0] + 1; j++) {
								livingHeroes[j] = livingHeroes[j + 1];
							}

						}
						livingHeroes[livingHeroes[0] + 1] = -1;
						heroFell = true;
					}
					if (!enemySkillHitsAll) {
						break;
					}
				}
			}

			// The attacking enemy leaves the head of attackQueue unless the single-target hero
			// dropped below zero without dying here.
			if (hpValues[targetKind] >= 0 || heroFell) {
				enemies[attackQueue[0]].highlighted = false;
				enemyGauge[attackQueue[0]] = 0;
				for (int k = 0; k < attackQueueSize; k++) {
					attackQueue[k] = attackQueue[k + 1];
				}

				attackQueue[attackQueueSize] = -1;
				attackQueueSize--;
			}
			for (int idx = 0; idx < partyMembers.length; idx++) {
				if (!partyMembers[idx].defeated) {
					actorReady[partyMembers[idx].kind] = true;
				}
			}

			attackerIndex = -1;
			busyFlag = false;
			break;
		}

		case 29:
			battleWon = true;
			randomBattle = true;
			flushBuffer();
			// Surviving heroes may run winScript once, and bossKind is set to -1 to mark
			// that it ran. A defeat revives everyone at 1 HP before resetting.
			if (livingHeroes[0] > 0) {
				if (bossKind >= 0 && winScript != null) {
					if (scriptedBattle)
						readScriptFile(archive, winScript);
					bossKind = -1;
				}
				scriptedBattle = false;
				screenState = 18;
				reviveHeroes();
				resetBattle();
				stepsWalked = 0;
				busyFlag = false;
				break;
			}
			bossKind = -1;
			reviveHeroes();
			resetBattle();
			stepsWalked = 0;
			screenState = 18;
			busyFlag = false;
			// In hard mode, a defeat opens the quit menu unless scriptVars[1] equals 26 or the
			// title flag is set. Otherwise the end script plays.
			if (hardMode) {
				if (scriptVars[1] != 26 && !scriptedBattle) {
					openQuitMenu();
					break;
				}
				scriptedBattle = false;
				readScriptFile(imageLoader, "/end.s");
				break;
			}
			readScriptFile(imageLoader, "/end.s");
			break;

		case 30:
			heroCasting = false;
			// The battle images are dropped and memory is collected before the state changes, so
			// the next state starts with that memory free.
			isSkipping = true;
			if (battleImages != null) {
				for (int i = 0; i < battleImages.length; i++) {
					battleImages[i] = null;
				}

				buttonImages = null;
				glassSkillImages = null;
				bladeImages = null;
				skillArrowImages = null;
			}
			System.gc();
			setState(26);
			break;

		case 31:
			enemyCasting = false;
			if (battleImages != null) {
				for (int i = 0; i < battleImages.length; i++) {
					battleImages[i] = null;
				}

				buttonImages = null;
				glassSkillImages = null;
				bladeImages = null;
				skillArrowImages = null;
			}
			System.gc();
			setState(28);
			break;

		case 32:
			busyFlag = true;
			hasPopup = false;
			battleOver = true;
			if (livingHeroes[0] > 0) {
				if (lastScript.equals("/9.m")) {
					if (getNameValue("ms3") == 2)
						killCount++;
					setFlag("kn", killCount);
				}
				int expGain = 0;
				for (int i = 0; i < enemies.length; i++) {
					expGain += enemies[i].expReward;
				}

				// Experience is the enemies' summed expReward (spr.tbd column 6, the exp reward) scaled
				// by a random 100 to 119 percent, then by bonusMultiplier and difficultyBonus. For
				// example, a sum of 300 with a roll of 10 gives 330, which becomes 660 at multiplier 1
				// and 990 at difficulty bonus 1.
				expGain = (expGain * (100 + Math.abs(random.nextInt()) % 20)) / 100;
				if (bonusMultiplier == 1) {
					expGain *= 2;
				} else if (bonusMultiplier == 2) {
					expGain *= 4;
				} else if (bonusMultiplier == 3) {
					expGain *= 5;
				}
				if (difficultyBonus == 1) {
					expGain = (expGain * 3) / 2;
				} else if (difficultyBonus == 2) {
					expGain *= 2;
				}
				// A positive forcedReward replaces the computed value, but the halving for a
				// fallen party member below still applies to it.
				if (forcedReward > 0)
					expGain = forcedReward;
				for (int i = 0; i < actorList.size(); i++) {
					if (((Sprite) actorList.get(i)).defeated) {
						expGain /= 2;
						break;
					}
				}

				int coins = 0;
				for (int i = 0; i < enemies.length; i++) {
					coins += enemies[i].maxHealth / 20;
				}

				// Coins are one twentieth of each enemy's maxHealth plus a random bonus below a
				// fifth of that total. For example, 400 and 600 give 50 plus 0 to 9.
				if (coins >= 5)
					coins += Math.abs(random.nextInt()) % (coins / 5);
				addMoney(coins, false);
				int line = 0;
				if (winDropItem >= 0) {
					// The list has one coin line, one optional item line and one experience line
					// per member, which fits actorList.size() plus 2.
					menuItems = new String[actorList.size() + 2];
					// Item stacks stop at 20.
					if (itemCounts[winDropItem] < 20)
						itemCounts[winDropItem]++;
					menuItems[line++] = (new StringBuffer())
							.append("\u5f97\u5230\u94dc\u94b1\uff1a")
							.append(coins).toString();
					menuItems[line++] = (new StringBuffer())
							.append("\u5f97\u5230\uff1a")
							.append(itemNames[winDropItem]).toString();
				} else {
					int roll = Math.abs(random.nextInt()) % 100;
					// Rolls 1 to 19 out of 0 to 99 give a drop, a 19 percent chance.
					if (roll > 0 && roll < 20) {
						menuItems = new String[actorList.size() + 2];
						menuItems[line++] = (new StringBuffer())
								.append("\u5f97\u5230\u94dc\u94b1\uff1a")
								.append(coins).toString();
						int dropItem = pickWeightedItem();
						if (itemCounts[dropItem] < 20)
							itemCounts[dropItem]++;
						menuItems[line++] = (new StringBuffer())
								.append("\u5f97\u5230\uff1a")
								.append(itemNames[dropItem]).toString();
					} else {
						menuItems = new String[actorList.size() + 1];
						menuItems[line++] = (new StringBuffer())
								.append("\u5f97\u5230\u94dc\u94b1\uff1a")
								.append(coins).toString();
					}
				}
				if (partyMembers.length == 1) {
					menuItems[line++] = (new StringBuffer()).append("\u7ecf\u9a8c\uff1a+")
							.append(expGain).toString();
				} else {
					for (int i = 0; i < partyMembers.length; i++) {
						menuItems[i + line] = (new StringBuffer())
								.append(partyMembers[i].nameKey).append(" ")
								.append("\u7ecf\u9a8c\uff1a").append("+")
								.append(expGain).toString();
					}

				}
				// Buff counters are cleared, and the values stored in battleBaseAtk, battleBaseDef and
				// battleBaseSpeed are copied back into the attack arrays.
				for (int i = 0; i < 3; i++) {
					atkBuffTurns[i] = defBuffTurns[i] = speedBuffTurns[i] = 0;
					actorAttack[i] = battleBaseAtk[i];
					actorDefense[i] = battleBaseDef[i];
					actorSpeed[i] = battleBaseSpeed[i];
				}

				SlotTable levelUpLines = new SlotTable(10);
				for (int i = 0; i < partyMembers.length; i++) {
					byte heroKind = partyMembers[i].kind;
					// Only members whose roleLevel is below 50 gain experience, levels stop at 50,
					// and any rise in roleLevel during the loop adds one line to the level-up list.
					if (roleLevel[heroKind] < 50) {
						int levelBefore = roleLevel[heroKind];
						// roleExp (experience) is added in steps of at most 500
						for (int step = 0; step <= expGain / 500; step++) {
							if (step == expGain / 500) {
								roleExp[heroKind] += expGain % 500;
							} else {
								roleExp[heroKind] += 500L;
							}
							// Each threshold crossed moves levelStartExp up by expToNextLevel, so the
							// next level needs that much more.
							if (roleLevel[heroKind] < 50 && roleExp[heroKind] >= levelStartExp[heroKind]
									+ expToNextLevel(heroKind)) {
								levelStartExp[heroKind] = levelStartExp[heroKind] + expToNextLevel(heroKind);
								levelUpRole(heroKind);
							}
						}

						String prefix = "";
						if (levelBefore < roleLevel[heroKind]) {
							if (partyMembers.length > 1) {
								prefix = (new StringBuffer())
										.append(partyMembers[i].nameKey)
										.append(" ").toString();
							}
							levelUpLines.add((new StringBuffer()).append(prefix)
									.append("\u5347\u7ea7\u81f3\uff1a")
									.append(roleLevel[heroKind]).toString());
						}
					}
				}

				// The page count doubles to 20 when there are level-up lines to show.
				resultTicks = 10;
				if (levelUpLines.size() > 0) {
					altMenuItems = new String[levelUpLines.size()];
					for (int i = 0; i < levelUpLines.size(); i++) {
						altMenuItems[i] = (String) levelUpLines.get(i);
					}

					resultTicks = 20;
				}
			} else {
				battleWon = false;
				resultTicks = 10;
			}
			busyFlag = false;
			break;

		default:
			break;
		}
		System.gc();
	}


	/**
	 * Recreates the player from currentMusic so playback restarts from the start of the current
	 * track.
	 */
	public void reloadMusic() {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
			audioPlayer = new MidiPlayer(currentMusic, -1);
			audioPlayer.play();
		}
		dirtyFlag = false;
	}


	public void playTitleMusic() {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		if (flagBytes[0] == 0) return; // sound off
		audioPlayer = new MidiPlayer("/ft.mid", -1);
		audioPlayer.play();
	}


	public void clearBattleMenus() {
		skillMenu = null;
		itemMenu = null;
		targetMenu = null;
		commandMenu = null;
		System.gc();
	}


	/**
	 * Linear search over the first cachedNameCount names. Only the image is dropped, and the name
	 * keeps its slot.
	 */
	public void releaseImage(String name) {
		int pos = -1;
		for (int j = 0; j < cachedNameCount; j++) {
			if (name.compareTo(cachedNames[j]) != 0) {
				continue;
			}
			pos = j;
			break;
		}

		if (pos != -1 && cachedImages[pos] != null) {
			cachedImages[pos] = null;
			System.gc();
		}
	}


	/**
	 * Enemy images must be released before enemies is set to null, because the loop reads their
	 * paths. Index and count fields go back to -1, the empty marker used by the queues.
	 */
	public void resetBattle() {
		for (int i = 0; i < enemies.length; i++) {
			releaseImage(enemies[i].normalPath);
			releaseImage(enemies[i].fightPath1);
			releaseImage(enemies[i].fightPath2);
		}

		walkKeyHeld = false;
		battleOver = false;
		busyFlag = false;
		needsRedraw = true;
		openingScript = null;
		bossSkillScript = null;
		bannerImage = null;
		battleArchive = null;
		imgRank = null;
		for (int j = 0; j < actImages.length; j++) {
			for (int k = 0; k < actImages[j].length; k++) {
				actImages[j][k] = null;
			}

		}

		for (int i = 0; i < battleArrowImages.length; i++) {
			battleArrowImages[i] = null;
		}

		armImage = null;
		faceImage = null;
		backdropImage = null;
		fightMenuImage = null;
		btnLoad = null;
		commandMenu = null;
		skillMenu = null;
		activeUnits = null;
		attackQueue = null;
		livingHeroes = null;
		livingEnemies = null;
		actorReady = null;
		altMenuItems = null;
		enemies = null;
		partyMembers = null;
		activeSlot = -1;
		activeCount = -1;
		attackQueueSize = -1;
		activeIndex = -1;
		attackerIndex = -1;
		bossHealsUsed = 0;
		bossTurns = 0;
		skillTint = 0;
		difficulty = 0;
		battleContext = 0;
		forcedReward = 0;
		winDropItem = -1; // no fixed drop, so the next random battle rolls one
		System.gc();
		// Each party sprite reloads its image "/r<kind>.png" from imageLoader.
		for (int i = 0; i < actorList.size(); i++) {
			byte heroKind = ((Sprite) actorList.get(i)).kind;
			((Sprite) actorList.get(i)).mainImage = loadCachedImage(imageLoader,
					(new StringBuffer()).append("/r").append(heroKind).append(".png")
							.toString());
		}

		needsRedraw = true;
		reloadMusic();
	}


	/**
	 * Clears every member's fallen flag and raises HP of 0 or less to 1, so no one is left at
	 * zero.
	 */
	public void reviveHeroes() {
		for (int j = 0; j < actorList.size(); j++) {
			((Sprite) actorList.get(j)).defeated = false;
			byte heroKind = ((Sprite) actorList.get(j)).kind;
			if (hpValues[heroKind] <= 0)
				hpValues[heroKind] = 1;
		}

	}


	/**
	 * At most one move is applied, and the flags are checked in this fixed priority order.
	 */
	public void moveHeldDirection() {
		if (upHeld) {
			moveHero(1);
		} else if (rightHeld) {
			moveHero(2);
		} else if (leftHeld) {
			moveHero(4);
		} else if (downHeld) {
			moveHero(3);
		}
	}

   public static Midlet midlet;

   public static int sceneStep = 0;

   public static int sceneParamX;

   public static int sceneParamY;

   public static int levelNumber;

   public static int highlightColor = -1996496005;

   public int x;

   public int y;

   public int[][] gridData;

   public int holdTicks;

   public int moveTicks;

   public int stepSize;

   public int timeLimit;


   /**
    * Returns true only for a nonzero cell on a map whose image name is not in the first list and
    * whose cell value is not in that map's exclusion list. Paint draws every cell that returns
    * true over the actors. Maps named in neither place accept every nonzero cell. The caller must
    * keep tx and ty inside overlayLayer.
    */
   public boolean isWalkable(int tx, int ty) {
      if (overlayLayer[tx][ty] == 0) {
         return false;
      } else if (currentImageName.equals("/cunnei.png")) {
         return false;
      } else if (currentImageName.equals("/fxzn.png")) {
         return false;
      } else if (currentImageName.equals("/shop.png")) {
         return false;
      } else if (currentImageName.equals("/beer.png")) {
         return false;
      } else if (currentImageName.equals("/zl.png")) {
         return false;
      } else if (currentImageName.equals("/midao.png")) {
         return false;
      } else if (currentImageName.equals("/jianyu.png")) {
         return false;
      } else if (currentImageName.equals("/gumu.png")) {
         return false;
      } else if (currentImageName.equals("/chengjiaonei.png")) {
         return false;
      } else if (currentImageName.equals("/chengnei.png")) {
         return false;
      } else {
         byte[] cheng = new byte[]{8, 9, 17, 18, 80};
         byte[] chengjiao = new byte[]{1, 2, 59, 60, 67, 68, 69, 30, 35, 46, 80, 81};
         byte[] yamen = new byte[]{40, 41};
         byte[] cun = new byte[]{67, 68, 73, 74, 75, 37, 38, 39, 29, 45};
         byte[] dong = new byte[]{35, 40, 41, 42, 47, 48};
         int i;
         if (currentImageName.equals("/cheng.png")) {
            for(i = 0; i < cheng.length; ++i) {
               if (overlayLayer[tx][ty] == cheng[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/chengjiao.png")) {
            for(i = 0; i < chengjiao.length; ++i) {
               if (overlayLayer[tx][ty] == chengjiao[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/yamen.png")) {
            for(i = 0; i < yamen.length; ++i) {
               if (overlayLayer[tx][ty] == yamen[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/cun.png") || currentImageName.equals("/fxz.png")) {
            for(i = 0; i < cun.length; ++i) {
               if (overlayLayer[tx][ty] == cun[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/dong.png")) {
            for(i = 0; i < dong.length; ++i) {
               if (overlayLayer[tx][ty] == dong[i]) {
                  return false;
               }
            }
         }

         return true;
      }
   }


   // 绘制带背景框的小队状态栏面板（头像、血条、MP条、ST条）
   public void drawPartyPanel(Graphics g, int index) {
      int h = 32;
      int[] pw = new int[]{80, 80, 80};
      int thumbX = 17;
      int barY = 302;
      int[] barX = new int[]{6, 86, 166};
      int[] barW = new int[]{67, 67, 67};
      int bh = 4;
      // A negative index draws the static panel with frames for all three slots. Slots with no
      // party member also get a placeholder face from the fourth row of faceImage, empty bars and
      // the overlay. Occupied slots get only their frame here.
      if (index < 0) {
         if (screenState != 9) {
            for(int i = 0; i < 3; ++i) {
               // Slot x positions are 0, 80 and 160, each the sum of the preceding pw widths.
               drawFramedBox(g, background, (i == 1 ? pw[0] : 0) + (i == 2 ? pw[0] + pw[1] : 0), screenHeight - h, pw[i], h);
               if (i <= partyMembers.length - 1) {
                  continue;
               }

               GraphicsUtil.drawTransformedImage(g, faceImage, 0, faceImage.getHeight() / 4 * 3, faceImage.getWidth(), faceImage.getHeight() / 4, 0, (i == 1 ? pw[0] : 0) + (i == 2 ? pw[0] + pw[1] : 0) + thumbX, screenHeight - h + 4);
               drawBar(g, barX[i], barY, barW[i], bh - 1, 0, 0);
               drawBar(g, barX[i], barY + bh + 1, barW[i], bh - 1, 1, 0);
               drawBar(g, barX[i], barY + (bh + 1) * 2, barW[i], bh - 1, 2, 0);
               GraphicsUtil.fillAlphaRect(g, shadeColor, (i == 1 ? pw[0] : 0) + (i == 2 ? pw[0] + pw[1] : 0) + 4, screenHeight - h + 4, pw[i] - 8, h - 8);
            }
         }

         // The backdrop covers everything above the 32-pixel panel strip. In state 9 the panel
         // frames are skipped and the backdrop covers almost the whole screen.
         if (screenState == 9) {
            drawTiledFrame(g, backdropImage, 0, 0, screenWidth, screenHeight - 1);
         } else {
            drawTiledFrame(g, backdropImage, 0, 0, screenWidth, screenHeight - h);
         }

      } else {
         // kind indexes the three-entry stat arrays, actImageOffsets and actImages, so it must be 0, 1
         // or 2.
         byte kind = ((Sprite)actorList.get(index)).kind;
         // Bars scale into barW - 1 = 66 pixels, which is the interior drawBar fills. Example: 50
         // of 100 HP gives 50 * 66 / 100 = 33 pixels. maxHpValues, actorMaxMp and actorGaugeMax for
         // this kind must be nonzero, or the division throws.
         int hpW = hpValues[kind] * (barW[index] - 1) / maxHpValues[kind];
         int mpW = actorMp[kind] * (barW[index] - 1) / actorMaxMp[kind];
         int stW = heroGauge[kind] * (barW[index] - 1) / actorGaugeMax[kind];
         // While a unit is defeated, its body is replaced by actImages[kind][3], placed with the
         // offset pair actImageOffsets[kind][4].
         if (!partyMembers[index].defeated) {
            // The unit at activeUnits[0] is left undrawn while heroAttacking is set.
            if (!heroAttacking || heroAttacking && index != activeUnits[0]) {
               partyMembers[index].drawBody(g, slotOffsetX[index], slotOffsetY[index]);
            }
         } else {
            drawImage(g, actImages[kind][3], Sprite.anchorX + slotOffsetX[index] + actImageOffsets[kind][4][0], Sprite.anchorY + slotOffsetY[index] + actImageOffsets[kind][4][1]);
         }

         // faceImage holds four equal rows. Rows 0 to 2 are picked by kind, and row 3 is the
         // empty-slot face.
         GraphicsUtil.drawTransformedImage(g, faceImage, 0, faceImage.getHeight() / 4 * kind, faceImage.getWidth(), faceImage.getHeight() / 4, 0, (index == 1 ? pw[0] : 0) + (index == 2 ? pw[0] + pw[1] : 0) + thumbX, screenHeight - h + 4);
         drawBar(g, barX[index], barY, barW[index], bh - 1, 0, hpW);
         drawBar(g, barX[index], barY + bh + 1, barW[index], bh - 1, 1, mpW);
         drawBar(g, barX[index], barY + (bh + 1) * 2, barW[index], bh - 1, 2, stW);
         // The overlay is skipped only for the unit at activeUnits[0], which sets it apart from
         // the other slots.
         if (activeUnits[0] != index) {
            GraphicsUtil.fillAlphaRect(g, shadeColor, (index == 1 ? pw[0] : 0) + (index == 2 ? pw[0] + pw[1] : 0) + 4, screenHeight - h + 4, pw[index] - 8, h - 8);
         }

      }
   }


   // 绘制状态条：type 0=生命(红) 1=精力(蓝) 2=疲劳(黄)，fill 为当前填充长度
   public void drawBar(Graphics g, int x, int y, int w, int h, int type, int fill) {
      // The corners are repainted after the black outline. A type outside 0 to 2 leaves the
      // background colour set, so its fill does not show. A fill of 0 draws nothing, and fill must
      // not exceed w - 1 to stay inside the border.
      g.setColor(0);
      g.drawRect(x, y, w, h);
      g.setColor(6771753);
      g.fillRect(x, y, 1, 1);
      g.fillRect(x + w, y, 1, 1);
      g.fillRect(x, y + h, 1, 1);
      g.fillRect(x + w, y + h, 1, 1);
      g.setColor(3090196);
      g.fillRect(x + 1, y + 1, w - 1, h - 1);
      if (type == 0) {
         g.setColor(16711680);
      } else if (type == 1) {
         g.setColor(30719);
      } else if (type == 2) {
         g.setColor(16773120);
      }

      g.fillRect(x + 1, y + 1, fill, h - 1);
   }


   // 按类型在角色集合中查找（fromParty 为 0 时搜小队，否则搜全部角色）
   public int findActorIndex(int kind, int fromParty) {
      // Returns the position inside the searched table, not the kind. The first match wins, and -1
      // means no match.
      int pos = -1;
      SlotTable list = actors;
      if (fromParty == 0) {
         list = actorList;
      }

      for(int i = 0; i < list.size(); ++i) {
         if (kind == ((Sprite)list.get(i)).kind) {
            list = null;
            pos = i;
            break;
         }
      }

      return pos;
   }


   // 按姓名查找角色，返回其 actorId
   public int findActorIdByName(String name) {
      // Returns the matched actor's actorId rather than its position, or -1 if none matches.
      // name must not be null; a null nameKey simply fails to match.
      int pos = -1;

      for(int i = 0; i < actors.size(); ++i) {
         if (name.equals(((Sprite)actors.get(i)).nameKey)) {
            pos = ((Sprite)actors.get(i)).actorId;
            break;
         }
      }

      return pos;
   }


   public void paint(Graphics g) {
      g.setFont(smallFont);
      switch(screenState) {
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 14:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 33:
         case 106:
         case S_MODE_MENU:
         case S_MODE_STOP_MENU:
         case S_SHOP:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
            int i;
            int q;
            // Every eighth frame a new weather burst is added to effects when weatherType is 1 or
            // 2. random.nextInt() % n can be negative, hence the Math.abs calls.
            if (weatherType > 0 && frameCounter % 8 == 0 && screenState != 9 && battleContext != -1) {
               i = 0;
               int side = 0;
               if (weatherType == 1) {
                  SpriteEffect leaf = new SpriteEffect(effectImages, effectCount, 0);

                  for(q = 0; q < effectCount; ++q) {
                     i = Math.abs(random.nextInt() % screenWidth);
                     side = Math.abs(random.nextInt() % 4);
                     // About one particle in four starts up to 63 pixels left of the screen and
                     // one in four up to 63 pixels right of it. The rest start inside the width.
                     if (side == 0) {
                        i = -1 * Math.abs(random.nextInt() % 64);
                     } else if (side == 3) {
                        i = Math.abs(random.nextInt() % 64) + screenWidth;
                     }

                     // The third argument ranges from -59 to -1 and the fourth from -1 to -3.
                     leaf.addParticle(q, i, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, screenHeight / 2);
                  }

                  effects.add(leaf);
               } else if (weatherType == 2) {
                  SpriteEffect snow = new SpriteEffect(effectImages, effectCount, 0);

                  for(q = 0; q < effectCount; ++q) {
                     i = Math.abs(random.nextInt() % screenWidth);
                     side = Math.abs(random.nextInt() % 4);
                     if (side == 0) {
                        i = -1 * Math.abs(random.nextInt() % 64);
                     } else if (side == 3) {
                        i = Math.abs(random.nextInt() % 64) + screenWidth;
                     }

                     // Here the third argument ranges from -29 to 0 and the fourth from -2 to 2.
                     // The fifth alternates between 4 and 3 by particle index.
                     snow.addParticle(q, i, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - q % 2, screenHeight / 2);
                  }

                  effects.add(snow);
               }
            }

            // Operator precedence groups this as (state is none of 22, 21, 10, 9) or battleContext
            // != -1. Those four states take the map path only while battleContext is set, and
            // otherwise fall through to the battle rendering below.
            if (screenState != 22 && screenState != 21 && screenState != 10 && screenState != 9 || battleContext != -1) {
               // The empty catch means an exception part way through leaves the scene partly
               // drawn, while the overlays after this block still paint.
               try {
                  int index;
                  // Nonzero tile sizes also guard the divisions in the foreground scan below.
                  if (tileWidth != 0 && tileHeight != 0 && screenState != 16) {
                     g.setColor(0);
                     g.fillRect(0, 0, screenWidth, screenHeight);
                     paintMapBuffered(g);

                     // imageCache, imageCacheX and imageCacheY are read in parallel, so spriteCount
                     // must not exceed imageCacheSize. Entries are shifted by imageOffsetX and imageOffsetY.
                     for(index = 0; index < spriteCount; ++index) {
                        if (imageCache[index] != null) {
                           drawImage(g, imageCache[index], imageCacheX[index] + imageOffsetX, imageCacheY[index] + imageOffsetY);
                        }
                     }

                     index = 0;
                     // On odd frames the whole screen flashes with textColor. flashTicks counts
                     // paint calls, so the flash lasts flashFrames repaints.
                     if (flashOn && flashTicks < flashFrames) {
                        if (frameCounter % 2 == 1) {
                           g.setColor(textColor);
                           g.fillRect(0, 0, screenWidth, screenHeight);
                        }

                        ++flashTicks;
                     }

                     int[] drawYs = new int[actors.size()];
                     int[] toDraw = new int[actors.size()];

                     for(q = 0; q < drawYs.length; ++q) {
                        drawYs[q] = ((Sprite)actors.get(q)).positionY + ((Sprite)actors.get(q)).frameHeight;
                        toDraw[q] = q;
                     }

                     // Selection sort of the actors by their bottom edge, so lower ones are drawn on top
                     for(q = 0; q < actors.size() - 1; ++q) {
                        int minY = drawYs[q];
                        int minIndex = toDraw[q];
                        int minSpot = q;

                        for(i = q + 1; i < actors.size(); ++i) {
                           // Because of the strict comparison and the swaps, actors with equal
                           // bottom edges may not keep their table order.
                           if (drawYs[i] < minY) {
                              minY = drawYs[i];
                              minIndex = toDraw[i];
                              minSpot = i;
                           }
                        }

                        drawYs[minSpot] = drawYs[q];
                        drawYs[q] = minY;
                        toDraw[minSpot] = toDraw[q];
                        toDraw[q] = minIndex;
                     }

                     for(q = 0; q < toDraw.length; ++q) {
                        Sprite actor = (Sprite)actors.get(toDraw[q]);
                        // Dead actors are never drawn. Off-screen ones are skipped too, and their
                        // animCounter stays paused.
                        if (!actor.alive) {
                           continue;
                        }

                        if (isOnScreen(actor)) {
                           actor.drawFrame(g, cameraX, cameraY);
                           // animCounter advances only for kinds 1 and 2, or for kind 0 while
                           // equipIndex is 2.
                           if (actor.kind == 0 && equipIndex == 2 || actor.kind == 1 || actor.kind == 2) {
                              ++actor.animCounter;
                           }
                        }
                     }

                     if (battleContext != -1) {
                        // Redraws the cells that isWalkable accepts on top of the actors, scanning
                        // a 35-pixel margin around the player frame. Math.abs assumes the camera
                        // offsets are zero or negative. Example: tileWidth 16, cameraX 0, offsetX
                        // 100 and frameWidth 24 give columns from 65/16 = 4 up to 159/16 + 1 = 10
                        // exclusive, so columns 4 to 9.
                        for(q = (Math.abs(cameraX) + player.offsetX - 35) / tileWidth; q < (Math.abs(cameraX) + player.offsetX + player.frameWidth + 35) / tileWidth + 1; ++q) {
                           for(i = (Math.abs(cameraY) + player.offsetY - 35) / tileHeight; i < (Math.abs(cameraY) + player.offsetY + player.frameHeight + 35) / tileHeight + 1; ++i) {
                              if (q >= 0 && q < mapWidth && i >= 0 && i < mapHeight && this.isWalkable(q, i)) {
                                 // Cell values start at 1 because 0 is rejected as empty, so the
                                 // image frame index is the cell value minus 1.
                                 GraphicsUtil.drawImageCell(g, tilesetImage, overlayLayer[q][i] - 1, tileWidth, tileHeight, 0, q * tileWidth + cameraX, i * tileHeight + cameraY);
                              }
                           }
                        }
                     }

                     if (barTarget != 0) {
                        // barValue steps by 2 on even frames toward barTarget. A barTarget of 0
                        // stops the stepping.
                        if (frameCounter % 2 == 0) {
                           if (barValue < barTarget) {
                              barValue += 2;
                           } else if (barValue > barTarget) {
                              barValue -= 2;
                           }
                        }

                        if (barValue < barTarget && barValue > 120) {
                           index = 120;
                        } else if (barValue > barTarget && barValue < 0) {
                           index = 0;
                        }
                     }
                  }

                  for(index = 0; index < effects.size(); ++index) {
                     ((SpriteEffect)effects.get(index)).render(g);
                  }
               } catch (Exception e) {
               }

               if (itemMenu != null) {
                  itemMenu.paint(g);
               }

               int textX;
               if (currentLevelName != null) {
                  // Right-aligned, 3 pixels from the edge.
                  textX = screenWidth - smallFont.stringWidth(currentLevelName) - 3;
                  drawOutlinedText(g, currentLevelName, textX, 2, 0, 16776960);
               }

               if (modeActive[0] && screenState != 11 && glassImage != null) {
                  // animTick % 5 bobs the image by 0 to 4 pixels.
                  drawImage(g, glassImage, player.offsetX + 3, player.offsetY - 13 + animTick % 5);
               }

               if (hasPendingUse) {
                  // Integer division floors the remaining ticks, so 95 ticks left shows 9.
                  i = (maxRows - elapsedTicks) / 10;
                  String counterText = "\u5269\u4f59\u65f6\u95f4\uff1a" + i;
                  textX = screenWidth - smallFont.stringWidth(counterText) - 5;
                  q = screenHeight - smallFont.getHeight() - 3;
                  g.setColor(textColor);
                  g.drawString(counterText, textX, q, Graphics.TOP | Graphics.LEFT);
               }
               // The break skips the battle rendering below.
               break;
            }

            // Reached in states 22, 21, 10 and 9 when battleContext is -1.
            paintMapBuffered(g);
            renderBattle(g);
            if (commandMenu != null && screenState != 9) {
               hasPopup = false;
               commandMenu.paint(g);
            }

            if (itemMenu != null) {
               itemMenu.paint(g);
            }
            break;
         case 105:
            g.setColor(0);
            // The pause screen fills only the top pauseBandHeight pixels. Lines are 22 pixels apart
            // and centred in that band, and the return skips the overlay passes.
            g.fillRect(0, 0, screenWidth, pauseBandHeight);
            String[] text = wrapText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", screenWidth);

            for(i = 0; i < text.length; ++i) {
               drawOutlinedText(g, text[i], (screenWidth - smallFont.stringWidth(text[i])) / 2, (pauseBandHeight - text.length * 22) / 2 + i * 22, 16776960, 0);
            }

            return;
      }

      // States from the first switch continue here to add overlays on top of the scene. States not
      // listed there draw their whole screen here.
      switch(screenState) {
         case 8:
         case 9:
            drawDialogue(g);
            break;
         case 10:
         case 12:
         case 21:
         case 22:
            if (screenState == 22) {
               drawMenuBar(g);
               drawCardGrid(g);
            }

            if (itemMenu != null) {
               drawMenuBar(g);
               drawCardGrid(g);
               itemMenu.paint(g);
            }

            if (targetMenu != null) {
               GraphicsUtil.fillAlphaRect(g, shadeColor, offsetX, offsetY, panelWidth, panelHeight);
               targetMenu.paint(g);
            }

            if (skillMenu != null) {
               drawMenuBar(g);
               drawCardList(g);
               skillMenu.paint(g);
            }

            if (messageBox != null) {
               if (blackout) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, screenHeight);
               }

               // dialogLines must be non-null whenever messageBox is set.
               if (dialogLines.length > 0) {
                  messageBox.paint(g);
               }
            }
            break;
         case 11:
         case 17:
         case 18:
         case 34:
         case 35:
         case 36:
         default:
            break;
         case 14:
            drawMenuBar(g);
            if (pauseMenu != null) {
               pauseMenu.paint(g);
            }
            break;
         case 13:
         case 15:
         case 23:
            if (screenState == 15 || screenState == 23 || screenState == 13 || prevScreenState == 15 && (screenState == 22 || screenState == 21)) {
               // blackScreen replaces the map with black, but the battle still renders on top of
               // it.
               if (blackScreen) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, screenHeight);
               } else {
                  paintMapBuffered(g);
               }

               renderBattle(g);
               if (battleOver && btnLoad != null) {
                  btnLoad.paint(g);
               }

               if (commandMenu != null) {
                  hasPopup = false;
                  commandMenu.paint(g);
               }

               if (skillMenu != null) {
                  skillMenu.paint(g);
               }

               if (messageBox != null) {
                  // dialogTicks grows by queueIndex on every paint, and the scene changes from
                  // inside paint once it reaches cellHeight, so the pace follows the repaint rate. A
                  // queueIndex of 0 never advances it.
                  messageBox.paint(g);
                  dialogTicks += queueIndex;
                  if (cellHeight > 0 && dialogTicks >= cellHeight) {
                     applyNextScene();
                  }
               }

               if (btnDefend != null) {
                  btnDefend.paint(g);
               }
            }
            break;
         case 16:
            drawLoading(g);
            break;
         case 19:
            drawMenuBar(g);
            drawCardPanel(g);
            break;
         case 20:
            drawMenuBar(g);
            drawTopLayer(g);
            break;
         case 33:
            drawMenuBar(g);
            if (pauseMenu != null) {
               pauseMenu.paint(g);
            }

            GraphicsUtil.fillAlphaRect(g, shadeColor, offsetX, offsetY, panelWidth, panelHeight);
            if (soundMenu != null) {
               soundMenu.paint(g);
            }
            break;
         case 106:
            if (choiceMenu != null) {
               choiceMenu.paint(g);
            }
            break;
         case S_MODE_MENU:
            if (modeMenu != null) {
               modeMenu.paint(g);
            }
            break;
         case S_MODE_STOP_MENU:
            if (modeStopMenu != null) {
               modeStopMenu.paint(g);
            }
            break;
         case S_SHOP:
            if (buySellMenu != null) {
               buySellMenu.paint(g);
            }
            break;
         case 111:
         case 112:
            if (shopItemMenu != null) {
               shopItemMenu.paint(g);
            }

            if (tradeMenu != null) {
               tradeMenu.paint(g);
            }

            g.setColor(colorYellow);
            String txt = "当前持有" + money + "文";
            // Right-aligned 6 pixels from the edge and 3 above the bottom.
            g.drawString(txt, screenWidth - smallFont.stringWidth(txt) - 6, screenHeight - smallFont.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
            break;
         case 113:
            if (backButton != null) {
               backButton.paint(g);
            }
            break;
         case 114:
            if (btnMap != null) {
               btnMap.paint(g);
            }
            break;
         case 115:
            drawOutlinedText(g, "[由tk激活分享]", 5, screenHeight - smallFont.getHeight() - 5, 0, 16776960);
            if (btnShop != null) {
               btnShop.paint(g);
            }
            break;
         case 116:
            drawOutlinedText(g, "[由tk激活分享]", 5, screenHeight - smallFont.getHeight() - 5, 0, 16776960);
            if (btnInfo != null) {
               btnInfo.paint(g);
            }
            break;
         case 117:
            if (btnConfirm != null) {
               btnConfirm.paint(g);
            }
      }

      // Third pass, for states that the second switch leaves to its default branch.
      switch(screenState) {
         case 17:
            drawTextPage(g);
            break;
         case 34:
            drawMenuBar(g);
            if (pauseMenu != null) {
               pauseMenu.paint(g);
            }

            GraphicsUtil.fillAlphaRect(g, shadeColor, offsetX, offsetY, panelWidth, panelHeight);
            if (saveMenu != null) {
               saveMenu.paint(g);
            }
            break;
         case 35:
            drawMenuBar(g);
            if (pauseMenu != null) {
               pauseMenu.paint(g);
            }

            // With prevScreenState 110 the overlay spans the whole screen instead of the panel
            // rectangle.
            if (screenState == 35 && prevScreenState == 110) {
               GraphicsUtil.fillAlphaRect(g, shadeColor, 0, 0, screenWidth, screenHeight);
            } else {
               GraphicsUtil.fillAlphaRect(g, shadeColor, offsetX, offsetY, panelWidth, panelHeight);
            }

            if (loadMenu != null) {
               loadMenu.paint(g);
            }
            break;
         case 36:
            drawTextPage(g);
            break;
         case 100:
            g.setColor(textColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (imgUi != null) {
               g.drawImage(imgUi, (screenWidth - imgUi.getWidth()) / 2, (screenHeight - imgUi.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 110:
            drawIntro(g);
      }

   }

    public long tickTime;



    public void drawLoading(Graphics g) {
        int x = 22;
        int y = 178;
        int w = 190;
        int h = 7;
        String caption = "游戏载入中...";
        int textY = 123;
        // The text is centred on its width, then shifted 7 px right when drawn.
        int captionX = (screenWidth - smallFont.stringWidth(caption)) / 2;

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(imgHudFrame, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x9b6d00);
        // The frame starts right after the left end image and spans w - 1 px. The same image is
        // drawn again with transform 2 at the far end.
        g.drawRect(x + imgHudFrame.getWidth(), y - 1, w - 1, h - 1);
        GraphicsUtil.drawTransformedImage(g, imgHudFrame, 0, 0, imgHudFrame.getWidth(), imgHudFrame.getHeight(), 2, x + imgHudFrame.getWidth() + w, y);
        g.setColor(0xcb8f00);
        g.drawString(caption, captionX + 7, textY, Graphics.TOP | Graphics.LEFT);

        // Returning here keeps loadLineCount out of the division below. The frame and caption are
        // already drawn by this point.
        if (loadLineCount <= 0) return;

        // progress bar width, clamped to the frame
        int progressW = (scriptLine + 1) * (w - 1) / loadLineCount;
        // Example with w = 190: scriptLine 4 of loadLineCount 10 gives 5 * 189 / 10 = 94 px.
        // scriptLine 10 of 10 would give 207, which is cut back to 189.
        if (progressW > w - 1) progressW = w - 1;

        // The bar fills only while eventQueue is set. Its five rows are shaded in pairs for h = 7:
        // rows 0 and 4, then rows 1 and 3, then the single centre row.
        if (eventQueue != null) {
            g.setColor(0xc88e00);
            g.fillRect(x + imgHudFrame.getWidth(), y, progressW, 1);
            g.fillRect(x + imgHudFrame.getWidth(), y + h - 3, progressW, 1);
            g.setColor(0xe0a000);
            g.fillRect(x + imgHudFrame.getWidth(), y + 1, progressW, 1);
            g.fillRect(x + imgHudFrame.getWidth(), y + h - 4, progressW, 1);
            g.setColor(0xffb601);
            g.fillRect(x + imgHudFrame.getWidth(), y + 2, progressW, h - 6);
        }
    }


    public void drawDialogue(Graphics g) {
        drawFramedBox(g, background, 2, screenHeight - 52, screenWidth - 4, 47);
        if (bannerImage != null) {
            // With a banner, the name moves to x = 45 to clear the banner drawn at x = 4.
            drawOutlinedText(g, currentLine, 45, screenHeight - 52 - smallFont.getHeight() + 1, textColor, 0);
        } else {
            drawOutlinedText(g, currentLine, 6, screenHeight - 52 - smallFont.getHeight() + 1, textColor, 0);
        }

        if (bannerImage != null) {
            drawImage(g, bannerImage, 4, screenHeight - 53 - bannerImage.getHeight());
        }

        if (pageFullyShown) {
            drawImage(g, adImage, screenWidth - 15, screenHeight - 15 + animPhase);
        }

        // At typewriterPhase 0 the first line is revealed one character per
        // call; at 1 it is shown whole and the next line is revealed; at 2 both are shown.
        // charIndex restarts at 0 on each step.
        if (typewriterPhase == 0) {
            // An empty line has length 0, so this test fails at once and the phase advances
            // without drawing a partial string. dialogueLines and lineIndex must be valid before
            // this call.
            int len = dialogueLines[lineIndex].length();
            if (charIndex <= len - 1) {
                charIndex++;
                // The rows sit at fixed heights: the first at screenHeight - 46 and the second 18
                // px lower. The (lineIndex - lineIndex) term is always 0.
                g.drawString(dialogueLines[lineIndex].substring(0, charIndex), 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            } else {
                typewriterPhase++;
                charIndex = 0;
            }
        }
        // These are plain ifs rather than else-if, so a phase that just finished hands over in the
        // same call and the completed line is still drawn on that frame.
        if (typewriterPhase == 1) {
            g.drawString(dialogueLines[lineIndex], 9, screenHeight - 67 + 21 + (lineIndex - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            // When lineIndex is the last entry (for example length 3 and lineIndex 2) there is no
            // second line, so the page counts as finished after one line.
            if (dialogueLines.length - lineIndex < 2) {
                // pageFullyShown marks the page as fully shown. It also enables the image drawn
                // earlier, offset by animPhase.
                pageFullyShown = true;
                return;
            }
            int len = dialogueLines[lineIndex + 1].length();
            if (charIndex <= len - 1) {
                charIndex++;
                g.drawString(dialogueLines[lineIndex + 1].substring(0, charIndex), 9, screenHeight - 67 + 21 + (lineIndex + 1 - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
            } else {
                typewriterPhase++;
                charIndex = 0;
            }
        }
        // Phase 2 is only reached after phase 1 found a second line, so lineIndex + 1 is in range
        // here.
        if (typewriterPhase == 2) {
            pageFullyShown = true;
            for (int i = 0; i < 2; i++)
                g.drawString(dialogueLines[lineIndex + i], 9, screenHeight - 67 + 21 + (lineIndex + i - lineIndex) * 18, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Draws the party cards, the selected role's stat sheet and the equipment panel.
     */
    public void drawCardPanel(Graphics g) {
        int panelX = (offsetX + 7);
        int panelY = offsetY + 35;
        int cardW = 22;
        int cardH = 38;
        int cardPitch = 25;
        int statsH = 124;
        int equipH = 166;
        int gapX = 2;
        int gapY = 3;
        int lineH = 10;
        // kind, not list position, indexes the per-role stat arrays, so it must be 0..2 to fit
        // their size of 3.
        byte roleIndex = ((Sprite) actorList.get(currentRoleIndex)).kind;

        for (int i = 0; i < 3; i++) {
            g.setColor(0xd6a14b);
            g.drawRect(panelX + i * cardPitch, panelY, cardW, cardH);
            g.setColor(0xc18337);
            g.fillRect(panelX + 1 + i * cardPitch, panelY + 1, cardW - 1, cardH - 1);
        }

        for (int j = 0; j < actorList.size(); j++) {
            Sprite role = (Sprite) actorList.get(j);
            if (j == currentRoleIndex) {
                // Role sheets are cut into a 3 by 3 grid. The selected role animates across the
                // columns of the top row; the others show the first cell.
                GraphicsUtil.drawTransformedImage(g, role.mainImage,
                        role.mainImage.getWidth() / 3 * dataBuffer[roleWalkTick * 6 / 9], 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        panelX + j * cardPitch + (cardW - role.mainImage.getWidth() / 3) / 2 + 1,
                        panelY + (cardH - role.mainImage.getHeight() / 3) / 2);
                roleWalkTick++;
                // roleWalkTick * 6 / 9 picks the dataBuffer entry, so each entry is held for about
                // one and a half calls. With 4 entries, values 0..5 map to 0,0,1,2,2,3 and 6 wraps
                // back to 0. drawCardList advances the same counter.
                if ((roleWalkTick * 6) / 9 > dataBuffer.length - 1)
                    roleWalkTick = 0;

                g.setColor(0xffffff);
                g.drawRect(panelX - 1 + j * cardPitch, panelY - 1, cardW + 2, cardH + 2);
                g.setColor(0x9a7a37);
                g.drawRect(panelX - 2 + j * cardPitch, panelY - 2, cardW + 4, cardH + 4);
            } else {
                GraphicsUtil.drawTransformedImage(g, role.mainImage, 0, 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        panelX + j * cardPitch + (cardW - role.mainImage.getWidth() / 3) / 2 + 1,
                        panelY + (cardH - role.mainImage.getHeight() / 3) / 2);
                // Unselected cards are dimmed with a borderColor overlay instead of getting the
                // highlight frame.
                GraphicsUtil.fillAlphaRect(g, borderColor, panelX - 2 + j * cardPitch, panelY - 2, cardW + 4, cardH + 4);
            }
        }

        // The two side pieces from the six-column headerImage appear only when there is more than
        // one role to switch between.
        if (actorList.size() > 1) {
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 3, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, 0, panelY - 4);
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 2, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0,
                    panelX + (actorList.size() - 1) * cardPitch + cardW - 6, panelY - 4);
        }

        drawFramedBox(g, cardFrame, panelX, panelY + cardH + 4, cardPitch * 3 - 2, statsH);
        // cardIcon holds three rows, chosen by the kind from expToNextLevel. imgPanel holds seven
        // stat labels, taken one row at a time at lineH spacing.
        GraphicsUtil.drawTransformedImage(g, cardIcon,
                0, getMember(currentRoleIndex).kind * (cardIcon.getHeight() / 3), cardIcon.getWidth(), cardIcon.getHeight() / 3, 0,
                panelX + gapX + 18, panelY + cardH + 4 + gapY);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, 0, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH);
        GraphicsUtil.drawDigits(g, cardImages[0], roleLevel[roleIndex] + "", panelX + gapX + 30, panelY + cardH + 4 + gapY + lineH, 2);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH * 2);
        // Each digit from cardImages[0] is width / 10 wide, and the separator cardImages[1]
        // follows four digit cells. A 60 px strip gives 6 px digits, so the separator sits 24 px
        // in.
        GraphicsUtil.drawDigits(g, cardImages[0], hpValues[roleIndex] + "", panelX + gapX, panelY + cardH + 4 + gapY + lineH * 3, 4);
        g.drawImage(cardImages[1], panelX + gapX + cardImages[0].getWidth() / 10 * 4, panelY + cardH + 4 + gapY + lineH * 3, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawDigits(g, cardImages[0], maxHpValues[roleIndex] + "", panelX + gapX + cardImages[0].getWidth() / 10 * 4 + cardImages[1].getWidth(), panelY + cardH + 4 + gapY + lineH * 3, 4);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 2, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH * 4);
        GraphicsUtil.drawDigits(g, cardImages[0], actorMp[roleIndex] + "", panelX + gapX, panelY + cardH + 4 + gapY + lineH * 5, 4);
        g.drawImage(cardImages[1], panelX + gapX + cardImages[0].getWidth() / 10 * 4, panelY + cardH + 4 + gapY + lineH * 5, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawDigits(g, cardImages[0], actorMaxMp[roleIndex] + "", panelX + gapX + cardImages[0].getWidth() / 10 * 4 + cardImages[1].getWidth(), panelY + cardH + 4 + gapY + lineH * 5, 4);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 3, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH * 6);
        // Values are capped at 999999 so they never exceed the six digit cells.
        if (roleExp[roleIndex] >= 999999) {
            GraphicsUtil.drawDigits(g, cardImages[0], "999999", panelX + gapX + 5, panelY + cardH + 4 + gapY + lineH * 7, 6);
        } else {
            GraphicsUtil.drawDigits(g, cardImages[0], roleExp[roleIndex] + "", panelX + gapX + 5, panelY + cardH + 4 + gapY + lineH * 7, 6);
        }
        g.drawImage(cardImages[1], panelX + gapX + cardImages[0].getWidth() / 10 * 6 + 5, panelY + cardH + 4 + gapY + lineH * 7, Graphics.TOP | Graphics.LEFT);
        // The capped value is levelStartExp plus expToNextLevel, not levelStartExp alone.
        if ((levelStartExp[roleIndex] + expToNextLevel(roleIndex)) >= 999999) {
            GraphicsUtil.drawDigits(g, cardImages[0], "999999", panelX + gapX + 5, panelY + cardH + 4 + gapY + lineH * 8, 6);
        } else {
            GraphicsUtil.drawDigits(g, cardImages[0], (levelStartExp[roleIndex] + expToNextLevel(roleIndex)) + "", panelX + gapX + 5, panelY + cardH + 4 + gapY + lineH * 8, 6);
        }

        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 4, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH * 9);
        GraphicsUtil.drawDigits(g, cardImages[0], actorSpeed[roleIndex] + "", panelX + gapX + 30, panelY + cardH + 4 + gapY + lineH * 9, 3);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 5, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH * 10);
        GraphicsUtil.drawDigits(g, cardImages[0], actorDefense[roleIndex] + "", panelX + gapX + 30, panelY + cardH + 4 + gapY + lineH * 10, 3);
        GraphicsUtil.drawTransformedImage(g, imgPanel, 0, imgPanel.getHeight() / 7 * 6, imgPanel.getWidth(), imgPanel.getHeight() / 7, 0,
                panelX + gapX, panelY + cardH + 4 + gapY + lineH * 11);
        GraphicsUtil.drawDigits(g, cardImages[0], actorAttack[roleIndex] + "", panelX + gapX + 30, panelY + cardH + 4 + gapY + lineH * 11, 3);

        // 装备
        drawFramedBox(g, cardFrame, panelX + 2 * cardPitch + cardW + 4, panelY, 86, equipH);
        g.drawImage(badgeImage, panelX + 2 * cardPitch + cardW + 90 - badgeImage.getWidth(), panelY, Graphics.TOP | Graphics.LEFT);

        // buttonRects gives absolute screen positions, not shifted by offsetX or offsetY. Each of
        // the five slot frames is placed relative to it.
        g.drawImage(armRoleImage, buttonRects[roleIndex][0], buttonRects[roleIndex][1], Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++)
            g.drawImage(armFrameImage, buttonRects[roleIndex][0] + cardOffsets[roleIndex][i][0], buttonRects[roleIndex][1] + cardOffsets[roleIndex][i][1], Graphics.TOP | Graphics.LEFT);
        if (armMenu != null)
            armMenu.paint(g);
        if (equipInfoMenu != null) equipInfoMenu.paint(g);
        // Once equipInfoTicks equals 20, the item menu is dropped and a gc hint is issued to reclaim
        // it. equipInfoTiming clears even when there was no menu.
        if (equipInfoTicks == 20) {
            if (equipInfoMenu != null) {
                equipInfoMenu = null;
                System.gc();
            }
            equipInfoTiming = false;
        }

    }


    public void drawCardList(Graphics g) {
        int gapX = 8;
        int gapY = 33;
        int cardW = 52;
        int cardH = 38;
        int cardPitch = 54;
        int barW = 28;
        int barH = 4;

        for (int i = 0; i < 3; i++) {
            // 卡面
            drawFramedBox(g, cardFrame, (offsetX + gapX) + i * cardPitch, offsetY + gapY, cardW, cardH);
        }


        for (int j = 0; j < actorList.size(); j++) {
            Sprite role = (Sprite) actorList.get(j);
            byte roleIndex = ((Sprite) actorList.get(j)).kind;

            // HP
            if (hpValues[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], hpValues[roleIndex] + "", (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3), offsetY + gapY + 4, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[4].getWidth() * i, offsetY + gapY + 4, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (maxHpValues[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], maxHpValues[roleIndex] + "", (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth(), offsetY + gapY + 4, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth() + cardImages[4].getWidth() * i, offsetY + gapY + 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.drawImage(cardImages[3], (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3, offsetY + gapY + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x593210);
            g.drawRect((offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + 2, offsetY + gapY + 2 + cardImages[3].getHeight(), barW, barH);
            g.setColor(0x990000);
            g.fillRect((offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY + 3 + cardImages[3].getHeight(), barW - 1, barH - 1);
            g.setColor(0xff3366);
            // The fill width scales with hp: 50 of 200 gives 27 * 50 / 200 = 6 px. maxHpValues for
            // a listed role must be non-zero because it divides here.
            g.fillRect((offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY + 3 + cardImages[3].getHeight(), (barW - 1) * hpValues[roleIndex] / maxHpValues[roleIndex], barH - 1);
            if (actorMp[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], actorMp[roleIndex] + "", (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3), offsetY + gapY + 21, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[4].getWidth() * i, offsetY + gapY + 21, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (actorMaxMp[roleIndex] <= 999) {
                GraphicsUtil.drawDigits(g, cardImages[2], actorMaxMp[roleIndex] + "", (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth(), offsetY + gapY + 21, 3);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawImage(cardImages[4], (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3 + cardImages[3].getWidth() + cardImages[4].getWidth() * i, offsetY + gapY + 21, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawImage(cardImages[3], (offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + cardImages[2].getWidth() / 10 * 3, offsetY + gapY + 19, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x593210);
            g.drawRect((offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + 2, offsetY + gapY + 19 + cardImages[3].getHeight(), barW, barH);
            g.setColor(0x6699);
            g.fillRect((offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY + 20 + cardImages[3].getHeight(), barW - 1, barH - 1);
            g.setColor(0x33ffff);
            // The same rule applies to MP: actorMaxMp must be non-zero.
            g.fillRect((offsetX + gapX) + j * cardPitch + (role.mainImage.getWidth() / 3) + 3, offsetY + gapY + 20 + cardImages[3].getHeight(), (barW - 1) * actorMp[roleIndex] / actorMaxMp[roleIndex], barH - 1);

            if (j == currentRoleIndex) {
                GraphicsUtil.drawTransformedImage(g, role.mainImage,
                        role.mainImage.getWidth() / 3 * dataBuffer[roleWalkTick * 6 / 9], 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        (offsetX + gapX) + j * cardPitch + 1, offsetY + gapY + 1);

                roleWalkTick++;
                if ((roleWalkTick * 6) / 9 > dataBuffer.length - 1)
                    roleWalkTick = 0;
                g.setColor(0xffffff);
                g.drawRect((offsetX + gapX) + j * cardPitch - 1, offsetY + gapY - 1, cardW + 1, cardH + 1);
                g.setColor(0x9a7a37);
                g.drawRect((offsetX + gapX) + j * cardPitch - 2, offsetY + gapY - 2, cardW + 3, cardH + 3);
            } else {
                GraphicsUtil.drawTransformedImage(g, role.mainImage, 0, 0,
                        role.mainImage.getWidth() / 3, role.mainImage.getHeight() / 3, 0,
                        (offsetX + gapX) + j * cardPitch + 1, offsetY + gapY + 1);
                GraphicsUtil.fillAlphaRect(g, borderColor, (offsetX + gapX) + j * cardPitch, offsetY + gapY, cardW, cardH);
            }
        }

        if (actorList.size() > 1) {
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 3, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, (offsetX + gapX) - 4, offsetY + gapY - 3);
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 2, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0,
                    (offsetX + gapX) + (actorList.size() - 1) * cardPitch + cardW - 7, offsetY + gapY - 3);
        }
    }


    public void drawTopLayer(Graphics g) {
        if (questMenu != null) questMenu.paint(g);
        int boxX = ((offsetX + 7));
        int boxY = offsetY + 134;
        int descW = 162;
        int descH = 69;
        if (cardFrame != null) {
            drawFramedBox(g, cardFrame, boxX, boxY, descW, descH);
            if (currentMenu != null) currentMenu.paint(g, boxX + 4, boxY + 6, 0x141004, 0x88440f);
        }

    }


    public void drawCardGrid(Graphics g) {
        int originX = 13;
        int originY = 37;
        int spacingX = 3;
        int spacingY = 3;
        int cardW = 16;
        int cardH = 16;

        // The grid has 24 cells in 3 rows of 8. The pitch is 19 px, so cell 10 sits at row 1,
        // column 2, 38 px right of and 19 px below the origin.
        for (int i = 0; i < 24; i++) {
            int row = i / 8;
            int col = i % 8;
            int drawX = offsetX + originX + col * (cardW + spacingX);
            int drawY = offsetY + originY + row * (cardH + spacingY);

            g.setColor(0xc48638);
            g.fillRect(drawX, drawY, cardW, cardH);
            g.setColor(0xae6522);
            g.drawRect(drawX, drawY, cardW - 1, cardH - 1);
        }

        int baseX = (offsetX + 7);
        int baseY = offsetY + 102;
        int w = 162;
        int h = 100;
        if (cardFrame != null) {
            drawFramedBox(g, cardFrame, baseX, baseY, w, h);
            if (currentMenu != null) currentMenu.paint(g, baseX + 4, baseY + 6, 0x141004, 0x88440f);
        }
    }


    public void drawMenuBar(Graphics g) {
        int baseX = offsetX;
        int baseY = offsetY;
        int areaW = panelWidth;
        int areaH = panelHeight;

        // Screen 35 with menu 110 draws the frame over the whole screen. With prevScreenState 110
        // nothing else is drawn.
        if (screenState == 35 && prevScreenState == 110) {
            drawFramedBox(g, background, 0, 0, screenWidth, screenHeight);
        } else {
            drawFramedBox(g, background, baseX, baseY, areaW, areaH);
        }

        if (prevScreenState == 110) return;

        g.drawImage(tabStripImage, baseX + 7, baseY + 7, Graphics.TOP | Graphics.LEFT);

        // tabStripImage is a strip of menuTabCount tabs 16 px apart, and every tab except menuTab is
        // dimmed. menuTabCount must be non-zero whenever this point is reached, since it divides the
        // tab width below.
        for (int i = 0; i < menuTabCount; i++) {
            if (menuTab != i) {
                GraphicsUtil.fillAlphaRect(g, borderColor, baseX + 7 + i * 16, baseY + 7, tabStripImage.getWidth() / menuTabCount, tabStripImage.getHeight());
            }
        }

        g.setColor(0xffffff);
        g.drawRect(baseX + 6 + menuTab * 16, baseY + 6, tabStripImage.getWidth() / menuTabCount + 1, tabStripImage.getHeight() + 1);
        g.setColor(0x9a7a37);
        g.drawRect(baseX + 5 + menuTab * 16, baseY + 5, tabStripImage.getWidth() / menuTabCount + 3, tabStripImage.getHeight() + 3);

        // The side pieces and the count box with closeImage appear only while battleContext is
        // non-negative.
        if (battleContext >= 0) {
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    0, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, baseX, baseY + 4);
            GraphicsUtil.drawTransformedImage(g, headerImage,
                    headerImage.getWidth() / 6, 0, headerImage.getWidth() / 6, headerImage.getHeight(), 0, baseX + 7 + (tabStripImage.getWidth()) - 4, baseY + 4);
        }

        if (battleContext >= 0) {
            g.setColor(0xc78a3c);
            g.drawRect(baseX + 7 + (tabStripImage.getWidth()) + 10, baseY + 6, 71, 16);
            g.setColor(0xb06823);
            g.fillRect(baseX + 7 + (tabStripImage.getWidth()) + 11, baseY + 7, 70, 15);
            GraphicsUtil.drawDigits(g, cardImages[0], money + "", baseX + 7 + tabStripImage.getWidth() + 20, baseY + 11, 5);
            g.drawImage(closeImage, baseX + areaW - 23, baseY + 8, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xa75617);
        // This is a 2 px rule (7 - 5) under the tab strip, inset 7 px on each side.
        g.fillRect(baseX + 7, baseY + 7 + 4 + tabStripImage.getHeight(), areaW - 7 * 2, 7 - 5);
    }

 public static ResourcePack secondaryLoader;

 public static int gameState;

 public int selectedItem;

 public int[] layerValues;

 public boolean swingReturning;

 public int stepValue;

    
   
    /**
     * This draws one battle frame in a fixed order: panel, optional flash, the enemy layer (leap,
     * numbers or plain), the party layer, the current skill's frame for currentSkill, then all effects.
     * enemies and partyMembers must hold 1..3 entries to match the three slots. Reaching a skill's
     * last frame calls handleEvent.
     */
    public void renderBattle(Graphics g)
    {
        g.setFont(smallFont);
        drawPartyPanel(g, -1);
        if (GameCanvas.heroCasting || enemyCasting)
        {
            switch (currentSkill)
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
                            g.setColor(textColor);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    break;
            }
        }
        if (enemyHurt)
        {
            String text = "-" + heroActionValue;
            Sprite[] targets = enemies;
            int baseX = Sprite.hudX;
            int baseY = Sprite.hudY;
            int color = textColor;
            // heroSkillHeals switches the display to the party side: a plus sign, the party anchor
            // shifted by (+5, -10), and green text.
            if (heroSkillHeals)
            {
                text = "+" + heroActionValue;
                targets = partyMembers;
                baseX = Sprite.anchorX + 5;
                baseY = Sprite.anchorY - 10;
                color = colorGreen;
            }
            else
            {
                // The enemy being hit is drawn even when its health is 0, so it stays visible
                // under its number.
                enemies[activeIndex].drawBody(g, slotOffsetX[activeIndex], slotOffsetY[activeIndex]);
            }
            if (isSkipping)
            {
                heroSkillHitsAll = false;
                // When getSkillData(currentSkill, 4) is 2, the number goes on every sprite of the side
                // that isn't defeated. Any other value puts it on activeIndex only.
                if (getSkillData(currentSkill, 4) == 2) {
                    heroSkillHitsAll = true;
                }
                if (heroSkillHitsAll)
                {
                    for (int i = 0; i < targets.length; i++)
                    {
                        if (targets[i].defeated) {
                            continue;
                        }
                        // Shaking starts only on effect frame 1 and only on the enemy side; with
                        // heroSkillHeals the party sprites never shake here.
                        if (effectFrame == 1) {
                            if (!heroSkillHeals) {
                                targets[i].shake(3);
                            }
                        }
                        GameCanvas.drawOutlinedText(g, text, baseX + slotOffsetX[i], baseY + slotOffsetY[i] - 5, 0, color);
                    }
                }
                else
                {
                    if (effectFrame == 1) {
                        if (!heroSkillHeals) {
                            targets[activeIndex].shake(3);
                        }
                    }
                    GameCanvas.drawOutlinedText(g, text, baseX + slotOffsetX[activeIndex] + 5, baseY + slotOffsetY[activeIndex] - 5, 0, color);
                }
            }
            else
            {
                if (effectFrame == 1) {
                    enemies[activeIndex].shake(3);
                }
                GameCanvas.drawOutlinedText(g, "-" + heroActionValue, Sprite.hudX + slotOffsetX[activeIndex] + 5, Sprite.hudY + slotOffsetY[activeIndex], 0, textColor);
            }
            // When heroSkillHeals is off, the activeIndex enemy was already drawn before the numbers and
            // is skipped here so it is not drawn twice. Enemies with health 0 or less are not
            // drawn.
            for (int i = 0; i < enemies.length; i++)
            {
                if (((heroSkillHeals) || (i != activeIndex)) && (enemies[i].health > 0)) {
                    enemies[i].drawBody(g, slotOffsetX[i], slotOffsetY[i]);
                }
            }
        }
        else if ((enemyAttacking) && (effectFrame >= 6))
        {
            for (int i = 0; i < enemies.length; i++) {
                if ((i != attackQueue[0]) && (enemies[i].health > 0))
                {
                    enemies[i].drawBody(g, slotOffsetX[i], slotOffsetY[i]);
                }
                else
                {
                    if (effectFrame == 8) {
                        enemies[attackQueue[0]].formIndex = 1;
                    }
                    // The frame is stepped back before it is saved in savedFrame, so the step-back sticks.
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
                    int savedFrame = effectFrame;
                    if (effectFrame >= 7) {
                        effectFrame = 7;
                    }
                    // This is a cubic arc on the clamped frame: (f-4)^3 - 27 gives -26 at frame 5,
                    // -19 at frame 6 and 0 from frame 7 on. The sprite is lifted while it travels
                    // and lands on the last step.
                    int arcOffset = (effectFrame - 4) * (effectFrame - 4) * (effectFrame - 4) - 27;
                    enemies[attackQueue[0]].jumpOffset = arcOffset;
                    // This moves over 7 steps from the enemy's own slot toward the attacker's
                    // anchor, stopping one attacker-tile width minus 5 short. With anchorX - hudX
                    // = 100 and a tile width of 30 the x offset is 64 at frame 6 and 75 at frame
                    // 7, using integer division. The leading and trailing Sprite.hudX cancel, so
                    // drawBody gets an offset.
                    enemies[attackQueue[0]].drawBody(g, Sprite.hudX + slotOffsetX[attackQueue[0]] + ((Sprite.anchorX - Sprite.hudX) - actImages[attackerIndex][0].getWidth() + 5) * effectFrame / 7 - Sprite.hudX, Sprite.hudY + slotOffsetY[attackQueue[0]] + ((Sprite.anchorY + slotOffsetY[attackerIndex]) - (Sprite.hudY + slotOffsetY[attackQueue[0]])) * effectFrame / 7 - Sprite.hudY + arcOffset);
                    effectFrame = savedFrame;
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
            byte[] drawOrder = {1, 0, 2};
            if (enemies.length == 1)
            {
                if (enemies[0].health > 0) {
                    enemies[0].drawBody(g, slotOffsetX[0], slotOffsetY[0]);
                }
            }
            else {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[drawOrder[i]].health > 0) {
                        enemies[drawOrder[i]].drawBody(g, slotOffsetX[drawOrder[i]], slotOffsetY[drawOrder[i]]);
                    }
                }
            }
        }
        if (heroAttacking)
        {
            for (int i = 0; i < partyMembers.length; i++)
            {
                drawPartyPanel(g, i);
                if (i == activeUnits[0])
                {
                    // A party member whose kind is 1 never pauses. The others are held at frame
                    // 3/4 once per unit of direction, because the step-back happens before savedFrame is
                    // saved.
                    if ((effectFrame == 4) && (direction > 0) && (partyMembers[i].kind != 1))
                    {
                        effectFrame -= 1;
                        direction -= 1;
                    }
                    int savedFrame = effectFrame;
                    // The member reaches the target at frame 3 and stays there. The real frame
                    // count is restored after the draw.
                    if (effectFrame >= 3) {
                        effectFrame = 3;
                    }
                    // actorElement has three entries, so kind must be 0..2 here.
                    if (actorElement[partyMembers[i].kind] == 1)
                    {
                        partyMembers[activeUnits[0]].jumpOffset = 0;
                    }
                    lastEnemyType = partyMembers[i].kind;
                    // x moves from the anchor toward Sprite.hudX over 3 steps, and y moves from
                    // the member's slot to the activeIndex slot. With anchorX - hudX = 90 the x
                    // offset goes -30, -60, -90.
                    partyMembers[activeUnits[0]].drawBody(g, Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.anchorX - Sprite.hudX) * effectFrame / 3 - Sprite.anchorX, Sprite.anchorY + slotOffsetY[activeUnits[0]] + (Sprite.hudY + slotOffsetY[activeIndex] - (Sprite.anchorY + slotOffsetY[activeUnits[0]])) * effectFrame / 3 - Sprite.anchorY);
                    effectFrame = savedFrame;
                }
            }
        }
        else if (heroHurt)
        {
            if (enemySkillHeals)
            {
                // currentSkill 1 puts a rising plus-number over every enemy that isn't defeated. Other
                // values use slot 0 only.
                if (currentSkill == 1)
                {
                    for (int i = 0; i < enemies.length; i++) {
                        if (!enemies[i].defeated) {
                            drawOutlinedText(g, "+" + enemyActionValue, Sprite.hudX + slotOffsetX[i] + 5, Sprite.hudY + slotOffsetY[i] - 10 - effectFrame * 2, 0, colorGreen);
                        }
                    }
                }
                else
                {
                    drawOutlinedText(g, "+" + enemyActionValue, Sprite.hudX + slotOffsetX[0] + 5, Sprite.hudY + slotOffsetY[0] - 10 - effectFrame * 2, 0, colorGreen);
                }
            }
            else
            {
                for (int i = 0; i < partyMembers.length; i++) {
                    if (!partyMembers[i].defeated)
                    {
                        // With enemySkillHitsAll set, attackerIndex follows the loop, so every living
                        // member gets its number. attackerIndex is left at the last living member
                        // for later skill code. Otherwise the number is drawn at the existing
                        // attackerIndex once per living member.
                        if (enemySkillHitsAll) {
                            attackerIndex = i;
                        }
                        if (effectFrame == 1) {
                            partyMembers[attackerIndex].shake(3);
                        }
                        // The number rises 2 px per effect frame from 10 px above the anchor.
                        drawOutlinedText(g, "-" + enemyActionValue, Sprite.anchorX + slotOffsetX[attackerIndex] + 5, Sprite.anchorY + slotOffsetY[attackerIndex] - 10 - effectFrame * 2, 0, textColor);
                    }
                }
            }
            byte[] drawOrder = {1, 0, 2};
            if (partyMembers.length == 1) {
                drawPartyPanel(g, 0);
            } else {
                for (int i = 0; i < partyMembers.length; i++) {
                    drawPartyPanel(g, drawOrder[i]);
                }
            }
        }
        else
        {
            byte[] drawOrder = {1, 0, 2};
            if (partyMembers.length == 1) {
                drawPartyPanel(g, 0);
            } else {
                for (int i = 0; i < partyMembers.length; i++) {
                    drawPartyPanel(g, drawOrder[i]);
                }
            }
        }
        if ((GameCanvas.heroCasting) || (enemyCasting))
        {
            // This is the event id handed to handleEvent once the skill finishes: 31 with
            // enemyCasting, otherwise 30.
            int eventId = 30;
            if (enemyCasting) {
                eventId = 31;
            }
            if (!enemyCasting) {
                // The skill name is shown only when enemyCasting is not set.
                drawOutlinedText(g, martialSkillNames[currentSkill], 5, 5, colorBlack, colorRed);
            }
            switch (currentSkill)
            {
                case 0:
                {
                    int steps = 10;
                    if ((effectFrame >= 1) && (burstPending))
                    {
                        burstPending = false;
                        int particleCount = 30;
                        if (battleImages == null) {
                            // Breaking here skips handleEvent for this frame. burstPending is
                            // already cleared, so this burst is never spawned for the current use
                            // of the skill.
                            break;
                        }
                        SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1);
                        for (int i = 0; i < particleCount; i++)
                        {
                            // Math.abs is applied after the modulo, giving 0..screenWidth-1.
                            // nextInt() % screenWidth on its own can be negative.
                            int startX = Math.abs(random.nextInt() % screenWidth);
                            int startY = Math.abs(random.nextInt() % screenHeight);
                            int velX;
                            int velY;
                            if (enemyCasting)
                            {
                                // The delta is the distance to the centre of the target divided by
                                // steps. For example, start 20 and target 120 with steps = 10 gives 10 per
                                // step, and ten steps cover the distance. Integer division can
                                // leave a particle up to steps-1 px short.
                                velX = (Sprite.hudX + slotOffsetX[0] + ((enemies[0].secondaryImage.getWidth() - battleImages[0].getWidth()) >> 1) - startX) / steps;
                                velY = (Sprite.hudY + slotOffsetY[0] + ((enemies[0].secondaryImage.getHeight() - battleImages[0].getHeight()) >> 1) - startY) / steps;
                            }
                            else
                            {
                                velX = (Sprite.anchorX + slotOffsetX[activeIndex] + ((actImages[casterSlot][2].getWidth() - battleImages[0].getWidth()) >> 1) - startX) / steps;
                                velY = (Sprite.anchorY + slotOffsetY[activeIndex] + ((actImages[casterSlot][2].getHeight() - battleImages[0].getHeight()) >> 1) - startY) / steps;
                            }
                            effect.addParticle(i, startX, startY, velX, velY, steps + 1);
                        }
                        effects.add(effect);
                    }
                    if (effectFrame > steps + 1) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 1:
                {
                    int steps = 5;
                    if ((effectFrame >= 1) && (burstPending))
                    {
                        burstPending = false;
                        int particleCount = 15;
                        if (battleImages == null) {
                            break;
                        }
                        // One 15-particle effect converges on each target that isn't defeated, in 5
                        // steps rather than 10.
                        if (enemyCasting)
                        {
                            for (int i = 0; i < enemies.length; i++) {
                                if (!enemies[i].defeated)
                                {
                                    SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1);
                                    for (int j = 0; j < particleCount; j++)
                                    {
                                        int startX = Math.abs(random.nextInt() % screenWidth);
                                        int startY = Math.abs(random.nextInt() % screenHeight);
                                        effect.addParticle(j, startX, startY, (Sprite.hudX + slotOffsetX[i] + ((enemies[i].getWidth() - battleImages[0].getWidth()) >> 1) - startX) / steps, (Sprite.hudY + slotOffsetY[i] + ((enemies[i].getHeight() - battleImages[0].getHeight()) >> 1) - startY) / steps, steps);
                                    }
                                    effects.add(effect);
                                }
                            }
                        }
                        else {
                            for (int i = 0; i < partyMembers.length; i++) {
                                if (!partyMembers[i].defeated)
                                {
                                    SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1);
                                    for (int j = 0; j < particleCount; j++)
                                    {
                                        int startX = Math.abs(random.nextInt() % screenWidth);
                                        int startY = Math.abs(random.nextInt() % screenHeight);
                                        effect.addParticle(j, startX, startY, (Sprite.anchorX + slotOffsetX[i] + ((actImages[i][2].getWidth() - battleImages[0].getWidth()) >> 1) - startX) / steps, (Sprite.anchorY + slotOffsetY[i] + ((actImages[i][2].getHeight() - battleImages[0].getHeight()) >> 1) - startY) / steps, steps);
                                    }
                                    effects.add(effect);
                                }
                            }
                        }
                    }
                    if (effectFrame > steps + 1) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 2:
                {
                    // No one-shot guard: a new 4-particle effect is added on every frame until
                    // frame 10. Its x spreads -29..29 around the slot, since the modulo keeps its
                    // sign.
                    int baseX = Sprite.hudX;
                    int slot = activeIndex;
                    if (enemyCasting)
                    {
                        baseX = Sprite.anchorX;
                        slot = attackerIndex;
                    }
                    int particleCount = 4;
                    if (battleImages[0] == null) {
                        break;
                    }
                    SpriteEffect effect = new SpriteEffect(battleImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        effect.addParticle(i, baseX + slotOffsetX[slot] + random.nextInt() % 30, 0, 0, Math.abs(random.nextInt() % 20), 10);
                    }
                    effects.add(effect);
                    if (effectFrame > 9) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 3:
                {
                    int dirX = -1;
                    int startX = screenWidth - 40;
                    int startY = 10;
                    if (enemyCasting)
                    {
                        startX = 10;
                        dirX = 1;
                    }
                    // On frame 1 a single marker is placed in the top corner on the side the
                    // attack comes from.
                    if (effectFrame == 1)
                    {
                        SpriteEffect effect = new SpriteEffect(battleImages[0], 1, 1);
                        effect.addParticle(0, startX, startY, 0, 0, 3);
                        effects.add(effect);
                    }
                    if (effectFrame == 4)
                    {
                        if (battleImages[0] == null) {
                            break;
                        }
                        // This builds 16 particles in diagonal rows of 1, 3, 5 and 7, spaced 30 px
                        // and starting at y 10, -50, -110 and -170. Every row ends on y = 10, so
                        // the group forms a wedge that slides in with delta (dirX*20, 20).
                        int particleCount = 16;
                        int rowOffset = 60;
                        int spacing = rowOffset / 2;
                        int velocity = 20;
                        SpriteEffect effect = new SpriteEffect(battleImages[0], particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            if (enemyCasting)
                            {
                                if (i == 0) {
                                    effect.addParticle(i, startX, startY, dirX * velocity, velocity, 10);
                                } else if (i < 4) {
                                    effect.addParticle(i, startX - (i - 1) * spacing, startY - rowOffset + (i - 1) * spacing, dirX * velocity, velocity, 10);
                                } else if (i < 9) {
                                    effect.addParticle(i, startX - (i - 4) * spacing, startY - rowOffset * 2 + (i - 4) * spacing, dirX * velocity, velocity, 10);
                                } else if (i < 16) {
                                    effect.addParticle(i, startX - (i - 9) * spacing, startY - rowOffset * 3 + (i - 9) * spacing, dirX * velocity, velocity, 10);
                                }
                            }
                            else if (i == 0) {
                                effect.addParticle(i, startX, startY, dirX * velocity, velocity, 10);
                            } else if (i < 4) {
                                effect.addParticle(i, startX + (i - 1) * spacing, startY - rowOffset + (i - 1) * spacing, dirX * velocity, velocity, 10);
                            } else if (i < 9) {
                                effect.addParticle(i, startX + (i - 4) * spacing, startY - rowOffset * 2 + (i - 4) * spacing, dirX * velocity, velocity, 10);
                            } else if (i < 16) {
                                effect.addParticle(i, startX + (i - 9) * spacing, startY - rowOffset * 3 + (i - 9) * spacing, dirX * velocity, velocity, 10);
                            }
                        }
                        effects.add(effect);
                    }
                    if (effectFrame > 13) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 4:
                    if (effectFrame == 1)
                    {
                        if (battleImages[0] == null) {
                            break;
                        }
                        int particleCount = 30;
                        SpriteEffect effect = new SpriteEffect(battleImages[0], particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            if (enemyCasting) {
                                // 30 particles start off screen on one side, at y from -h/3 to
                                // 2h/3, and cross at 10..20 px per step. With enemyCasting they come
                                // from the left, otherwise from the right.
                                effect.addParticle(i, GraphicsUtil.randomInRange(-screenWidth, 0), GraphicsUtil.randomInRange(-screenHeight / 3, screenHeight * 2 / 3), GraphicsUtil.randomInRange(10, 20), 4, 15);
                            } else {
                                effect.addParticle(i, GraphicsUtil.randomInRange(screenWidth, screenWidth * 2), GraphicsUtil.randomInRange(-screenHeight / 3, screenHeight * 2 / 3), GraphicsUtil.randomInRange(-20, -10), 4, 15);
                            }
                        }
                        effects.add(effect);
                    }
                    if (effectFrame > 16) {
                        handleEvent(eventId);
                    }
                    break;
                case 5:
                {
                    int baseX = Sprite.anchorX;
                    int baseY = Sprite.anchorY;
                    if (enemyCasting)
                    {
                        baseX = Sprite.hudX;
                        baseY = Sprite.hudY;
                    }
                    int transform;
                    // The last drawImageEx argument alternates between 0 and 2 on even and odd
                    // frames.
                    if (effectFrame % 2 == 0) {
                        transform = 0;
                    } else {
                        transform = 2;
                    }
                    if (effectFrame <= 4)
                    {
                        if (battleImages[0] != null) {
                            drawImageEx(g, battleImages[0], baseX + slotOffsetX[casterSlot], baseY + slotOffsetY[casterSlot] + 5, transform);
                        }
                    }
                    else if (battleImages[0] != null) {
                        if (enemyCasting)
                        {
                            int distX = Sprite.hudX + slotOffsetX[casterSlot] - (Sprite.anchorX + slotOffsetX[attackerIndex]);
                            int distY = Sprite.hudY + slotOffsetY[casterSlot] - (Sprite.anchorY + slotOffsetY[attackerIndex]);
                            // On frames 5..9 the image covers 1/5 of the gap per frame and reaches
                            // the other end on frame 9. With a 100 px gap it is 40 px along at
                            // frame 6.
                            drawImageEx(g, battleImages[0], Sprite.hudX + slotOffsetX[casterSlot] - (effectFrame - 4) * distX / 5, Sprite.hudY + slotOffsetY[casterSlot] - (effectFrame - 4) * distY / 5 + 5, transform);
                        }
                        else
                        {
                            int distX = Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.hudX + slotOffsetX[activeIndex]);
                            int distY = Sprite.anchorY + slotOffsetY[activeUnits[0]] - (Sprite.hudY + slotOffsetY[activeIndex]);
                            drawImageEx(g, battleImages[0], Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 4) * distX / 5, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 4) * distY / 5 + 5, transform);
                        }
                    }
                    if (effectFrame > 9) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 6:
                {
                    int spacing = 12;
                    // With screenWidth = 176: trailCount = 15 trail pieces 12 px apart, trailFrames = 15*12/30 + 1 =
                    // 7. The first sweep runs on frames 2..14 and the second on frames 15..29, and
                    // the event fires from frame 31.
                    int trailCount = screenWidth / spacing + 1;
                    int step = 30;
                    int trailFrames = trailCount * spacing / step + 1;
                    if (effectFrame > 1)
                    {
                        if (effectFrame < trailFrames * 2 + 1)
                        {
                            int headX = step * (effectFrame - 1) - 26;
                            int headY = step * (effectFrame - 1) - 26;
                            for (int i = 1; i < trailCount; i++) {
                                drawImageEx(g, battleImages[1], headX - i * spacing, headY - i * spacing, 0);
                            }
                            drawImageEx(g, battleImages[0], headX, headY, 0);
                        }
                        else if (effectFrame < trailFrames * 4 + 2)
                        {
                            // The second sweep starts at the right edge and runs down-left, with
                            // the trail mirrored to the right of the head.
                            int headX = -step * (effectFrame - (trailFrames * 2 + 1)) + screenWidth;
                            int headY = step * (effectFrame - (trailFrames * 2 + 1)) - 26;
                            for (int i = 1; i < trailCount; i++) {
                                drawImageEx(g, battleImages[1], headX + i * spacing, headY - i * spacing + 6, 2);
                            }
                            drawImageEx(g, battleImages[0], headX, headY, 2);
                        }
                    }
                    if (effectFrame > trailFrames * 4 + 2) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 7:
                {
                    int baseX = Sprite.hudX;
                    int baseY = Sprite.hudY;
                    int slotCount = enemies.length;
                    if (enemyCasting)
                    {
                        baseX = Sprite.anchorX;
                        baseY = Sprite.anchorY;
                        slotCount = partyMembers.length;
                    }
                    for (int i = slotCount - 1; i >= 0; i--) {
                        if (!(enemyCasting ? partyMembers[i] : enemies[i]).defeated)
                        {
                            int imageIndex = 1;
                            // Four copies are drawn along a diagonal. Image 0 is used on frames 1,
                            // 4, 7 and so on, and image 1 otherwise.
                            int[] offsetsX = {-16, 0, 16, 32};
                            int[] offsetsY = {-8, 0, 8, 16};
                            if ((effectFrame - 1) % 3 == 0) {
                                imageIndex = 0;
                            }
                            for (int j = 0; j < offsetsX.length; j++) {
                                if (battleImages[imageIndex] != null) {
                                    drawImage(g, battleImages[imageIndex], baseX + slotOffsetX[i] + offsetsX[j], baseY + slotOffsetY[i] + offsetsY[j]);
                                }
                            }
                        }
                    }
                    if (effectFrame > 12) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 8:
                    if (effectFrame >= 1)
                    {
                        if (effectFrame < 6)
                        {
                            // This fades to black in five steps of 0x33 alpha, about 20% each, on
                            // frames 1..5. enemyCasting darkens the left half, otherwise the right
                            // half.
                            int[] fadeColors = {0x33000000, 0x66000000, 0x99000000, 0xCC000000, 0xFF000000};
                            if (enemyCasting) {
                                GraphicsUtil.fillAlphaRect(g, fadeColors[(effectFrame - 1)], 9, 9, screenWidth / 2 - 9, screenWidth - 18);
                            } else {
                                GraphicsUtil.fillAlphaRect(g, fadeColors[(effectFrame - 1)], screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                            }
                        }
                        else
                        {
                            g.setColor(0);
                            if (enemyCasting) {
                                g.fillRect(9, 9, screenWidth / 2 - 9, screenWidth - 18);
                            } else {
                                g.fillRect(screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                            }
                            int streakCount = 80;
                            if (effectFrame == 6)
                            {
                                // Frame 6 only allocates the 80 streaks, and frames 7..27 draw
                                // them. The counter must pass through frame 6, or the arrays are
                                // still null.
                                rainX = new int[streakCount];
                                rainY = new int[streakCount];
                                rainLength = new int[streakCount];
                                rainSpeed = new int[streakCount];
                                for (int i = 0; i < streakCount; i++)
                                {
                                    rainLength[i] = GraphicsUtil.randomInRange(0, 50);
                                    rainY[i] = GraphicsUtil.randomInRange(9, screenWidth - 18);
                                    if (enemyCasting)
                                    {
                                        // With enemyCasting the streaks start to the left of the
                                        // screen and move right at 20..50 px per frame. Otherwise
                                        // they start 1..4 screen widths to the right and move
                                        // left.
                                        rainX[i] = (GraphicsUtil.randomInRange(-screenWidth, 0) - rainLength[i]);
                                        rainSpeed[i] = GraphicsUtil.randomInRange(20, 50);
                                    }
                                    else
                                    {
                                        rainX[i] = GraphicsUtil.randomInRange(screenWidth, screenWidth * 4);
                                        rainSpeed[i] = GraphicsUtil.randomInRange(-50, -20);
                                    }
                                }
                            }
                            else
                            {
                                g.setColor(16777215);
                                for (int i = 0; i < streakCount; i++)
                                {
                                    g.fillRect(rainX[i], rainY[i], rainLength[i], 1);
                                    rainX[i] += rainSpeed[i];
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
                        handleEvent(eventId);
                    }
                    break;
                case 9:
                {
                    int baseX = Sprite.hudX;
                    int baseY = Sprite.hudY;
                    int slot = activeIndex;
                    if (enemyCasting)
                    {
                        baseX = Sprite.anchorX;
                        baseY = Sprite.anchorY;
                        slot = attackerIndex;
                    }
                    if (effectFrame < 10)
                    {
                        if (battleImages[(effectFrame & 0x1)] != null) {
                            // y is 9 px per frame plus the slot offset with no base y, so the
                            // image falls from the top. Frame parity picks the image.
                            drawImage(g, battleImages[(effectFrame & 0x1)], baseX + slotOffsetX[slot], 9 * effectFrame + slotOffsetY[slot]);
                        }
                    }
                    else if (effectFrame == 10)
                    {
                        Image[] burstImages = new Image[2];
                        // These two images are fetched again each time frame 10 is reached. 40
                        // particles then burst from the target at random -20..20 per step.
                        burstImages[0] = imageLoader.getImage("/mg01.png");
                        burstImages[1] = imageLoader.getImage("/mg02.png");
                        int particleCount = 40;
                        SpriteEffect effect = new SpriteEffect(burstImages, particleCount, 1);
                        for (int i = 0; i < particleCount; i++) {
                            effect.addParticle(i, baseX + slotOffsetX[slot], baseY + slotOffsetY[slot], GraphicsUtil.randomInRange(-20, 20), GraphicsUtil.randomInRange(-20, 20), 10);
                        }
                        effects.add(effect);
                    }
                    if (effectFrame > 20) {
                        handleEvent(eventId);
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
                                int[] fadeColors = {0x33000000, 0x66000000, 0x99000000, 0xCC000000, 0xFF000000};
                                if (enemyCasting) {
                                    GraphicsUtil.fillAlphaRect(g, fadeColors[(effectFrame - 1)], 9, 9, screenWidth / 2 - 9, screenWidth - 18);
                                } else {
                                    GraphicsUtil.fillAlphaRect(g, fadeColors[(effectFrame - 1)], screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                                }
                            }
                            else
                            {
                                g.setColor(0);
                                if (enemyCasting) {
                                    g.fillRect(9, 9, screenWidth / 2 - 9, screenWidth - 18);
                                } else {
                                    g.fillRect(screenWidth / 2, 9, screenWidth / 2 - 9, screenWidth - 18);
                                }
                                int particleCount = 5;
                                int dirX = -1;
                                if (enemyCasting) {
                                    dirX = 1;
                                }
                                if (battleImages == null) {
                                    break;
                                }
                                SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1, (byte)2);
                                for (int i = 0; i < particleCount; i++) {
                                    // From frame 6 to frame 25, 5 particles spawn each frame at
                                    // random x above the screen and fall diagonally at 15 px per
                                    // step.
                                    effect.addParticle(i, Math.abs(random.nextInt() % screenWidth), -20, dirX * 15, 15, 15);
                                }
                                effects.add(effect);
                            }
                        }
                    }
                    else
                    {
                        blackScreen = false;
                        handleEvent(eventId);
                    }
                    break;
                case 11:
                {
                    // The end test comes first, so nothing spawns on the frame that hands off.
                    if (effectFrame > 15)
                    {
                        handleEvent(eventId);
                        break;
                    }
                    int particleCount = 5;
                    int baseX = Sprite.hudX;
                    int slot = activeIndex;
                    if (enemyCasting)
                    {
                        baseX = Sprite.anchorX;
                        slot = attackerIndex;
                    }
                    if (battleImages[0] == null) {
                        break;
                    }
                    SpriteEffect effect = new SpriteEffect(battleImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        if (enemyCasting) {
                            effect.addParticle(i, baseX + slotOffsetX[slot] + Math.abs(random.nextInt() % 40) - 17, Sprite.anchorY + slotOffsetY[slot] - GraphicsUtil.randomInRange(20, 40) - 50, 0, -10, 10);
                        } else {
                            effect.addParticle(i, baseX + slotOffsetX[slot] + Math.abs(random.nextInt() % 40) - 10, Sprite.hudY + slotOffsetY[slot] - GraphicsUtil.randomInRange(20, 40), 0, -10, 10);
                        }
                    }
                    effects.add(effect);
                    break;
                }
                case 12:
                    if (effectFrame == 1)
                    {
                        int particleCount = 20;
                        if (buttonImages[0] == null) {
                            break;
                        }
                        SpriteEffect effect = new SpriteEffect(buttonImages, particleCount, 1, (byte)2);
                        int baseX = Sprite.anchorX;
                        int baseY = Sprite.anchorY;
                        int slot = activeUnits[0];
                        int dirX = -1;
                        if (enemyCasting)
                        {
                            baseX = Sprite.hudX;
                            baseY = Sprite.hudY;
                            slot = attackQueue[0];
                            dirX = 1;
                        }
                        for (int i = 0; i < particleCount; i++) {
                            effect.addParticle(i, baseX + slotOffsetX[slot], baseY + slotOffsetY[slot], dirX * GraphicsUtil.randomInRange(2, 10), random.nextInt() % 10, 20);
                        }
                        effects.add(effect);
                    }
                    if (effectFrame > 21) {
                        handleEvent(eventId);
                    }
                    break;
                case 13:
                {
                    int growStep = 30;
                    // With screenHeight = 208: growFrames = 7, so the centre line grows 30 px per frame
                    // and reaches the top at frame 7. With screenWidth = 176: widenFrames = 6 frames of
                    // widening by 15 px each side. Then 5 flashing frames follow, and the event
                    // fires from frame 19.
                    int growFrames = screenHeight / growStep + 1;
                    int widenStep = 15;
                    int widenFrames = screenWidth / 2 / widenStep + 1;
                    if (effectFrame <= growFrames)
                    {
                        g.setColor(16777215);
                        g.fillRect(screenWidth / 2, screenHeight - growStep * effectFrame, 1, growStep * effectFrame);
                        g.setColor(8538336);
                        g.fillRect(screenWidth / 2 + 1, screenHeight - growStep * effectFrame, 1, growStep * effectFrame);
                        g.fillRect(screenWidth / 2 - 1, screenHeight - growStep * effectFrame, 1, growStep * effectFrame);
                    }
                    else if (effectFrame <= growFrames + widenFrames)
                    {
                        int bandX = screenWidth / 2 - widenStep * (effectFrame - growFrames);
                        int bandWidth = widenStep * (effectFrame - growFrames) * 2;
                        g.setColor(16777215);
                        // The band is filled first and then edged with thin stripes, mirrored on
                        // both sides of the band.
                        g.fillRect(bandX, 0, bandWidth, screenHeight);
                        g.setColor(8538336);
                        g.fillRect(bandX, 0, 1, screenHeight);
                        g.fillRect(bandX + bandWidth - 1, 0, 1, screenHeight);
                        g.setColor(11761136);
                        g.fillRect(bandX + 1, 0, 2, screenHeight);
                        g.fillRect(bandX + bandWidth - 3, 0, 2, screenHeight);
                        g.setColor(15650047);
                        g.fillRect(bandX + 3, 0, 2, screenHeight);
                        g.fillRect(bandX + bandWidth - 5, 0, 2, screenHeight);
                        g.fillRect(bandX + 6, 0, 1, screenHeight);
                        g.fillRect(bandX + bandWidth - 7, 0, 1, screenHeight);
                    }
                    else if (effectFrame <= growFrames + widenFrames + 5)
                    {
                        // Even frames fill white and odd frames red.
                        if ((effectFrame & 0x1) == 0) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(16711680);
                        }
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    if (effectFrame > growFrames + widenFrames + 5) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 14:
                {
                    int baseX = Sprite.anchorX;
                    int baseY = Sprite.anchorY;
                    int slot = activeIndex;
                    if (enemyCasting)
                    {
                        baseX = Sprite.hudX;
                        baseY = Sprite.hudY;
                        slot = attackerIndex;
                    }
                    int transform;
                    if (effectFrame % 2 == 0) {
                        transform = 0;
                    } else {
                        transform = 2;
                    }
                    // The two copies hold in place for frames 1..10. On frames 11..14 they cover
                    // only 4/5 of the path before the burst at frame 15.
                    if (effectFrame <= 10)
                    {
                        if (glassSkillImages[0] != null)
                        {
                            drawImageEx(g, glassSkillImages[0], baseX + slotOffsetX[casterSlot] + 12, baseY + slotOffsetY[casterSlot], transform);
                            drawImageEx(g, glassSkillImages[0], baseX + slotOffsetX[casterSlot] - 12, baseY + slotOffsetY[casterSlot] + 7, transform);
                        }
                    }
                    else if ((effectFrame > 10) && (effectFrame < 15))
                    {
                        if (glassSkillImages[0] != null) {
                            if (enemyCasting)
                            {
                                int distX = Sprite.hudX + slotOffsetX[casterSlot] - (Sprite.anchorX + slotOffsetX[attackerIndex]);
                                int distY = Sprite.hudY + slotOffsetY[casterSlot] - (Sprite.anchorY + slotOffsetY[attackerIndex]);
                                drawImageEx(g, glassSkillImages[0], Sprite.hudX + slotOffsetX[casterSlot] - (effectFrame - 10) * distX / 5, Sprite.hudY + slotOffsetY[casterSlot] - (effectFrame - 10) * distY / 5 + 5, transform);
                                drawImageEx(g, glassSkillImages[0], Sprite.hudX + slotOffsetX[casterSlot] - (effectFrame - 10) * distX / 5 - 24, Sprite.hudY + slotOffsetY[casterSlot] - (effectFrame - 10) * distY / 5 + 12, transform);
                            }
                            else
                            {
                                int distX = Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.hudX + slotOffsetX[activeIndex]);
                                int distY = Sprite.anchorY + slotOffsetY[activeUnits[0]] - (Sprite.hudY + slotOffsetY[activeIndex]);
                                drawImageEx(g, glassSkillImages[0], Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 10) * distX / 5, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 10) * distY / 5 + 5, transform);
                                drawImageEx(g, glassSkillImages[0], Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 10) * distX / 5 - 24, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 10) * distY / 5 + 12, transform);
                            }
                        }
                    }
                    else if ((effectFrame >= 15) && (burstPending))
                    {
                        burstPending = false;
                        int particleCount = 30;
                        if (battleImages == null) {
                            break;
                        }
                        SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1);
                        for (int i = 0; i < particleCount; i++)
                        {
                            int centerX = Sprite.hudX + slotOffsetX[slot];
                            int centerY = Sprite.hudY + slotOffsetY[slot];
                            if (enemyCasting)
                            {
                                centerX = Sprite.anchorX + slotOffsetX[slot];
                                centerY = Sprite.anchorY + slotOffsetY[slot];
                            }
                            effect.addParticle(i, centerX, centerY, (centerX - Math.abs(random.nextInt() % screenWidth)) / 10, (centerY - Math.abs(random.nextInt() % screenHeight)) / 10, 7);
                        }
                        effects.add(effect);
                    }
                    if (effectFrame > 20) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 15:
                    if ((effectFrame >= 1) && (burstPending))
                    {
                        burstPending = false;
                        int particleCount = 30;
                        if (battleImages == null) {
                            break;
                        }
                        SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1);
                        int steps = 10;
                        for (int i = 0; i < particleCount; i++)
                        {
                            int startX = Math.abs(random.nextInt() % screenWidth);
                            int startY = Math.abs(random.nextInt() % screenHeight);
                            int velX;
                            int velY;
                            if (enemyCasting)
                            {
                                // With enemyCasting the target is always slot 1, so enemies needs at
                                // least two entries.
                                velX = (Sprite.hudX + slotOffsetX[1] + ((enemies[1].getWidth() - battleImages[0].getWidth()) >> 1) - startX) / steps;
                                velY = (Sprite.hudY + slotOffsetY[1] + ((enemies[1].getHeight() - battleImages[0].getHeight()) >> 1) - startY) / steps;
                            }
                            else
                            {
                                velX = (Sprite.anchorX + slotOffsetX[casterSlot] + ((actImages[casterSlot][2].getWidth() - battleImages[0].getWidth()) >> 1) - startX) / steps;
                                velY = (Sprite.anchorY + slotOffsetY[casterSlot] + ((actImages[casterSlot][2].getHeight() - battleImages[0].getHeight()) >> 1) - startY) / steps;
                            }
                            effect.addParticle(i, startX, startY, velX, velY, steps + 1);
                        }
                        effects.add(effect);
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
                            if (enemyCasting)
                            {
                                int distX = Sprite.hudX + slotOffsetX[casterSlot] - (Sprite.anchorX + slotOffsetX[attackerIndex]);
                                int distY = Sprite.hudY + slotOffsetY[casterSlot] - (Sprite.anchorY + slotOffsetY[attackerIndex]);
                                drawImageEx(g, image, Sprite.hudX + slotOffsetX[casterSlot] - (effectFrame - 12) * distX / 5, Sprite.hudY + slotOffsetY[casterSlot] - (effectFrame - 12) * distY / 5 + 5, 0);
                            }
                            else
                            {
                                int distX = Sprite.anchorX + slotOffsetX[activeUnits[0]] - (Sprite.hudX + slotOffsetX[activeIndex]);
                                int distY = Sprite.anchorY + slotOffsetY[activeUnits[0]] - (Sprite.hudY + slotOffsetY[activeIndex]);
                                drawImageEx(g, image, Sprite.anchorX + slotOffsetX[activeUnits[0]] - (effectFrame - 12) * distX / 5, Sprite.anchorY + slotOffsetY[activeUnits[0]] - (effectFrame - 12) * distY / 5 + 5, 0);
                            }
                        }
                    }
                    if (effectFrame > 17) {
                        handleEvent(eventId);
                    }
                    break;
                case 16:
                {
                    int baseX = Sprite.hudX;
                    int slot = activeIndex;
                    if (enemyCasting)
                    {
                        baseX = Sprite.anchorX;
                        slot = attackerIndex;
                    }
                    int particleCount = 4;
                    if (battleImages[0] == null) {
                        break;
                    }
                    SpriteEffect effect = new SpriteEffect(battleImages[0], particleCount, 1);
                    for (int i = 0; i < particleCount; i++) {
                        // This is the same as skill 2, but the vertical value skips Math.abs and
                        // so ranges -19..19.
                        effect.addParticle(i, baseX + slotOffsetX[slot] + random.nextInt() % 30, 0, 0, random.nextInt() % 20, 10);
                    }
                    effects.add(effect);
                    if (effectFrame > 9) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 17:
                {
                    int interval = 5;
                    int shiftX = 50;
                    int slideStep = 50;
                    // With screenWidth = 176: slideFrames = 126/50 + 1 = 3. Tiles appear at slot 0 from
                    // frame 5 and at slots 1 and 2 from frame 10, then slide left 50 px per frame
                    // on frames 15..17.
                    int slideFrames = (screenWidth - shiftX) / slideStep + 1;
                    if (effectFrame < interval * 3)
                    {
                        if (effectFrame >= interval) {
                            drawImage(g, actImages[casterSlot][2], Sprite.anchorX + slotOffsetX[0] - shiftX, Sprite.anchorY + slotOffsetY[0]);
                        }
                        if (effectFrame >= interval * 2)
                        {
                            drawImage(g, actImages[casterSlot][2], Sprite.anchorX + slotOffsetX[1] - shiftX, Sprite.anchorY + slotOffsetY[1]);
                            drawImage(g, actImages[casterSlot][2], Sprite.anchorX + slotOffsetX[2] - shiftX, Sprite.anchorY + slotOffsetY[2]);
                        }
                    }
                    else if (effectFrame < interval * 3 + slideFrames)
                    {
                        drawImage(g, actImages[casterSlot][2], Sprite.anchorX + slotOffsetX[0] - shiftX - (effectFrame - interval * 3) * slideStep, Sprite.anchorY + slotOffsetY[0]);
                        drawImage(g, actImages[casterSlot][2], Sprite.anchorX + slotOffsetX[1] - shiftX - (effectFrame - interval * 3) * slideStep, Sprite.anchorY + slotOffsetY[1]);
                        drawImage(g, actImages[casterSlot][2], Sprite.anchorX + slotOffsetX[2] - shiftX - (effectFrame - interval * 3) * slideStep, Sprite.anchorY + slotOffsetY[2]);
                    }
                    if (effectFrame > interval * 3 + slideFrames) {
                        handleEvent(eventId);
                    }
                    break;
                }
                case 18:
                    if (effectFrame >= 2)
                    {
                        int baseX = Sprite.hudX;
                        int baseY = Sprite.hudY;
                        int slot = activeIndex;
                        if (enemyCasting)
                        {
                            baseX = Sprite.anchorX;
                            baseY = Sprite.anchorY;
                            slot = attackerIndex;
                        }
                        drawImageEx(g, battleImages[0], baseX + slotOffsetX[slot] + actorOffsetX, baseY + slotOffsetY[slot] - 20, 0);
                        // actorOffsetX must start at a multiple of 4 between -24 and 0, or the
                        // -12, -24 and 0 tests never match. -12 is passed on both the outward and
                        // return swing, so the overlay frames 1 and 2 play twice per 12-frame
                        // cycle.
                        if (actorOffsetX == -12) {
                            actorOffsetY = 1;
                        }
                        if ((actorOffsetY == 1) || (actorOffsetY == 2)) {
                            drawImageEx(g, battleImages[actorOffsetY], baseX + slotOffsetX[slot], baseY + slotOffsetY[slot], 0);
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
                        handleEvent(eventId);
                    }
                    break;
                case 19:
                {
                    int baseX = Sprite.hudX;
                    int baseY = Sprite.hudY;
                    if (enemyCasting)
                    {
                        baseX = Sprite.anchorX;
                        baseY = Sprite.anchorY;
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
                        if (enemyCasting) {
                            for (int i = partyMembers.length - 1; i >= 0; i--) {
                                if ((!partyMembers[i].defeated) && (actionFlags[i]))
                                {
                                    drawImageEx(g, skillArrowImages[0], baseX + slotOffsetX[i] + 3, baseY + slotOffsetY[i] + 10, 0);
                                }
                            }
                        } else {
                            for (int i = enemies.length - 1; i >= 0; i--) {
                                if ((!enemies[i].defeated) && (actionFlags[i]))
                                {
                                    drawImageEx(g, skillArrowImages[0], baseX + slotOffsetX[i] + 3, baseY + slotOffsetY[i] + 10, 0);
                                }
                            }
                        }
                    }
                    if (effectFrame > 17)
                    {
                        // From frame 18 on, the arrow image alternates by frame parity.
                        int arrowFrame = effectFrame % 2;
                        if (enemyCasting) {
                            for (int i = 0; i < partyMembers.length; i++) {
                                if ((!partyMembers[i].defeated) && (actionFlags[i]))
                                {
                                    drawImageEx(g, skillArrowImages[arrowFrame], baseX + slotOffsetX[i] + 3, baseY + slotOffsetY[i] + 10, 0);
                                }
                            }
                        } else {
                            for (int i = 0; i < enemies.length; i++) {
                                if ((!enemies[i].defeated) && (actionFlags[i]))
                                {
                                    drawImageEx(g, skillArrowImages[arrowFrame], baseX + slotOffsetX[i] + 3, baseY + slotOffsetY[i] + 10, 0);
                                }
                            }
                        }
                    }
                    if (effectFrame > 24)
                    {
                        int particleCount = 30;
                        int burstSlot = 0;
                        // Frames 25, 30 and 35 release slots 2, 1 and 0 in turn. On other frames
                        // burstSlot stays 0 and the burst condition below fails.
                        if (effectFrame == 25)
                        {
                            actionFlags[2] = false;
                            burstSlot = 2;
                        }
                        if (effectFrame == 30)
                        {
                            actionFlags[1] = false;
                            burstSlot = 1;
                        }
                        if (effectFrame == 35)
                        {
                            actionFlags[0] = false;
                            burstSlot = 0;
                        }
                        int centerX = Sprite.anchorX + slotOffsetX[burstSlot];
                        int centerY = Sprite.anchorY + slotOffsetY[burstSlot];
                        // The burst centre is the party anchor of the slot, or the hud position
                        // plus 6 with heroCasting.
                        if (heroCasting)
                        {
                            centerX = Sprite.hudX + slotOffsetX[burstSlot] + 6;
                            centerY = Sprite.hudY + slotOffsetY[burstSlot] + 6;
                        }
                        // Java binds && tighter than ||, so this reads (three-member side and
                        // frame 25) or frame 30 or frame 35. The slot-2 burst at frame 25 needs a
                        // full line-up, but frames 30 and 35 always pass and rely on the slot
                        // check below.
                        if ((((heroCasting) && (enemies.length > 2)) || ((enemyCasting) && (partyMembers.length > 2))) && (effectFrame == 25) || (effectFrame == 30) || (effectFrame == 35))
                        {
                            // slots beyond the current line-up have nothing to burst from
                            if ((battleImages == null) || ((enemyCasting) && ((burstSlot >= partyMembers.length) || (partyMembers[burstSlot].defeated))) || ((heroCasting) && ((burstSlot >= enemies.length) || (enemies[burstSlot].defeated)))) {
                                break;
                            }
                            SpriteEffect effect = new SpriteEffect(battleImages, particleCount, 1);
                            for (int i = 0; i < particleCount; i++) {
                                effect.addParticle(i, centerX, centerY, (centerX - Math.abs(random.nextInt() % screenWidth)) / 10, (centerY - Math.abs(random.nextInt() % screenHeight)) / 10, 5);
                            }
                            effects.add(effect);
                        }
                    }
                    if (effectFrame > 40) {
                        handleEvent(eventId);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Particle effects are drawn last so they cover sprites, numbers and screen fills.
        for (int j = 0; j < effects.size(); j++) {
            ((SpriteEffect)effects.get(j)).render(g);
        }
    }

    public int selectedRow;

    public int menuOffset;

    public int itemCount;

    public int scrollOffset;

    public int frameTick;

    public int blinkTick;

    public int stepCount;

    public boolean locked;

    public byte[] rawData;

    public byte[][] tileGrid;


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

        // eventIndex indexes labels for this cell's event, or -1 when the cell has none. A cell with an
        // event also suppresses the random battle below.
        int eventIndex = indexOfKey(currentIndex);
        if (eventIndex != -1 && lastCell != currentIndex && gameMode == 5) {
            // The player is on a scripted tile - run its event script.
            readScriptFile(archive, "/" + labels[eventIndex]);
            gameMode = 3;
        }
        // Storing the cell after the check means a tile's script runs once on entering it, not
        // again while standing on it.
        lastCell = currentIndex;
        // The requested direction is kept in requestedFacing so the facing can be restored with
        // setFacing after the move test, whether the move succeeds or not.
        player.requestedFacing = direction;

        equipIndex = 0;
        player.turn(player.lastDirection);
        if (canPlace(player)) {
            // Nothing in the way - advance the camera and remember the last step
            // so allies can follow along.
            moveCursor(player.lastDirection);
            equipIndex++;
            touchedActorId = -1;

            player.setFacing(player.requestedFacing);

            // Shift the recent-positions history so allies can retrace the leader.
            for (int i = posHistory.length - 1; i > 0; i--) {
                posHistory[i][0] = posHistory[i - 1][0];
                posHistory[i][1] = posHistory[i - 1][1];

                posHistory[i][2] = posHistory[i - 1][2];
            }
            // Slot 0 always holds the latest position.
            posHistory[0][0] = player.positionX;
            posHistory[0][1] = player.positionY;
            posHistory[0][2] = player.facing;
        } else {
            // Blocked.
            walkKeyHeld = false;

            player.setFacing(player.requestedFacing);
        }

        // Update every follower.
        for (int pno = 1; pno < actorList.size(); pno++) {
            Sprite actor = (Sprite) actorList.get(pno);
            moveFollower(actor);
            actor = null;
        }

        // Count steps walked, and after enough of them start a random battle.
        if (walkKeyHeld && !modeActive[0] && !modeActive[1]
                && !modeActive[2]) {
            // Steps count only while walkKeyHeld is set and no modeActive entry is set. A
            // blocked move clears walkKeyHeld, so walking into walls does not count.
            stepsWalked++;
        }
        if (eventIndex == -1 && encountersAllowed && !modeActive[0] && !modeActive[1]
                && !modeActive[2]) {
            if (encountersOn) {
                // A battle starts once the step count passes encounterMinSteps + encounterExtraSteps, and encounterExtraSteps is
                // then rolled again.
                if (stepsWalked > encounterMinSteps + encounterExtraSteps) {
                    encounterExtraSteps = random.nextInt() % encounterStepRange;
                    startBattle(0);
                }
            }
        }
    }


    /**
     * Tests a move of sprite.moveStep in sprite.facing (1 is +Y, 2 is -X, 3 is -Y, 4 is +X). It fails at the
     * map border, on any of nine blocked probe points, or on overlap with an on-screen sprite. It
     * sets blockedByTile only for blocked tiles, and may run a script and switch gameMode when the
     * player and a sprite touch.
     */
    public boolean canPlace(Sprite sprite) {
        // Where the sprite would end up after this move.
        if (sprite.actorId == 0) {
            lastTargetCell = -1;
        }
        blockedByTile = false;

        int hitLeft = 0;
        int hitTop = 0;
        // The hit box is shifted by the step for the tile probes, while sNextX/sNextY track the
        // frame origin for the border test.
        hitLeft = sprite.positionX + sprite.hitOffsetX;
        hitTop = sprite.positionY + sprite.hitOffsetY;

        int sNextX = sprite.positionX;
        int sNextY = sprite.positionY;
        // By facing
        switch (sprite.facing) {
        case 1:
            hitTop = hitTop + sprite.moveStep;
            sNextY = sNextY + sprite.moveStep;
            break;
        case 2:
            hitLeft = hitLeft - sprite.moveStep;
            sNextX = sNextX - sprite.moveStep;
            break;
        case 3:
            hitTop = hitTop - sprite.moveStep;
            sNextY = sNextY - sprite.moveStep;
            break;
        case 4:
            hitLeft = hitLeft + sprite.moveStep;
            sNextX = sNextX + sprite.moveStep;
            break;
        }

        int spriteWidth = sprite.frameWidth;
        int spriteHeight = sprite.frameHeight;
        // With modeActive[1] set, the border test uses a fixed 18x36 frame instead of the
        // sprite's own frame.
        if (modeActive[1]) {
            spriteWidth = 18;
            spriteHeight = 36;

        }

        // Map borders
        if (sNextX < 0 || sNextY < 0
                || sNextX + spriteWidth >= mapWidth * tileWidth
                || sNextY + spriteHeight >= mapHeight * tileHeight) {
            if (sprite.actorId == 0) {
                touchedActorId = -1;
            }
            return false;
        }

        int next_cell_index = 0;
        // Middle of the top edge
        int next_cell_x = hitLeft + sprite.hitWidth / 2;
        int next_cell_y = hitTop;
        // Probes stop at the first blocked cell. So lastTargetCell ends as that cell on failure,
        // or as the centre cell when all nine are free.
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Middle of the bottom edge
        next_cell_x = hitLeft + sprite.hitWidth / 2;
        next_cell_y = hitTop + sprite.hitHeight;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Middle of the left edge
        next_cell_x = hitLeft;
        next_cell_y = hitTop + sprite.hitHeight / 2;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }
        // Middle of the right edge
        next_cell_x = hitLeft + sprite.hitWidth;
        next_cell_y = hitTop + sprite.hitHeight / 2;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Top left corner
        next_cell_x = hitLeft;
        next_cell_y = hitTop;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Top right corner
        next_cell_x = hitLeft + sprite.hitWidth;
        next_cell_y = hitTop;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Bottom right corner
        next_cell_x = hitLeft + sprite.hitWidth;
        next_cell_y = hitTop + sprite.hitHeight;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Bottom left corner
        next_cell_x = hitLeft;
        next_cell_y = hitTop + sprite.hitHeight;

        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        // Middle
        next_cell_x = hitLeft + sprite.hitWidth / 2;
        next_cell_y = hitTop + sprite.hitHeight / 2;
        next_cell_index = cellIndexAt(next_cell_x, next_cell_y);
        if (sprite.actorId == 0) {
            lastTargetCell = next_cell_index;
        }
        if (!isCellFree(next_cell_index)) {
            blockedByTile = true;
            return false;
        }

        boolean noOverlap = true;
        for (int objno = 0; objno < actors.size(); objno++) { // Monster collision detection
            Sprite other = (Sprite) actors.get(objno);
            // Grounded sprites block only at index 0; other grounded sprites are passed through.
            if (other.grounded && objno > 0) {
                continue;
            }

            if (other.equals(sprite)) {
                continue;
            }
            // If the monster is on the screen
            if (isOnScreen((Sprite) actors.get(objno))) {
                // Only the four corners and the centre of sprite are tested against other, fewer points
                // than the tile probes.
                if (other.containsPoint(hitLeft, hitTop)) {
                    noOverlap = false;
                } else if (other.containsPoint(hitLeft + sprite.hitWidth, hitTop)) {
                    noOverlap = false;
                } else if (other.containsPoint(hitLeft, hitTop + sprite.hitHeight)) {
                    noOverlap = false;
                } else if (other.containsPoint(hitLeft + sprite.hitWidth, hitTop
                        + sprite.hitHeight)) {
                    noOverlap = false;
                } else if (other.containsPoint(hitLeft + sprite.hitWidth / 2, hitTop
                        + sprite.hitHeight / 2)) {
                    noOverlap = false;
                }

                if (!noOverlap) {
                    // A hostile sprite with health above 0 that runs into the sprite at index
                    // 0 triggers its script, but only in gameMode 5 with no commandMenu.
                    if (!sprite.equals(player) && objno == 0 && sprite.hostile && sprite.health > 0
                            && gameMode == 5 && commandMenu == null) {
                        // A monster walked into the player
                        touchedActorId = sprite.actorId;
                        if (player.health > 0) {
                            readScriptFile(archive, sprite.scriptPath);
                        }

                        setGameMode(3);
                    }

                    if (sprite.equals(player)) { // The Player
                        touchedActorId = other.actorId;

                        if (findActorById(touchedActorId) != null && gameMode == 5
                                && commandMenu == null
                                && findActorById(touchedActorId).visible) {
                            // The other sprite turns to face the player
                            findActorById(touchedActorId).turn(player.facing);
                            if (player.health > 0) {
                                readScriptFile(archive,
                                        findActorById(touchedActorId).scriptPath);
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
        soundMenu.items[0] = soundLabel[0] + lbl;
    }


    // random turn sprite
    public void randomTurn(Sprite sprite, int odds) {
        int face = 0;
        if (random.nextInt() % odds == 0) {
            face = Math.abs(random.nextInt() % 4) + 1;
        }

        switch (face) {
        case 1:
            sprite.setFacing(1);
            break;
        case 2:
            sprite.setFacing(2);
            break;
        case 3:
            sprite.setFacing(3);
            break;
        case 4:
            sprite.setFacing(4);
            break;
        }
    }


    // move sprite to facing direction
    public void moveActor(Sprite sprite, byte pFacing) {
        if (sprite.visible && sprite.alive == true) {
            switch (pFacing) {
            case 1:
                sprite.positionY += sprite.moveStep;
                break;
            case 2:
                sprite.positionX -= sprite.moveStep;
                break;
            case 3:
                sprite.positionY -= sprite.moveStep;
                break;
            case 4:
                sprite.positionX += sprite.moveStep;
                break;
            }
            sprite.animCounter++;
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
        if ((sprite.positionX + sprite.frameWidth) > Math.abs(cameraX)
                && (sprite.positionY + sprite.frameHeight) > Math.abs(cameraY)
                && sprite.positionX < (Math.abs(cameraX) + screenWidth)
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
        // Returns null when no sprite has this id; showMessage and startScriptWalk dereference the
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
     * First match wins, so sprites sharing a actorId after the first are never found.
     */
    public int indexOfActor(int npcId) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Sprite) actors.get(i)).actorId == npcId) {
                return i;
            }
        }
        return -1;
    }


    // Scroll the camera as long as it stays inside the map
    public boolean scrollView(int facing, int amount) {
        // Returns false without moving when the camera would leave the map, so moveCursor moves
        // the sprite on screen instead. Unknown directions return true. imageOffsetX/imageOffsetY move by
        // the same amount as the camera.
        switch (facing) {
        case 1:
            if (cameraY + amount <= 0) {
                cameraY += amount;
                imageOffsetY += amount;
                return true;
            }
            return false;
        case 2:
            // Example: screen width 176 and a 640-pixel map keep cameraX above -464.
            if (cameraX - amount > screenWidth - mapWidth * tileWidth) {
                cameraX -= amount;
                imageOffsetX -= amount;
                return true;
            }
            return false;
        case 3:
            if (cameraY - amount > screenHeight - mapHeight * tileHeight) {
                cameraY -= amount;
                imageOffsetY -= amount;
                return true;
            }
            return false;
        case 4:
            if (cameraX + amount <= 0) {
                cameraX += amount;
                imageOffsetX += amount;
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
        levelStartCol = startCol;
        levelStartRow = startRow;
        facing = player.facing;
        syncPlayerPosition();
        cameraY = 0;
        cameraX = 0;
        player.reset();

        // Replays steps from the reset position through moveCursor, so the camera ends where
        // walking there would leave it. Example: column 5, 16-pixel tiles, start 0, step 4 gives
        // 20 steps.
        for (int c = player.positionX; c < levelStartCol * tileWidth; c += player.moveStep) {
            moveCursor(2);
            recordPosition();
        }

        for (int c = player.positionY; c < levelStartRow * tileHeight; c += player.moveStep) {
            moveCursor(3);
            recordPosition();
        }

        needsRedraw = true;
    }


    public void showMessage(String speakerName, String message, int iActorIdx) {
        walkKeyHeld = false;
        lineIndex = 0;
        typewriterPhase = 0;
        charIndex = 0;
        pageFullyShown = false;

        this.currentLine = speakerName;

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
        prevScreenState = screenState;

        cellHeight = tick;
        dialogTicks = 0;
        blackout = defSelection;

        dialogLines = wrapText(strMsg, screenWidth - 40);

        // Lines are 17 pixels high: 3 lines on a 208-pixel screen start at (208 - 51) / 2 = 78.
        messageBox = new MenuView(null, dialogLines, 8, (screenHeight - dialogLines.length
                                                          * 17) / 2, dialogLines.length, 1,
                                   panelWidth - 32);
        // A tick of 0 or less shows the more-arrow; cellHeight keeps the tick for timing the
        // dialog.
        if (tick <= 0) {
            messageBox.showMoreArrow = true;
        }
        messageBox.highlightOn = false;
        messageBox.inFocus = true;
        messageBox.focus();
        messageBox.centerVertically();
        messageBox.centerHorizontally();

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


    public void startScriptWalk(int dir, int rows) {
        walkDirection = dir;
        walkStep = 0;

        // moveStep is a divisor here, so a speed of 0 throws. The facing is set only when
        // walkerId is not 0.
        int speed = findActorById(walkerId).moveStep;
        if (walkerId != 0) {
            findActorById(walkerId).facing = (byte) dir;
        }

        // Number of steps to cover the rows of tiles, minus one: 2 rows, 16-pixel tiles and speed
        // 4 give 7.
        walkStepLimit = rows * (tileWidth / speed) - 1;
        scriptWalking = true;
        setGameMode(4);
    }


    /**
     * Types 0 and 1 drop level resources; 0 also rewinds audio and reloads menu images, and 1 sets
     * isCritical. Any other type calls finishEquipChange.
     */
    public void resetState(int rType) {
        if (rType == 0 || rType == 1) {
            choiceMenu = null;
            questMenu = null;
            buySellMenu = null;
            shopItemMenu = null;
            tradeMenu = null;
            armImage = null;
            boardImage = null;
            tabStripImage = null;
            tilesetImage = null;
            labels = null;
            pauseMenu = null;
            currentLevelName = null;
            buttonImage = null;
            buttonImage = null;
            mapData = null;
            backgroundImage = null;
            backgroundImage3 = null;
            player.mainImage = null;

            iconImage = null;
            modeStopMenu = null;
            modeMenu = null;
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
            scriptLine = 0;
            bonusScore = 0;
            currentStageName = " ";
        } else {
            finishEquipChange();
        }
    }


    public void addMoney(int amount, boolean showBox) {
        money += amount;

        if (showBox)
            showDialog("得到：" + String.valueOf(amount) + "文", 800, false);
    }


    public Sprite addActor(int id, int dir, int col, int row, boolean isGrounded,
            boolean isVisible, String scriptPath, String extraFile, boolean isItem) {
        actorIdCounter++;
        setGameMode(4);

        // Add sprite
        Sprite obj = new Sprite(id, actorIdCounter, false);
        obj.setFacing(dir);
        obj.alive = true;
        obj.grounded = isGrounded;
        obj.blocked = isItem;
        obj.visible = isVisible;

        obj.scriptPath = scriptPath;
        obj.extraPath = extraFile;

        obj.positionX = col * tileWidth;
        obj.positionY = row * tileHeight;

        // If the new sprite overlaps the hero, try nearby cells
        if (restorePending) {
            if (obj.containsPoint(savedHeroX + player.hitOffsetX,
                    savedHeroY + player.hitOffsetY)
                    || obj.containsPoint(savedHeroX + player.hitOffsetX,
                            savedHeroY + player.hitOffsetY
                                    + player.hitHeight)
                    || obj.containsPoint(savedHeroX + player.hitOffsetX
                            + player.hitWidth, savedHeroY
                            + player.hitOffsetY + player.hitHeight)
                    || obj.containsPoint(savedHeroX + player.hitOffsetX
                            + player.hitWidth, savedHeroY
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

        if (isGrounded) {
            if (id == 1) {
                // The first grounded sprite with id 1 or 2 sets flag R1 or R2 to 1.
                if (getNameValue("R1") == 0)
                    setFlag("R1", 1);
            } else if (id == 2) {
                if (getNameValue("R2") == 0)
                    setFlag("R2", 1);
            }
        }

        obj.setFacing(dir);
        actors.add(obj);

        // Grounded sprites are also added to actorList, whose size moveHero uses to update
        // followers.
        if (obj.grounded) {
            actorList.add(obj);
        }
        setGameMode(3);
        return obj;
    }


    public void startCameraPan(int dx, int dy, int step) {
        walkKeyHeld = false;
        busyFlag = true;
        this.panRemainingX = dx;
        panRemainingY = dy;
        panStep = step;

        screenState = 11;
        setGameMode(4);
    }


    public void setCellFlag(int layer, int col, int row, int type) {
        // Uses the same layout as isCellFree, with layer as the layer index. A negative type blocks
        // the cell in mapData, while baseLayer and overlayLayer (indexed [col][row]) keep only its
        // magnitude.
        int cellIdx = (row * mapWidth + col);
        mapData[cellIdx * 2 + layer + 4] = (byte) type;

        if (layer == 0)
            baseLayer[col][row] = (byte) Math.abs(mapData[cellIdx * 2
                    + layer + 4]);
        else {
            overlayLayer[col][row] = (byte) Math.abs(mapData[cellIdx * 2
                    + layer + 4]);
        }
    }


    public void clearCell(int col, int row) {
        int index = (row * mapWidth + col);
        // Clears the label stored for this cell's event, if the cell has one.
        int labelIndex = indexOfKey(index);
        if (labelIndex >= 0)
            labels[labelIndex] = null;
    }


    public static int veryLastKey, realKey;

    public static int anyKey, lastKey;

    public static int justPressed, justReleased;


    public int posX, extraEnemyCount, rightChoice;

    public int maxHp, cachedMp;


    public void startBattle(int type) {
        battleScriptStage = 0;
        bossSkillPending = false;
        if (battleArchive == null) {
            battleArchive = new ResourcePack("/fs.pak");
        }
        if (faceImage == null) {
            faceImage = imageLoader.getImage("/fface.png");
        }
        if (backdropImage == null) {
            backdropImage = imageLoader.getImage("/fightbox.png");
        }
        if (fightMenuImage == null) {
            fightMenuImage = imageLoader.getImage("/fightmenu.png");
        }
        if (armImage == null) {
            armImage = imageLoader.getImage("/arm.png");
        }
        if (boardImage == null) {
            boardImage = imageLoader.getImage("/hp.png");
        }
        for (int i = 0; i < actorList.size(); i++) {
            releaseImage(((Sprite) actorList.get(i)).normalPath);
            ((Sprite) actorList.get(i)).mainImage = null;
        }
        screenState = 15;
        battleContext = -1;
        stepsWalked = 0;
        showEnemyHp = false;
        isSoundLoaded = false;
        pendingAction = 0;
        setGameMode(5); // switch to battle mode
        eventQueue.reset(); // clear event queue
        effects.reset(); // clear effects
        for (int i = 0; i < 3; i++) {
            battleBaseAtk[i] = actorAttack[i];
            battleBaseDef[i] = actorDefense[i];
            battleBaseSpeed[i] = actorSpeed[i];
        }
        skillTint = 0x88000000;
        int matchIndex = 0;
        Sprite enemy = null;
        if (type == 0) { // random enemy
            bossKind = -1;
            enemy = findActorById(touchedActorId); // find enemy by slot
        } else { // specific enemy type
            enemy = findActorByKind(type);
            bossKind = type;
        }
        if (enemy != null && scriptedBattle) {
            int last = -1 * (extraEnemyCount + 1);
            enemies = new Sprite[-1 * last];
            int qty = -1;
            while (qty >= last) {
                if (qty == -1) {
                    // first slot takes the encountered enemy's kind
                    enemies[matchIndex] = new Sprite(enemy.kind, qty, true);
                    enemies[matchIndex].maxHealth = enemies[matchIndex].health;
                    ++matchIndex;
                    --qty;
                    continue;
                }
                // remaining slots use the first enemy kind of the area
                enemies[matchIndex] = new Sprite(choiceArray[0], qty, true);
                enemies[matchIndex].maxHealth = enemies[matchIndex].health;
                ++matchIndex;
                --qty;
            }
        } else {
            int last = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (last == -1) {
                last = -3;
            }
            enemies = new Sprite[-1 * last];
            for (int qty = -1; qty >= last; --qty) {
                int kindIndex = Math.abs(random.nextInt() % choiceArray.length);
                enemies[matchIndex] = new Sprite(choiceArray[kindIndex], qty, true);
                enemies[matchIndex].maxHealth = enemies[matchIndex].health;
                ++matchIndex;
            }
        }
        int count = actorList.size();
        activeUnits = new int[count];
        partyMembers = new Sprite[count];
        attackQueue = new int[enemies.length];
        heroGauge = new int[3];
        actorReady = new boolean[3];
        for (int i = 0; i < 3; i++) {
            heroGauge[i] = actorGaugeMax[i] * 2 / 3;
            actorReady[i] = true;
        }
        for (int i = 0; i < count; ++i) {
            int idKey = i;
            for (int j = 0; j < count; j++) {
                if (i == ((Sprite) actorList.get(j)).kind) {
                    idKey = j;
                    break;
                }
            }
            partyMembers[i] = (Sprite) actorList.get(idKey);
            activeUnits[i] = -1;
            partyMembers[i].highlighted = false;
        }
        if (imgRank == null) {
            imgRank = imageLoader.getImage("/up.png");
        }
        for (int i = 0; i < actImages.length; i++) {
            for (int j = 0; j < actImages[i].length; j++) {
                actImages[i][j] = imageLoader.getImage("/act_" + (i + 1) + "_" + (j + 1) + ".png");
            }
        }
        for (int i = 0; i < battleArrowImages.length; i++) {
            battleArrowImages[i] = imageLoader.getImage("/actArrow_" + (i + 1) + ".png");
        }
        enemyGauge = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            attackQueue[i] = -1;
            enemyGauge[i] = 0;
            enemies[i].highlighted = false;
        }
        livingHeroes = new int[count + 1];
        for (int i = 0; i < livingHeroes.length; i++) {
            if (i == 0) {
                livingHeroes[i] = count;
            } else {
                livingHeroes[i] = i - 1;
            }
        }
        livingEnemies = new int[enemies.length + 1];
        for (int i = 0; i < livingEnemies.length; i++) {
            if (i == 0) {
                livingEnemies[i] = enemies.length;
            } else {
                livingEnemies[i] = i - 1;
            }
        }
        GraphicsUtil.fillAlphaRect(backGraphics, 0x88000000, 0, 0,
                backgroundImage.getWidth(),
                backgroundImage.getHeight());
        playTitleMusic();
        setState(-1);
    }


    public void createMenu() {
        commandMenu = new MenuView(null, battleMenuLabels, 10, 90, 1, 1, 20);

        commandMenu.cellWidth = 36;
        commandMenu.cellHeight = 19;

        commandMenu.showFrame = false;
        commandMenu.focus();
        commandMenu.posX = 8;
        commandMenu.highlightOn = true;
        commandMenu.singleRow = true;
    }


    public void removeActor(int actorId) {
        touchedActorId = -1;
        int idx = indexOfActor(actorId);
        if (idx < 0) {
            return;
        }
        releaseImage(((Sprite) actors.get(idx)).normalPath);
        ((Sprite) actors.get(idx)).mainImage = null;
        actors.removeAt(idx);
    }


    public void learnSkill(byte characterId, byte skillId, boolean triggerDialog) {
        int learnedCount = lastSkillIndex[characterId];
        learnedCount++;
        if (learnedCount < learnedSkills[characterId].length) {
            learnedSkills[characterId][learnedCount] = skillId;
            lastSkillIndex[characterId]++;
        }
        if (triggerDialog) {
            showDialog(((Sprite) actorList.get(characterId)).nameKey + "掌握技能：" + martialSkillNames[skillId], 2000, false);
        }
    }


    public void obtainItem(int itemIdx, boolean showMessage) {
        if (itemIdx < 0
                || itemIdx >= itemCounts.length) {
            return;
        }
        if (itemCounts[itemIdx] < 20) {
            itemCounts[itemIdx]++;
        }

        if (showMessage) {
            showDialog("得到：" + itemNames[itemIdx], 1000, false);
        }
    }


    public void applyEffect(int role, int itemIdx, int targetId, int dir) {
        if (itemIdx < 0 || itemIdx >= itemCounts.length) {
            return;
        }
        int level = roleLevel[role];
        int removedAt = 0;

        if (level < getArmData(itemIdx, 6)) {
            return;
        }
        int skillId = getArmData(itemIdx, 3);
        int elemId = getArmData(itemIdx, 4);

        if (getArmData(itemIdx, 7) != 0) {
            maxHpValues[role] += dir * getArmData(itemIdx, 7);
        }
        if (getArmData(itemIdx, 8) != 0) {
            actorMaxMp[role] += dir * getArmData(itemIdx, 8);
        }
        if (getArmData(itemIdx, 9) != 0) {
            actorAttack[role] += dir * getArmData(itemIdx, 9);
        }
        if (getArmData(itemIdx, 10) != 0) {
            actorDefense[role] += dir * getArmData(itemIdx, 10);
        }
        if (getArmData(itemIdx, 11) != 0) {
            actorSpeed[role] += dir * getArmData(itemIdx, 11);
        }
        if (itemIdx < 45) {
            if (skillId != 99) {
                if (dir > 0) {
                    if (skillLearned[role][skillId] == 0) {
                        learnSkill((byte) role, (byte) skillId, false);
                    }
                    skillLearned[role][skillId] = (byte) (skillLearned[role][skillId] + 1);
                } else {
                    if (skillLearned[role][skillId] == 1) {
                        for (int i = 0; i < learnedSkills[role].length; i++) {
                            if (learnedSkills[role][i] == skillId) {
                                learnedSkills[role][i] = -1;
                                removedAt = i;
                                break;
                            }
                        }
                        for (int i = removedAt; i < learnedSkills[role].length - 1; i++) {
                            learnedSkills[role][i] = learnedSkills[role][i + 1];
                        }
                        lastSkillIndex[role]--;
                    }
                    skillLearned[role][skillId] = (byte) (skillLearned[role][skillId] - 1);
                }
            }
        }
        if (itemIdx < 45) {
            if (elemId != 9) {
                if (dir > 0) {
                    if (elemId == actorElement[role]) {
                        setPieceCounts[role] = (byte) (setPieceCounts[role] + 1);
                    }
                    if (elemId == actorElement[role] && setPieceCounts[role] == 5) {
                        setBonusReached = true;
                        // Add the bonus for five items of the actor's element
                        if (elemId == 0) {
                            maxHpValues[role] += 10;
                            actorMaxMp[role] += 50;
                            actorAttack[role] += 60;
                            actorDefense[role] += 10;
                        } else if (elemId == 1) {
                            maxHpValues[role] += 10;
                            actorMaxMp[role] += 100;
                            actorDefense[role] += 20;
                            actorSpeed[role] += 1;
                        } else if (elemId == 2) {
                            maxHpValues[role] += 20;
                            actorAttack[role] += 70;
                            actorDefense[role] += 5;
                            actorSpeed[role] += 1;
                        }
                    }
                } else {
                    if (elemId == actorElement[role] && setPieceCounts[role] == 5) {
                        setBonusReached = false;
                        // Remove the bonus for five items of the actor's element
                        if (elemId == 0) {
                            maxHpValues[role] -= 10;
                            actorMaxMp[role] -= 50;
                            actorAttack[role] -= 60;
                            actorDefense[role] -= 10;
                        } else if (elemId == 1) {
                            maxHpValues[role] -= 10;
                            actorMaxMp[role] -= 100;
                            actorDefense[role] -= 20;
                            actorSpeed[role] -= 1;
                        } else if (elemId == 2) {
                            maxHpValues[role] -= 20;
                            actorAttack[role] -= 70;
                            actorDefense[role] -= 5;
                            actorSpeed[role] -= 1;
                        }
                    }

                    if (elemId == actorElement[role]) {
                        setPieceCounts[role] = (byte) (setPieceCounts[role] - 1);
                    }
                }
            }
        }
        if (hpValues[role] > maxHpValues[role]) {
            hpValues[role] = maxHpValues[role];
        }
        if (actorMp[role] > actorMaxMp[role]) {
            actorMp[role] = actorMaxMp[role];
        }
    }


    public void startLoading(String path) {
        screenState = 16;
        busyFlag = false;
        if (player != null) {
            player.requestedFacing = 1;
        }
        currentLevelName = path;
        animTick = 0;
        imgHudFrame = imageLoader.getImage("/loading.png");
        needsRedraw = true;
    }


    public void finishLoad() {
        if (restorePending) {
            restorePending = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            player.positionX = savedHeroX;
            player.positionY = savedHeroY;
            player.offsetX = savedOffsetX;
            player.offsetY = savedOffsetY;
            player.facing = savedFacing;
            imageOffsetX = savedImageX;
            imageOffsetY = savedImageY;
        }
        imgHudFrame = null;
        if (getNameValue("R1") == 1) {
            setFlag("R1", 2);
        }
        if (getNameValue("R2") == 1) {
            setFlag("R2", 2);
        }
        screenState = 18;
        System.out.println("loadFinish");
    }


    public void runLoadLoop() {
        eventQueue = new SlotTable(90);
        for (int i = 0; i < scriptVars.length; i++) {
            scriptVars[i] = 0;
        }
        gameMode = 3;
        while (gameMode != 5) {
            processScript();
        }
    }


    private boolean readScriptFile(ResourcePack pack, String name) {
        loadLineCount = 0;
        // if file not in current pack, try main pack
        if (!pack.hasEntry(name)) {
            pack = imageLoader;
        }
        gameMode = 4;

        if (name == null) {
            return false;
        }
        // do not load empty file
        if (name.trim().length() <= 0) {
            return false;
        }
        currentScript = name;
        byte data[] = pack.getBytes(name);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        eventQueue.reset();
        scriptLine = 0;

        try {
            String line;
            while (true) {
                line = dis.readUTF();
                eventQueue.add(line);
                if (line.charAt(0) == '\u0004' || line.charAt(0) == '\u0019') {
                    if (loadLineCount == 0) {
                        loadLineCount = eventQueue.size();
                    }
                }
            }
        } catch (EOFException ex) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (loadLineCount == 0) {
            loadLineCount = eventQueue.size();
        }
        gameMode = 3;

        return true;
    }


    private void setFlag(String key, int val) {
        scriptVars[indexOfName(key)] = val;
    }

    public int choiceCount = 0;

    public int shopMode = 0;

    public int shopCategory = 0;

    public int tradeMode = 0;

    public int itemIndex = 0;

    public int bossSkillDamage = 0;

    public int bossSkill = 0;

    public int bossSkillChance = 0;

    public int bossHealMode = 0;

    public int bossHealAmount = 0;

    public int bossHealLimit = 0;

    public int bossTurnLimit = 0;

    public int forcedReward = 0;

    public static boolean[] armPowerSet = new boolean[3];

    public static boolean positionSet = false;

    public static byte currentClass = 0;

    // 天气效果类型（1=雨，其他=雪）
    public int weatherType = 0;

    public int effectCount = 0;

    
    public static int gameMode = 0;

    
    // 解析并执行一行脚本命令
    public final void executeCommand(String line) {
        // Lines ending in ':' are labels. They only mark positions and are skipped here.
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        // 调试输出命令
        System.out.println(new StringBuffer().append("ST：").append((int)line.charAt(0)).append("[").append(line.substring(1)).append("]").toString());
        // The opcode is the numeric value of the first character, not a digit. The cases '4', '5',
        // '6' and the letters therefore use character codes. Arguments follow as one
        // comma-separated list.
        switch (line.charAt(0)) {
            case 0:
                initLevel(getIntArg(line, 1), getIntArg(line, 2));
                break;
            case 1:
                showMessage(getStringArg(line, 1), getStringArg(line, 2), getIntArg(line, 3));
                speakerId = findActorIdByName(getStringArg(line, 1));
                speakerKind = findActorById(speakerId).kind;
                speakerIcon = getIntArg(line, 3);
                break;
            case 2:
                resetState(getIntArg(line, 1));
                break;
            case 3:
                loadMap(getStringArg(line, 1), getStringArg(line, 2));
                break;
            case 4:  // 显示对话框
                int ticks = getIntArg(line, 2);
                showDialog(getStringArg(line, 1), ticks, false);
                blackout = getBoolArg(line, 3);
                break;
            case 5:
                int flagIndex = getIntArg(line, 1);
                if (getBoolArg(line, 2)) {
                    availableFlags[flagIndex] = true;
                } else {
                    availableFlags[flagIndex] = false;
                }
                break;
            case 6:  // 加载脚本文件
                scriptSceneName = lastSceneName;
                gameMode = 5;
                readScriptFile(archive, getStringArg(line, 1));
                // Set to -1 because processScript increments scriptLine after this call, so the new
                // script starts at line 0.
                scriptLine = -1;
                break;
            case 7:
                posX = getIntArg(line, 1);
                positionSet = true;
                break;
                
            case 8:  // 变量计算
                /*
                 * flag = name⊙name
                 * flag = int⊙name
                 * flag = int⊙int
                 * flag = name⊙int
                 * flag = name
                 * flag = int
                 * （⊙ 为 + - * / % 之一）
                 */
                String[] operators = new String[] { "+", "-", "*", "/", "%" };
                String expr = line.substring(1, line.length());
                // Field 1 before '=' names the target variable. The lookup ignores case.
                String targetName = splitField(expr, 1, "=");
                int targetIndex = indexOfName(targetName.trim());
                
                // 只取第一个出现的运算符
                int eqIndex = expr.indexOf('=');
                int opPos = 0;
                int opIndex = -1;
                for (int i = 0; i < operators.length; i++) {
                    opPos = expr.indexOf(operators[i]);
                    if (opPos >= 0) {
                        opIndex = i;
                        break;
                    }
                }
                // 找到运算符了
                if (opIndex >= 0) {
                    String leftText = expr.substring(eqIndex + 1, opPos).trim();
                    String rightText = expr.substring(opPos + 1, expr.length()).trim();
                    int leftValue = getNameValue(leftText);
                    // getNameValue returns 0 both for unknown names and for variables holding 0.
                    // Either way the text is then parsed as a literal, and a failed parse also
                    // gives 0.
                    if (leftValue == 0)
                        leftValue = parseIntSafe(leftText);
                    int rightValue = getNameValue(rightText);
                    if (rightValue == 0)
                        rightValue = parseIntSafe(rightText);
                    int result = 0;
                    switch (opIndex) {
                    case 0: // +
                        result = leftValue + rightValue;
                        break;
                    case 1: // -
                        result = leftValue - rightValue;
                        break;
                    case 2: // *
                        result = leftValue * rightValue;
                        break;
                    case 3: // /
                        if (rightValue == 0)
                            System.out.println("cmd error!");
                        else
                            result = leftValue / rightValue;
                        break;
                    case 4: // %
                        if (rightValue == 0)
                            System.out.println("cmd error!");
                        else
                            result = leftValue % rightValue;
                        break;
                    }
                    setFlag(saveKeys[targetIndex], result);
                }
                // 直接设定
                else {
                    String rest = expr.substring(eqIndex + 1, expr.length()).trim();
                    // 复制已知变量
                    if (indexOfName(rest) >= 0) {
                        setFlag(saveKeys[targetIndex], getNameValue(rest));
                    }
                    // 整数字面量
                    else {
                        setFlag(saveKeys[targetIndex], parseIntSafe(rest));
                    }
                }
                break;
                
            case 9:
                // 条件不成立时跳到对应的标签行
                int labelNumber = getIntArg(line, 2);
                if (!evalCompoundCondition(getStringArg(line, 1))) {
                    // The scan starts at the current line and leaves scriptLine on the label.
                    // processScript's increment then resumes on the line after it. If no label
                    // matches, scriptLine reaches the end and the script finishes.
                    for (int scanIndex = scriptLine; scanIndex < eventQueue.size(); scanIndex++) {
                        String entry = (String) eventQueue.get(scanIndex);
                        if (labelNumber == 0 && entry.compareTo(String.valueOf('1')) == 0 || labelNumber > 0 && entry.compareTo(new StringBuffer().append(String.valueOf('1')).append(labelNumber).toString()) == 0) {
                            break;
                        }
                        scriptLine++;
                    }
                }
                break;
            case 10:
                maxRows = getIntArg(line, 1);
                boolean flag = getBoolArg(line, 2);
                elapsedTicks = 0;
                if (flag) {
                    hasPendingUse = true;
                } else {
                    hasPendingUse = false;
                }
                break;

            case 11: // 脚本结束
                gameMode = 5;
                // Moving to the end makes the next processScript in mode 3 clear the queue instead
                // of running more lines.
                scriptLine = eventQueue.size();
                break;
            case 12:
                addActor(getIntArg(line, 1), parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getBoolArg(line, 5), getBoolArg(line, 6), getStringArg(line, 7), getStringArg(line, 8), false);
                break;

            case 13:
                startCameraPan(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3));
                break;
            case 14:
                player.setFacing(parseDirection(getStringArg(line, 1).toLowerCase()));
                break;

            case 15:
                setCellFlag(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3), getIntArg(line, 4));
                needsRedraw = true;
                break;
            case 16: // 获得钱
                int amount = getIntArg(line, 1);
                money += amount;
                showDialog(new StringBuffer().append("得到：").append(amount).append("文").toString(), 1000, false);
                break;
            case 17:
                findActorById(findActorIdByName(getStringArg(line, 1))).facing = (byte) parseDirection(getStringArg(line, 2).toLowerCase());
                break;
            case 18:
                exitMode(0);
                break;
            case 19:
                int actorId = getIntArg(line, 1);
                if (!getBoolArg(line, 3)) {
                    // When argument 3 is not true, argument 1 is relative to the party. With 3
                    // party actors, 2 becomes index 4.
                    actorId = actorList.size() - 1 + actorId;
                }
                // hostile lets this actor start its script by walking into the hero (canPlace).
                findActorById(actorId).hostile = getBoolArg(line, 2);
                break;
            case 20:
                randomBattle = false;
                scriptedBattle = true;
                this.extraEnemyCount = getIntArg(line, 6);
                forcedReward = getIntArg(line, 7);
                bossSkill = getIntArg(line, 8);
                bossSkillDamage = getIntArg(line, 9);
                bossSkillChance = getIntArg(line, 10);
                bossHealMode = getIntArg(line, 11);
                bossHealAmount = getIntArg(line, 12);
                bossHealLimit = getIntArg(line, 13);
                bossTurnLimit = getIntArg(line, 14);
                startBattle(getIntArg(line, 1));
                winDropItem = getIntArg(line, 2);
                openingScript = getStringArg(line, 3);
                bossSkillScript = getStringArg(line, 4);
                winScript = getStringArg(line, 5);
                break;

            case 21:
                exitMode(0);
                // The old mode is left while currentClass still holds the previous value. The new
                // mode is entered with the new one.
                currentClass = (byte) getIntArg(line, 1);
                enterMode(0);
                break;
            case 22:
                // encountersOn is used once: copied into savedEncountersOn, then cleared.
                savedEncountersOn = encountersOn;
                if (savedEncountersOn)
                    encountersOn = false;
                walkerKind = 0;
                walkerId = 0;
                startScriptWalk(parseDirection(getStringArg(line, 1).toLowerCase()), getIntArg(line, 2));
                break;

            case 23:
                int npcId = findActorIdByName(getStringArg(line, 1));
                boolean visibleFlag = getBoolArg(line, 2);
                findActorById(npcId).visible = visibleFlag;
                break;
            case 24:
                startLoading(getStringArg(line, 1));
                break;
            case 25:
                finishLoad();
                break;

            case 27:
                // 选项菜单：至少两项，第 3~5 项非空时计入
                choiceCount = 2;
                choiceScript = getStringArg(line, 1);
                rightChoice = getIntArg(line, 2);
                buttonLabels[0] = getStringArg(line, 3);
                buttonLabels[1] = getStringArg(line, 4);
                buttonLabels[2] = getStringArg(line, 5);
                if (buttonLabels[2] != null && !buttonLabels[2].equals(""))
                    choiceCount++;
                buttonLabels[3] = getStringArg(line, 6);
                if (buttonLabels[3] != null && !buttonLabels[3].equals(""))
                    choiceCount++;
                buttonLabels[4] = getStringArg(line, 7);
                if (buttonLabels[4] != null && !buttonLabels[4].equals(""))
                    choiceCount++;
                showChoiceMenu();
                break;
            case 28:
                // 将指定格子的两个数据字节取绝对值
                int index = getIntArg(line, 2) * mapWidth + getIntArg(line, 1);
                mapData[index * 2 + 4] = (byte) Math.abs(mapData[index * 2 + 4]);
                mapData[index * 2 + 5] = (byte) Math.abs(mapData[index * 2 + 5]);
                needsRedraw = true;
                break;
			case 29:
				changeStage(getStringArg(line, 1));
				break;
			case 30:
				learnSkill((byte) getIntArg(line, 1), (byte) getIntArg(line, 2), getBoolArg(line, 3));
				break;
			case 31:
				obtainItem((byte) getIntArg(line, 1), getBoolArg(line, 2));
				break;
			case 32:
				addActor(getIntArg(line, 1), parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getBoolArg(line, 5), getBoolArg(line, 6), getStringArg(line, 7), getStringArg(line, 8), true);
				break;
			case 33:
				if (getBoolArg(line, 1)) {
					if (imgShop == null)
						imgShop = archive.getImage("/loop.png");
				} else if (imgShop != null)
					imgShop = null;
				break;
			case 34:
				shopMode = getIntArg(line, 1);
				shopCategory = getIntArg(line, 2);
				showEquipMenu();
				break;
			case 35:
				clearCell(getIntArg(line, 1), getIntArg(line, 2));
				break;
			case 36:
				// 切换背景音乐（与当前相同时不处理）
				String bgmFile = getStringArg(line, 1);
				// Requesting the current track neither restarts nor re-creates the player.
				if (!bgmFile.equals(currentMusic)) {
					currentMusic = bgmFile;
					if (audioPlayer != null) {
						// The old player is stopped and dropped before the next one is built, so
						// two players never exist at once.
						audioPlayer.stop();
						audioPlayer = null;
						System.gc();
					}
					if (audioPlayer == null)
						audioPlayer = new MidiPlayer(bgmFile, -1);
					audioPlayer.play();
					dirtyFlag = true;
				}
				break;
			case 37:
				for (int i = 0; i < actorList.size(); i++) {
					byte roleId = ((Sprite) actorList.get(i)).kind;
					// Both attack and defense become the old defense plus the card bonus. Roles
					// with under 50 experience also level up.
					levelStartExp[roleId] = roleExp[roleId] = levelStartExp[roleId] + expToNextLevel(roleId);
					if (roleLevel[roleId] < 50)
						levelUpRole(roleId);
				}
				break;
			case 38:
				int j = 0;
				for (j = 0; j < actorList.size(); j++) {
					byte roleId = ((Sprite) actorList.get(j)).kind;
					hpValues[roleId] = maxHpValues[roleId];
					actorMp[roleId] = actorMaxMp[roleId];
				}
				break;
			case 39:
				int delay = getIntArg(line, 1);
				// A delay of zero or less falls back to 1000.
				if (delay <= 0)
					delay = 1000;
				showDialog("", delay, false);
				break;
			case 40:
				int id = findActorIdByName(getStringArg(line, 1));
				removeActor(id);
				break;
			case 41:
				walkerId = findActorIdByName(getStringArg(line, 1));
				walkerKind = findActorById(walkerId).kind;
				savedEncountersOn = encountersOn; // the walk's end in run() restores encounters from this
				startScriptWalk(parseDirection(getStringArg(line, 2).toLowerCase()), getIntArg(line, 3));
				break;
			case 42:
				if (getIntArg(line, 1) == 1) {
					// Role 2 gains (roleLevel[0] / 2) - 1 rounds of bonus and level-up. roleLevel[0]
					// = 10 gives 4, and values below 4 give none. Levels stop at 50.
					for (int i = 1; i < roleLevel[0] / 2 && roleLevel[2] < 50; i++) {
						roleExp[2] += expToNextLevel(2);
						levelStartExp[2] += expToNextLevel(2);
						levelUpRole(2);
					}
				}
				break;
			case '4':
				toggleEquip(getIntArg(line, 1), getBoolArg(line, 2));
				break;
			case '5':
				int count = getIntArg(line, 1);
				// Argument 1 is the count. Values are read from arguments 2 to count + 1.
				choiceArray = new int[count];
				for (int i = 0; i < count; i++) {
					choiceArray[i] = getIntArg(line, i + 2);
				}
				break;
			case '6':
				boolean enabled = getBoolArg(line, 1);
				encounterMinSteps = getIntArg(line, 2);
				encounterStepRange = getIntArg(line, 3);
				if (enabled)
					encountersOn = true;
				else
					encountersOn = false;
				break;
			case 'A':
				// 20% 概率出现雨/雪效果
				if (0 == 0) {
					int roll = Math.abs(this.random.nextInt()) % 100;
					// This early return leaves weatherType, effectCount and any loaded images from
					// before unchanged.
					if (roll >= 0 && roll < 80)
						return;
					weatherType = getIntArg(line, 1);
					effectCount = getIntArg(line, 2);
					// A type of 0 or less sets the fields but loads no images.
					if (weatherType > 0)
						if (weatherType == 1) {
							this.effectImages = new Image[2];
							this.effectImages[0] = imageLoader.getImage("/rain1.png");
							this.effectImages[1] = imageLoader.getImage("/rain2.png");
						} else {
							this.effectImages = new Image[2];
							this.effectImages[0] = imageLoader.getImage("/snow1.png");
							this.effectImages[1] = imageLoader.getImage("/snow2.png");
						}
				}
				break;
			case 'B':
				// 小于 100 的值放在第 0 位，其余依次追加
				int value = getIntArg(line, 1);
				// questCount counts used slots. Slot 0 is reserved for values under 100. From
				// empty, "B50" sets slot 0 and count 1, and "B120" then fills slot 1 and makes it
				// 2.
				if (value < 100) {
					flags[0] = value;
					if (questCount == 0)
						questCount = 1;
					return;
				}
				flags[questCount] = value;
				questCount++;
				break;
			case 'C':
				// 删除第一个相同的值
				int remove = getIntArg(line, 1);
				int k;
				for (k = 0; k < flags.length; k++) {
					if (flags[k] != remove)
						continue;
					// Later entries shift down one place. The last slot keeps its previous value.
					for (int i = k; i < flags.length - 1; i++)
						flags[i] = flags[i + 1];
					questCount--;
					break;
				}
				break;
			case 'D':
				int relativeIndex = getIntArg(line, 1);
				// Always relative to the party size, indexing the full actors list.
				int slotIndex = actorList.size() - 1 + relativeIndex;
				((Sprite) actors.get(slotIndex)).facing = (byte) parseDirection(getStringArg(line, 2).toLowerCase());
				((Sprite) actors.get(slotIndex)).patrolLength = getIntArg(line, 3);
				break;
			case 'K':
				flashFrames = getIntArg(line, 1);
				flashTicks = 0;
				flashOn = true;
				break;
			case 'N':
				difficultyBonus = (byte)getIntArg(line, 1);
				break;
        }
    }

    // 方向字符串转整数 (上=1, 右=2, 下=3, 左=4)
    public int parseDirection(String s) {
        // Any string other than u, r, l or d yields 1.
        int dir = 1;
        if (s.compareTo("u") == 0) {
            dir = 1;
        } else if (s.compareTo("r") == 0) {
            dir = 2;
        } else if (s.compareTo("l") == 0) {
            dir = 4;
        } else if (s.compareTo("d") == 0) {
            dir = 3;
        }
        return dir;
    }

    // 条件表达式（"]" 为 >=，"[" 为 <=）
    public final boolean evalCondition(String condition) {
        // 运算符数组
        String[] ops = new String[] { "<", "=", ">", "!", "]", "[" };
        int opIndex = 0;
        int opPos = 0;
        // 查找运算符位置
        for (int i = 0; i < ops.length; i++) {
            opPos = condition.indexOf(ops[i]);
            if (opPos >= 0) {
                opIndex = i;
                break;
            }
        }
        // Text with no operator counts as false.
        if (opPos < 0)
            return false;
        // The left side is looked up only as a variable. Unknown names and numbers read as 0.
        // Neither side is trimmed, so spaces around the operator make a name or number read as 0.
        int leftValue = getNameValue(condition.substring(0, opPos));
        String rightText = condition.substring(opPos + 1, condition.length());
        int rightValue = getNameValue(rightText);
        if (getNameValue(rightText) == 0) {
            rightValue = parseIntSafe(condition.substring(opPos + 1, condition.length()));
        }
        switch (opIndex) {
            case 0:
                return leftValue < rightValue;
            case 1:
                return leftValue == rightValue;
            case 2:
                return leftValue > rightValue;
            case 3:
                return leftValue != rightValue;
            case 4:
                return leftValue >= rightValue;
            case 5:
                return leftValue <= rightValue;
            default:
                return true;
        }
    }

    // 复合条件（&& 或 ||）
    public final boolean evalCompoundCondition(String text) {
        int andIndex = text.indexOf("&&");
        int orIndex = text.indexOf("||");
        String left = "";
        String right = "";
        // Only one && or || is supported. A connective at position 0 is not split.
        if (andIndex > 0) {
            left = text.substring(0, andIndex).trim();
            right = text.substring(andIndex + 2, text.length()).trim();
        }
        if (orIndex > 0) {
            left = text.substring(0, orIndex).trim();
            right = text.substring(orIndex + 2, text.length()).trim();
        }
        if (andIndex > 0)
            return evalCondition(left) && evalCondition(right);
        if (orIndex > 0)
            return evalCondition(left) || evalCondition(right);
        return evalCondition(text);
    }

    // 查找游戏变量名称（在变量名称库中找到名称索引）
    public final int indexOfName(String name) {
        // Comparison ignores case. Returns -1 when the name is unknown.
        for (int i = 0; i < nameCount; i++)
            if (saveKeys[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
                return i;
        return -1;
    }

    // 查找游戏变量值（按名称查找对应的状态值）
    public static int getNameValue(String name) {
        for (int i = 0; i < nameCount; i++)
            if (saveKeys[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
                return scriptVars[i];
        return 0;
    }

    // 获取字符串参数
    public final String getStringArg(String line, int fieldIndex) {
        try {
            String args = line.substring(1, line.length()).trim();
            if (args.length() <= 0)
                return null;
            // The trailing comma makes every field end with a delimiter, so asking for too many
            // fields gives null. For "a,b," field 3 starts at 4, the length. Without the comma,
            // field 3 of "a,b" would wrap back to "a".
            return splitField(new StringBuffer().append(args).append(",").toString(), fieldIndex, ",");
        }
        catch (Exception e1) {
            return null;
        }
    }

    // 获取布尔型参数
    public final boolean getBoolArg(String line, int fieldIndex) {
        try {
            // Only "true" in any case is true. Missing fields throw here and give false.
            if (getStringArg(line, fieldIndex).toLowerCase().compareTo("true") != 0)
                return false;
            return true;
        }
        catch (Exception e1) {
            return false;
        }
    }

    // 获取整数型参数（可为变量名）
    public final int getIntArg(String line, int fieldIndex) {
        try {
            String field = getStringArg(line, fieldIndex).trim();
            // A field that names a variable gives its value. The parse uses the untrimmed field,
            // so a space after a comma makes a number read as 0.
            if (indexOfName(field) >= 0)
                return getNameValue(field);
            return parseIntSafe(getStringArg(line, fieldIndex));
        }
        catch (Exception e1) {
            return 0;
        }
    }

    // 执行下一行脚本，执行完毕后清空脚本
    public final void processScript() {
        // Runs at most one line per call, and only in mode 3.
        if (gameMode == 3) {
            if (scriptLine < eventQueue.size()) {
                executeCommand((String) eventQueue.get(scriptLine));
                scriptLine++;
            } else {
                gameMode = 5;
                eventQueue.reset();
                loadLineCount = 0;
                System.gc();
            }
        }
    }

    // 设置游戏模式
    public void setGameMode(int mode) {
        gameMode = mode;
    }

    // 按分隔符取第 fieldIndex 个字段（从 1 开始）
    public static String splitField(String content, int fieldIndex, String delimiter) {
        // Fields count from 1. Returns null for an index of 0 or less.
        if (fieldIndex <= 0)
            return null;
        int start = 0;
        int end = 0;
        for (int i = 0; i < fieldIndex; i++) {
            if (i == 0)
                start = end;
            else
                start = end + delimiter.length();
            if (start >= content.length())
                return null;
            end = content.indexOf(delimiter, start);
        }
        if (end == -1)
            return content.substring(start);
        return content.substring(start, end);
    }

    // 解析整数，失败时返回 0
    public static int parseIntSafe(String s) {
        try {
            return Integer.valueOf(s);
        }
        catch (Exception e1) {
            return 0;
        }
    }

    
    // 构建商品列表
    public String[] buildShopList() {
        int count = 0;
        String[] names = null;
        int from = 0;
        // Mode 0 covers items 0-44 and mode 1 covers 45-68.
        int to = 44;
        if (shopMode == 1) {
            from = 45;
            to = 68;
        }
        for (int id = from; id <= to; id++) {
            int category = getArmData(id, 4);
            int price = getArmData(id, 5);
            int level = getArmData(id, 12);
            if (tradeMode == 1) {
                // Selling pays half, rounded down, e.g. 75 becomes 37.
                price /= 2;
            }
            // armPower is rebuilt as owned count minus equipped copies. Only slots holding 0-44
            // count as equipped.
            for (int k = 0; k < armPower.length; k++)
                armPower[k] = itemCounts[k];
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 5; c++) {
                    if (equippedItems[r][c] >= 0 && equippedItems[r][c] < 45)
                        armPower[equippedItems[r][c]]--;
                }
            }
            // Buying in mode 0 maps shopCategory 0, 1, 2 to levels 3, 2, 1. Buying in mode 1
            // matches category with shopCategory. Selling lists any item with an unequipped copy.
            if (shopMode == 0 && (shopCategory == 0 && level == 3 && tradeMode == 0 || shopCategory == 1 && level == 2 && tradeMode == 0 || shopCategory == 2 && level == 1 && tradeMode == 0 || tradeMode == 1 && armPower[id] > 0) || (shopMode == 1 && (category == shopCategory && tradeMode == 0 || tradeMode == 1 && armPower[id] > 0))) {
                shopItemIds[count] = (byte) id;
                itemPrices[count] = price;
                count++;
            }
        }
        // Returns null when nothing matches, never an empty array.
        if (count > 0) {
            names = new String[count];
            for (int id = 0; id < count; id++) {
                if (tradeMode == 1)
                    names[id] = new StringBuffer().append(itemNames[shopItemIds[id]]).append("×").append(armPower[shopItemIds[id]]).append(" / ").append(itemPrices[id]).append("文").toString();
                else
                    names[id] = new StringBuffer().append(itemNames[shopItemIds[id]]).append(" / ").append(itemPrices[id]).append("文").toString();
            }
        }
        return names;
    }

    // 打开商店
    public void openShop() {
        String[] items = buildShopList();
        // An empty list shows a message instead of a menu and sets screenState 18.
        if (items == null) {
            buySellMenu = null;
            screenState = 18;
            showDialog("没有任何物品", 2000, false);
        } else {
            shopItemMenu = new MenuView(null, items, 0, 25, 6, 1, 150);
            shopItemMenu.focus();
            screenState = 112;
        }
    }


  public int currentValue;



  public int []offset;


  private static final int S_MODE_MENU = 107;

  private static final int S_SHOP = 109;

  private static final int S_MODE_STOP_MENU = 108;


  public void showEquipMenu() {
    int u;
    // shopMode 0 shows the equipment menu; any other value shows the item menu.
    if(this.shopMode == 0) {
      // The labels are copied into a fresh array, so MenuView never receives the shared static
      // array.
      String[] menuLabels = new String[equipMenuLabels.length];
      for(u = 0; u < equipMenuLabels.length; ++u) {
        menuLabels[u] = equipMenuLabels[u];
      }
      this.buySellMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 78);
      this.buySellMenu.centerHorizontally();
      screenState = S_SHOP;
    } else {
      String[] menuLabels = new String[itemMenuLabels.length];
      for(u = 0; u < itemMenuLabels.length; ++u) {
        menuLabels[u] = itemMenuLabels[u];
      }
      this.buySellMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 78);
      this.buySellMenu.centerHorizontally();
      screenState = S_SHOP;
    }
  }


  public void showModeMenu(int menuType) {
    int u;
    // menuType selects the menu: 0 is track, 1 is maze, 2 is mechanism. Any other value keeps the
    // previous modeMenu but still switches the screen.
    currentClass = (byte)menuType;
    //----------------------------出现按钮--------------------
    String[] menuLabels;
    if(menuType == 1) {
      menuLabels = new String[useMazeLabels.length];
      for(u = 0; u < useMazeLabels.length; ++u) {
        menuLabels[u] = useMazeLabels[u];
      }

      this.modeMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 88);
      this.modeMenu.centerHorizontally();
      this.modeMenu.centerVertically();
    }

    if(menuType == 0) {
      menuLabels = new String[useTrackLabels.length];
      for(u = 0; u < useTrackLabels.length; ++u) {
        menuLabels[u] = useTrackLabels[u];
      }

      this.modeMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 88);
      this.modeMenu.centerHorizontally();
      this.modeMenu.centerVertically();
    }

    if(menuType == 2) {
      menuLabels = new String[useMechanismLabels.length];
      for(u = 0; u < useMechanismLabels.length; ++u) {
        menuLabels[u] = useMechanismLabels[u];
      }

      this.modeMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 88);
      this.modeMenu.centerHorizontally();
      this.modeMenu.centerVertically();
    }
    screenState = S_MODE_MENU;
  }


  /**
   * Builds the matching stop menu with the same menuType values as showModeMenu, then switches to S_MODE_STOP_MENU.
   */
  public void showModeStopMenu(int menuType) {
    int u;
    if(menuType == 1) {
      String[] menuLabels = new String[stopMazeLabels.length];
      for(u = 0; u < stopMazeLabels.length; ++u) {
        menuLabels[u] = stopMazeLabels[u];
      }
      this.modeStopMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 88);
      this.modeStopMenu.centerHorizontally();
      this.modeStopMenu.centerVertically();
    }

    if(menuType == 0) {
      String[] menuLabels = new String[stopTrackLabels.length];
      for(u = 0; u < stopTrackLabels.length; ++u) {
        menuLabels[u] = stopTrackLabels[u];
      }
      this.modeStopMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 88);
      this.modeStopMenu.centerHorizontally();
      this.modeStopMenu.centerVertically();
    } else if(menuType == 2) {
      String[] menuLabels = new String[stopMechanismLabels.length];
      for(u = 0; u < stopMechanismLabels.length; ++u) {
        menuLabels[u] = stopMechanismLabels[u];
      }
      this.modeStopMenu = new MenuView((Image)null, menuLabels, 0, 40, 2, 1, 88);
      this.modeStopMenu.centerHorizontally();
      this.modeStopMenu.centerVertically();
    }
    screenState = S_MODE_STOP_MENU;
  }


  public void showTradeMenu() {
    String[] menuLabels;
    int u;
    // tradeMode 0 shows the buy options; any other value shows the sell options. Both lead to
    // screen 111.
    if(tradeMode == 0) {
      menuLabels = new String[buyMenuLabels.length];
      for(u = 0; u < buyMenuLabels.length; ++u) {
        menuLabels[u] = buyMenuLabels[u];
      }
      this.tradeMenu = new MenuView((Image)null, menuLabels, 0, 40, 3, 1, 78);
      this.tradeMenu.centerHorizontally();
      screenState = 111;
    } else {
      menuLabels = new String[sellMenuLabels.length];
      for(u = 0; u < sellMenuLabels.length; ++u) {
        menuLabels[u] = sellMenuLabels[u];
      }
      this.tradeMenu = new MenuView((Image)null, menuLabels, 0, 40, 3, 1, 78);
      this.tradeMenu.centerHorizontally();
      screenState = 111;
    }

  }


  private void moveFollower(Sprite unit) {

    // If the unit can be placed, it keeps moving in its last direction; otherwise it is moved in
    // direction 1.
    if (canPlace(unit))
      moveActor(unit, unit.lastDirection);
    else {
      moveActor(unit, (byte) 1);
    }
  }


  public void drawTiledFrame(Graphics g, Image image, int x, int y, int width, int height)
  {
    // The left half of the image is the corner and the right half is the edge. imageH is the full
    // image height, not half of it.
    int halfW = image.getWidth() / 2;
    int imageH = image.getHeight();
    for (int i = 0; i < width / halfW; i++) {
      GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, imageH, 0, x + halfW * i, y);
      GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, imageH, 3, x + halfW * i, y + height - imageH);
    }
    // The sides and corners are skipped when the box is no larger than one image cell, so only the
    // top and bottom strips appear.
    if ((width > halfW) && (height > imageH)) {
      // The side strips are clipped 3 pixels in from the top and bottom so they do not draw over
      // the top and bottom edges.
      g.setClip(x, y + 3, width, height - 6);
      for (int i = 0; i < height / imageH; i++) {
        GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, imageH, 6, x, y + imageH * i);
        GraphicsUtil.drawTransformedImage(g, image, halfW, 0, halfW, imageH, 5, x + width - halfW, y + imageH * i);
      }
    }
    if ((width > halfW) && (height > imageH)) {
      // The clip must be reset to the full screen before the corners are drawn, or they would be
      // cut off by the side-strip clip.
      g.setClip(0, 0, screenWidth, screenHeight);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, imageH, 0, x, y);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, imageH, 2, x + width - halfW, y);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, imageH, 1, x, y + height - imageH);
      GraphicsUtil.drawTransformedImage(g, image, 0, 0, halfW, imageH, 3, x + width - halfW, y + height - imageH);
    }
  }


  /**
   * Draws a box from a frame image split into four u×u cells: corner at (0,0), top edge at (u,0),
   * side edge at (0,u) and fill at (u,u). Here u is half the image width, so the image is taken to
   * be square.
   */
  public static void drawFramedBox(Graphics g, Image frameImage, int x, int y, int width, int height)
  {
    int u = frameImage.getWidth() / 2;

    int col;
    // Tiles cover columns 1 to (width-2u)/u+1. For example, width 100 and u 8 give 11 tiles, from
    // x+8 to x+96, so the last one runs under the right edge.
    for (col = 1; col <= (width - u * 2) / u + 1; ++col)
    {
      for (int row = 1; row <= (height - u * 2) / u + 1; ++row) {
        GraphicsUtil.drawTransformedImage(g, frameImage, u, u, u, u, 0, x + col * u, y + u * row);
      }
    }

    for (col = 1; col <= (width - u * 2) / u + 1; ++col) {
      GraphicsUtil.drawTransformedImage(g, frameImage, u, 0, u, u, 0, x + col * u, y);
      GraphicsUtil.drawTransformedImage(g, frameImage, u, 0, u, u, 1, x + col * u, y + (height - u));
    }

    for (col = 1; col <= (height - u * 2) / u + 1; ++col) {
      GraphicsUtil.drawTransformedImage(g, frameImage, 0, u, u, u, 0, x, y + col * u);
      GraphicsUtil.drawTransformedImage(g, frameImage, 0, u, u, u, 2, x + width - u, y + u * col);
    }

    // Corners are drawn last so they cover the fill and edge tiles that run past the border.
    GraphicsUtil.drawTransformedImage(g, frameImage, 0, 0, u, u, 0, x, y);
    GraphicsUtil.drawTransformedImage(g, frameImage, 0, 0, u, u, 1, x, y + height - u);
    GraphicsUtil.drawTransformedImage(g, frameImage, 0, 0, u, u, 2, x + width - u, y);
    GraphicsUtil.drawTransformedImage(g, frameImage, 0, 0, u, u, 3, x + width - u, y + height - u);
    // The extra black inner border is drawn only on screen 36, or on screen 35 when prevScreenState
    // is 110.
    if ((screenState == 36) || ((screenState == 35) && (prevScreenState == 110))) {
      g.setColor(0);
      g.drawLine(x + 4, y + 5, x + width - 5, y + 5);
      g.drawLine(x + 4, y + height - 6, x + width - 5, y + height - 6);
      g.drawLine(x + 5, y + 4, x + 5, y + height - 5);
      g.drawLine(x + width - 6, y + 4, x + width - 6, y + height - 5);
      g.drawRect(x + 5, y + 5, 3, 3);
      g.drawRect(x + 5, y + height - 9, 3, 3);
      g.drawRect(x + width - 9, y + 5, 3, 3);
      g.drawRect(x + width - 9, y + height - 9, 3, 3);
    }
  }


  public static int getArmData(int row, int col) {
    return GameCanvas.armData[row][col];
  }


  public static int getSkillData(int row, int col) {
    return GameCanvas.skillData[row][col];
  }


  public static int getSprData(int row, int col) {
    return GameCanvas.sprData[row][col];
  }



  /**
   * Clears target highlights. For a party, the whole party is cleared when the selected option's
   * learnedSkills entry is 1; otherwise only activeIndex is cleared. activeIndex always ends at -1,
   * which selectFreeSlot checks for.
   */
  public void clearSelection(boolean forParty)
  {
    if (forParty)
    {


      if (learnedSkills[partyMembers[activeUnits[0]].kind][skillMenu.getSelectedIndex()] ==  1){
        for (int i = 0; i < partyMembers.length; i++) {
          partyMembers[i].highlighted = false;
        }
      } else {
        partyMembers[activeIndex].highlighted = false;
      }
    }
    else if (heroSkillHitsAll)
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
    // defeated. The scan ends only when such an enemy exists.
    if (activeIndex == -1) {
      boolean searching = true;
      for (int i = 0; searching; ) {
        if (!enemies[i].defeated) {
          enemies[i].highlighted = true;
          activeIndex = i;
          searching = false;
        } else {
          i++; if (i > enemies.length - 1) i = 0; 
        }
      }commandMenu.highlightOn = false;
      commandMenu.focus();
      busyFlag = false;
    }
  }



  public void syncPlayerPosition()
  {
    int startX = levelStartCol * tileWidth;
    int startY = levelStartRow * tileHeight;

    // All 16 grid rows get the same x, y and facing, so none keep an older position. For example,
    // levelStartCol 3 and tileWidth 16 give x 48.
    for (int i = 0; i < 16; i++)
    {
      posHistory[i][0] = startX;
      posHistory[i][1] = startY;
      posHistory[i][2] = facing;
    }

    player.positionX = startX;
    player.positionY = startY;

    repaint();
  }


  public void showSoundMenu()
  {
   // A frameless, centred, single-entry sound menu, shown on screen 33.
   this.soundMenu = new MenuView((Image)null, soundLabel, 0, 0, 1, 1, 110);
   updateSoundLabel();
   this.soundMenu.showFrame = false;
   this.soundMenu.centerVertically();
   this.soundMenu.centerHorizontally();
   this.soundMenu.focus();
   screenState = 33;
  }


   /**
    * Keys 1 and KEY_NUM2 move forward through the slots; keys 2 and KEY_NUM8 move
    * backward. This handles at most three units, and a single unit returns at once.
    */
   public void moveSelection(Sprite[] units, int key)
  {
    if (activeIndex >= 0)
    {
      switch (key)
      {
      case 1:
      case KEY_NUM2:

        if (units.length == 1) return;

        units[activeIndex].highlighted = false;

        // step forward through the slots until one that is not defeated is found
        boolean searching = true;
        while (searching) {
          if (activeIndex == 0) { activeIndex = 1; } 
          else if (activeIndex == 1) { activeIndex = 2; } 
          else if (activeIndex == 2) activeIndex = 0;

          // With only two units, moving forward from index 1 reaches 2, which wraps here to 0.
          if (activeIndex > units.length - 1) activeIndex = 0;

          if (!units[activeIndex].defeated) { units[activeIndex].highlighted = true;
            searching = false;
          }
        }
        break;
      case 2:
      case KEY_NUM8:
        if (units.length == 1) return;

        units[activeIndex].highlighted = false;

        // step backward through the slots until one that is not defeated is found
        boolean searchingBack = true;
        while (searchingBack) {
          if (activeIndex == 0) { activeIndex = 2; } 
          else if (activeIndex == 1) { activeIndex = 0; } 
          else if (activeIndex == 2) activeIndex = 1;

          // With only two units, moving backward from index 0 reaches 2, which is pulled back here
          // to 1.
          if (activeIndex > units.length - 1) activeIndex = 1;

          if (!units[activeIndex].defeated) { units[activeIndex].highlighted = true;
            searchingBack = false;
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
      int imageIndex = Math.abs(random.nextInt() % paths.length);
      effect = new SpriteEffect(imageLoader.getImage(paths[imageIndex]), count, scaleMode);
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
   * Takes the head of the activeUnits queue: the unit is marked ready, its heroGauge is
   * cleared, and the rest shift left. activeUnits needs at least activeCount+1 slots, because the
   * slot at activeCount is read and then set to -1.
   */
  public void dequeueActiveUnit()
  {
    partyMembers[activeUnits[0]].highlighted = false;
    actorReady[partyMembers[activeUnits[0]].kind] = true;
    heroGauge[partyMembers[activeUnits[0]].kind] = 0;
    for (int i = 0; i < activeCount; i++) activeUnits[i] = activeUnits[(i + 1)];
    activeUnits[activeCount] = -1;
    activeCount -= 1;
  }


  public String[] getSkillLabels(int memberIndex, int source) {
    String[] options = (String[])null;
    byte role;
    // source 0 reads the kind from actorList; any other value reads it from partyMembers.
    if(source == 0)
      role = ((Sprite)GameCanvas.actorList.get(memberIndex)).kind;
    else
      role = partyMembers[memberIndex].kind;

    // lastSkillIndex holds the highest option index, not a count. A value of 2 gives 3 labels, and a
    // negative value returns null.
    byte limit = lastSkillIndex[role];
    if(limit >= 0) {
      options = new String[limit + 1];
      for(int u = 0; u < limit + 1; ++u) {
        options[u] = martialSkillNames[learnedSkills[role][u]];
      }
    }
    return options;
  }


  public void showSkillList(int memberIndex, int source)
  {
    String[] options = getSkillLabels(memberIndex, source);
    this.skillMenu = new MenuView(null, options, 20, screenHeight - 178, 4, 1, 100);
    this.skillMenu.focus();
    this.skillMenu.centerHorizontally();
    this.skillMenu.highlightOn = true;
    // Screen 23 is the default. With source 0 the menu has no frame, the role index is recorded, and
    // screen 12 is used instead.
    screenState = 23;
    if (source == 0)
    {
      skillMenu.showFrame = false;
      skillMenu.centerHorizontally();
      currentRoleIndex = memberIndex;
      screenState = 12;
    }
  }


  public void showItemList()
  {
    itemMenu = buildItemMenu();
    itemMenu.focus();
    screenState = 22;
  }


  /**
   * Equipping takes the sprite from actors and adds it to actorList. If the last entry has a
   * higher kind, the new sprite is placed before it, so only that last pair is kept in order.
   */
  public void toggleEquip(int kind, boolean equip)
  {
    Sprite sprite;
    if (equip)
    {
      int actorIdx = findActorIndex(kind, 1);
      if (actorIdx < 0) return;
      sprite = (Sprite)GameCanvas.actors.get(actorIdx);
      sprite.grounded = true;
      int partySize = actorList.size();
      if (partySize > 1) {
        if (((Sprite)actorList.get(partySize - 1)).kind > sprite.kind) {
          Sprite last = (Sprite)actorList.get(partySize - 1);
          actorList.removeAt(partySize - 1);
          actorList.add(sprite);
          actorList.add(last);
          last = null;
        }
        else
        {
          actorList.add((Sprite)GameCanvas.actors.get(actorIdx));
        }
      }
      else {
        actorList.add((Sprite)GameCanvas.actors.get(actorIdx));
      }

      // Flags R1 and R2 are set to 2 when kind 1 or kind 2 is equipped, and back to 0 when it is
      // removed.
      if (kind == 1) setFlag("R1", 2);
      else if (kind == 2) setFlag("R2", 2);
      sprite = null;
    } else {
      // Unequipping removes the sprite from actorList, then clears grounded and visible on its
      // entry in actors.
      int memberIdx = findActorIndex(kind, 0);
      if (memberIdx < 0) return;
      actorList.removeAt(memberIdx);
      int actorIdx = findActorIndex(kind, 1);
      ((Sprite)GameCanvas.actors.get(actorIdx)).grounded = false;
      ((Sprite)GameCanvas.actors.get(actorIdx)).visible = false;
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
    int found = 0;
    byte[] indices = (byte[])null;

    // bagItemIds is reused as scratch space and must be at least as long as itemCounts. Each slot is
    // set to -1 before it can be reused. found never passes i, so the matching indices end up packed
    // at the front.
    for (int i = 0; i < itemCounts.length; i++) {
      bagItemIds[i] = -1;
      // An item counts only if its getArmData column categoryKey is between 5 and 19 and at least
      // one is held.
      if ((getArmData(i, categoryKey) >= 5) && (getArmData(i, categoryKey) <= 19) && (itemCounts[i] > 0)) {
        bagItemIds[found] = (byte) i;
        found++;
      }
    }

    if (found > 0) {
      indices = new byte[found];
      for (int i = 0; i < found; i++) {
        indices[i] = bagItemIds[i];
      }
    }

    // Returns null, not an empty array, when nothing matches.
    return indices;
  }
}
