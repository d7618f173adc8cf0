import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing of the party panel, the map and battle scene, and actor lookups.
// Members used here that are declared elsewhere in the class:
//   static byte imageCacheSize
//   void applyNextScene()
//   void drawIntro(Graphics graphics)
//   void drawCredits(Graphics graphics)
//   void drawLoading(Graphics graphics)
//   void drawDialogue(Graphics graphics)
//   void drawTopLayer(Graphics graphics)
//   void drawCardPanel(Graphics graphics)
//   void drawCardList(Graphics graphics)
//   void drawMenuBar(Graphics graphics)
//   void renderBattle(Graphics graphics)
//   void paintMapBuffered(Graphics graphics)
//   void drawCardGrid(Graphics graphics)
//   void drawImage(Graphics graphics, Image image, int x, int y)
//   void drawTiledFrame(Graphics graphics, Image image, int x, int y, int w, int h)
//   void drawFramedBox(Graphics graphics, Image image, int x, int y, int w, int h)
//   boolean isOnScreen(Sprite sprite)
//   static void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int shadow)
//   static String[] wrapText(String text, int width)
public class GameCanvas extends FullCanvas implements Runnable {
   public static GameMidlet midlet;
   public SlotTable effects = new SlotTable(20);
   /**
    * System face, bold style, small size, per the MIDP Font constants.
    */
   public static final Font smallFont = Font.getFont(0, 1, 8);
   public static int offsetX;
   public static int offsetY;
   public static int panelWidth;
   public static int panelHeight;
   public static int sceneStep = 0;
   public static int sceneParamX;
   public static int sceneParamY;
   public static int dialogIndex;
   public static int screenWidth;
   public static int screenHeight;
   public static int levelNumber;
   public static int highlightColor = -1996496005;
   public static int hashSeedB = -2013265920;
   public static int queueIndex;
   public static int[] slotOffsetX = {0, 0, 0};
   /**
    * Slot 0 is the base position. Slot 1 sits 78 pixels above it and slot 2 sits 78 pixels below.
    */
   public static int[] slotOffsetY = {0, -78, 78};
   public static int[] activeUnits;
   public static int[] attackTimers;
   public int selectedIndex;
   public int x;
   public int y;
   public int[][] gridData;
   public static int viewX;
   public static int viewY;
   public int holdTicks;
   public int moveTicks;
   public int frameCounter;
   public int maxRows;
   public int dialogTicks;
   public int equipIndex;
   public boolean inputLocked;
   public boolean blackout;
   public boolean inBattle2;
   public static boolean[] blockedFlags = new boolean[3];
   public static byte screenState;
   public String currentLevelName;
   public static String[] dialogLines;
   public Image backdropImage2;
   public Image imgUi;
   public static Image faceImage;
   public static Image backdropImage;
   public static Image background;
   public static Image[][] tileImages = new Image[3][4];
   public int spriteCount;
   public static Image[] imageCache = new Image[GameCanvas.imageCacheSize];
   public static int[] levelCosts = new int[GameCanvas.imageCacheSize];
   public static int[] expCosts = new int[GameCanvas.imageCacheSize];
   public int gridRow;
   public int gridCol;
   public static boolean enemySkillActive;
   public static byte nextScene;
   public static int activeIndex2;
   public Image heroImage;
   public int mapWidth;
   public int mapHeight;
   public int tileWidth;
   public int tileHeight;
   public byte[][] mapCells;
   public static boolean blackScreen = false;
   public static Sprite player;
   public static SlotTable actors = new SlotTable(30);
   public static SlotTable actorList = new SlotTable(3);
   public static Sprite[] partyMembers;
   public static int cameraX2;
   public static int cameraY;
   public boolean hasPopup;
   public static int animTick;
   public String currentImageName;
   public int stepSize;
   public static Random random = new Random();
   public static int textColor = 16777215;
   public static int colorYellow = 16776960;
   public int carriedCount;
   /**
    * Indexed by actor kind, 0 to 2.
    */
   public static int[] hpValues = new int[3];
   public static int[] maxHpValues = new int[3];
   public static int[] actorMp = new int[3];
   public static int[] actorMaxMp = new int[3];
   public static int[] actorDef = new int[3];
   public int battleIndex;
   public int effectCount;
   public Image[] effectImages;
   public int actionDelay;
   public int actionTimer;
   public boolean actionPending;
   public int timeLimit;
   public int elapsedTicks;
   public boolean hasPendingUse;
   public int barValue;
   public int barTarget;
   public UiWidget btnStart;
   public UiWidget activeMenu;
   public UiWidget confirmMenu;
   public UiWidget actionMenu;
   public UiWidget btnOk;
   public UiWidget btnCancel;
   public UiWidget btnBuy;
   public UiWidget btnSell;
   public UiWidget actionSelector;
   public UiWidget battleMenu;
   public UiWidget battleMenu2;
   public UiWidget btnSkill;
   public UiWidget btnItem;
   public UiWidget btnDefend;
   public UiWidget actionMenu2;
   public UiWidget battleMenu3;
   public UiWidget backButton;
   public UiWidget btnLoad;
   public UiWidget btnMap;
   public UiWidget btnShop;
   public UiWidget btnInfo;
   public UiWidget btnConfirm;

   /**
    * Returns true only for a nonzero cell on a map whose image name is not in the first list and
    * whose cell value is not in that map's exclusion list. Paint draws every cell that returns
    * true over the actors. Maps named in neither place accept every nonzero cell. The caller must
    * keep tx and ty inside mapCells.
    */
   public boolean isWalkable(int tx, int ty) {
      if (mapCells[tx][ty] == 0) {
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
               if (mapCells[tx][ty] == cheng[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/chengjiao.png")) {
            for(i = 0; i < chengjiao.length; ++i) {
               if (mapCells[tx][ty] == chengjiao[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/yamen.png")) {
            for(i = 0; i < yamen.length; ++i) {
               if (mapCells[tx][ty] == yamen[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/cun.png") || currentImageName.equals("/fxz.png")) {
            for(i = 0; i < cun.length; ++i) {
               if (mapCells[tx][ty] == cun[i]) {
                  return false;
               }
            }
         } else if (currentImageName.equals("/dong.png")) {
            for(i = 0; i < dong.length; ++i) {
               if (mapCells[tx][ty] == dong[i]) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   public static final int[][][] equipTable;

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
               GraphicsUtil.drawImageRotated(g, hashSeedB, (i == 1 ? pw[0] : 0) + (i == 2 ? pw[0] + pw[1] : 0) + 4, screenHeight - h + 4, pw[i] - 8, h - 8);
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
         // kind indexes the three-entry stat arrays, equipTable and tileImages, so it must be 0, 1
         // or 2.
         byte kind = ((Sprite)actorList.get(index)).kind;
         // Bars scale into barW - 1 = 66 pixels, which is the interior drawBar fills. Example: 50
         // of 100 HP gives 50 * 66 / 100 = 33 pixels. maxHpValues, actorMaxMp and actorDef for
         // this kind must be nonzero, or the division throws.
         int hpW = hpValues[kind] * (barW[index] - 1) / maxHpValues[kind];
         int mpW = actorMp[kind] * (barW[index] - 1) / actorMaxMp[kind];
         int stW = attackTimers[kind] * (barW[index] - 1) / actorDef[kind];
         // While a unit is flipped, its body is replaced by tileImages[kind][3], placed with the
         // offset pair equipTable[kind][4].
         if (!partyMembers[index].flipped) {
            // The unit at activeUnits[0] is left undrawn while enemySkillActive is set.
            if (!enemySkillActive || enemySkillActive && index != activeUnits[0]) {
               partyMembers[index].drawBody(g, slotOffsetX[index], slotOffsetY[index]);
            }
         } else {
            drawImage(g, tileImages[kind][3], Sprite.anchorX + slotOffsetX[index] + equipTable[kind][4][0], Sprite.anchorY + slotOffsetY[index] + equipTable[kind][4][1]);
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
            GraphicsUtil.drawImageRotated(g, hashSeedB, (index == 1 ? pw[0] : 0) + (index == 2 ? pw[0] + pw[1] : 0) + 4, screenHeight - h + 4, pw[index] - 8, h - 8);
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

   // 按姓名查找角色，返回其 levelIndex
   public int findActorIdByName(String name) {
      // Returns the matched actor's levelIndex rather than its position, or -1 if none matches.
      // name must not be null; a null nameKey simply fails to match.
      int pos = -1;

      for(int i = 0; i < actors.size(); ++i) {
         if (name.equals(((Sprite)actors.get(i)).nameKey)) {
            pos = ((Sprite)actors.get(i)).levelIndex;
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
         case 107:
         case 108:
         case 109:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
            int i;
            int q;
            // Every eighth frame a new weather burst is added to effects when battleIndex is 1 or
            // 2. random.nextInt() % n can be negative, hence the Math.abs calls.
            if (battleIndex > 0 && frameCounter % 8 == 0 && screenState != 9 && activeIndex2 != -1) {
               i = 0;
               int py = 0;
               if (battleIndex == 1) {
                  SpriteEffect leaf = new SpriteEffect(effectImages, effectCount, 0);

                  for(q = 0; q < effectCount; ++q) {
                     i = Math.abs(random.nextInt() % screenWidth);
                     py = Math.abs(random.nextInt() % 4);
                     // About one particle in four starts up to 63 pixels left of the screen and
                     // one in four up to 63 pixels right of it. The rest start inside the width.
                     if (py == 0) {
                        i = -1 * Math.abs(random.nextInt() % 64);
                     } else if (py == 3) {
                        i = Math.abs(random.nextInt() % 64) + screenWidth;
                     }

                     // The third argument ranges from -59 to -1 and the fourth from -1 to -3.
                     leaf.addParticle(q, i, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, screenHeight / 2);
                  }

                  effects.add(leaf);
               } else if (battleIndex == 2) {
                  SpriteEffect snow = new SpriteEffect(effectImages, effectCount, 0);

                  for(q = 0; q < effectCount; ++q) {
                     i = Math.abs(random.nextInt() % screenWidth);
                     py = Math.abs(random.nextInt() % 4);
                     if (py == 0) {
                        i = -1 * Math.abs(random.nextInt() % 64);
                     } else if (py == 3) {
                        i = Math.abs(random.nextInt() % 64) + screenWidth;
                     }

                     // Here the third argument ranges from -29 to 0 and the fourth from -2 to 2.
                     // The fifth alternates between 4 and 3 by particle index.
                     snow.addParticle(q, i, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - q % 2, screenHeight / 2);
                  }

                  effects.add(snow);
               }
            }

            // Operator precedence groups this as (state is none of 22, 21, 10, 9) or activeIndex2
            // != -1. Those four states take the map path only while activeIndex2 is set, and
            // otherwise fall through to the battle rendering below.
            if (screenState != 22 && screenState != 21 && screenState != 10 && screenState != 9 || activeIndex2 != -1) {
               // The empty catch means an exception part way through leaves the scene partly
               // drawn, while the overlays after this block still paint.
               try {
                  int index;
                  // Nonzero tile sizes also guard the divisions in the foreground scan below.
                  if (tileWidth != 0 && tileHeight != 0 && screenState != 16) {
                     g.setColor(0);
                     g.fillRect(0, 0, screenWidth, screenHeight);
                     paintMapBuffered(g);

                     // imageCache, levelCosts and expCosts are read in parallel, so spriteCount
                     // must not exceed imageCacheSize. Entries are shifted by gridRow and gridCol.
                     for(index = 0; index < spriteCount; ++index) {
                        if (imageCache[index] != null) {
                           drawImage(g, imageCache[index], levelCosts[index] + gridRow, expCosts[index] + gridCol);
                        }
                     }

                     index = 0;
                     // On odd frames the whole screen flashes with textColor. actionTimer counts
                     // paint calls, so the flash lasts actionDelay repaints.
                     if (actionPending && actionTimer < actionDelay) {
                        if (frameCounter % 2 == 1) {
                           g.setColor(textColor);
                           g.fillRect(0, 0, screenWidth, screenHeight);
                        }

                        ++actionTimer;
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
                        Sprite about = (Sprite)actors.get(toDraw[q]);
                        // Dead actors are never drawn. Off-screen ones are skipped too, and their
                        // animCounter stays paused.
                        if (!about.alive) {
                           continue;
                        }

                        if (isOnScreen(about)) {
                           about.drawFrame(g, cameraX2, cameraY);
                           // animCounter advances only for kinds 1 and 2, or for kind 0 while
                           // equipIndex is 2.
                           if (about.kind == 0 && equipIndex == 2 || about.kind == 1 || about.kind == 2) {
                              ++about.animCounter;
                           }
                        }
                     }

                     if (activeIndex2 != -1) {
                        // Redraws the cells that isWalkable accepts on top of the actors, scanning
                        // a 35-pixel margin around the player frame. Math.abs assumes the camera
                        // offsets are zero or negative. Example: tileWidth 16, cameraX2 0, offsetX
                        // 100 and frameWidth 24 give columns from 65/16 = 4 up to 159/16 + 1 = 10
                        // exclusive, so columns 4 to 9.
                        for(q = (Math.abs(cameraX2) + player.offsetX - 35) / tileWidth; q < (Math.abs(cameraX2) + player.offsetX + player.frameWidth + 35) / tileWidth + 1; ++q) {
                           for(i = (Math.abs(cameraY) + player.offsetY - 35) / tileHeight; i < (Math.abs(cameraY) + player.offsetY + player.frameHeight + 35) / tileHeight + 1; ++i) {
                              if (q >= 0 && q < mapWidth && i >= 0 && i < mapHeight && this.isWalkable(q, i)) {
                                 // Cell values start at 1 because 0 is rejected as empty, so the
                                 // image frame index is the cell value minus 1.
                                 GraphicsUtil.drawImageCell(g, heroImage, mapCells[q][i] - 1, tileWidth, tileHeight, 0, q * tileWidth + cameraX2, i * tileHeight + cameraY);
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

                        int limit = barValue;
                        if (barValue < barTarget && limit > 120) {
                           index = 120;
                        } else if (barValue > barTarget && limit < 0) {
                           index = 0;
                        }
                     }
                  }

                  for(index = 0; index < effects.size(); ++index) {
                     ((SpriteEffect)effects.get(index)).render(g);
                  }
               } catch (Exception e) {
               }

               if (actionMenu2 != null) {
                  actionMenu2.paint(g);
               }

               int ex;
               if (currentLevelName != null) {
                  // Right-aligned, 3 pixels from the edge.
                  ex = screenWidth - smallFont.stringWidth(currentLevelName) - 3;
                  drawOutlinedText(g, currentLevelName, ex, 2, 0, 16776960);
               }

               if (blockedFlags[0] && screenState != 11 && backdropImage2 != null) {
                  // animTick % 5 bobs the image by 0 to 4 pixels.
                  drawImage(g, backdropImage2, player.offsetX + 3, player.offsetY - 13 + animTick % 5);
               }

               if (hasPendingUse) {
                  // Integer division floors the remaining ticks, so 95 ticks left shows 9.
                  i = (timeLimit - elapsedTicks) / 10;
                  String counterText = "\u5269\u4f59\u65f6\u95f4\uff1a" + i;
                  ex = screenWidth - smallFont.stringWidth(counterText) - 5;
                  q = screenHeight - smallFont.getHeight() - 3;
                  g.setColor(textColor);
                  // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                  g.drawString(counterText, ex, q, 20);
               }
               // The break skips the battle rendering below.
               break;
            }

            // Reached in states 22, 21, 10 and 9 when activeIndex2 is -1.
            paintMapBuffered(g);
            renderBattle(g);
            if (battleMenu2 != null && screenState != 9) {
               hasPopup = false;
               battleMenu2.paint(g);
            }

            if (actionMenu2 != null) {
               actionMenu2.paint(g);
            }
            break;
         case 105:
            g.setColor(0);
            // The pause screen fills only the top dialogIndex pixels. Lines are 22 pixels apart
            // and centred in that band, and the return skips the overlay passes.
            g.fillRect(0, 0, screenWidth, dialogIndex);
            String[] text = wrapText("游戏暂停\n按左软键返回\n\n如果您在打电话，请在挂断电话后返回游戏！\n", screenWidth);

            for(i = 0; i < text.length; ++i) {
               drawOutlinedText(g, text[i], (screenWidth - smallFont.stringWidth(text[i])) / 2, (dialogIndex - text.length * 22) / 2 + i * 22, 16776960, 0);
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

            if (actionMenu2 != null) {
               drawMenuBar(g);
               drawCardGrid(g);
               actionMenu2.paint(g);
            }

            if (btnCancel != null) {
               GraphicsUtil.drawImageRotated(g, hashSeedB, offsetX, offsetY, panelWidth, panelHeight);
               btnCancel.paint(g);
            }

            if (battleMenu3 != null) {
               drawMenuBar(g);
               drawCardList(g);
               battleMenu3.paint(g);
            }

            if (btnSell != null) {
               if (blackout) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, screenHeight);
               }

               // dialogLines must be non-null whenever btnSell is set.
               if (dialogLines.length > 0) {
                  btnSell.paint(g);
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
            if (btnBuy != null) {
               btnBuy.paint(g);
            }
            break;
         case 13:
         case 15:
         case 23:
            if (screenState == 15 || screenState == 23 || screenState == 13 || nextScene == 15 && (screenState == 22 || screenState == 21)) {
               // blackScreen replaces the map with black, but the battle still renders on top of
               // it.
               if (blackScreen) {
                  g.setColor(0);
                  g.fillRect(0, 0, screenWidth, screenHeight);
               } else {
                  paintMapBuffered(g);
               }

               renderBattle(g);
               if (inBattle2 && btnLoad != null) {
                  btnLoad.paint(g);
               }

               if (battleMenu2 != null) {
                  hasPopup = false;
                  battleMenu2.paint(g);
               }

               if (battleMenu3 != null) {
                  battleMenu3.paint(g);
               }

               if (btnSell != null) {
                  // dialogTicks grows by queueIndex on every paint, and the scene changes from
                  // inside paint once it reaches maxRows, so the pace follows the repaint rate. A
                  // queueIndex of 0 never advances it.
                  btnSell.paint(g);
                  dialogTicks += queueIndex;
                  if (dialogTicks >= maxRows) {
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
            if (btnBuy != null) {
               btnBuy.paint(g);
            }

            GraphicsUtil.drawImageRotated(g, hashSeedB, offsetX, offsetY, panelWidth, panelHeight);
            if (btnOk != null) {
               btnOk.paint(g);
            }
            break;
         case 106:
            if (btnStart != null) {
               btnStart.paint(g);
            }
            break;
         case 107:
            if (battleMenu != null) {
               battleMenu.paint(g);
            }
            break;
         case 108:
            if (actionSelector != null) {
               actionSelector.paint(g);
            }
            break;
         case 109:
            if (activeMenu != null) {
               activeMenu.paint(g);
            }
            break;
         case 111:
         case 112:
            if (confirmMenu != null) {
               confirmMenu.paint(g);
            }

            if (actionMenu != null) {
               actionMenu.paint(g);
            }

            g.setColor(colorYellow);
            String txt = "当前持有" + carriedCount + "文";
            // Right-aligned 6 pixels from the edge and 3 above the bottom.
            g.drawString(txt, screenWidth - smallFont.stringWidth(txt) - 6, screenHeight - smallFont.getHeight() - 3, 20);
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
            drawCredits(g);
            break;
         case 34:
            drawMenuBar(g);
            if (btnBuy != null) {
               btnBuy.paint(g);
            }

            GraphicsUtil.drawImageRotated(g, hashSeedB, offsetX, offsetY, panelWidth, panelHeight);
            if (btnSkill != null) {
               btnSkill.paint(g);
            }
            break;
         case 35:
            drawMenuBar(g);
            if (btnBuy != null) {
               btnBuy.paint(g);
            }

            // With nextScene 110 the overlay spans the whole screen instead of the panel
            // rectangle.
            if (screenState == 35 && nextScene == 110) {
               GraphicsUtil.drawImageRotated(g, hashSeedB, 0, 0, screenWidth, screenHeight);
            } else {
               GraphicsUtil.drawImageRotated(g, hashSeedB, offsetX, offsetY, panelWidth, panelHeight);
            }

            if (btnItem != null) {
               btnItem.paint(g);
            }
            break;
         case 36:
            drawCredits(g);
            break;
         case 100:
            g.setColor(textColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (imgUi != null) {
               g.drawImage(imgUi, (screenWidth - imgUi.getWidth()) / 2, (screenHeight - imgUi.getHeight()) / 2, 20);
            }
            break;
         case 110:
            drawIntro(g);
      }

   }

   static {
      // Indexed as [kind][pair][x or y]. Pair 4 is the offset drawPartyPanel uses for flipped
      // units.
      equipTable = new int[][][]{{{1, 1}, {1, 0}, {0, 2}, {11, 0}, {6, 16}}, {{7, 1}, {7, 0}, {10, 2}, {11, 4}, {8, 11}}, {{5, 5}, {5, 4}, {1, 8}, {9, 3}, {6, 14}}};
   }
}
