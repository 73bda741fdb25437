import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help, credits, options, exit No; the free-play car choice and quick race; the pause menu and covering
 * the screen; the cheat sequence and debug readout; played from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    private static final int HELP = 6, CREDITS = 7, OPTIONS = 5, EXIT = 10, FREE_PLAY = 3;

    private static int selection(int slot) {
        return ((int[]) EmulatorHarness.get("Game", "selection"))[slot];
    }

    private static boolean flag(String field) {
        return (Boolean) EmulatorHarness.get("Game", field);
    }

    /** Waits for state and lets its first frame set up its cursor. */
    private static void await(int state, long timeoutMs) {
        Play.waitState(state, timeoutMs);
        EmulatorHarness.sleep(250);
    }

    /** Moves the main-menu cursor to the row showing string id and confirms it. */
    private static void mainMenuRow(int id, int state) {
        int[] items = (int[]) EmulatorHarness.get("Game", "mainMenuItems");
        int row = 0;
        while (items[row] != id) {
            row++;
        }
        while (selection(0) != row) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        await(state, 5000);
    }

    /** Moves a menu cursor (slot) to row, then fire, then waits for state. */
    private static void pick(int slot, int row, int state) {
        while (selection(slot) != row) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        await(state, 5000);
    }

    /** Free play: first cup, first race, the highlighted car; then through the tutorial into the race. */
    private static void freePlayRace() {
        mainMenuRow(FREE_PLAY, 27);
        Play.key(Play.FIRE);
        await(28, 5000);
        Play.key(Play.FIRE);
        await(29, 5000);
        Play.key(Play.FIRE);
        await(52, 30000);
        for (int i = 0; i < 30 && Play.state() == 52; i++) {
            Play.key(Play.FIRE);
        }
        await(48, 15000);
    }

    /** Pause menu, main menu row, Yes: through the loading screen back to the main menu. */
    private static void quitRace() {
        Play.key(Play.SOFT_LEFT);
        await(44, 3000);
        pick(0, 4, 45);
        pick(1, 1, 17);
    }

    private static void canvas(String method) throws ReflectiveOperationException {
        Method m = EmulatorHarness.current().getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(EmulatorHarness.current());
    }

    private static int topLeft() {
        try {
            return EmulatorHarness.screen().getRGB(1, 1) & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void a_helpCreditsOptionsAndExitNo() {
        Play.toMainMenu();
        mainMenuRow(HELP, 21);
        Play.key(Play.RIGHT);
        assertEquals("help page", 1, selection(1));
        Play.key(Play.SOFT_RIGHT);
        await(17, 3000);

        mainMenuRow(CREDITS, 22);
        EmulatorHarness.sleep(1000);
        Play.key(Play.SOFT_RIGHT);
        await(17, 3000);
        assertEquals("the main menu is the menu root again", 0, Play.game("menuLevel"));

        mainMenuRow(OPTIONS, 20);
        int sound = Play.game("soundMode");
        Play.key(Play.FIRE);
        assertEquals("sound toggled", 1 - sound, Play.game("soundMode"));
        Play.key(Play.RIGHT);
        assertEquals("sound toggled back", sound, Play.game("soundMode"));
        // Reset progress asks first: No keeps the progress, Yes clears it.
        EmulatorHarness.set("Game", "unlockedCars", (byte) 15);
        pick(1, 1, 18);
        assertEquals("confirming the reset row leaves the sound alone", sound, Play.game("soundMode"));
        pick(2, 0, 20);
        assertEquals(15, Play.game("unlockedCars"));
        pick(1, 1, 18);
        pick(2, 1, 20);
        assertEquals("reset progress", 6, Play.game("unlockedCars"));
        assertEquals(1, Play.game("unlockLevel"));
        Play.key(Play.SOFT_RIGHT);
        await(17, 3000);

        mainMenuRow(EXIT, 18);
        pick(1, 0, 17);
        assertFalse(EmulatorHarness.destroyed());
    }

    @Test
    public void b_freePlayRefusesALockedCar() {
        Play.toMainMenu();
        mainMenuRow(FREE_PLAY, 27);
        assertTrue(flag("freePlay"));
        // Back from a locked cup: the main menu still opens its rows.
        Play.key(Play.DOWN);
        assertFalse("the second cup is locked", flag("selectable"));
        Play.key(Play.SOFT_RIGHT);
        await(17, 3000);
        mainMenuRow(FREE_PLAY, 27);
        Play.key(Play.FIRE);
        await(28, 5000);
        Play.key(Play.FIRE);
        await(29, 5000);
        int unlockedCars = Play.game("unlockedCars");
        while ((unlockedCars >> selection(3) & 1) != 0) {
            Play.key(Play.RIGHT);
        }
        EmulatorHarness.waitFor("the locked car shown", () -> selection(3) == Play.game("selectedCar"), 3000);
        Play.key(Play.FIRE);
        EmulatorHarness.sleep(300);
        assertEquals("a locked car cannot be confirmed", 29, Play.state());
        Play.keys(Play.SOFT_RIGHT, 3);
        await(17, 3000);
    }

    @Test
    public void c_pauseMenuAndCoveringTheScreen() throws Exception {
        Play.toMainMenu();
        freePlayRace();
        Play.key(Play.SOFT_LEFT);
        await(44, 3000);
        assertEquals(48, Play.game("pausedState"));
        Play.key(Play.FIRE); // resume
        await(48, 3000);

        // Covering the screen stops the frames; showing it again opens the pause menu.
        canvas("hideNotify");
        EmulatorHarness.sleep(200);
        int frames = Play.game("frameCount");
        EmulatorHarness.sleep(500);
        assertEquals(frames, Play.game("frameCount"));
        canvas("showNotify");
        await(44, 3000);

        pick(0, 3, 47); // in-race help
        Play.key(Play.RIGHT);
        assertEquals(1, selection(1));
        Play.key(Play.SOFT_RIGHT);
        await(44, 3000);
        int sound = Play.game("soundMode");
        pick(0, 2, 44);
        assertEquals(1 - sound, Play.game("soundMode"));
        Play.key(Play.FIRE);
        assertEquals(sound, Play.game("soundMode"));
        pick(0, 5, 45); // exit game, No
        pick(1, 0, 44);
        pick(0, 1, 45); // restart, Yes
        pick(1, 1, 51);
        await(48, 15000);
        quitRace();
    }

    @Test
    public void d_cheatSequenceThenDebugReadout() {
        Play.toMainMenu();
        int[] cheat = {'1', '3', '7', '9'};
        for (int k : cheat) {
            Play.key(k);
        }
        assertTrue(flag("cheatsEnabled"));
        Play.key('*');
        assertEquals("every car", 15, Play.game("unlockedCars"));
        assertEquals("every cup", 15, Play.game("unlockLevel"));
        freePlayRace();
        int hud = topLeft();
        Play.key('7');
        assertTrue(flag("showDebug"));
        EmulatorHarness.sleep(200);
        int strip = topLeft();
        assertTrue("the readout strip, not " + Integer.toHexString(strip), strip == 0 || strip == 0xFF0000);
        Play.key('7');
        assertFalse(flag("showDebug"));
        EmulatorHarness.sleep(200);
        assertEquals("the HUD again", hud, topLeft());
        quitRace();
        // Cheats off again and progress reset, for the tests that follow.
        for (int k : cheat) {
            Play.key(k);
        }
        assertFalse(flag("cheatsEnabled"));
        mainMenuRow(OPTIONS, 20);
        pick(1, 1, 18);
        pick(2, 1, 20);
        Play.key(Play.SOFT_RIGHT);
        await(17, 3000);
        assertEquals(6, Play.game("unlockedCars"));
    }

    @Test
    public void e_quickRaceRacesAnOpenCupThenReturnsToTheMainMenu() {
        Play.toMainMenu();
        Play.toRow(((int[]) EmulatorHarness.get("Game", "mainMenuItems")).length - 1);
        Play.key(Play.FIRE);
        await(52, 30000);
        assertTrue(flag("quickRace"));
        byte[] setup = (byte[]) EmulatorHarness.get("Game", "raceSetup");
        assertEquals("a new player's only open cup", 0, setup[1]);
        assertEquals(0, setup[2]);
        assertEquals(0, Play.game("gameMode"));
        for (int i = 0; i < 30 && Play.state() == 52; i++) {
            Play.key(Play.FIRE);
        }
        await(48, 15000);
        // The laps are cut short; the result's second row leads back to the main menu.
        CupPlayTest.setCar("lap", Play.game("lapCount") + 1);
        await(38, 15000);
        while (selection(1) != 1) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        await(17, 30000);
        assertEquals(0, Play.game("menuLevel"));
    }
}
