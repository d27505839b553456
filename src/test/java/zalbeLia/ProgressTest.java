/*
 * The tests set progress and medals in the game's static arrays, leave through the exit question
 * so the game saves them, and start again keeping the records, then check what that start loads
 * and how continue and new game use it.
 */
package zalbeLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Progress and medals kept in the phone's records, "continue" and "reset data?".
 */
public class ProgressTest extends Phone {

    /**
     * Level 1's contest and sponsor medals and level 2's contest medal: the sponsor's turn on
     * level 2. Saved by the exit, loaded by the next start.
     */
    void saveProgressAndRestart() throws Exception {
        start();
        bytes("progress")[0] = 1;
        bytes("progress")[1] = 1;
        byte[][] medals = (byte[][]) get("medals");
        medals[0][0] = 1;
        medals[0][1] = 1;
        medals[1][0] = 1;
        // LEFT wraps the cursor to exit; BACK at the question answers yes and ends the game.
        press(LEFT);
        press(SELECT);
        waitState(SkateCanvas.EXIT_MENU);
        exitAndRestart(BACK);
    }

    @Test
    public void progressAndMedalsSurviveARestart() throws Exception {
        saveProgressAndRestart();
        // A won medal makes continue the first choice.
        assertEquals("continue chosen", 1, num("menuItem"));
        assertArrayEquals(new byte[]{1, 1}, bytes("progress"));
        byte[][] medals = (byte[][]) get("medals");
        assertArrayEquals(new byte[]{1, 1}, medals[0]);
        assertArrayEquals(new byte[]{1, 0}, medals[1]);
        // RIGHT moves to free tour; choosing level 2 on the map shows its targets, so level 2 is
        // open.
        press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.CHOOSE_MAP);
        press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.MAP_TARGET);
    }

    @Test
    public void continuePlaysTheLevelAndModeOfTheProgress() throws Exception {
        saveProgressAndRestart();
        press(SELECT);
        waitState(SkateCanvas.SPONSOR_LOADING);
        assertEquals(2, num("level"));
        assertEquals(1, num("world"));
        // Mode 1 is a sponsor run and its trick 1 is the grab, the one Skater.done counts, hence
        // the grab named in the message.
        assertArrayEquals(new byte[]{1, 1}, new byte[]{bytes("selection")[2], bytes("selection")[3]});
        assertFalse((Boolean) get("freeTour"));
        assertTrue((String) get("text"), ((String) get("text")).contains("Holly Grab"));
    }

    @Test
    public void newGameAsksToResetNoKeepsAndYesClears() throws Exception {
        saveProgressAndRestart();
        press(LEFT);
        press(SELECT);
        waitState(SkateCanvas.CONTEST_MESSAGE);
        // With saved progress, new game first asks whether to reset the data.
        assertTrue((Boolean) get("resetPending"));
        // SELECT answers no: nothing is cleared.
        press(SELECT);
        waitState(SkateCanvas.MENU);
        assertArrayEquals(new byte[]{1, 1}, bytes("progress"));
        assertEquals(1, ((byte[][]) get("medals"))[1][0]);
        press(SELECT);
        waitState(SkateCanvas.CONTEST_MESSAGE);
        // DOWN moves to yes.
        press(DOWN);
        press(SELECT);
        waitState(SkateCanvas.MENU);
        assertArrayEquals(new byte[]{0, 0}, bytes("progress"));
        // The restart shows that the cleared data stay cleared in the records.
        exitAndRestart(END);
        assertEquals("a first play again", 0, num("menuItem"));
        assertEquals(0, ((byte[][]) get("medals"))[0][0]);
    }
}
