/*
 * Plays the opening of a new game through simulated keys: the story screen, the first map, walking
 * and collisions, the camera, an NPC's dialogue, scripted cell events and pausing. Each test
 * carries on from where the previous one left the hero, so the name order fixed by the annotation
 * matters. col and row turn the hero's cell index into map coordinates. holdFor keeps a key down
 * for a set time so the game loop sees it held.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: the story, /start.s, the first map, walking, talking, script events and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameHarness {


    /**
     * Cells are numbered row by row: with a map width of 20, cell 83 is column 3 (83 % 20) and row
     * 4 (83 / 20).
     */
    static int col() {
        return heroCell() % game().mapWidth;
    }

    static int row() {
        return heroCell() / game().mapWidth;
    }

    @Test
    public void a_newGameShowsStoryThenLandsOnTheMap() {
        toTitleMenu();
        // Fire on the title's first entry starts the story screen (17); the right soft key skips
        // it, and the map may take up to 10 s to appear.
        press(-5);
        waitFor(() -> GameCanvas.screenState == 17, 3000);
        paintFrame();
        press(-7);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 10000);
        // The player object must be the first entry of actors, and the hero starts at (3,4).
        assertSame(GameCanvas.player, GameCanvas.actors.get(0));
        assertEquals(3, col());
        assertEquals(4, row());
        paintFrame();
    }

    @Test
    public void b_walkingMovesTheHeroAndASolidCellStopsHim() {
        int x = GameCanvas.player.positionX;
        // Right is held until the hero reaches column 4, and positionX must have grown by then.
        hold(-4, () -> col() == 4);
        assertTrue(GameCanvas.player.positionX > x);
        // (5,4) is solid: holding right on leaves him in column 4.
        holdFor(-4, 800);
        assertEquals(4, col());
        // Down to row 6 and right along it: the camera follows him.
        walkTo(4, 6);
        walkTo(13, 6);
        assertTrue(GameCanvas.cameraX < 0);
        walkTo(3, 6);
        assertEquals(0, GameCanvas.cameraX);
    }

    @Test
    public void c_facingTheNpcAndFireOpensHisDialogue() {
        walkTo(3, 3);
        // The hero ends facing up towards the NPC; fire then opens dialogue screen 8 on line npc3.
        holdFor(-1, 400); // up against him
        press(-5);
        waitFor(() -> GameCanvas.screenState == 8, 3000);
        assertEquals("npc3", game().currentLine);
        paintFrame();
        // Keys page through the lines and close the dialogue.
        for (int i = 0; i < 10 && GameCanvas.screenState == 8; i++) {
            press(-5);
            sleep(200);
        }
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 3000);
        // A text that starts with a line break wraps too.
        String[] lines = GameCanvas.wrapText("\n" + new String(new char[60]).replace('\0', 'x'), 100);
        assertEquals("", lines[0]);
        assertTrue(lines.length > 2);
    }

    @Test
    public void d_aCellEventRunsItsScriptOnce() {
        // Stepping down from (2,6) enters the event cell; its script pays 50 coins, and the second
        // visit checks that it pays nothing.
        walkTo(2, 6);
        int money = game().money;
        hold(-2, () -> GameCanvas.gameMode != 5);
        waitFor(() -> game().money == money + 50, 3000);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 5000);
        // The script cleared its cell: walking off and on again gives nothing.
        walkTo(2, 6);
        walkTo(2, 7);
        holdFor(-2, 300);
        assertEquals(money + 50, game().money);
    }

    @Test
    public void e_theScriptedWalkMovesTheHeroAndGivesTheKeysBack() {
        // The event below (4,6) walks the hero by script to row 8. The wait ends when that walk is
        // over and mode 5 is back, and walking on to row 9 shows the keys work again.
        walkTo(2, 6);
        walkTo(4, 6);
        hold(-2, () -> GameCanvas.gameMode != 5);
        waitFor(() -> row() == 8 && GameCanvas.gameMode == 5 && !game().scriptWalking, 5000);
        walkTo(4, 9);
        assertEquals(9, row());
    }

    @Test
    public void f_theCameraPanEndsBackOnTheMap() {
        walkTo(4, 6);
        walkTo(6, 6);
        // The event below (6,6) pans the camera on screen 11; the test then waits for the map to
        // return.
        hold(-2, () -> GameCanvas.screenState == 11);
        paintFrame();
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 5000);
    }

    @Test
    public void g_theChoiceMenuTakesEitherAnswer() {
        walkTo(6, 6);
        walkTo(8, 6);
        int money = game().money;
        // Below (8,6) the choice menu (106) opens; the two answers pay 10 and 20, so the running
        // total tells them apart.
        hold(-2, () -> GameCanvas.screenState == 106);
        paintFrame();
        press(-5); // first answer, the one op 27 names: right = 1, the script pays 10
        waitFor(() -> game().money == money + 10, 3000);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 5000);
        walkTo(8, 6);
        hold(-2, () -> GameCanvas.screenState == 106);
        press(-2);
        press(-5); // second answer: right = 0, the script pays 20
        waitFor(() -> game().money == money + 30, 3000);
        waitFor(() -> GameCanvas.screenState == 18 && GameCanvas.gameMode == 5, 5000);
    }

    @Test
    public void h_theTimedQuestCountsDownAndRunsNotime() {
        walkTo(8, 6);
        walkTo(10, 6);
        int money = game().money;
        // Below (10,6) a timed quest starts. hasPendingUse holds while it counts, and the last
        // wait expects it cleared with 5 coins paid.
        hold(-2, () -> game().hasPendingUse);
        waitFor(() -> game().elapsedTicks > 5, 3000);
        paintFrame();
        waitFor(() -> !game().hasPendingUse && game().money == money + 5, 5000);
    }

    @Test
    public void i_hidingTheCanvasPausesAndTheLeftSoftKeyResumes() {
        waitFor(() -> GameCanvas.screenState == 18, 3000);
        // hideNotify is called on the event thread; the game must pause on screen 105, and the
        // left soft key brings the map back.
        onEventThread(() -> game().hideNotify());
        assertEquals(105, GameCanvas.screenState);
        paintFrame();
        press(-6);
        waitFor(() -> GameCanvas.screenState == 18, 3000);
    }

    /**
     * Keeps the key down for ms milliseconds so the game loop sees it held rather than as a single
     * press.
     */
    static void holdFor(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
    }

}
