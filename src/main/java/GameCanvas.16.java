import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    public static ResourcePack imageLoader;
    public static ResourcePack archive2;

    public SlotTable effects = new SlotTable(20);

    public static int veryLastKey, realKey;
    public static int anyKey, lastKey;
    public static int justPressed, justReleased;

    public static int[] activeUnits;
    public static int[] attackQueue;
    public static int[] attackTimers;

    public int posX, posY, actorPixelX, animFrame4;
    public int actorPixelY, maxHp, damage, cachedMp;
    public int currentEffect;
    public int[] actorPosX, actorPosY, actorLevel;
    public int animFrame3, pendingAction;
    public int clearTimer; // timer for clearing text box
    public int[] choiceArray, choices, effectFrames, actionDone;
    public boolean isPaused, actionPending2, hasBuff, isWalking;
    public boolean[] actorReady; // flag to mark actor ready for action

    public static boolean isTitleShown = false;
    public static boolean[] blockedFlags = new boolean[3];
    public static boolean isDebug = false;
    public static boolean isSoundLoaded;
    public static byte screenState;
    public byte[] levelData;
    public byte defaultSkill;
    public byte[] dataBuffer;
    public byte[][] eventFlags;
    public byte[][] adjacency;
    public byte[] comboCounts;
    public byte[] charges;
    public String currentLevelName;

    public static int[] bestScores = new int[GameCanvas.saveKeys.length];
    public static final String[] battleMenuLabels = {"攻击", "技能", "防御", "物品", "逃跑"};
    public Image arm;
    public static Image faceb;
    public static Image imgHudFrame;
    public static Image fightBox;
    public static Image fightMenuImage;
    public static Image imgRank;
    public static Image talkGrid;
    public static Image[][] tileImages = new Image[3][4];
    public static Image[] arrowImages = new Image[2];
    public int gridRow;
    public int gridCol;
    public static int activeIndex2;

    private static boolean needsRedraw = true;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    public static Sprite player;

    public static SlotTable actors = new SlotTable(30);
    public static SlotTable actorList = new SlotTable(3);
    public static Sprite[] partyMembers;
    public static Sprite[] enemies;

    public static int cameraX2, cameraY;
    public static boolean busyFlag;

    public int currentSlot;

    public static int animTick;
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
    public static int[] itemCounts;

    public int[] actorExp;

    public static int[] hpValues = new int[3];
    public static int[] maxHpValues = new int[3];

    public static int[] actorMp = new int[3];
    public static int[] actorMaxMp = new int[3];

    public static int[] actorAtk = new int[3];
    public static int[] actorDef = new int[3];
    public int[] atkArr, baseAtk;

    public static int[] actorElement = new int[3];

    public int damageE;
    public static int gameMode;
    private static SlotTable eventQueue;
    public static String currentScript;
    private static int scriptPos;
    public MenuView battleMenu2;

    public void startBattle(int type) {
        damage = 0;
        isPaused = false;
        if (archive2 == null) {
            archive2 = new ResourcePack("/fs.pak");
        }
        if (faceb == null) {
            faceb = imageLoader.getImage("/fface.png");
        }
        if (fightBox == null) {
            fightBox = imageLoader.getImage("/fightbox.png");
        }
        if (fightMenuImage == null) {
            fightMenuImage = imageLoader.getImage("/fightmenu.png");
        }
        if (arm == null) {
            arm = imageLoader.getImage("/arm.png");
        }
        if (talkGrid == null) {
            talkGrid = imageLoader.getImage("/hp.png");
        }
        for (int i = 0; i < actorList.size(); i++) {
            releaseImage(((Sprite) actorList.get(i)).normalPath);
            ((Sprite) actorList.get(i)).mainImage = null;
        }
        screenState = 15;
        activeIndex2 = -1;
        damageE = 0;
        isDebug = false;
        isSoundLoaded = false;
        pendingAction = 0;
        setGameMode(5); // switch to battle mode
        eventQueue.reset(); // clear event queue
        effects.reset(); // clear effects
        for (int i = 0; i < 3; i++) {
            actorPosX[i] = atkArr[i];
            actorPosY[i] = baseAtk[i];
            actorLevel[i] = actorAtk[i];
        }
        clearTimer = 0x88000000;
        int idx = -1;
        int enemyKind = 0, enemyPos = 0;
        int matchIndex = 0;
        Sprite s = null;
        if (type == 0) { // random enemy
            currentEffect = -1;
            s = findActor(currentSlot); // find enemy by slot
        } else { // specific enemy type
            s = findItemByType(type);
            animFrame4 = type;
        }
        if (s != null && isTitleShown) {
            int last = -1 * (posY + 1);
            enemies = new Sprite[-1 * last];
            int qty = -1;
            while (qty >= last) {
                if (qty == -1) {
                    // first slot takes the encountered enemy's kind
                    enemies[matchIndex] = new Sprite(s.kind, qty, true);
                    enemies[matchIndex].positionY = enemies[matchIndex].attackPower;
                    ++matchIndex;
                    --qty;
                    continue;
                }
                // remaining slots use the first enemy kind of the area
                enemies[matchIndex] = new Sprite(choiceArray[0], qty, true);
                enemies[matchIndex].positionY = enemies[matchIndex].attackPower;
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
                enemies[matchIndex].positionY = enemies[matchIndex].attackPower;
                ++matchIndex;
            }
        }
        int count = actorList.size();
        activeUnits = new int[count];
        partyMembers = new Sprite[count];
        attackQueue = new int[enemies.length];
        attackTimers = new int[3];
        actorReady = new boolean[3];
        for (int i = 0; i < 3; i++) {
            attackTimers[i] = actorDef[i] * 2 / 3;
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
        for (int i = 0; i < tileImages.length; i++) {
            for (int j = 0; j < tileImages[i].length; j++) {
                tileImages[i][j] = imageLoader.getImage("/act_" + (i + 1) + "_" + (j + 1) + ".png");
            }
        }
        for (int i = 0; i < arrowImages.length; i++) {
            arrowImages[i] = imageLoader.getImage("/actArrow_" + (i + 1) + ".png");
        }
        actionDone = new int[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            attackQueue[i] = -1;
            actionDone[i] = 0;
            enemies[i].highlighted = false;
        }
        choices = new int[count + 1];
        for (int i = 0; i < choices.length; i++) {
            if (i == 0) {
                choices[i] = count;
            } else {
                choices[i] = i - 1;
            }
        }
        effectFrames = new int[enemies.length + 1];
        for (int i = 0; i < effectFrames.length; i++) {
            if (i == 0) {
                effectFrames[i] = enemies.length;
            } else {
                effectFrames[i] = i - 1;
            }
        }
        GraphicsUtil.fillAlphaRect(backGraphics, 0x88000000, 0, 0,
                backgroundImage.getWidth(),
                backgroundImage.getHeight());
        playTitleMusic();
        setState(-1);
    }

    public void createMenu() {
        battleMenu2 = new MenuView(null, battleMenuLabels, 10, 90, 1, 1, 20);

        battleMenu2.cellWidth = 36;
        battleMenu2.cellHeight = 19;

        battleMenu2.showFrame = false;
        battleMenu2.focus();
        battleMenu2.posX = 8;
        battleMenu2.highlightOn = true;
        battleMenu2.padMode = true;
    }

    public void removeEntry(int kind) {
        currentSlot = -1;
        int idx = indexOfActor(kind);
        if (idx < 0) {
            return;
        }
        releaseImage(((Sprite) actors.get(idx)).normalPath);
        ((Sprite) actors.get(idx)).mainImage = null;
        actors.removeAt(idx);
    }

    public void learnSkill(byte characterId, byte skillId, boolean triggerDialog) {
        byte charIdx = characterId;
        int learnedCount = charges[charIdx];
        learnedCount++;
        if (learnedCount < adjacency[charIdx].length) {
            adjacency[charIdx][learnedCount] = skillId;
            charges[charIdx]++;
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
        int level = actorExp[role];
        int sec = 0;

        if (level < getLayerB(itemIdx, 6)) {
            return;
        }
        int skillId = getLayerB(itemIdx, 3);
        int elemId = getLayerB(itemIdx, 4);

        if (getLayerB(itemIdx, 7) != 0) {
            maxHpValues[role] += dir * getLayerB(itemIdx, 7);
        }
        if (getLayerB(itemIdx, 8) != 0) {
            actorMaxMp[role] += dir * getLayerB(itemIdx, 8);
        }
        if (getLayerB(itemIdx, 9) != 0) {
            atkArr[role] += dir * getLayerB(itemIdx, 9);
        }
        if (getLayerB(itemIdx, 10) != 0) {
            baseAtk[role] += dir * getLayerB(itemIdx, 10);
        }
        if (getLayerB(itemIdx, 11) != 0) {
            actorAtk[role] += dir * getLayerB(itemIdx, 11);
        }
        if (itemIdx < 45) {
            if (skillId != 99) {
                if (dir > 0) {
                    if (eventFlags[role][skillId] == 0) {
                        learnSkill((byte) role, (byte) skillId, false);
                    }
                    eventFlags[role][skillId] = (byte) (eventFlags[role][skillId] + 1);
                } else {
                    if (eventFlags[role][skillId] == 1) {
                        for (int i = 0; i < adjacency[role].length; i++) {
                            if (adjacency[role][i] == skillId) {
                                adjacency[role][i] = -1;
                                sec = i;
                                break;
                            }
                        }
                        for (int i = sec; i < adjacency[role].length - 1; i++) {
                            adjacency[role][i] = adjacency[role][i + 1];
                        }
                        charges[role]--;
                    }
                    eventFlags[role][skillId] = (byte) (eventFlags[role][skillId] - 1);
                }
            }
        }
        if (itemIdx < 45) {
            if (elemId != 9) {
                if (dir > 0) {
                    if (elemId == actorElement[role]) {
                        comboCounts[role] = (byte) (comboCounts[role] + 1);
                    }
                    if (comboCounts[role] == 5) {
                        hasBuff = true;
                        // Add the bonus for five items of the actor's element
                        if (elemId == 0) {
                            maxHpValues[role] += 10;
                            actorMaxMp[role] += 50;
                            atkArr[role] += 60;
                            baseAtk[role] += 10;
                        } else if (elemId == 1) {
                            maxHpValues[role] += 10;
                            actorMaxMp[role] += 100;
                            baseAtk[role] += 20;
                            actorAtk[role] += 1;
                        } else if (elemId == 2) {
                            maxHpValues[role] += 20;
                            atkArr[role] += 70;
                            baseAtk[role] += 5;
                            actorAtk[role] += 1;
                        }
                    }
                } else {
                    if (comboCounts[role] == 5) {
                        hasBuff = false;
                        // Remove the bonus for five items of the actor's element
                        if (elemId == 0) {
                            maxHpValues[role] -= 10;
                            actorMaxMp[role] -= 50;
                            atkArr[role] -= 60;
                            baseAtk[role] -= 10;
                        } else if (elemId == 1) {
                            maxHpValues[role] -= 10;
                            actorMaxMp[role] -= 100;
                            baseAtk[role] -= 20;
                            actorAtk[role] -= 1;
                        } else if (elemId == 2) {
                            maxHpValues[role] -= 20;
                            atkArr[role] -= 70;
                            baseAtk[role] -= 5;
                            actorAtk[role] -= 1;
                        }
                    }

                    if (elemId == actorElement[role]) {
                        comboCounts[role] = (byte) (comboCounts[role] - 1);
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
            player.baseOffsetX = 1;
        }
        currentLevelName = path;
        animTick = 0;
        imgHudFrame = imageLoader.getImage("/loading.png");
        needsRedraw = true;
    }

    public void finishLoad() {
        if (isWalking) {
            isWalking = false;
            cameraX2 = bonusFrames;
            cameraY = savedHp;
            player.positionX = heroScrollBaseX;
            player.positionY = heroScrollBaseY;
            player.offsetX = savedSpd;
            player.offsetY = savedLuck;
            player.facing = rankCode;
            gridRow = savedResultX;
            gridCol = actionIdx;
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
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
        gameMode = 3;
        while (gameMode != 5) {
            processScript();
        }
    }

    private boolean readScriptFile(ResourcePack pack, String name) {
        animFrame3 = 0;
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
        scriptPos = 0;

        try {
            String line;
            while (true) {
                line = dis.readUTF();
                eventQueue.add(line);
                if (line.charAt(0) == '\u0004' || line.charAt(0) == '\u0019') {
                    if (animFrame3 == 0) {
                        animFrame3 = eventQueue.size();
                    }
                }
            }
        } catch (EOFException ex) {
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (animFrame3 == 0) {
            animFrame3 = eventQueue.size();
        }
        gameMode = 3;

        return true;
    }

    private void setFlag(String key, int val) {
        bestScores[indexOfName(key)] = val;
    }
}
