/*
 * Tests GameState's shop, equip, finish, rank and bonus rules directly, without the emulator, on
 * the static Assets arrays. Setup creates Assets so those arrays exist, builds a GameState and
 * fixes stage 5, whose rule row supplies the lap target, point minimum and rank limits. Tests
 * assign fields such as points, timeLeft and outcome, call one method and compare the fields it
 * changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GameStateRulesTest {
    private GameState game;

    @Before
    public void setUp() {
        new Assets(); // allocates stats, inventory and slots
        game = new GameState(104, 104);
        GameState.stage = 5; // stageRules[5] = {2, 5, 1300, 1200, 120, 80, 40, 1}
    }

    @Test
    public void buyChecksMoneyThenRoomThenPaysIntoFirstEmptySlot() {
        Assets.stats[7] = 3999; // item 2 costs 4000
        // Result 1 means not enough money: neither money nor inventory changes.
        assertEquals(1, game.buy(2));
        assertEquals(3999, Assets.stats[7]);
        assertArrayEquals(new int[6], Assets.inventory);

        Assets.stats[7] = 4000;
        Assets.inventory[0] = 5;
        // Result 0: pays 4000 and stores item 2 in slot 1, the first empty slot, since slot 0
        // already holds item 5.
        assertEquals(0, game.buy(2));
        assertEquals(0, Assets.stats[7]);
        assertArrayEquals(new int[] {5, 2, 0, 0, 0, 0}, Assets.inventory);

        Assets.stats[7] = 9000;
        Assets.inventory = new int[] {1, 2, 3, 4, 5, 6};
        // Result 2 means no free slot; money suffices here, so the full inventory alone causes the
        // refusal.
        assertEquals(2, game.buy(2));
        assertEquals(9000, Assets.stats[7]);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, Assets.inventory);
    }

    @Test
    public void sellRefundsFullCostAndClearsOnlyTheEquipRowPointingAtIt() {
        Assets.inventory = new int[] {5, 2, 0, 0, 0, 0};
        // Each slots row is {item id, inventory slot}; equipping slot 0 (item 5) fills row 1 with
        // {5, 0}.
        GameState.equip(0); // item 5 -> row 1
        GameState.equip(1); // item 2 -> row 0
        Assets.stats[7] = 100;

        // Result 3 for an empty slot.
        assertEquals(3, game.sell(3)); // empty slot: nothing refunded
        assertEquals(100, Assets.stats[7]);

        // Selling slot 1 (item 2) refunds its full 4000, sets lastSoldItem, and resets row 0 to
        // {0, -1}; row 1 still points at slot 0 and stays.
        assertEquals(0, game.sell(1));
        assertEquals(100 + 4000, Assets.stats[7]);
        assertEquals(2, Assets.lastSoldItem);
        assertArrayEquals(new int[] {5, 0, 0, 0, 0, 0}, Assets.inventory);
        assertArrayEquals(new int[][] {{0, -1}, {5, 0}, {0, 0}}, Assets.slots);
    }

    @Test
    public void equipMapsItemIdRangesToRows() {
        // Ids 3, 4 and 7 land in rows 0, 1 and 2, each row holding {id, slot}.
        Assets.inventory = new int[] {3, 4, 7, 0, 0, 0};
        GameState.equip(0);
        GameState.equip(1);
        GameState.equip(2);
        assertArrayEquals(new int[][] {{3, 0}, {4, 1}, {7, 2}}, Assets.slots);

        GameState.equip(3); // empty slot (id 0): nothing changes
        assertArrayEquals(new int[][] {{3, 0}, {4, 1}, {7, 2}}, Assets.slots);
    }

    @Test
    public void isDoneWinsOnChargeAndEnergyThenLosesOnTimeOrEnergy() {
        // Columns are {lapsDone, points, timeLeft, isDone expected, outcome expected}; outcome 0
        // is a win, 1 a loss, -1 unset.
        int[][] chargeEnergyRemainingDoneState = {
            {2, 40, 0, 1, 0},    // won: lapsDone 2 and points at the rule-6 minimum, even with no time left
            {1, 500, 0, 1, 1},   // out of time before the lap target
            {2, 39, 100, 1, 1},  // laps reached with time left, points one short
            {1, 500, 100, 0, -1} // still running: outcome untouched
        };
        for (int[] c : chargeEnergyRemainingDoneState) {
            game.lapsDone = c[0];
            game.points = c[1];
            game.timeLeft = c[2];
            // Reset to -1 each round so that an unset outcome shows as -1 rather than the previous
            // round's value.
            game.outcome = -1;
            assertEquals(c[3] == 1, game.isDone());
            assertEquals(c[4], game.outcome);
        }
    }

    @Test
    public void updateRankUsesDescendingEnergyLimits() {
        game.timeLeft = 321;
        // Stage 5 limits are 120, 80 and 40: 121 is above all of them giving rank 1, while 120, 80
        // and 40 give ranks 2, 3 and 4.
        int[][] energyToRank = {{121, 1}, {120, 2}, {80, 3}, {40, 4}};
        for (int[] c : energyToRank) {
            game.rank = 0;
            game.points = c[0];
            game.updateRank();
            assertEquals("points " + c[0], c[1], game.rank);
        }
        // updateRank also copies timeLeft into spareTime.
        assertEquals(321, game.spareTime);
    }

    @Test
    public void applyBonusDrainsPoolsWhenWonAfterStep5() {
        game.outcome = 0;
        game.points = 190;
        game.spareTime = 120;
        game.applyBonus(5); // steps up to 5 do nothing
        assertArrayEquals(new int[] {190, 120, 0, 0, 0}, pools());
        // Points 190 and spareTime 120 are halved to 95 and 60, and bonus is their sum, 30 + 10 =
        // 40.
        game.applyBonus(6); // 95 points -> 30, 60 spareTime -> 10
        assertArrayEquals(new int[] {95, 60, 30, 10, 40}, pools());
        game.applyBonus(7); // exactly 95 and 60 are short: zeroed, nothing earned
        assertArrayEquals(new int[] {0, 0, 30, 10, 40}, pools());
    }

    @Test
    public void applyBonusZeroesBonusesWhenLost() {
        // Outcome 1 is a loss: the three bonuses are zeroed while points and spareTime keep their
        // values.
        game.outcome = 1;
        game.points = 200;
        game.spareTime = 70;
        game.pointsBonus = 30;
        game.timeBonus = 10;
        game.bonus = 40;
        game.applyBonus(6);
        assertArrayEquals(new int[] {200, 70, 0, 0, 0}, pools());
    }

    /**
     * Order matches the expected arrays: points, spareTime, pointsBonus, timeBonus, bonus.
     */
    private int[] pools() {
        return new int[] {game.points, game.spareTime, game.pointsBonus, game.timeBonus, game.bonus};
    }
}
