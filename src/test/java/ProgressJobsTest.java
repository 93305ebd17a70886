import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 3, 8, 9, 10, 13 and 16 of GUIDE.md, each driven with keys through the running game: new game
 * behind the purchase dialog, continue, team choice, hub, items/equip, reset progress.
 */
public class ProgressJobsTest {
    private static final int WAIT = 20000;
    private static final int KEY_1 = 49, KEY_2 = 50;
    private final GameHarness game = new GameHarness();

    @After
    public void tearDown() {
        try {
            // Every test fails if the emulator logged a throwable, even when its own asserts
            // passed; stop runs either way.
            assertTrue("errors logged by the emulator: " + game.errors(), game.errors().isEmpty());
        } finally {
            game.stop();
        }
    }

    /** Job 3: entry 0 without a save opens the purchase dialog; back, unpaid refusal, paid confirm. */
    @Test
    public void newGameGoesThroughPurchaseDialog() {
        toMenu();
        menuEntry(0);
        assertEquals(100, game.num("phase"));
        // SOFT_RIGHT acts as back.
        game.key(GameHarness.SOFT_RIGHT);
        assertState(3, 14);
        menuEntry(0);
        game.key(GameHarness.FIRE);
        assertEquals("confirm must be refused while unpaid", 100, game.num("phase"));
        // Besides keeping the phase, the refusal leaves the dialog not done.
        assertFalse((Boolean) GameHarness.call(game.get("dialog"), "isDone"));
        // Marks the dialog paid directly through reflection.
        GameHarness.call(game.get("dialog"), "setPaid", true);
        game.key(GameHarness.FIRE);
        assertState(10, 15);
        // Starting a new game writes no motSave; the hub writes it later.
        assertNull(record());
    }

    /** Job 8, no save: Continue ends on the prompt that says there is none; back returns to the menu. */
    @Test
    public void continueWithoutSaveShowsPrompt() {
        toMenu();
        menuEntry(1);
        game.waitFor(() -> game.num("phase") == 8, WAIT);
        // savedPhase 3 is the menu to return to, and cursor 1 picks the no-save message.
        assertEquals("the no-save prompt", "3/1", game.num("savedPhase") + "/" + game.num("cursor"));
        game.key(GameHarness.SOFT_RIGHT);
        assertState(3, 14);
    }

    /** Job 8, with a save: after a restart the menu offers Continue, which loads motSave and opens the hub. */
    @Test
    public void continueLoadsSaveIntoHub() {
        savedTeamOneThenRestart();
        // With a save present, the menu opens on Continue.
        assertEquals("a save selects Continue", 1, game.num("cursor"));
        // Before Continue, the stats still hold the default team 0.
        assertEquals(0, stat(0));
        menuEntry(1);
        game.waitForState(10, 17, WAIT);
        assertEquals("team loaded from motSave", 1, stat(0));
    }

    /** Job 9: a locked team opens the prompt, a free one shows its text (back and forth), then the hub saves it. */
    @Test
    public void teamChoiceHonoursLockThenSaves() {
        paidNewGame();
        // Team 2 × multiplier is taken as locked and the one before it as free: with multiplier 2,
        // team 4 is locked and team 3 is free.
        int locked = 2 * (Integer) assets("multiplier");
        pickTeam(locked);
        // pendingAction 5 is the locked-team prompt.
        assertEquals("locked choice opens the prompt", "8/5", game.num("phase") + "/" + game.num("pendingAction"));
        // Confirming the prompt returns to the team choice with stats[0] unchanged.
        game.key(GameHarness.FIRE);
        assertState(10, 15);
        assertEquals(0, stat(0));
        // Moves from the locked team down to locked - 1 before confirming.
        game.key(GameHarness.LEFT);
        game.key(GameHarness.FIRE);
        assertState(10, 16);
        assertEquals(locked - 1, stat(0));
        game.key(GameHarness.SOFT_RIGHT);
        assertState(10, 15);
        pickTeam(locked - 1);
        toHub();
        // The hub writes the chosen team into int 0 of motSave.
        assertEquals(locked - 1, record()[0]);
    }

    /** Job 10: the first confirm only clears the overlay; then race, shop, items and equip, each with back. */
    @Test
    public void hubOpensEachEntry() {
        inHubWithTeam(0);
        // 1000 marks the overlay left over from the team text.
        assertEquals(1000, game.num("selection"));
        game.key(GameHarness.FIRE);
        assertState(10, 17);
        assertEquals(0, game.num("selection"));
        // The phase/subState each hub entry opens: race, shop, items, equip.
        int[][] targets = {{10, 19}, {11, 42}, {10, 21}, {10, 22}};
        for (int entry = 0; entry < 4; entry++) {
            for (int i = 0; i < entry; i++) game.key(GameHarness.DOWN);
            assertEquals(entry, game.num("cursor"));
            game.key(GameHarness.FIRE);
            assertState(targets[entry][0], targets[entry][1]);
            game.key(GameHarness.SOFT_RIGHT);
            assertState(10, 17);
            // Back always leaves the hub cursor at 0, so each entry is counted from the top.
            assertEquals(0, game.num("cursor"));
        }
    }

    /** Job 13: buy (short money refused), sell (empty slot refused), equip with the overlay; saved on leaving. */
    @Test
    public void itemsBuySellEquipAreSaved() {
        inHubWithTeam(0);
        hubEntry(2);
        assertState(10, 21);
        detail(0, 1);                       // item 1 costs 2000 > 500: refused
        // A new game starts with 500 and an empty inventory.
        assertEquals("500 [0, 0, 0, 0, 0, 0]", money());
        detail(3, 0);                       // item 4, 110
        detail(4, 0);                       // item 5, 150
        // 500 - 110 - 150 = 240, and the two items fill slots 0 and 1.
        assertEquals("240 [4, 5, 0, 0, 0, 0]", money());
        game.key(GameHarness.RIGHT);        // sell tab
        assertEquals(1, game.num("selection"));
        detail(1, 0);                       // sell slot 1 (item 5): refund 150
        detail(1, 3);                       // slot 1 is empty now: refused, no refund
        // 240 + 150 = 390, and slot 1 is empty again.
        assertEquals("390 [4, 0, 0, 0, 0, 0]", money());
        game.key(GameHarness.SOFT_RIGHT);
        assertState(10, 17);
        // Leaving the items screen saves; int 7 of motSave is the money.
        assertEquals(390, record()[7]);
        hubEntry(3);
        assertState(10, 22);
        game.key(GameHarness.FIRE);         // equip slot 0 (item 4 → row 1)
        assertState(10, 23);
        game.key(GameHarness.FIRE);
        assertState(10, 22);
        game.key(GameHarness.SOFT_RIGHT);
        assertState(10, 17);

        // The restart keeps the store, and Continue then reloads money, inventory and slots.
        game.restart();
        game.waitForState(3, 14, WAIT);
        menuEntry(1);
        game.waitForState(10, 17, WAIT);
        assertEquals("390 [4, 0, 0, 0, 0, 0]", money());
        assertEquals("[4, 0]", Arrays.toString(((int[][]) assets("slots"))[1]));
        // Ints 16 and 17 are slot row 1: item 4 in inventory slot 0.
        assertEquals("[4, 0]", Arrays.toString(Arrays.copyOfRange(record(), 16, 18)));
    }

    /** Job 16: with a save, entry 0 asks first; '2' keeps it, '1' wipes it and opens the team choice. */
    @Test
    public void resetProgressAsksThenWipes() {
        savedTeamOneThenRestart();
        menuEntry(0);
        // Phase 8 is the reset prompt: '2' keeps the save, '1' wipes it.
        assertEquals("a save asks before a new game", 8, game.num("phase"));
        game.key(KEY_2);
        assertState(3, 14);
        assertEquals(1, record()[0]);
        menuEntry(0);
        game.key(KEY_1);
        assertState(10, 15);
        // A wipe deletes motSave, clears saveExists and resets the team, money and inventory.
        assertNull(record());
        assertEquals(0, game.num("saveExists"));
        assertEquals(0, stat(0));
        assertEquals("500 [0, 0, 0, 0, 0, 0]", money());
    }

    // ---- helpers ----

    private void toMenu() {
        game.start();
        game.waitForState(3, 14, WAIT);
    }

    /** Steps the canvas field (cursor or selection) to target with the less/more keys. */
    private void moveTo(String field, int target, int less, int more) {
        while (game.num(field) > target) game.key(less);
        while (game.num(field) < target) game.key(more);
    }

    private void menuEntry(int entry) {
        moveTo("cursor", entry, GameHarness.UP, GameHarness.DOWN);
        game.key(GameHarness.FIRE);
    }

    /** A fresh start; menu entry 0 (no save); the test marks the dialog paid; confirm. */
    private void paidNewGame() {
        toMenu();
        menuEntry(0);
        assertEquals(100, game.num("phase"));
        GameHarness.call(game.get("dialog"), "setPaid", true);
        game.key(GameHarness.FIRE);
        assertState(10, 15);
    }

    private void pickTeam(int team) {
        moveTo("selection", team, GameHarness.LEFT, GameHarness.RIGHT);
        game.key(GameHarness.FIRE);
    }

    /** A new game through the paid gate, the given team, its text, then the hub (which saves). */
    private void inHubWithTeam(int team) {
        paidNewGame();
        pickTeam(team);
        toHub();
    }

    /** From the team text (10/16): confirm loads the hub, which saves. */
    private void toHub() {
        assertState(10, 16);
        game.key(GameHarness.FIRE);
        game.waitForState(10, 17, WAIT);
    }

    /** A save made by this test (team 1 through the paid gate), then a restart that keeps the store. */
    private void savedTeamOneThenRestart() {
        inHubWithTeam(1);
        game.restart();
        game.waitForState(3, 14, WAIT);
    }

    /** On the hub: a first confirm closes the overlay left by the team text, then the entry. */
    private void hubEntry(int entry) {
        // The first FIRE goes to closing the overlay only when it is up (1000).
        if (game.num("selection") == 1000) game.key(GameHarness.FIRE);
        menuEntry(entry);
    }

    /** On 10/21: move to row, confirm, check the result code on the overlay, close it. */
    private void detail(int row, int expectedResult) {
        menuEntry(row);
        assertState(10, 23);
        // pendingAction holds the result code: 0 done, 1 short of money, 3 empty slot.
        assertEquals(expectedResult, game.num("pendingAction"));
        game.key(GameHarness.FIRE);
        assertState(10, 21);
    }

    private void assertState(int phase, int subState) {
        assertEquals(game.state(), phase + "/" + subState, game.num("phase") + "/" + game.num("subState"));
    }

    private Object assets(String field) {
        return GameHarness.read(game.gameClass("Assets"), field);
    }

    private int stat(int i) {
        return ((int[]) assets("stats"))[i];
    }

    /** Money (stats[7]) and the inventory, as one string. */
    private String money() {
        return stat(7) + " " + Arrays.toString((int[]) assets("inventory"));
    }

    /** motSave as the game's SaveStore opens it (8 stats, 6 items, 3 slot pairs, multiplier), or null. */
    private int[] record() { // decodes the buffer: 21 reflective readInt calls trip GameHarness.call (see report)
        Object store;
        try {
            store = game.gameClass("SaveStore").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // open returns false when motSave is absent, so no save reads as null.
        if (!(Boolean) GameHarness.call(store, "open", "motSave", false)) return null;
        byte[] bytes = (byte[]) GameHarness.read(store, "buffer");
        GameHarness.call(store, "close");
        // 21 ints of 4 bytes each make 84 bytes, which are decoded big-endian.
        assertEquals("record length", 21 * 4, bytes.length);
        int[] rec = new int[21];
        java.nio.ByteBuffer.wrap(bytes).asIntBuffer().get(rec);
        return rec;
    }
}
