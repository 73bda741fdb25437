/*
 * Holds the game's shared static state and the routines that fill it. persistState writes or reads
 * one fixed 205-byte record in the device record store. loadLevel and runLoadStep parse packed
 * binary resources through AudioResources, and prepareLevel releases loading-only data once a
 * level is chosen. runLoadStep expects rising step numbers, because some steps open a resource
 * that later steps read and another step closes. The arrays sized by slotCount and groupCount must
 * exist before persistState restores into them, and entries must be filled before prepareLevel
 * indexes it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
  private static int stageA;
  private static int bestScore;
  private static int lastScore;
  /**
   * Compared with each entry's field 2 in load step 18 to count unlocked entries; saved at byte
   * 63.
   */
  private static byte difficulty2 = 1;
  private static int[] bestTimes;
  private static int[] offsets;
  private static byte[] lockStates;
  private static byte flagA;
  private static byte lives;
  /**
   * Sizes the per-slot saved data: slotCount * 5 actor, lock and time values and slotCount flag
   * bytes, so 15, 15, 15 and 3 with the default of 3.
   */
  private static int slotCount = 3;
  private static byte unlocked;
  private static byte[] actors;
  /**
   * Number of groups parsed in load step 2 and the number of 8-byte rows saved from each code
   * table.
   */
  private static int groupCount = 4;
  private static byte[][] codes;
  private static byte[][] codesB;
  private static int[][] masks;
  private static int[][] palettes;
  private static short[][] stats6;
  private static byte[][][] cells;
  private static int[][][] entries;
  private static int[] cellIndex;
  private static boolean hasSelection;
  private static int[][] stageTable;
  private static int[][] levelIndex;
  private static int[] bonusLimits;
  private static byte[][][] levelData;
  static Sprite[] layers;
  private static boolean loaded;
  private static Sprite[] cache;
  private static Image iconImage;
  static Sprite[] barSprites;
  private static Image offscreenImage;
  private static short[][] hitboxA;
  static short[][] hitboxB;
  private static String statusText;
  private static byte[] flagBits2;
  private static boolean loaded2;
  static int gameMode;
  static int timeLimit;
  /**
   * Filled by prepareLevel from the chosen entry's fields 6 to 8, multiplied by 1000 in modes 1
   * and 2.
   */
  private static int[] menuTextLengths = new int[3];
  private static int difficulty;
  private static boolean inGame;
  /**
   * Indexed by hitbox x values and linked layer indices; refreshTiles only sets flags here, never
   * clears them.
   */
  private static boolean[] dirty;
  private static byte[] buffer;
  private static byte[] config;
  static int toggle;
  static int counter = 0;
  private static long timestamp = 0L;

  /**
   * With save true, packs state into one buffer and overwrites the first record, or adds one if
   * the store is empty; with save false, restores from the first record. Returns false when the
   * store fails or holds no record. A record whose first byte is not 27 is ignored but still
   * reports true. The enumeration and store are released in the finally block on every path.
   */
  private static boolean persistState(boolean save) {
    RecordStore store;
    boolean ok;
    RecordEnumeration enumeration = null;
    store = null;
    ok = true;
    try {
      // Layout with slotCount 3: 0 marker, 1–12 flags and name, 13–16 config, 17–31 actors, 32–34
      // flag bits, 51–62 three big-endian ints, 63–65 single bytes, 66–129 two code tables,
      // 130–189 fifteen 4-byte times, 190–204 lock states; bytes 35–50 stay zero.
      byte[] data = new byte[205];
      store = RecordStore.openRecordStore("ASP4", true);
      enumeration = store.enumerateRecords(null, null, false);
      if (save) {
        // Marker byte; loading accepts only a record that starts with 27.
        data[0] = 27;
        data[1] = (byte) difficulty;
        data[2] = (byte) (loaded ? 1 : 0);
        if (loaded) {
          // The name takes exactly 7 bytes: longer text is cut and shorter text is zero-padded,
          // and trim on load drops that padding.
          byte[] name = statusText.getBytes();
          for (int k = 0; k < 7; k++) {
            if (k < name.length)
              data[k + 3] = name[k];
            else
              data[k + 3] = 0;
          }
        }
        data[10] = (byte) (hasSelection ? 1 : 0);
        data[11] = (byte) toggle;
        data[12] = (byte) (inGame ? 1 : 0);
        System.arraycopy(config, 0, data, 13, 4);
        System.arraycopy(actors, 0, data, 17, slotCount * 5);
        System.arraycopy(flagBits2, 0, data, 32, slotCount);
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
        data[63] = difficulty2;
        data[64] = flagA;
        data[65] = lives;
        for (int k2 = 0; k2 < groupCount; k2++) {
          // Group k2 lands at 66 + 8*k2, so group 3 fills 90–97 and the second table starts right
          // after, at 98.
          System.arraycopy(codes[k2], 0, data, 66 + (k2 << 3), 8);
          System.arraycopy(codesB[k2], 0, data, 98 + (k2 << 3), 8);
        }
        for (int k3 = 0; k3 < slotCount * 5; k3++) {
          // Time k3 takes four bytes at 130 + 4*k3, so the 15th time ends at byte 189.
          data[130 + (k3 << 2)] = (byte) (bestTimes[k3] >> 24);
          data[130 + (k3 << 2) + 1] = (byte) (bestTimes[k3] >>> 16);
          data[130 + (k3 << 2) + 2] = (byte) (bestTimes[k3] >>> 8);
          data[130 + (k3 << 2) + 3] = (byte) bestTimes[k3];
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
            difficulty = record[1];
            loaded = record[2] == 1;
            if (loaded)
              statusText = new String(record, 3, 7, "ISO-8859-1").trim();
            hasSelection = record[10] != 0;
            toggle = record[11];
            inGame = record[12] != 0;
            System.arraycopy(record, 13, config, 0, 4);
            System.arraycopy(record, 17, actors, 0, slotCount * 5);
            System.arraycopy(record, 32, flagBits2, 0, slotCount);
            // Masking each byte with 0xFF stops sign extension, so byte -1 contributes 0xFF rather
            // than 0xFFFFFFFF.
            stageA = ((record[51] & 0xFF) << 24) | ((record[52] & 0xFF) << 16) | ((record[53] & 0xFF) << 8) | (record[54] & 0xFF);
            bestScore = ((record[55] & 0xFF) << 24) | ((record[56] & 0xFF) << 16) | ((record[57] & 0xFF) << 8) | (record[58] & 0xFF);
            lastScore = ((record[59] & 0xFF) << 24) | ((record[60] & 0xFF) << 16) | ((record[61] & 0xFF) << 8) | (record[62] & 0xFF);
            difficulty2 = record[63];
            flagA = record[64];
            lives = record[65];
            for (int k4 = 0; k4 < groupCount; k4++) {
              for (int k5 = 0; k5 < 8; k5++) {
                // Restores into existing rows, so codes and codesB must already hold groupCount
                // arrays of at least 8 bytes.
                codes[k4][k5] = record[66 + (k4 << 3) + k5];
                codesB[k4][k5] = record[98 + (k4 << 3) + k5];
              }
            }
            for (int k6 = 0; k6 < slotCount * 5; k6++) {
              bestTimes[k6] = ((record[130 + (k6 << 2)] & 0xFF) << 24)
                  | ((record[130 + (k6 << 2) + 1] & 0xFF) << 16)
                  | ((record[130 + (k6 << 2) + 2] & 0xFF) << 8)
                  | (record[130 + (k6 << 2) + 3] & 0xFF);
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
  private static int loadLevel(int index, RaceCar car) {
    int spriteFrame = -1;
    try {
      AudioResources.open("/13");
      AudioResources.seekTo(index);
      car.placeOnTrack(0, 0, 0, 0);
      AudioResources.skip(1);
      spriteFrame = AudioResources.readUnsignedByte();
      car.isDummy = AudioResources.readUnsignedByte() != 0;
      car.drag = AudioResources.readUnsignedShort() << 12;
      car.grip = AudioResources.shiftLeft4(AudioResources.readUnsignedShort());
      for (int k2 = 0; k2 < 4; ++k2) {
        int v = AudioResources.readUnsignedShort();
        // Converts to 12-bit fixed point and scales by 10/36. For example, a stored 36 gives (36
        // << 12) * 10 / 36 = 40960, which is 10 in that format.
        car.gearRatios[k2] = ((v << 12) * 10) / 36;
      }
      int k3 = AudioResources.readUnsignedByte();
      // Index 0 is fixed at 0, so the k3 stored limits fill indices 1..k3.
      car.speedLimits = new int[k3 + 1];
      car.speedLimits[0] = 0;
      for (int k4 = 0; k4 < k3; ++k4) {
        int v = AudioResources.readUnsignedShort();
        car.speedLimits[k4 + 1] = ((v << 12) * 10) / 36;
      }
      car.specs = new short[9];
      // Multiplication binds tighter than the shift, so this is (byte * 10) << 2, or byte * 40; a
      // byte of 5 gives 200.
      int k5 = AudioResources.readUnsignedByte() * 10 << 2;
      car.specs[0] = (short) k5;
      k5 = AudioResources.readUnsignedByte() * 10 << 2;
      car.specs[1] = (short) k5;
      k5 = AudioResources.readUnsignedByte() * 100;
      car.specs[2] = (short) k5;
      // steerRange takes the same value as spec 2, the stored byte times 100.
      car.steerRange = car.specs[2];
      k5 = AudioResources.readUnsignedByte();
      car.specs[3] = (short) k5;
      k5 = AudioResources.readUnsignedByte() * 10;
      car.specs[4] = (short) k5;
      k5 = AudioResources.readUnsignedByte() * 10;
      car.specs[5] = (short) k5;
      k5 = AudioResources.readUnsignedByte();
      car.specs[6] = (short) k5;
      k5 = AudioResources.readUnsignedByte();
      car.specs[7] = (short) k5;
      k5 = AudioResources.readUnsignedByte();
      car.specs[8] = (short) k5;
      int count = AudioResources.readUnsignedByte();
      // Only a car of kind 0 fills the shared static RaceCar tables. Other cars skip the same
      // bytes so that the later fields stay aligned.
      if (car.kind == 0) {
        RaceCar.sparkCount = count;
        RaceCar.spriteOffsetX = new byte[RaceCar.sparkCount * 6];
        RaceCar.spriteOffsetY = new byte[RaceCar.sparkCount * 6];
        RaceCar.spriteFrames = new byte[RaceCar.sparkCount * 6];
        RaceCar.spriteDepths = new byte[RaceCar.sparkCount * 6];
        // Each spark reads 12 bytes: six X offsets, then six Y offsets, stored at 6*k6 through
        // 6*k6+5.
        for (int k6 = 0; k6 < RaceCar.sparkCount; ++k6) {
          AudioResources.readInto(RaceCar.spriteOffsetX, k6 * 6, 6);
          AudioResources.readInto(RaceCar.spriteOffsetY, k6 * 6, 6);
        }
        // The dummy case sets frame 6 for indices 0–5 only and leaves every depth zero. Entries
        // past index 11 stay zero in both branches.
        if (car.isDummy) {
          for (int k7 = 0; k7 < 6; ++k7)
            RaceCar.spriteFrames[k7] = 6;
        } else {
          RaceCar.spriteFrames[0] = 6;
          RaceCar.spriteDepths[0] = 0;
          RaceCar.spriteFrames[6] = 6;
          RaceCar.spriteDepths[6] = 0;
          RaceCar.spriteFrames[1] = 6;
          RaceCar.spriteDepths[1] = 0;
          RaceCar.spriteFrames[7] = 6;
          RaceCar.spriteDepths[7] = 0;
          RaceCar.spriteFrames[2] = 6;
          RaceCar.spriteDepths[2] = 1;
          RaceCar.spriteFrames[8] = 6;
          RaceCar.spriteDepths[8] = 0;
          RaceCar.spriteFrames[3] = 6;
          RaceCar.spriteDepths[3] = 1;
          RaceCar.spriteFrames[9] = 6;
          RaceCar.spriteDepths[9] = 1;
          RaceCar.spriteFrames[4] = 6;
          RaceCar.spriteDepths[4] = 1;
          RaceCar.spriteFrames[10] = 6;
          RaceCar.spriteDepths[10] = 1;
          RaceCar.spriteFrames[5] = 8;
          RaceCar.spriteDepths[5] = 0;
          RaceCar.spriteFrames[11] = 6;
          RaceCar.spriteDepths[11] = 0;
        }
      } else {
        // Two 6-byte tables per spark, so count * 12 bytes.
        AudioResources.skip((count * 6 << 1));
      }
      AudioResources.skip(4);
      car.checkpoint = (byte) AudioResources.readUnsignedByte();
    } catch (Exception ignored) {
    }
    return spriteFrame;
  }

  /**
   * With force false, marks each hitbox's x and any non-negative linked layer index in dirty. With
   * force true, rebuilds every hitbox through buildSpriteFrames and then resets the linked layer
   * sprites that hold frame data. hitboxB is indexed by the same k, so it must be at least as long
   * as hitboxA.
   */
  private static void refreshTiles(boolean force) {
    for (int k = 0; k < hitboxA.length; k++) {
      if (hitboxA[k] != null) {
        int x = hitboxA[k][0];
        int y = hitboxA[k][1];
        if (force) {
          // Hitbox k is passed on as id k + 6.
          buildSpriteFrames(k + 6, x, y, 3, false);
        } else {
          dirty[x] = true;
        }
        if (hitboxB[k] != null) {
          int linked = hitboxB[k][0];
          if (linked >= 0 && !force) {
            dirty[linked] = true;
          }
        }
      }
    }
    if (force) {
      for (int k = 0; k < hitboxA.length; k++) {
        if (hitboxB[k] != null) {
          Sprite s = layers[hitboxB[k][0]];
          if (s.frameData != null) {
            s.setFrame(0, 0, -1, -1);
            s.finish();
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
      int f = from & mask;
      int t = to & mask;
      int a = (f * alpha + t * (256 - alpha)) >> 8;
      out |= a & mask;
      // The loop ends after the blue pass, because 0xFF >> 8 is 0.
      mask = mask >> 8;
    }
    return out;
  }

  /**
   * Builds a sprite from AudioResources entry index. With prepareFrames, it sets up every frame
   * once and then calls finish.
   */
  private static Sprite createSprite(int index, boolean prepareFrames) {
    Sprite sprite = new Sprite();
    sprite.load(AudioResources.loadEntry(index), 0);
    if (prepareFrames) {
      for (int frame = 0; frame < sprite.frameCount; ++frame) {
        sprite.setFrame(frame, 0, -1, -1);
      }
      sprite.finish();
    }
    return sprite;
  }

  /**
   * Stores into cache, which prepareLevel clears except for slot 8.
   */
  private static void loadSprite(int index, boolean prepareFrames) {
    cache[index] = createSprite(index, prepareFrames);
  }

  private static void initSprite(int index) {
    layers[index] = createSprite(index, false);
  }

  /**
   * Runs one step of staged loading and returns true only for step 26, which also clears loaded2.
   * Step numbers with no case do nothing, so callers can run through a continuous range. Resource
   * "/13" opened at step 1 is read and closed at step 2. Resource "/11" opened at step 5 stays
   * open through the sprite loads of steps 6–10 and is closed at step 11.
   */
  private static boolean runLoadStep(int step) throws IOException {
    switch (step) {
      case 1:
        persistState(true);
        masks = new int[groupCount][8];
        palettes = new int[groupCount][];
        stats6 = new short[groupCount][6];
        offsets = new int[groupCount];
        cellIndex = new int[groupCount];
        System.gc();
        AudioResources.open("/13");
        break;
      case 2:
        for (int k = 0; k < groupCount; ++k) {
          int idx = k;
          // Seeks to the group's offset from levelIndex, then skips fixed and counted blocks to
          // reach the kept fields. Every skip size must match the resource layout.
          AudioResources.seekTo(levelIndex[idx][0]);
          cellIndex[idx] = AudioResources.readUnsignedByte();
          AudioResources.skip(14);
          int j = AudioResources.readUnsignedByte();
          // Skips j two-byte values plus 9 more bytes.
          AudioResources.skip((j << 1) + 9);
          j = AudioResources.readUnsignedByte();
          AudioResources.skip((j * 6 << 1));
          offsets[idx] = AudioResources.readInt();
          j = AudioResources.readUnsignedByte();
          palettes[idx] = new int[j];
          for (int k2 = 0; k2 < j; ++k2) {
            // Each colour is three bytes, red first, with alpha forced to 0xFF.
            palettes[idx][k2] = 0xFF000000
                | (AudioResources.readUnsignedByte() << 16)
                | ((AudioResources.readUnsignedByte() & 0xFF) << 8)
                | (AudioResources.readUnsignedByte() & 0xFF);
          }
          stats6[idx][0] = (short) AudioResources.readUnsignedShort();
          stats6[idx][1] = (short) AudioResources.readUnsignedByte();
          stats6[idx][2] = (short) AudioResources.readUnsignedByte();
          j = AudioResources.readUnsignedByte() * 10;
          stats6[idx][3] = (short) j;
          stats6[idx][4] = (short) AudioResources.readUnsignedShort();
          stats6[idx][5] = (short) AudioResources.readUnsignedShort();
          j = AudioResources.readUnsignedByte();
          for (int k3 = 0; k3 < j; ++k3) {
            // k4 chooses which of the 8 masks to set, so it must be below 8.
            int k4 = AudioResources.readUnsignedByte();
            masks[idx][k4] = AudioResources.readUnsignedShort();
          }
          for (int k5 = 0; k5 < 8; ++k5)
            masks[idx][k5] |= '\1';
          masks[idx][0] = (1 << palettes[idx].length) - 1;
        }
        AudioResources.close();
        break;
      case 3:
        // loaded2 gates the optional loads in steps 3, 12, 15 and 23. Step 26 clears it, so later
        // runs skip those loads.
        if (!loaded2) {
          AudioResources.open("/6");
          AudioResources.loadEntries(1, difficulty);
          AudioResources.close();
        }
        break;
      case 4:
        AudioResources.open("/4");
        iconImage = AudioResources.loadImage(3);
        AudioResources.close();
        break;
      case 5:
        AudioResources.open("/11");
        break;
      case 6:
        // cache[8] survives prepareLevel, so it is built only once.
        if (cache[8] == null) {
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
        for (int l = 0; l < cellIndex.length; l++) {
          if (cache[cellIndex[l]] == null) {
            loadSprite(cellIndex[l], false);
          }
        }
        break;
      case 11:
        AudioResources.close();
        break;
      case 12:
        if (loaded2) {
          barSprites[0].setFrame(1, 0, -1, -1);
          barSprites[0].setFrame(1, 0, -1, -1);
          barSprites[0].setFrame(2, 0, -1, -1);
          barSprites[0].finish();
        }
        break;
      case 15:
        AudioResources.open("/1");
        if (loaded2) {
          AudioResources.loadSineTable(3);
        }
        AudioResources.close();
        break;
      case 18:
        cells = new byte[slotCount][][];
        entries = new int[slotCount][][];
        // unlocked is a total across all slots, so it is reset here before counting.
        unlocked = 0;
        AudioResources.open("/2");
        for (int l2 = 0; l2 < slotCount; l2++) {
          AudioResources.seekTo(stageTable[l2][0]);
          int j2 = AudioResources.readUnsignedByte();
          cells[l2] = new byte[j2][1];
          entries[l2] = new int[j2][10];
          for (int l3 = 0; l3 < j2; l3++) {
            // Fields are read in file order 0, 6, 7, 8, 1, 2, 3, 4, 5, 9, not in index order.
            entries[l2][l3][0] = AudioResources.readUnsignedByte();
            entries[l2][l3][6] = AudioResources.readUnsignedShort();
            entries[l2][l3][7] = AudioResources.readUnsignedShort();
            entries[l2][l3][8] = AudioResources.readUnsignedShort();
            entries[l2][l3][1] = AudioResources.readUnsignedByte();
            entries[l2][l3][2] = AudioResources.readUnsignedByte();
            // With the default difficulty2 of 1, entries whose field 2 is 0 or 1 count as
            // unlocked.
            if (entries[l2][l3][2] <= difficulty2) {
              unlocked++;
            }
            entries[l2][l3][3] = AudioResources.readUnsignedShort();
            entries[l2][l3][4] = AudioResources.readUnsignedByte();
            entries[l2][l3][5] = AudioResources.readUnsignedByte();
            entries[l2][l3][9] = AudioResources.readUnsignedByte();
            // Uses the same 10/36 fixed-point scaling as the car gear ratios.
            entries[l2][l3][9] = ((entries[l2][l3][9] << 12) * 10) / 36;
            int l4 = AudioResources.readUnsignedByte();
            // Skips l4 five-byte items, then a second block of four-byte items whose count is a
            // short.
            AudioResources.skip(l4 * 5);
            l4 = AudioResources.readUnsignedShort();
            AudioResources.skip(l4 << 2);
          }
        }
        AudioResources.close();
        break;
      case 23:
        AudioResources.open("/10");
        AudioResources.createPlayer(0);
        if (loaded2) {
          AudioResources.createPlayer(8);
        }
        AudioResources.close();
        break;
      case 26:
        loaded2 = false;
        return true;
      default:
        break;
    }
    return false;
  }

  /**
   * Frees loading-time data once a level is chosen: the icon, layers 0–10, cache 0–7 (slot 8 is
   * kept), the cell data and the loaded entries. Outside mode 7 it also copies the chosen entry's
   * settings into RaceCar.frameCounter, menuTextLengths and timeLimit.
   */
  private static void prepareLevel() {
    iconImage = null;
    for (int k = 0; k < 11; ++k) layers[k] = null;
    for (int k = 0; k < 9; ++k) {
      if (k != 8) cache[k] = null;
    }
    AudioResources.queueStop(0);
    if (gameMode != 7) {
      // levelData[config[1]][config[2]] holds the entry index in [0] and the slot in [1]. For
      // example, {2, 1} selects entries[1][2]; its field 5 becomes the frame counter.
      RaceCar.frameCounter = entries[levelData[config[1]][config[2]][1]][levelData[config[1]][config[2]][0]][5];
      int off = 1;
      if (gameMode == 1 || gameMode == 2) {
        off = 1000;
      }
      menuTextLengths[0] = entries[levelData[config[1]][config[2]][1]][levelData[config[1]][config[2]][0]][6] * off;
      menuTextLengths[1] = entries[levelData[config[1]][config[2]][1]][levelData[config[1]][config[2]][0]][7] * off;
      menuTextLengths[2] = entries[levelData[config[1]][config[2]][1]][levelData[config[1]][config[2]][0]][8] * off;
      // Field 9 was already scaled in load step 18.
      timeLimit = entries[levelData[config[1]][config[2]][1]][levelData[config[1]][config[2]][0]][9];
    }
    // cells and cellIndex are rebuilt only by load steps 18 and 1, so those steps must run again
    // before either is used.
    cells = null;
    cellIndex = null;
    AudioResources.resetEntries();
  }

}
