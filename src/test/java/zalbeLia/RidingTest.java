/*
 * Each test rides a run with RIGHT held and follows the fields Skater.step changes: the points of
 * each trick and slide, what a fall costs, what a sponsor run counts, and a pause.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The skater's step while riding (tricks, slides, falls, points) and the pause.
 */
public class RidingTest extends Phone {

    /**
     * Free tour on level 3 (world 2), whose benches are for sliding.
     */
    void rideWorld2() throws Exception {
        start();
        reach(2);
        freeTour(3, false);
        hold(RIGHT);
        waitPosition(30);
    }

    @Test
    public void eachOfTheSixTricksScores() throws Exception {
        rideWorld2();
        // LEFT in the air starts trick 0, the flip: trickPoints[0] is 100 and its name frame is 2
        // + 0.
        assertEquals("flip", 100, trick(LEFT));
        assertEquals("its name shows", 2, num("trickFrame"));

        clearAhead(80);
        int before = num("score");
        // DOWN on the ground starts wheeling; it ends after 12 frames, and landing adds
        // trickPoints[4].
        press(DOWN);
        assertEquals("wheeling", 4, num("pose"));
        waitGround();
        waitScored();
        assertEquals("wheeling", 100, num("score") - before);

        short[] bench = obstacleAhead(400, 13);
        assertEquals(30, bench[1]);
        before = num("score");
        waitPosition(bench[0] - 40);
        // Jumped 40 px before the bench, the skater lands on its top, starting the slide (trick 2)
        // and the vibration; riding off its end stops both.
        jump(0);
        waitFor("a slide", () -> num("pose") == 8, 5000);
        waitFor("the sparks", () -> (Integer) get(((Object[]) get("sprites"))[16], "frame") >= 0, 1000);
        assertTrue("the phone vibrates", (Boolean) get("vibrating"));
        waitGround();
        waitScored();
        assertEquals("slide", 150, num("score") - before);
        assertFalse((Boolean) get("vibrating"));

        // RIGHT, UP and DOWN in the air are tricks 1, 3 and 5.
        assertEquals("grab", 100, trick(RIGHT));
        assertEquals("ollie 360", 150, trick(UP));
        assertEquals("flip 360", 200, trick(DOWN));

        assertNothingFailed();
    }

    @Test
    public void fallsCostPointsButTheScoreStaysAtLeastZero() throws Exception {
        rideWorld2();
        waitFor("riding into the bench", () -> num("pose") == 7, 15000);
        assertEquals("the fall's message", 0, num("trickFrame"));
        waitFor("the blink", () -> (Boolean) get("blinking"), 2000);
        waitScored();
        // The fall's -50 would take the score below zero, yet it stays at 0.
        assertEquals(0, num("score"));
        waitFor("the blink to end", () -> !((Boolean) get("blinking")), 3000);

        assertEquals(100, trick(LEFT));
        press(UP);
        // On the way down, a flip 360 started now is still running at landing, which Skater.step
        // counts as a fall.
        waitFor("the way down", () -> num("pose") == 3 && num("jumpSpeed") < -2, 3000);
        press(DOWN);
        waitFor("a trick not finished at landing", () -> num("pose") == 7, 3000);
        waitScored();
        // 100 from the flip, less the fall's 50.
        assertEquals(50, num("score"));
    }

    @Test
    public void aSponsorRunCountsOnlyItsTrick() throws Exception {
        start();
        freeTour(1, true);
        hold(RIGHT);
        // Skater.done returns before counting a trick other than the sponsor's, after setting its
        // name frame 2 + 1.
        assertEquals("a grab is not the sponsor's flip", 0, trick(RIGHT));
        assertEquals("the grab's name shows", 3, num("trickFrame"));
        assertEquals(100, trick(LEFT));
        while (riding()) trick(LEFT);
        waitState(SkateCanvas.RUN_OVER);
        assertTrue(num("score") >= 100);
    }

    @Test
    public void pauseResumesWithoutCountingThePausedTime() throws Exception {
        start();
        freeTour(1, false);
        hold(RIGHT);
        waitFor("the blink after riding into the box", () -> (Boolean) get("blinking"), 15000);
        release(RIGHT);
        // A second of the 1.5 s blink is spent before the pause.
        waitFor("a second of it", () -> System.currentTimeMillis() - (Long) get("blinkStart") >= 1000, 2000);
        long ridden = System.currentTimeMillis() - (Long) get("runStart");
        press(SELECT);
        waitState(SkateCanvas.PAUSE);
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.CONTROLS);
        press(SELECT);
        waitState(SkateCanvas.PAUSE);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(5, num("pauseItem"));
        press(SELECT);
        waitState(SkateCanvas.EXIT_MENU);
        press(SELECT);
        waitState(SkateCanvas.PAUSE);
        press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.GAME);
        long now = System.currentTimeMillis();
        // runStart moves on by the paused time, so the time since it grows by little more than the
        // ride.
        assertTrue("world 4's clock skips the pause", now - (Long) get("runStart") < ridden + 1500);
        waitFor("the rest of the blink", () -> !((Boolean) get("blinking")), 1200);

        press(SELECT);
        waitState(SkateCanvas.PAUSE);
        press(DOWN);
        press(SELECT);
        waitState(SkateCanvas.MENU);
        assertEquals("continue", 1, num("menuItem"));
    }
}
