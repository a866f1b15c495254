/*
 * Runs Sprite's animation controls on the game's own sprite resources. The cases cover setRunning
 * holding a layer still, setAnim playing an animation to its last frame, setState restarting only
 * on a change of state, and looping against non-looping layers. Each advance(layer) steps that
 * layer one frame, so getFrameCount(0) advances reach the last frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Sprite's animation rules, on the game's own sprite files.
 */
public class SpriteTest {

    @Test
    public void theWheelStaysAtFrameZeroUntilItRunsAndCarriesEachPartOneSlot() {
        Sprite wheel = new Sprite("/zhuanpan.sprite", null, 1);
        wheel.setAnim(0, false, 0);
        wheel.setRunning(false);
        // With running off, advance leaves layer 0 on frame 0.
        wheel.advance(0);
        assertEquals(0, wheel.getFrame(0));

        int frontX = wheel.getX(0, 0);
        int frontY = wheel.getY(0, 0);
        int nextX = wheel.getX(1, 0);
        int nextY = wheel.getY(1, 0);
        wheel.setRunning(true);
        for (int i = 0; i < wheel.getFrameCount(0); i++) {
            wheel.advance(0);
        }

        // the last frame holds: part 0 now stands in slot 1
        assertEquals(wheel.getFrameCount(0) - 1, wheel.getFrame(0));
        // Part 0 ends where part 1 started, so one play of animation 0 moves part 0 one slot
        // along.
        assertEquals(nextX, wheel.getX(0, 0));
        assertEquals(nextY, wheel.getY(0, 0));

        // the other direction carries part 1 back to the front
        wheel.setAnim(1, false, 0);
        for (int i = 0; i < wheel.getFrameCount(0); i++) {
            wheel.advance(0);
        }
        assertEquals(frontX, wheel.getX(1, 0));
        assertEquals(frontY, wheel.getY(1, 0));
    }

    @Test
    public void setStateKeepsTheFrameOfTheSameState() {
        Sprite glow = new Sprite("/pguang.sprite", null, 1);
        glow.setState(1, 0);
        glow.advance(0);
        glow.advance(0);
        // Setting the state already in place keeps frame 2; a different state restarts at frame 0.
        glow.setState(1, 0);
        assertEquals(2, glow.getFrame(0));
        glow.setState(2, 0);
        assertEquals(0, glow.getFrame(0));
        assertEquals(2, glow.getState(0));
    }

    @Test
    public void onlyALoopingLayerStartsAgainAfterItsLastFrame() {
        Sprite spark = new Sprite("/buttonpress.sprite", null, 2);
        spark.setAnim(1, false, 0);
        spark.setAnim(0, true, 1);
        int last = spark.getFrameCount(0) - 1;
        for (int i = 0; i <= last; i++) {
            spark.advance(0);
            spark.advance(1);
        }
        assertEquals(last, spark.getFrame(0));
        // Layer 1 loops, so the advance after its last frame wraps it to 0, while the non-looping
        // layer 0 holds its last frame.
        assertEquals(0, spark.getFrame(1));

        spark.setVisible(false, 1);
        // Hiding one layer leaves the sprite shown as a whole but stops that layer playing.
        assertTrue(spark.isShown());
        assertFalse(spark.isPlaying(1));
    }

}
