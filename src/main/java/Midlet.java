/*
 * Starts the application. The constructor stores the running MIDlet, a new GameCanvas and the
 * Display in static fields so other code can reach them, and startApp shows that canvas. quit
 * releases the shared audio player before it ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {

    public static Midlet midletInstance;
    public static GameCanvas gameCanvas;
    public static Display display;

    public Midlet() {
        midletInstance = this;
        gameCanvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        if (GameCanvas.audioPlayer != null) {
            GameCanvas.audioPlayer.release();
            GameCanvas.audioPlayer = null;
        }
        midletInstance.destroyApp(true);
        midletInstance.notifyDestroyed();
        // This is cleared only after notifyDestroyed, so quit can run once per instance.
        midletInstance = null;
    }
}
