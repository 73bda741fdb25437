/*
 * A full-screen MIDP Canvas whose run method is the program's frame loop: it repaints and waits
 * for each paint to finish for as long as currentState stays non-negative, and skips painting
 * while hidden is set. hideNotify and showNotify set and clear hidden and reset input and timing
 * state when the screen is covered or uncovered. stopLoop, or an exception inside the loop, makes
 * currentState negative, and run then asks the application instance to destroy itself. All state
 * is static, so every Game object and every other class that reads these fields shares it. The
 * static initializer fills the glyph, level and bar tables before any instance exists.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose paint call performs one complete frame. Every field is static, so there is a single
 * game, and other classes read values such as currentState, keys, graphics, tick and player directly from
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
     * Twenty-two ascending thresholds from 0 to 100. progressIndex indexes into this table, and the
     * main menu cheat moves progressIndex to the last index, 21.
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
   * Sizes the per-slot saved data: slotCount * 5 actor, lock and time values and slotCount flag
   * bytes, so 15, 15, 15 and 3 with the default of 3.
   */
  private static int slotCount = 3;
  
  /**
   * Row chosen by cupRaces[..][1]; column 0 is the byte offset at which step 3 seeks into the
   * track resource.
   */
  private static int[][] trackInfo;
    /**
     * Number of selectable cars. It sizes codes and codesB and bounds the car-select
     * list in state 29.
     */
    private static int groupCount = 4;
  
  /**
   * Row chosen by a level number; column 0 is passed to loadCar when creating the player and the
   * rival cars.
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
    * Current draw target read by every drawing routine; beginOffscreen points it at the back
    * buffer until endOffscreen restores it.
    */
   static Graphics graphics = null;
    /**
     * Key snapshot for this frame, copied from keyStates at the start of paint. A value of 0
     * means idle, a positive value counts held frames, and a negative value is an event to act on
     * in this frame only.
     */
    static byte[] keys;
    /**
     * Running key counters that the snapshot is taken from. paint ages them and stops positive
     * counts at 126, so a byte held for a long time never wraps.
     */
    private static byte[] keyStates;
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
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run keeps looping but issues
     * no repaints. Volatile, so that loop sees showNotify's write from the other thread.
     */
    private static volatile boolean hidden = false;
    private static long now;
    /**
     * paint does nothing at all unless running is true and hidden is false; time is not measured
     * either, so the gap shows up in the next frame's frameTime.
     */
    private static boolean running = false;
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
    static int currentState;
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
     * Raised by the constructor, hideNotify and showNotify so the next paint after any of those
     * events draws the whole screen.
     */
    private static boolean redraw;
    /**
     * Forces a race state into the pause menu without calling stopTimer. It is cleared at the end
     * of every paint.
     */
    private static boolean interrupted;
    private static String playerName;
    private static boolean hasPlayerName = false;
    /**
     * Time unit for race timers: frameTime * 4, so one millisecond is four units. It is divided by
     * 3 while slow motion runs.
     */
    static int tick;

    private static Graphics backBuffer;
    /**
     * Offscreen image drawn by beginOffscreen/endOffscreen and shown with blitOffscreen. The
     * credits screen reuses it as a ring of text rows. Transit states set it to null.
     */
    private static Image offscreenImage;
    /**
     * Pointer drawn beside the main menu when the extra menu exists, with anchor 6, which is left
     * edge and vertical center.
     */
    private static Image arrowImage;
    private static Graphics savedGraphics = null;
    /**
     * Offset added to string ids and passed to loadEntries to choose the text language.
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
     * firstLoad is set.
     */
    private static String loadingText;
    /**
     * Starts true and is turned off in states 3 and 7, so the main menu arrow stops once the info
     * screen has been visited.
     */
    private static boolean showInfoArrow;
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
   /**
    * Stack of menu node indices, one per depth, pushed by selectMenuItem and popped by goBack.
    */
   private static int[] lastCursor;
    /**
     * Level that the option, race and car states use into selection and menuDirty.
     */
    private static int menuLevel;
    private static int menuNode;
  
  /**
   * Entries 1 and 2 select the cupRaces row and column; entry 0 selects the codes row that sets
   * the player sprite's frame.
   */
  private static byte[] raceSetup;
    /**
     * For each game mode, a list of string ids for the tutorial pages; an entry of 0 ends that
     * mode's list.
     */
    private static int[][] tutorialTexts;
    /**
     * Current event type. Mode 0 is judged on position, 1 on paceGapTime, 2 on score, 3 on jump
     * distance, 4 and 5 on position against one opponent, and 6 on time left. Mode 7 is the
     * throwing event, which runs no car physics.
     */
    static int gameMode;
  /**
   * Filled by prepareLevel from the chosen entry's fields 6 to 8, multiplied by 1000 in modes 1
   * and 2.
   */
  private static int[] menuTextLengths = new int[3];
    /**
     * For modes 4 and 5, column 9 of the race's entries row, set when the next race is started
     * from the result screen.
     */
    static int stuckRivalSpeed;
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
     * Twenty-one race values. Index 20 holds the race time from getElapsedTime, and index 19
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

    private static byte[][] codes;
  /**
   * resetProgress fills every entry of this table with 1, while codes is cleared to 0.
   */
  private static byte[][] codesB;
    private static int[][] masks;
    private static int[][] palettes;
    private static short[][] carStats;
    private static int[] offsets;
    /**
     * Number of rows in the options list, taken from optionsMenuItems.
     */
    private static byte optionsRowCount;
    private static byte[][][] cells;
    /**
     * Indexed by track, then a second index, then a column. Column 2 is compared with progressIndex for
     * quick races, column 3 is shown on the race card, column 5 divided by 50 picks a text id, and
     * column 9 is the chase target.
     */
    private static int[][][] entries;
    /**
     * Maps a car index to the menuSprites entry used to draw it on the car-select screen.
     */
    private static int[] carPictureSlots;
    /**
     * Counts down by tick while helpStep is -1. Once helpStep has started, each frame sets it back
     * to 16000.
     */
    private static int helpTimer = 0;
    /**
     * Starts at -1, outside any valid row index, so no row counts as selected at first.
     */
    private static int helpStep = -1;
    private static boolean metricSpeed;
    /**
     * 0 means sound is off; otherwise music plays. It is set from the first start-up question and
     * changed by toggleSound.
     */
    static int soundMode;
    /**
     * One-shot flag so that menu music starts once. State 42 sets it again after a race.
     */
    private static boolean playMenuMusic = true;
    private static int stageA;
    private static int bestScore;
    private static int lastScore;
    /**
     * Highest race tier allowed. A cup or race is locked while unlockLevel is below its cupRaces
     * column 3. The cheat sets it to 15.
     */
    private static byte unlockLevel = 1;
    /**
     * Index into progressTable. Quick race allows only the cups whose entries column 2 does not
     * exceed it.
     */
    private static int progressIndex;
    /**
     * Best result per race at index cup * 5 + race; 0 means there is no record yet.
     */
    private static int[] bestRecords;
    private static byte[] lockStates;
    /**
     * Bit mask of cars usable in free play; bit n unlocks car n. A value of 1 allows only car 0,
     * and the cheat's 15 allows cars 0 to 3.
     */
    private static byte unlockedCars;
    private static byte lives;
    private static byte unlocked;
  
  /**
   * Flat table addressed as row * 5 + column; step 1 sets the entry for the current raceSetup pair
   * to 1.
   */
  private static byte[] racesReached;
    /**
     * Start bonus, set to a quarter of nitroMax when the launch at the end of the countdown lands
     * in the good window.
     */
    static int nitro;
    static int nitroMax;
    /**
     * Grows by tick on the result screen. The jingle plays only while it is still 0.
     */
    private static long resultTime;
    /**
     * Bit flags raised for the car and sound code: 0x10 on a position change, 0x20000 and 0x40000
     * when revving crosses the speed limit, and 0x80000 for a good launch.
     */
    static int drawFlags;
    private static int lastPosition;
    /**
     * Value tested when the countdown ends to decide whether the launch earns the start bonus.
     */
    static int launchRevs;
    /**
     * Race and title sprites. Entry 0 is the title art, loaded lazily and dropped on the main
     * menu; entry 9 holds the throwing event's parts.
     */
    static Sprite[] layers;
    private static Sprite[] menuSprites;
    private static Sprite[] uiSprites;
  
  /**
   * Scratch pixel buffer for the road strips built in step 7. It is never allocated here and must
   * already hold at least 2 * 398 = 796 ints.
   */
  private static int[] decodeBuffer;
    private static byte[][] anchorOffsets;
  /**
   * Per index, three images at increasing scale, paired with the byte offsets in anchorOffsets.
   */
  private static Image[][] tileImages;
    /**
     * Set to 6000 when the message banner finishes building; it is reduced elsewhere.
     */
    private static int effectTimer;
    /**
     * String id written into the message banner.
     */
    private static int effectValue;
    private static Image flashImage;
    private static Graphics offscreenGraphics;
    /**
     * Counts down from 2 to build the banner over three frames. Below 0 it does nothing.
     */
    private static int effectType;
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
    private static Sprite hudSprite;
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
    static int focalLength;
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
     * curve scaled by segmentProgress.
     */
    static int cameraSlope;
    /**
     * Eased copy of the camera segment's hill value, used to derive the horizon tilt.
     */
    private static int baseSlope;
    /**
     * Segment the camera stands in. It is the player's segment or the one before it, wrapping at
     * cellCount.
     */
    private static int cameraSegment;
    /**
     * Camera position inside cameraSegment, in the same 0 to 1023 units as segmentProgress.
     */
    private static int cameraY;
    /**
     * Lateral camera position: the player's lateralX corrected for track curvature, plus cameraSway.
     */
    private static int cameraX;
    /**
     * Lateral camera lag that follows the player's lateralSpeed, limited to ±150.
     */
    private static int cameraSway;
    /**
     * Vertical camera bob, eased toward the player's wheelHeight.
     */
    private static int cameraOffset;
    static int curveTotal;
    static int hillTotal;
    /**
     * Remaining camera blend time in tick units. Camera values move toward their targets in
     * proportion to cameraBlend / 6000.
     */
    static int cameraBlend;
    /**
     * Screen row of the horizon: a point at height y with row scale s lands at horizonY - (y * s >>
     * 12).
     */
    static int horizonY;
  
  /**
   * Seven parameters read in step 3 at indices 0 and 2 to 6; index 1 is never written. Set to null
   * at the end of step 7, so any step reading it must run before then.
   */
  private static int[] levelParams;
    private static Image background;
    /**
     * Background offset in pixels, from 0 to 127, derived from the track heading.
     */
    private static int backgroundScroll;
    private static int horizonBase;
    /**
     * Screen row where the road meets the background. It is kept at 21 or more so that it stays
     * below the top of the play area.
     */
    private static int backgroundY;
    /**
     * Divisor that scales heading, height and tilt into screen units.
     */
    private static int depthScale;
    private static int cameraTilt;
    private static int colorPrimary;
    private static int groundColor;
    private static int fogColor;
    private static int wallColor;
    private static int altColor;
    private static int fogStart;
    private static Image[][] roadStripImages;
    /**
     * Colour of the 20-pixel soft-key strip at the bottom of the paused race screens.
     */
    private static int softKeyColor;
    private static int colorFg;
    static int halfRoad;
    static int shoulder;
    private static int colorOdd;
    static byte laneCount;
    /**
     * Pixel shift of one lane inside each road strip image; it is multiplied by the number of
     * lanes closed on the left to skip them.
     */
    private static short[] stripLaneWidths;
    static int laneWidth;
    static int firstLaneX;
    private static int laneFlagCount;
    private static int laneFlags;
    /**
     * Number of track segments. Segment indices wrap at this count.
     */
    static int cellCount;
    /**
     * Curve value per segment. Multiplying it by segmentProgress >> 10 gives the heading change within that
     * segment.
     */
    static int[] segCurve;
    /**
     * Hill value per segment, used the same way for height.
     */
    static int[] segmentSlope;
    /**
     * Per-segment lane bits: bits 2-3 count lanes closed on the left and bits 4-5 lanes closed on
     * the right.
     */
    static byte[] segmentLanes;
    static int actorCount;
    static short[] rampSlope;
    static short[] rampLeft;
    static short[] rampRight;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeSpans;
    private static int wallStyleCount;
    private static int[] wallStyleExtents;
    private static int[][] wallStyleColors;
    private static byte[] wallStyleSides;
    private static short[][] objectSprites;
    static short[][] objectHitEffects;
    private static int[] objectKindHeights;
    static int[] objectKindWidths;
    private static int roadsideObjectCount;
    static byte[] roadsideObjectKinds;
    static short[] roadsideObjectX;
    private static byte[] extraObjectKinds;
    private static short[] extraObjectSegments;
    private static short[] extraObjectX;
    /**
     * Per-segment object word: the top four bits pick the kind (0x1000 sprite, 0x2000 wall block,
     * 0x3000 part shape), bit 0x800 mirrors it, and the low 11 bits index its table; zero means no
     * object.
     */
    static short[] segmentObjects;
    /**
     * Per-segment roadside byte: top two bits equal to 01 turn walls on, bit 0x20 drops the
     * carried wall edges after this segment, and the low four bits pick the wall type.
     */
    static byte[] segmentSides;
    /**
     * Row arrays are indexed by road row, 0 nearest the camera; index 8 receives the far end of
     * row 7, so every row r can read r + 1.
     */
    static int[] rowSegment;
    static int[] rowX;
    static int[] rowZ;
    static int[] rowY;
    static int[] rowStepX;
    static int[] rowStepZ;
    static int[] rowStepY;
    static int[] rowHeading;
    /**
     * Projection scale in 12-bit fixed point, focalLength * 4096 / depth; zero marks a row that
     * lies wholly behind the near plane and must be skipped.
     */
    private static int[] rowScale;
    /**
     * Filled while the road is drawn: the lowest screen line allowed for each row, lowered to one
     * past the near edge of any row whose far edge projects below its near edge.
     */
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidths;
    private static short[] rowCarCounts;
   /**
    * Per-cell draw lists ordered by descending segmentProgress, with their lengths in rowCarCounts.
    */
   private static RaceCar[][] rowCars;
    private static short[] cellCounts;
   /**
    * Cars of kind 0 or 4 per cell in arrival order, counted by cellCounts.
    */
   private static RaceCar[][] altCellGrid;
    /**
     * Topmost scanline reached by road strips in the latest road pass; it starts at 140, rises as
     * farther rows draw, and bounds the background and ground fills from below.
     */
    private static int roadTop;
    /**
     * Near-edge projection of each row: left x, top y rounded up to even, and width in pixels of
     * the 128-pixel-wide view.
     */
    private static int[] leftBounds;
    private static int[] screenY;
    private static int[] screenWidth;
    private static int wallBlockOffset;
    private static int shadeNear;
    private static int shadeLight;
    private static int shadeFar;
    private static int wallBlockCount;
    /**
     * Wall block colour, width and height, indexed by the low 11 bits of a 0x2000 object word.
     */
    private static int[] wallBlockColors;
    private static short[] wallBlockWidths;
    private static short[] wallBlockHeights;
    /**
     * Camera distance target for each camera mode; cameraHeights and cameraTilts hold the matching
     * height and tilt targets.
     */
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraTilts;
    private static int playerSlot;
    private static int enemySlot;
    private static int layerLoadIndex;
    /**
     * The player's car. State 48 drives it with input; the countdown and respawn states also reset
     * and rev it.
     */
    static RaceCar player;
    /**
     * The single rival car, driven by updateSteering.
     */
    static RaceCar opponent;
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
    static int slidePoints;
    private static int stateFrames;
    /**
     * Incremented each time stateFrames reaches a multiple of 30.
     */
    private static int stateFrameBlocks;
    /**
     * Character codes in glyph order. Position i in this list becomes glyph i in fontCharMap.
     */
    private static int[] fontChars;
    /**
     * Bit mask per cup of races already finished; bit r is race r. It decides whether finishing a
     * race unlocks the next tier.
     */
    private static byte[] finishedRaces;
    /**
     * Per cup and race, four values: column 0 is the game mode, 1 the track, 2 the car and 3 the
     * unlockLevel needed.
     */
    private static byte[][][] cupRaces;
  /**
   * Its length caps how many characters drawTimeText and drawNumber can build.
   */
  private static char[] textBuffer;
  
  /**
   * One flag per sprite slot 0..10. Steps 9 to 11 set flags, step 12 loads each flagged slot, and
   * step 24 discards the array.
   */
  private static boolean[] layersToLoad;
    /**
     * When set, state 12 keeps the existing loadingText instead of picking a new tip.
     */
    private static boolean firstLoad;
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
    // view-translation baseline: cumulative translate dx/dy applied via Graphics
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Mode 2 points, (slidePoints + raceStats[19]) >> 5.
     */
    private static int score;
    /**
     * Winning thresholds per cup: paceGapTime limit, jump distance and score, in that order of the
     * three arrays.
     */
    private static int[] timeTargets;
    private static int[] distanceTargets;
    private static int[] scoreTargets;
    /**
     * Penalty subtracted from the race time in mode 1. The win test requires it to stay within the
     * cup's timeTargets entry.
     */
    public static int paceGapTime;
    /**
     * Mode 1 race time minus paceGapTime, floored at 0.
     */
    private static int tickBase;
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
     * Mode 3 jump length in tenths of a segment: 10 per whole segment, plus segmentProgress * 10 / 1024.
     */
    private static int jumpDistance;
    /**
     * Mode 6 time left in real milliseconds. It is reduced by frameTime, so slow motion does not
     * stretch it.
     */
    private static int timeLeft;
    /**
     * Total time spent paused, accumulated by state 43 from elapsedEnd.
     */
    private static long elapsedStart;
    private static long elapsedEnd;
    /**
     * Throw counter for mode 7. The event ends when it exceeds 2.
     */
    private static int attempt;
    /**
     * Throw phase: 0 waits for the key, 1 swings, 2 flies and lands, 3 shows the result.
     */
    private static int throwPhase;
    private static int throwScore;
    private static int bonusPoints;
    /**
     * Swing angle, limited to ±FixedConstants.maxSwing, where the swing reverses.
     */
    private static int swingAngle;
    private static int swingAccel;
    private static int swingSpeed;
    /**
     * Thrown object offset from the pivot at screen point (80, 39). fixedX and fixedY keep the
     * same position in AudioResources fixed-point form during flight.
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
  static int counter = 0;
  private static long timestamp = 0L;
  private static int[] values;
  
  private static boolean dirty2;
    private static boolean auxFlag;

    static {
        // Nine character groups for keypad text entry, one per key. Two groups hold four
        // characters and the rest hold three.
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        stateFrames = 0;
        stateFrameBlocks = 0;
        fontChars = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        // Three groups, each of five rows of five bytes.
        cupRaces = new byte[][][]{{{0, 0, 1, 1, 0}, {1, 0, 3, 2, 3}, {6, 0, 3, 3, 0}, {3, 0, 2, 4, 0}, {4, 1, 2, 5, 0}},
                {{0, 1, 3, 6, 1}, {7, 0, 1, 7, 0}, {2, 1, 0, 8, 0}, {3, 0, 0, 9, 0}, {5, 2, 2, 10, 4}},
                {{0, 2, 2, 11, 3}, {1, 0, 3, 12, 3}, {2, 2, 2, 13, 0}, {6, 0, 0, 14, 0}, {3, 0, 1, 15, 0}}};
        textBuffer = new char[12];
        // PNG signature and chunk fragments
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrTag = {73, 72, 68, 82};
        byte[] plteTag = {80, 76, 84, 69};
        byte[] trnsTag = {116, 82, 78, 83};
        byte[] idatTag = {73, 68, 65, 84};
        byte[] iendTag = {73, 69, 78, 68};
        // The last five IHDR bytes in PNG order: bit depth 8, then colour type (6 in this array, 3
        // in the next), then zero compression, filter and interlace bytes.
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        byte[] indexedHeaderTail = {8, 3, 0, 0, 0};
        // Each array is 13 bytes: a four-byte length of one, the tRNS tag, a single data byte and
        // four more bytes. The two arrays differ only in that data byte, which is 0 here and -1 in
        // the next array.
        byte[] transparentTrnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueTrnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        // Twelve bytes: a zero length, the IEND tag and four more bytes, so a full PNG can be
        // closed by appending this array as it stands.
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        layersToLoad = null;
        // Twenty bytes read as ten pairs whose first bytes run 0 to 9 in order.
        byte[] keyOrder = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        firstLoad = true;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        int[][] colorSets = {{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        // timeTargets, distanceTargets and scoreTargets each hold three values, one per slot.
        timeTargets = new int[]{5000, 5000, 5000};
        distanceTargets = new int[]{70, 100, 105};
        int[] thresholds = {750, 780, 800};
        scoreTargets = new int[]{1000, 1000, 2000};
        // Six groups of three two-byte pairs, and both bytes in every pair are equal.
        byte[][][] difficultyRanges = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        // Twenty entries, the first of which is 0.
        byte[] bonusTable = {0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
    }

    Game() {
        // Requested before anything else so that later layout sees the full-screen canvas size
        // rather than the normal one.
        setFullScreenMode(true);
        // Both arrays have the same length of 15, so an index that is valid in one is valid in the
        // other.
        keys = new byte[15];
        keyStates = new byte[15];
        setState(1);
        // These are reset to -1 after setState(1), which overwrites anything setState may have
        // written to them, so all three transition fields start at -1 no matter how setState
        // treats them.
        prevState = -1;
        nextState = -1;
        pausedState = -1;
        redraw = true;
    }

    /**
     * The early return means only the first hide in a row acts. A second hideNotify before any
     * showNotify changes nothing, so stopTimer and the audio stop run once per hidden period.
     */
    public final void hideNotify() {
        if (hidden) return;
        if (!hidden) {
            stopTimer();
            hidden = true;
            redraw = true;
            // Inputs are cleared here so that a key held when the screen was covered does not stay
            // recorded as down, because its release event may never reach the canvas.
            clearKeys();
            // Any exception from stopping the audio is swallowed, so hidden and redraw are
            // already set and the pause still takes effect if the audio call fails.
            try {
                AudioResources.queueStopAll();
            } catch (Exception ex) {}
        }
    }

    /**
     * Clears inputs a second time on return, so presses made while the canvas was hidden have no
     * effect. interrupted is raised on every show, including one with no hide before it.
     */
    public final void showNotify() {
        redraw = true;
        interrupted = true;
        clearKeys();
        // Stamping lastFrameTime with the moment of showing keeps any interval measured from it
        // from including the time the canvas was hidden.
        lastFrameTime = System.currentTimeMillis();
        if (hidden) hidden = false;
    }

    /**
     * Not immediate: run checks currentState only between iterations, so the paint already in
     * progress finishes before the loop exits and the application is destroyed.
     */
    static void stopLoop() {
        currentState = -1;
    }

    public final void run() {
        try {
            running = true;
            // Each pass makes one repaint request. serviceRepaints blocks until that paint has
            // been delivered, so painting and this thread never overlap and each iteration
            // corresponds to exactly one paint.
            while (currentState >= 0) {
                // While hidden is true the loop spins without painting, and it resumes as soon as
                // showNotify clears the flag.
                if (!hidden) {
                    repaint();
                    serviceRepaints();
                }
            }
        } catch (Exception ex) {
            // Forcing currentState to -1 keeps the state consistent for any other reader, and
            // execution falls through to destroyApp, so a failure shuts the application down the
            // same way a normal stop does.
            ex.printStackTrace();
            currentState = -1;
        }
        // Reached only after the loop ends, whether by stopLoop or by an exception, and always
        // with true, which under MIDP means the application must exit.
        GloftTOPG.instance.destroyApp(true);
    }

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

    // One frame: advances timers, snapshots the keys and runs the current state.
    public final void paint(Graphics screen) {
        // frameTime is measured from the last painted frame. Any time spent inactive or suspended
        // therefore arrives here as one large frameTime and tick.
        if (running && !hidden) {
            frameTime = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = now;
            totalTime += frameTime;
            if (currentState != 44 && currentState != 47) {
                frameCount++;
            }
            // a negative key value marks an event to be handled in this frame
            for (int key = 0; key < 15; key++) {
                // The counter is aged after the copy. A negative counter is shown once and then
                // cleared. A positive one keeps counting while below 126. For example, a count of
                // 3 is shown as 3 and becomes 4.
                keys[key] = keyStates[key];
                if (keyStates[key] != 0) {
                    if (keyStates[key] < 0) {
                        keyStates[key] = 0;
                    } else if (keyStates[key] < 126) {
                        keyStates[key]++;
                        // For the last two keys a positive count is negated right after
                        // incrementing. A count of 1 becomes -2, so the next frame sees -2 as an
                        // event and the counter then returns to 0. These keys therefore only ever
                        // report presses, never holds.
                        if (key >= 13) {
                            byte[] counters = keyStates;
                            counters[key] = (byte) -counters[key];
                        }
                    }
                }
            }
            // Everything a state does runs inside this try. A throwable is printed and parks the
            // machine in state -1 instead of escaping paint.
            try {
                graphics = screen;
                // An 83 ms frame gives tick = 332. The race timers below count in these
                // quarter-millisecond units.
                tick = frameTime << 2;
                // Race states (48 and above) switch to the pause menu when interrupted, or on a
                // key 13 event, but not once the race is over and not during the tutorial pages of
                // state 52.
                if (currentState >= 48 && (interrupted || keys[13] < 0 && !raceOver && currentState != 52)) {
                    pausedState = currentState;
                    // stopTimer runs only for a key-triggered pause; an interruption goes straight
                    // to the pause menu.
                    if (!interrupted) {
                        stopTimer();
                    }
                    setState(44);
                    clearKeys();
                }
                switch (currentState) {
                    // Exit sequence over three frames: clear the screen and stop sounds, then
                    // syncRecords(true), then state -1, where nothing runs.
                    case 0:
                        if (step == 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 160);
                            AudioResources.queueStopAll();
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
                                (mainMenuItems = new int[8])[0] = 2;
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
                                mainMenuItems[7] = 4;
                            } else {
                                (mainMenuItems = new int[7])[0] = 2;
                                mainMenuItems[1] = 3;
                                mainMenuItems[2] = 5;
                                mainMenuItems[3] = 6;
                                mainMenuItems[4] = 7;
                                mainMenuItems[5] = 10;
                                mainMenuItems[6] = 4;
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
                            // has 11 slots instead of 10. The last child, node 6, is the quick race
                            // (state 39) of the last main-menu row, string 4.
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
                                menuDefs[0][10] = 6;
                                menuDefs[18] = new int[1];
                                menuDefs[18][0] = 3;
                            } else {
                                (menuDefs = new int[18][])[0] = new int[10];
                                menuDefs[0][0] = 17;
                                menuDefs[0][1] = 10;
                                menuDefs[0][2] = 103;
                                menuDefs[0][3] = 1;
                                menuDefs[0][4] = 1;
                                menuDefs[0][5] = 8;
                                menuDefs[0][6] = 9;
                                menuDefs[0][7] = 10;
                                menuDefs[0][8] = 12;
                                menuDefs[0][9] = 6;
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
                            // RaceCar's race table is cleared so that nothing from an earlier game
                            // remains before any race is loaded.
                            RaceCar.raceTable = null;
                            slowMotionTimer = 0;
                            slowMotion = false;
                            won = false;
                            // raceOver starts true, so a pause key cannot open the pause menu
                            // before a race has begun.
                            raceOver = true;
                            layers = new Sprite[11];
                            menuSprites = new Sprite[9];
                            uiSprites = new Sprite[3];
                            fonts = new Sprite[2];
                            // One pixel buffer the size of the screen is allocated here and handed
                            // to Sprite for all sprite work.
                            Sprite.buffer = decodeBuffer = new int[20480];
                            // These arrays hold one byte per cup, five slots per cup, and eight
                            // upgrade and setting bytes per car.
                            finishedRaces = new byte[slotCount];
                            racesReached = new byte[slotCount * 5];
                            stageA = 0;
                            raceSetup = new byte[4];
                            metricSpeed = false;
                            soundMode = 1;
                            unlockedCars = 1;
                            codes = new byte[groupCount][8];
                            codesB = new byte[groupCount][8];
                            bestRecords = new int[slotCount * 5];
                            lockStates = new byte[slotCount * 5];
                            for (int i = 0; i < lockStates.length; i++) {
                                lockStates[i] = 0;
                            }
                            raceStats = new int[21];
                            selection = new int[10];
                            menuDirty = new boolean[10];
                            lastCursor = new int[10];
                            selectable = true;
                            resetProgress();
                            language = 0;
                            cheatIndex = 0;
                            cheatsEnabled = false;
                            showInfoArrow = true;
                            // AudioResources must be initialised before the first open. Images 0 and 1
                            // of pack /3 become the logo and the intro title.
                            AudioResources.startPlayers();
                            AudioResources.open("/3");
                            logoImage = AudioResources.loadImage(0);
                            titleImage = AudioResources.loadImage(1);
                            AudioResources.close();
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
                                AudioResources.open("/1");
                                fontCharMap = new short[2][560];
                                fontMetrics = new short[2][4];
                                int font = 0;
                                try {
                                    // For each of the two fonts: skip 4 bytes, read four metric
                                    // values, clear the 560-entry map, then give each code in
                                    // fontChars its list position. Any exception stops the loop
                                    // and leaves the remaining fonts as they are.
                                    for (; font < 2; font++) {
                                        AudioResources.seekTo(font);
                                        AudioResources.skip(4);
                                        for (int i = 0; i < 4; i++) {
                                            fontMetrics[font][i] = (short) AudioResources.readUnsignedShort();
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
                                AudioResources.close();
                                step++;
                                break;
                            }
                            if (step == 2) {
                                AudioResources.open("/6");
                                AudioResources.loadSingleEntry(0);
                                // The loading caption is string 0 plus language, so each language
                                // keeps its own caption.
                                loadingText = AudioResources.getString(0 + language);
                                AudioResources.loadEntries(1, language);
                                AudioResources.close();
                                step++;
                                break;
                            }
                            if (step == 3) {
                                AudioResources.open("/9");
                                fonts[0] = new Sprite();
                                fonts[0].load(AudioResources.loadEntry(0), 0);
                                fonts[0].charMap = fontCharMap[0];
                                fonts[0].metrics = fontMetrics[0];
                                AudioResources.close();
                                // The font sprite is prepared only after the pack is closed, with
                                // its character map and metrics already attached.
                                fonts[0].buildPalette(0, 0, -1, -1);
                                step++;
                                break;
                            }
                            if (step == 4) {
                                // Pack /12 is opened in step 4 and closed only in step 5. No other
                                // pack may be opened in between, because the two sprite loads span
                                // two frames.
                                AudioResources.open("/12");
                                uiSprites[0] = createSprite(0, true);
                                step++;
                                break;
                            }
                            if (step == 5) {
                                uiSprites[1] = createSprite(1, true);
                                uiSprites[2] = createSprite(2, true);
                                AudioResources.close();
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
                            showInfoArrow = false;
                            // Records are stored before handing over to InfoScreen. Both variants
                            // show string 1 and then pass through state 13, which releases the
                            // offscreen buffer, on the way to state 6 or 8.
                            syncRecords(true);
                            int target;
                            if (currentState == 3) {
                                InfoScreen.setText(AudioResources.getString(1));
                                target = 6;
                            } else {
                                InfoScreen.setText(AudioResources.getString(1));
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
                    // loadMenuStep(step) is called once per frame until it returns true, and then the
                    // game continues at nextState with a fresh selection and cleared keys.
                    case 12:
                        if (redraw) {
                            clipRows(0, 160);
                            graphics.setColor(0);
                            fillRect(0, 0, 128, 160);
                        }
                        // The tip is the loading prefix plus one random string from 1 +
                        // AudioResources.randomRange(0, 34). Pack /7 is reloaded for the current language each
                        // time.
                        if (step == 0 && !firstLoad) {
                            AudioResources.open("/7");
                            AudioResources.loadEntries(1, language);
                            AudioResources.close();
                            loadingText = new StringBuffer().append(AudioResources.getString(0)).append(" ")
                                    .append(AudioResources.getString(1 + AudioResources.randomRange(0, 34))).toString();
                        }
                        drawLoading(step, redraw);
                        redraw = false;
                        if (step > 0 && loadMenuStep(step)) {
                            resetSelection(0);
                            clearKeys();
                            setState(nextState);
                            redraw = true;
                            break;
                        }
                        step++;
                        break;
                    // Transit state: it releases the offscreen buffer and calls prepareLevel before
                    // continuing to nextState.
                    case 13:
                        offscreenImage = null;
                        backBuffer = null;
                        prepareLevel();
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
                                drawParagraph(wrapText(AudioResources.getString(298), 0, 120), 64, 84, 3);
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
                                drawParagraph(wrapText(AudioResources.getString(299), 0, 120), 64, 80, 3);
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
                                AudioResources.queuePlay(0);
                                playMenuMusic = false;
                            }
                            clipRows(0, 160);
                            // The title art is loaded on first use. A load failure is swallowed
                            // here, and the drawFrame call below still expects the sprite to
                            // exist.
                            if (layers[0] == null) {
                                try {
                                    AudioResources.open("/5");
                                    layers[0] = createSprite(0, true);
                                    AudioResources.close();
                                } catch (Exception ex) {}
                            }
                            layers[0].drawFrame(graphics, 0, -5, -15, 0);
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
                            // With cheats on, a key 11 event grants maximum stageA, the last
                            // progress index, unlock level 15 and all four car bits, then forces a
                            // repaint.
                            if (cheatsEnabled && keys[11] < 0) {
                                stageA = 4999999;
                                bestScore = 4999999;
                                progressIndex = progressTable.length - 1;
                                unlockLevel = 15;
                                unlockedCars = 15;
                                redraw = true;
                            }
                            // One-time setup on entering the menu. It drops the title sprite,
                            // starts menu music once, and restores the cursor: row 0 after a
                            // loading screen or state 25, and row 1 after state 25.
                            if (firstFrame) {
                                gameCompleted = false;
                                // The main menu is the root, node 0 at depth 0, also when the
                                // credits or the cup list return here by setState(17).
                                menuNode = 0;
                                menuLevel = 0;
                                layers[0] = null;
                                if (soundMode != 0 && playMenuMusic) {
                                    AudioResources.queuePlay(0);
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
                            if (InfoScreen.hasExtraMenu() && selection[0] < 5 && showInfoArrow && frameCount % 7 > 3) {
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
                                drawParagraph(wrapText(AudioResources.getString(helpIndex + 281), 0, 75), 41, 120, 6);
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
                    // Generic sub menu driven by runMenuScreen. Coming from the options screen, a
                    // choice of row 1 is treated as row 2 before it is acted on.
                    case 18:
                        if (runMenuScreen(menuLevel)) {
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
                            optionsRowCount = (byte) optionsMenuItems.length;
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
                            for (int i = 0; i < optionsRowCount; i++) {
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
                                    // width that drawText left in Sprite.lastWidth.
                                    drawString(AudioResources.getString(suffix), 34 + Sprite.lastWidth, 60 + i * 14, 6);
                                }
                                if (i == selection[menuLevel]) {
                                    fonts[0].setPalette(0);
                                }
                            }
                            menuDirty[menuLevel] = false;
                        }
                        // While the sound row is highlighted, toggleSound can change the setting
                        // and ask for the list to be repainted. It runs before
                        // navigateMenu, whose selectMenuItem moves menuLevel on to the confirmation.
                        if (selection[menuLevel] == 0) {
                            menuDirty[menuLevel] = menuDirty[menuLevel] || toggleSound(selection[menuLevel]);
                        }
                        if (navigateMenu(menuLevel, optionsRowCount, 3, 9) && selection[menuLevel] == 1) {
                            selectMenuItem(2);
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
                                drawParagraph(wrapText(AudioResources.getString(helpTextIds[selection[menuLevel]]), 0, 94), 64, 80, 3);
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
                                    creditsLine = AudioResources.getString(creditsIndex);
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
                                    String text = AudioResources.getString(creditsIndex);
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
                                    // Leading spaces are skipped. measureWrappedText then returns the end
                                    // of the longest piece that fits 118 pixels, and the rest
                                    // waits for the next row.
                                    for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                                    creditsPos = measureWrappedText(creditsLine, 0, start, 118);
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
                                graphics.drawImage(offscreenImage, 0, 35 - scroll - 10, 0);
                            }
                            int min = Math.min(scroll, 100);
                            clipRows(135 - min, min);
                            graphics.drawImage(offscreenImage, 0, 135 - scroll, 0);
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
                                menuNode = 1;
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
                            drawParagraph(wrapText(AudioResources.getString(288), 0, 54), 1, 120, 6);
                        }
                        if (menuDirty[1]) {
                            uiSprites[1].drawFrame(graphics, 9, 3, 32, 0);
                            for (int i = 0; i < slotCount; i++) {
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
                        if (navigateMenu(1, slotCount, 3, 9)) {
                            raceSetup[1] = (byte) selection[1];
                            raceSetup[2] = 0;
                            selectMenuItem(0);
                        }
                        if (keys[14] < 0) {
                            selectable = true;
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
                            // Mode 7 shows 0 in this slot instead of the entries value.
                            if (cupRaces[raceSetup[1]][selection[menuLevel]][0] != 7) {
                                drawNumber(entries[cupRaces[raceSetup[1]][selection[menuLevel]][1]][cupRaces[raceSetup[1]][selection[menuLevel]][0]][3], 75, 0, 0, 94, 112, 17);
                            } else {
                                drawNumber(0, 75, 0, 0, 94, 112, 17);
                            }
                            drawText(295 + entries[cupRaces[raceSetup[1]][selection[menuLevel]][1]][cupRaces[raceSetup[1]][selection[menuLevel]][0]][5] / 50, 80, 122, 0);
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
                                drawTimeText(bestRecords[raceSetup[1] * 5 + selection[menuLevel]], 0, 110, 132, 24, false, 0);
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
                                menuSprites[carPictureSlots[selectedCar]].drawFrame(graphics, 0, 25, 30, 0);
                                uiSprites[1].drawFrame(graphics, 9, 3, 94, 0);
                                boolean canSelect;
                                if (carUnlocked) {
                                    canSelect = true;
                                    int car = selectedCar;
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
                            if (navigateMenu(menuLevel, groupCount, 5, 7)) {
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
                                drawParagraph(wrapText(AudioResources.getString(303), 0, 100), 64, 80, 3);
                                nextState = 27;
                            } else {
                                clipRows(0, 160);
                                uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                                drawText(98, 64, 30, 17);
                                drawParagraph(wrapText(AudioResources.getString(305), 0, 100), 64, 80, 3);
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
                            offscreenImage = null;
                            backBuffer = null;
                            setState(nextState);
                        }
                        break;
                    // Final screen shown after the credits of a finished game. Any key opens the
                    // info screen through state 3.
                    case 37:
                        if (redraw) {
                            clipRows(0, 160);
                            uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
                            drawParagraph(wrapText(AudioResources.getString(309), 0, 100), 64, 80, 3);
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
                                hudSprite.drawFrame(graphics, 41, 32, 30, 0);
                                if (won) {
                                    drawString(AudioResources.getString(33), 64, 70, 3);
                                } else {
                                    drawString(AudioResources.getString(34), 64, 70, 3);
                                }
                                // The figure shown depends on the mode: jump distance, time and
                                // adjusted time, score, throw score, seconds left, or race time.
                                if (gameMode == 3) {
                                    drawText(1, 22, 50, 20);
                                    drawNumber(jumpDistance, 48, 0, 0, 80, 50, 20);
                                } else if (gameMode == 1) {
                                    drawText(8, 18, 44, 20);
                                    drawTimeText(tickBase, 0, 115, 44, 24, false, colorPrimary);
                                    drawText(10, 18, 54, 20);
                                    drawTimeText(raceStats[20], 0, 115, 54, 24, false, colorPrimary);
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
                                    drawTimeText(raceStats[20], 0, 115, 50, 24, false, colorPrimary);
                                }
                                menuDirty[1] = true;
                            }
                            int jingle = won ? 1 : 2;
                            // resultTime grows by tick during most of this screen, so the win or
                            // lose jingle starts only on the first frame.
                            if (resultTime == 0L) {
                                AudioResources.queuePlay(jingle);
                            }
                            if (won) {
                                if (redraw) {
                                    // Records are kept per race at cup * 5 + race; race 3 of cup 1
                                    // is slot 8. A higher value is kept for score, distance, time
                                    // left and throw score, and a lower value for race time. A
                                    // stored 0 always counts as empty.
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
                                        if (bestRecords[recordIndex] == 0 || bestRecords[recordIndex] < timeLeft) {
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
                                        // Unlocking happens only if this race's bit in finishedRaces
                                        // is still clear and the player is not in free play. With
                                        // race 4 and a mask of 15, bit 16 is clear, so the next
                                        // tier unlocks and the cup screen follows.
                                        if ((finishedRaces[raceSetup[1]] & 1 << raceSetup[2]) == 0 && !freePlay) {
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
                                    resultTime += tick;
                                } else {
                                    // For races 0 to 3, unlocking happens once, on the first frame
                                    // of this screen.
                                    if (redraw && (finishedRaces[raceSetup[1]] & 1 << raceSetup[2]) == 0 && !freePlay) {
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
                                                    stuckRivalSpeed = entries[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][9];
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
                                    resultTime += tick;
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
                                    AudioResources.queueStopAll();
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
                                resultTime += tick;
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
                            // Counts the leading cups whose entries column 2 does not exceed
                            // progressIndex, then draws a random cup from that range. If the first two
                            // cups qualify, AudioResources.randomRange(0, 2) picks among them.
                            for (cup = 0; cup < slotCount && entries[cup][0][2] <= progressIndex; cup++) {}
                            raceSetup[1] = (byte) AudioResources.randomRange(0, cup);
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
                            AudioResources.queueStop(0);
                            AudioResources.queuePlay(8);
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
                            AudioResources.open("/7");
                            AudioResources.loadEntries(1, language);
                            AudioResources.close();
                            loadingText = new StringBuffer().append(AudioResources.getString(0)).append(" ")
                                    .append(AudioResources.getString(1 + AudioResources.randomRange(0, 34))).toString();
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
                        // paused is added to elapsedStart, and the race state saved in pausedState
                        // resumes with cleared keys.
                        elapsedStart += System.currentTimeMillis() - elapsedEnd;
                        elapsedEnd = 0L;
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
                            AudioResources.queueStopAll();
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
                                    drawString(new StringBuffer().append(AudioResources.getString(pauseMenuItems[i])).append(AudioResources.getString(suffix)).toString(), 64,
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
                            AudioResources.queueStop(0);
                            updateView();
                            drawView();
                            clipRows(0, 160);
                            graphics.setColor(softKeyColor);
                            fillRect(0, 140, 128, 20);
                            fillStripes(7171437);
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
                            String text = wrapText(AudioResources.getString(71 + selection[1]), 0, 83);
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
                                hudSprite.drawAnimFrame(graphics, 1, frameCount % 7 > 3 ? 0 : 1, 45, 110, 0);
                            }
                            if (selection[1] < 2) {
                                hudSprite.drawAnimFrame(graphics, 2, frameCount % 7 > 3 ? 0 : 1, 90, 110, 0);
                            }
                            hudSprite.drawFrame(graphics, 16 + selection[1], 64, 110, 0);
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
                        if (!AudioResources.isFinished(raceMusic) && soundMode != 0 && !raceOver) {
                            AudioResources.queuePlay(raceMusic);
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
                        if (effectType >= 0) {
                            switch (effectType) {
                                case 0:
                                    effectTimer = 6000;
                                    break;
                                case 1:
                                    fonts[0].drawText(offscreenGraphics, AudioResources.getString(effectValue), 50, 9, 3);
                                    break;
                                case 2:
                                    offscreenGraphics.setColor(16302080);
                                    offscreenGraphics.fillRect(0, 0, 100, 18);
                                    break;
                                default:
                                    break;
                            }
                            effectType--;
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
                            player.update(delta);
                            player.updateReaction(delta);
                            opponent.updateSteering(delta);
                            opponent.updateReaction(delta);
                            player.move();
                            if (!player.crashed && opponent.positioned) {
                                opponent.move();
                                opponent.tryCollide();
                            }
                            // This branch runs for every mode except 4, and for mode 5 once the
                            // race is over. The else branch gives modes 4 and 5 a position of 0 or
                            // 1 from the distance to the single opponent.
                            if (gameMode != 4 && (gameMode != 5 || raceOver)) {
                                if (!raceOver) {
                                    if (gameMode == 0) {
                                        // Placing is read from RaceCar's race table for the opponent's
                                        // slot, plus one more place when the running opponent is
                                        // ahead of the player.
                                        position = RaceCar.raceTable[opponent.raceRow][2];
                                        if (opponent.positioned && !opponent.crashed && opponent.distanceTo(player) > 0) {
                                            position++;
                                        }
                                    } else if (gameMode == 1) {
                                        tickBase = raceStats[20] > paceGapTime ? raceStats[20] - paceGapTime : 0;
                                    } else if (gameMode == 2) {
                                        // Addition binds before the shift, so slidePoints 1000 plus
                                        // raceStats[19] 3000 gives 4000 >> 5 = 125.
                                        score = slidePoints + raceStats[19] >> 5;
                                    } else if (gameMode == 3) {
                                        // jump distance is measured from leaving the ramp to landing
                                        if (player.isOnJump() && jumpReady) {
                                            onRamp = true;
                                        }
                                        if (!player.isOnJump() && onRamp) {
                                            onRamp = false;
                                            jumping = true;
                                            jumpReady = false;
                                            jumpStart = player.segmentIndex;
                                        }
                                        if (player.landed && jumping) {
                                            jumping = false;
                                            jumpReady = true;
                                            // With takeoff at segment 40 and landing in segment 43
                                            // at segmentProgress 512, the distance is 3 * 10 + 512 * 10 /
                                            // 1024 = 35. Landing ends the event.
                                            jumpDistance = (player.segmentIndex - jumpStart) * 10 + player.segmentProgress * 10 / 1024;
                                            raceOver = true;
                                        } else if (jumping) {
                                            startSlowMotion();
                                            jumpDistance = (player.segmentIndex - jumpStart) * 10 + player.segmentProgress * 10 / 1024;
                                        }
                                    } else if (gameMode == 6) {
                                        // Uses frameTime rather than tick, so the countdown runs
                                        // in real milliseconds even during slow motion.
                                        timeLeft -= frameTime;
                                    }
                                }
                            } else if (opponent.positioned) {
                                position = 0;
                                if (opponent.distanceTo(player) > 0) {
                                    position++;
                                }
                            } else if (opponent.getRank() <= 0) {
                                position = 0;
                            } else {
                                position = 1;
                            }
                            // A change of placing raises event bit 0x10 once.
                            if (lastPosition != position) {
                                drawFlags |= 0x10;
                                lastPosition = position;
                            }
                            // camera follows the player with smoothing
                            horizonY = 67 + (cameraTilt >> 1);
                            // The sway moves toward -lateralSpeed >> 4 by a fraction delta / 4096,
                            // capped at 1, and is held within ±150. With delta 332, target 200 and
                            // sway 0, it moves to 332 * 200 >> 12 = 16.
                            if (Math.abs(cameraSway += Math.min(Math.max(delta, 0), 4096) * ((-player.lateralSpeed >> 4) - cameraSway) >> 12) > 150) {
                                cameraSway = (cameraSway >= 0 ? 1 : -1) * 150;
                            }
                            // Pitch eases ten times faster toward wheelHeight minus 1.5 times
                            // its own value, which damps it back toward rest.
                            cameraOffset += Math.min(Math.max(delta * 10, 0), 4096) * (player.wheelHeight - 3 * cameraOffset / 2) >> 12;
                            cameraSegment = player.segmentIndex;
                            // The camera sits 640 + cameraLead units behind the player in a
                            // 1024-unit segment. With segmentProgress 300 and no lead, the offset is -340, so
                            // it becomes 684 in the previous segment, wrapping below segment 0.
                            if ((cameraY = player.segmentProgress - (640 + cameraLead)) < 0) {
                                cameraY += 1024;
                                if (--cameraSegment < 0) {
                                    cameraSegment += cellCount;
                                }
                                cameraSlope = -(segCurve[player.segmentIndex] * player.segmentProgress) >> 10;
                                cameraX = (cameraX = (cameraX = player.lateralX) - (AudioResources.cosine(512 - cameraSlope) << 10 >> 12))
                                        - (AudioResources.cosine(512 - (cameraSlope + segCurve[player.segmentIndex])) * player.segmentProgress >> 12);
                            } else {
                                cameraSlope = segCurve[player.segmentIndex] * (1024 - player.segmentProgress) >> 10;
                                cameraX = player.lateralX - (AudioResources.cosine(512 - cameraSlope) * player.segmentProgress >> 12);
                            }
                            cameraX += cameraSway;
                            // The hill value eases toward that of the camera's segment at three
                            // times the frame rate factor.
                            baseSlope += Math.min(Math.max(delta * 3, 0), 4096) * (segmentSlope[cameraSegment] - baseSlope) >> 12;
                            // The heading is scaled by depthScale, masked to 2048 steps and mapped
                            // to 128 pixels; a masked value of 1024 gives a background offset of
                            // 64.
                            backgroundScroll = 128 * ((curveTotal + (segCurve[player.segmentIndex] * player.segmentProgress >> 10) << 5) / depthScale & 0x7ff) >> 11;
                            int height = hillTotal + (segmentSlope[player.segmentIndex] * player.segmentProgress >> 10);
                            int tilt = ((AudioResources.cosine(512 - baseSlope) << 11) / depthScale >> 12) + cameraTilt;
                            // The horizon row combines offset, scaled height and tilt. It is kept
                            // at 21 or more so that it stays inside the play area, which starts at
                            // row 20.
                            if ((backgroundY = horizonBase + height / depthScale + tilt) <= 20) {
                                backgroundY = 21;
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
                            if ((gameMode == 4 || gameMode == 5) && !opponent.positioned && Math.abs(player.distanceTo(opponent) >> 10) < 80) {
                                opponent.positioned = true;
                                opponent.meterVel = player.meterVel;
                            }
                        }
                        // The view is updated in every mode, including the throwing event, which
                        // draws its own parts over it.
                        updateView();
                        if (gameMode == 7 && !raceOver) {
                            // throwing event: swing, release, flight and landing
                            int[] rect = new int[4];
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
                                    // The swing speed grows by swingAccel * tick. On reaching
                                    // ±FixedConstants.maxSwing the angle is held at that limit, the speed
                                    // is zeroed and the direction reverses, so the object swings
                                    // back and forth.
                                    swingSpeed += swingAccel * tick;
                                    if (((swingAngle -= AudioResources.fixedToInt(swingSpeed * tick) / 720) > 0 ? swingAngle : -swingAngle) > FixedConstants.maxSwing) {
                                        swingAngle = swingAngle > 0 ? FixedConstants.maxSwing : -FixedConstants.maxSwing;
                                        swingSpeed = 0;
                                        swingAccel = -swingAccel;
                                    }
                                    try {
                                        // The object hangs on a 35-pixel line from the pivot.
                                        // Releasing with key 6 turns the tangential swing speed
                                        // into a launch velocity and copies the position into
                                        // fixed-point form.
                                        objectX = AudioResources.fixedToInt(35 * AudioResources.sine(swingAngle));
                                        objectY = AudioResources.fixedToInt(35 * AudioResources.cosine(swingAngle));
                                        if (keys[6] < 0) {
                                            velocityX = -35 * AudioResources.fixedToInt((35 * AudioResources.fixedToInt(swingSpeed) << 1) * AudioResources.cosine(swingAngle));
                                            velocityY = AudioResources.fixedToInt((35 * AudioResources.fixedToInt(swingSpeed) << 1) * AudioResources.sine(swingAngle));
                                            fixedX = AudioResources.toFixed(objectX);
                                            fixedY = AudioResources.toFixed(objectY);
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
                                        layers[9].getFrameRect(rect, 0, 0, 0, 0);
                                        int pivot = layers[9].getPivotY();
                                        // The floor is the distance between the pivot sprite's
                                        // frame top and its pivot, minus 18. The object flies with
                                        // gravity added each frame until it reaches that height.
                                        int floor = (rect[1] - pivot > 0 ? rect[1] - pivot : -(rect[1] - pivot)) - 18;
                                        if (objectY < floor) {
                                            fixedX += AudioResources.fixedToInt(velocityX * tick);
                                            fixedY += AudioResources.fixedToInt(velocityY * tick);
                                            velocityY += FixedConstants.gravity;
                                            objectX = AudioResources.fixedToInt(fixedX);
                                            if ((objectY = AudioResources.fixedToInt(fixedY)) > floor) {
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
                                        if (landFrame >= layers[9].getFrameCount(0)) {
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
                                    layers[9].drawFrame(graphics, 0, 80, 39, 0);
                                    layers[9].drawFrame(graphics, 1, 45, 119, 0);
                                    layers[9].drawFrame(graphics, 3, 80 - objectX, 39 + objectY, 0);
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
                                        layers[9].getFrameRect(frameRect, 0, 0, 0, 0);
                                        int pivot = layers[9].getPivotY();
                                        int floor = (frameRect[1] - pivot > 0 ? frameRect[1] - pivot : -(frameRect[1] - pivot)) - 18;
                                        layers[9].drawFrame(graphics, 0, 80, 39, 0);
                                        layers[9].drawFrame(graphics, 1, 45, 119, 0);
                                        if (objectY < floor) {
                                            layers[9].drawFrame(graphics, 3, 80 - objectX, 39 + objectY, 0);
                                            break;
                                        }
                                        int frames = layers[9].getFrameCount(0);
                                        if (landFrame >= frames) {
                                            landFrame = frames - 1;
                                        }
                                        // The landing frame is capped at the last frame, so it
                                        // holds there while the logic switches phase.
                                        layers[9].drawAnimFrame(graphics, 0, landFrame, 80 - objectX, 39 + objectY, 0);
                                        landFrame++;
                                        break;
                                    }
                                case 3:
                                case 4:
                                    {
                                        layers[9].drawFrame(graphics, 0, 80, 39, 0);
                                        layers[9].drawFrame(graphics, 1, 45, 119, 0);
                                        drawNumber(bonusPoints, -1, 0, 0, 80 - objectX, 110, 3);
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
                                paceGapTime = 0;
                                score = 10000;
                                throwScore = 1000;
                                raceOver = true;
                            }
                            if (keys[8] < 0) {
                                showDebug = !showDebug;
                                redraw = true;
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
                            cameraDistance = (targetDistance = cameraDistances[player.gear]) + (cameraDistance - targetDistance) * cameraBlend / 6000;
                            int targetHeight;
                            focalLength = (targetHeight = cameraHeights[player.gear]) + (focalLength - targetHeight) * cameraBlend / 6000;
                            int targetTilt;
                            cameraTilt = (targetTilt = cameraTilts[player.gear]) + (cameraTilt - targetTilt) * cameraBlend / 6000;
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
                                    won = paceGapTime <= timeTargets[raceSetup[1]];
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
                            if (player.meterVel == 0) {
                                setState(38);
                                break;
                            }
                        }
                        // The race clock is updated only while the race runs, and not in the score
                        // mode.
                        if (!raceOver && gameMode != 2) {
                            raceStats[20] = getElapsedTime();
                        }
                        setShakeOffset(0, 0);
                        // In slow motion the view is cleared and the overlay drawn, and only the
                        // jump mode also draws the full view.
                        if (slowMotion) {
                            clipRows(0, 160);
                            blankHudStrips();
                            drawSlowMotionBar();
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
                            graphics.setClip(0, 0, 128, 160);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 12);
                            graphics.setColor(16711680);
                            graphics.drawString(new StringBuffer().append("seg: ").append(player.segmentIndex).append(" x,y: ")
                                    .append(player.lateralX).append(",").append(player.segmentProgress).toString(), 0, 0, 0);
                        }
                        if ((frameCount & 7) == 0) {}
                        break;
                    // Throughout the countdown, RaceCar timers advance, the view is redrawn with the
                    // player held at speed 0, and the revving below reacts to the accelerate keys.
                    case 51:
                        {
                            // pre-race intro and countdown
                            AudioResources.queueStop(0);
                            graphics.setClip(0, 20, 128, 120);
                            // introTimer counts ticks. The step limits from 6000 to 26000 are 1.5
                            // s to 6.5 s, with one second between countdown images.
                            introTimer += tick;
                            RaceCar.tickPending(tick);
                            int countdownFrame = -1;
                            switch (step) {
                                case 0:
                                    {
                                        cameraDistance = 280;
                                        player.gear = 0;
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
                                    player.gear = 1;
                                    countdownFrame = 29;
                                    if (introTimer > 26000) {
                                        step++;
                                    }
                                    break;
                                case 6:
                                    {
                                        countdownFrame = -1;
                                        player.meterVel = 0;
                                        int launch;
                                        // launch is (launchRevs - 1024) << 12 divided by 512.
                                        // Values from 2048 to 4096 earn the bonus, which means
                                        // launchRevs from 1280 to 1536. For example, 1400 gives
                                        // 3008.
                                        if ((launch = (launchRevs - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
                                            nitro = nitroMax / 4;
                                            drawFlags |= 0x80000;
                                        }
                                        // The score mode skips resetTimer. Every mode then enters
                                        // the race state with event 0x40000.
                                        if (gameMode != 2) {
                                            resetTimer();
                                        }
                                        setState(48);
                                        drawFlags |= 0x40000;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            updateView();
                            drawView();
                            graphics.setClip(0, 0, 128, 160);
                            if (countdownFrame != -1) {
                                RaceCar.hudSprite.drawFrame(graphics, countdownFrame, 64, 80, 0);
                            }
                            int oldSpeed = player.meterVel;
                            int limit = player.speedBandLimits[1];
                            // Without key 6 or 3 held, speed decays toward 0. Holding either key
                            // accelerates toward 150% of speedBandLimits[1]. Crossing the limit upward
                            // raises 0x20000, and crossing it downward raises 0x40000.
                            if (keys[6] <= 0 && keys[3] <= 0) {
                                player.meterVel = player.meterVel + (Math.min(Math.max(tick * 3, 0), 4096) * (0 - player.meterVel) >> 12);
                            } else {
                                player.accelerate(tick);
                                player.meterVel = player.meterVel
                                        + (Math.min(Math.max(tick * 3, 0), 4096) * (limit * 150 / 100 - player.meterVel) >> 12);
                            }
                            if (oldSpeed < limit && player.meterVel >= limit) {
                                drawFlags |= 0x20000;
                                break;
                            }
                            if (oldSpeed >= limit && player.meterVel < limit) {
                                drawFlags |= 0x40000;
                            }
                            break;
                        }
                    case 52:
                        // tutorial pages shown before the race
                        if (step == 0 && redraw) {
                            AudioResources.queueStopAll();
                            cameraDistance = 280;
                            selection[1] = 0;
                            graphics.setClip(0, 20, 128, 120);
                            updateView();
                            player.meterVel = 0;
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
                                drawParagraph(wrapText(AudioResources.getString(tutorialTexts[gameMode][selection[1]]), 0, 90), 64, 76, 3);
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
                            player.placeAtPositionOnCircuit(player.lap, player.segmentIndex, player.segmentProgress, 0);
                            cameraX = player.lateralX;
                            player.reacting = false;
                            player.crashed = false;
                            player.reactionTimer = 0;
                            RaceCar.fxTimer = 0;
                            RaceCar.skidFrame = -1;
                            RaceCar.clearPending();
                            setState(nextState);
                        }
                        break;
                    default:
                        break;
                }
                // stateFrameBlocks rises once every 30 frames.
                stateFrames++;
                stateFrameBlocks += stateFrames % 30 == 0 ? 1 : 0;
                // keep the frame rate at about 12 frames per second
                long elapsedMs;
                if ((elapsedMs = System.currentTimeMillis() - now) < 83L) {
                    Thread.sleep(83L - elapsedMs);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // After an uncaught throwable the machine is parked in state -1, so the following
                // frames run no state.
                currentState = -1;
            }
            // End-of-frame bookkeeping: the interruption is consumed, and firstFrame becomes true
            // for exactly the frame after a state change.
            interrupted = false;
            firstFrame = stateChanged;
            stateChanged = false;
        }
    }

    /*
     * Game-wide canvas that keeps its state in static fields shared by all its helpers. Key events
     * become slot numbers 0 to 14 whose counters record presses and releases, and a state machine
     * tracks the current, previous and return states. Drawing helpers render pre-scaled sprite frames,
     * clipped rectangles, times, numbers and word-wrapped text through the font of fonts[0].
     * buildSpriteFrames must run for an index before drawCarSprite reads it, and the text helpers
     * all fill textBuffer from its last slot backwards.
     */

  // A positive key state counts presses while held; releasing negates it.
  protected final void keyPressed(int keyCode) {
    byte slot;
    // A key already held is ignored, so auto-repeat adds nothing. Press, release, press goes 1,
    // -1, then reset to 0 and back to 1; the cap of 126 keeps the byte from overflowing.
    if (keyStates[slot = mapKey(keyCode)] > 0) {
      return;
    }
    if (keyStates[slot] < 0) {
      keyStates[slot] = 0;
    }
    if (keyStates[slot] < 126) {
      ++keyStates[slot];
    }
  }

  protected final void keyReleased(int keyCode) {
    byte slot;
    // Only held keys are negated, so releasing a key that was never pressed leaves its slot at 0.
    if (keyStates[slot = mapKey(keyCode)] > 0) {
      keyStates[slot] = (byte) -keyStates[slot];
    }
  }

  // Game actions are tried first, then raw key codes.
  private static byte mapKey(int keyCode) {
    {
      try {
        // Any exception from getGameAction falls through to the raw code checks; directions use
        // the same slots as numpad 2, 4, 6 and 8, and FIRE uses the slot of 5.
        switch (GloftTOPG.gameCanvas.getGameAction(keyCode)) {
          case Canvas.UP:
            return 3;
          case Canvas.LEFT:
            return 5;
          case Canvas.RIGHT:
            return 7;
          case Canvas.DOWN:
            return 9;
          case Canvas.FIRE:
            return 6;
        }
      } catch (final Exception ignored) {
      }
    }
    {
      // Raw codes 1, 2, 5 and 6 land on the same slots as up, left, right and down.
      switch (keyCode) {
        case 1:
          return 3;
        case 2:
          return 5;
        case 5:
          return 7;
        case 6:
          return 9;
      }
    }

    switch (keyCode) {
      case KEY_POUND:
        return 12;
      case KEY_STAR:
        return 11;
      case Canvas.KEY_NUM0:
        return 1;
      case Canvas.KEY_NUM1:
        return 2;
      case Canvas.KEY_NUM2:
        return 3;
      case Canvas.KEY_NUM3:
        return 4;
      case Canvas.KEY_NUM4:
        return 5;
      case Canvas.KEY_NUM5:
        return 6;
      case Canvas.KEY_NUM6:
        return 7;
      case Canvas.KEY_NUM7:
        return 8;
      case Canvas.KEY_NUM8:
        return 9;
      case Canvas.KEY_NUM9:
        return 10;
    }
    // soft keys
    if (keyCode == -6) {
      return 13;
    }
    if (keyCode == -7) {
      return 14;
    }
    if (keyCode == -6) {
      return 13;
    }
    if (keyCode == -7) {
      return 14;
    }
    // Unmapped keys share slot 0, which anyKeyPressed skips.
    return 0;
  }

  /**
   * Both arrays need at least 15 entries.
   */
  private static void clearKeys() {
    for (int i = 0; i < 15; ++i) {
      keys[i] = keyStates[i] = 0;
    }
  }

  /**
   * Reads keys rather than keyStates and reports any slot from 1 up holding a negative value.
   */
  private static boolean anyKeyPressed() {
    for (int i = 1; i < 15; ++i) {
      if (keys[i] < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every transition starts the new state at step 0 with a redraw and zeroed scroll.
   */
  private static void setState(final int nextState) {
    Game.prevState = Game.currentState;
    Game.currentState = nextState;
    step = 0;
    redraw = true;
    stateChanged = true;
    stateFrames = 0;
    stateFrameBlocks = 0;
  }

  static void setStateVia(final int nextState, final int returnState) {
    // setState leaves nextState alone, so it is set only afterwards.
    setState(nextState);
    Game.nextState = returnState;
  }

  static void triggerEffect(final int effectType) {
    // The argument is stored in effectValue while effectType is always forced to 2; in mode 6 each
    // call also adds 5000 to timeLeft.
    effectTimer = 0;
    Game.effectType = 2;
    Game.effectValue = effectType;
    if (gameMode == 6) {
      timeLeft += 5000;
    }
  }

  // Renders a frame once and keeps copies scaled to 1/3, 2/3 and 3/3 of its size.
  private static void buildSpriteFrames(final int index, final int layerIndex, final int frame, final int unusedValue, final boolean unusedFlag) {
    final int[] frameBounds = new int[4];
    final Sprite sprite = layers[layerIndex];
    sprite.getFrameRect(frameBounds, frame, 0, 0, 0);
    final int frameWidth = frameBounds[2] - frameBounds[0];
    // Width and height come from the bounds as frameBounds[2]-frameBounds[0] and frameBounds[3]-frameBounds[1].
    final int frameHeight = frameBounds[3] - frameBounds[1];
    final Image image = Image.createImage(frameWidth, frameHeight);
    final Graphics graphics = image.getGraphics();
    // The frame is drawn over a 0xFF00FF background, and getDisplayColor gives that color as the
    // device stores it, so background pixels can be matched exactly after reading them back.
    final int backgroundColor = graphics.getDisplayColor(16711935) & 0xFFFFFF;
    graphics.setColor(16711935);
    graphics.fillRect(0, 0, frameWidth, frameHeight);
    sprite.drawFrame(graphics, frame, -frameBounds[0], -frameBounds[1], 0);
    image.getRGB(decodeBuffer, 0, frameWidth, 0, 0, frameWidth, frameHeight);
    final int[] scaledPixels = new int[frameHeight * frameWidth];
    final byte[] scaledOffsets = new byte[6];
    final Image[] scaledImages = new Image[3];
    for (int i = 0; i < 3; ++i) {
      // Scales are fixed point with 4096 as 1.0: 1365, 2730 and 4096. A 30-pixel-wide frame gives
      // 30*1365>>12 = 9 pixels at the smallest scale.
      final int tripleScale = i + 1 << 12;
      final int scale = tripleScale / 3;
      int scaledWidth = frameWidth * scale >> 12;
      int scaledHeight = frameHeight * scale >> 12;
      if (scaledWidth < 1) {
        scaledWidth = 1;
      }
      if (scaledHeight < 1) {
        scaledHeight = 1;
      }
      // The frame's top-left offset is scaled the same way and stored as a pair of bytes per
      // scale.
      scaledOffsets[i << 1] = (byte)(frameBounds[0] * scale >> 12);
      scaledOffsets[(i << 1) + 1] = (byte)(frameBounds[1] * scale >> 12);
      for (int j = 0; j < scaledHeight; ++j) {
        for (int k = 0; k < scaledWidth; ++k) {
          // Nearest-neighbour sampling: the distance from the destination centre is divided by the
          // scale, added to the source centre and clamped to the frame's edges.
          final int sourceX = (k - (scaledWidth >> 1) << 12) / scale + (frameWidth >> 1);
          final int sourceY = (j - (scaledHeight >> 1) << 12) / scale + (frameHeight >> 1);
          int clampedX = (sourceX < 0) ? 0 : ((sourceX < frameWidth) ? sourceX : (frameWidth - 1));
          int clampedY = (sourceY < 0) ? 0 : ((sourceY < frameHeight) ? sourceY : (frameHeight - 1));
          int pixel = decodeBuffer[clampedX + clampedY * frameWidth];
          if ((pixel & 0xFFFFFF) == backgroundColor) {
            // With alpha processing on, 0x00FF00FF has zero alpha, so background pixels become
            // transparent.
            pixel = 16711935;
          }
          scaledPixels[k + j * scaledWidth] = pixel;
        }
      }
      // scaledPixels is sized for full scale and reused, so the smaller scales use only its front.
      scaledImages[i] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
    }
    anchorOffsets[index] = scaledOffsets;
    tileImages[index] = scaledImages;
  }

  static int drawCarSprite(final int spriteIndex, final int scale, final int x, final int y, final int transform) {
    final Image[] images = tileImages[spriteIndex];
    final int length = images.length;
    int clampedScale = scale;
    // The scale is in 1/4096 units and clamped to 4096. It picks image (3*scale-1)>>12: 1365 gives 0,
    // 1366 gives 1, and 4096 gives 2. The chosen index is returned.
    if (clampedScale > 4096) {
      clampedScale = 4096;
    }
    final int imageIndex = length * clampedScale - 1 >> 12;
    final int offsetIndex = imageIndex << 1;
    final byte[] anchorOffset = anchorOffsets[spriteIndex];
    int drawX = x + anchorOffset[offsetIndex];
    int drawY = y + anchorOffset[offsetIndex + 1];
    final Image image = images[imageIndex];
    // The transform comes from Sprite.transforms indexed by transform.
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[transform], drawX, drawY, 0);
    return imageIndex;
  }

  private static void fillRect(int x, int y, int width, int height) {
    final int clipX = graphics.getClipX();
    final int clipRight = clipX + graphics.getClipWidth();
    final int clipY = graphics.getClipY();
    final int clipBottom = clipY + graphics.getClipHeight();
    // Rectangles wholly outside the clip are skipped; the rest are trimmed to it. With a clip from
    // x 0 to 176, a rectangle at x -10 of width 30 becomes x 0, width 20.
    if (x >= clipRight || x + width < clipX) {
      return;
    }
    if (y >= clipBottom || y + height < clipY) {
      return;
    }
    if (x < clipX) {
      final int trimLeft = clipX - x;
      x += trimLeft;
      width -= trimLeft;
    }
    if (x + width >= clipRight) {
      width -= x + width - clipRight;
    }
    if (y < clipY) {
      final int trimTop = clipY - y;
      y += trimTop;
      height -= trimTop;
    }
    if (y + height >= clipBottom) {
      height -= y + height - clipBottom;
    }
    graphics.fillRect(x, y, width, height);
  }

  static void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
    Sprite.paint(graphics, x1, y1, x2, y2, x3, y3);
  }

  // Draws a time in milliseconds as MM:SS.hh, right-aligned.
  private static void drawTimeText(final int timeMs, final int unused, final int x, final int y, final int anchor, final boolean drawBackground, final int backgroundColor) {
    int digitCount = 0;
    // Minutes are clamped to 0 to 99. For 83456 ms: minutes 1, seconds 23456/1000 = 23, hundredths
    // 456/10 = 45, giving "01:23.45".
    final int minutes = Math.min(Math.max(timeMs / 60000, 0), 99);
    final int seconds = timeMs % 60000 / 1000;
    final int hundredths = timeMs % 1000 / 10;
    int length = textBuffer.length - 1;
    textBuffer[length--] = (char)(48 + hundredths % 10);
    textBuffer[length--] = (char)(48 + hundredths / 10);
    textBuffer[length--] = '.';
    textBuffer[length--] = (char)(48 + seconds % 10);
    textBuffer[length--] = (char)(48 + seconds / 10);
    textBuffer[length--] = ':';
    textBuffer[length--] = (char)(48 + minutes % 10);
    textBuffer[length--] = (char)(48 + minutes / 10);
    Sprite.fontId = 4;
    if (drawBackground) {
      graphics.setColor(backgroundColor);
      // The 42-pixel background box ends at x to match anchor 24, which is Graphics.RIGHT|TOP.
      fillRect(x - 42 + 1, y, 42, Sprite.fontHeight);
    }
    drawString(new String(textBuffer, length + 1, textBuffer.length - length - 1), x, y, 24);
    Sprite.fontId = -1;
  }

  // Draws a number, optionally followed by a text from the string table; returns the drawn width.
  private static int drawNumber(final int value, final int suffixTextId, final int unusedFirst, final int unusedSecond, final int x, final int y, final int anchor) {
    int digitCount = 0;
    final boolean negative = value < 0;
    final int abs = Math.abs(value);
    int length = textBuffer.length - 1;
    // A string from the table is copied to the end of the buffer, with a space before it and the
    // number to its left.
    if (suffixTextId >= 0) {
      final char[] charArray = AudioResources.getString(suffixTextId).toCharArray();
      final int suffixStart = length - charArray.length;
      System.arraycopy(charArray, 0, textBuffer, suffixStart + 1, charArray.length);
      length = suffixStart;
      textBuffer[length--] = ' ';
    }
    int remaining = abs;
    // Digits are written least significant first, moving leftwards; -120 with no suffix becomes
    // "-120".
    do {
      ++digitCount;
      textBuffer[length--] = (char)(48 + remaining % 10);
      remaining /= 10;
      if (0 == digitCount) {
        textBuffer[length--] = '.';
      }
    } while (length >= 0 && remaining > 0);
    if (negative) {
      textBuffer[length--] = '-';
    }
    drawString(new String(textBuffer, length + 1, textBuffer.length - length - 1), x, y, anchor);
    // The returned width is Sprite.lastWidth as it stands after the draw.
    return Sprite.lastWidth;
  }

  // Returns the index where the line starting at start should break to fit width maxWidth.
  private static int measureWrappedText(final String text, final int unused, final int start, final int maxWidth) {
    int pos = start;
    final int length = text.length();
    boolean inWord = true;
    int lineWidth = 0;
    int lastBreak = pos;
    int wordStart = pos;
    // Words are measured whole with setText, each space adds 4 pixels, and lastBreak keeps the last space
    // where the line still fitted.
    while (lineWidth < maxWidth) {
      if (pos == length || text.charAt(pos) == '\n') {
        if (inWord) {
          fonts[0].setText(text, wordStart, pos);
          lineWidth += Sprite.lastWidth;
        }
        if (lineWidth < maxWidth) {
          // A newline or the end of the string ends the line if it fits, and the index past the
          // newline is returned.
          return pos + ((pos >= length) ? 0 : 1);
        }
        return lastBreak;
      }
      else if (inWord) {
        if (text.charAt(pos) == ' ') {
          fonts[0].setText(text, wordStart, pos);
          lineWidth += Sprite.lastWidth;
          if (lineWidth >= maxWidth) {
            return lastBreak;
          }
          lastBreak = pos;
          inWord = false;
        }
        else {
          ++pos;
        }
      }
      else if (text.charAt(pos) == ' ') {
        lineWidth += 4;
        ++pos;
      }
      else {
        wordStart = pos;
        inWord = true;
      }
    }
    return lastBreak;
  }

  private static String wrapText(final String text, final int unused, final int maxWidth) {
    final int length = text.length();
    final StringBuffer sb = new StringBuffer();
    sb.append(text);
    int lineEnd;
    for (int i = 0; i != length; i = lineEnd) {
      lineEnd = measureWrappedText(text, 0, i, maxWidth);
      // No progress means one word is wider than the line, so the rest is left unbroken rather
      // than looping forever.
      if (lineEnd == i) {
        lineEnd = length;
      }
      if (lineEnd != length && text.charAt(lineEnd - 1) != '\n') {
        // The returned index is the space that ended the last fitting word, and it becomes a
        // newline in the copy, so indices in text stay valid.
        sb.setCharAt(lineEnd, '\n');
      }
    }
    return sb.toString();
  }

  static final void drawText(final int textId, final int x, final int y, final int anchor) {
    drawString(AudioResources.getString(textId), x, y, anchor);
  }

  private static void drawString(final String text, final int x, final int y, final int anchor) {
    fonts[0].drawText(graphics, text, x, y, anchor);
  }

  private static void drawParagraph(final String text, final int x, final int y, final int anchor) {
    fonts[0].drawTextAlt(graphics, text, x, y, anchor);
  }

  private static void resetProgress() {
    showInfoArrow = false;
    playerName = null;
    metricSpeed = false;
    // Progress arrays are cleared; hasPlayerName is set to false (no name, which is null here, to save)
    // and unlockedCars to 6.
    for (int i = 0; i < raceSetup.length; ++i) {
      raceSetup[i] = 0;
    }
    for (int j = 0; j < racesReached.length; ++j) {
      racesReached[j] = 0;
    }
    for (int k = 0; k < finishedRaces.length; ++k) {
      finishedRaces[k] = 0;
    }
    stageA =
        0;
    bestScore =
        0;
    lastScore =
        0;
    unlockLevel =
        1;
    hasPlayerName =
        false;
    unlockedCars =
        6;
    progressIndex =
        0;
    for (int group = 0; group < codes.length; ++group) {
      for (int codeIndex = 0; codeIndex < codes[group].length; ++codeIndex) {
        codes[group][codeIndex] = 0;
      }
    }
    for (int group = 0; group < codesB.length; ++group) {
      for (int codeIndex = 0; codeIndex < codesB[group].length; codeIndex++) {
        codesB[group][codeIndex] = 1;
      }
    }
    lives =
        1;
    for (int timeIndex = 0; timeIndex < bestRecords.length; ++timeIndex) {
      bestRecords[timeIndex] = 0;
    }
    for (int lockIndex = 0; lockIndex < lockStates.length; ++lockIndex) {
      lockStates[lockIndex] = 0;
    }
  }

    /*
     * Holds the game's shared static state and the routines that fill it. syncRecords writes or reads
     * one fixed 205-byte record in the device record store. loadCar and loadMenuStep parse packed
     * binary resources through AudioResources, and prepareLevel releases loading-only data once a
     * level is chosen. loadMenuStep expects rising step numbers, because some steps open a resource
     * that later steps read and another step closes. The arrays sized by slotCount and groupCount must
     * exist before syncRecords restores into them, and entries must be filled before prepareLevel
     * indexes it.
     */

  /**
   * With save true, packs state into one buffer and overwrites the first record, or adds one if
   * the store is empty; with save false, restores from the first record. Returns false when the
   * store fails or holds no record. A record whose first byte is not 27 is ignored but still
   * reports true. The enumeration and store are released in the finally block on every path.
   */
  private static boolean syncRecords(boolean save) {
    RecordStore store;
    boolean ok;
    RecordEnumeration enumeration = null;
    store = null;
    ok = true;
    try {
      // Layout with slotCount 3: 0 marker, 1–12 flags and name, 13–16 raceSetup, 17–31 racesReached, 32–34
      // flag bits, 51–62 three big-endian ints, 63–65 single bytes, 66–129 two code tables,
      // 130–189 fifteen 4-byte times, 190–204 lock states; bytes 35–50 stay zero.
      byte[] data = new byte[205];
      store = RecordStore.openRecordStore("ASP4", true);
      enumeration = store.enumerateRecords(null, null, false);
      if (save) {
        // Marker byte; loading accepts only a record that starts with 27.
        data[0] = 27;
        data[1] = (byte) language;
        data[2] = (byte) (hasPlayerName ? 1 : 0);
        if (hasPlayerName) {
          // The name takes exactly 7 bytes: longer text is cut and shorter text is zero-padded,
          // and trim on load drops that padding.
          byte[] name = playerName.getBytes();
          for (int k = 0; k < 7; k++) {
            if (k < name.length)
              data[k + 3] = name[k];
            else
              data[k + 3] = 0;
          }
        }
        data[10] = (byte) (metricSpeed ? 1 : 0);
        data[11] = (byte) soundMode;
        data[12] = (byte) (showInfoArrow ? 1 : 0);
        System.arraycopy(raceSetup, 0, data, 13, 4);
        System.arraycopy(racesReached, 0, data, 17, slotCount * 5);
        System.arraycopy(finishedRaces, 0, data, 32, slotCount);
        // Big-endian: 0x01020304 becomes bytes 1, 2, 3, 4. The byte cast keeps only the low 8
        // bits, so >> and >>> give the same result.
        data[51] = (byte) (stageA >> 24);
        data[52] = (byte) (stageA >>> 16);
        data[53] = (byte) (stageA >>> 8);
        data[54] = (byte) stageA;
        data[55] = (byte) (bestScore >> 24);
        data[56] = (byte) (bestScore >>> 16);
        data[57] = (byte) (bestScore >>> 8);
        data[58] = (byte) bestScore;
        data[59] = (byte) (lastScore >> 24);
        data[60] = (byte) (lastScore >>> 16);
        data[61] = (byte) (lastScore >>> 8);
        data[62] = (byte) lastScore;
        data[63] = unlockLevel;
        data[64] = unlockedCars;
        data[65] = lives;
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
          // Group groupIndex lands at 66 + 8*groupIndex, so group 3 fills 90–97 and the second table starts right
          // after, at 98.
          System.arraycopy(codes[groupIndex], 0, data, 66 + (groupIndex << 3), 8);
          System.arraycopy(codesB[groupIndex], 0, data, 98 + (groupIndex << 3), 8);
        }
        for (int timeIndex = 0; timeIndex < slotCount * 5; timeIndex++) {
          // Time timeIndex takes four bytes at 130 + 4*timeIndex, so the 15th time ends at byte 189.
          data[130 + (timeIndex << 2)] = (byte) (bestRecords[timeIndex] >> 24);
          data[130 + (timeIndex << 2) + 1] = (byte) (bestRecords[timeIndex] >>> 16);
          data[130 + (timeIndex << 2) + 2] = (byte) (bestRecords[timeIndex] >>> 8);
          data[130 + (timeIndex << 2) + 3] = (byte) bestRecords[timeIndex];
        }
        System.arraycopy(lockStates, 0, data, 190, slotCount * 5);
        // Only the first record is ever used; later saves overwrite it instead of appending.
        if (enumeration.hasNextElement())
          store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
        else
          store.addRecord(data, 0, data.length);
      } else {
        try {
          // On an empty store nextRecordId throws InvalidRecordIDException, which is handled
          // below.
          byte[] record = store.getRecord(enumeration.nextRecordId());
          if (record[0] == 27) {
            language = record[1];
            hasPlayerName = record[2] == 1;
            if (hasPlayerName)
              playerName = new String(record, 3, 7, "ISO-8859-1").trim();
            metricSpeed = record[10] != 0;
            soundMode = record[11];
            showInfoArrow = record[12] != 0;
            System.arraycopy(record, 13, raceSetup, 0, 4);
            System.arraycopy(record, 17, racesReached, 0, slotCount * 5);
            System.arraycopy(record, 32, finishedRaces, 0, slotCount);
            // Masking each byte with 0xFF stops sign extension, so byte -1 contributes 0xFF rather
            // than 0xFFFFFFFF.
            stageA = ((record[51] & 0xFF) << 24) | ((record[52] & 0xFF) << 16) | ((record[53] & 0xFF) << 8) | (record[54] & 0xFF);
            bestScore = ((record[55] & 0xFF) << 24) | ((record[56] & 0xFF) << 16) | ((record[57] & 0xFF) << 8) | (record[58] & 0xFF);
            lastScore = ((record[59] & 0xFF) << 24) | ((record[60] & 0xFF) << 16) | ((record[61] & 0xFF) << 8) | (record[62] & 0xFF);
            unlockLevel = record[63];
            unlockedCars = record[64];
            lives = record[65];
            for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
              for (int codeIndex = 0; codeIndex < 8; codeIndex++) {
                // Restores into existing rows, so codes and codesB must already hold groupCount
                // arrays of at least 8 bytes.
                codes[groupIndex][codeIndex] = record[66 + (groupIndex << 3) + codeIndex];
                codesB[groupIndex][codeIndex] = record[98 + (groupIndex << 3) + codeIndex];
              }
            }
            for (int timeIndex = 0; timeIndex < slotCount * 5; timeIndex++) {
              bestRecords[timeIndex] = ((record[130 + (timeIndex << 2)] & 0xFF) << 24)
                  | ((record[130 + (timeIndex << 2) + 1] & 0xFF) << 16)
                  | ((record[130 + (timeIndex << 2) + 2] & 0xFF) << 8)
                  | (record[130 + (timeIndex << 2) + 3] & 0xFF);
            }
            System.arraycopy(record, 190, lockStates, 0, slotCount * 5);
          }
        } catch (InvalidRecordIDException e) {
          // no saved record yet
          enumeration.reset();
          ok = false;
        }
      }
    } catch (Exception e) {
      // Any other failure, such as a null target array or a record shorter than 205 bytes, reports
      // false here. Fields restored before the failure keep their new values.
      ok = false;
    } finally {
      if (enumeration != null)
        enumeration.destroy();
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ignored) {
        }
      }
    }
    return ok;
  }

  /**
   * Seeks to index in resource "/13" and fills the car's tuning fields in file order. Returns the
   * sprite frame byte, or -1 if reading failed before that byte. Exceptions are swallowed, so a
   * short read leaves the car partly filled.
   */
  private static int loadCar(int index, RaceCar car) {
    int spriteFrame = -1;
    try {
      AudioResources.open("/13");
      AudioResources.seekTo(index);
      car.placeAtPositionOnCircuit(0, 0, 0, 0);
      AudioResources.skip(1);
      spriteFrame = AudioResources.readUnsignedByte();
      car.roadFlags = AudioResources.readUnsignedByte() != 0;
      car.brakeRate = AudioResources.readUnsignedShort() << 12;
      car.speedBlendRate = AudioResources.shiftLeft4(AudioResources.readUnsignedShort());
      for (int gear = 0; gear < 4; ++gear) {
        int storedRatio = AudioResources.readUnsignedShort();
        // Converts to 12-bit fixed point and scales by 10/36. For example, a stored 36 gives (36
        // << 12) * 10 / 36 = 40960, which is 10 in that format.
        car.gearSpeeds[gear] = ((storedRatio << 12) * 10) / 36;
      }
      int limitCount = AudioResources.readUnsignedByte();
      // Index 0 is fixed at 0, so the limitCount stored limits fill indices 1..limitCount.
      car.speedBandLimits = new int[limitCount + 1];
      car.speedBandLimits[0] = 0;
      for (int limit = 0; limit < limitCount; ++limit) {
        int storedLimit = AudioResources.readUnsignedShort();
        car.speedBandLimits[limit + 1] = ((storedLimit << 12) * 10) / 36;
      }
      car.specs = new short[9];
      // Multiplication binds tighter than the shift, so this is (byte * 10) << 2, or byte * 40; a
      // byte of 5 gives 200.
      int specValue = AudioResources.readUnsignedByte() * 10 << 2;
      car.specs[0] = (short) specValue;
      specValue = AudioResources.readUnsignedByte() * 10 << 2;
      car.specs[1] = (short) specValue;
      specValue = AudioResources.readUnsignedByte() * 100;
      car.specs[2] = (short) specValue;
      // steerRange takes the same value as spec 2, the stored byte times 100.
      car.steerRange = car.specs[2];
      specValue = AudioResources.readUnsignedByte();
      car.specs[3] = (short) specValue;
      specValue = AudioResources.readUnsignedByte() * 10;
      car.specs[4] = (short) specValue;
      specValue = AudioResources.readUnsignedByte() * 10;
      car.specs[5] = (short) specValue;
      specValue = AudioResources.readUnsignedByte();
      car.specs[6] = (short) specValue;
      specValue = AudioResources.readUnsignedByte();
      car.specs[7] = (short) specValue;
      specValue = AudioResources.readUnsignedByte();
      car.specs[8] = (short) specValue;
      int count = AudioResources.readUnsignedByte();
      // Only a car of kind 0 fills the shared static RaceCar tables. Other cars skip the same
      // bytes so that the later fields stay aligned.
      if (car.kind == RaceCar.TYPE_PLAYER) {
        RaceCar.flameCount = count;
        RaceCar.flameOffsetX = new byte[RaceCar.flameCount * 6];
        RaceCar.flameOffsetY = new byte[RaceCar.flameCount * 6];
        RaceCar.flameFrame = new byte[RaceCar.flameCount * 6];
        RaceCar.flameTransform = new byte[RaceCar.flameCount * 6];
        // Each spark reads 12 bytes: six X offsets, then six Y offsets, stored at 6*spark through
        // 6*spark+5.
        for (int spark = 0; spark < RaceCar.flameCount; ++spark) {
          AudioResources.readInto(RaceCar.flameOffsetX, spark * 6, 6);
          AudioResources.readInto(RaceCar.flameOffsetY, spark * 6, 6);
        }
        // The dummy case sets frame 6 for indices 0–5 only and leaves every depth zero. Entries
        // past index 11 stay zero in both branches.
        if (car.roadFlags) {
          for (int flameIndex = 0; flameIndex < 6; ++flameIndex)
            RaceCar.flameFrame[flameIndex] = 6;
        } else {
          RaceCar.flameFrame[0] = 6;
          RaceCar.flameTransform[0] = 0;
          RaceCar.flameFrame[6] = 6;
          RaceCar.flameTransform[6] = 0;
          RaceCar.flameFrame[1] = 6;
          RaceCar.flameTransform[1] = 0;
          RaceCar.flameFrame[7] = 6;
          RaceCar.flameTransform[7] = 0;
          RaceCar.flameFrame[2] = 6;
          RaceCar.flameTransform[2] = 1;
          RaceCar.flameFrame[8] = 6;
          RaceCar.flameTransform[8] = 0;
          RaceCar.flameFrame[3] = 6;
          RaceCar.flameTransform[3] = 1;
          RaceCar.flameFrame[9] = 6;
          RaceCar.flameTransform[9] = 1;
          RaceCar.flameFrame[4] = 6;
          RaceCar.flameTransform[4] = 1;
          RaceCar.flameFrame[10] = 6;
          RaceCar.flameTransform[10] = 1;
          RaceCar.flameFrame[5] = 8;
          RaceCar.flameTransform[5] = 0;
          RaceCar.flameFrame[11] = 6;
          RaceCar.flameTransform[11] = 0;
        }
      } else {
        // Two 6-byte tables per spark, so count * 12 bytes.
        AudioResources.skip((count * 6 << 1));
      }
      AudioResources.skip(4);
      car.standDirection = (byte) AudioResources.readUnsignedByte();
    } catch (Exception ignored) {
    }
    return spriteFrame;
  }

  /**
   * With force false, marks each object sprite's layer and any non-negative linked layer index in layersToLoad. With
   * force true, rebuilds every object sprite through buildSpriteFrames and then resets the linked layer
   * sprites that hold frame data. objectHitEffects is indexed by the same k, so it must be at least as long
   * as objectSprites.
   */
  private static void refreshTiles(boolean force) {
    for (int k = 0; k < objectSprites.length; k++) {
      if (objectSprites[k] != null) {
        int x = objectSprites[k][0];
        int y = objectSprites[k][1];
        if (force) {
          // Object kind k is passed on as id k + 6.
          buildSpriteFrames(k + 6, x, y, 3, false);
        } else {
          layersToLoad[x] = true;
        }
        if (objectHitEffects[k] != null) {
          int linked = objectHitEffects[k][0];
          if (linked >= 0 && !force) {
            layersToLoad[linked] = true;
          }
        }
      }
    }
    if (force) {
      for (int k = 0; k < objectSprites.length; k++) {
        if (objectHitEffects[k] != null) {
          Sprite layerSprite = layers[objectHitEffects[k][0]];
          if (layerSprite.frameData != null) {
            layerSprite.buildPalette(0, 0, -1, -1);
            layerSprite.releaseData();
          }
        }
      }
    }
  }

  // alpha is the weight of 'from', 0..256
  private static int blendColor(int from, int to, int alpha) {
    // Blends red, green and blue separately as the mask walks from 0xFF0000 down to 0xFF; the
    // result's alpha is always 0xFF. For example, from 0xFF0000 to 0x0000FF with alpha 128 gives
    // 0xFF7F007F. The red product can wrap past the int range, but the true sum stays below 2^32
    // and only bits 16–23 survive the mask, so the wrap never changes the result.
    int mask = 0xFF0000;
    int out = 0xFF000000;
    // Out-of-range weights return one input unchanged, including its own alpha byte.
    if (alpha <= 0) {
      return to;
    } else if (alpha >= 256) {
      return from;
    }
    while (mask > 0) {
      int fromChannel = from & mask;
      int toChannel = to & mask;
      int blended = (fromChannel * alpha + toChannel * (256 - alpha)) >> 8;
      out |= blended & mask;
      // The loop ends after the blue pass, because 0xFF >> 8 is 0.
      mask = mask >> 8;
    }
    return out;
  }

  /**
   * Builds a sprite from AudioResources entry index. With prepareFrames, it builds every palette
   * once and then calls releaseData.
   */
  private static Sprite createSprite(int index, boolean prepareFrames) {
    Sprite sprite = new Sprite();
    sprite.load(AudioResources.loadEntry(index), 0);
    if (prepareFrames) {
      for (int palette = 0; palette < sprite.paletteCount; ++palette) {
        sprite.buildPalette(palette, 0, -1, -1);
      }
      sprite.releaseData();
    }
    return sprite;
  }

  /**
   * Stores into menuSprites, which prepareLevel clears except for slot 8.
   */
  private static void loadSprite(int index, boolean prepareFrames) {
    menuSprites[index] = createSprite(index, prepareFrames);
  }

  private static void initSprite(int index) {
    layers[index] = createSprite(index, false);
  }

  /**
   * Runs one step of staged loading and returns true only for step 26, which also clears firstLoad.
   * Step numbers with no case do nothing, so callers can run through a continuous range. Resource
   * "/13" opened at step 1 is read and closed at step 2. Resource "/11" opened at step 5 stays
   * open through the sprite loads of steps 6–10 and is closed at step 11.
   */
  private static boolean loadMenuStep(int step) throws IOException {
    switch (step) {
      case 1:
        syncRecords(true);
        masks = new int[groupCount][8];
        palettes = new int[groupCount][];
        carStats = new short[groupCount][6];
        offsets = new int[groupCount];
        carPictureSlots = new int[groupCount];
        System.gc();
        AudioResources.open("/13");
        break;
      case 2:
        for (int k = 0; k < groupCount; ++k) {
          int group = k;
          // Seeks to the group's offset from carInfo, then skips fixed and counted blocks to
          // reach the kept fields. Every skip size must match the resource layout.
          AudioResources.seekTo(carInfo[group][0]);
          carPictureSlots[group] = AudioResources.readUnsignedByte();
          AudioResources.skip(14);
          int count = AudioResources.readUnsignedByte();
          // Skips count two-byte values plus 9 more bytes.
          AudioResources.skip((count << 1) + 9);
          count = AudioResources.readUnsignedByte();
          AudioResources.skip((count * 6 << 1));
          offsets[group] = AudioResources.readInt();
          count = AudioResources.readUnsignedByte();
          palettes[group] = new int[count];
          for (int color = 0; color < count; ++color) {
            // Each colour is three bytes, red first, with alpha forced to 0xFF.
            palettes[group][color] = 0xFF000000
                | (AudioResources.readUnsignedByte() << 16)
                | ((AudioResources.readUnsignedByte() & 0xFF) << 8)
                | (AudioResources.readUnsignedByte() & 0xFF);
          }
          carStats[group][0] = (short) AudioResources.readUnsignedShort();
          carStats[group][1] = (short) AudioResources.readUnsignedByte();
          carStats[group][2] = (short) AudioResources.readUnsignedByte();
          count = AudioResources.readUnsignedByte() * 10;
          carStats[group][3] = (short) count;
          carStats[group][4] = (short) AudioResources.readUnsignedShort();
          carStats[group][5] = (short) AudioResources.readUnsignedShort();
          count = AudioResources.readUnsignedByte();
          for (int maskEntry = 0; maskEntry < count; ++maskEntry) {
            // maskIndex chooses which of the 8 masks to set, so it must be below 8.
            int maskIndex = AudioResources.readUnsignedByte();
            masks[group][maskIndex] = AudioResources.readUnsignedShort();
          }
          for (int maskIndex = 0; maskIndex < 8; ++maskIndex)
            masks[group][maskIndex] |= '\1';
          masks[group][0] = (1 << palettes[group].length) - 1;
        }
        AudioResources.close();
        break;
      case 3:
        // firstLoad gates the optional loads in steps 3, 12, 15 and 23. Step 26 clears it, so later
        // runs skip the loads of steps 12, 15 and 23; step 3 runs only on those later runs, putting
        // back the menu texts that state 12 replaced with the tips of /7.
        if (!firstLoad) {
          AudioResources.open("/6");
          AudioResources.loadEntries(1, language);
          AudioResources.close();
        }
        break;
      case 4:
        AudioResources.open("/4");
        arrowImage = AudioResources.loadImage(3);
        AudioResources.close();
        break;
      case 5:
        AudioResources.open("/11");
        break;
      case 6:
        // menuSprites[8] survives prepareLevel, so it is built only once.
        if (menuSprites[8] == null) {
          loadSprite(8, true);
        }
        break;
      case 7:
        loadSprite(6, true);
        break;
      case 8:
        loadSprite(0, true);
        break;
      case 9:
        loadSprite(7, true);
        break;
      case 10:
        // Loads the sprite named by each group's cell index unless it is already cached, so a
        // sprite shared by several groups loads once.
        for (int group = 0; group < carPictureSlots.length; group++) {
          if (menuSprites[carPictureSlots[group]] == null) {
            loadSprite(carPictureSlots[group], false);
          }
        }
        break;
      case 11:
        AudioResources.close();
        break;
      case 12:
        if (firstLoad) {
          fonts[0].buildPalette(1, 0, -1, -1);
          fonts[0].buildPalette(1, 0, -1, -1);
          fonts[0].buildPalette(2, 0, -1, -1);
          fonts[0].releaseData();
        }
        break;
      case 15:
        AudioResources.open("/1");
        if (firstLoad) {
          AudioResources.loadCosineTable(3);
        }
        AudioResources.close();
        break;
      case 18:
        cells = new byte[slotCount][][];
        entries = new int[slotCount][][];
        // unlocked is a total across all slots, so it is reset here before counting.
        unlocked = 0;
        AudioResources.open("/2");
        for (int slot = 0; slot < slotCount; slot++) {
          AudioResources.seekTo(trackInfo[slot][0]);
          int entryCount = AudioResources.readUnsignedByte();
          cells[slot] = new byte[entryCount][1];
          entries[slot] = new int[entryCount][10];
          for (int entry = 0; entry < entryCount; entry++) {
            // Fields are read in file order 0, 6, 7, 8, 1, 2, 3, 4, 5, 9, not in index order.
            entries[slot][entry][0] = AudioResources.readUnsignedByte();
            entries[slot][entry][6] = AudioResources.readUnsignedShort();
            entries[slot][entry][7] = AudioResources.readUnsignedShort();
            entries[slot][entry][8] = AudioResources.readUnsignedShort();
            entries[slot][entry][1] = AudioResources.readUnsignedByte();
            entries[slot][entry][2] = AudioResources.readUnsignedByte();
            // With the default unlockLevel of 1, entries whose field 2 is 0 or 1 count as
            // unlocked.
            if (entries[slot][entry][2] <= unlockLevel) {
              unlocked++;
            }
            entries[slot][entry][3] = AudioResources.readUnsignedShort();
            entries[slot][entry][4] = AudioResources.readUnsignedByte();
            entries[slot][entry][5] = AudioResources.readUnsignedByte();
            entries[slot][entry][9] = AudioResources.readUnsignedByte();
            // Uses the same 10/36 fixed-point scaling as the car gear ratios.
            entries[slot][entry][9] = ((entries[slot][entry][9] << 12) * 10) / 36;
            int skipCount = AudioResources.readUnsignedByte();
            // Skips skipCount five-byte items, then a second block of four-byte items whose count is a
            // short.
            AudioResources.skip(skipCount * 5);
            skipCount = AudioResources.readUnsignedShort();
            AudioResources.skip(skipCount << 2);
          }
        }
        AudioResources.close();
        break;
      case 23:
        AudioResources.open("/10");
        AudioResources.createPlayer(0);
        if (firstLoad) {
          AudioResources.createPlayer(8);
        }
        AudioResources.close();
        break;
      case 26:
        firstLoad = false;
        return true;
      default:
        break;
    }
    return false;
  }

  /**
   * Frees loading-time data once a level is chosen: the icon, layers 0–10, menuSprites 0–7 (slot 8
   * is kept), the cell data and the loaded entries. Outside mode 7 it also copies the chosen
   * entry's settings into RaceCar.rivalPace, menuTextLengths and stuckRivalSpeed.
   */
  private static void prepareLevel() {
    arrowImage = null;
    for (int k = 0; k < 11; ++k) layers[k] = null;
    for (int k = 0; k < 9; ++k) {
      if (k != 8) menuSprites[k] = null;
    }
    AudioResources.queueStop(0);
    if (gameMode != 7) {
      // cupRaces[raceSetup[1]][raceSetup[2]] holds the entry index in [0] and the slot in [1]. For
      // example, {2, 1} selects entries[1][2]; its field 5 becomes the frame counter.
      RaceCar.rivalPace = entries[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][5];
      int multiplier = 1;
      if (gameMode == 1 || gameMode == 2) {
        multiplier = 1000;
      }
      menuTextLengths[0] = entries[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][6] * multiplier;
      menuTextLengths[1] = entries[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][7] * multiplier;
      menuTextLengths[2] = entries[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][8] * multiplier;
      // Field 9 was already scaled in load step 18.
      stuckRivalSpeed = entries[cupRaces[raceSetup[1]][raceSetup[2]][1]][cupRaces[raceSetup[1]][raceSetup[2]][0]][9];
    }
    // cells and carPictureSlots are rebuilt only by load steps 18 and 1, so those steps must run again
    // before either is used.
    cells = null;
    carPictureSlots = null;
    AudioResources.resetEntries();
  }

    /*
     * Game is a canvas that runs as a Runnable and sets up a level in numbered steps, one step per
     * call to loadRaceStep, so a long load can be spread over many calls. All steps share the static fields
     * below. Early steps allocate buffers and parse the chosen track's record from a binary resource
     * into colors, shapes, wall styles and per-segment tables. Later steps build road strip images,
     * create the player and rival cars, and fill the sprite slots. Order matters: step 3 fills
     * levelParams before steps 5 and 7 read it, and step 11 opens the resource that step 12 reads
     * from.
     */
  
  // Runs one step of level loading; returns false once the last step is reached.
  private static boolean loadRaceStep(int stepNumber) {
    // Set on every call, whatever step number is passed.
    dirty2 = true;
    switch (stepNumber) {
      case 1:
        // Step 1 marks the current track pair as reached in racesReached, loads progress, and allocates
        // the eleven slot flags before later steps set them.
        fonts[0].releaseData();
        racesReached[raceSetup[1] * 5 + raceSetup[2]] = 1;
        syncRecords(true);
        layersToLoad = new boolean[11];
        // Asks for a collection before the next resource is opened and its entries are loaded,
        // which may free memory held by earlier objects.
        System.gc();
        AudioResources.open("/7");
        AudioResources.loadEntries(0, language);
        menuSprites[8] = null;
        break;
      case 2:
        // Step 2 derives the player count from the track's stage value plus 5 and allocates the
        // fixed-size per-column work arrays used by later rendering.
        raceMusic = 5 + cupRaces[raceSetup[1]][raceSetup[2]][1];
        AudioResources.open("/10");
        AudioResources.createPlayer(1);
        AudioResources.createPlayer(2);
        AudioResources.createPlayer(raceMusic);
        rowSegment = new int[8];
        rowX = new int[9];
        rowZ = new int[9];
        rowY = new int[9];
        rowStepX = new int[8];
        rowStepZ = new int[8];
        rowStepY = new int[8];
        rowHeading = new int[8];
        rowScale = new int[9];
        clipTops = new int[8];
        clipLeft = new int[9];
        clipWidths = new int[9];
        rowCarCounts = new short[8];
        rowCars = new RaceCar[8][10];
        cellCounts = new short[8];
        altCellGrid = new RaceCar[8][10];
        leftBounds = new int[9];
        screenY = new int[9];
        screenWidth = new int[9];
        roadTop = 140;
        break;
      case 3: {
        // Step 3 parses the track resource. The seek offset comes from trackInfo, and trackIdx
        // picks which of the stored tracks supplies the optional fields.
        int offset = trackInfo[cupRaces[raceSetup[1]][raceSetup[2]][1]][0];
        byte trackIdx = cupRaces[raceSetup[1]][raceSetup[2]][0];
        int skipGroups = 0;
        try {
          AudioResources.open("/2");
          AudioResources.seekTo(offset);
          int trackCount = AudioResources.readUnsignedByte();
          // Each track header is 14 bytes. For the chosen track, byte 7 gives how many segment
          // groups to skip further down (7 + 1 + 6 = 14); other tracks are skipped whole.
          for (int track = 0; track < trackCount; track++) {
            if (track == trackIdx) {
              AudioResources.skip(7);
              skipGroups = AudioResources.readUnsignedByte();
              AudioResources.skip(6);
            } else {
              AudioResources.skip(14);
            } 
            // A count of 5-byte records follows each header; they are skipped for every track.
            int recordCount = AudioResources.readUnsignedByte();
            AudioResources.skip(recordCount * 5);
            // Then a count of 4-byte records (byte, byte, short). Only the chosen track keeps them
            // as extra tiles, and only when the count is above zero.
            recordCount = AudioResources.readUnsignedShort();
            if (track == trackIdx && recordCount > 0) {
              extraObjectKinds = new byte[recordCount];
              extraObjectSegments = new short[recordCount];
              extraObjectX = new short[recordCount];
              for (int extraObject = 0; extraObject < recordCount; extraObject++) {
                extraObjectKinds[extraObject] = (byte)AudioResources.readUnsignedByte();
                extraObjectSegments[extraObject] = (short)AudioResources.readUnsignedByte();
                extraObjectX[extraObject] = (short)AudioResources.readUnsignedShort();
              } 
            } else {
              AudioResources.skip(recordCount << 2);
            } 
          } 
          // After the track list come the shared level values, read field by field. Every unnamed
          // read only advances the stream and must stay, or each later field would shift.
          levelParams = new int[7];
          levelParams[0] = AudioResources.readUnsignedByte();
          horizonBase = AudioResources.readUnsignedByte();
          depthScale = AudioResources.readUnsignedByte();
          // colors are stored as three RGB bytes
          colorPrimary = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          groundColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          fogColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          wallColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          altColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          fogStart = AudioResources.readUnsignedShort();
          levelParams[2] = AudioResources.readUnsignedByte();
          levelParams[3] = AudioResources.readUnsignedByte();
          levelParams[4] = AudioResources.readUnsignedShort();
          levelParams[5] = AudioResources.readUnsignedShort();
          levelParams[6] = AudioResources.readUnsignedShort();
          softKeyColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          colorFg = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          halfRoad = AudioResources.readUnsignedShort();
          shoulder = AudioResources.readUnsignedShort();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          // upper bits: frame count, lower bits: frame flags
          byte packed = (byte)AudioResources.readUnsignedByte();
          laneCount = (byte)((packed & 0x70) >> 4);
          laneFlags = packed & 0xF;
          // Worked example: halfRoad 100 and 4 lanes give laneWidth 200 / 4 = 50 and firstLaneX
          // -(50 * 4) / 2 + 25 = -75, so the lanes centre on zero.
          laneWidth = (halfRoad << 1) / laneCount;
          firstLaneX = -(laneWidth * laneCount) / 2 + laneWidth / 2;
          laneFlagCount = 0;
          // Counts the set flag bits among the lowest laneCount bits; flags 0b0101 with 4 lanes
          // give laneFlagCount 2.
          for (int bit = 0; bit < laneCount; bit++) {
            if ((laneFlags >> bit & 0x1) == 1)
              laneFlagCount++; 
          } 
          colorOdd = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedShort();
          AudioResources.readUnsignedShort();
          AudioResources.readUnsignedShort();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          wallBlockOffset = AudioResources.readUnsignedShort();
          shadeNear = AudioResources.readUnsignedByte();
          shadeFar = AudioResources.readUnsignedByte();
          shadeLight = AudioResources.readUnsignedByte();
          wallBlockCount = AudioResources.readUnsignedByte();
          // Each wall block record is 7 bytes: an RGB color and two shorts. A count of zero leaves all
          // three arrays null, so readers must check for null.
          if (wallBlockCount != 0) {
            wallBlockColors = new int[wallBlockCount];
            wallBlockWidths = new short[wallBlockCount];
            wallBlockHeights = new short[wallBlockCount];
            for (int wallBlock = 0; wallBlock < wallBlockCount; wallBlock++) {
              wallBlockColors[wallBlock] = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
              wallBlockWidths[wallBlock] = (short)AudioResources.readUnsignedShort();
              wallBlockHeights[wallBlock] = (short)AudioResources.readUnsignedShort();
            } 
          } else {
            wallBlockColors = null;
            wallBlockWidths = null;
            wallBlockHeights = null;
          } 
          // objectKindCount records of 8 bytes each. objectKindCount also sizes tileImages and anchorOffsets later as objectKindCount + 6.
          int objectKindCount = AudioResources.readUnsignedShort();
          if (objectKindCount > 0) {
            objectKindHeights = new int[objectKindCount];
            objectKindWidths = new int[objectKindCount];
            objectSprites = new short[objectKindCount][];
            objectHitEffects = new short[objectKindCount][];
            for (int objectKind = 0; objectKind < objectKindCount; objectKind++) {
              // 255 marks an absent value
              int rawByte = AudioResources.readUnsignedByte();
              int spriteLayer = (rawByte == 255) ? -1 : rawByte;
              rawByte = AudioResources.readUnsignedByte();
              int spriteFrame = (rawByte == 255) ? -1 : rawByte;
              rawByte = AudioResources.readUnsignedByte();
              int effectLayer = (rawByte == 255) ? -1 : rawByte;
              rawByte = AudioResources.readUnsignedByte();
              int effectAnim = (rawByte == 255) ? -1 : rawByte;
              // A pair is stored only when both halves are present; otherwise that row of objectSprites
              // or objectHitEffects stays null.
              if (spriteLayer >= 0 && spriteFrame >= 0) {
                objectSprites[objectKind] = new short[2];
                objectSprites[objectKind][0] = (short)spriteLayer;
                objectSprites[objectKind][1] = (short)spriteFrame;
              } 
              if (effectLayer >= 0 && effectAnim >= 0) {
                objectHitEffects[objectKind] = new short[3];
                objectHitEffects[objectKind][0] = (short)effectLayer;
                objectHitEffects[objectKind][1] = (short)effectAnim;
                // The third objectHitEffects slot starts at 0 and is not read from the stream.
                objectHitEffects[objectKind][2] = 0;
              } 
              objectKindHeights[objectKind] = AudioResources.readUnsignedShort();
              objectKindWidths[objectKind] = AudioResources.readUnsignedShort();
            } 
          } 
          // Each curve holds an optional list of pointPairCount point pairs (2 * pointPairCount shorts) and then a counted list
          // of segments. The count is stored in shapePartCounts.
          shapeCount = AudioResources.readUnsignedShort();
          if (shapeCount > 0) {
            shapePartCounts = new byte[shapeCount];
            shapeParts = new short[shapeCount][][];
            shapeSpans = new short[shapeCount][];
            for (int curve = 0; curve < shapeCount; curve++) {
              int pointPairCount = AudioResources.readUnsignedByte();
              if (pointPairCount > 0) {
                shapeSpans[curve] = new short[pointPairCount << 1];
                for (int point = 0; point < (shapeSpans[curve]).length; point++)
                  shapeSpans[curve][point] = (short)AudioResources.readUnsignedShort(); 
              } 
              shapePartCounts[curve] = (byte)AudioResources.readUnsignedByte();
              shapeParts[curve] = new short[shapePartCounts[curve]][];
              // The segment's first byte picks its layout: kind 0 has three bytes, kinds 1 and 3
              // have four shorts, kind 2 has six shorts. The kind is kept in slot 0. Any other
              // kind leaves the entry null and reads nothing more.
              for (int part = 0; part < shapePartCounts[curve]; part++) {
                byte kind = (byte)AudioResources.readUnsignedByte();
                if (kind == 0) {
                  shapeParts[curve][part] = new short[4];
                  shapeParts[curve][part][0] = kind;
                  shapeParts[curve][part][1] = (short)AudioResources.readUnsignedByte();
                  shapeParts[curve][part][2] = (short)AudioResources.readUnsignedByte();
                  shapeParts[curve][part][3] = (short)AudioResources.readUnsignedByte();
                  continue;
                } 
                if (kind == 1) {
                  shapeParts[curve][part] = new short[5];
                  shapeParts[curve][part][0] = kind;
                  shapeParts[curve][part][1] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][2] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][3] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][4] = (short)AudioResources.readUnsignedShort();
                  continue;
                } 
                if (kind == 2) {
                  shapeParts[curve][part] = new short[7];
                  shapeParts[curve][part][0] = kind;
                  shapeParts[curve][part][1] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][2] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][3] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][4] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][5] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][6] = (short)AudioResources.readUnsignedShort();
                  continue;
                } 
                if (kind == 3) {
                  shapeParts[curve][part] = new short[5];
                  shapeParts[curve][part][0] = kind;
                  shapeParts[curve][part][1] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][2] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][3] = (short)AudioResources.readUnsignedShort();
                  shapeParts[curve][part][4] = (short)AudioResources.readUnsignedShort();
                } 
              } 
            } 
          } 
          // Each wall style record is 9 bytes: a short, a byte and two RGB colors, stored in
          // wallStyleColors[wallStyle][0] and [1].
          wallStyleCount = AudioResources.readUnsignedShort();
          if (wallStyleCount > 0) {
            wallStyleExtents = new int[wallStyleCount];
            wallStyleSides = new byte[wallStyleCount];
            wallStyleColors = new int[wallStyleCount][2];
            for (int wallStyle = 0; wallStyle < wallStyleCount; wallStyle++) {
              wallStyleExtents[wallStyle] = AudioResources.readUnsignedShort();
              wallStyleSides[wallStyle] = (byte)AudioResources.readUnsignedByte();
              for (int colorSlot = 0; colorSlot < 2; colorSlot++)
                wallStyleColors[wallStyle][colorSlot] = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF; 
            } 
          } 
          // Each record is a byte plus a short, kept in the parallel arrays roadsideObjectKinds and
          // roadsideObjectX; the extra tiles are appended to these below.
          roadsideObjectCount = AudioResources.readUnsignedShort();
          roadsideObjectKinds = new byte[roadsideObjectCount];
          roadsideObjectX = new short[roadsideObjectCount];
          if (roadsideObjectCount > 0) {
            for (int roadsideObject = 0; roadsideObject < roadsideObjectCount; roadsideObject++) {
              roadsideObjectKinds[roadsideObject] = (byte)AudioResources.readUnsignedByte();
              roadsideObjectX[roadsideObject] = (short)AudioResources.readUnsignedShort();
            } 
          } 
          // Modes not listed keep the actorCount from the previous load.
          switch (gameMode) {
            case 0:
              actorCount = 2;
              break;
            case 1:
            case 4:
            case 5:
              actorCount = 1;
              break;
            case 2:
            case 3:
              actorCount = 0;
              break;
            default:
              break;
          } 
          // raceTable has one more row than actorCount. The last row stays all zero because the
          // loop fills only the first actorCount rows.
          RaceCar.raceTable = new int[actorCount + 1][];
          for (int row = 0; row < actorCount + 1; row++)
            (RaceCar.raceTable)[row] = new int[3]; 
          // The first three rows use 30 * rivalPace >> 7 and later rows use 20 * rivalPace
          // >> 7; rivalPace 256 gives 60 or 40. Column 2 holds the row index.
          for (int row = 0; row < actorCount; row++) {
            if (row < 3) {
              (RaceCar.raceTable)[row][1] = 30 * RaceCar.rivalPace >> 7;
            } else {
              (RaceCar.raceTable)[row][1] = 20 * RaceCar.rivalPace >> 7;
            } 
            (RaceCar.raceTable)[row][0] = (RaceCar.raceTable)[row][1];
            (RaceCar.raceTable)[row][2] = row;
          } 
          AudioResources.readUnsignedByte();
          // A segment occupies 11 bytes in total (8 in the main record, 2 in segmentObjects, 1 in
          // segmentSides), so each skipped group is jumped over as count * 11. cellCount is
          // overwritten temporarily here and reset just below.
          for (int group = 0; group < skipGroups; group++)
            AudioResources.skip((cellCount = AudioResources.readUnsignedShort()) * 11); 
          cellCount = AudioResources.readUnsignedShort();
          segCurve = new int[cellCount];
          segmentSlope = new int[cellCount];
          segmentLanes = new byte[cellCount];
          rampSlope = new short[cellCount];
          rampLeft = new short[cellCount];
          rampRight = new short[cellCount];
          for (int segment = 0; segment < cellCount; segment++) {
            // two signed 5-bit angles and a 6-bit kind packed in one short
            int packedAngles = AudioResources.readUnsignedShort();
            // Bits 15..11 and 10..6 are sign-extended from 5 bits, so 17 becomes -15. Bits 5..0
            // give the kind.
            int curveAngle = packedAngles >> 11 & 0x1F;
            if (curveAngle > 15)
              curveAngle -= 32; 
            segCurve[segment] = (curveAngle << 11) / 360;
            int slopeAngle = packedAngles >> 6 & 0x1F;
            if (slopeAngle > 15)
              slopeAngle -= 32; 
            segmentSlope[segment] = (slopeAngle << 11) / 360;
            segmentLanes[segment] = (byte)(packedAngles & 0x3F);
            int signedValue = AudioResources.readUnsignedShort();
            // Converts the unsigned 16-bit read to signed, so 65535 becomes -1; the same is done
            // for the next two fields.
            if (signedValue > 32767)
              signedValue -= 65536; 
            rampSlope[segment] = (short)signedValue;
            signedValue = AudioResources.readUnsignedShort();
            if (signedValue > 32767)
              signedValue -= 65536; 
            rampLeft[segment] = (short)signedValue;
            signedValue = AudioResources.readUnsignedShort();
            if (signedValue > 32767)
              signedValue -= 65536; 
            rampRight[segment] = (short)signedValue;
          } 
          segmentObjects = new short[cellCount];
          for (int segment = 0; segment < cellCount; segment++) {
            short objectWord = (short)AudioResources.readUnsignedShort();
            segmentObjects[segment] = objectWord;
          } 
          // Appends the extra tiles after the existing entries and points their segments at them.
          // Example: with 3 existing entries, extra tile 0 gets segmentObjects 4096 + 3 = 4099, which
          // is merged position 3. roadsideObjectKinds.length must be read before roadsideObjectKinds is replaced, so
          // the loop comes before the reassignment.
          if (extraObjectKinds != null) {
            byte[] mergedObjectKinds = new byte[roadsideObjectKinds.length + extraObjectKinds.length];
            short[] mergedObjectX = new short[roadsideObjectX.length + extraObjectX.length];
            System.arraycopy(roadsideObjectKinds, 0, mergedObjectKinds, 0, roadsideObjectKinds.length);
            System.arraycopy(extraObjectKinds, 0, mergedObjectKinds, roadsideObjectKinds.length, extraObjectKinds.length);
            System.arraycopy(roadsideObjectX, 0, mergedObjectX, 0, roadsideObjectX.length);
            System.arraycopy(extraObjectX, 0, mergedObjectX, roadsideObjectX.length, extraObjectX.length);
            for (int extraObject = 0; extraObject < extraObjectKinds.length; extraObject++) {
              // extraObjectSegments was read as one byte, so only segments 0..255 can receive an extra
              // tile.
              short extraSegment = extraObjectSegments[extraObject];
              segmentObjects[extraSegment] = (short)(4096 + roadsideObjectKinds.length + extraObject);
            } 
            roadsideObjectKinds = mergedObjectKinds;
            roadsideObjectX = mergedObjectX;
            extraObjectKinds = null;
            extraObjectSegments = null;
            extraObjectX = null;
          } 
          segmentSides = new byte[cellCount];
          for (int segment = 0; segment < cellCount; segment++)
            segmentSides[segment] = (byte)AudioResources.readUnsignedByte(); 
          tileImages = new Image[objectKindCount + 6][];
          anchorOffsets = new byte[objectKindCount + 6][];
          // Fixed four-entry tables set the same way for every level.
          cameraDistances = new int[4];
          cameraDistances[0] = 280;
          cameraDistances[1] = 280;
          cameraDistances[2] = 260;
          cameraDistances[3] = 250;
          cameraHeights = new int[4];
          cameraHeights[0] = 128;
          cameraHeights[1] = 128;
          cameraHeights[2] = 120;
          cameraHeights[3] = 115;
          cameraTilts = new int[4];
          cameraTilts[0] = 0;
          cameraTilts[1] = 0;
          cameraTilts[2] = 10;
          cameraTilts[3] = 20;
          AudioResources.close();
        } catch (Exception exception) {}
        break;
      }
      case 5:
        AudioResources.open("/4");
        // Step 5 loads the background image whose index is levelParams[0], so it must run before
        // step 7 sets levelParams to null.
        background = AudioResources.loadImage(levelParams[0]);
        AudioResources.close();
        break;
      case 7: {
        AudioResources.open("/8");
        // Step 7 reads a 64 x 16 texture from frame levelParams[0] >> 1 of sprite slot 10. It then
        // frees the slot and builds 48 road strips, one for each width from 22 to 398 in steps of
        // 8.
        roadStripImages = new Image[1][48];
        int[] texture = new int[1024];
        initSprite(10);
        int frame = levelParams[0] >> 1;
        layers[10].buildPalette(frame, 0, -1, -1);
        Image image = layers[10].frames[frame][0];
        image.getRGB(texture, 0, 64, 0, 0, 64, 16);
        layers[10] = null;
        Image[] images = roadStripImages[0];
        int nearLimit = levelParams[5];
        int farLimit = levelParams[6];
        int period = levelParams[4];
        int index = 0;
        // builds 2-pixel-high strips of widths 22..398, tinted towards fog or wall color
        for (int width = 22; width <= 400; width += 8) {
          int blend = 0;
          int tint = 0;
          // Strips at or above farLimit fade towards fogColor, e.g. far 300 and width 350 give (50
          // << 8) / 100 = 128, half weight. Strips at or below nearLimit fade towards wallColor,
          // and both differences are negative there, so width 61 with near 100 gives 128.
          if (width >= farLimit) {
            blend = (width - farLimit << 8) / (400 - farLimit);
            tint = fogColor;
          } else if (width <= nearLimit) {
            blend = (width - nearLimit << 8) / (22 - nearLimit);
            tint = wallColor;
          } 
          // The starting texture row depends on the width scaled by period, so each strip shows a
          // different slice of the 16 rows.
          int scaled = 256000 / width;
          int firstRow = scaled * 15 / period % 16;
          // step is 8.8 fixed point. Over width / 2 pixels pos advances about 64 texels, e.g.
          // width 22: 11 * 1489 = 16379, texel 63. Each half of the strip therefore spans one
          // texture row, mirrored onto the other half.
          int step = 32768 / width;
          for (int row = 0; row < 2; row++) {
            int texRow = firstRow + row;
            while (texRow >= 16)
              texRow -= 16; 
            int pos = texRow << 6 << 8;
            int base = row * width;
            for (int x = 0; x < width >> 1; x++) {
              int color = texture[pos >> 8];
              // Mixes with the next texel by the fraction pos & 0xFF, except at the last texel of
              // a row, so sampling never reads into the next row.
              if (((pos >> 8) + 1) % 64 != 0)
                color = blendColor(texture[(pos >> 8) + 1], color, pos & 0xFF); 
              int shaded = blendColor(tint, color, blend);
              decodeBuffer[base + x] = shaded;
              decodeBuffer[base + (width - x - 1)] = shaded;
              pos += step;
            } 
          } 
          // index reaches 48 exactly because width stops at 398, matching the 48 slots in
          // roadStripImages[0].
          images[index++] = Image.createRGBImage(decodeBuffer, width, 2, false);
        } 
        stripLaneWidths = new short[48];
        for (int strip = 0; strip < 48; strip++) {
          if (roadStripImages[0][strip] != null)
            stripLaneWidths[strip] = (short)(roadStripImages[0][strip].getWidth() / laneCount); 
        } 
        levelParams = null;
        AudioResources.close();
        break;
      }
      case 8:
        // Steps 8 and 19 call refreshTiles with false and then true, in that order.
        refreshTiles(false);
        break;
      case 9:
        // Steps 9 and 10 mark slots 0 and 8 for loading in step 12; outside mode 7, slot 0 later
        // supplies the player's effect sprite.
        if (gameMode != 7)
          layersToLoad[0] = true; 
        break;
      case 10:
        layersToLoad[8] = true;
        break;
      case 11:
        player = new RaceCar(RaceCar.TYPE_PLAYER);
        // loadCar returns the sprite slot used for this car, and that slot is marked for step
        // 12.
        playerSlot = loadCar(carInfo[selectedCar][0], player);
        // The car starts on the last segment at progress 1023. The previous-state fields are
        // copied from the current ones so both start equal.
        player.segmentIndex = cellCount - 1;
        player.segmentProgress = 1023;
        player.lap = 0;
        player.prevSegmentIndex = player.segmentIndex;
        player.prevSegmentProgress = player.segmentProgress;
        player.prevLap = player.lap;
        player.gear = 0;
        RaceCar.speedBand = 1;
        player.positioned = true;
        RaceCar.playerCondition = 100;
        RaceCar.skidFrame = -1;
        if (gameMode != 7)
          layersToLoad[playerSlot] = true; 
        if (gameMode != 7) {
          byte rivalLevel = cupRaces[raceSetup[1]][raceSetup[2]][4];
          opponent = new RaceCar(RaceCar.TYPE_RIVAL);
          // The rival uses the level from cupRaces[..][4] and copies the player's state, then
          // halves its spec entry 5. In mode 7 there is no rival and slot 9 is loaded instead.
          enemySlot = loadCar(carInfo[rivalLevel][0], opponent);
          layersToLoad[enemySlot] = true;
          opponent.copyFrom(player);
          opponent.specs[5] >>= 1;
        } else {
          layersToLoad[9] = true;
        } 
        layerLoadIndex = 0;
        // The resource stays open across all the repeated step 12 calls and is closed only after
        // slot 10 is handled.
        AudioResources.open("/8");
        break;
      case 12:
        // Each call handles one slot, loading it only if its flag is set, so the eleven slots are
        // spread over eleven calls.
        if (layersToLoad[layerLoadIndex])
          initSprite(layerLoadIndex); 
        if (++layerLoadIndex >= 11) {
          layerLoadIndex = 0;
          AudioResources.close();
          break;
        } 
        // repeat this step until every sprite slot is handled
        step--;
        break;
      case 14:
        if (gameMode != 7) {
          // The layer whose clip and palette are set here matches the slot marked in step 9 or 11
          // for the current mode.
          layers[0].buildPalette(0, 0, -1, -1);
          layers[0].releaseData();
        } else {
          layers[9].buildPalette(0, 0, -1, -1);
          layers[9].releaseData();
        } 
        if (gameMode != 7) {
          RaceCar.carSprite = layers[playerSlot];
          RaceCar.effectSprite = layers[0];
        } 
        break;
      case 15:
        if (gameMode != 7) {
          // Builds two frame sets from the rival's slot; skipped in mode 7, where no rival exists.
          buildSpriteFrames(0, enemySlot, 2, 3, false);
          buildSpriteFrames(1, enemySlot, 3, 3, false);
        } 
        break;
      case 16:
        if (gameMode != 7) {
          Sprite sprite = layers[playerSlot];
          // The player sprite's starting frame comes from the codes row picked by raceSetup[0].
          byte startFrame = codes[raceSetup[0]][0];
          sprite.palette = startFrame;
          sprite.buildPalette(startFrame, 0, -1, -1);
          sprite.releaseData();
        } 
        break;
      case 17:
        layers[8].buildPalette(0, 0, -1, -1);
        layers[8].releaseData();
        break;
      case 18:
        // Slot 8 was marked in step 10 and is shared as the shadow sprite and the current layer.
        RaceCar.hudSprite = layers[8];
        hudSprite = layers[8];
        break;
      case 19:
        refreshTiles(true);
        break;
      case 20:
        // Eight entries of up to four codes each; unused entries stay 0.
        tutorialTexts = new int[8][4];
        tutorialTexts[0][0] = 54;
        tutorialTexts[1][0] = 60;
        tutorialTexts[1][1] = 61;
        tutorialTexts[2][0] = 56;
        tutorialTexts[2][1] = 57;
        tutorialTexts[3][0] = 55;
        tutorialTexts[4][0] = 63;
        tutorialTexts[4][1] = 64;
        tutorialTexts[5][0] = 62;
        tutorialTexts[6][0] = 58;
        tutorialTexts[6][1] = 59;
        tutorialTexts[7][0] = 65;
        tutorialTexts[7][1] = 66;
        tutorialTexts[7][2] = 67;
        break;
      case 21:
        nitroMax = 4096;
        break;
      case 24:
        // restartRace runs with the slot flags still present; they are discarded only afterwards.
        restartRace();
        layersToLoad = null;
        break;
      case 26:
        // Only step 26 returns false. Step numbers without a case, such as 4, 6 and 13, do nothing
        // and return true.
        return false;
      default:
        break;
    } 
    return true;
  }

    /*
     * Draws one frame of a pseudo-3D road onto the shared static Graphics. updateView first walks
     * eight road rows ahead of the camera segment. It adds up heading and slope from the per-segment
     * tables into world positions, clips each row against a near plane at depth 500, and projects it
     * to a screen x, an even y, a width and a scale, stored in the row arrays; slot 8 holds the far
     * end. It then repaints the scrolling background and sky when needed. Next it fills ground, walls
     * and 2-pixel road strips from near to far while tracking roadTop. Last it draws cars, part
     * shapes, wall blocks and sprites from far to near, so nearer items cover farther ones. All state
     * lives in static fields that the projection pass fills and the drawing passes read in the same
     * call.
     */

    /**
     * Projects the rows and then draws road, sky and objects in one call; the drawing passes
     * depend on the row arrays filled by the first loop, so that loop must run first.
     */
    private static void updateView() {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segment = cameraSegment;
        int heading = cameraSlope;
        int slope = segmentSlope[segment] - baseSlope;
        // Camera position is negated so that every row coordinate below is relative to the eye.
        int worldX = -cameraX;
        int worldZ = -cameraY;
        int baseY = -cameraDistance;
        // Height gained along the player's segment: segmentProgress times the factor from the slope,
        // e.g. segmentProgress 512 with a factor of 4096 gives 512.
        int lift = player.segmentProgress * AudioResources.cosine(512 - (segmentSlope[player.segmentIndex] - baseSlope)) >> 12;
        if (player.segmentIndex != cameraSegment) {
            // When the player is in another segment, one full row length of 1024 units, scaled by
            // the camera segment's factor, is added as well.
            lift += AudioResources.cosine(512 - (segmentSlope[cameraSegment] - baseSlope)) << 10 >> 12;
        }
        int worldY = baseY - (lift + cameraOffset);
        int roadWidth = halfRoad << 1;
        int row;
        // project the eight road rows ahead of the camera
        for (row = 0; row < 8; row++) {
            rowCarCounts[row] = 0;
            cellCounts[row] = 0;
            // Direction of this row scaled by 4096: x comes from the heading alone, depth from the
            // heading times the slope, and height from the slope alone.
            int stepX = -AudioResources.cosine(512 - heading);
            rowHeading[row] = heading;
            int stepZ = AudioResources.cosine(heading) * AudioResources.cosine(slope) >> 12;
            int stepY = AudioResources.cosine(512 - slope);
            rowSegment[row] = segment;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            rowStepX[row] = stepX;
            rowStepZ[row] = stepZ;
            rowStepY[row] = stepY;
            // The near point is the road's left edge, half a road width left of the centre line.
            int nearX = worldX - halfRoad;
            int nearZ = worldZ;
            int nearY = worldY;
            // Each row advances by step * 1024 / 4096, so a full step of 4096 moves 1024 units and
            // a step of 2048 moves 512.
            worldX += stepX << 10 >> 12;
            worldZ += stepZ << 10 >> 12;
            worldY += stepY << 10 >> 12;
            endX = worldX - halfRoad;
            endZ = worldZ;
            endY = worldY;
            // Cleared first, so a row whose far end stays behind the near plane keeps width and
            // scale 0, which every later pass tests to skip it.
            screenWidth[row] = 0;
            rowScale[row] = 0;
            if (endZ >= 500) {
                // clip the near end of the row against the near plane
                if (nearZ < 500) {
                    nearX = (endX - nearX) * (500 - nearZ) / (endZ - nearZ) + nearX;
                    nearY = (endY - nearY) * (500 - nearZ) / (endZ - nearZ) + nearY;
                    nearZ = 500;
                }
                // Example: focalLength 100 at depth 1000 gives scale 409, and x = -512 then lands
                // at 64 + (-209408 >> 12) = 64 - 52 = 12.
                int scale = (focalLength << 12) / nearZ;
                int projY = horizonY - (nearY * scale >> 12);
                int projX = 64 + (nearX * scale >> 12);
                int projWidth = roadWidth * scale >> 12;
                // Rounds y up to an even line (37 becomes 38, 38 stays 38) because strips are
                // drawn two lines at a time from even rows.
                int evenY = projY + 1 & ~1;
                // Narrow rows are widened to 22 pixels around the same centre, e.g. width 10 moves
                // x left by (10 - 22) >> 1 = 6.
                if (projWidth < 22) {
                    projX += projWidth - 22 >> 1;
                    projWidth = 22;
                } else if (projWidth > 400) {
                    int excess = projWidth - 400;
                    projX += (excess >> 1) + excess * cameraX / (halfRoad << 1);
                    projWidth = 400;
                }
                leftBounds[row] = projX;
                screenY[row] = evenY;
                screenWidth[row] = projWidth;
                rowScale[row] = scale;
            }
            // Heading and slope for the next row come from the next segment, with the index
            // wrapping to 0, so curves accumulate row after row.
            segment++;
            if (segment >= cellCount) {
                segment = 0;
            }
            heading += segCurve[segment];
            slope = segmentSlope[segment] - baseSlope;
        }
        // The far end of row 7 goes into slot 8 with no near-plane clip and no 400-pixel cap; it
        // is skipped only at depth 0 to avoid dividing by zero.
        if (endZ != 0) {
            int scale = (focalLength << 12) / endZ;
            int projY = horizonY - (endY * scale >> 12);
            int projX = 64 + (endX * scale >> 12);
            int projWidth = roadWidth * scale >> 12;
            int evenY = projY + 1 & ~1;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            if (projWidth < 22) {
                projX += projWidth - 22 >> 1;
                projWidth = 22;
            }
            leftBounds[row] = projX;
            screenY[row] = evenY;
            screenWidth[row] = projWidth;
            rowScale[row] = scale;
        } else {
            screenWidth[row] = 0;
        }
        if (clipWidths[8] > 0 || redraw) {
            int height = background.getHeight();
            int bottom;
            // The background image is cut off so that it never reaches below roadTop.
            if ((bottom = backgroundY + height) > roadTop) {
                height = roadTop - backgroundY;
                bottom = roadTop;
            }
            if (backgroundY > 20) {
                graphics.setColor(colorPrimary);
                graphics.fillRect(0, 20, 128, Math.min(backgroundY, roadTop) - 20);
            }
            graphics.setColor(groundColor);
            if (height > 0) {
                // the background scrolls horizontally and wraps around
                graphics.drawRegion(background, 0, 0, 128 - backgroundScroll, height, 0, backgroundScroll, backgroundY, 0);
                graphics.drawRegion(background, 128 - backgroundScroll, 0, backgroundScroll, height, 0, 0, backgroundY, 0);
            }
            // Ground colour fills any gap between the background's bottom and roadTop.
            if (bottom < roadTop) {
                graphics.setColor(wallColor);
                graphics.fillRect(0, bottom, 128, roadTop - bottom);
            }
        }
        // Mode 7 skips all road and object drawing and falls through to the flat fill at the end.
        if (gameMode != 7) {
            // The lane closure of the previous row detects changes; leftEdge and rightEdge carry
            // each row's far wall edge into the next row as its near edge, so walls stay
            // continuous while edgesValid is 1.
            int prevClosedLeft = 0;
            int prevClosedRight = 0;
            int leftEdge = 0;
            int rightEdge = 0;
            int edgesValid = 0;
            int hasLeftWall = 0;
            int hasRightWall = 0;
            int seg = cameraSegment;
            // Reset every frame; rows drawn from near to far only paint above the line that nearer
            // rows reached.
            roadTop = 140;
            int clipBottom = 140;
            graphics.setColor(16711680);
            // draw the road rows from near to far
            for (int r = 0; r < 8; r++) {
                int leftDrawn = 0;
                int rightDrawn = 0;
                // Unprojected rows still advance seg, so seg stays matched to the row index.
                if (screenWidth[r] == 0) {
                    seg++;
                    if (seg >= cellCount) {
                        seg = 0;
                    }
                } else {
                    clipTops[r] = clipBottom;
                    clipLeft[r] = 0;
                    clipWidths[r] = 128;
                    int nearX = leftBounds[r];
                    int nearY = screenY[r];
                    int nearW = screenWidth[r];
                    // Reads row r + 1, which is slot 8 for the last row.
                    int farX = leftBounds[r + 1];
                    int farY = screenY[r + 1];
                    int farW = screenWidth[r + 1];
                    int closedLeft = segmentLanes[seg] >> 2 & 3;
                    int closedRight = segmentLanes[seg] >> 4 & 3;
                    int roadNearX;
                    int roadFarX;
                    int roadNearW;
                    int roadFarW;
                    // All lanes open uses the full span; all closed collapses it to zero width at
                    // the centre; otherwise lanes are cut per side, e.g. nearW 90, three lanes,
                    // one closed on the left gives x = nearX + 30 and width 60.
                    if (closedLeft <= 0 && closedRight <= 0) {
                        roadNearX = nearX;
                        roadFarX = farX;
                        roadNearW = nearW;
                        roadFarW = farW;
                    } else if (closedLeft + closedRight >= laneCount) {
                        roadNearX = nearX + (nearW >> 1);
                        roadFarX = farX + (farW >> 1);
                        roadNearW = 0;
                        roadFarW = 0;
                    } else {
                        int laneNearW = nearW / laneCount;
                        int laneFarW = farW / laneCount;
                        int cutNear = laneNearW * closedLeft;
                        int cutFar = laneFarW * closedLeft;
                        roadNearX = nearX + cutNear;
                        roadNearW = nearW - (cutNear + laneNearW * closedRight);
                        roadFarX = farX + cutFar;
                        roadFarW = farW - (cutFar + laneFarW * closedRight);
                    }
                    // A change in closure makes the road edges jump, so the carried wall edges are
                    // rebuilt from this row's near projection.
                    if (closedLeft != prevClosedLeft || closedRight != prevClosedRight) {
                        edgesValid = 0;
                    }
                    prevClosedLeft = closedLeft;
                    prevClosedRight = closedRight;
                    byte side = segmentSides[seg];
                    if (nearY >= 20 && farY <= 140) {
                        int depth;
                        int fog;
                        // Fog grows linearly past fogStart and reaches 256 at depth 8192, e.g.
                        // fogStart 4096 and depth 6144 give (2048 << 8) / 4096 = 128.
                        if ((depth = rowZ[r]) > fogStart) {
                            fog = (depth - fogStart << 8) / (8192 - fogStart);
                        } else {
                            fog = 0;
                        }
                        // When the far edge projects below the near edge the row is not drawn;
                        // only the bottom clip is lowered to one past its near edge.
                        if (nearY < farY) {
                            if (nearY < clipBottom) {
                                clipBottom = nearY + 1;
                            }
                            clipTops[r] = clipBottom;
                        } else if (nearY >= farY) {
                            // Drawing starts at the near edge but never at or below the strip
                            // nearer rows already drew (roadTop - 2), nor below 138, the last
                            // 2-line strip in the 140-line band.
                            int line = nearY;
                            if (nearY >= roadTop) {
                                line = roadTop - 2;
                            } else if (line >= 140) {
                                line = 138;
                            }
                            if (farY < 20) {
                                farY = 20;
                            }
                            if (line >= farY && clipWidths[r] > 0) {
                                // Ground stripes alternate by segment parity and are mixed with
                                // fog through blendColor.
                                int stripeColor = (seg & 1) == 0 ? softKeyColor : colorFg;
                                int groundShade = blendColor(wallColor, stripeColor, fog);
                                if ((side & 0xc0) == 64) {
                                    // roadside walls
                                    int sideType = side & 0xf;
                                    int rawWallColor = wallStyleColors[sideType][seg & 1];
                                    int wallShade = blendColor(altColor, rawWallColor, fog);
                                    int extent = wallStyleExtents[sideType];
                                    int farScale = rowScale[r + 1];
                                    // When edges aren't carried, they start at this row's near
                                    // road edge pushed outward by the wall extent at this row's
                                    // scale.
                                    if (edgesValid == 0) {
                                        hasLeftWall = 0;
                                        hasRightWall = 0;
                                        byte wallSides = wallStyleSides[sideType];
                                        int nearExtent = extent * rowScale[r] >> 12;
                                        if ((wallSides & 1) != 0) {
                                            leftEdge = roadNearX - nearExtent;
                                            hasLeftWall = 1;
                                        }
                                        if ((wallSides & 2) != 0) {
                                            rightEdge = roadNearX + roadNearW + nearExtent;
                                            hasRightWall = 1;
                                        }
                                        edgesValid = 1;
                                    }
                                    int farExtent = extent * farScale >> 12;
                                    int leftLimit = 0;
                                    if (hasLeftWall != 0) {
                                        int prevEdge = leftEdge;
                                        int newEdge;
                                        // The far edge becomes the near edge for the next row.
                                        leftEdge = newEdge = roadFarX - farExtent;
                                        int wallFill = wallShade;
                                        int groundFill = groundShade;
                                        int minX = 0;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farInner = roadFarX + 4;
                                        int nearInner = roadNearX + 4;
                                        int edgeA = newEdge;
                                        int edgeB = prevEdge;
                                        int low;
                                        int high;
                                        // low is the smaller of the two edges, clamped to 0, and
                                        // high is the larger.
                                        if (edgeA > edgeB) {
                                            if (edgeB < 0) {
                                                edgeB = 0;
                                            }
                                            low = edgeB;
                                            high = edgeA;
                                        } else {
                                            if (edgeA < 0) {
                                                edgeA = 0;
                                            }
                                            low = edgeA;
                                            high = edgeB;
                                        }
                                        int inner;
                                        // inner lies 4 pixels inside the road's left edge at
                                        // whichever end is further right; ground fills from low to
                                        // inner only when inner passes the wall band, and the wall
                                        // fills from 0 to low.
                                        if ((inner = Math.max(nearInner, farInner)) > 0) {
                                            if (inner > high) {
                                                graphics.setColor(groundFill);
                                                graphics.fillRect(low, top, inner - low, bottom - top);
                                            }
                                            graphics.setColor(wallFill);
                                            if (low > 0) {
                                                graphics.fillRect(0, top, low, bottom - top);
                                            }
                                        }
                                        leftDrawn = 1;
                                        // leftLimit keeps the right-side ground fill from starting
                                        // left of the road's left edge.
                                        leftLimit = Math.max(roadNearX, roadFarX);
                                    }
                                    if (hasRightWall != 0) {
                                        int prevEdge = rightEdge;
                                        int newEdge;
                                        rightEdge = newEdge = roadFarX + roadFarW + farExtent;
                                        int wallFill = wallShade;
                                        int groundFill = groundShade;
                                        int minX = leftLimit;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farInner = roadFarX + roadFarW - 4;
                                        int nearInner = roadNearX + roadNearW - 4;
                                        int edgeA = newEdge;
                                        int edgeB = prevEdge;
                                        int high;
                                        // edgeB ends as the smaller edge, while high is the larger
                                        // one capped at 128.
                                        if (edgeA < edgeB) {
                                            if (edgeB > 128) {
                                                edgeB = 128;
                                            }
                                            high = edgeB;
                                            edgeB = edgeA;
                                        } else {
                                            if (edgeA > 128) {
                                                edgeA = 128;
                                            }
                                            high = edgeA;
                                        }
                                        int inner;
                                        // Ground fills from inner, never left of leftLimit, up to
                                        // high when inner lies left of the wall band; the wall
                                        // fills from high to the right border.
                                        if ((inner = Math.min(nearInner, farInner)) < 128) {
                                            if (inner < edgeB) {
                                                graphics.setColor(groundFill);
                                                if (inner < minX) {
                                                    inner = minX;
                                                }
                                                graphics.fillRect(inner, top, high - inner, bottom - top);
                                            }
                                            graphics.setColor(wallFill);
                                            if (high < 128) {
                                                graphics.fillRect(high, top, 128 - high, bottom - top);
                                            }
                                        }
                                        rightDrawn = 1;
                                    }
                                }
                                // Without a left wall, plain ground fills from 0 to 4 pixels past
                                // the road's left edge; road strips drawn later paint over the
                                // overlap.
                                if (leftDrawn == 0) {
                                    int edge = Math.max(roadNearX, roadFarX) + 4;
                                    int fromX = 0;
                                    int width = Math.min(edge, 128);
                                    if (0 < width) {
                                        graphics.setColor(groundShade);
                                        graphics.fillRect(0, farY, width, nearY - farY);
                                    }
                                }
                                if (rightDrawn == 0) {
                                    int edge = Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4;
                                    int fromX = 0;
                                    int startX = Math.max(edge, 0);
                                    if (128 > startX) {
                                        graphics.setColor(groundShade);
                                        graphics.fillRect(startX, farY, 128 - startX, nearY - farY);
                                    }
                                }
                                // 16.16 fixed-point steps per scanline
                                int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                                int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                                int lineX = (nearX << 16) + (line - nearY) * stepX;
                                int lineW = (nearW << 16) + (line - nearY) * stepW;
                                // Doubled because each strip is two lines tall and the loop moves
                                // up two lines at a time.
                                int stepX2 = stepX << 1;
                                int stepW2 = stepW << 1;
                                // When every lane is closed no strips are drawn and the road top
                                // jumps to the far edge.
                                if (closedLeft + closedRight < laneCount) {
                                    Image[] images = roadStripImages[0];
                                    int trailWidth;
                                    // The trail starts at half of parameter 1 and shrinks by a
                                    // fifth of that on each strip.
                                    int trailStep = (trailWidth = AudioResources.toFixed(1) >> 1) / 5;
                                    while (line >= farY) {
                                        int lineWidth;
                                        int fullWidth = lineWidth = lineW >> 16;
                                        lineWidth -= 22;
                                        // One strip image per 8 pixels of width above 22: widths
                                        // 22-29 use image 0 and width 38 uses image 2.
                                        int imageIndex = lineWidth >> 3;
                                        // Centres the image on the span, e.g. a 40-pixel image
                                        // over a 30-pixel span starts 5 pixels left of it.
                                        int imageX = (lineX >> 16) - (images[imageIndex].getWidth() - fullWidth >> 1);
                                        int srcX = stripLaneWidths[imageIndex] * closedLeft;
                                        int dstX;
                                        int overflow;
                                        // When the strip would start left of clipLeft, the
                                        // source start moves right by the same amount, so the
                                        // image stays aligned.
                                        if ((overflow = (dstX = imageX + srcX) - clipLeft[r]) < 0) {
                                            srcX -= overflow;
                                            dstX = clipLeft[r];
                                        }
                                        if (images[imageIndex].getWidth() > srcX) {
                                            graphics.drawRegion(images[imageIndex], srcX, 0, images[imageIndex].getWidth() - srcX, 2, 0, dstX,
                                                    line, 20);
                                        }
                                        if (gameMode == 1) {
                                            int absSegment;
                                            // Absolute segment of the drawn row: with 100 segments
                                            // and the player on lap 2 at segment 95, seg 3 gives
                                            // 203 and seg 97 gives 197.
                                            if (seg < player.segmentIndex) {
                                                absSegment = player.lap * cellCount + seg;
                                            } else {
                                                absSegment = (player.lap - 1) * cellCount + seg;
                                            }
                                            // Only segments from 0 up to the opponent's own
                                            // absolute position get a trail.
                                            if (absSegment >= 0 && absSegment < (opponent.lap - 1) * cellCount + opponent.segmentIndex) {
                                                int width;
                                                int trailPixels = AudioResources.fixedToInt(((width = images[imageIndex].getWidth()) >> 3) * trailWidth);
                                                trailWidth -= trailStep;
                                                if (trailPixels > 0) {
                                                    // dstX - srcX always equals imageX, clipped or not,
                                                    // so the trail is centred on the image.
                                                    int trailX = dstX - srcX + (width >> 1) - (trailPixels >> 1);
                                                    int fastColor = 10164740;
                                                    int slowColor = 7667523;
                                                    int midColor = 16249105;
                                                    int absSpeed;
                                                    // The colour is chosen by the player's absolute
                                                    // speed: above 500, above 200, or otherwise.
                                                    if ((absSpeed = player.meterVel > 0 ? player.meterVel : -player.meterVel) > 500) {
                                                        graphics.setColor(fastColor);
                                                    } else if (absSpeed > 200) {
                                                        graphics.setColor(midColor);
                                                    } else {
                                                        graphics.setColor(slowColor);
                                                    }
                                                    graphics.fillRect(trailX, line, trailPixels, 2);
                                                }
                                            }
                                        }
                                        line -= 2;
                                        lineX -= stepX2;
                                        lineW -= stepW2;
                                    }
                                    // Records the top of the last strip drawn.
                                    roadTop = line + 2;
                                } else {
                                    roadTop = farY;
                                }
                            }
                        }
                    }
                    seg++;
                    if (seg >= cellCount) {
                        seg = 0;
                    }
                    // Bit 0x20 drops the carried wall edges, so the next wall row starts fresh.
                    if ((side & 0x20) != 0) {
                        edgesValid = 0;
                    }
                }
            }
            // Slot 8 gets full-width clip values, which the next frame's sky test reads.
            clipLeft[8] = 0;
            clipWidths[8] = 128;
            // The opponent is drawn only when its raceRow is non-negative; the player is always
            // drawn.
            if (opponent.raceRow >= 0) {
                drawCar(opponent);
            }
            drawCar(player);
            // draw roadside objects and cars from far to near
            for (int r = 7; r >= 0; r--) {
                int objSegment = rowSegment[r];
                int objX = rowX[r];
                int objZ = rowZ[r];
                int objY = rowY[r];
                int scale = rowScale[r];
                int fog;
                if (objZ > fogStart) {
                    fog = (objZ - fogStart << 8) / (8192 - fogStart);
                } else {
                    fog = 0;
                }
                short object;
                // Segments with no object, or depth at or below -500, draw nothing here.
                if ((object = segmentObjects[objSegment]) != 0 && objZ > -500) {
                    if ((object & 0xf000) == 12288 && r < 15) {
                        // shape built from colour, rectangle, triangle and line parts
                        int mirrored = (object & 0x800) != 0 ? 1 : 0;
                        int shape = object & 0x7ff;
                        int color = 0;
                        for (int p = 0; p < shapePartCounts[shape]; p++) {
                            short[] part;
                            if ((part = shapeParts[shape][p])[0] == 0) {
                                // A colour part packs bytes 1-3 as red, green and blue, e.g. 255,
                                // 128, 0 give 0xFF8000; fog mixes it through blendColor.
                                color = part[3] + (part[2] << 8) + (part[1] << 16);
                                if (fog != 0) {
                                    color = blendColor(altColor, color, fog);
                                }
                            } else if (part[0] == 1) {
                                int right;
                                int left;
                                if (mirrored != 0) {
                                    // A box part gives an x offset, y offset, width and height
                                    // from the row origin; mirroring negates the x offset and
                                    // grows the box leftward.
                                    left = (right = -part[1] + objX) - part[3];
                                } else {
                                    right = (left = part[1] + objX) + part[3];
                                }
                                int bottomY;
                                int topY = (bottomY = part[2] + objY) + part[4];
                                int sx0 = 64 + (left * scale >> 12);
                                int sx1 = 64 + (right * scale >> 12);
                                int sy0 = horizonY - (topY * scale >> 12);
                                int sy1 = horizonY - (bottomY * scale >> 12);
                                graphics.setColor(color);
                                fillRect(sx0, sy0, sx1 - sx0, sy1 - sy0);
                            } else if (part[0] == 2) {
                                // Each vertex's packed y gives a row offset, taken as the value
                                // shifted right by 14 and added to r, and a height in its low 13
                                // bits, so one shape can span several rows.
                                int rowA = r + (part[2] >> 14);
                                int rowB = r + (part[4] >> 14);
                                int rowC = r + (part[6] >> 14);
                                // A triangle needs all three rows below 8 and projected.
                                if (rowA < 8 && rowB < 8 && rowC < 8) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int scaleC = rowScale[rowC];
                                    if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                        int yA = (part[2] & 0x1fff) + rowY[rowA];
                                        int yB = (part[4] & 0x1fff) + rowY[rowB];
                                        int yC = (part[6] & 0x1fff) + rowY[rowC];
                                        int xA;
                                        int xB;
                                        int xC;
                                        if (mirrored != 0) {
                                            xA = -part[1] + rowX[rowA];
                                            xB = -part[3] + rowX[rowB];
                                            xC = -part[5] + rowX[rowC];
                                        } else {
                                            xA = part[1] + rowX[rowA];
                                            xB = part[3] + rowX[rowB];
                                            xC = part[5] + rowX[rowC];
                                        }
                                        int sxA = 64 + (xA * scaleA >> 12);
                                        int sxB = 64 + (xB * scaleB >> 12);
                                        int sxC = 64 + (xC * scaleC >> 12);
                                        int syA = horizonY - (yA * scaleA >> 12);
                                        int syB = horizonY - (yB * scaleB >> 12);
                                        int syC = horizonY - (yC * scaleC >> 12);
                                        graphics.setColor(color);
                                        fillTriangle(sxA, syA, sxB, syB, sxC, syC);
                                    }
                                }
                            } else if (part[0] == 3) {
                                int rowA = r + (part[2] >> 14);
                                int rowB = r + (part[4] >> 14);
                                // A line may also use slot 8, the far end of the last row.
                                if (rowA <= 8 && rowB <= 8) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    if (scaleA != 0 && scaleB != 0) {
                                        int yA = (part[2] & 0x1fff) + rowY[rowA];
                                        int yB = (part[4] & 0x1fff) + rowY[rowB];
                                        int xA;
                                        int xB;
                                        if (mirrored != 0) {
                                            xA = -part[1] + rowX[rowA];
                                            xB = -part[3] + rowX[rowB];
                                        } else {
                                            xA = part[1] + rowX[rowA];
                                            xB = part[3] + rowX[rowB];
                                        }
                                        int sxA = 64 + (xA * scaleA >> 12);
                                        int sxB = 64 + (xB * scaleB >> 12);
                                        int syA = horizonY - (yA * scaleA >> 12);
                                        int syB = horizonY - (yB * scaleB >> 12);
                                        graphics.setColor(color);
                                        graphics.drawLine(sxA, syA, sxB, syB);
                                    }
                                }
                            }
                        }
                    }
                    if ((object & 0xf000) == 8192 && r < 7) {
                        // wall block: front face plus one shaded side toward the road
                        int mirrored = (object & 0x800) != 0 ? 1 : 0;
                        int wall = object & 0x7ff;
                        // Example: half width 1000, offset 200 and width 300 give x 1200 to 1500,
                        // and mirrored -1500 to -1200.
                        int innerX = halfRoad + wallBlockOffset;
                        short wallWidth = wallBlockWidths[wall];
                        if (mirrored != 0) {
                            innerX = -innerX - wallWidth;
                        }
                        int outerX = innerX + wallWidth;
                        int sx0 = 64 + ((objX + innerX) * scale >> 12);
                        int sx1 = 64 + ((objX + outerX) * scale >> 12);
                        int syTop = horizonY - ((objY + wallBlockHeights[wall]) * scale >> 12);
                        int syBottom = horizonY - (objY * scale >> 12);
                        int nextScale = rowScale[r + 1];
                        int nextY = rowY[r + 1];
                        int nextTop = horizonY - ((nextY + wallBlockHeights[wall]) * nextScale >> 12);
                        int nextBottom = horizonY - (nextY * nextScale >> 12);
                        int frontColor = blendColor(wallBlockColors[wall], 0, shadeNear);
                        if (fog != 0) {
                            frontColor = blendColor(altColor, frontColor, fog);
                        }
                        graphics.setColor(frontColor);
                        fillRect(sx0, syTop, sx1 - sx0, syBottom - syTop);
                        int nextOuter = 64 + ((rowX[r + 1] + outerX) * nextScale >> 12);
                        int nextInner = 64 + ((rowX[r + 1] + innerX) * nextScale >> 12);
                        // When the next row's outer edge projects right of this front face, the
                        // outer side is filled with the light shade; otherwise the inner side
                        // toward the road gets the dark shade.
                        if (nextOuter > sx1) {
                            int sideColor = blendColor(wallBlockColors[wall], 16777215, shadeLight);
                            if (fog != 0) {
                                sideColor = blendColor(altColor, sideColor, fog);
                            }
                            graphics.setColor(sideColor);
                            fillTriangle(sx1, syTop, nextOuter, nextTop, sx1, syBottom);
                            fillTriangle(nextOuter, nextTop, sx1, syBottom, nextOuter, nextBottom);
                        } else {
                            int sideColor = blendColor(wallBlockColors[wall], 0, shadeFar);
                            if (fog != 0) {
                                sideColor = blendColor(altColor, sideColor, fog);
                            }
                            graphics.setColor(sideColor);
                            fillTriangle(nextInner, nextTop, sx0, syTop, nextInner, nextBottom);
                            fillTriangle(sx0, syTop, nextInner, nextBottom, sx0, syBottom);
                        }
                    }
                    if ((object & 0xf000) == 4096 && objZ > 500) {
                        // scaled roadside sprite
                        int facingRight = (object & 0x800) == 0 ? 1 : 0;
                        int sprite = object & 0x7ff;
                        short offset = roadsideObjectX[sprite];
                        int type = roadsideObjectKinds[sprite] & 0xff;
                        int sx = offset + objX;
                        int sy = objectKindHeights[type] + objY;
                        // Scale is (640 + cameraLead) * 4096 / depth capped at 4096, e.g. cameraLead 0 at
                        // depth 1280 gives 2048; x is pushed 10 pixels away from the centre line.
                        drawCarSprite(type + 6, Math.min(4096, (640 + cameraLead << 12) / objZ),
                                64 + (sx * scale >> 12) + (sx < 0 ? -10 : 10), horizonY - (sy * scale >> 12),
                                facingRight != 0 ? 1 : 0);
                    }
                }
                if (r <= 12) {
                    RaceCar[] cars = rowCars[r];
                    short count = rowCarCounts[r];
                    // Counts were zeroed in the projection loop, so only cars added after that
                    // reset are drawn.
                    for (int k = 0; k < count; k++) {
                        cars[k].draw();
                    }
                }
            }
            // The return keeps the mode-7 fill below from running after a normal frame.
            return;
        }
        graphics.setColor(4809335);
        graphics.fillRect(0, roadTop, 128, 140 - roadTop);
    }

    /*
     * Static state and routines for a racing game screen drawn on a Canvas. restartRace resets the
     * camera, scores, timers and car table for the current gameMode, and drawCar files each
     * visible car into per-cell draw lists ahead of the camera. Menus move through menuDefs rows,
     * with a stack of visited nodes and per-slot cursors driven by negative keys entries.
     * Drawing always goes through the shared graphics field, which beginOffscreen and endOffscreen
     * swap for a back buffer in strict pairs. Separate routines handle an elapsed-time clock, a
     * loading bar and a score bonus.
     */

   // Adds a visible car to its cell's draw list, kept ordered by progress within the segment.
   private static void drawCar(RaceCar car) {
      if (!car.positioned) {
         return;
      }

      int cell;
      // Cell is the car's segment distance ahead of rowSegment[0], wrapped around the track;
      // with cellCount 40, first segment 38 and car segment 2, cell is -36 + 40 = 4.
      if ((cell = car.segmentIndex - rowSegment[0]) < 0) {
         cell += cellCount;
      }

      // Cells 0 to 6 always qualify, cell 7 only for cars short of cameraY, and project must also
      // succeed before the car is listed.
      if ((cell < 7 || cell == 7 && car.segmentProgress < cameraY) && car.project(cell)) {
         int count = rowCarCounts[cell];
         RaceCar[] where = rowCars[cell];
         int slot = 0;
         // A full row leaves the car out of the draw list, but it can still be added to
         // altCellGrid below.
         if (count < where.length) {
            // Stops at the first car with lower progress, so cars with equal progress stay ahead
            // of the newcomer.
            for(; slot < count && where[slot].segmentProgress >= car.segmentProgress; ++slot) {
            }

            // Shifts the tail one place right to open that slot.
            while(count > slot) {
               where[count] = where[count - 1];
               --count;
            }

            where[slot] = car;
            ++rowCarCounts[cell];
         }

         if (car.kind == RaceCar.TYPE_PLAYER || car.kind == 4) {
            altCellGrid[cell][cellCounts[cell]] = car;
            ++cellCounts[cell];
         }
      }
   }

   /**
    * Requires player, opponent, raceStats and raceSetup to be set; in gameMode 7 the player
    * keeps its placement and opponent stays ready.
    */
   private static void restartRace() {
      focalLength = 128;
      cameraDistance = 1080;
      cameraTilt = 0;
      won = false;
      raceOver = false;
      jumpDistance = 0;
      onRamp = false;
      jumping = false;
      jumpReady = true;
      score = 0;
      paceGapTime = 0;
      tickBase = 0;
      player.landed = true;
      timeLeft = 15000;
      if (gameMode == 7) {
         attempt = 0;
         throwPhase = 0;
         throwScore = 0;
         bonusPoints = 0;
      }

      if (gameMode != 7) {
         opponent.positioned = false;
      }

      if (gameMode != 7) {
         player.placeAtPositionOnCircuit(0, cellCount - 1, 1023, 0);
         player.gear = 0;
         RaceCar.speedBand = 1;
         player.positioned = true;
         RaceCar.skidFrame = -1;
      }

      cameraSlope = 0;
      baseSlope = 0;
      cameraSegment = player.segmentIndex;
      // The camera trails the player by 640 within a 1024-unit segment; at segmentProgress 200 this
      // gives -440, so it becomes 584 in the previous segment, wrapping segment 0 to cellCount -
      // 1.
      cameraY = player.segmentProgress - 640;
      cameraX = player.lateralX;
      cameraSway = 0;
      curveTotal = 0;
      hillTotal = 0;
      if (cameraY < 0) {
         cameraY += 1024;
         --cameraSegment;
         if (cameraSegment < 0) {
            cameraSegment += cellCount;
         }
      }

      backgroundScroll = 0;
      horizonY = 67;
      nitro = nitroMax / 4;
      introTimer = 0;
      cameraX = player.lateralX;
      if (gameMode != 7) {
         RaceCar.resetToLeader();
      }

      // position is 1 for modes 1, 4 and 5, 3 for mode 2, and actorCount otherwise; lastPosition copies
      // it later.
      if (gameMode != 4 && gameMode != 5) {
         if (gameMode == 1) {
            position = 1;
         } else if (gameMode == 2) {
            position = menuTextLengths.length;
         } else {
            position = actorCount;
         }
      } else {
         position = 1;
      }

      resultTime = 0L;
      // lapCount is raceSetup[1] + 1 in mode 0, 1 in mode 6 and 3 otherwise, then overridden to 2
      // for modes 4 and 5 after raceStats is cleared.
      if (gameMode == 0) {
         lapCount = 1 + raceSetup[1];
      } else if (gameMode == 6) {
         lapCount = 1;
      } else {
         lapCount = 3;
      }

      for(int i = 0; i < raceStats.length; ++i) {
         raceStats[i] = 0;
      }

      slidePoints = 0;
      if (gameMode == 4 || gameMode == 5) {
         lapCount = 2;
      }

      effectTimer = 0;
      effectType = -1;
      effectValue = -1;
      // The flash image and its Graphics are built once and reused across levels.
      if (flashImage == null) {
         flashImage = Image.createImage(100, 18);
         offscreenGraphics = flashImage.getGraphics();
      }

      backgroundY = horizonBase;
      backgroundScroll = 0;
      RaceCar.clearPending();
      slowMotionTimer = 0;
      slowMotion = false;
      drawFlags = 0;
      lastPosition = position;
      launchRevs = 1024;
      cameraLead = 0;
      cameraBlend = 0;
      cameraOffset = 0;
      RaceCar.fxTimer = 0;
      RaceCar.boostTimer = 0;
      if (gameMode != 7) {
         // The first three rows get 30 * rivalPace / 128 and the rest 20 * rivalPace / 128;
         // rivalPace 64 gives 15 and 10. Column 0 copies column 1, and column 2 holds the row
         // index.
         for(int i = 0; i < actorCount; ++i) {
            if (i < 3) {
               RaceCar.raceTable[i][1] = 30 * RaceCar.rivalPace >> 7;
            } else {
               RaceCar.raceTable[i][1] = 20 * RaceCar.rivalPace >> 7;
            }

            RaceCar.raceTable[i][0] = RaceCar.raceTable[i][1];
            RaceCar.raceTable[i][2] = i;
         }
      }

   }

   /**
    * Clears cursors and dirty flags for ten slots and returns to root node 0 at depth 0.
    */
   private static void resetSelection(int state) {
      for(int i = 0; i < 10; ++i) {
         selection[i] = 0;
         menuDirty[i] = false;
      }

      menuLevel = 0;
      menuNode = 0;
      selectable = true;
   }

   /**
    * Column 0 of a menuDefs row is the state to enter, and columns from 3 hold the child node
    * for each option, with -1 meaning go back.
    */
   private static void selectMenuItem(int index) {
      int next;
      if ((next = menuDefs[menuNode][index + 3]) == -1) {
         goBack();
      } else {
         int target = menuDefs[next][0];
         lastCursor[menuLevel] = menuNode;
         // A child whose state is -1 calls syncRecords(true) before setState.
         if (-1 == target) {
            syncRecords(true);
         }

         setState(target);
         menuNode = next;
         ++menuLevel;
      }
   }

   /**
    * At depth 0 nothing happens; otherwise the parent node is popped and its state re-entered.
    */
   private static void goBack() {
      if (menuLevel > 0) {
         --menuLevel;
         menuNode = lastCursor[menuLevel];
         selectable = true;
         setState(menuDefs[menuNode][0]);
      }
   }

   /**
    * Returns true when the menu is active and action 6 or 13 is pressed; otherwise the cursor
    * moves with wraparound and false is returned.
    */
   private static boolean navigateMenu(int slot, int count, int downKey, int upKey) {
      if (selectable && (keys[6] < 0 || keys[13] < 0)) {
         return true;
      } else {
         if (keys[downKey] < 0) {
            // With count 2, pressing downKey at 0 wraps to 1; if both keys are pressed in one
            // frame, the two moves cancel but the row is still marked dirty.
            if (selection[slot] <= 0) {
               selection[slot] = count - 1;
            } else {
               --selection[slot];
            }

            menuDirty[slot] = true;
         }

         if (keys[upKey] < 0) {
            if (selection[slot] >= count - 1) {
               selection[slot] = 0;
            } else {
               ++selection[slot];
            }

            menuDirty[slot] = true;
         }

         return false;
      }
   }

   private static void drawSoftKeys(boolean showFirst, boolean showSecond) {
      if (showFirst) {
         drawSelector(false);
      }

      if (showSecond) {
         drawSelector(true);
      }

   }

   /**
    * Passing false draws frame 149 at (1, 100), true draws it at (0, 0); drawSoftKeys draws false
    * first.
    */
   private static void drawSelector(boolean inactive) {
      int flag = !inactive ? 1 : 0;
      int unusedA = 0;
      int unusedB = 0;
      int x;
      int y;
      if (flag != 0) {
         x = 1;
         y = 100;
      } else {
         x = 0;
         y = 0;
      }

      uiSprites[2].drawFrame(graphics, x, y, 149, 0);
   }

   /**
    * Sprite 8 is loaded from resource "/11" only while its menuSprites slot is empty; a failed load
    * is ignored.
    */
   private static void drawHeader() {
      if (menuSprites[8] == null) {
         try {
            AudioResources.open("/11");
            loadSprite(8, true);
            AudioResources.close();
         } catch (Exception ignored) {
         }
      }

      uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
      menuSprites[8].drawFrame(graphics, 0, 0, 0, 0);
      fonts[0].palette = 0;
      drawText(helpId, 59, 6, 17);
   }

   /**
    * Only slot 0 reacts; any of actions 5, 6, 7 or 13 flips soundMode between 0 and 1.
    */
   private static boolean toggleSound(int slot) {
      boolean pressed = false;
      if (slot == 0
              && (
              keys[5] < 0
                      || keys[7] < 0
                      || keys[6] < 0
                      || keys[13] < 0
      )) {
         soundMode = (soundMode + 1) % 2;
         pressed = true;
      }

      if (pressed) {
         // Both states stop all queued sounds, and soundMode 1 also queues sound 8.
         if (soundMode == 0) {
            AudioResources.queueStopAll();
         } else {
            AudioResources.queueStopAll();
            AudioResources.queuePlay(8);
         }
      }

      return pressed;
   }

   /**
    * Creates the 128 by 160 back buffer on first use; a second call before endOffscreen would
    * overwrite savedGraphics and lose the screen target.
    */
   private static void beginOffscreen() {
      if (offscreenImage == null) {
         offscreenImage = Image.createImage(128, 160);
         backBuffer = offscreenImage.getGraphics();
      }

      savedGraphics = graphics;
      graphics = backBuffer;
   }

   private static void endOffscreen() {
      graphics = savedGraphics;
      savedGraphics = null;
   }

   /**
    * Copies the back buffer onto whatever graphics currently points at, so it is called after
    * endOffscreen.
    */
   private static void blitOffscreen() {
      if (offscreenImage != null) {
         graphics.drawImage(offscreenImage, 0, 0, 0);
      }

   }

   /**
    * While redraw is set, the static background is rendered once into the back buffer; every
    * call then copies it and draws the two options.
    */
   private static boolean runMenuScreen(int slot) {
      if (redraw) {
         selection[slot] = 0;
         redraw = false;
         beginOffscreen();
         clipRows(0, 160);
         uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
         drawText(101, 64, 47, 3);
         drawSelector(true);
         drawSelector(false);
         endOffscreen();
         clipRows(0, 160);
      }

      blitOffscreen();

      for(int i = 0; i < 2; ++i) {
         if (i == selection[menuLevel]) {
            fonts[0].palette = 1;
            // The highlight sits 13 pixels per option below y 60, while option text rows start at
            // y 73.
            uiSprites[1].drawFrame(graphics, 0, 12, 60 + selection[menuLevel] * 13, 0);
         } else {
            fonts[0].palette = 0;
         }

         drawText(i + 99, 64, 73 + i * 13, 3);
      }

      // Action 14 resets the slot cursor and reports completion; otherwise two options are handled
      // with keys 3 and 9.
      if (keys[14] < 0) {
         selection[slot] = 0;
         return true;
      } else {
         return navigateMenu(slot, 2, 3, 9);
      }
   }

   private static void drawPauseKeys(boolean both) {
      drawPanel(false);
      if (both) {
         drawPanel(true);
      }

   }

   /**
    * Places frame 149 in the same two positions as drawSelector.
    */
   private static void drawPanel(boolean inactive) {
      int flag = !inactive ? 1 : 0;
      int unusedA = 0;
      int unusedB = 0;
      int x;
      int y;
      if (flag != 0) {
         x = 1;
         y = 100;
      } else {
         x = 0;
         y = 0;
      }

      uiSprites[2].drawFrame(graphics, x, y, 149, 0);
   }

   private static void unlockNextRace() {
      // Each call below the cap sets bit raceSetup[2] of finishedRaces[raceSetup[1]]; reaching 6 raises
      // unlockedCars by one and reaching 11 sets it to 15.
      if (unlockLevel <= 15) {
         ++unlockLevel;
         finishedRaces[raceSetup[1]] = (byte)(finishedRaces[raceSetup[1]] | 1 << raceSetup[2]);
         if (unlockLevel == 6) {
            ++unlockedCars;
         }

         if (unlockLevel == 11) {
            unlockedCars = 15;
         }
      }

   }

   static void resetTimer() {
      elapsedEnd = 0L;
      elapsedStart = System.currentTimeMillis();
   }

   /**
    * Returns the frozen span once stopTimer has run, otherwise the live time since resetTimer, in
    * milliseconds truncated to int.
    */
   static int getElapsedTime() {
      return elapsedEnd != 0L ? (int)(elapsedEnd - elapsedStart) : (int)(System.currentTimeMillis() - elapsedStart);
   }

   /**
    * Only the first call after resetTimer records the end time.
    */
   private static void stopTimer() {
      if (elapsedEnd == 0L) {
         elapsedEnd = System.currentTimeMillis();
      }

   }

   static void startSlowMotion() {
      slowMotionTimer = 12000;
      slowMotion = true;
   }

   /**
    * Progress 0 or force redraws the whole frame, including the name panel while firstLoad is false.
    */
   private static void drawLoading(int progress, boolean force) {
      if (progress == 0 || force) {
         uiSprites[0].drawFrame(graphics, 0, 0, 0, 0);
         uiSprites[0].drawFrame(graphics, 1, 5, 15, 0);
         if (!firstLoad) {
            graphics.setColor(16768256);
            fillRect(40, 25, 80, 90);
            drawParagraph(wrapText(loadingText, 0, 75), 45, 30, 20);
         }

         graphics.setColor(15132390);
         fillRect(39, 144, 50, 2);
         fonts[0].palette = 0;
         drawString("LOAD...", 64, 149, 1);
      }

      if (progress > 0) {
         graphics.setColor(16747057);
         // Bar width is progress * 100 / 26 / 2, so progress 13 gives 25 pixels and 26 fills all
         // 50.
         fillRect(39, 144, progress * 100 / 26 / 2, 2);
      }

   }

   private static void resetThrow() {
      swingAngle = FixedConstants.maxSwing;
      swingAccel = FixedConstants.swingStartAccel;
      swingSpeed = 0;

      try {
         // Scales the sine and cosine of swingAngle by 35 and converts them from fixed point; if
         // either call throws, the remaining settings values are left unchanged.
         objectX = AudioResources.fixedToInt(35 * AudioResources.sine(swingAngle));
         objectY = AudioResources.fixedToInt(35 * AudioResources.cosine(swingAngle));
      } catch (Exception ignored) {
      }

      velocityX = 0;
      fixedX = 0;
      fixedY = 0;
      landFrame = 0;
   }

   /**
    * Awards points for the first band whose limit exceeds the absolute value of objectX:
    * below 11 gives 400, 21 gives 300, 31 gives 200, 41 gives 100, and nothing beyond that. A
    * value of -25 fails the limits 11 and 21 and gets 200.
    */
   private static void scoreThrow() {
      for(int i = 0; i < 4; ++i) {
         if ((objectX > 0 ? objectX : -objectX) < (i + 1) * 10 + 1) {
            bonusPoints = (4 - i) * 100;
            throwScore += bonusPoints;
            return;
         }
      }

   }

    /*
     * Holds the game's shared state in static fields and draws the heads-up display onto the shared
     * `graphics` each frame. `drawView` repaints the top and bottom strips in full when
     * `redraw` is set. On other frames it repaints only the parts whose bits are set in
     * `drawFlags`, gated by a bit that rotates with `frameCount`. `unloadRace` drops every
     * per-level table, image, sprite and car, so a new level can be loaded into the same fields.
     * Drawing needs `graphics`, `hudSprite`, `player` and `raceSetup` to be set beforehand, since none
     * of the helpers check them for null.
     */

    /**
     * Clears nested arrays row by row before dropping the outer reference. Stops audio queues 0
     * and 1 first, so no level sound keeps playing from arrays that are about to go.
     */
    private static void unloadRace() {
        levelParams = null;
        AudioResources.queueStop(0);
        AudioResources.queueStop(1);
        rowSegment = null;
        rowX = null;
        rowZ = null;
        rowY = null;
        rowStepX = null;
        rowStepZ = null;
        rowStepY = null;
        rowHeading = null;
        rowScale = null;
        clipTops = null;
        clipLeft = null;
        clipWidths = null;
        rowCarCounts = null;
        cellCounts = null;
        if (rowCars != null) {
            for (int i = 0; i < rowCars.length; i++) {
                rowCars[i] = null;
            }
            rowCars = null;
        }
        if (altCellGrid != null) {
            for (int i = 0; i < altCellGrid.length; i++) {
                altCellGrid[i] = null;
            }
            altCellGrid = null;
        }
        leftBounds = null;
        screenY = null;
        screenWidth = null;
        background = null;
        segCurve = null;
        segmentSlope = null;
        segmentLanes = null;
        rampSlope = null;
        rampLeft = null;
        rampRight = null;
        wallBlockColors = null;
        wallBlockWidths = null;
        wallBlockHeights = null;
        objectKindHeights = null;
        objectKindWidths = null;
        stripLaneWidths = null;
        if (objectSprites != null) {
            for (int i = 0; i < objectSprites.length; i++) {
                objectSprites[i] = null;
            }
            objectSprites = null;
        }
        if (objectHitEffects != null) {
            for (int i = 0; i < objectHitEffects.length; i++) {
                objectHitEffects[i] = null;
            }
            objectHitEffects = null;
        }
        roadsideObjectKinds = null;
        roadsideObjectX = null;
        segmentObjects = null;
        segmentSides = null;
        roadStripImages = null;
        shapePartCounts = null;
        shapeSpans = null;
        if (shapeParts != null) {
            for (int i = 0; i < shapeParts.length; i++) {
                if (shapeParts[i] != null) {
                    for (int j = 0; j < shapeParts[i].length; j++) {
                        shapeParts[i][j] = null;
                    }
                    shapeParts[i] = null;
                }
            }
            shapeParts = null;
        }
        cameraDistances = null;
        cameraHeights = null;
        cameraTilts = null;
        RaceCar.hudSprite = null;
        RaceCar.carSprite = null;
        RaceCar.effectSprite = null;
        hudSprite = null;
        // Each car releases its own tables before the reference is dropped. The null checks let
        // this method run again when no level is loaded.
        if (player != null) {
            player.releaseTables();
            player = null;
        }
        if (opponent != null) {
            opponent.releaseTables();
            opponent = null;
        }
        if (RaceCar.raceTable != null) {
            for (int i = 0; i < RaceCar.raceTable.length; i++) {
                RaceCar.raceTable[i] = null;
            }
            RaceCar.raceTable = null;
        }
        if (anchorOffsets != null) {
            for (int i = 0; i < anchorOffsets.length; i++) {
                anchorOffsets[i] = null;
            }
            anchorOffsets = null;
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        flashImage = null;
        offscreenGraphics = null;
        AudioResources.resetEntries();
        // The `layers` array itself stays allocated and only its first 11 slots are cleared, so it
        // must hold at least 11 entries.
        for (int i = 0; i < 11; i++) {
            layers[i] = null;
        }
        wallStyleExtents = null;
        wallStyleSides = null;
        wallStyleColors = null;
        RaceCar.flameOffsetX = null;
        RaceCar.flameOffsetY = null;
        RaceCar.flameFrame = null;
        RaceCar.flameTransform = null;
    }

    /** Queues an overlay animation unless one of higher priority is still running. */
    static void startShake(int x, int y, int width, int priority) {
        // An equal priority also replaces the running animation; for example, with priority 3
        // still running, a request of priority 2 is ignored and one of priority 3 takes over.
        if (shakeTimer <= 0 || shakeStrength <= priority) {
            shakeDuration = x;
            shakeX = y;
            shakeY = width;
            shakeStrength = priority;
            shakeSign = 1;
            shakeTimer = x;
        }
    }

    /**
     * `translate` is relative, so only the difference from the recorded origin is applied. Moving
     * from (0,0) to (10,5) translates by (10,5), and returning to (0,0) translates by (-10,-5).
     * Any translate done elsewhere would leave `shakeOffsetX` and `shakeOffsetY` stale and shift every
     * later clip.
     */
    private static void setShakeOffset(int x, int y) {
        graphics.translate(x - shakeOffsetX, y - shakeOffsetY);
        shakeOffsetX = x;
        shakeOffsetY = y;
    }

    /**
     * Limits drawing to rows 20 to 139, the band between the 20-pixel top strip and the bottom
     * strip starting at row 140.
     */
    static void clipHud() {
        clipRows(20, 120);
    }

    /**
     * Slow motion replaces the HUD with black strips above and below the road; the full repaint
     * when slow motion ends brings the HUD back. The race keeps its clip on the road band, so the
     * whole screen is opened first (clipRows leaves the clip alone in race states).
     */
    private static void blankHudStrips() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        fillRect(0, 0, 128, 20);
        fillRect(0, 140, 128, 20);
    }

    /**
     * Draws what is left of the slow motion as a white bar in the bottom strip; slowMotionTimer starts
     * at 12000.
     */
    private static void drawSlowMotionBar() {
        graphics.setColor(0xFFFFFF);
        fillRect(4, 148, Math.max(slowMotionTimer, 0) * 120 / 12000, 4);
    }

    /**
     * Called by the sound question and at the race start, once for each asset set. Everything those
     * states draw or play is already loaded by loadMenuStep and loadRaceStep, so there is nothing left
     * to load here.
     */
    private static void loadAssets(boolean menuSet) {
    }

    /**
     * Subtracts the current translation so the band is given in screen coordinates whatever
     * `setShakeOffset` last set. When `currentState` is 48 or more, the clip is left unchanged.
     */
    private static void clipRows(int top, int height) {
        if (currentState < 48) {
            graphics.setClip(0 - shakeOffsetX, top - shakeOffsetY, 128, height);
        }
    }

    /**
     * Draws 16 red lines from row 153 to the point (5,158): one set starts at x 2 to 9 and the
     * other at x 9 down to 2, forming a small fan in the bottom strip.
     */
    private static void drawMarkers() {
        graphics.setColor(0xFF0000);
        int count = 0;
        for (int i = 0; i <= 7; i++) {
            graphics.drawLine(i + 2, 153, 5, 158);
            graphics.drawLine(9 - i, 153, 5, 158);
        }
    }

    private static void drawView() {
        graphics.setClip(0, 0, 128, 160);
        // Mode 7 forces the full static repaint on every frame.
        if (gameMode == 7)
            redraw = true;
        setShakeOffset(0, 0);
        // Exactly one of bits 0 to 5 is set and cycles with `frameCount`; for example, frame 8
        // gives 8 % 6 = 2 and flags = 4. Each gated update below runs only on its own frame of the
        // six.
        int flags = 1 << (frameCount % 6);

        clipRows(0, 160);

        // Static HUD parts, drawn while a full redraw is pending.
        if (redraw) {
            // Bit 0x40 is included in every gate mask below, so a full repaint also refreshes all
            // the changing parts on this frame.
            flags |= 0x40;
            graphics.setColor(colorPrimary);
            fillRect(0, 0, 128, 20);
            graphics.setColor(softKeyColor);
            fillRect(0, 140, 128, 20);
            if (currentState != 52) {
                drawMarkers();
            }
            if (gameMode == 0 || gameMode == 4 || gameMode == 5) {
                hudSprite.drawFrame(graphics, 1, 1,5,0);
                hudSprite.drawFrame(graphics, 14, 28, 5, 0);
                hudSprite.drawFrame(graphics, 0, 41, 5, 0);
                hudSprite.drawFrame(graphics, 14, 63, 5, 0);
            }
            if (gameMode == 2 || gameMode == 1) {
                hudSprite.drawFrame(graphics, 0, 1, 5, 0);
                hudSprite.drawFrame(graphics, 14, 28, 5, 0);
            }
            if (gameMode == 0 || gameMode == 4 || gameMode == 5) {
                // Shows the lap total with the same digit sprites as the current lap, where digit
                // n is sprite 2 + n.
                hudSprite.drawFrame(graphics, 2 + lapCount, 67, 5, 0);
            }
            if (gameMode == 1 || gameMode == 2) {
                hudSprite.drawFrame(graphics, 2 + lapCount, 32, 5, 0);
            }

            if (gameMode != 7) {
                drawText(52, 102, 150, 20);
            }
            // mark the changing HUD parts for redraw
            drawFlags = 328184;
            if (gameMode == 3) {
                drawText(1, 3, 5, 20);
                // `raceSetup[1]` indexes `distanceTargets`, so both must be loaded for mode 3.
                drawNumber(distanceTargets[raceSetup[1]], 0x30, 0, 0, 78, 5, 20);
                hudSprite.drawFrame(graphics, 14, 71, 5, 0);
            }
            if (gameMode == 6) {
                drawText(9, 2, 2, 20);
            }
            if (gameMode == 1) {
                drawText(70, 30, 12, 20);
            }
            if (gameMode == 7) {
                drawText(4, 2, 5, 20);
                drawNumber(1000, -1, 0, 0, 60, 5, 20);
                hudSprite.drawFrame(graphics, 14, 57, 5, 0);
            }
        }

        if (gameMode != 1 && gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7) {
            drawTimeText(raceStats[20], 0, 125, 5, 24, true, colorPrimary);
        }
        if (drawFlags != 0) {
            graphics.setColor(colorPrimary);
        }

        // The lap count is clamped to 1..`lapCount` before choosing sprite 3 + laps - 1. Laps 0
        // shows sprite 3, and laps 5 with `lapCount` 3 shows sprite 5, the last digit.
        if ((drawFlags & 8) != 0 && (flags & 0x44) != 0) {
            if (gameMode == 0 || gameMode == 5 || gameMode == 4) {
                fillRect(57, 5, 6, 7);
                hudSprite.drawFrame(graphics, 3 + Math.min(Math.max(player.lap, 1), lapCount) - 1,
                        57, 5, 0); // current lap digit
                drawFlags &= ~8;
            }
            if (gameMode == 1 || gameMode == 2) {
                fillRect(20, 5, 6, 7);
                hudSprite.drawFrame(graphics, 3 + Math.min(Math.max(player.lap, 1), lapCount) - 1,
                        20, 5, 0); // current lap digit
                drawFlags &= ~8;
            }
        }
        if (gameMode == 0 || gameMode == 5 || gameMode == 4 && (drawFlags & 0x10) != 0 && (flags & 0x48) != 0) {
            fillRect(20, 5, 8, 10);
            hudSprite.drawFrame(graphics, 16 + position, 20, 5, 0);
            drawFlags &= ~0x10;
        }
        if (gameMode == 1) {
            drawTimeText(raceStats[20], 0, 125, 5, 24, true, colorPrimary);
            drawTimeText(paceGapTime, 0, 125, 12, 24, true, colorPrimary);
        }
        if (gameMode == 2) {
            fillRect(60, 5, 25, 10);
            drawNumber(score, -1, 0, 0, 85, 5, 24);
            drawNumber(scoreTargets[raceSetup[1]], -1, 0, 0, 115, 5, 24);
            hudSprite.drawFrame(graphics, 14, 88, 5, 0);
        }
        if (gameMode == 7) {
            fillRect(38, 5, 18, 10);
            drawNumber(throwScore, -1, 0, 0, 56, 5, 24);
        }
        if (gameMode == 6) {
            fillRect(49, 2, 20, 7);
            drawNumber(timeLeft / 1000, 0x2f, 0, 0, 49, 2, 20);
        }
        if (gameMode != 2 && gameMode != 1 && gameMode != 3 && gameMode != 6 && gameMode != 7) {
            // Draws the `actorCount` digit, which is repainted only on frames where bit 3 or 0x40
            // is set.
            if ((drawFlags & 0x20) != 0 && (flags & 0x48) != 0) {
                fillRect(32, 5, 6, 7);
                hudSprite.drawFrame(graphics, 3 + actorCount, 32, 5, 0);
                drawFlags &= ~0x20;
            }
        }
        if (gameMode == 3) {
            fillRect(44, 5, 27, 7);
            drawNumber(jumpDistance, 0x30, 0, 0, 68, 5, 24);
        }
        // race position strip: both cars placed by their distance covered
        if ((!raceOver || player.meterVel != 0) && (gameMode == 5 || gameMode == 4)) {
            hudSprite.drawFrame(graphics, 36, 10, 30, 0);
            hudSprite.drawFrame(graphics, gameMode == 5 ? 35 : 34,
                    20, 117 - 96 * (opponent.segmentIndex + (opponent.lap - 1) * cellCount)
                            / (2 * cellCount),
                    0);
            hudSprite.drawFrame(graphics, 37,
                    14, 122
                            - 96 * (opponent.segmentIndex + (opponent.lap - 1) * cellCount)
                                    / (2 * cellCount),
                    0);
            hudSprite.drawFrame(graphics, 37,
                    10, 122
                            - 96 * (player.segmentIndex + (player.lap - 1) * cellCount)
                                    / (2 * cellCount),
                    1);
        }

        // speedometer number
        if ((drawFlags & 0x10000) != 0 && (flags & 0x60) != 0 && gameMode != 7) {
            graphics.setColor(softKeyColor);
            fillRect(84, 150, 16, 9);
            int speed = player.meterVel;
            int t = speed == 0 ? 0
                    : metricSpeed ? (speed * 36 / 10) >> 12 :
                            (speed * 22 / 10) >> 12;
            drawNumber(t, -1, 0, 0, 100, 150,
                    24);
            drawFlags &= ~(1 << 16);
        }
        if (gameMode != 7) {
            drawProgressBar();
        }

        // Flash image, shown until its timer runs out.
        if (effectTimer > 0) {
            effectTimer -= tick;
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(flashImage, 28, 41, 0);
        }
    }

    /**
     * Draws the progress bar: the filled sprite 31 over sprite 30, clipped to the
     * share covered, plus the remaining boost share.
     */
    private static void drawProgressBar() {
        // Positions carry 12 fraction bits: 122880 is 30 pixels of bar and 17 << 12 is the start
        // offset. With `nitro` at half of `nitroMax`, barPos is 15 + 17 pixels, giving a
        // 15-pixel fill. `nitroMax` must be non-zero.
        hudSprite.drawFrame(graphics, 30, 12, 154, 0);

        int barFull = 122880;
        int barPos = 122880 * nitro / nitroMax + (17 << 12);
        int barEnd = (17 << 12) + barFull;
        // The remaining boost extends the fill, and each step is clamped so barPos never passes
        // `barEnd`, the point 30 pixels past the start.
        if (RaceCar.boostTimer > 0) {
            int barStep = ((barFull << 10) / nitroMax) * RaceCar.boostTimer / (20000);
            if (barPos > barEnd) {
                barPos = barEnd;
            }
            if (barPos + barStep > barEnd) {
                barStep = barEnd - barPos;
            }
            barPos += barStep;
            if (barPos > barEnd) {
                barPos = barEnd;
            }
        }
        // The clip width is the fill in whole pixels, so sprite 31 covers sprite 30 only up to
        // that width.
        graphics.setClip(18, 148, (barPos - (17 << 12)) >> 12, 4);
        hudSprite.drawFrame(graphics, 31, 12, 154, 0);
    }

    /**
     * Top y that vertically centres a menu of {@code row} + 1 rows, 15 pixels apart.
     */
    private static int menuTop(int row) {
        // For example, row 3 gives 4 rows: 15 * 4 + 4 = 64, so the top is (160 - 64) / 2 = 48.
        return (160 - (15 * (row + 1) + 4)) / 2;
    }

    /**
     * Draws 80 one-pixel lines on the even rows 0 to 158 across the full 128-pixel width. The odd
     * rows keep whatever was already drawn, which gives a striped veil.
     */
    private static void fillStripes(int color) {
        graphics.setColor(color);
        for (int i = 0; i < 160; i += 2) {
            graphics.fillRect(0, i, 128, 1);
        }
    }
}
