import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The game's SoundPlayer on MMAPI, and a round that ends with its song.
 */
public class SoundTest {

    @Test
    public void aRoundWithMusicOffEndsWhenItsSongStops() {
        GameDriver.start();
        // The right soft key on the music prompt turns music off, which gives volume 0.
        GameDriver.toMenu(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameDriver.getInt("volume"));
        GameDriver.toSongList(0);
        GameDriver.toPlay(0);

        // the song plays on at volume 0 and the round goes on with it
        int tick = GameDriver.getInt("chartRow");
        // chartRow still moving shows the song plays on at volume 0 and drives the round.
        GameDriver.waitFor("a few rows", () -> GameDriver.getInt("chartRow") > tick + 20);
        assertEquals(7, GameDriver.screen());
        assertFalse((Boolean) GameDriver.get("roundOver"));

        // The round ends when its song stops, even with music off.
        GameDriver.canvas.sound.stop();
        GameDriver.waitFor("the results", () -> GameDriver.screen() == 15);
    }

    @Test
    public void playReplacesWhatPlaysAndANonLoopingSoundStopsAtItsEnd() {
        SoundPlayer sound = new SoundPlayer();
        sound.play(20, 0, true);
        assertTrue(sound.isPlaying());
        // A second play replaces the looping sound rather than stopping outright.
        sound.play(10, 0, false);
        assertTrue(sound.isPlaying());
        long start = System.currentTimeMillis();
        // the preview lasts 3 seconds; the menu music it replaced would have gone on
        GameDriver.waitFor("the end of the preview", 10000, () -> !sound.isPlaying());
        // 2500 leaves room under the preview's 3 seconds for when the wait began.
        assertTrue(System.currentTimeMillis() - start > 2500);
    }

    @Test
    public void aLoopingSoundGoesOnPastItsLength() {
        SoundPlayer sound = new SoundPlayer();
        sound.play(20, 0, true);
        long start = System.currentTimeMillis();
        // the menu music lasts 4 seconds
        GameDriver.waitFor("6 seconds of menu music", 10000, () -> {
            // Asserted on every poll, so the looping sound must play through each moment of the 6
            // seconds, past its 4-second length.
            assertTrue(sound.isPlaying());
            return System.currentTimeMillis() - start > 6000;
        });
        sound.stop();
        assertFalse(sound.isPlaying());
    }

}
