/**
 * Per-stage play state for the player actor: jump arc, lateral scroll, lap and points scoring,
 * and item purchase and equip slots.
 */
public final class GameState {
    /**
     * Record-store helper shared by the config and progress methods; each of them opens it, moves
     * ints in a fixed order and closes it within one call.
     */
    private SaveStore store;
    /**
     * Rest X of the actor: resetActor moves it back here, and moveActor measures offsetX from a
     * band 20 either side of it.
     */
    private int originX;
    /**
     * Edge points of the last row passed to moveActor; every call overwrites all four, and the row
     * 2 call also uses them to place the actor.
     */
    public int leftEdgeX;
    public int leftEdgeY;
    public int rightEdgeX;
    public int rightEdgeY;
    public int sceneBaseY;
    /**
     * Signed vertical move of the last jump step, jumpDir times the lift; positive values raise
     * the actor.
     */
    private int jumpStep;
    /**
     * Grounded height correction kept from the last non-flat row 2 pass; a flat row leaves the old
     * value in place.
     */
    private int slope;
    private int moveDelta;
    public int climb;
    public int curve;
    public int offsetX;
    /**
     * The updates here keep it between 1 and 9: updateSequence lowers it by one on even frames,
     * while grow, tickCast and each landing raise it. At 9 the actor neither steers on row 14 nor
     * drifts in checkEdge, and since these updates never take it below 1, the row 14 divisions
     * never see zero.
     */
    public int stepInterval;
    /**
     * Counts down from jumpLimit while jumpDir is +1 (rising), turns at 0, then counts back up
     * while jumpDir is -1 (falling) until it reaches jumpLimit again.
     */
    public int jumpTimer;
    private int jumpLimit;
    /**
     * Either +1 or -1; each completed jump flips it twice, so it is +1 again before the next
     * take-off.
     */
    public int jumpDir;
    public boolean firePressed;
    public boolean trickPerformed;
    public boolean bigAir;
    /**
     * Up to four scripted trick inputs; sequenceLength counts the filled entries from index 0, and
     * -8 marks an entry spoiled by updateSequence.
     */
    public int[] moves;
    public int sequenceLength;
    public int lapsDone;
    public int turnCount;
    public boolean playerTurn;
    public boolean braking;
    public boolean moveDone;
    public int trickScreenTicks;
    public int padding;
    public int streak;
    /**
     * Static, so the chosen Assets.roleTable row is shared by every GameState; column 0 gives its
     * theme, 3 its kind and trick inputs, 5 its score and 6 the target score.
     */
    public static int roleIndex;
    public boolean duelWon;
    private boolean trickScored;
    /**
     * Static index of the Assets.stageRules row: column 0 is the lap target, 2 the starting time,
     * and 4 to 6 the rank points limits.
     */
    public static int stage;
    public int timeLeft;
    public int points;
    public int spareTime;
    public int rank;
    public int bestStreak;
    public int pointsBonus;
    public int timeBonus;
    public int bonus;
    /**
     * Set by isDone: 0 for a win and 1 for a loss; applyBonus pays out only on 0.
     */
    public int outcome;
    public int trackPosition;

    /**
     * Starts with stepInterval at 9 and jumpDir +1, so the first jump rises.
     */
    public GameState(int startX, int centerY) {
        stepInterval = 9;
        jumpDir = 1;
        store = new SaveStore();
        moves = new int[4];
        originX = startX;
        // For example, a centre Y of 160 gives a base Y of 260.
        sceneBaseY = (centerY << 1) - 60;
    }

    /**
     * Projects track row `row` to screen edge points and, on the row 2 and row 14 calls, moves the
     * actor; offsetX is updated on every call. Row 0 sits at baseY and each higher row moves up by
     * rowStep and inward, delta bends X by row squared over 35, and column 0 of the table lifts Y.
     * The table must hold entries up to trackPos + row + 3, since the row 2 jump check reads that
     * far.
     */
    public final void moveActor(int centerX, int baseY, int halfWidth, int delta, int rowStep, int[][] table, int row, Actor actor, int minY, int trackPos) {
        // For example centerX 120, halfWidth 50, row 2 and delta 7 give 120 - 50 + 10 + 28 / 35
        // (which is 0) - 2 = 78.
        leftEdgeX = centerX - halfWidth + row * 5 + delta * row * row / 35 - row;
        // Column 0 of the row raises the edge, weighted by 20 - row; a value of 3 on row 2 lifts
        // it by 3 * 18 / 3 = 18.
        leftEdgeY = baseY - row * rowStep - table[row + trackPos][0] * (20 - row) / 3;
        // The width shrinks by 8 per row, so each edge moves 4 inward; the example above gives a
        // right edge of 78 + 100 - 20 + 4 = 162.
        rightEdgeX = leftEdgeX + (halfWidth << 1) - row * 10 + (row << 1);
        rightEdgeY = leftEdgeY;
        if (row == 2) {
            GameState self = this;
            if (leftEdgeY != rightEdgeY) {
                // The slope is the rise between the row's endpoints scaled by the actor's X; it is
                // skipped when the row is flat, and rightEdgeX equal to leftEdgeX would divide by zero.
                self.slope = (leftEdgeY - rightEdgeY) * actor.x / (rightEdgeX - leftEdgeX);
            }
            if (actor.airborne) {
                // Timer 0 is the top of the arc, where the rise turns into a fall.
                if (actor.airborne && self.jumpTimer == 0) {
                    self.jumpDir = -self.jumpDir;
                }
                // Rising (+1) counts the timer down and falling (-1) counts it up.
                self.jumpTimer -= self.jumpDir;
                // The jump ends once the falling timer gets back to its start limit; all jump
                // flags are cleared and stepInterval recovers by one, capped at 9.
                if (actor.airborne && self.jumpTimer >= self.jumpLimit) {
                    actor.airborne = false;
                    self.trickPerformed = false;
                    self.firePressed = false;
                    self.bigAir = false;
                    self.trickScored = false;
                    self.jumpLimit = 0;
                    self.jumpTimer = 0;
                    self.jumpDir = -self.jumpDir;
                    if (self.stepInterval < 9) {
                        self.stepInterval++;
                    }
                }
                // Lift grows with the square of the timer and is capped at 16: from a limit of 9
                // the first step has timer 8 and lifts 64 / 10 = 6, and every timer from 13 up
                // gives 16.
                int timer = self.jumpTimer;
                int lift;
                if ((lift = timer * timer / 10) >= 16) {
                    lift = 16;
                }
                self.jumpStep = self.jumpDir * lift;
                // Screen Y grows downward, so a positive step raises the actor and a negative one
                // drops it.
                actor.y -= self.jumpStep;
                // climb sums the signed steps, so it peaks at the top of the arc and falls back
                // during the descent; only startStage and startRound reset it to 0.
                self.climb += self.jumpStep;
            } else {
                // On the ground the actor sits on the row's left edge Y, corrected by the last
                // slope.
                actor.y = leftEdgeY - self.slope;
            }
            if (actor.y < minY) {
                actor.y = minY;
            }
            // A position below the row edge is pulled 20 above it.
            if (actor.y > leftEdgeY) {
                actor.y = leftEdgeY - 20;
            }
            // bigAir stays set until the landing clears it.
            if (self.climb > 50) {
                self.bigAir = true;
            }
            jumpStart:
            {
                jumpCheck:
                {
                    // A grounded actor either takes off on its own (break jumpCheck leads to the
                    // take-off) or needs firePressed; otherwise break jumpStart skips the
                    // take-off.
                    if (!actor.airborne) {
                        int rowIdx = row + 2;
                        // When stepInterval is below 4 and the next row is lower than this one, a jump
                        // starts on its own even without firePressed.
                        if ((stepInterval < 4 ? table[trackPos + rowIdx][0] > table[trackPos + rowIdx + 1][0] ? 1 : 0 : 0) != 0) {
                            break jumpCheck;
                        }
                    }
                    if (actor.airborne || !firePressed) {
                        break jumpStart;
                    }
                }
                int rowIdx = row + 2;
                // The jump height depends on the row ahead: on type 14 rows a player with firePressed gets 15
                // minus stepInterval plus the slot 2 item; otherwise lower stepInterval means a longer jump.
                jumpTimer = jumpLimit = (table[trackPos + rowIdx][3] == 14 ? firePressed ? 15 - stepInterval + Assets.slots[2][0] : 12 - stepInterval : 9 - stepInterval);
                // Clearing firePressed lets each press start at most one jump. Example:
                // stepInterval 5 with a row ahead not of type 14 gives jumpTimer and jumpLimit 4.
                actor.airborne = true;
                firePressed = false;
            }
            // lapsDone rises once per full pass over the table on type 9 rows and is capped by the
            // stage's first rule.
            if (trackPosition > 10 && trackPosition > lapsDone * table.length && !braking && table[trackPos + row][3] == 9) {
                // Example: with a 20-row table, the second increment happens only once
                // trackPosition passes 20.
                lapsDone++;
                if (lapsDone > Assets.stageRules[stage][0]) {
                    lapsDone = Assets.stageRules[stage][0];
                }
            }
        }
        // Steering applies only on the row 14 call and only while stepInterval is below 9.
        if (row == 14 && stepInterval < 9) {
            // Example: delta 10, stepInterval 3 and a slot 0 item of 2 give 10 / 3 - 2 / 3 = 3 -
            // 0, so x drops by 3; each term is divided on its own.
            if (delta > 0) {
                // On row 14 the steering push is divided by stepInterval, and the slot 0 item offsets it
                // against the push direction.
                actor.x -= delta / stepInterval - Assets.slots[0][0] / stepInterval;
            } else if (delta < 0) {
                actor.x -= delta / stepInterval + Assets.slots[0][0] / stepInterval;
            }
        }
        // offsetX is how far the actor lies outside the band, positive when left of it: originX
        // 120 and x 90 give 100 - 90 = 10.
        int minX = originX - 20;
        int maxX = originX + 20;
        if (actor.x < minX) {
            offsetX = minX - actor.x;
        } else if (actor.x > maxX) {
            offsetX = -(actor.x - maxX);
        } else {
            offsetX = 0;
        }
    }

    /**
     * curve accumulates column 2 of the global Assets.trackData minus 7, so a value of 7 adds
     * nothing, the same middle value classify splits on.
     */
    public final void addOffset(int row) {
        curve += Assets.trackData[row][2] - 7;
    }

    /**
     * Returns 1 below 7 and 2 above 7 in column 2; only a column 2 of exactly 7 reaches the column
     * 3 test, which gives 3 for type 14 and 99 otherwise.
     */
    public static int classify(int[][] table, int row, int trackPos) {
        if (table[trackPos + row][2] < 7) {
            return 1;
        }
        if (table[trackPos + row][2] > 7) {
            return 2;
        }
        if (table[trackPos + row][3] == 14) {
            return 3;
        }
        return 99;
    }

    public final void clearSequence() {
        sequenceLength = 0;
        moves[0] = 0;
        moves[1] = 0;
        moves[2] = 0;
        moves[3] = 0;
    }

    /**
     * On an empty sequence the length stays 0 and moves[0] is cleared; otherwise the last filled
     * entry is zeroed, so length 3 becomes 2 with moves[2] cleared.
     */
    public final void popSequence() {
        if (sequenceLength <= 0) {
            sequenceLength = 0;
        } else {
            sequenceLength--;
        }
        moves[sequenceLength] = 0;
    }

    /**
     * Lean 3 is the value checkEdge maps to zero drift; the sequence and both horizontal
     * corrections are cleared too.
     */
    public final void resetActor(Actor actor) {
        clearSequence();
        actor.x = originX;
        actor.lean = 3;
        offsetX = 0;
        moveDelta = 0;
    }

    /**
     * moveDone is set only when the previous call left it false, so repeated calls with all
     * conditions held alternate it between true and false.
     */
    public final void checkLanding(Actor actor) {
        if (!moveDone && actor.airborne && trickPerformed && firePressed) {
            actor.airborne = true;
            moveDone = true;
        } else {
            moveDone = false;
        }
    }

    public final boolean isDone() {
        // Both success checks come first, so reaching the lap target with enough points wins
        // even when no time remains.
        if (lapsDone >= Assets.stageRules[stage][0] && points >= Assets.stageRules[stage][6]) {
            outcome = 0;
            return true;
        }
        if (timeLeft <= 0) {
            outcome = 1;
            return true;
        }
        // Finishing the laps short of the points loses even with time left.
        if (lapsDone >= Assets.stageRules[stage][0] && points < Assets.stageRules[stage][6]) {
            outcome = 1;
            return true;
        }
        return false;
    }

    /**
     * Example: from 6 an even frame gives 8, and the next even frame 10, clamped to 9.
     */
    public final void grow(int frame) {
        if (stepInterval < 9) {
            // stepInterval grows only on even frames and is capped at 9; braking is set whether or not it
            // actually changed.
            if (frame % 2 == 0) {
                stepInterval += 2;
            }
            if (stepInterval >= 9) {
                stepInterval = 9;
            }
            braking = true;
        }
    }

    /**
     * Returns 1 when stats[7] is below the item's cost in column 1, 2 when no inventory entry is 0
     * (empty), and 0 after charging the cost and storing the item in the first empty entry;
     * nothing is charged on 1 or 2.
     */
    public final int buy(int item) {
        if (Assets.stats[7] < Assets.itemCosts[item][1]) {
            return 1;
        }
        int index = 0;
        int full;
        while (true) {
            if (index >= Assets.inventory.length) {
                full = 1;
                break;
            }
            if (Assets.inventory[index] == 0) {
                full = 0;
                break;
            }
            index++;
        }
        if (full != 0) {
            return 2;
        }
        Assets.stats[7] -= Assets.itemCosts[item][1];
        // This finds the same first empty entry the check above found.
        for (int k = 0; k < Assets.inventory.length; k++) {
            if (Assets.inventory[k] == 0) {
                Assets.inventory[k] = item;
                break;
            }
        }
        return 0;
    }

    /**
     * Returns 3 for an empty slot and 0 otherwise; unequip runs in both cases.
     */
    public final int sell(int slot) {
        if (Assets.inventory[slot] == 0) {
            unequip(slot);
            return 3;
        }
        unequip(slot);
        return 0;
    }

    /**
     * Refunds the full column 1 cost of the item into stats[7], records it in lastSoldItem,
     * empties the entry, and resets any equip slot holding this inventory index to item 0 and
     * index -1.
     */
    private static void unequip(int slot) {
        Assets.lastSoldItem = Assets.inventory[slot];
        Assets.stats[7] += Assets.itemCosts[Assets.inventory[slot]][1];
        Assets.inventory[slot] = 0;
        for (int row = 0; row < 3; row++) {
            if (Assets.slots[row][1] == slot) {
                Assets.slots[row][0] = 0;
                Assets.slots[row][1] = -1;
            }
        }
    }

    /**
     * Item ids 1 to 3 go to equip slot 0, 4 to 6 to slot 1 and 7 to 9 to slot 2, each storing the
     * id and its inventory index; other ids leave the slots unchanged. The stored id itself is
     * what moveActor uses: slot 2's id is added to a type 14 jump and slot 0's id enters row 14
     * steering.
     */
    public static void equip(int slot) {
        if (Assets.inventory[slot] >= 1 && Assets.inventory[slot] <= 3) {
            Assets.slots[0][0] = Assets.inventory[slot];
            Assets.slots[0][1] = slot;
        } else if (Assets.inventory[slot] >= 4 && Assets.inventory[slot] <= 6) {
            Assets.slots[1][0] = Assets.inventory[slot];
            Assets.slots[1][1] = slot;
        } else if (Assets.inventory[slot] >= 7 && Assets.inventory[slot] <= 9) {
            Assets.slots[2][0] = Assets.inventory[slot];
            Assets.slots[2][1] = slot;
        }
    }

    /**
     * While lapsDone is 1, each even frame raises stepInterval by 3 up to 9 and sets braking; from
     * 1 it takes three even frames (4, 7, then 10 clamped to 9).
     */
    public final void tickCast(GameCanvas canvas, int frame) {
        if (lapsDone == 1 && stepInterval < 9) {
            if (frame % 2 == 0) {
                stepInterval += 3;
            }
            if (stepInterval > 9) {
                stepInterval = 9;
            }
            braking = true;
        }
        // stepInterval 9 at lapsDone 1 ends the cast and toggles playerTurn,
        // restoring the matching theme.
        if (lapsDone == 1 && stepInterval == 9) {
            if (playerTurn) {
                playerTurn = false;
                trickScored = false;
                lapsDone = 0;
                trackPosition = 0;
                // Handing over to the role applies the role's theme from column 0; the actor kind
                // comes from column 3 in both branches.
                canvas.player.kind = Assets.roleTable[roleIndex][3];
                canvas.setTheme(Assets.roleTable[roleIndex][0]);
                canvas.openMenu(0);
            } else {
                playerTurn = true;
                trickScored = false;
                lapsDone = 0;
                trackPosition = 0;
                canvas.setTheme(Assets.stats[0]);
                canvas.player.kind = Assets.roleTable[roleIndex][3];
                canvas.openMenu(0);
            }
            canvas.autoCenter = true;
            resetActor(canvas.player);
            braking = false;
            // turnCount counts turn changes in this round and restarts at 0 when the round ends.
            turnCount++;
            // The round completes when the player's score reaches the role's target; if only the
            // role's own score reaches it, it ends with duelWon set false.
            if (Assets.stats[5] == Assets.roleTable[roleIndex][6]) {
                // The equality tests rely on scoreTrick capping both scores at column 6, so a
                // score can land exactly on the target.
                duelWon = true;
                turnCount = 0;
                canvas.subState = 44;
            } else if (Assets.roleTable[roleIndex][5] == Assets.roleTable[roleIndex][6]) {
                duelWon = false;
                turnCount = 0;
                canvas.subState = 44;
            } else {
                canvas.subState = 29;
            }
        }
        // trickScored is cleared on every turn switch, so showStage runs each tick until the new
        // turn scores a trick.
        if (!trickScored) {
            canvas.showStage();
        }
    }

    /**
     * Counts 30 calls; the 31st resets the counter, clears moveDone and moves the canvas to
     * sub-state 26.
     */
    public final void tickIdle(GameCanvas canvas) {
        if (trickScreenTicks < 30) {
            trickScreenTicks++;
        } else {
            trickScreenTicks = 0;
            moveDone = false;
            canvas.subState = 26;
        }
    }

    /**
     * Loads resource codes 3 and 4, sets up the canvas view and resets the stage counters; time
     * starts from column 2 of the stage rules.
     */
    public final void startStage(GameCanvas canvas) {
        canvas.resources.loadByCode(3);
        canvas.resources.loadByCode(4);
        canvas.syncPlayerView();
        canvas.setTintTheme(Assets.stats[1] % 4);
        canvas.showSection(stage);
        canvas.openMenu(0);
        canvas.layerSpacing = GameCanvas.screenWidth;
        timeLeft = Assets.stageRules[stage][2];
        stepInterval = 9;
        turnCount = 0;
        trackPosition = 0;
        lapsDone = 0;
        points = 0;
        spareTime = 0;
        rank = 0;
        bonus = 0;
        pointsBonus = 0;
        timeBonus = 0;
        offsetX = 0;
        curve = 0;
        climb = 0;
        canvas.cursorX = 0;
        canvas.scrollX = 0;
        canvas.groundY = 0;
        canvas.scrollOffsetY = 0;
        braking = false;
        streak = 0;
        canvas.autoCenter = true;
        canvas.player.airborne = false;
        trickPerformed = false;
        firePressed = false;
        bigAir = false;
        trickScored = false;
        jumpLimit = 0;
        jumpTimer = 0;
        // jumpDir is forced to +1 so the next jump starts rising even if the last one was cut off
        // mid-fall.
        if (jumpDir < 0) {
            jumpDir = -jumpDir;
        }
        clearSequence();
    }

    /**
     * Example with limits 300, 200 and 100 in columns 4 to 6: 250 points gives rank 2 and exactly
     * 100 gives rank 4. spareTime takes the remaining time for applyBonus.
     */
    public final void updateRank() {
        spareTime = timeLeft;
        // Higher points give a better rank: rules 4, 5 and 6 are descending points limits for
        // ranks 1 to 3.
        if (points > Assets.stageRules[stage][4]) {
            rank = 1;
        } else if (points <= Assets.stageRules[stage][4]
                && points > Assets.stageRules[stage][5]) {
            rank = 2;
        } else if (points <= Assets.stageRules[stage][5]
                && points > Assets.stageRules[stage][6]) {
            rank = 3;
        } else if (points <= Assets.stageRules[stage][6]) {
            rank = 4;
        }
    }

    /**
     * Called repeatedly with a step; from 200 points and 130 spareTime, three calls above step 5
     * leave 105 and 70 with bonus 40, then 10 and 10 with bonus 80, then 0 and 0 with bonus still
     * 80.
     */
    public final void applyBonus(int step) {
        if (outcome == 0) {
            if (step > 5) {
                // Each call above step 5 turns 95 points into 30 bonus points and 60 spareTime into
                // 10; once a pool runs short it is zeroed and earns nothing.
                if (points > 95) {
                    points -= 95;
                    pointsBonus += 30;
                } else {
                    points = 0;
                }
                if (spareTime > 60) {
                    spareTime -= 60;
                    timeBonus += 10;
                } else {
                    spareTime = 0;
                }
                bonus = pointsBonus + timeBonus;
            }
        } else {
            timeBonus = 0;
            pointsBonus = 0;
            bonus = 0;
        }
    }

    /**
     * Sets up a duel round with resource codes 3 and 5: both scores are zeroed and playerTurn
     * starts false, so the role moves first and tickCast later hands over.
     */
    public final void startRound(GameCanvas canvas) {
        canvas.resources.loadByCode(3);
        canvas.resources.loadByCode(5);
        canvas.setTintTheme(1);
        canvas.showSection(stage);
        canvas.setTheme(Assets.roleTable[roleIndex][0]);
        canvas.openMenu(0);
        canvas.layerSpacing = GameCanvas.screenWidth;
        braking = false;
        playerTurn = false;
        Assets.roleTable[roleIndex][5] = 0;
        Assets.stats[5] = 0;
        canvas.syncPlayerView();
        jumpLimit = 0;
        jumpTimer = 0;
        canvas.player.airborne = false;
        offsetX = 0;
        curve = 0;
        climb = 0;
        stepInterval = 9;
        turnCount = 0;
        trackPosition = 0;
        lapsDone = 0;
        points = 0;
        spareTime = 0;
        rank = 0;
        braking = false;
        canvas.autoCenter = true;
        trickPerformed = false;
        if (jumpDir < 0) {
            jumpDir = -jumpDir;
        }
        clearSequence();
    }

    /**
     * Copies the default stats over the current ones, so defaultStats must be at least as long as
     * stats.
     */
    public static void resetStats() {
        System.arraycopy(Assets.defaultStats, 0, Assets.stats, 0, Assets.stats.length);
        Assets.multiplier = 1;
    }

    /**
     * Opening with create set deletes and recreates motConfig, so these five ints replace the old
     * values; loadConfig must read them in this same order.
     */
    public final boolean saveConfig(GameCanvas canvas) {
        boolean ok;
        if (ok = store.open("motConfig", true)) {
            store.writeInt(canvas.level);
            store.writeInt(canvas.counter);
            store.writeInt(canvas.steeringAssist);
            store.writeInt(canvas.saveExists);
            store.writeInt(canvas.frameDelay);
            store.close();
        }
        // soundPolled is cleared whether or not the store opened.
        canvas.soundPolled = false;
        return ok;
    }

    public final boolean loadConfig(GameCanvas canvas) {
        boolean ok;
        if (ok = store.open("motConfig", false)) {
            canvas.level = store.readInt();
            canvas.counter = store.readInt();
            canvas.steeringAssist = store.readInt();
            canvas.saveExists = store.readInt();
            canvas.frameDelay = store.readInt();
            store.close();
        }
        canvas.soundPolled = false;
        return ok;
    }

    /**
     * Writes stats, inventory, each slot's item and index, then the multiplier, each as a 4-byte
     * int into SaveStore's 128-byte buffer, so the total must stay within 32 ints; loadProgress
     * reads the same order.
     */
    public final boolean saveProgress(GameCanvas canvas) {
        boolean ok;
        if (ok = store.open("motSave", true)) {
            for (int i = 0; i < Assets.stats.length; i++) {
                store.writeInt(Assets.stats[i]);
            }
            for (int i = 0; i < Assets.inventory.length; i++) {
                store.writeInt(Assets.inventory[i]);
            }
            for (int i = 0; i < Assets.slots.length; i++) {
                store.writeInt(Assets.slots[i][0]);
                store.writeInt(Assets.slots[i][1]);
            }
            store.writeInt(Assets.multiplier);
            store.close();
        }
        // saveExists becomes 1 even when the open failed.
        canvas.saveExists = 1;
        return ok;
    }

    /**
     * Reads back in saveProgress order; on a failed open no global is touched.
     */
    public final boolean loadProgress() {
        boolean ok;
        if (ok = store.open("motSave", false)) {
            for (int i = 0; i < Assets.stats.length; i++) {
                Assets.stats[i] = store.readInt();
            }
            for (int i = 0; i < Assets.inventory.length; i++) {
                Assets.inventory[i] = store.readInt();
            }
            for (int i = 0; i < Assets.slots.length; i++) {
                Assets.slots[i][0] = store.readInt();
                Assets.slots[i][1] = store.readInt();
            }
            Assets.multiplier = store.readInt();
            store.close();
        }
        return ok;
    }

    public final void deleteStore(String name) {
        SaveStore.delete(name);
    }

    /**
     * While stepInterval is below 9, lean 0 to 6 drifts the actor by -6, -3, -1, 0, 1, 3 or 6; a
     * lean outside that range reuses the last moveDelta.
     */
    public final void checkEdge(GameCanvas canvas, Actor actor) {
        if (stepInterval < 9) {
            GameState self = this;
            switch (actor.lean) {
                case 0:
                    self.moveDelta = -6;
                    break;
                case 1:
                    self.moveDelta = -3;
                    break;
                case 2:
                    self.moveDelta = -1;
                    break;
                case 3:
                    self.moveDelta = 0;
                    break;
                case 4:
                    self.moveDelta = 1;
                    break;
                case 5:
                    self.moveDelta = 3;
                    break;
                case 6:
                    self.moveDelta = 6;
                    break;
            }
            actor.x += self.moveDelta;
        }
        // Touching ground with trick inputs still queued sends the canvas to sub-state 28 and
        // drops the sequence.
        if (!canvas.player.airborne && sequenceLength > 0) {
            canvas.subState = 28;
            clearSequence();
            return;
        }
        if (!canvas.player.airborne) {
            // A grounded actor more than 30 beyond the band on its own side also goes to sub-state
            // 28; with originX 120 the band ends at 100, so x 69 gives offsetX 31. offsetX is
            // whatever the last moveActor call left.
            if ((actor.x < originX ? offsetX > 30 ? 1 : 0 : offsetX < -30 ? 1 : 0) != 0) {
                canvas.subState = 28;
            }
        }
    }

    public final void updateSequence(GameCanvas canvas) {
        // During lap 0 each even frame lowers stepInterval by one, never below 1.
        if (lapsDone == 0 && stepInterval > 1 && canvas.frame % 2 == 0) {
            stepInterval--;
        }
        if (canvas.player.airborne && canvas.frame % 2 == 0) {
            // Only while rising with no trick performed, one of the role kind's scripted inputs is
            // appended per even frame, up to four.
            if (!trickPerformed && jumpDir > 0 && sequenceLength < 4) {
                moves[sequenceLength] = Assets.trickInputs[Assets.roleTable[roleIndex][3]][sequenceLength];
                sequenceLength++;
            }
            if (sequenceLength > 0) {
                int modulus = Assets.roleTable[roleIndex][3] + 2;
                // Roughly one chance in kind plus 2 that the newest input is replaced by -8.
                if (((RandomSource.random.nextInt() & 0xffff) % modulus) == 1) {
                    moves[sequenceLength - 1] = -8;
                }
            }
        }
    }

    public final void scoreTrick(GameCanvas canvas, int effectTimer) {
        // Only timer 2 during phase 11 with trickPerformed set scores; the score goes to whichever turn is
        // active and is capped at the role's target.
        if (effectTimer == 2 && canvas.phase == 11 && trickPerformed) {
            if (!playerTurn) {
                // Example: target 100, score 95 and a trick worth 10 give 105, capped to 100.
                Assets.roleTable[roleIndex][5] += Assets.trickPoints[canvas.player.kind];
                if (Assets.roleTable[roleIndex][5] >= Assets.roleTable[roleIndex][6]) {
                    Assets.roleTable[roleIndex][5] = Assets.roleTable[roleIndex][6];
                }
            } else {
                Assets.stats[5] += Assets.trickPoints[canvas.player.kind];
                if (Assets.stats[5] >= Assets.roleTable[roleIndex][6]) {
                    Assets.stats[5] = Assets.roleTable[roleIndex][6];
                }
            }
            trickScored = true;
        }
    }
}
