import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one music track at a time through the MMAPI. A failure of the media system (no device, no
 * resource) only leaves the game without music.
 */
public final class Renderer {
    public javax.microedition.media.Player player;

    /** Creates the player for the MIDI resource /name.mid; loops is 1 for once, -1 for endlessly. */
    public final void open(String name, int loops) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
        } catch (Exception e) {
            player = null;
        }
    }

    /** Readies the player and starts it. */
    public final void load() {
        try {
            player.prefetch();
            player.start();
        } catch (Exception e) {
        }
    }

    /** Sets the volume, 0..100. */
    public final void setVolume(int level) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }

    public final void play() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the music for good: the player is closed, so the canvas's musicState reports no
     * music and the next sound-on starts a track again.
     */
    public final void close() {
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }

    /** Pauses the music; play() resumes it. */
    public final void pause() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
