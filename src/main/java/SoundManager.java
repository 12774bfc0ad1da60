import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound resources /sound{id}.wav through MMAPI. A missing device or sound is skipped
 * quietly, so the game plays on without sound.
 */
public final class SoundManager {
    private final Player[] players = new Player[8];

    /** Plays sound id, loops times (-1 repeats until stopped). */
    public final void play(int id, int loops) {
        if (!Game.soundOn) {
            return;
        }
        try {
            if (players[id] == null) {
                InputStream in = getClass().getResourceAsStream("/sound" + id + ".wav");
                players[id] = Manager.createPlayer(in, "audio/x-wav");
                players[id].realize();
            }
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception e) {
            players[id] = null;
        }
    }

    /** Plays sound id once. */
    public final void play(int id) {
        play(id, 1);
    }

    public final void stop(int id) {
        try {
            if (players[id] != null) {
                players[id].stop();
            }
        } catch (Exception e) {
        }
    }

    public final void resumeMusic() {
        play(Game.menuTrack, -1);
    }

    public final void stopMusic() {
        stop(Game.menuTrack);
    }

    public final void playMusic(int id) {
        play(id, -1);
    }
}
