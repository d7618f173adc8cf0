/*
 * Drives the game menu through simulated key presses and checks the game's static and instance
 * state after each step. The tests run in name order and share one running game. The gift cell in
 * b supplies the potions, armour and skills that d to f use. The slot-1 save made in h is loaded
 * again in j, and the sound that i leaves off is what k expects after restarting the MIDlet.
 * openMenu and systemEntry enter the menu from the map, closeDialog confirms message boxes, and
 * assertSaved checks the values h stored.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The game menu (right soft key on the map, '*'/'#' between its pages): equipment, bag, skills,
 * quests, system with save, load, sound and back to the title; the title's load entry; the sound
 * setting across a restart of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    /**
     * Text of the bag page's first info line when nothing is held; a and e compare against it.
     */
    static final String NO_ITEMS = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";


    /** Right soft key on the map: the menu opens on the equipment page. */
    static void openMenu() {
        // Waits up to 5 s for the map screen (18) in mode 5; from there the right soft key opens
        // the equipment page (19).
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 5000);
        press(-7);
        assertEquals(19, GameCanvas.screenState);
    }

    /** From the equipment page '*' goes back to the system page; down moves to entry i, fire picks it. */
    static void systemEntry(int i) {
        openMenu();
        // '*' steps back one page, and from the equipment page that wraps round to the system
        // page. Its entries count from 0, and the tests use 1 for save, 2 for load, 3 for sound
        // and 4 for back to the title.
        press(42);
        assertEquals(14, GameCanvas.screenState);
        for (int k = 0; k < i; k++)
            press(-2);
        press(-5);
    }

    /** Confirms a dialog box (screen 10) once it takes keys. */
    static void closeDialog() {
        waitFor(() -> GameCanvas.screenState == 10, 3000);
        // The second wait holds fire back until cellHeight has dropped to zero or below, the point
        // at which the box takes keys.
        waitFor(() -> game().cellHeight <= 0, 3000);
        press(-5);
    }

    @Test
    public void a_anEmptyBagSaysSoAndAnEmptySlotCannotBeLoaded() {
        newGame();
        openMenu();
        // '#' moves forward from the equipment page to the bag (22); with nothing held there is no
        // item menu and the info line shows the empty text.
        press(35);
        assertEquals(22, GameCanvas.screenState);
        assertNull(game().itemMenu);
        assertEquals(NO_ITEMS, game().currentMenu.lines[0]);
        paintFrame();
        press(42);
        press(42); // back over the equipment page to the system page
        assertEquals(14, GameCanvas.screenState);
        // Two downs from entry 0 select the load entry, the same one systemEntry(2) picks.
        press(-2);
        press(-2);
        press(-5); // load
        assertEquals(35, GameCanvas.screenState);
        paintFrame();
        press(-5); // slot 1 holds no save: nothing happens
        sleep(300);
        assertEquals(35, GameCanvas.screenState);
        // The right soft key backs out one level at a time: from the load list to the system page,
        // then from the system page to the map.
        press(-7);
        assertEquals(14, GameCanvas.screenState);
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void b_theGiftCellGivesItemsEquipmentSkillsQuestsAndAHero() {
        // The path (1,4), (1,9), (6,9) ends above the gift cell; holding down steps into it and
        // stays held until its script takes the game out of mode 5.
        walkTo(1, 4);
        walkTo(1, 9);
        walkTo(6, 9);
        hold(-2, () -> GameCanvas.gameMode != 5);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 5000);
        // The gift is two of item 45 (the potions used in e), one of item 20 (the armour used in
        // d), a second actor and bao1 set to 1; assertSaved checks several of these again after
        // each load.
        assertEquals(2, GameCanvas.itemCounts[45]);
        assertEquals(1, GameCanvas.itemCounts[20]);
        assertEquals(2, GameCanvas.actorList.size());
        assertEquals(1, GameCanvas.getNameValue("bao1"));
    }

    @Test
    public void c_starAndPoundStepThroughThePagesAndTheSoftKeyLeaves() {
        // Page order under '#' is equipment 19, bag 22, skills 12, quests 20, system 14, then
        // equipment again, so five presses make a full round; the second loop walks the same list
        // backwards with '*'.
        int[] pages = {19, 22, 12, 20, 14, 19};
        openMenu();
        paintFrame();
        for (int i = 1; i < pages.length; i++) {
            press(35);
            assertEquals(pages[i], GameCanvas.screenState);
            paintFrame();
        }
        for (int i = pages.length - 2; i >= 0; i--) {
            press(42);
            assertEquals(pages[i], GameCanvas.screenState);
        }
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void d_equipmentPutOnAndTakenOffChangesTheStatsByTheTable() {
        // Baselines are read before equipping, so each check is relative: with armour 20 on, max
        // hp is hp plus column 7 of its row and defence is def plus column 10.
        int hp = GameCanvas.maxHpValues[0], def = game().actorDefense[0];
        openMenu();
        // Two downs select equipment slot 2; right cycles that slot to the next held item, here
        // item 20.
        press(-2);
        press(-2); // slot 2, armour
        press(-4);
        assertEquals(20, GameCanvas.equippedItems[0][2]);
        assertEquals(hp + GameCanvas.getArmData(20, 7), GameCanvas.maxHpValues[0]);
        assertEquals(def + GameCanvas.getArmData(20, 10), game().actorDefense[0]);
        // colorMode is -1 after an accepted change and 1 after the refusal below.
        assertEquals(-1, game().equipInfoMenu.colorMode);
        paintFrame();
        // equip21 needs level 4: refused, equip20 stays on.
        press(-4);
        assertEquals(20, GameCanvas.equippedItems[0][2]);
        assertEquals(1, game().equipInfoMenu.colorMode);
        assertEquals(hp + GameCanvas.getArmData(20, 7), GameCanvas.maxHpValues[0]);
        // Left takes it off.
        press(-3);
        // An empty slot holds an id outside the item range, either negative or at least
        // itemCounts.length.
        assertTrue(GameCanvas.equippedItems[0][2] < 0 || GameCanvas.equippedItems[0][2] >= GameCanvas.itemCounts.length);
        assertEquals(hp, GameCanvas.maxHpValues[0]);
        assertEquals(def, game().actorDefense[0]);
        press(-4); // and on again, for the bag
        // Column 7 for armour 20 is asserted here to be 20, so a base max hp of, say, 100 goes
        // back up to 120.
        assertEquals(hp + 20, GameCanvas.maxHpValues[0]);
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void e_aPotionUsedOnAHeroRaisesHisHpAndTheCountDrops() {
        int hp = GameCanvas.hpValues[0];
        // Precondition: hp must start below the maximum, because the potion is expected to bring
        // it exactly to the maximum.
        assertTrue(hp < GameCanvas.maxHpValues[0]);
        openMenu();
        press(35);
        // Item 45 must be the bag's first entry; fire on it opens the list of targets (21).
        assertEquals(45, game().itemMenu.itemIds[0]);
        press(-5);
        assertEquals(21, GameCanvas.screenState); // the target list
        paintFrame();
        press(-5); // hero0
        assertEquals(22, GameCanvas.screenState);
        assertEquals(GameCanvas.maxHpValues[0], GameCanvas.hpValues[0]);
        assertEquals(1, GameCanvas.itemCounts[45]);
        // The last one empties its cell and the bag says it is empty.
        press(-5);
        press(-5);
        assertEquals(0, GameCanvas.itemCounts[45]);
        // Once the count reaches 0, the bag's first id becomes -1 and the info line shows the
        // empty text.
        assertEquals(-1, game().itemMenu.itemIds[0]);
        assertEquals(NO_ITEMS, game().currentMenu.lines[0]);
        press(-5); // nothing left to pick
        assertEquals(22, GameCanvas.screenState);
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void f_theSkillPageListsEachHerosSkillsAndShowsTheirText() {
        openMenu();
        // Two '#' presses reach the skill page (12). Hero 0 lists skills 0 and 2, and '3' switches
        // to the next hero, who has only skill 5.
        press(35);
        press(35);
        assertEquals(12, GameCanvas.screenState);
        assertArrayEquals(new String[] {GameCanvas.martialSkillNames[0], GameCanvas.martialSkillNames[2]},
                game().skillMenu.items);
        press(51); // '3': next hero
        assertArrayEquals(new String[] {GameCanvas.martialSkillNames[5]}, game().skillMenu.items);
        // Fire on the selected skill opens its description in a message box (10); after
        // closeDialog the skill page comes back.
        press(-5);
        assertEquals(10, GameCanvas.screenState);
        assertEquals(GameCanvas.skillDescriptions[5], game().messageBox.items[0]);
        paintFrame();
        closeDialog();
        waitFor(() -> GameCanvas.screenState == 12, 3000);
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void g_theQuestPageListsTheQuestsAndShowsTheirText() {
        openMenu();
        // Two '*' presses go from equipment back through system (14) to quests (20). The first
        // item is a fixed heading followed by quest 0's title, and the info line shows quest 0's
        // current step.
        press(42);
        press(42);
        assertEquals(20, GameCanvas.screenState);
        assertArrayEquals(new String[] {"\u5267\u60c5\u4efb\u52a1", GameCanvas.questTitles[0]}, game().questMenu.items);
        assertEquals(GameCanvas.questSteps[0], game().currentMenu.lines[0]);
        // Down moves onto quest 0's title; the info line then starts its details text, which may
        // run on past that first line.
        press(-2);
        assertTrue(GameCanvas.questDetails[0].startsWith(game().currentMenu.lines[0]));
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    /**
     * Hero cell and money at the moment h saves; assertSaved compares against them after each load
     * in h and j.
     */
    static int savedCell, savedMoney;

    @Test
    public void h_saveToASlotAndLoadItBackFromTheSystemPage() {
        savedCell = heroCell();
        savedMoney = game().money;
        // Entry 1 opens the save slot list (34); fire saves to slot 1 and a message box confirms
        // it.
        systemEntry(1); // save
        assertEquals(34, GameCanvas.screenState);
        paintFrame();
        press(-5); // slot 1
        closeDialog();
        waitFor(() -> GameCanvas.screenState == 18, 3000);
        // Move away, spend and change what the save holds.
        walkTo(6, 9);
        walkTo(3, 9);
        game().money = 1;
        GameCanvas.itemCounts[45] = 5;
        GameCanvas.itemCounts[21] = 0;
        // Sets bao1 through its index in scriptVars; getNameValue("bao1") reads the same variable
        // back.
        GameCanvas.scriptVars[game().indexOfName("bao1")] = 0;
        systemEntry(2); // load
        assertEquals(35, GameCanvas.screenState);
        press(-5);
        // A load can take a while, so this waits up to 10 s for the map in mode 5 with busyFlag
        // clear.
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5 && !GameCanvas.busyFlag, 10000);
        assertSaved();
    }

    static void assertSaved() {
        // Expected state at save time: potions used up in e, item 21 still held, armour 20 in slot
        // 2, two actors, the second hero's first skill 5 as the skill page showed, and bao1 from
        // the gift.
        assertEquals("/s1.pak", game().scriptSceneName);
        assertEquals(savedCell, heroCell());
        assertEquals(savedMoney, game().money);
        assertEquals(0, GameCanvas.itemCounts[45]);
        assertEquals(1, GameCanvas.itemCounts[21]);
        assertEquals(20, GameCanvas.equippedItems[0][2]);
        assertEquals(2, GameCanvas.actorList.size());
        assertEquals(5, game().learnedSkills[1][0]);
        assertEquals(1, GameCanvas.getNameValue("bao1"));
    }

    static byte setupRecord() {
        // A one-slot array carries the record out of the lambda, which cannot assign to a local.
        // The store is opened without creating it, so a missing SETUP store fails the test as an
        // AssertionError.
        byte[][] rec = new byte[1][];
        onEventThread(MIDletBridge.getCurrentMIDlet(), Display.getDisplay(MIDletBridge.getCurrentMIDlet()), () -> {
            try {
                RecordStore rs = RecordStore.openRecordStore("SETUP", false);
                rec[0] = rs.getRecord(1);
                rs.closeRecordStore();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // First byte of record 1: 1 with sound on and 0 with sound off, as i checks.
        return rec[0][0];
    }

    @Test
    public void i_soundTurnsOffAndOnIsStoredAndTheMusicFollows() {
        assertNotNull(GameCanvas.audioPlayer);
        // Entry 3 opens the sound page (33). Each fire toggles the setting, which writes
        // flagBytes[0] and the SETUP record and drops or restarts the music player.
        systemEntry(3);
        assertEquals(33, GameCanvas.screenState);
        paintFrame();
        press(-5);
        assertEquals(0, GameCanvas.flagBytes[0]);
        assertEquals(0, setupRecord());
        assertNull(GameCanvas.audioPlayer);
        press(-5);
        assertEquals(1, setupRecord());
        assertNotNull(GameCanvas.audioPlayer);
        press(-5); // off again, for the restart
        assertEquals(0, setupRecord());
        press(-7);
        assertEquals(14, GameCanvas.screenState);
        press(-7);
        assertEquals(18, GameCanvas.screenState);
    }

    @Test
    public void j_theSystemPageGoesBackToTheTitleAndItsLoadEntryLoads() {
        // Entry 4 returns to the title, and title entry 1 opens the load list; fire there loads
        // slot 1 as written in h, so the same values must come back.
        systemEntry(4);
        toTitleMenu();
        TitleTest.chooseTitleEntry(1);
        waitFor(() -> GameCanvas.screenState == 35, 3000);
        paintFrame();
        press(-5);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5 && !GameCanvas.busyFlag, 10000);
        assertSaved();
    }

    @Test
    public void k_soundOffIsKeptAcrossARestart() throws Exception {
        // Title entry 4 quits, and the wait ends once midletInstance is cleared.
        systemEntry(4);
        toTitleMenu();
        TitleTest.chooseTitleEntry(4);
        waitFor(() -> Midlet.midletInstance == null, 5000);
        // A phone ends the VM with the MIDlet; here the old game loop (which never ends) is stopped.
        Field f = GameCanvas.class.getDeclaredField("gameThread");
        f.setAccessible(true);
        Thread old = (Thread) f.get(Midlet.gameCanvas);
        old.stop();
        old.join(5000);
        crash = null; // the ThreadDeath just raised
        GameCanvas before = Midlet.gameCanvas;
        GameCanvas.flagBytes[0] = 1; // what the new canvas shows must come from SETUP
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> Midlet.gameCanvas != before && Midlet.gameCanvas.isShown(), 10000);
        assertEquals(0, GameCanvas.flagBytes[0]);
        toTitleMenu();
        // With sound stored as off, reaching the title starts no music.
        assertNull(GameCanvas.audioPlayer);
    }

}
