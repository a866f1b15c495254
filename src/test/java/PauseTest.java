/*
 * Drives the running game through hide and show at the main menu, the mode select screen and
 * during play, checking which screen each return lands on and that the menu music starts again
 * after leaving it. hideAndShow waits for the loop to notice the hide, stops it, then shows the
 * canvas and waits for frameCounter to move, so each check runs on the loop that startApp
 * restarted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Hiding the game pauses it; showing it again restarts the loop through startApp.
 */
public class PauseTest {

    /**
     * The first wait also ends on screen 22, so it returns during play even while the sound still
     * reports playing. The frame is read after showNotify, and the loop must pass it by more than
     * two frames.
     */
    private static void hideAndShow() {
        GameDriver.canvas.hideNotify();
        GameDriver.waitFor("the loop to stop", () -> !GameDriver.canvas.sound.isPlaying() || GameDriver.screen() == 22);
        GameDriver.stopLoop();
        GameDriver.canvas.showNotify();
        int frame = (Integer) GameDriver.get("frameCounter");
        GameDriver.waitFor("the loop again", () -> (Integer) GameDriver.get("frameCounter") > frame + 2);
    }

    @Test
    public void hidingShowsThePauseScreenOrDuringPlayThePauseMenu() {
        GameDriver.start();
        GameDriver.toMenu();

        hideAndShow();
        assertEquals(21, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, GameDriver.screen());
        GameDriver.waitFor("the menu music", () -> GameDriver.canvas.sound.isPlaying());

        // the mode select screen plays the menu music too
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("mode select", () -> GameDriver.screen() == 3);
        hideAndShow();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(3, GameDriver.screen());
        GameDriver.waitFor("the menu music", () -> GameDriver.canvas.sound.isPlaying());

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the song list", () -> GameDriver.screen() == 5);
        GameDriver.toPlay(0);
        hideAndShow();
        assertEquals(22, GameDriver.screen());
        assertTrue((Boolean) GameDriver.get("inSubMenu"));

        // the pause menu's last item leaves for the main menu
        GameDriver.press(GameDriver.arrow(Canvas.UP));
        // One UP press from the pause menu lands on index 3, its last item.
        assertEquals(3, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(2, GameDriver.screen());
        // Leaving the round empties lane 0, so no notes of the abandoned play are left.
        assertTrue(((NoteLane[]) GameDriver.get("lanes"))[0].isEmpty());
    }

}
