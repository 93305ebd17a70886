/*
 * Plays the game with real key presses through GameHarness from a fresh start and checks three
 * flows: a won and a lost race (speed, lean, jumps, tricks, results, bonus, stage and rank), a
 * shop duel that moves money and level, and the in-game menu. Each test climbs from the main menu
 * (state 3, sub-state 14) through the billing dialog into the hub (10/17) with toHub, and toRace
 * goes on into riding (10/26). Game values are read by reflection through q, actor, player and
 * stat. Wins are checked again after a restart, so they must have been saved.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Jobs 11 (race), 12 (shop duel) and 14 (in-game menu), played with keys from a new game. */
public class RaceJobsTest {
    /** Harness key for each game action the trick tables use: 1 up, 2 left, 5 right, 6 down. */
    private static final int[] KEY_OF = {0, GameHarness.UP, GameHarness.LEFT, 0, 0, GameHarness.RIGHT, GameHarness.DOWN};
    /**
     * JUnit builds a new instance for each test method, so each test drives its own harness.
     */
    private final GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        // Stops the game even when a test fails, so a running game never carries into the next
        // test.
        game.stop();
    }

    @Test
    public void raceWonPaysRecordsRankAndSaves() {
        toRace();
        // Holding up lowers stepInterval to 1, full speed; holding down raises it to 3 or more.
        holdUntil(GameHarness.UP, () -> q("stepInterval") == 1);
        holdUntil(GameHarness.DOWN, () -> q("stepInterval") >= 3);
        assertTrue("down slows down", q("stepInterval") >= 3);
        // Lean 3 is the middle; left lowers it and right raises it.
        holdUntil(GameHarness.LEFT, () -> actor("lean") < 3);
        game.waitFor(() -> actor("lean") == 3, 2000); // released: the sled drifts back to the middle
        holdUntil(GameHarness.RIGHT, () -> actor("lean") > 3);
        game.waitFor(() -> actor("lean") == 3, 2000);
        holdUntil(GameHarness.UP, () -> q("stepInterval") == 1);

        // The jump is tapped only on the ground, so any airtime from the track must end first.
        game.waitFor(() -> !isTrue(player(), "airborne"), 5000);
        tap(GameHarness.FIRE); // jump
        game.waitFor(() -> isTrue(player(), "airborne"), 2000);
        keyTrick(2); // up, right
        // Trick 2 in the air is worth 20, so a second keying on the trick screen (sub-state 30)
        // brings the total to 40 by the time riding (26) resumes.
        game.waitFor(() -> q("points") >= 20, 2000);
        tap(GameHarness.FIRE); // show it off: trick screen
        game.waitForState(10, 30, 2000);
        keyTrick(2);
        game.waitForState(10, 26, 3000);
        assertEquals("combo on the trick screen scores again with streak 1", 40, q("points"));

        rideToResults();
        assertEquals("won", 0, q("outcome"));
        // Money (stat 7) and stage (stat 1) are taken before the results are confirmed, so the
        // bonus can be shown to land exactly once.
        int money = stat(7), stage = stat(1), rank = q("rank");
        assertTrue("rank " + rank, rank >= 1 && rank <= 3);
        // Presses fire up to 60 times while the results screen (32) is up, since one press may not
        // leave it.
        for (int i = 0; i < 60 && game.num("subState") == 32; i++) game.key(GameHarness.FIRE);
        game.waitForState(10, 19, 2000);
        int bonus = q("bonus");
        assertTrue("bonus paid", bonus > 0);
        assertEquals("paid once", money + bonus, stat(7));
        assertEquals("next stage", stage + 1, stat(1));
        // Records are indexed by stage minus one; column 2 holds the rank.
        assertEquals("rank recorded", rank, ((int[][]) GameHarness.read(game.gameClass("Assets"), "records"))[stage - 1][2]);

        continueAfterRestart();
        assertEquals(money + bonus, stat(7));
        assertEquals(stage + 1, stat(1));
    }

    @Test
    public void raceWithTooFewPointsIsLost() {
        toRace();
        int money = stat(7), stage = stat(1);
        rideToResults(); // two laps, no tricks: points 0 is below the stage's minimum
        assertEquals("lost", 1, q("outcome"));
        // Soft right is pressed only once the results show no bonus and the animation is past step
        // 10.
        game.waitFor(() -> q("bonus") == 0 && game.num("animStep") > 10, 2000);
        game.key(GameHarness.SOFT_RIGHT);
        game.waitForState(10, 19, 2000);
        assertEquals("nothing paid", money, stat(7));
        assertEquals("same stage again", stage, stat(1));
    }

    @Test
    public void shopDuelChangesMoneyAndLevelAndSaves() {
        toHub();
        game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE);
        // Down and fire in the hub open the shop list (11/42); its starting selection is kept in
        // opened for the last check.
        game.waitForState(11, 42, 2000);
        int opened = game.num("selection"), level = stat(3);
        // For example, at level 2 three presses leave the selection at 3, as the assertion below
        // requires.
        for (int i = 0; i <= level; i++) game.key(GameHarness.RIGHT); // the highest entry open: one above the level
        int entry = game.num("selection"), money = stat(7);
        assertEquals(level + 1, entry);
        game.key(GameHarness.FIRE);
        game.waitForState(11, 29, 5000);
        // Column 3 of the row is the trick to key and the level a win grants; column 4 is the
        // stake.
        int[] unit = ((int[][]) GameHarness.read(game.gameClass("Assets"), "roleTable"))[entry];
        long end = System.currentTimeMillis() + 50000;
        while (game.num("subState") != 44) { // rival's lap, then ours: jump and key the unit's trick
            assertTrue("duel did not end: " + game.state(), System.currentTimeMillis() < end);
            pause(10);
            if (!isTrue(q(), "playerTurn") || game.num("subState") != 26) continue;
            // On the first lap the sled speeds up to full speed, then jumps; the trick is keyed
            // once while airborne with a jump direction and no sequence started.
            if (!isTrue(player(), "airborne") && q("lapsDone") == 0) {
                if (q("stepInterval") > 1) accelerate();
                else {
                    tap(GameHarness.FIRE); // jump
                    game.waitFor(() -> isTrue(player(), "airborne") || game.num("subState") != 26, 1000);
                }
            } else if (isTrue(player(), "airborne") && q("jumpDir") > 0 && q("sequenceLength") == 0) {
                keyTrick(unit[3]);
                game.waitFor(() -> !isTrue(player(), "airborne") || game.num("subState") != 26, 3000);
            }
        }
        // Read before fire leaves the end screen (44).
        boolean won = isTrue(q(), "duelWon");
        game.key(GameHarness.FIRE);
        game.waitForState(11, 42, 2000);
        // With 100 money and a stake of 30, a win gives 130 and a loss 70; a loss never goes below
        // 0, so 20 money becomes 0.
        int paidMoney = won ? money + unit[4] : Math.max(0, money - unit[4]);
        int newLevel = won ? Math.max(level, unit[3]) : level;
        assertEquals("money after " + (won ? "win" : "loss"), paidMoney, stat(7));
        assertEquals("level after " + (won ? "win" : "loss"), newLevel, stat(3));
        continueAfterRestart();
        assertEquals(paidMoney, stat(7));
        assertEquals(newLevel, stat(3));
        assertEquals("the list opened on the current level (hub confirm, GameCanvas case 17)", level, opened);
    }

    @Test
    public void inGameMenuResumesHelpsTogglesSteeringAndQuits() {
        toRace();
        openMenu();
        game.key(GameHarness.FIRE); // row 0: resume
        game.waitForState(10, 26, 2000);
        openMenu();
        game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE); // row 1: help
        game.waitForState(6, 60, 2000);
        game.key(GameHarness.SOFT_RIGHT);
        game.waitFor(() -> game.num("phase") == 12, 2000);
        // Steering assist is 1 when the menu is first reached here.
        assertEquals(1, game.num("steeringAssist"));
        game.key(GameHarness.DOWN);
        game.key(GameHarness.DOWN);
        game.key(GameHarness.LEFT); // row 2: steering option off
        assertEquals(0, game.num("steeringAssist"));
        // Two ups lead back to row 0, resume.
        game.key(GameHarness.UP);
        game.key(GameHarness.UP);
        game.key(GameHarness.FIRE);
        game.waitForState(10, 26, 2000);
        int lane = actor("lean");
        game.key(GameHarness.LEFT); // option off: a tap moves lean by one and it stays
        assertEquals(lane - 1, actor("lean"));
        game.key(GameHarness.RIGHT);
        assertEquals(lane, actor("lean"));
        openQuitPrompt();
        game.key('2'); // no: back to the race
        game.waitForState(10, 26, 2000);
        openQuitPrompt();
        game.key('1'); // yes: through the loading step (13) to the main menu
        game.waitForState(3, 14, 5000);
    }

    private void toHub() {
        game.start();
        game.waitForState(3, 14, 20000);
        game.key(GameHarness.FIRE);
        game.waitFor(() -> game.num("phase") == 100, 2000);
        // The dialog completes on confirm only once paid, so this must precede the fire that
        // confirms it.
        GameHarness.call(game.get("dialog"), "setPaid", true);
        game.key(GameHarness.FIRE);
        game.waitForState(10, 15, 2000);
        game.key(GameHarness.FIRE);
        game.waitForState(10, 16, 2000);
        game.key(GameHarness.FIRE);
        game.waitForState(10, 17, 5000);
    }

    private void toRace() {
        toHub();
        game.key(GameHarness.FIRE); // closes the hub's text overlay
        game.key(GameHarness.FIRE);
        game.waitForState(10, 19, 2000);
        game.key(GameHarness.FIRE);
        game.waitForState(10, 20, 2000);
        game.key(GameHarness.FIRE);
        // A loading step (29) comes before riding (26).
        game.waitForState(10, 29, 5000);
        game.waitForState(10, 26, 5000);
    }

    private void continueAfterRestart() {
        game.restart();
        game.waitForState(3, 14, 20000);
        // After a save the main menu opens with the cursor on row 1.
        assertEquals("menu opens on continue", 1, game.num("cursor"));
        game.key(GameHarness.FIRE);
        game.waitForState(10, 17, 5000);
    }

    /** Rides at full speed (up held whenever the sled has slowed) over the finish (31) to the results screen (32). */
    private void rideToResults() {
        long end = System.currentTimeMillis() + 30000;
        boolean finish = false;
        while (game.num("subState") != 32) {
            assertTrue("race did not finish: " + game.state() + " laps=" + q("lapsDone") + " trackPosition=" + q("trackPosition"), System.currentTimeMillis() < end);
            pause(10);
            // Latched, since the finish screen (31) may pass between two polls.
            finish |= game.num("subState") == 31;
            // Speeds up only while riding on the ground below full speed.
            if (game.num("subState") == 26 && q("stepInterval") > 1 && !isTrue(player(), "airborne")) accelerate();
        }
        assertTrue("finish screen (31) shown", finish);
    }

    /** Holds up on the ground until full speed; a press outside riding (26) is ignored by the game, so it stops then. */
    private void accelerate() {
        holdUntil(GameHarness.UP, () -> q("stepInterval") == 1 || isTrue(player(), "airborne") || game.num("subState") != 26
                || isTrue(game.canvas(), "keyConsumed") && isTrue(game.canvas(), "autoCenter"));
    }

    private void openMenu() {
        game.key(GameHarness.SOFT_LEFT);
        game.waitFor(() -> game.num("phase") == 12, 2000);
        assertEquals(0, game.num("cursor"));
    }

    private void openQuitPrompt() {
        openMenu();
        // Three downs from row 0 reach row 3.
        for (int i = 0; i < 3; i++) game.key(GameHarness.DOWN);
        game.key(GameHarness.FIRE); // row 3: quit?
        game.waitFor(() -> game.num("phase") == 8, 2000);
    }

    /** Keys trick number n (Assets.trickInputs[n]) as quick taps. */
    private void keyTrick(int n) {
        byte[] steps = ((byte[][]) GameHarness.read(game.gameClass("Assets"), "trickInputs"))[n];
        // Stops at the first 0 step or the end of the row; KEY_OF maps steps 1, 2, 5 and 6 to
        // keys.
        for (int i = 0; i < steps.length && steps[i] != 0; i++) tap(KEY_OF[steps[i]]);
    }

    private void holdUntil(int key, BooleanSupplier condition) {
        // Released in finally so a timeout never leaves the key held for later steps.
        game.press(key);
        try {
            game.waitFor(condition, 3000);
        } finally {
            game.release(key);
        }
    }

    /** A quick tap: released as soon as the game has taken the key. */
    private void tap(int key) {
        game.press(key);
        // Waiting for the canvas to take the key keeps a too-quick release from being missed.
        game.waitFor(() -> isTrue(game.canvas(), "keyConsumed"), 2000);
        game.release(key);
    }

    private static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    private Object q() { return game.get("gameState"); }
    /**
     * Read as Number so byte, short and int fields all give an int.
     */
    private int q(String field) { return ((Number) GameHarness.read(q(), field)).intValue(); }
    private Object player() { return game.get("player"); }
    private int actor(String field) { return ((Number) GameHarness.read(player(), field)).intValue(); }
    private static boolean isTrue(Object target, String field) { return (Boolean) GameHarness.read(target, field); }
    /**
     * Index 1 is the stage, 3 the level and 7 the money, as these tests use them.
     */
    private int stat(int i) { return ((int[]) GameHarness.read(game.gameClass("Assets"), "stats"))[i]; }
}
