import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, splash and the title menu's help and about entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {


    /** Moves the title scroll to entry i (wrapping), as the right key does, and confirms it. */
    static void chooseTitleEntry(int i) {
        // The right key moves one entry and the scroll runs while busyFlag is set; the entries
        // wrap, but i must exist or the loop never ends.
        while (game().currentSelection != i) {
            press(-4);
            waitFor(() -> !GameCanvas.busyFlag, 5000);
        }
        press(-5);
    }

    @Test
    public void a_startsThroughSplashToTitleAndPaints() {
        waitFor(() -> GameCanvas.screenState == 100, 10000);
        paintFrame();
        // Hidden during the splash, before any music has played: paused, and the left soft key
        // goes on.
        onEventThread(() -> {
            // Checked on the event thread before hideNotify, while no music has played yet.
            assertNull(GameCanvas.audioPlayer);
            game().hideNotify();
        });
        assertEquals(105, GameCanvas.screenState);
        press(-6);
        waitFor(() -> GameCanvas.screenState == 110, 10000);
        Image frame = paintFrame();
        // The canvas is 240 by 320.
        assertEquals(240, frame.getWidth());
        assertEquals(320, frame.getHeight());
        // Fire skips the intro fade to the scroll menu.
        press(-5);
        // The fade is over once fadeCounter passes fadeLimit.
        waitFor(() -> game().fadeCounter > game().fadeLimit, 3000);
        paintFrame();
    }

    @Test
    public void b_helpAndAboutShowTheirTextAndRightSoftKeyReturns() {
        String[] first = null;
        for (int entry = 2; entry <= 3; entry++) {
            chooseTitleEntry(entry);
            waitFor(() -> GameCanvas.screenState == 36, 3000);
            assertTrue(game().textLines.length > 0);
            // first is null on the first pass; about must show a text other than help's.
            assertFalse(java.util.Arrays.equals(first, game().textLines));
            first = game().textLines;
            paintFrame();
            press(-7);
            waitFor(() -> GameCanvas.screenState == 110, 3000);
        }
    }
}
