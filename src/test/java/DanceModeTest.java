import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A round of song 0 in the dance mode, played on keys through the real program.
 */
public class DanceModeTest {

    /**
     * A chart key 0-3 is an index into this array.
     */
    private static final int[] ACTIONS = new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};

    private static byte[] row() {
        return SongData.charts[0][GameDriver.getInt("chartIndex")];
    }

    private static void enter(int key) {
        GameDriver.press(GameDriver.arrow(ACTIONS[key]));
    }

    // Waits for the sweep of the given row to start, then enters its keys.
    private static byte[] enterRow(int chartIndex) {
        // beatCount >= 2 is past the lead-in, and cursorPos < 120 waits for the sweep to restart
        // left of where confirms count.
        GameDriver.waitFor("row " + chartIndex, () -> GameDriver.getInt("chartIndex") == chartIndex
            && GameDriver.getInt("beatCount") >= 2 && GameDriver.getInt("cursorPos") < 120);
        byte[] keys = row();

        for (int i = 0; i < keys.length; i++) {
            enter(keys[i]);
        }

        // Every key of the row counts, so the row is ready to confirm.
        assertEquals(keys.length, GameDriver.getInt("matchedNotes"));
        return keys;
    }

    private static void confirmWhen(int low, int high) {
        // The grade windows in DanceRulesTest are given in cursorPos + 7.
        GameDriver.waitFor("the cursor", () -> GameDriver.getInt("cursorPos") + 7 >= low
            && GameDriver.getInt("cursorPos") + 7 <= high);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void roundPlaysToResultsAndOpensTheNextSong() {
        GameDriver.start();
        GameDriver.toMenu();
        GameDriver.toSongList(1);
        GameDriver.toPlay(1);

        // A wrong key sends the row back to its start; entered again and confirmed in the middle of
        // the window, it scores 80 a key.
        GameDriver.waitFor("row 0", () -> GameDriver.getInt("beatCount") == 2);
        byte[] first = row();
        enter(first[0]);
        assertEquals(1, GameDriver.getInt("matchedNotes"));
        // (k + 1) % 4 is never the expected key.
        enter((first[1] + 1) % 4);
        assertEquals(0, GameDriver.getInt("matchedNotes"));
        enterRow(0);
        // 188-194 lies inside the grade 1 window, 188 to 196.
        confirmWhen(188, 194);
        assertEquals(1, GameDriver.getInt("hitGrade"));
        assertEquals(80 * first.length, GameDriver.getInt("score"));

        // The combo raises the next row to 100 a key.
        byte[] second = enterRow(1);
        confirmWhen(188, 194);
        assertEquals(2, GameDriver.getInt("combo"));
        // A key scores 80 plus 20 for each combo held before the confirm, so combo 1 gives 100.
        assertEquals(80 * first.length + 100 * second.length, GameDriver.getInt("score"));

        // A late confirm misses and breaks the combo; so does a row left unconfirmed at the wrap.
        enterRow(2);
        // From 202 on, the confirm is past the window and misses.
        confirmWhen(202, 215);
        assertEquals(-1, GameDriver.getInt("hitGrade"));
        assertEquals(0, GameDriver.getInt("combo"));
        enterRow(3);
        GameDriver.set("combo", 5);
        GameDriver.waitFor("the wrap", () -> GameDriver.getInt("chartIndex") == 4);
        assertEquals(0, GameDriver.getInt("combo"));
        assertEquals(3, GameDriver.getInt("feedbackType"));

        // Backgrounds 1 and 3 drop petals.
        int background = GameDriver.getInt("backgroundType");
        Particle[] petals = (Particle[]) GameDriver.get("particles");
        GameDriver.waitFor("petals on background " + background, () -> {
            for (int i = 0; i < petals.length; i++) {
                if (petals[i].isActive()) {
                    return true;
                }
            }
            // Other backgrounds drop no petals, so the wait ends at once.
            return background != 1 && background != 3;
        });

        // The song ends: the door closes and the results rank the round. Rank B opens song 1.
        GameCanvas.setScore(GameDriver.canvas, 8001);
        // Stopping the music ends the song early. A score of 8001 gives rank 2, which opens song 1
        // and leaves song 2 locked.
        GameDriver.canvas.sound.stop();
        SongRecord[] records = (SongRecord[]) GameDriver.get("songRecords");
        GameDriver.waitFor("the results", () -> GameDriver.screen() == 4 && records[0].best == 8001);
        assertEquals(2, GameDriver.getInt("rank"));
        assertFalse(records[1].locked);
        assertTrue(records[2].locked);

        GameDriver.openSong1(1);
        assertEquals(1, GameDriver.getInt("songIndex"));
    }

}
