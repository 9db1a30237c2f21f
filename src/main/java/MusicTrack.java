/*
 * Loads one audio resource, named "/a" plus an index, fully into memory and wraps it in a MIDP
 * Player whose content type is chosen by the index range. prepare realizes and prefetches the
 * player and applies GameCanvas.musicVolume. playLooped and playOnce set a loop count and start
 * playback, and stop halts it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicTrack {
    private Player player;
    private byte[] data;

    public MusicTrack(int index) throws Exception {
        // The resource name is "/a" followed by the decimal index; index 7 opens "/a7".
        InputStream is = "".getClass().getResourceAsStream(
                new StringBuffer().append("/a").append(index).toString());

        // A single read may give less than the whole resource, so it is read to its end.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = is.read(chunk)) != -1;) {
            out.write(chunk, 0, n);
        }
        this.data = out.toByteArray();
        is.close();
        // Indices below 100 are MIDI, 100 to 199 WAV, and 200 or more AMR; the Player reads from
        // the in-memory copy held in data.
        this.player = Manager.createPlayer(new ByteArrayInputStream(this.data),
                (index < 100) ? "audio/midi"
                        : (index < 200) ? "audio/x-wav" : "audio/amr");

    }

    public final boolean prepare() throws Exception {
        if (this.player == null)
            return false;
        this.player.realize();
        this.player.prefetch();
        VolumeControl vc;
        if ((vc = (VolumeControl) this.player
                .getControl("VolumeControl")) != null) {
            // The volume is applied only here, so a change made during playback takes effect at
            // the next prepare.
            vc.setLevel(GameCanvas.musicVolume);
        }

        return true;

    }

    public final void stop() throws Exception {
        if (this.player == null) {
            return;
        }
        this.player.stop();

    }

    public final boolean playLooped() throws Exception {
        // A loop count of 10000 repeats the track many times instead of looping without end.
        this.player.setLoopCount(10000);
        this.player.start();

        return true;

    }

    public final boolean playOnce() throws Exception {
        this.player.setLoopCount(1);
        this.player.start();

        return true;

    }
}
