/*
 * Tests the main menu's wheel and the screens its six slots open, on one emulator started and
 * brought to the menu once for the whole class. turn and open move the wheel and wait for it to
 * settle; back leaves a screen with the right soft key and waits for the menu. Before each test
 * slot 0 is opened and left again, so every test starts with slot 0 in front.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main-menu wheel and the screens it opens. Every test starts and ends on the menu.
 */
public class MenuTest {

    @BeforeClass
    public static void startToMenu() {
        GameDriver.start();
        GameDriver.toMenu();
    }

    // Turns the wheel one slot and waits for it to stop.
    private static void turn(int gameAction) {
        GameDriver.press(GameDriver.arrow(gameAction));
        // A turn counts as done once inputLocked reads true and sprite 2 is at frame 0.
        GameDriver.waitFor("the wheel to stop", () -> (Boolean) GameDriver.get("inputLocked")
            && GameDriver.sprite(2).getFrame(0) == 0);
    }

    private static void open(int target) {
        // Turns LEFT until the wanted slot is in front; from slot 0, one LEFT gives 1.
        while (GameDriver.getInt("carouselTarget") != target) {
            turn(Canvas.LEFT);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    private static void back(int screen) {
        assertEquals(screen, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the menu", () -> GameDriver.screen() == 2);
    }

    @Before
    public void frontSlotZero() {
        // Slot 0 opens screen 3, mode select; going back from it leaves slot 0 in front.
        open(0);
        back(3);
    }

    @Test
    public void theWheelTurnsOneSlotEachWay() {
        // Target and offset move opposite ways and wrap: RIGHT from 0 gives target 5 and offset 1,
        // LEFT from 0 gives target 1 and offset 5.
        turn(Canvas.RIGHT);
        assertEquals(5, GameDriver.getInt("carouselTarget"));
        assertEquals(1, GameDriver.getInt("carouselOffset"));
        turn(Canvas.LEFT);
        assertEquals(0, GameDriver.getInt("carouselTarget"));
        assertEquals(0, GameDriver.getInt("carouselOffset"));
        turn(Canvas.LEFT);
        assertEquals(1, GameDriver.getInt("carouselTarget"));
        assertEquals(5, GameDriver.getInt("carouselOffset"));
    }

    @Test
    public void optionsSetTheVolumeInStepsOfTwenty() {
        open(1);
        assertEquals(13, GameDriver.screen());
        // Three steps RIGHT reach 100 and five LEFT reach 0, which also turns the music off.
        GameDriver.press(GameDriver.arrow(Canvas.RIGHT));
        GameDriver.press(GameDriver.arrow(Canvas.RIGHT));
        GameDriver.press(GameDriver.arrow(Canvas.RIGHT));
        assertEquals(100, GameDriver.getInt("volume"));

        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.arrow(Canvas.LEFT));
        }
        assertEquals(0, GameDriver.getInt("volume"));
        assertFalse((Boolean) GameDriver.get("musicOn"));

        // the music switch turns it back on at 60
        GameDriver.press(GameDriver.arrow(Canvas.DOWN));
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("musicOn"));
        assertEquals(60, GameDriver.getInt("volume"));
        back(13);
    }

    @Test
    public void helpHasThreePagesAndAboutOne() {
        open(2);
        assertEquals(12, GameDriver.screen());
        assertEquals(0, GameDriver.getInt("blink"));
        // The help page is held in blink: three DOWNs stop at page 2, the last, and UP goes back
        // to 1.
        GameDriver.press(GameDriver.arrow(Canvas.DOWN));
        GameDriver.press(GameDriver.arrow(Canvas.DOWN));
        GameDriver.press(GameDriver.arrow(Canvas.DOWN));
        assertEquals(2, GameDriver.getInt("blink"));
        GameDriver.press(GameDriver.arrow(Canvas.UP));
        assertEquals(1, GameDriver.getInt("blink"));
        back(12);

        open(3);
        back(11);
    }

    @Test
    public void homepageGoesToTheHost() {
        GameDriver.messages.clear();
        // Slot 4 stays on the menu; its only trace is the emulator message naming the game's
        // homepage.
        open(4);
        GameDriver.waitFor("the host's message", () -> GameDriver.messages.toString().contains("http://homepage.example/"));
        assertEquals(2, GameDriver.screen());
    }

    @Test
    public void theQuitDialogCancels() {
        // Slot 5 opens no screen, only the quit dialog over the menu; SOFT_RIGHT closes it.
        open(5);
        assertTrue((Boolean) GameDriver.get("quitDialog"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse((Boolean) GameDriver.get("quitDialog"));
        assertEquals(2, GameDriver.screen());
    }

}
