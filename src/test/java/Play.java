import java.io.File;

/**
 * Steps the tests share: one started game for the whole run (rms "file", its folder cleared at the
 * first start), keys as a player presses them, and Game's state.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = EmulatorHarness.SOFT_LEFT, SOFT_RIGHT = EmulatorHarness.SOFT_RIGHT;

    private static final long KEY_TIMEOUT = 5000;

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

    /**
     * One key press, paced by the game's frames, not the clock: held until a frame has taken it
     * (its Game.keyStates count moves off 1; soft keys go 1, -2, 0), released, and done once the
     * frame that handled the release and the one after it have ended (a menu works out what the
     * moved cursor means, such as a locked row, in its next frame), so a read after it sees the
     * key's effect. Each wait gives up after KEY_TIMEOUT ms, so a screen whose frames stop does
     * not hang.
     */
    static void key(int code) {
        final int slot = ((Number) EmulatorHarness.call("Game", "mapKey", code)).intValue();
        EmulatorHarness.press(code);
        boolean taken = EmulatorHarness.drain(KEY_TIMEOUT)
                && EmulatorHarness.waitUntil(() -> keyState(slot) != 1, KEY_TIMEOUT);
        EmulatorHarness.release(code);
        if (taken && EmulatorHarness.drain(KEY_TIMEOUT)
                && EmulatorHarness.waitUntil(() -> keyState(slot) == 0, KEY_TIMEOUT)
                && EmulatorHarness.drain(KEY_TIMEOUT)) {
            final Object frame = EmulatorHarness.get("Game", "lastFrameTime"); // set as each frame starts
            if (EmulatorHarness.waitUntil(() -> !frame.equals(EmulatorHarness.get("Game", "lastFrameTime")), KEY_TIMEOUT)) {
                EmulatorHarness.drain(KEY_TIMEOUT);
            }
        }
    }

    private static int keyState(int slot) {
        return ((byte[]) EmulatorHarness.get("Game", "keyStates"))[slot];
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
