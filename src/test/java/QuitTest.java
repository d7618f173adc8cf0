import org.junit.Test;

/** The title's quit entry ends the MIDlet. */
public class QuitTest extends GameHarness {

    @Test
    public void quitEntryEndsTheMidlet() {
        waitFor(() -> GameCanvas.screenState == 110, 20000);
        press(-5);
        waitFor(() -> Midlet.gameCanvas.fadeCounter > Midlet.gameCanvas.fadeLimit, 3000);
        TitleTest.chooseTitleEntry(4);
        waitFor(() -> Midlet.midletInstance == null, 5000);
    }
}
