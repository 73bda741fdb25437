/*
 * Runs the whole game as a frame-driven state machine. Each paint call measures elapsed time,
 * turns the raw key counters into a snapshot for this frame, and then executes one step of the
 * current numbered state. Those states cover start-up loading, menus, cup, race and car selection,
 * the race itself, the pause screens and the result screens. States hand control to each other
 * through setState and setStateVia. The step, redraw and firstFrame fields and the menuDirty flags
 * decide what a state draws or loads on a given frame, so heavy loading is spread across many
 * frames. Progress, records and unlocks live in static fields shared with the car, sprite and
 * utility classes, and are passed to syncRecords at menu boundaries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose paint call performs one complete frame. Every field is static, so there is a single
 * game, and other classes read values such as state, keys, graphics, tick and player directly from
 * here.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Text ids of the main menu rows, built in state 1. With InfoScreen's extra menu there are
     * seven rows, and the third id depends on extraMenuType; without it there are six. State 17
     * shifts its help-text index for rows 2 and up to cover the difference.
     */
    private static int[] mainMenuItems;
    private static int[] smallMenuItems;
    private static int[] optionsMenuItems;
    private static int[] pauseMenuItems;
    private static int[] helpTextIds;
    /**
     * Ragged table of menu descriptions built in state 1. It has 19 rows when the extra menu
     * exists and 18 otherwise. Row 0 is two entries longer in the extra-menu layout, and row 18
     * exists only in that layout.
     */
    private static int[][] menuDefs;
    /**
     * Twenty-two ascending thresholds from 0 to 100. progress indexes into this table, and the
     * main menu cheat moves progress to the last index, 21.
     */
    private static byte[] progressTable;
    private static int[] bonusTimes;
    private static int[] scoreGoals;
    /**
     * Text ids 45 to 51, one per game mode 0 to 6. State 28 reaches the same ids by adding the
     * mode to 45.
     */
    private static int[] modeNameIds;
    /**
     * Number of cups. Each cup owns five consecutive race slots, so the per-race arrays are
     * trackCount * 5 long; with three cups that is 15.
     */
    private static int trackCount = 3;
    private static int[][] trackInfo;
    /**
     * Number of selectable cars. It sizes carUpgrades and carSettings and bounds the car-select
     * list in state 29.
     */
    private static int carCount = 4;
    /**
     * One row per car; column 1 is the text id of the name that state 29 draws for selectedCar.
     */
    private static int[][] carInfo;
    /**
     * Key indices that must arrive as one-frame events in exactly this order on the main menu to
     * toggle cheats.
     */
    private static int[] cheatKeys;
    /**
     * Flipped by key 8 during a race while cheats are on. Together with cheatsEnabled it paints
     * the player's segment and coordinates across the top 12 pixels.
     */
    private static boolean showDebug = false;
    private static int[] quitMenuItems;
    private static int[] endMenuItems;
    /**
     * Drawing target for the current frame; paint points it at the screen Graphics before any
     * state runs.
     */
    static Graphics graphics = null;
    /**
     * Key snapshot for this frame, copied from keyCounters at the start of paint. A value of 0
     * means idle, a positive value counts held frames, and a negative value is an event to act on
     * in this frame only.
     */
    static byte[] keys;
    /**
     * Running key counters that the snapshot is taken from. paint ages them and stops positive
     * counts at 126, so a byte held for a long time never wraps.
     */
    private static byte[] keyCounters;
    /**
     * Maps a key index to an InfoScreen action code. It exists only while states 6 and 8 run and
     * is set to null when they finish.
     */
    private static byte[] keyMap;
    /**
     * True during the first frame after a state change. It is copied from stateChanged at the end
     * of every paint, so states use it for one-time setup.
     */
    private static boolean firstFrame;
    private static boolean stateChanged;
    private static boolean suspended = false;
    private static long now;
    /**
     * paint does nothing at all unless active is true and suspended is false; time is not measured
     * either, so the gap shows up in the next frame's frameTime.
     */
    private static boolean active = false;
    /**
     * Counts frames outside the pause menu (44) and the in-game help (47). Blinking arrows test
     * frameCount % 7, so they stop blinking while either screen is shown.
     */
    static int frameCount = 0;
    /**
     * Milliseconds between the starts of this paint and the previous one.
     */
    private static int frameTime = 0;
    private static long lastFrameTime = 0L;
    /**
     * Milliseconds accumulated from frameTime. The blinking prompts test its low nine bits.
     */
    private static long totalTime = 0L;
    /**
     * Case number run this frame. -1 matches no case, so after an uncaught throwable or the exit
     * sequence of state 0, frames only keep time.
     */
    static int state;
    /**
     * Previous state. It is read to restore the main menu selection, to leave the in-game help,
     * and by the option and sub menus.
     */
    private static int prevState;
    /**
     * Destination used by the transit states 12, 13, 36, 42 and 53 when they finish.
     */
    private static int nextState;
    /**
     * Race state to return to when the pause menu is left through state 43.
     */
    private static int pausedState;
    /**
     * Sub-step within the current state. It spreads loading over frames and sequences timed
     * screens, and states reset it to 0 on entry.
     */
    private static byte step;
    /**
     * Requests a full repaint. Most states draw their static parts only while it is set and then
     * clear it.
     */
    private static boolean redraw;
    /**
     * Forces a race state into the pause menu without calling pauseGame. It is cleared at the end
     * of every paint.
     */
    private static boolean interrupted;
    private static String statusText;
    private static boolean loaded = false;
    /**
     * Time unit for race timers: frameTime * 4, so one millisecond is four units. It is divided by
     * 3 while slow motion runs.
     */
    static int tick;
    private static Graphics bufferGraphics;
    /**
     * Offscreen image drawn by beginOffscreen/endOffscreen and shown with blitOffscreen. The
     * credits screen reuses it as a ring of text rows. Transit states set it to null.
     */
    private static Image bufferImage;
    /**
     * Pointer drawn beside the main menu when the extra menu exists, with anchor 6, which is left
     * edge and vertical center.
     */
    private static Image arrowImage;
    /**
     * Offset added to string ids and passed to loadText to choose the text language.
     */
    private static int language;
    /**
     * Moment the splash logo was last painted. State 2 leaves the splash 3000 ms after this.
     */
    private static long splashTime;
    /**
     * Start of the two-page intro in state 15. Page one lasts until 4000 ms after it and page two
     * until 8000 ms.
     */
    private static long introStart;
    private static Image logoImage;
    private static Image titleImage;
    /**
     * Text drawn by drawLoading. States 12 and 41 rebuild it from a prefix and a random tip unless
     * keepLoadingText is set.
     */
    private static String loadingText;
    /**
     * Starts true and is turned off in states 3 and 7, so the main menu arrow stops once the info
     * screen has been visited.
     */
    private static boolean showArrow;
    private static int arrowX;
    private static int arrowY;
    /**
     * Highlighted index for each of ten menu levels. The top menus use levels 0 and 1, and sub
     * menus use menuLevel.
     */
    private static int[] selection;
    /**
     * Cleared while the highlighted cup, race or car is locked, and set again when an unlocked one
     * is highlighted.
     */
    private static boolean selectable;
    /**
     * Per-level flag meaning that the level's list must be redrawn this frame.
     */
    private static boolean[] menuDirty;
    private static int[] menuScroll;
    /**
     * Level that the option, race and car states use into selection and menuDirty.
     */
    private static int menuLevel;
    private static int menuPage;
    /**
     * Current choice: index 1 holds the cup and index 2 the race within that cup (0 to 4).
     */
    private static byte[] raceSetup;
    /**
     * For each game mode, a list of string ids for the tutorial pages; an entry of 0 ends that
     * mode's list.
     */
    private static int[][] tutorialTexts;
    /**
     * Current event type. Mode 0 is judged on position, 1 on timePenalty, 2 on score, 3 on jump
     * distance, 4 and 5 on position against one opponent, and 6 on time left. Mode 7 is the
     * throwing event, which runs no car physics.
     */
    static int gameMode;
    /**
     * For modes 4 and 5, column 9 of the race's trackData row, set when the next race is started
     * from the result screen.
     */
    static int targetValue;
    /**
     * Set to 4000 by a key press on the title screen. The step that follows zeroes it, and the
     * frame after that enters the main menu.
     */
    private static int waitTimer;
    private static boolean won;
    /**
     * Starts true in state 1. While it is false, the pause key in race states opens the pause
     * menu. State 42 goes to the main menu when it is false and to nextState when it is true.
     */
    static boolean raceOver;
    /**
     * Twenty-one race values. Index 20 holds the race time from computeRaceTime, and index 19
     * feeds the score in mode 2.
     */
    static int[] raceStats;
    private static String creditsLine;
    /**
     * Character position in creditsLine where the next credits row starts.
     */
    private static int creditsPos;
    /**
     * String id of the credits text being laid out; it runs from 160 to 280 and then wraps.
     */
    private static int creditsIndex;
    /**
     * Last scroll value of the credits ring, from 0 to 109. Dividing by 10 gives the ring row in
     * use.
     */
    private static int creditsScroll;
    /**
     * Set by state 39. It makes state 34 return to the main menu instead of the cup list.
     */
    private static boolean quickRace;
    private static byte[][] carUpgrades;
    private static byte[][] carSettings;
    /**
     * Number of rows in the options list, taken from optionsMenuItems.
     */
    private static byte itemCount;
    /**
     * Indexed by track, then a second index, then a column. Column 2 is compared with progress for
     * quick races, column 3 is shown on the race card, column 5 divided by 50 picks a text id, and
     * column 9 is the chase target.
     */
    private static int[][][] trackData;
    /**
     * Maps a car index to the menuSprites entry used to draw it on the car-select screen.
     */
    private static int[] carSpriteIndex;
    /**
     * Counts down by tick while helpStep is -1. Once helpStep has started, each frame sets it back
     * to 16000.
     */
    private static int helpTimer = 0;
    private static int helpStep = -1;
    private static boolean replayMode;
    /**
     * 0 means sound is off; otherwise music plays. It is set from the first start-up question and
     * changed by toggleSound.
     */
    static int soundMode;
    /**
     * One-shot flag so that menu music starts once. State 42 sets it again after a race.
     */
    private static boolean playMenuMusic = true;
    private static int cash;
    private static int bestCash;
    /**
     * Highest race tier allowed. A cup or race is locked while unlockLevel is below its cupRaces
     * column 3. The cheat sets it to 15.
     */
    private static byte unlockLevel = 1;
    /**
     * Index into progressTable. Quick race allows only the cups whose trackData column 2 does not
     * exceed it.
     */
    private static int progress;
    /**
     * Best result per race at index cup * 5 + race; 0 means there is no record yet.
     */
    private static int[] bestRecords;
    private static byte[] raceMedals;
    /**
     * Bit mask of cars usable in free play; bit n unlocks car n. A value of 1 allows only car 0,
     * and the cheat's 15 allows cars 0 to 3.
     */
    private static byte unlockedCars;
    private static byte[] raceResults;
    /**
     * Start bonus, set to a quarter of bonusBase when the launch at the end of the countdown lands
     * in the good window.
     */
    static int bonus;
    static int bonusBase;
    /**
     * Grows by tick on the result screen. The jingle plays only while it is still 0.
     */
    private static long resultTime;
    /**
     * Bit flags raised for the car and sound code: 0x10 on a position change, 0x20000 and 0x40000
     * when revving crosses the speed limit, and 0x80000 for a good launch.
     */
    static int eventFlags;
    private static int lastPosition;
    /**
     * Value tested when the countdown ends to decide whether the launch earns the start bonus.
     */
    private static int launchValue;
    /**
     * Race and title sprites. Entry 0 is the title art, loaded lazily and dropped on the main
     * menu; entry 9 holds the throwing event's parts.
     */
    static Sprite[] sprites;
    private static Sprite[] menuSprites;
    private static Sprite[] uiSprites;
    /**
     * 20480 ints, exactly 128 * 160, the screen size. It is shared with Sprite as Sprite.buffer.
     */
    private static int[] pixelBuffer;
    /**
     * Set to 6000 when the message banner finishes building; it is reduced elsewhere.
     */
    private static int messageTimer;
    /**
     * String id written into the message banner.
     */
    private static int messageId;
    private static Graphics messageGraphics;
    /**
     * Counts down from 2 to build the banner over three frames. Below 0 it does nothing.
     */
    private static int messageStep;
    /**
     * Counts down by tick in state 53. When it drops below 0 the player is placed back on the
     * track.
     */
    static int respawnTimer;
    /**
     * Bitmap fonts. Only fonts[0] is loaded here, and palette changes on it select the highlight
     * colours.
     */
    static Sprite[] fonts;
    private static Sprite iconSprite;
    /**
     * Remaining slow-motion time in tick units. While it is positive, race time advances at one
     * third speed.
     */
    private static int slowMotionTimer;
    private static boolean slowMotion;
    /**
     * For each of two fonts, maps a character code (below 560) to its glyph index. Codes without a
     * glyph map to 0.
     */
    private static short[][] fontCharMap;
    /**
     * Four metric values per font, read from the font data after a 4-byte skip.
     */
    private static short[][] fontMetrics;
    /**
     * Current camera height, eased toward cameraHeights for the player's camera mode while
     * cameraBlend is positive.
     */
    static int cameraHeight;
    /**
     * Current camera distance. The countdown pins it to 280, and afterwards cameraBlend eases it
     * toward cameraDistances.
     */
    private static int cameraDistance;
    /**
     * Extra distance the camera sits behind the player. It decays by 200 * tick >> 12 per frame
     * until it reaches 0.
     */
    static int cameraLead;
    /**
     * Heading change of the track between the camera and the player, from the current segment's
     * curve scaled by posY.
     */
    static int cameraSlope;
    /**
     * Eased copy of the camera segment's hill value, used to derive the horizon tilt.
     */
    private static int cameraCurve;
    /**
     * Segment the camera stands in. It is the player's segment or the one before it, wrapping at
     * segmentCount.
     */
    private static int cameraSegment;
    /**
     * Camera position inside cameraSegment, in the same 0 to 1023 units as posY.
     */
    private static int cameraOffset;
    /**
     * Lateral camera position: the player's posX corrected for track curvature, plus cameraSway.
     */
    private static int cameraX;
    /**
     * Lateral camera lag that follows the player's lateralForce, limited to ±150.
     */
    private static int cameraSway;
    /**
     * Vertical camera bob, eased toward the player's verticalForce.
     */
    private static int cameraPitch;
    static int scrollBase;
    static int heightBase;
    /**
     * Remaining camera blend time in tick units. Camera values move toward their targets in
     * proportion to cameraBlend / 6000.
     */
    static int cameraBlend;
    /**
     * Screen row of the horizon: 67 plus half of cameraTilt.
     */
    static int horizonY;
    /**
     * Background offset in pixels, from 0 to 127, derived from the track heading.
     */
    private static int backgroundScroll;
    private static int horizonOffset;
    /**
     * Screen row where the road meets the background. It is kept at 21 or more so that it stays
     * below the top of the play area.
     */
    private static int horizonLine;
    /**
     * Divisor that scales heading, height and tilt into screen units.
     */
    private static int depthScale;
    private static int cameraTilt;
    private static int timeStyle;
    /**
     * Colour of the 20-pixel soft-key strip at the bottom of the paused race screens.
     */
    private static int softKeyColor;
    /**
     * Number of track segments. Segment indices wrap at this count.
     */
    static int segmentCount;
    /**
     * Curve value per segment. Multiplying it by posY >> 10 gives the heading change within that
     * segment.
     */
    static int[] segmentCurves;
    /**
     * Hill value per segment, used the same way for height.
     */
    static int[] segmentHills;
    /**
     * Camera distance target for each camera mode; cameraHeights and cameraTilts hold the matching
     * height and tilt targets.
     */
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraTilts;
    /**
     * The player's car. State 48 drives it with input; the countdown and respawn states also reset
     * and rev it.
     */
    static Car player;
    /**
     * The single rival car, driven by updateAI.
     */
    static Car opponent;
    /**
     * Race placing, where 0 means ahead. It is compared with lastPosition to raise an event.
     */
    static int position;
    /**
     * Countdown clock in tick units. Each 4000 units is one second of real time.
     */
    private static int introTimer;
    /**
     * Laps to complete. A race ends once the player's lap exceeds it.
     */
    static int lapCount;
    /**
     * How many keys of cheatKeys have been matched so far.
     */
    private static int cheatIndex;
    private static boolean cheatsEnabled;
    /**
     * Added to raceStats[19] before the shift that produces score in mode 2.
     */
    static int scoreBase;
    private static int tickCount;
    /**
     * Incremented each time tickCount reaches a multiple of 30.
     */
    private static int secondCount;
    /**
     * Character codes in glyph order. Position i in this list becomes glyph i in fontCharMap.
     */
    private static int[] fontChars;
    /**
     * Bit mask per cup of races already finished; bit r is race r. It decides whether finishing a
     * race unlocks the next tier.
     */
    private static byte[] cupProgress;
    /**
     * Per cup and race, four values: column 0 is the game mode, 1 the track, 2 the car and 3 the
     * unlockLevel needed.
     */
    private static byte[][][] cupRaces;
    /**
     * When set, state 12 keeps the existing loadingText instead of picking a new tip.
     */
    private static boolean keepLoadingText;
    /**
     * Sound index restarted in state 48 whenever it is not playing and sound is on.
     */
    private static int raceMusic;
    /**
     * Full length of a screen shake, in tick units.
     */
    private static int shakeDuration;
    /**
     * Remaining shake time. The shake strength fades linearly as this runs down.
     */
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    /**
     * Sign of the shake offset, flipped each frame to make the picture jitter.
     */
    private static int shakeSign;
    private static int shakeStrength;
    /**
     * Mode 2 points, (scoreBase + raceStats[19]) >> 5.
     */
    private static int score;
    /**
     * Winning thresholds per cup: timePenalty limit, jump distance and score, in that order of the
     * three arrays.
     */
    private static int[] timeTargets;
    private static int[] distanceTargets;
    private static int[] scoreTargets;
    /**
     * Penalty subtracted from the race time in mode 1. The win test requires it to stay within the
     * cup's timeTargets entry.
     */
    public static int timePenalty;
    /**
     * Mode 1 race time minus timePenalty, floored at 0.
     */
    private static int adjustedTime;
    /**
     * Help id chosen by each menu state before drawHeader.
     */
    private static int helpId;
    /**
     * Set when the second main menu row is chosen. It frees car choice and skips cup unlocking.
     */
    private static boolean freePlay;
    /**
     * Set after the final race of cup 2 at unlockLevel 15. It sends the cup screen to the credits
     * and the credits to the extra screen.
     */
    private static boolean gameCompleted;
    /**
     * Car drawn and raced. In free play it is the highlighted car; in cups it comes from cupRaces
     * column 2.
     */
    private static int selectedCar;
    /**
     * Time the title banner cycle started. The banner slides in after 1500 ms and out after 15000
     * ms.
     */
    private static long bannerTime;
    /**
     * Banner's left edge. -120 means hidden; it moves 5 pixels per frame.
     */
    private static int bannerX;
    /**
     * Set while the player is on the ramp with jumpReady set. Leaving the ramp starts a jump.
     */
    private static boolean onRamp;
    private static boolean jumping;
    private static boolean jumpReady;
    private static int jumpStart;
    /**
     * Mode 3 jump length in tenths of a segment: 10 per whole segment, plus posY * 10 / 1024.
     */
    private static int jumpDistance;
    /**
     * Mode 6 time left in real milliseconds. It is reduced by frameTime, so slow motion does not
     * stretch it.
     */
    private static int timeLeft;
    /**
     * Total time spent paused, accumulated by state 43 from pauseStart.
     */
    private static long pausedTotal;
    private static long pauseStart;
    /**
     * Throw counter for mode 7. The event ends when it exceeds 2.
     */
    private static int attempt;
    /**
     * Throw phase: 0 waits for the key, 1 swings, 2 flies and lands, 3 shows the result.
     */
    private static int throwPhase;
    private static int throwScore;
    private static int throwDistance;
    /**
     * Swing angle, limited to ±Tuning.maxSwing, where the swing reverses.
     */
    private static int swingAngle;
    private static int swingDirection;
    private static int swingSpeed;
    /**
     * Thrown object offset from the pivot at screen point (80, 39). fixedX and fixedY keep the
     * same position in Utils fixed-point form during flight.
     */
    private static int objectX;
    private static int objectY;
    private static int velocityX;
    private static int velocityY;
    private static int fixedX;
    private static int fixedY;
    /**
     * Set for one frame on landing, so that scoreThrow runs exactly once per throw.
     */
    private static boolean throwLanded;
    /**
     * Landing animation frame. The drawing code advances it once per frame and the phase logic
     * waits for it to pass the last frame.
     */
    private static int landFrame;

    // One frame: advances timers, snapshots the keys and runs the current state.
    public final void paint(Graphics screen) {
        // frameTime is measured from the last painted frame. Any time spent inactive or suspended
        // therefore arrives here as one large frameTime and tick.
        if (active && !suspended) {
            frameTime = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = now;
            totalTime += (long) frameTime;
            if (state != 44 && state != 47) {
                frameCount++;
            }
            // a negative key value marks an event to be handled in this frame
            for (int key = 0; key < 15; key++) {
                // The counter is aged after the copy. A negative counter is shown once and then
                // cleared. A positive one keeps counting while below 126. For example, a count of
                // 3 is shown as 3 and becomes 4.
                keys[key] = keyCounters[key];
                if (keyCounters[key] != 0) {
                    if (keyCounters[key] < 0) {
                        keyCounters[key] = 0;
                    } else if (keyCounters[key] < 126) {
                        keyCounters[key]++;
                        // For the last two keys a positive count is negated right after
                        // incrementing. A count of 1 becomes -2, so the next frame sees -2 as an
                        // event and the counter then returns to 0. These keys therefore only ever
                        // report presses, never holds.
                        if (key >= 13) {
                            byte[] counters = keyCounters;
                            counters[key] = (byte) -counters[key];
                        }
                    }
                }
            }
            // Everything a state does runs inside this try. A throwable is printed and parks the
            // machine in state -1 instead of escaping paint.
            try {
                graphics = screen;
                int unusedX = 0;
                int unusedY = 0;
                // An 83 ms frame gives tick = 332. The race timers below count in these
                // quarter-millisecond units.
                tick = frameTime << 2;
                // Race states (48 and above) switch to the pause menu when interrupted, or on a
                // key 13 event, but not once the race is over and not during the tutorial pages of
                // state 52.
                if (state >= 48 && (interrupted || keys[13] < 0 && !raceOver && state != 52)) {
                    pausedState = state;
                    // pauseGame runs only for a key-triggered pause; an interruption goes straight
                    // to the pause menu.
                    if (!interrupted) {
                        pauseGame();
                    }
                    setState(44);
                    clearKeys();
                }
                switch (state) {
                    // Exit sequence over three frames: clear the screen and stop sounds, then
                    // syncRecords(true), then state -1, where nothing runs.
                    case 0:
                        if (step == 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 160);
                            Utils.stopAllSounds();
                            step++;
                            break;
                        }
                        if (step == 1) {
                            syncRecords(true);
                            step++;
                            break;
                        }
                        setState(-1);
                        break;
                    // Runs once. It builds the menu, text and race tables, allocates the shared
                    // buffers and per-race arrays, resets progress, and loads the two start-up
                    // images before moving to the splash, state 2.
                    case 1:
                        {
                            // Lets other threads run before InfoScreen starts up with the MIDlet,
                            // the display and the 128x160 screen size.
                            Thread.yield();
                            InfoScreen.init(GloftTOPG.instance, GloftTOPG.display, 128, 160);
                            // Whether InfoScreen offers an extra menu decides the main menu layout
                            // used from here on. The same test is repeated later for menuDefs and
                            // in states 17 and 22.
                            if (InfoScreen.hasExtraMenu()) {
                                (mainMenuItems = new int[7])[0] = 2;
                                mainMenuItems[1] = 3;
                                if (InfoScreen.extraMenuType() == 0) {
                                    mainMenuItems[2] = 19;
                                } else if (InfoScreen.extraMenuType() == 1) {
                                    mainMenuItems[2] = 20;
                                } else {
                                    mainMenuItems[2] = 17;
                                }
                                mainMenuItems[3] = 5;
                                mainMenuItems[4] = 6;
                                mainMenuItems[5] = 7;
                                mainMenuItems[6] = 10;
                            } else {
                                (mainMenuItems = new int[6])[0] = 2;
                                mainMenuItems[1] = 3;
                                mainMenuItems[2] = 5;
                                mainMenuItems[3] = 6;
                                mainMenuItems[4] = 7;
                                mainMenuItems[5] = 10;
                            }
                            (smallMenuItems = new int[2])[0] = 11;
                            smallMenuItems[1] = 41;
                            (optionsMenuItems = new int[2])[0] = 12;
                            optionsMenuItems[1] = 14;
                            (pauseMenuItems = new int[6])[0] = 16;
                            pauseMenuItems[1] = 17;
                            pauseMenuItems[2] = 18;
                            pauseMenuItems[3] = 22;
                            pauseMenuItems[4] = 21;
                            pauseMenuItems[5] = 23;
                            (helpTextIds = new int[6])[0] = 79;
                            helpTextIds[1] = 80;
                            helpTextIds[2] = 81;
                            helpTextIds[3] = 82;
                            helpTextIds[4] = 83;
                            helpTextIds[5] = 84;
                            (quitMenuItems = new int[3])[0] = 40;
                            quitMenuItems[1] = 41;
                            quitMenuItems[2] = 11;
                            (endMenuItems = new int[3])[0] = 40;
                            endMenuItems[1] = 41;
                            endMenuItems[2] = 11;
                            // The extra-menu layout adds one value to row 0 and a row 18, so row 0
                            // has 11 slots instead of 9.
                            if (InfoScreen.hasExtraMenu()) {
                                (menuDefs = new int[19][])[0] = new int[11];
                                menuDefs[0][0] = 17;
                                menuDefs[0][1] = 10;
                                menuDefs[0][2] = 103;
                                menuDefs[0][3] = 1;
                                menuDefs[0][4] = 1;
                                menuDefs[0][5] = 18;
                                menuDefs[0][6] = 8;
                                menuDefs[0][7] = 9;
                                menuDefs[0][8] = 10;
                                menuDefs[0][9] = 12;
                                menuDefs[18] = new int[1];
                                menuDefs[18][0] = 3;
                            } else {
                                (menuDefs = new int[18][])[0] = new int[9];
                                menuDefs[0][0] = 17;
                                menuDefs[0][1] = 10;
                                menuDefs[0][2] = 103;
                                menuDefs[0][3] = 1;
                                menuDefs[0][4] = 1;
                                menuDefs[0][5] = 8;
                                menuDefs[0][6] = 9;
                                menuDefs[0][7] = 10;
                                menuDefs[0][8] = 12;
                            }
                            menuDefs[1] = new int[7];
                            menuDefs[1][0] = 27;
                            menuDefs[1][1] = 105;
                            menuDefs[1][2] = 103;
                            menuDefs[1][3] = 2;
                            menuDefs[1][4] = 22;
                            menuDefs[1][5] = 23;
                            menuDefs[1][6] = 24;
                            menuDefs[2] = new int[4];
                            menuDefs[2][0] = 28;
                            menuDefs[2][1] = 105;
                            menuDefs[2][2] = 103;
                            menuDefs[2][3] = 3;
                            menuDefs[3] = new int[4];
                            menuDefs[3][0] = 29;
                            menuDefs[3][1] = 105;
                            menuDefs[3][2] = 103;
                            menuDefs[3][3] = 5;
                            menuDefs[5] = new int[1];
                            menuDefs[5][0] = 40;
                            menuDefs[6] = new int[1];
                            menuDefs[6][0] = 39;
                            menuDefs[7] = new int[1];
                            menuDefs[7][0] = -1;
                            menuDefs[8] = new int[6];
                            menuDefs[8][0] = 20;
                            menuDefs[8][1] = 105;
                            menuDefs[8][2] = 103;
                            menuDefs[8][3] = 777;
                            menuDefs[8][4] = 777;
                            menuDefs[8][5] = 12;
                            menuDefs[9] = new int[3];
                            menuDefs[9][0] = 21;
                            menuDefs[9][1] = 105;
                            menuDefs[9][2] = 10;
                            menuDefs[10] = new int[3];
                            menuDefs[10][0] = 22;
                            menuDefs[10][1] = 105;
                            menuDefs[10][2] = 10;
                            menuDefs[12] = new int[6];
                            menuDefs[12][0] = 18;
                            menuDefs[12][1] = 10;
                            menuDefs[12][2] = 103;
                            menuDefs[12][3] = -1;
                            menuDefs[12][4] = 7;
                            menuDefs[12][5] = 14;
                            menuDefs[14] = new int[3];
                            menuDefs[14][0] = 23;
                            menuDefs[14][1] = 10;
                            menuDefs[14][2] = 10;
                            menuDefs[16] = new int[4];
                            menuDefs[16][0] = 24;
                            menuDefs[16][1] = 105;
                            menuDefs[16][2] = 103;
                            menuDefs[16][3] = 13;
                            (progressTable = new byte[22])[0] = 0;
                            progressTable[1] = 1;
                            progressTable[2] = 3;
                            progressTable[3] = 5;
                            progressTable[4] = 8;
                            progressTable[5] = 11;
                            progressTable[6] = 14;
                            progressTable[7] = 18;
                            progressTable[8] = 22;
                            progressTable[9] = 26;
                            progressTable[10] = 30;
                            progressTable[11] = 35;
                            progressTable[12] = 40;
                            progressTable[13] = 45;
                            progressTable[14] = 50;
                            progressTable[15] = 55;
                            progressTable[16] = 60;
                            progressTable[17] = 65;
                            progressTable[18] = 70;
                            progressTable[19] = 75;
                            progressTable[20] = 85;
                            progressTable[21] = 100;
                            (bonusTimes = new int[3])[0] = 5000;
                            bonusTimes[1] = 2500;
                            bonusTimes[2] = 1000;
                            (scoreGoals = new int[3])[0] = 10000;
                            scoreGoals[1] = 20000;
                            scoreGoals[2] = 50000;
                            (modeNameIds = new int[7])[0] = 45;
                            modeNameIds[1] = 46;
                            modeNameIds[2] = 47;
                            modeNameIds[3] = 48;
                            modeNameIds[4] = 49;
                            modeNameIds[5] = 50;
                            modeNameIds[6] = 51;
                            (trackInfo = new int[3][6])[0][0] = 0;
                            trackInfo[0][1] = 154;
                            trackInfo[0][2] = 27;
                            trackInfo[0][3] = 157;
                            trackInfo[0][4] = -25;
                            trackInfo[0][5] = 18;
                            trackInfo[1][0] = 1;
                            trackInfo[1][1] = 155;
                            trackInfo[1][2] = 28;
                            trackInfo[1][3] = 158;
                            trackInfo[1][4] = 0;
                            trackInfo[1][5] = 15;
                            trackInfo[2][0] = 2;
                            trackInfo[2][1] = 156;
                            trackInfo[2][2] = 29;
                            trackInfo[2][3] = 159;
                            trackInfo[2][4] = 32;
                            trackInfo[2][5] = 21;
                            (carInfo = new int[5][3])[0][0] = 0;
                            carInfo[0][1] = 111;
                            carInfo[1][0] = 1;
                            carInfo[1][1] = 112;
                            carInfo[2][0] = 2;
                            carInfo[2][1] = 113;
                            carInfo[3][0] = 3;
                            carInfo[3][1] = 114;
                            carInfo[4][0] = 4;
                            carInfo[4][1] = 114;
                            (cheatKeys = new int[4])[0] = 2;
                            cheatKeys[1] = 4;
                            cheatKeys[2] = 8;
                            cheatKeys[3] = 10;
                            // Car's race table is cleared so that nothing from an earlier game
                            // remains before any race is loaded.
                            Car.raceTable = null;
                            slowMotionTimer = 0;
                            slowMotion = false;
                            won = false;
                            // raceOver starts true, so a pause key cannot open the pause menu
                            // before a race has begun.
                            raceOver = true;
                            sprites = new Sprite[11];
                            menuSprites = new Sprite[9];
                            uiSprites = new Sprite[3];
                            fonts = new Sprite[2];
                            // One pixel buffer the size of the screen is allocated here and handed
                            // to Sprite for all sprite work.
                            Sprite.buffer = pixelBuffer = new int[20480];
                            // These arrays hold one byte per cup, five slots per cup, and eight
                            // upgrade and setting bytes per car.
                            cupProgress = new byte[trackCount];
                            raceResults = new byte[trackCount * 5];
                            cash = 0;
                            raceSetup = new byte[4];
                            replayMode = false;
                            soundMode = 1;
                            unlockedCars = 1;
                            carUpgrades = new byte[carCount][8];
                            carSettings = new byte[carCount][8];
                            bestRecords = new int[trackCount * 5];
                            raceMedals = new byte[trackCount * 5];
                            for (int i = 0; i < raceMedals.length; i++) {
                                raceMedals[i] = 0;
                            }
                            raceStats = new int[21];
                            selection = new int[10];
                            menuDirty = new boolean[10];
                            menuScroll = new int[10];
                            selectable = true;
                            resetProgress();
                            language = 0;
                            cheatIndex = 0;
                            cheatsEnabled = false;
                            showArrow = true;
                            // Utils must be initialised before the first openPack. Images 0 and 1
                            // of pack /3 become the logo and the intro title.
                            Utils.init();
                            Utils.openPack("/3");
                            logoImage = Utils.loadImage(0);
                            titleImage = Utils.loadImage(1);
                            Utils.closePack();
                            setState(2);
                            break;
                        }
                    case 2:
                        // Steps 1 to 6 each do one loading job per frame while the logo stays on
                        // screen. Whenever redraw is set, the else branch below repaints the logo
                        // instead, which also restarts the 3-second wait.
                        if (step != 0 && !redraw) {
                            if (step == 1) {
                                // If reading saved records with false throws, progress is reset
                                // and then stored again with true, so the game continues from a
                                // blank state.
                                try {
                                    syncRecords(false);
                                } catch (Throwable ex) {
                                    resetProgress();
                                    syncRecords(true);
                                }
                                Utils.openPack("/1");
                                fontCharMap = new short[2][560];
                                fontMetrics = new short[2][4];
                                int font = 0;
                                try {
                                    // For each of the two fonts: skip 4 bytes, read four metric
                                    // values, clear the 560-entry map, then give each code in
                                    // fontChars its list position. Any exception stops the loop
                                    // and leaves the remaining fonts as they are.
                                    for (; font < 2; font++) {
                                        Utils.openEntry(font);
                                        Utils.skip(4);
                                        for (int i = 0; i < 4; i++) {
                                            fontMetrics[font][i] = (short) Utils.readValue();
                                        }
                                        int length = fontChars.length;
                                        for (int i = 0; i < fontCharMap[font].length; i++) {
                                            fontCharMap[font][i] = 0;
                                        }
                                        for (int i = 0; i < length; i++) {
                                            fontCharMap[font][fontChars[i]] = (byte) i;
                                        }
                                    }
                                } catch (Exception ex) {}
                                Utils.closePack();
                                step++;
                                break;
                            }
                            if (step == 2) {
                                Utils.openPack("/6");
                                Utils.loadStrings(0);
                                // The loading caption is string 0 plus language, so each language
                                // keeps its own caption.
                                loadingText = Utils.getString(0 + language);
                                Utils.loadText(1, language);
                                Utils.closePack();
                                step++;
                                break;
                            }
                            if (step == 3) {
                                Utils.openPack("/9");
                                int unusedEntry = 0;
                                fonts[0] = new Sprite();
                                fonts[0].load(Utils.readEntry(0), 0);
                                fonts[0].charMap = fontCharMap[0];
                                fonts[0].metrics = fontMetrics[0];
                                Utils.closePack();
                                // The font sprite is prepared only after the pack is closed, with
                                // its character map and metrics already attached.
                                fonts[0].prepare(0, 0, -1, -1);
                                step++;
                                break;
                            }
                            if (step == 4) {
                                // Pack /12 is opened in step 4 and closed only in step 5. No other
                                // pack may be opened in between, because the two sprite loads span
                                // two frames.
                                Utils.openPack("/12");
                                uiSprites[0] = loadSprite(0, true);
                                step++;
                                break;
                            }
                            if (step == 5) {
                                uiSprites[1] = loadSprite(1, true);
                                uiSprites[2] = loadSprite(2, true);
                                Utils.closePack();
                                step++;
                                break;
                            }
                            // The splash ends only 3000 ms after the logo was last painted, after
                            // which the logo image is dropped.
                            if (step == 6 && now - splashTime > 3000L) {
                                setState(15);
                                logoImage = null;
                            }
                            break;
                        }
                        // Drawing the logo records splashTime. The first pass advances to step 1,
                        // while a redraw only repaints and leaves step unchanged.
                        clipRows(0, 160);
                        graphics.setColor(16777215);
                        fillRect(0, 0, 128, 160);
                        graphics.drawImage(logoImage, 64, 80, 3);
                        splashTime = now;
                        if (redraw) {
                            redraw = false;
                            break;
                        }
                        step++;
                        break;
                    case 3:
                    case 7:
                        {
                            (keyMap = new byte[15])[0] = 0;
                            keyMap[3] = 21;
                            keyMap[9] = 32;
                            keyMap[5] = 23;
                            keyMap[7] = 24;
                            keyMap[6] = 25;
                            keyMap[3] = 21;
                            keyMap[5] = 23;
                            keyMap[6] = 25;
                            keyMap[7] = 24;
                            keyMap[9] = 32;
                            keyMap[11] = 0;
                            keyMap[13] = 25;
                            keyMap[14] = 26;
                            showArrow = false;
                            // Records are stored before handing over to InfoScreen. Both variants
                            // show string 1 and then pass through state 13, which releases the
                            // offscreen buffer, on the way to state 6 or 8.
                            syncRecords(true);
                            int target;
                            if (state == 3) {
                                InfoScreen.setText(Utils.getString(1));
                                target = 6;
                            } else {
                                InfoScreen.setText(Utils.getString(1));
                                target = 8;
                            }
                            setStateVia(13, target);
                            break;
                        }
                    case 6:
                    case 8:
                        {
                            // If several keys fire at once, the highest key index with an event
                            // wins, because the loop keeps overwriting action.
                            byte action = 0;
                            for (int i = 0; i != keyMap.length; i++) {
                                if (keys[i] < 0) {
                                    action = keyMap[i];
                                }
                            }
                            // An event on key 6 or key 13 always gives action 25. Otherwise a key
                            // 14 event gives 26.
                            if (keys[6] >= 0 && keys[13] >= 0) {
                                if (keys[14] < 0) {
                                    action = 26;
                                }
                            } else {
                                action = 25;
                            }
                            InfoScreen.paint(graphics);
                            // When InfoScreen reports it is finished, the key map is dropped and
                            // the loading state leads back to the main menu.
                            if (InfoScreen.handleKey(action)) {
                                keyMap = null;
                                setStateVia(12, 17);
                            }
                            break;
                        }
                    // Generic loading screen. Step 0 only chooses a tip and draws. From step 1 on,
                    // loadStep(step) is called once per frame until it returns true, and then the
                    // game continues at nextState with a fresh selection and cleared keys.
                    case 12:
                        if (redraw) {
                            clipRows(0, 160);
                            graphics.setColor(0);
                            fillRect(0, 0, 128, 160);
                        }
                        // The tip is the loading prefix plus one random string from 1 +
                        // Utils.random(0, 34). Pack /7 is reloaded for the current language each
                        // time.
                        if (step == 0 && !keepLoadingText) {
                            Utils.openPack("/7");
                            Utils.loadText(1, language);
                            Utils.closePack();
                            loadingText = new StringBuffer().append(Utils.getString(0)).append(" ")
                                    .append(Utils.getString(1 + Utils.random(0, 34))).toString();
                        }
                        drawLoading(step, redraw);
                        redraw = false;
                        if (step > 0 && loadStep(step)) {
                            resetSelection(0);
                            clearKeys();
                            setState(nextState);
                            redraw = true;
                            break;
                        }
                        step++;
                        break;
                    // Transit state: it releases the offscreen buffer and calls cleanup before
                    // continuing to nextState.
                    case 13:
                        bufferImage = null;
                        bufferGraphics = null;
                        cleanup();
                        setState(nextState);
                        break;
                    // First-run sound question with two rows. The confirmed index becomes
                    // soundMode directly, so row 0 means sound off.
                    case 14:
                        if (redraw) {
                            selection[0] = 0;
                            clipRows(0, 160);
                            helpId = 12;
                            drawHeader();
                            loadAssets(true);
                            menuDirty[0] = true;
                        }
                        if (menuDirty[0]) {
                            uiSprites[1].drawFrame(graphics, 2, 5, 27, 0);
                            fonts[0].palette = 0;
                            drawText(102, 64, 50, 3);
                            for (int i = 0; i < 2; i++) {
                                // Rows sit 15 pixels apart starting at y 80. The highlight frame
                                // is drawn 15 pixels above the text row.
                                int y = 80 + i * 15;
                                if (i == selection[0]) {
                                    fonts[0].palette = 1;
                                    uiSprites[1].drawFrame(graphics, 0, 12, y - 15, 0);
                                } else {
                                    fonts[0].palette = 0;
                                }
                                drawText(i + 99, 64, y, 3);
                            }
                            redraw = false;
                            menuDirty[0] = false;
                        }
                        if (navigateMenu(0, 2, 3, 9)) {
                            soundMode = selection[0];
                            setStateVia(12, 16);
                        }
                        break;
                    // Two intro pages. Step 0 records introStart and sets redraw so that step 1
                    // draws page one in the same frame. Page two follows at 4000 ms, and at 8000
                    // ms the title image is dropped and the sound question starts.
                    case 15:
                        if (redraw) {
                            uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                        }
                        if (step == 0) {
                            introStart = now;
                            redraw = true;
                            step++;
                        }
                        if (step == 1) {
                            if (redraw) {
                                graphics.drawImage(titleImage, 64, 2, 17);
                                drawParagraph(wrapText(Utils.getString(298), 0, 120), 64, 84, 3);
                                redraw = false;
                            }
                            if (now - introStart > 4000L) {
                                redraw = true;
                                step++;
                            }
                        }
                        if (step == 2) {
                            if (redraw) {
                                uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                                drawParagraph(wrapText(Utils.getString(299), 0, 120), 64, 80, 3);
                                redraw = false;
                            }
                            if (now - introStart > 8000L) {
                                titleImage = null;
                                setState(14);
                            }
                        }
                        break;
                    // Title screen. Entering with redraw restarts the banner timer and hides the
                    // banner at x -120.
                    case 16:
                        if (redraw) {
                            bannerTime = now;
                            bannerX = -120;
                        }
                        redraw = false;
                        if (step == 0) {
                            if (soundMode != 0 && playMenuMusic) {
                                Utils.playSound(0);
                                playMenuMusic = false;
                            }
                            clipRows(0, 160);
                            // The title art is loaded on first use. A load failure is swallowed
                            // here, and the drawFrame call below still expects the sprite to
                            // exist.
                            if (sprites[0] == null) {
                                try {
                                    Utils.openPack("/5");
                                    sprites[0] = loadSprite(0, true);
                                    Utils.closePack();
                                } catch (Exception ex) {}
                            }
                            sprites[0].drawFrame(graphics, 0, -5, -15, 0);
                            // blinking "press a key" prompt
                            if ((totalTime & 0x1ffL) <= 255L) {
                                graphics.setColor(0);
                                fillRect(30, 129, 69, 7);
                                fonts[0].setPalette(3);
                                drawText(0, 64, 140, 33);
                                fonts[0].setPalette(0);
                            }
                            // Between 1.5 s and 15 s the banner slides right by 5 pixels per frame
                            // until x reaches at least 2; after 15 s it slides back left. From
                            // -120 it needs 25 frames to reach 5.
                            if (now - bannerTime > 1500L && now - bannerTime < 15000L) {
                                if (bannerX < 2) {
                                    bannerX += 5;
                                }
                            } else if (now - bannerTime > 15000L) {
                                bannerX -= 5;
                            }
                            if (bannerX > -120) {
                                graphics.setColor(0);
                                graphics.drawRect(bannerX - 3, 139, 119, 19);
                                graphics.setColor(16772625);
                                fillRect(bannerX - 2, 140, 118, 18);
                                drawText(307, bannerX - 1, 142, 20);
                                drawText(308, bannerX - 1, 151, 20);
                            }
                            // A key press sets waitTimer to 4000. The next frame finds it positive
                            // and zeroes it, and the frame after that opens the main menu, so the
                            // switch happens two frames after the press.
                            if (anyKeyPressed()) {
                                waitTimer = 4000;
                                step++;
                            }
                            break;
                        }
                        if (waitTimer <= 0) {
                            setState(17);
                        }
                        waitTimer = 0;
                        bannerX = 0;
                        bannerTime = 0L;
                        break;
                    case 17:
                        {
                            // cheat sequence toggles the cheat mode
                            if (keys[cheatKeys[cheatIndex]] < 0) {
                                cheatIndex++;
                            } else if (anyKeyPressed()) {
                                cheatIndex = 0;
                            }
                            if (cheatIndex == cheatKeys.length) {
                                cheatIndex = 0;
                                cheatsEnabled = !cheatsEnabled;
                            }
                            // With cheats on, a key 11 event grants maximum cash, the last
                            // progress index, unlock level 15 and all four car bits, then forces a
                            // repaint.
                            if (cheatsEnabled && keys[11] < 0) {
                                cash = 4999999;
                                bestCash = 4999999;
                                progress = progressTable.length - 1;
                                unlockLevel = 15;
                                unlockedCars = 15;
                                redraw = true;
                            }
                            // One-time setup on entering the menu. It drops the title sprite,
                            // starts menu music once, and restores the cursor: row 0 after a
                            // loading screen or state 25, and row 1 after state 25.
                            if (firstFrame) {
                                gameCompleted = false;
                                menuPage = 0;
                                sprites[0] = null;
                                if (soundMode != 0 && playMenuMusic) {
                                    Utils.playSound(0);
                                    playMenuMusic = false;
                                }
                                if (firstFrame && (prevState == 25 || prevState == 12)) {
                                    resetSelection(0);
                                    if (prevState == 25) {
                                        selection[0] = 1;
                                    }
                                }
                                menuDirty[0] = true;
                                // The header, background and soft keys are drawn once into the
                                // offscreen buffer and blitted whenever menuDirty is set, so later
                                // frames redraw only the list.
                                beginOffscreen();
                            }
                            if (redraw) {
                                menuDirty[0] = true;
                            }
                            Sprite font;
                            (font = fonts[0]).palette = 0;
                            if (firstFrame) {
                                helpId = 16;
                                drawHeader();
                                uiSprites[0].drawFrame(graphics, 1, 0, 22, 0);
                                drawSoftKeys(false, true);
                                endOffscreen();
                            }
                            if (menuDirty[0]) {
                                blitOffscreen();
                            }
                            int first;
                            // Three rows are visible. The window starts two rows above the cursor
                            // once the cursor passes row 2. With the cursor on 4, items 4, 3 and 2
                            // are drawn at y 83, 63 and 43.
                            int last = (first = selection[0] > 2 ? selection[0] - 2 : 0) + 2;
                            int row = 0;
                            while (last >= first) {
                                int index = last > mainMenuItems.length - 1 ? last - mainMenuItems.length : last;
                                // The InfoScreen entry (ids 17, 19 or 20) always uses palette 1,
                                // which stands it apart from the other rows.
                                if (mainMenuItems[index] != 19 && mainMenuItems[index] != 20 && mainMenuItems[index] != 17) {
                                    font.palette = 0;
                                } else {
                                    font.palette = 1;
                                }
                                uiSprites[1].drawFrame(graphics, 1, 35, 70 - row * 20 + 3, 0);
                                drawText(mainMenuItems[index], 50, 83 - row * 20, 6);
                                // The arrow follows the visible position of the cursor row: y 80
                                // for rows 0 to 2, then 20 pixels higher for each row beyond that.
                                arrowY = selection[0] <= 2 ? 80 : 80 - (selection[0] - 2) * 20;
                                arrowX = 105;
                                last--;
                                row++;
                            }
                            // Second pass over the same window that redraws only the cursor row,
                            // with its highlight frame and palette 1.
                            int item = first + 2;
                            int line = 0;
                            while (item >= first) {
                                if (item == selection[0]) {
                                    uiSprites[1].drawFrame(graphics, 0, 31, 70 - line * 20, 0);
                                    fonts[0].palette = 1;
                                    drawText(mainMenuItems[item], 50, 83 - line * 20, 6);
                                    fonts[0].palette = 0;
                                }
                                item--;
                                line++;
                            }
                            if (InfoScreen.hasExtraMenu() && selection[0] < 5 && showArrow && frameCount % 7 > 3) {
                                graphics.drawImage(arrowImage, arrowX + 3, arrowY, 6);
                            }
                            // Without the extra menu, rows from 2 on are one position earlier than
                            // in the seven-row layout. Adding 1 keeps their help strings aligned:
                            // row 2 uses string 284, as row 3 does with the extra menu.
                            int helpIndex = selection[0];
                            if (!InfoScreen.hasExtraMenu() && selection[0] >= 2) {
                                helpIndex++;
                            }
                            if (menuDirty[0]) {
                                graphics.setColor(16768256);
                                fillRect(40, 96, 78, 50);
                                drawParagraph(wrapText(Utils.getString(helpIndex + 281), 0, 75), 41, 120, 6);
                                menuSprites[8].drawAnimFrame(graphics, 2, 0, 64, 33, 0);
                                menuSprites[8].drawAnimFrame(graphics, 3, 0, 64, 88, 0);
                            }
                            redraw = false;
                            menuDirty[0] = false;
                            // Row 0 starts cup play and row 1 free play; both then go through
                            // selectMenuItem like the other rows.
                            if (navigateMenu(0, mainMenuItems.length, 3, 9)) {
                                if (selection[0] == 0) {
                                    freePlay = false;
                                }
                                if (selection[0] == 1) {
                                    freePlay = true;
                                }
                                selectMenuItem(selection[0]);
                            }
                            break;
                        }
                    // Generic sub menu driven by updateSubMenu. Coming from the options screen, a
                    // choice of row 1 is treated as row 2 before it is acted on.
                    case 18:
                        if (updateSubMenu(menuLevel)) {
                            if (prevState == 20 && selection[menuLevel] == 1) {
                                selection[menuLevel] = 2;
                            }
                            selectMenuItem(selection[menuLevel]);
                        }
                        break;
                    case 20:
                        if (redraw) {
                            if (firstFrame) {
                                if (prevState == 17) {
                                    selection[menuLevel] = 0;
                                }
                                helpId = 5;
                            }
                            // The options list has two rows. Row 0 shows the sound state as a
                            // suffix, and row 1 opens item 2 through selectMenuItem.
                            itemCount = (byte) optionsMenuItems.length;
                            beginOffscreen();
                            clipRows(0, 160);
                            fonts[0].palette = 0;
                            drawHeader();
                            drawSoftKeys(true, true);
                            endOffscreen();
                            redraw = false;
                            menuDirty[menuLevel] = true;
                        }
                        if (menuDirty[menuLevel]) {
                            blitOffscreen();
                            for (int i = 0; i < itemCount; i++) {
                                if (i == selection[menuLevel]) {
                                    // The highlight frame sits one row, 14 pixels, above the text
                                    // of the selected row.
                                    uiSprites[1].drawFrame(graphics, 0, 9, 60 + (i - 1) * 14, 0);
                                    fonts[0].setPalette(1);
                                }
                                drawText(optionsMenuItems[i], 34, 60 + i * 14, 6);
                                int suffix = -1;
                                if (i == 0) {
                                    suffix = soundMode == 0 ? 25 : 26;
                                }
                                if (suffix != -1) {
                                    // The suffix is placed right after the label, using the label
                                    // width that drawText left in Sprite.textWidth.
                                    drawString(Utils.getString(suffix), 34 + Sprite.textWidth, 60 + i * 14, 6);
                                }
                                if (i == selection[menuLevel]) {
                                    fonts[0].setPalette(0);
                                }
                            }
                            menuDirty[menuLevel] = false;
                        }
                        if (navigateMenu(menuLevel, itemCount, 3, 9) && selection[menuLevel] == 1) {
                            selectMenuItem(2);
                        }
                        // While the sound row is highlighted, toggleSound can change the setting
                        // and ask for the list to be repainted.
                        if (selection[menuLevel] == 0) {
                            menuDirty[menuLevel] = menuDirty[menuLevel] || toggleSound(selection[menuLevel]);
                        }
                        // Leaving the options stores the records before returning to the previous
                        // menu.
                        if (keys[14] < 0) {
                            syncRecords(true);
                            goBack();
                        }
                        break;
                    // Help pages. Each page is a helpTextIds string wrapped to 94 pixels between
                    // two side arrows, and the whole screen is rebuilt offscreen when the page
                    // changes.
                    case 21:
                        {
                            if (redraw) {
                                if (firstFrame) {
                                    helpId = 6;
                                    selection[menuLevel] = 0;
                                }
                                menuDirty[menuLevel] = true;
                                redraw = false;
                                clipRows(0, 160);
                            }
                            if (menuDirty[menuLevel]) {
                                beginOffscreen();
                                clipRows(0, 160);
                                drawHeader();
                                fonts[0].palette = 1;
                                fonts[0].palette = 0;
                                drawSoftKeys(true, false);
                                drawParagraph(wrapText(Utils.getString(helpTextIds[selection[menuLevel]]), 0, 94), 64, 80, 3);
                                uiSprites[1].drawFrame(graphics, 3, 10, 80, 0);
                                uiSprites[1].drawFrame(graphics, 3, 113, 80, 1);
                                endOffscreen();
                                menuDirty[menuLevel] = false;
                            }
                            blitOffscreen();
                            // helpTimer counts down by tick until it reaches 0. From then on
                            // helpStep grows by one each frame while the timer stays at 16000.
                            if (helpStep == -1) {
                                if ((helpTimer -= tick) <= 0) {
                                    helpStep = 0;
                                }
                            } else {
                                helpTimer = 16000;
                                helpStep++;
                            }
                            // Keys 5 and 7 page through the six texts, as in the in-game help. Key
                            // 14 returns to the previous menu.
                            navigateMenu(menuLevel, helpTextIds.length, 5, 7);
                            if (keys[14] < 0) {
                                goBack();
                            }
                            break;
                        }
                    case 22:
                        {
                            // scrolling credits, drawn line by line into the offscreen buffer
                            if (redraw) {
                                // Starting creditsScroll at -1 makes the first computed scroll 0,
                                // at string 160.
                                clipRows(0, 160);
                                graphics.setColor(0);
                                fillRect(0, 0, 128, 160);
                                helpId = 7;
                                drawHeader();
                                drawSoftKeys(true, false);
                                if (firstFrame) {
                                    creditsIndex = 160;
                                    creditsPos = 0;
                                    creditsLine = Utils.getString(creditsIndex);
                                    creditsScroll = -1;
                                    beginOffscreen();
                                    clipRows(0, 160);
                                    graphics.setColor(16777215);
                                    fillRect(0, 0, 128, 160);
                                    endOffscreen();
                                }
                                redraw = false;
                            }
                            int scroll;
                            // The offscreen image acts as a ring of 11 rows, each 10 pixels high,
                            // so the scroll runs from 0 to 109. Each time scroll enters a new row,
                            // one line of credits text is rendered into that row.
                            int row = (scroll = (creditsScroll + 1) % 110) / 10;
                            if (creditsScroll / 10 != row) {
                                // A new string is fetched only once the current one has been fully
                                // laid out. Past 280 the index keeps rising on each new row, which
                                // leaves blank rows until it passes 292 and restarts at 159.
                                if (creditsPos >= creditsLine.length() && ++creditsIndex <= 280) {
                                    creditsLine = null;
                                    String text = Utils.getString(creditsIndex);
                                    // String 162 gets the MIDlet-Version property appended, or
                                    // 0.0.0 when that property is missing or empty.
                                    if (creditsIndex == 162) {
                                        String appProperty;
                                        if ((appProperty = ((MIDlet) GloftTOPG.instance).getAppProperty("MIDlet-Version"))
                                                == null || appProperty.length() == 0) {
                                            appProperty = "0.0.0";
                                        }
                                        text = new StringBuffer().append(text).append(appProperty).toString();
                                    }
                                    creditsLine = text;
                                    creditsPos = 0;
                                }
                                beginOffscreen();
                                int rowY = row * 10;
                                fillRect(0, rowY, 128, 10);
                                if (creditsIndex <= 280) {
                                    int start;
                                    // Leading spaces are skipped. findLineEnd then returns the end
                                    // of the longest piece that fits 118 pixels, and the rest
                                    // waits for the next row.
                                    for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                                    creditsPos = findLineEnd(creditsLine, 0, start, 118);
                                    fonts[0].setPalette(0);
                                    drawString(creditsLine.substring(start, creditsPos), 64, rowY, 17);
                                }
                                endOffscreen();
                            }
                            creditsScroll = scroll;
                            // The 100-pixel window at y 35 to 135 is made of two blits of the
                            // ring. With scroll 30, rows 40 to 110 of the buffer show at y 35 to
                            // 105, and rows 0 to 30 show at y 105 to 135.
                            if (scroll < 100) {
                                clipRows(35, 100 - scroll);
                                graphics.drawImage(bufferImage, 0, 35 - scroll - 10, 0);
                            }
                            int min = Math.min(scroll, 100);
                            clipRows(135 - min, min);
                            graphics.drawImage(bufferImage, 0, 135 - scroll, 0);
                            clipRows(0, 160);
                            if (creditsIndex > 292) {
                                creditsIndex = 159;
                            }
                            // Leaving the credits after finishing the game with the extra menu
                            // goes to state 37; otherwise it goes to the main menu.
                            if (keys[14] < 0) {
                                selection[0] = 0;
                                if (gameCompleted && InfoScreen.hasExtraMenu()) {
                                    setState(37);
                                    break;
                                }
                                setState(17);
                            }
                            break;
                        }
                    // Clears all progress, stores it, and goes back two menu levels, past the
                    // confirmation and its parent.
                    case 23:
                        {
                            resetProgress();
                            syncRecords(true);
                            goBack();
                            goBack();
                            break;
                        }
                    // Cup list. Cup i is locked while unlockLevel is below column 3 of its first
                    // race. A locked cup shows a lock icon and cannot be confirmed.
                    case 27:
                        if (redraw) {
                            if (firstFrame) {
                                menuPage = 1;
                                selection[1] = raceSetup[1];
                                helpId = 21;
                            }
                            drawHeader();
                            menuSprites[6].drawFrame(graphics, 0, 64, 85, 0);
                            quickRace = false;
                            menuDirty[1] = true;
                            redraw = false;
                            graphics.setColor(16768256);
                            fillRect(0, 96, 55, 50);
                            fillTriangle(55, 121, 55, 136, 65, 116);
                            drawParagraph(wrapText(Utils.getString(288), 0, 54), 1, 120, 6);
                        }
                        if (menuDirty[1]) {
                            uiSprites[1].drawFrame(graphics, 9, 3, 32, 0);
                            for (int i = 0; i < trackCount; i++) {
                                if (selection[1] == i) {
                                    uiSprites[1].drawFrame(graphics, 1, 13, 31 + i * 11, 0);
                                    fonts[0].palette = 1;
                                }
                                drawText(i + 22, 48, 36 + i * 11, 20);
                                if (selection[1] == i) {
                                    fonts[0].palette = 0;
                                }
                                if (unlockLevel < cupRaces[i][0][3]) {
                                    menuSprites[8].drawFrame(graphics, 11, 88, 36 + i * 11, 0);
                                }
                            }
                            boolean unlocked;
                            if (unlockLevel < cupRaces[selection[1]][0][3]) {
                                selectable = false;
                                unlocked = false;
                            } else {
                                selectable = true;
                                unlocked = true;
                            }
                            drawSoftKeys(true, unlocked);
                            redraw = false;
                            menuDirty[1] = false;
                        }
                        // Choosing a cup always starts at its first race.
                        if (navigateMenu(1, trackCount, 3, 9)) {
                            raceSetup[1] = (byte) selection[1];
                            raceSetup[2] = 0;
                            selectMenuItem(0);
                        }
                        if (keys[14] < 0) {
                            setState(17);
                        }
                        break;
                    // Race card for one race of the chosen cup. cupRaces columns give mode (0),
                    // track picture (1) and required level (3).
                    case 28:
                        if (redraw) {
                            if (firstFrame) {
                                helpId = 43;
                                selection[menuLevel] = raceSetup[2];
                                fonts[0].palette = 0;
                            }
                            drawHeader();
                            redraw = false;
                            menuDirty[menuLevel] = true;
                        }
                        if (menuDirty[menuLevel]) {
                            drawSoftKeys(true, true);
                            menuSprites[7].drawFrame(graphics, 1 + cupRaces[raceSetup[1]][selection[menuLevel]][1], 13, 20, 0);
                            menuSprites[7].drawFrame(graphics, 0, 13, 20, 0);
                            uiSprites[1].drawFrame(graphics, 9, 3, 108, 0);
                            fonts[0].palette = 1;
                            for (int i = 0; i <= 2; i++) {
                                drawText(i + 289, 20, 112 + i * 10, 0);
                            }
                            fonts[0].palette = 0;
                            // Mode 7 shows 0 in this slot instead of the trackData value.
                            if (cupRaces[raceSetup[1]][selection[menuLevel]][0] != 7) {
                                drawNumber(trackData[cupRaces[raceSetup[1]][selection[menuLevel]][1]][cupRaces[raceSetup[1]][selection[menuLevel]][0]][3], 75, 0, 0, 94, 112, 17);
                            } else {
                                drawNumber(0, 75, 0, 0, 94, 112, 17);
                            }
                            drawText(295 + trackData[cupRaces[raceSetup[1]][selection[menuLevel]][1]][selection[menuLevel]][5] / 50, 80, 122, 0);
                            // The best record is shown by mode: a plain number for modes 2, 3 and
                            // 7, whole seconds (value / 1000) for mode 6, and a formatted time for
                            // the rest.
                            if (cupRaces[raceSetup[1]][selection[menuLevel]][0] == 3) {
                                drawNumber(bestRecords[raceSetup[1] * 5 + selection[menuLevel]], 75, 0, 0, 90, 132, 17);
                            } else if (cupRaces[raceSetup[1]][selection[menuLevel]][0] == 6) {
                                drawNumber(bestRecords[raceSetup[1] * 5 + selection[menuLevel]] / 1000, 70, 0, 0, 90, 132, 17);
                            } else if (cupRaces[raceSetup[1]][selection[menuLevel]][0] == 2) {
                                drawNumber(bestRecords[raceSetup[1] * 5 + selection[menuLevel]], 75, 0, 0, 90, 132, 17);
                            } else if (cupRaces[raceSetup[1]][selection[menuLevel]][0] == 7) {
                                drawNumber(bestRecords[raceSetup[1] * 5 + selection[menuLevel]], -1, 0, 0, 90, 132, 17);
                            } else {
                                drawTime(bestRecords[raceSetup[1] * 5 + selection[menuLevel]], 0, 110, 132, 24, false, 0);
                            }
                            menuDirty[menuLevel] = false;
                        }
                        uiSprites[1].drawFrame(graphics, 10, 3, 64, 0);
                        graphics.setColor(16776960);
                        fillRect(0, 85, 128, 22);
                        // Strip of the five races, 23 pixels apart. The extra frame 9 is drawn
                        // over races whose required level has been reached, and an animated marker
                        // sits on the highlighted race.
                        for (int i = 0; i < 5; i++) {
                            menuSprites[8].drawFrame(graphics, 1 + cupRaces[raceSetup[1]][i][0], 5 + i * 23, 87, 0);
                            if (unlockLevel >= cupRaces[raceSetup[1]][i][3]) {
                                menuSprites[8].drawFrame(graphics, 9, 5 + i * 23, 87, 0);
                            }
                        }
                        menuSprites[8].drawAnimFrame(graphics, 0, frameCount % 7 > 3 ? 0 : 1, 5 + 23 * selection[menuLevel], 87, 0);
                        drawText(45 + cupRaces[raceSetup[1]][selection[menuLevel]][0], 64, 77, 3);
                        uiSprites[1].drawAnimFrame(graphics, 0, frameCount % 7 > 3 ? 1 : 0, 17, 70, 0);
                        uiSprites[1].drawAnimFrame(graphics, 1, frameCount % 7 > 3 ? 0 : 1, 111, 70, 0);
                        if (unlockLevel >= cupRaces[raceSetup[1]][selection[menuLevel]][3]) {
                            selectable = true;
                        } else {
                            selectable = false;
                        }
                        if (navigateMenu(menuLevel, 5, 5, 7)) {
                            raceSetup[2] = (byte) selection[menuLevel];
                            // The throwing event needs no car, so it goes straight to race loading
                            // with gameMode set.
                            if (cupRaces[raceSetup[1]][selection[menuLevel]][0] == 7) {
                                gameMode = 7;
                                setState(41);
                            } else {
                                selectMenuItem(0);
                            }
                        }
                        if (keys[14] < 0) {
                            goBack();
                        }
                        break;
                    // Car choice. In free play the cursor picks the car and locked cars cannot be
                    // confirmed. In cup play the race fixes the car, and the cursor only moves the
                    // highlight.
                    case 29:
                        {
                            int nextLevel = menuLevel + 1;
                            if (interrupted && step > 0) {
                                selection[nextLevel] = 0;
                            }
                            if (redraw) {
                                clipRows(0, 160);
                                if (firstFrame) {
                                    selection[menuLevel] = cupRaces[raceSetup[1]][raceSetup[2]][2];
                                    step = 0;
                                }
                                menuDirty[menuLevel] = true;
                                helpId = 39;
                                drawHeader();
                            }
                            if (redraw || step == 0) {
                                clipRows(0, 160);
                            }
                            boolean carUnlocked;
                            // In free play, car n is usable when bit n of unlockedCars is set.
                            // With unlockedCars 5, cars 0 and 2 are usable.
                            if (freePlay) {
                                carUnlocked = (unlockedCars >> selection[menuLevel] & 1) == 1;
                            } else {
                                carUnlocked = true;
                            }
                            if (freePlay) {
                                selectedCar = selection[menuLevel];
                            } else {
                                selectedCar = cupRaces[raceSetup[1]][raceSetup[2]][2];
                            }
                            if (menuDirty[menuLevel]) {
                                menuSprites[0].drawFrame(graphics, 0, 0, 10, 0);
                                menuSprites[carSpriteIndex[selectedCar]].drawFrame(graphics, 0, 25, 30, 0);
                                uiSprites[1].drawFrame(graphics, 9, 3, 94, 0);
                                boolean canSelect;
                                if (carUnlocked) {
                                    canSelect = true;
                                    int car = selectedCar;
                                    int unusedRow = 0;
                                    // Each car has a block of five strings starting at 123 + car *
                                    // 5. The first four are the values drawn next to labels 115,
                                    // 116, 119 and 120; for car 2 these are 133 to 136.
                                    drawText(115, 20, 98, 20);
                                    drawText(123 + car * 5, 116, 98, 24);
                                    drawText(116, 20, 107, 20);
                                    drawText(124 + car * 5, 116, 107, 24);
                                    drawText(119, 20, 116, 20);
                                    drawText(125 + car * 5, 116, 116, 24);
                                    drawText(120, 20, 125, 20);
                                    drawText(126 + car * 5, 116, 125, 24);
                                } else {
                                    canSelect = false;
                                    drawText(306, 64, 108, 3);
                                }
                                // Only the bottom 12 rows are repainted for the soft keys, so the
                                // rest of the card stays as it is.
                                clipRows(148, 12);
                                uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                                drawSoftKeys(true, canSelect);
                                clipRows(0, 160);
                                menuDirty[menuLevel] = false;
                            }
                            uiSprites[1].drawFrame(graphics, 10, 3, 73, 0);
                            drawText(carInfo[selectedCar][1], 64, 81, 17);
                            if (freePlay) {
                                uiSprites[1].drawAnimFrame(graphics, 0, frameCount % 7 > 3 ? 1 : 0, 17, 79, 0);
                                uiSprites[1].drawAnimFrame(graphics, 1, frameCount % 7 > 3 ? 0 : 1, 111, 79, 0);
                            }
                            menuSprites[8].drawAnimFrame(graphics, 1, frameCount % 7 > 3 ? 0 : 1, 40, 142, 0);
                            selectable = carUnlocked;
                            redraw = false;
                            if (navigateMenu(menuLevel, carCount, 5, 7)) {
                                selectMenuItem(0);
                            }
                            if (keys[14] < 0) {
                                goBack();
                            }
                            break;
                        }
                    // Three frames: the first resets step, the second stores records, and the
                    // third returns to the main menu for a quick race or to the cup list
                    // otherwise.
                    case 34:
                        if (redraw) {
                            redraw = false;
                            step = 0;
                        }
                        if (step == 1) {
                            syncRecords(true);
                            step++;
                            break;
                        }
                        if (step == 2) {
                            setState(quickRace ? 17 : 27);
                            break;
                        }
                        step++;
                        break;
                    case 36:
                        if (redraw) {
                            // Moves on to the next cup, wrapping from 2 back to 0. A finished game
                            // shows string 305 and continues to the credits; otherwise it shows
                            // string 303 and continues to the cup list.
                            raceSetup[1] = (byte) (raceSetup[1] < 2 ? raceSetup[1] + 1 : 0);
                            if (!gameCompleted) {
                                clipRows(0, 160);
                                uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                                drawText(98, 64, 30, 17);
                                drawParagraph(wrapText(Utils.getString(303), 0, 100), 64, 80, 3);
                                nextState = 27;
                            } else {
                                clipRows(0, 160);
                                uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                                drawText(98, 64, 30, 17);
                                drawParagraph(wrapText(Utils.getString(305), 0, 100), 64, 80, 3);
                                nextState = 22;
                            }
                            redraw = false;
                        }
                        if ((totalTime & 0x1ffL) <= 255L) {
                            fonts[0].setPalette(3);
                            drawText(0, 64, 145, 33);
                            fonts[0].setPalette(0);
                        }
                        // Any key releases the offscreen buffer before leaving for nextState.
                        if (anyKeyPressed()) {
                            bufferImage = null;
                            bufferGraphics = null;
                            setState(nextState);
                        }
                        break;
                    // Final screen shown after the credits of a finished game. Any key opens the
                    // info screen through state 3.
                    case 37:
                        if (redraw) {
                            clipRows(0, 160);
                            uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                            drawParagraph(wrapText(Utils.getString(309), 0, 100), 64, 80, 3);
                            fonts[0].setPalette(3);
                            drawText(0, 64, 145, 33);
                            fonts[0].setPalette(0);
                            redraw = false;
                        }
                        if (anyKeyPressed()) {
                            setState(3);
                        }
                        break;
                    case 38:
                        {
                            // race result screen
                            if (redraw) {
                                // The frozen race view is redrawn as the background for the result
                                // panel.
                                updateView();
                                drawView();
                                graphics.setClip(0, 0, 128, 160);
                                uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                                iconSprite.drawFrame(graphics, 41, 32, 30, 0);
                                if (won) {
                                    drawString(Utils.getString(33), 64, 70, 3);
                                } else {
                                    drawString(Utils.getString(34), 64, 70, 3);
                                }
                                // The figure shown depends on the mode: jump distance, time and
                                // adjusted time, score, throw score, seconds left, or race time.
                                if (gameMode == 3) {
                                    drawText(1, 22, 50, 20);
                                    drawNumber(jumpDistance, 48, 0, 0, 80, 50, 20);
                                } else if (gameMode == 1) {
                                    drawText(8, 18, 44, 20);
                                    drawTime(adjustedTime, 0, 115, 44, 24, false, timeStyle);
                                    drawText(10, 18, 54, 20);
                                    drawTime(raceStats[20], 0, 115, 54, 24, false, timeStyle);
                                } else if (gameMode == 2) {
                                    drawText(4, 22, 50, 20);
                                    drawNumber(score, -1, 0, 0, 90, 50, 20);
                                } else if (gameMode == 7) {
                                    drawText(4, 22, 50, 20);
                                    drawNumber(throwScore, -1, 0, 0, 90, 50, 20);
                                } else if (gameMode == 6) {
                                    drawText(9, 22, 50, 20);
                                    drawNumber((timeLeft < 0 ? 0 : timeLeft) / 1000, 47, 0, 0, 80, 50, 20);
                                } else {
                                    drawText(10, 18, 50, 20);
                                    drawTime(raceStats[20], 0, 115, 50, 24, false, timeStyle);
                                }
                                menuDirty[1] = true;
                            }
                            int jingle = won ? 1 : 2;
                            // resultTime grows by tick during most of this screen, so the win or
                            // lose jingle starts only on the first frame.
                            if (resultTime == 0L) {
                                Utils.playSound(jingle);
                            }
                            if (won) {
                                if (redraw) {
                                    // Records are kept per race at cup * 5 + race; race 3 of cup 1
                                    // is slot 8. A higher value is kept for score, distance and
                                    // throw score, and a lower value for race time. A stored 0
                                    // always counts as empty.
                                    int recordIndex = raceSetup[1] * 5 + raceSetup[2];
                                    if (gameMode == 2) {
                                        if (bestRecords[recordIndex] < score) {
                                            bestRecords[recordIndex] = score;
                                        }
                                    } else if (gameMode == 3) {
                                        if (bestRecords[recordIndex] == 0 || bestRecords[recordIndex] < jumpDistance) {
                                            bestRecords[recordIndex] = jumpDistance;
                                        }
                                    } else if (gameMode == 6) {
                                        if (bestRecords[recordIndex] == 0 || bestRecords[recordIndex] > timeLeft) {
                                            bestRecords[recordIndex] = timeLeft;
                                        }
                                    } else if (gameMode == 7) {
                                        if (bestRecords[recordIndex] == 0 || bestRecords[recordIndex] < throwScore) {
                                            bestRecords[recordIndex] = throwScore;
                                        }
                                    } else if (bestRecords[recordIndex] == 0 || bestRecords[recordIndex] > raceStats[20]) {
                                        bestRecords[recordIndex] = raceStats[20];
                                    }
                                }
                                // Race 4 is the last race of a cup. Finishing it at unlockLevel 15
                                // in cup 2 marks the game as completed.
                                if (raceSetup[2] > 3) {
                                    if (redraw) {
                                        if (raceSetup[1] == 2 && unlockLevel == 15) {
                                            gameCompleted = true;
                                        } else {
                                            gameCompleted = false;
                                        }
                                        uiSprites[1].drawFrame(graphics, 1, 12, 80, 0);
                                        drawText(74, 64, 90, 3);
                                    }
                                    if (keys[6] < 0) {
                                        syncRecords(true);
                                        // Unlocking happens only if this race's bit in cupProgress
                                        // is still clear and the player is not in free play. With
                                        // race 4 and a mask of 15, bit 16 is clear, so the next
                                        // tier unlocks and the cup screen follows.
                                        if ((cupProgress[raceSetup[1]] & 1 << raceSetup[2]) == 0 && !freePlay) {
                                            unlockNextRace();
                                            setStateVia(42, 36);
                                            break;
                                        }
                                        // A cup already finished before skips the cup screen,
                                        // moves straight to the next cup and returns to the cup
                                        // list.
                                        raceSetup[1] = (byte) (raceSetup[1] < 2 ? raceSetup[1] + 1 : 0);
                                        setStateVia(42, 27);
                                        break;
                                    }
                                    resultTime += (long) tick;
                                } else {
                                    // For races 0 to 3, unlocking happens once, on the first frame
                                    // of this screen.
                                    if (redraw && (cupProgress[raceSetup[1]] & 1 << raceSetup[2]) == 0 && !freePlay) {
                                        unlockNextRace();
                                    }
                                    if (navigateMenu(1, 2, 3, 9)) {
                                        syncRecords(true);
                                        if (selection[1] == 0) {
                                            // Next race in cup play: it frees the current race and
                                            // takes mode and car from the following cupRaces
                                            // entry. For modes 4 and 5 it also loads the chase
                                            // target, and then loading starts directly.
                                            if (!freePlay) {
                                                unloadRace();
                                                raceSetup[2]++;
                                                gameMode = cupRaces[raceSetup[1]][raceSetup[2]][0];
                                                selectedCar = cupRaces[raceSetup[1]][raceSetup[2]][2];
                                                if (gameMode == 4 || gameMode == 5) {
                                                    targetValue = trackData[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][9];
                                                }
                                                setState(41);
                                                break;
                                            }
                                            setStateVia(42, 27);
                                            break;
                                        }
                                        setStateVia(42, 17);
                                        break;
                                    }
                                    resultTime += (long) tick;
                                    if (menuDirty[1]) {
                                        graphics.setClip(0, 75, 128, 85);
                                        uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                                        for (int i = 0; i < 2; i++) {
                                            if (i == selection[1]) {
                                                uiSprites[1].drawFrame(graphics, 1, 12, 80 + i * 15, 0);
                                            }
                                            drawText(i == 0 ? 6 : 7, 64, 90 + i * 15, 3);
                                        }
                                        graphics.setClip(0, 0, 128, 160);
                                    }
                                }
                            } else {
                                // After a loss, row 0 retries. The throwing event has no
                                // countdown, so it restarts straight in state 48; other modes go
                                // through the countdown, state 51.
                                if (navigateMenu(1, 2, 3, 9)) {
                                    Utils.stopAllSounds();
                                    if (selection[1] == 0) {
                                        restartRace();
                                        if (gameMode != 7) {
                                            setState(51);
                                            break;
                                        }
                                        setState(48);
                                        break;
                                    }
                                    setStateVia(42, 17);
                                    break;
                                }
                                resultTime += (long) tick;
                                if (menuDirty[1]) {
                                    graphics.setClip(0, 75, 128, 85);
                                    uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                                    for (int i = 0; i < 2; i++) {
                                        if (i == selection[1]) {
                                            uiSprites[1].drawFrame(graphics, 1, 12, 80 + i * 15, 0);
                                        }
                                        drawText(i == 0 ? 35 : 7, 64, 90 + i * 15, 3);
                                    }
                                    graphics.setClip(0, 0, 128, 160);
                                }
                            }
                            redraw = false;
                            menuDirty[1] = false;
                            break;
                        }
                    case 39:
                        {
                            // quick race: pick a random unlocked cup
                            quickRace = true;
                            int cup;
                            // Counts the leading cups whose trackData column 2 does not exceed
                            // progress, then draws a random cup from that range. If the first two
                            // cups qualify, Utils.random(0, 2) picks among them.
                            for (cup = 0; cup < trackCount && trackData[cup][0][2] <= progress; cup++) {}
                            raceSetup[1] = (byte) Utils.random(0, cup);
                            raceSetup[2] = 0;
                            setState(40);
                            break;
                        }
                    // Loads both asset sets, switches from menu music to sound 8 when sound is on,
                    // sets the mode from the race entry, and passes through state 13 into race
                    // loading.
                    case 40:
                        loadAssets(true);
                        loadAssets(false);
                        if (soundMode != 0) {
                            Utils.stopSound(0);
                            Utils.playSound(8);
                        }
                        gameMode = cupRaces[raceSetup[1]][raceSetup[2]][0];
                        setStateVia(13, 41);
                        break;
                    case 41:
                        if (redraw) {
                            if (firstFrame) {
                                step = 0;
                            }
                            clipRows(0, 160);
                            graphics.setColor(0);
                            fillRect(0, 0, 128, 160);
                        }
                        // Step 0 frees any previous race and picks a loading tip. Then
                        // loadRaceStep runs once per frame with the step before it is increased.
                        // When it returns false, the tutorial pages start with all race statistics
                        // zeroed.
                        if (step == 0) {
                            unloadRace();
                            Utils.openPack("/7");
                            Utils.loadText(1, language);
                            Utils.closePack();
                            loadingText = new StringBuffer().append(Utils.getString(0)).append(" ")
                                    .append(Utils.getString(1 + Utils.random(0, 34))).toString();
                        }
                        drawLoading(step, redraw);
                        redraw = false;
                        if (!loadRaceStep(step++)) {
                            setState(52);
                            for (int i = 0; i < raceStats.length; i++) {
                                raceStats[i] = 0;
                            }
                        }
                        break;
                    // Leaves a race and frees it. An unfinished race returns to the main menu, and
                    // a finished one goes to nextState. Both pass through the loading screen, with
                    // menu music allowed again.
                    case 42:
                        unloadRace();
                        if (!raceOver) {
                            setStateVia(12, 17);
                        } else {
                            setStateVia(12, nextState);
                        }
                        playMenuMusic = true;
                        redraw = true;
                        break;
                    case 43:
                        if (interrupted) {
                            setState(44);
                            clearKeys();
                            break;
                        }
                        // A renewed interruption keeps the game paused. Otherwise the time spent
                        // paused is added to pausedTotal, and the race state saved in pausedState
                        // resumes with cleared keys.
                        pausedTotal += System.currentTimeMillis() - pauseStart;
                        pauseStart = 0L;
                        setState(pausedState);
                        clearKeys();
                        break;
                    case 44:
                        // pause menu
                        if (redraw) {
                            updateView();
                            drawView();
                            clipRows(0, 160);
                            graphics.setColor(softKeyColor);
                            fillRect(0, 140, 128, 20);
                            // The cursor returns to row 0 only when the pause menu is newly
                            // entered, not on a plain repaint.
                            if (stateChanged || firstFrame) {
                                selection[0] = 0;
                            }
                            menuDirty[0] = true;
                            redraw = false;
                            Utils.stopAllSounds();
                        }
                        if (menuDirty[0]) {
                            clipRows(0, 160);
                            uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                            for (int i = 0; i < 6; i++) {
                                if (i == selection[0]) {
                                    uiSprites[1].drawFrame(graphics, 1, 14, 24 + i * 15, 0);
                                }
                                int suffix = -1;
                                if (i == 2) {
                                    // Row 2 is the sound toggle. Its label gets string 24 or 25
                                    // appended depending on soundMode.
                                    suffix = soundMode == 0 ? 24 : 25;
                                }
                                if (suffix == -1) {
                                    drawText(pauseMenuItems[i], 64, 27 + i * 15 + 7, 3);
                                } else {
                                    drawString(new StringBuffer().append(Utils.getString(pauseMenuItems[i])).append(Utils.getString(suffix)).toString(), 64,
                                            27 + i * 15 + 7, 3);
                                }
                            }
                            menuDirty[0] = false;
                        }
                        if (selection[0] == 2) {
                            menuDirty[0] = toggleSound(0);
                        }
                        drawPauseKeys(true);
                        // Row 0 resumes, rows 1, 4 and 5 ask for confirmation, and row 3 opens the
                        // help pages. Row 2 changes only through toggleSound above.
                        if (navigateMenu(0, pauseMenuItems.length, 3, 9)) {
                            switch (selection[0]) {
                                case 0:
                                    setState(43);
                                    break;
                                case 1:
                                    setState(45);
                                    break;
                                case 3:
                                    setState(47);
                                    break;
                                case 4:
                                    setState(45);
                                    break;
                                case 5:
                                    setState(45);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The back key stores records and resumes the race.
                        if (keys[14] < 0) {
                            syncRecords(true);
                            setState(43);
                        }
                        break;
                    case 45:
                        // confirmation for the pause menu choice
                        if (redraw) {
                            updateView();
                            drawView();
                            clipRows(0, 160);
                            graphics.setColor(softKeyColor);
                            fillRect(0, 140, 128, 20);
                            selection[1] = 0;
                            menuDirty[1] = true;
                            redraw = false;
                        }
                        if (menuDirty[1]) {
                            clipRows(0, 160);
                            uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                            // The confirmation panel holds three rows: the question and two
                            // answers. The answers sit 15 pixels apart below the question.
                            int top = menuTop(3);
                            top += 7;
                            drawText(26, 64, top + 1, 3);
                            top += 15;
                            for (int i = 0; i < 2; i++) {
                                if (i == selection[1]) {
                                    uiSprites[1].drawFrame(graphics, 1, 12, top - 10 + i * 15, 0);
                                }
                                drawText(i == 0 ? 27 : 28, 64, top + 15 * i, 3);
                            }
                            menuDirty[1] = false;
                        }
                        drawPauseKeys(true);
                        if (keys[14] < 0) {
                            setState(44);
                            break;
                        }
                        // Answer 0 returns to the pause menu. Answer 1 acts on the pause menu row
                        // still held in selection[0].
                        if (navigateMenu(1, 2, 3, 9)) {
                            if (selection[1] == 0) {
                                setState(44);
                                break;
                            }
                            // won and raceOver are cleared first, so a quit through state 42 goes
                            // to the main menu and a restart begins clean.
                            won = false;
                            raceOver = false;
                            if (selection[0] == 4) {
                                resetSelection(0);
                                setState(42);
                                break;
                            }
                            if (selection[0] == 5) {
                                setState(0);
                                break;
                            }
                            if (selection[0] == 1) {
                                restartRace();
                                if (gameMode != 7) {
                                    setState(51);
                                    break;
                                }
                                setState(48);
                            }
                        }
                        break;
                    // Pause-style choice screen over the frozen race with a filled background. The
                    // cursor starts on row 1. Row 0 leaves through state 42, and row 1 restarts
                    // the race.
                    case 46:
                        if (redraw) {
                            Utils.stopSound(0);
                            updateView();
                            drawView();
                            clipRows(0, 160);
                            graphics.setColor(softKeyColor);
                            fillRect(0, 140, 128, 20);
                            fillBackground(7171437);
                            selection[1] = 1;
                            menuDirty[1] = true;
                            redraw = false;
                        }
                        if (menuDirty[1]) {
                            clipRows(0, 160);
                            int top = menuTop(3);
                            uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                            top += 7;
                            drawText(35, 64, top, 3);
                            top += 15;
                            for (int i = 0; i < 2; i++) {
                                if (i == selection[1]) {
                                    uiSprites[1].drawFrame(graphics, 1, 12, top - 10 + i * 15, 0);
                                }
                                drawText(i == 0 ? 27 : 28, 64, top + 15 * i, 3);
                            }
                            menuDirty[1] = false;
                            drawPauseKeys(true);
                        }
                        if (navigateMenu(1, 2, 3, 9)) {
                            if (selection[1] == 0) {
                                setState(42);
                                break;
                            }
                            restartRace();
                            if (gameMode != 7) {
                                setState(51);
                                break;
                            }
                            setState(48);
                        }
                        break;
                    case 47:
                        {
                            // in-game help pages
                            if (redraw) {
                                if (firstFrame) {
                                    selection[1] = 0;
                                }
                                menuDirty[1] = true;
                                redraw = false;
                            }
                            // Page text is string 71 plus the page. Counting newlines gives the
                            // line total used for vertical centring; 3 lines are centred at
                            // menuTop(3) + 22.
                            String text = wrapText(Utils.getString(71 + selection[1]), 0, 83);
                            int lines = 1;
                            for (int i = 0; i < text.length(); i++) {
                                if (text.charAt(i) == '\n') {
                                    lines++;
                                }
                            }
                            // redraw is raised only around drawView, so the race background is
                            // fully repainted when the page changes.
                            if (menuDirty[1]) {
                                updateView();
                                redraw = true;
                                drawView();
                                graphics.setColor(softKeyColor);
                                fillRect(0, 140, 128, 20);
                                redraw = false;
                            }
                            clipRows(0, 160);
                            uiSprites[1].drawFrame(graphics, 8, 6, 21, 0);
                            drawParagraph(text, 64, menuTop(lines) + lines * 15 / 2, 3);
                            if (selection[1] > 0) {
                                iconSprite.drawAnimFrame(graphics, 1, frameCount % 7 > 3 ? 0 : 1, 45, 110, 0);
                            }
                            if (selection[1] < 2) {
                                iconSprite.drawAnimFrame(graphics, 2, frameCount % 7 > 3 ? 0 : 1, 90, 110, 0);
                            }
                            iconSprite.drawFrame(graphics, 16 + selection[1], 64, 110, 0);
                            if (menuDirty[1]) {
                                graphics.setColor(softKeyColor);
                                fillRect(0, 140, 128, 20);
                                drawPauseKeys(false);
                                menuDirty[1] = false;
                            }
                            // Key 7 moves forward and key 5 moves back through pages 0 to 2. The
                            // back key returns to the state that opened the help.
                            if (keys[7] < 0 && selection[1] < 2) {
                                selection[1]++;
                                menuDirty[1] = true;
                            } else if (keys[5] < 0 && selection[1] > 0) {
                                selection[1]--;
                                menuDirty[1] = true;
                            }
                            if (keys[14] < 0) {
                                menuDirty[1] = true;
                                setState(prevState);
                            }
                            break;
                        }
                    case 48:
                        // racing
                        graphics.setClip(0, 20, 128, 120);
                        // Race music is restarted whenever it has stopped, as long as sound is on
                        // and the race is still running.
                        if (!Utils.isPlaying(raceMusic) && soundMode != 0 && !raceOver) {
                            Utils.playSound(raceMusic);
                        }
                        // When the race ends depends on the mode. Throwing ends after the third
                        // attempt, mode 6 on the last lap or when time runs out, and mode 3 only
                        // when a jump lands. The others end when the last lap is passed.
                        if (gameMode == 7) {
                            raceOver = attempt > 2;
                        } else if (gameMode == 6) {
                            raceOver = player.lap > lapCount || timeLeft < 0;
                        } else if (gameMode != 3) {
                            raceOver = player.lap > lapCount;
                        }
                        // The slow-motion timer is reduced by the full tick before tick is cut to
                        // a third. With tick 332, physics advances by 110 units per frame until
                        // the timer runs out, and then a full repaint follows.
                        if (slowMotionTimer > 0) {
                            if ((slowMotionTimer -= tick) <= 0) {
                                redraw = true;
                                slowMotion = false;
                            } else {
                                tick /= 3;
                                slowMotion = true;
                            }
                        }
                        // The message banner is built across three frames: step 2 fills the box,
                        // step 1 draws the text and step 0 starts its 6000-unit timer.
                        if (messageStep >= 0) {
                            switch (messageStep) {
                                case 0:
                                    messageTimer = 6000;
                                    break;
                                case 1:
                                    fonts[0].drawString(messageGraphics, Utils.getString(messageId), 50, 9, 3);
                                    break;
                                case 2:
                                    messageGraphics.setColor(16302080);
                                    messageGraphics.fillRect(0, 0, 100, 18);
                                    break;
                                default:
                                    break;
                            }
                            messageStep--;
                        }
                        // With tick 332 the lead shrinks by 200 * 332 >> 12 = 16 units per frame
                        // and is clamped at 0.
                        if (cameraLead > 0 && (cameraLead -= 200 * tick >> 12) < 0) {
                            cameraLead = 0;
                        }
                        // Order per frame: player input and physics, opponent AI and physics, then
                        // player movement. The opponent moves and checks collisions only while the
                        // player is not crashed and the opponent is racing.
                        if (gameMode != 7) {
                            int delta = tick;
                            player.handleInput(delta);
                            player.updatePhysics(delta);
                            opponent.updateAI(delta);
                            opponent.updatePhysics(delta);
                            player.move();
                            if (!player.crashed && opponent.racing) {
                                opponent.move();
                                opponent.checkCollision();
                            }
                            // This branch runs for every mode except 4, and for mode 5 once the
                            // race is over. The else branch gives modes 4 and 5 a position of 0 or
                            // 1 from the distance to the single opponent.
                            if (gameMode != 4 && (gameMode != 5 || raceOver)) {
                                if (!raceOver) {
                                    if (gameMode == 0) {
                                        // Placing is read from Car's race table for the opponent's
                                        // slot, plus one more place when the running opponent is
                                        // ahead of the player.
                                        position = Car.raceTable[opponent.slot][2];
                                        if (opponent.racing && !opponent.crashed && opponent.distanceTo(player) > 0) {
                                            position++;
                                        }
                                    } else if (gameMode == 1) {
                                        adjustedTime = raceStats[20] > timePenalty ? raceStats[20] - timePenalty : 0;
                                    } else if (gameMode == 2) {
                                        // Addition binds before the shift, so scoreBase 1000 plus
                                        // raceStats[19] 3000 gives 4000 >> 5 = 125.
                                        score = scoreBase + raceStats[19] >> 5;
                                    } else if (gameMode == 3) {
                                        // jump distance is measured from leaving the ramp to landing
                                        if (player.isOnRamp() && jumpReady) {
                                            onRamp = true;
                                        }
                                        if (!player.isOnRamp() && onRamp) {
                                            onRamp = false;
                                            jumping = true;
                                            jumpReady = false;
                                            jumpStart = player.segment;
                                        }
                                        if (player.landed && jumping) {
                                            jumping = false;
                                            jumpReady = true;
                                            // With takeoff at segment 40 and landing in segment 43
                                            // at posY 512, the distance is 3 * 10 + 512 * 10 /
                                            // 1024 = 35. Landing ends the event.
                                            jumpDistance = (player.segment - jumpStart) * 10 + player.posY * 10 / 1024;
                                            raceOver = true;
                                        } else if (jumping) {
                                            measureJump();
                                            jumpDistance = (player.segment - jumpStart) * 10 + player.posY * 10 / 1024;
                                        }
                                    } else if (gameMode == 6) {
                                        // Uses frameTime rather than tick, so the countdown runs
                                        // in real milliseconds even during slow motion.
                                        timeLeft -= frameTime;
                                    }
                                }
                            } else if (opponent.racing) {
                                position = 0;
                                if (opponent.distanceTo(player) > 0) {
                                    position++;
                                }
                            } else if (opponent.getProgress() <= 0) {
                                position = 0;
                            } else {
                                position = 1;
                            }
                            // A change of placing raises event bit 0x10 once.
                            if (lastPosition != position) {
                                eventFlags |= 0x10;
                                lastPosition = position;
                            }
                            // camera follows the player with smoothing
                            horizonY = 67 + (cameraTilt >> 1);
                            // The sway moves toward -lateralForce >> 4 by a fraction delta / 4096,
                            // capped at 1, and is held within ±150. With delta 332, target 200 and
                            // sway 0, it moves to 332 * 200 >> 12 = 16.
                            if (Math.abs(cameraSway += Math.min(Math.max(delta, 0), 4096) * ((-player.lateralForce >> 4) - cameraSway) >> 12) > 150) {
                                cameraSway = (cameraSway >= 0 ? 1 : -1) * 150;
                            }
                            // Pitch eases ten times faster toward verticalForce minus 1.5 times
                            // its own value, which damps it back toward rest.
                            cameraPitch += Math.min(Math.max(delta * 10, 0), 4096) * (player.verticalForce - 3 * cameraPitch / 2) >> 12;
                            cameraSegment = player.segment;
                            // The camera sits 640 + cameraLead units behind the player in a
                            // 1024-unit segment. With posY 300 and no lead, the offset is -340, so
                            // it becomes 684 in the previous segment, wrapping below segment 0.
                            if ((cameraOffset = player.posY - (640 + cameraLead)) < 0) {
                                cameraOffset += 1024;
                                if (--cameraSegment < 0) {
                                    cameraSegment += segmentCount;
                                }
                                cameraSlope = -(segmentCurves[player.segment] * player.posY) >> 10;
                                cameraX = (cameraX = (cameraX = player.posX) - (Utils.cos(512 - cameraSlope) << 10 >> 12))
                                        - (Utils.cos(512 - (cameraSlope + segmentCurves[player.segment])) * player.posY >> 12);
                            } else {
                                cameraSlope = segmentCurves[player.segment] * (1024 - player.posY) >> 10;
                                cameraX = player.posX - (Utils.cos(512 - cameraSlope) * player.posY >> 12);
                            }
                            cameraX += cameraSway;
                            // The hill value eases toward that of the camera's segment at three
                            // times the frame rate factor.
                            cameraCurve += Math.min(Math.max(delta * 3, 0), 4096) * (segmentHills[cameraSegment] - cameraCurve) >> 12;
                            // The heading is scaled by depthScale, masked to 2048 steps and mapped
                            // to 128 pixels; a masked value of 1024 gives a background offset of
                            // 64.
                            backgroundScroll = 128 * ((scrollBase + (segmentCurves[player.segment] * player.posY >> 10) << 5) / depthScale & 0x7ff) >> 11;
                            int height = heightBase + (segmentHills[player.segment] * player.posY >> 10);
                            int tilt = ((Utils.cos(512 - cameraCurve) << 11) / depthScale >> 12) + cameraTilt;
                            // The horizon row combines offset, scaled height and tilt. It is kept
                            // at 21 or more so that it stays inside the play area, which starts at
                            // row 20.
                            if ((horizonLine = horizonOffset + height / depthScale + tilt) <= 20) {
                                horizonLine = 21;
                            }
                            int elapsed = delta;
                            // The shake fades linearly: halfway through the duration with strength
                            // 4, the factor is 2 << 12, giving an offset of twice shakeX. The sign
                            // flips each frame. Shaking pauses during slow motion and is zeroed
                            // when the timer runs out.
                            if (!slowMotion && shakeTimer > 0) {
                                int strength = (shakeTimer * shakeStrength << 12) / shakeDuration;
                                setShakeOffset((shakeX * strength >> 12) * shakeSign, (shakeY * strength >> 12) * shakeSign);
                                shakeSign = -shakeSign;
                                if ((shakeTimer -= elapsed) <= 0) {
                                    setShakeOffset(0, 0);
                                }
                            }
                            // In chase modes an idle opponent starts racing at the player's speed
                            // once it is less than 80 units (distance >> 10) away.
                            if ((gameMode == 4 || gameMode == 5) && !opponent.racing && Math.abs(player.distanceTo(opponent) >> 10) < 80) {
                                opponent.racing = true;
                                opponent.speed = player.speed;
                            }
                        }
                        // The view is updated in every mode, including the throwing event, which
                        // draws its own parts over it.
                        updateView();
                        if (gameMode == 7 && !raceOver) {
                            // throwing event: swing, release, flight and landing
                            int[] rect = new int[4];
                            int unusedCount = 0;
                            switch (throwPhase) {
                                case 0:
                                    if (redraw) {
                                        redraw = false;
                                        resetThrow();
                                    }
                                    if (keys[6] < 0) {
                                        redraw = true;
                                        throwPhase = 1;
                                    }
                                    break;
                                case 1:
                                    if (redraw) {
                                        redraw = false;
                                    }
                                    // The swing speed grows by swingDirection * tick. On reaching
                                    // ±Tuning.maxSwing the angle is held at that limit, the speed
                                    // is zeroed and the direction reverses, so the object swings
                                    // back and forth.
                                    swingSpeed += swingDirection * tick;
                                    if (((swingAngle -= Utils.fromFixed(swingSpeed * tick) / 720) > 0 ? swingAngle : -swingAngle) > Tuning.maxSwing) {
                                        swingAngle = swingAngle > 0 ? Tuning.maxSwing : -Tuning.maxSwing;
                                        swingSpeed = 0;
                                        swingDirection = -swingDirection;
                                    }
                                    try {
                                        // The object hangs on a 35-pixel line from the pivot.
                                        // Releasing with key 6 turns the tangential swing speed
                                        // into a launch velocity and copies the position into
                                        // fixed-point form.
                                        objectX = Utils.fromFixed(35 * Utils.sin(swingAngle));
                                        objectY = Utils.fromFixed(35 * Utils.cos(swingAngle));
                                        if (keys[6] < 0) {
                                            velocityX = -35 * Utils.fromFixed((35 * Utils.fromFixed(swingSpeed) << 1) * Utils.cos(swingAngle));
                                            velocityY = Utils.fromFixed((35 * Utils.fromFixed(swingSpeed) << 1) * Utils.sin(swingAngle));
                                            fixedX = Utils.toFixed(objectX);
                                            fixedY = Utils.toFixed(objectY);
                                            redraw = true;
                                            throwPhase = 2;
                                        }
                                        break;
                                    } catch (Exception ex) {
                                        break;
                                    }
                                case 2:
                                    {
                                        if (redraw) {
                                            redraw = false;
                                        }
                                        sprites[9].getFrameRect(rect, 0, 0, 0, 0);
                                        int pivot = sprites[9].getPivotY();
                                        // The floor is the distance between the pivot sprite's
                                        // frame top and its pivot, minus 18. The object flies with
                                        // gravity added each frame until it reaches that height.
                                        int floor = (rect[1] - pivot > 0 ? rect[1] - pivot : -(rect[1] - pivot)) - 18;
                                        if (objectY < floor) {
                                            fixedX += Utils.fromFixed(velocityX * tick);
                                            fixedY += Utils.fromFixed(velocityY * tick);
                                            velocityY += Tuning.gravity;
                                            objectX = Utils.fromFixed(fixedX);
                                            if ((objectY = Utils.fromFixed(fixedY)) > floor) {
                                                objectY = floor;
                                            }
                                            break;
                                        }
                                        objectY = floor;
                                        velocityX = 0;
                                        velocityY = 0;
                                        // landFrame is advanced by the drawing code below. The
                                        // result phase begins only after the whole landing
                                        // animation has played once.
                                        if (landFrame >= sprites[9].getFrameCount(0)) {
                                            redraw = true;
                                            throwLanded = true;
                                            throwPhase = 3;
                                        }
                                        break;
                                    }
                                case 3:
                                    // Scoring runs once per landing. Key 6 starts the next throw
                                    // directly in the swing phase, and each throw raises attempt.
                                    if (throwLanded) {
                                        throwLanded = false;
                                        scoreThrow();
                                    }
                                    if (keys[6] < 0) {
                                        redraw = true;
                                        if (attempt < 3) {
                                            attempt++;
                                            redraw = true;
                                            resetThrow();
                                            throwPhase = 1;
                                            break;
                                        }
                                        attempt++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            int[] frameRect = new int[4];
                            fonts[0].setPalette(1);
                            // Drawing follows the phase. Phases 0 and 1 draw the line, the pivot
                            // and the hanging object with a blinking hint, phase 2 draws the
                            // flight or the landing animation, and phases 3 and 4 show the
                            // distance under the landing spot.
                            switch (throwPhase) {
                                case 0:
                                case 1:
                                    graphics.setColor(16777215);
                                    graphics.drawLine(80, 39, 80 - objectX, 39 + objectY);
                                    sprites[9].drawFrame(graphics, 0, 80, 39, 0);
                                    sprites[9].drawFrame(graphics, 1, 45, 119, 0);
                                    sprites[9].drawFrame(graphics, 3, 80 - objectX, 39 + objectY, 0);
                                    if (frameCount % 7 < 4) {
                                        if (throwPhase == 0) {
                                            drawText(69, 64, 135, 3);
                                            break;
                                        }
                                        drawText(68, 64, 135, 3);
                                    }
                                    break;
                                case 2:
                                    {
                                        sprites[9].getFrameRect(frameRect, 0, 0, 0, 0);
                                        int pivot = sprites[9].getPivotY();
                                        int floor = (frameRect[1] - pivot > 0 ? frameRect[1] - pivot : -(frameRect[1] - pivot)) - 18;
                                        sprites[9].drawFrame(graphics, 0, 80, 39, 0);
                                        sprites[9].drawFrame(graphics, 1, 45, 119, 0);
                                        if (objectY < floor) {
                                            sprites[9].drawFrame(graphics, 3, 80 - objectX, 39 + objectY, 0);
                                            break;
                                        }
                                        int frames = sprites[9].getFrameCount(0);
                                        if (landFrame >= frames) {
                                            landFrame = frames - 1;
                                        }
                                        // The landing frame is capped at the last frame, so it
                                        // holds there while the logic switches phase.
                                        sprites[9].drawAnimFrame(graphics, 0, landFrame, 80 - objectX, 39 + objectY, 0);
                                        landFrame++;
                                        break;
                                    }
                                case 3:
                                case 4:
                                    {
                                        sprites[9].drawFrame(graphics, 0, 80, 39, 0);
                                        sprites[9].drawFrame(graphics, 1, 45, 119, 0);
                                        drawNumber(throwDistance, -1, 0, 0, 80 - objectX, 110, 3);
                                        if (frameCount % 7 < 4) {
                                            drawText(69, 64, 135, 3);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            fonts[0].setPalette(0);
                        }
                        // With cheats on, a key 10 event finishes the event at once with winning
                        // values for every mode, and key 8 toggles the debug line.
                        if (cheatsEnabled) {
                            if (keys[10] < 0) {
                                player.lap = lapCount + 1;
                                position = 0;
                                jumpDistance = 1000;
                                timePenalty = 0;
                                score = 10000;
                                throwScore = 1000;
                                raceOver = true;
                            }
                            if (keys[8] < 0) {
                                showDebug = !showDebug;
                            }
                        }
                        if (cameraBlend > 0) {
                            if ((cameraBlend -= tick) < 0) {
                                cameraBlend = 0;
                            }
                            int targetDistance;
                            // Each value moves to target + (current - target) * blend / 6000. With
                            // distance 280, target 200 and blend 3000, it becomes 240. Because
                            // this repeats on the already-moved value, it closes in faster than
                            // linearly.
                            cameraDistance = (targetDistance = cameraDistances[player.cameraMode]) + (cameraDistance - targetDistance) * cameraBlend / 6000;
                            int targetHeight;
                            cameraHeight = (targetHeight = cameraHeights[player.cameraMode]) + (cameraHeight - targetHeight) * cameraBlend / 6000;
                            int targetTilt;
                            cameraTilt = (targetTilt = cameraTilts[player.cameraMode]) + (cameraTilt - targetTilt) * cameraBlend / 6000;
                        }
                        // The win test depends on the mode: jump and score must reach the cup's
                        // target, the time penalty must stay within its limit, mode 6 must keep
                        // time left, throwing needs 1000 points, and the others need first place.
                        if (raceOver) {
                            won = false;
                            if (gameMode != 4 && gameMode != 5) {
                                if (gameMode == 3) {
                                    won = jumpDistance >= distanceTargets[raceSetup[1]];
                                } else if (gameMode == 0) {
                                    won = position == 0;
                                } else if (gameMode == 6) {
                                    won = timeLeft >= 0;
                                } else if (gameMode == 1) {
                                    won = timePenalty <= timeTargets[raceSetup[1]];
                                } else if (gameMode == 2) {
                                    won = score >= scoreTargets[raceSetup[1]];
                                } else if (gameMode == 7) {
                                    won = throwScore >= 1000;
                                }
                            } else {
                                won = position == 0;
                            }
                            // The result screen waits until the player's car has stopped, so the
                            // car keeps driving after the finish.
                            if (player.speed == 0) {
                                setState(38);
                                break;
                            }
                        }
                        // The race clock is updated only while the race runs, and not in the score
                        // mode.
                        if (!raceOver && gameMode != 2) {
                            raceStats[20] = computeRaceTime();
                        }
                        setShakeOffset(0, 0);
                        // In slow motion the view is cleared and the overlay drawn, and only the
                        // jump mode also draws the full view.
                        if (slowMotion) {
                            clipRows(0, 160);
                            clearView();
                            drawOverlay();
                            if (gameMode == 3) {
                                drawView();
                            }
                        } else {
                            drawView();
                        }
                        if (gameMode != 7) {
                            redraw = false;
                        }
                        if (cheatsEnabled && showDebug) {
                            clipRows(0, 160);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 12);
                            graphics.setColor(16711680);
                            graphics.drawString(new StringBuffer().append("seg: ").append(player.segment).append(" x,y: ")
                                    .append(player.posX).append(",").append(player.posY).toString(), 0, 0, 0);
                        }
                        if ((frameCount & 7) == 0) {}
                        break;
                    // Throughout the countdown, Car timers advance, the view is redrawn with the
                    // player held at speed 0, and the revving below reacts to the accelerate keys.
                    case 51:
                        {
                            // pre-race intro and countdown
                            Utils.stopSound(0);
                            graphics.setClip(0, 20, 128, 120);
                            // introTimer counts ticks. The step limits from 6000 to 26000 are 1.5
                            // s to 6.5 s, with one second between countdown images.
                            introTimer += tick;
                            Car.tickAll(tick);
                            int countdownFrame = -1;
                            switch (step) {
                                case 0:
                                    {
                                        cameraDistance = 280;
                                        int unusedFrame = 0;
                                        player.cameraMode = 0;
                                        if (introTimer > 6000) {
                                            step++;
                                        }
                                        break;
                                    }
                                case 1:
                                    cameraDistance = 280;
                                    if (introTimer > 10000) {
                                        step++;
                                    }
                                    break;
                                case 2:
                                    cameraDistance = 280;
                                    countdownFrame = 28;
                                    if (introTimer > 14000) {
                                        step++;
                                    }
                                    break;
                                case 3:
                                    cameraDistance = 280;
                                    countdownFrame = 27;
                                    if (introTimer > 18000) {
                                        step++;
                                    }
                                    break;
                                case 4:
                                    countdownFrame = 26;
                                    if (introTimer > 22000) {
                                        step++;
                                    }
                                    break;
                                case 5:
                                    player.cameraMode = 1;
                                    countdownFrame = 29;
                                    if (introTimer > 26000) {
                                        step++;
                                    }
                                    break;
                                case 6:
                                    {
                                        countdownFrame = -1;
                                        player.speed = 0;
                                        int launch;
                                        // launch is (launchValue - 1024) << 12 divided by 512.
                                        // Values from 2048 to 4096 earn the bonus, which means
                                        // launchValue from 1280 to 1536. For example, 1400 gives
                                        // 3008.
                                        if ((launch = (launchValue - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                            bonus = bonusBase / 4;
                                            eventFlags |= 0x80000;
                                        }
                                        // The score mode skips startRace. Every mode then enters
                                        // the race state with event 0x40000.
                                        if (gameMode != 2) {
                                            startRace();
                                        }
                                        setState(48);
                                        eventFlags |= 0x40000;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            updateView();
                            player.speed = 0;
                            drawView();
                            graphics.setClip(0, 0, 128, 160);
                            if (countdownFrame != -1) {
                                Car.countdownSprite.drawFrame(graphics, countdownFrame, 64, 80, 0);
                            }
                            int oldSpeed = player.speed;
                            int limit = player.speedLimits[1];
                            // Without key 6 or 3 held, speed decays toward 0. Holding either key
                            // accelerates toward 150% of speedLimits[1]. Crossing the limit upward
                            // raises 0x20000, and crossing it downward raises 0x40000.
                            if (keys[6] <= 0 && keys[3] <= 0) {
                                player.speed = player.speed + (Math.min(Math.max(tick * 3, 0), 4096) * (0 - player.speed) >> 12);
                            } else {
                                player.accelerate(tick);
                                player.speed = player.speed
                                        + (Math.min(Math.max(tick * 3, 0), 4096) * (limit * 150 / 100 - player.speed) >> 12);
                            }
                            if (oldSpeed < limit && player.speed >= limit) {
                                eventFlags |= 0x20000;
                                break;
                            }
                            if (oldSpeed >= limit && player.speed < limit) {
                                eventFlags |= 0x40000;
                            }
                            break;
                        }
                    case 52:
                        // tutorial pages shown before the race
                        if (step == 0 && redraw) {
                            Utils.stopAllSounds();
                            cameraDistance = 280;
                            selection[1] = 0;
                            graphics.setClip(0, 20, 128, 120);
                            updateView();
                            player.speed = 0;
                            drawView();
                            step++;
                            break;
                        }
                        if (keys[6] < 0) {
                            selection[1]++;
                            redraw = true;
                        }
                        if (step > 0 && redraw) {
                            // A 0 entry ends the pages. The throwing event then starts directly,
                            // and other modes go to the countdown.
                            if (tutorialTexts[gameMode][selection[1]] != 0) {
                                graphics.setColor(16768256);
                                fillRect(6, 21, 116, 120);
                                drawParagraph(wrapText(Utils.getString(tutorialTexts[gameMode][selection[1]]), 0, 90), 64, 76, 3);
                                fonts[0].setPalette(1);
                                drawText(69, 64, 121, 3);
                                fonts[0].setPalette(0);
                                redraw = false;
                                break;
                            }
                            selection[1] = 0;
                            if (gameMode != 7) {
                                setState(51);
                                break;
                            }
                            setState(48);
                        }
                        break;
                    case 53:
                        // respawn after a crash
                        if ((respawnTimer -= tick) < 0) {
                            player.reset(player.lap, player.segment, player.posY, 0);
                            cameraX = player.posX;
                            player.outOfTrack = false;
                            player.crashed = false;
                            player.crashTimer = 0;
                            Car.hitCount = 0;
                            Car.hitTarget = -1;
                            Car.resetAll();
                            setState(nextState);
                        }
                        break;
                    default:
                        break;
                }
                // secondCount rises once every 30 frames.
                tickCount++;
                secondCount += tickCount % 30 == 0 ? 1 : 0;
                // keep the frame rate at about 12 frames per second
                long elapsedMs;
                if ((elapsedMs = System.currentTimeMillis() - now) < 83L) {
                    Thread.sleep(83L - elapsedMs);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // After an uncaught throwable the machine is parked in state -1, so the following
                // frames run no state.
                state = -1;
            }
            // End-of-frame bookkeeping: the interruption is consumed, and firstFrame becomes true
            // for exactly the frame after a state change.
            interrupted = false;
            firstFrame = stateChanged;
            stateChanged = false;
        }
    }
}
