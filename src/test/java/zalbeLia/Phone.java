package zalbeLia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless phone, in this JVM. Its own class loader loads the
 * game afresh at each start, so its fields are read by name. Records are kept in files under
 * user.home between starts.
 */
public abstract class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -6, SELECT = -7, END = -11;

    ClassLoader game;
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Starts the phone with no saved records and waits for the menu.
     */
    void start() throws Exception {
        deleteRecords(new File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    /**
     * Starts the MIDlet again, keeping the records.
     */
    void restart() throws Exception {
        System.setOut(new PrintStream(printed, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        Headless.main(new String[]{"--rms", "file", "zalbeLia.cMIDlet"});
        waitFor("the midlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("zalbeLia.cMIDlet"), 10000);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the menu", () -> num("state") == SkateCanvas.MENU, 20000);
    }

    @After
    public void quit() throws Exception {
        if (game != null && num("state") != SkateCanvas.EXIT) {
            display().keyPressed(END);
            Thread.sleep(300);
        }
        game = null;
        System.setOut(console);
    }

    /**
     * The game prints what fails to load or draw: an exception, "load image ... err" or "Fatal
     * Error".
     */
    void assertNothingFailed() {
        String out = printed.toString();
        for (String failure : new String[]{"Exception", "err", "Error"}) {
            if (out.contains(failure)) throw new AssertionError("printed: " + out);
        }
    }

    static void deleteRecords(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) deleteRecords(f);
        file.delete();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key held for two frames, then let go.
     */
    void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    void hold(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    Field field(String name) throws Exception {
        for (String owner : new String[]{"zalbeLia.SkateCanvas", "zalbeLia.Skater", "zalbeLia.cMIDlet",
                "zalbeLia.AnimatedSprite"}) {
            try {
                Field f = game.loadClass(owner).getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // in the next class
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object get(String name) throws Exception {
        return field(name).get(null);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    byte[] bytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * From the menu: free tour, the level, its contest or sponsor row, then riding.
     */
    void freeTour(int level, boolean sponsor) throws Exception {
        while (num("menuItem") != 2) press(RIGHT);
        press(SELECT);
        waitState(SkateCanvas.CHOOSE_MAP);
        for (int i = 1; i < level; i++) press(RIGHT);
        if (sponsor) press(DOWN);
        press(SELECT);
        waitState(SkateCanvas.MAP_TARGET);
        press(SELECT);
        waitState(SkateCanvas.GAME);
        waitFor("riding", () -> num("playPhase") == -2 && !((Boolean) get("busy")), 15000);
    }

    /**
     * Levels up to level + 1 reached, as a saved game would have them.
     */
    void reach(int level) throws Exception {
        bytes("progress")[1] = (byte) level;
    }

    void waitPosition(int x) throws Exception {
        waitFor("position " + x, () -> num("position") >= x, 30000);
    }

    void waitGround() throws Exception {
        waitFor("the ground", () -> num("pose") == -1 || num("pose") == 6, 10000);
    }

    /**
     * A jump and a trick key once the skater is off the ground.
     */
    void jump(int trickKey) throws Exception {
        press(UP);
        if (trickKey != 0) press(trickKey);
    }

    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> num("state") == state, 15000);
    }
}
