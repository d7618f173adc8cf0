import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The coin shop of s1.pak/shop.s (cell (8,10): equipment, tier 2), the field modes learnt in
 * s1.pak/extra.s (cell (10,10)) and the SMS shop on the left soft key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {


    @Test
    public void a_newGameWith500Coins() {
        // Tests run in name order and share the coins; the sums below follow 500 down through b to
        // e.
        newGame();
        assertEquals(500, game().money);
        walkTo(1, 4);
        walkTo(1, 9);
    }

    @Test
    public void b_buyingTakesThePriceAndAddsTheItem() {
        // Screens used: 109 shop choice, 112 item list, 111 confirm, 10 message.
        enterCell(8, () -> GameCanvas.screenState == 109);
        paintFrame();
        press(-5); // 购买装备
        waitFor(() -> GameCanvas.screenState == 112, 3000);
        // Tier 2 lists the arm.tbd rows 0-44 whose column 12 is 1, at their column-5 price.
        for (int i = 0; i < game().shopItemMenu.items.length; i++) {
            assertEquals(1, GameCanvas.getArmData(GameCanvas.shopItemIds[i], 12));
            assertEquals(GameCanvas.getArmData(GameCanvas.shopItemIds[i], 5), GameCanvas.itemPrices[i]);
        }
        assertEquals(0, GameCanvas.shopItemIds[0]);
        paintFrame();
        buy(0, "购买成功！");
        assertEquals(500 - GameCanvas.itemPrices[0], game().money);
        assertEquals(1, GameCanvas.itemCounts[0]);
    }

    @Test
    public void c_aSecondCopyOfARoleItemIsRefused() {
        assertEquals(5, GameCanvas.shopItemIds[2]); // owner kind 0: one copy at most
        buy(2, "购买成功！");
        int coins = game().money;
        // The second copy is refused with no coins taken.
        buy(2, "数量已满！");
        assertEquals(coins, game().money);
        assertEquals(1, GameCanvas.itemCounts[5]);
    }

    @Test
    public void d_tooFewCoinsIsRefused() {
        assertEquals(1, GameCanvas.shopItemIds[1]); // 200 coins, any owner (up to 3)
        buy(1, "购买成功！");
        // 500 less item 0's and item 5's prices less 200 leaves 100, so those two prices add up to
        // 200; 100 is then too few for item 1.
        assertEquals(100, game().money);
        buy(1, "真遗憾，钱不够！");
        assertEquals(100, game().money);
        assertEquals(1, GameCanvas.itemCounts[1]);
    }

    @Test
    public void e_sellingPaysHalfAndOnlyUnequippedHeldItemsAreListed() {
        // Leave the shop and put equip0 on in the equipment menu (slot 0, right cycles items).
        press(-7);
        waitFor(() -> GameCanvas.screenState == 109, 3000);
        press(-7);
        waitFor(() -> GameCanvas.screenState == 18, 3000);
        press(-7);
        waitFor(() -> GameCanvas.screenState == 19, 3000);
        press(-4);
        assertEquals(0, GameCanvas.equippedItems[0][0]);
        press(-7);
        waitFor(() -> GameCanvas.screenState == 18, 3000);
        enterCell(8, () -> GameCanvas.screenState == 109);
        press(-2);
        press(-5); // 卖出装备
        waitFor(() -> GameCanvas.screenState == 112, 3000);
        // equip0 is held but worn: only equip1 and equip5 are offered, at half price.
        assertEquals(2, game().shopItemMenu.items.length);
        assertEquals(1, GameCanvas.shopItemIds[0]);
        // Half of the column-5 price; item 1 costs 200 and sells for 100.
        assertEquals(GameCanvas.getArmData(1, 5) / 2, GameCanvas.itemPrices[0]);
        buy(0, "卖出成功！");
        assertEquals(200, game().money);
        assertEquals(0, GameCanvas.itemCounts[1]);
        // The list is built again: the item sold out is no longer offered.
        assertEquals(1, game().shopItemMenu.items.length);
        assertEquals(5, GameCanvas.shopItemIds[0]);
        buy(0, "卖出成功！");
        // 200 + 50: item 5 sells for 50.
        assertEquals(250, game().money);
        // Nothing unworn is left to sell.
        assertEquals(10, GameCanvas.screenState);
        assertEquals("没有任何物品", GameCanvas.dialogLines[0]);
        waitFor(() -> GameCanvas.screenState == 18, 5000);
    }

    @Test
    public void f_trackModeIsLearntUsedAndStopped() {
        walkTo(8, 9);
        // '#' on the map opens the field-mode menu only once a mode has been learnt.
        press(35); // not learnt yet: no menu
        assertEquals(18, GameCanvas.screenState);
        enterCell(10, () -> GameCanvas.availableFlags[0] && GameCanvas.availableFlags[1]);
        waitFor(() -> GameCanvas.gameMode == 5, 3000);
        walkTo(10, 9);
        press(35);
        waitFor(() -> GameCanvas.screenState == 107, 3000);
        paintFrame();
        press(-5); // 使用寻踪觅影
        waitFor(() -> GameCanvas.modeActive[0] && GameCanvas.screenState == 18, 3000);
        assertNotNull(game().glassImage);
        paintFrame();
        // While it runs, steps don't count towards a random battle and the game menu stays shut.
        int steps = game().stepsWalked;
        walkTo(12, 9);
        assertEquals(steps, game().stepsWalked);
        // While a mode runs the right soft key opens no menu.
        press(-7);
        assertEquals(18, GameCanvas.screenState);
        press(35);
        waitFor(() -> GameCanvas.screenState == 108, 3000);
        press(-5); // 停止寻踪觅影
        waitFor(() -> !GameCanvas.modeActive[0] && GameCanvas.screenState == 18, 3000);
        assertNull(game().glassImage);
        walkTo(10, 9);
        assertTrue(game().stepsWalked > steps);
    }

    @Test
    public void g_mazeModeDrainsSpiritAndStopsTheStepCount() {
        press(42);
        waitFor(() -> GameCanvas.screenState == 107, 3000);
        press(-5); // 使用奇门遁甲
        waitFor(() -> GameCanvas.modeActive[1] && GameCanvas.screenState == 18, 3000);
        // The mode doubles the step from 4 to 8; stopping it gives 4 back.
        assertEquals(8, GameCanvas.player.moveStep);
        int mp = GameCanvas.actorMp[1];
        // Encounters on (as op '6' sets them) and the step count far past the threshold: still
        // no battle starts while the mode runs, and steps don't count.
        game().encountersOn = true;
        game().stepsWalked = 1000;
        walkTo(12, 9);
        walkTo(10, 9);
        assertEquals(18, GameCanvas.screenState);
        assertEquals(1000, game().stepsWalked);
        // Switched off again so later walks start no battle.
        game().encountersOn = false;
        waitFor(() -> GameCanvas.actorMp[1] < mp, 3000);
        press(42);
        waitFor(() -> GameCanvas.screenState == 108, 3000);
        press(-5); // 停止奇门遁甲
        waitFor(() -> !GameCanvas.modeActive[1] && GameCanvas.screenState == 18, 3000);
        assertEquals(4, GameCanvas.player.moveStep);
        int left = GameCanvas.actorMp[1];
        // With the mode stopped, 1.5 s pass with no drain.
        sleep(1500);
        assertEquals(left, GameCanvas.actorMp[1]);
    }

    @Test
    public void h_runningOutOfSpiritEndsTheModeAndBarsIt() {
        // One point of spirit: the mode starts, drains it to 0 and ends with a message; a second
        // try is refused at once.
        GameCanvas.actorMp[1] = 1;
        press(42);
        waitFor(() -> GameCanvas.screenState == 107, 3000);
        press(-5);
        waitFor(() -> GameCanvas.modeActive[1], 3000);
        waitFor(() -> !GameCanvas.modeActive[1] && GameCanvas.screenState == 10, 5000);
        assertEquals("灵力不够了！", GameCanvas.dialogLines[0]);
        assertEquals(0, GameCanvas.actorMp[1]);
        waitFor(() -> GameCanvas.screenState == 18, 5000);
        press(42);
        waitFor(() -> GameCanvas.screenState == 107, 3000);
        press(-5);
        waitFor(() -> GameCanvas.screenState == 10, 3000);
        assertEquals("灵力不够了！", GameCanvas.dialogLines[0]);
        assertFalse(GameCanvas.modeActive[1]);
        waitFor(() -> GameCanvas.screenState == 18, 5000);
    }

    @Test
    public void i_smsSpecialsAreRefusedWhileUnpaid() {
        for (int i = 0; i < 8; i++) {
            String before = snapshot();
            buySpecial(i);
            // Unpaid: no grant and no message; the page stays open.
            assertEquals(115, GameCanvas.screenState);
            assertEquals("special " + i, before, snapshot());
            press(-7);
            waitFor(() -> GameCanvas.screenState == 18, 3000);
        }
    }

    @Test
    public void j_aPaidSmsSpecialGrantsItsGoods() {
        int coins = game().money;
        int[] counts = (int[]) GameCanvas.itemCounts.clone();
        // A static flag; the finally block turns it off again so later tests are answered as
        // unpaid.
        SmsSender.paid = true;
        try {
            for (int i = 0; i < 8; i++) {
                buySpecial(i);
                assertEquals(115, GameCanvas.screenState);
                press(-7);
                waitFor(() -> GameCanvas.screenState == 18, 3000);
            }
            assertEquals(1, game().bonusMultiplier);
            // Each special's goods, one each; items 0 and 40 come three at a time.
            for (int id : new int[] {3, 9, 24, 39, 43, 60, 61, 62, 63, 64, 5, 10, 15, 20, 25, 30})
                assertEquals("item " + id, counts[id] + 1, GameCanvas.itemCounts[id]);
            assertEquals(counts[0] + 3, GameCanvas.itemCounts[0]);
            assertEquals(counts[40] + 3, GameCanvas.itemCounts[40]);
            assertEquals(coins + 50000, game().money);
            assertTrue(game().isCompatible((byte) 0, (byte) 19));
            assertTrue(game().hasItem5);
            assertTrue(game().hasItem7);
            // Owned once: refused before any SMS.
            buySpecial(5);
            waitFor(() -> GameCanvas.screenState == 10, 3000);
            assertEquals("该项已经购买", GameCanvas.dialogLines[0]);
            waitFor(() -> GameCanvas.screenState == 115, 3000);
            press(-7);
            waitFor(() -> GameCanvas.screenState == 18, 3000);
        } finally {
            SmsSender.paid = false;
        }
    }

    @Test
    public void k_yijinjingKeepsAFieldModeFromDrainingSpirit() {
        // After what j granted, the running mode leaves spirit at 5 for 2.5 s.
        GameCanvas.actorMp[1] = 5;
        press(42);
        waitFor(() -> GameCanvas.screenState == 107, 3000);
        press(-5);
        waitFor(() -> GameCanvas.modeActive[1] && GameCanvas.screenState == 18, 3000);
        sleep(2500);
        assertEquals(5, GameCanvas.actorMp[1]);
        press(42);
        waitFor(() -> GameCanvas.screenState == 108, 3000);
        press(-5);
        waitFor(() -> !GameCanvas.modeActive[1], 3000);
    }

    /** From row 9, steps down into the event cell (col, 10) until the condition holds. */
    static void enterCell(int col, java.util.function.BooleanSupplier until) {
        walkTo(col, 9);
        hold(-2, until);
    }

    /** On the shop list (112): picks entry i, confirms (购买 / 卖出) and closes the message. */
    static void buy(int i, String message) {
        waitFor(() -> GameCanvas.screenState == 112, 3000);
        // i must be an index on the list; down moves one entry per press.
        while (game().shopItemMenu.getSelectedIndex() != i)
            press(-2);
        press(-5);
        waitFor(() -> GameCanvas.screenState == 111, 3000);
        press(-5);
        waitFor(() -> GameCanvas.screenState == 10, 3000);
        String[] shown = GameCanvas.dialogLines;
        assertEquals(message, shown[0]);
        press(-5);
        // Waits for the box to close or for a new message, told apart by a different lines array,
        // so a follow-up message is caught too.
        waitFor(() -> GameCanvas.screenState != 10 || GameCanvas.dialogLines != shown, 3000);
    }

    /** From the map: left soft key to the SMS list (114), special i (set 0 for 终极套装), 购买. */
    static void buySpecial(int i) {
        press(-6);
        waitFor(() -> GameCanvas.screenState == 114, 3000);
        while (game().btnMap.getSelectedIndex() != i)
            press(-2);
        press(-5);
        // Special 1 first opens a set choice (117).
        if (i == 1) {
            waitFor(() -> GameCanvas.screenState == 117, 3000);
            paintFrame();
            press(-5); // 天罡套装
        }
        waitFor(() -> GameCanvas.screenState == 115, 3000);
        paintFrame();
        press(-5); // 购买
    }

    static String snapshot() {
        // Holds all that a special could grant, so an unpaid purchase must leave it unchanged.
        return game().money + " " + java.util.Arrays.toString(GameCanvas.itemCounts) + " " + game().bonusMultiplier
                + " " + game().hasItem5 + " " + game().hasItem7 + " " + game().isCompatible((byte) 0, (byte) 19);
    }

}
