/*
 * Reads a packed resource file of indexed entries and turns them into byte arrays, images, strings
 * and a cosine table, and also runs a background thread that plays sounds on request. open parses
 * the header of entry offsets. After that, seekTo, loadEntry and the read helpers share one
 * forward-only stream and its position counter. Sound callers call startPlayers, then
 * createPlayer, then queue commands that the thread decodes from a shared volatile word.
 * loadCosineTable must run before sine, cosine or randomRange.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class AudioResources implements Runnable {
   private static byte[] readBuffer;
   private static InputStream resourceStream;
   private static String resourceName;
   private static int entryTotal;
   /**
    * End offsets of the entries, relative to the data area, with a leading 0, so entry i runs from
    * entryOffsets[i] to entryOffsets[i+1].
    */
   private static int[] entryOffsets;
   /**
    * Header size in bytes: 4 for the count plus 4 per offset.
    */
   private static int headerOffset;
   private static int[] entrySizes;
   /**
    * Bytes consumed since the stream was opened; seekTo uses it to choose between skipping forward
    * and reopening.
    */
   private static int streamPos;
   private static Random random;
   private static short[] cosineTable;
   private static int entryCount;
   private static byte[][] entries;
   private static Player[] players;
   private static int currentPlayer;
   /**
    * Shared by the queue methods and the run thread: the high byte is the command type (1 play, 2
    * stop, 3 stop all) and the low byte is a player index.
    */
   private static volatile int command;

   private static final String[] MIME_TYPES = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};

   static {
      currentPlayer = -1;
   }

   static boolean open(String name) {
      try {
         // Names are compared by reference, so an equal but distinct string reopens the resource
         // and parses the header again.
         if (name == resourceName) {
            return true;
         }

         if (resourceStream != null) {
            resourceStream.close();
         }

         resourceName = name;
         resourceStream = name.getClass().getResourceAsStream(name);
         streamPos = 0;
         entryTotal = readInt();
         headerOffset = 4;
         if (entryOffsets != null) {
            entryOffsets = null;
         }

         entryOffsets = new int[entryTotal + 1];
         if (entrySizes != null) {
            entrySizes = null;
         }

         entrySizes = new int[entryTotal];
         entryOffsets[0] = 0;

         for (int i = 0; i < entryTotal; i++) {
            entryOffsets[i + 1] = readInt();
            headerOffset += 4;
            // Each entry starts with one byte that seekTo consumes, hence the minus one. With
            // offsets 10 and 30, headerOffset is 12, and entry 1 starts at 22 and holds 19 bytes.
            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
         }

         return true;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void seekTo(int index) throws IOException {
      int targetPos = entryOffsets[index] + headerOffset;
      if (streamPos == targetPos) {
         readByte();
      } else {
         // After reopening, the stream is at 0, so the full target position is skipped.
         int distance = targetPos;
         if (streamPos > targetPos) {
            // Streams cannot seek backwards, so close and reopen the resource
            resourceStream.close();
            resourceStream = AudioResources.resourceName.getClass().getResourceAsStream(AudioResources.resourceName);
            streamPos = 0;
         } else {
            distance = targetPos - streamPos;
         }

         skip(distance);
         readByte();
      }
   }

   static void skip(int count) throws IOException {
      if (readBuffer == null) {
         readBuffer = new byte[256];
      }

      // Skips in chunks of at most 256 bytes, the buffer's size; 600 bytes become 256, 256 and 88.
      while (count > 256) {
         resourceStream.read(readBuffer, 0, 256);
         streamPos += 256;
         count -= 256;
      }

      if (count > 0) {
         resourceStream.read(readBuffer, 0, count);
         streamPos += count;
      }
   }

   static void close() {
      try {
         if (resourceName != null) {
            if (resourceStream != null) {
               resourceStream.close();
               resourceStream = null;
            }

            // Clearing the name makes the next open read the header again, even for the same name.
            streamPos = -1;
            resourceName = null;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private static int readByte() throws IOException {
      int result = resourceStream.read();
      if (result >= 0) {
         ++streamPos;
      }

      return result;
   }

   static int readInto(byte[] buffer, int offset, int length) throws IOException {
      int bytesRead = resourceStream.read(buffer, offset, length);
      streamPos += bytesRead;
      return bytesRead;
   }

   static byte[] loadEntry(int index) {
      try {
         byte[] data = null;
         // Out-of-range indices return null without touching the stream.
         if (index >= 0 && index < entryTotal) {
            data = null;
            seekTo(index);
            data = new byte[entrySizes[index]];
            int bytesRead = resourceStream.read(data);
            streamPos += bytesRead;
            return data;
         } else {
            return null;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int readUnsignedByte() throws IOException {
      return readByte() & 255;
   }

   static int readUnsignedShort() throws IOException {
      // Little-endian: bytes 0x34 then 0x12 give 0x1234.
      return (readByte() & 255) | ((readByte() & 255) << 8);
   }

   static int readInt() throws IOException {
      return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
   }

   static Image loadImage(int index) {
      byte[] data = loadEntry(index);
      // The index must be valid, since a null from loadEntry fails on data.length.
      return Image.createImage(data, 0, data.length);
   }

   static void loadCosineTable(int unused) throws IOException {
      // Entry 3 holds 512 little-endian 16-bit values covering one quarter turn.
      seekTo(3);
      if (cosineTable != null) {
         cosineTable = null;
      }

      // Only the first 512 slots are filled; cosine reads index 512 as well, which stays zero: the
      // quarter runs from 4096 at angle 0 down to that zero at a quarter turn.
      cosineTable = new short[2048];

      for (int ii = 0; ii < 512; ii++) {
         cosineTable[ii] = (short) ((readByte() & 255) | ((readByte() & 255) << 8));
      }

      // randomRange reads this generator, so it needs this method to run first.
      random = new Random(System.currentTimeMillis());
   }

   static int shiftLeft4(int value) {
      return value << 4;
   }

   static int toFixed(int value) {
      // Twelve fractional bits: toFixed(1) is 4096.
      return value << 12;
   }

   static int fixedToInt(int value) {
      // Adds half a unit before shifting, so the result rounds to nearest: 6144 (1.5) gives 2 and
      // 5000 gives 1.
      return value + 2048 >> 12;
   }

   static int randomRange(int minimum, int maximum) {
      int randomValue = 0;
      if (maximum == minimum) {
         return maximum;
      } else {
         randomValue = random.nextInt();
         if (randomValue < 0) {
            randomValue = -randomValue;
         }

         // The random int is made non-negative and reduced modulo the span; randomRange(3, 7)
         // gives 3 to 6.
         return minimum + randomValue % (maximum - minimum);
      }
   }

   /**
    * sine(0) reads cosine(512), the zero slot, and sine(512) reads cosine(0).
    */
   static int sine(int angle) {
      // A quarter turn is 512 units, so sine is cosine shifted by that amount.
      return cosine(512 - angle);
   }

   // The table holds one quarter turn (0..512); a full turn is 2048 units
   static int cosine(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      angle &= 2047;
      // Each quadrant mirrors into 0..512: angle 600 gives -table[424], 1100 gives -table[76] and
      // 1900 gives table[148].
      if (angle <= 512) {
         return cosineTable[angle];
      } else if (angle < 1024) {
         return -cosineTable[1024 - angle];
      } else if (angle <= 1536) {
         return -cosineTable[angle - 1024];
      } else {
         return cosineTable[2048 - angle];
      }
   }

   static void loadSingleEntry(int index) throws IOException {
      resetEntries();
      entryCount = 0;
      entries = null;
      // Reads from entry 0 whatever index is given, storing one string prefixed by a length byte.
      seekTo(0);
      if (entries != null) {
         entries = null;
      }

      entries = new byte[1][];

      for (int i = 0; i < 1; i++) {
         int size = readByte() & 255;
         if (entries[0] != null) {
            entries[0] = null;
         }

         entries[0] = new byte[size];
         readInto(entries[0], 0, size);
      }
   }

   static void loadEntries(int index, int count) {
      try {
         byte[] data = null;
         data = null;
         resetEntries();
         seekTo(index);
         entryCount = 0;
         if (entries != null) {
            entries = null;
         }

         // A 16-bit count is followed by two tables of that many 16-bit offsets. Count 0 reads the
         // first table and skips the second, and count 1 does the reverse.
         int[] offsets = new int[(entryCount = readUnsignedShort()) + 1];
         skip((count) * entryCount << 1);

         for (int i = 0; i < entryCount; i++) {
            offsets[i] = readUnsignedShort();
         }

         skip((1 - count) * entryCount << 1);
         if (entries != null) {
            entries = null;
         }

         entries = new byte[entryCount][];
         int lastEnd = 0;

         for (int i = 0; i < entryCount; i++) {
            // lastEnd marks where the previous string ended (offset plus length byte plus data),
            // so only the gap to the next offset is skipped.
            skip(offsets[i] - lastEnd);
            int size = readByte() & 255;
            if (entries[i] != null) {
               entries[i] = null;
            }

            entries[i] = new byte[size];
            data = entries[i];
            int bytesRead = resourceStream.read(data);
            streamPos += bytesRead;
            lastEnd = offsets[i] + size + 1;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void resetEntries() {
      entryCount = 0;
      if (entries != null) {
         entries = null;
      }
   }

   static String getString(int index) {
      try {
         // Any failure, such as an index past entryCount or no loaded entries, yields null.
         return new String(entries[index], "UTF-8");
      } catch (Exception e) {
         return null;
      }
   }

   public final void run() {
      while (true) {
         // queuePlay(3) writes 259, giving type 1 and argument 3. Type 0 means nothing is pending,
         // and the loop just polls again.
         int cmdType = command >> 8 & 255;
         int cmdArg = command & 255;
         switch (cmdType) {
            case 1:
               command = 0;
               int playerIndex = cmdArg;
               // Skipped when sound is off, the slot is empty, or this player is already current
               // and started.
               if (cmdArg >= 0 && Game.soundMode != 0 && players[playerIndex] != null && !isFinished(playerIndex)) {
                  try {
                     // Stops the current player first so only one plays. The player is then
                     // realized and prefetched before it starts.
                     stopPlayer(currentPlayer);
                     if (players[playerIndex].getState() == Player.UNREALIZED) {
                        players[playerIndex].realize();
                     }

                     if (players[playerIndex].getState() == Player.REALIZED) {
                        players[playerIndex].prefetch();
                     }

                     players[playerIndex].start();
                     currentPlayer = playerIndex;
                  } catch (Exception e) {
                     currentPlayer = -1;
                  }
               }
               break;
            case 2:
               command = 0;
               stopPlayer(cmdArg);
               break;
            case 3:
               command = 0;
               int stopIndex = 0;

               while (true) {
                  if (stopIndex >= 10) {
                     currentPlayer = -1;
                     break;
                  }

                  stopPlayer(stopIndex);
                  ++stopIndex;
               }
         }
      }
   }

   static void startPlayers() {
      if (players != null) {
         players = null;
      }

      // Allocates ten slots and starts the command thread; each call starts another thread.
      players = new Player[10];

      for (int i = 0; i < players.length; i++) {
         players[i] = null;
      }

      new Thread(new AudioResources()).start();
   }

   static void createPlayer(int index) {
      if (index >= 0 && players[index] == null) {
         if (players[index] == null) {
            try {
               // Entry bytes are played as MIDI. A creation failure leaves the slot null, and play
               // commands then ignore that slot.
               players[index] = Manager.createPlayer(new ByteArrayInputStream(loadEntry(index)), MIME_TYPES[2]);
            } catch (Exception e) {
            }
         }
      }
   }

   static void queuePlay(int trackId) {
      // Track ids must fit in the low byte. A second queue call before the thread reads the word
      // replaces the first.
      command = 256 + trackId;
   }

   static void queueStop(int trackId) {
      command = 512 + trackId;
   }

   private static void stopPlayer(int index) {
      try {
         if (index < 0 || index >= 10 || players[index] == null) {
            return;
         }

         players[index].stop();
         // Deallocating returns the player to a state where the next play must prefetch again.
         players[index].deallocate();
         currentPlayer = -1;
      } catch (Exception e) {
         currentPlayer = -1;
      }
   }

   static boolean isFinished(int index) {
      if (index >= 0 && currentPlayer == index && players[index] != null) {
         if (players[index].getState() == Player.STARTED) {
            return true;
         }

         return false;
      }

      return false;
   }

   static void queueStopAll() {
      command = 768;
   }

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
      throw (T) th;
   }
}
