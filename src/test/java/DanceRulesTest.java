import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dance mode's confirm, combo and chart rules, and its petals, tick by tick: the game loop is
 * stopped once play starts and each test runs update itself.
 */
public class DanceRulesTest {

    @BeforeClass
    public static void startPlay() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.toSongList(1);
        GameDriver.toPlay(1);
        // With the loop stopped, state below changes only through the update and press calls made
        // here.
        GameDriver.stopLoop();
    }

    // Row 0 of song 0 with all its keys entered, the cursor at the given place.
    @Before
    public void rowEntered() {
        // beatCount 3 is past the lead-in that blocks confirms at 1.
        GameDriver.set("beatCount", 3);
        GameDriver.set("chartIndex", 0);
        GameDriver.set("matchedNotes", SongData.charts[0][0].length);
        GameDriver.set("hitGrade", 0);
        GameDriver.set("combo", 0);
        GameDriver.set("score", 0);
        GameDriver.set("cursorPos", 150);
    }

    private static void confirmAt(int cursorPos) {
        // No update runs between setting the cursor and the press.
        GameDriver.set("cursorPos", cursorPos);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void confirmIsGradedOnTheCursor() {
        int keys = SongData.charts[0][0].length;
        // {cursorPos + 7, grade, score a key}
        int[][] cases = {{179, -1, 0}, {180, 3, 30}, {183, 3, 30}, {184, 2, 50}, {187, 2, 50}, {188, 1, 80},
            {196, 1, 80}, {197, 2, 50}, {198, 2, 50}, {199, 3, 30}, {201, 3, 30}, {202, -1, 0}};

        // The windows in cursorPos + 7 are symmetric: 188-196 grades 1 at 80, 184-187 and 197-198
        // grade 2 at 50, and 180-183 and 199-201 grade 3 at 30. Below 180 or past 201 is a miss.
        for (int i = 0; i < cases.length; i++) {
            // Each case starts from a freshly entered row.
            rowEntered();
            confirmAt(cases[i][0] - 7);
            String at = "cursor " + (cases[i][0] - 7);
            assertEquals(at, cases[i][1], GameDriver.getInt("hitGrade"));
            assertEquals(at, cases[i][2] * keys, GameDriver.getInt("score"));
            // Only grade 1 adds to the combo.
            assertEquals(at, cases[i][1] == 1 ? 1 : 0, GameDriver.getInt("combo"));
        }

        // A row is confirmed once: a second confirm changes nothing.
        confirmAt(185);
        assertEquals(-1, GameDriver.getInt("hitGrade"));

        // Nothing is confirmed left of 120, nor in the lead-in.
        rowEntered();
        // The confirm at 119 is ignored, so the row stays open for the next attempt.
        confirmAt(119);
        GameDriver.set("beatCount", 1);
        confirmAt(185);
        // 0 shows that neither confirm graded the row.
        assertEquals(0, GameDriver.getInt("hitGrade"));
    }

    @Test
    public void theComboRaisesEachKey() {
        GameDriver.set("combo", 2);
        // Combo 2 gives 80 + 20 * 2 = 120 a key and raises the combo to 3.
        confirmAt(185);
        assertEquals(3, GameDriver.getInt("combo"));
        assertEquals(120 * SongData.charts[0][0].length, GameDriver.getInt("score"));
    }

    @Test
    public void aWrongKeyOrAnEarlyConfirmStartsTheRowAgain() {
        byte[] row = SongData.charts[0][0];
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        GameDriver.set("matchedNotes", 0);
        GameDriver.press(GameDriver.arrow(actions[row[0]]));
        assertEquals(1, GameDriver.getInt("matchedNotes"));
        GameDriver.press(GameDriver.arrow(actions[(row[1] + 1) % 4]));
        assertEquals(0, GameDriver.getInt("matchedNotes"));

        GameDriver.set("combo", 4);
        GameDriver.press(GameDriver.arrow(actions[row[0]]));
        // With only one key of the row entered, the confirm misses, breaks combo 4 and scores
        // nothing.
        confirmAt(185);
        assertEquals(-1, GameDriver.getInt("hitGrade"));
        assertEquals(0, GameDriver.getInt("combo"));
        assertEquals(0, GameDriver.getInt("score"));
    }

    @Test
    public void aRowLeftUnconfirmedMissesAtTheWrap() {
        GameDriver.set("combo", 3);
        GameDriver.set("cursorPos", 204);
        // Screen 8 is play for mode 1 (7 + mode), the screen toPlay waits for.
        GameDriver.update(8);
        // From 204 the cursor wraps back to 76, and the chart moves on one row.
        assertEquals(76, GameDriver.getInt("cursorPos"));
        assertEquals(1, GameDriver.getInt("chartIndex"));
        assertEquals(0, GameDriver.getInt("combo"));
        assertEquals(3, GameDriver.getInt("feedbackType"));

        // a blank row has nothing to confirm, and the chart loops after its last row
        int last = SongData.charts[0].length - 1;
        // Key 5 marks a blank row.
        assertEquals(5, SongData.charts[0][last][0]);
        GameDriver.set("chartIndex", last);
        GameDriver.set("combo", 3);
        GameDriver.set("feedbackTimer", 0);
        GameDriver.set("cursorPos", 204);
        GameDriver.update(8);
        assertEquals(0, GameDriver.getInt("chartIndex"));
        // Combo 3 survives because a blank row has no keys to miss.
        assertEquals(3, GameDriver.getInt("combo"));
    }

    @Test
    public void theLoaderRerollsKeysAndKeepsBlanks() {
        byte[][] before = new byte[SongData.charts[3].length][];
        for (int i = 0; i < before.length; i++) {
            // Copies each row to compare with after the reroll.
            before[i] = (byte[]) SongData.charts[3][i].clone();
        }

        GameDriver.set("songIndex", 3);
        // Screen 10 is 9 + mode, the loading screen openSong1 waits for. loadStep 2 makes these
        // ticks reroll chart 3.
        GameDriver.set("loadStep", 2);
        GameDriver.update(10);
        GameDriver.update(10);

        boolean changed = false;
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i].length, SongData.charts[3][i].length);

            for (int j = 0; j < before[i].length; j++) {
                int key = SongData.charts[3][i][j];
                // Blanks (5) stay blanks, and keys stay keys within 0 to 3.
                assertEquals(before[i][j] == 5, key == 5);
                assertTrue(key == 5 || key >= 0 && key <= 3);
                changed |= key != before[i][j];
            }
        }

        assertTrue(changed);
        // Puts song 0 back, since every test shares the one canvas.
        GameDriver.set("songIndex", 0);
    }

    @Test
    public void petalsComeFromAPoolOfFifty() {
        Particle[] petals = (Particle[]) GameDriver.get("particles");
        GameDriver.set("backgroundType", 1);

        // with every petal falling, no new one starts
        for (int i = 0; i < petals.length; i++) {
            petals[i].spawn(0, 200, 0, 1, 1);
        }

        GameDriver.set("particleTimer", 10);
        GameDriver.update(8);
        assertEquals(1, petals[0].getY());
        // After one tick, y has grown by speed 1 and x has dropped by 1 on side 0.
        assertEquals(199, petals[0].getX());

        // a petal that has left the screen goes back to the pool, and a new one may take its place
        petals[7].spawn(1, 50, 330, 1, 1);
        GameDriver.update(8);
        assertFalse(petals[7].isActive());

        // one spawned past the right edge drifts into view before it leaves
        Particle petal = petals[7];
        // From x 319, side 0 drifts 1 a tick while falling 3. It crosses x 240 at tick 80, at y
        // 230, and is done at tick 111 when y passes 320.
        petal.spawn(0, 319, -10, 2, 3);
        boolean seen = false;
        while (!petal.isDone()) {
            petal.update();
            // 240 by 320 is the screen size set in GameDriver.start.
            seen |= petal.getX() < 240 && petal.getY() >= 0 && petal.getY() < 320;
        }
        assertTrue(seen);
        assertEquals(2, petal.getFrame());
    }

}
