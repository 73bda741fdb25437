import java.io.File;

/**
 * Steps the tests share: one started game for the whole run (rms "file", its folder cleared at the
 * first start), keys as a player presses them, and Game's state.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = EmulatorHarness.SOFT_LEFT, SOFT_RIGHT = EmulatorHarness.SOFT_RIGHT;

    private static boolean cleared;

    private Play() {
    }

    /** Starts the game once per JVM, with an empty record store. */
    static synchronized void start() {
        if (!cleared) {
            File[] old = EmulatorHarness.rmsFolder().listFiles();
            for (int i = 0; old != null && i < old.length; i++) {
                old[i].delete();
            }
            cleared = true;
        }
        EmulatorHarness.start(EmulatorHarness.MIDLET, EmulatorHarness.APP_CLASSPATH, "file");
    }

    static int state() {
        return EmulatorHarness.getInt("Game", "currentState");
    }

    static int game(String field) {
        return EmulatorHarness.getInt("Game", field);
    }

    /** One key press: held for two frames or so, then released, then a pause for the next frame. */
    static void key(int code) {
        EmulatorHarness.tap(code, 80);
        EmulatorHarness.sleep(150);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static int[] selection() {
        return (int[]) EmulatorHarness.get("Game", "selection");
    }

    /** A main-menu row by keys. */
    static void toRow(int row) {
        for (int i = 0; i < 7 && selection()[0] != row; i++) {
            key(DOWN);
        }
        org.junit.Assert.assertEquals(row, selection()[0]);
    }

    static void waitState(final int state, long timeoutMs) {
        EmulatorHarness.waitFor("state " + state + " (now " + state() + ")", () -> state() == state, timeoutMs);
    }

    /** From the start, or from a menu screen's end, to the main menu (state 17). */
    static void toMainMenu() {
        start();
        EmulatorHarness.waitFor("the sound question, title or main menu",
                () -> state() == 14 || state() == 16 || state() == 17, 30000);
        if (state() == 14) {
            key(FIRE); // row 0 of the first-run question: sound off
            waitState(16, 20000);
        }
        if (state() == 16) {
            key(FIRE);
        }
        waitState(17, 20000);
        EmulatorHarness.sleep(300);
    }
}
