import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	public static boolean hardMode = true;
	private Thread thread;
	public static MidiPlayer audioPlayer;
	public static ResourcePack archive;
	public static ResourcePack imageLoader;
	public static ResourcePack archive2;
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static int panelWidth;
	public static int screenWidth;
	public static int screenHeight;
	public static int cursorCol;
	public static int borderColor = -1996496005;
	public static int hashSeedB = -2013265920;
	public static int pageIndex;
	public static int[] slotOffsetX = { 0, 0, 0 };
	public static int[] slotOffsetY = { 0, -78, 78 };
	public static int[] activeUnits;
	public static int[] attackQueue;
	public static int[] attackTimers;
	public int posY;
	public static int[] atkBuffTurns = new int[3];
	public static int[] slotLimits = new int[3];
	public static int[] rewardCounter = new int[3];
	public int battleX;
	public int actorPixelX;
	public int actorPixelY;
	public int actorOffsetX;
	public int actorOffsetY;
	public int shopMode;
	public int critRate;
	public int cellCount;
	public int attacksUsed;
	public int animFrame2;
	public int animDelay;
	public int forcedReward;
	public int[] actorPosX;
	public int[] actorPosY;
	public int[] actorLevel;
	public int activeSlot;
	public int bottomPageCount;
	public int clearTimer;
	public int activeCount;
	public int attackQueueSize;
	public int activeIndex;
	public int attackerIndex;
	public int[] choices;
	public int[] effectFrames;
	public int[] actionDone;
	public boolean autoBattle;
	public boolean intro;
	public boolean isChoosing;
	public boolean dirtyFlag;
	public boolean autoPlay;
	public boolean[] actorReady;
	public boolean inBattle;
	public boolean inBattle2;
	public static boolean isTitleShown = false;
	public static boolean confirmHeld = false;
	public static byte screenState;
	public byte[] levelData;
	public byte difficultyBonus;
	public byte defaultSkill;
	public byte difficulty;
	public String autoSavePath;
	public String bgmName;
	public String hintText;
	public String[] menuItems;
	public String[] altMenuItems;
	public static int[] bestScores = new int[recordNames.length];
	public byte bonusMultiplier;
	public static String currentMusic;
	public Image armImage;
	public static Image faceImage;
	public static Image backdropImage;
	public static Image fightMenuImage;
	public static Image bannerImage;
	public static Image imgRank;
	public static Image[] buttonImages = new Image[3];
	public static Image[] glassSkillImages = new Image[2];
	public static Image[] bladeImages = new Image[2];
	public static Image[] arrowImages = new Image[2];
	public static Image[][] tileImages = new Image[3][4];
	public static Image[] arrowImages2 = new Image[2];
	public int cellW;
	public int cellH;
	public int cellGap;
	public static boolean altForm;
	public boolean isSkipping;
	public static boolean enemySkillActive;
	public static boolean isRecording;
	public static boolean attackPhase;
	public static boolean clearFlag;
	public static boolean deathFlag;
	public static byte cachedNameCount;
	public static String[] cachedNames = new String[cacheSize];
	public static Image[] cachedImages = new Image[cacheSize];
	public static int activeIndex2;
	public static int exp;
	private static boolean needsRedraw = true;
	public static SlotTable actorList = new SlotTable(3);
	public static Sprite[] partyMembers;
	public static Sprite[] enemies;
	public static boolean hasMetElder;
	public static boolean backRequested;
	public static boolean hasRescued;
	public static boolean hasVisitedTown;
	public static boolean busyFlag;
	public int effectFrame;
	public boolean hasPopup;
	public static Image[] battleImages = new Image[3];
	public String lastScript;
	public static Random random = new Random();
	public static String[] itemNames;
	public boolean animating;
	public static int[] itemCounts;
	public long[] experience;
	public long[] levelExpBase;
	public int[] actorExp;
	public static int[] hpValues = new int[3];
	public static int[] hpMax = new int[3];
	public static int[] mpValues = new int[3];
	public static int[] mpMax = new int[3];
	public static int[] atkMax = new int[3];
	public int[] atkArr;
	public int[] baseAtk;
	public int damageE;
	public MenuView btnCancel;
	public MenuView battleMenu2;
	public MenuView actionMenu2;
	public MenuView battleMenu3;
	public MenuView btnLoad;

	/**
	 * Dispatches battle-flow events 24 to 32. It always resets exp to -1 and ends with a garbage
	 * collection, except where a case returns early.
	 */
	public void handleEvent(int eventId) {
		exp = -1;
		if (!altForm) {
			effectFrame = 0;
		}

		switch (eventId) {
		case 24:
			busyFlag = false;
			break;

		case 25:
			enemySkillActive = false;
			partyMembers[activeUnits[0]].resetTurn();
			if (!altForm) {
				setState(26);
			}
			break;

		case 26: {
			clearTimer = -2013265920;
			isRecording = false;
			isSkipping = false;
			if (altForm) {
				altForm = false;
			}
			boolean flag = false;
			Sprite[] targets = enemies;
			int target = activeIndex;
			if (autoPlay) {
				targets = partyMembers;
				for (int i = 0; i < partyMembers.length; i++) {
					if (!partyMembers[i].flipped) {
						// a single-target heal only affects the selected hero
						if (cellGap == 0) {
							i = activeIndex;
						}
						byte kind = partyMembers[i].kind;
						hpValues[kind] += cellH;
						if (hpValues[kind] > hpMax[kind]) {
							hpValues[kind] = hpMax[kind];
						}
						if (cellGap == 0) {
							break;
						}
					}
				}

			} else {
				for (int k = 0; k < enemies.length; k++) {
					if (enemies[k].flipped) {
						continue;
					}
					// With intro set, every living enemy is hit. Otherwise only the chosen
					// activeIndex is hit, and the loop breaks after the first living enemy.
					if (intro) {
						activeIndex = k;
					}
					enemies[activeIndex].stunTime -= cellH;
					if (enemies[activeIndex].stunTime <= 0) {
						enemies[activeIndex].flipped = true;
						effectFrames[0]--;
						// effectFrames[0] counts living enemies and effectFrames[1..] lists their
						// indices. Reaching zero wins the battle: rewards are granted, then
						// survivors are topped up and the rest of this case is skipped.
						if (effectFrames[0] <= 0) {
							spawnEffect(Sprite.hudX
									+ slotOffsetX[activeIndex]
									+ enemies[activeIndex].frameWidth / 2,
									Sprite.hudY
											+ slotOffsetY[activeIndex]
											+ enemies[activeIndex].frameHeight / 2,
									40, 20, 1, 1, true);
							handleEvent(32);
							int l = 0;
							for (int j = 0; j < actorList.size(); j++) {
								byte kind = ((Sprite) actorList.get(j)).kind;
								if (hpValues[kind] > 1) {
									// HP below half of hpMax gains 15 percent of hpMax but stops
									// at half. For example, a max of 200 and an HP of 50 gives 80,
									// while an HP of 90 stops at 100.
									if (hpValues[kind] < hpMax[kind] / 2) {
										hpValues[kind] += (hpMax[kind] * 3) / 20;
										if (hpValues[kind] >= hpMax[kind] / 2) {
											hpValues[kind] = hpMax[kind] / 2;
										}
									}
									// MP below 40 percent of mpMax gains 16 percent of mpMax,
									// capped at 40 percent.
									if (mpValues[kind] < (mpMax[kind] * 2) / 5) {
										mpValues[kind] += (mpMax[kind] * 16) / 100;
										if (mpValues[kind] >= (mpMax[kind] * 2) / 5) {
											mpValues[kind] = (mpMax[kind] * 2) / 5;
										}
									}
								} else {
									// Members at 1 HP or less are set to 10 HP and 10 MP instead.
									mpValues[kind] = hpValues[kind] = 10;
								}
							}

							return;
						}
						int l = -1;
						// attackQueueSize is the index of the last queued enemy, with -1 meaning
						// empty, so the search uses <=. Removal shifts the tail left and writes -1
						// into the freed slot.
						for (int j = 0; j <= attackQueueSize; j++) {
							if (attackQueue[j] != activeIndex) {
								continue;
							}
							l = j;
							break;
						}

						if (l >= 0) {
							for (int j = l; j < attackQueueSize; j++) {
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
						for (int j = 1; j <= effectFrames[0] + 1; j++) {
							if (effectFrames[j] != activeIndex) {
								continue;
							}
							pos = j;
							break;
						}

						if (pos >= 0) {
							for (int j = pos; j < effectFrames[0] + 1; j++) {
								effectFrames[j] = effectFrames[j + 1];
							}

						}
						effectFrames[effectFrames[0] + 1] = -1;
						flag = true;
					}
					if (!intro) {
						break;
					}
				}

			}
			// The acting hero leaves the head of activeUnits when its target survived or an enemy
			// fell.
			if (targets[target].stunTime > 0 || flag) {
				partyMembers[activeUnits[0]].highlighted = false;
				attackTimers[partyMembers[activeUnits[0]].kind] = 0;
				for (int j = 0; j < activeCount; j++) {
					activeUnits[j] = activeUnits[j + 1];
				}

				activeUnits[activeCount] = -1;
			}
			activeCount--;
			activeIndex = -1;
			for (int i1 = 0; i1 < partyMembers.length; i1++) {
				if (!partyMembers[i1].flipped) {
					actorReady[partyMembers[i1].kind] = true;
				}
			}

			autoPlay = false;
			busyFlag = false;
			break;
		}

		case 27:
			System.gc();
			attackPhase = false;
			setState(28);
			break;

		case 28: {
			clearTimer = -2013265920;
			if (enemies[attackQueue[0]].waitTime < 0) {
				enemies[attackQueue[0]].waitTime = 0;
			}
			deathFlag = false;
			byte bt = partyMembers[attackerIndex].kind;
			// With autoBattle, the enemy restores stunTime instead of dealing damage: all living
			// enemies when cellGap is 1, otherwise only the attacker. The result is capped at
			// maxStunTime.
			if (autoBattle) {
				if (cellGap == 1) {
					for (int l = 0; l < enemies.length; l++) {
						if (!enemies[l].flipped) {
							enemies[l].stunTime += cellW;
							if (enemies[l].stunTime > enemies[l].maxStunTime) {
								enemies[l].stunTime = enemies[l].maxStunTime;
							}
						}
					}

				} else {

					enemies[attackQueue[0]].stunTime += cellW;
					if (enemies[attackQueue[0]].stunTime > enemies[attackQueue[0]].maxStunTime)
						enemies[attackQueue[0]].stunTime = enemies[attackQueue[0]].maxStunTime;
				}
			} else if (isChoosing) {
				for (int i1 = 0; i1 < partyMembers.length; i1++) {
					if (!partyMembers[i1].flipped) {
						byte byte1 = partyMembers[i1].kind;
						hpValues[byte1] -= cellW;
					}
				}

			} else {
				hpValues[bt] -= cellW;
			}
			boolean font = false;
			// Once animDelay has reached a positive animFrame2 while heroes stand, rewards are
			// granted before deaths are checked.
			if (animFrame2 > 0 && animDelay == animFrame2 && choices[0] > 0)
				handleEvent(32);
			for (int byte2 = 0; byte2 < partyMembers.length; byte2++) {
				if (!partyMembers[byte2].flipped) {
					if (isChoosing) {
						attackerIndex = byte2;
					}
					byte i2 = partyMembers[attackerIndex].kind;
					if (hpValues[i2] <= 0) {
						hpValues[i2] = 0;
						partyMembers[attackerIndex].flipped = true;
						// choices[0] counts living heroes and choices[1..] lists their indices.
						// When it reaches zero, handleEvent(32) runs with no survivors, which only
						// clears inBattle.
						choices[0]--;
						busyFlag = true;
						// busyFlag is held while the menu views are dropped.
						clearImageCaches();
						busyFlag = false;
						if (choices[0] <= 0) {
							choices[0] = 0;
							handleEvent(32);
							return;
						}
						int j2 = -1;
						for (int j = 0; j <= activeCount; j++) {
							if (activeUnits[j] != attackerIndex) {
								continue;
							}
							j2 = j;
							break;
						}

						if (j2 >= 0) {
							for (int i = j2; i < activeCount; i++) {
								activeUnits[i] = activeUnits[i + 1];
							}

							activeUnits[activeCount] = -1;
							activeCount--;
						}
						int k2 = -1;
						for (int j = 1; j <= choices[0] + 1; j++) {
							if (choices[j] != attackerIndex) {
								continue;
							}
							k2 = j;
							break;
						}

						if (k2 >= 0) {
							for (int j = k2; j < choices[0] + 1; j++) {
								choices[j] = choices[j + 1];
							}

						}
						choices[choices[0] + 1] = -1;
						font = true;
					}
					if (!isChoosing) {
						break;
					}
				}
			}

			// The attacking enemy leaves the head of attackQueue unless the single-target hero
			// dropped below zero without dying here.
			if (hpValues[bt] >= 0 || font) {
				enemies[attackQueue[0]].highlighted = false;
				actionDone[attackQueue[0]] = 0;
				for (int k = 0; k < attackQueueSize; k++) {
					attackQueue[k] = attackQueue[k + 1];
				}

				attackQueue[attackQueueSize] = -1;
				attackQueueSize--;
			}
			for (int idx = 0; idx < partyMembers.length; idx++) {
				if (!partyMembers[idx].flipped) {
					actorReady[partyMembers[idx].kind] = true;
				}
			}

			attackerIndex = -1;
			busyFlag = false;
			break;
		}

		case 29:
			inBattle = true;
			animating = true;
			flushBuffer();
			// Surviving heroes may run the hint script once, and actorPixelY is set to -1 to mark
			// that it ran. A defeat revives everyone at 1 HP before resetting.
			if (choices[0] > 0) {
				if (actorPixelY >= 0 && hintText != null) {
					if (isTitleShown)
						readScriptFile(archive, hintText);
					actorPixelY = -1;
				}
				isTitleShown = false;
				screenState = 18;
				reviveHeroes();
				resetBattle();
				damageE = 0;
				busyFlag = false;
				break;
			}
			actorPixelY = -1;
			reviveHeroes();
			resetBattle();
			damageE = 0;
			screenState = 18;
			busyFlag = false;
			// In hard mode, a defeat opens the quit menu unless bestScores[1] equals 26 or the
			// title flag is set. Otherwise the end script plays.
			if (hardMode) {
				if (bestScores[1] != 26 && !isTitleShown) {
					openQuitMenu();
					break;
				}
				isTitleShown = false;
				readScriptFile(imageLoader, "/end.s");
				break;
			}
			readScriptFile(imageLoader, "/end.s");
			break;

		case 30:
			altForm = false;
			// The battle images are dropped and memory is collected before the state changes, so
			// the next state starts with that memory free.
			isSkipping = true;
			if (battleImages != null) {
				for (int l1 = 0; l1 < battleImages.length; l1++) {
					battleImages[l1] = null;
				}

				buttonImages = null;
				glassSkillImages = null;
				bladeImages = null;
				arrowImages = null;
			}
			System.gc();
			setState(26);
			break;

		case 31:
			clearFlag = false;
			if (battleImages != null) {
				for (int i2 = 0; i2 < battleImages.length; i2++) {
					battleImages[i2] = null;
				}

				buttonImages = null;
				glassSkillImages = null;
				bladeImages = null;
				arrowImages = null;
			}
			System.gc();
			setState(28);
			break;

		case 32:
			busyFlag = true;
			hasPopup = false;
			inBattle2 = true;
			if (choices[0] > 0) {
				if (lastScript.equals("/9.m")) {
					if (getNameValue("ms3") == 2)
						critRate++;
					setFlag("kn", critRate);
				}
				int j1 = 0;
				for (int j2 = 0; j2 < enemies.length; j2++) {
					j1 += enemies[j2].expValue;
				}

				// Experience is the enemies' summed expValue scaled by a random 100 to 119
				// percent, then by bonusMultiplier and difficultyBonus. For example, a sum of 300
				// with a roll of 10 gives 330, which becomes 660 at multiplier 1 and 990 at
				// difficulty bonus 1.
				j1 = (j1 * (100 + Math.abs(random.nextInt()) % 20)) / 100;
				if (bonusMultiplier == 1) {
					j1 *= 2;
				} else if (bonusMultiplier == 2) {
					j1 *= 4;
				} else if (bonusMultiplier == 3) {
					j1 *= 5;
				}
				if (difficultyBonus == 1) {
					j1 = (j1 * 3) / 2;
				} else if (difficultyBonus == 2) {
					j1 *= 2;
				}
				// A positive forcedReward replaces the computed value, but the halving for a
				// fallen party member below still applies to it.
				if (forcedReward > 0)
					j1 = forcedReward;
				for (int k2 = 0; k2 < actorList.size(); k2++) {
					if (((Sprite) actorList.get(k2)).flipped) {
						j1 /= 2;
						break;
					}
				}

				int l2 = 0;
				for (int k3 = 0; k3 < enemies.length; k3++) {
					l2 += enemies[k3].maxStunTime / 20;
				}

				// Coins are one twentieth of each enemy's maxStunTime plus a random bonus below a
				// fifth of that total. For example, 400 and 600 give 50 plus 0 to 9.
				l2 += Math.abs(random.nextInt()) % (l2 / 5);
				addScore(l2, false);
				int l3 = 0;
				if (cellCount >= 0) {
					// The list has one coin line, one optional item line and one experience line
					// per member, which fits actorList.size() plus 2.
					menuItems = new String[actorList.size() + 2];
					// Item stacks stop at 20.
					if (itemCounts[cellCount] < 20)
						itemCounts[cellCount]++;
					menuItems[l3++] = (new StringBuffer())
							.append("\u5f97\u5230\u94dc\u94b1\uff1a")
							.append(l2).toString();
					menuItems[l3++] = (new StringBuffer())
							.append("\u5f97\u5230\uff1a")
							.append(itemNames[cellCount]).toString();
				} else {
					int i4 = Math.abs(random.nextInt()) % 100;
					// Rolls 1 to 19 out of 0 to 99 give a drop, a 19 percent chance.
					if (i4 > 0 && i4 < 20) {
						menuItems = new String[actorList.size() + 2];
						menuItems[l3++] = (new StringBuffer())
								.append("\u5f97\u5230\u94dc\u94b1\uff1a")
								.append(l2).toString();
						int i5 = pickWeightedItem();
						if (itemCounts[i5] < 20)
							itemCounts[i5]++;
						menuItems[l3++] = (new StringBuffer())
								.append("\u5f97\u5230\uff1a")
								.append(itemNames[i5]).toString();
					} else {
						menuItems = new String[actorList.size() + 1];
						menuItems[l3++] = (new StringBuffer())
								.append("\u5f97\u5230\u94dc\u94b1\uff1a")
								.append(l2).toString();
					}
				}
				if (partyMembers.length == 1) {
					menuItems[l3++] = (new StringBuffer()).append("\u7ecf\u9a8c\uff1a+")
							.append(j1).toString();
				} else {
					for (int j4 = 0; j4 < partyMembers.length; j4++) {
						menuItems[j4 + l3] = (new StringBuffer())
								.append(partyMembers[j4].nameKey).append(" ")
								.append("\u7ecf\u9a8c\uff1a").append("+")
								.append(j1).toString();
					}

				}
				// Buff counters are cleared, and the values stored in actorPosX, actorPosY and
				// actorLevel are copied back into the attack arrays.
				for (int k4 = 0; k4 < 3; k4++) {
					atkBuffTurns[k4] = slotLimits[k4] = rewardCounter[k4] = 0;
					atkArr[k4] = actorPosX[k4];
					baseAtk[k4] = actorPosY[k4];
					atkMax[k4] = actorLevel[k4];
				}

				SlotTable slotTable = new SlotTable(10);
				for (int l4 = 0; l4 < partyMembers.length; l4++) {
					byte j5 = partyMembers[l4].kind;
					// Only members whose actorExp is below 50 gain experience, and any rise in
					// actorExp during the loop adds one line to the level-up list.
					if (actorExp[j5] < 50) {
						int j4 = actorExp[j5];
						// experience is added in steps of at most 500
						for (int k5 = 0; k5 <= j1 / 500; k5++) {
							if (k5 == j1 / 500) {
								experience[j5] += (long) (j1 % 500);
							} else {
								experience[j5] += 500L;
							}
							// Each threshold crossed moves levelExpBase up by getCardBonus, so the
							// next level needs that much more.
							if (experience[j5] >= levelExpBase[j5]
									+ getCardBonus(j5)) {
								levelExpBase[j5] = levelExpBase[j5] + getCardBonus(j5);
								levelUpRole(j5);
							}
						}

						String s1 = "";
						if (j4 < actorExp[j5]) {
							if (partyMembers.length > 1) {
								s1 = (new StringBuffer())
										.append(partyMembers[l4].nameKey)
										.append(" ").toString();
							}
							slotTable.add((new StringBuffer()).append(s1)
									.append("\u5347\u7ea7\u81f3\uff1a")
									.append(actorExp[j5]).toString());
						}
					}
				}

				// The page count doubles to 20 when there are level-up lines to show.
				bottomPageCount = 10;
				if (slotTable.size() > 0) {
					altMenuItems = new String[slotTable.size()];
					for (int l5 = 0; l5 < slotTable.size(); l5++) {
						altMenuItems[l5] = (String) slotTable.get(l5);
					}

					bottomPageCount = 20;
				}
			} else {
				inBattle = false;
				bottomPageCount = 10;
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
		}
		dirtyFlag = false;
		audioPlayer.play();
	}

	public void playTitleMusic() {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		audioPlayer = new MidiPlayer("/ft.mid", -1);
		audioPlayer.play();
	}

	public void clearImageCaches() {
		battleMenu3 = null;
		actionMenu2 = null;
		btnCancel = null;
		battleMenu2 = null;
		System.gc();
	}

	/**
	 * Linear search over the first cachedNameCount names. Only the image is dropped, and the name
	 * keeps its slot.
	 */
	public void releaseImage(String s) {
		int i = -1;
		for (int j = 0; j < cachedNameCount; j++) {
			if (s.compareTo(cachedNames[j]) != 0) {
				continue;
			}
			i = j;
			break;
		}

		if (i != -1 && cachedImages[i] != null) {
			cachedImages[i] = null;
			System.gc();
		}
	}

	/**
	 * Enemy images must be released before enemies is set to null, because the loop reads their
	 * paths. Index and count fields go back to -1, the empty marker used by the queues.
	 */
	public void resetBattle() {
		for (int i = 0; i < enemies.length; i++) {
			releaseImage(enemies[i].startpicpath);
			releaseImage(enemies[i].secondPicPath);
			releaseImage(enemies[i].thirdPicPath);
		}

		confirmHeld = false;
		inBattle2 = false;
		busyFlag = false;
		needsRedraw = true;
		autoSavePath = null;
		bgmName = null;
		bannerImage = null;
		archive2 = null;
		imgRank = null;
		for (int j = 0; j < tileImages.length; j++) {
			for (int k = 0; k < tileImages[j].length; k++) {
				tileImages[j][k] = null;
			}

		}

		for (int l = 0; l < arrowImages2.length; l++) {
			arrowImages2[l] = null;
		}

		armImage = null;
		faceImage = null;
		backdropImage = null;
		fightMenuImage = null;
		btnLoad = null;
		battleMenu2 = null;
		battleMenu3 = null;
		activeUnits = null;
		attackQueue = null;
		choices = null;
		effectFrames = null;
		actorReady = null;
		altMenuItems = null;
		enemies = null;
		partyMembers = null;
		activeSlot = -1;
		activeCount = -1;
		attackQueueSize = -1;
		activeIndex = -1;
		attackerIndex = -1;
		attacksUsed = 0;
		animDelay = 0;
		clearTimer = 0;
		difficulty = 0;
		activeIndex2 = 0;
		forcedReward = 0;
		System.gc();
		// Each party sprite reloads its image "/r<kind>.png" from imageLoader.
		for (int i1 = 0; i1 < actorList.size(); i1++) {
			byte j1 = ((Sprite) actorList.get(i1)).kind;
			((Sprite) actorList.get(i1)).image = loadCachedImage(imageLoader,
					(new StringBuffer()).append("/r").append(j1).append(".png")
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
		int i = 0;
		for (int j = 0; j < actorList.size(); j++) {
			((Sprite) actorList.get(j)).flipped = false;
			byte k = ((Sprite) actorList.get(j)).kind;
			if (hpValues[k] <= 0)
				hpValues[k] = 1;
		}

	}

	/**
	 * At most one move is applied, and the flags are checked in this fixed priority order.
	 */
	public void applyPendingUpgrade() {
		if (hasMetElder) {
			moveSelection(1);
		} else if (hasVisitedTown) {
			moveSelection(2);
		} else if (hasRescued) {
			moveSelection(4);
		} else if (backRequested) {
			moveSelection(3);
		}
	}

}
