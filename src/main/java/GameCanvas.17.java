import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    // 游戏主线程
    private Thread gameThread;
    // 音频播放器
    public static MusicPlayer audioPlayer;
    // 资源档案（图片、脚本）
    public static ResourceArchive archive;
    // 图片档案
    public static ResourceArchive imageLoader;
    public static ResourceArchive archive2;
    public static int panelWidth;
    public static int panelHeight;
    public static int selectedIndex = 0;
    public static int cursorIndex;
    public static int screenWidth;
    public static int screenHeight;
    // 脚本变量个数
    public static int nameCount = ((GameCanvas)null).saveKeys.length;
    public static int pageIndex;
    public static int queueIndex;
    // 脚本变量的值（与变量名同序）
    public static int[] bestScores = new int[((GameCanvas)null).saveKeys.length];
    public static int[] slotOffsetY = {0, -78, 78};
    public static int[] activeUnits;
    public int posX = 0;
    public int posY = 0;
    public int[] flags;
    public int[][] buttonRects;
    public static int comboCount;
    public static int animFrame;
    public static int cellSize;
    public static int cameraLeft;
    public static int cameraTop;
    public int fadeTimer = 0;
    public int actorPixelX = 0;
    public int shopMode = 0;
    public int actorHeight = 0;
    public int actionMode = 0;
    public int itemIndex = 0;
    public int animStep;
    public int critRate = 0;
    public int sceneLimit = 0;
    public int fallbackIndex = 0;
    public int cellCount = 0;
    public int buffTime = 0;
    public int actionLimit = 0;
    public int cameraX = 0;
    public int attackLimit = 0;
    public int animFrame2 = 0;
    public int forcedReward = 0;
    public int animFrame3;
    public int[] choiceArray;
    public boolean isPaused;
    public boolean battleActive;
    public boolean actionPending2;
    public boolean blackout;
    public boolean dirtyFlag;
    public boolean isPlayingMusic;
    public boolean battleActive2 = false;
    public static boolean isTitleShown = false;
    public static boolean[] armPowerSet = new boolean[3];
    public static boolean[] availableSet = new boolean[3];
    public static boolean positionSet = false;
    public static byte screenState;
    public byte[] levelData;
    public byte difficultyBonus;
    public byte alignment;
    public byte defaultSkill;
    public static byte currentClass = 0;
    public static byte[] flagBytes = new byte[2];
    public byte[] dataBuffer;
    public byte[][] eventFlags;
    public String playerName;
    public String autoSavePath;
    public String bgmName;
    public String hintText;
    public String npcName;
    public String[] choiceLabels;
    public String[] buttonLabels;
    
    // 当前播放的音乐文件名
    public static String currentMusic;
    
    public Image backgroundImage2;
    public static Image imgShop;
    // 地图块数据
    public byte[] mapData;
    // 地图宽度（以格子为单位）
    public int mapWidth;
    
    // 是否需要重绘
    private static boolean needsRedraw = true;
    
    public static Actor player;
    public static ObjectList actors = new ObjectList(30);
    public static ObjectList actorList = new ObjectList(3);
    // 当前脚本的各行
    private static ObjectList eventQueue;
    public String lastSceneName;
    public String playerName2;
    
    public static Random random = new Random();
    // 道具名称列表
    public static String[] itemNames;
    public boolean animating;
    // 携带的钱
    public int carriedCount = 0;
    public static byte[][] bitFlags = new byte[3][5];
    // 道具数量
    public static int[] itemCounts;
    // 扣除已装备后剩余的道具数量
    public static int[] armPower;
    // 商店道具索引列表
    public static byte[] shopItemIds;
    // 商店道具价格列表
    public static int[] itemPrices;
    public long[] attackValues;
    public long[] defenseValues;
    public int[] actorExp;
    public static int[] hpValues = new int[3];
    public static int[] maxHpValues = new int[3];
    public static int[] actorMp = new int[3];
    public static int[] actorMaxMp = new int[3];
    // 天气效果类型（1=雨，其他=雪）
    public int battleIndex = 0;
    public int effectCount = 0;
    // 天气效果图片
    public Image[] effectImages;
    public int actionDelay;
    public int actionTimer;
    public boolean actionPending;
    public int maxRows;
    public int elapsedTicks;
    public boolean hasPendingUse;

    public int choiceX;
    public int choiceY;
    
    public static int gameMode = 0;
    // 当前执行到的脚本行
    private static int scriptPos;
    public ListMenu activeMenu;
    public ListMenu confirmMenu;
    
    // 解析并执行一行脚本命令
    public final void executeCommand(String s) {
        // Lines ending in ':' are labels. They only mark positions and are skipped here.
        if (s.charAt(s.length() - 1) == ':') {
            return;
        }
        // 调试输出命令
        System.out.println(new StringBuffer().append("ST：").append((int)s.charAt(0)).append("[").append(s.substring(1)).append("]").toString());
        // The opcode is the numeric value of the first character, not a digit. The cases '4', '5',
        // '6' and the letters therefore use character codes. Arguments follow as one
        // comma-separated list.
        switch (s.charAt(0)) {
            case 0:
                initLevel(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 1:
                placeActor(getStringArg(s, 1), getStringArg(s, 2), getIntArg(s, 3));
                cellSize = findActorIdByName(getStringArg(s, 1));
                cameraLeft = findActor(cellSize).roleId;
                animFrame = getIntArg(s, 3);
                break;
            case 2:
                resetState(getIntArg(s, 1));
                break;
            case 3:
                loadMap(getStringArg(s, 1), getStringArg(s, 2));
                break;
            case 4:  // 显示对话框
                int argValue = getIntArg(s, 2);
                showDialog(getStringArg(s, 1), argValue, false);
                blackout = getBoolArg(s, 3);
                break;
            case 5:
                int intArg = getIntArg(s, 1);
                if (getBoolArg(s, 2)) {
                    availableSet[intArg] = true;
                } else {
                    availableSet[intArg] = false;
                }
                break;
            case 6:  // 加载脚本文件
                playerName2 = lastSceneName;
                gameMode = 5;
                readScriptFile(archive, getStringArg(s, 1));
                // Set to -1 because processScript increments scriptPos after this call, so the new
                // script starts at line 0.
                scriptPos = -1;
                break;
            case 7:
                posX = getIntArg(s, 1);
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
                String expr = s.substring(1, s.length());
                // Field 1 before '=' names the target variable. The lookup ignores case.
                String token = splitField(expr, 1, "=");
                int targetIndex = indexOfName(token.trim());
                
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
                    int spareA = 0;
                    int spareB = 0;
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
                int argValue2 = getIntArg(s, 2);
                if (!evalCompoundCondition(getStringArg(s, 1))) {
                    // The scan starts at the current line and leaves scriptPos on the label.
                    // processScript's increment then resumes on the line after it. If no label
                    // matches, scriptPos reaches the end and the script finishes.
                    for (int scanIndex = scriptPos; scanIndex < eventQueue.size(); scanIndex++) {
                        String entry = (String) (String) eventQueue.elementAt(scanIndex);
                        if (argValue2 == 0 && entry.compareTo(String.valueOf('1')) == 0 || argValue2 > 0 && entry.compareTo(new StringBuffer().append(String.valueOf('1')).append(argValue2).toString()) == 0) {
                            break;
                        }
                        scriptPos++;
                    }
                }
                break;
            case 10:
                maxRows = getIntArg(s, 1);
                boolean flag = getBoolArg(s, 2);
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
                scriptPos = eventQueue.size();
                break;
            case 12:
                addActor(getIntArg(s, 1), parseDirection(getStringArg(s, 2).toLowerCase()), getIntArg(s, 3), getIntArg(s, 4), getBoolArg(s, 5), getBoolArg(s, 6), getStringArg(s, 7), getStringArg(s, 8), false);
                break;

            case 13:
                setTarget(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
                break;
            case 14:
                player.setDirection(parseDirection(getStringArg(s, 1).toLowerCase()));
                break;

            case 15:
                setCellFlag(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3), getIntArg(s, 4));
                needsRedraw = true;
                break;
            case 16: // 获得钱
                int argValue3 = getIntArg(s, 1);
                carriedCount += argValue3;
                showDialog(new StringBuffer().append("得到：").append(argValue3).append("文").toString(), 1000, false);
                break;
            case 17:
                findActor(findActorIdByName(getStringArg(s, 1))).direction = (byte) parseDirection(getStringArg(s, 2).toLowerCase());
                break;
            case 18:
                exitMode(0);
                break;
            case 19:
                int argValue4 = getIntArg(s, 1);
                if (!getBoolArg(s, 3)) {
                    // When argument 3 is not true, argument 1 is relative to the party. With 3
                    // party actors, 2 becomes index 4.
                    argValue4 = actorList.size() - 1 + argValue4;
                }
                findActor(argValue4).immobile = getBoolArg(s, 2);
                break;
            case 20:
                animating = false;
                isTitleShown = true;
                this.posY = getIntArg(s, 6);
                forcedReward = getIntArg(s, 7);
                fallbackIndex = getIntArg(s, 8);
                sceneLimit = getIntArg(s, 9);
                buffTime = getIntArg(s, 10);
                actionLimit = getIntArg(s, 11);
                cameraX = getIntArg(s, 12);
                attackLimit = getIntArg(s, 13);
                animFrame2 = getIntArg(s, 14);
                startBattle(getIntArg(s, 1));
                cellCount = getIntArg(s, 2);
                autoSavePath = getStringArg(s, 3);
                bgmName = getStringArg(s, 4);
                hintText = getStringArg(s, 5);
                break;

            case 21:
                exitMode(0);
                // The old mode is left while currentClass still holds the previous value. The new
                // mode is entered with the new one.
                currentClass = (byte) getIntArg(s, 1);
                enterMode(0);
                break;
            case 22:
                // battleActive2 is used once: copied into isPlayingMusic, then cleared.
                isPlayingMusic = battleActive2;
                if (isPlayingMusic)
                    battleActive2 = false;
                comboCount = 0;
                cameraTop = 0;
                startAnimation(parseDirection(getStringArg(s, 1).toLowerCase()), getIntArg(s, 2));
                break;

            case 23:
                int actorIndex = findActorIdByName(getStringArg(s, 1));
                boolean visibleFlag = getBoolArg(s, 2);
                findActor(actorIndex).visible = visibleFlag;
                break;
            case 24:
                startLoading(getStringArg(s, 1));
                break;
            case 25:
                finishLoad();
                break;

            case 27:
                // 选项菜单：至少两项，第 3~5 项非空时计入
                fadeTimer = 2;
                npcName = getStringArg(s, 1);
                actorPixelX = getIntArg(s, 2);
                buttonLabels[0] = getStringArg(s, 3);
                buttonLabels[1] = getStringArg(s, 4);
                buttonLabels[2] = getStringArg(s, 5);
                if (buttonLabels[2] != null && !buttonLabels[2].equals(""))
                    fadeTimer++;
                buttonLabels[3] = getStringArg(s, 6);
                if (buttonLabels[3] != null && !buttonLabels[3].equals(""))
                    fadeTimer++;
                buttonLabels[4] = getStringArg(s, 7);
                if (buttonLabels[4] != null && !buttonLabels[4].equals(""))
                    fadeTimer++;
                showNameMenu();
                break;
            case 28:
                // 将指定格子的两个数据字节取绝对值
                int index = getIntArg(s, 2) * mapWidth + getIntArg(s, 1);
                mapData[index * 2 + 4] = (byte) Math.abs(mapData[index * 2 + 4]);
                mapData[index * 2 + 5] = (byte) Math.abs(mapData[index * 2 + 5]);
                needsRedraw = true;
                break;
			case 29:
				changeStage(getStringArg(s, 1));
				break;
			case 30:
				learnSkill((byte) getIntArg(s, 1), (byte) getIntArg(s, 2), getBoolArg(s, 3));
				break;
			case 31:
				obtainItem((byte) getIntArg(s, 1), getBoolArg(s, 2));
				break;
			case 32:
				addActor(getIntArg(s, 1), parseDirection(getStringArg(s, 2).toLowerCase()), getIntArg(s, 3), getIntArg(s, 4), getBoolArg(s, 5), getBoolArg(s, 6), getStringArg(s, 7), getStringArg(s, 8), true);
				break;
			case 33:
				if (getBoolArg(s, 1)) {
					if (imgShop == null)
						imgShop = archive.loadImage("/loop.png");
				} else if (imgShop != null)
					imgShop = null;
				break;
			case 34:
				shopMode = getIntArg(s, 1);
				actorHeight = getIntArg(s, 2);
				showEquipMenu();
				break;
			case 35:
				clearCell(getIntArg(s, 1), getIntArg(s, 2));
				break;
			case 36:
				// 切换背景音乐（与当前相同时不处理）
				String bgmFile = getStringArg(s, 1);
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
						audioPlayer = new MusicPlayer(bgmFile, -1);
					Object obj = null;
					audioPlayer.play();
					dirtyFlag = true;
				}
				break;
			case 37:
				for (int i = 0; i < actorList.size(); i++) {
					byte roleId = ((Actor) actorList.elementAt(i)).roleId;
					// Both attack and defense become the old defense plus the card bonus. Roles
					// with under 50 experience also level up.
					defenseValues[roleId] = attackValues[roleId] = defenseValues[roleId] + getCardBonus(roleId);
					if (actorExp[roleId] < 50)
						levelUpRole(roleId);
				}
				break;
			case 38:
				int j = 0;
				for (j = 0; j < actorList.size(); j++) {
					byte roleId = ((Actor) actorList.elementAt(j)).roleId;
					hpValues[roleId] = maxHpValues[roleId];
					actorMp[roleId] = actorMaxMp[roleId];
				}
				break;
			case 39:
				int delay = getIntArg(s, 1);
				// A delay of zero or less falls back to 1000.
				if (delay <= 0)
					delay = 1000;
				showDialog("", delay, false);
				break;
			case 40:
				int id = findActorIdByName(getStringArg(s, 1));
				removeEntry(id);
				break;
			case 41:
				cameraTop = findActorIdByName(getStringArg(s, 1));
				comboCount = findActor(cameraTop).roleId;
				startAnimation(parseDirection(getStringArg(s, 2).toLowerCase()), getIntArg(s, 3));
				break;
			case 42:
				if (getIntArg(s, 1) == 1) {
					// Role 2 gains (actorExp[0] / 2) - 1 rounds of bonus and level-up. actorExp[0]
					// = 10 gives 4, and values below 4 give none.
					for (int i = 1; i < actorExp[0] / 2; i++) {
						attackValues[2] += getCardBonus(2);
						defenseValues[2] += getCardBonus(2);
						levelUpRole(2);
					}
				}
				break;
			case '4':
				toggleEquip(getIntArg(s, 1), getBoolArg(s, 2));
				break;
			case '5':
				int count = getIntArg(s, 1);
				// Argument 1 is the count. Values are read from arguments 2 to count + 1.
				choiceArray = new int[count];
				for (int i = 0; i < count; i++) {
					choiceArray[i] = getIntArg(s, i + 2);
				}
				break;
			case '6':
				boolean enabled = getBoolArg(s, 1);
				choiceX = getIntArg(s, 2);
				choiceY = getIntArg(s, 3);
				if (enabled)
					battleActive2 = true;
				else
					battleActive2 = false;
				break;
			case 'A':
				// 20% 概率出现雨/雪效果
				if (0 == 0) {
					int random = Math.abs(this.random.nextInt()) % 100;
					// This early return leaves battleIndex, effectCount and any loaded images from
					// before unchanged.
					if (random >= 0 && random < 80)
						return;
					battleIndex = getIntArg(s, 1);
					effectCount = getIntArg(s, 2);
					// A type of 0 or less sets the fields but loads no images.
					if (battleIndex > 0)
						if (battleIndex == 1) {
							this.effectImages = new Image[2];
							this.effectImages[0] = imageLoader.loadImage("/rain1.png");
							this.effectImages[1] = imageLoader.loadImage("/rain2.png");
						} else {
							this.effectImages = new Image[2];
							this.effectImages[0] = imageLoader.loadImage("/snow1.png");
							this.effectImages[1] = imageLoader.loadImage("/snow2.png");
						}
				}
				break;
			case 'B':
				// 小于 100 的值放在第 0 位，其余依次追加
				int value = getIntArg(s, 1);
				// defaultSkill counts used slots. Slot 0 is reserved for values under 100. From
				// empty, "B50" sets slot 0 and count 1, and "B120" then fills slot 1 and makes it
				// 2.
				if (value < 100) {
					flags[0] = value;
					if (defaultSkill == 0)
						defaultSkill = 1;
					return;
				}
				flags[defaultSkill] = value;
				defaultSkill++;
				break;
			case 'C':
				// 删除第一个相同的值
				int remove = getIntArg(s, 1);
				int k;
				for (k = 0; k < flags.length; k++) {
					if (flags[k] != remove)
						continue;
					// Later entries shift down one place. The last slot keeps its previous value.
					for (int i = k; i < flags.length - 1; i++)
						flags[i] = flags[i + 1];
					defaultSkill--;
					break;
				}
				break;
			case 'D':
				int moveRange = getIntArg(s, 1);
				// Always relative to the party size, indexing the full actors list.
				int slotIndex = actorList.size() - 1 + moveRange;
				((Actor) actors.elementAt(slotIndex)).direction = (byte) parseDirection(getStringArg(s, 2).toLowerCase());
				((Actor) actors.elementAt(slotIndex)).moveRange = getIntArg(s, 3);
				break;
			case 'K':
				actionDelay = getIntArg(s, 1);
				actionTimer = 0;
				actionPending = true;
				break;
			case 'N':
				difficultyBonus = (byte)getIntArg(s, 1);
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
    public final boolean evalCondition(String s) {
        String s1 = "";
        int i1 = 0;
        // 运算符数组
        String[] ops = new String[] { "<", "=", ">", "!", "]", "[" };
        int opIndex = 0;
        int opPos = 0;
        // 查找运算符位置
        for (int i = 0; i < ops.length; i++) {
            opPos = s.indexOf(ops[i]);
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
        int leftValue = getNameValue(s.substring(0, opPos));
        String s2 = s.substring(opPos + 1, s.length());
        int rightValue = getNameValue(s2);
        if (getNameValue(s2) == 0) {
            rightValue = parseIntSafe(s.substring(opPos + 1, s.length()));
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
            if (saveKeys[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0)
                return i;
        return -1;
    }
    // 查找游戏变量值（按名称查找对应的状态值）
    public static int getNameValue(String name) {
        for (int i = 0; i < nameCount; i++)
            if (saveKeys[i].toLowerCase().compareTo(name.toLowerCase()) == 0)
                return bestScores[i];
        return 0;
    }
    // 获取字符串参数
    public final String getStringArg(String s, int i1) {
        try {
            String s1 = s.substring(1, s.length()).trim();
            if (s1.length() <= 0)
                return null;
            // The trailing comma makes every field end with a delimiter, so asking for too many
            // fields gives null. For "a,b," field 3 starts at 4, the length. Without the comma,
            // field 3 of "a,b" would wrap back to "a".
            return splitField(new StringBuffer().append(s1).append(",").toString(), i1, ",");
        }
        catch (Exception e1) {
            return null;
        }
    }
    // 获取布尔型参数
    public final boolean getBoolArg(String s, int i1) {
        try {
            // Only "true" in any case is true. Missing fields throw here and give false.
            if (getStringArg(s, i1).toLowerCase().compareTo("true") != 0)
                return false;
            return true;
        }
        catch (Exception e1) {
            return false;
        }
    }
    // 获取整数型参数（可为变量名）
    public final int getIntArg(String s, int i1) {
        try {
            String s1 = getStringArg(s, i1).trim();
            // A field that names a variable gives its value. The parse uses the untrimmed field,
            // so a space after a comma makes a number read as 0.
            if (indexOfName(s1) >= 0)
                return getNameValue(s1);
            return parseIntSafe(getStringArg(s, i1));
        }
        catch (Exception e1) {
            return 0;
        }
    }
    // 执行下一行脚本，执行完毕后清空脚本
    public final void processScript() {
        // Runs at most one line per call, and only in mode 3.
        if (gameMode == 3) {
            if (scriptPos < eventQueue.size()) {
                executeCommand((String) ((String) eventQueue.elementAt(scriptPos)));
                scriptPos++;
            } else {
                gameMode = 5;
                eventQueue.clear();
                animFrame3 = 0;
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
            int category = getCardBonusCost(id, 4);
            int price = getCardBonusCost(id, 5);
            int level = getCardBonusCost(id, 12);
            if (actionMode == 1) {
                // Selling pays half, rounded down, e.g. 75 becomes 37.
                price /= 2;
            }
            // armPower is rebuilt as owned count minus equipped copies. Only slots holding 0-44
            // count as equipped.
            for (int k = 0; k < armPower.length; k++)
                armPower[k] = itemCounts[k];
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 5; c++) {
                    if (bitFlags[r][c] >= 0 && bitFlags[r][c] < 45)
                        armPower[bitFlags[r][c]]--;
                }
            }
            // Buying in mode 0 maps actorHeight 0, 1, 2 to levels 3, 2, 1. Buying in mode 1
            // matches category with actorHeight. Selling lists any item with an unequipped copy.
            if (shopMode == 0 && (actorHeight == 0 && level == 3 && actionMode == 0 || actorHeight == 1 && level == 2 && actionMode == 0 || actorHeight == 2 && level == 1 && actionMode == 0 || actionMode == 1 && armPower[id] > 0) || (shopMode == 1 && (category == actorHeight && actionMode == 0 || actionMode == 1 && armPower[id] > 0))) {
                shopItemIds[count] = (byte) id;
                itemPrices[count] = price;
                count++;
            }
        }
        // Returns null when nothing matches, never an empty array.
        if (count > 0) {
            names = new String[count];
            for (int id = 0; id < count; id++) {
                if (actionMode == 1)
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
            activeMenu = null;
            screenState = 18;
            showDialog("没有任何物品", 2000, false);
        } else {
            confirmMenu = new ListMenu(null, items, 0, 25, 6, 1, 150);
            confirmMenu.open();
            screenState = 112;
        }
    }
}
