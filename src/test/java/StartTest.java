import static org.junit.Assert.*;

import org.junit.Test;

/**
 * From the start of the MIDlet to the main menu: the music prompt, the splash and the logo.
 */
public class StartTest {

    @Test
    public void musicPromptSplashAndLogoLeadToTheMenu() {
        GameDriver.start();
        // Waits at least 10 idle ticks on the prompt before pressing.
        GameDriver.waitFor("the music prompt", () -> GameDriver.screen() == 1 && GameDriver.getInt("idleTicks") >= 10);
        // The left soft key turns music on at volume 60. The right key, as SoundTest uses it,
        // leaves volume at 0.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, GameDriver.screen());
        assertTrue((Boolean) GameDriver.get("musicOn"));
        assertEquals(60, GameDriver.getInt("volume"));
        assertTrue(GameDriver.canvas.sound.isPlaying());

        // the splash plays to its last frame, then the logo comes with the menu music
        GameDriver.waitFor("the logo", 30000, () -> GameDriver.screen() == 19);
        // The splash has played to its last frame before the logo screen came up.
        assertEquals(GameDriver.sprite(17).getFrameCount(0) - 1, GameDriver.sprite(17).getFrame(0));
        GameDriver.waitFor("the menu music", () -> GameDriver.canvas.sound.isPlaying());

        // fire skips the logo's slide, fire again goes on
        GameDriver.press(GameDriver.FIRE);
        // Fire jumps the logo's slide to its end by setting logoTimer to 24; only the second fire
        // leaves the logo.
        assertEquals(24, GameDriver.getInt("logoTimer"));
        assertEquals(19, GameDriver.screen());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.screen());
    }

}
