import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Menu jobs of GUIDE.md (1 start, 2 main menu, 4 options, 5 help, 6 about, 7 exit, 15 pause), each
 * driven with keys to the canvas as a player would.
 */
public class MenuJobsTest {
    /**
     * 49, 50, 53 and 56 are the MIDP key codes of the digit keys '1', '2', '5' and '8'.
     */
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, SOFT_LEFT = GameHarness.SOFT_LEFT,
            BACK = GameHarness.SOFT_RIGHT, KEY_1 = 49, KEY_2 = 50, KEY_5 = 53, KEY_8 = 56;
    private final GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        // Ends the game thread and the MIDlet so the next test starts fresh.
        game.stop();
    }

    /** Job 1: splash screens, the loading step (13), then the main menu 3/14 on entry 0. */
    @Test
    public void startShowsSplashAndLoadingThenMainMenu() {
        game.start();
        assertEquals("GameCanvas", game.canvas().getClass().getName());
        List<Integer> phases = new ArrayList<Integer>();
        game.waitFor(() -> {
            int p = game.num("phase");
            // A phase is added only when it differs from the last one, so the list is the sequence
            // of screens.
            if (phases.isEmpty() || phases.get(phases.size() - 1) != p) phases.add(p);
            return p == 3 && game.num("subState") == 14;
        }, 20000);
        // Only the last three phases are compared.
        assertEquals("last phases of " + phases, "[1, 13, 3]", phases.subList(Math.max(0, phases.size() - 3), phases.size()).toString());
        assertEquals(0, game.num("cursor"));
        assertTrue(game.errors().toString(), game.errors().isEmpty());
    }

    /** Job 2: six entries, up/down (arrows and '2'/'8') clamp at 0 and 5; confirm opens entries 0 and 1. */
    @Test
    public void mainMenuMovesAndOpensEntries() {
        menu();
        keys(UP);
        assertEquals(0, game.num("cursor"));
        // Waits for a drawn frame with text on the highlight bar, so the menu is checked on screen
        // and not only in its state.
        game.waitFor(this::highlightedRowHasText, 2000);
        // Five steps reach the last entry; the extra DOWN then checks the clamp at 5.
        repeat(DOWN, 5);
        assertEquals(5, game.num("cursor"));
        keys(DOWN);
        assertEquals(5, game.num("cursor"));
        keys(KEY_2);
        assertEquals(4, game.num("cursor"));
        keys(KEY_8);
        assertEquals(5, game.num("cursor"));

        pick(0, FIRE); // new game, no save, unpaid: the purchase dialog
        assertEquals(100, game.num("phase"));
        keys(BACK);
        game.waitForState(3, 14, 2000);

        pick(1, KEY_5); // continue without a save: loading step, then the "no save" prompt
        game.waitFor(() -> game.num("phase") == 8, 2000);
        // The prompt reuses cursor as its message index; 1 is the no-save message.
        assertEquals(1, game.num("cursor"));
        keys(BACK);
        game.waitForState(3, 14, 2000);
    }

    /** Job 4: left/right toggle steering; confirm stores motConfig, read back at the next start; back restores. */
    @Test
    public void optionsToggleSteeringSaveAndBack() {
        menu();
        assertEquals(1, game.num("steeringAssist"));
        pick(2, FIRE);
        assertEquals(5, game.num("phase"));
        keys(LEFT);
        assertEquals(0, game.num("steeringAssist"));
        keys(RIGHT);
        assertEquals(1, game.num("steeringAssist"));
        // LEFT sets the assist to 0, and FIRE saves it and returns to the menu.
        keys(LEFT, FIRE);
        game.waitForState(3, 14, 2000);
        // Int 2 of motConfig holds steeringAssist.
        assertEquals("steeringAssist in motConfig", 0, configInt(2));

        // restart keeps the harness's in-memory store, so the value saved above has to come back.
        game.restart();
        game.waitForState(3, 14, 20000);
        assertEquals("steering read back at start", 0, game.num("steeringAssist"));

        // SOFT_LEFT works as a confirm key here as well.
        pick(2, SOFT_LEFT);
        keys(RIGHT);
        assertEquals(1, game.num("steeringAssist"));
        keys(BACK);
        game.waitForState(3, 14, 2000);
        assertEquals("back restores", 0, game.num("steeringAssist"));
        assertEquals("back does not save", 0, configInt(2));
    }

    /** Job 5: topic list 6/60 (cursor 0..4), pages 61..65 and back, scrolling on 63..65, page-63 tabs. */
    @Test
    public void helpTopicsPagesScrollingAndTabs() {
        menu();
        pick(3, FIRE);
        game.waitForState(6, 60, 2000);
        keys(UP);
        assertEquals(0, game.num("cursor"));
        repeat(DOWN, 5);
        assertEquals(4, game.num("cursor"));
        repeat(UP, 4);
        // The cursor is back at 0 before each topic, so each pass steps down topic times.
        for (int topic = 0; topic < 5; topic++) { // back from a page leaves the list at cursor 0
            repeat(DOWN, topic);
            keys(FIRE);
            game.waitForState(6, 61 + topic, 2000);
            assertEquals(0, game.num("cursor"));
            if (topic == 2) { // page 63: three tabs
                keys(RIGHT, RIGHT, RIGHT);
                assertEquals(2, game.num("selection"));
                keys(LEFT);
                assertEquals(1, game.num("selection"));
            }
            if (topic >= 2) { // up/down scroll as far as the text goes (page 64: two views)
                int end = topic == 3 ? 1 : game.num("scrollLimit");
                // One press past the end checks that scrolling clamps there.
                repeat(DOWN, end + 1);
                assertEquals("scroll end on page " + (61 + topic), end, game.num("cursor"));
                repeat(UP, end + 1);
                assertEquals(0, game.num("cursor"));
            }
            keys(BACK);
            game.waitForState(6, 60, 2000);
        }
        keys(BACK);
        game.waitForState(3, 14, 2000);
    }

    /** Job 6: about lines six to a page; up/down move currentPage within the pages. */
    @Test
    public void aboutPagesWithUpDown() {
        menu();
        pick(4, FIRE);
        assertEquals(7, game.num("phase"));
        keys(DOWN);
        assertEquals("the six about lines fill one page", 0, game.num("currentPage"));
        keys(BACK);
        game.waitForState(3, 14, 2000);

        String[] lines = new String[13]; // three pages: 6 + 6 + 1
        java.util.Arrays.fill(lines, "line");
        // Swapping in 13 lines gives three pages without touching the game's own text.
        game.set("aboutLines", lines);
        pick(4, FIRE);
        // Three DOWN presses from page 0 stop at the last page, 2.
        keys(DOWN, DOWN, DOWN);
        assertEquals(2, game.num("currentPage"));
        keys(UP);
        assertEquals(1, game.num("currentPage"));
        // The second UP, at page 0, keeps it at 0.
        keys(UP, UP);
        assertEquals(0, game.num("currentPage"));
    }

    /** Job 7: menu entry 5 opens the prompt; '2' returns to the menu; '1' ends the MIDlet. */
    @Test
    public void exitPromptNoReturnsYesEndsMidlet() {
        menu();
        pick(5, FIRE);
        assertEquals(8, game.num("phase"));
        keys(KEY_2);
        game.waitForState(3, 14, 2000);

        pick(5, FIRE);
        assertEquals(8, game.num("phase"));
        Thread loop = (Thread) game.get("thread");
        // Uses press and release instead of key(), since key() fails once the game thread has
        // ended.
        game.press(KEY_1);
        game.release(KEY_1);
        game.waitFor(() -> !loop.isAlive(), 5000);
        // Once destroyed, the MIDlet is no longer the bridge's current one.
        assertNotSame("MIDlet destroyed", game.midlet(), MIDletBridge.getCurrentMIDlet());
    }

    /** Job 15: the host pauses the MIDlet (pauseApp hides the canvas): phase 9; after resume, confirm returns. */
    @Test
    public void hostPauseShowsPauseScreenAndConfirmResumes() throws Exception {
        menu();
        pick(3, FIRE);
        keys(DOWN, FIRE);
        game.waitForState(6, 62, 2000);
        MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet());
        // Called as the host would call it, not through a key.
        host.pauseApp();
        game.waitFor(() -> game.num("phase") == 9, 2000);
        game.waitFor(() -> !(Boolean) game.get("pauseRequested"), 2000); // the pause screen has been drawn
        host.startApp();
        // Resuming alone keeps the pause screen; it takes a confirm to leave it.
        assertEquals("still paused after the host resumes", 9, game.num("phase"));
        keys(FIRE);
        // Confirm returns to the help page that was open when the pause came.
        game.waitForState(6, 62, 2000);
        keys(BACK);
        game.waitForState(6, 60, 2000);
    }

    private void menu() {
        game.start();
        game.waitForState(3, 14, 20000);
    }

    private void keys(int... codes) {
        for (int code : codes) game.key(code);
    }

    private void repeat(int code, int times) {
        for (int i = 0; i < times; i++) game.key(code);
    }

    /** Whether yellow menu text is drawn on the highlight bar (colour 075879) of the main menu. */
    private boolean highlightedRowHasText() {
        java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) game.screen();
        for (int y = 0; y < screen.getHeight(); y++) {
            // Scans columns 15..119 only on rows whose pixel at x=2 has the bar colour.
            for (int x = 15; x < 120 && (screen.getRGB(2, y) & 0xffffff) == 0x075879; x++) {
                int c = screen.getRGB(x, y);
                // Yellow here means red and green above 200 and blue below 100.
                if ((c >> 16 & 0xff) > 200 && (c >> 8 & 0xff) > 200 && (c & 0xff) < 100) return true;
            }
        }
        return false;
    }

    /** From the main menu: cursor to entry, then the given confirm key. */
    private void pick(int entry, int confirm) {
        while (game.num("cursor") > 0) keys(UP);
        repeat(DOWN, entry);
        assertEquals(entry, game.num("cursor"));
        keys(confirm);
    }

    /** The index-th int of the motConfig record, read through the game's SaveStore. */
    private int configInt(int index) {
        Object store = newInstance(game.gameClass("SaveStore"));
        // The record must already exist, or open returns false and the assertion fails.
        assertEquals(true, GameHarness.call(store, "open", "motConfig", false));
        int value = 0;
        // Ints come in order, so after index + 1 reads, value holds the wanted one.
        for (int i = 0; i <= index; i++) value = (Integer) GameHarness.call(store, "readInt");
        GameHarness.call(store, "close");
        return value;
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
