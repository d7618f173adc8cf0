import org.junit.Test;

/** The title's quit entry ends the MIDlet. */
public class QuitTest extends GameHarness {

    @Test
    public void quitEntryEndsTheMidlet() {
        toTitleMenu();
        // Entry 4 quits; the test passes once the MIDlet instance is cleared.
        TitleTest.chooseTitleEntry(4);
        waitFor(() -> Midlet.midletInstance == null, 5000);
    }
}
