import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * Cup play, and crash and respawn: from the main menu's cup row through the cup
 * list, race card, car, tutorial and countdown into the first race of the first cup, driven by
 * keys, to the result and the unlock; a crash into the walled start straight; and the end of the
 * game after the last race of the last cup.
 */
public class CupPlayTest {
    private static final int KEY_1 = 49, KEY_3 = 51; // slide keys (Canvas.KEY_NUM1 / KEY_NUM3)

    private static Object car(String field) {
        try {
            Object player = EmulatorHarness.get("Game", "player");
            Field f = player.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int carInt(String field) {
        return ((Number) car(field)).intValue();
    }

    static void setCar(String field, Object value) {
        try {
            Object player = EmulatorHarness.get("Game", "player");
            Field f = player.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(player, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean flag(String field) {
        return (Boolean) EmulatorHarness.get("Game", field);
    }

    private byte savedLevel;
    private byte[] savedBits;

    /** The progress these tests change is given back afterwards, for the classes that follow. */
    @After
    public void restoreProgress() {
        if (savedBits != null) {
            EmulatorHarness.set("Game", "unlockLevel", savedLevel);
            System.arraycopy(savedBits, 0, (byte[]) EmulatorHarness.get("Game", "finishedRaces"), 0, savedBits.length);
        }
    }

    /** At the main menu, the cursor is moved up to the cup row. */
    private static void toCupRow() {
        Play.toMainMenu();
        for (int i = 0; i < 8 && ((int[]) EmulatorHarness.get("Game", "selection"))[0] != 0; i++) {
            Play.key(Play.UP);
        }
        assertEquals(0, ((int[]) EmulatorHarness.get("Game", "selection"))[0]);
    }

    /** Progress of a new player: only the first race of the first cup is open. */
    private void newProgress() {
        savedLevel = (Byte) EmulatorHarness.get("Game", "unlockLevel");
        savedBits = ((byte[]) EmulatorHarness.get("Game", "finishedRaces")).clone();
        EmulatorHarness.set("Game", "unlockLevel", (byte) 1);
        byte[] bits = (byte[]) EmulatorHarness.get("Game", "finishedRaces");
        for (int i = 0; i < bits.length; i++) {
            bits[i] = 0;
        }
    }

    /** Main menu, cup row, first cup, first race, its car, the tutorial page: up to the countdown. */
    private static void toCountdown() {
        Play.key(Play.FIRE);
        Play.waitState(27, 5000);
        Play.key(Play.FIRE);
        Play.waitState(28, 5000);
        Play.key(Play.FIRE);
        Play.waitState(29, 5000);
        Play.key(Play.FIRE);
        Play.waitState(52, 30000); // loading: 40, 13, 41
        EmulatorHarness.sleep(300);
        Play.key(Play.FIRE);
        Play.waitState(51, 5000);
    }

    /**
     * Plays the race by keys as a player would: keeps right of the rival on straights, slides
     * (1 or 3) through the bends from their inside to earn nitro, and boosts (UP) on straights.
     */
    static void drive(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int steer = 0, slide = 0, n = 0;
        while (Play.state() != 38 && System.currentTimeMillis() < end) {
            EmulatorHarness.sleep(100);
            n++;
            if (Play.state() != 48) {
                continue;
            }
            int[] curves = (int[]) EmulatorHarness.get("Game", "segCurve");
            int seg = carInt("segmentIndex"), x = carInt("lateralX"), phase = carInt("gear");
            int curve = curves[seg];
            int ahead = curves[(seg + 1) % curves.length] != 0 ? curves[(seg + 1) % curves.length]
                    : curves[(seg + 2) % curves.length];
            int nitro = Play.game("nitro");
            int slideKey = curve > 0 ? KEY_3 : curve < 0 ? KEY_1 : 0;
            if (slide != 0 && slide != slideKey) {
                EmulatorHarness.release(slide);
                slide = 0;
            }
            if (slide == 0 && slideKey != 0 && phase == 1 && carInt("meterVel") >= 110000 && nitro < 4000
                    && (curve > 0 ? x < -300 : x > 300)) {
                EmulatorHarness.press(slideKey);
                slide = slideKey;
            }
            int target = curve != 0 ? (curve > 0 ? -700 : 700) : ahead > 0 ? -700 : ahead < 0 ? 700 : 300;
            int want = slide != 0 ? 0 : x > target + 100 ? Play.LEFT : x < target - 100 ? Play.RIGHT : 0;
            if (want != steer) {
                if (steer != 0) {
                    EmulatorHarness.release(steer);
                }
                if (want != 0) {
                    EmulatorHarness.press(want);
                }
                steer = want;
            }
            if (slide == 0 && curve == 0 && nitro >= 1024 && phase < 3 && n % 3 == 0 && n > 15) {
                EmulatorHarness.tap(Play.UP, 60);
            }
        }
        if (steer != 0) {
            EmulatorHarness.release(steer);
        }
        if (slide != 0) {
            EmulatorHarness.release(slide);
        }
    }

    /** On the result screen: the second row leads back to the main menu. */
    private static void resultToMainMenu() {
        EmulatorHarness.sleep(500);
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitState(17, 30000);
        EmulatorHarness.sleep(300);
    }

    @Test
    public void firstRaceOfTheFirstCupIsWonByKeysAndOpensTheNextRace() throws Exception {
        toCupRow();
        newProgress();
        Play.key(Play.FIRE);
        Play.waitState(27, 5000);
        // The second cup is locked: its row cannot be confirmed.
        Play.key(Play.DOWN);
        EmulatorHarness.waitFor("the second cup's row", () -> ((int[]) EmulatorHarness.get("Game", "selection"))[1] == 1, 2000);
        EmulatorHarness.sleep(200);
        Play.key(Play.FIRE);
        assertEquals(27, Play.state());
        assertFalse(flag("selectable"));
        Play.key(Play.UP);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(17, 5000);
        toCountdown();
        assertEquals(0, Play.game("gameMode"));
        // Revving on the line (UP held in the countdown) raises the launch measure.
        EmulatorHarness.waitFor("the countdown's 1", () -> Play.game("step") >= 4, 10000);
        EmulatorHarness.press(Play.UP);
        int limit = ((int[]) car("speedBandLimits"))[1];
        EmulatorHarness.waitFor("the engine revving past its first limit",
                () -> Play.state() == 51 && carInt("meterVel") >= limit, 5000);
        Play.waitState(48, 5000);
        EmulatorHarness.release(Play.UP);
        assertTrue(Play.game("launchRevs") > 1024);
        assertEquals(2, Play.game("position")); // third of three: two rivals ahead

        drive(60000);
        Play.waitState(38, 5000);
        assertTrue("won", flag("won"));
        assertEquals(0, Play.game("position"));
        int time = ((int[]) EmulatorHarness.get("Game", "raceStats"))[20];
        assertTrue("race time " + time, time > 5000 && time < 60000);
        EmulatorHarness.sleep(300);
        // The result panel covers the middle of the frozen race view.
        assertEquals(0xFFFFFF, EmulatorHarness.screen().getRGB(64, 25) & 0xFFFFFF);
        // The next race is unlocked on the result screen.
        assertEquals(2, Play.game("unlockLevel"));
        assertEquals(1, ((byte[]) EmulatorHarness.get("Game", "finishedRaces"))[0]);
        resultToMainMenu();
    }

    @Test
    public void drivingIntoTheWallCrashesAndPutsTheCarBackOnTheTrack() {
        toCupRow();
        newProgress();
        toCountdown();
        Play.waitState(48, 10000);
        // The start straight is walled: every touch costs condition, the fourth one crashes.
        EmulatorHarness.press(Play.LEFT);
        EmulatorHarness.waitFor("a crash", () -> (Boolean) car("crashed"), 10000);
        EmulatorHarness.release(Play.LEFT);
        Play.waitState(53, 10000); // the wreck has come to rest
        int seg = carInt("segmentIndex");
        int lap = carInt("lap");
        Play.waitState(48, 5000);
        assertFalse((Boolean) car("crashed"));
        assertEquals(0, carInt("lateralX"));
        assertEquals(seg, carInt("segmentIndex"));
        assertEquals(lap, carInt("lap"));
        assertEquals(100, EmulatorHarness.getInt("RaceCar", "playerCondition"));
        EmulatorHarness.waitFor("the car driving on", () -> carInt("meterVel") > 50000, 5000);

        // The rest of the lap is skipped; a lost race unlocks nothing.
        setCar("lap", Play.game("lapCount") + 1);
        Play.waitState(38, 10000);
        assertFalse(flag("won"));
        assertEquals(1, Play.game("unlockLevel"));
        resultToMainMenu();
    }

    /** A field of Game.opponent. */
    private static int rival(String field) {
        try {
            Object rival = EmulatorHarness.get("Game", "opponent");
            Field f = rival.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return ((Number) f.get(rival)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A rival left a lap behind comes back ahead of the player in the centre of a lane; a roadside
     * post grazed with the car's side pushes the car out beside it.
     */
    @Test
    public void aRivalLeftBehindReturnsInALaneAndAGrazedPostPushesTheCarOut() {
        toCupRow();
        newProgress();
        toCountdown();
        Play.waitState(48, 10000);
        int place = rival("raceRow");
        EmulatorHarness.betweenFrames(() -> {
            try {
                Object rival = EmulatorHarness.get("Game", "opponent");
                Field lap = rival.getClass().getDeclaredField("lap");
                lap.setAccessible(true);
                lap.setInt(rival, carInt("lap") - 1);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        EmulatorHarness.waitFor("the rival's new place", () -> rival("raceRow") == place - 1, 5000);
        // Put in the first open lane, at its centre; it then eases toward the middle of the road.
        int lane = ((int[]) EmulatorHarness.get("RaceCar", "laneCenters"))[0];
        assertTrue("rival x " + rival("lateralX") + ", lane " + lane, lane < 0 && rival("lateralX") <= lane / 2);
        EmulatorHarness.waitFor("speed", () -> carInt("meterVel") > 100000, 10000);
        short[] words = (short[]) EmulatorHarness.get("Game", "segmentObjects");
        short[] postX = (short[]) EmulatorHarness.get("Game", "roadsideObjectX");
        int seg = 1;
        while ((words[seg] & 0xf000) != 0x1000 || postX[words[seg] & 0x7ff] >= 0) {
            seg++; // the first post left of the road
        }
        int post = words[seg] & 0x7ff;
        int postRight = postX[post] + (((int[]) EmulatorHarness.get("Game", "objectKindWidths"))[((byte[]) EmulatorHarness.get("Game", "roadsideObjectKinds"))[post]] >> 1);
        int halfWidth = ((short[]) car("specs"))[4] >> 1;
        int before = seg - 1;
        // Just short of the post's segment, the car's left side 60 inside the post's right edge.
        EmulatorHarness.betweenFrames(() -> {
            setCar("segmentIndex", before);
            setCar("segmentProgress", 1000);
            setCar("lateralX", postRight + halfWidth - 60);
            setCar("prevLateralX", postRight + halfWidth - 60);
        });
        EmulatorHarness.waitFor("the post's segment", () -> carInt("segmentIndex") != before, 5000);
        EmulatorHarness.sleep(300);
        assertFalse((Boolean) car("crashed"));
        assertTrue("x " + carInt("lateralX"), carInt("lateralX") - halfWidth >= postRight);
        setCar("lap", Play.game("lapCount") + 1);
        Play.waitState(38, 10000);
        resultToMainMenu();
    }

    @Test
    public void winningTheLastRaceOfTheLastCupShowsTheCreditsAndTheFinalScreen() {
        toCupRow();
        newProgress();
        toCountdown();
        Play.waitState(48, 10000);
        // As if the fourteen races before were won: this is race 5 of cup 3, and it is won.
        ((byte[]) EmulatorHarness.get("Game", "raceSetup"))[1] = 2;
        ((byte[]) EmulatorHarness.get("Game", "raceSetup"))[2] = 4;
        EmulatorHarness.set("Game", "unlockLevel", (byte) 15);
        byte[] bits = (byte[]) EmulatorHarness.get("Game", "finishedRaces");
        bits[0] = 31;
        bits[1] = 31;
        bits[2] = 15;
        EmulatorHarness.waitFor("speed", () -> carInt("meterVel") > 120000, 10000);
        setCar("lap", Play.game("lapCount") + 1);
        EmulatorHarness.waitFor("the finish", () -> flag("raceOver"), 5000);
        EmulatorHarness.set("Game", "position", 0);
        Play.waitState(38, 10000);
        assertTrue(flag("won"));
        EmulatorHarness.sleep(300);
        assertTrue(flag("gameCompleted"));
        Play.key(Play.FIRE);
        Play.waitState(36, 30000); // end of the cup, through the loading screen
        EmulatorHarness.sleep(300);
        assertEquals(16, Play.game("unlockLevel"));
        assertEquals(31, bits[2]);
        assertEquals(0, ((byte[]) EmulatorHarness.get("Game", "raceSetup"))[1]); // back to the first cup
        Play.key(Play.FIRE);
        Play.waitState(22, 5000); // credits
        EmulatorHarness.sleep(500);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(37, 5000); // final screen
        EmulatorHarness.sleep(300);
        Play.key(Play.FIRE);
        EmulatorHarness.waitFor("the info screen", () -> Play.state() == 6, 10000);
        EmulatorHarness.sleep(300);
        Play.key(Play.FIRE);
        Play.waitState(17, 30000);
        EmulatorHarness.sleep(300);
    }
}
