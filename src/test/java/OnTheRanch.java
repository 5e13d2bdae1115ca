import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The tests on the ranch: the game started headless and a new game from the main menu, stopped after. */
public abstract class OnTheRanch {
    @BeforeClass
    public static void newGameOnTheRanch() {
        GameHarness.start();
        // One new game serves every test of a subclass, so the ranch state carries from one test
        // to the next.
        GameHarness.toMainMenu(false);
        GameHarness.newGame();
    }

    @AfterClass
    public static void stopTheGame() {
        GameHarness.stop();
    }
}
