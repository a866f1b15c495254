/*
 * Checks the song mode's press windows, release grading, misses, streak bonus and empty lanes by
 * calling keyPressed, keyReleased and update directly while the loop is stopped. startPlay reaches
 * play once for the class and pushes spawnInterval out so the chart adds no notes. emptyLanes runs
 * before each test, and again inside the case loops, to set every lane to head == tail, clear held
 * keys and zero the counters. put writes a note into the slot at tail and advances tail, so the
 * first note put is the head.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The song mode's grading and scoring, tick by tick: the game loop is stopped once play starts and
 * each test runs update itself on notes it puts in the lanes.
 */
public class SongRulesTest {

    /**
     * Key code of the left arrow; every test plays lane 0 with it.
     */
    private static int left;

    @BeforeClass
    public static void startPlay() {
        GameDriver.start();
        left = GameDriver.arrow(Canvas.LEFT);
        GameDriver.toMenu();
        GameDriver.toSongList(0);
        GameDriver.toPlay(0);
        GameDriver.stopLoop();
        // no more notes from the chart
        GameDriver.set("spawnInterval", 1000000);
    }

    private static NoteLane lane(int i) {
        return ((NoteLane[]) GameDriver.get("lanes"))[i];
    }

    @Before
    public void emptyLanes() {
        for (int i = 0; i < 3; i++) {
            // Setting head to tail empties the ring. The head slot is also reset so the note an
            // empty lane points at keeps no grade or span from an earlier test.
            lane(i).head = lane(i).tail;
            lane(i).notes[lane(i).head].grade = -1;
            lane(i).notes[lane(i).head].span = 0;
            ((int[]) GameDriver.get("laneHeld"))[i] = -1;
        }

        String[] counters = {"score", "comboChain", "streak", "streakProgress", "okCount", "goodCount",
            "badCount", "missCount", "feedbackTimer"};
        for (int i = 0; i < counters.length; i++) {
            GameDriver.set(counters[i], 0);
        }
    }

    private static Note put(int i, int span, int y) {
        NoteLane l = lane(i);
        Note note = l.notes[l.tail];
        note.grade = -1;
        note.span = span;
        // x follows the lane's column, 33 apart from 3: lane 0 at 3, lane 2 at 69.
        note.pos.x = 3 + i * 33;
        note.pos.y = y;
        l.tail = l.next(l.tail);
        return note;
    }

    private static void tap() {
        GameDriver.canvas.keyPressed(left);
        GameDriver.canvas.keyReleased(left);
    }

    @Test
    public void pressWindowsGradeTheHeadNote() {
        // {y, expected grade}: by these edges 250 to 274 is perfect (2), 234 to 249 good (1), 193
        // to 233 and 275 to 284 bad (0), and 192 or 285 is outside every window (-1) and leaves
        // the note ungraded.
        int[][] cases = {{250, 2}, {274, 2}, {234, 1}, {249, 1}, {193, 0}, {233, 0}, {275, 0}, {284, 0},
            {192, -1}, {285, -1}};

        for (int i = 0; i < cases.length; i++) {
            emptyLanes();
            Note note = put(0, 2, cases[i][0]);
            GameDriver.canvas.keyPressed(left);
            String at = "y " + cases[i][0];

            if (cases[i][1] == 0) {
                // a bad press takes the note out at once
                assertTrue(at, lane(0).isEmpty());
                assertEquals(at, 1, GameDriver.getInt("badCount"));
            } else {
                assertEquals(at, cases[i][1], note.grade);
                // A perfect or good press starts the chain at 1 and adds twice its grade to
                // streakProgress, so perfect adds 4; a press outside every window adds neither.
                assertEquals(at, cases[i][1] > 0 ? 1 : 0, GameDriver.getInt("comboChain"));
                assertEquals(at, cases[i][1] > 0 ? cases[i][1] * 2 : 0, GameDriver.getInt("streakProgress"));
            }
        }

        // A single note leaves at once and scores: 10 for perfect, 5 for good.
        emptyLanes();
        // The note at 260 is the head, so the tap grades it perfect and the next press grades the
        // one at 240 good: score 10 then 15, streakProgress 4 + 2 = 6.
        put(0, 1, 260);
        put(0, 1, 240);
        tap();
        assertEquals(10, GameDriver.getInt("score"));
        GameDriver.canvas.keyPressed(left);
        assertEquals(15, GameDriver.getInt("score"));
        assertEquals(2, GameDriver.getInt("comboChain"));
        assertEquals(6, GameDriver.getInt("streakProgress"));
        assertTrue(lane(0).isEmpty());
    }

    @Test
    public void heldNoteIsGradedAgainOnRelease() {
        // {y at release, grade, score}: the end of a span 3 note is 27 above its y
        int[][] cases = {{280, 2, 10}, {265, 1, 5}, {250, 0, 0}, {296, 2, 10}};

        for (int i = 0; i < cases.length; i++) {
            emptyLanes();
            // A span 3 note pressed at 250 is perfect but held, so it stays in the lane and scores
            // nothing until release.
            Note note = put(0, 3, 250);
            GameDriver.canvas.keyPressed(left);
            assertEquals(1, GameDriver.getInt("comboChain"));
            assertEquals(0, GameDriver.getInt("score"));
            assertFalse(lane(0).isEmpty());

            // Only y moves before release. With the end 27 above, y 280 puts it at 253, perfect;
            // 265 at 238, good; 250 at 223, bad; 296 at 269, still perfect.
            note.pos.y = cases[i][0];
            GameDriver.canvas.keyReleased(left);
            String at = "y " + cases[i][0];
            assertTrue(at, lane(0).isEmpty());
            assertEquals(at, cases[i][2], GameDriver.getInt("score"));
            assertEquals(at, cases[i][1] == 0 ? 1 : 0, GameDriver.getInt("badCount"));
            assertEquals(at, cases[i][1] == 0 ? 0 : 1, GameDriver.getInt("comboChain"));
            assertEquals(at, -1, ((int[]) GameDriver.get("laneHeld"))[0]);
        }
    }

    @Test
    public void missesAtTheLineCostTenAndResetTheChain() {
        // A single note nobody hit leaves at the line and costs 10 while no chain runs.
        GameDriver.set("score", 100);
        put(0, 1, 270);
        // One update(7) takes the unhit note at 270 out of the lane. With no chain running the
        // miss costs 10, from 100 to 90.
        GameDriver.update(7);
        assertTrue(lane(0).isEmpty());
        assertEquals(90, GameDriver.getInt("score"));
        assertEquals(1, GameDriver.getInt("missCount"));

        // A held note kept down past its end is a miss too, and the chain starts again.
        emptyLanes();
        put(0, 2, 250);
        GameDriver.canvas.keyPressed(left);
        GameDriver.set("comboChain", 6);
        GameDriver.set("streak", 2);

        // update runs until the held note leaves by itself while the key is still down, which is
        // graded a miss.
        while (!lane(0).isEmpty()) {
            GameDriver.update(7);
        }

        assertEquals(1, GameDriver.getInt("missCount"));
        assertEquals(0, GameDriver.getInt("comboChain"));
        assertEquals(0, GameDriver.getInt("streak"));
    }

    @Test
    public void everyFullBarRaisesTheScoreOfLaterNotes() {
        // Each perfect tap scores 10 and adds 4 to streakProgress, so 17 taps give 170 and 68
        // without filling the bar.
        for (int i = 0; i < 17; i++) {
            put(0, 1, 260);
            tap();
        }

        assertEquals(170, GameDriver.getInt("score"));
        assertEquals(68, GameDriver.getInt("streakProgress"));
        assertEquals(0, GameDriver.getInt("streak"));

        // The 18th tap fills the bar: streak becomes 1, progress restarts at 0, and this tap
        // already scores 20, so 170 becomes 190.
        put(0, 1, 260);
        tap();
        assertEquals(1, GameDriver.getInt("streak"));
        assertEquals(0, GameDriver.getInt("streakProgress"));
        assertEquals(190, GameDriver.getInt("score"));

        // With streak 1 a good note scores 10 instead of 5.
        put(0, 1, 240);
        tap();
        assertEquals(200, GameDriver.getInt("score"));
    }

    @Test
    public void keysOnAnEmptyLaneChangeNothing() {
        int head = lane(0).head;
        tap();
        // removeHead on a lane that is already empty must leave head where it was.
        lane(0).removeHead();
        GameDriver.update(7);

        assertEquals(head, lane(0).head);
        assertTrue(lane(0).isEmpty());
        assertEquals(0, GameDriver.getInt("score") + GameDriver.getInt("badCount")
            + GameDriver.getInt("missCount") + GameDriver.getInt("comboChain"));
    }

    @Test
    public void releaseTakesOutOnlyTheReleasedNote() {
        GameDriver.set("score", 100);
        // The span 5 note's end lies 43 above its y, at 191 when pressed at 234. That is below the
        // lowest window edge of 193, so the release right after the good press is a miss costing
        // 10.
        put(0, 5, 234);
        Note next = put(0, 1, 150);
        // pressed good, let go at once: the end of the span 5 note is outside every window
        tap();

        assertEquals(1, GameDriver.getInt("missCount"));
        assertEquals(90, GameDriver.getInt("score"));
        assertSame(next, lane(0).notes[lane(0).head]);
        assertEquals(1, next.span);
    }

}
