import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private final GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void reachesMainMenu() {
        long t0 = System.currentTimeMillis();
        game.start();
        assertEquals("GameCanvas", game.canvas().getClass().getName());
        game.waitForState(3, 14, 20000);
        System.out.println("main menu after " + (System.currentTimeMillis() - t0) + " ms");
    }
}
