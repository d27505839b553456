/*
 * Each test starts the game with no saved records, drives it with key presses and reads its static
 * fields by name to check the start-up loading, the menu cursor, the screens behind its items, the
 * sound and vibration options and the ways out; Phone's @After step ends the game after every
 * test.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The start, the menu, its pictures, sound and vibration, and the exit.
 */
public class MenuTest extends Phone {

    @Test
    public void startLoadsEverythingAndShowsTheMenu() throws Exception {
        start();
        assertNothingFailed();
        assertEquals(8, num("loadStep"));
        Object[] sprites = (Object[]) get("sprites");
        // Ids 0-9 cover the skater as Skater uses them: 0-3 rolling, pushing, in the air and
        // fallen, 4-9 the tricks.
        for (int id = 0; id <= 9; id++) assertNotNull("skater sprite " + id, sprites[id]);
        for (Object palette : (Object[]) get("palettes")) {
            assertNotNull(palette);
        }
        for (int slot : new int[]{0, 1, 4}) assertNotNull(((Object[]) get("images"))[slot]);
        // With no records there is no medal, so the cursor starts on new game rather than
        // continue.
        assertEquals("first play: new game chosen", 0, num("menuItem"));
    }

    @Test
    public void aSpriteWhoseRunsEndItsDataLoads() {
        // Two 2x2 frames: runs of 3 and 1 pixels, then one of 4, and nothing after them.
        AnimatedSprite sprite = new AnimatedSprite(2, 4, 2, 0, new byte[]{0x61, 0x21, (byte) 0x81});
        // The second frame starts at byte 2, after the two runs that fill the first frame's four
        // pixels; the last run ends the array.
        assertEquals(2, sprite.frameOffsets[1]);
    }

    @Test
    public void aCallHidingTheGameLeavesItsThreadAtRestUntilTheGameShowsAgain() throws Exception {
        start();
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Form("a call"));
        Thread.sleep(300);
        long before = cpuTime();
        Thread.sleep(1000);
        // CPU time is in nanoseconds: the game's threads may use under 0.3 s in this second.
        assertTrue("the game's thread spins", cpuTime() - before < 300000000L);
        display.setCurrent((Displayable) get("game"));
        press(RIGHT);
        // The key reaches the game again: the cursor moves from new game past continue, as no
        // medal is won.
        assertEquals(2, num("menuItem"));
    }

    long cpuTime() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        return threads.stream().mapToLong(t -> bean.getThreadCpuTime(t.getId())).sum();
    }

    @Test
    public void menuItemsWrapBothWaysAndSkipContinueBeforeAMedal() throws Exception {
        start();
        // Eight items, 0-7; without a medal RIGHT skips item 1 and wraps from 7 to 0.
        int[] right = {2, 3, 4, 5, 6, 7, 0};
        for (int item : right) {
            press(RIGHT);
            assertEquals(item, num("menuItem"));
        }
        int[] left = {7, 6, 5, 4, 3, 2, 0};
        for (int item : left) {
            press(UP);
            assertEquals(item, num("menuItem"));
        }
        ((byte[][]) get("medals"))[0][0] = 1;
        press(DOWN);
        assertEquals("continue once a medal is won", 1, num("menuItem"));
    }

    @Test
    public void controlsAndCreditsOpenAndReturn() throws Exception {
        start();
        while (num("menuItem") != 3) press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.CONTROLS);
        assertNotNull(((Object[]) get("images"))[2]);
        press(SELECT);
        waitState(SkateCanvas.MENU);
        while (num("menuItem") != 6) press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.INFO);
        press(SELECT);
        waitState(SkateCanvas.MENU);
        assertEquals(6, num("menuItem"));
        assertNothingFailed();
    }

    @Test
    public void sfxOffSilencesTheSoundCalls() throws Exception {
        start();
        while (num("menuItem") != 4) press(RIGHT);
        Object[] sounds = (Object[]) get("sounds");
        // The player's data is the tone played last, here the cursor's from the RIGHT presses.
        assertSame("the cursor's tone", sounds[1], get(get("sound"), "data"));
        press(SELECT);
        assertEquals("sfx off", 8, num("sfxOption"));
        press(RIGHT);
        press(LEFT);
        // With sfx off the cursor moves play nothing, so select's tone stays the last one played.
        assertSame("select's tone is the last played", sounds[2], get(get("sound"), "data"));
        press(SELECT);
        assertEquals("sfx on", 9, num("sfxOption"));
        press(RIGHT);
        assertSame(sounds[1], get(get("sound"), "data"));
    }

    @Test
    public void vibOffSilencesTheVibrator() throws Exception {
        start();
        while (num("menuItem") != 5) press(RIGHT);
        press(SELECT);
        assertEquals("vib off", 8, num("vibOption"));
        reach(2);
        freeTour(3, false);
        hold(RIGHT);
        waitPosition(160);
        // This jump comes down on a bench, a slide, where Skater.step would vibrate the phone.
        jump(0);
        waitFor("a slide", () -> num("pose") == 8, 5000);
        assertFalse((Boolean) get("vibrating"));
    }

    @Test
    public void exitAsksThenNoReturnsAndYesEnds() throws Exception {
        start();
        press(LEFT);
        // LEFT from item 0 wraps to the last item, exit.
        assertEquals(7, num("menuItem"));
        press(SELECT);
        waitState(SkateCanvas.EXIT_MENU);
        // SELECT answers no and returns to the menu, still on exit.
        press(SELECT);
        waitState(SkateCanvas.MENU);
        press(SELECT);
        waitState(SkateCanvas.EXIT_MENU);
        press(BACK);
        waitState(SkateCanvas.EXIT);
        waitForTheEnd();
    }

    @Test
    public void endKeyQuitsAtOnce() throws Exception {
        start();
        press(RIGHT);
        display().keyPressed(END);
        waitForTheEnd();
        assertTrue(num("state") == SkateCanvas.EXIT);
    }
}
