import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that also drives the game thread; most of its state is static and shared
 * across screens.
 */
public class GameCanvas extends FullCanvas implements Runnable{
    public ScrollingText currentMenu;
    private Thread gameThread;
    public static MidiPlayer audioPlayer;
    public static ResourcePack archive;
    public static ResourcePack imageLoader;
    public static ResourcePack archive2;
    public long startTime;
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
    public static int queueIndex;
    public int posY;
    public int attackPower2;
    public int dirtyCount;
    public int[] flags;
    public int[][] buttonRects;
    public int[][][] cardOffsets;
    public int actorPixelY;
    public int actorOffsetX;
    public int actorOffsetY;
    public int animStep;
    public int attackLimit;
    public int currentSelection;
    public int lineIndex;
    public int[] actorPosX;
    public int[] actorPosY;
    public int[] actorLevel;
    public int[] defValues;
    public int[] cdValues;
    public int[] effectValues;
    public int activeSlot;
    public int bagIndex;
    public int direction;
    public int activeCount;
    public int attackQueueSize;
    public int activeIndex;
    public int attackerIndex;
    public boolean isPaused;
    public boolean battleActive;
    public boolean actionPending2;
    public boolean canUse;
    public boolean active;
    public boolean[] actionFlags;
    public boolean isRaining;
    public boolean intro;
    public boolean isChoosing;
    public boolean hasBuff;
    public boolean creditsDone;
    public boolean creditsStarted;
    public boolean dirtyFlag;
    public boolean battleActive2;
    public boolean inBattle;
    public boolean inBattle2;
    public static boolean[] blockedFlags_ = new boolean[3];
    public static boolean confirmHeld_ = false;
    public static byte screenState;
    public byte[] levelData;
    public byte difficultyBonus;
    public byte defaultSkill;
    public byte elementType;
    public byte maxLevel;
    public byte armorType;
    public byte difficulty;
    public static byte[] flagBytes = new byte[2];
    public byte[] dataBuffer;
    public byte[][] eventFlags;
    public byte[][] adjacency;
    public byte[] comboCounts;
    public byte[] roleStates;
    public String playerName;
    public String[] buttonLabels;
    public String[] credits;
    public String hintText2;
    public boolean hasItem5;
    public boolean hasItem7;
    public String checkKeyA;
    public String checkKeyB;
    public String checkKeyC;
    public static String currentMusic;
    public Image backgroundImage2;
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
    public static Image cursorImage;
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
    public static Image[] arrowImages = new Image[2];
    public static Image[][] tileImages = new Image[3][4];
    public static Image[] arrowImages2 = new Image[2];
    public static Image[] imgDark = new Image[2];
    /**
     * Sizes imageCache, levelCosts and expCosts at 20 entries each; it has to stay declared above
     * the arrays it sizes.
     */
    public static byte imageCacheSize = 20;
    public int spriteCount;
    public static Image[] imageCache = new Image[imageCacheSize];
    public static int[] levelCosts = new int[imageCacheSize];
    public static int[] expCosts = new int[imageCacheSize];
    public int gridRow;
    public int gridCol;
    public int gridPage;
    public static byte rowCount2 = 36;
    public static short[][] layerA;
    public static short[][] armData;
    public static short[][] layerC;
    public static byte sprCols = 18;
    public static byte armCols = 13;
    public static byte skillCols = 8;
    public int cellX;
    public int cellY;
    public int cellW;
    public int cellH;
    public int attackPower;
    public int cellPad;
    public int cellGap;
    public static boolean altForm;
    public boolean isSkipping;
    public static boolean enemySkillActive;
    public static boolean isRecording;
    public static boolean attackPhase;
    public static boolean clearFlag;
    public static boolean deathFlag;
    public static byte cachedNameCount;
    /**
     * Sizes cachedNames and cachedImages; it has to stay declared above them.
     */
    public static byte listSize = 20;
    public static String[] cachedNames = new String[listSize];
    public static Image[] cachedImages = new Image[listSize];
    public int fadeCounter;
    public int fadeLimit;
    public int columns;
    public int columnsBackup;
    public boolean introFlip;
    public boolean introForward;
    public Image imgFont;
    public Image imgFont2;
    public Image imgUp;
    public Image imgMm;
    public Image imgZhou1;
    public Image imgZhou2;
    public static byte nextScene;
    public static int activeIndex2;
    public byte lastScene;
    public static int exp;
    public byte[] mapData;
    public Image heroImage;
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
    private static int offsetX2;
    private static int offsetY2;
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
    public static int cameraX2;
    public static int cameraY;
    public String mapTitle;
    public String[] labels;
    public int[] keys;
    public static boolean hasMetElder;
    public static boolean backRequested;
    public static boolean hasRescued;
    public static boolean hasVisitedTown;
    public static boolean busyFlag;
    public static boolean hasSeenEnding;
    public int effectFrame;
    public boolean hasPopup;
    public int currentSlot;
    public int lastTargetCell;
    public boolean isPlayerTurn;
    public static Image[] battleImages = new Image[3];
    public int readPos;
    public static int animTick;
    public String lastSceneName;
    public int combo;
    public String currentImageName;
    public String lastScript;
    public String playerName2;
    public String currentStageName;
    public int actorIdCounter;
    public boolean isAllReady;
    public int bonusFrames;
    public int savedHp;
    public int heroScrollBaseX;
    public int heroScrollBaseY;
    public int savedSpd;
    public int savedLuck;
    public byte rankCode;
    public int savedResultX;
    public int actionIdx;
    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] armDescs;
    public static String[] sprNames;
    public static String[] sprDescs;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    public static boolean exiting;
    public boolean animating;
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
    public int[] barColors;
    public long[] slotTimestamps;
    public int carriedCount;
    public int currentRoleIndex;
    public static byte[][] bitFlags = new byte[3][5];
    public int[][] grid;
    public static byte[] armRanks;
    public static int[] itemCounts;
    public static int[] armPower;
    public static byte[] shopItemIds;
    public static int[] itemPrices;
    public static int[] sprPower;
    public byte categoryKey;
    public byte endRank;
    public long[] attackValues;
    public long[] defenseValues;
    public long[] roleRespawnTime;
    public int[] actorExp;
    public static int[] hpValues = new int[3];
    public static int[] maxHpValues = new int[3];
    public static int[] actorMp = new int[3];
    public static int[] actorMaxMp = new int[3];
    public static int[] actorAtk = new int[3];
    public static int[] actorDef = new int[3];
    public int[] atkArr;
    public int[] baseAtk;
    public static int[] actorElement = new int[3];
    public int battleIndex;
    public int effectCount;
    public Image[] effectImages;
    public int actionDelay;
    public int actionTimer;
    public boolean actionPending;
    public int maxRows;
    public int elapsedTicks;
    public boolean hasPendingUse;
    public int barValue;
    public int barTarget;
    public int choiceX;
    public int choiceY;
    public int damageE;
    public boolean isCritical;
    public int reviveCount;
    public int shieldA;
    public int shieldB;
    public static int gameMode;
    private static SlotTable eventQueue;
    public static String currentScript;
    private static int scriptPos;
    public MenuView btnStart;
    public MenuView btnOption;
    public MenuView activeMenu;
    public MenuView confirmMenu;
    public MenuView actionMenu;
    public MenuView btnPrev;
    public MenuView btnOk;
    public MenuView btnCancel;
    public MenuView btnBuy;
    public MenuView btnSell;
    public MenuView actionSelector;
    public MenuView battleMenu;
    public MenuView battleMenu2;
    public MenuView btnSkill;
    public MenuView btnItem;
    public MenuView btnDefend;
    public MenuView armMenu;
    public MenuView actionMenu2;
    public MenuView battleMenu3;
    public MenuView backButton;
    public MenuView btnLoad;
    public MenuView btnMap;
    public MenuView btnShop;
    public MenuView btnInfo;
    public MenuView btnConfirm;

    public void hideNotify() {
        // Cleared here and set again only at the very end of onResume, after the 50 ms pause.
        isRaining = false;   
        if (screenState != 105 && screenState != 0xf && screenState != 0x9) {
            // armorType holds the state to return to, and onResume copies it back into
            // screenState, so it has to be saved before screenState is overwritten at the end.
            armorType = screenState;
            // flagBytes[0] is the sound setting. The player is touched only when sound is on, and
            // it is dropped so that onResume builds a fresh one.
            if(flagBytes[0]!=0){
                audioPlayer.rewind();
                audioPlayer.release();
                audioPlayer = null;
            }
        } else if (activeIndex2<0) {
	        lastScene = screenState;
	        armorType = 15;
	        hasPopup = false;
	        screenState = 13;
	        if(flagBytes[0]!=0){
                audioPlayer.rewind();
                audioPlayer.release();
                audioPlayer = null;
            }
        }
        // Always ends in state 105, so the 13 set in the branch above never survives this method;
        // onResume restores from armorType, not from screenState.
        screenState = 105;
    }

    public void showNotify() {
    }

    public void onResume() {
        // Restores the state saved by hideNotify. When that is 105 or 9 no music starts, and when
        // it is 15 /ft.mid plays instead of currentMusic.
        screenState = armorType;
        if (screenState != 105 && screenState != 0xf && screenState != 0x9) {
            if(flagBytes[0]!=0){
                audioPlayer = new MidiPlayer(currentMusic, -1);
                audioPlayer.play();
            }
        } else if (armorType == 0xf) {
        	hasPopup = true;
        	if(flagBytes[0]!=0){
                audioPlayer = new MidiPlayer("/ft.mid", -1);
                audioPlayer.play();
            }
        }

        // Short pause before isRaining is set again; an interrupt or other exception is ignored
        // and the resume carries on.
        try {
            Thread.sleep(50);
        } catch (Exception e) {
            // ignore
        }
        isRaining = true;
    }

    public GameCanvas() {
   		canvasWidth = 2;
   		posY = -1;
   		attackPower2 = 0;
   		dirtyCount = 60;
   		flags = new int[50];
   		buttonRects = new int[][]{{98, 42}, {92, 46}, {99, 45}};
   		cardOffsets = new int[][][]{{{25, 10}, {-10, 36}, {36, 64}, {-10, 91}, {25, 124}}, {{31, 0}, {-2, 26}, {41, 60}, {-2, 77}, {31, 116}}, {{24, 7}, {-11, 27}, {35, 60}, {-11, 78}, {24, 114}}};
   		actorPixelY = -1;
   		actorOffsetX = -24;
   		actorOffsetY = 0;
   		animStep = 0;
   		lineIndex = 0;
   		actorPosX = new int[3];
   		actorPosY = new int[3];
   		actorLevel = new int[3];
   		defValues = new int[3];
   		cdValues = new int[12];
   		effectValues = new int[12];
   		activeSlot = -1;
   		bagIndex = 0;
   		direction = 1;
   		activeCount = -1;
   		attackQueueSize = -1;
   		activeIndex = -1;
   		attackerIndex = -1;
   		isPaused = false;
   		battleActive = true;
   		actionPending2 = false;
   		canUse = true;
   		active = true;
   		actionFlags = new boolean[3];	
   		isRaining = true;	
   		intro = false;
   		isChoosing = false;
   		hasBuff = false;
   		creditsDone = false;
   		creditsStarted = false;
   		battleActive2 = false;
   		inBattle = true;
   		inBattle2 = false;
   		levelData = new byte[]{-1, -1, -1, -1, -1};
   		difficultyBonus = 0;
   		defaultSkill = 0;
   		elementType=20;
   		maxLevel=5;
   		difficulty = 0;	
   		dataBuffer = new byte[]{0, 1, 0, 2};
   		// elementType must be assigned before this line because it sets the second dimension, here
   		// 20.
   		eventFlags = new byte[3][elementType];
   		adjacency = new byte[3][20];
   		comboCounts = new byte[3];
   		roleStates = new byte[3];
   		playerName = "";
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
   		columns = 2;
   		// Copied after columns is set, so both start at 2.
   		columnsBackup = columns;
   		introFlip = false;
   		introForward = false;
   		layerCount = 2;	
   		lastSceneName = null;
   		currentStageName = new String(" ");
   		animating = true;
   		barColors = new int[3];
   		slotTimestamps = new long[3];
   		carriedCount = 500;
   		currentRoleIndex = 0;
   		grid = new int[16][3];
   		categoryKey = 1;
   		endRank = 2;
   		attackValues = new long[3];
   		defenseValues = new long[3];
   		roleRespawnTime = new long[3];
   		actorExp = new int[3];
   		atkArr = new int[3];
   		baseAtk = new int[3];
   		screenWidth = 240;
   		hoverIndex = screenWidth;
   		screenHeight = 320;
   		dialogIndex = screenHeight;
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
	    } catch (Exception exFind) {
	    	GraphicsUtil.printError(exFind);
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
	public void setSound(boolean flag) {
    	if (flag) {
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
            armRanks = new byte[armCount];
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
            layerA = new short[sprCount][sprCols];
            sprNames = new String[sprCount];
            sprDescs = new String[sprCount];
            for (int i = 0; i < sprCount; ++i) {
                layerA[i][0] = input.readShort();
                sprNames[i] = input.readUTF();	
                int col = 1;
                while (col < sprCols) {
                    layerA[i][col] = input.readShort();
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
            layerC = new short[skillCount][skillCols];
            skillNames = new String[skillCount];
            skillDescriptions = new String[skillCount];
            for (int i = 0; i < skillCount; ++i) {
                layerC[i][0] = input.readShort();
                skillNames[i] = input.readUTF();	
                int col = 1;
                while (col < skillCols) {
                    layerC[i][col] = input.readShort();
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
        // isAllReady is true when any of the three save slots exists.
        if (!hasSave(0) && !hasSave(1) && !hasSave(2)) {
            isAllReady = false;	
        } else {
            isAllReady = true;
        }
        creditsStarted = false;	
        currentSelection = 0;
        screenState = 0x6E;
        // The previous player is released first so only one is held.
        if(audioPlayer!=null){
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPlayer = new MidiPlayer("/main.mid", -1);	
        audioPlayer.play();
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
    public void enterScene(boolean flag, int category) {
        busyFlag = true;
        creditsStarted = false;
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
        if (cursorImage == null) {
            cursorImage = imageLoader.getImage("/pm.png");
        }
        if (buttonImage == null) {
            buttonImage = imageLoader.getImage("/biao.png");
        }
        if (iconImage == null) {
            iconImage = imageLoader.getImage("/mission.png");
        }
        System.gc();
        if (flag) {
            this.startGame(flag, category);
        } else {
        	eventQueue = new SlotTable(90);	
            animTick = 0;
        	setGameMode(3);
        	// The width passed is 240 - 60 = 180.
        	credits = wrapText(helpTexts[2],screenWidth-dirtyCount);
        	attackPower2 = 0;
        	creditsDone = false;
        	screenState = 0x11;
        }
        busyFlag = false;
    }

    /*
    持续消耗灵力，不足时退出该模式
     */
    public void drainSpirit() {
        // Every tenth animTick, each actor with blockedFlags_ set loses actorMaxMp / 80 by integer
        // division: a maximum of 400 loses 5 per drain, 80 drains from full. With a maximum below
        // 80 the drain is 0 and the mode never ends this way.
        for(int i=0;i<3;i++){
			if(blockedFlags_[i]){
				if(animTick%10==0){
					actorMp[i]-=actorMaxMp[i]/80;
				}
				// A value of exactly 0 does not end the mode; only a later drain that goes below
				// zero does, after which the value is clamped to 0. Several actors can trigger
				// exitMode and the dialog in the same call.
				if(actorMp[i]<0){
				    actorMp[i] = 0;
				    confirmHeld_ = false;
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

}
