import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Base for tests that run the real Midlet headless in MicroEmulator, in this JVM, and drive it by
 * key codes. Surefire runs each test class in a fresh JVM (reuseForks=false), so each class starts
 * the MIDlet once, with an empty record store (Headless keeps RMS in memory).
 */
public abstract class GameHarness {
    /** First exception that escaped any thread (game loop, event thread). */
    static volatile Throwable crash;

    @BeforeClass
    public static void start() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Only the first exception is kept; later ones would hide the cause.
            if (crash == null) crash = e;
        });
        // Creates Midlet and runs startApp on this thread; setCurrent is shown later by the event thread.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "Midlet"});
        // The canvas exists before it is shown, so both are awaited.
        waitFor(() -> Midlet.gameCanvas != null && Midlet.gameCanvas.isShown(), 10000);
    }

    /**
     * Presses a key through the device's display as the keypad would, holds it until the game loop
     * has taken it (GameCanvas.keyPending cleared), then releases it; returns once the release was handled.
     */
    public static void press(int key) {
        keyDown(key);
        keyUp(key);
    }

    /** Presses a key and leaves it held once the game loop has taken it. */
    public static void keyDown(int key) {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        // callSerially runs after the events queued before it, so this returns once the press has
        // been delivered.
        onEventThread(midlet, display.getDisplay(), () -> {});
        // The game loop clears keyPending when it takes the key; a key it never takes fails here
        // after 5 s.
        waitFor(() -> !GameCanvas.keyPending, 5000);
    }

    /** Releases a held key. */
    public static void keyUp(int key) {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyReleased(key);
        // Returns once the release has been handled; unlike keyDown, it does not wait on the game
        // loop.
        onEventThread(midlet, display.getDisplay(), () -> {});
    }

    /** Holds a key until the condition holds, then releases it. */
    public static void hold(int key, BooleanSupplier until) {
        keyDown(key);
        try {
            waitFor(until, 5000);
        } finally {
            keyUp(key);
        }
    }

    /** Map cell (row * mapWidth + col) under the hero's feet, as moveHero reckons it. */
    public static int heroCell() {
        Sprite p = GameCanvas.player;
        // The hero's cell is the one under the centre of his hit box, not under his sprite origin.
        return Midlet.gameCanvas.cellIndexAt(p.positionX + p.hitOffsetX + p.hitWidth / 2,
                p.positionY + p.hitOffsetY + p.hitHeight / 2);
    }

    /** Walks the hero with the direction keys to the cell (col, row): first across, then down or up. */
    public static void walkTo(int col, int row) {
        int w = Midlet.gameCanvas.mapWidth;
        if (heroCell() % w != col)
            hold(heroCell() % w < col ? -4 : -3, () -> heroCell() % w == col);
        if (heroCell() / w != row)
            hold(heroCell() / w < row ? -2 : -1, () -> heroCell() / w == row);
    }

    /** From the start: title, new game, story, and the first map with the script finished. */
    public static void newGame() {
        toTitleMenu();
        press(-5);
        // State 17 is the story, which -7 skips.
        waitFor(() -> GameCanvas.screenState == 17, 3000);
        press(-7);
        waitFor(() -> GameCanvas.screenState == 18 && Midlet.gameCanvas.gameMode == 5, 10000);
    }

    /** The running game's canvas. */
    static GameCanvas game() {
        return Midlet.gameCanvas;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the title, skips its intro with fire and waits until the scroll menu takes keys. */
    public static void toTitleMenu() {
        waitFor(() -> GameCanvas.screenState == 110, 20000);
        press(-5);
        // The menu takes keys once the fade has passed its limit and the game is no longer busy.
        waitFor(() -> Midlet.gameCanvas.fadeCounter > Midlet.gameCanvas.fadeLimit && !GameCanvas.busyFlag, 5000);
    }

    /** Paints one frame of the game canvas into a 240x320 image on the event thread; fails on any exception. */
    public static Image paintFrame() {
        Image img = Image.createImage(240, 320);
        onEventThread(() -> Midlet.gameCanvas.paint(img.getGraphics()));
        return img;
    }

    /** Runs the task on the running MIDlet's event thread. */
    static void onEventThread(Runnable task) {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        onEventThread(midlet, Display.getDisplay(midlet), task);
    }

    /** Polls until the condition holds; fails after ms milliseconds or when the game has crashed. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            checkCrash();
            // The crash check comes before the timeout, so a crash is reported as a crash rather
            // than as a timeout.
            if (System.currentTimeMillis() > end) fail("condition not met in " + ms + " ms");
            try {
                // Polls every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after success, since a thread may have died while the condition came
        // true.
        checkCrash();
    }

    /** Runs the task on the MIDlet's event thread, after the events queued before it. */
    static void onEventThread(MIDlet midlet, Display display, Runnable task) {
        // A one-slot array so the callback can hand its exception back to the waiting thread.
        Throwable[] error = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                error[0] = e;
            }
            // Counted down even after an exception, so the waiting thread is never left until the
            // timeout.
            done.countDown();
        });
        // A MIDlet that quits has its event queue cancelled: the task never runs then.
        waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        // Rethrows on the test thread, since exceptions on the event thread never reach JUnit.
        if (error[0] != null) throw new AssertionError("exception on the event thread", error[0]);
        checkCrash();
    }

    static void checkCrash() {
        if (crash != null) throw new AssertionError("the game crashed", crash);
    }
}
