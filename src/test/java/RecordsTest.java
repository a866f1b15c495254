/*
 * Edits song and mode records in memory, leaves through the exit screen with the file record
 * store, and starts the MIDlet again on the same temporary home to check the edits were written
 * and read back. quitToExitScreen turns the wheel one step at a time until carouselTarget is 5.
 * After each step it waits for input to lock and sprite 2 to return to frame 0, so the next press
 * is not lost while the wheel turns.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting from the exit screen saves the records in MicroEmulator's file record store, and the
 * next start reads them back.
 */
public class RecordsTest {

    private static void quitToExitScreen() {
        while (GameDriver.getInt("carouselTarget") != 5) {
            GameDriver.press(GameDriver.arrow(Canvas.RIGHT));
            GameDriver.waitFor("the wheel to stop", () -> (Boolean) GameDriver.get("inputLocked")
                && GameDriver.sprite(2).getFrame(0) == 0);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(14, GameDriver.screen());
    }

    @Test
    public void recordsSavedOnExitComeBackOnTheNextStart() throws Exception {
        // A fresh temporary user.home keeps the record store apart from the real home and from
        // other runs, and the later check for .microemulator relies on it.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver.start("--rms", "file");
        GameDriver.toMenu();
        SongRecord[] songs = (SongRecord[]) GameDriver.get("songRecords");
        ModeRecord[] modes = (ModeRecord[]) GameDriver.get("modeRecords");
        songs[2].best = 4321;
        songs[1].locked = false;
        modes[0].best = 1234;
        quitToExitScreen();

        // the left soft key hands the homepage to the host, the right one saves and ends the MIDlet
        GameDriver.messages.clear();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the host's message", () -> GameDriver.messages.toString().contains("http://homepage.example"));
        assertEquals(14, GameDriver.screen());
        _AMidlet first = (_AMidlet) MIDletBridge.getCurrentMIDlet();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != first);
        assertTrue(new File(System.getProperty("user.home"), ".microemulator").exists());

        // a new start, as a new JVM would have it
        GameCanvas.running = true;
        java.lang.reflect.Field stopped = GameCanvas.class.getDeclaredField("stopped");
        stopped.setAccessible(true);
        stopped.set(null, false);
        GameDriver.start("--rms", "file");
        assertNotSame(first.canvas, GameDriver.canvas);
        GameDriver.toMenu();
        songs = (SongRecord[]) GameDriver.get("songRecords");
        modes = (ModeRecord[]) GameDriver.get("modeRecords");
        assertEquals(4321, songs[2].best);
        assertFalse(songs[1].locked);
        assertTrue(songs[2].locked);
        assertEquals(1234, modes[0].best);
        assertTrue(modes[1].locked);
    }

}
