/*
 * Game is a canvas that runs as a Runnable and sets up a level in numbered steps, one step per
 * call to restart, so a long load can be spread over many calls. All steps share the static fields
 * below. Early steps allocate buffers and parse the chosen track's record from a binary resource
 * into colors, curves, triggers and per-segment tables. Later steps build road strip images,
 * create the player and rival cars, and fill the sprite slots. Order matters: step 3 fills
 * levelParams before steps 5 and 7 read it, and step 11 opens the resource that step 12 reads
 * from.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
  private static int[] values;
  
  /**
   * Row chosen by levelData[..][1]; column 0 is the byte offset at which step 3 seeks into the
   * track resource.
   */
  private static int[][] stageTable;
  
  /**
   * Row chosen by a level number; column 0 is passed to loadLevel when creating the player and the
   * rival cars.
   */
  private static int[][] levelIndex;
  
  private static boolean paused = false;
  
  private static byte[] buffer;
  
  static int frameCounter = 0;
  
  private static byte nextState;
  
  private static int difficulty;
  
  /**
   * Entries 1 and 2 select the levelData row and column; entry 0 selects the codes row that sets
   * the player sprite's frame.
   */
  private static byte[] config;
  
  private static int[][] keyMap;
  
  static int gameMode;
  
  private static byte[][] codes;
  
  /**
   * Flat table addressed as row * 5 + column; step 1 sets the entry for the current config pair to
   * 1.
   */
  private static byte[] actors;
  
  static int progressDen;
  
  static Sprite[] layers;
  
  private static Sprite[] cache;
  
  /**
   * Scratch pixel buffer for the road strips built in step 7. It is never allocated here and must
   * already hold at least 2 * 398 = 796 ints.
   */
  private static int[] decodeBuffer;
  
  private static byte[][] carPalettes;
  
  private static Image[][] tileImages;
  
  static Sprite[] spriteBank;
  
  private static Sprite currentLayer;
  
  /**
   * Seven parameters read in step 3 at indices 0 and 2 to 6; index 1 is never written. Set to null
   * at the end of step 7, so any step reading it must run before then.
   */
  private static int[] levelParams;
  
  private static Image background;
  
  private static int sortBase;
  
  private static int viewHeight;
  
  private static int skyColor;
  
  private static int groundColor;
  
  private static int fogColor;
  
  private static int wallColor;
  
  private static int altColor;
  
  private static int ambientLight;
  
  private static Image[][] frameImages;
  
  private static int colorBorder;
  
  private static int colorFg;
  
  static int speed;
  
  static int tileHeight;
  
  private static int colorOdd;
  
  static byte animFrames2;
  
  /**
   * One entry per strip in frameImages[0]: strip width divided by animFrames2, e.g. 398 / 4 = 99.
   */
  private static short[] frameWidths;
  
  static int halfTile;
  
  static int offsetY;
  
  private static int bitCount;
  
  private static int flagBits2;
  
  static int cellCount;
  
  /**
   * Per-segment values derived from a signed 5-bit field as (v << 11) / 360; for v in -16..15 this
   * gives -91..85.
   */
  static int[] entityY;
  
  static int[] entityX;
  
  static byte[] entityKind;
  
  static int actorCount;
  
  static short[] entityDepth;
  
  static short[] entitySpeed;
  
  static short[] entityFlags;
  
  private static int curveCount;
  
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
  
  /**
   * Per-segment index into soundBytes and cornerIndex. Values of 4096 or more mark an entry merged
   * in from the extra tile list, at position value - 4096.
   */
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
  
  private static RaceCar[][] cellGrid;
  
  private static short[] cellCounts;
  
  private static RaceCar[][] altCellGrid;
  
  private static int horizonLimit;
  
  private static int[] leftBounds;
  
  private static int[] projY;
  
  private static int[] projAngle;
  
  private static int spreadOffset;
  
  private static int shadeNear;
  
  private static int shadeFar;
  
  private static int doorCount;
  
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
  
  static RaceCar player;
  
  static RaceCar opponent;
  
  private static byte[][][] levelData;
  
  /**
   * One flag per sprite slot 0..10. Steps 9 to 11 set flags, step 12 loads each flagged slot, and
   * step 24 discards the array.
   */
  private static boolean[] dirty;
  
  private static int stageLength;
  
  private static int level;
  
  private static boolean dirty2;
  
  // Runs one step of level loading; returns false once the last step is reached.
  private static boolean restart(int paramInt) {
    // Set on every call, whatever step number is passed.
    dirty2 = true;
    switch (paramInt) {
      case 1:
        // Step 1 marks the current track pair as reached in actors, loads progress, and allocates
        // the eleven slot flags before later steps set them.
        spriteBank[0].reloadPalette();
        actors[config[1] * 5 + config[2]] = 1;
        loadProgress(true);
        dirty = new boolean[11];
        // Asks for a collection before the next resource is opened and its entries are loaded,
        // which may free memory held by earlier objects.
        System.gc();
        AudioResources.open("/7");
        AudioResources.loadEntries(0, difficulty);
        cache[8] = null;
        break;
      case 2:
        // Step 2 derives the player count from the track's stage value plus 5 and allocates the
        // fixed-size per-column work arrays used by later rendering.
        stageLength = 5 + levelData[config[1]][config[2]][1];
        AudioResources.open("/10");
        AudioResources.createPlayer(1);
        AudioResources.createPlayer(2);
        AudioResources.createPlayer(stageLength);
        pointSegments = new int[8];
        pointOffsetsX = new int[9];
        pointDepths = new int[9];
        pointOffsetsY = new int[9];
        pointCurvatures = new int[8];
        colCounts = new int[8];
        cellStates = new int[8];
        cellTimers = new int[8];
        enemyX = new int[9];
        clipTops = new int[8];
        clipLeft = new int[9];
        clipWidths = new int[9];
        columnCounts = new short[8];
        cellGrid = new RaceCar[8][10];
        cellCounts = new short[8];
        altCellGrid = new RaceCar[8][10];
        leftBounds = new int[9];
        projY = new int[9];
        projAngle = new int[9];
        horizonLimit = 140;
        break;
      case 3: {
        // Step 3 parses the track resource. The seek offset comes from stageTable, and trackIdx
        // picks which of the stored tracks supplies the optional fields.
        int offset = stageTable[levelData[config[1]][config[2]][1]][0];
        byte trackIdx = levelData[config[1]][config[2]][0];
        int skipGroups = 0;
        try {
          AudioResources.open("/2");
          AudioResources.seekTo(offset);
          int trackCount = AudioResources.readUnsignedByte();
          // Each track header is 14 bytes. For the chosen track, byte 7 gives how many segment
          // groups to skip further down (7 + 1 + 6 = 14); other tracks are skipped whole.
          for (int b = 0; b < trackCount; b++) {
            if (b == trackIdx) {
              AudioResources.skip(7);
              skipGroups = AudioResources.readUnsignedByte();
              AudioResources.skip(6);
            } else {
              AudioResources.skip(14);
            } 
            // A count of 5-byte records follows each header; they are skipped for every track.
            int j = AudioResources.readUnsignedByte();
            AudioResources.skip(j * 5);
            // Then a count of 4-byte records (byte, byte, short). Only the chosen track keeps them
            // as extra tiles, and only when the count is above zero.
            j = AudioResources.readUnsignedShort();
            if (b == trackIdx && j > 0) {
              extraTiles = new byte[j];
              extraPosIndex = new short[j];
              extraIds = new short[j];
              for (int b1 = 0; b1 < j; b1++) {
                extraTiles[b1] = (byte)AudioResources.readUnsignedByte();
                extraPosIndex[b1] = (short)AudioResources.readUnsignedByte();
                extraIds[b1] = (short)AudioResources.readUnsignedShort();
              } 
            } else {
              AudioResources.skip(j << 2);
            } 
          } 
          // After the track list come the shared level values, read field by field. Every unnamed
          // read only advances the stream and must stay, or each later field would shift.
          levelParams = new int[7];
          levelParams[0] = AudioResources.readUnsignedByte();
          sortBase = AudioResources.readUnsignedByte();
          viewHeight = AudioResources.readUnsignedByte();
          // colors are stored as three RGB bytes
          skyColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          groundColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          fogColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          wallColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          altColor = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          ambientLight = AudioResources.readUnsignedShort();
          levelParams[2] = AudioResources.readUnsignedByte();
          levelParams[3] = AudioResources.readUnsignedByte();
          levelParams[4] = AudioResources.readUnsignedShort();
          levelParams[5] = AudioResources.readUnsignedShort();
          levelParams[6] = AudioResources.readUnsignedShort();
          colorBorder = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          colorFg = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          speed = AudioResources.readUnsignedShort();
          tileHeight = AudioResources.readUnsignedShort();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          AudioResources.readUnsignedByte();
          // upper bits: frame count, lower bits: frame flags
          byte packed = (byte)AudioResources.readUnsignedByte();
          animFrames2 = (byte)((packed & 0x70) >> 4);
          flagBits2 = (byte)(packed & 0xF);
          // Worked example: speed 100 and 4 frames give halfTile 200 / 4 = 50 and offsetY -(50 *
          // 4) / 2 + 25 = -75, so the frames centre on zero.
          halfTile = (speed << 1) / animFrames2;
          offsetY = -(halfTile * animFrames2) / 2 + halfTile / 2;
          bitCount = 0;
          // Counts the set flag bits among the lowest animFrames2 bits; flags 0b0101 with 4 frames
          // give bitCount 2.
          for (int b = 0; b < animFrames2; b++) {
            if ((flagBits2 >> b & 0x1) == 1)
              bitCount++; 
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
          spreadOffset = AudioResources.readUnsignedShort();
          shadeNear = AudioResources.readUnsignedByte();
          shadeFar = AudioResources.readUnsignedByte();
          doorCount = AudioResources.readUnsignedByte();
          decorCount = AudioResources.readUnsignedByte();
          // Each decor record is 7 bytes: an RGB color and two shorts. A count of zero leaves all
          // three arrays null, so readers must check for null.
          if (decorCount != 0) {
            bottomBounds = new int[decorCount];
            colorIndex = new short[decorCount];
            decorY = new short[decorCount];
            for (int b = 0; b < decorCount; b++) {
              bottomBounds[b] = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF;
              colorIndex[b] = (short)AudioResources.readUnsignedShort();
              decorY[b] = (short)AudioResources.readUnsignedShort();
            } 
          } else {
            bottomBounds = null;
            colorIndex = null;
            decorY = null;
          } 
          // k records of 8 bytes each. k also sizes tileImages and carPalettes later as k + 6.
          int k = AudioResources.readUnsignedShort();
          if (k > 0) {
            doorGroup = new int[k];
            cellValues = new int[k];
            hitboxA = new short[k][];
            hitboxB = new short[k][];
            for (int b = 0; b < k; b++) {
              // 255 marks an absent value
              int i = AudioResources.readUnsignedByte();
              int b1 = (i == 255) ? -1 : i;
              i = AudioResources.readUnsignedByte();
              int b2 = (i == 255) ? -1 : i;
              i = AudioResources.readUnsignedByte();
              int m = (i == 255) ? -1 : i;
              i = AudioResources.readUnsignedByte();
              int n = (i == 255) ? -1 : i;
              // A pair is stored only when both halves are present; otherwise that row of hitboxA
              // or hitboxB stays null.
              if (b1 >= 0 && b2 >= 0) {
                hitboxA[b] = new short[2];
                hitboxA[b][0] = (short)b1;
                hitboxA[b][1] = (short)b2;
              } 
              if (m >= 0 && n >= 0) {
                hitboxB[b] = new short[3];
                hitboxB[b][0] = (short)m;
                hitboxB[b][1] = (short)n;
                // The third hitboxB slot starts at 0 and is not read from the stream.
                hitboxB[b][2] = 0;
              } 
              doorGroup[b] = AudioResources.readUnsignedShort();
              cellValues[b] = AudioResources.readUnsignedShort();
            } 
          } 
          // Each curve holds an optional list of j point pairs (2j shorts) and then a counted list
          // of segments. The count is stored in curveKinds.
          curveCount = AudioResources.readUnsignedShort();
          if (curveCount > 0) {
            curveKinds = new byte[curveCount];
            curveSegments = new short[curveCount][][];
            curvePoints = new short[curveCount][];
            for (int b = 0; b < curveCount; b++) {
              int j = AudioResources.readUnsignedByte();
              if (j > 0) {
                curvePoints[b] = new short[j << 1];
                for (int b1 = 0; b1 < (curvePoints[b]).length; b1++)
                  curvePoints[b][b1] = (short)AudioResources.readUnsignedShort(); 
              } 
              curveKinds[b] = (byte)AudioResources.readUnsignedByte();
              curveSegments[b] = new short[curveKinds[b]][];
              // The segment's first byte picks its layout: kind 0 has three bytes, kinds 1 and 3
              // have four shorts, kind 2 has six shorts. The kind is kept in slot 0. Any other
              // kind leaves the entry null and reads nothing more.
              for (int b1 = 0; b1 < curveKinds[b]; b1++) {
                byte kind = (byte)AudioResources.readUnsignedByte();
                if (kind == 0) {
                  curveSegments[b][b1] = new short[4];
                  curveSegments[b][b1][0] = (short)kind;
                  curveSegments[b][b1][1] = (short)AudioResources.readUnsignedByte();
                  curveSegments[b][b1][2] = (short)AudioResources.readUnsignedByte();
                  curveSegments[b][b1][3] = (short)AudioResources.readUnsignedByte();
                  continue;
                } 
                if (kind == 1) {
                  curveSegments[b][b1] = new short[5];
                  curveSegments[b][b1][0] = (short)kind;
                  curveSegments[b][b1][1] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][2] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][3] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][4] = (short)AudioResources.readUnsignedShort();
                  continue;
                } 
                if (kind == 2) {
                  curveSegments[b][b1] = new short[7];
                  curveSegments[b][b1][0] = (short)kind;
                  curveSegments[b][b1][1] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][2] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][3] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][4] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][5] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][6] = (short)AudioResources.readUnsignedShort();
                  continue;
                } 
                if (kind == 3) {
                  curveSegments[b][b1] = new short[5];
                  curveSegments[b][b1][0] = (short)kind;
                  curveSegments[b][b1][1] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][2] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][3] = (short)AudioResources.readUnsignedShort();
                  curveSegments[b][b1][4] = (short)AudioResources.readUnsignedShort();
                } 
              } 
            } 
          } 
          // Each trigger record is 9 bytes: a short, a byte and two RGB colors, stored in
          // colorTable[b][0] and [1].
          triggerCount = AudioResources.readUnsignedShort();
          if (triggerCount > 0) {
            animFrames = new int[triggerCount];
            paletteBytes = new byte[triggerCount];
            colorTable = new int[triggerCount][2];
            for (int b = 0; b < triggerCount; b++) {
              animFrames[b] = AudioResources.readUnsignedShort();
              paletteBytes[b] = (byte)AudioResources.readUnsignedByte();
              for (int b3 = 0; b3 < 2; b3++)
                colorTable[b][b3] = 0xFF000000 | AudioResources.readUnsignedByte() << 16 | (AudioResources.readUnsignedByte() & 0xFF) << 8 | AudioResources.readUnsignedByte() & 0xFF; 
            } 
          } 
          // Each record is a byte plus a short, kept in the parallel arrays soundBytes and
          // cornerIndex; the extra tiles are appended to these below.
          teleportCount = AudioResources.readUnsignedShort();
          if (teleportCount > 0) {
            soundBytes = new byte[teleportCount];
            cornerIndex = new short[teleportCount];
            for (int b = 0; b < teleportCount; b++) {
              soundBytes[b] = (byte)AudioResources.readUnsignedByte();
              cornerIndex[b] = (short)AudioResources.readUnsignedShort();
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
          // trackTable has one more row than actorCount. The last row stays all zero because the
          // loop fills only the first actorCount rows.
          RaceCar.trackTable = new int[actorCount + 1][];
          for (int b = 0; b < actorCount + 1; b++)
            (RaceCar.trackTable)[b] = new int[3]; 
          // The first three rows use 30 * frameCounter >> 7 and later rows use 20 * frameCounter
          // >> 7; frameCounter 256 gives 60 or 40. Column 2 holds the row index.
          for (int b = 0; b < actorCount; b++) {
            if (b < 3) {
              (RaceCar.trackTable)[b][1] = 30 * RaceCar.frameCounter >> 7;
            } else {
              (RaceCar.trackTable)[b][1] = 20 * RaceCar.frameCounter >> 7;
            } 
            (RaceCar.trackTable)[b][0] = (RaceCar.trackTable)[b][1];
            (RaceCar.trackTable)[b][2] = b;
          } 
          AudioResources.readUnsignedByte();
          // A segment occupies 11 bytes in total (8 in the main record, 2 in edgeIndex, 1 in
          // entityDir), so each skipped group is jumped over as count * 11. cellCount is
          // overwritten temporarily here and reset just below.
          for (int b = 0; b < skipGroups; b++)
            AudioResources.skip((cellCount = AudioResources.readUnsignedShort()) * 11); 
          cellCount = AudioResources.readUnsignedShort();
          entityY = new int[cellCount];
          entityX = new int[cellCount];
          entityKind = new byte[cellCount];
          entityDepth = new short[cellCount];
          entitySpeed = new short[cellCount];
          entityFlags = new short[cellCount];
          for (int b = 0; b < cellCount; b++) {
            // two signed 5-bit angles and a 6-bit kind packed in one short
            int b1 = AudioResources.readUnsignedShort();
            // Bits 15..11 and 10..6 are sign-extended from 5 bits, so 17 becomes -15. Bits 5..0
            // give the kind.
            int b2 = b1 >> 11 & 0x1F;
            if (b2 > 15)
              b2 -= 32; 
            entityY[b] = (b2 << 11) / 360;
            int b3 = b1 >> 6 & 0x1F;
            if (b3 > 15)
              b3 -= 32; 
            entityX[b] = (b3 << 11) / 360;
            entityKind[b] = (byte)(b1 & 0x3F);
            int i1 = AudioResources.readUnsignedShort();
            // Converts the unsigned 16-bit read to signed, so 65535 becomes -1; the same is done
            // for the next two fields.
            if (i1 > 32767)
              i1 -= 65536; 
            entityDepth[b] = (short)i1;
            i1 = AudioResources.readUnsignedShort();
            if (i1 > 32767)
              i1 -= 65536; 
            entitySpeed[b] = (short)i1;
            i1 = AudioResources.readUnsignedShort();
            if (i1 > 32767)
              i1 -= 65536; 
            entityFlags[b] = (short)i1;
          } 
          edgeIndex = new short[cellCount];
          for (int b = 0; b < cellCount; b++) {
            short b1 = (short)AudioResources.readUnsignedShort();
            edgeIndex[b] = b1;
          } 
          // Appends the extra tiles after the existing entries and points their segments at them.
          // Example: with 3 existing entries, extra tile 0 gets edgeIndex 4096 + 3 = 4099, which
          // is merged position 3. soundBytes.length must be read before soundBytes is replaced, so
          // the loop comes before the reassignment.
          if (extraTiles != null) {
            byte[] arrayOfByte = new byte[soundBytes.length + extraTiles.length];
            short[] arrayOfShort = new short[cornerIndex.length + extraIds.length];
            System.arraycopy(soundBytes, 0, arrayOfByte, 0, soundBytes.length);
            System.arraycopy(extraTiles, 0, arrayOfByte, soundBytes.length, extraTiles.length);
            System.arraycopy(cornerIndex, 0, arrayOfShort, 0, cornerIndex.length);
            System.arraycopy(extraIds, 0, arrayOfShort, cornerIndex.length, extraIds.length);
            for (int b = 0; b < extraTiles.length; b++) {
              // extraPosIndex was read as one byte, so only segments 0..255 can receive an extra
              // tile.
              short s = extraPosIndex[b];
              edgeIndex[s] = (short)(4096 + soundBytes.length + b);
            } 
            soundBytes = arrayOfByte;
            cornerIndex = arrayOfShort;
            extraTiles = null;
            extraPosIndex = null;
            extraIds = null;
          } 
          entityDir = new byte[cellCount];
          for (int b = 0; b < cellCount; b++)
            entityDir[b] = (byte)AudioResources.readUnsignedByte(); 
          tileImages = new Image[k + 6][];
          carPalettes = new byte[k + 6][];
          // Fixed four-entry tables set the same way for every level.
          stepTimes = new int[4];
          stepTimes[0] = 280;
          stepTimes[1] = 280;
          stepTimes[2] = 260;
          stepTimes[3] = 250;
          stepDirs = new int[4];
          stepDirs[0] = 128;
          stepDirs[1] = 128;
          stepDirs[2] = 120;
          stepDirs[3] = 115;
          stepCounts = new int[4];
          stepCounts[0] = 0;
          stepCounts[1] = 0;
          stepCounts[2] = 10;
          stepCounts[3] = 20;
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
        frameImages = new Image[1][48];
        int[] texture = new int[1024];
        initSprite(10);
        int frame = levelParams[0] >> 1;
        layers[10].setClip(frame, 0, -1, -1);
        Image image = layers[10].frames[frame][0];
        image.getRGB(texture, 0, 64, 0, 0, 64, 16);
        layers[10] = null;
        Image[] images = frameImages[0];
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
          // frameImages[0].
          images[index++] = Image.createRGBImage(decodeBuffer, width, 2, false);
        } 
        frameWidths = new short[48];
        for (int b1 = 0; b1 < 48; b1++) {
          if (frameImages[0][b1] != null)
            frameWidths[b1] = (short)(frameImages[0][b1].getWidth() / animFrames2); 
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
          dirty[0] = true; 
        break;
      case 10:
        dirty[8] = true;
        break;
      case 11:
        player = new RaceCar(0);
        // loadLevel returns the sprite slot used for this car, and that slot is marked for step
        // 12.
        playerSlot = loadLevel(levelIndex[level][0], player);
        // The car starts on the last segment at progress 1023. The previous-state fields are
        // copied from the current ones so both start equal.
        player.segment = cellCount - 1;
        player.segProgress = 1023;
        player.laps = 0;
        player.prevSegment = player.segment;
        player.prevSegProgress = player.segProgress;
        player.prevLaps = player.laps;
        player.phase = 0;
        RaceCar.specIdx = 1;
        player.ready = true;
        RaceCar.warnTimer = 100;
        RaceCar.skidSprite = -1;
        if (gameMode != 7)
          dirty[playerSlot] = true; 
        if (gameMode != 7) {
          byte rivalLevel = levelData[config[1]][config[2]][4];
          opponent = new RaceCar(1);
          // The rival uses the level from levelData[..][4] and copies the player's state, then
          // halves its spec entry 5. In mode 7 there is no rival and slot 9 is loaded instead.
          enemySlot = loadLevel(levelIndex[rivalLevel][0], opponent);
          dirty[enemySlot] = true;
          opponent.copyFrom(player);
          opponent.specs[5] >>= 1;
        } else {
          dirty[9] = true;
        } 
        updateIndex = 0;
        // The resource stays open across all the repeated step 12 calls and is closed only after
        // slot 10 is handled.
        AudioResources.open("/8");
        break;
      case 12:
        // Each call handles one slot, loading it only if its flag is set, so the eleven slots are
        // spread over eleven calls.
        if (dirty[updateIndex])
          initSprite(updateIndex); 
        if (++updateIndex >= 11) {
          updateIndex = 0;
          AudioResources.close();
          break;
        } 
        // repeat this step until every sprite slot is handled
        nextState--;
        break;
      case 14:
        if (gameMode != 7) {
          // The layer whose clip and palette are set here matches the slot marked in step 9 or 11
          // for the current mode.
          layers[0].setClip(0, 0, -1, -1);
          layers[0].reloadPalette();
        } else {
          layers[9].setClip(0, 0, -1, -1);
          layers[9].reloadPalette();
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
          // The player sprite's starting frame comes from the codes row picked by config[0].
          byte b1 = codes[config[0]][0];
          sprite.frameIndex = b1;
          sprite.setClip(b1, 0, -1, -1);
          sprite.reloadPalette();
        } 
        break;
      case 17:
        layers[8].setClip(0, 0, -1, -1);
        layers[8].reloadPalette();
        break;
      case 18:
        // Slot 8 was marked in step 10 and is shared as the shadow sprite and the current layer.
        RaceCar.shadowSprite = layers[8];
        currentLayer = layers[8];
        break;
      case 19:
        refreshTiles(true);
        break;
      case 20:
        // Eight entries of up to four codes each; unused entries stay 0.
        keyMap = new int[8][4];
        keyMap[0][0] = 54;
        keyMap[1][0] = 60;
        keyMap[1][1] = 61;
        keyMap[2][0] = 56;
        keyMap[2][1] = 57;
        keyMap[3][0] = 55;
        keyMap[4][0] = 63;
        keyMap[4][1] = 64;
        keyMap[5][0] = 62;
        keyMap[6][0] = 58;
        keyMap[6][1] = 59;
        keyMap[7][0] = 65;
        keyMap[7][1] = 66;
        keyMap[7][2] = 67;
        break;
      case 21:
        progressDen = 4096;
        break;
      case 24:
        // initLevel runs with the slot flags still present; they are discarded only afterwards.
        initLevel();
        dirty = null;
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
}
