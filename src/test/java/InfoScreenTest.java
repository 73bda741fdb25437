import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's extra row (with its arrow, pack /4 image 3) opens the info screen with
 * its text, and a key returns to the main menu; after a finished game the credits lead to the
 * final screen and from there to the info screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the arrow is shown only before the first visit
public class InfoScreenTest {
    private static final int EXTRA_ROW = 2, CREDITS_ROW = 5, ARROW_RED = 0xD00000;

    /** Red pixels of the arrow, which stands right of the rows (x 108 to 115). */
    private static int arrowPixels() throws Exception {
        BufferedImage s = EmulatorHarness.screen();
        int n = 0;
        for (int x = 108; x < 116; x++) {
            for (int y = 20; y < 140; y++) {
                n += (s.getRGB(x, y) & 0xFFFFFF) == ARROW_RED ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void extraRowOpensTheInfoScreenAndAKeyReturns() throws Exception {
        Play.toMainMenu();
        assertEquals("EXTRA", EmulatorHarness.call("AudioResources", "getString",
                ((int[]) EmulatorHarness.get("Game", "mainMenuItems"))[EXTRA_ROW]));
        Object text = EmulatorHarness.call("AudioResources", "getString", 1); // dropped on the way (state 13)
        Play.toRow(EXTRA_ROW);
        // The arrow blinks beside the extra row until the info screen has been seen once.
        assertTrue("arrow shown", EmulatorHarness.waitUntil(() -> {
            try {
                return arrowPixels() > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 3000));
        Play.key(Play.FIRE);
        Play.waitState(6, 5000);
        EmulatorHarness.sleep(300);
        assertEquals(text, EmulatorHarness.get("InfoScreen", "text"));
        BufferedImage s = EmulatorHarness.screen();
        assertEquals(0, s.getRGB(64, 150) & 0xFFFFFF);
        int white = 0;
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 40; y++) {
                white += (s.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue("text on the info screen", white > 20);
        Play.key(Play.FIRE);
        Play.waitState(17, 20000);
        assertFalse((Boolean) EmulatorHarness.get("Game", "showInfoArrow"));
        for (int i = 0; i < 8; i++) {
            EmulatorHarness.sleep(100);
            assertEquals("no arrow once seen", 0, arrowPixels());
        }
    }

    @Test
    public void finalScreenAfterTheCreditsOfAFinishedGameLeadsToTheInfoScreen() {
        Play.toMainMenu();
        Play.toRow(CREDITS_ROW);
        Play.key(Play.FIRE);
        Play.waitState(22, 5000);
        // As after the last race of cup 2 (the cup play test drives the races themselves).
        EmulatorHarness.set("Game", "gameCompleted", Boolean.TRUE);
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(37, 5000);
        Play.key(Play.FIRE);
        Play.waitState(6, 5000);
        // Back (the right soft key) also leaves the info screen.
        Play.key(Play.SOFT_RIGHT);
        Play.waitState(17, 20000);
        EmulatorHarness.sleep(300);
    }
}
