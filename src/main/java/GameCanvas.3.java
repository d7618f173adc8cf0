import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
	public CommandMenu currentMenu;
	private Thread gameThread;
	public static ResourcePack imageLoader;
	public static ResourcePack archive2;
	public SlotTable effects = new SlotTable(20);
	public static final Font smallFont = Font.getFont(0, 1, 8);
	public static int panelWidth;
	public static int panelHeight;
	public static int animFrame = 0;
	public static int cursorIndex;
	public static int screenWidth;
	public static int screenHeight;
	public static int borderColor = -1996496005;
	public static int hashSeedB = -2013265920;
	public static int pageIndex;
	public static int queueIndex;
	public static int[] activeUnits;
	public int posX;
	public int posY;
	public int actionCounter;
	public int attackPower2;
	public int defense;
	public int[] flags;
	public static int[] atkBuffTurns = new int[3];
	public static int[] slotLimits = new int[3];
	public static int[] rewardCounter = new int[3];
	public static int cameraLeft;
	public static int cameraTop;
	public int heroPixelX;
	public int heroPixelY;
	public int shopMode;
	public int damage;
	public int animStep;
	public int defaultRow;
	public int playMinutes;
	public int prevSelection;
	public int currentSelection;
	public int frameCounter;
	public int autoDirection;
	public int pageCount;
	public int rowCount;
	public int animPhase;
	public int cellHeight;
	public int dialogTicks;
	public int[] defValues;
	public int animFrame3;
	public int bagIndex;
	public boolean actionFlag2;
	public boolean[] actionFlags;
	public boolean animating2;
	public boolean isRaining;
	public boolean creditsDone;
	public boolean creditsStarted;
	public boolean isPlayingMusic;
	public boolean isWalking;
	public boolean battleActive2;
	public boolean inBattle;
	public boolean inBattle2;
	public static boolean[] restrictFlags = new boolean[3];
	public static boolean[] availableFlags = new boolean[3];
	public static boolean dirty;
	public static byte screenState;
	public byte[] levelData;
	public byte difficultyBonus;
	public byte defaultSkill;
	public byte elementType;
	public static byte lastEnemyType = -1;
	public byte[][] eventFlags;
	public byte[][] adjacency;
	public byte[] comboCounts;
	public byte[] charges;
	public String playerName;
	public String[] credits;
	public String[] menuItems;
	public String[] altMenuItems;
	public static int[] bestScores = new int[GameCanvas.saveKeys.length];
	public byte bonusMultiplier;
	public boolean hasItems;
	public boolean hasItem7;
	public Image imgMe;
	public static Image adImage;
	public static Image footerImage;
	public static Image background;
	public int gridRow;
	public int gridCol;
	public int fadeCounter;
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
	public static Sprite player;
	public static SlotTable actors = new SlotTable(30);
	public static SlotTable actorList = new SlotTable(3);
	public static int cameraX2;
	public static int cameraY;
	public static boolean hasMetElder;
	public static boolean backRequested;
	public static boolean busyFlag;
	public boolean hasPopup;
	public int currentSlot;
	public static int animTick;
	public String playerName2;
	public String currentStageName;
	public int bonusFrames;
	public int savedHp;
	public int heroScrollBaseX;
	public int heroScrollBaseY;
	public int savedSpd;
	public int savedLuck;
	public byte savedFacing;
	public int savedResultX;
	public int actionIdx;
	public static boolean exiting;
	public int carriedCount;
	public static byte[][] bitFlags = new byte[3][5];
	public int[][] grid;
	public static byte[] armRanks;
	public static int[] itemCounts;
	public static byte[] shopItemIds;
	public static int[] sprPower;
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
	public int reviveCount;
	public int shieldA;
	public int shieldB;
	public static int gameMode;
	private static SlotTable eventQueue;
	private static int scriptPos;
	public PopupMenu popupMenu;
	
	public void run(){
		long t1;
		while(true) {
			if(dirty) {
				handleKey(cursorIndex);
				dirty = false;
			}
			
			if(isRaining) {
				t1 = System.currentTimeMillis();
				if(screenState >= -1 && screenState < 100){
					frameCounter++;
					processScript();
					animTick++;
					if(animating2) {
						defense++;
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
							if(reviveCount > 0) {
								reviveCount -= shieldB;
								gridRow -= shieldB;
								cameraX2 -= shieldB;
							}
							
							if(reviveCount < 0) {
								reviveCount += shieldB;
								gridRow += shieldB;
								cameraX2 += shieldB;
							}
							
							if(shieldA > 0) {
								shieldA -= shieldB;
								gridCol -= shieldB;
								cameraY -= shieldB;
							}
							
							if(shieldA < 0) {
								shieldA += shieldB;
								gridCol += shieldB;
								cameraY += shieldB;
							}
							
							if(reviveCount == 0 && shieldA == 0) {
								busyFlag = false;
								setGameMode(3);
								screenState = 18;
							}
							
							break;
						case 18:
							if(!hasItems) drainSpirit();
							
							updateNoTimeAlert();
							if(exiting) {
								if(pageCount++ <= rowCount) {
									if(cameraTop == 0) {
										moveSelection(autoDirection);
									} else {
										Sprite target = findActor(cameraTop);
										target.turn(autoDirection);
										target.turn(target.lastDirection);
										if(canPlace(target)) {
											target.visible = true;
											moveActor(target, target.facing);
											target.visible = false;
										}
										
										target.setFacing(autoDirection);
									}
								} else {
									battleActive2 = isPlayingMusic;
									exiting = false;
									gameMode = 3;
									cameraTop = -1;
								}
							} else {
								applyPendingUpgrade();
							}
								
							for(int i = 1; i < actors.size(); ++i) {
								Sprite actor = (Sprite) actors.get(i);
								
								if(actor.speedStat == 5 || actor.speedStat == 6) {
									if(actor.animCounter > queueIndex * 10) {
										removeEntry(actor.levelIndex);
										break;
									}
								}
								
								if(actor.tileWidth > 0) {
									if(frameCounter%2 == 0) { 
										byte facing = actor.facing;
										actor.turn(facing);
										actor.turn(actor.lastDirection);
										if(canPlace(actor)) {
											actor.visible = true;
											moveActor(actor, actor.facing);
											if(gameMode == 5 && nextScene == 8) {
												currentSlot = -1;
												nextScene = 18;
												
											}
											actor.visible = false;
										}
										
										actor.setFacing(facing);
										++actor.tileHeight;
										++actor.animCounter;
										if(actor.tileHeight > actor.tileWidth) {
											actor.tileHeight = 0;
											actor.turn(facing);
										}
									}
								}

								if(!actor.grounded) {
									if(actor.visible) {
										if(!actor.grounded) randomTurn(actor, 30);
										
										useEntry(actor);
									}
								}
							}
							
							Sprite member;
							int row = 1;		
												
							for(int i = 1; i < actorList.size(); ++i) {
								member = (Sprite) actorList.get(i);
								
								member.reserveA = grid[row*4][0];
								member.reserveB = grid[row*4][1];
								member.facing = (byte) grid[row*4][2];
								
								member.positionX = member.reserveA;
								member.positionY = member.reserveB;
								++row;
								useEntry(member);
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
							} else{
								((SpriteEffect) effects.get(effectIndex)).update();
							}
							
							++effectIndex;
							continue;
						}
						
						if(hasPopup && screenState != 16) tick();
						
						if(!hasPopup) flushFrame();
							
						if(inBattle2) {
							refreshBattle();
							if(inBattle) {
								busyFlag = true;
								if(altMenuItems != null) {
									if(bagIndex == 20) {
										popupMenu = createMenu(menuItems);
									} else if(bagIndex == 10) {
										popupMenu = createMenu(altMenuItems);
									}
								} else if(bagIndex == 10) {
									popupMenu = createMenu(menuItems);
								}
							} else if(bagIndex == 10) {
								String[] lines = new String[]{"\u6218\u6597\u5931\u8d25"};
								popupMenu = createMenu(lines);
							}
							
							if(bagIndex == 0) {
								handleEvent(29);
							}
							
							--bagIndex;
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
					
				long elapsed = System.currentTimeMillis() - t1;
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
		graphics.drawString(s, x - 1, y, 20);
		graphics.drawString(s, x + 1, y, 20);
		graphics.drawString(s, x, y - 1, 20);
		graphics.drawString(s, x, y + 1, 20);
		graphics.setColor(textColor);
		graphics.drawString(s, x, y, GraphicsUtil.anchor);
	}
	
	public void drawIntro(Graphics graphics) {
		graphics.drawImage(imgMe, 0,0,20);
		int extraNum = 7,xBase = 23,numRow = 142,num2 = (screenWidth-imgFont.getWidth())>>1,num3 = 35,numW = 5,num5 = 15,num6 = (screenWidth-imgFont2.getWidth())>>1;
		int num7 = 20,dx = (screenWidth-imgMm.getWidth())/2,dy = 260;
		if(fadeCounter < (extraNum<<3)) {
			int moveX = fadeCounter/extraNum,moveA = fadeCounter%extraNum;
			if(moveX > 0) GraphicsUtil.drawTransformedImage(graphics, imgFont, xBase*(8-moveX), 0, xBase*moveX, numRow, 0, num2+xBase*(8-moveX), num3);
			GraphicsUtil.drawImageAlpha(graphics, imgFont, xBase*(7-moveX), 0, 18, numRow, 0, num2+xBase*(7-moveX), num3, 0xFF*moveA/extraNum);
		} else if(fadeCounter < ((extraNum<<3)+numW+num5)) {
			graphics.drawImage(imgFont, num2, num3, 0);
			if(fadeCounter >= ((extraNum<<3)+numW)) {
				int alpha = 0xFF-(0xFF*(fadeCounter-(((extraNum<<3)+numW)))/num5);
				GraphicsUtil.drawImageRotated(graphics, imgFont2, num6, num7, 0, (alpha<<24)|0xFFFFFF);
			}
		} else {
			graphics.drawImage(imgFont, num2, num3, 0);
			graphics.drawImage(imgFont2, num6, num7, 0);
			if(fadeCounter > ((extraNum<<3)+numW+num5+5)) {
				graphics.drawImage(imgUp, 146, 176, 0);
			}
			
			if(fadeCounter > ((extraNum<<3)+numW+num5+10)) {
				int open = ((imgMm.getWidth()/2)*columnsBackup/columns);
				if(introFlip&&introForward) {
					++columnsBackup;
					if(columnsBackup > columns) {
						columnsBackup = columns;
						introFlip = false;
					}
				} else {
					--columnsBackup;
					if(columnsBackup < 0) {
						columnsBackup = 0;
						introFlip = true;
						introForward = false;
						busyFlag = false;
					}
				}
				
				graphics.setClip((dx-imgZhou1.getWidth()+open+imgZhou1.getWidth()), dy, (dx+imgMm.getWidth()-open-((dx-imgZhou1.getWidth()+open+imgZhou1.getWidth()))), imgMm.getHeight()/5);
				if(introFlip&&introForward){
					graphics.drawImage(imgMm, dx, dy-imgMm.getHeight()/5*prevSelection, 20);
				}else graphics.drawImage(imgMm, dx, dy-imgMm.getHeight()/5*currentSelection, 20);
				graphics.setClip(0,0, screenWidth, screenHeight);
				graphics.drawImage(imgZhou1, dx-imgZhou1.getWidth()+open, dy-6, 20);
				GraphicsUtil.drawTransformedImage(graphics, imgZhou1, 0, 0, imgZhou1.getWidth(), imgZhou1.getHeight(), 2, dx+imgMm.getWidth()-open, dy-6);
				graphics.drawImage(imgZhou2, (dx-imgZhou1.getWidth()-imgZhou2.getWidth()-2-(fadeCounter/2)%3), dy+2, 20);
				GraphicsUtil.drawTransformedImage(graphics, imgZhou2, 0, 0, imgZhou2.getWidth(), imgZhou2.getHeight(), 2, dx+imgMm.getWidth()+imgZhou1.getWidth()+2+((fadeCounter/2)%3), dy+2);
			}
		} 
		++fadeCounter;
	}

	public void drawCredits(Graphics graphics) {
		int footerOffset = 25,textX = 28,top = 30,bottomMargin = 63,lineHeight = smallFont.getHeight()+4;
		drawFramedBox(graphics, background, 0, 0, screenWidth, screenHeight);
		int step = 3;
		if(!creditsDone) {
			if(!creditsStarted) {
				if(credits.length*lineHeight + attackPower2 >= screenHeight - bottomMargin) {
					attackPower2 -= step;
				} else {
					creditsDone = true;
				}
			}
		} else {
			if(hasMetElder) {
				if(attackPower2 < 0) {
					attackPower2 += step;
				}
			} else if(backRequested) {
				if(credits.length*lineHeight + attackPower2 >= screenHeight - bottomMargin) {
					attackPower2 -= step;
				}
			}
		}
		graphics.setColor(0);
		graphics.setClip(0, top, screenWidth, screenHeight-bottomMargin);
		for(int i = 0; i < credits.length; ++i) {
			int y = lineHeight*i+top;
			graphics.drawString(credits[i], textX, y+attackPower2, 20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(footerImage, screenWidth-footerImage.getWidth()-10, screenHeight-footerOffset, 20);
		if(creditsDone) {
			if(attackPower2 < 0) GraphicsUtil.drawTransformedImage(graphics, adImage, 0, 0, adImage.getWidth(), adImage.getHeight(), 1, (screenWidth-adImage.getWidth())/2, 10);
			if(credits.length*lineHeight + attackPower2 >= screenHeight - bottomMargin) {
				graphics.drawImage(adImage, (screenWidth-adImage.getWidth())/2, screenHeight-20, 20);
			}
		}
	}	
	
	private void handleKeyPress2(int key) {
		switch(key) {
			case 50:
			case 1:
				hasMetElder = true;
				break;
			case 56:
			case 2:
				backRequested = true;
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
	
	private void handleKeyRelease(int key) {
		switch(key) {
			case 50:
			case 1:
				hasMetElder = true;
				break;
			case 56:
			case 2:
				backRequested = true;
				break;
		}
		
		switch(key) {
			case 7:
			case -11:
			case 5:
				if(!creditsStarted) {
					creditsStarted = true;
					startGame(false, 0);
				}
				
				break;
		}
	}
	
	public static String[] wrapText(String text, int maxWidth) {
		int lastA = 0, lineStart = 0, lineWidth = 0, lineIndex = 0;
		SlotTable lines = new SlotTable(90);
		for(int index = 0; index < text.length(); ++index) {
			lineWidth += smallFont.charWidth(text.charAt(index));
			if(lineWidth >= maxWidth || text.charAt(index) == '\n') {
				lastA = index;
				lines.add(new String(text.substring(lineStart, lastA)));
				lineStart = index;
				++lineIndex;
				lineWidth = 0;
			}
		}
		
		if(lastA < text.length()) {
			if(text.charAt(lastA) == '\n') {
				++lastA;
			}
			lines.add(new String(text.substring(lastA, text.length())));
		}
		
		String[] result = new String[lines.size()];
		for(int index = 0; index < lines.size(); ++index) {
			result[index] = (String) lines.get(index);
			if(index != lines.size() - 1 && result[index].charAt(0) == '\n')
				result[index] = result[index].substring(1, result[index].length());
		}
		
		return result;
	}
	
	public void startGame(boolean loadSave, int slot) {
		isWalking = loadSave;
		
		for(int i1 = 0; i1 < restrictFlags.length; ++i1)restrictFlags[i1] = false;
		lastEnemyType = -1;
		pageIndex = 0;
		adImage = null;
		for(int i1 = 0; i1 < availableFlags.length; i1++) availableFlags[i1] = false;
		player = new Sprite(0, 0, false);
		player.grounded = true;
		
		for(int j = 0; j < 3; j++){
			attackValues[j] = 0;
			defenseValues[j] = 0;
			roleRespawnTime[j] = 0;
			actorExp[j] = 1;
			hpValues[j] = getLayerA(j, 2);
			maxHpValues[j] = hpValues[j];
			actorMp[j] = getLayerA(j, 3);
			actorMaxMp[j] = actorMp[j];
			actorAtk[j] = getLayerA(j, 4);
			actorDef[j] = getLayerA(j, 5);
			atkArr[j] = getLayerA(j,7);
			baseAtk[j] = getLayerA(j,8);
			actorElement[j] = j;
			defValues[j] = j;
		}
		
		for(int j = 0; j < 3; ++j) {
			for(int k = 0; k < 20; ++k) {
				adjacency[j][k] = -1;
			}
			charges[j] = -1;
		}
		
		for(int j = 0; j < 3; ++j) {
			for(int k = 0; k < elementType; ++k) {
				eventFlags[j][k] = 0;
			}
		}
		
		eventFlags[0][0] = 1;
		eventFlags[0][3] = 1;
		eventFlags[1][4] = 1;
		eventFlags[1][0] = 1;
		eventFlags[1][7] = 1;
		eventFlags[2][2] = 1;
		eventFlags[2][5] = 1;
		
		for(int i1 = 0; i1 < 3; ++i1){
			comboCounts[i1] = 0;
		}
		
		for(int j = 0; j < 3; ++j) {
			atkBuffTurns[j] = 0;
			slotLimits[j] = 0;
			rewardCounter[j] = 0;
		}

		int shopCount = 0;
		
		for(int j=45; j <= 68; j++){
			if(getLayerB(j,4) ==0){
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
		cameraX2 = 0;
		
		for(int t = 0; t < 3; ++t) {
			for(int j = 0; j < 5; ++j) {
				bitFlags[t][j] = -1;
			}
		}

		for(int j = 0; j < itemCounts.length; ++j) {
			itemCounts[j] = 0;
			armRanks[j] = -1;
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
				animFrame3 = 0;
				System.gc();
				currentStageName = " ";
				
				flushFrame();
				
				byte[] record = store.getRecord(1);
				ByteArrayInputStream stream = new ByteArrayInputStream(record);
				DataInputStream input = new DataInputStream(stream);
				short scoreCount = input.readShort();
				for(int j = 0; j < scoreCount; ++j) {
					bestScores[j] = input.readInt();
				}
				
				cameraX2 = input.readShort();
				cameraY = input.readShort();
				player.positionX = input.readShort();
				player.positionY = input.readShort();
				player.offsetX = input.readShort();
				player.offsetY = input.readShort();
				player.facing = input.readByte();
				defaultSkill = input.readByte(); 
				
				for(int j = 0; j < defaultSkill; ++j) {
					flags[j] = input.readInt();
				}
				
				bonusFrames = cameraX2;
				savedHp = cameraY;
				byte[] nameBytes = new byte[input.readByte()];
				input.read(nameBytes);
				playerName2 = new String(nameBytes);
				byte[] textBytes = new byte[input.readByte()];
				input.read(textBytes);
				String text = new String(textBytes);
				carriedCount = input.readInt();

				for(int j = 0; j < itemCounts.length; ++j) {
					itemCounts[j] = input.readInt();
				}

				for(int role = 0; role < 3; ++role) {
					for(int j = 0; j < 5; ++j) {
						bitFlags[role][j] = input.readByte();
					}

					for(int j = 0; j < 20; ++j) {
						adjacency[role][j] = input.readByte();
					}

					for(int j = 0; j < elementType; ++j) {
						eventFlags[role][j] = input.readByte();
					}
					
					defValues[role] = input.readByte();
					charges[role] = input.readByte();
					comboCounts[role] = input.readByte();
					attackValues[role] = input.readLong();
					defenseValues[role] = input.readLong();
					roleRespawnTime[role] = input.readLong();
					actorExp[role] = input.readByte();
					hpValues[role] = input.readInt();
					maxHpValues[role] = input.readInt();
					actorMp[role] = input.readInt();
					actorMaxMp[role] = input.readInt();
					actorAtk[role] = input.readInt();
					actorDef[role] = input.readInt();
					atkArr[role] = input.readInt();
					baseAtk[role] = input.readInt();
					actorElement[role] = input.readInt();

					for(int j = 0; j < 16; ++j) {
						grid[j][role] = input.readShort();
					}
				}

				gridRow = input.readInt();
				gridCol = input.readInt();
				pageIndex = input.readInt();

				for(int j = 0; j < availableFlags.length; ++j) {
					availableFlags[j] = input.readBoolean();
				}

				playerName = input.readUTF();
				playMinutes = input.readInt();
				difficultyBonus = input.readByte();
				bonusMultiplier = input.readByte();
				hasItems = input.readBoolean();
				hasItem7 = input.readBoolean();
				heroScrollBaseX = player.positionX;
				heroScrollBaseY = player.positionY;
				savedSpd = player.offsetX;
				savedLuck = player.offsetY;
				savedFacing = player.facing;
				savedResultX = gridRow;
				actionIdx = gridCol;
				scriptPos = 0;
				eventQueue.add("\u001d" + playerName2);
				eventQueue.add("\u0006" + text);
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
}
