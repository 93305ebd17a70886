import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.Dialog;

/**
 * Owns the main loop. Each frame it handles at most one pending key, applies lane steering, draws
 * the screen for the current phase and sub-state, then repaints. Phase and sub-state are plain
 * numbers, and every transition is written inline as assignments to them.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private Image backBuffer;
    private Graphics graphics;
    private SnoCrossMidlet midlet;
    public Actor player;
    private Thread thread;
    private ActionQueue actionQueue;
    public Assets resources;
    public Renderer renderer;
    private InputHandler inputHandler;
    private static int initialKey = -6;
    public int level;
    public int counter;
    public int frameDelay;
    public int tick;
    public byte phase;
    public byte subState;
    private byte flashTimer;
    private byte actionCode;
    private byte actionCount;
    private byte actionFlag;
    public static int screenWidth = 208;
    private static int screenHeight = 208;
    private int centerX;
    private int centerY;
    public int scrollOffsetY;
    public int scrollX;
    public int hits;
    private boolean keyConsumed;
    private int keyAction;
    public int frame;
    private int selection;
    public int cursor;
    private long lastFrameTime;
    private long currentTime;
    public int combo;
    private int duration;
    public int animStep;
    private int backgroundScroll;
    private int faceX;
    private int faceY;
    private int extraValue;
    public int columnX;
    private int direction;
    public boolean autoScroll = true;
    public int highlightColor;
    public int accentColor;
    public int backgroundColor;
    public int tileColumn;
    private int tileRow;
    private int maxScore;
    private boolean initialized = true;
    private int resultsShown;
    private int exitRequested;
    private int pendingAction;
    private boolean loaded;
    private int spawnX;
    private boolean dialogOpen;
    private static int fontHeight;
    private Dialog dialog;
    private Image background;
    private int[] pointerPosition = new int[2];
    private static int pageCount;
    private static int currentPage = 0;

    // Game loop: handles the pending key once per frame, then renders the current screen.
    public final void run()
    {
        // Setup must finish before the first timestamp is taken. Otherwise the first frame's delay
        // would include the setup time.
        initialize();
        lastFrameTime = System.currentTimeMillis();
        currentTime = 0L;

        while (true)
        {
            // This is checked at the top of the loop, so an exit requested by a key during one
            // frame takes effect on the next pass. That happens before the keyConsumed branch
            // below can clear the request.
            if (exitRequested == 1)
            {
                midlet.quit();
                return;
            }

            currentTime = System.currentTimeMillis();

            // Frames advance only when strictly more than frameDelay milliseconds have passed.
            // With frameDelay 0, every pass where the clock has moved at least 1 ms runs a frame.
            // Passes in between spin without sleeping.
            if (currentTime - lastFrameTime > this.frameDelay)
            {
                // The frame start is taken from this pass's reading, not advanced by frameDelay.
                // Late frames therefore push later frames back rather than catching up.
                lastFrameTime = currentTime;
                GameCanvas canvas = this;

                // A key is acted on only once. After handling, keyConsumed is set true, and later
                // frames take this branch until new input clears it. This branch also drops any
                // exit request still set.
                if (keyConsumed)
                {
                    canvas.exitRequested = 0;
                }
                else
                {
                    // Every inner branch leaves through "break handleKeys". That exits only the
                    // labelled switch, so keyConsumed is still set true below in every case.
                    handleKeys:
                    switch (canvas.phase)
                    {
                        // Phase 3, sub-state 14 is the cursor menu with six entries, 0 to 5.
                        // Confirm branches on the cursor. Direction keys move it through
                        // stepCursor.
                        case 3:
                            switch (canvas.subState)
                            {
                                case 14:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        // The numeric keycodes 53, 50, 52, 54 and 56 are the
                                        // Canvas KEY_NUM5, KEY_NUM2, KEY_NUM4, KEY_NUM6 and
                                        // KEY_NUM8 constants. Small values such as 1, 2, 5, 6 and
                                        // 8 match the Canvas UP, LEFT, RIGHT, DOWN and FIRE game
                                        // actions. This handler treats 8 and 53 like -6
                                        // throughout.
                                        case -6:
                                        case 8:
                                        case 53:
                                            switch (canvas1.cursor)
                                            {
                                                case 0:
                                                    // When tick is 1, entry 0 opens the phase 8 prompt
                                                    // with pendingAction 4 instead of starting directly.
                                                    // Choosing key 49 there wipes progress and starts
                                                    // anew.
                                                    if (canvas1.tick == 1)
                                                    {
                                                        canvas1.cursor = 0;
                                                        canvas1.renderer.flush();
                                                        // Before any overlay phase is entered, flashTimer
                                                        // and actionCode save the phase and sub-state to
                                                        // return to. The overlay's back or confirm handling
                                                        // restores them, so they must be set before phase
                                                        // changes.
                                                        canvas1.flashTimer = canvas1.phase;
                                                        canvas1.actionCode = canvas1.subState;
                                                        canvas1.phase = 8;
                                                        canvas1.pendingAction = 4;
                                                        break handleKeys;
                                                    }

                                                    // While a dialog exists and is not finished, entry 0
                                                    // routes to phase 100. There, keys go to the dialog
                                                    // instead of this state machine.
                                                    if (canvas1.dialog != null && !canvas1.dialog.isDone())
                                                    {
                                                        canvas1.phase = 100;
                                                        break handleKeys;
                                                    }

                                                    canvas1.animStep = 0;
                                                    canvas1.phase = 10;
                                                    canvas1.subState = 15;
                                                    canvas1.cursor = 0;
                                                    break handleKeys;

                                                case 1:
                                                    canvas1.cursor = 0;
                                                    canvas1.flashTimer = canvas1.phase;
                                                    canvas1.actionCode = canvas1.subState;
                                                    canvas1.phase = 13;
                                                    break handleKeys;

                                                case 2:
                                                    canvas1.animStep = 0;
                                                    // The two option values are saved before the options
                                                    // screen opens. A back key in phase 5 restores them,
                                                    // while confirm keeps the edits.
                                                    canvas1.pointerPosition[0] = canvas1.level;
                                                    canvas1.pointerPosition[1] = canvas1.columnX;
                                                    canvas1.phase = 5;
                                                    // The options screen opens with the cursor on row 1,
                                                    // which is the only row that reacts to left and
                                                    // right.
                                                    canvas1.cursor = 1;
                                                    break handleKeys;

                                                case 3:
                                                    canvas1.selection = 0;
                                                    canvas1.cursor = 0;
                                                    canvas1.flashTimer = canvas1.phase;
                                                    canvas1.actionCode = canvas1.subState;
                                                    canvas1.phase = 6;
                                                    canvas1.subState = 60;
                                                    break handleKeys;

                                                case 4:
                                                    canvas1.selection = 0;
                                                    canvas1.cursor = 0;
                                                    // The page index is static. It is reset here so the
                                                    // text screen always opens on its first page.
                                                    currentPage = 0;
                                                    canvas1.flashTimer = canvas1.phase;
                                                    canvas1.actionCode = canvas1.subState;
                                                    canvas1.phase = 7;
                                                    break handleKeys;

                                                case 5:
                                                    canvas1.renderer.flush();
                                                    canvas1.flashTimer = canvas1.phase;
                                                    canvas1.actionCode = canvas1.subState;
                                                    canvas1.phase = 8;
                                                    // pendingAction 0 gives the plain phase 8 prompt.
                                                    // Only value 4 enables the reset path under key 49.
                                                    canvas1.pendingAction = 0;
                                                    break handleKeys;

                                                default:
                                                    break handleKeys;
                                            }

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            // The number keys 2, 4, 6 and 8 are folded into game
                                            // actions UP, LEFT, RIGHT and DOWN. From here on,
                                            // stepCursor sees only 1, 2, 5 or 6. The same folding
                                            // is repeated in most menus below.
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            canvas1.stepCursor(0, 5, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                default:
                                    break handleKeys;
                            }

                        // Options screen. A back key restores the saved values. Confirm passes the
                        // edited values to the action queue. Both return to the main menu with
                        // animStep 4.
                        case 5:
                        {
                            GameCanvas canvas1 = canvas;

                            switch (canvas.keyAction)
                            {
                                case -8:
                                case -7:
                                    canvas1.level = canvas1.pointerPosition[0];
                                    canvas1.columnX = canvas1.pointerPosition[1];
                                    canvas1.animStep = 4;
                                    canvas1.selection = 0;
                                    canvas1.cursor = 0;
                                    canvas1.phase = 3;
                                    canvas1.subState = 14;
                                    break handleKeys;

                                case -6:
                                case 8:
                                case 53:
                                {
                                    // update(this) runs before the menu state is reset, so it sees
                                    // the edited level and columnX.
                                    canvas1.actionQueue.update(canvas1);
                                    canvas1.animStep = 4;
                                    canvas1.selection = 0;
                                    canvas1.cursor = 0;
                                    canvas1.phase = 3;
                                    canvas1.subState = 14;
                                    break handleKeys;
                                }

                                case 2:
                                case 5:
                                case 52:
                                case 54:
                                    switch (canvas1.cursor)
                                    {
                                        case 1:
                                            // columnX only ever toggles between 0 and 1. Later
                                            // code tests it against 1 to turn on steering.
                                            if (canvas1.columnX == 1)
                                            {
                                                canvas1.columnX = 0;
                                                break handleKeys;
                                            }

                                            canvas1.columnX = 1;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }

                                default:
                                    break handleKeys;
                            }
                        }

                        // Phase 6 covers sub-state 60, a five-entry list, and its pages 61 to 65.
                        // Confirm on 60 maps cursor 0 to 4 onto sub-states 61 to 65.
                        case 6:
                            switch (canvas.subState)
                            {
                                case 60:
                                case 61:
                                case 62:
                                case 63:
                                case 64:
                                case 65:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            // Back from the list returns to the saved phase. The
                                            // exception is phase 10 or 11, where it goes to the
                                            // phase 12 menu instead. From a page, back always
                                            // returns to the list.
                                            if (canvas1.subState == 60)
                                            {
                                                if (canvas1.flashTimer != 10 && canvas1.flashTimer != 11)
                                                {
                                                    canvas1.cursor = 0;
                                                    canvas1.phase = canvas1.flashTimer;
                                                    canvas1.subState = canvas1.actionCode;
                                                    break handleKeys;
                                                }

                                                canvas1.cursor = 0;
                                                canvas1.phase = 12;
                                                break handleKeys;
                                            }

                                            canvas1.selection = 0;
                                            canvas1.cursor = 0;
                                            canvas1.phase = 6;
                                            canvas1.subState = 60;
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            if (canvas1.subState == 60)
                                            {
                                                switch (canvas1.cursor)
                                                {
                                                    case 0:
                                                        canvas1.subState = 61;
                                                        break;
                                                    case 1:
                                                        canvas1.subState = 62;
                                                        break;
                                                    case 2:
                                                        canvas1.subState = 63;
                                                        break;
                                                    case 3:
                                                        canvas1.subState = 64;
                                                        break;
                                                    case 4:
                                                        canvas1.subState = 65;
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                // The renderer is flushed and selection and cursor
                                                // are zeroed, so each page opens at its first
                                                // position.
                                                canvas1.renderer.flush();
                                                canvas1.selection = 0;
                                                canvas1.cursor = 0;
                                            }

                                            break handleKeys;

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                // On most pages, key 54 stays unmapped and 52 is
                                                // mapped only on page 63. Only page 63 uses left and
                                                // right. On the other pages these number keys reach
                                                // stepCursor unchanged.
                                                if (canvas1.subState == 63)
                                                {
                                                    canvas1.keyAction = 5;
                                                }
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52 && canvas1.subState == 63)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            if (canvas1.subState == 63)
                                            {
                                                // A left or right move on page 63 starts a new view.
                                                // The renderer is flushed and the row cursor returns
                                                // to 0 before stepping.
                                                if (canvas1.keyAction == 2 || canvas1.keyAction == 5)
                                                {
                                                    canvas1.renderer.flush();
                                                    canvas1.cursor = 0;
                                                }

                                                canvas1.stepCursor(2, canvas1.maxScore, canvas1.keyAction);
                                                break handleKeys;
                                            }

                                            if (canvas1.subState == 65)
                                            {
                                                canvas1.stepCursor(0, canvas1.maxScore, canvas1.keyAction);
                                                break handleKeys;
                                            }

                                            if (canvas1.subState == 64)
                                            {
                                                canvas1.stepCursor(0, 1, canvas1.keyAction);
                                                break handleKeys;
                                            }

                                            canvas1.stepCursor(2, 4, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                default:
                                    break handleKeys;
                            }

                        // Text pages. Up and down move through the static page index, clamped to 0
                        // through pageCount minus 1. pageCount is recomputed by the drawing code
                        // every frame.
                        case 7:
                        {
                            GameCanvas canvas1 = canvas;

                            switch (canvas.keyAction)
                            {
                                case -8:
                                case -7:
                                    canvas1.cursor = 0;
                                    canvas1.phase = 3;
                                    canvas1.subState = 14;
                                    break handleKeys;

                                case 1:
                                case 50:
                                    // The index is decremented first and then clamped. Starting at
                                    // 0, it briefly becomes -1 and is then set back to 0.
                                    if (--currentPage <= 0)
                                    {
                                        currentPage = 0;
                                    }

                                    break handleKeys;

                                case 6:
                                case 56:
                                    // If pageCount is 0, this stores -1. The drawing code wraps a
                                    // negative page back into range.
                                    if (++currentPage >= pageCount)
                                    {
                                        currentPage = pageCount - 1;
                                    }

                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }
                        }

                        // Phase 8 is a confirmation prompt. Some keys end with a plain "break",
                        // which falls through to the shared restore below. Others use "break
                        // handleKeys" to stay in the prompt.
                        case 8:
                        {
                            GameCanvas canvas1 = canvas;

                            switch (canvas.keyAction)
                            {
                                case -8:
                                case -7:
                                    // A back key falls through to the restore only when the
                                    // condition above is false. That happens in three cases: phase
                                    // 10 or 11 with cursor 4; saved phase 3 with cursor 0 or 5 but
                                    // not 1; or saved phase 10, sub-state 15, with cursor other
                                    // than 1 in phase 3. In every other case the prompt stays
                                    // open.
                                    if ((canvas1.flashTimer != 10 && canvas1.flashTimer != 11 || canvas1.cursor != 4)
                                            && (canvas1.flashTimer != 3 || canvas1.cursor != 5 && canvas1.cursor != 0)
                                            && (canvas1.flashTimer == 3 && canvas1.cursor == 1 || canvas1.flashTimer != 10 || canvas1.actionCode != 15))
                                    {
                                        break;
                                    }

                                    break handleKeys;

                                case -6:
                                case 8:
                                case 53:
                                    // From the phase 3 menu, confirm does nothing unless the
                                    // cursor is 6. In that case it requests exit, which the loop
                                    // acts on at the start of the next pass.
                                    if (canvas1.flashTimer == 3)
                                    {
                                        switch (canvas1.cursor)
                                        {
                                            case 6:
                                                canvas1.exitRequested = 1;
                                                break handleKeys;

                                            default:
                                                break handleKeys;
                                        }
                                    }

                                    // Confirm only returns to phase 10/15 for the locked-choice
                                    // prompt, which is pendingAction 5.
                                    if (canvas1.flashTimer == 10 && canvas1.actionCode == 15 && canvas1.pendingAction == 5)
                                    {
                                        canvas1.phase = canvas1.flashTimer;
                                        canvas1.subState = canvas1.actionCode;
                                    }

                                    break handleKeys;

                                // Key 49 is KEY_NUM1. From the main menu with pendingAction 4, it
                                // erases progress, saves, and starts at phase 10, sub-state 15.
                                case 49:
                                    if (canvas1.flashTimer == 3 && canvas1.actionCode == 14)
                                    {
                                        if (canvas1.pendingAction == 4)
                                        {
                                            // The order matters. Stats are changed and cleared
                                            // before Assets.save and the action-queue save, so
                                            // both saves store the reset state. update(this) runs
                                            // with tick already 0.
                                            Assets.stats[0] = 0;
                                            Assets.unlocked = 1;
                                            canvas1.animStep = 0;
                                            ActionQueue.clearProgress();
                                            Assets.save();
                                            canvas1.actionQueue.save("motSave");
                                            canvas1.tick = 0;
                                            canvas1.actionQueue.update(canvas1);
                                            canvas1.phase = 10;
                                            canvas1.subState = 15;
                                            canvas1.pendingAction = 0;
                                            canvas1.renderer.flush();
                                            break handleKeys;
                                        }

                                        if (canvas1.flashTimer == 3 && canvas1.cursor != 1)
                                        {
                                            canvas1.exitRequested = 1;
                                        }

                                        break handleKeys;
                                    }

                                    // From phase 10 or 11, key 49 works only with the cursor on
                                    // row 3. It unmutes, reapplies the theme for stats[0], and
                                    // goes to phase 13.
                                    if (canvas1.flashTimer != 10 && canvas1.flashTimer != 11 || canvas1.cursor != 3)
                                    {
                                        break handleKeys;
                                    }

                                    canvas1.setMuted(false);
                                    canvas1.cursor = 0;
                                    canvas1.animStep = 4;
                                    canvas1.setTheme(Assets.stats[0]);
                                    // This saves phase 8 itself as the return point, not the phase
                                    // that opened the prompt.
                                    canvas1.flashTimer = canvas1.phase;
                                    canvas1.phase = 13;
                                    break handleKeys;

                                // Key 50 leaves the prompt through the shared restore in two
                                // cases: phase 10 or 11 with cursor 3, or saved phase 3 with a
                                // cursor other than 1.
                                case 50:
                                    if ((canvas1.flashTimer != 10 && canvas1.flashTimer != 11 || canvas1.cursor != 3)
                                            && (canvas1.flashTimer != 3 || canvas1.cursor == 1))
                                    {
                                        break handleKeys;
                                    }

                                    break;

                                default:
                                    break handleKeys;
                            }

                            // Shared exit of the prompt. This is reached only by the plain breaks
                            // above.
                            canvas1.cursor = 0;
                            canvas1.phase = canvas1.flashTimer;
                            canvas1.subState = canvas1.actionCode;
                            break;
                        }

                        // Phase 9 is the pause screen set at the end of a frame. Confirm returns
                        // to the phase and sub-state saved in actionCount and actionFlag.
                        case 9:
                        {
                            GameCanvas canvas1 = canvas;

                            switch (canvas.keyAction)
                            {
                                case -6:
                                case 8:
                                case 53:
                                    canvas1.phase = canvas1.actionCount;
                                    canvas1.subState = canvas1.actionFlag;
                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }
                        }

                        // Phase 10 is the main game flow. Each sub-state below is one screen.
                        case 10:
                            switch (canvas.subState)
                            {
                                case 15:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            // This value is read but never used by the code shown.
                                            int previousTick = canvas1.tick;
                                            canvas1.cursor = 0;
                                            canvas1.animStep = 4;
                                            canvas1.flashTimer = canvas1.phase;
                                            canvas1.actionCode = canvas1.subState;
                                            canvas1.phase = 13;
                                            canvas1.renderer.flush();
                                            break handleKeys;
                                        }

                                        case -6:
                                        case 8:
                                        case 53:
                                        {
                                            // Choices above twice the unlocked count minus 1 are
                                            // locked. For example, unlocked 1 allows selections 0
                                            // and 1; unlocked 3 allows 0 to 5. A locked choice
                                            // opens the phase 8 prompt with pendingAction 5
                                            // instead.
                                            if ((Assets.unlocked << 1) - 1 < canvas1.selection)
                                            {
                                                canvas1.flashTimer = canvas1.phase;
                                                canvas1.actionCode = canvas1.subState;
                                                canvas1.phase = 8;
                                                canvas1.pendingAction = 5;
                                            }
                                            else
                                            {
                                                canvas1.cursor = 0;

                                                // stats[1] resets to 1 only when a different choice
                                                // is made. Picking the same one keeps its progress
                                                // counter.
                                                if (Assets.stats[0] != canvas1.selection)
                                                {
                                                    Assets.stats[0] = canvas1.selection;
                                                    Assets.stats[1] = 1;
                                                }

                                                canvas1.animStep = 0;
                                                canvas1.subState = 16;
                                                canvas1.pendingAction = 0;
                                            }

                                            GameCanvas canvas2 = canvas1;

                                            // The background image and the dialog are dropped on
                                            // either path, so phase 100 can no longer be entered
                                            // from the main menu after this.
                                            if (canvas1.background != null)
                                            {
                                                canvas2.background = null;
                                            }

                                            if (canvas2.dialog != null)
                                            {
                                                canvas2.dialog = null;
                                            }

                                            canvas1.renderer.flush();
                                            break handleKeys;
                                        }

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            // Both bounds are 7 here.
                                            canvas1.stepCursor(7, 7, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 16:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas1.selection = 0;
                                            canvas1.cursor = 0;
                                            canvas1.phase = 10;
                                            canvas1.subState = 15;
                                            canvas1.renderer.flush();
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            canvas1.animStep = 0;
                                            // selection 1000 is used as a flag, not an index. On
                                            // sub-state 17 it shows an overlay and blocks the
                                            // first confirm. On sub-state 20 it blocks cursor
                                            // moves for one key.
                                            canvas1.selection = 1000;
                                            canvas1.flashTimer = canvas1.phase;
                                            canvas1.actionCode = canvas1.subState;
                                            canvas1.phase = 13;
                                            canvas1.renderer.flush();
                                            break handleKeys;

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            canvas1.stepCursor(0, canvas1.maxScore, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 17:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            if (canvas1.tick == 1)
                                            {
                                                canvas1.cursor = 1;
                                                canvas1.selection = 0;
                                            }

                                            canvas1.phase = 10;
                                            canvas1.subState = 15;
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            // The first confirm after arriving with selection 1000
                                            // only clears the flag, which closes the overlay. A
                                            // second confirm acts on the cursor.
                                            if (canvas1.selection != 1000)
                                            {
                                                switch (canvas1.cursor)
                                                {
                                                    case 0:
                                                        Assets.next();
                                                        canvas1.animStep = 0;
                                                        canvas1.cursor = 0;
                                                        canvas1.subState = 19;
                                                        break;

                                                    case 1:
                                                        canvas1.animStep = 0;
                                                        // Both selection and spawnX start at stats[3], so
                                                        // the list on sub-state 42 opens on the current
                                                        // entry.
                                                        canvas1.selection = canvas1.spawnX = Assets.stats[3];
                                                        canvas1.cursor = 0;
                                                        canvas1.phase = 11;
                                                        canvas1.subState = 42;
                                                        break;

                                                    case 2:
                                                        canvas1.animStep = 0;
                                                        canvas1.cursor = 0;
                                                        canvas1.phase = 10;
                                                        canvas1.subState = 21;
                                                        break;

                                                    case 3:
                                                        canvas1.animStep = 0;
                                                        canvas1.cursor = 0;
                                                        canvas1.phase = 10;
                                                        canvas1.subState = 22;
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }

                                            canvas1.selection = 0;
                                            break handleKeys;

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            canvas1.stepCursor(0, 3, canvas1.keyAction);
                                            // Cursor moves also clear selection. That removes the
                                            // 1000 flag, so the overlay closes on the first arrow
                                            // press as well.
                                            canvas1.selection = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 19:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas1.animStep = 0;
                                            canvas1.phase = 10;
                                            canvas1.subState = 17;
                                            canvas1.cursor = 0;
                                            canvas1.renderer.flush();
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            canvas1.animStep = 0;
                                            canvas1.cursor = 0;
                                            canvas1.selection = 1000;
                                            canvas1.phase = 10;
                                            canvas1.subState = 20;
                                            canvas1.renderer.flush();
                                            break handleKeys;

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            // Only the lower bound is 4 here; the upper bound is
                                            // 0.
                                            canvas1.stepCursor(4, 0, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 20:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas1.phase = 10;
                                            canvas1.subState = 19;
                                            canvas1.renderer.flush();
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            canvas1.animStep = 0;
                                            canvas1.selection = 0;
                                            canvas1.extraValue = 0;
                                            canvas1.flashTimer = canvas1.phase;
                                            canvas1.actionCode = canvas1.subState;
                                            canvas1.phase = 13;
                                            break handleKeys;

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            // While selection is 1000, the first arrow press is
                                            // swallowed and only clears the flag.
                                            if (canvas1.selection != 1000)
                                            {
                                                if (canvas1.keyAction == 50)
                                                {
                                                    canvas1.keyAction = 1;
                                                }
                                                else if (canvas1.keyAction == 54)
                                                {
                                                    canvas1.keyAction = 5;
                                                }
                                                else if (canvas1.keyAction == 56)
                                                {
                                                    canvas1.keyAction = 6;
                                                }
                                                else if (canvas1.keyAction == 52)
                                                {
                                                    canvas1.keyAction = 2;
                                                }

                                                canvas1.stepCursor(0, 7, canvas1.keyAction);
                                            }

                                            canvas1.selection = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 21:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            canvas1.cursor = 0;
                                            // reset(this) runs before leaving sub-state 21 or 22,
                                            // so the queue is cleared whichever screen was viewed.
                                            canvas1.actionQueue.reset(canvas1);
                                            canvas1.phase = 10;
                                            canvas1.subState = 17;
                                            break handleKeys;
                                        }

                                        case -6:
                                        case 8:
                                        case 53:
                                            // The selection flag picks which lookup fills
                                            // pendingAction. With selection 0, levelFor is given
                                            // the cursor plus 1; otherwise valueFor is given the
                                            // raw cursor. Sub-state 23 then draws a different
                                            // panel for each.
                                            if (canvas1.selection == 0)
                                            {
                                                canvas1.pendingAction = canvas1.actionQueue.levelFor(canvas1.cursor + 1);
                                            }
                                            else
                                            {
                                                canvas1.pendingAction = canvas1.actionQueue.valueFor(canvas1.cursor);
                                            }

                                            canvas1.flashTimer = canvas1.phase;
                                            canvas1.actionCode = canvas1.subState;
                                            canvas1.subState = 23;
                                            break handleKeys;

                                        case 1:
                                        case 6:
                                        case 50:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }

                                            // The cursor range depends on the view: 0 to 8 when
                                            // selection is 0, otherwise 0 to 5. Drawing on
                                            // sub-state 23 reads Assets.grid at cursor plus 1, so
                                            // the first range reaches row 9.
                                            if (canvas1.selection == 0)
                                            {
                                                canvas1.stepCursor(0, 8, canvas1.keyAction);
                                                break handleKeys;
                                            }

                                            canvas1.stepCursor(0, 5, canvas1.keyAction);
                                            break handleKeys;

                                        case 2:
                                        case 5:
                                        case 52:
                                        case 54:
                                            if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            // Left and right step selection-side state through
                                            // stepCursor, then zero the cursor, so a view switch
                                            // always starts at the first row.
                                            canvas1.stepCursor(1, 0, canvas1.keyAction);
                                            canvas1.cursor = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 22:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            canvas1.cursor = 0;
                                            canvas1.actionQueue.reset(canvas1);
                                            canvas1.phase = 10;
                                            canvas1.subState = 17;
                                            break handleKeys;
                                        }

                                        case -6:
                                        case 8:
                                        case 53:
                                            // Confirm opens the detail view only in the first
                                            // view, which is selection 0.
                                            if (canvas1.selection == 0)
                                            {
                                                ActionQueue.select(canvas1.cursor);
                                                canvas1.flashTimer = canvas1.phase;
                                                canvas1.actionCode = canvas1.subState;
                                                canvas1.subState = 23;
                                            }

                                            break handleKeys;

                                        case 1:
                                        case 6:
                                        case 50:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }

                                            if (canvas1.selection == 0)
                                            {
                                                canvas1.stepCursor(0, 5, canvas1.keyAction);
                                                break handleKeys;
                                            }

                                            canvas1.stepCursor(0, 4, canvas1.keyAction);
                                            break handleKeys;

                                        case 2:
                                        case 5:
                                        case 52:
                                        case 54:
                                            if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            canvas1.stepCursor(1, 0, canvas1.keyAction);
                                            canvas1.cursor = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                // Sub-state 23 is a detail overlay over 21 or 22. actionCode
                                // records which one, for both drawing and return.
                                case 23:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -6:
                                        case 8:
                                        case 53:
                                            canvas1.phase = canvas1.flashTimer;
                                            canvas1.subState = canvas1.actionCode;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 24:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -6:
                                        case 8:
                                        case 53:
                                            canvas1.animStep = 0;
                                            canvas1.phase = 10;
                                            canvas1.subState = 15;
                                            break handleKeys;

                                        case 1:
                                        case 6:
                                        case 50:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }

                                            canvas1.stepCursor(0, canvas1.maxScore, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 26:
                                    // While the intro is done, key handling is handed to
                                    // handleKey. Until then, keys on sub-state 26 are ignored
                                    // here.
                                    if (canvas.actionQueue.done)
                                    {
                                        canvas.handleKey();
                                    }

                                    break handleKeys;

                                case 30:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            // At most four keys are buffered per round, and none
                                            // while the queue is marked full. Keys pressed beyond
                                            // that are dropped.
                                            if (!canvas1.actionQueue.full && canvas1.actionQueue.keyCount < 4)
                                            {
                                                canvas1.actionQueue.keys[canvas1.actionQueue.keyCount++] = canvas1.keyAction;
                                            }

                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 32:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -7:
                                            // The back key on results only acts outside mode 0.
                                            if (canvas1.actionQueue.mode != 0)
                                            {
                                                canvas1.setMuted(false);
                                                canvas1.actionQueue.reset(canvas1);
                                                canvas1.phase = 10;
                                                canvas1.subState = 19;
                                            }

                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            if (canvas1.actionQueue.mode == 0)
                                            {
                                                // The results are committed only when reward and
                                                // penalty are both 0. Otherwise confirm just marks
                                                // the results as fully shown, which stops the
                                                // every-other-frame animation.
                                                if (canvas1.actionQueue.reward == 0 && canvas1.actionQueue.penalty == 0)
                                                {
                                                    Assets.prepare();
                                                    // stats[1] is used as a 1-based row, so it must be 1
                                                    // or more. A value of 1 writes row 0 of records.
                                                    Assets.records[Assets.stats[1] - 1][0] = canvas1.actionQueue.reward;
                                                    Assets.records[Assets.stats[1] - 1][1] = canvas1.actionQueue.penalty;
                                                    Assets.records[Assets.stats[1] - 1][2] = canvas1.actionQueue.tier;
                                                    Assets.stats[7] += canvas1.actionQueue.bonus;
                                                    canvas1.animStep = 0;

                                                    // After the last round (stats[1] at 11 or more) with
                                                    // a tier of 3 or below, the counter restarts at 1
                                                    // and sub-state 24 is shown. Otherwise the counter
                                                    // rises but is capped at 11.
                                                    if (Assets.stats[1] >= 11 && canvas1.actionQueue.tier <= 3)
                                                    {
                                                        Assets.stats[1] = 1;
                                                        canvas1.setMuted(false);
                                                        canvas1.renderer.flush();
                                                        canvas1.phase = 10;
                                                        canvas1.subState = 24;
                                                    }
                                                    else
                                                    {
                                                        if (canvas1.actionQueue.mode == 0 && Assets.stats[1] < 11)
                                                        {
                                                            Assets.stats[1]++;
                                                        }

                                                        canvas1.setMuted(false);
                                                        canvas1.phase = 10;
                                                        canvas1.subState = 19;
                                                    }

                                                    // The queue reset and Assets.next run on both paths,
                                                    // after the new sub-state is chosen.
                                                    canvas1.actionQueue.reset(canvas1);
                                                    canvas1.resultsShown = 0;
                                                    Assets.next();
                                                    break handleKeys;
                                                }

                                                if (canvas1.resultsShown == 0)
                                                {
                                                    canvas1.resultsShown = 1;
                                                }

                                                break handleKeys;
                                            }

                                            canvas1.setMuted(false);
                                            canvas1.phase = 10;
                                            canvas1.subState = 20;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                default:
                                    break handleKeys;
                            }

                        case 11:
                            switch (canvas.subState)
                            {
                                case 26:
                                    if (canvas.actionQueue.done)
                                    {
                                        canvas.handleKey();
                                        break handleKeys;
                                    }

                                    // During the intro, only -8 or -6 open the phase 12 menu. The
                                    // phase and sub-state are saved so that row 0 there can
                                    // resume.
                                    if (canvas.keyAction != -8 && canvas.keyAction != -6)
                                    {
                                        break handleKeys;
                                    }

                                    canvas.setMuted(false);
                                    canvas.flashTimer = canvas.phase;
                                    canvas.actionCode = canvas.subState;
                                    canvas.phase = 12;
                                    break handleKeys;

                                case 42:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas1.animStep = 0;
                                            canvas1.phase = 10;
                                            canvas1.subState = 17;
                                            canvas1.cursor = 0;
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            // The chosen entry is stored in a static field.
                                            // Sub-state 44 and its purchase logic read costs
                                            // through it.
                                            ActionQueue.selected = canvas1.selection;
                                            canvas1.extraValue = 0;
                                            canvas1.flashTimer = canvas1.phase;
                                            canvas1.actionCode = canvas1.subState;
                                            canvas1.phase = 13;
                                            canvas1.selection = 0;
                                            break handleKeys;

                                        case 1:
                                        case 2:
                                        case 5:
                                        case 6:
                                        case 50:
                                        case 52:
                                        case 54:
                                        case 56:
                                            if (canvas1.keyAction == 50)
                                            {
                                                canvas1.keyAction = 1;
                                            }
                                            else if (canvas1.keyAction == 54)
                                            {
                                                canvas1.keyAction = 5;
                                            }
                                            else if (canvas1.keyAction == 56)
                                            {
                                                canvas1.keyAction = 6;
                                            }
                                            else if (canvas1.keyAction == 52)
                                            {
                                                canvas1.keyAction = 2;
                                            }

                                            // The list may step one past stats[3], capped at 8.
                                            // For example, stats[3] 5 allows up to 6; stats[3] 8
                                            // stays at 8.
                                            canvas1.spawnX = Assets.stats[3] + 1;

                                            if (canvas1.spawnX > 8)
                                            {
                                                canvas1.spawnX = 8;
                                            }

                                            canvas1.stepCursor(canvas1.spawnX, 0, canvas1.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 43:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas1.animStep = 0;
                                            canvas1.phase = 11;
                                            canvas1.subState = 42;
                                            canvas1.cursor = 0;
                                            break handleKeys;

                                        case -6:
                                        case 8:
                                        case 53:
                                            canvas1.selection = 0;
                                            canvas1.extraValue = 0;
                                            canvas1.flashTimer = canvas1.phase;
                                            canvas1.actionCode = canvas1.subState;
                                            canvas1.phase = 13;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 44:
                                {
                                    GameCanvas canvas1 = canvas;

                                    switch (canvas.keyAction)
                                    {
                                        case -6:
                                        case 8:
                                        case 53:
                                        {
                                            canvas1.setMuted(false);
                                            canvas1.subState = 42;

                                            // canBuy is read from the queue. A successful buy
                                            // raises stats[3] to the entry's level when the entry
                                            // is above it, and adds the entry's value to stats[7].
                                            // Otherwise that value is subtracted, with stats[7]
                                            // never going below 0.
                                            if (canvas1.actionQueue.canBuy)
                                            {
                                                if (Assets.stats[3] < Assets.costs[ActionQueue.selected][3] + 1)
                                                {
                                                    // spawnX is recomputed from the new level with the
                                                    // same cap of 8 used on sub-state 42.
                                                    canvas1.selection = Assets.stats[3] = Assets.costs[ActionQueue.selected][3];
                                                    canvas1.spawnX = canvas1.selection + 1;

                                                    if (canvas1.spawnX > 8)
                                                    {
                                                        canvas1.spawnX = 8;
                                                    }
                                                }

                                                Assets.stats[7] += Assets.costs[ActionQueue.selected][4];
                                            }
                                            else
                                            {
                                                Assets.stats[7] -= Assets.costs[ActionQueue.selected][4];

                                                if (Assets.stats[7] < 0)
                                                {
                                                    Assets.stats[7] = 0;
                                                }
                                            }

                                            // The reset runs after the stats change, on both
                                            // paths.
                                            canvas1.actionQueue.reset(canvas1);
                                            break handleKeys;
                                        }

                                        default:
                                            break handleKeys;
                                    }
                                }

                                default:
                                    break handleKeys;
                            }

                        // Phase 12 is the in-game menu with rows 0 to 3. Row 0 resumes the saved
                        // screen, row 1 opens the list, row 3 opens the phase 8 prompt, and row 2
                        // toggles columnX with left or right.
                        case 12:
                        {
                            GameCanvas canvas1 = canvas;

                            switch (canvas.keyAction)
                            {
                                case -6:
                                case 8:
                                case 53:
                                {
                                    switch (canvas1.cursor)
                                    {
                                        case 0:
                                            // Sound stays muted on resume only when level is 1.
                                            if (canvas1.level != 1)
                                            {
                                                canvas1.setMuted(false);
                                            }

                                            canvas1.phase = canvas1.flashTimer;
                                            canvas1.subState = canvas1.actionCode;
                                            break;

                                        case 1:
                                            canvas1.cursor = 0;
                                            canvas1.phase = 6;
                                            canvas1.subState = 60;
                                            break;

                                        case 3:
                                            canvas1.renderer.flush();
                                            canvas1.phase = 8;
                                            break;

                                        default:
                                            break;
                                    }

                                    // update(this) runs on every confirm, including rows 1 and 3
                                    // and the row 2 no-op, so the queue sees the current option
                                    // values.
                                    canvas1.animStep = 0;
                                    canvas1.actionQueue.update(canvas1);
                                    break handleKeys;
                                }

                                case 1:
                                case 50:
                                    if (canvas1.cursor > 0)
                                    {
                                        canvas1.cursor--;
                                    }

                                    break handleKeys;

                                case 2:
                                case 5:
                                case 52:
                                case 54:
                                    switch (canvas1.cursor)
                                    {
                                        case 2:
                                            if (canvas1.columnX == 1)
                                            {
                                                canvas1.columnX = 0;
                                                break handleKeys;
                                            }

                                            canvas1.columnX = 1;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }

                                case 6:
                                case 56:
                                    if (canvas1.cursor < 3)
                                    {
                                        canvas1.cursor++;
                                    }

                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }
                        }

                        // Phase 100 forwards keys to the dialog. Cancel and confirm pass new
                        // callback objects that receive this canvas.
                        case 100:
                            switch (canvas.keyAction)
                            {
                                case -7:
                                    canvas.dialog.setCancel(new DialogCancel(canvas));
                                    break handleKeys;

                                case -6:
                                case 8:
                                case 53:
                                    canvas.dialog.setConfirm(new DialogConfirm(canvas));
                                    break handleKeys;

                                case 1:
                                case 50:
                                    canvas.dialog.previous();
                                    break handleKeys;

                                case 6:
                                case 56:
                                    canvas.dialog.next();
                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }

                        default:
                            break;
                    }

                    canvas.keyConsumed = true;
                }

                GameCanvas canvas1 = this;

                // initialized starts as true and is never set false in this code, so this poll
                // runs only if other code clears the flag.
                if (!initialized)
                {
                    canvas1.initialized = true;
                    canvas1.inputHandler.poll();
                }

                // Steering while the option is on: either drift back to the middle lane or follow the held direction.
                if (columnX == 1 && (phase == 10 || phase == 11) && !this.player.moving && subState == 26)
                {
                    GameCanvas canvas2 = this;

                    if (autoScroll)
                    {
                        // Lanes run from 0 to 6 with 3 as the middle. This branch moves one lane
                        // per frame toward 3; the clamps stop it overshooting. For example, lane 5
                        // goes to 4 and then 3.
                        if (canvas2.player.lane < 3)
                        {
                            canvas2.player.lane++;

                            if (canvas2.player.lane > 3)
                            {
                                canvas2.player.lane = 3;
                            }
                        }
                        else if (canvas2.player.lane > 3)
                        {
                            canvas2.player.lane--;

                            if (canvas2.player.lane < 3)
                            {
                                canvas2.player.lane = 3;
                            }
                        }

                        // direction 99 matches no case below, so no held direction carries over
                        // once drifting has started.
                        canvas2.direction = 99;
                    }
                    else
                    {
                        switch (canvas2.direction)
                        {
                            // Directions 0 and 1 move the lane within 0 to 6. Directions 2 and 3
                            // move the queue's choice within 1 to 9. Reaching 9 ends the round on
                            // sub-state 31.
                            case 0:
                                canvas2.player.lane--;

                                if (canvas2.player.lane < 0)
                                {
                                    canvas2.player.lane = 0;
                                }

                                break;

                            case 1:
                                canvas2.player.lane++;

                                if (canvas2.player.lane > 6)
                                {
                                    canvas2.player.lane = 6;
                                }

                                break;

                            case 2:
                                canvas2.actionQueue.choice--;

                                if (canvas2.actionQueue.choice < 1)
                                {
                                    canvas2.actionQueue.choice = 1;
                                }

                                break;

                            case 3:
                                canvas2.actionQueue.choice++;

                                if (canvas2.actionQueue.choice > 9)
                                {
                                    canvas2.actionQueue.choice = 9;
                                }

                                break;

                            default:
                                break;
                        }
                    }
                }

                GameCanvas canvas2 = this;

                // Drawing uses the state as it stands after this frame's key handling, so a
                // transition is drawn in the same frame as the key that caused it.
                render:
                switch (phase)
                {
                    // Phases -2, -1 and 1 each show the splash for 31 frames; the counter moves
                    // before the test, so it exceeds 30 on the 31st. The chain is -2, then -1
                    // after loading group -1, then 1 after loading group 1, then 13.
                    case -2:
                    {
                        GameCanvas canvas3 = canvas2;

                        if (++canvas2.animStep > 30)
                        {
                            Assets.reset();
                            canvas3.resources.loadGroup(-1);
                            canvas3.animStep = 0;
                            canvas3.phase = -1;
                            break;
                        }

                        canvas3.drawSplash();
                        break;
                    }

                    case -1:
                    {
                        GameCanvas canvas3 = canvas2;

                        if (++canvas2.animStep > 30)
                        {
                            Assets.reset();
                            canvas3.resources.loadGroup(1);
                            canvas3.animStep = 0;
                            canvas3.phase = 1;
                            break;
                        }

                        canvas3.drawSplash();
                        break;
                    }

                    // Phase 0 runs setup again every frame it is current. Setup is expected to
                    // move the phase on.
                    case 0:
                        canvas2.initialize();
                        break;

                    case 1:
                    {
                        GameCanvas canvas3 = canvas2;

                        if (++canvas2.animStep > 30)
                        {
                            Assets.reset();
                            GameCanvas canvas4 = canvas3;
                            // The splash phase (1) is saved as the return point before the title
                            // menu opens.
                            canvas3.flashTimer = canvas4.phase;
                            canvas4.phase = 13;
                            break;
                        }

                        canvas3.drawSplash();
                        break;
                    }

                    case 3:
                        switch (canvas2.subState)
                        {
                            case 14:
                            {
                                GameCanvas canvas3 = canvas2;

                                canvas2.graphics.setColor(0x2B313F);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.graphics.drawImage(Assets.splash, screenWidth / 2, screenHeight / 2, 3);

                                int footerHeight = fontHeight + 1;

                                canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, 3, screenHeight - footerHeight, 0, 0);

                                // The menu strip is drawn from the fifth frame on; during frames 0
                                // to 3 only the counter advances. Key handling sets animStep to 4
                                // to skip this delay.
                                if (canvas3.animStep > 3)
                                {
                                    // The strip height fits six text rows plus 30 px and sits 8 px
                                    // above the footer. For example, fontHeight 12 gives a 102 px
                                    // strip and a 13 px footer, so the top is at 208 - 102 - 13 -
                                    // 8 = 85.
                                    int stripTop = screenHeight - (6 * fontHeight + 30) - footerHeight - 8;
                                    int width = screenWidth;
                                    int stripHeight = 6 * fontHeight + 30;
                                    int stripWidth = width;
                                    int stripY = stripTop;
                                    int stripX = 0;
                                    GameCanvas canvas4 = canvas3;
                                    int columns;
                                    // Columns are the width divided by 16, plus one, so 208 gives
                                    // 14. The same count is reused for rows, which is more than
                                    // the strip height needs. The clip set next limits drawing to
                                    // the strip.
                                    int rows = columns = stripWidth / 16 + 1;

                                    // Tile the menu strip with 16x16 pieces.
                                    canvas4.graphics.setClip(0, stripY, stripWidth, stripHeight);
                                    canvas4.tileColumn = 0;

                                    while (canvas4.tileColumn < columns)
                                    {
                                        canvas4.tileRow = 0;

                                        while (canvas4.tileRow < rows)
                                        {
                                            canvas4.graphics.drawImage(Assets.tiles[28], 0 + (canvas4.tileColumn << 4), stripY + (canvas4.tileRow << 4), 20);
                                            canvas4.tileRow++;
                                        }

                                        canvas4.tileColumn++;
                                    }

                                    // The clip must be widened back to the full screen, or the
                                    // rest of the frame would draw only inside the strip.
                                    canvas4.graphics.setClip(0, 0, screenWidth, screenHeight);
                                    canvas3.graphics.setColor(0x075879);
                                    // The highlight bar moves down one text row plus 4 px per
                                    // cursor step.
                                    canvas3.graphics.fillRect(0, screenHeight - (6 * fontHeight + 26) - footerHeight - 8 + (fontHeight + 4) * canvas3.cursor, screenWidth, fontHeight + 2);

                                    // select returns the number of sprites in sheet 1. The first
                                    // is not drawn as a menu line, hence the decrement.
                                    int lineCount = canvas3.renderer.select(canvas3.renderer.sheet, 1);
                                    lineCount--;

                                    for (int line = 0; line < lineCount; line++)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, screenHeight - (6 * fontHeight + 25) - footerHeight - 8 + (fontHeight + 4) * line, 0,
                                                                    line);
                                    }

                                    break render;
                                }

                                canvas3.animStep++;
                                break render;
                            }

                            default:
                                break render;
                        }

                    case 5:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(canvas3.backgroundColor);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.drawBackdrop(0, 0, 0);
                        canvas3.drawDialog(canvas3.centerX - 60, canvas3.centerY - 55, 120, 115, 0, 0, true, true);
                        canvas3.graphics.setColor(0x88909D);
                        canvas3.graphics.fillRect(canvas3.centerX - 58, 71 + canvas3.cursor * (fontHeight + 6), 117, fontHeight + 4);
                        canvas3.renderer.select(canvas3.renderer.sheet, 16);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 73 + (fontHeight + 6), 0, 4);
                        canvas3.drawIcon(canvas3.centerX + 25, 73 + (fontHeight + 6) + (fontHeight / 2 - 2), 3, 2, 0xFFFFFF);

                        if (canvas3.columnX == 0)
                        {
                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 30, 73 + (fontHeight + 6), 0, 7);
                        }
                        else
                        {
                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 30, 73 + (fontHeight + 6), 0, 6);
                        }

                        canvas3.drawIcon(canvas3.centerX + 50, 73 + (fontHeight + 6) + (fontHeight / 2 - 2), 3, 5, 0xFFFFFF);
                        break;
                    }

                    case 6:
                        switch (canvas2.subState)
                        {
                            case 60:
                            case 61:
                            case 62:
                            case 63:
                            case 64:
                            case 65:
                            {
                                GameCanvas canvas3 = canvas2;

                                canvas2.graphics.setColor(canvas3.backgroundColor);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);

                                switch (canvas3.subState)
                                {
                                    case 60:
                                    {
                                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, true, true);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 20);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, 3, 0, 0);
                                        canvas3.graphics.setColor(0x88909D);
                                        canvas3.graphics.fillRect(2, canvas3.centerY - 55 + canvas3.cursor * (fontHeight + 4), screenWidth - 4, fontHeight + 2);

                                        for (int row = 0; row < 5; row++)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, screenWidth / 2, canvas3.centerY - 55 + row * (fontHeight + 4), 1,
                                                                        row + 1);
                                        }

                                        break render;
                                    }

                                    case 61:
                                    {
                                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 21);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, 3, 0, 0);
                                        canvas3.renderer.drawFrame(1, 1, 37, 30 + (fontHeight / 2 - 3), 0);
                                        canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, 46, 30, 0, 9);
                                        canvas3.renderer.drawFrame(3, 1, 53, 30 + (fontHeight / 2 - 3), 0);
                                        canvas3.renderer.drawFrame(53, 4, 34, 52, 0);

                                        // This test is always true because this branch runs only
                                        // with sub-state 61.
                                        if (canvas3.subState != 29)
                                        {
                                            canvas3.drawTimer(screenWidth - 15, 31, 1685);
                                        }

                                        canvas3.graphics.drawImage(Assets.tiles[0], screenWidth - 50, 48, 20);
                                        canvas3.graphics.drawImage(Assets.tiles[5], screenWidth - 49, 49, 20);
                                        canvas3.graphics.setColor(canvas3.accentColor);
                                        canvas3.graphics.fillRect(4, canvas3.centerY - 25, screenWidth - 10, 12);
                                        canvas3.renderer.drawFrame(1, 1, 50, canvas3.centerY - 23, 1);
                                        canvas3.renderer.drawFrame(2, 1, 28, canvas3.centerY - 23, 1);
                                        canvas3.renderer.drawFrame(3, 1, screenWidth - 55, canvas3.centerY - 23, 1);
                                        canvas3.renderer.drawFrame(4, 1, screenWidth - 35, canvas3.centerY - 23, 1);
                                        canvas3.graphics.setColor(canvas3.highlightColor);
                                        canvas3.graphics.drawLine(30, 61, 30, canvas3.centerY - 25);
                                        canvas3.graphics.drawLine(53, 41, 53, canvas3.centerY - 25);
                                        canvas3.graphics.drawLine(screenWidth - 53, 39, screenWidth - 53, canvas3.centerY - 25);
                                        canvas3.graphics.drawLine(screenWidth - 35, 60, screenWidth - 35, canvas3.centerY - 25);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 21);

                                        for (int row = 0; row < 4; row++)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, canvas3.centerY - 10 + row * (fontHeight + 1), 1,
                                                                        row + 1);
                                        }

                                        break render;
                                    }

                                    case 62:
                                    {
                                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 22);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, 3, 0, 0);

                                        for (int row = 0; row < 4; row++)
                                        {
                                            canvas3.drawFramedPanel(5, 32 + row * (fontHeight + 15), screenWidth - 10, 50, fontHeight + 4, canvas3.accentColor);
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 35, 34 + row * (fontHeight + 15), 1, row + 1);

                                            switch (row)
                                            {
                                                case 0:
                                                    canvas3.drawIcon(15, 35 + (fontHeight / 2 - 2), 5, 2, 0xFFFFFF);
                                                    canvas3.renderer.drawFrame(4, 1, 20, 35 + (fontHeight / 2 - 3), 1);
                                                    canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, 30, 35, 0, 9);
                                                    canvas3.drawIcon(40, 35 + (fontHeight / 2 - 2), 5, 5, 0xFFFFFF);
                                                    canvas3.renderer.drawFrame(6, 1, 49, 35 + (fontHeight / 2 - 3), 1);
                                                    break;

                                                case 1:
                                                    canvas3.drawIcon(15, 45 + (fontHeight / 2 - 2) + 25, 5, 1, 0xFFFFFF);
                                                    canvas3.renderer.drawFrame(2, 1, 24, 45 + (fontHeight / 2 - 3) + 25, 1);
                                                    canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, 33, 70, 0, 9);
                                                    canvas3.drawIcon(45, 45 + (fontHeight / 2 - 2) + 25, 5, 6, 0xFFFFFF);
                                                    canvas3.renderer.drawFrame(8, 1, 55, 45 + (fontHeight / 2 - 3) + 25, 1);
                                                    break;

                                                case 2:
                                                    canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, 15, 34 + 2 * (fontHeight + 15), 0, 0);
                                                    break;

                                                default:
                                                    canvas3.renderer.drawFrame(canvas3.renderer.activeSheet, 7, 34 + 3 * (fontHeight + 15), 0, 26);
                                                    break;
                                            }
                                        }

                                        break render;
                                    }

                                    case 63:
                                    {
                                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 23);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, 3, 0, 0);
                                        canvas3.drawFramedPanel(5, canvas3.centerY - 65, screenWidth - 10, 100, fontHeight + 4, canvas3.accentColor);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, canvas3.centerY - 63, 0, canvas3.selection + 1);
                                        canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, canvas3.centerY - 29, 24 + canvas3.selection, 4, canvas3.cursor, 1);

                                        int arrowX = canvas3.centerX - 10;
                                        int arrowY = screenHeight - 18;
                                        int pageNumber = canvas3.selection + 1;
                                        int lastPage = 3;
                                        int page = pageNumber;
                                        int iconY = arrowY;
                                        int iconX = arrowX;
                                        GameCanvas canvas4 = canvas3;

                                        if (page > 1)
                                        {
                                            canvas4.drawIcon(iconX + 5, iconY, 5, 2, 0xFFFFFF);
                                        }

                                        if (page < 3)
                                        {
                                            canvas4.drawIcon(iconX + 27, iconY, 5, 5, 0xFFFFFF);
                                        }

                                        break render;
                                    }

                                    case 64:
                                    {
                                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 20);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, 3, 0, 4);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 12);

                                        int firstRow;

                                        // Five rows are shown from a first row equal to cursor
                                        // times 4, capped at 8. Cursor 0 shows rows 0 to 4; cursor
                                        // 1 shows rows 4 to 8. Rows past 8 are framed but left
                                        // empty.
                                        if ((firstRow = canvas3.cursor << 2) > 8)
                                        {
                                            firstRow = 8;
                                        }

                                        // The up indicator appears only on the second view and the
                                        // down indicator only on the first.
                                        if (canvas3.cursor == 1)
                                        {
                                            canvas3.drawIcon(canvas3.centerX, 33, 4, 1, 0xFFFFFF);
                                        }

                                        if (canvas3.cursor == 0)
                                        {
                                            canvas3.drawIcon(canvas3.centerX, screenHeight - 30, 4, 6, 0xFFFFFF);
                                        }

                                        for (int row = 0; row < 5; row++)
                                        {
                                            canvas3.drawFramedPanel(canvas3.centerX - 70, canvas3.centerY - 60 + row * (fontHeight + 4), screenWidth - 40, 70,
                                                                    fontHeight + 4 - 2, canvas3.highlightColor);

                                            if (row + firstRow <= 8)
                                            {
                                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 68, canvas3.centerY - 57 + row * (fontHeight + 4),
                                                                            0, row + firstRow);

                                                for (int column = 0; column < 4; column++)
                                                {
                                                    canvas3.drawIcon(canvas3.centerX + 20 + column * 10, canvas3.centerY - 58 + row * (fontHeight + 4), 5,
                                                                     Assets.colors[row + firstRow][column], canvas3.highlightColor);
                                                }

                                                canvas3.renderer.drawFrame(Assets.labels[row + firstRow], 2, canvas3.centerX + 55,
                                                                           canvas3.centerY - 58 + row * (fontHeight + 4), 1);
                                                canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX + 65, canvas3.centerY - 58 + row * (fontHeight + 4),
                                                                            0, 10);
                                            }
                                        }

                                        break render;
                                    }

                                    case 65:
                                    {
                                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 25, 100, 1, false, true);
                                        canvas3.renderer.select(canvas3.renderer.sheet, 20);
                                        canvas3.renderer.drawFrame(canvas3.renderer.sheet, 10, 3, 0, 5);
                                        canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, 46, 99, 5, canvas3.cursor, 1);
                                        break render;
                                    }

                                    default:
                                        break render;
                                }
                            }

                            default:
                                break render;
                        }

                    case 7:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(canvas3.backgroundColor);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 80, 1, false, true);
                        canvas3.renderer.select(canvas3.renderer.sheet, 39);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 10, 3, 0, 0);

                        switch (canvas3.selection)
                        {
                            case 0:
                            {
                                int lineHeight = fontHeight + 2;
                                String[] lines = canvas3.aboutLines;
                                int length = canvas3.aboutLines.length;
                                int middleX = screenWidth >>> 1;
                                int page = currentPage;
                                int arrowY = 33;
                                int linesPerPage = 6;
                                int textTop = 40;
                                int textX = middleX;
                                int stepY = lineHeight;
                                int lineTotal = length;
                                String[] pageLines = lines;
                                GameCanvas canvas4 = canvas3;

                                // Six lines per page; the page index wraps into range.
                                pageCount = (lineTotal - 1) / 6 + 1;

                                // Out-of-range indexes wrap instead of clamping. For example, page
                                // 3 with 3 pages shows page 0. This only corrects values up to one
                                // full count out of range.
                                if (page >= pageCount || page < 0)
                                {
                                    page = (page + pageCount) % pageCount;
                                }

                                int firstLine = page * 6;

                                for (int row = 0; row < 6 && firstLine + row < lineTotal; row++)
                                {
                                    // Anchor 17 is Graphics.TOP | HCENTER, so each line is centred
                                    // on the screen's middle.
                                    canvas4.graphics.drawString(pageLines[firstLine + row], textX, 40 + row * stepY, 17);
                                }

                                if (page != 0)
                                {
                                    canvas4.drawIcon(canvas4.centerX, 33, 4, 1, 0xD20222);
                                }

                                if (page != pageCount - 1)
                                {
                                    canvas4.drawIcon(canvas4.centerX, 33 + 6 * (fontHeight + 3) + 2, 4, 6, 0xD20222);
                                }

                                break render;
                            }

                            default:
                                break render;
                        }
                    }

                    case 8:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(canvas3.backgroundColor);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.drawBackdrop(0, 0, 0);

                        // The prompt's layout follows the same flashTimer, cursor and
                        // pendingAction combinations that the key handling above tests.
                        if (canvas3.flashTimer == 3 && canvas3.cursor == 0)
                        {
                            canvas3.drawDialog(10, canvas3.centerY - 60, screenWidth - 20, 115, 0, 0, false, false);
                            canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, canvas3.centerY - 45, 19, 4, canvas3.cursor, 1);
                            canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX - 50, canvas3.centerY + 6, 0, 24);
                            canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX - 50, canvas3.centerY + 27, 0, 25);
                            break;
                        }

                        if (canvas3.flashTimer == 3 && canvas3.cursor == 1)
                        {
                            canvas3.drawDialog(canvas3.centerX - 60, canvas3.centerY - 40, 120, 80, 0, 0, false, true);
                            canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, canvas3.centerY - 25, 29, 4, 0, 1);
                            break;
                        }

                        // For the phase 10/15 prompt, nothing is drawn beyond the backdrop unless
                        // pendingAction is 5.
                        if (canvas3.flashTimer == 10 && canvas3.actionCode == 15)
                        {
                            if (canvas3.pendingAction == 5)
                            {
                                canvas3.drawDialog(canvas3.centerX - 80, canvas3.centerY - 40, 160, 80, 0, 0, true, false);
                                canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, canvas3.centerY - 22, 27, 4, 0, 1);
                            }

                            break;
                        }

                        canvas3.drawDialog(canvas3.centerX - 60, canvas3.centerY - 40, 120, 80, 0, 0, false, false);
                        canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, canvas3.centerY - 26, 28, 4, 0, 1);
                        canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX - 50, canvas3.centerY, 0, 24);
                        canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX - 50, canvas3.centerY + 18, 0, 25);
                        break;
                    }

                    case 9:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(canvas3.backgroundColor);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 80, 1, true, false);
                        canvas3.graphics.setColor(canvas3.highlightColor);
                        canvas3.graphics.fillRect(4, canvas3.centerY - 12, screenWidth - 8, fontHeight + 2);
                        canvas3.renderer.select(canvas3.renderer.sheet, 16);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 8, 3, 0, 10);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, canvas3.centerY - 10, 1, 0);
                        // Drawing the pause screen clears dialogOpen, so the end-of-frame check
                        // does not save over the resume point again.
                        canvas3.dialogOpen = false;
                        break;
                    }

                    case 10:
                        switch (canvas2.subState)
                        {
                            case 15:
                            {
                                GameCanvas canvas3 = canvas2;

                                // The theme follows the highlighted choice, so colours change as
                                // the cursor moves over the choices.
                                canvas2.setTheme(canvas3.selection);
                                canvas3.graphics.setColor(canvas3.backgroundColor);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.drawGrid(0, 10, screenWidth, 90);
                                canvas3.drawPanelAt(0, 0, canvas3.centerX + 20);
                                canvas3.drawFramedPanel(5, screenHeight - 95, screenWidth - 10, 60, fontHeight + 2, canvas3.accentColor);
                                canvas3.drawFramedPanel(5, screenHeight - 95 + (fontHeight + 4), screenWidth - 10, 60, fontHeight + 2, canvas3.accentColor);
                                canvas3.drawFramedPanel(5, screenHeight - 95 + (fontHeight + 4 << 1), screenWidth - 10, 60, fontHeight + 2, canvas3.accentColor);
                                canvas3.drawPlayerMarker(canvas3.selection / 2);
                                canvas3.drawTab(0, canvas3.centerY - 20, screenWidth, 33, 0xFFFFFF);
                                canvas3.drawTab(0, canvas3.centerY - 18, screenWidth, 30, canvas3.accentColor);
                                canvas3.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas3.drawBadge(5, canvas3.centerY - 14, canvas3.selection);
                                canvas3.renderer.select(canvas3.renderer.sheet, 2);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 5, 4, 0, 6);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 8, screenHeight - 93, 0, 1);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 8, screenHeight - 93 + (fontHeight + 4), 0, 2);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 8, screenHeight - 93 + (fontHeight + 4 << 1), 0, 3);
                                canvas3.renderer.select(canvas3.renderer.sheet, 77);
                                // Sheet 77 holds three lines per choice, at indexes choice times 3
                                // plus 0, 1 or 2. For example, selection 2 uses 6, 7 and 8.
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 5, screenHeight - 93, 0, canvas3.selection * 3);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 5, screenHeight - 93 + (fontHeight + 4), 0, canvas3.selection * 3 + 1);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 5, screenHeight - 93 + (fontHeight + 4 << 1), 0, canvas3.selection * 3 + 2);
                                break render;
                            }

                            case 16:
                                canvas2.drawStatusScreen();
                                break render;

                            case 17:
                            {
                                GameCanvas canvas3 = canvas2;

                                canvas2.graphics.setColor(canvas3.backgroundColor);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.drawPanelAt(0, 0, 100);
                                canvas3.drawPanelAt(0, screenHeight - 50, 30);
                                canvas3.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas3.drawBadge(5, screenHeight - 43, Assets.stats[0]);
                                canvas3.renderer.select(canvas3.renderer.sheet, 3);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 5, 4, 0, 0);

                                for (int row = 0; row < 4; row++)
                                {
                                    canvas3.drawCornerBox(canvas3.centerX - 60 + row * 5, canvas3.centerY - 61 + (fontHeight + 6) * row, 100, 23, canvas3.accentColor);
                                }

                                canvas3.drawPanelFrame(canvas3.centerX - 60 + canvas3.cursor * 5, canvas3.centerY - 61 + (fontHeight + 6) * canvas3.cursor, 100, 23);

                                for (int row = 0; row < 4; row++)
                                {
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50 + row * 5, canvas3.centerY - 59 + (fontHeight + 6) * row, 0,
                                                                row + 1);
                                }

                                // selection 1000 is the overlay flag set by confirm on sub-state
                                // 16 or 19.
                                if (canvas3.selection == 1000)
                                {
                                    canvas3.drawShadowBox(7, screenHeight - 155, 160, 100);
                                    canvas3.drawMeter(canvas3.renderer.textLines, 7, screenHeight - 150, 31 + Assets.stats[0], 6, canvas3.cursor, 0);
                                }

                                break render;
                            }

                            case 19:
                            {
                                GameCanvas canvas3 = canvas2;

                                canvas2.graphics.setColor(canvas3.backgroundColor);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.drawGrid(0, 10, screenWidth, 140);
                                canvas3.drawPlayerMarker(Assets.stageData[ActionQueue.stage][7]);
                                canvas3.drawPanelAt(0, 0, 100);
                                canvas3.drawPanelAt(0, screenHeight - 50, 30);
                                canvas3.drawBadge(5, screenHeight - 43, Assets.stats[0]);
                                canvas3.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas3.drawPanelFrame(canvas3.centerX - 10, screenHeight - 106, canvas3.centerX + 10, fontHeight + 2);
                                canvas3.drawPanelFrame(canvas3.centerX - 20, screenHeight - 102 + (fontHeight + 6), canvas3.centerX + 20, fontHeight + 2);
                                canvas3.renderer.select(canvas3.renderer.sheet, 4);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 5, 4, 0, 0);

                                // The sprite index depends on stats[1]. Values 5 to 8 add 3, 9 and
                                // above use the value as is, and lower values add 7. For example,
                                // 2 gives 9, 6 gives 9 and 10 gives 10.
                                if (Assets.stats[1] >= 5 && Assets.stats[1] <= 8)
                                {
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 5, screenHeight - 104, 0, computeDifficulty());
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 15, screenHeight - 100 + (fontHeight + 6), 0, Assets.stats[1] + 3);
                                    break render;
                                }

                                if (Assets.stats[1] >= 9)
                                {
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 5, screenHeight - 104, 0, computeDifficulty());
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 15, screenHeight - 100 + (fontHeight + 6), 0, Assets.stats[1]);
                                    break render;
                                }

                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 5, screenHeight - 104, 0, computeDifficulty());
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 15, screenHeight - 100 + (fontHeight + 6), 0, Assets.stats[1] + 7);
                                break render;
                            }

                            case 20:
                            {
                                GameCanvas canvas3 = canvas2;

                                // Assets.init runs once on entry to sub-state 20; animStep 0 marks
                                // entry.
                                if (canvas2.animStep == 0)
                                {
                                    Assets.init();
                                    canvas3.animStep = 1;
                                }

                                canvas3.graphics.setColor(canvas3.backgroundColor);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.drawGrid(0, 10, screenWidth, 84);
                                canvas3.drawPanelAt(0, 0, canvas3.centerX + 35);
                                canvas3.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas3.drawTab(0, screenHeight - 120, screenWidth, 33, 0xFFFFFF);
                                canvas3.drawTab(0, screenHeight - 118, screenWidth, 30, canvas3.accentColor);
                                canvas3.drawFramedPanel(25, screenHeight - 93, screenWidth - 50, 50, fontHeight + 2, canvas3.accentColor);
                                canvas3.drawFramedPanel(25, screenHeight - 93 + (fontHeight + 4), screenWidth - 50, 50, fontHeight + 2, canvas3.accentColor);
                                canvas3.drawFramedPanel(25, screenHeight - 93 + (fontHeight + 4 << 1), screenWidth - 50, 50, fontHeight + 2, canvas3.accentColor);
                                canvas3.drawPlayerMarker(Assets.stageData[ActionQueue.stage][7]);
                                canvas3.renderer.select(canvas3.renderer.sheet, 5);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 5, 4, 0, 0);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 2, screenHeight - 115, 0, 1);
                                canvas3.renderer.drawFrame(Assets.stageData[ActionQueue.stage][0], 1, 40, screenHeight - 106, 1);
                                canvas3.drawNumber(screenWidth - 20, screenHeight - 106, Assets.stageData[ActionQueue.stage][2], 1);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 30, screenHeight - 91, 0, 3);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 30, screenHeight - 91 + (fontHeight + 4), 0, 4);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 30, screenHeight - 91 + (fontHeight + 4 << 1), 0, 5);
                                canvas3.renderer.drawFrame(Assets.stageData[ActionQueue.stage][4], 5, screenWidth - 35, screenHeight - 87, 1);
                                canvas3.renderer.drawFrame(Assets.stageData[ActionQueue.stage][5], 5, screenWidth - 35, screenHeight - 87 + (fontHeight + 4), 1);
                                canvas3.renderer.drawFrame(Assets.stageData[ActionQueue.stage][6], 5, screenWidth - 35, screenHeight - 87 + (fontHeight + 4 << 1), 1);

                                if (canvas3.selection == 1000)
                                {
                                    canvas3.drawShadowBox(5, screenHeight - 165, screenWidth - 10, 70);
                                    canvas3.drawMeter(canvas3.renderer.textLines, canvas3.centerX, screenHeight - 160, 30, 5, canvas3.cursor, 1);
                                }

                                break render;
                            }

                            case 21:
                                canvas2.drawMapScreen();
                                break render;

                            case 22:
                                canvas2.drawBoardScreen();
                                break render;

                            case 23:
                            {
                                GameCanvas canvas3 = canvas2;

                                // Sub-state 23 first redraws the screen it was opened from, taken
                                // from actionCode, and then draws its panel on top.
                                switch (canvas2.actionCode)
                                {
                                    case 21:
                                        canvas3.drawMapScreen();
                                        break;

                                    case 22:
                                        canvas3.drawBoardScreen();
                                        break;

                                    default:
                                        break;
                                }

                                canvas3.drawDialog(canvas3.centerX - 70, 15, 140, 155, 60, 0, true, false);
                                canvas3.drawFramedPanel(canvas3.centerX - 50, 29 + (fontHeight + 2), 100, 60, fontHeight + 2, canvas3.accentColor);

                                if (canvas3.actionCode == 21)
                                {
                                    canvas3.renderer.select(canvas3.renderer.sheet, 17);

                                    if (canvas3.selection == 0)
                                    {
                                        if (canvas3.pendingAction == 1)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 29, 1, 3);
                                        }
                                        else if (canvas3.pendingAction == 2)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 30, 29, 1, 5);
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 29, 0, 4);
                                        }
                                        else if (canvas3.pendingAction == 3)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 29, 1, 4);
                                        }
                                        else
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 29, 1, 0);
                                        }
                                    }
                                    else
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 29, 1, 1);
                                    }

                                    canvas3.renderer.select(canvas3.renderer.sheet, 11);

                                    if (canvas3.selection == 0)
                                    {
                                        // Cursor rows are drawn in groups of three. Rows 0 to 2, 3
                                        // to 5 and 6 to 8 each pick a sprite pair.
                                        if (canvas3.cursor >= 0 && canvas3.cursor <= 2)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2), 0, 3);
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2 << 1), 0, 0);
                                        }
                                        else if (canvas3.cursor >= 3 && canvas3.cursor <= 5)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2), 0, 4);
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2 << 1), 0, 1);
                                        }
                                        else if (canvas3.cursor >= 6 && canvas3.cursor <= 8)
                                        {
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2), 0, 5);
                                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2 << 1), 0, 2);
                                        }

                                        canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX + 20, 31 + (fontHeight + 2 << 1), 0, 8);
                                        canvas3.renderer.drawFrame(Assets.grid[canvas3.cursor + 1][0], 1, canvas3.centerX + 40, 39 + (fontHeight + 2 << 1), 1);
                                        canvas3.renderer.drawFrame(Assets.grid[canvas3.cursor + 1][1], 5, canvas3.centerX + 40, 36 + (fontHeight + 2 << 2), 1);
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 31 + (fontHeight + 2 << 2), 0, 6);
                                        break render;
                                    }

                                    // Ranks 1 to 3, 4 to 6 and 7 to 9 pick sprites 3, 4 and 5.
                                    // Rank 0 or above 9 draws nothing.
                                    if (Assets.rank > 0 && Assets.rank <= 3)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, 31 + (fontHeight + 2), 0, 3);
                                        break render;
                                    }

                                    if (Assets.rank >= 4 && Assets.rank <= 6)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, 31 + (fontHeight + 2), 0, 4);
                                        break render;
                                    }

                                    if (Assets.rank >= 7 && Assets.rank <= 9)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, 31 + (fontHeight + 2), 0, 5);
                                    }

                                    break render;
                                }

                                if (canvas3.actionCode == 22)
                                {
                                    canvas3.renderer.select(canvas3.renderer.sheet, 17);
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 29, 1, 2);
                                    canvas3.renderer.select(canvas3.renderer.sheet, 11);

                                    if (Assets.counts[canvas3.cursor] > 0 && Assets.counts[canvas3.cursor] <= 3)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, 31 + (fontHeight + 2), 0, 3);
                                    }
                                    else if (Assets.counts[canvas3.cursor] >= 4 && Assets.counts[canvas3.cursor] <= 6)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, 31 + (fontHeight + 2), 0, 4);
                                    }
                                    else if (Assets.counts[canvas3.cursor] >= 7 && Assets.counts[canvas3.cursor] <= 9)
                                    {
                                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, 31 + (fontHeight + 2), 0, 5);
                                    }
                                }

                                break render;
                            }

                            case 24:
                                canvas2.drawStatusScreen();
                                break render;

                            case 26:
                            case 31:
                            {
                                canvas2.drawScenery(canvas2.actionQueue.shape);
                                GameCanvas canvas3 = canvas2;

                                // The background moves one step every fifth frame, on frames 1, 6,
                                // 11 and so on. The two layers shift in opposite directions.
                                if (canvas2.frame % 5 == 1 && canvas3.subState != 29)
                                {
                                    canvas3.backgroundScroll++;
                                }

                                // Backdrops 16 and 17 alternate on even and odd frames.
                                canvas3.graphics.drawImage(Assets.backdrops[16 + canvas3.frame % 2], -canvas3.scrollX + canvas3.backgroundScroll, canvas3.centerY - 40, 20);
                                canvas3.graphics.drawImage(Assets.backdrops[15], screenWidth - canvas3.scrollX - canvas3.backgroundScroll,
                                                           canvas3.centerY - 50 + canvas3.scrollOffsetY, 20);
                                canvas2.updateScroll();
                                canvas2.drawActor(canvas2.player);

                                if (canvas2.phase == 10)
                                {
                                    canvas2.drawHeader();
                                }

                                canvas2.actionQueue.track(canvas2.player);

                                // An active queue moves play to sub-state 30. Before that, its
                                // flags are cleared and the streak is raised. When the player
                                // stops without activation, the streak ends and the best value is
                                // kept.
                                if (canvas2.actionQueue.active)
                                {
                                    canvas2.actionQueue.paused = false;
                                    canvas2.actionQueue.full = false;
                                    canvas2.actionQueue.waiting = false;
                                    canvas2.actionQueue.clear();
                                    canvas2.actionQueue.streak++;
                                    canvas2.subState = 30;
                                }
                                else if (!canvas2.player.moving)
                                {
                                    if (canvas2.actionQueue.streak > canvas2.actionQueue.bestStreak)
                                    {
                                        canvas2.actionQueue.bestStreak = canvas2.actionQueue.streak;
                                    }

                                    canvas2.actionQueue.streak = 0;
                                }

                                // Both branches do the same thing, so any pending item moves to
                                // sub-state 31 whether or not the queue is ready.
                                if (!canvas2.actionQueue.ready && canvas2.actionQueue.pending())
                                {
                                    canvas2.subState = 31;
                                    canvas2.actionQueue.advance();
                                }
                                else if (canvas2.actionQueue.pending())
                                {
                                    canvas2.subState = 31;
                                    canvas2.actionQueue.advance();
                                }

                                // On sub-state 31 the queue advances with the frame count. A
                                // choice of 9 ends the round and opens the results (sub-state 32).
                                if (canvas2.subState == 31)
                                {
                                    canvas2.actionQueue.tick(canvas2.frame);

                                    if (canvas2.actionQueue.choice == 9)
                                    {
                                        canvas2.subState = 32;
                                    }
                                }

                                break render;
                            }

                            case 28:
                                canvas2.drawScenery(canvas2.actionQueue.shape);
                                canvas2.updateScroll();

                                if (canvas2.phase == 10)
                                {
                                    canvas2.drawHeader();
                                }

                                canvas2.drawActor(canvas2.player);
                                break render;

                            case 29:
                                canvas2.drawScenery(canvas2.actionQueue.shape);
                                canvas2.updateScroll();
                                canvas2.drawActor(canvas2.player);
                                canvas2.drawPhase();
                                break render;

                            case 30:
                            {
                                GameCanvas canvas3 = canvas2;

                                canvas2.graphics.setColor(0x2B313F);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.drawTrack();
                                canvas3.drawActor(canvas3.player);
                                canvas3.drawTrail();
                                // Anchor 33 is Graphics.BOTTOM | HCENTER, so faceX and faceY are
                                // the bottom-centre of the face image.
                                canvas3.graphics.drawImage(Assets.faces[canvas3.player.face], canvas3.faceX, canvas3.faceY, 33);
                                canvas3.actionQueue.draw(canvas3);
                                break render;
                            }

                            case 32:
                            {
                                // Results animate every other frame until confirm sets
                                // resultsShown, then every frame. animStep counts frames and is
                                // passed to animateResults.
                                if (canvas2.resultsShown != 0 || canvas2.frame % 2 == 0)
                                {
                                    canvas2.actionQueue.animateResults(canvas2.animStep);
                                }

                                canvas2.animStep++;
                                canvas2.drawScenery(canvas2.actionQueue.shape);
                                canvas2.updateScroll();

                                GameCanvas canvas3 = canvas2;

                                canvas2.drawDialog(5, 22, screenWidth - 10, 155, screenWidth - 40, 1, false, false);
                                canvas3.renderer.select(canvas3.renderer.sheet, 6);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, 17 + (fontHeight + 2), 0, 2);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, 17 + (fontHeight + 2) * 3, 0, 3);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, 17 + (fontHeight + 2) * 5, 0, 4);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, 17 + (fontHeight + 2), 1, 9);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 161, 17 + (fontHeight + 2), 2, 2);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 161, 17 + (fontHeight + 2) * 3, 2, 11);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 161, 17 + (fontHeight + 2) * 5, 2, 10);
                                canvas3.renderer.drawFrame(canvas3.actionQueue.reward, 5, 45, 23 + (fontHeight + 2 << 1), 1);
                                canvas3.renderer.drawFrame(canvas3.actionQueue.tier, 2, 45, 23 + (fontHeight + 2 << 2), 1);
                                canvas3.drawNumber(45, 23 + (fontHeight + 2) * 6, canvas3.actionQueue.penalty, 1);
                                canvas3.renderer.drawFrame(canvas3.actionQueue.slotX, 5, 161, 23 + (fontHeight + 2 << 1), 1);
                                canvas3.renderer.drawFrame(canvas3.actionQueue.slotY, 5, 161, 23 + (fontHeight + 2 << 2), 1);
                                canvas3.renderer.drawFrame(canvas3.actionQueue.bonus, 6, 161, 23 + (fontHeight + 2) * 6, 1);

                                if (canvas3.actionQueue.mode == 0)
                                {
                                    canvas3.drawDivider(0, screenHeight - 22, 110, false, true, false);
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, 13, 0, 0);
                                    break render;
                                }

                                if (canvas3.actionQueue.mode == 1)
                                {
                                    canvas3.drawDivider(0, screenHeight - 22, 110, true, true, true);
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, 13, 0, 1);
                                }

                                break render;
                            }

                            default:
                                break render;
                        }

                    case 11:
                        // Phase 11 fills the screen with white except on sub-state 44, which draws
                        // over the scenery.
                        if (canvas2.subState != 44)
                        {
                            canvas2.graphics.setColor(0xFFFFFF);
                            canvas2.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }

                        switch (canvas2.subState)
                        {
                            case 26:
                            {
                                // The intro is prepared every frame until the queue reports done,
                                // then only drawn.
                                if (!canvas2.actionQueue.done)
                                {
                                    canvas2.actionQueue.prepareIntro(canvas2);
                                }

                                int frameNumber = canvas2.frame;
                                canvas2.actionQueue.drawIntro(canvas2, frameNumber);
                                break;
                            }

                            // Sub-state 28 and the intro share the default play drawing after this
                            // switch, through a plain "break". Sub-states 29, 42 and 44 return
                            // early.
                            case 28:
                                break;

                            case 29:
                                canvas2.drawScenery(canvas2.actionQueue.shape);
                                canvas2.updateScroll();
                                canvas2.drawActor(canvas2.player);
                                canvas2.drawStatusBar();
                                canvas2.drawPhase();
                                break render;

                            case 42:
                            {
                                GameCanvas canvas3 = canvas2;

                                canvas2.setTheme(Assets.stats[0]);
                                canvas3.graphics.setColor(canvas3.backgroundColor);
                                canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas3.drawPanelAt(0, 0, 100);
                                canvas3.drawPanelAt(0, screenHeight - 50, 30);
                                canvas3.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas3.drawPanelFrame(canvas3.centerX, canvas3.centerY - 70, canvas3.centerX, fontHeight + 2);

                                // Arrows show when the list can move. Left appears above entry 0,
                                // and right appears while the entry is below the limit spawnX.
                                if (canvas3.selection > 0)
                                {
                                    canvas3.drawIcon(15, canvas3.centerY - 67, 5, 2, 0xFFFFFF);
                                }

                                canvas3.drawBadge(25, canvas3.centerY - 71, Assets.costs[canvas3.selection][0]);

                                if (canvas3.selection < canvas3.spawnX)
                                {
                                    canvas3.drawIcon(50, canvas3.centerY - 67, 5, 5, 0xFFFFFF);
                                }

                                canvas3.renderer.select(canvas3.renderer.sheet, 9);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, canvas3.centerY - 68, 0, 6);
                                canvas3.drawBadge(5, screenHeight - 43, Assets.stats[0]);

                                for (int row = 0; row < 4; row++)
                                {
                                    canvas3.drawFramedPanel(10, canvas3.centerY - 45 + row * (fontHeight + 4), screenWidth - 20, 60, fontHeight + 2, canvas3.accentColor);
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, 15, canvas3.centerY - 43 + row * (fontHeight + 4), 0, row + 1);
                                }

                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 5, 4, 0, 0);
                                canvas3.renderer.select(canvas3.renderer.sheet, 77);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 7, canvas3.centerY - 43, 0, Assets.costs[canvas3.selection][0] * 3);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 7, canvas3.centerY - 43 + (fontHeight + 4), 0,
                                                            Assets.costs[canvas3.selection][0] * 3 + 1);
                                canvas3.renderer.select(canvas3.renderer.sheet, 12);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 7, canvas3.centerY - 43 + (fontHeight + 4 << 1), 0,
                                                            Assets.costs[canvas3.selection][3]);
                                canvas3.renderer.drawFrame(Assets.costs[canvas3.selection][4], 5, canvas3.centerX + 35, canvas3.centerY - 39 + (fontHeight + 4) * 3, 1);
                                break render;
                            }

                            case 44:
                            {
                                canvas2.drawScenery(canvas2.actionQueue.shape);
                                canvas2.updateScroll();

                                GameCanvas canvas3 = canvas2;

                                canvas2.drawDialog(2, screenHeight - 190, screenWidth - 4, 100, 0, 0, true, false);
                                canvas3.renderer.select(canvas3.renderer.sheet, 14);

                                if (canvas3.actionQueue.canBuy)
                                {
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, screenHeight - 172, 1, 0);
                                    canvas3.renderer.select(canvas3.renderer.sheet, 12);
                                    canvas3.renderer.drawSprite(canvas3.renderer.sheet, 6, screenHeight - 149, 0, Assets.costs[ActionQueue.selected][3]);

                                    for (int column = 0; column < 4; column++)
                                    {
                                        canvas3.drawIcon(screenWidth - 40 + column * 10, screenHeight - 145, 5,
                                                         Assets.colors[Assets.costs[ActionQueue.selected][3]][column], 0xD20222);
                                    }

                                    canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX - 43, screenHeight - 130, 0, 8);
                                    canvas3.renderer.drawFrame(Assets.costs[ActionQueue.selected][4], 5, canvas3.centerX, screenHeight - 130 + (fontHeight / 2 - 3), 1);
                                    canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, canvas3.centerX + 10, screenHeight - 130, 0, 11);
                                    break render;
                                }

                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX, screenHeight - 172, 1, 1);
                                canvas3.renderer.drawSprite(canvas3.renderer.sheet, 6, screenHeight - 149, 0, 2);

                                // A stats[7] of 0 or below shows a zero amount instead of the
                                // entry's value.
                                if (Assets.stats[7] <= 0)
                                {
                                    canvas3.renderer.drawFrame(0, 5, canvas3.centerX + 25, screenHeight - 142, 1);
                                    break render;
                                }

                                canvas3.renderer.drawFrame(Assets.costs[ActionQueue.selected][4], 5, canvas3.centerX + 25, screenHeight - 142, 1);
                                break render;
                            }

                            default:
                                break render;
                        }

                        canvas2.drawScenery(canvas2.actionQueue.shape);
                        canvas2.updateScroll();
                        canvas2.drawActor(canvas2.player);
                        canvas2.drawStatusBar();
                        break;

                    case 12:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(canvas3.backgroundColor);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.drawDialog(28, 15, screenWidth - 56, 160, 0, 0, true, false);
                        canvas3.graphics.setColor(0x88909D);
                        canvas3.graphics.fillRect(30, 32 + canvas3.cursor * (fontHeight + 2), screenWidth - 60, fontHeight + 2);
                        canvas3.renderer.select(canvas3.renderer.sheet, 16);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 34, 0, 0);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 34 + (fontHeight + 2), 0, 1);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 34 + (fontHeight + 2 << 1), 0, 4);
                        canvas3.drawIcon(canvas3.centerX + 27, 34 + (fontHeight + 2 << 1), 3, 2, 0xFFFFFF);

                        if (canvas3.columnX == 0)
                        {
                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 30, 34 + (fontHeight + 2 << 1), 0, 7);
                        }
                        else
                        {
                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX + 30, 34 + (fontHeight + 2 << 1), 0, 6);
                        }

                        canvas3.drawIcon(canvas3.centerX + 50, 34 + (fontHeight + 2 << 1), 3, 5, 0xFFFFFF);
                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 50, 34 + (fontHeight + 2) * 3, 0, 5);
                        break;
                    }

                    case 13:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(0x2B313F);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.renderer.drawSprite(canvas3.renderer.activeSheet, screenWidth, screenHeight - 20, 2, 13);
                        canvas2.drawTitleMenu();
                        break;
                    }

                    case 51:
                    {
                        GameCanvas canvas3 = canvas2;

                        canvas2.graphics.setColor(0x2B313F);
                        canvas3.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas3.drawDialog(2, 20, screenWidth - 5, screenHeight - 30, 85, 1, true, false);
                        canvas3.graphics.setColor(0x88909D);
                        canvas3.graphics.fillRect(2, canvas3.centerY - 51 + 15 * canvas3.cursor, screenWidth - 5, 12);

                        int itemTotal = canvas3.renderer.select(canvas3.renderer.sheet, 18);

                        canvas3.renderer.drawSprite(canvas3.renderer.sheet, 8, 9, 0, 0);

                        for (int item = 0; item < itemTotal - 1; item++)
                        {
                            canvas3.renderer.drawSprite(canvas3.renderer.sheet, canvas3.centerX - 40, canvas3.centerY - 50 + item * 15, 0, item + 1);
                        }

                        break;
                    }

                    case 100:
                        canvas2.dialog.paint(canvas2.graphics);
                        break;

                    default:
                        break;
                }

                // The frame counter goes up once per frame, after drawing. The animation tests
                // above (frame % 2 and frame % 5) use the value before this increment.
                canvas2.frame++;
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();

                // dialogOpen is set outside this loop. On the next frame it pauses the game: sound
                // is muted and the current phase is saved for resume. The save is skipped when
                // already paused, so the real resume point is not replaced by 9.
                if (dialogOpen)
                {
                    GameCanvas canvas3 = this;

                    setMuted(true);

                    if (canvas3.phase != 9)
                    {
                        canvas3.actionCount = canvas3.phase;
                        canvas3.actionFlag = canvas3.subState;
                    }

                    canvas3.phase = 9;
                }
            }
        }
    }
}
