/*
 * Runs a skateboarding game on a 96 by 65 pixel screen as a state machine shared by two threads.
 * run() loops until state is EXIT. Each pass it reads the key slots that keyPressed and
 * keyReleased fill in, advances the current state (menus, staged loading, the run itself, result
 * screens), ages the key slots, calls repaint() and blocks until paint sets frameDone, then pads
 * the pass to at least 68 ms. paint draws whatever state is current and in some states also
 * changes the state or play phase itself. Game data lives in static fields shared with Skater and
 * cMIDlet; map tiles come from cMIDlet.buffer through tileAt and are cached in a wrapping
 * offscreen image that drawScrolling refills only at its newly exposed edges.
 */
package zalbeLia;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As a Runnable, run() carries the game loop, while paint, keyPressed and keyReleased are called
 * by the display's event thread. The two sides meet through the static fields and the frameDone
 * wait at the end of each pass in run(), so a state set by one is acted on by the other on its
 * next turn.
 */
public class SkateCanvas extends FullCanvas implements Runnable {



    /**
     * Set by paint, which wakes run() waiting for it, to keep logic and drawing in step.
     */
    boolean frameDone = false;

    /**
     * Set only while LOAD_MAP finishes its last phase, so that neither run() nor paint() matches
     * any case during the 200 ms sleep before the next screen is chosen.
     */
    static final byte NONE = -1;

    /**
     * In GAME run() moves the skater and paint() draws the run; playPhase decides which part of
     * the run (intro panel, text typing, play, result banner) is active.
     */
    static final byte GAME = 1;

    static final byte PAUSE = 2;

    /**
     * Ends the while loop in run(), after which images are dropped, progress saved and the MIDlet
     * destroyed; keyPressed also sets it directly for one key code.
     */
    static final byte EXIT = 3;

    /**
     * Loads one startup step per pass of run(), counted by loadStep 0 to 7, so paint can draw
     * loadStep*35/7 pixels of the progress bar between steps, full at 35 after the last one.
     */
    static final byte LOAD_SPR = 4;


    /**
     * Free-tour end screen showing the score; left by the confirm slot or by itself after 50
     * seconds.
     */
    static final byte RUN_OVER = 5;

    /**
     * Free-tour level browser over levels 1 to 6; only levels up to progress[1]+1 can be chosen,
     * others play the error sound.
     */
    static final byte CHOOSE_MAP = 7;

    /**
     * Quit confirmation; cancelling returns to PAUSE when resumeAllowed is set, otherwise to MENU.
     */
    static final byte EXIT_MENU = 8;

    /**
     * Loads a level in steps counted by loadPhase 0 to 10, one step per pass of run(), so paint
     * can draw loadPhase*35/10 pixels of the bar between steps.
     */
    static final byte LOAD_MAP = 9;

    /**
     * Main menu of eight items cycled with the direction slots; item 1 is skipped while
     * isFirstPlay() holds.
     */
    static final byte MENU = 14;

    /**
     * Free-tour run description; confirming moves on to TARGET_LOADING, backing out returns to
     * CHOOSE_MAP.
     */
    static final byte MAP_TARGET = 12;

    /**
     * Not handled in run(): paint draws a loading screen and switches to LOAD_SPR on the first
     * start (loadStep 0) or to LOAD_MAP on later ones.
     */
    static final byte MAP_LOADING = 15;

    /**
     * Like MAP_LOADING but always passes to LOAD_MAP, setting busy so keys are ignored while the
     * level loads.
     */
    final static byte TARGET_LOADING = 17;

    /**
     * Shows images[2] loaded from /controls.png; the image is dropped again when the screen is
     * left.
     */
    static final byte CONTROLS = 13;

    /**
     * Screen shown before each contest run, with a text and skater sprite picked by loadText kind
     * 3.
     */
    static final byte SPONSOR_LOADING = 18;

    /**
     * Two-option dialog whose wording depends on resetPending and on whether the chosen slot
     * equals progress; menuCursor 24 marks the first option and 36 the second.
     */
    static final byte CONTEST_MESSAGE = 19;

    /**
     * Full-screen picture shown before a run; any used key or 4 seconds after introStart starts
     * the run.
     */
    static final byte TUTORIAL = 25;


    /**
     * Credits picture in images[2], freed when returning to MENU.
     */
    static final byte INFO = 23;

    /**
     * Filled by loadText for kind 3: [0] is the skater sprite shown on the sponsor screen, [1] its
     * frame, [2] the frame of sprites[14], and [3] the column fileOff-17 that was chosen.
     */
    static byte spriteIds[] = new byte[4];

    /**
     * Three rows indexed by the column fileOff-17, where loadText picks fileOff between 17 and 33,
     * one per column; row 0 feeds spriteIds[0], row 1 spriteIds[1] and row 2 spriteIds[2].
     */
    static byte spriteTable[][] = {

        {0x02, 0x08, 0x08, 0x04, 0x04, 0x04, 0x06, 0x06, 0x09, 0x09, 0x04, 0x05, 0x05, 0x05, 0x07, 0x07, 0x06},
        {0x02, 0x01, 0x01, 0x02, 0x02, 0x00, 0x03, 0x03, 0x00, 0x01, 0x00, 0x00, 0x04, 0x02, 0x02, 0x01, 0x01},
        {0x06, 0x08, 0x08, 0x00, 0x00, 0x01, 0x06, 0x06, 0x07, 0x07, 0x05, 0x03, 0x04, 0x02, 0x09, 0x0a, 0x06},


    };

    /**
     * Indexed by spriteIds[2], whose values in spriteTable row 2 lie in 0 to 10, matching the 11
     * entries. It is only read when spriteIds[2] is 6, which puts sprites[15] at x 4-5+40 = 39.
     */
    static byte stepCounts[] = {0, 0, 13, 1, 1, 6, 5, 28, 10, 6, 16};

    /**
     * Horizontal shift of the skater on screen. The skater's reference x is screenOffset+19 and
     * the map's left edge is position-19-screenOffset, so raising it moves the skater right while
     * the map stays where it is.
     */
    static byte screenOffset;

    /**
     * World 4 only: pixels rolled after the run ended, summed by stepFinish until it reaches 30;
     * drawScene uses it to slide the finish marker in from the right edge.
     */
    static byte rollOut;


    /**
     * Current screen, one of the byte constants above; run(), paint() and keyPressed all write it.
     */
    static byte state;

    /**
     * Only entries 2 and 3 are read here: [2] is the level index 0 to 5 (the row of medals,
     * bestScores, brands and tricks) and [3] the column, 0 for contest and 1 for sponsor, which
     * together with medals picks the score target.
     */
    static byte[] selection = {0, 0, 0, 0};

    /**
     * Index into segments of the segment holding the skater's anchor; run() searches forward from
     * it and paint advances it when a world 5 or 6 ramp ends.
     */
    static byte segIndex = 0;
    /**
     * Next character of text to draw; paint types one character per frame in the intro and result
     * phases, and drawText reuses it.
     */
    static byte charPos = 0;
    /**
     * Phase within a GAME run: 0 opens the intro panel, 1 and 2 type the intro text, 3 waits for a
     * key, -2 is play, -1 slides sprites[13] in and out, 6 and 7 type the result text, 8 waits for
     * a key and 10 follows leaving for CONTEST_MESSAGE.
     */
    static byte playPhase = 0;
    /**
     * Pen position for drawGlyph; every glyph advances textX by its width and '#' moves down one
     * 8-pixel line.
     */
    static short textX = 7;
    static short textY = 14;

    /**
     * Row of the CONTEST_MESSAGE marker, 24 or 36; the reset dialog draws it 10 pixels lower, next
     * to its "no" and "yes" rows at 34 and 46.
     */
    static byte menuCursor = 24;
    // Key state: 1 pressed, 2 held, -1 released, 0 idle
    static byte[] keyboard;

    /**
     * World whose map and images are in memory; LOAD_MAP skips phases 1 to 9 when it equals world,
     * so replaying a level reloads nothing, and -1 forces the first load.
     */
    static byte loadedWorld = -1;
    static byte pauseItem = 0;
    static byte menuItem = 0;
    static byte lastMenuItem = -1;
    /**
     * 8 or 9, toggled from the menus. It indexes menuLabels directly (8 is " off", 9 is " on") and
     * pauseLabels after subtracting 2 (entries 6 and 7). vibOption works the same way.
     */
    static byte sfxOption = 9;
    static byte vibOption = 9;
    /**
     * Count of startup steps done in LOAD_SPR; it stays at 8 afterwards, which is how MAP_LOADING
     * tells a first start from a later one.
     */
    static byte loadStep;
    /**
     * Step of LOAD_MAP, 0 to 10; it is set back to 0 when loading ends and when a game is started
     * from the menus.
     */
    static byte loadPhase = 0;
    /**
     * y of the CHOOSE_MAP row marker: 23 for the contest row, 35 for the sponsor row; paint draws
     * '>' at levelCursor+5, that is at 28 or 40, the rows of the two labels.
     */
    static byte levelCursor = 23;
    static byte unused = 20;


    /**
     * Maps level 1 to 6 (index level-1) to a world id. The world decides map handling: 1 to 3 use
     * /v.png and one tile layer, 4 folds its map through tileAtWrapped, 5 and 6 use the split map
     * of tileAtWide. For example level 3 is world 2.
     */
    static byte worldIds[] = {4, 1, 2, 5, 3, 6};

    /**
     * Current level 1 to 6; wherever this class changes level it also sets world to
     * worldIds[level-1].
     */
    static byte level = 1;
    static byte world = 4;


    /**
     * Width in pixels of the result panel revealed so far; grows by 6 per frame and returns to 0
     * at 90.
     */
    static byte wipe;
    /**
     * Result of the last contest run: 1 when checkUnlock passed, 2 when it did not; it picks the
     * banner frame, the slide and the text kind.
     */
    static byte outcome;
    /**
     * Pixels moved in the current pass, from throttle and frame time; world 4 also adds it to
     * rollOut after the run ends.
     */
    static short speed;
    /**
     * Per-frame step of the result banner slide; finishRun sets it to 0 before the slide starts.
     */
    static short velocity;
    /**
     * segments[0] holds ascending start positions of segments and segments[1] their type: 1 is a
     * ramp drawn on layer 1, 0 flat ground drawn on layer 0.
     */
    static short segments[][];
    /**
     * Vertical step of layer 1 in world 4, a quarter of distance, reset to 0 on entering a ramp
     * and at each wrap.
     */
    static short stepOffset;
    /**
     * Pixels travelled on the current ramp segment, counted from Skater.mark; it drives layer 1's
     * x and ends the ramp at 320 in world 4 (which restarts it) or 365 in worlds 5 and 6.
     */
    static short distance;
    static short lastDistance = 0;
    /**
     * Length of the previous pass in ms, at least 68 because of the padding at the end of run().
     */
    static short frameMs;
    /**
     * track[0] holds ascending x positions and track[1] the ground height for the span starting at
     * each; run() copies the height of the span holding Skater.position.
     */
    static short track[][] = null;
    /**
     * Vertical view position: 48 minus the ground height, adjusted in run(); a larger value moves
     * the skater and obstacle images up the screen.
     */
    static short heightOffset;
    /**
     * One row per obstacle: [0] map x, [1] kind from 10 to 32, which selects the image drawn, [2]
     * height above the ground. Rows are visited in x order starting at obstacleIndex.
     */
    static short obstacles[][];
    /**
     * Banner slide position in pixels: the y of sprites[13] for outcome 2, and its x plus 45 for
     * outcome 1.
     */
    static short slidePos;
    /**
     * Message being typed; loadText sets it after filling in its placeholders.
     */
    static String text;
    static StringBuffer textBuffer;
    /**
     * Strings drawn right-aligned against x 95 at 7 pixels per character; scoreText is rebuilt
     * when pending points are added.
     */
    static String scoreText = null;
    static String bonusText = null;
    static String pointsText = null;
    /**
     * Entries 0 to 7 are the eight menu items; 8 and 9 are the suffixes chosen by sfxOption and
     * vibOption.
     */
    static String[] menuLabels = {"new game ", "continue", "free tour", "controls", "sfx", "vib", "credits", "exit", " off", " on"};
    /**
     * Entries 0 to 5 are the six pause items; 6 and 7 are the suffixes reached by sfxOption-2 and
     * vibOption-2.
     */
    static String[] pauseLabels = {"resume ", "menu ", "controls", "sfx", "vib", "exit", " off", " on"};
    static String label;
    /**
     * Indexed by selection[2]; the brand is inserted at '|' in loaded texts.
     */
    static String[] brands = {"Skate Tribe", "Holly Grab", "Sam's Wears", "Kerb Kings", "Slamer Shoes", "114 Video"};
    /**
     * Indexed by selection[2]; the trick is inserted at '%' in loaded texts and shown as the
     * required trick for the sponsor column.
     */
    static String[] tricks = {"flip", "grab", "slide", "ollie 360", "wheeling", "flip 360"};


    /**
     * Start of the current pass; frameMs is measured from it after paint, and outside GAME it is
     * reset so only paint and padding count.
     */
    static long frameStart;
    /**
     * Time the RUN_OVER screen opened, for its 50-second timeout.
     */
    static long phaseStart;
    /**
     * Refreshed every frame a trick label is on screen; finishRun waits until 2 s after the last
     * refresh.
     */
    static long messageStart;
    /**
     * Start of the 2 s during which sprites[12] is drawn; 0 while points are still rising.
     */
    static long pointsStart;
    /**
     * Time the tutorial picture appeared, for its 4-second timeout.
     */
    static long introStart = 0l;
    /**
     * Start of play, kept equal to the clock until playPhase -2 and shifted forward on resume, so
     * paused time is not counted toward the 53-second limit.
     */
    static long runStart;
    /**
     * Time the game was paused, used to shift runStart on resume.
     */
    static long resumeStart;
    /**
     * Time the banner reached its stop, held there for 2 s.
     */
    static long slideStart;
    static Random random;
    /**
     * Created in initGame; the rest of this class reaches Skater through its static fields.
     */
    static Skater gameLogic;
    static cMIDlet midlet;
    /**
     * Length of the course: the finish line is at position 19+trackLength and the stop point 30
     * pixels further.
     */
    static int trackLength;
    /**
     * First obstacle row not yet passed; the height loop in run() and the placement loop in
     * paint() both start from it.
     */
    static byte obstacleIndex;
    /**
     * Span of track last found under the skater; run() searches forward from it and paint sets it
     * to 0 on a world 4 wrap.
     */
    static int trackIndex;


    static int[] bonusLimits = {1619, 1699, 3219, 3219, 2216, 2264};
    /**
     * [0] is the column to play next (0 contest, 1 sponsor) and [1] the level index 0 to 5;
     * continuing starts level progress[1]+1 in that column.
     */
    static byte progress[] = new byte[2];
    /**
     * Medals won per level and column, 0 to 3; the current count also selects which of the three
     * score targets applies next.
     */
    static byte medals[][] = new byte[6][2];
    /**
     * Highest score per level and column, free tour included, shown on the MAP_TARGET screen.
     */
    static int bestScores[][] = new int[6][2];
    /**
     * Base y of obstacle images, indexed by kind-10, so its 23 entries cover kinds 10 to 32; paint
     * subtracts heightOffset and the obstacle height from it.
     */
    static short[] rowHeights = {0x60, 0x58, 0x57, 0x67, 0x5f, 0x59, 0x51, 0x55, 0x53, 0x53, 0x57, 0x5c, 0x5d, 0x57, 0x5b, 0x5b, 0x66, 0x66, 0x66, 0x66, 0x56, 0x56, 0x56};
    /**
     * Set for free-tour runs, which only record bestScores and end on RUN_OVER instead of the
     * contest result sequence.
     */
    static boolean freeTour;
    /**
     * Static screens draw only while this is set and then clear it, so a state change needs it set
     * to get a fresh frame.
     */
    static boolean needsRedraw = true;
    /**
     * While set keyPressed ignores every key; it is set while a run winds down and while a level
     * loads.
     */
    static boolean busy = false;
    /**
     * Set when paint switches to layer 1 for a ramp and cleared in run() on a flat segment. It
     * raises the speed cap to 6 and, outside world 4, keeps obstacles from being checked.
     */
    static boolean onRamp;
    /**
     * Lets finishRun decide the outcome once per contest run; set when a run starts and cleared
     * when the outcome is chosen.
     */
    static boolean resultPending;
    /**
     * Makes CONTEST_MESSAGE ask whether to erase saved progress instead of offering a level.
     */
    static boolean resetPending;
    /**
     * Tells CONTROLS, EXIT_MENU and PAUSE-related screens to return to PAUSE rather than MENU; set
     * when a run is paused.
     */
    static boolean resumeAllowed;
    /**
     * True until the first contest run of the session is started, so that run shows the tutorial
     * picture whatever its column.
     */
    static boolean firstRun;
    /**
     * Set by stepFinish once a run has met its end condition; while set shouldEndRun returns true
     * without other checks.
     */
    public static boolean stopping = false;
    long now;
    /**
     * Animated sprites 0 to 18: 0 to 9 are skater poses built with palette 0, 10 to 13 and 18 use
     * palette 1 and 14 to 17 palette 2. These indexes differ from ids 10 to 32 of spriteVisible,
     * posX and posY, which there refer to spriteData images.
     */
    static AnimatedSprite sprites[] = new AnimatedSprite[19];
    /**
     * Per image id 0 to 32: whether it is drawn this frame and its screen position; paint fills
     * ids 10 to 32 from obstacles each frame.
     */
    static boolean spriteVisible[] = new boolean[33];
    static int posX[] = new int[33];
    static int posY[] = new int[33];
    /**
     * One row per image id: {source x, source y, width, height, image slot minus 4}. drawScene
     * clips to width by height at the id's position and draws cMIDlet.images[row[4]+4] shifted by
     * the source offset, so 3 selects images[7], which LOAD_MAP fills from /o1.png or /o2.png.
     * Rows 0 to 9 only give the skater sprites' width and height for placement.
     */
    static short spriteData[][] = {

            {0x00, 0x00, 0x18, 0x26, 0x00},
            {0x18, 0x00, 0x24, 0x23, 0x00},
            {0x00, 0x00, 0x20, 0x28, 0x01},
            {0x1d, 0xce, 0x22, 0x1d, 0x01},
            {0x1c, 0x00, 0x2c, 0x26, 0x01},
            {0x1f, 0x143, 0x1c, 0x28, 0x01},
            {0x00, 0xe1, 0x18, 0x25, 0x00},
            {0x16, 0x110, 0x1e, 0x29, 0x00},
            {0x00, 0x119, 0x1b, 0x24, 0x01},
            {0x1f, 0x8f, 0x1d, 0x1f, 0x01},

            {0x14, 0x2f, 0x17, 0x0f, 0x03},
            {0x3a, 0x00, 0x25, 0x17, 0x03},
            {0x00, 0x00, 0x2e, 0x1f, 0x03},
            {0x14, 0x3e, 0x10, 0x06, 0x03},
            {0x60, 0x2f, 0x0f, 0x0f, 0x03},
            {0x18, 0x1a, 0x1a, 0x15, 0x03},
            {0x2f, 0x1c, 0x1e, 0x1d, 0x03},
            {0x29, 0x00, 0x11, 0x1a, 0x03},
            {0x4d, 0x17, 0x17, 0x18, 0x03},
            {0x00, 0x16, 0x18, 0x1d, 0x03},
            {0x4d, 0x17, 0x17, 0x18, 0x03},
            {0x00, 0x33, 0x14, 0x14, 0x03},
            {0x4d, 0x30, 0x13, 0x13, 0x03},
            {0x5f, 0x00, 0x11, 0x17, 0x03},
            {0x00, 0x33, 0x14, 0x14, 0x03},
            {0x00, 0x33, 0x14, 0x14, 0x03},
            {0x3b, 0x39, 0x10, 0x09, 0x03},
            {0x3b, 0x39, 0x10, 0x09, 0x03},
            {0x3b, 0x39, 0x10, 0x09, 0x03},
            {0x3b, 0x39, 0x10, 0x09, 0x03},
            {0x00, 0x00, 0x29, 0x16, 0x03},
            {0x00, 0x00, 0x29, 0x16, 0x03},
            {0x00, 0x00, 0x29, 0x16, 0x03},

    };

    /**
     * Per tile set: start of its tile bytes in cMIDlet.buffer and its row length in tiles, so a
     * tile is read at buffer[(y/8)*tileRow + x/8 + mapDataOffset]. tileAt uses sets 0 and 1
     * through layer; tileAtWide also uses 2 and 3.
     */
    static int mapDataOffset[] = new int[4];
    static int tileRow[] = new int[4];
    static int offTileData[] = new int[4];
    /**
     * Which layer drawScene draws; layer 0 wins when both are set. layerX and layerY are its pixel
     * origin before scroll offsets are added.
     */
    static boolean layerActive[] = new boolean[2];
    static int layerX[] = new int[2];
    static int layerY[] = new int[2];
    /**
     * Set by drawScene before tiles are fetched; tileAt and tileAtWrapped read it to pick the tile
     * set.
     */
    static int layer;
    /**
     * Extra map offset for worlds 4 to 6. In worlds 5 and 6 it steps through 0, 208, 592, 1424,
     * 1808, 2640 and 3024, the x starts (26, 74, 178, 226, 330 and 378 tiles times 8) of the
     * regions in tileAtWide, and scrollY moves by 96 (12 tile rows) at the matching steps.
     */
    static int scrollX;
    static int scrollY;
    /**
     * offscreenX and offscreenY are the map pixel coordinates of the first cached column and row
     * (-1 means nothing is cached), offscreenRight and offscreenBottom the last; the image holds
     * them wrapped modulo its size.
     */
    static boolean offscreenActive = false;
    static Image offscreen = null;
    static int offscreenX;
    static int offscreenY;
    static int offscreenRight;
    static int offscreenBottom;


    /**
     * Only records the MIDlet and creates the random source; initGame does the rest of the setup.
     */
    public SkateCanvas(cMIDlet owner) {
        midlet = owner;
        random = new Random();
    }


    /**
     * Returns the tile id at map pixel (tx, ty) for the current layer, handing worlds 4, 5 and 6
     * to their own lookups. Example: with tileRow 40 and offset 1000, pixel (100, 20) reads
     * buffer[2*40 + 12 + 1000] = buffer[1092]. An index outside the buffer throws, and drawTiles
     * catches that and leaves the cell unchanged.
     */
    static int tileAt(int tx, int ty) throws Exception {
        int idx;

        if ((world == 5) || (world == 6)) return tileAtWide(tx, ty);

        if (world == 4) return tileAtWrapped(tx, ty);

        idx = ((ty >> 3) * tileRow[layer]) + (tx >> 3) + mapDataOffset[layer];

        // & 0xFF turns the signed byte into a tile id from 0 to 255.
        int tileId = cMIDlet.buffer[idx] & 0xFF;
        if ((tileId < 0) || (tileId > 0xff)) throw new Exception("error index");

        return tileId;

    }

    /**
     * Maps a pixel of the long map of worlds 5 and 6 onto four tile sets laid side by side,
     * ignoring layer. Along x the sets run 0, 3, 1, 3, 1, 3, 2, and y is lowered by 12 tile rows
     * at each set-1 region and at set 2. Example: (800, 150) falls in 592..1423, so set 1 is read
     * at (208, 54).
     */
    static int tileAtWide(int tx, int ty) throws Exception {
        int idx;
        int ts;

        // Bounds are in tiles times 8; each branch subtracts its region's start so x is local to
        // that set.
        if (tx < 26 << 3) {

            ts = 0;
        } else if (tx < 74 << 3) {
            ts = 3;
            tx -= 26 << 3;
        } else if (tx < 178 << 3) {
            ts = 1;
            tx -= 74 << 3;
            ty -= 12 << 3;
        } else if (tx < 226 << 3) {
            ts = 3;
            tx -= 178 << 3;
            ty -= 12 << 3;
        } else if (tx < 330 << 3) {
            ts = 1;
            tx -= 226 << 3;
            ty -= 24 << 3;
        } else if (tx < 378 << 3) {
            ts = 3;
            tx -= 330 << 3;
            ty -= 24 << 3;
        } else {
            ts = 2;
            tx -= 378 << 3;
            ty -= 36 << 3;

        }

        idx = ((ty >> 3) * tileRow[ts]) + (tx >> 3) + mapDataOffset[ts];

        int tileId = cMIDlet.buffer[idx] & 0xFF;

        if ((tileId < 0) || (tileId > 0xff)) throw new Exception("error index");

        return tileId;


    }


    /**
     * World 4 lookup: a point 320 pixels right and 80 lower reads the same tile, so x is folded
     * back until it is at most 320. Example: (700, 200) becomes (380, 120) and then (60, 40); x
     * equal to 320 is not folded. paint's wrap adds exactly 320 and 80 to scrollX and scrollY to
     * match.
     */
    static int tileAtWrapped(int tx, int ty) throws Exception {
        int idx;

        while (tx > 320) {
            tx -= 320;
            ty -= 80;
        }

        idx = ((ty >> 3) * tileRow[layer]) + (tx >> 3) + mapDataOffset[layer];

        int tileId = cMIDlet.buffer[idx] & 0xFF;

        if ((tileId < 0) || (tileId > 0xff)) throw new Exception("error index");

        return tileId;


    }



    /**
     * With activate, allocates the tile cache once, padded to a multiple of 8 with room for a
     * partial tile at each edge: 96 by 65 gives 104 by 80 (96 is already a multiple, so +8; 65
     * rounds down to 64 and adds 16). An existing image is kept whatever size is asked, and the
     * cache is marked empty. Without activate the image is dropped; drawScrolling reads offscreen,
     * so a layer can only be drawn while the cache is active.
     */
    static void setOffscreen(boolean activate, int w, int h) {
        if (activate) {
            offscreenActive = true;
            if (offscreen == null) {
                if ((w & 7) != 0) {
                    w &= ~7;
                    w += 16;
                } else {
                    w += 8;
                }
                if ((h & 7) != 0) {
                    h &= ~7;
                    h += 16;
                } else {
                    h += 8;
                }
                offscreen = Image.createImage(w, h);
            }
            offscreenX = -1;
            offscreenY = -1;
        } else {
            offscreen = null;
            System.gc();
            offscreenActive = false;
        }
    }

    /**
     * Draws the 8-pixel tiles of map area startX..endX by startY..endY into the cache graphics,
     * each at its map position modulo the cache size w by h. w and h are multiples of 8 from
     * setOffscreen, so wrapped tiles land on cell boundaries. Example: startX 200 in a 104-wide
     * cache starts at column 96 and the next tile wraps to 0.
     */
    static void drawTiles(Graphics graphics, int startX, int startY, int endX, int endY, int w, int h) {
        int offY = startY % h;
        for (int y = startY; y <= endY; y += 8) {
            int offX = startX % w;
            for (int x = startX; x <= endX; x += 8) {
                int tileId;
                // A tile whose lookup throws is skipped and the old pixels in that cell remain.
                try {
                    tileId = tileAt(x, y);
                    graphics.setClip(offX, offY, 8, 8);
                    // The tile atlas is 16 tiles wide: tile 35 comes from column 3, row 2, at
                    // (24, 16) in images[3].
                    graphics.drawImage(cMIDlet.images[3], offX - ((tileId % 16) << 3), offY - ((tileId / 16) << 3), Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
                offX += 8;
                if (offX >= w) offX = 0;
            }
            offY += 8;
            if (offY >= h) offY = 0;
        }

    }

    /**
     * Copies the w by h area at (srcX, srcY) of the cache to (dstX, dstY) on screen by clipping
     * the destination and drawing the whole cache shifted.
     */
    static void blitOffscreen(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(offscreen, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the w by h view whose top-left map pixel is (startX, startY) from the wrapping cache.
     * The cache covers tile columns firstX..endX and rows firstY..endY; an empty cache is filled
     * completely, otherwise only columns and rows newly exposed since the last call are drawn. The
     * view is then copied in one to four pieces, depending on whether it crosses the cache's wrap
     * point in x, y or both.
     */
    static void drawScrolling(Graphics graphics, int startX, int startY, int w, int h) {

        int offw = offscreen.getWidth();
        int offh = offscreen.getHeight();

        Graphics graph = offscreen.getGraphics();

        graph.setColor(0xffffff);
        // Aligned to tile edges: startX 150 in a 104-wide cache gives firstX 144 and endX
        // (150+104-8)&~7 = 240, thirteen columns.
        int firstX = startX & ~7;
        int firstY = startY & ~7;
        int endX = (startX + offw - 8) & ~7;
        int endY = (startY + offh - 8) & ~7;
        if (offscreenX < 0) {
            drawTiles(graph, firstX, firstY, endX, endY, offw, offh);
            offscreenX = firstX;
            offscreenY = firstY;
            offscreenRight = endX;
            offscreenBottom = endY;
        }
        // Moving right draws from the column after the old right edge to endX; moving left draws
        // from firstX to the column before the old left edge. Example: old firstX 144 and right
        // edge 240, new startX 152 draws only column 248.
        if (offscreenX != firstX) {
            int from;
            int to;
            if (offscreenX < firstX) {
                from = offscreenRight + 8;
                to = endX;
            } else {
                from = firstX;
                to = offscreenX - 8;
            }
            drawTiles(graph, from, firstY, to, endY, offw, offh);
            offscreenX = firstX;
            offscreenRight = endX;
        }

        // Rows are filled the same way across the full new column range.
        if (offscreenY != firstY) {
            int from;
            int to;
            if (offscreenY < firstY) {
                from = offscreenBottom + 8;
                to = endY;
            } else {
                from = firstY;
                to = offscreenY - 8;
            }
            drawTiles(graph, firstX, from, endX, to, offw, offh);
            offscreenY = firstY;
            offscreenBottom = endY;
        }

        // Cache positions of the view's edges. Example with a 104-wide cache: startX 150 gives x1
        // 46 and x2 246%104 = 38; since x2 is not above x1 the view wraps, so 58 columns come from
        // 46..103 to screen x 0 and 38 from 0..37 to screen x 58.
        int x1 = startX % offw;
        int y1 = startY % offh;
        int x2 = (startX + w) % offw;
        int y2 = (startY + h) % offh;

        // x2 above x1 means no wrap in x; the same test on y picks the vertical split.
        if (x2 > x1) {
            if (y2 > y1) {
                blitOffscreen(graphics, x1, y1, w, h, 0, 0);
            } else {
                blitOffscreen(graphics, x1, y1, w, h - y2, 0, 0);
                blitOffscreen(graphics, x1, 0, w, y2, 0, h - y2);
            }
        } else if (y2 > y1) {
            blitOffscreen(graphics, x1, y1, w - x2, h, 0, 0);
            blitOffscreen(graphics, 0, y1, x2, h, w - x2, 0);
        } else {
            blitOffscreen(graphics, x1, y1, w - x2, h - y2, 0, 0);
            blitOffscreen(graphics, x1, 0, w - x2, y2, 0, h - y2);
            blitOffscreen(graphics, 0, y1, x2, h - y2, w - x2, 0);
            blitOffscreen(graphics, 0, 0, x2, y2, w - x2, h - y2);
        }

        // Resets the clip the blits narrowed.
        graphics.setClip(0, 0, 96, 64);

    }

    /**
     * Draws one run frame: the active tile layer through the cache, then every visible image id 10
     * to 32, then the skater, sprites 16 and 17 and, when a contest run is stopping, the finish
     * marker sprites[18].
     */
    static void drawScene(Graphics graphics) {
        int clip;

        if ((layerActive[0]) || (layerActive[1])) {
            int x;
            int y;

            if (layerActive[0]) {
                x = layerX[0];
                y = layerY[0];

                layer = 0;

                if ((world == 5) || (world == 6)) {
                    // In worlds 5 and 6 layer 0's x is relative to the current segment's start;
                    // subtracting it and adding scrollX places it in the matching tileAtWide
                    // region.
                    x += scrollX - segments[0][segIndex];
                    y += scrollY;
                }
            } else {
                x = layerX[1];
                y = layerY[1];
                layer = 1;
                if ((world == 5) || (world == 6)) {
                    x += scrollX;
                    y += scrollY;
                }
                // World 4's ramp layer adds scrollX and scrollY, which paint raises by 320 and 80
                // at each wrap and tileAtWrapped folds back.
                if (world == 4) {
                    x += scrollX;
                    y += scrollY;
                }
            }


            drawScrolling(graphics, x, y, 96, 65);
        }

        for (int id = 10; id <= 32; ++id) {
            clip = 0;
            if (spriteVisible[id]) {
                short h = spriteData[id][1];
                int x = posX[id];
                int y = posY[id];
                // Images cut by the left screen edge get a clip starting at x 0 with the remaining
                // width: x -5 with width 23 clips 18 pixels from 0.
                if (x < 0) clip = -x;
                graphics.setClip(x + clip, y, spriteData[id][2] - clip, spriteData[id][3]);

                graphics.drawImage(cMIDlet.images[spriteData[id][4] + 4], x - spriteData[id][0], y - h, Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, 96, 65);
        if (spriteVisible[Skater.sprite]) {
            sprites[Skater.sprite].setPosition(posX[Skater.sprite], posY[Skater.sprite]);
            sprites[Skater.sprite].draw(graphics);
        }


        sprites[16].draw(graphics);
        // Frame -1 means sprite 17 is not playing.
        if (sprites[17].frame >= 0) {
            if ((world != 4) && (!onRamp)) {
                sprites[17].setPosition(screenOffset + 19 - 24, 47);

            } else {
                sprites[17].setPosition(screenOffset + 19 - 24, 35);

            }
            sprites[17].draw(graphics);
            sprites[17].nextFrame();
            // Once nextFrame wraps back to frame 0 the animation is stopped, so it plays through
            // once.
            if (sprites[17].frame == 0) sprites[17].frame = -1;
        }


        if (stopping && !freeTour) {


            // With screenOffset set by finishRun to position-(19+trackLength+30), the marker's x
            // comes to 96+trackLength+20-position+screenOffset = 67, so it halts at x 67 while the
            // skater rolls on.
            int destx = 96 + trackLength + 30 - 10 - Skater.position;

            if (world != 4) {
                sprites[18].setPosition(destx + screenOffset, 24);
            } else {
                // World 4 slides the marker in from the right edge on a slope: rollOut 20 puts it
                // at (76, 26).
                sprites[18].setPosition(96 - rollOut, 31 - (rollOut / 4));
            }
            sprites[18].draw(graphics);

        }

    }


    /**
     * Called once per GAME pass after the skater moves. When the run should end it blocks input
     * (busy, clearKeys) and winds down through stepFinish and finishRun. Otherwise, in worlds 4 to
     * 6, throttle rises by 4 per pass while on a ramp, on the ground, in play and not in pose 5 or
     * 3, and off the ramp falls by 4 while it is 54 or more, which leaves it between 50 and 53.
     */
    public void updateScroll() {

        if (shouldEndRun()) {
            busy = true;
            clearKeys();

            Skater.blinking = false;

            // finishRun only starts once stepFinish reports the stop point reached.
            if (!stepFinish()) return;
            finishRun();

        } else {
            if (world > 3) {
                if (((segments[1][segIndex] == 1) || (onRamp)) && ((Skater.height == 0) && (playPhase == -2)) && (Skater.pose != 5) && (Skater.pose != 3))
                    if (Skater.throttle <= 98) Skater.throttle += 4;
                    else Skater.throttle = 100;
                else if ((!onRamp) && ((Skater.throttle >= 54))) Skater.throttle -= 4;
            }
        }
    }

    /**
     * Marks the run as stopping and brakes: throttle falls by 8 per pass to a floor of 40, and
     * pose 6 is cleared to -1. Returns false until the stop point: rollOut 30 in world 4, position
     * 19+trackLength+30 elsewhere. Example: throttle 70 falls to 62, 54, 46 and then 40.
     */
    public boolean stepFinish() {
        stopping = true;
        if (world == 4) {
            if (rollOut < 30) {
                if (Skater.pose == 6) Skater.pose = -1;
                if (Skater.throttle > 40) Skater.throttle -= 8;
                if (Skater.throttle < 40) Skater.throttle = 40;
                // In world 4 rollOut is the distance rolled after the end. It also places the
                // finish marker in drawScene.
                rollOut += speed;
                return false;
            }
        } else {
            if (Skater.position < 19 + trackLength + 30) {
                if (Skater.pose == 6) Skater.pose = -1;
                if (Skater.throttle > 40) Skater.throttle -= 8;
                if (Skater.throttle < 40) Skater.throttle = 40;
                return false;
            }
        }

        return true;


    }

    /**
     * Called each pass after the stop point. Outside world 4 it first lets the skater roll 30 more
     * screen pixels: screenOffset = position minus the stop point, so the map's left edge
     * (position-19-screenOffset) stays fixed while the skater's screen x grows. Then it waits
     * until no points are pending and 2 s have passed since the last trick label before settling
     * the result.
     */
    public void finishRun() {
        if (Skater.throttle < 40) Skater.throttle = 40;
        if (world != 4) {
            screenOffset = (byte) (Skater.position - (19 + trackLength + 30));

            if (screenOffset < 30) return;
        }
        if (Skater.throttle > 0) Skater.throttle = 0;
        if ((!Skater.pointsPending) && (System.currentTimeMillis() - messageStart > 2000l)) {
            // busy is cleared so keys work again for the result sequence.
            needsRedraw = true;
            busy = false;
            if (!freeTour) {
                // resultPending makes the outcome, banner frame and sound happen once per run;
                // playPhase -1 then makes paint slide the banner.
                if (resultPending) {
                    if (checkUnlock()) {
                        outcome = 1;
                        resultPending = false;
                        sprites[10].setFrame(2);
                        resetTextPosition(7, 14);
                        cMIDlet.playSound(6, 1);
                    } else {
                        outcome = 2;
                        resultPending = false;
                        sprites[10].setFrame(1);
                        resetTextPosition(7, 14);
                        cMIDlet.playSound(7, 1);
                    }
                    velocity = 0;
                    // A phase of 6 or more means the result text has started and is left alone.
                    if (playPhase < 6) {
                        clearKeys();
                        playPhase = -1;
                    }
                }
            } else {
                // Free tour only records a best score, as checkUnlock returns false for it, and
                // frees the cache before the RUN_OVER screen.
                checkUnlock();
                state = RUN_OVER;
                setOffscreen(false, 0, 0);
                phaseStart = System.currentTimeMillis();

            }
            spriteVisible[12] = false;
        }
    }

    /**
     * True once stopping is set; otherwise when, outside world 4 and off a ramp, the skater passes
     * the finish line at 19+trackLength; or, in world 4 past 150 pixels of the current ramp in
     * pose -1 or 6, when the score reaches the target or 53 s of play have passed. Target example:
     * level 3 in the sponsor column with 2 medals reads scoreTargets[2][5].
     */
    public boolean shouldEndRun() {
        if (stopping) return true;

        if (!onRamp && (Skater.position >= 19 + trackLength) && (world != 4)) return true;
        if ((distance > 150) && ((Skater.pose == -1) || (Skater.pose == 6)) && (Skater.score >= Skater.scoreTargets[level - 1][(3 * selection[3]) + medals[selection[2]][selection[3]]]) && (world == 4)) return true;

        if ((distance > 150) && ((Skater.pose == -1) || (Skater.pose == 6)) && (world == 4) && (System.currentTimeMillis() - runStart >= 53000l)) return true;

        return false;
    }

    /**
     * One pass per frame: handle the state, age the keys, repaint and wait, then pace. A key is
     * consumed by setting its slot to -1, which reads as not pressed because the tests are >= 1;
     * slots 0 to 3 then return to 0 at the end of the pass.
     */
    public void run() {
        while ((state != EXIT)) {

            this.now = System.currentTimeMillis();
            switch (state) {

                case EXIT_MENU:

                    // Slot 11 confirms quitting and slot 13 cancels; on every screen slot 11
                    // matches the left-hand label and slot 13 the right-hand one.
                    if (keyboard[11] >= 1) {
                        keyboard[11] = -1;
                        state = EXIT;
                        cMIDlet.playSound(2, 1);
                        sleep(60);
                    } else if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        if (resumeAllowed) {
                            state = PAUSE;
                        } else {
                            state = MENU;
                        }
                        needsRedraw = true;
                        cMIDlet.playSound(3, 1);
                        sleep(60);
                    }
                    break;
                case GAME:
                    // frameStart opens this pass for frameMs, which scales the next pass's speed.
                    frameStart = System.currentTimeMillis();
                    // Pausing is only possible during play (playPhase -2); the cache is dropped to
                    // free its memory and rebuilt on resume.
                    if ((keyboard[13] >= 1) && (playPhase == -2)) {
                        keyboard[13] = -1;
                        sleep(100);
                        cMIDlet.stopVibrate();
                        state = PAUSE;
                        setOffscreen(false, 0, 0);
                        resumeStart = System.currentTimeMillis();
                        resumeAllowed = true;
                        needsRedraw = true;
                        // blinkStart becomes the elapsed blink time here and a start time again on
                        // resume: started at 1000 and paused at 1600 it stores 600; resumed at
                        // 5000 it becomes 4400, so 600 ms stay elapsed.
                        if (Skater.blinking) Skater.blinkStart = System.currentTimeMillis() - Skater.blinkStart;

                    }
                    // Pixels this pass are throttle*frameMs/1024: throttle 60 over 68 ms gives
                    // 4080>>10 = 3. Flat stretches outside world 4 cap it at 4; ramps and world 4
                    // cap it at 6, which throttle 100 reaches.
                    if (!onRamp && (world != 4)) {
                        speed = (short) (Skater.throttle * frameMs >> 10);
                        if (speed > 4) speed = 4;
                    } else {
                        speed = (short) (Skater.throttle * frameMs >> 10);
                        if (speed > 6) speed = 6;
                    }

                    Skater.position += speed;
                    // mark measures travel on the current ramp; paint sets it to 19 on entering a
                    // ramp and compares against its previous value.
                    Skater.mark += speed;

                    updateScroll();

                    // Finds the track span holding the skater, scanning forward from trackIndex,
                    // and copies its height; setting i to the last index ends the loop. A position
                    // past the last x leaves height as it was. Since the scan never goes back, a
                    // backward jump of position needs trackIndex reset too, as paint does at a
                    // world 4 wrap.
                    for (int i = trackIndex; i < track[0].length - 1; ++i) {
                        if (Skater.position >= track[0][i] && Skater.position <= track[0][track[0].length - 1]) {
                            if (Skater.position >= track[0][i] && Skater.position <= track[0][i + 1]) {
                                Skater.height = track[1][i];
                                trackIndex = i;
                                i = track[0].length - 1;
                            }
                        } else i = track[0].length - 1;
                    }


                    // The same forward search over segments, using the anchor, which paint keeps
                    // equal to position on flat ground, minus 19.
                    if (world > 3) {
                        for (int i = segIndex; i < segments[0].length - 1; ++i) {
                            if (Skater.anchor - 19 >= segments[0][i] && Skater.anchor - 19 <= segments[0][segments[0].length - 1]) {
                                if (Skater.anchor - 19 >= segments[0][i] && Skater.anchor - 19 <= segments[0][i + 1]) {
                                    if (segIndex != i) {

                                        segIndex = (byte) i;

                                        // Entering a later segment moves the map to the next ramp
                                        // region: scrollX 0 to 208, 592 to 1424, 1808 to 2640, the
                                        // starts of the set-3 regions in tileAtWide. paint moves
                                        // it on to the next flat region when the ramp ends.
                                        if (segIndex != 0) {
                                            if (scrollX == 0) {
                                                scrollX = 208;

                                                scrollY = 0;

                                            } else if (scrollX == 592) {
                                                scrollX = 1424;

                                                scrollY = 96;

                                            } else if (scrollX == 1808) {
                                                scrollX = 2640;

                                                scrollY = 192;
                                            }


                                        }
                                    }


                                    i = segments[0].length - 1;
                                }
                            } else i = segments[0].length - 1;
                        }
                    }
                    // Normally 48 minus the ground height. If the skater's top would reach y 0 or
                    // above, the negative excess is added so the view follows. Example: sprite
                    // height 38, altitude 30, height 0 gives 59-72 = -13, so heightOffset is 35
                    // and paint puts the skater's top at y 6 instead of -7.
                    if ((59 - (spriteData[Skater.sprite][3] + 4 + (Skater.altitude - Skater.height)) <= 0))
                        heightOffset = (short) (48 - (Skater.height) + 59 - (spriteData[Skater.sprite][3] + 4 + (Skater.altitude - Skater.height)));
                    else
                        heightOffset = (short) (48 - (Skater.height));

                    if (world > 3) {
                        // On a ramp the view is lowered 10 pixels; from distance 325 this eases
                        // back by (distance-325)/4, reaching 0 at 365, where worlds 5 and 6 leave
                        // the ramp. Example: distance 345 adds 5.
                        if (segments[1][segIndex] == 1) {
                            if (distance > 325) {
                                heightOffset += 10 - (((distance - (344 - 19)) / 4));
                            } else {
                                heightOffset += 10;
                            }
                        } else onRamp = false;
                    }

                    // Checks obstacles whose x is up to 112 pixels past the screen's left edge
                    // (position-19). Kinds 10, 11 and 12 lift the skater by half the distance into
                    // them, over lengths 28, 46 and 54. Example: kind 11 at x 500 with base 0 and
                    // position 520 gives height 10.
                    short obsSlot;
                    for (obsSlot = obstacleIndex; (obsSlot < obstacles.length && obstacles[obsSlot][0] <= Skater.position - 19 + 112 && (!onRamp || (world == 4))); ++obsSlot) {
                        if ((Skater.position - 19 + 96) >= obstacles[obstacleIndex][0]) {
                            switch (obstacles[obsSlot][1]) {

                                case 10:


                                    if ((Skater.position >= obstacles[obsSlot][0]) && (Skater.position <= obstacles[obsSlot][0] + 28)) {
                                        Skater.height = obstacles[obsSlot][2] + (Skater.position - obstacles[obsSlot][0]) * 2 / 4;


                                    }

                                    break;
                                case 11:
                                    if ((Skater.position >= obstacles[obsSlot][0]) && (Skater.position <= obstacles[obsSlot][0] + 46)) {
                                        Skater.height = obstacles[obsSlot][2] + (Skater.position - obstacles[obsSlot][0]) * 2 / 4;

                                    }
                                    break;
                                case 12:
                                    if ((Skater.position >= obstacles[obsSlot][0]) && (Skater.position <= obstacles[obsSlot][0] + 54)) {
                                        Skater.height = obstacles[obsSlot][2] + (Skater.position - obstacles[obsSlot][0]) * 2 / 4;
                                    }
                                    break;

                            }
                            // obstacleIndex moves past an obstacle once the screen's left edge is
                            // beyond its x plus its image width.
                            if (Skater.position - 19 > obstacles[obsSlot][0] + spriteData[obstacles[obsSlot][1]][2]) {
                                obstacleIndex++;
                            }
                        }
                    }

                    // paint rebuilds image visibility every frame, so all obstacle ids are hidden
                    // first.
                    for (short j = 10; j <= 32; ++j) spriteVisible[j] = false;

                    // Until play starts runStart follows the clock, so the 53-second limit counts
                    // from the start of play.
                    if ((state != RUN_OVER) && ((playPhase == -2) || (playPhase == -7))) Skater.reset();
                    else runStart = System.currentTimeMillis();
                    break;


                case MENU:
                    if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        cMIDlet.playSound(2, 1);
                        // Item 0 asks to confirm a reset when any progress exists; item 1, and
                        // item 0 on a first play, start the level in progress, unless a reset
                        // question is still pending.
                        switch (menuItem) {
                            case 0:
                            case 1:
                                if ((!isFirstPlay()) && (menuItem == 0)) {
                                    state = CONTEST_MESSAGE;
                                    resetPending = true;
                                } else if (resetPending) state = CONTEST_MESSAGE;
                                else {
                                    state = MAP_LOADING;
                                    // The contest slot comes from progress: progress {1, 2} starts
                                    // level 3 in the sponsor column, world worldIds[2] = 2.
                                    level = (byte) (progress[1] + 1);
                                    selection[2] = progress[1];
                                    selection[3] = progress[0];
                                    world = worldIds[level - 1];
                                }
                                freeTour = false;
                                loadPhase = 0;
                                sleep(60);
                                break;
                            // Free tour starts browsing at level 1 with the contest row marked.
                            case 2:

                                state = CHOOSE_MAP;
                                level = 1;
                                world = worldIds[level - 1];
                                freeTour = true;
                                levelCursor = 23;
                                loadPhase = 0;
                                sleep(60);
                                break;
                            case 3:
                                // The controls screen opens only if the picture loaded into slot
                                // 2.
                                loadImage(2, "/controls.png");
                                if (cMIDlet.images[2] != null) {
                                    state = CONTROLS;
                                    resumeAllowed = false;
                                }
                                break;
                            case 4:
                                // Toggles between 8 and 9; see sfxOption for how the value is
                                // used.
                                if (sfxOption == 8) sfxOption = 9;
                                else sfxOption = 8;
                                break;
                            case 5:
                                if (vibOption == 8) vibOption = 9;
                                else vibOption = 8;
                                break;
                            case 6:
                                loadImage(2, "/credits.png");
                                if (cMIDlet.images[2] != null) {
                                   state = INFO;

                                }
                                break;
                            case 7:
                                clearKeys();
                                state = EXIT_MENU;

                                break;
                        }
                        needsRedraw = true;
                    } else if ((keyboard[3] >= 1) || (keyboard[1] >= 1)) {
                        keyboard[3] = -1;
                        keyboard[1] = -1;
                        // Forward moves skip item 1 while isFirstPlay() holds, so 0 goes to 2;
                        // backward from 2 lands on 0, and from 0 wraps to 7.
                        menuItem = (byte) ((menuItem + 1) % 8);
                        if ((isFirstPlay()) && (menuItem == 1)) menuItem = 2;
                        cMIDlet.playSound(1, 1);

                    } else if ((keyboard[2] >= 1) || (keyboard[0] >= 1)) {
                        keyboard[2] = -1;
                        keyboard[0] = -1;

                        menuItem--;
                        if (isFirstPlay() && (menuItem == 1)) menuItem = 0;
                        if (menuItem < 0) menuItem = 7;
                        cMIDlet.playSound(1, 1);

                    }
                    break;


                case PAUSE:
                    if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        cMIDlet.playSound(2, 1);
                        switch (pauseItem) {

                            case 0:
                                sleep(100);
                                // Resume rebuilds the cache, marked empty so every tile is
                                // redrawn, restarts vibration in pose 8 and shifts runStart by the
                                // pause: started at 10000, paused at 30000 and resumed at 45000
                                // gives 25000, so 20 s of play stay counted.
                                setOffscreen(true, 96, 65);
                                state = GAME;
                                if (Skater.pose == 8)
                                    cMIDlet.vibrate(50, 100000l);
                                frameStart = System.currentTimeMillis();
                                Skater.blinkStart = System.currentTimeMillis() - Skater.blinkStart;
                                runStart = runStart - resumeStart + System.currentTimeMillis();
                                resumeAllowed = false;
                                break;


                            case 1:
                                // Leaving to the menu preselects item 1 and frees the cache.
                                state = MENU;
                                pauseItem = 0;
                                clearKeys();
                                resumeAllowed = false;
                                menuItem = 1;
                                setOffscreen(false, 0, 0);
                                break;

                            case 2:
                                loadImage(2, "/controls.png");
                                if (cMIDlet.images[2] != null) {
                                    state = CONTROLS;
                                    resumeAllowed = true;
                                }
                                break;
                            case 3:
                                if (sfxOption == 8) sfxOption = 9;
                                else sfxOption = 8;
                                break;
                            case 4:
                                if (vibOption == 8) vibOption = 9;
                                else vibOption = 8;
                                break;

                            case 5:
                                clearKeys();
                                state = EXIT_MENU;

                                break;
                        }
                        needsRedraw = true;
                    } else if ((keyboard[3] >= 1) || (keyboard[1] >= 1)) {
                        keyboard[3] = -1;
                        keyboard[1] = -1;
                        // The six pause items wrap in both directions.
                        pauseItem = (byte) ((pauseItem + 1) % 6);
                        needsRedraw = true;
                        cMIDlet.playSound(1, 1);

                    } else if ((keyboard[2] >= 1) || (keyboard[0] >= 1)) {
                        keyboard[2] = -1;
                        keyboard[0] = -1;
                        pauseItem--;
                        if (pauseItem < 0) pauseItem = 5;
                        cMIDlet.playSound(1, 1);
                        needsRedraw = true;
                    }
                    break;


                case CONTROLS:
                    if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        // resumeAllowed decides whether the controls screen was opened from the
                        // pause menu or the main menu.
                        if (resumeAllowed) {
                            state = PAUSE;
                        } else
                            state = MENU;
                        cMIDlet.images[2] = null;
                        System.gc();
                        needsRedraw = true;
                        sleep(60);
                    }
                    break;


                case LOAD_SPR:
                    // One set per pass, so paint's bar moves between sets. After set 7 loadStep
                    // stays at 8, which sends later MAP_LOADING passes straight to LOAD_MAP.
                    loadSpriteSet(loadStep);
                    ++loadStep;
                    if (loadStep == 8) {
                        state = MENU;
                        cMIDlet.playSound(0, 1);
                        // Returning players land on item 1.
                        if (!isFirstPlay()) menuItem = 1;
                    }
                    break;

                case LOAD_MAP:
                    switch (loadPhase) {
                        // Phase 0 loads the interface sprites once (sprites[10] stays non-null
                        // afterwards), places all sprites and releases the player's level lock
                        // through Skater.unlock.
                        case 0:
                            sleep(100);
                            if (sprites[10] == null) {
                                loadSprite(10, 1);
                                loadSprite(11, 1);
                                loadSprite(12, 1);
                                loadSprite(13, 1);
                                loadSprite(18, 1);

                                loadSprite(14, 2);
                                loadSprite(15, 2);
                                loadSprite(16, 2);
                                loadSprite(17, 2);
                            }
                            placeSprites();
                            clearKeys();
                            Skater.unlock();
                            ++loadPhase;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // Phases 1 to 9 are skipped when this world's data is already loaded.
                            if (loadedWorld == world) {
                                spriteVisible[12] = false;
                                loadPhase = 10;
                                sleep(60);
                                break;
                            }
                            switch (loadPhase) {

                                case 1:

                                    // The old tile and obstacle images are dropped in separate
                                    // passes before either new one is loaded, so old and new
                                    // images are not held at the same time.
                                    cMIDlet.images[3] = null;
                                    sleep(100);
                                    ++loadPhase;
                                    break;
                                case 2:
                                    cMIDlet.images[7] = null;
                                    sleep(100);
                                    ++loadPhase;
                                    break;
                                case 3:

                                    // Worlds 1 to 3 use the /v.png tile sheet and 4 to 6 /f.png;
                                    // drawTiles reads it from slot 3.
                                    if (world <= 3) loadImage(3, "/v.png");
                                    else loadImage(3, "/f.png");
                                    ++loadPhase;
                                    break;

                                case 4:

                                    if (world == 4) {
                                        loadImage(7, "/o2.png");
                                    } else {
                                        loadImage(7, "/o1.png");
                                    }
                                    placeSprites();
                                    ++loadPhase;
                                    break;

                                case 5:
                                    obstacles = null;
                                    System.gc();
                                    // Obstacle data is released before Skater.loadLevel is asked
                                    // for the new world.
                                    Skater.loadLevel(world);
                                    ++loadPhase;
                                    break;


                                case 6:
                                    if (world <= 3) sleep(100);
                                    else {
                                        sleep(100);
                                        if ((world == 5) || (world == 6)) {
                                            System.gc();
                                            layerActive[1] = false;
                                            sleep(100);

                                        } else {

                                            System.gc();
                                            cMIDlet.loadMap(10, 1);
                                            layerActive[1] = false;
                                            sleep(100);
                                        }
                                    }
                                    // Adds 2, so phase 7 is never run and phase 8 follows.
                                    loadPhase += 2;
                                    break;

                                case 8:
                                    // World 4 already called loadMap(10, 1) in phase 6; worlds 5
                                    // and 6 load through loadMaps and worlds 1 to 3 load map
                                    // 7+world-1, so world 2 reads map 8.
                                    if (world != 4) {
                                        if ((world == 6) || (world == 5)) {
                                            cMIDlet.loadMaps();
                                        } else {
                                            cMIDlet.loadMap(7 + (world - 1), 0);
                                        }
                                        layerActive[0] = false;
                                    }

                                    // Recording the world lets a replay skip phases 1 to 9.
                                    loadedWorld = world;
                                    loadPhase = 10;
                                    break;

                            }
                            break;
                        case 10:
                            // Phase 10 chooses the next screen: a contest shows the sponsor screen
                            // with a text from loadText kind 3 and the sprite it picked; free tour
                            // sets up play directly with playPhase -2, layer 1 and the cache.
                            state = NONE;
                            sleep(200);

                            if (!freeTour) {
                                state = SPONSOR_LOADING;
                                busy = false;
                                setLayerActive(0);
                                resetTextPosition(4, 6);
                                loadText(0, 0, 0, 3);
                                Skater.sprite = spriteIds[0];
                                sprites[spriteIds[0]].setFrame(spriteIds[1]);
                                // Centres the chosen skater sprite on x 78 using its width from
                                // spriteData.
                                posX[spriteIds[0]] = 78 - spriteData[Skater.sprite][2] / 2;
                                posY[spriteIds[0]] = 2;
                                spriteVisible[spriteIds[0]] = true;
                                sprites[14].setFrame(spriteIds[2]);
                                sprites[14].setPosition(1, 1);
                                // The extra sprites[15] frame is only set up for spriteIds[2] 6
                                // with a column other than 0; paint tests the same condition
                                // before drawing it.
                                if ((spriteIds[2] == 6) && (spriteIds[3] != 0)) {
                                    sprites[15].setFrame(0);
                                    sprites[15].setPosition(4 - stepCounts[spriteIds[2]] + 40, 1);
                                }
                            } else {
                                playPhase = -2;
                                Skater.stage = 0;
                                Skater.reset();
                                setLayerActive(1);
                                setOffscreen(true, 96, 65);
                            }
                            clearKeys();
                            loadPhase = 0;
                            break;
                    }


                    break;


                case MAP_TARGET:
                    if (keyboard[11] >= 1) {
                        keyboard[11] = -1;
                        state = CHOOSE_MAP;
                        needsRedraw = true;
                        cMIDlet.playSound(3, 1);
                        sleep(60);
                    } else if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        state = TARGET_LOADING;
                        cMIDlet.playSound(2, 1);
                        sleep(60);
                    }
                    break;
                case RUN_OVER:
                    if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        state = CHOOSE_MAP;
                        needsRedraw = true;
                        cMIDlet.playSound(2, 1);
                        sleep(60);
                    } else if (System.currentTimeMillis() - phaseStart > 50000l) {
                        state = CHOOSE_MAP;
                        needsRedraw = true;
                        sleep(60);
                    }
                    break;

                case CHOOSE_MAP:
                    if (keyboard[11] >= 1) {
                        keyboard[11] = -1;
                        state = MENU;
                        cMIDlet.playSound(3, 1);
                        needsRedraw = true;
                        sleep(1);
                    } else if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        cMIDlet.playSound(2, 1);
                        // Only levels up to progress[1]+1 can be chosen; selection takes the level
                        // index and the row, levelCursor 23 giving column 0 and 35 column 1.
                        if (level <= progress[1] + 1) {

                            if (levelCursor == 23) selection[3] = 0;
                            else selection[3] = 1;
                            selection[2] = (byte) (level - 1);
                            needsRedraw = true;
                            sleep(1);
                            state = MAP_TARGET;
                        } else cMIDlet.playSound(3, 1);
                    } else if (keyboard[0] >= 1) {
                        keyboard[0] = -1;
                        cMIDlet.playSound(2, 1);
                        if (levelCursor != 23) {
                            levelCursor = 23;
                            needsRedraw = true;
                            sleep(1);
                        }

                    } else if (keyboard[1] >= 1) {
                        keyboard[1] = -1;
                        if (levelCursor != 35) {
                            cMIDlet.playSound(1, 1);
                            levelCursor = 35;
                            needsRedraw = true;
                            sleep(1);
                        }
                    } else if (keyboard[3] >= 1) {
                        keyboard[3] = -1;
                        // Changing level moves the marker back to the contest row.
                        if (level < 6) {
                            cMIDlet.playSound(1, 1);
                            levelCursor = 23;
                            level++;
                            world = worldIds[level - 1];
                            needsRedraw = true;
                            sleep(1);
                        } else
                            sleep(1);
                    } else if (keyboard[2] >= 1) {
                        keyboard[2] = -1;
                        if (level > 1) {
                            cMIDlet.playSound(1, 1);
                            levelCursor = 23;
                            level--;
                            world = worldIds[level - 1];
                            needsRedraw = true;
                            sleep(1);
                        } else
                            sleep(1);
                    }
                    break;

                case INFO:
                    if (keyboard[13] >= 1) {
                        keyboard[13] = -1;

                        state = MENU;
                        cMIDlet.images[2] = null;
                        System.gc();
                        needsRedraw = true;

                    }
                    break;

                case CONTEST_MESSAGE:
                    if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        // menuCursor 24 is the first option: "no" in the reset dialog, "retry" or
                        // "continue" otherwise. Answering "no" keeps resetPending only while
                        // medals[5][1] is 3, so in that case the question comes back.
                        if (menuCursor == 24) {
                            if (resetPending) {
                                state = MENU;
                                if (medals[5][1] != 3) resetPending = false;
                            } else {
                                state = MAP_LOADING;
                                level = (byte) (progress[1] + 1);
                                selection[2] = progress[1];
                                selection[3] = progress[0];
                                world = worldIds[level - 1];
                                freeTour = false;
                            }
                        } else if (resetPending) {
                            resetPending = false;
                            resetProgress();
                            state = MENU;
                        } else {
                            state = MENU;
                            if (medals[5][1] != 3) resetPending = false;
                            menuItem = 1;
                        }
                        menuCursor = 24;
                        needsRedraw = true;
                        cMIDlet.playSound(2, 1);
                        sleep(60);
                    } else if (keyboard[0] >= 1) {
                        keyboard[0] = -1;
                        if (menuCursor != 24) {
                            menuCursor = 24;
                            needsRedraw = true;
                            cMIDlet.playSound(1, 1);
                        }
                    } else if (keyboard[1] >= 1) {
                        keyboard[1] = -1;
                        if (menuCursor != 36) {
                            menuCursor = 36;
                            needsRedraw = true;
                            cMIDlet.playSound(1, 1);
                        }
                    }
                    break;

                case TUTORIAL:
                    // Any of the six slots used here, or 4 s after introStart, starts the run.
                    boolean pressed = (keyboard[11] >= 1) || (keyboard[13] >= 1) || (keyboard[1] >= 1) || (keyboard[0] >= 1)  || (keyboard[2] >= 1) || (keyboard[3] >= 1);
                    if ((pressed || (System.currentTimeMillis() - introStart >= 4000l))) {
                        cMIDlet.images[2] = null;
                        sleep(100);

                        // The slots are marked consumed so the press that closed the picture does
                        // not act again.
                        keyboard[11] = -1;
                        keyboard[13] = -1;
                        keyboard[1] = -1;
                        keyboard[0] = -1;
                        keyboard[2] = -1;
                        keyboard[3] = -1;
                        cMIDlet.playSound(2, 1);
                        Skater.stage = 0;
                        Skater.reset();
                        loadText(1, 0, 0, 0);
                        sprites[10].setFrame(0);
                        sprites[11].setFrame(0);
                        resetTextPosition(7, 14);
                        // playPhase 0 makes paint open the intro panel.
                        playPhase = 0;
                        // loadText clears resultPending, so it is set after that call for
                        // finishRun to decide the outcome.
                        resultPending = true;
                        needsRedraw = true;
                        setLayerActive(1);
                        setOffscreen(true, 96, 65);


                    }
                    break;
                case SPONSOR_LOADING:
                    if (keyboard[11] >= 1) {
                        keyboard[11] = -1;
                        state = MENU;
                        cMIDlet.playSound(3, 1);
                        needsRedraw = true;
                        sleep(60);
                    } else if (keyboard[13] >= 1) {
                        keyboard[13] = -1;
                        cMIDlet.playSound(2, 1);
                        // The tutorial picture comes first for the session's first contest run and
                        // for any contest-column run; the break leaves the switch, so TUTORIAL
                        // sets up the run later.
                        if (firstRun || (selection[3] == 0)) {
                            firstRun = false;
                            introStart = System.currentTimeMillis();
                            if (world <= 3) loadImage(2, "/v2.png");
                            else loadImage(2, "/v1.png");
                            if (cMIDlet.images[2] != null) {
                                state = TUTORIAL;
                                needsRedraw = true;
                                break;
                            }
                        }
                        Skater.stage = 0;
                        Skater.reset();
                        loadText(1, 0, 0, 0);
                        sprites[10].setFrame(0);
                        sprites[11].setFrame(0);
                        resetTextPosition(7, 14);
                        playPhase = 0;
                        // Set after loadText for the same reason as in TUTORIAL.
                        resultPending = true;
                        setLayerActive(1);
                        needsRedraw = true;
                        setOffscreen(true, 96, 65);
                    }
                    break;



            }

            // Outside GAME the clock is taken here, so frameMs covers only paint and the wait.
            if (state != GAME) frameStart = System.currentTimeMillis();

            // Ages direction slots 0 to 3: released (-1) becomes idle and a fresh press (1)
            // becomes held, so the fresh state lasts one pass.
            for (int i = 0; i < 4; ++i) {
                if (keyboard[i] == -1) {
                    keyboard[i] = 0;
                }
                if (keyboard[i] == 1)
                    keyboard[i] = 2;
            }

            // frameDone is cleared before repaint() so the wait below ends only once the paint for
            // this request has run and notified.
            frameDone = false;
            repaint();

            synchronized (this) {
                while (!frameDone) try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            // Pass time including paint. Under 68 ms the thread sleeps the rest and records 68, so
            // 50 ms sleeps 18; longer passes keep their real time, which makes the next speed
            // larger.
            frameMs = (short) (System.currentTimeMillis() - frameStart);

            if (frameMs < 68) {
                try {
                    Thread.sleep(68 - frameMs);
                    frameMs = 68;

                } catch (Exception e) {
                }
            }
        }
        // Images are dropped and progress saved before the MIDlet is destroyed.
        releaseResources();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();

    }

    /**
     * Draws the current state and advances the GAME play phases; most screens draw only while
     * needsRedraw is set. It always ends by setting frameDone and notifying, which releases run()
     * even for states with no case here.
     */
    protected void paint(Graphics graphics) {
        switch (state) {
            case GAME:
                // Phases 0 and below cover the intro panel, play and the result slide; phases 1 to
                // 8 reach the typing further down.
                if (playPhase <= 0) {
                    if (Skater.sprite == 0) {
                        // The skater's reference x is screenOffset+19, centred by half the sprite
                        // width (sprite 3 uses a fixed 10); y rises with altitude above the line
                        // set by heightOffset.
                        posX[Skater.sprite] = screenOffset + 19 - spriteData[Skater.sprite][2] / 2;
                        posY[Skater.sprite] = 48 - heightOffset + 2 + 59 - Skater.altitude - spriteData[Skater.sprite][3];
                    } else {
                        if (Skater.sprite == 3) {
                            posX[Skater.sprite] = screenOffset + 19 - 10;
                            posY[Skater.sprite] = 48 - heightOffset + 59 + 2 - Skater.altitude - spriteData[Skater.sprite][3];
                        } else {
                            posX[Skater.sprite] = screenOffset + 19 - spriteData[Skater.sprite][2] / 2;
                            posY[Skater.sprite] = 48 - heightOffset + 59 + 2 - Skater.altitude - spriteData[Skater.sprite][3];
                        }
                        // In pose 8 on a ramp the skater is drawn 2 to 4 pixels lower depending on
                        // sprite and frame, and sprites[16] animates beside it; otherwise
                        // sprites[16] is stopped with frame -1.
                        if (Skater.pose == 8) {
                            if (onRamp) {
                                if (Skater.sprite == 4) {
                                    posY[Skater.sprite] = 48 - heightOffset + 59 + 2 + 3 - Skater.altitude - spriteData[Skater.sprite][3];
                                } else if ((Skater.frame != 2) && (Skater.frame != 3)) {
                                    posY[Skater.sprite] = 48 - heightOffset + 59 + 2 + 2 - Skater.altitude - spriteData[Skater.sprite][3];
                                } else {
                                    posY[Skater.sprite] = 48 - heightOffset + 59 + 2 + 4 - Skater.altitude - spriteData[Skater.sprite][3];
                                }
                            }
                            sprites[16].nextFrame();
                            if (Skater.sprite == 4) {
                                sprites[16].setPosition(screenOffset + 19 - 20, 48 - heightOffset + 59 + 2 - Skater.altitude - 18);
                            } else {
                                sprites[16].setPosition(screenOffset + 19 - 26, 48 - heightOffset + 59 + 2 - Skater.altitude - 18);
                            }
                        } else {
                            sprites[16].setFrame(-1);
                        }
                    }
                    sprites[Skater.sprite].setFrame(Skater.frame);
                    if (Skater.blinking) {
                        // The skater blinks by toggling its visibility every frame.
                        if (spriteVisible[Skater.sprite]) spriteVisible[Skater.sprite] = false;
                        else spriteVisible[Skater.sprite] = true;
                    } else if (!spriteVisible[Skater.sprite]) {
                        spriteVisible[Skater.sprite] = true;
                    }
                    // On a type-0 segment layer 0 scrolls with the skater. On the ramp layer 1
                    // takes over and onRamp is set, with distance starting from 0.
                    if (world > 3) {
                        if (segments[1][segIndex] == 0) {
                            if (layerActive[1]) {
                                layerActive[0] = true;
                                layerActive[1] = false;
                            }
                            // anchor follows position only on flat ground, and run()'s segment
                            // search reads it.
                            Skater.anchor = Skater.position;
                            layerX[0] = -screenOffset + Skater.position - 19;
                            layerY[0] = heightOffset;
                        } else {
                            // First frame on a ramp: layer 1 takes over and mark is set to 19, so
                            // distance counts from 0.
                            if (layerActive[0]) {
                                layerActive[1] = true;
                                layerActive[0] = false;
                                stepOffset = 0;
                                Skater.mark = 19;
                                onRamp = true;
                            }
                            // distance grows by mark's rise since the last frame, with
                            // lastDistance holding mark-19 from then: mark going from 19 to 24
                            // adds 5.
                            distance += Skater.mark - 19 - lastDistance;
                            lastDistance = (short) (Skater.mark - 19);
                            // World 4: layer 1's y follows a quarter of distance. After 320 pixels
                            // the ramp restarts at position 19 with track, obstacle and distance
                            // counters reset, while scrollX and scrollY grow by 320 and 80, which
                            // tileAtWrapped folds back, so the same ramp map repeats.
                            if ((world != 5) && (world != 6)) {
                                stepOffset = (short) (distance / 4);
                                if (distance > 320) {
                                    lastDistance = 0;
                                    distance = 0;
                                    stepOffset = 0;
                                    Skater.position = 19;
                                    Skater.mark = 19;
                                    Skater.travel = 0;
                                    obstacleIndex = 0;
                                    trackIndex = 0;
                                    scrollX += 320;
                                    scrollY += 80;
                                }
                                layerX[1] = distance;
                                layerY[1] = heightOffset - 7 + stepOffset;
                            } else if (distance > 365) {
                                segIndex++;
                                Skater.position = segments[0][segIndex];
                                layerActive[0] = true;
                                layerActive[1] = false;
                                if (scrollX == 208) {
                                    scrollX = 592;
                                    scrollY = 96;
                                } else if (scrollX == 1424) {
                                    scrollX = 1808;
                                    scrollY = 192;
                                } else if (scrollX == 2640) {
                                    scrollX = 3024;
                                    scrollY = 288;
                                }
                                layerX[0] = Skater.position - 19;
                                layerY[0] = 48;
                            } else {
                                layerX[1] = distance;
                                layerY[1] = heightOffset + 4 + distance / 4;
                            }
                        }
                    } else {
                        // Worlds 1 to 3 scroll one layer with the skater; world 3 draws it 24
                        // pixels lower.
                        layerX[0] = -screenOffset + Skater.position - 19;
                        layerY[0] = heightOffset;
                        if (world == 3) {
                            layerY[0] = heightOffset + 24;
                        }
                    }
                    // Places obstacles within one screen (96 pixels) of the left edge at screen x
                    // = obstacle x - position + 19. Kinds below 25 other than 12 use their own
                    // image id; kind 12 sits 6 pixels left with y sloping by a quarter of its
                    // screen x; kind 30 takes ids 30, 31 and 32 in turn; kind 25 uses ids 24 and
                    // 25, 24 being 16 pixels lower; kinds 26 to 29 stack kind-25 parts 6 pixels
                    // apart.
                    int extraCount = 0;
                    byte stackHeight = 0;
                    for (int slot = obstacleIndex; slot < obstacles.length && obstacles[slot][0] <= Skater.position - 19 + 96; slot++) {
                        if ((Skater.position - 19 + 96 >= obstacles[obstacleIndex][0]) && ((world == 4) || !onRamp)) {
                            short kind = obstacles[slot][1];
                            if ((kind < 25) && (kind != 12)) {
                                posX[kind] = obstacles[slot][0] - Skater.position + 19;
                                posY[kind] = rowHeights[kind - 10] - heightOffset - obstacles[slot][2];
                                spriteVisible[kind] = true;
                            } else if (kind == 12) {
                                posX[kind] = obstacles[slot][0] - Skater.position + 19 - 6;
                                posY[kind] = rowHeights[kind - 10] - heightOffset - obstacles[slot][2] + (obstacles[slot][0] - Skater.position + 19) / 4;
                                spriteVisible[kind] = true;
                            } else if (kind == 30) {
                                posX[30 + extraCount] = obstacles[slot][0] - Skater.position + 19;
                                posY[30 + extraCount] = rowHeights[kind - 10] - heightOffset - obstacles[slot][2];
                                spriteVisible[30 + extraCount] = true;
                                extraCount++;
                            } else {
                                if (kind != 25) {
                                    int part;
                                    // Stacks take ids upward from 26: a kind 28 stack uses 26, 27
                                    // and 28 and sets stackHeight to 3, so a following kind 26
                                    // stack uses id 29.
                                    for (part = 0; part < kind - 26 + 1; part++) {
                                        int id = 26 + part + stackHeight;
                                        posX[id] = obstacles[slot][0] - Skater.position + 19;
                                        posY[id] = rowHeights[kind - 10] - heightOffset - obstacles[slot][2] - part * 6;
                                        spriteVisible[id] = true;
                                    }
                                    stackHeight = (byte) part;
                                    continue;
                                }
                                posX[24] = obstacles[slot][0] - Skater.position + 19;
                                posY[24] = rowHeights[kind - 10] - heightOffset - obstacles[slot][2] + 16;
                                spriteVisible[24] = true;
                                posX[25] = obstacles[slot][0] - Skater.position + 19;
                                posY[25] = rowHeights[kind - 10] - heightOffset - obstacles[slot][2];
                                spriteVisible[25] = true;
                            }
                        }
                    }
                    drawScene(graphics);
                    // Trick labels show for 1.5 s after trickTime; frames below 2 go at the top
                    // left, others at the bottom with any bonus frame beside them.
                    if (Skater.trickFrame >= 0) {
                        if (System.currentTimeMillis() - Skater.trickTime < 1500l) {
                            sprites[14].setFrame(Skater.trickFrame);
                            if (Skater.trickFrame < 2) {
                                sprites[14].setPosition(2, 2);
                            } else {
                                sprites[14].setPosition(30, 52);
                            }
                            sprites[14].draw(graphics);
                            if (Skater.bonusFrame >= 0) {
                                sprites[15].setFrame(Skater.bonusFrame);
                                sprites[15].setPosition(66, 52);
                                sprites[15].draw(graphics);
                            }
                            // Kept current while a label shows, so finishRun waits 2 s after the
                            // last one.
                            messageStart = System.currentTimeMillis();
                        } else {
                            sprites[14].setFrame(-1);
                            sprites[15].setFrame(-1);
                            Skater.trickFrame = -1;
                            Skater.bonusFrame = -1;
                        }
                    }
                    // Right-aligned at 7 pixels per character: a three-digit score starts at x 74.
                    drawLabel(scoreText, 95 - 7 * scoreText.length(), 1, false, graphics);
                    if (Skater.bonusTimer > 0) {
                        drawLabel(bonusText, 95 - 7 * bonusText.length(), 12, false, graphics);
                        pointsStart = 0l;
                    } else if (Skater.pointsPending) {
                        if (Skater.popupY > 1) {
                            Skater.popupY -= 2;
                            drawLabel(pointsText, 95 - 7 * pointsText.length(), Skater.popupY, false, graphics);
                            pointsStart = 0l;
                        } else {
                            Skater.popupY = 12;
                            if (Skater.pendingPoints < 0) {
                                sprites[12].setFrame(0);
                            }
                            Skater.score += Skater.pendingPoints;
                            if (Skater.score < 0) {
                                Skater.score = 0;
                            }
                            scoreText = Integer.toString(Skater.score);
                            Skater.pointsPending = false;
                            Skater.pendingPoints = 0;
                            pointsStart = System.currentTimeMillis();
                        }
                    } else if (Skater.bonusTimer < 0) {
                        Skater.bonusTimer = 0;
                        Skater.pointsPending = false;
                        pointsStart = System.currentTimeMillis();
                        sprites[12].setFrame(0);
                    } else if (System.currentTimeMillis() - pointsStart < 2000l) {
                        sprites[12].draw(graphics);
                    }
                    graphics.setClip(0, 0, 96, 65);
                    // Phases other than 0 and -1 draw nothing more here.
                    if ((playPhase != 0) && (playPhase != -1)) {
                        break;
                    }
                    // Outcome 2: sprites[13] frame 1 falls from the top, speeding up by 1 per
                    // frame until past 8 (positions 1, 3, 6, 10 from 0), waits 2 s, then drops
                    // with velocity growing by 2 per frame until 105.
                    if ((slidePos < 105) && (playPhase == -1) && (outcome == 2)) {
                        if (slidePos < 8) {
                            velocity++;
                            slidePos += velocity;
                            slideStart = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - slideStart < 2000l) {
                            velocity = 10;
                        } else {
                            velocity += 2;
                            slidePos += velocity;
                        }
                        sprites[13].setPosition(22, slidePos);
                        sprites[13].setFrame(1);
                        sprites[13].draw(graphics);
                        break;
                    }
                    // Outcome 1: sprites[13] frame 0 slides in from the left at x = slidePos-45
                    // until slidePos passes 58, shakes by up to 3 pixels for 1.5 s, holds until 2
                    // s, then leaves to the right until 156.
                    if ((slidePos < 156) && (playPhase == -1) && (outcome == 1)) {
                        if (slidePos < 58) {
                            velocity++;
                            slidePos += velocity;
                            slideStart = System.currentTimeMillis();
                            sprites[13].setPosition(slidePos - 45, 12);
                        } else if (System.currentTimeMillis() - slideStart < 2000l) {
                            velocity = 10;
                            if (System.currentTimeMillis() - slideStart < 1500l) {
                                sprites[13].setPosition(slidePos - 45 + irand(-3, 3), 12);
                            } else {
                                sprites[13].setPosition(slidePos - 45, 12);
                            }
                        } else {
                            velocity += 2;
                            slidePos += velocity;
                            sprites[13].setPosition(slidePos - 45, 12);
                        }
                        sprites[13].setFrame(0);
                        sprites[13].draw(graphics);
                        break;
                    }
                    // The white panel is revealed from the right edge in 15 frames of 6 pixels,
                    // its height in proportion: wipe 30 clips from x 62 with width 31 and height
                    // 19.
                    wipe += 6;
                    graphics.setClip(92 - wipe, 10, wipe + 1, 54 * wipe / 90 + 1);
                    drawPanel(2, 10, 90, 54, graphics);
                    graphics.setClip(0, 0, 96, 65);
                    if (wipe >= 90) {
                        wipe = 0;
                        sprites[10].draw(graphics);
                        sprites[11].draw(graphics);
                        // With the panel complete the result text is loaded and the cache freed,
                        // as later phases no longer draw the map.
                        if (outcome == 1) {
                            setOffscreen(false, 0, 0);
                            loadText(4, 0, 0, 1);
                        } else if (outcome == 2) {
                            setOffscreen(false, 0, 0);
                            loadText(7, 0, 0, 2);
                        }
                        // The intro goes on to phase 1 with the slide reset and runStart taken; a
                        // result goes to phase 6.
                        if (playPhase == 0) {
                            playPhase = 1;
                            slidePos = 0;
                            runStart = System.currentTimeMillis();
                            break;
                        }
                        playPhase = 6;
                    }
                    break;
                }
                if ((playPhase != 1) && (playPhase != 2) && (playPhase != 7) && (playPhase != 6)) {
                    break;
                }
                // One character of text per frame, placed by drawGlyph.
                drawGlyph(graphics, text.charAt(charPos), 7, charPos);
                charPos++;
                if (charPos > text.length() - 1) {
                    // After intro text phase 3 waits for a key; after result text phase 8 does,
                    // with a win recorded first.
                    if ((playPhase != 2) && (playPhase != 1)) {
                        if ((playPhase != 7) && (playPhase != 6)) {
                            break;
                        }
                        playPhase = 8;
                        // A win first earns the sponsor column of the same level, then the next
                        // level's contest column: progress {0, 2} becomes {1, 2} with medals[2][0]
                        // raised, then {0, 3} with medals[2][1] raised. At level index 5 it wraps
                        // to 0, unless medals[5][1] is 3, which sets resetPending instead.
                        if (checkUnlock()) {
                            if (progress[0] == 0) {
                                progress[0] = 1;
                                medals[progress[1]][0]++;
                            } else {
                                progress[0] = 0;
                                medals[progress[1]][1]++;
                                if (progress[1] < 5) {
                                    progress[1]++;
                                } else if (medals[5][1] == 3) {
                                    resetPending = true;
                                } else {
                                    progress[1] = 0;
                                }
                            }
                            Skater.saveProgress();
                            setOffscreen(false, 0, 0);
                        }
                        break;
                    }
                    playPhase = 3;
                }
                break;
            case PAUSE:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLabel("pause", 28, 5, false, graphics);
                    if (!freeTour) {
                        graphics.setClip(0, 0, 96, 65);
                        drawPanel(3, 18, 90, 30, graphics);
                        // Shows the same target that shouldEndRun tests and, for the sponsor
                        // column, the required trick.
                        drawText(10, 25, "Make " + Skater.scoreTargets[level - 1][(3 * selection[3]) + medals[selection[2]][selection[3]]] + " points", graphics);
                        if (selection[3] == 1) {
                            drawText(10, 33, "with " + tricks[selection[2]], graphics);
                        }
                    }
                    // The item is centred at 6 pixels per character with an arrow image on each
                    // side: "resume " (42 wide) is drawn at x 27 and its arrows are clipped at x
                    // 11 and 75.
                    label = pauseLabels[pauseItem];
                    if (pauseItem == 3) {
                        label = pauseLabels[pauseItem] + pauseLabels[sfxOption - 2];
                    }
                    if (pauseItem == 4) {
                        label = pauseLabels[pauseItem] + pauseLabels[vibOption - 2];
                    }
                    int labelWidth = label.length() * 6;
                    drawLabel(label, (96 - labelWidth) / 2, 53, false, graphics);
                    graphics.setClip((64 - labelWidth) / 2, 53, 10, 10);
                    graphics.drawImage(cMIDlet.images[0], (64 - labelWidth) / 2 - 10 - 1, -53, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(96 - (64 - labelWidth) / 2 - 10, 53, 10, 10);
                    graphics.drawImage(cMIDlet.images[0], 96 - (64 - labelWidth) / 2 - 19 - 10 - 1, -53, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 96, 65);
                    needsRedraw = false;
                    sleep(60);
                }
                break;
            case LOAD_SPR:
                drawBackground(graphics);
                graphics.setClip(42, 10, 48, 41);
                graphics.drawImage(cMIDlet.images[0], 42, -55, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(38, 53, 60, 11);
                graphics.drawImage(cMIDlet.images[4], 38, 53, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                graphics.setColor(0x000000);
                graphics.drawRect(1, 55, 35, 5);
                // Bar width loadStep*35/7, full after the last set.
                graphics.fillRect(1, 55, loadStep * 35 / 7, 5);
                break;
            case RUN_OVER:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLabel("run finished", 8, 3, false, graphics);
                    drawLabel("score hit", 18, 14, false, graphics);
                    drawLabel(Skater.score + " pts", 20, 26, false, graphics);
                    drawLabel("try again", 18, 38, false, graphics);
                    drawLabel("next", 68, 55, false, graphics);
                    needsRedraw = false;
                }
                break;
            case CHOOSE_MAP:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLabel("free tour", 20, 4, false, graphics);
                    drawLabel("level" + level, 30, 16, false, graphics);
                    if (level > 1) {
                        graphics.setClip(10, 16, 10, 9);
                        graphics.drawImage(cMIDlet.images[0], -1, -90, Graphics.TOP | Graphics.LEFT);
                    }
                    if (level < 6) {
                        graphics.setClip(72, 16, 10, 9);
                        graphics.drawImage(cMIDlet.images[0], 52, -90, Graphics.TOP | Graphics.LEFT);
                    }
                    drawLabel("contest", 10, 28, false, graphics);
                    drawLabel("sponsor", 10, 40, false, graphics);
                    // For a level that can be chosen: the row marker, three boxes per row and one
                    // medal image per medal won; otherwise a single image in their place.
                    if (level <= progress[1] + 1) {
                        drawLabel("select", 60, 55, false, graphics);
                        drawLabel(">", 2, levelCursor + 5, false, graphics);
                        graphics.setClip(0, 0, 96, 65);
                        graphics.setColor(0xffffff);
                        for (int i = 0; i < 3; i++) {
                            graphics.drawRect(60 + i * 11, 28, 8, 8);
                            graphics.drawRect(60 + i * 11, 40, 8, 8);
                        }
                        graphics.setColor(0x000000);
                        for (int i = 0; i < medals[level - 1][0]; i++) {
                            graphics.setClip(59 + i * 11, 27, 12, 11);
                            graphics.drawImage(cMIDlet.images[0], 59 + i * 11 - 30, -79, Graphics.TOP | Graphics.LEFT);
                        }
                        for (int i = 0; i < medals[level - 1][1]; i++) {
                            graphics.setClip(59 + i * 11, 39, 12, 11);
                            graphics.drawImage(cMIDlet.images[0], 59 + i * 11 - 30, -67, Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setClip(0, 0, 96, 65);
                    } else {
                        graphics.setClip(68, 34, 10, 11);
                        graphics.drawImage(cMIDlet.images[0], 67, -72, Graphics.TOP | Graphics.LEFT);
                    }
                    drawLabel("back", 0, 55, false, graphics);
                    needsRedraw = false;
                    sleep(60);
                }
                break;
            case EXIT_MENU:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawLabel("do you want", 10, 10, false, graphics);
                    drawLabel("to quit", 20, 22, false, graphics);
                    drawLabel("the game", 16, 34, false, graphics);
                    drawLabel("yes", 0, 55, false, graphics);
                    drawLabel("no", 82, 55, false, graphics);
                    needsRedraw = false;
                }
                break;
            case LOAD_MAP:
                graphics.setColor(0, 0, 0);
                graphics.drawRect(1, 55, 35, 5);
                // Drawn without clearing the screen, so each pass extends the bar; its width is
                // loadPhase*35/10.
                graphics.fillRect(1, 55, loadPhase * 35 / 10, 5);
                drawLabel("Loading...", 40, 28, false, graphics);
                break;
            case MAP_TARGET:
                if (needsRedraw) {
                    drawBackground(graphics);
                    drawPanel(1, 22, 94, 30, graphics);
                    drawLabel("free tour", 18, 2, false, graphics);
                    drawLabel("level" + level, 30, 12, false, graphics);
                    drawText(6, 25, "Do your best on this run", graphics);
                    if (selection[3] == 1) {
                        drawText(6, 33, "with " + tricks[selection[2]], graphics);
                    }
                    // Drawn at the same y as the trick line, after it.
                    if (bestScores[selection[2]][selection[3]] > 0) {
                        drawText(6, 33, "Best score is " + bestScores[selection[2]][selection[3]] + " pts", graphics);
                    }
                    drawLabel("back", 0, 55, false, graphics);
                    drawLabel("go", 82, 55, false, graphics);
                    needsRedraw = false;
                    sleep(60);
                }
                break;
            case CONTROLS:
                if (needsRedraw) {
                    graphics.drawImage(cMIDlet.images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                    needsRedraw = false;
                }
                break;
            case MENU: {
                // Redraws only when the item changed or a redraw was asked for.
                if ((menuItem == lastMenuItem) && !needsRedraw) {
                    break;
                }
                drawBackground(graphics);
                graphics.setClip(42, 10, 48, 41);
                graphics.drawImage(cMIDlet.images[0], 42, -55, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                label = menuLabels[menuItem];
                if (menuItem == 4) {
                    label = menuLabels[menuItem] + menuLabels[sfxOption];
                }
                if (menuItem == 5) {
                    label = menuLabels[menuItem] + menuLabels[vibOption];
                }
                int labelWidth = label.length() * 6;
                drawLabel(label, (96 - labelWidth) / 2, 53, false, graphics);
                graphics.setClip((64 - labelWidth) / 2, 53, 10, 10);
                graphics.drawImage(cMIDlet.images[0], (64 - labelWidth) / 2 - 10 - 1, -53, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(96 - (64 - labelWidth) / 2 - 10, 53, 10, 10);
                graphics.drawImage(cMIDlet.images[0], 96 - (64 - labelWidth) / 2 - 19 - 10 - 1, -53, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                lastMenuItem = menuItem;
                needsRedraw = false;
                sleep(60);
                break;
            }
            case MAP_LOADING:
                drawBackground(graphics);
                graphics.setClip(38, 53, 60, 11);
                graphics.drawImage(cMIDlet.images[4], 38, 53, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                graphics.setColor(0x000000);
                graphics.drawRect(1, 55, 35, 5);

                // The state changes here in paint: the first start (loadStep 0) loads sprites,
                // later starts load the level with keys blocked by busy.
                if (loadStep == 0) state = LOAD_SPR;
                else {

                    state = LOAD_MAP;
                    busy = true;
                    drawLabel("Loading...", 40, 28, false, graphics);
                }
                break;
            case TARGET_LOADING:
                drawBackground(graphics);
                graphics.setColor(0x000000);
                graphics.setClip(38, 53, 60, 11);
                graphics.drawImage(cMIDlet.images[4], 38, 53, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 96, 65);
                graphics.drawRect(1, 55, 35, 5);
                drawLabel("Loading...", 40, 28, false, graphics);
                state = LOAD_MAP;
                busy = true;
                break;
            case SPONSOR_LOADING:
                if (needsRedraw) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 96, 65);
                    graphics.setColor(0xffffff);
                    graphics.fillRoundRect(1, 1, 94, 53, 4, 4);
                    drawLabel("back", 2, 55, false, graphics);
                    drawLabel("go", 82, 55, false, graphics);
                    // Unlike GAME, the whole text is typed in one paint; charPos is left at the
                    // end until resetTextPosition moves it back.
                    while (charPos < text.length()) {
                        drawGlyph(graphics, text.charAt(charPos), 4, charPos);
                        charPos++;
                    }
                    graphics.setClip(0, 0, 96, 65);
                    sprites[Skater.sprite].setPosition(posX[Skater.sprite], posY[Skater.sprite]);
                    sprites[Skater.sprite].draw(graphics);
                    sprites[14].draw(graphics);
                    if ((spriteIds[2] == 6) && (spriteIds[3] != 0)) {
                        sprites[15].draw(graphics);
                    }
                    needsRedraw = false;
                    sleep(60);
                }
                break;
            case CONTEST_MESSAGE:
                if (needsRedraw) {
                    graphics.setClip(0, 0, 96, 65);
                    drawBackground(graphics);
                    if (resetPending) {
                        drawLabel(">", 18, 10 + menuCursor, false, graphics);
                        drawLabel("Do you want to", 6, 12, false, graphics);
                        drawLabel("reset data ?", 12, 22, false, graphics);
                        drawLabel("no", 42, 34, false, graphics);
                        drawLabel("yes", 39, 46, false, graphics);
                    } else if ((selection[2] == progress[1]) && (selection[3] == progress[0])) {
                        drawLabel(">", 18, menuCursor, false, graphics);
                        drawLabel("level" + level, 30, 8, false, graphics);
                        drawLabel("retry", 33, 24, false, graphics);
                        drawLabel("menu", 34, 36, false, graphics);
                    } else {
                        drawLabel(">", 18, menuCursor, false, graphics);
                        drawLabel("level" + level, 30, 8, false, graphics);
                        drawLabel("continue", 24, 24, false, graphics);
                        drawLabel("menu", 34, 36, false, graphics);
                    }
                    needsRedraw = false;
                    sleep(60);
                }
                break;
            case INFO:
                if (needsRedraw) {
                    graphics.drawImage(cMIDlet.images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case TUTORIAL:
                if (needsRedraw) {
                    graphics.drawImage(cMIDlet.images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
        // Always reached, so run() is released after every paint.
        synchronized (this) {
            frameDone = true;
            notify();
        }
    }

    /**
     * Restarts typing at (x, y); the values are cast to byte, so they stay below 128.
     */
    static void resetTextPosition(int x, int y) {
        charPos = 0;
        textX = (byte) x;
        textY = (byte) y;

    }

    /**
     * Collects garbage, then sleeps, ignoring interruption. It is also called from paint, where it
     * delays the frameDone that run() waits for.
     */
    static void sleep(int ms) {
        System.gc();
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Uniform integer from begin to end inclusive: irand(3, 6) is 3 + |n| % 4.
     */
    static int irand(int begin, int end) {
        return begin + (Math.abs(random.nextInt()) % (end - begin + 1));
    }

    /**
     * Picks text number fileOff of /data.bin by kind, column (progress[0]) and level, reads it and
     * fills in placeholders; for kinds 0 to 3 the passed fileOff is always replaced. In this class
     * kind 0 is used for the run intro, 1 after a win, 2 after a loss and 3 for the sponsor
     * screen, which also sets spriteIds. It clears resultPending, so callers set that afterwards.
     */
    static void loadText(int fileOff, int letOffDown, int letOffX, int kind) {
        text = null;
        if (kind != 3) {
            if (progress[0] == 0) {
                if (kind == 0) {
                    if (medals[level - 1][0] >= 1) {
                        fileOff = irand(2, 2);
                    } else {
                        fileOff = irand(1, 1);
                    }
                } else if (kind == 1) {
                    fileOff = irand(3, 6);
                } else if (kind == 2) {
                    fileOff = irand(7, 8);
                }
            } else {
                if (kind == 0) {
                    fileOff = irand(12, 12);
                } else if (kind == 1) {
                    fileOff = irand(13, 13);
                } else if (kind == 2) {
                    fileOff = irand(14, 16);
                }
            }
        } else {
            // Kind 3 example: the sponsor column at level 3 draws 27 to 30, so spriteIds come from
            // table columns 10 to 13.
            if (progress[0] == 0) {
                if (level == 1) {
                    fileOff = irand(17, 17);
                } else {
                    fileOff = irand(17, 33);
                }
            } else {
                if (level == 1) {
                    fileOff = irand(18, 19);
                } else if (level == 2) {
                    fileOff = irand(25, 26);
                } else if (level == 3) {
                    fileOff = irand(27, 30);
                } else if (level == 4) {
                    fileOff = irand(23, 24);
                } else if (level == 5) {
                    fileOff = irand(20, 22);
                } else {
                    fileOff = irand(31, 32);

                }

            }
            spriteIds[0] = spriteTable[0][fileOff - 17];
            spriteIds[1] = spriteTable[1][fileOff - 17];
            spriteIds[2] = spriteTable[2][fileOff - 17];
            spriteIds[3] = (byte) (fileOff - 17);

        }

        try {
            int lPos = 0;
            byte[] appData = new byte[1640];
            cMIDlet.readResource("/data.bin", 0, appData, lPos, 1);
            try {

                // Example: with three texts of lengths 10, 20 and 5, lPos is 4 after the count and
                // table, and text 3 starts at 4+10+20 = 34 with length 5.
                byte textCount = appData[lPos++];
                lPos += textCount;
                int start = 0;
                for (int i = 0; i < fileOff - 1; ++i) {
                    start += appData[1 + i];
                }
                // data.bin layout: byte 0 is the number of texts, followed by a table of signed
                // one-byte lengths at index 1 onward, then the texts back to back. Text k starts
                // after the table plus the lengths of texts 1..k-1 and is appData[k] bytes long.
                // Each entry is at most 127 bytes and the whole file must fit in 1640 bytes.
                text = new String(appData, lPos + start, appData[fileOff]);
                textBuffer = new StringBuffer(text);
                // Each value is inserted in front of its marker, which stays in the text and is
                // drawn by drawGlyph as a 2-pixel gap: '*' gets the current score target, '|' the
                // brand and '%' the trick of selection[2].
                if (text.indexOf("*") != -1) {
                    textBuffer.insert(text.indexOf("*"), Skater.scoreTargets[level - 1][(3 * selection[3]) + medals[selection[2]][selection[3]]]);
                    text = textBuffer.toString();
                }
                if (text.indexOf("|") != -1) {

                    textBuffer.insert(text.indexOf("|"), brands[selection[2]]);
                    text = textBuffer.toString();
                }
                if (text.indexOf("%") != -1) {
                    textBuffer.insert(text.indexOf("%"), tricks[selection[2]]);
                    text = textBuffer.toString();
                }


                text = textBuffer.toString();

                resultPending = false;

            } catch (Exception e) {
                System.out.println("Fatal Error:Couldn't read text ");
            }
            appData = null;
            System.gc();

        } catch (Exception e) {
        }

    }

    /**
     * Draws one character of the 5 by 7 bitmap font in images[1] at (textX, textY) and advances
     * textX by its width. The atlas rows are at y 0 (A to S), 7 (T to Z, digits from cell 7, '-'
     * at 17), 14 (a to s) and 21 (t to z, then . : ! ' , ? in cells 7 to 12). In GAME it also
     * redraws sprites[10] and small line shapes near (71, 28) that alternate every two characters
     * and vary with outcome.
     */
    static void drawGlyph(Graphics graphics, int letter, int lineOffX, int index) {
        if (state == GAME) {

            sprites[10].draw(graphics);
            if ((index % 4) < 2) {

                graphics.setClip(0, 0, 96, 65);

                if (outcome == 0) {
                    graphics.setColor(0x000000);
                    graphics.drawLine(71, 28, 72, 28);
                } else if (outcome == 1) {
                    graphics.setColor(0x000000);
                    graphics.drawLine(70, 27, 73, 27);
                    graphics.drawLine(71, 28, 72, 28);
                } else {
                    graphics.setColor(0x000000);
                    graphics.drawLine(71, 28, 72, 28);
                }
            } else {
                graphics.setClip(0, 0, 96, 65);

                if (outcome == 0) {
                    graphics.setColor(0x000000);
                    graphics.drawLine(70, 27, 72, 27);
                    graphics.drawLine(73, 28, 73, 28);
                    graphics.drawLine(71, 29, 72, 29);
                } else if (outcome == 1) {
                    graphics.setColor(0x000000);
                    graphics.drawLine(69, 27, 73, 27);
                    graphics.drawLine(70, 28, 70, 28);
                    graphics.drawLine(73, 28, 73, 28);
                    graphics.drawLine(71, 29, 72, 29);
                } else {
                    graphics.setColor(0x000000);
                    graphics.drawLine(70, 28, 72, 28);
                    graphics.drawLine(71, 29, 72, 29);
                }
            }
        }
        if (letter == '#') {
            textX = (byte) lineOffX;
            textY += 8;
        } else if ((letter >= 'A') && (letter <= 'Z')) {

            if (((letter >= 'A') && (letter <= 'H')) || ((letter >= 'J') && (letter <= 'L')) || ((letter >= 'N') && (letter <= 'S'))) {

                graphics.setClip(textX, textY, 5, 7);

                graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'A') * 5), textY, Graphics.TOP | Graphics.LEFT);

                textX += 5;

            } else if ((letter == 'U') || (letter == 'Z')) {
                graphics.setClip(textX, textY, 5, 7);
                graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'T') * 5), textY - 7, Graphics.TOP | Graphics.LEFT);

                textX += 5;

            } else if ((letter == 'I') || (letter == 'T')) {

                graphics.setClip(textX, textY, 5, 7);
                if (letter == 'I') {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'A') * 5), textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'T') * 5), textY - 7, Graphics.TOP | Graphics.LEFT);
                }
                textX += 4;
            } else if ((letter == 'M') || (letter == 'V') || (letter == 'W') || (letter == 'Y') || (letter == 'X')) {
                graphics.setClip(textX, textY, 5, 7);


                if (letter == 'M') {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'A') * 5), textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'T') * 5), textY - 7, Graphics.TOP | Graphics.LEFT);
                }

                textX += 6;

            }

        } else if ((letter >= '0') && (letter <= '9')) {


            graphics.setClip(textX, textY, 5, 7);
            graphics.drawImage(cMIDlet.images[1], textX - ((letter - 41) * 5), textY - 7, Graphics.TOP | Graphics.LEFT);

            // Digits advance 4, '1' only 3.
            if (letter == '1') textX += 3;
            else textX += 4;

        } else if ((letter == '.') || (letter == ':') || (letter == '!') || (letter == '\'') || (letter == ',')) {

            // Punctuation uses a 3-pixel clip and advances 2.
            graphics.setClip(textX, textY, 3, 7);
            if ((letter == '.')) graphics.drawImage(cMIDlet.images[1], textX - ((letter - 39) * 5), textY - 21, Graphics.TOP | Graphics.LEFT);
            else if ((letter == ':')) graphics.drawImage(cMIDlet.images[1], textX - ((letter - 50) * 5), textY - 21, Graphics.TOP | Graphics.LEFT);
            else if ((letter == '!')) graphics.drawImage(cMIDlet.images[1], textX - ((letter - 24) * 5), textY - 21, Graphics.TOP | Graphics.LEFT);
            else if ((letter == '\'')) graphics.drawImage(cMIDlet.images[1], textX - ((letter - 29) * 5), textY - 21, Graphics.TOP | Graphics.LEFT);
            else if ((letter == ',')) graphics.drawImage(cMIDlet.images[1], textX - ((letter - 33) * 5), textY - 21, Graphics.TOP | Graphics.LEFT);
            textX += 2;


        } else if ((letter == '-') || (letter == '?')) {

            graphics.setClip(textX, textY, 5, 7);
            if (letter == '-') graphics.drawImage(cMIDlet.images[1], textX - ((letter - 28) * 5), textY - 7, Graphics.TOP | Graphics.LEFT);
            else if (letter == '?') graphics.drawImage(cMIDlet.images[1], textX - ((letter - 51) * 5), textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
            textX += 4;


        } else if ((letter >= 'a') && (letter <= 'z')) {
            // Lower case: most advance 4, i 2, m and w 6, x 5, and c, f, j, l, r, s and t 3.
            if (((letter >= 'a') && (letter <= 'b')) || ((letter >= 'd') && (letter <= 'e')) || ((letter >= 'g') && (letter <= 'h')) || (letter == 'k') || ((letter >= 'n') && (letter <= 'q')) || ((letter >= 'u') && (letter <= 'v')) || ((letter >= 'y') && (letter <= 'z'))) {

                graphics.setClip(textX, textY, 5, 7);
                if (letter < 'u') {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'a') * 5), textY - 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 't') * 5), textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
                }
                textX += 4;


            } else if (letter == 'i') {
                graphics.setClip(textX, textY, 3, 7);
                graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'a') * 5), textY - 14, Graphics.TOP | Graphics.LEFT);
                textX += 2;
            } else if ((letter == 'm') || (letter == 'w')) {
                graphics.setClip(textX, textY, 5, 7);

                if (letter == 'm') {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'a') * 5), textY - 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 't') * 5), textY - 7 - 14, Graphics.TOP | Graphics.LEFT);
                }

                textX += 6;


            } else if (letter == 'x') {

                graphics.setClip(textX, textY, 5, 7);
                graphics.drawImage(cMIDlet.images[1], textX - ((letter - 't') * 5), textY - 7 - 14, Graphics.TOP | Graphics.LEFT);

                textX += 5;

            } else if ((letter == 'c') || (letter == 'f') || (letter == 'j') || (letter == 'r') || (letter == 's') || (letter == 't') || (letter == 'l')) {

                graphics.setClip(textX, textY, 5, 7);
                if (letter < 't') {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 'a') * 5), textY - 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(cMIDlet.images[1], textX - ((letter - 't') * 5), textY - 7 - 14, Graphics.TOP | Graphics.LEFT);

                }
                textX += 3;

            }

        } else {
            // Any other character, such as a space or a placeholder marker, only advances 2.
            textX += 2;
        }

        graphics.setClip(0, 0, 96, 65);

    }


    /**
     * On failure the slot keeps its previous value and a message is printed, so callers test the
     * slot for null.
     */
    static void loadImage(int slot, String fileName) {
        try {
            cMIDlet.images[slot] = Image.createImage(fileName);
        } catch (Exception e) {
            System.out.println("load image " + fileName + "err");
        }
    }

    /**
     * Each spts.bin entry starts with four 2-byte fields: frame width, sheet height, frame count
     * and the number of run bytes. The rest of the entry is copied out. Any read or size mismatch
     * is caught and printed, and sprites[spriteId] keeps its old value.
     */
    static void loadSprite(int spriteId, int palette) {
        try {

            int size = cMIDlet.readResource("/spts.bin", spriteId, cMIDlet.buffer, 0, 1);
            int fw = cMIDlet.readInt(cMIDlet.buffer, 0, 2);
            int fh = cMIDlet.readInt(cMIDlet.buffer, 2, 2);

            int numFrames = cMIDlet.readInt(cMIDlet.buffer, 4, 2);

            int runCount = cMIDlet.readInt(cMIDlet.buffer, 6, 2);
            byte[] runs = new byte[runCount + 2];

            int framesDataLen = size - 8;
            System.arraycopy(cMIDlet.buffer, 8, runs, 0, framesDataLen);


            sprites[spriteId] = new AnimatedSprite(
                    fw, fh, numFrames, palette, runs);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Resets run visuals: skater ids 0 to 9 visible, image ids 10 to 32 hidden, interface sprites
     * at fixed spots, sprites 16 and 17 stopped, and scrollX and scrollY back to 0.
     */
    static void placeSprites() {
        for (short id = 0; id <= 9; id++) {
            spriteVisible[id] = true;
        }
        for (short id = 10; id <= 32; id++) {
            spriteVisible[id] = false;
        }
        sprites[10].setPosition(61, 8);
        sprites[11].setPosition(62, 20);
        sprites[12].setPosition(70, 12);
        sprites[16].setFrame(-1);
        sprites[17].setPosition(1, 53);
        sprites[17].setFrame(-1);
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Step 0 loads saved progress, 1 and 2 the three palettes, and 3 to 7 the ten skater sprites
     * two at a time with palette 0.
     */
    static void loadSpriteSet(int set) {
        switch (set) {
            case 0:
                Skater.loadProgress();
                break;
            case 1:
                AnimatedSprite.loadPalette("/0.pal", 0);
                break;
            case 2:
                AnimatedSprite.loadPalette("/1.pal", 1);
                AnimatedSprite.loadPalette("/2.pal", 2);
                break;
            case 3:
                loadSprite(0, 0);
                loadSprite(1, 0);
                break;
            case 4:
                loadSprite(2, 0);
                loadSprite(3, 0);
                break;
            case 5:
                loadSprite(4, 0);
                loadSprite(5, 0);
                break;
            case 6:
                loadSprite(6, 0);
                loadSprite(7, 0);
                break;
            case 7:
                loadSprite(8, 0);
                loadSprite(9, 0);
                break;

        }
    }

    /**
     * True until the first contest medal of level 1 has been won.
     */
    static boolean isFirstPlay() {
        if (medals[0][0] == 0) return true;
        else return false;
    }

    /**
     * A contest run passes when fewer than 3 medals are held for the slot and the score reaches
     * the target for the next one: with one medal in column 0 the target is
     * scoreTargets[selection[2]][1]. Every call, free tour included, raises bestScores for the
     * slot.
     */
    static boolean checkUnlock() {
        boolean unlocked;
        if (!freeTour) {

            if (medals[selection[2]][selection[3]] < 3) {
                if (Skater.score >= Skater.scoreTargets[selection[2]][(3 * selection[3]) + medals[selection[2]][selection[3]]]) {
                    unlocked = true;
                } else {
                    unlocked = false;
                }
            } else {
                unlocked = false;
            }
        } else unlocked = false;
        if (Skater.score > bestScores[selection[2]][selection[3]])
            bestScores[selection[2]][selection[3]] = Skater.score;

        return unlocked;
    }

    /**
     * Allocates the 14 key slots and 9 image slots, loads the menu, logo and font images and the
     * sounds, and creates Skater. It sets MAP_LOADING with loadStep 0, so the first paint switches
     * to LOAD_SPR; run() and keyPressed both read keyboard, so this comes before either.
     */
    void initGame() {

        keyboard = new byte[14];
        for (int i = 0; i < keyboard.length; ++i) {
            keyboard[i] = 0;
        }

        cMIDlet.images = new Image[9];


        loadImage(0, "/m.png");

        loadImage(4, "/logo.png");
        loadImage(1, "/font.png");

        cMIDlet.loadSounds();
        sleep(60);
        gameLogic = new Skater(this);
        state = MAP_LOADING;
        loadStep = 0;

        resumeAllowed = false;

        firstRun = true;

        System.gc();
        sleep(10);
    }





    /**
     * Clears the screen to dark blue and draws images[0] at the origin as the backdrop.
     */
    static void drawBackground(Graphics graphics) {
        graphics.setColor(0x000055);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(0x0000);
        graphics.setClip(0, 0, 96, 65);
        graphics.drawImage(cMIDlet.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Types a whole string at (tox, toy), with '#' returning to tox; it overwrites charPos and the
     * pen used by the typing in paint.
     */
    static void drawText(int tox, int toy, String text, Graphics graphics) {
        charPos = 0;

        textY = (byte) toy;
        textX = (byte) tox;
        while (charPos < text.length()) {
            drawGlyph(graphics, text.charAt(charPos), tox, charPos);
            ++charPos;
        }

    }

    /**
     * Marks any other held direction slot as released, so a new direction press replaces the
     * previous one.
     */
    static void clearOtherKeys(byte index) {
        for (int i = 0; i < 4; ++i) {
            if ((keyboard[i] == 2) && (i != index)) keyboard[i] = -1;
        }

    }

    /**
     * Draws with the device's medium proportional font in a fixed light blue, clip reset to the
     * whole screen.
     */
    static void drawLabel(String text, int toX, int toY, boolean dark, Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.setColor(0x7878ff);
        graphics.setClip(0, 0, 96, 65);
        graphics.drawString(text, toX, toY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Maps key codes to slots: confirm 13 (two codes and, outside GAME, keypad 5), back 11, and
     * direction slots 3, 2, 1 and 0, also reached from keypad 6, 4, 8 (and 5 in GAME) and 2. A
     * press sets 1, or 2 if the slot was already 1. Nothing at all happens while busy.
     */
    protected void keyPressed(int key) {
        if (!busy) {

            switch (key) {
                case -11:
                    state = EXIT;
                    break;

                case -7:
                case Canvas.KEY_NUM0:
                    keyboard[13] = (byte) ((keyboard[13] == 1) ? 2 : 1);
                    break;

                case -6:
                    keyboard[11] = (byte) ((keyboard[11] == 1) ? 2 : 1);
                    break;

                case Canvas.KEY_NUM6:
                case -4:
                    clearOtherKeys((byte) 3);
                    keyboard[3] = (byte) ((keyboard[3] == 1) ? 2 : 1);
                    break;

                case Canvas.KEY_NUM4:
                case -3:
                    clearOtherKeys((byte) 2);
                    keyboard[2] = (byte) ((keyboard[2] == 1) ? 2 : 1);
                    break;

                case -2:
                    keyboard[1] = (byte) ((keyboard[1] == 1) ? 2 : 1);
                    break;

                case Canvas.KEY_NUM2:
                case -1:
                    clearOtherKeys((byte) 0);
                    keyboard[0] = (byte) ((keyboard[0] == 1) ? 2 : 1);
                    break;

                case Canvas.KEY_NUM5:
                    if (state == GAME) {
                        clearOtherKeys((byte) 1);
                        keyboard[1] = (byte) ((keyboard[1] == 1) ? 2 : 1);
                    } else {
                        keyboard[13] = (byte) ((keyboard[13] == 1) ? 2 : 1);
                    }
                    break;

                case Canvas.KEY_NUM8:
                    clearOtherKeys((byte) 1);
                    keyboard[1] = (byte) ((keyboard[1] == 1) ? 2 : 1);
                    break;


            }
            // Any key ends the waits of phase 3, which starts play, and phase 8, which opens
            // CONTEST_MESSAGE with resultPending set for the next run.
            if (playPhase == 3) {
                playPhase = -2;
                clearKeys();
            } else if (playPhase == 8) {
                resultPending = true;
                playPhase = 10;
                clearKeys();
                state = CONTEST_MESSAGE;
                needsRedraw = true;


            }

        }
    }


    /**
     * Only direction slots are released; releasing a slot already at -1 sets it idle. This is not
     * blocked by busy.
     */
    protected void keyReleased(int key) {

        switch (key) {

            case -4:
            case Canvas.KEY_NUM6:
                keyboard[3] = (byte) ((keyboard[3] == -1) ? 0 : -1);
                break;
            case -3:
            case Canvas.KEY_NUM4:
                keyboard[2] = (byte) ((keyboard[2] == -1) ? 0 : -1);
                break;

            case -2:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM8:
                keyboard[1] = (byte) ((keyboard[1] == -1) ? 0 : -1);
                break;
            case -1:
            case Canvas.KEY_NUM2:
                keyboard[0] = (byte) ((keyboard[0] == -1) ? 0 : -1);
                break;

        }
    }


    /**
     * White rounded box with a black outline inset by one pixel.
     */
    static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(x, y, w, h, 4, 4);
        graphics.setColor(0x00000);
        graphics.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 4, 4);
    }


    /**
     * Clears column, level and every medal and saves; bestScores are left as they are.
     */
    static void resetProgress() {
        progress[0] = 0;
        progress[1] = 0;
        for (int i = 0; i < 6; ++i) {
            medals[i][0] = 0;
            medals[i][1] = 0;
        }
        Skater.saveProgress();
    }

    /**
     * Restarts any text being typed from its first character and makes the next paint draw the
     * whole current screen.
     */
    public static void resetView() {
        switch (state) {
            case GAME:
                if ((playPhase == 1) || (playPhase == 2) || (playPhase == 7) || (playPhase == 6)) {
                    resetTextPosition(7, 14);
                }
                break;
            case SPONSOR_LOADING:
                resetTextPosition(4, 6);
                break;

        }
        needsRedraw = true;
        System.gc();

    }

    /**
     * Drops every image slot, then saves progress.
     */
    void releaseResources() {
        System.gc();
        for (byte i = 0; i < cMIDlet.images.length; ++i) {
            cMIDlet.images[i] = null;
        }

        System.gc();
        sleep(60);
        Skater.saveProgress();

    }

    /**
     * Sets all 14 slots idle, so pending presses and releases are forgotten.
     */
    static void clearKeys() {
        for (int i = 0; i < 14; ++i) {
            keyboard[i] = 0;
        }

    }

    /**
     * 0 turns both layers off, as the sponsor screen uses. Any other value turns on layer 0 except
     * in world 4 and layer 1 in worlds 4 to 6, so world 2 gets layer 0 only, world 4 layer 1 only
     * and world 5 both, where drawScene uses layer 0 first.
     */
    static void setLayerActive(int switchLayer) {
        if (world != 4) {
            if (switchLayer == 0) layerActive[0] = false;
            else layerActive[0] = true;
        }

        if (world > 3) {
            if (switchLayer == 0) layerActive[1] = false;
            else layerActive[1] = true;
        }
    }
}
