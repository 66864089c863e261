import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the background music, one tune of GameData.midiPaths at a time. Sound is optional: on a
 * machine that cannot play it every call fails quietly and the game goes on without music.
 */
public final class SaveData {

    /** The id given to open for the tune now playing, or -1 when none is. */
    public int current = -1;

    private Player player = null;

    /**
     * Plays tune midiPaths[tune] and remembers it as id. If that id is already playing it is left
     * running. Returns false when the tune cannot be played.
     */
    public boolean open(int tune, int id) {
        if (player != null && current == id) {
            return true;
        }
        close();
        try {
            InputStream in = getClass().getResourceAsStream(GameData.midiPaths[tune]);
            if (in == null) {
                return false;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
            current = id;
            return true;
        } catch (Throwable t) {
            close();
            return false;
        }
    }

    /** Sets how many times the tune plays; -1 loops it until it is closed. */
    public void setLoops(int loopCount) {
        if (player == null) {
            return;
        }
        try {
            // The loop count cannot change while the player runs, so it is paused around it.
            boolean playing = player.getState() == Player.STARTED;
            if (playing) {
                player.stop();
            }
            player.setLoopCount(loopCount);
            if (playing) {
                player.start();
            }
        } catch (Throwable t) {
            // Keep the tune as it is.
        }
    }

    /** Sets the volume, 0 to 5, in steps of 20 percent. */
    public void setLevel(int level) {
        if (player == null) {
            return;
        }
        try {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level < 0 ? 0 : (level > 5 ? 100 : level * 20));
            }
        } catch (Throwable t) {
            // Keep the volume as it is.
        }
    }

    /** Stops the music and frees the player. */
    public void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
                // The player is dropped either way.
            }
        }
        player = null;
        current = -1;
    }
}
