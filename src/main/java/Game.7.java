/*
 * Static state and routines for a racing game screen drawn on a Canvas. initLevel resets the
 * camera, scores, timers and car table for the current gameMode, and insertSorted files each
 * visible car into per-cell draw lists ahead of the camera. Menus move through menuLayout rows,
 * with a stack of visited nodes and per-slot cursors driven by negative actionStates entries.
 * Drawing always goes through the shared graphics field, which beginOffscreen and endOffscreen
 * swap for a back buffer in strict pairs. Separate routines handle an elapsed-time clock, a
 * loading bar and a score bonus.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   private static int[] dataTable;
   private static int[] indexTable;
   private static int[] offsetTable;
   private static int[] paramTable;
   private static int[] limitTable;
   private static int[][] menuLayout;
   private static byte[] byteData;
   private static int[] rangeTable;
   private static int[] stepTable;
   private static int[] targetTable;
   private static int[] unitTable;
   private static int[] valueTable;
   /**
    * Current draw target read by every drawing routine; beginOffscreen points it at the back
    * buffer until endOffscreen restores it.
    */
   static Graphics graphics = null;
   /**
    * Per-action input states; a negative entry counts as a press in handleMenuInput, checkKeys and
    * runMenuScreen.
    */
   static byte[] actionStates;
   private static byte[] buffer;
   private static boolean confirmPressed;
   private static long frameTimestamp;
   private static boolean needsRedraw;
   private static String statusText;
   private static Graphics backBuffer;
   private static Image offscreenImage;
   private static Graphics savedGraphics = null;
   private static long startTime;
   private static String playerName;
   /**
    * Cursor position per menu slot; clearMenuState resets the first ten.
    */
   private static int[] menuCursor;
   private static boolean menuActive;
   private static boolean[] dirtyRows;
   /**
    * Stack of menu node indices, one per depth, pushed by enterMenu and popped by goBack.
    */
   private static int[] lastCursor;
   private static int menuDepth;
   private static int menuNode;
   private static byte[] config;
   static int gameMode;
   /**
    * Its length of 3 is what gameMode 2 uses as cursorX.
    */
   private static int[] menuTextLengths = new int[3];
   private static boolean flagX;
   static boolean gameOver;
   static int[] scoreBuffer;
   static int toggle;
   /**
    * Starts at 1; upgradeProgress raises it to at most 16.
    */
   private static byte difficulty2 = 1;
   private static byte flagA;
   static int halfHeight;
   static int progressDen;
   private static long frameCounter2;
   static int drawFlags;
   private static int startRow;
   private static int scrollLimit;
   private static Sprite[] cache;
   private static Sprite[] buttonSprites;
   private static int effectTimer;
   private static int effectValue;
   private static Image flashImage;
   private static Graphics offscreenGraphics;
   private static int effectType;
   static Sprite[] barSprites;
   private static int timerLimit;
   private static boolean timerRunning;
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
   private static int skyOffset;
   private static int sortBase;
   private static int skyHeight;
   private static int dirtyFlag;
   static int cellCount;
   static int actorCount;
   static int[] pointSegments;
   private static short[] columnCounts;
   /**
    * Per-cell draw lists ordered by descending segProgress, with their lengths in columnCounts.
    */
   private static RaceCar[][] cellGrid;
   private static short[] cellCounts;
   /**
    * Cars of kind 0 or 4 per cell in arrival order, counted by cellCounts.
    */
   private static RaceCar[][] altCellGrid;
   static RaceCar player;
   static RaceCar cameraActor;
   static int cursorX;
   private static int lagAccumulator;
   static int maxLevel;
   static int stepIndex;
   private static byte[] flagBits2;
   private static boolean loaded2;
   private static int bonusValue;
   public static int exitCode;
   private static int tickBase;
   private static int tickCounter;
   private static int bonusCounter;
   private static int bonusScore;
   /**
    * An elapsedEnd of zero means the clock is still running.
    */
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
   private static int settingsFlagA;
   private static int settingsFlagB;
   private static int settingsFlagC;

   // Adds a visible car to its cell's draw list, kept ordered by progress within the segment.
   private static void insertSorted(RaceCar car) {
      if (!car.ready) {
         return;
      }

      int cell;
      // Cell is the car's segment distance ahead of pointSegments[0], wrapped around the track;
      // with cellCount 40, first segment 38 and car segment 2, cell is -36 + 40 = 4.
      if ((cell = car.segment - pointSegments[0]) < 0) {
         cell += cellCount;
      }

      // Cells 0 to 6 always qualify, cell 7 only for cars short of cameraY, and project must also
      // succeed before the car is listed.
      if ((cell < 7 || cell == 7 && car.segProgress < cameraY) && car.project(cell)) {
         int count = columnCounts[cell];
         RaceCar[] where = cellGrid[cell];
         int n = 0;
         // A full row leaves the car out of the draw list, but it can still be added to
         // altCellGrid below.
         if (count < where.length) {
            // Stops at the first car with lower progress, so cars with equal progress stay ahead
            // of the newcomer.
            for(; n < count && where[n].segProgress >= car.segProgress; ++n) {
            }

            // Shifts the tail one place right to open slot n.
            while(count > n) {
               where[count] = where[count - 1];
               --count;
            }

            where[n] = car;
            ++columnCounts[cell];
         }

         if (car.kind == 0 || car.kind == 4) {
            altCellGrid[cell][cellCounts[cell]] = car;
            ++cellCounts[cell];
         }
      }
   }

   /**
    * Requires player, cameraActor, scoreBuffer and config to be set; in gameMode 7 the player
    * keeps its placement and cameraActor stays ready.
    */
   private static void initLevel() {
      focalLength = 128;
      cameraHeight = 1080;
      dirtyFlag = 0;
      flagX = false;
      gameOver = false;
      bonusCounter = 0;
      bonusValue = 0;
      exitCode = 0;
      tickBase = 0;
      player.landed = true;
      bonusScore = 15000;
      if (gameMode == 7) {
         scoreA = 0;
         scoreB = 0;
         infoValue = 0;
         bonusPoints = 0;
      }

      if (gameMode != 7) {
         cameraActor.ready = false;
      }

      if (gameMode != 7) {
         player.placeOnTrack(0, cellCount - 1, 1023, 0);
         player.phase = 0;
         RaceCar.speedIndex = 1;
         player.ready = true;
         RaceCar.skidSprite = -1;
      }

      cameraCol = 0;
      baseLevel = 0;
      currentIndex = player.segment;
      // The camera trails the player by 640 within a 1024-unit segment; at segProgress 200 this
      // gives -440, so it becomes 584 in the previous segment, wrapping segment 0 to cellCount -
      // 1.
      cameraY = player.segProgress - 640;
      cameraX = player.lanePos;
      scanIndex = 0;
      drawCount = 0;
      drawOffsetX = 0;
      if (cameraY < 0) {
         cameraY += 1024;
         --currentIndex;
         if (currentIndex < 0) {
            currentIndex += cellCount;
         }
      }

      skyOffset = 0;
      horizonY = 67;
      halfHeight = progressDen / 4;
      lagAccumulator = 0;
      cameraX = player.lanePos;
      if (gameMode != 7) {
         RaceCar.resetToLeader();
      }

      // cursorX is 1 for modes 1, 4 and 5, 3 for mode 2, and actorCount otherwise; startRow copies
      // it later.
      if (gameMode != 4 && gameMode != 5) {
         if (gameMode == 1) {
            cursorX = 1;
         } else if (gameMode == 2) {
            cursorX = menuTextLengths.length;
         } else {
            cursorX = actorCount;
         }
      } else {
         cursorX = 1;
      }

      frameCounter2 = 0L;
      // maxLevel is config[1] + 1 in mode 0, 1 in mode 6 and 3 otherwise, then overridden to 2 for
      // modes 4 and 5 after scoreBuffer is cleared.
      if (gameMode == 0) {
         maxLevel = 1 + config[1];
      } else if (gameMode == 6) {
         maxLevel = 1;
      } else {
         maxLevel = 3;
      }

      for(int i = 0; i < scoreBuffer.length; ++i) {
         scoreBuffer[i] = 0;
      }

      stepIndex = 0;
      if (gameMode == 4 || gameMode == 5) {
         maxLevel = 2;
      }

      effectTimer = 0;
      effectType = -1;
      effectValue = -1;
      // The flash image and its Graphics are built once and reused across levels.
      if (flashImage == null) {
         flashImage = Image.createImage(100, 18);
         offscreenGraphics = flashImage.getGraphics();
      }

      skyHeight = sortBase;
      skyOffset = 0;
      RaceCar.clearPending();
      timerLimit = 0;
      timerRunning = false;
      drawFlags = 0;
      startRow = cursorX;
      scrollLimit = 1024;
      cameraRow = 0;
      drawOffsetY = 0;
      cameraOffset = 0;
      RaceCar.flashTimer = 0;
      RaceCar.boostLeft = 0;
      if (gameMode != 7) {
         // The first three rows get 30 * frameCounter / 128 and the rest 20 * frameCounter / 128;
         // frameCounter 64 gives 15 and 10. Column 0 copies column 1, and column 2 holds the row
         // index.
         for(int i = 0; i < actorCount; ++i) {
            if (i < 3) {
               RaceCar.trackTable[i][1] = 30 * RaceCar.frameCounter >> 7;
            } else {
               RaceCar.trackTable[i][1] = 20 * RaceCar.frameCounter >> 7;
            }

            RaceCar.trackTable[i][0] = RaceCar.trackTable[i][1];
            RaceCar.trackTable[i][2] = i;
         }
      }

   }

   /**
    * Clears cursors and dirty flags for ten slots and returns to root node 0 at depth 0.
    */
   private static void clearMenuState(int state) {
      for(int i = 0; i < 10; ++i) {
         menuCursor[i] = 0;
         dirtyRows[i] = false;
      }

      menuDepth = 0;
      menuNode = 0;
      menuActive = true;
   }

   /**
    * Column 0 of a menuLayout row is the state to enter, and columns from 3 hold the child node
    * for each option, with -1 meaning go back.
    */
   private static void enterMenu(int index) {
      int next;
      if ((next = menuLayout[menuNode][index + 3]) == -1) {
         goBack();
      } else {
         int target = menuLayout[next][0];
         lastCursor[menuDepth] = menuNode;
         // A child whose state is -1 calls persistState(true) before setState.
         if (-1 == target) {
            persistState(true);
         }

         setState(target);
         menuNode = next;
         ++menuDepth;
      }
   }

   /**
    * At depth 0 nothing happens; otherwise the parent node is popped and its state re-entered.
    */
   private static void goBack() {
      if (menuDepth > 0) {
         --menuDepth;
         menuNode = lastCursor[menuDepth];
         menuActive = true;
         setState(menuLayout[menuNode][0]);
      }
   }

   /**
    * Returns true when the menu is active and action 6 or 13 is pressed; otherwise the cursor
    * moves with wraparound and false is returned.
    */
   private static boolean handleMenuInput(int slot, int count, int downKey, int upKey) {
      if (menuActive && (actionStates[6] < 0 || actionStates[13] < 0)) {
         return true;
      } else {
         if (actionStates[downKey] < 0) {
            // With count 2, pressing downKey at 0 wraps to 1; if both keys are pressed in one
            // frame, the two moves cancel but the row is still marked dirty.
            if (menuCursor[slot] <= 0) {
               menuCursor[slot] = count - 1;
            } else {
               --menuCursor[slot];
            }

            dirtyRows[slot] = true;
         }

         if (actionStates[upKey] < 0) {
            if (menuCursor[slot] >= count - 1) {
               menuCursor[slot] = 0;
            } else {
               ++menuCursor[slot];
            }

            dirtyRows[slot] = true;
         }

         return false;
      }
   }

   private static void drawButtons(boolean showFirst, boolean showSecond) {
      if (showFirst) {
         drawSelector(false);
      }

      if (showSecond) {
         drawSelector(true);
      }

   }

   /**
    * Passing false draws frame 149 at (1, 100), true draws it at (0, 0); drawButtons draws false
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

      buttonSprites[2].draw(graphics, x, y, 149, 0);
   }

   /**
    * Sprite 8 is loaded from resource "/11" only while its cache slot is empty; a failed load is
    * ignored.
    */
   private static void drawTitle() {
      if (cache[8] == null) {
         try {
            AudioResources.open("/11");
            loadSprite(8, true);
            AudioResources.close();
         } catch (Exception ignored) {
         }
      }

      buttonSprites[0].draw(graphics, 0, 0, 0, 0);
      cache[8].draw(graphics, 0, 0, 0, 0);
      barSprites[0].frameIndex = 0;
      drawStringById(tickCounter, 59, 6, 17);
   }

   /**
    * Only slot 0 reacts; any of actions 5, 6, 7 or 13 flips toggle between 0 and 1.
    */
   private static boolean checkKeys(int slot) {
      boolean pressed = false;
      if (slot == 0
              && (
              actionStates[5] < 0
                      || actionStates[7] < 0
                      || actionStates[6] < 0
                      || actionStates[13] < 0
      )) {
         toggle = (toggle + 1) % 2;
         pressed = true;
      }

      if (pressed) {
         // Both states stop all queued sounds, and toggle 1 also queues sound 8.
         if (toggle == 0) {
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
   private static void flushOffscreen() {
      if (offscreenImage != null) {
         graphics.drawImage(offscreenImage, 0, 0, 0);
      }

   }

   /**
    * While needsRedraw is set, the static background is rendered once into the back buffer; every
    * call then copies it and draws the two options.
    */
   private static boolean runMenuScreen(int slot) {
      if (needsRedraw) {
         menuCursor[slot] = 0;
         needsRedraw = false;
         beginOffscreen();
         clipBand(0, 160);
         buttonSprites[0].draw(graphics, 0, 0, 0, 0);
         drawStringById(101, 64, 47, 3);
         drawSelector(true);
         drawSelector(false);
         endOffscreen();
         clipBand(0, 160);
      }

      flushOffscreen();

      for(int i = 0; i < 2; ++i) {
         if (i == menuCursor[menuDepth]) {
            barSprites[0].frameIndex = 1;
            // The highlight sits 13 pixels per option below y 60, while option text rows start at
            // y 73.
            buttonSprites[1].draw(graphics, 0, 12, 60 + menuCursor[menuDepth] * 13, 0);
         } else {
            barSprites[0].frameIndex = 0;
         }

         drawStringById(i + 99, 64, 73 + i * 13, 3);
      }

      // Action 14 resets the slot cursor and reports completion; otherwise two options are handled
      // with keys 3 and 9.
      if (actionStates[14] < 0) {
         menuCursor[slot] = 0;
         return true;
      } else {
         return handleMenuInput(slot, 2, 3, 9);
      }
   }

   private static void drawPanelBoth(boolean both) {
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

      buttonSprites[2].draw(graphics, x, y, 149, 0);
   }

   private static void upgradeProgress() {
      // Each call below the cap sets bit config[2] of flagBits2[config[1]]; reaching 6 raises
      // flagA by one and reaching 11 sets it to 15.
      if (difficulty2 <= 15) {
         ++difficulty2;
         flagBits2[config[1]] = (byte)(flagBits2[config[1]] | 1 << config[2]);
         if (difficulty2 == 6) {
            ++flagA;
         }

         if (difficulty2 == 11) {
            flagA = 15;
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

   static void startTimer() {
      timerLimit = 12000;
      timerRunning = true;
   }

   /**
    * Progress 0 or force redraws the whole frame, including the name panel while loaded2 is false.
    */
   private static void drawLoadingBar(int progress, boolean force) {
      if (progress == 0 || force) {
         buttonSprites[0].draw(graphics, 0, 0, 0, 0);
         buttonSprites[0].draw(graphics, 1, 5, 15, 0);
         if (!loaded2) {
            graphics.setColor(16768256);
            fillClippedRect(40, 25, 80, 90);
            drawStringAlt(wrapLines(playerName, 0, 75), 45, 30, 20);
         }

         graphics.setColor(15132390);
         fillClippedRect(39, 144, 50, 2);
         barSprites[0].frameIndex = 0;
         drawString("LOAD...", 64, 149, 1);
      }

      if (progress > 0) {
         graphics.setColor(16747057);
         // Bar width is progress * 100 / 26 / 2, so progress 13 gives 25 pixels and 26 fills all
         // 50.
         fillClippedRect(39, 144, progress * 100 / 26 / 2, 2);
      }

   }

   private static void loadSettings() {
      settingsA = FixedConstants.step25;
      settingsB = FixedConstants.step5;
      settingsCounter = 0;

      try {
         // Scales the cosine and sine of settingsA by 35 and converts them from fixed point; if
         // either call throws, the remaining settings values are left unchanged.
         settingsValueA = AudioResources.fixedToInt(35 * AudioResources.cosine(settingsA));
         settingsValueB = AudioResources.fixedToInt(35 * AudioResources.sine(settingsA));
      } catch (Exception ignored) {
      }

      settingsSlot = 0;
      settingsFlagA = 0;
      settingsFlagB = 0;
      settingsFlagC = 0;
   }

   /**
    * Awards points for the first band whose limit exceeds the absolute value of settingsValueA:
    * below 11 gives 400, 21 gives 300, 31 gives 200, 41 gives 100, and nothing beyond that. A
    * value of -25 fails the limits 11 and 21 and gets 200.
    */
   private static void computeBonus() {
      for(int i = 0; i < 4; ++i) {
         if ((settingsValueA > 0 ? settingsValueA : -settingsValueA) < (i + 1) * 10 + 1) {
            bonusPoints = (4 - i) * 100;
            infoValue += bonusPoints;
            return;
         }
      }

   }
}
