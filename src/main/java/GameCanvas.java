/*
 * Holds the game's shared state in static fields and draws the heads-up display onto the shared
 * `graphics` each frame. `drawScreen` repaints the top and bottom strips in full when
 * `needsRedraw` is set. On other frames it repaints only the parts whose bits are set in
 * `drawFlags`, gated by a bit that rotates with `frameCounter`. `resetLevelData` drops every
 * per-level table, image, sprite and car, so a new level can be loaded into the same fields.
 * Drawing needs `graphics`, `currentLayer`, `player` and `config` to be set beforehand, since none
 * of the helpers check them for null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Every draw helper writes through this shared Graphics, so it must be assigned before
     * `drawScreen` or any clip helper runs.
     */
    static Graphics graphics = null;
    private static byte[] buffer;
    static int frameCounter = 0;

    static int currentState;
    private static boolean needsRedraw;
    private static boolean paused3;
    private static boolean loaded = false;
    static int frameStep;

    private static boolean inGame;
    private static boolean menuActive;
    private static boolean[] dirtyRows;
    private static byte[] config;
    static int gameMode;
    static boolean gameOver;

    static int[] scoreBuffer;
    private static boolean hasSelection;

    static int halfHeight;
    static int progressDen;
    static int drawFlags;
    static Sprite[] layers;
    private static byte[][] anchorOffsets;
    private static Image[][] tileImages;
    private static int effectTimer;

    private static Image flashImage;
    private static Graphics offscreenGraphics;
    private static Sprite currentLayer;
    private static int[] levelParams;
    private static Image background;
    private static int colorPrimary;

    private static Image[][] frameImages;
    private static int colorBorder;
    private static short[] frameWidths;
    static int cellCount;
    static int[] columnHeights;
    static int[] entityY;
    static byte[] entityKind;
    static int actorCount;
    static short[] entityDepth;
    static short[] entitySpeed;
    static short[] entityFlags;
    private static byte[] cellStates;
    private static short[][][] curveSegments;
    static short[][] curvePoints;
    private static int[] animFrames;
    private static int[][] colorTable;
    private static byte[] paletteBytes;
    private static short[][] hitboxA;
    static short[][] hitboxB;
    private static int[] doorGroup;
    static int[] cellValues;
    static byte[] soundBytes;
    static short[] cornerIndex;
    static short[] edgeIndex;
    static byte[] entityDir;

    static int[] pointSegments;
    static int[] pointOffsetsX;
    static int[] pointDepths;
    static int[] pointOffsetsY;
    static int[] pointCurvatures;
    static int[] columnCounts;
    static int[] colCounts;
    static int[] cellTimers;
    private static int[] enemyX;
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidths;
    private static short[] columnCountsShort;
    private static RaceCar[][] cellGrid;
    private static short[] cellCounts;
    private static RaceCar[][] altCellGrid;
    private static int[] leftBounds;
    private static int[] projY;
    private static int[] projAngle;
    private static int[] bottomBounds;
    private static short[] colorIndex;
    private static short[] decorY;
    private static int[] stepTimes;
    private static int[] stepDirs;
    private static int[] stepCounts;
    static RaceCar player;
    static RaceCar cameraActor;
    static int cursorX;
    static int maxLevel;

    private static int queueX;
    private static int queueTimer;
    private static int queueY;
    private static int queueWidth;
    private static int queueActive;
    private static int queuePriority;
    // view-translation baseline: cumulative translate dx/dy applied via Graphics
    private static int scrollX2;
    private static int scrollY2;
    private static int bonusValue;
    private static int[] barWidths;
    private static int[] scoreBars;
    public static int exitCode;
    private static int bonusCounter;
    private static int bonusScore;
    private static int infoValue;

    /**
     * Clears nested arrays row by row before dropping the outer reference. Stops audio queues 0
     * and 1 first, so no level sound keeps playing from arrays that are about to go.
     */
    private static void resetLevelData() {
        levelParams = null;
        AudioResources.queueStop(0);
        AudioResources.queueStop(1);
        pointSegments = null;
        pointOffsetsX = null;
        pointDepths = null;
        pointOffsetsY = null;
        pointCurvatures = null;
        columnCounts = null;
        colCounts = null;
        cellTimers = null;
        enemyX = null;
        clipTops = null;
        clipLeft = null;
        clipWidths = null;
        columnCountsShort = null;
        cellCounts = null;
        if (cellGrid != null) {
            for (int i = 0; i < cellGrid.length; i++) {
                cellGrid[i] = null;
            }
            cellGrid = null;
        }
        if (altCellGrid != null) {
            for (int i = 0; i < altCellGrid.length; i++) {
                altCellGrid[i] = null;
            }
            altCellGrid = null;
        }
        leftBounds = null;
        projY = null;
        projAngle = null;
        background = null;
        columnHeights = null;
        entityY = null;
        entityKind = null;
        entityDepth = null;
        entitySpeed = null;
        entityFlags = null;
        bottomBounds = null;
        colorIndex = null;
        decorY = null;
        doorGroup = null;
        cellValues = null;
        frameWidths = null;
        if (hitboxA != null) {
            for (int i = 0; i < hitboxA.length; i++) {
                hitboxA[i] = null;
            }
            hitboxA = null;
        }
        if (hitboxB != null) {
            for (int i = 0; i < hitboxB.length; i++) {
                hitboxB[i] = null;
            }
            hitboxB = null;
        }
        soundBytes = null;
        cornerIndex = null;
        edgeIndex = null;
        entityDir = null;
        frameImages = null;
        cellStates = null;
        curvePoints = null;
        if (curveSegments != null) {
            for (int i = 0; i < curveSegments.length; i++) {
                if (curveSegments[i] != null) {
                    for (int j = 0; j < curveSegments[i].length; j++) {
                        curveSegments[i][j] = null;
                    }
                    curveSegments[i] = null;
                }
            }
            curveSegments = null;
        }
        stepTimes = null;
        stepDirs = null;
        stepCounts = null;
        RaceCar.shadowSprite = null;
        RaceCar.carSprite = null;
        RaceCar.effectSprite = null;
        currentLayer = null;
        // Each car releases its own tables before the reference is dropped. The null checks let
        // this method run again when no level is loaded.
        if (player != null) {
            player.releaseTables();
            player = null;
        }
        if (cameraActor != null) {
            cameraActor.releaseTables();
            cameraActor = null;
        }
        if (RaceCar.trackTable != null) {
            for (int i = 0; i < RaceCar.trackTable.length; i++) {
                RaceCar.trackTable[i] = null;
            }
            RaceCar.trackTable = null;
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
        animFrames = null;
        paletteBytes = null;
        colorTable = null;
        RaceCar.spriteOffsetX = null;
        RaceCar.spriteOffsetY = null;
        RaceCar.spriteFrames = null;
        RaceCar.spriteDepths = null;
    }

    /** Queues an overlay animation unless one of higher priority is still running. */
    static void queueAnimation(int x, int y, int width, int priority) {
        // An equal priority also replaces the running animation; for example, with priority 3
        // still running, a request of priority 2 is ignored and one of priority 3 takes over.
        if (queueTimer <= 0 || queuePriority <= priority) {
            queueX = x;
            queueY = y;
            queueWidth = width;
            queuePriority = priority;
            queueActive = 1;
            queueTimer = x;
        }
    }

    /**
     * `translate` is relative, so only the difference from the recorded origin is applied. Moving
     * from (0,0) to (10,5) translates by (10,5), and returning to (0,0) translates by (-10,-5).
     * Any translate done elsewhere would leave `scrollX2` and `scrollY2` stale and shift every
     * later clip.
     */
    private static void moveViewport(int x, int y) {
        graphics.translate(x - scrollX2, y - scrollY2);
        scrollX2 = x;
        scrollY2 = y;
    }

    /**
     * Limits drawing to rows 20 to 139, the band between the 20-pixel top strip and the bottom
     * strip starting at row 140.
     */
    static void clipHud() {
        clipBand(20, 120);
    }

    /**
     * Subtracts the current translation so the band is given in screen coordinates whatever
     * `moveViewport` last set. When `currentState` is 48 or more, the clip is left unchanged.
     */
    private static void clipBand(int top, int height) {
        if (currentState < 48) {
            graphics.setClip(0 - scrollX2, top - scrollY2, 128, height);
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

    private static void drawScreen() {
        graphics.setClip(0, 0, 128, 160);
        // Mode 7 forces the full static repaint on every frame.
        if (gameMode == 7)
            needsRedraw = true;
        moveViewport(0, 0);
        // Exactly one of bits 0 to 5 is set and cycles with `frameCounter`; for example, frame 8
        // gives 8 % 6 = 2 and flags = 4. Each gated update below runs only on its own frame of the
        // six.
        int flags = 1 << (frameCounter % 6);

        clipBand(0, 160);

        // Static HUD parts, drawn while a full redraw is pending.
        if (needsRedraw) {
            // Bit 0x40 is included in every gate mask below, so a full repaint also refreshes all
            // the changing parts on this frame.
            flags |= 0x40;
            graphics.setColor(colorPrimary);
            fillClippedRect(0, 0, 128, 20);
            graphics.setColor(colorBorder);
            fillClippedRect(0, 140, 128, 20);
            if (currentState != 52) {
                drawMarkers();
            }
            if (gameMode == 0 || gameMode == 4 || gameMode == 5) {
                currentLayer.draw(graphics, 1, 1,5,0);
                currentLayer.draw(graphics, 14, 28, 5, 0);
                currentLayer.draw(graphics, 0, 41, 5, 0);
                currentLayer.draw(graphics, 14, 63, 5, 0);
            }
            if (gameMode == 2 || gameMode == 1) {
                currentLayer.draw(graphics, 0, 1, 5, 0);
                currentLayer.draw(graphics, 14, 28, 5, 0);
            }
            if (gameMode == 0 || gameMode == 4 || gameMode == 5) {
                // Shows the lap total with the same digit sprites as the current lap, where digit
                // n is sprite 2 + n.
                currentLayer.draw(graphics, 2 + maxLevel, 67, 5, 0);
            }
            if (gameMode == 1 || gameMode == 2) {
                currentLayer.draw(graphics, 2 + maxLevel, 32, 5, 0);
            }

            if (gameMode != 7) {
                drawStringById(52, 102, 150, 20);
            }
            // mark the changing HUD parts for redraw
            drawFlags = 328184;
            if (gameMode == 3) {
                drawStringById(1, 3, 5, 20);
                // `config[1]` indexes `barWidths`, so both must be loaded for mode 3.
                drawNumber(barWidths[config[1]], 0x30, 0, 0, 78, 5, 20);
                currentLayer.draw(graphics, 14, 71, 5, 0);
            }
            if (gameMode == 6) {
                drawStringById(9, 2, 2, 20);
            }
            if (gameMode == 1) {
                drawStringById(70, 30, 12, 20);
            }
            if (gameMode == 7) {
                drawStringById(4, 2, 5, 20);
                drawNumber(1000, -1, 0, 0, 60, 5, 20);
                currentLayer.draw(graphics, 14, 57, 5, 0);
            }
        }

        if (gameMode != 1 && gameMode != 3 && gameMode != 2 && gameMode != 6 && gameMode != 7) {
            drawTimeText(scoreBuffer[20], 0, 125, 5, 24, true, colorPrimary);
        }
        if (drawFlags != 0) {
            graphics.setColor(colorPrimary);
        }

        // The lap count is clamped to 1..`maxLevel` before choosing sprite 3 + laps - 1. Laps 0
        // shows sprite 3, and laps 5 with `maxLevel` 3 shows sprite 5, the last digit.
        if ((drawFlags & 8) != 0 && (flags & 0x44) != 0) {
            if (gameMode == 0 || gameMode == 5 || gameMode == 4) {
                fillClippedRect(57, 5, 6, 7);
                currentLayer.draw(graphics, 3 + Math.min(Math.max(player.laps, 1), maxLevel) - 1,
                        57, 5, 0); // current lap digit
                drawFlags &= ~8;
            }
            if (gameMode == 1 || gameMode == 2) {
                fillClippedRect(20, 5, 6, 7);
                currentLayer.draw(graphics, 3 + Math.min(Math.max(player.laps, 1), maxLevel) - 1,
                        20, 5, 0); // current lap digit
                drawFlags &= ~8;
            }
        }
        if (gameMode == 0 || gameMode == 5 || gameMode == 4 && (drawFlags & 0x10) != 0 && (flags & 0x48) != 0) {
            fillClippedRect(20, 5, 8, 10);
            currentLayer.draw(graphics, 16 + cursorX, 20, 5, 0);
            drawFlags &= ~0x10;
        }
        if (gameMode == 1) {
            drawTimeText(scoreBuffer[20], 0, 125, 5, 24, true, colorPrimary);
            drawTimeText(exitCode, 0, 125, 12, 24, true, colorPrimary);
        }
        if (gameMode == 2) {
            fillClippedRect(60, 5, 25, 10);
            drawNumber(bonusValue, -1, 0, 0, 85, 5, 24);
            drawNumber(scoreBars[config[1]], -1, 0, 0, 115, 5, 24);
            currentLayer.draw(graphics, 14, 88, 5, 0);
        }
        if (gameMode == 7) {
            fillClippedRect(38, 5, 18, 10);
            drawNumber(infoValue, -1, 0, 0, 56, 5, 24);
        }
        if (gameMode == 6) {
            fillClippedRect(49, 2, 20, 7);
            drawNumber(bonusScore / 1000, 0x2f, 0, 0, 49, 2, 20);
        }
        if (gameMode != 2 && gameMode != 1 && gameMode != 3 && gameMode != 6 && gameMode != 7) {
            // Draws the `actorCount` digit, which is repainted only on frames where bit 3 or 0x40
            // is set.
            if ((drawFlags & 0x20) != 0 && (flags & 0x48) != 0) {
                fillClippedRect(32, 5, 6, 7);
                currentLayer.draw(graphics, 3 + actorCount, 32, 5, 0);
                drawFlags &= ~0x20;
            }
        }
        if (gameMode == 3) {
            fillClippedRect(44, 5, 27, 7);
            drawNumber(bonusCounter, 0x30, 0, 0, 68, 5, 24);
        }
        // race position strip: both cars placed by their distance covered
        if ((!gameOver || player.speed != 0) && (gameMode == 5 || gameMode == 4)) {
            currentLayer.draw(graphics, 36, 10, 30, 0);
            currentLayer.draw(graphics, gameMode == 5 ? 35 : 34,
                    20, 117 - 96 * (cameraActor.segment + (cameraActor.laps - 1) * cellCount)
                            / (2 * cellCount),
                    0);
            currentLayer.draw(graphics, 37,
                    14, 122
                            - 96 * (cameraActor.segment + (cameraActor.laps - 1) * cellCount)
                                    / (2 * cellCount),
                    0);
            currentLayer.draw(graphics, 37,
                    10, 122
                            - 96 * (player.segment + (player.laps - 1) * cellCount)
                                    / (2 * cellCount),
                    1);
        }

        // speedometer number
        if ((drawFlags & 0x10000) != 0 && (flags & 0x60) != 0 && gameMode != 7) {
            graphics.setColor(colorBorder);
            fillClippedRect(84, 150, 16, 9);
            int speed = player.speed;
            int t = speed == 0 ? 0
                    : hasSelection ? (speed * 36 / 10) >> 12 :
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
            effectTimer -= frameStep;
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
        // offset. With `halfHeight` at half of `progressDen`, barPos is 15 + 17 pixels, giving a
        // 15-pixel fill. `progressDen` must be non-zero.
        currentLayer.draw(graphics, 30, 12, 154, 0);

        int barFull = 122880;
        int barPos = 122880 * halfHeight / progressDen + (17 << 12);
        int barEnd = (17 << 12) + barFull;
        // The remaining boost extends the fill, and each step is clamped so barPos never passes
        // `barEnd`, the point 30 pixels past the start.
        if (RaceCar.boostLeft > 0) {
            int barStep = ((barFull << 10) / progressDen) * RaceCar.boostLeft / (20000);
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
        currentLayer.draw(graphics, 31, 12, 154, 0);
    }

    /**
     * Top y that vertically centres a menu of {@code row} + 1 rows, 15 pixels apart.
     */
    private static int menuRowOffset(int row) {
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
