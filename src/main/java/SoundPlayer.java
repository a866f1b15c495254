import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's music through MMAPI, one sound at a time. Each id is the MIDI resource /ID.mid:
 * 0-9 the songs, 10-19 their previews, 20 the menu music and 30 the start sound.
 */
final class SoundPlayer {

    private Player player;
    private int volume = 100;

    // The second argument is always 0 in GameCanvas and plays no part.
    void play(int id, int unused, boolean loop) {
        // Closing the previous player first keeps to one sound at a time.
        this.stop();

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
            this.player.realize();

            if (loop) {
                // A loop count of -1 repeats without end.
                this.player.setLoopCount(-1);
            }

            // Gives each new player the level last set.
            this.setVolume(this.volume);
            this.player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void stop() {
        if (this.player != null) {
            try {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The player is closed and dropped even when stopping it threw.
            this.player.close();
            this.player = null;
        }
    }

    void setVolume(int volume) {
        // The level is stored even with no player, so the next play uses it.
        this.volume = volume;

        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");

            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

}
