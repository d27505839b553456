package zalbeLia;

import javax.microedition.rms.RecordStore;

/**
 * The skater and the rules of a run: the level data, the set-up, the step while riding (pushing,
 * jumping, the six tricks, slides, falls and points) and the saved progress. Every member is
 * static, as SkateCanvas reads and writes them each frame.
 */
public class Skater {

    /**
     * 0 makes the next reset() set up a run; after that every reset() is the skater's step.
     */
    static int stage;

    static int position;
    static int mark;
    static int anchor;
    static int travel;
    static int height;
    static int altitude;
    /**
     * -1 rolling, 6 pushing, 3 in the air, 5 a trick in the air, 8 sliding, 4 wheeling, 7 fallen.
     */
    static int pose = -1;
    static int sprite;
    static int frame;
    static int throttle;
    static int score;

    /**
     * Set while the skater blinks after a fall: obstacles let it through. The run's end clears it.
     */
    static boolean blinking;
    static long blinkStart;

    static int trickFrame = -1;
    static long trickTime;
    static int bonusFrame = -1;
    static int bonusTimer;
    static boolean pointsPending;
    static int pendingPoints;
    static int popupY = 12;

    /**
     * [level - 1][3 * mode + medals won]: three contest targets, then three sponsor targets.
     */
    static int scoreTargets[][] = {
            {200, 400, 600, 100, 200, 300},
            {300, 500, 700, 100, 200, 300},
            {300, 500, 700, 150, 300, 450},
            {400, 600, 800, 150, 300, 450},
            {400, 600, 800, 100, 200, 300},
            {500, 700, 900, 200, 400, 600},
    };

    /**
     * Points and skater sprite of each of SkateCanvas.tricks: flip, grab, slide, ollie 360,
     * wheeling, flip 360.
     */
    static int trickPoints[] = {100, 100, 150, 150, 100, 200};
    static byte trickSprites[] = {5, 6, 4, 7, 8, 9};

    static int jumpSpeed;
    /**
     * The trick going on (index in SkateCanvas.tricks), -1 for none, and how many frames it ran.
     */
    static int move = -1;
    static int moveFrames;
    static int chain;
    static int bonusPoints;

    public Skater(SkateCanvas canvas) {
    }

    /**
     * Loads the saved progress and medals, if any.
     */
    static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("skate", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                SkateCanvas.progress[0] = data[0];
                SkateCanvas.progress[1] = data[1];
                for (int i = 0; i < 6; ++i) {
                    SkateCanvas.medals[i][0] = data[2 + i * 2];
                    SkateCanvas.medals[i][1] = data[3 + i * 2];
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Saves the progress and medals.
     */
    static void saveProgress() {
        byte[] data = new byte[14];
        data[0] = SkateCanvas.progress[0];
        data[1] = SkateCanvas.progress[1];
        for (int i = 0; i < 6; ++i) {
            data[2 + i * 2] = SkateCanvas.medals[i][0];
            data[3 + i * 2] = SkateCanvas.medals[i][1];
        }
        try {
            RecordStore store = RecordStore.openRecordStore("skate", true);
            if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Lets the keys through again once a run is being loaded.
     */
    static void unlock() {
        SkateCanvas.busy = false;
    }

    /**
     * data.bin resource `world`: the track breakpoints, the obstacles, the segments and the track
     * length, each a count and then its 2-byte little-endian values.
     */
    static void loadLevel(int world) {
        byte[] data = new byte[600];
        cMIDlet.readResource("/data.bin", world, data, 0, 1);
        int at = 0;
        int count = cMIDlet.readInt(data, at, 2);
        at += 2;
        SkateCanvas.track = new short[2][count];
        for (int i = 0; i < count; ++i, at += 4) {
            SkateCanvas.track[0][i] = (short) cMIDlet.readInt(data, at, 2);
            SkateCanvas.track[1][i] = (short) cMIDlet.readInt(data, at + 2, 2);
        }
        count = cMIDlet.readInt(data, at, 2);
        at += 2;
        SkateCanvas.obstacles = new short[count][3];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 3; ++j, at += 2) {
                SkateCanvas.obstacles[i][j] = (short) cMIDlet.readInt(data, at, 2);
            }
        }
        count = cMIDlet.readInt(data, at, 2);
        at += 2;
        SkateCanvas.segments = new short[2][count];
        for (int i = 0; i < count; ++i, at += 4) {
            SkateCanvas.segments[0][i] = (short) cMIDlet.readInt(data, at, 2);
            SkateCanvas.segments[1][i] = (short) cMIDlet.readInt(data, at + 2, 2);
        }
        SkateCanvas.trackLength = cMIDlet.readInt(data, at, 2);
    }

    /**
     * At stage 0 sets up a run and starts the game state; after that it is one step of the
     * skater.
     */
    static void reset() {
        if (stage != 0) {
            step();
            return;
        }
        stage = 1;
        SkateCanvas.state = SkateCanvas.GAME;
        score = 0;
        SkateCanvas.scoreText = "0";
        position = 19;
        mark = 19;
        anchor = 19;
        travel = 0;
        throttle = 0;
        height = SkateCanvas.track[1][0];
        altitude = height;
        jumpSpeed = 0;
        pose = -1;
        sprite = 0;
        frame = 0;
        move = -1;
        chain = 0;
        bonusPoints = 0;
        bonusTimer = 0;
        bonusFrame = -1;
        trickFrame = -1;
        pointsPending = false;
        pendingPoints = 0;
        popupY = 12;
        blinking = false;
        SkateCanvas.stopping = false;
        SkateCanvas.onRamp = false;
        SkateCanvas.rollOut = 0;
        SkateCanvas.screenOffset = 0;
        SkateCanvas.segIndex = 0;
        SkateCanvas.distance = 0;
        SkateCanvas.lastDistance = 0;
        SkateCanvas.stepOffset = 0;
        SkateCanvas.obstacleIndex = 0;
        SkateCanvas.trackIndex = 0;
        SkateCanvas.outcome = 0;
        SkateCanvas.pointsStart = 0l;
        SkateCanvas.messageStart = 0l;
        SkateCanvas.runStart = System.currentTimeMillis();
    }

    /**
     * Height of the top of the obstacle under the skater, or -1 where there is none. Slopes
     * (kinds 10-12) are ground, which the canvas puts into height.
     */
    static int obstacleTop() {
        short[][] obstacles = SkateCanvas.obstacles;
        for (int i = SkateCanvas.obstacleIndex; i < obstacles.length && obstacles[i][0] <= position; ++i) {
            int kind = obstacles[i][1];
            if ((kind > 12) && (position <= obstacles[i][0] + SkateCanvas.spriteData[kind][2])) {
                // Sprites stand on the ground line 109 px below rowHeights' origin; stacks
                // (26-29) add a piece 6 px higher for each kind above 26.
                int top = obstacles[i][2] + 109 - SkateCanvas.rowHeights[kind - 10];
                if ((kind > 26) && (kind < 30)) top += 6 * (kind - 26);
                return top;
            }
        }
        return -1;
    }

    static void step() {
        byte[] keys = SkateCanvas.keyboard;
        long now = System.currentTimeMillis();
        int top = obstacleTop();
        int lastAltitude = altitude;

        if (blinking && (now - blinkStart > 1500l)) blinking = false;

        if (pose == 7) {
            // Lying after a fall; moveFrames counts down until the skater is up again.
            throttle = 0;
            altitude = height;
            if (--moveFrames <= 0) {
                pose = -1;
                sprite = 0;
                frame = 0;
                blinking = !SkateCanvas.stopping;
                blinkStart = now;
            }
            return;
        }

        if ((pose == 3) || (pose == 5)) {
            altitude += jumpSpeed;
            jumpSpeed--;
            if (move >= 0) {
                if (++moveFrames >= 8) done();
            } else if (keys[2] == 1) startTrick(0);
            else if (keys[3] == 1) startTrick(1);
            else if (keys[0] == 1) startTrick(3);
            else if (keys[1] == 1) startTrick(5);

            if ((top >= 0) && (altitude <= top)) {
                if ((lastAltitude < top) || (move >= 0)) fall();
                else {
                    // Coming down on an obstacle's top: a slide.
                    altitude = top;
                    startTrick(2);
                    pose = 8;
                    cMIDlet.vibrate(50, 100000l);
                }
            } else if (altitude <= height) {
                altitude = height;
                if (move >= 0) fall();
                else land();
            }
        } else if (pose == 8) {
            if (top < 0) {
                // Off the obstacle's end: the slide is done and the skater drops.
                cMIDlet.stopVibrate();
                done();
                jumpSpeed = 0;
            } else {
                altitude = top;
            }
        } else if ((top > altitude) && !blinking && !SkateCanvas.stopping) {
            // Riding into an obstacle; once the run is over the skater rolls through.
            fall();
        } else if (height < altitude) {
            // The ground drops away: the skater flies on.
            pose = 3;
            sprite = 2;
            jumpSpeed = 0;
            move = -1;
        } else {
            altitude = height;
            if (pose == 4) {
                if (++moveFrames >= 12) {
                    done();
                    land();
                }
            } else if (keys[0] == 1) {
                pose = 3;
                sprite = 2;
                frame = 0;
                jumpSpeed = 8;
                cMIDlet.playSound(4, 1);
            } else if (keys[1] == 1) {
                startTrick(4);
                pose = 4;
            } else if (keys[2] >= 1) {
                throttle -= 10;
                if (throttle < 0) throttle = 0;
            } else if ((keys[3] >= 1) && (pose == -1)) {
                pose = 6;
                sprite = 1;
                frame = 0;
                throttle += 25;
                if (throttle > 100) throttle = 100;
            } else if ((pose == 6) && (frame == SkateCanvas.sprites[1].frameCount - 1)) {
                pose = -1;
                sprite = 0;
            }
        }
        frame = (frame + 1) % SkateCanvas.sprites[sprite].frameCount;
    }

    static void startTrick(int t) {
        move = t;
        moveFrames = 0;
        pose = 5;
        sprite = trickSprites[t];
        frame = 0;
    }

    /**
     * The trick going on is finished: its points wait in bonusPoints until the skater is back on
     * the ground. A sponsor run counts only its own trick; a second trick in one jump counts
     * double.
     */
    static void done() {
        int t = move;
        move = -1;
        pose = 3;
        sprite = 2;
        trickFrame = 2 + t;
        trickTime = System.currentTimeMillis();
        bonusFrame = -1;
        if ((SkateCanvas.selection[3] == 1) && (t != SkateCanvas.selection[2])) return;
        chain++;
        if (chain > 1) bonusFrame = 0;
        bonusPoints += trickPoints[t] * (chain > 1 ? 2 : 1);
        bonusTimer = 1;
        SkateCanvas.bonusText = "+" + bonusPoints;
        cMIDlet.playSound(5, 1);
    }

    static void land() {
        pose = -1;
        sprite = 0;
        chain = 0;
        if (bonusPoints > 0) addPoints(bonusPoints);
        bonusPoints = 0;
        bonusTimer = 0;
    }

    /**
     * Points wait in pendingPoints while the canvas lets pointsText rise from popupY.
     */
    static void addPoints(int points) {
        pendingPoints += points;
        SkateCanvas.pointsText = (pendingPoints > 0 ? "+" : "") + pendingPoints;
        pointsPending = true;
        popupY = 12;
        SkateCanvas.sprites[12].setFrame(points > 0 ? 1 : 0);
    }

    /**
     * A trick not finished, or an obstacle hit: the points of the jump are lost, the fall costs
     * 50 and the skater lies for ten frames.
     */
    static void fall() {
        pose = 7;
        sprite = 3;
        frame = 0;
        move = -1;
        moveFrames = 10;
        chain = 0;
        altitude = height;
        jumpSpeed = 0;
        throttle = 0;
        if (bonusPoints > 0) bonusTimer = -1;
        bonusPoints = 0;
        addPoints(-50);
        trickFrame = 0;
        bonusFrame = -1;
        trickTime = System.currentTimeMillis();
        SkateCanvas.sprites[17].setFrame(0);
        cMIDlet.playSound(8, 1);
    }
}
