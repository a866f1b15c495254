/*
 * Drives the game through MicroEmulator's headless mode for the tests. start launches _AMidlet and
 * keeps its GameCanvas, press feeds it a key down and up, and get, set and update reach the
 * canvas's private fields and its update method by reflection. waitFor polls a condition until it
 * holds, which is how each step waits for the game's own thread to reach a screen. The helpers
 * chain in the order the screens come: start, toMenu, toSongList, then toPlay, and openSong1 from
 * the results.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts _AMidlet in MicroEmulator's headless mode, sends it keys and reads GameCanvas's state.
 */
final class GameDriver {

    /**
     * Raw key codes handed to keyPressed as they are; arrows instead go through arrow, which asks
     * the canvas for its code.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = 53;

    static GameCanvas canvas;
    // What MicroEmulator was asked to show, platformRequest's URLs among them.
    static final Vector<String> messages = new Vector<String>();

    static {
        // Registered once, when the class loads; the list is shared by every test and keeps
        // growing, so a test that looks for a message clears it first.
        Message.addListener((level, title, text, error) -> messages.add(text));
    }

    /**
     * Builds the emulator's arguments: four fixed ones, then any extra ones, then the MIDlet class
     * last; with no extra the array has five entries. The canvas is read only once the running
     * MIDlet is an _AMidlet whose startApp has set it.
     */
    static void start(String... extra) {
        String[] args = new String[extra.length + 5];
        args[0] = "--usesystemclassloader";
        args[1] = "--resizableDevice";
        args[2] = "240";
        args[3] = "320";
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = "_AMidlet";
        Headless.main(args);
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof _AMidlet
            && ((_AMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        canvas = ((_AMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
    }

    interface Condition {
        /**
         * May throw, so a condition can read fields by reflection; waitFor turns any such
         * exception into an AssertionError.
         */
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, 20000, condition);
    }

    /**
     * Polls every 5 ms. An AssertionError from the condition passes through unchanged and anything
     * else is wrapped; a timeout names the screen shown at that moment.
     */
    static void waitFor(String what, long millis, Condition condition) {
        long deadline = System.currentTimeMillis() + millis;

        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
                }

                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the game loop, so that a test can run update itself, one tick a call. */
    static void stopLoop() {
        // Clearing the flag alone is not enough: the wait holds until no thread's stack still has
        // a gameLoop frame, so later calls to update do not run alongside the loop.
        GameCanvas.running = false;
        waitFor("the game loop to end", () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getMethodName().equals("gameLoop")) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /**
     * Calls GameCanvas's own update with the given screen number; after stopLoop each call is one
     * tick.
     */
    static void update(int screen) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod("update", int.class);
            m.setAccessible(true);
            m.invoke(canvas, screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int arrow(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Sends a key down and its release at once, on the test's thread rather than the game's.
     */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static void pressOn(int screen, int keyCode) {
        waitFor("screen " + screen, () -> screen() == screen);
        press(keyCode);
    }

    static int screen() {
        return (Integer) get("screen");
    }

    /**
     * Reads a declared field of GameCanvas, private ones included; getInt unboxes the result, so
     * it fits only int fields.
     */
    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static Sprite sprite(int id) {
        return ((Sprite[]) get("sprites"))[id];
    }

    /** From the music prompt (left soft: music on) to the main menu. */
    static void toMenu() {
        toMenu(SOFT_LEFT);
    }

    /**
     * The logo is waited for up to 30 s rather than the usual 20 s. FIRE is pressed once the logo
     * timer reaches 2, then again only when it reaches 24; the menu is screen 2.
     */
    static void toMenu(int promptKey) {
        waitFor("the music prompt", () -> screen() == 1 && getInt("idleTicks") >= 10);
        press(promptKey);
        // the logo loads the records on its first tick
        waitFor("the logo", 30000, () -> screen() == 19 && getInt("logoTimer") >= 2);
        press(FIRE);
        waitFor("the logo's end", () -> getInt("logoTimer") == 24);
        press(FIRE);
        waitFor("the main menu", () -> screen() == 2);
    }

    /** From the song list to play, through the tutorial when the mode has no best score yet. */
    static void toPlay(int mode) {
        // Screens depend on the mode: for mode 1, 16 is the tutorial and 8 is play. FIRE is
        // pressed until the tutorial is gone, and play counts as started only once music plays.
        press(FIRE);
        waitFor("the tutorial or play", () -> screen() == 17 - mode || screen() == 7 + mode);

        while (screen() == 17 - mode) {
            press(FIRE);
        }

        waitFor("play", () -> screen() == 7 + mode && canvas.sound.isPlaying());
    }

    /** From the results back to the song list, where song 1 now opens. */
    static void openSong1(int mode) {
        // For mode 1 the list is screen 6 and the loaded song screen 10. The DOWN and the FIRE
        // each wait for transitionTimer to be 0, so neither lands mid-transition.
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor("the song list", () -> screen() == 5 + mode);
        waitFor("the list to settle", () -> getInt("transitionTimer") == 0);
        press(arrow(Canvas.DOWN));
        waitFor("song 1's preview", () -> getInt("transitionTimer") == 0);
        press(FIRE);
        waitFor("song 1 to load", () -> screen() == 9 + mode);
    }

    /** From the main menu to the song list of the given mode. */
    static void toSongList(int mode) {
        // Mode select is screen 3. For mode 1, RIGHT is pressed and the wait holds until mode
        // reads 1 and sprite 16 is back at frame 0, before FIRE opens the list.
        press(FIRE);
        waitFor("mode select", () -> screen() == 3);

        if (mode == 1) {
            press(arrow(Canvas.RIGHT));
            waitFor("mode 1", () -> (Integer) get("mode") == 1 && sprite(16).getFrame(0) == 0);
        }

        press(FIRE);
        waitFor("the song list", () -> screen() == 5 + mode);
    }

}
