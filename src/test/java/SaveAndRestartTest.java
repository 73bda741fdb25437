import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Progress, records and the sound choice are saved in the record store "ASP4" and restored
 * at the next start; Exit answered Yes saves and destroys the MIDlet; reset progress clears them.
 * It restarts the shared game (rms "file") and leaves the new one at the main menu.
 */
public class SaveAndRestartTest {
    private static final int OPTIONS_ROW = 3, EXIT_ROW = 6, BEST_TIME = 61234;

    private static byte firstCupBits() {
        return ((byte[]) EmulatorHarness.get("Game", "finishedRaces"))[0];
    }

    private static int firstBestTime() {
        return ((int[]) EmulatorHarness.get("Game", "bestRecords"))[0];
    }

    /** Options, then its row 1 (reset progress) and Yes in the confirmation; back at the options. */
    private static void resetProgressByKeys() {
        Play.toRow(OPTIONS_ROW);
        Play.key(Play.FIRE);
        Play.waitState(20, 5000);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(18, 5000);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(20, 5000);
    }

    @Test
    public void progressAndSoundSurviveExitAndRestartUntilReset() {
        Play.toMainMenu();
        // Sound turned off in the options by keys (on first, if the sound question left it off: a
        // start sets it on before the record is read); leaving them saves.
        Play.toRow(OPTIONS_ROW);
        Play.key(Play.FIRE);
        Play.waitState(20, 5000);
        if (EmulatorHarness.getInt("Game", "soundMode") == 0) {
            Play.key(Play.FIRE);
        }
        assertEquals(1, EmulatorHarness.getInt("Game", "soundMode"));
        Play.key(Play.FIRE);
        assertEquals(0, EmulatorHarness.getInt("Game", "soundMode"));
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(17, 5000);
        // Progress as the first race of cup 0 leaves it: its best time and the game's own unlock;
        // only the exit saves it.
        byte[] raceSetup = (byte[]) EmulatorHarness.get("Game", "raceSetup");
        raceSetup[1] = 0;
        raceSetup[2] = 0;
        if ((firstCupBits() & 1) == 0) {
            EmulatorHarness.call("Game", "unlockNextRace");
        }
        int level = EmulatorHarness.getInt("Game", "unlockLevel");
        ((int[]) EmulatorHarness.get("Game", "bestRecords"))[0] = BEST_TIME;
        // Exit, then Yes in its confirmation.
        Play.toRow(EXIT_ROW);
        Play.key(Play.FIRE);
        Play.waitState(18, 5000);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        EmulatorHarness.waitFor("the MIDlet destroyed", EmulatorHarness::destroyed, 10000);

        EmulatorHarness.restart(EmulatorHarness.MIDLET, EmulatorHarness.APP_CLASSPATH, "file");
        // Restored at state 2, step 1; the intro pages come after it and before the sound question,
        // whose answer sets the sound anew.
        Play.waitState(15, 20000);
        assertEquals(0, EmulatorHarness.getInt("Game", "soundMode"));
        assertEquals(level, EmulatorHarness.getInt("Game", "unlockLevel"));
        assertEquals(1, firstCupBits() & 1);
        assertEquals(BEST_TIME, firstBestTime());
        Play.toMainMenu();
        assertEquals(level, EmulatorHarness.getInt("Game", "unlockLevel"));
        assertEquals(BEST_TIME, firstBestTime());

        resetProgressByKeys();
        assertEquals(1, EmulatorHarness.getInt("Game", "unlockLevel"));
        assertEquals(0, firstCupBits());
        assertEquals(0, firstBestTime());
        // What the reset saved is what a start restores.
        assertTrue((Boolean) EmulatorHarness.call("Game", "syncRecords", Boolean.FALSE));
        assertEquals(1, EmulatorHarness.getInt("Game", "unlockLevel"));
        assertEquals(0, firstBestTime());
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(17, 5000);
    }
}
