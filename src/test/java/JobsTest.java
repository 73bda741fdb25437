import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The tests in the order a player meets what they play. They share one started game, so the build runs this
 * suite alone (pom.xml), and each class leaves the game at the main menu for the next.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, InfoScreenTest.class, MenuJobsTest.class, CupPlayTest.class, EventModesTest.class,
        PacksTest.class, SaveAndRestartTest.class})
public class JobsTest {
}
