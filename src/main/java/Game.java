/*
 * A full-screen MIDP Canvas whose run method is the program's frame loop: it repaints and waits
 * for each paint to finish for as long as currentState stays non-negative, and skips painting
 * while paused2 is set. hideNotify and showNotify set and clear paused2 and reset input and timing
 * state when the screen is covered or uncovered. stopLoop, or an exception inside the loop, makes
 * currentState negative, and run then asks the application instance to destroy itself. All state
 * is static, so every Game object and every other class that reads these fields shares it. The
 * static initializer fills the glyph, level and bar tables before any instance exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    private static int[] levelWidths;
    private static int[] levelHeights;
    private static int[] helpMenuItems;
    private static int[] colOffsets;
    private static int[] extraMenuItems;
    private static int[][] menuLayout;

    private static byte[] packedData;
    private static int[] bonusScores;
    private static int[] bonusLimits;
    private static int[] levelIds;
    /**
     * Starts at 3, which is also the entry count of timeBars, barWidths and scoreBars below.
     */
    private static int slotCount = 3;

    private static int[][] stageTable;
    private static int groupCount = 4;
    private static int[][] levelIndex;
    private static int[] cursorPositions;

    private static boolean paused = false;
    private static int[] scrollSteps;
    private static int[] lineOffsets;

    /**
     * Null until code outside this listing assigns it; nothing shown here sets it.
     */
    static Graphics graphics = null;
    /**
     * Allocated with 15 entries by the constructor. Because the field is static, building another
     * Game replaces the array every holder sees.
     */
    static byte[] actionStates;
    private static byte[] keyStates;
    private static byte[] buffer;

    private static boolean confirmPressed;
    private static boolean confirmPressedNow;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, run keeps looping but issues
     * no repaints.
     */
    private static boolean paused2 = false;
    private static long frameTimestamp;
    /**
     * Set once run starts; nothing shown here sets it back to false.
     */
    private static boolean running = false;
    static int frameCounter = 0;
    private static int frameDelta = 0;
    private static long lastFrameTime = 0L;
    private static long elapsedTime = 0L;
    /**
     * Holds the loop's run condition: run continues while it is zero or more, and stopLoop or a
     * caught exception sets it to -1.
     */
    static int currentState;
    private static int nextState;
    private static int returnState;
    private static int pendingState;
    private static byte stage;
    /**
     * Raised by the constructor, hideNotify and showNotify so the next paint after any of those
     * events draws the whole screen.
     */
    private static boolean needsRedraw;
    /**
     * Set true on every showNotify; nothing shown here clears it.
     */
    private static boolean paused3;
    private static String statusText;
    private static boolean loaded = false;
    static int frameStep = 0;

    private static Graphics backBuffer;
    private static Image offscreenImage;
    private static Image iconImage;
    private static Graphics savedGraphics = null;

    private static int difficulty;
    private static long startTime;
    private static long stopTime;
    private static Image introImage;
    private static Image logoImage;
    private static String playerName;
    private static boolean inGame;
    private static int cameraIndex;
    private static int sceneIndex;
    private static int[] menuCounts;
    private static boolean menuActive;
    private static boolean[] dirtyRows;
    private static int[] lastCursor;
    private static int menuDepth;
    private static int menuNode;
    private static byte[] config;
    private static int[][] keyMap;
    static int gameMode;
    private static int[] menuTextLengths = new int[3];
    static int timeLimit;
    private static int bestLevel;
    private static boolean flagX;
    static boolean gameOver;
    static int[] scoreBuffer;
    private static String creditsText;
    private static int scrollCount;
    private static int lineLimit;
    private static int pageIndex;
    private static boolean musicOn;

    private static byte[][] codes;
    private static byte[][] codesB;
    private static int[][] masks;
    private static int[][] palettes;
    private static short[][] stats6;
    private static int[] offsets;
    private static byte shiftCount;
    private static byte[][][] cells;
    private static int[][][] entries;
    private static int[] barValues;
    private static int menuPage = 0;
    /**
     * Starts at -1, outside any valid row index, so no row counts as selected at first.
     */
    private static int selectedRow = -1;
    private static boolean hasSelection;
    static int toggle;
    private static boolean autoRepeat = true;
    private static int stageA;
    private static int bestScore;
    private static int lastScore;
    private static byte difficulty2 = 1;
    private static int timer;
    private static int[] bestTimes;
    private static byte[] lockStates;
    private static byte flagA;
    private static byte lives;
    private static byte unlocked;
    private static byte[] actors;
    static int halfHeight;
    static int progressDen;
    private static long frameCounter2;
    static int drawFlags;
    private static int startRow;
    private static int scrollLimit;
    static Sprite[] layers;
    private static Sprite[] cache;
    private static Sprite[] buttonSprites;
    private static int[] rowOffsets;
    private static byte[][] anchorOffsets;
    private static Image[][] tileImages;
    private static int lastBonus;
    private static int effectValue;
    private static Image flashImage;
    private static Graphics offscreenGraphics;
    private static int effectType;
    static int spawnCount;
    static Sprite[] barSprites;
    private static Sprite currentLayer;
    private static int timerLimit;
    private static boolean timerRunning;
    private static short[][] tileSets;
    private static short[][] tileSetSizes;
    static int focalLength;
    private static int cameraHeight;
    static int cameraRow;
    static int cameraCol;
    private static int baseLevel;
    private static int currentIndex;
    private static int cameraY;
    private static int cameraX;
    private static int scanIndex;
    private static int cameraOffset;
    static int drawCount;
    static int drawOffsetX;
    static int drawOffsetY;
    static int horizonY;
    private static int[] levelParams;
    private static Image background;
    private static int skyOffset;
    private static int sortBase;
    private static int skyHeight;
    private static int viewHeight;
    private static int dirtyFlag;
    private static int colorPrimary;
    private static int colorGround;
    private static int colorFog;
    private static int colorWall;
    private static int colorHud;
    private static int ambientLight;
    private static Image[][] frameImages;
    private static int bitCount;
    private static int flagBits;
    static int spriteX;
    static int spriteY;
    private static int tileHeight;
    static byte animFrames2;
    private static short[] frameWidths;
    static int halfTile;
    static int offsetY;
    private static int cellCount;
    private static int cellIndex;
    static int cellTotal;
    static int[] columnHeights;
    static int[] entityY;
    static byte[] entityKind;
    static int actorCount;
    static short[] entityDepth;
    static short[] entitySpeed;
    static short[] entityFlags;
    private static int bonusBase;
    private static byte[] curveKinds;
    private static short[][][] curveSegments;
    static short[][] curvePoints;
    private static int triggerCount;
    private static int[] animFrames;
    private static int[][] colorTable;
    private static byte[] paletteBytes;
    private static short[][] hitboxA;
    static short[][] hitboxB;
    private static int[] doorGroup;
    static int[] cellValues;
    private static int teleportCount;
    static byte[] soundBytes;
    static short[] cornerIndex;
    private static byte[] extraTiles;
    private static short[] extraPosIndex;
    private static short[] extraIds;
    static short[] edgeIndex;
    static byte[] entityDir;
    static int[] pointSegments;
    static int[] pointOffsetsX;
    static int[] pointDepths;
    static int[] pointOffsetsY;
    static int[] pointCurvatures;
    static int[] colCounts;
    static int[] cellStates;
    static int[] cellTimers;
    private static int[] enemyX;
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidths;
    private static short[] columnCounts;
    private static Actor[][] cellGrid;
    private static short[] cellCounts;
    private static Actor[][] altCellGrid;
    private static int horizonLimit;
    private static int[] leftBounds;
    private static int[] projY;
    private static int[] projAngle;
    private static int spreadOffset;
    private static int shadeNear;
    private static int doorCount;
    private static int keyCount;
    private static int decorCount;
    private static int[] bottomBounds;
    private static short[] colorIndex;
    private static short[] decorY;
    private static int[] stepTimes;
    private static int[] stepDirs;
    private static int[] stepCounts;
    private static int playerSlot;
    private static int enemySlot;
    private static int updateIndex;
    static Actor player;
    static Actor cameraActor;
    static int cursorX;
    private static int lagAccumulator;
    static int maxLevel;
    private static int hudAlpha;
    private static boolean soundReady;
    static int stepIndex;
    private static int scrollX;
    private static int scrollY;
    private static int[] glyphCodes;
    private static byte[] tileBytes;
    private static byte[][][] levelData;
    private static char[] textBuffer;
    private static boolean[] visibleRows;
    private static boolean loaded2;
    private static int bonusRemaining;
    private static int queueX;
    private static int queueTimer;
    private static int queueY;
    private static int queueWidth;
    private static int queueActive;
    private static int queuePriority;
    private static int scrollX2;
    private static int scrollY2;
    private static int bonusValue;
    private static int[] timeBars;
    private static int[] barWidths;
    private static int[] scoreBars;
    public static int exitCode;
    private static int tickBase;
    private static int tickCounter;
    private static boolean cameraMoved;
    private static boolean skipIntro;
    private static int stageIndex;
    private static long lastUpdate;
    private static int hudScale;
    private static boolean showHelp;
    private static boolean showScore;
    private static boolean showTimer;
    private static int progressCount;
    private static int bonusCounter;
    private static int bonusScore;
    private static long elapsedStart;
    private static long elapsedEnd;
    private static int scoreA;
    private static int scoreB;
    private static int infoValue;
    private static int bonusPoints;
    private static int settingsA;
    private static int settingsB;
    private static int settingsCounter;
    private static int settingsValueA;
    private static int settingsValueB;
    private static int settingsSlot;
    private static int settingsIndex;
    private static int settingsFlagA;
    private static int settingsFlagB;
    private static boolean settingsDirty;
    private static int settingsFlagC;

    static {
        // Nine character groups for keypad text entry, one per key. Two groups hold four
        // characters and the rest hold three.
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        scrollX = 0;
        scrollY = 0;
        glyphCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        // Three groups, each of five rows of five bytes.
        levelData = new byte[][][]{{{0, 0, 1, 1, 0}, {1, 0, 3, 2, 3}, {6, 0, 3, 3, 0}, {3, 0, 2, 4, 0}, {4, 1, 2, 5, 0}},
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
        visibleRows = null;
        // Twenty bytes read as ten pairs whose first bytes run 0 to 9 in order.
        byte[] keyOrder = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        loaded2 = true;
        scrollX2 = 0;
        scrollY2 = 0;
        int[][] colorSets = {{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        // timeBars, barWidths and scoreBars each hold three values, one per slot.
        timeBars = new int[]{5000, 5000, 5000};
        barWidths = new int[]{70, 100, 105};
        int[] thresholds = {750, 780, 800};
        scoreBars = new int[]{1000, 1000, 2000};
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
        actionStates = new byte[15];
        keyStates = new byte[15];
        setState(1);
        // These are reset to -1 after setState(1), which overwrites anything setState may have
        // written to them, so all three transition fields start at -1 no matter how setState
        // treats them.
        nextState = -1;
        returnState = -1;
        pendingState = -1;
        needsRedraw = true;
    }

    /**
     * The early return means only the first hide in a row acts. A second hideNotify before any
     * showNotify changes nothing, so stopTimer and the audio stop run once per hidden period.
     */
    public final void hideNotify() {
        if (paused2) return;
        if (!paused2) {
            stopTimer();
            paused2 = true;
            needsRedraw = true;
            // Inputs are cleared here so that a key held when the screen was covered does not stay
            // recorded as down, because its release event may never reach the canvas.
            clearInputs();
            // Any exception from stopping the audio is swallowed, so paused2 and needsRedraw are
            // already set and the pause still takes effect if the audio call fails.
            try {
                AudioResources.queueStopAll();
            } catch (Exception ex) {}
        }
    }

    /**
     * Clears inputs a second time on return, so presses made while the canvas was hidden have no
     * effect. paused3 is raised on every show, including one with no hide before it.
     */
    public final void showNotify() {
        needsRedraw = true;
        paused3 = true;
        clearInputs();
        // Stamping lastFrameTime with the moment of showing keeps any interval measured from it
        // from including the time the canvas was hidden.
        lastFrameTime = System.currentTimeMillis();
        if (paused2) paused2 = false;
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
                // While paused2 is true the loop spins without painting, and it resumes as soon as
                // showNotify clears the flag.
                if (!paused2) {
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

}
