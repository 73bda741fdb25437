import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The MIDlet starts in the emulator and goes through logo, intro, sound question and title to the main menu. */
public class StartTest {
    @Test
    public void startReachesTheMainMenuWithItsText() throws Exception {
        Play.start();
        EmulatorHarness.waitFor("the intro pages", () -> Play.state() == 15, 20000);
        Play.toMainMenu();
        assertEquals(17, Play.state());
        // The main menu's rows are drawn from the font sprite with the menu text table of pack /6.
        assertEquals("CUP MODE", EmulatorHarness.call("AudioResources", "getString", 2));
        BufferedImage screen = EmulatorHarness.screen();
        assertNotNull(screen);
        assertEquals(128, screen.getWidth());
    }
}
