import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays a MIDI resource through MMAPI; loops = -1 repeats forever. Errors are swallowed, as the
 * callers catch nothing.
 */
public class MidiPlayer
{
    private Player player;

    public MidiPlayer(String resPath, int loops)
    {
        try
        {
            // If any step fails, player keeps what was assigned before the failure, or null if
            // createPlayer itself failed.
            player = Manager.createPlayer(getClass().getResourceAsStream(resPath), "audio/midi");
            player.realize();
            player.prefetch();
            // MMAPI refuses setLoopCount on a started player, so the count is set here, before the
            // first play.
            player.setLoopCount(loops);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void play()
    {
        try
        {
            player.start();
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    /** Stops for good: the caller drops the player right after. */
    public void stop()
    {
        release();
    }

    public void rewind()
    {
        try
        {
            // Moves back to the start without stopping; a started player carries on from there.
            player.setMediaTime(0);
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

    public void release()
    {
        // A closed MMAPI player accepts no further calls; this object is spent after it.
        player.close();
    }
}
