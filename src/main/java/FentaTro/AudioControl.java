package FentaTro;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/*
 * Music and the shared switches of the game's frame loop, plus the fixed-point sine and cosine
 * the game draws with: angles have 2048 units a turn, results are 16.16 (65536 = 1).
 */
final class AudioControl
{
    /** The running MIDlet. */
    static MIDlet midlet;
    /** One frame that clears the screen and redraws the current state. */
    static boolean repaintAll;
    static boolean soundEnabled;
    /** A music request that paint still has to start. */
    static boolean musicPending;
    static boolean playing;
    private static Player player;

    static void reset()
    {
        stop();
        repaintAll = false;
        musicPending = false;
    }

    /** Starts a track from its resource; true once the request is done with. */
    static boolean play(int track, boolean loop)
    {
        stop();
        byte[] data = com.ulysseo.mad.Resources.load(track);
        if(data == null)
            return true;
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            if(loop)
                player.setLoopCount(-1);
            player.start();
            playing = true;
        }
        catch(Throwable t)
        {
            // No audio on this phone: the track is skipped.
            unload();
        }
        return true;
    }

    /** Frees the player to make room in memory. */
    static void unload()
    {
        if(player != null)
            player.close();
        player = null;
        playing = false;
    }

    static void stop()
    {
        try
        {
            if(player != null)
                player.stop();
        }
        catch(Throwable t) { }
        unload();
    }

    static int sin(int angle)
    {
        return (int)(Math.sin(angle * Math.PI / 1024) * 65536);
    }

    static int cos(int angle)
    {
        return sin(angle + 512);
    }

    static int abs(int value)
    {
        return Math.abs(value);
    }
}
