import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The event modes 1 to 7 that a race entry's first column sets (Game.cupRaces), each played
 * by keys from the main menu through the race card to the result screen and judged by its own rule.
 * The races are opened with unlockLevel (the progress the unlocks raise) and the progress is put
 * back afterwards; a few waits are cut short by setting the lap count or the clock.
 */
public class EventModesTest {
    private static final int KEY_1 = 49, KEY_3 = 51; // slide keys
    private byte level, cars;
    private byte[] cupBits;

    @Before
    public void openAllRaces() {
        Play.toMainMenu();
        level = (byte) Play.game("unlockLevel");
        cars = (byte) Play.game("unlockedCars");
        cupBits = ((byte[]) EmulatorHarness.get("Game", "finishedRaces")).clone();
        EmulatorHarness.set("Game", "unlockLevel", (byte) 15);
    }

    @After
    public void restoreProgress() {
        if (cupBits == null) {
            return;
        }
        EmulatorHarness.set("Game", "unlockLevel", level);
        EmulatorHarness.set("Game", "unlockedCars", cars);
        System.arraycopy(cupBits, 0, (byte[]) EmulatorHarness.get("Game", "finishedRaces"), 0, cupBits.length);
    }

    private static int[] selection() {
        return (int[]) EmulatorHarness.get("Game", "selection");
    }

    /** Moves the cursor of a menu that has just been entered (its first frame sets the cursor). */
    private static void select(int slot, int row, int key) {
        EmulatorHarness.sleep(300);
        for (int i = 0; i < 8 && selection()[slot] != row; i++) {
            Play.key(key);
        }
        assertEquals(row, selection()[slot]);
    }

    /** A field of Game.player or Game.opponent. */
    private static int car(String which, String field) {
        try {
            Object car = EmulatorHarness.get("Game", which);
            Field f = car.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return ((Number) f.get(car)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Distance along the track, 1024 a segment. */
    private static int along(String which) {
        return (car(which, "lap") * Play.game("cellCount") + car(which, "segmentIndex")) * 1024 + car(which, "segmentProgress");
    }

    private static int raceTime() {
        return ((int[]) EmulatorHarness.get("Game", "raceStats"))[20];
    }

    private static boolean won() {
        return (Boolean) EmulatorHarness.get("Game", "won");
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier cond, long ms) {
        EmulatorHarness.waitFor(what, cond, ms);
    }

    /** Cup play, the cup, the race on its card, the car, the tutorial pages: the race runs (48). */
    private static void startRace(int cup, int race, int mode) {
        assertEquals(mode, ((byte[][][]) EmulatorHarness.get("Game", "cupRaces"))[cup][race][0]);
        select(0, 0, Play.UP);
        Play.key(Play.FIRE);
        Play.waitState(27, 5000);
        select(1, cup, Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(28, 5000);
        select(Play.game("menuLevel"), race, Play.RIGHT);
        Play.key(Play.FIRE);
        if (mode != 7) { // the throwing event needs no car
            Play.waitState(29, 5000);
            Play.key(Play.FIRE);
        }
        Play.waitState(52, 20000);
        for (int i = 0; i < 5 && Play.state() == 52; i++) {
            Play.key(Play.FIRE);
        }
        if (mode != 7) { // the countdown is cup play's: cut short
            Play.waitState(51, 5000);
            EmulatorHarness.set("Game", "introTimer", 26001);
        }
        Play.waitState(48, 15000);
        assertEquals(mode, Play.game("gameMode"));
    }

    /** From the result screen (38) back to the main menu, through the cup screens after a cup's last race. */
    private static void leaveResult() {
        if (won() && ((byte[]) EmulatorHarness.get("Game", "raceSetup"))[2] > 3) {
            Play.key(Play.FIRE);
            waitFor("the cup screens", () -> Play.state() == 36 || Play.state() == 27, 20000);
            if (Play.state() == 36) {
                Play.key(Play.FIRE);
            }
            Play.waitState(27, 10000);
            Play.key(Play.SOFT_RIGHT);
        } else {
            select(1, 1, Play.DOWN);
            Play.key(Play.FIRE);
        }
        Play.waitState(17, 20000);
    }

    @Test
    public void mode1TimeTrialIsWonWithinFiveSecondsOfThePaceCar() {
        startRace(0, 1, 1);
        // The gap is a time: the distance to the pace car at the pace car's speed, in milliseconds.
        EmulatorHarness.sleep(500);
        long ms = (along("opponent") - along("player")) * 40960L / car("opponent", "targetSpeed");
        assertEquals(ms, Play.game("paceGapTime"), ms / 3 + 100);
        CupPlayTest.drive(60000);
        Play.waitState(38, 5000);
        int gap = Play.game("paceGapTime");
        assertTrue("gap " + gap, gap > 0 && gap <= 5000); // timeTargets of cup 0
        assertTrue(won());
        assertEquals(raceTime() - gap, Play.game("tickBase"), 400);
        leaveResult();
    }

    @Test
    public void mode2SlidesHeldThroughEveryBendReachTheCupsScore() {
        startRace(1, 2, 2);
        int[] curves = (int[]) EmulatorHarness.get("Game", "segCurve");
        long end = System.currentTimeMillis() + 90000;
        int held = 0;
        while (Play.state() != 38 && System.currentTimeMillis() < end) {
            int curve = curves[car("player", "segmentIndex")];
            int key = curve > 0 ? KEY_1 : curve < 0 ? KEY_3 : 0; // against the bend: the slide lasts the whole bend
            if (key != held) {
                if (held != 0) {
                    EmulatorHarness.release(held);
                }
                if (key != 0) {
                    EmulatorHarness.press(key);
                }
                held = key;
            }
            EmulatorHarness.sleep(50);
        }
        if (held != 0) {
            EmulatorHarness.release(held);
        }
        Play.waitState(38, 5000);
        int score = Play.game("score");
        assertEquals(Play.game("slidePoints") >> 5, score);
        assertTrue("score " + score, score >= 1000); // scoreTargets of cup 1
        assertTrue(won());
        leaveResult();
    }

    @Test
    public void mode3MeasuresTheRampJumpInSlowMotion() {
        startRace(0, 3, 3);
        waitFor("the jump off the ramp", () -> (Boolean) EmulatorHarness.get("Game", "jumping"), 20000);
        assertTrue(Play.game("slowMotionTimer") > 0); // slow motion while airborne
        Play.waitState(38, 30000);
        int distance = Play.game("jumpDistance");
        assertTrue("distance " + distance, distance >= 70); // distanceTargets of cup 0
        assertTrue(won());
        leaveResult();
    }

    @Test
    public void mode4IsWonAheadOfTheRival() {
        startRace(0, 4, 4);
        Play.waitState(38, 40000);
        assertTrue(along("player") > along("opponent"));
        assertEquals(0, Play.game("position"));
        assertTrue(won());
        leaveResult();
    }

    @Test
    public void mode5IsLostBehindTheRival() {
        startRace(1, 4, 5);
        EmulatorHarness.set("Game", "lapCount", 1);
        EmulatorHarness.press(Play.DOWN); // braking all the way
        try {
            Play.waitState(38, 40000);
        } finally {
            EmulatorHarness.release(Play.DOWN);
        }
        assertTrue(along("opponent") > along("player"));
        assertEquals(1, Play.game("position"));
        assertFalse(won());
        leaveResult();
    }

    @Test
    public void mode6CheckpointsAddTimeAndTheClockRunningOutEndsIt() {
        startRace(0, 2, 6);
        final int[] last = {Play.game("timeLeft")};
        waitFor("a checkpoint's +5 s", () -> {
            int now = Play.game("timeLeft");
            boolean up = now > last[0] + 4000;
            last[0] = now;
            return up;
        }, 15000);
        assertFalse((Boolean) EmulatorHarness.get("Game", "raceOver"));
        EmulatorHarness.set("Game", "timeLeft", 600); // let the clock run down
        Play.waitState(38, 15000);
        assertTrue(Play.game("timeLeft") < 0);
        assertEquals(1, car("player", "lap")); // ended before the line
        assertFalse(won());
        leaveResult();
    }

    /** A win keeps the most time left as the race's record. */
    @Test
    public void mode6RecordIsTheMostTimeLeft() {
        startRace(0, 2, 6);
        int[] records = (int[]) EmulatorHarness.get("Game", "bestRecords");
        records[2] = 1000; // an earlier win with a second left
        CupPlayTest.setCar("lap", Play.game("lapCount") + 1);
        Play.waitState(38, 15000);
        assertTrue(won());
        EmulatorHarness.sleep(300);
        assertTrue("record " + records[2], records[2] > 1000);
        leaveResult();
    }

    @Test
    public void mode7ThrowsSwingFlyLandAndScore() {
        startRace(1, 1, 7);
        int total = 0;
        Play.key(Play.FIRE);
        for (int t = 0; t < 3; t++) {
            waitFor("the swing", () -> Play.game("throwPhase") == 1, 5000);
            int angle = Play.game("swingAngle");
            EmulatorHarness.sleep(700);
            assertTrue(angle != Play.game("swingAngle"));
            int hanging = Play.game("objectY");
            Play.key(Play.FIRE);
            waitFor("the flight", () -> Play.game("throwPhase") == 2, 3000);
            waitFor("the landing", () -> Play.game("throwPhase") == 3, 8000);
            assertTrue(Play.game("objectY") > hanging + 20); // fell to the floor
            EmulatorHarness.sleep(300); // scored on the next frame
            int points = Play.game("bonusPoints");
            assertTrue(points >= 100 && points <= 400);
            total += points;
            assertEquals(total, Play.game("throwScore"));
            Play.key(Play.FIRE);
        }
        Play.waitState(38, 10000);
        assertEquals(total >= 1000, won());
        leaveResult();
    }
}
