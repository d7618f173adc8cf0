import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles: the scripted fight of s1.pak/battle.s (cell (2,10)) against the bandit chief (spr kind
 * 18, 240 HP), the party's commands, his turns (melee, skill 4 for 25, one self-heal of 60 below
 * a third of his HP), the win and its script; then random encounters with his men (kind 19,
 * speed 0), one fled and one won.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

    /** Hero HP losses seen while waiting for his turns: 25 is the chief's skill, 1..19 a melee hit. */
    static final List<Integer> hits = new ArrayList<>();
    /**
     * -1 means no reading yet. All these fields are static, so they carry over across the ordered
     * tests of the class.
     */
    static int lastHp = -1;
    /** The speaker of each battle dialogue seen, in order. */
    static final List<String> talks = new ArrayList<>();
    static boolean inTalk;
    /** The chief's HP before each rise of it (his heals). */
    static final List<Integer> healedFrom = new ArrayList<>();
    static int lastBossHp = -1;


    static int hp() {
        return GameCanvas.hpValues[0];
    }

    static Sprite boss() {
        return GameCanvas.enemies[0];
    }

    /** Records hero HP losses and answers battle dialogues (state 9). */
    static void watch() {
        // Only drops are recorded; heals just move the reference point.
        if (lastHp >= 0 && hp() < lastHp) hits.add(lastHp - hp());
        lastHp = hp();
        Sprite[] enemies = GameCanvas.enemies;
        if (enemies != null && enemies[0].kind == 18) {
            if (lastBossHp >= 0 && enemies[0].health > lastBossHp) {
                // Any rise of the chief's HP must be exactly one 60-point heal.
                assertEquals(lastBossHp + 60, enemies[0].health);
                healedFrom.add(lastBossHp);
            }
            lastBossHp = enemies[0].health;
        }
        if (GameCanvas.screenState == 9) {
            // One entry per dialogue: the speaker is recorded only when state 9 begins, not on
            // every line pressed through.
            if (!inTalk) talks.add(game().currentLine);
            press(-5);
        }
        inTalk = GameCanvas.screenState == 9;
    }

    /** Waits for the hero's command menu (true) or the battle's end (false). */
    static boolean awaitTurn() {
        waitFor(() -> {
            watch();
            // States 18 (map) and 116 (death menu) also end the wait; otherwise it waits until the
            // command menu is highlighted and no popup is open.
            return game().battleOver || GameCanvas.screenState == 18 || GameCanvas.screenState == 116
                    || GameCanvas.screenState == 15 && game().commandMenu != null && game().commandMenu.highlightOn && !game().hasPopup;
        }, 20000);
        // True only when it is the hero's turn.
        return GameCanvas.screenState == 15 && !game().battleOver;
    }

    /** Picks entry i of the command menu (0 attack, 1 skill, 2 defend, 3 item, 4 flee). */
    static void command(int i) {
        assertTrue("the hero's turn", awaitTurn());
        // Moves right until the wanted entry is selected; the menu wraps, so this ends for any
        // index it has.
        while (game().commandMenu.getSelectedIndex() != i)
            press(-4);
        press(-5);
    }

    static void attack() {
        command(0);
        // The second confirm picks the target.
        press(-5); // the first living enemy is marked: confirm
    }

    /** Casts skill id (1 heals the party, 2 hits one): its entry in the list, then the target. */
    static void skill(int id) {
        command(1);
        assertEquals(23, GameCanvas.screenState);
        // Moves down through the hero's learned skills in their listed order until id is reached.
        for (int k = 0; game().learnedSkills[0][k] != id; k++)
            press(-2);
        press(-5);
        // The first confirm picks the skill, the second the target.
        press(-5);
    }

    static void waitBossHp(int below) {
        waitFor(() -> {
            watch();
            // Waits for a strict drop below the given HP.
            return boss().health < below;
        }, 10000);
    }

    /** Waits until a new music player replaces old and has started. */
    static void waitMusicChange(MidiPlayer old) throws Exception {
        // player is private, so reflection reads it to tell whether the new music has actually
        // started.
        java.lang.reflect.Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        waitFor(() -> {
            MidiPlayer m = GameCanvas.audioPlayer;
            try {
                // m != old requires a new MidiPlayer, not the old one restarted.
                return m != null && m != old && ((Player) f.get(m)).getState() == Player.STARTED;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 3000);
    }

    static int col() {
        return heroCell() % game().mapWidth;
    }

    /**
     * Walks to and fro between columns 1 and 5 of the current row until a random battle starts;
     * returns once startBattle has finished (its last step starts the battle music).
     */
    static void walkUntilBattle() throws Exception {
        MidiPlayer mapMusic = GameCanvas.audioPlayer;
        for (int i = 0; i < 20 && GameCanvas.screenState != 15; i++) {
            // Even legs walk right to column 5, odd legs left to column 1; there are at most 20
            // legs.
            int key = i % 2 == 0 ? -4 : -3, stop = i % 2 == 0 ? 5 : 1;
            keyDown(key);
            try {
                waitFor(() -> col() == stop || GameCanvas.screenState == 15, 8000);
            } finally {
                keyUp(key);
            }
        }
        assertEquals(15, GameCanvas.screenState);
        waitFor(() -> game().livingEnemies != null, 3000); // the enemies are set up
        // With the sound off no new player comes, so only sound-on runs wait for the music.
        if (GameCanvas.flagBytes[0] != 0)
            waitMusicChange(mapMusic); // /ft.mid, startBattle's last step
    }

    @Test
    public void a_theScriptStartsTheBattleWithMusicAndTheFirstTurnScript() throws Exception {
        newGame();
        assertEquals(1, GameCanvas.flagBytes[0]); // sound on
        MidiPlayer mapMusic = GameCanvas.audioPlayer;
        walkTo(1, 4);
        walkTo(1, 9);
        // From (2,9), walking down steps onto the battle cell (2,10).
        walkTo(2, 9);
        hold(-2, () -> GameCanvas.screenState == 15);
        waitMusicChange(mapMusic); // /ft.mid
        assertEquals(1, GameCanvas.enemies.length);
        assertEquals(18, boss().kind);
        assertEquals(240, boss().maxHealth);
        assertEquals(240, boss().health);
        paintFrame();
        // The first party turn runs the op 20 hook /b1.s from /fs.pak: the hero speaks.
        waitFor(() -> GameCanvas.screenState == 9, 5000);
        assertEquals("hero0", game().currentLine);
        paintFrame();
        assertTrue(awaitTurn());
        assertEquals("hero0", talks.get(0));
        paintFrame();
    }

    @Test
    public void b_thePartysCommands() {
        // Attack: ATK 30 against DEF 5 takes heroActionValue off the chief.
        int bossHp = boss().health;
        attack();
        waitBossHp(bossHp);
        assertEquals(bossHp - game().heroActionValue, boss().health);
        // Skill 2 (skill.tbd: cost 14 + 2 * level / 2, power 90 at level 1, 96..104 %).
        bossHp = boss().health;
        int mp = GameCanvas.actorMp[0];
        skill(2);
        // At level 1: 14 + 2 * 1 / 2 = 15.
        assertEquals(mp - 15, GameCanvas.actorMp[0]);
        waitBossHp(bossHp);
        // 90 x 96 % = 86.4 and 90 x 104 % = 93.6, so 86..94 leaves room for rounding.
        assertTrue(game().heroActionValue >= 86 && game().heroActionValue <= 94);
        assertEquals(bossHp - game().heroActionValue, boss().health);
        // Defend: the next enemy roll on him uses DEF x 1.25, then the mark is spent.
        while (hp() == GameCanvas.maxHpValues[0]) {
            command(2);
            assertEquals(0, game().activeSlot);
            assertNull(game().commandMenu); // the turn has passed
            waitFor(() -> {
                watch();
                return hp() < GameCanvas.maxHpValues[0] || game().commandMenu != null;
            }, 10000);
        }
        assertEquals(-1, game().activeSlot);
        // Skill 1 heals the party (cost 12 + 2 / 2, power 70).
        int heroHp = hp();
        mp = GameCanvas.actorMp[0];
        skill(1);
        // 12 + 2 / 2 = 13.
        assertEquals(mp - 13, GameCanvas.actorMp[0]);
        waitFor(() -> hp() > heroHp, 10000);
        assertEquals(Math.min(GameCanvas.maxHpValues[0], heroHp + game().heroActionValue), hp());
        // Restarts the hit baseline, so a hit before the next watch is measured from the healed
        // HP.
        lastHp = hp();
        // Item: the potion (item 45, HP +100) on the hero; the count drops.
        command(3);
        assertEquals(22, GameCanvas.screenState);
        paintFrame();
        press(-5);
        assertEquals(21, GameCanvas.screenState); // whom to use it on
        paintFrame();
        int heroHp2 = hp();
        press(-5);
        // The hero starts with one potion, so using it leaves 0.
        assertEquals(0, GameCanvas.itemCounts[45]);
        assertEquals(Math.min(GameCanvas.maxHpValues[0], heroHp2 + 100), hp());
        assertEquals(15, GameCanvas.screenState);
        lastHp = hp();
        // Flee: never from a scripted battle.
        command(4);
        assertEquals("\u64a4\u9000\u5931\u8d25\uff01", game().messageBox.items[0]);
        assertEquals(15, GameCanvas.screenState);
        assertTrue(awaitTurn());
    }

    @Test
    public void c_theChiefsTurnsMeleeSkillAndHeal() {
        // Up to 60 hero turns, until the 25-point skill, a melee hit and the one heal have all
        // been seen.
        for (int turn = 0; turn < 60 && !(hits.contains(25) && hasMelee() && game().bossHealsUsed == 1); turn++) {
            int third = boss().maxHealth / 3;
            // The hero heals himself below 60 HP while he still has the 13 MP that skill 1 costs.
            if (hp() < 60 && GameCanvas.actorMp[0] >= 13)
                skill(1);
            else if (game().bossHealsUsed == 0 ? boss().health < third : boss().health < 60)
                command(2); // let him act without felling him
            else
                attack();
        }
        assertTrue("skill 4 hits for 25 (bossSkillDamage)", hits.contains(25));
        assertTrue("a melee hit", hasMelee());
        // One heal of 60 (op 20 allows one), when he was below a third of his 240 HP.
        assertEquals(1, game().bossHealsUsed);
        assertEquals(1, healedFrom.size());
        // A third of 240 is 80.
        assertTrue(healedFrom.get(0) < 80);
        // /b2.s ran before his first skill or heal: the chief speaks.
        assertEquals("npc18", talks.get(1));
        assertEquals(2, game().battleScriptStage);
    }

    static boolean hasMelee() {
        for (int h : hits)
            if (h < 20) return true;
        return false;
    }

    @Test
    public void d_theWinGivesCoinsExpALevelTheDropAndRunsTheWinScript() throws Exception {
        int money = game().money;
        MidiPlayer battleMusic = GameCanvas.audioPlayer;
        while (awaitTurn())
            attack();
        assertTrue(game().battleOver);
        assertTrue(boss().defeated);
        assertEquals(0, game().livingEnemies[0]);
        // 240 / 20 coins + 0..1, the drop item 45, and op 20's 400 exp: level 2 needs 333.
        String[] lines = game().menuItems;
        // The coin count follows the full-width colon; 240 / 20 = 12, plus 0 or 1.
        int coins = Integer.parseInt(lines[0].substring(lines[0].indexOf('\uff1a') + 1));
        assertTrue(coins == 12 || coins == 13);
        assertEquals(money + coins, game().money);
        assertEquals("\u5f97\u5230\uff1aitem45", lines[1]);
        assertEquals(1, GameCanvas.itemCounts[45]);
        assertEquals("\u7ecf\u9a8c\uff1a+400", lines[2]);
        assertEquals(400, game().roleExp[0]);
        // 400 exp clears the 333 needed for level 2, but no more.
        assertEquals(2, game().roleLevel[0]);
        assertEquals("\u5347\u7ea7\u81f3\uff1a2", game().altMenuItems[0]);
        // The level up refills HP.
        assertEquals(GameCanvas.maxHpValues[0], hp());
        paintFrame();
        // Back on the map, /win.s takes the chief off it and lets his men roam.
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5 && game().encountersOn, 8000);
        assertNull(GameCanvas.enemies);
        assertEquals(-1, game().findActorIdByName("npc18"));
        // choiceArray[0] holds the encounter kind: 19 now, the chief's men.
        assertEquals(19, game().choiceArray[0]);
        waitMusicChange(battleMusic); // the map music again
        paintFrame();
    }

    @Test
    public void e_aRandomEncounterStartsAndTheHeroFlees() throws Exception {
        // The win leaves the hero on the battle cell; he goes back to (2,9) before walking to and
        // fro.
        walkTo(2, 9);
        walkUntilBattle();
        assertTrue(GameCanvas.enemies.length >= 2);
        for (Sprite e : GameCanvas.enemies)
            assertEquals(19, e.kind);
        // Out of a random battle the hero gets away when a 0..99 roll is 90 or more.
        int fails = 0;
        while (GameCanvas.screenState == 15) {
            command(4);
            if (GameCanvas.screenState == 15) {
                assertEquals("\u64a4\u9000\u5931\u8d25\uff01", game().messageBox.items[0]);
                // At 10 % per try, 99 failures in a row have a chance of about 0.9^99, roughly 3
                // in 100000.
                assertTrue("fled within 100 tries", ++fails < 100);
            }
        }
        assertEquals(18, GameCanvas.screenState);
        assertNull(GameCanvas.enemies);
        // Still the two dialogues from the scripted battle.
        assertEquals(2, talks.size()); // no hook in a random battle
    }

    @Test
    public void f_aRandomWinGivesTheTablesExpAndCoins() throws Exception {
        long exp = game().roleExp[0];
        int money = game().money;
        walkUntilBattle();
        int n = GameCanvas.enemies.length;
        while (awaitTurn())
            skill(2); // about 100 at level 2: one each
        // Exp: spr.tbd column 6 (10 each) x 100..119 %; coins: 60 / 20 each, + a random number
        // below a fifth of their sum (so 0); a drop by a 19 % roll.
        long gained = game().roleExp[0] - exp;
        // With 3 men: 30 * 100 % = 30 up to 30 * 119 / 100 = 35.
        assertTrue(gained >= 10 * n && gained <= 10 * n * 119 / 100);
        // 60 / 20 = 3 coins a man.
        assertEquals(money + 3 * n, game().money);
        // Coins and exp, plus a drop line when the roll gives one.
        assertTrue(game().menuItems.length == 2 || game().menuItems.length == 3);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.enemies == null, 8000);
    }

    @Test
    public void g_aWinOverWeakMenAtLevel49PaysAndStopsAtLevel50() throws Exception {
        walkUntilBattle();
        // Men of 20 HP give a coin each, and a fifth of their sum, under 5, leaves no bonus.
        for (Sprite e : GameCanvas.enemies)
            e.health = e.maxHealth = 20;
        // Level 49 with exp for two levels more: 1000 exp come in two steps of 500, and the
        // second may not take him past 50.
        GameCanvas g = game();
        // Level 50 is set for a moment only to read the exp it needs for 51.
        g.roleLevel[0] = 50;
        long toLevel51 = g.expToNextLevel(0);
        g.roleLevel[0] = 49;
        // Exp enough to clear 49 and then 50 as well, so only the cap at 50 can stop the second
        // level.
        g.roleExp[0] = g.levelStartExp[0] + g.expToNextLevel(0) + toLevel51;
        g.forcedReward = 1000;
        int money = g.money, n = GameCanvas.enemies.length;
        while (awaitTurn())
            attack();
        // One coin for each man.
        assertEquals(money + n, g.money);
        assertEquals(50, g.roleLevel[0]);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.enemies == null, 8000);
    }
}
