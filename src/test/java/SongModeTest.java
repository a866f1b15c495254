import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * A round of song 0 in the song mode, played on keys through the real program.
 */
public class SongModeTest {

    /**
     * Key codes by lane, 0 to 2: left, fire, right. They are filled in after the driver has
     * started.
     */
    private static final int[] LANE_KEYS = new int[3];

    private static NoteLane lane(int i) {
        return ((NoteLane[]) GameDriver.get("lanes"))[i];
    }

    // Presses each head note in the perfect window and lets a held note go when its end is there.
    private static void play(int lane) {
        NoteLane l = lane(lane);
        Note note = l.notes[l.head];
        int[] held = (int[]) GameDriver.get("laneHeld");

        // Span 0 marks an empty slot: the lane has no note at its head.
        if (note.span == 0) {
            return;
        }

        // Presses only when nothing is held in the lane and the note is ungraded. y 250 to 262
        // lies inside the perfect window of 250 to 274.
        if (held[lane] == -1 && note.grade == -1 && note.pos.y >= 250 && note.pos.y <= 262) {
            // Read before the press, which takes a single note out of the lane at once.
            int span = note.span;
            GameDriver.canvas.keyPressed(LANE_KEYS[lane]);

            if (span == 1) {
                GameDriver.canvas.keyReleased(LANE_KEYS[lane]);
            }
        } else if (held[lane] != -1 && note.pos.y - (note.span << 3) - 3 >= 250) {
            GameDriver.canvas.keyReleased(LANE_KEYS[lane]);
        }
    }

    @Test
    public void roundPlaysToResultsAndOpensTheNextSong() {
        GameDriver.start();
        LANE_KEYS[0] = GameDriver.arrow(Canvas.LEFT);
        LANE_KEYS[1] = GameDriver.FIRE;
        LANE_KEYS[2] = GameDriver.arrow(Canvas.RIGHT);
        GameDriver.toMenu();
        GameDriver.toSongList(0);
        GameDriver.toPlay(0);

        // Notes fall in all three lanes; each one hit perfectly scores and adds to the chain.
        GameDriver.waitFor("hits in every lane and a held note let go", 40000, () -> {
            for (int i = 0; i < 3; i++) {
                play(i);
            }
            // goodCount 0 means every press landed in the perfect window.
            return GameDriver.getInt("okCount") >= 12 && GameDriver.getInt("goodCount") == 0
                && GameDriver.getInt("comboChain") >= 8;
        });
        assertEquals(0, GameDriver.getInt("missCount"));
        assertTrue(GameDriver.getInt("score") >= 80);

        // A held note kept down past its end is a miss: it costs 10 and the chain starts again.
        int[] heldLane = new int[] {-1};
        GameDriver.waitFor("a held note in the window", 20000, () -> {
            for (int i = 0; i < 3; i++) {
                Note note = lane(i).notes[lane(i).head];

                // Only a note longer than one is held on. Every other note is still played, so the
                // chain keeps building up to the miss.
                if (note.span > 1 && note.grade == -1 && note.pos.y >= 250 && note.pos.y <= 262) {
                    GameDriver.canvas.keyPressed(LANE_KEYS[i]);
                    heldLane[0] = i;
                    return true;
                }

                play(i);
            }
            return false;
        });
        GameDriver.waitFor("the miss to break the chain", () -> GameDriver.getInt("missCount") >= 1
            && GameDriver.getInt("comboChain") == 0);
        GameDriver.canvas.keyReleased(LANE_KEYS[heldLane[0]]);

        // The song ends: the door closes and the results rank the round. Rank B opens song 1.
        GameCanvas.setScore(GameDriver.canvas, 20001);
        // Stopping the song ends the round, as when its music runs out. The score set just before
        // decides the rank: 20001 gives rank 2 (B).
        GameDriver.canvas.sound.stop();
        ModeRecord[] records = (ModeRecord[]) GameDriver.get("modeRecords");
        GameDriver.waitFor("the results", () -> GameDriver.screen() == 15 && records[0].best == 20001);
        assertEquals(2, GameDriver.getInt("rank"));
        assertFalse(records[1].locked);
        assertTrue(records[2].locked);

        GameDriver.openSong1(0);
        assertEquals(1, GameDriver.getInt("songIndex"));
    }

}
