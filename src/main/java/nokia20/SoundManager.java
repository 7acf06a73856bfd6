package nokia20;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects, one at a time. The game plays tracks by number; setMapping gives each
 * track its sound file number (-1: none), and file number n is the resource "/sound/(first + n)"
 * with the ending .mid, .wav or .mp3, first being the number given to create. A track without a
 * file is skipped quietly, and the media API is used only for files that exist.
 */
public class SoundManager {

    /** Endings tried for a sound file, each with its media type. */
    private static final String[] ENDINGS = {".mid", ".wav", ".mp3"};
    private static final String[] TYPES = {"audio/midi", "audio/x-wav", "audio/mpeg"};

    private final int firstFile;
    private int[] mapping = new int[0];
    /** Per track, the resource found by init and its type; null when there is none. */
    private String[] paths = new String[0];
    private String[] types = new String[0];
    private boolean enabled = true;
    private Player player;

    private SoundManager(int firstFile) {
        this.firstFile = firstFile;
    }

    /** A sound manager whose track files are numbered from firstFile. */
    public static SoundManager create(int firstFile) {
        return new SoundManager(firstFile);
    }

    /** Gives the first count tracks their file numbers; -1 leaves a track silent. */
    public void setMapping(int[] map, int count) {
        if (count > map.length)
            count = map.length;
        mapping = new int[count];
        System.arraycopy(map, 0, mapping, 0, count);
    }

    /** Looks up which tracks have a sound file; call after setMapping. */
    public void init() {
        paths = new String[mapping.length];
        types = new String[mapping.length];
        for (int track = 0; track < mapping.length; track++) {
            if (mapping[track] < 0)
                continue;
            String name = "/sound/" + (firstFile + mapping[track]);
            for (int i = 0; i < ENDINGS.length && paths[track] == null; i++) {
                InputStream in = getClass().getResourceAsStream(name + ENDINGS[i]);
                if (in != null) {
                    paths[track] = name + ENDINGS[i];
                    types[track] = TYPES[i];
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /** Turns sound on or off; off stops what is playing. */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on)
            stop();
    }

    /**
     * Plays a track times times, or over and over when times is 0 or less, in place of what was
     * playing. Nothing changes while sound is off or when the track has no file.
     */
    public void play(int track, int times) {
        if (!enabled || track < 0 || track >= paths.length || paths[track] == null)
            return;
        stop();
        InputStream in = getClass().getResourceAsStream(paths[track]);
        if (in == null)
            return;
        Player p = null;
        try {
            p = Manager.createPlayer(in, types[track]);
            if (p != null) {
                p.setLoopCount(times <= 0 ? -1 : times);
                p.start();
                player = p;
                return;
            }
        } catch (Throwable e) {
            // A sound the phone cannot play is left out.
            if (p != null) {
                try {
                    p.close();
                } catch (Throwable t) {
                }
            }
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /** Stops what is playing. */
    public void stop() {
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable e) {
            }
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }
}
