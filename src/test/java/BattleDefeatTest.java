import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Defeat, in a fresh game: s1.pak/wild.s (cell (4,10)) lets wolves (spr kind 20, ATK 120) roam;
 * they fell the level-1 hero, and the death menu (116) offers a revive by SMS or the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleDefeatTest extends GameHarness {


    /** Walks into a random battle and defends every turn until the hero falls: the death menu. */
    static void loseToTheWolves() throws Exception {
        // Test methods run in name order and share one game: the wolves roam only after test a has
        // walked onto the wild cell.
        BattleTest.walkUntilBattle();
        for (Sprite e : GameCanvas.enemies)
            assertEquals(20, e.kind);
        // Defending every turn keeps the hero from winning, so the battle can only end in defeat.
        while (BattleTest.awaitTurn())
            BattleTest.command(2);
        assertFalse(game().battleWon); // lost
        waitFor(() -> game().btnLoad != null, 3000);
        // The first line of btnLoad is the defeat message.
        assertEquals("\u6218\u6597\u5931\u8d25", game().btnLoad.items[0]);
        paintFrame();
        waitFor(() -> GameCanvas.screenState == 116, 5000);
        // The death menu comes up with the fallen hero at 1 HP and the enemies cleared.
        assertEquals(1, GameCanvas.hpValues[0]); // the fallen stand up with 1 HP
        assertNull(GameCanvas.enemies);
        paintFrame();
    }

    @Test
    public void a_wildTurnsRandomEncountersOn() {
        newGame();
        walkTo(1, 4);
        walkTo(1, 9);
        walkTo(4, 9);
        hold(-2, () -> GameCanvas.gameMode != 5);
        waitFor(() -> GameCanvas.gameMode == 5 && game().encountersOn, 3000);
        assertEquals(20, game().choiceArray[0]);
        walkTo(4, 11);
    }

    @Test
    public void b_theWolvesWinAndTheDeathMenuOpens() throws Exception {
        loseToTheWolves();
    }

    @Test
    public void c_reviveAsksSmsSenderWhichAnswersUnpaid() {
        int mp = GameCanvas.actorMp[0];
        // Relies on b leaving the death menu open; an unpaid revive returns to the map (18) with
        // HP and MP untouched.
        press(-5); // 即时复活
        assertEquals(18, GameCanvas.screenState);
        assertEquals(1, GameCanvas.hpValues[0]);
        assertEquals(mp, GameCanvas.actorMp[0]);
    }

    @Test
    public void d_aPaidReviveRefillsHpAndMp() throws Exception {
        loseToTheWolves();
        // Reset in finally so a failed press cannot leave later tests paying.
        SmsSender.paid = true;
        try {
            press(-5);
        } finally {
            SmsSender.paid = false;
        }
        assertEquals(18, GameCanvas.screenState);
        assertEquals(GameCanvas.maxHpValues[0], GameCanvas.hpValues[0]);
        assertEquals(GameCanvas.actorMaxMp[0], GameCanvas.actorMp[0]);
    }

    @Test
    public void e_withSoundOffABattlePlaysNoMusic() throws Exception {
        // Game menu (right soft key), '*' to the system tab, 游戏设置, toggle sound, back, 继续游戏.
        press(-7);
        // Key 42 is the '*' key.
        press(42);
        for (int i = 0; i < 3; i++)
            press(-2);
        press(-5);
        press(-5);
        // flagBytes[0] is the sound switch: 0 off, 1 on.
        assertEquals(0, GameCanvas.flagBytes[0]);
        assertNull(GameCanvas.audioPlayer);
        press(-7);
        for (int i = 0; i < 3; i++)
            press(-1);
        press(-5);
        assertEquals(18, GameCanvas.screenState);
        loseToTheWolves();
        // Leaves the death menu open for test f.
        assertNull(GameCanvas.audioPlayer); // neither /ft.mid nor the map music after it
    }

    @Test
    public void f_quitReturnsToTheTitle() throws Exception {
        // One step down from the revive entry to the quit entry.
        press(-2);
        press(-5); // 退出游戏: /end.s
        waitFor(() -> GameCanvas.screenState == 110, 5000);
    }
}
