package zalbeLia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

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
    MIDlet midlet;
    Set<Thread> threads = new HashSet<>();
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
        Set<Thread> before = gameThreads();
        MIDlet last = midlet;
        Headless.main(new String[]{"--rms", "file", "zalbeLia.cMIDlet"});
        waitFor("the midlet", () -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("zalbeLia.cMIDlet"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader();
        waitFor("the menu", () -> num("state") == SkateCanvas.MENU, 20000);
        threads = gameThreads();
        threads.removeAll(before);
        if (threads.isEmpty()) throw new AssertionError("the game's thread is not to be found");
    }

    @After
    public void quit() throws Exception {
        // While a run ends the game ignores every key, the end key too.
        waitFor("the game to take the end key", () -> {
            if (threads.stream().anyMatch(Thread::isAlive)) display().keyPressed(END);
            return game == null || num("state") == SkateCanvas.EXIT;
        }, 15000);
        waitForTheEnd();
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
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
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
                "zalbeLia.AnimatedSprite", "com.nokia.mid.ui.DeviceControl"}) {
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

    /**
     * A field of one of the game's objects.
     */
    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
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
     * Ends the MIDlet with the key (the end key, or "yes" to the exit question), then starts it
     * again.
     */
    void exitAndRestart(int key) throws Exception {
        display().keyPressed(key);
        waitForTheEnd();
        restart();
    }

    /**
     * Until the threads this start made have ended.
     */
    void waitForTheEnd() throws Exception {
        waitFor("the game to end", () -> threads.stream().noneMatch(Thread::isAlive), 10000);
    }

    static Set<Thread> gameThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("MIDletThread")) threads.add(t);
        }
        return threads;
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

    /**
     * Until room px ahead are free of obstacles: jumps each one that is nearer, landing on the top
     * of a bench (kind 30), which is a slide, and rides over the slopes (kinds 10-12).
     */
    void clearAhead(int room) throws Exception {
        for (short[] o = obstacleAhead(room, 10); o != null && riding(); o = obstacleAhead(room, 10)) {
            if (o[1] < 13) {
                waitPosition(o[0] + 60);
            } else {
                waitPosition(o[0] - (o[1] == 30 ? 40 : 26));
                jump(0);
            }
            waitGround();
            waitScored();
        }
    }

    /**
     * Keys count: riding, and the run not yet ending.
     */
    boolean riding() throws Exception {
        return num("state") == SkateCanvas.GAME && num("playPhase") == -2 && !((Boolean) get("stopping"));
    }

    short[] obstacleAhead(int room, int kind) throws Exception {
        int position = num("position");
        for (short[] o : (short[][]) get("obstacles")) {
            if (o[1] >= kind && o[0] + 8 > position && o[0] < position + room) return o;
        }
        return null;
    }

    /**
     * Until the points of the last move are on the score.
     */
    void waitScored() throws Exception {
        waitFor("the points", () -> !((Boolean) get("pointsPending")) && num("bonusTimer") == 0, 10000);
    }

    /**
     * A jump with a trick where there is room, and the points it adds.
     */
    int trick(int key) throws Exception {
        clearAhead(110);
        if (!riding()) return 0;
        int before = num("score");
        jump(key);
        waitGround();
        waitScored();
        return num("score") - before;
    }

    /**
     * Rides to the end of the run, holding right and jumping the obstacles. Returns the most of
     * height, segIndex and obstacleIndex on the way.
     */
    int[] rideToTheEnd() throws Exception {
        int[] most = new int[3];
        hold(RIGHT);
        while (riding()) {
            most[0] = Math.max(most[0], num("height"));
            most[1] = Math.max(most[1], num("segIndex"));
            most[2] = Math.max(most[2], num("obstacleIndex"));
            short[] o = obstacleAhead(60, 13);
            boolean ground = num("pose") == -1 || num("pose") == 6;
            if (o != null && ground && num("position") >= o[0] - (o[1] == 30 ? 40 : 26)) jump(0);
            else if (ground && num("throttle") < 60) hold(RIGHT);
            Thread.sleep(10);
        }
        release(RIGHT);
        return most;
    }

    /**
     * Until the state is shown, and a player's moment more.
     */
    void waitState(int state) throws Exception {
        waitFor("state " + state, () -> num("state") == state, 15000);
        Thread.sleep(300);
    }
}
