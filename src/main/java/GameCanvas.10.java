import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class GameCanvas extends FullCanvas implements Runnable {
  public static ResourceArchive archive2;
  public static int globalState;
  public static int selectedIndex = 0;
  public static int globalCounter;
  // ARGB colour 0x88FFE37B
  public static int overlayColor = -1996496005;
  public static int[] slotOffsetX = {0, 0, 0};
  public static int[] slotOffsetY = {0, -78, 78};
  public static int[] activeUnits;
  public static int[] attackQueue;
  public static int[] attackTimers;
  public int anchorY;
  public int activeIndex3;
  public int[] layerData;
  public static int tickCount;
  public int battleResult;
  public int actorPixelY;
  public int menuIndex;
  public int damage;
  public int fallbackIndex;
  public int equipSlot;
  public int buffTime;
  public int aiMode;
  public int cameraX;
  public int attackLimit;
  public int attacksUsed;
  public int actionLimit;
  public int fromX;
  public int fromY;
  public int deltaX;
  public int deltaY;
  public int pressedKey;
  public int lastKeyTime;
  public int activeCount;
  public int attackQueueSize;
  public int activeIndex;
  public int attackerIndex;
  public int[] choices;
  public int[] actionDone;
  public boolean isPaused;
  public boolean autoBattle;
  public boolean actionPending2;
  public boolean intro;
  public boolean isChoosing;
  public boolean autoPlay;
  public boolean[] actorReady;
  public static boolean isRegistered = false;
  public static byte screenState;
  public byte[] scriptBuffer;
  public String autoSavePath;
  public String bgmName;
  public int cellGap;
  public static boolean altForm;
  public static boolean enemySkillActive;
  public static boolean isRecording;
  public static boolean attackPhase;
  public static boolean clearFlag;
  public static boolean deathFlag;
  public static int exp;
  public static Sprite[] partyMembers;
  public static Sprite[] enemies;
  public int effectFrame;
  public boolean hasPopup;
  public static Random random = new Random();
  public boolean animating;
  public static int[] actorAtk = new int[3];
  public static int[] actorDef = new int[3];

  public void setState(int mode) {
    // Pending drawing is painted before the mode changes, so the last frame of the previous state
    // is shown.
    flushFrame();
    exp = mode;
    // Resets the frame counter that tick() uses to time each state's animation.
    this.effectFrame = 0;
    hasPopup = true;
    switch (mode) {
      case 25:
        intro = false;
        enemySkillActive = true;
        calcDamage(0);
        fromX = slotOffsetX[activeUnits[0]];
        fromY = slotOffsetY[activeUnits[0]];
        deltaX = slotOffsetX[activeUnits[0]] - slotOffsetX[this.activeIndex];
        deltaY = slotOffsetY[activeUnits[0]] - slotOffsetY[this.activeIndex];
        break;
      case 26:
        isRecording = true;
        break;
      case 27:
        isRecording = false;
        enemySkillActive = false;
        isChoosing = false;
        clearImageCaches();
        for (int i = 0; i < partyMembers.length; i++)
          partyMembers[i].highlighted = false;
        screenState = 15;
        attackPhase = true;
        // choices[0] holds the count and entries sit at 1..count. Math.abs turns a negative
        // remainder into 0..count-1, then +1 skips the count. Throws if choices[0] is 0.
        attackerIndex = choices[Math.abs(random.nextInt() % choices[0]) + 1];
        calcDamage(1);
        fromX = slotOffsetX[attackQueue[0]];
        fromY = slotOffsetY[attackQueue[0]];
        deltaX = slotOffsetX[attackerIndex] - slotOffsetX[attackQueue[0]];
        deltaY = slotOffsetY[attackerIndex] - slotOffsetY[attackQueue[0]];
        break;
      case 28:
        deathFlag = true;
        break;
      case 30:
    	activeIndex3 = activeUnits[0];
        altForm = true;
        this.pressedKey = fromX = Sprite.anchorX + slotOffsetX[activeUnits[0]];
        this.lastKeyTime = fromY = Sprite.anchorY - 5 + slotOffsetY[activeUnits[0]];
        deltaX = slotOffsetX[activeUnits[0]] - slotOffsetX[this.activeIndex];
        deltaY = slotOffsetY[activeUnits[0]] - slotOffsetY[this.activeIndex];
        break;
      case 31:
        anchorY = Sprite.anchorY - 5 + slotOffsetY[0];
        activeIndex3 = attackQueue[0];
        cellGap = this.equipSlot;
        isChoosing = false;
        actionPending2 = true;
        if (getLayerC(cellGap, 4) == 2) {
          isChoosing = true;
        }
        clearFlag = true;
        clearImageCaches();
        screenState = 15;
        for (int i = 0; i < partyMembers.length; i++) {
          partyMembers[i].highlighted = false;
        }
        attackerIndex = choices[Math
            .abs(random.nextInt() % choices[0]) + 1];
        loadSceneImages(cellGap, false);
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
        for (int pc = 0; pc < partyMembers.length; pc++) {
            Sprite p = partyMembers[pc];
            byte ptc = p.kind;

            // A gauge below its cap grows by actorAtk each tick. It is clamped at actorDef, so the
            // unit joins the queue once per fill. With def 100 and atk 30 it goes 30, 60, 90, then
            // is clamped to 100 and queued on the fourth tick.
            if (!p.flipped && attackTimers[ptc] < actorDef[ptc]) {
                attackTimers[ptc] += actorAtk[ptc];
                if (attackTimers[ptc] >= actorDef[ptc]) {
                    attackTimers[ptc] = actorDef[ptc];
                    // Pre-increment means a count of -1 marks an empty queue and the first unit
                    // lands at index 0, which is the turn owner read below.
                    activeUnits[(++activeCount)] = pc;
                }
            }
        }

        // --- Fill enemy action gauges ---
        for (int ec = 0; ec < enemies.length; ec++) {
        	Sprite e = enemies[ec];
            if (e.flipped) {
                continue;
            }
            if (actionDone[ec] < e.range) {
                actionDone[ec] += e.agility;
                if (actionDone[ec] >= e.range) {
                    actionDone[ec] = e.range;
                    // Same scheme as the party queue: attackQueueSize >= 0 means at least one
                    // enemy is waiting, and attackQueue[0] acts next.
                    attackQueue[++attackQueueSize] = ec;
                }
            }
        }

        // --- Decide enemy turn ---
        if (attackQueueSize >= 0 && exp != 26 && exp != 25
                && exp != 30 && exp != 31
                && exp != 27 && exp != 28) {
            int random100;

            if (activeIndex != -1) {
                clearSelection(autoPlay);
            }
            // Gives 0..99, used as a percentage roll.
            random100 = Math.abs(random.nextInt() % 100);
            autoBattle = false;

            if (enemies[attackQueue[0]].kind == actorPixelY) {
                actionLimit = actionLimit + 1;
                equipSlot = aiMode - 1;
                int secondHeal = 0;
                for (int nc = 0; nc < enemies.length; nc++) {
                    if (!enemies[nc].flipped
                            && enemies[nc].attackPower < enemies[nc].maxHealth / 3) {
                        secondHeal = 1;
                    }
                }
				// Mode 0 looks only at the acting enemy. Both modes are capped by attacksUsed
				// against attackLimit.
				if (equipSlot == 0 && enemies[attackQueue[0]].attackPower < enemies[attackQueue[0]].maxHealth / 3
				        && cameraX > 0 && attacksUsed < attackLimit
				        && random100 >= 0 && random100 <= 100) {
					attacksUsed++;
					
					actionPending2 = true;
					autoBattle = true;
					// The script runs only once, moving damage to 2. The return skips the party
					// turn, the frame counter and the repaint for this tick.
					if ((damage == 0 || damage == 1)
							&& !bgmName.equals("")) {
						damage = 2;
						isPaused = true;
						readScriptFile(archive2,
								bgmName);
						return;
					}

					setState(31);
				} else if (equipSlot == 1 && secondHeal != 0 && cameraX > 0
						&& attacksUsed < attackLimit && random100 >= 0
						&& random100 <= 100) {
					attacksUsed = attacksUsed + 1;
					autoBattle = true;

					setState(31);
				} else {
					// Assigns the fallback slot before testing it. With buffTime 25, rolls 0..24
					// pass, which is a 25% chance.
					if ((equipSlot = fallbackIndex) >= 0 && random100 >= 0 && random100 < buffTime) {

						if ((damage == 0 || damage == 1)
								&& !bgmName.equals("")) {
							damage = 2;
							isPaused = true;
							readScriptFile(archive2,
									bgmName);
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
		        && exp != 26 && exp != 25
		        && exp != 30 && exp != 31
		        && exp != 27 && exp != 28) {
			// Cleared so the menu or script opens only once for this party turn.
			actorReady[partyMembers[activeUnits[0]].kind] = false;
			partyMembers[activeUnits[0]].highlighted = true;
			isRegistered = true;

			selectedIndex = 0;
			// The first party turn runs the autoSavePath script instead of the menu and sets
			// damage to 1.
			if (!animating && damage == 0
			        && !autoSavePath.equals("")) {
				damage = 1;
				readScriptFile(archive2, autoSavePath);
			} else {
				createMenu();
			}
		}
		this.effectFrame++;
		switch (exp) {
		
		case 24:
			finishState(24);
			break;
		
		case 25:

			// Animation starts at frame 5 and the state ends after frame 10.
			if (this.effectFrame == 5) {
				partyMembers[activeUnits[0]].startAnimation(0, 600);
			}
			if (this.effectFrame > 9) {
				finishState(25);
			}
			break;
		
		case 27:
			if (this.effectFrame > 11) {
				finishState(27);
			}
			break;
		
		case 28:
			if (this.effectFrame == 3) {
				finishState(28);
			}
			break;

		case 26:
			if (this.effectFrame == 3) {
				finishState(26);
			}
			break;

		case 29:
			finishState(29);
			break;

		default:
			break;
		}
		flushFrame();
  }
  
}
