import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main gameplay canvas: draws the riders, their tricks and the score panel.
 */
public final class GameCanvas extends Canvas implements Runnable {

    //  Main rendering target 
    private Image backBuffer;
    private Graphics graphics;

    private SnoCrossMidlet midlet;

    public Actor rider;

    //  Core simulation 
    private GameState actionQueue;

    public Renderer renderer;

    public int cursor;
    public int cursor2;
    public int columnX;

    public byte phase;
    public byte subState;
    private byte dialogFocus;
    private byte displayMode;

    public static int screenWidth = 208;
    private static int screenHeight = 208;

    private int horizonY;

    public int animThreshold;
    public int selection;

    //  Global animation tick 
    public int frame;

    public int scrollY;
    public int scrollX;

    /** Frames shown of the score popup; 0 when hidden. */
    private int infoTimer;

    public int animStep;

    private int columnStep;
    private int flashX;
    private int attackCooldown;

    public int menuIndex;

    public boolean sweepVertical = true;

    public int timer;
    public int delay;

    //  Points taken by the current crash 
    private int score;

    private static int fontHeight;

    /**
     * Draws one actor for the current subState, including trick poses chosen from the queued keys,
     * and then the score popup and panel. The crash branch also changes the points, so this method
     * must run once per frame.
     */
    private void drawActor(Actor player) {
        actionQueue.placeActor(this, player);
        graphics.setColor(0);
        if (!rider.hidden) {
            // The riding states 0x1a and 0x1f share drawing; 0x1c is the crash sequence and 0x1d
            // draws only the base sprite with no overlays.
            switch (subState) {
                case 0x1a:
                case 0x1f:
                    // Pose 3 uses its own layered drawing: once frameCount reaches 9 only the base
                    // sprite is drawn, before that the pose sprite is lifted 3 pixels over overlay
                    // frame 8.
                    if (rider.pose == 3) {
                        if (actionQueue.frameCount >= 9) {
                            graphics.drawImage(Assets.sprites[0],
                                    player.x + actionQueue.offsetX, player.y - actionQueue.blink % 2, 33);
                        } else {
                            graphics.drawImage(Assets.sprites[rider.pose],
                                    player.x + actionQueue.offsetX, player.y - 3 - actionQueue.blink % 2, 33);
                            graphics.drawImage(Assets.frames[8],
                                    player.x + actionQueue.offsetX, player.y + (actionQueue.blink % 2 << 1), 33);
                        }

                        // Overlay frames 2-3 play during the first three frames of the count and
                        // frames 0-1 afterwards, alternating with blink.
                        if (actionQueue.frameCount < 3) {
                            graphics.drawImage(Assets.frames[2 + actionQueue.blink % 2],
                                    player.x + actionQueue.offsetX, player.y, 3);
                        } else {
                            graphics.drawImage(Assets.frames[actionQueue.blink % 2],
                                    player.x + actionQueue.offsetX, player.y, 3);
                        }
                    } else {
                        graphics.drawImage(Assets.sprites[rider.pose],
                                player.x + actionQueue.offsetX, player.y - actionQueue.blink % 2, 33);
                    }
                    drawActorFrames(player);
                    break;
                case 0x1c:
                    // Crash: take the pending bonus, or a fixed penalty, off the points
                    if (animStep == 2) {
                        if (actionQueue.bonus > 0) {
                            // A pending bonus is spent by the crash: it becomes the deduction and
                            // is cleared, so the same bonus cannot be taken twice. With bonus 120
                            // and red 300, red drops to 180.
                            score = actionQueue.bonus;
                            actionQueue.bonus = 0;
                        } else {
                            // With no pending bonus the crash costs a flat 40 points; red 25 would
                            // go to -15 and is then clamped.
                            score = 40;
                        }
                        actionQueue.red -= score;

                        // The points never go negative after a crash; a deduction larger than the
                        // current total leaves 0.
                        if (actionQueue.red < 0)
                            actionQueue.red = 0;
                    }
                    drawActorFrames(player);
                    break;
                case 0x1d:
                    graphics.drawImage(Assets.sprites[0],
                            player.x + actionQueue.offsetX, player.y - actionQueue.blink % 2, 33);
                    break;
                default:
                    break;
            }
        } else {
            // While the rider is hidden, the trick view is drawn instead of the riding sprite.
            if (actionQueue.showing) {
                if (actionQueue.resetNeeded) {
                    drawFlash();
                }
                drawTrail();
            }
            // Turns advance on every other frame and only while delay is negative and the current
            // move has not finished.
            if (!actionQueue.moveDone && actionQueue.delay < 0 && frame % 2 == 0) {
                actionQueue.advanceTurn();
            }
            // In the crash state a hidden rider shows only sprite 7 instead of a trick pose.
            if (subState == 0x1c) {
                graphics.drawImage(Assets.sprites[7], player.x + actionQueue.offsetX, player.y, 33);
            } else {
                // Pick the trick sprite from the keys entered so far
                switch (actionQueue.comboLength) {
                    case 1:
                        switch (actionQueue.moves[0]) {
                            case 1:
                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                            case 2:
                                graphics.drawImage(Assets.sprites[10], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                            case 5:
                                graphics.drawImage(Assets.sprites[15], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                            case 6:
                                graphics.drawImage(Assets.sprites[20], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                            default:
                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                        }
                        break;
                    case 2:
                        switch (actionQueue.moves[0]) {
                            case 1:
                                switch (actionQueue.moves[1]) {
                                    case 1:
                                        graphics.drawImage(Assets.sprites[12], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    case 2:
                                        graphics.drawImage(Assets.sprites[16], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    case 5:
                                        // A completed combo plays its move (index 2 here); once
                                        // the queue reports the move done, moveIndex and moveDone
                                        // are cleared and the canvas returns to state 0x1a.
                                        // resetFlash runs each frame the move is shown. The same
                                        // pattern repeats for every full combo below.
                                        showMove(2);

                                        if (actionQueue.moveDone) {
                                            actionQueue.moveIndex = 0;
                                            actionQueue.moveDone = false;
                                            subState = 0x1a;
                                        }
                                        resetFlash();
                                        break;
                                    case 6:
                                        graphics.drawImage(Assets.sprites[23], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    default:
                                        graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                }
                                break;
                            case 2:
                                switch (actionQueue.moves[1]) {
                                    case 5:
                                        showMove(8);

                                        if (actionQueue.moveDone) {
                                            actionQueue.moveIndex = 0;
                                            actionQueue.moveDone = false;
                                            subState = 0x1a;
                                        }
                                        resetFlash();
                                        break;
                                    default:
                                        graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                }
                                break;
                            case 5:
                                switch (actionQueue.moves[1]) {
                                    case 5:
                                        graphics.drawImage(Assets.sprites[18], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    default:
                                        graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                }
                                break;
                            case 6:
                                switch (actionQueue.moves[1]) {
                                    case 1:
                                        graphics.drawImage(Assets.sprites[27], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    case 2:
                                        graphics.drawImage(Assets.sprites[25], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    case 6:
                                        graphics.drawImage(Assets.sprites[21], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                    default:
                                        graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                }
                                break;
                            default:
                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                        }
                        break;
                    case 3:
                        switch (actionQueue.moves[0]) {
                            case 1:
                                switch (actionQueue.moves[1]) {
                                    case 1:
                                        switch (actionQueue.moves[2]) {
                                            case 1:
                                                showMove(1);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    case 6:
                                        switch (actionQueue.moves[2]) {
                                            case 6:
                                                showMove(0);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    default:
                                        graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                        break;
                                }
                                break;
                            case 5:
                                switch (actionQueue.moves[1]) {
                                    case 2:
                                        switch (actionQueue.moves[2]) {
                                            case 6:
                                                showMove(3);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    case 5:
                                        switch (actionQueue.moves[2]) {
                                            case 6:
                                                showMove(4);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                switch (actionQueue.moves[1]) {
                                    case 1:
                                        switch (actionQueue.moves[2]) {
                                            case 1:
                                                showMove(5);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    case 2:
                                        switch (actionQueue.moves[2]) {
                                            case 5:
                                                showMove(7);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    case 6:
                                        switch (actionQueue.moves[2]) {
                                            case 6:
                                                showMove(6);

                                                if (actionQueue.moveDone) {
                                                    actionQueue.moveIndex = 0;
                                                    actionQueue.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                                break;
                        }
                        break;
                    default:
                        graphics.drawImage(Assets.sprites[9], rider.x + actionQueue.offsetX, rider.y, 33);
                        break;
                }
            }
        }
        // Score popup and bottom panel
        if (actionQueue.showing && infoTimer > 0 && subState != 0x1d) {
            // The bottom panel sits one font line plus 2 pixels above the bottom edge; at 208 high
            // with a 12-pixel font that is y = 194.
            int panelY = screenHeight - (fontHeight + 2);

            int x = flashX - 20;
            // The popup rises one pixel per frame as infoTimer grows, starting 50 pixels above
            // attackCooldown.
            int y = attackCooldown - 50 - infoTimer;

            int baseX = x;

            // With a multiplier the popup value is the rider's base value times the multiplier,
            // for example 50 * 3 = 150, and the multiplier itself is drawn at a fixed spot near
            // the top left.
            if (actionQueue.multiplier != 0) {
                renderer.drawPip(baseX, y, 0);
                renderer.drawCounter(Assets.values[rider.kind] * actionQueue.multiplier, 3, baseX + 30, y, 2);
                graphics.drawImage(Assets.icons[31], 15, 40, 20);
                graphics.drawImage(Assets.icons[30], 45, 40, 20);
                renderer.drawCounter(actionQueue.multiplier, 2, 77, 42, 2);
            } else {
                // Draw animated score pip and value
                renderer.drawPip(baseX, y, 0);
                renderer.drawCounter(Assets.values[rider.kind], 3, baseX + 30, y, 2);
            }

            drawDialog(0, panelY - 15, screenWidth, fontHeight + 15, 0, 0, false, false);

            renderer.drawLabel(renderer.textWidth, 5, panelY - 1, 0, 15 + rider.kind);

            renderer.drawCounter(Assets.values[rider.kind], 2, screenWidth - 15, panelY + 3, 0);

            // infoTimer counts up from 1 to 30 while the popup is visible; this early return skips
            // the reset until it reaches 30. A zero timer never enters this block, so the popup
            // stays hidden until something else sets it.
            if (infoTimer > 0 && infoTimer < 30) {
                infoTimer++;
                return;
            }
            // After 30 frames the popup is hidden by clearing the timer.
            infoTimer = 0;
        }
    }

    /**
     * Draws per-state overlays. In state 0x1c it also advances the crash timeline and, when that
     * ends, resets the state, frame count and pending score and places the rider's piece.
     */
    private void drawActorFrames(Actor player) {
        switch (subState) {
            case 0x1a:
                // Riding overlays are drawn only while frameCount is below 8; the overlay side and
                // offset depend on the pose, and poses not listed get none.
                if (actionQueue.frameCount < 8) {
                    switch (player.pose) {
                        case 0:
                        case 1:
                            graphics.drawImage(Assets.frames[6 + actionQueue.blink % 2],
                                    player.x + actionQueue.offsetX + 5, player.y + 5, 33);
                            break;
                        case 2:
                        case 4:
                            if (actionQueue.frameCount < 3) {
                                graphics.drawImage(Assets.frames[2 + actionQueue.blink % 2],
                                        player.x + actionQueue.offsetX, player.y, 3);
                            } else {
                                graphics.drawImage(Assets.frames[actionQueue.blink % 2],
                                        player.x + actionQueue.offsetX, player.y, 3);
                            }
                            break;
                        case 5:
                        case 6:
                            graphics.drawImage(Assets.frames[4 + actionQueue.blink % 2],
                                    player.x + actionQueue.offsetX - 5, player.y + 5, 33);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x1c:
                // animStep drives the whole crash sequence and is only reset in the final branch
                // below, so every frame spent in state 0x1c advances it by exactly one.
                ++animStep;
                // Crash timeline by animStep: 1-2 show sprite 9, 3-5 sprite 7, 6-14 sprite 7
                // shaking with frame parity plus alternating overlay frames, 15-24 sprite 8 while
                // frameCount climbs to 9, and from 25 the sequence ends.
                if (animStep <= 2)
                    graphics.drawImage(Assets.sprites[9], player.x + actionQueue.offsetX, player.y, 33);
                else if (animStep > 2 && animStep <= 5)
                    graphics.drawImage(Assets.sprites[7], player.x + actionQueue.offsetX, player.y, 33);
                else if (animStep > 5 && animStep <= 14) {
                    graphics.drawImage(Assets.sprites[7], player.x + actionQueue.offsetX,
                            player.y + frame % 2, 33);
                    // The alternating crash overlay is skipped while the rider is hidden, but the
                    // sprite still shakes.
                    if (!rider.hidden) {
                        graphics.drawImage(Assets.frames[9 + animStep % 2], player.x + actionQueue.offsetX,
                                player.y + 5 * (animStep % 2), 33);
                    }
                } else if (animStep > 14 && animStep <= 24) {
                    graphics.drawImage(Assets.sprites[8], player.x + actionQueue.offsetX, player.y, 33);
                    // frameCount is capped at 9 here; with 10 frames in this window it reaches the
                    // cap from any starting value of 0 or more.
                    if (actionQueue.frameCount < 9)
                        actionQueue.frameCount++;
                } else {
                    // Ending the crash returns to state 0x1a with frameCount forced to 9, so the
                    // branches keyed on frameCount < 3, < 8 and >= 9 all treat the rider as past
                    // the launch overlays.
                    subState = 0x1a;
                    actionQueue.frameCount = 9;
                    animStep = 0;
                    sweepVertical = true;
                    actionQueue.placePiece(rider);
                    // score is cleared only after the sequence ends, so the popup below keeps
                    // showing the deduction for the whole crash.
                    score = 0;
                }

                // The deduction popup starts on the step where the score is taken and rises one
                // pixel per step, from 40 pixels above the rider at step 2. It is only drawn in
                // phase 10.
                if (animStep >= 2 && phase == 10) {
                    renderer.drawPip(player.x + actionQueue.offsetX, player.y - 40 - animStep, 1);
                    renderer.drawCounter(score, 4, player.x + actionQueue.offsetX + 45,
                            player.y - 40 - animStep, 2);
                }
                break;
            default:
                break;
        }
    }
}
