import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
   public static boolean hardMode = true;
   public static ResourcePack scriptArchive;
   public static ResourcePack imageLoader;
   public static ResourcePack extraArchive;
   public static int offsetY;
   public static int panelWidth;
   public static int panelHeight;
   public static int selectedIndex = 0;
   public static int cursorIndex;
   public static int hoverIndex;
   public static int screenWidth;
   public static int battleLevel;
   public static int cursorCol;
   public static int borderColor = -1996496005;
   public static int queueIndex;
   public static int slotOffsetY[] = {
      0, -78, 78};
   public static int activeUnits[];
   public static int attackQueue[];
   public int posX;
   public int posY;
   public int anchorY;
   public int activeIndex3;
   public int actionCounter;
   public int attackPower2;
   public int dirtyCount;
   public int flags[];
   public static int rewardCounter[] = new int[3];
   public static int comboCount;
   public static int fadeTimer;
   public static int cameraTop;
   public int charIndex;
   public int actorPixelX;
   public int actionMode;
   public int prevSelection;
   public int currentSelection;
   public int cellHeight;
   public int lineIndex;
   public int actorPosX[];
   public int bagIndex;
   public int activeIndex;
   public boolean isPaused;
   public boolean actionPending2;
   public boolean isBossFight;
   public boolean intro;
   public boolean creditsDone;
   public boolean autoPlay;
   public boolean inBattle2;
   public static boolean blockedFlags[] = new boolean[3];
   public static boolean availableFlags[] = new boolean[3];
   public static boolean confirmHeld = false;
   /** 游戏状态 */
   public static byte screenState;
   public byte levelData[];
   public byte alignment;
   public byte adjacency[][];
   public byte charges[];
   public String npcName;
   public String credits[];
   public static String dialogueLines[];
   public int barWidth;
   public int barHeight;
   public byte bonusMultiplier;
   public boolean hasItem5;
   public boolean hasItem7;
   public String checkKeyA;
   public String checkKeyB;
   public String checkKeyC;
   public Image imgFrame;
   public static Image bannerImage;
   public int cellGap;
   public int fadeCounter;
   public int fadeSpeed;
   public boolean introForward;
   public static byte nextScene;
   public int mapWidth;
   public int mapHeight;
   public static SlotTable actorList = new SlotTable(3);
   public static Sprite partyMembers[];
   public static Sprite enemies[];
   public String labels[];
   public static boolean hasMetElder;
   public static boolean backRequested;
   public static boolean hasRescued;
   public static boolean hasVisitedTown;
   public static boolean busyFlag;
   public boolean activeFlag;
   public int currentSlot;
   public int lastTargetCell;
   public boolean isPlayerTurn;
   public static boolean exiting;
   public static int itemCounts[];
   public static int hpValues[] = new int[3];
   public static int maxHpValues[] = new int[3];
   public static int actorMp[] = new int[3];
   public static int actorMaxMp[] = new int[3];
   public boolean hasPendingUse;
   public static int gameMode;
   public MenuView btnStart;
   public MenuView btnOption;
   public MenuView activeMenu;
   public MenuView confirmMenu;
   public MenuView actionMenu;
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
   public MenuView actionMenu2;
   public MenuView battleMenu3;
   public MenuView backButton;
   public MenuView btnMap;
   public MenuView btnShop;
   public MenuView btnInfo;
   public MenuView btnConfirm;

   public synchronized void handleKey( int key )
   {
      // While busyFlag is set, every key is dropped whatever the screenState, so any path that
      // sets it must clear it later.
      if ( busyFlag )
         return;
      // Key 42 always triggers a collection first, and in state 18 the same key still goes on to
      // open a menu.
      if ( key == 42 )
         System.gc();
      switch ( screenState )
      {
      case 7: // '\007'
         if ( key != 7 && key != -11 )
            break;
         imgFrame = null;
         screenState = 18;
         break;

      case 8: // '\b'
         if ( isActionKey( key ) )
         {
            // Confirming takes two presses. The first sets alignment to 2 when two or more lines
            // remain, else 1. The second moves on two lines. With 5 lines and lineIndex 4, one
            // line remains, so alignment is 1, and the next press makes lineIndex 6, which ends
            // the dialogue.
            if ( !isBossFight )
            {
               isBossFight = true;
               if ( dialogueLines.length - lineIndex >= 2 )
                  alignment = 2;
               else
                  alignment = 1;
               break;
            }
            isBossFight = false;
            lineIndex += 2;
            alignment = 0;
            charIndex = 0;
            if ( lineIndex >= dialogueLines.length )
            {
               nextScene = 8;
               setGameMode( 3 );
               screenState = 18;
               bannerImage = null;
            }
         }
         break;

      case 9: // '\t'
         if ( isActionKey( key ) )
         {
            if ( !isBossFight )
            {
               isBossFight = true;
               if ( dialogueLines.length - lineIndex >= 2 )
                  alignment = 2;
               else
                  alignment = 1;
               break;
            }
            isBossFight = false;
            lineIndex += 2;
            alignment = 0;
            charIndex = 0;
            if ( lineIndex >= dialogueLines.length )
            {
               nextScene = 9;
               setGameMode( 3 );
               screenState = 15;
               bannerImage = null;
               activeFlag = true;
               // When isPaused is set, state 31 takes over instead of building the menu.
               if ( isPaused )
               {
                  setState( 31 );
                  break;
               }
               createMenu();
            }
         }
         break;

      case 10: // '\n'
         // Confirm is ignored until cellHeight has counted down to 0 or below.
         if ( isActionKey( key ) && cellHeight <= 0 )
            applyNextScene();
         break;

      case 12: // '\f'
         handleKeyPress( key );
         break;

      case 13: // '\r'
         btnDefend.handleKey( key );
         break;

      case 14: // '\016'
         handleNavigationKey( key );
         if ( btnBuy != null )
         {
            btnBuy.handleKey( key );
         }
         if ( key != 7 && key != -11 )
            break;
         // Images are released and the button dropped before the collection, so the memory can be
         // reclaimed before state 18 redraws.
         releaseImages();
         btnBuy = null;
         System.gc();
         screenState = 18;
         break;

      case 15: // '\017'
      {
         // While inBattle2 is true, keys do not move the cursor here; the only effect is that
         // bagIndex returns to 0.
         if ( inBattle2 )
         {
            bagIndex = 0;
            break;
         }
         boolean skip = false;
         // busyFlag is set before moveSelection so keys that arrive meanwhile are dropped. On the
         // confirm path it stays set for state 25 to clear; every other path clears it at the end.
         busyFlag = true;
         moveSelection( enemies, key );
         if ( activeIndex != -1 && battleMenu2 != null )
         {
            switch ( key )
            {
            case 5: // '\005'
            case 6: // '\006'
            case 53: // '5'
               tickBuffs( activeUnits[0] );
               busyFlag = true;
               skip = true;
               enemies[activeIndex].highlighted = false;
               battleMenu2 = null;
               System.gc();
               activeFlag = true;
               setState( 25 );
               break;

            case 7: // '\007'
               battleMenu2.flipped = true;
               clearSelection( autoPlay );
               battleMenu2.focus();
               battleMenu2.highlightOn = true;
               activeFlag = true;
               break;

            default:
               break;
            }
         }
         if ( skip )
            break;
         if ( battleMenu2 != null && battleMenu2.highlightOn )
            battleMenu2.handleKey( key );
         busyFlag = false;
         break;
      }

      case 17: // '\021'
         handleSubMenuKey( key );
         break;

      case 18: // '\022'
         // While exiting is set, no key reaches the exploration controls.
         if ( exiting )
            return;
         switch ( key )
         {
         case 1:
         case 50: // '2'
            hasMetElder = true;
            confirmHeld = true;
            break;

         case 2:
         case 56: // '8'
            backRequested = true;
            confirmHeld = true;
            break;

         case 3:
         case 52: // '4'
            hasRescued = true;
            confirmHeld = true;
            break;

         case 4:
         case 54: // '6'
            hasVisitedTown = true;
            confirmHeld = true;
            break;

         case 5: // '\005'
         case 53: // '5'
            // Only in gameMode 5 and outside the player turn. The cell must lie inside the map:
            // with a 10 by 8 map, valid cells are 0 to 79.
            if ( gameMode == 5 && !isPlayerTurn )
            {
               if ( lastTargetCell >= 0 && lastTargetCell < mapWidth * mapHeight )
               {
                  int nameIndex = indexOfKey( lastTargetCell );
                  if ( nameIndex > -1 )
                  {
                     readScriptFile( scriptArchive, "/" + labels[nameIndex] );
                     setGameMode( 3 );
                  }
               }
               // findActor is called several times here, so it must return the same actor on each
               // call for the checks to agree.
               if ( findActor( currentSlot ) != null && battleMenu2 == null && findActor( currentSlot ).attackPower > 0 )
               {
                  if ( findActor( currentSlot ).alternatePath != null )
                     readScriptFile( scriptArchive, findActor( currentSlot ).alternatePath );
                  setGameMode( 3 );
               }
            }
            break;

         case 6: // '\006'
            if ( hardMode )
            {
               flushFrame();
               nextScene = 18;
            }
            break;

         case 7: // '\007'
            // Images load only when no slot is blocked and no item use is pending.
            if ( !blockedFlags[0] && !blockedFlags[1] && !blockedFlags[2] && !hasPendingUse )
               loadImages();
            break;

         case 35: // '#'
            // A blocked slot opens the skill menu for that slot. Otherwise the item menu opens
            // only when this slot is available and both other slots are unblocked.
            if ( !blockedFlags[0] )
            {
               if ( availableFlags[0] && !blockedFlags[1] && !blockedFlags[2] )
                  showItemMenu( 0 );
               break;
            }
            showSkillMenu( 0 );
            break;

         case 42: // '*'
            if ( !blockedFlags[1] )
            {
               if ( availableFlags[1] && !blockedFlags[0] && !blockedFlags[2] )
                  showItemMenu( 1 );
               break;
            }
            showSkillMenu( 1 );
            break;

         default:
            break;
         }
         break;

      case 19: // '\023'
         handleEquipKey( key );
         break;

      case 20: // '\024'
         handleNavigationKey( key );
         if ( btnOption != null )
         {
            btnOption.handleKey( key );
         }
         if ( key != 7 && key != -11 )
            break;
         releaseImages();
         btnOption = null;
         System.gc();
         screenState = 18;
         break;

      case 21: // '\025'
         btnCancel.handleKey( key );
         // 7 and -11 both close this screen and give focus back to actionMenu2 in state 22.
         if ( key == 7 || key == -11 )
         {
            actionMenu2.focus();
            if ( btnCancel != null )
               btnCancel = null;
            screenState = 22;
         }
         repaint();
         break;

      case 22: // '\026'
         handleInventoryKey( key );
         break;

      case 23: // '\027'
      {
         battleMenu3.handleKey( key );
         Sprite[] list = enemies;
         if ( key != 7 && key != -11 )
         {
            // Each row of adjacency belongs to a party member kind and each column to a
            // battleMenu3 index; a negative entry marks an empty slot, and selecting it does
            // nothing.
            if ( isActionKey( key ) && adjacency[partyMembers[activeUnits[0]].kind][battleMenu3.getSelectedIndex()] >= 0 )
            {
               battleMenu3.flipped = false;
               battleMenu2.flipped = false;
               cellGap = adjacency[partyMembers[activeUnits[0]].kind][battleMenu3.getSelectedIndex()];
               // The MP cost is checked here but only subtracted after the target is confirmed, so
               // backing out of target selection costs nothing.
               if ( actorMp[partyMembers[activeUnits[0]].kind] < calcValue( cellGap, partyMembers[activeUnits[0]].kind ) )
               {
                  showDialog( "\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", 500, false );
                  battleMenu3.highlightOn = false;
                  battleMenu3.flipped = true;
                  battleMenu2.flipped = true;
                  screenState = 23;
               }
               else
               {
                  busyFlag = true;
                  if ( activeIndex == -1 )
                  {
                     boolean searching = true;
                     int slot = 0;
                     // pick the first target that is not flipped, wrapping around the list
                     while ( searching )
                     {
                        // A cellGap of 0 or 1 retargets the scan to partyMembers and sets
                        // autoPlay, so the later moveSelection and the highlight clearing also act
                        // on the party.
                        if ( cellGap <= 1 )
                        {
                           list = partyMembers;
                           autoPlay = true;
                           partyMembers[activeUnits[0]].highlighted = false;
                        }
                        if ( !list[slot].flipped )
                        {
                           intro = false;
                           // When getLayerC reports 2 for this cellGap, every entry in list is
                           // highlighted and moveSelection is skipped below, so the cursor cannot
                           // leave the whole group.
                           if ( getLayerC( cellGap, 4 ) == 2 )
                              intro = true;
                           if ( intro )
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
                     battleMenu3.highlightOn = false;
                     battleMenu3.focus();
                     updateBattleView();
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
               battleMenu3.flipped = true;
               battleMenu2.flipped = true;
               clearSelection( autoPlay );
               battleMenu3.highlightOn = true;
               battleMenu3.focus();
               intro = false;
               autoPlay = false;
               screenState = 23;
            }
            else
            {
               btnSell = null;
               battleMenu2.flipped = true;
               battleMenu3 = null;
               battleMenu2.focus();
               activeFlag = true;
               screenState = 15;
            }
            System.gc();
         }
         if ( autoPlay )
            list = partyMembers;
         if ( !intro )
            moveSelection( list, key );
         if ( activeIndex != -1 && isActionKey( key ) )
         {
            // In hardMode, id 19 has limited charges for row 0. With charges[0] at 2 it sits in
            // column 2 and that column is emptied. At 3 it is taken out of whichever of columns 2
            // or 3 holds it, and column 3 shifts left when needed, so columns 2 and 3 stay packed.
            if ( cellGap == 19 && hardMode )
            {
               if ( charges[0] == 2 )
                  adjacency[0][2] = -1;
               else if ( charges[0] == 3 )
               {
                  if ( adjacency[0][2] == 19 )
                  {
                     adjacency[0][2] = adjacency[0][3];
                     adjacency[0][3] = -1;
                  }
                  else if ( adjacency[0][3] == 19 )
                     adjacency[0][3] = -1;
               }
               // This decrement comes after the column check, because that check reads the count
               // as it was before this use.
               charges[0]--;
            }
            tickBuffs( activeUnits[0] );
            busyFlag = true;
            for ( int i = 0; i < list.length; i++ )
            {
               list[i].highlighted = false;
            }
            activeFlag = true;
            screenState = 15;
            actionPending2 = true;
            setState( 30 );
            loadSceneImages( cellGap, autoPlay );
            // The kind is read again after loadSceneImages, so activeUnits[0] must still name the
            // same party member here.
            actorMp[partyMembers[activeUnits[0]].kind] -= calcValue( cellGap, partyMembers[activeUnits[0]].kind );
            battleMenu3 = null;
            battleMenu2 = null;
            System.gc();
            busyFlag = false;
         }
         break;
      }

      case 33: // '!'
         btnOk.handleKey( key );
         if ( key != 7 && key != -11 )
            break;
         btnOk = null;
         System.gc();
         // btnBuy must still exist here, because this state is only left by going back to state
         // 14.
         btnBuy.focus();
         screenState = 14;
         break;

      case 34: // '"'
         btnSkill.handleKey( key );
         switch ( key )
         {
         case -11:
         case 7: // '\007'
            actionCounter = 0;
            if ( btnBuy != null )
               btnBuy.focus();
            // nextScene holds the state to return to, so whoever opens this screen must set it
            // first.
            screenState = nextScene;
            break;

         default:
            break;
         }
         break;

      case 35: // '#'
         btnItem.handleKey( key );
         switch ( key )
         {
         case -11:
         case 7: // '\007'
            actionCounter = 0;
            if ( btnBuy != null )
               btnBuy.focus();
            screenState = nextScene;
            break;

         default:
            break;
         }
         break;

      case 36: // '$'
         handleCreditsKey( key );
         break;

      case 105: // 'i'
         if ( key == 6 )
            confirmPrompt();
         break;

      case 106: // 'j'
         btnStart.handleKey( key );
         switch ( key )
         {
         case 5: // '\005'
         case 6: // '\006'
         case 53: // '5'
            // Picking the entry at index actorPixelX - 1 stores 1 under "right" and any other
            // entry stores 0. The npcName script runs in both cases.
            if ( btnStart.getSelectedIndex() == actorPixelX - 1 )
            {
               btnStart = null;
               screenState = 18;
               setFlag( "right", 1 );
            }
            else
            {
               btnStart = null;
               screenState = 18;
               setFlag( "right", 0 );
            }
            readScriptFile( scriptArchive, npcName );
            break;

         case 7: // '\007'
            btnStart = null;
            screenState = 18;
            break;

         default:
            break;
         }
         break;

      case 107: // 'k'
         battleMenu.handleKey( key );
         if ( key == 7 )
         {
            battleMenu = null;
            screenState = 18;
         }
         break;

      case 108: // 'l'
         actionSelector.handleKey( key );
         if ( key == 7 )
         {
            actionSelector = null;
            screenState = 18;
         }
         break;

      case 109: // 'm'
         activeMenu.handleKey( key );
         if ( key == 7 )
         {
            activeMenu = null;
            screenState = 18;
         }
         break;

      case 110: // 'n'
         // While the fade runs, every key is swallowed. A confirm key jumps the fade to its end
         // and sets busyFlag.
         if ( fadeCounter <= fadeSpeed )
         {
            if ( key == 6 || key == 5 || key == 53 )
            {
               fadeCounter = fadeSpeed;
               busyFlag = true;
            }
            return;
         }
         if ( key == 3 || key == 52 )
         {
            prevSelection = currentSelection;
            // The five title entries wrap around: left from 0 goes to 4 and right from 4 goes to
            // 0.
            if ( --currentSelection < 0 )
               currentSelection = 4;
            introForward = true;
            busyFlag = true;
         }
         else if ( key == 4 || key == 54 )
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

         case 5: // '\005'
         case 6: // '\006'
         case 53: // '5'
            switch ( currentSelection )
            {
            default:
               break;

            case 0: // '\0'
               enterScene( false, 0 );
               break;

            case 1: // '\001'
               // Storing the current state lets the option menu come back to this screen.
               nextScene = (byte) screenState;
               buildOptionMenu();
               break;

            case 2: // '\002'
            case 3: // '\003'
               // Entries 2 and 3 map to helpTexts 0 and 1.
               credits = wrapText( helpTexts[currentSelection - 2], screenWidth - dirtyCount );
               attackPower2 = 0;
               creditsDone = false;
               screenState = 36;
               break;

            case 4: // '\004'
               Midlet.quit();
               break;
            }
            break;

         case 7:
            screenState = 110;
            break;
         }
         break;

      case 111: // 'o'
         actionMenu.handleKey( key );
         if ( key == 7 )
         {
            actionMenu = null;
            confirmMenu.focus();
            // Going back steps through the menus in turn: 111 to 112 to 109.
            screenState = 112;
         }
         break;

      case 112: // 'p'
         confirmMenu.handleKey( key );
         if ( key == 7 )
         {
            confirmMenu = null;
            activeMenu.focus();
            screenState = 109;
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

         case 5: // '\005'
         case 6: // '\006'
         case 53: // '5'
            // barWidth keeps the chosen index for state 115. Index 1 takes the set-picker path
            // through state 117; the rest go straight to the shop menu.
            barWidth = btnMap.getSelectedIndex();
            if ( barWidth == 1 )
               openEquipMenu();
            else
               openShopMenu();
            break;

         case 7: // '\007'
            btnMap = null;
            screenState = 18;
            // nextScene is copied after screenState is changed, so both become 18.
            nextScene = screenState;
            break;
         }
         break;

      case 115:
         btnShop.handleKey( key );
         switch ( key )
         {
         default:
            break;

         case 7: // '\007'
            btnShop = null;
            btnMap = null;
            screenState = 18;
            nextScene = screenState;
            break;

         case 5: // '\005'
         case 6: // '\006'
         case 53: // '5'
            int btnIndex = btnShop.getSelectedIndex();
            // Dialogs shown from here come back to this state.
            nextScene = 115;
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
                  addScore( 50000, false );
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

            case 1: // '\001'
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

            case 2: // '\002'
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
         case 53:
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
         case 5: // '\005'
         case 6: // '\006'
         case 53: // '5'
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

         case 7: // '\007'
            // Leaving clears all three shop menus, so a later visit must build them again.
            btnShop = null;
            btnConfirm = null;
            btnMap = null;
            screenState = 18;
            nextScene = screenState;
            break;

         default:
            break;
         }
         break;

      default:
         break;
      }
   }
}
