/*
 * Drives the game through the Phone harness, which starts it, presses and holds keys, and waits on
 * canvas fields read by name, such as state, playPhase, outcome, progress and medals. startContest
 * carries a contest from the sponsor screen to riding, and the tests then ride, do tricks and
 * check the verdict and what it unlocks. The waits read playPhase as 1 while the intro types, 3
 * once it is typed, -2 while riding, -1 at the won or lost banner, and 6 and 8 for the result
 * text.
 */
package zalbeLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From "new game" to riding, a run's end and verdict, the free tour, and each world ridden to its
 * end.
 */
public class RunTest extends Phone {

    /**
     * Reads the canvas's text field, which the tests match against what each screen should show.
     */
    String text() throws Exception {
        return (String) get("text");
    }

    /**
     * From the sponsor screen through the tutorial and the intro text to riding.
     */
    void startContest() throws Exception {
        // Each SELECT waits for its screen first, so that a press does not land on the screen
        // before it.
        waitState(SkateCanvas.SPONSOR_LOADING);
        press(SELECT);
        waitState(SkateCanvas.TUTORIAL);
        press(SELECT);
        // SELECT only starts the ride once the intro is fully typed (phase 3), and the typing can
        // take up to 20 seconds.
        waitFor("the intro typed", () -> num("playPhase") == 3, 20000);
        press(SELECT);
        waitFor("riding", () -> num("playPhase") == -2, 5000);
    }

    @Test
    public void newGameGoesFromTheSponsorScreenToRiding() throws Exception {
        start();
        press(SELECT);
        waitState(SkateCanvas.SPONSOR_LOADING);
        assertTrue(text(), text().contains("Skate Tribe|") && text().contains("200*"));
        // The first sprite id is the sponsor picture, and it must be visible on this screen.
        int picture = bytes("spriteIds")[0];
        assertTrue(((boolean[]) get("spriteVisible"))[picture]);
        // BACK from the sponsor screen leads to the menu, and a fresh SELECT must bring the
        // sponsor screen back.
        press(BACK);
        waitState(SkateCanvas.MENU);
        press(SELECT);
        waitState(SkateCanvas.SPONSOR_LOADING);
        press(SELECT);
        waitState(SkateCanvas.TUTORIAL);
        press(SELECT);
        waitState(SkateCanvas.GAME);
        waitFor("the intro typing", () -> num("playPhase") == 1, 10000);
        assertTrue(text(), text().startsWith("Contest time!") && text().contains("200*"));
        waitFor("the intro typed", () -> num("playPhase") == 3, 20000);
        // The throttle stays at 0 until SELECT starts riding.
        assertEquals(0, num("throttle"));
        press(SELECT);
        waitFor("riding", () -> num("playPhase") == -2, 5000);
        hold(RIGHT);
        waitPosition(40);
        assertNothingFailed();
    }

    @Test
    public void contestWonGivesTheMedalAndMovesTheProgressOn() throws Exception {
        start();
        press(SELECT);
        startContest();
        hold(RIGHT);
        while (riding()) trick(LEFT);
        waitFor("the won banner", () -> num("playPhase") == -1 && num("outcome") == 1, 10000);
        waitFor("the result text", () -> num("playPhase") == 6, 15000);
        waitFor("the result typed", () -> num("playPhase") == 8, 15000);
        // The win stores medal 1 for level 0 in mode 0 and moves progress to {1, 0}.
        assertEquals(1, ((byte[][]) get("medals"))[0][0]);
        assertArrayEquals(new byte[]{1, 0}, bytes("progress"));
        press(SELECT);
        waitState(SkateCanvas.CONTEST_MESSAGE);
        assertTrue("continue is offered", bytes("selection")[3] != bytes("progress")[0]);
        press(SELECT);
        waitState(SkateCanvas.SPONSOR_LOADING);
        assertEquals("level 1's sponsor run", 1, bytes("selection")[3]);
    }

    @Test
    public void contestLostOffersARetry() throws Exception {
        start();
        // Setting the first level's medal directly, instead of winning it, makes RIGHT move the
        // menu to item 1.
        reach(1);
        ((byte[][]) get("medals"))[0][0] = 1;
        press(RIGHT);
        assertEquals(1, num("menuItem"));
        press(SELECT);
        startContest();
        // Riding without tricks keeps the score under 300, so the verdict is outcome 2 and level 1
        // gets no medal.
        rideToTheEnd();
        int score = num("score");
        assertTrue(score < 300);
        waitFor("the lost banner", () -> num("playPhase") == -1 && num("outcome") == 2, 10000);
        waitFor("the result typed", () -> num("playPhase") == 8, 30000);
        assertEquals(0, ((byte[][]) get("medals"))[1][0]);
        press(SELECT);
        waitState(SkateCanvas.CONTEST_MESSAGE);
        assertEquals("retry: the same level and mode", bytes("progress")[1], bytes("selection")[2]);
        press(SELECT);
        waitState(SkateCanvas.SPONSOR_LOADING);
        assertEquals(2, num("level"));
    }

    @Test
    public void freeTourRidesAReachedLevelAndReturnsToTheChoice() throws Exception {
        start();
        press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.CHOOSE_MAP);
        press(RIGHT);
        press(SELECT);
        // SELECT on an unreached level keeps the choice screen and plays sound 3.
        assertEquals("level 2 is not reached", SkateCanvas.CHOOSE_MAP, num("state"));
        assertSame(((Object[]) get("sounds"))[3], get(get("sound"), "data"));
        press(LEFT);
        press(SELECT);
        waitState(SkateCanvas.MAP_TARGET);
        press(SELECT);
        waitState(SkateCanvas.GAME);
        // Riding in free tour also waits for busy to clear.
        waitFor("riding", () -> num("playPhase") == -2 && !((Boolean) get("busy")), 15000);
        hold(RIGHT);
        trick(LEFT);
        // A position below 60 shows that the ramp has wrapped round to its start.
        waitFor("the ramp to wrap", () -> num("position") < 60, 20000);
        while (riding()) trick(RIGHT);
        waitState(SkateCanvas.RUN_OVER);
        assertTrue(num("score") >= 200);
        // The free-tour score is stored as the best score for level 0 in mode 0.
        assertEquals(num("score"), ((int[][]) get("bestScores"))[0][0]);
        press(SELECT);
        waitState(SkateCanvas.CHOOSE_MAP);
        assertNothingFailed();
    }

    @Test
    public void everyWorldLoadsAndIsRiddenToItsEnd() throws Exception {
        start();
        reach(5);
        // rideToTheEnd returns maxima. Every world must reach at least 10 in most[0] and pass an
        // obstacle in most[2], and most[1] must be 2 in world 5 and 4 in world 6.
        for (int level = 2; level <= 6; level++) {
            freeTour(level, false);
            int world = num("world");
            int[] most = rideToTheEnd();
            waitState(SkateCanvas.RUN_OVER);
            assertTrue("world " + world + " climbs its slopes", most[0] >= 10);
            assertTrue("world " + world + " passes its obstacles", most[2] > 0);
            if (world == 5) assertEquals(2, most[1]);
            if (world == 6) assertEquals(4, most[1]);
            press(SELECT);
            waitState(SkateCanvas.CHOOSE_MAP);
            press(BACK);
            waitState(SkateCanvas.MENU);
        }
        assertNothingFailed();
    }
}
