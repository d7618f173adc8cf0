import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable{
   public static boolean hardMode = true;
   public static ResourcePack archive2;
   public SlotTable effects = new SlotTable(20);
   public static final Font smallFont = Font.getFont(0, 1, 8);
   public long startTime;
   public static final int _equipTable[][][] = {
      {{1, 1}, {1, 0}, {0, 2}, {11, 0}, {6, 16}},
      {{7, 1}, {7, 0}, {10, 2}, {11, 4}, {8, 11}},
      {{5, 5}, {5, 4}, {1, 8}, {9, 3}, {6, 14}}
   };
   public static int offsetX;
   public static int offsetY;
   public static int panelWidth;
   public static int cursorIndex;
   public static int borderColor = -1996496005;
   public static int otherColor = -2013265920;
   public static int pageIndex;
   public static int queueIndex;
   public int posX;
   public int posY;
   public int defense;
   public int dirtyCount;
   public int flags[];
   public static int comboCount;
   public int actorOffsetX;
   public int actionMode;
   public int critRate;
   public int attacksUsed;
   public int fadeAlpha;
   public int dialogTicks;
   public int defValues[];
   public boolean actionPending2;
   public static boolean blockedFlags[] = new boolean[3];
   public static boolean availableFlags[] = new boolean[3];
   public static boolean confirmHeld = false;
   public static byte screenState;
   public byte levelData[];
   public byte elementType;
   public byte adjacency[][];
   public byte charges[];
   public String playerName;
   public static final String shopMenuLabels[] = {
      "\u8D2D\u4E70","\u8BF4\u660E","\u8FD4\u56DE"
   };
   public static final String deathMenuLabels[] = {
      "\u5373\u65F6\u590D\u6D3B","\u9000\u51FA\u6E38\u620F"
   };
   public static final String equipMenuLabels2[] = {
      "\u5929\u7F61\u5957\u88C5","\u4E91\u971E\u5957\u88C5","\u5FA1\u98CE\u5957\u88C5","\u8FD4\u56DE"
   };
   public static String optionNames[] = new String[3];
   public static String damageLabels[] = {
      "\u5B58\u6863\u4E00\uFF1A","\u5B58\u6863\u4E8C\uFF1A","\u5B58\u6863\u4E09\uFF1A"
   };
   public Image armImage;
   public static Image effectImages[][] = new Image[3][4];
   public static byte nextScene;
   public static Sprite player;
   public static SlotTable actorList = new SlotTable(3);
   public static boolean hasMetElder;
   public static boolean backRequested;
   public static boolean hasRescued;
   public static boolean hasVisitedTown;
   public static boolean hasSeenEnding;
   public int currentSlot;
   public int bonusFrames;
   public static Random random = new Random();
   public int barColors[];
   public long slotTimestamps[];
   public int currentRoleIndex;
   /**
    * Row is an actor kind (0..2), column an equipment type (0..4), value an item index; -1 or
    * itemCounts.length means nothing equipped. Being bytes, item indices above 127 cannot be held.
    */
   public static byte bitFlags[][] = new byte[3][5];
   public static int itemCounts[];
   public byte categoryKey;
   public byte endRank;
   public int actorExp[];
   public int atkArr[];
   public static int gameMode;
   public MenuView confirmMenu;
   public MenuView actionMenu;
   public MenuView btnCancel;
   public MenuView btnBuy;
   public MenuView btnSell;
   public MenuView btnSkill;
   public MenuView armMenu;
   public MenuView actionMenu2;
   public MenuView battleMenu3;
   public MenuView btnMap;
   public MenuView btnShop;
   public MenuView btnInfo;
   public MenuView btnConfirm;





   public int calcValue(int id, int level){
      if(this.getLayerC(id, 6) == 0)
         return this.getLayerC(id, 2);
      // Integer division: base 20, column 7 = 4, actorExp 3 gives 20 + 12/2 = 26.
      return this.getLayerC(id, 2) + (this.getLayerC(id, 7) * this.actorExp[level] / 2);
   }

   public int calcPrice(int id, int level){
      if(id == 19 && hardMode)
         return 99999;
      // A column-3 value above 10000 is a percentage of atkArr: 10050 gives atkArr[level] * 50 /
      // 100.
      if(this.getLayerC(id, 3) > 10000)
         return (this.atkArr[level] * (this.getLayerC(id, 3) - 10000)) / 100;
      if(this.getLayerC(id, 6) == 0)
         return this.getLayerC(id, 3);
      // Column 3 grows by column 6 percent per level above 1, then column 7 is added per level
      // above 1. Base 100, rate 10, step 5, actorExp 3: 110, then 121, plus 10 gives 131.
      long v = (this.getLayerC(id, 3) * (100 + this.getLayerC(id, 6))) / 100;
      for(int i = 0; i < (this.actorExp[level] - 2); i++)
         v = (v * (100 + this.getLayerC(id, 6))) / 100;
      // At actorExp 1 the growth is undone, so the result is the plain base.
      if(this.actorExp[level] - 1 == 0)
         v = this.getLayerC(id, 3);
      return (int)(v + (this.getLayerC(id, 7) * (this.actorExp[level] - 1)));
   }

   // Picks an item id at random, weighted by column 12 of its table row.
   public int pickWeightedItem(){
      int v = 0;
      int c = 0;
      int n = 0;
      for(int i = 0; i <= 68; i++){
         if(this.getLayerB(i, 12) != 0)
            c++;
      }
      // Each row holds an item id and its half-open range [start, end) in the running weight
      // total; weights 3 and 5 give [0,3) and [3,8).
      int table[][] = new int[c][3];
      int idx = 0;
      for(int i = 0; i <= 68; i++){
         if(this.getLayerB(i, 12) != 0){
            table[idx][0] = i;
            table[idx][1] = n;
            table[idx][2] = (n + this.getLayerB(i, 12));
            idx++;
            n += this.getLayerB(i, 12);
         }
      }
      // With no weighted items n is 0, r is 0 and the method returns 0.
      int r = Math.abs(random.nextInt()) % (n + 1);
      for(int i = 0; i < idx; i++){
         if(r >= table[i][1] && r < table[i][2]){
            v = table[i][0];
            break;
         }
      }
      return v;
   }

   public void applyNextScene(){
      // Focus goes to the first menu that exists, in this order.
      if(this.battleMenu3 != null){
         this.battleMenu3.focus();
         this.battleMenu3.highlightOn = true;
      } else if(this.btnCancel != null){
         this.btnCancel.focus();
      } else if(this.actionMenu2 != null){
         this.actionMenu2.focus();
      }
      this.btnSell = null;
      this.dialogTicks = 0;
      this.setGameMode(3);
      Runtime.getRuntime().gc();
      if(nextScene == 115){
         screenState = 115;
         this.btnShop.focus();
      } else if(nextScene == 111){
         screenState = 111;
         this.actionMenu.focus();
      } else if(nextScene == 112){
         // A nonzero actionMode skips the confirm menu and drops it, resuming at screen 109.
         if(this.actionMode == 0){
            screenState = 112;
            this.confirmMenu.focus();
         } else {
            this.confirmMenu = null;
            screenState = 109;
            this.resumeScene();
         }
      } else if(nextScene == 34){
         this.btnSkill = null;
         this.btnBuy = null;
         screenState = 18;
      } else {
         screenState = nextScene;
      }
   }

   // Reads only the summary shown for a save slot; all other saved fields are skipped.
   private void loadSlot(int i){
      // Creates the store if absent, so an empty slot shows the no-save label.
      try{
         RecordStore rs = RecordStore.openRecordStore("WXJS" + i, true);
         if(rs.getNumRecords() <= 0){
            this.optionNames[i] = damageLabels[i] + "  " + "\u6CA1\u6709\u5B58\u6863";
            rs.closeRecordStore();
         } else {
            // Every skip below must match the written layout exactly, field for field; lengths
            // come from counts in the stream and from itemCounts.length and elementType, which
            // must equal their values at save time.
            byte data[] = rs.getRecord(1);
            ByteArrayInputStream byteArray = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteArray);
            short v = dataIn.readShort();
            for(int k = 0; k < v; k++)
               dataIn.readInt();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readShort();
            dataIn.readByte();
            byte x = dataIn.readByte();
            for(int k = 0; k < x; k++){
               dataIn.readInt();
            }
            byte pName[] = new byte[dataIn.readByte()];
            dataIn.read(pName);
            byte pLvl[] = new byte[dataIn.readByte()];
            dataIn.read(pLvl);
            dataIn.readInt();
            for(int k = 0; k < this.itemCounts.length; k++){
               dataIn.readInt();
            }
            for(int k = 0; k < 3; k++){
               for(int n = 0; n < 5; n++)
                  dataIn.readByte();
               for(int n = 0; n < 20; n++)
                  dataIn.readByte();
               for(int n = 0; n < this.elementType; n++)
                  dataIn.readByte();
               // defValues, slotTimestamps and barColors are shared across slots, so they hold the
               // last slot read.
               this.defValues[k] = dataIn.readByte();
               dataIn.readByte();
               dataIn.readByte();
               this.slotTimestamps[k] = dataIn.readLong();
               dataIn.readLong();
               dataIn.readLong();
               this.barColors[k] = dataIn.readByte();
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
            this.playerName = dataIn.readUTF();
            // Any exception is swallowed; a failure before this line leaves optionNames[i]
            // unchanged.
            this.optionNames[i] = damageLabels[i] + "  " + this.playerName;
            this.fadeAlpha = dataIn.readInt();
            dataIn.readByte();
            dataIn.readByte();
            dataIn.readBoolean();
            dataIn.readBoolean();
            dataIn.close();
            rs.closeRecordStore();
            byteArray.close();
            dataIn.close();
            byteArray = null;
            dataIn = null;
            rs = null;
            data = null;
            System.gc();
         }
      } catch(Exception ex){
      }
   }

   public void keyReleased(int key){
      Math.abs(key);
      // These flags last only while a key is held; every release clears them.
      this.hasVisitedTown = false;
      this.hasRescued = false;
      this.backRequested = false;
      this.hasMetElder = false;
      this.hasSeenEnding = false;
      if(screenState == 18)
         confirmHeld = false;
   }

   public void flushBuffer(){
      this.effects.reset();
   }

   private void finishEquipChange(){
      this.resetBattle();
      if(this.findActor(this.currentSlot).visible){
         // With matching facing the actor is turned; otherwise it is set to the player's facing.
         if(this.findActor(this.currentSlot).facing == this.player.facing)
            this.findActor(this.currentSlot).turn(this.player.facing);
         else
            this.findActor(this.currentSlot).setFacing(this.player.facing);
      }
      gameMode = 5;
      screenState = 18;
   }

   public Sprite getCardTimer(int index){
      return (Sprite)(Sprite)actorList.get(index);
   }

   private void applySlotAssignment(int i){
      byte n = this.getCardTimer(i).kind;
      for(int k = 0; k < 5; k++){
         // Out-of-range indices, including both "none" values, are shown and stored as -1.
         if(bitFlags[n][k] >= 0 && bitFlags[n][k] < this.itemCounts.length)
            this.armMenu.cellIndices[k] = this.levelData[k] = bitFlags[n][k];
         else
            this.armMenu.cellIndices[k] = this.levelData[k] = -1;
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
      byte class_i = this.charges[kind];
      for(int i = 0; i <= this.adjacency[kind].length; i++){
         if(this.adjacency[kind][class_i] == link)
            return true;
      }
      return false;
   }

   // Scans items from start towards end for one of the given type that fits the row and is not yet fully assigned.
   private boolean findFreeSlot(int type, int row, int start, int end, int step){
      // Clamping keeps indices within -1..itemCounts.length; start above end scans downwards.
      if(start < -1)
         start = -1;
      if(end > this.itemCounts.length)
         end = this.itemCounts.length;
      int direct = 1;
      if(start > end)
         direct = -1;
      if(direct > 0){
         for(int n = start; n < end; n = n + step){
            if(this.itemCounts[n] > 0 && this.getLayerB(n, this.categoryKey) == type){
               // An endRank value of 9 fits any row.
               if(this.getLayerB(n, this.endRank) == row || this.getLayerB(n, this.endRank) == 9){
                  int asigned = 0;
                  for(int k = 0; k < 3; k++){
                     if(bitFlags[k][type] == n)
                        asigned++;
                  }
                  // An item is free while fewer rows hold it for this type than its count.
                  if(asigned < this.itemCounts[n]){
                     bitFlags[row][type] = (byte)n;
                     return true;
                  }
               }
            }
         }
      } else if(direct < 0){
         for(int n = start; n > end; n = n - step){
            if(this.itemCounts[n] > 0 && this.getLayerB(n, this.categoryKey) == type){
               if(this.getLayerB(n, this.endRank) == row || this.getLayerB(n, this.endRank) == 9){
                  int asigned = 0;
                  for(int k = 0; k < 3; k++){
                     if(bitFlags[k][type] == n)
                        asigned++;
                  }
                  if(asigned < this.itemCounts[n]){
                     bitFlags[row][type] = (byte)n;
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
      byte c = this.getCardTimer(this.currentRoleIndex).kind;
      byte old = bitFlags[c][type];
      // The old item's effect is removed before searching and the new one applied afterwards, so
      // stats change only by the difference.
      this.applyEffect(c, old, type, -1);
      if(dir > 0){
         // Wraps: stepping forward from "none" starts at index 0, stepping back from "none" starts
         // at the last item.
         if(bitFlags[c][type] == this.itemCounts.length)
            bitFlags[c][type] = -1;
         this.findFreeSlot(type, c, (bitFlags[c][type] + 1), this.itemCounts.length, 1);
      } else {
         if(bitFlags[c][type] == -1)
            bitFlags[c][type] = (byte)this.itemCounts.length;
         this.findFreeSlot(type, c, (bitFlags[c][type] - 1), -1, 1);
      }
      // An unchanged index means no free item was found; the slot becomes "none", using the
      // sentinel matching the direction so the next press wraps.
      if(old == bitFlags[c][type]){
         if(dir > 0)
            bitFlags[c][type] = -1;
         else
            bitFlags[c][type] = (byte)this.itemCounts.length;
      }
      this.applyEffect(c, bitFlags[c][type], type, 1);
   }

   public MenuView buildItemMenu(){
      byte tpl[] = collectFreeIndices();
      MenuView list = new MenuView(this.armImage, tpl, 8, 9, 13 + this.offsetX, 37 + this.offsetY, 3, 8);
      list.cellWidth = 19;
      list.cellHeight = 19;
      // The menu reads the same itemCounts array, so count changes show without rebuilding.
      list.indexMap = this.itemCounts;
      list.showFrame = false;
      return list;
   }

}
