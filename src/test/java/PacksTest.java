import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Jobs Sprite and packs: the menus are drawn by Sprite from the font pack, and every race of every
 * cup loads from the packs through the game's own loading steps and runs.
 */
public class PacksTest {
    private static final int BLACK = 0x000000, RED = 0xD00000, WHITE = 0xFFFFFF;

    /** The main menu's rows: glyphs in the font's colours, the selected row inside its highlight. */
    @Test
    public void mainMenuRowsAreReadableAndTheSelectedRowIsHighlighted() throws Exception {
        Play.toMainMenu();
        EmulatorHarness.sleep(500);
        // The menu texts are read through the string table's first offset table (language 0).
        assertEquals("CUP MODE", EmulatorHarness.call("AudioResources", "getString", 2));
        BufferedImage screen = EmulatorHarness.screen();
        // Row 0 (CUP MODE, selected) is centred at y 43 and row 1 (FREE PLAY) at y 63, text from x 50.
        int[] redRows = rowsWith(screen, RED, 30, 55);
        assertTrue("the selected row's text is drawn in the highlight palette", redRows[1] - redRows[0] >= 5);
        // The highlight frame lies around the row: as much of it above the text as below.
        int top = redRows[0];
        int bottom = redRows[1];
        while ((screen.getRGB(48, top - 1) & 0xFFFFFF) == WHITE) {
            top--;
        }
        while ((screen.getRGB(48, bottom + 1) & 0xFFFFFF) == WHITE) {
            bottom++;
        }
        int above = redRows[0] - top;
        int below = bottom - redRows[1];
        assertTrue("highlight " + above + " px above and " + below + " px below the row",
                above >= 2 && below >= 2 && Math.abs(above - below) <= 3);
        int[] blackRows = rowsWith(screen, BLACK, 55, 72);
        assertTrue("the next row's text is drawn in palette 0", blackRows[1] - blackRows[0] >= 5);
        // A glyph has a shape: the text band is not filled.
        int set = 0;
        for (int x = 50; x < 110; x++) {
            set += (screen.getRGB(x, blackRows[0] + 3) & 0xFFFFFF) == BLACK ? 1 : 0;
        }
        assertTrue("glyph pixels along a text row: " + set, set > 5 && set < 45);
    }

    /** First and last y in [top, bottom) with a pixel of colour rgb at x 45..110, or {-1, -1}. */
    private static int[] rowsWith(BufferedImage screen, int rgb, int top, int bottom) {
        int[] rows = {-1, -1};
        for (int y = top; y < bottom; y++) {
            for (int x = 45; x < 110; x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    rows[0] = rows[0] < 0 ? y : rows[0];
                    rows[1] = y;
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * Each race of the three cups, chosen by keys (cup list, race card, car), loads from the packs
     * (states 41 and its steps), shows its tutorial, counts down and runs (state 48); the pause
     * menu then leaves it for the main menu.
     */
    @Test
    public void everyRaceOfEveryCupLoadsAndRuns() {
        Play.toMainMenu();
        Object level = EmulatorHarness.get("Game", "unlockLevel");
        byte[][][] cups = (byte[][][]) EmulatorHarness.get("Game", "cupRaces");
        byte[] setup = (byte[]) EmulatorHarness.get("Game", "raceSetup");
        byte[] chosen = setup.clone();
        // Every cup and race open, as the cheat key opens them.
        EmulatorHarness.set("Game", "unlockLevel", (byte) 15);
        try {
            for (int cup = 0; cup < 3; cup++) {
                for (int race = 0; race < 5; race++) {
                    String name = "cup " + cup + " race " + race + " (mode " + cups[cup][race][0] + ")";
                    setup[1] = 0;
                    Play.key(Play.FIRE);                       // CUP MODE
                    Play.waitState(27, 10000);
                    Play.keys(Play.DOWN, cup);
                    Play.key(Play.FIRE);
                    Play.waitState(28, 10000);
                    Play.keys(Play.RIGHT, race);
                    Play.key(Play.FIRE);
                    if (cups[cup][race][0] != 7) {
                        Play.waitState(29, 10000);             // the car the race gives
                        Play.key(Play.FIRE);
                    }
                    EmulatorHarness.waitFor(name + " loaded", () -> Play.state() == 52 || Play.state() < 0, 30000);
                    assertEquals(name + " loads with no exception", 52, Play.state());
                    while (Play.state() == 52) {
                        Play.key(Play.FIRE);                   // tutorial pages
                    }
                    EmulatorHarness.waitFor(name + " running", () -> Play.state() == 48 || Play.state() < 0, 15000);
                    EmulatorHarness.sleep(500);
                    assertEquals(name + " runs", 48, Play.state());
                    Play.key(Play.SOFT_LEFT);                  // pause
                    Play.waitState(44, 5000);
                    Play.keys(Play.DOWN, 4);                   // MAIN MENU
                    Play.key(Play.FIRE);
                    Play.waitState(45, 5000);
                    Play.key(Play.DOWN);                       // YES
                    Play.key(Play.FIRE);
                    Play.waitState(17, 20000);
                }
            }
        } finally {
            EmulatorHarness.set("Game", "unlockLevel", level);
            System.arraycopy(chosen, 0, setup, 0, setup.length);
        }
    }
}
