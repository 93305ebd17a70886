/*
 * Runs the whole game on one full-screen MIDP canvas. A thread started by the constructor calls
 * initialize and then loops; each frame, once more than frameDelay milliseconds have passed, it
 * handles the single key stored by keyPressed, applies hold-to-steer lean, draws the screen chosen
 * by phase and subState into an off-screen image that paint copies to the display, and checks for
 * a pause request. Menus, text pages, item screens, stage setup, rides with laps, a timer and
 * airborne trick combos, and a turn-based round in phase 11 are all values of those two byte
 * fields, changed by direct assignment. Overlays keep their return point in savedPhase and
 * savedSubState, and phase 13 is a loading step in which updateState reads the same fields to pick
 * its work. The drawing helpers share one Graphics object, the theme colours set by setTheme and
 * the loopIndex counter field, while game data lives in static Assets tables and the GameState
 * object.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.Dialog;

/**
 * The main gameplay canvas: draws the riders, their tricks and the score panel.
 * Owns the main loop. Each frame it handles at most one pending key, applies lean steering, draws
 * the screen for the current phase and sub-state, then repaints. Phase and sub-state are plain
 * numbers, and every transition is written inline as assignments to them.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Owning MIDlet. initialize passes it to Display.getDisplay to put this canvas on screen, the
     * start dialog built in updateState receives it, and run calls its exit method once
     * exitRequested becomes 1.
     */
    private SnoCrossMidlet midlet;
    /**
     * Loop thread, created and started by the constructor. It runs initialize itself before
     * looping, so fields such as backBuffer, renderer and gameState stay null until that first
     * call on this thread has finished.
     */
    private Thread thread;

    //渲染
    private Image backBuffer;
    /**
     * Graphics of backBuffer, shared by every drawing helper and by renderer. The helpers in this
     * class that narrow the clip (menu tiling, the railway wall, the header bar) set it back to
     * the full screen before returning, and the other helpers rely on that.
     */
    private Graphics graphics;

    /**
     * Text and digit drawer bound to the same Graphics and screen size. Its pageTexts array is
     * refilled by loadCategory before a screen draws from it, so a drawText index always refers to
     * the category loaded most recently, while commonTexts is loaded once in initialize.
     */
    public Renderer renderer;

    /**
     * Asset loader. loadByCode switches image sets during start-up and loading, and its
     * trackLength, frontLayout and backLayout fields drive the road slices and the scenery layers
     * drawn each riding frame.
     */
    public Assets resources;
    /**
     * Sound control. run polls it once after soundPolled is cleared, and setMuted passes mute and
     * unmute requests to it.
     */
    private SoundController soundController;

    /**
     * The rider drawn by drawActor. Its lean runs 0 to 6 with 3 upright; airborne, x, y, face,
     * trick and kind are read and written by the key handling, steering and drawing code in this
     * class.
     */
    public Actor player;
    /**
     * Round and save state: points, bonus, streak, stepInterval, the buffered moves and their
     * length, the turn and trick flags, and the calls that load and save config and progress.
     */
    private GameState gameState;
    /**
     * Public and static so other classes can read it. backBuffer, centerX and every layout offset
     * in this class are derived from it and screenHeight.
     */
    public static int screenWidth = 208;
    private static int screenHeight = 208;
    /**
     * Normalized soft key codes. keyPressed folds the various device codes for the two soft keys
     * into -6 and -7, and every handler in run tests those two values.
     */
    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;
    private String message;
    private boolean ready;
    /**
     * Half the screen size, set once in initialize. Most layouts in this class are offsets from
     * these two values.
     */
    private int centerX;
    private int centerY;
    /**
     * Column 2 of trackData twenty rows ahead of the wrapped track position, less 7, recomputed by
     * updateScroll each frame and passed to moveActor for every road slice.
     */
    private int curveAhead;
    /**
     * Derived in updateScroll from gameState.climb and curve every riding frame; paintScene reads
     * them to lift the sky and scenery and to slide the layers sideways.
     */
    public int scrollOffsetY;
    public int groundY;
    public int scrollX;


    /**
     * Screen family. Both the key switch and the drawing switch in run branch on it every frame.
     * Phases 10 and 11 hold the riding and career sub-states, 13 is the loading step, 8 a prompt,
     * 9 the pause screen and 100 the start dialog.
     */
    public byte phase;

    /**
     * Screen within the phase. In phases 10 and 11 it selects menus (15 to 24, 42 to 44) and the
     * riding states 26, 28, 29, 30, 31 and 32; in phase 6 it runs 60 to 65. drawActor writes the
     * same values in hex, 0x1a for 26, 0x1c for 28, 0x1d for 29 and 0x1f for 31.
     */
    public byte subState;

    /**
     * Return point for overlays, and while phase is 13 the selector for updateState's work. Some
     * paths set it just before entering phase 13 only for that second purpose, for example 8 when
     * leaving a ride for the main menu.
     */
    private byte savedPhase;



    /**
     * Pairs with savedPhase. Sub-state 23 draws its background screen from it, and updateState's
     * cases for 3, 10 and 11 branch on it.
     */
    private byte savedSubState;
    /**
     * Resume point used only by the pause screen, kept apart from savedPhase so that pausing over
     * an overlay does not replace the overlay's own return point.
     */
    private byte pausedPhase;
    private byte pausedSubState;
    /**
     * True while no key is held on sub-state 26. The steering step in run drifts the lean back to
     * 3 while it is true and follows direction while it is false.
     */
    public boolean autoCenter = true;


    /**
     * Theme colours set together by setTheme and read by almost every panel helper; a theme change
     * part-way through a frame recolours every panel drawn after it.
     */
    public int highlightColor;
    public int accentColor;
    public int backgroundColor;

    /**
     * Field used as the loop counter by drawSky, drawPhase, drawTrail, drawMenuList, drawPattern
     * and drawGrid. drawMenuList, for example, calls drawCorner, which loops on it through
     * drawPattern, only after its own loop has ended.
     */
    public int loopIndex;
    public int cursor2;

    /**
     * Grows by one every fifth frame on sub-states 26 and 31 and slides the two background images
     * in opposite directions; nothing in this class resets it.
     */
    public int backgroundScroll;
    /**
     * Horizontal distance between copies of the scenery layers in paintScene. It is public and
     * nothing in this class assigns it.
     */
    public int layerSpacing;
    /**
     * Option value copied into savedOptions when the options screen opens and copied back on its
     * back key. The in-game menu unmutes on resume only when it is not 1.
     */
    public int level;
    public int counter;

    /**
     * 0 or 1, toggled on the options screen and on row 2 of the in-game menu. With 1, direction
     * keys set direction and run moves the lean or stepInterval every frame while the key is held;
     * with 0, handleKey moves them one step per press.
     */
    public int steeringAssist;

    /**
     * When 1, main menu entry 0 asks before starting and the loading pass puts the cursor on entry
     * 1; back from the hub on sub-state 17 also reads it.
     */
    public int saveExists;

    /**
     * Counts drawn frames. Modulo tests on it pace the track, the sparks, the results animation,
     * the background drift and the crash shake.
     */
    public int frame;

    public int progress;

    /**
     * Row index of the current list. stepCursor clamps it to each screen's range and most
     * transitions reset it to 0, while phase 8 reads the value left by the screen that opened it.
     */
    public int cursor;

    /**
     * General step counter whose meaning depends on the screen: splash frames, the main menu strip
     * (drawn once above 3), the entry flag of sub-state 20, the countdown and crash timelines, and
     * the results step passed to applyBonus.
     */
    public int animStep;

    /**
     * False while keyAction still waits to be handled. keyPressed clears it and run sets it after
     * handling, so each press acts on exactly one frame.
     */
    private boolean keyConsumed;
    /**
     * Last pressed key after keyPressed's mapping: -6 or -7 for soft keys, the raw code for
     * digits, star and pound, or a Canvas game action such as UP or FIRE. Handlers may rewrite it
     * to a direction before calling stepCursor.
     */
    private int keyAction;
    private int delayCounter;
    private long lastFrameTime;
    private long startTime;
    /**
     * Minimum milliseconds between frames. run draws only once more than this has passed, so 60
     * allows at most about 16 frames per second.
     */
    public int frameDelay;
    private int menuIndex;
    private int menuOffset;
    private int itemCount;
    private int scrollStep;
    private int selectedItem;
    private int pageIndex;
    private int pointerX;
    private int pointerY;
    private int[][] slotTable = {{0, 0, 1}, {0, 0, 2}, {0, 0, 0}, {0, 0, 1}};
    private int slotIndex = 0;
    private boolean paused;
    private boolean soundEnabled = true;
    private int markerX;
    private int markerY;
    private int speed;
    private int targetX;
    private int targetY;
    private int drawOffset;
    private int maxValue;
    private boolean loaded;
    private int waitTicks;
    private boolean needsRepaint;
    /**
     * Height of Renderer.font, taken in initialize. Line spacing in most layouts is this plus 1 to
     * 6 pixels, so layouts stretch with the font.
     */
    private static int fontHeight;
    /**
     * Built on the first loading pass. While it exists and is not done, main menu entry 0 opens
     * phase 100 to show it instead of starting, and confirming a rider on sub-state 15 drops it.
     */
    private Dialog dialog;
    private Image splashImage;
    boolean soundPolled = false;
    private int[] coords = new int[2];
    private static int globalCounter;
    /**
     * Lines for the phase 7 screen, drawn centred six to a page.
     */
    private String[] aboutLines = {"\u66b4\u8d70\u6469\u6258II", "\u6781\u9650\u4e4b\u738b.\u649e\u51fb",
            "\u7248\u672c\u53f7\uff1a1.0.0", "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u516c\u53f8",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-00000000"};
    private static int loopCount = 0;
    /**
     * Set in initialize when the device reports the left soft key as the DOWN game action;
     * keyPressed then passes that key on as DOWN.
     */
    private boolean usesDirectKeys = false;

    
    /**
     * Switches to full-screen mode and starts the loop thread. Everything else is set up on that
     * thread in initialize, so backBuffer and the helpers are null until it runs there.
     */
    public GameCanvas(SnoCrossMidlet midlet)
    {

       setFullScreenMode(true);
        this.midlet = midlet;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Builds every helper object and the back buffer, shows the canvas, loads or writes the config
     * and leaves the loop on phase -1. animStep starts at 41, above the splash limit of 30, so
     * phase -1 ends on its first frame and play goes straight on to phase 1.
     */
    private void initialize()
    {
        this.ready = false;
        this.level = 1;
        this.counter = 1;
        this.loaded = false;
        this.frameDelay = 60;
        this.message = "";
        // 左软键若被映射为游戏动作6，则直接使用该动作
        try
        {
            // getGameAction may throw IllegalArgumentException, a RuntimeException, for a code the
            // device does not know, so the check is wrapped and a failure just leaves
            // usesDirectKeys false.
            if (baseGameAction(softKeyLeft) == DOWN)
            {
                usesDirectKeys = true;
            }
        } catch (RuntimeException ignored)
        {
        }
        // steeringAssist starts at 1, so by default direction keys steer through run's per-frame
        // step rather than one step per press.
        steeringAssist = 1;
        // centerX and centerY must be set before GameState is built, because its constructor takes
        // them.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        resources = new Assets();
        gameState = new GameState(centerX, centerY);
        player = new Actor();
        soundController = new SoundController();
        // The back buffer and its Graphics must exist before Renderer is built, because Renderer
        // is given this Graphics object.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        graphics.setFont(Renderer.font);
        fontHeight = Renderer.font.getHeight();
        renderer = new Renderer(graphics, screenWidth, screenHeight);
        // setCurrent shows the canvas from the loop thread, after the back buffer exists for paint
        // to copy.
        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // The values set this far are saved when no stored config can load.
        if (!gameState.loadConfig(this))
        {
            gameState.saveConfig(this);
        }
        // Category 0 fills commonTexts, which drawDialog and drawDivider use for their corner
        // labels and other screens for short labels. It is loaded once here, while pageTexts is
        // refilled per screen.
        renderer.loadCategory(renderer.commonTexts, 0);
        GameState.resetStats();

        
        // subState starts at 26, the value keyPressed and keyReleased test, until the loading pass
        // sets the main menu's 14.
        subState = 26;
        // Theme 0 colours the splash and menu screens until a rider choice or a loaded save sets
        // another.
        setTheme(0);
        animStep = 41;
        // Loads the image set for code -1 before the loop reaches the splash phases.
        resources.loadByCode(-1);
        
        phase = -1;
    }





    //按键响应
    protected final void keyPressed(int keyCode)
    {
        // Device codes are folded into a small set: -6 and -7 for the soft keys (21, 22 and their
        // negatives count as alternates), raw codes for digits, star and pound, and a Canvas game
        // action for every other key. For example, a joystick code the device maps to UP is stored
        // as 1.
        switch(keyCode)
        {
        case -6:
            // When usesDirectKeys is set this key is treated purely as DOWN and never reaches a -6
            // handler.
            keyCode = usesDirectKeys ? DOWN : softKeyLeft;
            break;
        case -7:

        case -22:
        
        case 22:
            keyCode = softKeyRight;
            break;
        case -21:
        case 21:
            keyCode = softKeyLeft;
            break;
        case KEY_POUND:
        case KEY_STAR:
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
            break;
        default:
            // getGameAction gives 0 for a key with no game action, and no handler in run has a
            // case for 0, so such keys are ignored.
            keyCode = baseGameAction(keyCode);
            break;
        }
        
        keyAction=keyCode;
        // The key is stored before the loop is re-armed, so a frame never handles the old key in
        // its place.
        if (keyConsumed)
        {
            keyConsumed = false;
        }
        // In subState 26, holding a key stops autoCenter. keyReleased turns it back on, but only
        // if subState is still 26.
        if (subState == 26)
        {
            autoCenter=false;
        }
    }

    /**
     * Releasing any key on sub-state 26 turns autoCenter back on, so on the next frame run starts
     * drifting the lean back toward 3.
     */
    protected final void keyReleased(int keyCode)
    {
        if(subState == 26)
            autoCenter=true;
        
    }

    /**
     * Only copies the back buffer. All drawing happens on the loop thread, and serviceRepaints in
     * run waits for this copy before the next frame starts.
     */
    protected final void paint(Graphics g)
    {
        g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
    }


    private static int initialKey = -6;
    /**
     * Second selector beside cursor: a tab picked with left and right, a rider or role index, or a
     * sub-page. The value 1000 marks that a popup text is open, drawn on sub-states 17 and 20.
     */
    private int selection;
    private long currentTime;
    private int duration;
    /**
     * Anchor of the trick portrait on sub-state 30, set by drawTrack every frame.
     */
    private int faceX;
    private int faceY;
    /**
     * Calls to updateState since the last reset. Most of its actions wait for this to reach 1, so
     * they run on the second loading frame.
     */
    private int loadingTicks;
    /**
     * Held steering direction from handleKey: 0 left, 1 right, 2 up, 3 down, and 99 for none. run
     * applies it each frame while autoCenter is false.
     */
    private int direction = 99;
    /**
     * Public field reused as the column counter when tiling the main menu strip.
     */
    public int tileColumn;
    private int tileRow;
    /**
     * Set by drawMenuList to how far the last wrapped text can scroll. Key handlers use it as the
     * cursor limit, and since keys are handled before drawing it comes from the previous frame.
     */
    private int scrollLimit;
    /**
     * 0 while the results advance every other frame, 1 after confirm has been pressed once; set
     * back to 0 when the results are committed.
     */
    private int resultsShown;
    /**
     * Checked at the top of each loop pass; 1 makes run call midlet.exit and end the thread, after
     * the frame in which it was set has been drawn.
     */
    private int exitRequested;
    /**
     * Shared code: which variant of the phase 8 prompt is open (0, 4 or 5), or the value returned
     * by gameState.buy or sell that sub-state 23 shows.
     */
    private int pendingAction;
    /**
     * Highest entry the role list on sub-state 42 may reach: stats[3] plus 1, capped at 8.
     */
    private int selectionLimit;
    /**
     * Set by hideNotify, which runs on a system thread, and read by run after each frame is shown.
     */
    private boolean pauseRequested;
    /**
     * Image handed to the start dialog, loaded on the first loading pass and dropped when a rider
     * is confirmed on sub-state 15.
     */
    private Image background;
    /**
     * level and steeringAssist as they were when the options screen opened, so its back key can
     * undo the edits.
     */
    private int[] savedOptions = new int[2];
    /**
     * Number of phase 7 pages, computed when that screen draws; its page keys clamp currentPage
     * against the last computed value.
     */
    private static int pageCount;
    /**
     * Static page index for phase 7, reset to 0 by main menu entry 4 before the screen opens.
     */
    private static int currentPage = 0;

    // Game loop: handles the pending key once per frame, then renders the current screen.
    public final void run()
    {
        // initialize runs on this thread before the first frame, and phase 0 calls it again later
        // to rebuild everything.
        initialize();
        lastFrameTime = System.currentTimeMillis();
        currentTime = 0L;

        // The loop never sleeps. Each pass reads the clock and only does work once more than
        // frameDelay milliseconds have passed since the last frame began.
        while (true)
        {
            // Exit is checked before the frame, so a request set while handling keys takes effect
            // on the next pass, after that frame has been drawn.
            if (exitRequested == 1)
            {
                midlet.exit();
                return;
            }

            currentTime = System.currentTimeMillis();

            if (currentTime - lastFrameTime > this.frameDelay)
            {
                // lastFrameTime is taken at the start of the frame, so the time spent drawing
                // counts toward the next delay.
                lastFrameTime = currentTime;
                // Local alias for this; all the key handling and drawing below goes through it.
                GameCanvas canvas = this;

                // A key is handled on the first frame after it is pressed and not again; until the
                // next press this branch runs instead of the handlers.
                if (keyConsumed)
                {
                    canvas.exitRequested = 0;
                }
                else
                {
                    // Each handler ends with break handleKeys. The plain breaks in phase 8 leave
                    // only its inner switch and reach the shared restore after it.
                    handleKeys:
                    switch (canvas.phase)
                    {
                        // Main menu: confirm acts on cursor rows 0 to 5, and direction keys move
                        // the cursor between 0 and 5; selection is stepped too but stays 0 because
                        // its limit is 0.
                        case 3:
                            switch (canvas.subState)
                            {
                                case 14:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        // This handler treats FIRE and KEY_NUM5 like -6
                                        // throughout.
                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            switch (canvas.cursor)
                                            {
                                                case 0:
                                                    // When saveExists is 1, entry 0 opens the phase 8 prompt
                                                    // with pendingAction 4 instead of starting directly.
                                                    // Choosing KEY_NUM1 there wipes progress and starts
                                                    // anew.
                                                    if (canvas.saveExists == 1)
                                                    {
                                                        // cursor 0 tells phase 8's drawing and back handling
                                                        // that this is the start prompt rather than another
                                                        // prompt opened from the main menu.
                                                        canvas.cursor = 0;
                                                        canvas.renderer.clearWrappedLines();
                                                        // Before any overlay phase is entered, savedPhase
                                                        // and savedSubState save the phase and sub-state to
                                                        // return to. The overlay's back or confirm handling
                                                        // restores them, so they must be set before phase
                                                        // changes.
                                                        canvas.savedPhase = canvas.phase;
                                                        canvas.savedSubState = canvas.subState;
                                                        canvas.phase = 8;
                                                        canvas.pendingAction = 4;
                                                        break handleKeys;
                                                    }

                                                    // A dialog that is not yet done takes over: phase
                                                    // 100 passes keys to it instead of starting.
                                                    if (canvas.dialog != null && !canvas.dialog.isDone())
                                                    {
                                                        canvas.phase = 100;
                                                        break handleKeys;
                                                    }

                                                    // animStep 0 and sub-state 15 open the rider choice
                                                    // screen at its first frame.
                                                    canvas.animStep = 0;
                                                    canvas.phase = 10;
                                                    canvas.subState = 15;
                                                    canvas.cursor = 0;
                                                    break handleKeys;

                                                // Entry 1 goes to phase 13 with savedPhase 3 and
                                                // savedSubState 14, which updateState reads as a
                                                // request to load saved progress.
                                                case 1:
                                                    canvas.cursor = 0;
                                                    canvas.savedPhase = canvas.phase;
                                                    canvas.savedSubState = canvas.subState;
                                                    canvas.phase = 13;
                                                    break handleKeys;

                                                // Entry 2 opens options with the cursor on row 1,
                                                // the only row its keys act on; the current values
                                                // are copied first so back can restore them.
                                                case 2:
                                                    canvas.animStep = 0;
                                                    canvas.savedOptions[0] = canvas.level;
                                                    canvas.savedOptions[1] = canvas.steeringAssist;
                                                    canvas.phase = 5;
                                                    canvas.cursor = 1;
                                                    break handleKeys;

                                                // Entry 3 opens page 60 of phase 6; its back key
                                                // finds savedPhase 3 and returns to this menu.
                                                case 3:
                                                    canvas.selection = 0;
                                                    canvas.cursor = 0;
                                                    canvas.savedPhase = canvas.phase;
                                                    canvas.savedSubState = canvas.subState;
                                                    canvas.phase = 6;
                                                    canvas.subState = 60;
                                                    break handleKeys;

                                                // Entry 4 opens phase 7 on its first page;
                                                // currentPage is static, so it is reset here rather
                                                // than kept from the last visit.
                                                case 4:
                                                    canvas.selection = 0;
                                                    canvas.cursor = 0;
                                                    currentPage = 0;
                                                    canvas.savedPhase = canvas.phase;
                                                    canvas.savedSubState = canvas.subState;
                                                    canvas.phase = 7;
                                                    break handleKeys;

                                                case 5:
                                                    // Entry 5 keeps cursor 5, which phase 8 uses to pick
                                                    // its generic layout and to let KEY_NUM1 request
                                                    // exit.
                                                    canvas.renderer.clearWrappedLines();
                                                    canvas.savedPhase = canvas.phase;
                                                    canvas.savedSubState = canvas.subState;
                                                    canvas.phase = 8;
                                                    // pendingAction 0 gives the plain phase 8 prompt.
                                                    // Only value 4 enables the reset path under KEY_NUM1.
                                                    canvas.pendingAction = 0;
                                                    break handleKeys;

                                                default:
                                                    break handleKeys;
                                            }

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            // Number keys 2, 4, 6 and 8 are rewritten to the
                                            // matching game action, because stepCursor tests only
                                            // game actions.
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Limits 0 and 5: left and right keep selection at 0,
                                            // while up and down move the cursor through the six
                                            // entries.
                                            canvas.stepCursor(0, 5, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                default:
                                    break handleKeys;
                            }

                        // Options screen. A back key restores the saved values. Confirm passes the
                        // edited values to the config store. Both return to the main menu with
                        // animStep 4.
                        case 5:
                        {

                            switch (canvas.keyAction)
                            {
                                // -8 and -7 both act as back here; the saved values are copied
                                // over the edits before leaving.
                                case -8:
                                case -7:
                                    canvas.level = canvas.savedOptions[0];
                                    canvas.steeringAssist = canvas.savedOptions[1];
                                    // animStep 4 makes the main menu draw its strip at once, since
                                    // the strip appears only above 3.
                                    canvas.animStep = 4;
                                    canvas.selection = 0;
                                    canvas.cursor = 0;
                                    canvas.phase = 3;
                                    canvas.subState = 14;
                                    break handleKeys;

                                case -6:
                                case FIRE:
                                case KEY_NUM5:
                                {
                                    // saveConfig(this) runs before the menu state is reset, so it saves
                                    // the edited level and steeringAssist.
                                    canvas.gameState.saveConfig(canvas);
                                    canvas.animStep = 4;
                                    canvas.selection = 0;
                                    canvas.cursor = 0;
                                    canvas.phase = 3;
                                    canvas.subState = 14;
                                    break handleKeys;
                                }

                                case LEFT:
                                case RIGHT:
                                case KEY_NUM4:
                                case KEY_NUM6:
                                    switch (canvas.cursor)
                                    {
                                        case 1:
                                            // steeringAssist only ever toggles between 0 and 1. Later
                                            // code tests it against 1 to turn on steering.
                                            if (canvas.steeringAssist == 1)
                                            {
                                                canvas.steeringAssist = 0;
                                                break handleKeys;
                                            }

                                            canvas.steeringAssist = 1;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }

                                default:
                                    break handleKeys;
                            }
                        }

                        // Phase 6: sub-state 60 is an index and 61 to 65 are the pages it opens.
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

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            // Back from a page returns to the index; back from the
                                            // index returns to the screen that opened phase 6, or
                                            // to the in-game menu when it was opened during a ride
                                            // in phase 10 or 11.
                                            if (canvas.subState == 60)
                                            {
                                                if (canvas.savedPhase != 10 && canvas.savedPhase != 11)
                                                {
                                                    canvas.cursor = 0;
                                                    canvas.phase = canvas.savedPhase;
                                                    canvas.subState = canvas.savedSubState;
                                                    break handleKeys;
                                                }

                                                canvas.cursor = 0;
                                                canvas.phase = 12;
                                                break handleKeys;
                                            }

                                            canvas.selection = 0;
                                            canvas.cursor = 0;
                                            canvas.phase = 6;
                                            canvas.subState = 60;
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            if (canvas.subState == 60)
                                            {
                                                // Cursor rows 0 to 4 open pages 61 to 65 in order.
                                                switch (canvas.cursor)
                                                {
                                                    case 0:
                                                        canvas.subState = 61;
                                                        break;
                                                    case 1:
                                                        canvas.subState = 62;
                                                        break;
                                                    case 2:
                                                        canvas.subState = 63;
                                                        break;
                                                    case 3:
                                                        canvas.subState = 64;
                                                        break;
                                                    case 4:
                                                        canvas.subState = 65;
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                // Wrapped lines, cursor and selection are cleared so
                                                // the page opens at its start with its own text.
                                                canvas.renderer.clearWrappedLines();
                                                canvas.selection = 0;
                                                canvas.cursor = 0;
                                            }

                                            break handleKeys;

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                // On most pages, KEY_NUM6 stays unmapped and KEY_NUM4 is
                                                // mapped only on page 63. Only page 63 uses left and
                                                // right. On the other pages these number keys reach
                                                // stepCursor unchanged.
                                                if (canvas.subState == 63)
                                                {
                                                    canvas.keyAction = RIGHT;
                                                }
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4 && canvas.subState == 63)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Page 63 scrolls with up and down and turns between
                                            // sub-pages 0 to 2 with left and right; a turn clears
                                            // the wrapped lines and cursor so the new sub-page
                                            // starts at its top.
                                            if (canvas.subState == 63)
                                            {
                                                if (canvas.keyAction == LEFT || canvas.keyAction == RIGHT)
                                                {
                                                    canvas.renderer.clearWrappedLines();
                                                    canvas.cursor = 0;
                                                }

                                                canvas.stepCursor(2, canvas.scrollLimit, canvas.keyAction);
                                                break handleKeys;
                                            }

                                            if (canvas.subState == 65)
                                            {
                                                canvas.stepCursor(0, canvas.scrollLimit, canvas.keyAction);
                                                break handleKeys;
                                            }

                                            if (canvas.subState == 64)
                                            {
                                                canvas.stepCursor(0, 1, canvas.keyAction);
                                                break handleKeys;
                                            }

                                            // The index uses cursor 0 to 4 for its five entries.
                                            canvas.stepCursor(2, 4, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                default:
                                    break handleKeys;
                            }

                        // Phase 7: back returns straight to the main menu, and up and down move
                        // currentPage within 0 to pageCount minus 1.
                        case 7:
                        {

                            switch (canvas.keyAction)
                            {
                                case -8:
                                case -7:
                                    canvas.cursor = 0;
                                    canvas.phase = 3;
                                    canvas.subState = 14;
                                    break handleKeys;

                                case UP:
                                case KEY_NUM2:
                                    if (--currentPage <= 0)
                                    {
                                        currentPage = 0;
                                    }

                                    break handleKeys;

                                case DOWN:
                                case KEY_NUM8:
                                    if (++currentPage >= pageCount)
                                    {
                                        currentPage = pageCount - 1;
                                    }

                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }
                        }

                        // Prompt overlay. Variants in use: the start prompt from the main menu
                        // (saved 3/14, cursor 0, pendingAction 4), the generic prompt from main
                        // menu entry 5 (cursor 5), the load-failure prompt (cursor 1), the locked
                        // rider prompt (saved 10/15, pendingAction 5) and the leave prompt from
                        // the in-game menu (saved 10 or 11, cursor 3).
                        case 8:
                        {

                            switch (canvas.keyAction)
                            {
                                case -8:
                                case -7:
                                    // A back key falls through to the restore only when the
                                    // condition below holds. The prompt stays open in three cases: phase
                                    // 10 or 11 with cursor 4; saved phase 3 with cursor 0 or 5 but
                                    // not 1; or saved phase 10, sub-state 15, with any
                                    // cursor. In every other case the prompt is
                                    // closed.
                                    if ((canvas.savedPhase != 10 && canvas.savedPhase != 11 || canvas.cursor != 4)
                                            && (canvas.savedPhase != 3 || canvas.cursor != 5 && canvas.cursor != 0)
                                            && (canvas.savedPhase == 3 && canvas.cursor == 1 || canvas.savedPhase != 10 || canvas.savedSubState != 15))
                                    {
                                        break;
                                    }

                                    break handleKeys;

                                // Confirm matters for only two variants: from the main menu with
                                // cursor 6 it requests exit, and the locked rider prompt closes
                                // back to the rider choice. Every other prompt ignores confirm and
                                // waits for a number key or back.
                                case -6:
                                case FIRE:
                                case KEY_NUM5:
                                    if (canvas.savedPhase == 3)
                                    {
                                        switch (canvas.cursor)
                                        {
                                            case 6:
                                                canvas.exitRequested = 1;
                                                break handleKeys;

                                            default:
                                                break handleKeys;
                                        }
                                    }

                                    if (canvas.savedPhase == 10 && canvas.savedSubState == 15 && canvas.pendingAction == 5)
                                    {
                                        canvas.phase = canvas.savedPhase;
                                        canvas.subState = canvas.savedSubState;
                                    }

                                    break handleKeys;

                                // From the main menu with pendingAction 4, KEY_NUM1
                                // erases progress, saves, and starts at phase 10, sub-state 15.
                                case KEY_NUM1:
                                    if (canvas.savedPhase == 3 && canvas.savedSubState == 14)
                                    {
                                        if (canvas.pendingAction == 4)
                                        {
                                            // saveExists is set to 0 before saveConfig(this) runs.
                                            Assets.stats[0] = 0;
                                            Assets.multiplier = 1;
                                            canvas.animStep = 0;
                                            GameState.resetStats();
                                            Assets.clearInventory();
                                            canvas.gameState.deleteStore("motSave");
                                            canvas.saveExists = 0;
                                            canvas.gameState.saveConfig(canvas);
                                            canvas.phase = 10;
                                            canvas.subState = 15;
                                            canvas.pendingAction = 0;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;
                                        }

                                        // Without pendingAction 4, KEY_NUM1 on a main menu prompt
                                        // requests exit unless it is the load-failure prompt
                                        // (cursor 1).
                                        if (canvas.savedPhase == 3 && canvas.cursor != 1)
                                        {
                                            canvas.exitRequested = 1;
                                        }

                                        break handleKeys;
                                    }

                                    // From phase 10 or 11, KEY_NUM1 works only with the cursor on
                                    // row 3. It unmutes, reapplies the theme for stats[0], and
                                    // goes to phase 13.
                                    if (canvas.savedPhase != 10 && canvas.savedPhase != 11 || canvas.cursor != 3)
                                    {
                                        break handleKeys;
                                    }

                                    canvas.setMuted(false);
                                    canvas.cursor = 0;
                                    canvas.animStep = 4;
                                    canvas.setTheme(Assets.stats[0]);
                                    // savedPhase becomes 8 just before phase 13, so updateState's
                                    // case 8 frees the images and returns to the main menu instead
                                    // of to the ride.
                                    canvas.savedPhase = canvas.phase;
                                    canvas.phase = 13;
                                    break handleKeys;

                                // KEY_NUM2 leaves the prompt through the shared restore in two
                                // cases: phase 10 or 11 with cursor 3, or saved phase 3 with a
                                // cursor other than 1.
                                case KEY_NUM2:
                                    if ((canvas.savedPhase != 10 && canvas.savedPhase != 11 || canvas.cursor != 3)
                                            && (canvas.savedPhase != 3 || canvas.cursor == 1))
                                    {
                                        break handleKeys;
                                    }

                                    break;

                                default:
                                    break handleKeys;
                            }

                            // Shared exit for back and KEY_NUM2: the cursor resets and the saved
                            // screen comes back.
                            canvas.cursor = 0;
                            canvas.phase = canvas.savedPhase;
                            canvas.subState = canvas.savedSubState;
                            break;
                        }

                        // Phase 9 is the pause screen set at the end of a frame. Confirm returns
                        // to the phase and sub-state saved in pausedPhase and pausedSubState.
                        case 9:
                        {

                            switch (canvas.keyAction)
                            {
                                case -6:
                                case FIRE:
                                case KEY_NUM5:
                                    canvas.phase = canvas.pausedPhase;
                                    canvas.subState = canvas.pausedSubState;
                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }
                        }

                        case 10:
                            switch (canvas.subState)
                            {
                                case 15:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        // Back from the rider choice goes through phase 13, whose
                                        // case for 10/15 frees images, applies the saved rider's
                                        // theme and returns to the main menu after one tick.
                                        case -8:
                                        case -7:
                                        {
                                            canvas.cursor = 0;
                                            canvas.animStep = 4;
                                            canvas.savedPhase = canvas.phase;
                                            canvas.savedSubState = canvas.subState;
                                            canvas.phase = 13;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;
                                        }

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                        {
                                            // Riders unlock two at a time: with multiplier m,
                                            // selections 0 to 2m - 1 may be taken. For example,
                                            // multiplier 2 allows 0 to 3, and choosing 5 opens the
                                            // locked prompt with pendingAction 5.
                                            if ((Assets.multiplier << 1) - 1 < canvas.selection)
                                            {
                                                canvas.savedPhase = canvas.phase;
                                                canvas.savedSubState = canvas.subState;
                                                canvas.phase = 8;
                                                canvas.pendingAction = 5;
                                            }
                                            else
                                            {
                                                canvas.cursor = 0;

                                                // Picking a different rider restarts stats[1] at 1;
                                                // picking the one already stored keeps it.
                                                if (Assets.stats[0] != canvas.selection)
                                                {
                                                    Assets.stats[0] = canvas.selection;
                                                    Assets.stats[1] = 1;
                                                }

                                                canvas.animStep = 0;
                                                canvas.subState = 16;
                                                canvas.pendingAction = 0;
                                            }

                                            // The dialog and its image are dropped whichever way
                                            // confirm went, so main menu entry 0 no longer diverts
                                            // to phase 100.
                                            if (canvas.background != null)
                                            {
                                                canvas.background = null;
                                            }

                                            if (canvas.dialog != null)
                                            {
                                                canvas.dialog = null;
                                            }

                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;
                                        }

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Limits 7 and 7: left and right pick one of eight
                                            // riders, selection 0 to 7.
                                            canvas.stepCursor(7, 7, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 16:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        // Back returns to the rider choice with selection reset to
                                        // 0, not to the rider that was chosen.
                                        case -8:
                                        case -7:
                                            canvas.selection = 0;
                                            canvas.cursor = 0;
                                            canvas.phase = 10;
                                            canvas.subState = 15;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // Confirm sets selection 1000 before the loading step,
                                            // so the hub on sub-state 17 opens with the chosen
                                            // rider's popup text showing until a key clears it.
                                            canvas.animStep = 0;
                                            canvas.selection = 1000;
                                            canvas.savedPhase = canvas.phase;
                                            canvas.savedSubState = canvas.subState;
                                            canvas.phase = 13;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Up and down scroll the wrapped description; the
                                            // limit comes from the previous frame's drawMenuList.
                                            canvas.stepCursor(0, canvas.scrollLimit, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 17:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        // Back returns to the rider choice; with a save present
                                        // cursor becomes 1 and selection 0, otherwise both keep
                                        // their values.
                                        case -8:
                                        case -7:
                                            if (canvas.saveExists == 1)
                                            {
                                                canvas.cursor = 1;
                                                canvas.selection = 0;
                                            }

                                            canvas.phase = 10;
                                            canvas.subState = 15;
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // With the popup open (selection 1000), confirm only
                                            // closes it through the reset below; the highlighted
                                            // row acts on a later press.
                                            if (canvas.selection != 1000)
                                            {
                                                switch (canvas.cursor)
                                                {
                                                    // Row 0 picks the stage through Assets.selectStage
                                                    // and shows its summary on sub-state 19.
                                                    case 0:
                                                        Assets.selectStage();
                                                        canvas.animStep = 0;
                                                        canvas.cursor = 0;
                                                        canvas.subState = 19;
                                                        break;

                                                    case 1:
                                                        canvas.animStep = 0;
                                                        // Both selection and selectionLimit start at stats[3], so
                                                        // the list on sub-state 42 opens on the current
                                                        // entry.
                                                        canvas.selection = canvas.selectionLimit = Assets.stats[3];
                                                        canvas.cursor = 0;
                                                        canvas.phase = 11;
                                                        canvas.subState = 42;
                                                        // Row 1 leaves with break handleKeys, so the reset
                                                        // of selection below does not undo the stats[3]
                                                        // value it has just set.
                                                        break handleKeys;

                                                    // Rows 2 and 3 open the two item screens, 21 and 22,
                                                    // on tab 0 because selection is reset below.
                                                    case 2:
                                                        canvas.animStep = 0;
                                                        canvas.cursor = 0;
                                                        canvas.phase = 10;
                                                        canvas.subState = 21;
                                                        break;

                                                    case 3:
                                                        canvas.animStep = 0;
                                                        canvas.cursor = 0;
                                                        canvas.phase = 10;
                                                        canvas.subState = 22;
                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }

                                            // Every path that reaches here sets selection to 0,
                                            // which also closes the popup.
                                            canvas.selection = 0;
                                            break handleKeys;

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Rows 0 to 3; left and right cannot move selection
                                            // because its limit is 0, and it is then forced to 0
                                            // anyway.
                                            canvas.stepCursor(0, 3, canvas.keyAction);
                                            canvas.selection = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 19:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas.animStep = 0;
                                            canvas.phase = 10;
                                            canvas.subState = 17;
                                            canvas.cursor = 0;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // Confirm opens the stage details on sub-state 20 with
                                            // selection 1000, so its popup shows first.
                                            canvas.animStep = 0;
                                            canvas.cursor = 0;
                                            canvas.selection = 1000;
                                            canvas.phase = 10;
                                            canvas.subState = 20;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Limits 4 and 0: left and right step selection from 0
                                            // to 4, while up and down keep the cursor at 0.
                                            canvas.stepCursor(4, 0, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 20:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas.phase = 10;
                                            canvas.subState = 19;
                                            canvas.renderer.clearWrappedLines();
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // Confirm starts the stage through phase 13;
                                            // updateState's 10/20 case calls startStage and opens
                                            // the countdown on sub-state 29.
                                            canvas.animStep = 0;
                                            canvas.selection = 0;
                                            canvas.loadingTicks = 0;
                                            canvas.savedPhase = canvas.phase;
                                            canvas.savedSubState = canvas.subState;
                                            canvas.phase = 13;
                                            break handleKeys;

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            // While the popup is open the first direction key only
                                            // closes it; the cursor moves on later presses.
                                            if (canvas.selection != 1000)
                                            {
                                                if (canvas.keyAction == KEY_NUM2)
                                                {
                                                    canvas.keyAction = UP;
                                                }
                                                else if (canvas.keyAction == KEY_NUM6)
                                                {
                                                    canvas.keyAction = RIGHT;
                                                }
                                                else if (canvas.keyAction == KEY_NUM8)
                                                {
                                                    canvas.keyAction = DOWN;
                                                }
                                                else if (canvas.keyAction == KEY_NUM4)
                                                {
                                                    canvas.keyAction = LEFT;
                                                }

                                                canvas.stepCursor(0, 7, canvas.keyAction);
                                            }

                                            canvas.selection = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 21:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            canvas.cursor = 0;
                                            // saveProgress(this) runs before leaving sub-state 21 or 22,
                                            // so the progress is saved whichever screen was viewed.
                                            canvas.gameState.saveProgress(canvas);
                                            canvas.phase = 10;
                                            canvas.subState = 17;
                                            break handleKeys;
                                        }

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // The selection flag picks which call fills
                                            // pendingAction. With selection 0, buy is given
                                            // the cursor plus 1; otherwise sell is given the
                                            // raw cursor. Sub-state 23 then draws a different
                                            // panel for each.
                                            if (canvas.selection == 0)
                                            {
                                                canvas.pendingAction = canvas.gameState.buy(canvas.cursor + 1);
                                            }
                                            else
                                            {
                                                canvas.pendingAction = canvas.gameState.sell(canvas.cursor);
                                            }

                                            canvas.savedPhase = canvas.phase;
                                            canvas.savedSubState = canvas.subState;
                                            canvas.subState = 23;
                                            break handleKeys;

                                        case UP:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }

                                            // The cursor range depends on the view: 0 to 8 when
                                            // selection is 0, otherwise 0 to 5. Drawing on
                                            // sub-state 23 reads Assets.itemCosts at cursor plus 1, so
                                            // the first range reaches row 9.
                                            if (canvas.selection == 0)
                                            {
                                                canvas.stepCursor(0, 8, canvas.keyAction);
                                                break handleKeys;
                                            }

                                            canvas.stepCursor(0, 5, canvas.keyAction);
                                            break handleKeys;

                                        case LEFT:
                                        case RIGHT:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                            if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // Left and right flip selection between 0 and 1, the
                                            // two tabs, and the cursor restarts at the top of the
                                            // new list.
                                            canvas.stepCursor(1, 0, canvas.keyAction);
                                            canvas.cursor = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 22:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                        {
                                            canvas.cursor = 0;
                                            canvas.gameState.saveProgress(canvas);
                                            canvas.phase = 10;
                                            canvas.subState = 17;
                                            break handleKeys;
                                        }

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // Only tab 0 acts on confirm: GameState.equip gets the
                                            // cursor row and the detail panel opens. On tab 1
                                            // confirm does nothing.
                                            if (canvas.selection == 0)
                                            {
                                                GameState.equip(canvas.cursor);
                                                canvas.savedPhase = canvas.phase;
                                                canvas.savedSubState = canvas.subState;
                                                canvas.subState = 23;
                                            }

                                            break handleKeys;

                                        case UP:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }

                                            // Tab 0 has rows 0 to 5 and tab 1 rows 0 to 4,
                                            // matching the arrows drawBoardScreen shows.
                                            if (canvas.selection == 0)
                                            {
                                                canvas.stepCursor(0, 5, canvas.keyAction);
                                                break handleKeys;
                                            }

                                            canvas.stepCursor(0, 4, canvas.keyAction);
                                            break handleKeys;

                                        case LEFT:
                                        case RIGHT:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                            if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            canvas.stepCursor(1, 0, canvas.keyAction);
                                            canvas.cursor = 0;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                // Sub-state 23 is a detail overlay over 21 or 22. savedSubState
                                // records which one, for both drawing and return.
                                case 23:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            canvas.phase = canvas.savedPhase;
                                            canvas.subState = canvas.savedSubState;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 24:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // Confirm leaves the final screen for the rider choice
                                            // with animStep 0.
                                            canvas.animStep = 0;
                                            canvas.phase = 10;
                                            canvas.subState = 15;
                                            break handleKeys;

                                        case UP:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }

                                            // Up and down scroll the wrapped text of sub-state 24,
                                            // limited by the previous frame's scrollLimit.
                                            canvas.stepCursor(0, canvas.scrollLimit, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 26:
                                    // On the player's turn (gameState.playerTurn), key handling is handed to
                                    // handleKey. Otherwise keys on sub-state 26 are ignored
                                    // here.
                                    if (canvas.gameState.playerTurn)
                                    {
                                        canvas.handleKey();
                                    }

                                    break handleKeys;

                                case 30:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // At most four keys are buffered per round, and none
                                            // while gameState.trickPerformed is set. Keys pressed beyond
                                            // that are dropped.
                                            if (!canvas.gameState.trickPerformed && canvas.gameState.sequenceLength < 4)
                                            {
                                                canvas.gameState.moves[canvas.gameState.sequenceLength++] = canvas.keyAction;
                                            }

                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 32:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -7:
                                            // The back key on results only acts when gameState.outcome is not 0.
                                            if (canvas.gameState.outcome != 0)
                                            {
                                                canvas.setMuted(false);
                                                canvas.gameState.saveProgress(canvas);
                                                canvas.phase = 10;
                                                canvas.subState = 19;
                                            }

                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            if (canvas.gameState.outcome == 0)
                                            {
                                                // The results are committed only when points and
                                                // spareTime are both 0. Otherwise confirm just marks
                                                // the results as fully shown, which stops the
                                                // every-other-frame animation.
                                                if (canvas.gameState.points == 0 && canvas.gameState.spareTime == 0)
                                                {
                                                    Assets.updateMultiplier();
                                                    Assets.records[Assets.stats[1] - 1][0] = canvas.gameState.points;
                                                    Assets.records[Assets.stats[1] - 1][1] = canvas.gameState.spareTime;
                                                    Assets.records[Assets.stats[1] - 1][2] = canvas.gameState.rank;
                                                    Assets.stats[7] += canvas.gameState.bonus;
                                                    canvas.animStep = 0;

                                                    // Finishing with stats[1] at 11 or above and rank 3
                                                    // or better restarts stats[1] at 1 and shows
                                                    // sub-state 24; any other result advances stats[1]
                                                    // by one, up to 11, and returns to the stage summary
                                                    // on sub-state 19.
                                                    if (Assets.stats[1] >= 11 && canvas.gameState.rank <= 3)
                                                    {
                                                        Assets.stats[1] = 1;
                                                        canvas.setMuted(false);
                                                        canvas.renderer.clearWrappedLines();
                                                        canvas.phase = 10;
                                                        canvas.subState = 24;
                                                    }
                                                    else
                                                    {
                                                        if (canvas.gameState.outcome == 0 && Assets.stats[1] < 11)
                                                        {
                                                            Assets.stats[1]++;
                                                        }

                                                        canvas.setMuted(false);
                                                        canvas.phase = 10;
                                                        canvas.subState = 19;
                                                    }

                                                    // The progress save and Assets.selectStage run on both paths,
                                                    // after the new sub-state is chosen.
                                                    canvas.gameState.saveProgress(canvas);
                                                    // resultsShown goes back to 0 so the next results
                                                    // start at the slower pace.
                                                    canvas.resultsShown = 0;
                                                    Assets.selectStage();
                                                    break handleKeys;
                                                }

                                                if (canvas.resultsShown == 0)
                                                {
                                                    canvas.resultsShown = 1;
                                                }

                                                break handleKeys;
                                            }

                                            // A nonzero outcome sends confirm to the stage details
                                            // on sub-state 20 without saving, while back sends it
                                            // to the summary on 19 after a progress save.
                                            canvas.setMuted(false);
                                            canvas.phase = 10;
                                            canvas.subState = 20;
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
                                    if (canvas.gameState.playerTurn)
                                    {
                                        canvas.handleKey();
                                        break handleKeys;
                                    }

                                    if (canvas.keyAction != -8 && canvas.keyAction != -6)
                                    {
                                        break handleKeys;
                                    }

                                    // During the rival's turn only -6 or -8 does anything: it
                                    // unmutes and opens the in-game menu with this sub-state saved
                                    // for resume.
                                    canvas.setMuted(false);
                                    canvas.savedPhase = canvas.phase;
                                    canvas.savedSubState = canvas.subState;
                                    canvas.phase = 12;
                                    break handleKeys;

                                case 42:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            // Back returns to the hub on sub-state 17.
                                            canvas.animStep = 0;
                                            canvas.phase = 10;
                                            canvas.subState = 17;
                                            canvas.cursor = 0;
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            // Confirm stores the listed role as
                                            // GameState.roleIndex and loads the round through
                                            // phase 13; updateState's 11/42 case calls startRound
                                            // and opens the countdown on sub-state 29.
                                            GameState.roleIndex = canvas.selection;
                                            canvas.loadingTicks = 0;
                                            canvas.savedPhase = canvas.phase;
                                            canvas.savedSubState = canvas.subState;
                                            canvas.phase = 13;
                                            canvas.selection = 0;
                                            break handleKeys;

                                        case UP:
                                        case LEFT:
                                        case RIGHT:
                                        case DOWN:
                                        case KEY_NUM2:
                                        case KEY_NUM4:
                                        case KEY_NUM6:
                                        case KEY_NUM8:
                                            if (canvas.keyAction == KEY_NUM2)
                                            {
                                                canvas.keyAction = UP;
                                            }
                                            else if (canvas.keyAction == KEY_NUM6)
                                            {
                                                canvas.keyAction = RIGHT;
                                            }
                                            else if (canvas.keyAction == KEY_NUM8)
                                            {
                                                canvas.keyAction = DOWN;
                                            }
                                            else if (canvas.keyAction == KEY_NUM4)
                                            {
                                                canvas.keyAction = LEFT;
                                            }

                                            // The limit is recomputed on every move: stats[3] = 2
                                            // allows entries 0 to 3, and stats[3] = 9 is capped at
                                            // 8.
                                            canvas.selectionLimit = Assets.stats[3] + 1;

                                            if (canvas.selectionLimit > 8)
                                            {
                                                canvas.selectionLimit = 8;
                                            }

                                            canvas.stepCursor(canvas.selectionLimit, 0, canvas.keyAction);
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 43:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -8:
                                        case -7:
                                            canvas.animStep = 0;
                                            canvas.phase = 11;
                                            canvas.subState = 42;
                                            canvas.cursor = 0;
                                            break handleKeys;

                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                            canvas.selection = 0;
                                            canvas.loadingTicks = 0;
                                            canvas.savedPhase = canvas.phase;
                                            canvas.savedSubState = canvas.subState;
                                            canvas.phase = 13;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }
                                }

                                case 44:
                                {

                                    switch (canvas.keyAction)
                                    {
                                        case -6:
                                        case FIRE:
                                        case KEY_NUM5:
                                        {
                                            canvas.setMuted(false);
                                            canvas.subState = 42;

                                            // duelWon is read from gameState. A successful round
                                            // raises stats[3] to the entry's level when the entry
                                            // is above it, and adds the entry's value to stats[7].
                                            // Otherwise that value is subtracted, with stats[7]
                                            // never going below 0.
                                            if (canvas.gameState.duelWon)
                                            {
                                                // For example, stats[3] 2 and an entry whose level
                                                // is 4 raise stats[3] to 4, put the list on entry 4
                                                // and allow entries up to 5.
                                                if (Assets.stats[3] < Assets.roleTable[GameState.roleIndex][3] + 1)
                                                {
                                                    // selectionLimit is recomputed from the new level with the
                                                    // same cap of 8 used on sub-state 42.
                                                    canvas.selection = Assets.stats[3] = Assets.roleTable[GameState.roleIndex][3];
                                                    canvas.selectionLimit = canvas.selection + 1;

                                                    if (canvas.selectionLimit > 8)
                                                    {
                                                        canvas.selectionLimit = 8;
                                                    }
                                                }

                                                Assets.stats[7] += Assets.roleTable[GameState.roleIndex][4];
                                            }
                                            else
                                            {
                                                Assets.stats[7] -= Assets.roleTable[GameState.roleIndex][4];

                                                if (Assets.stats[7] < 0)
                                                {
                                                    Assets.stats[7] = 0;
                                                }
                                            }

                                            // The progress save runs after the stats change, on both
                                            // paths.
                                            canvas.gameState.saveProgress(canvas);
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
                        // toggles steeringAssist with left or right.
                        case 12:
                        {

                            switch (canvas.keyAction)
                            {
                                case -6:
                                case FIRE:
                                case KEY_NUM5:
                                {
                                    switch (canvas.cursor)
                                    {
                                        case 0:
                                            // Row 0 resumes the saved ride; sound is unmuted only
                                            // when level is not 1.
                                            if (canvas.level != 1)
                                            {
                                                canvas.setMuted(false);
                                            }

                                            canvas.phase = canvas.savedPhase;
                                            canvas.subState = canvas.savedSubState;
                                            break;

                                        case 1:
                                            // Row 1 opens the phase 6 index; savedPhase still
                                            // holds 10 or 11, so back from the index returns to
                                            // this menu.
                                            canvas.cursor = 0;
                                            canvas.phase = 6;
                                            canvas.subState = 60;
                                            break;

                                        case 3:
                                            // Row 3 opens the phase 8 prompt with cursor still 3,
                                            // the value its KEY_NUM1 and KEY_NUM2 handling look
                                            // for.
                                            canvas.renderer.clearWrappedLines();
                                            canvas.phase = 8;
                                            break;

                                        default:
                                            break;
                                    }

                                    // saveConfig(this) runs on every confirm, including rows 1 and 3
                                    // and the row 2 no-op, so the store gets the current option
                                    // values.
                                    canvas.animStep = 0;
                                    canvas.gameState.saveConfig(canvas);
                                    break handleKeys;
                                }

                                case UP:
                                case KEY_NUM2:
                                    // Up and down move the cursor here by hand within rows 0 to 3
                                    // instead of through stepCursor.
                                    if (canvas.cursor > 0)
                                    {
                                        canvas.cursor--;
                                    }

                                    break handleKeys;

                                case LEFT:
                                case RIGHT:
                                case KEY_NUM4:
                                case KEY_NUM6:
                                    switch (canvas.cursor)
                                    {
                                        case 2:
                                            if (canvas.steeringAssist == 1)
                                            {
                                                canvas.steeringAssist = 0;
                                                break handleKeys;
                                            }

                                            canvas.steeringAssist = 1;
                                            break handleKeys;

                                        default:
                                            break handleKeys;
                                    }

                                case DOWN:
                                case KEY_NUM8:
                                    if (canvas.cursor < 3)
                                    {
                                        canvas.cursor++;
                                    }

                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }
                        }

                        case 100:
                            switch (canvas.keyAction)
                            {
                                case -7:
                                    // The soft keys hand the dialog an action object for cancel
                                    // (-7) or confirm; phase stays 100 in this handler, so leaving
                                    // it is up to the dialog and those actions.
                                    canvas.dialog.setCancel(new ContinueAction(canvas));
                                    break handleKeys;

                                case -6:
                                case FIRE:
                                case KEY_NUM5:
                                    canvas.dialog.setConfirm(new RestartAction(canvas));
                                    break handleKeys;

                                case UP:
                                case KEY_NUM2:
                                    canvas.dialog.previous();
                                    break handleKeys;

                                case DOWN:
                                case KEY_NUM8:
                                    canvas.dialog.next();
                                    break handleKeys;

                                default:
                                    break handleKeys;
                            }

                        default:
                            break;
                    }

                    // Set after every phase's handling, including phases with no handler, so a key
                    // pressed during a splash or loading screen is dropped rather than kept for
                    // later.
                    canvas.keyConsumed = true;
                }

                // soundPolled is false at start and after each config load or save, so this poll
                // runs on the next frame.
                if (!soundPolled)
                {
                    canvas.soundPolled = true;
                    canvas.soundController.poll();
                }

                // Steering while the option is on: either drift back to the middle lean or follow the held direction.
                if (steeringAssist == 1 && (phase == 10 || phase == 11) && !this.player.airborne && subState == 26)
                {

                    if (autoCenter)
                    {
                        // lean runs from 0 to 6 with 3 as the middle. This branch moves it one step
                        // per frame toward 3; the clamps stop it overshooting. For example, lean 5
                        // goes to 4 and then 3.
                        if (canvas.player.lean < 3)
                        {
                            canvas.player.lean++;

                            if (canvas.player.lean > 3)
                            {
                                canvas.player.lean = 3;
                            }
                        }
                        else if (canvas.player.lean > 3)
                        {
                            canvas.player.lean--;

                            if (canvas.player.lean < 3)
                            {
                                canvas.player.lean = 3;
                            }
                        }

                        // direction is cleared while centring, so a direction from an earlier
                        // press does not resume when a key with no direction, such as FIRE, is
                        // held next.
                        canvas.direction = 99;
                    }
                    else
                    {
                        switch (canvas.direction)
                        {
                            // Directions 0 and 1 move the lean within 0 to 6. Directions 2 and 3
                            // move gameState.stepInterval within 1 to 9. Reaching 9 ends the round on
                            // sub-state 31.
                            case 0:
                                canvas.player.lean--;

                                if (canvas.player.lean < 0)
                                {
                                    canvas.player.lean = 0;
                                }

                                break;

                            case 1:
                                canvas.player.lean++;

                                if (canvas.player.lean > 6)
                                {
                                    canvas.player.lean = 6;
                                }

                                break;

                            case 2:
                                canvas.gameState.stepInterval--;

                                if (canvas.gameState.stepInterval < 1)
                                {
                                    canvas.gameState.stepInterval = 1;
                                }

                                break;

                            case 3:
                                canvas.gameState.stepInterval++;

                                if (canvas.gameState.stepInterval > 9)
                                {
                                    canvas.gameState.stepInterval = 9;
                                }

                                break;

                            default:
                                break;
                        }
                    }
                }

                render:
                switch (phase)
                {
                    // Phases -2, -1 and 1 show the splash image while animStep counts past 30,
                    // then release it and move on: -2 to -1, -1 to 1, and 1 to the phase 13
                    // loading step with savedPhase 1.
                    case -2:
                    {

                        if (++canvas.animStep > 30)
                        {
                            Assets.releaseMenuImage();
                            canvas.resources.loadByCode(-1);
                            canvas.animStep = 0;
                            canvas.phase = -1;
                            break;
                        }

                        canvas.drawSplash();
                        break;
                    }

                    case -1:
                    {

                        if (++canvas.animStep > 30)
                        {
                            Assets.releaseMenuImage();
                            canvas.resources.loadByCode(1);
                            canvas.animStep = 0;
                            canvas.phase = 1;
                            break;
                        }

                        canvas.drawSplash();
                        break;
                    }

                    // Phase 0 rebuilds everything through initialize, which ends on phase -1 with
                    // animStep 41, so phase -1 passes at once to phase 1.
                    case 0:
                        canvas.initialize();
                        break;

                    case 1:
                    {

                        if (++canvas.animStep > 30)
                        {
                            Assets.releaseMenuImage();
                            // savedPhase 1 makes updateState build the dialog and load the menu
                            // assets before showing the main menu.
                            canvas.savedPhase = canvas.phase;
                            canvas.phase = 13;
                            break;
                        }

                        canvas.drawSplash();
                        break;
                    }

                    case 3:
                        switch (canvas.subState)
                        {
                            case 14:
                            {

                                canvas.graphics.setColor(0x2B313F);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.graphics.drawImage(Assets.menuImageAlt, screenWidth / 2, screenHeight / 2, 3);

                                int footerHeight = fontHeight + 1;

                                canvas.renderer.drawText(canvas.renderer.commonTexts, 3, screenHeight - footerHeight, 0, 0);

                                // Until animStep passes 3 the menu draws only its backdrop and
                                // footer and counts up; callers that set animStep 4 show the strip
                                // at once.
                                if (canvas.animStep > 3)
                                {
                                    // The strip sits above the footer and holds six lines plus 30
                                    // pixels. For example, with fontHeight 12 it is 102 pixels
                                    // tall and starts at 208 - 102 - 13 - 8 = 85.
                                    int stripTop = screenHeight - (6 * fontHeight + 30) - footerHeight - 8;
                                    int stripHeight = 6 * fontHeight + 30;
                                    // Enough 16-pixel columns to pass the right edge; the same
                                    // count is used for rows, and the clip trims any rows below
                                    // the strip.
                                    int columns = screenWidth / 16 + 1;

                                    // Tile the menu strip with 16x16 pieces.
                                    canvas.graphics.setClip(0, stripTop, screenWidth, stripHeight);
                                    canvas.tileColumn = 0;

                                    while (canvas.tileColumn < columns)
                                    {
                                        canvas.tileRow = 0;

                                        while (canvas.tileRow < columns)
                                        {
                                            canvas.graphics.drawImage(Assets.hudImages[28], 0 + (canvas.tileColumn << 4), stripTop + (canvas.tileRow << 4), 20);
                                            canvas.tileRow++;
                                        }

                                        canvas.tileColumn++;
                                    }

                                    canvas.graphics.setClip(0, 0, screenWidth, screenHeight);
                                    canvas.graphics.setColor(0x075879);
                                    // Highlight bar for the cursor row, one fontHeight + 4 step
                                    // per row, starting one pixel above that row's text.
                                    canvas.graphics.fillRect(0, screenHeight - (6 * fontHeight + 26) - footerHeight - 8 + (fontHeight + 4) * canvas.cursor, screenWidth, fontHeight + 2);

                                    // loadCategory returns the number of texts in category 1. The first
                                    // is not drawn as a menu line, hence the decrement.
                                    int lineCount = canvas.renderer.loadCategory(canvas.renderer.pageTexts, 1);
                                    lineCount--;

                                    for (int line = 0; line < lineCount; line++)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 15, screenHeight - (6 * fontHeight + 25) - footerHeight - 8 + (fontHeight + 4) * line, 0,
                                                                    line + 1);
                                    }

                                    break render;
                                }

                                canvas.animStep++;
                                break render;
                            }

                            default:
                                break render;
                        }

                    case 5:
                    {

                        // Options: only the assist row is drawn, with left and right arrows around
                        // the on or off label chosen by steeringAssist.
                        canvas.graphics.setColor(canvas.backgroundColor);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas.drawPanel(0, 0, 0);
                        canvas.drawDialog(canvas.centerX - 60, canvas.centerY - 55, 120, 115, 0, 0, true, true);
                        canvas.graphics.setColor(0x88909D);
                        // Rows are fontHeight + 6 apart from y 71, so cursor 1, the only value
                        // this screen uses, lands on the row drawn at 73 plus one step.
                        canvas.graphics.fillRect(canvas.centerX - 58, 71 + canvas.cursor * (fontHeight + 6), 117, fontHeight + 4);
                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 16);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 73 + (fontHeight + 6), 0, 4);
                        canvas.drawCorner(canvas.centerX + 25, 73 + (fontHeight + 6) + (fontHeight / 2 - 2), 3, 2, 0xFFFFFF);

                        if (canvas.steeringAssist == 0)
                        {
                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 30, 73 + (fontHeight + 6), 0, 7);
                        }
                        else
                        {
                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 30, 73 + (fontHeight + 6), 0, 6);
                        }

                        canvas.drawCorner(canvas.centerX + 50, 73 + (fontHeight + 6) + (fontHeight / 2 - 2), 3, 5, 0xFFFFFF);
                        break;
                    }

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

                                canvas.graphics.setColor(canvas.backgroundColor);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);

                                switch (canvas.subState)
                                {
                                    case 60:
                                    {
                                        // The index: five entries centred, with the highlight
                                        // fontHeight + 4 per row from centerY - 55.
                                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, true, true);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 20);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, 3, 0, 0);
                                        canvas.graphics.setColor(0x88909D);
                                        canvas.graphics.fillRect(2, canvas.centerY - 55 + canvas.cursor * (fontHeight + 4), screenWidth - 4, fontHeight + 2);

                                        for (int row = 0; row < 5; row++)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, screenWidth / 2, canvas.centerY - 55 + row * (fontHeight + 4), 1,
                                                                        row + 1);
                                        }

                                        break render;
                                    }

                                    case 61:
                                    {
                                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 21);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, 3, 0, 0);
                                        // Page 61 is a fixed picture laid out like drawHeader:
                                        // digits, a sample time through drawTimer, the bar images,
                                        // and four numbered callouts joined by lines to the texts
                                        // below.
                                        canvas.renderer.drawDigits(1, 1, 37, 30 + (fontHeight / 2 - 3), 0);
                                        canvas.renderer.drawText(canvas.renderer.commonTexts, 46, 30, 0, 9);
                                        canvas.renderer.drawDigits(3, 1, 53, 30 + (fontHeight / 2 - 3), 0);
                                        canvas.renderer.drawDigits(53, 4, 34, 52, 0);

                                        // subState is 61 here, so drawTimer always draws 1685 and,
                                        // since 61 is neither 26 nor 28, gameState.timeLeft is not
                                        // counted down.
                                        if (canvas.subState != 29)
                                        {
                                            canvas.drawTimer(screenWidth - 15, 31, 1685);
                                        }

                                        canvas.graphics.drawImage(Assets.hudImages[0], screenWidth - 50, 48, 20);
                                        canvas.graphics.drawImage(Assets.hudImages[5], screenWidth - 49, 49, 20);
                                        canvas.graphics.setColor(canvas.accentColor);
                                        canvas.graphics.fillRect(4, canvas.centerY - 25, screenWidth - 10, 12);
                                        canvas.renderer.drawDigits(1, 1, 50, canvas.centerY - 23, 1);
                                        canvas.renderer.drawDigits(2, 1, 28, canvas.centerY - 23, 1);
                                        canvas.renderer.drawDigits(3, 1, screenWidth - 55, canvas.centerY - 23, 1);
                                        canvas.renderer.drawDigits(4, 1, screenWidth - 35, canvas.centerY - 23, 1);
                                        canvas.graphics.setColor(canvas.highlightColor);
                                        canvas.graphics.drawLine(30, 61, 30, canvas.centerY - 25);
                                        canvas.graphics.drawLine(53, 41, 53, canvas.centerY - 25);
                                        canvas.graphics.drawLine(screenWidth - 53, 39, screenWidth - 53, canvas.centerY - 25);
                                        canvas.graphics.drawLine(screenWidth - 35, 60, screenWidth - 35, canvas.centerY - 25);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 21);

                                        for (int row = 0; row < 4; row++)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, canvas.centerY - 10 + row * (fontHeight + 1), 1,
                                                                        row + 1);
                                        }

                                        break render;
                                    }

                                    case 62:
                                    {
                                        // Four framed rows. The first shows the number keys 4 and
                                        // 6 beside the left and right arrows and the second 2 and
                                        // 8 beside up and down, the keys that the handlers in run
                                        // convert to those directions.
                                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 22);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, 3, 0, 0);

                                        for (int row = 0; row < 4; row++)
                                        {
                                            canvas.drawFramedPanel(5, 32 + row * (fontHeight + 15), screenWidth - 10, 50, fontHeight + 4, canvas.accentColor);
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 35, 34 + row * (fontHeight + 15), 1, row + 1);

                                            switch (row)
                                            {
                                                case 0:
                                                    canvas.drawCorner(15, 35 + (fontHeight / 2 - 2), 5, 2, 0xFFFFFF);
                                                    canvas.renderer.drawDigits(4, 1, 20, 35 + (fontHeight / 2 - 3), 1);
                                                    canvas.renderer.drawText(canvas.renderer.commonTexts, 30, 35, 0, 9);
                                                    canvas.drawCorner(40, 35 + (fontHeight / 2 - 2), 5, 5, 0xFFFFFF);
                                                    canvas.renderer.drawDigits(6, 1, 49, 35 + (fontHeight / 2 - 3), 1);
                                                    break;

                                                case 1:
                                                    canvas.drawCorner(15, 45 + (fontHeight / 2 - 2) + 25, 5, 1, 0xFFFFFF);
                                                    canvas.renderer.drawDigits(2, 1, 24, 45 + (fontHeight / 2 - 3) + 25, 1);
                                                    canvas.renderer.drawText(canvas.renderer.commonTexts, 33, 70, 0, 9);
                                                    canvas.drawCorner(45, 45 + (fontHeight / 2 - 2) + 25, 5, 6, 0xFFFFFF);
                                                    canvas.renderer.drawDigits(8, 1, 55, 45 + (fontHeight / 2 - 3) + 25, 1);
                                                    break;

                                                case 2:
                                                    canvas.renderer.drawText(canvas.renderer.commonTexts, 15, 34 + 2 * (fontHeight + 15), 0, 0);
                                                    break;

                                                default:
                                                    canvas.renderer.drawLabel(canvas.renderer.commonTexts, 7, 34 + 3 * (fontHeight + 15), 0, 26);
                                                    break;
                                            }
                                        }

                                        break render;
                                    }

                                    case 63:
                                    {
                                        // Sub-page selection 0 to 2 draws title text selection + 1
                                        // and wrapped text 24 + selection.
                                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 23);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, 3, 0, 0);
                                        canvas.drawFramedPanel(5, canvas.centerY - 65, screenWidth - 10, 100, fontHeight + 4, canvas.accentColor);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, canvas.centerY - 63, 0, canvas.selection + 1);
                                        canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, canvas.centerY - 29, 24 + canvas.selection, 4, canvas.cursor, 1);

                                        int arrowX = canvas.centerX - 10;
                                        int arrowY = screenHeight - 18;
                                        int pageNumber = canvas.selection + 1;
                                        int lastPage = 3;

                                        // A left arrow shows from the second sub-page on and a
                                        // right arrow before the third.
                                        if (pageNumber > 1)
                                        {
                                            canvas.drawCorner(arrowX + 5, arrowY, 5, 2, 0xFFFFFF);
                                        }

                                        if (pageNumber < lastPage)
                                        {
                                            canvas.drawCorner(arrowX + 27, arrowY, 5, 5, 0xFFFFFF);
                                        }

                                        break render;
                                    }

                                    case 64:
                                    {
                                        // Trick list, five rows per view. firstRow is cursor times
                                        // 4, so cursor 0 shows tricks 0 to 4 and cursor 1 shows 4
                                        // to 8; each row has the trick name, its four arrows from
                                        // Assets.trickInputs and its points.
                                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 100, 1, false, true);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 20);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, 3, 0, 4);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 12);

                                        int firstRow;

                                        if ((firstRow = canvas.cursor << 2) > 8)
                                        {
                                            firstRow = 8;
                                        }

                                        // An up arrow only on the second view and a down arrow
                                        // only on the first.
                                        if (canvas.cursor == 1)
                                        {
                                            canvas.drawCorner(canvas.centerX, 33, 4, 1, 0xFFFFFF);
                                        }

                                        if (canvas.cursor == 0)
                                        {
                                            canvas.drawCorner(canvas.centerX, screenHeight - 30, 4, 6, 0xFFFFFF);
                                        }

                                        for (int row = 0; row < 5; row++)
                                        {
                                            canvas.drawFramedPanel(canvas.centerX - 70, canvas.centerY - 60 + row * (fontHeight + 4), screenWidth - 40, 70,
                                                                    fontHeight + 4 - 2, canvas.highlightColor);

                                            if (row + firstRow <= 8)
                                            {
                                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 68, canvas.centerY - 57 + row * (fontHeight + 4),
                                                                            0, row + firstRow);

                                                for (int column = 0; column < 4; column++)
                                                {
                                                    canvas.drawCorner(canvas.centerX + 20 + column * 10, canvas.centerY - 58 + row * (fontHeight + 4), 5,
                                                                     Assets.trickInputs[row + firstRow][column], canvas.highlightColor);
                                                }

                                                canvas.renderer.drawDigits(Assets.trickPoints[row + firstRow], 2, canvas.centerX + 55,
                                                                           canvas.centerY - 58 + row * (fontHeight + 4), 1);
                                                canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX + 65, canvas.centerY - 58 + row * (fontHeight + 4),
                                                                            0, 10);
                                            }
                                        }

                                        break render;
                                    }

                                    case 65:
                                    {
                                        // Page 65 is wrapped text 99 shown five lines at a time,
                                        // scrolled by the cursor.
                                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 25, 100, 1, false, true);
                                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 20);
                                        canvas.renderer.drawLabel(canvas.renderer.pageTexts, 10, 3, 0, 5);
                                        canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, 46, 99, 5, canvas.cursor, 1);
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

                        canvas.graphics.setColor(canvas.backgroundColor);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // Phase 7: dark panel, title from category 39, and the aboutLines for the
                        // current page.
                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 80, 1, false, true);
                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 39);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, 10, 3, 0, 0);

                        switch (canvas.selection)
                        {
                            case 0:
                            {
                                int lineHeight = fontHeight + 2;
                                int lineTotal = canvas.aboutLines.length;
                                int middleX = screenWidth >>> 1;
                                int page = currentPage;
                                int arrowY = 33;
                                int linesPerPage = 6;
                                int textTop = 40;

                                // Six lines per page; the page index wraps into range.
                                pageCount = (lineTotal - 1) / linesPerPage + 1;

                                // With six aboutLines, pageCount is (6 - 1) / 6 + 1 = 1, so
                                // neither arrow is drawn and the page keys have nothing to move.
                                if (page >= pageCount || page < 0)
                                {
                                    page = (page + pageCount) % pageCount;
                                }

                                int firstLine = page * linesPerPage;

                                for (int row = 0; row < linesPerPage && firstLine + row < lineTotal; row++)
                                {
                                    canvas.graphics.drawString(canvas.aboutLines[firstLine + row], middleX, textTop + row * lineHeight, 17);
                                }

                                if (page != 0)
                                {
                                    canvas.drawCorner(canvas.centerX, arrowY, 4, 1, 0xD20222);
                                }

                                if (page != pageCount - 1)
                                {
                                    canvas.drawCorner(canvas.centerX, arrowY + linesPerPage * (fontHeight + 3) + 2, 4, 6, 0xD20222);
                                }

                                break render;
                            }

                            default:
                                break render;
                        }
                    }

                    case 8:
                    {

                        canvas.graphics.setColor(canvas.backgroundColor);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas.drawPanel(0, 0, 0);

                        // The prompt's layout follows the same savedPhase, cursor and
                        // pendingAction combinations that the key handling above tests.
                        if (canvas.savedPhase == 3 && canvas.cursor == 0)
                        {
                            canvas.drawDialog(10, canvas.centerY - 60, screenWidth - 20, 115, 0, 0, false, false);
                            canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, canvas.centerY - 45, 19, 4, canvas.cursor, 1);
                            canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX - 50, canvas.centerY + 6, 0, 24);
                            canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX - 50, canvas.centerY + 27, 0, 25);
                            break;
                        }

                        if (canvas.savedPhase == 3 && canvas.cursor == 1)
                        {
                            canvas.drawDialog(canvas.centerX - 60, canvas.centerY - 40, 120, 80, 0, 0, false, true);
                            canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, canvas.centerY - 25, 29, 4, 0, 1);
                            break;
                        }

                        if (canvas.savedPhase == 10 && canvas.savedSubState == 15)
                        {
                            // With saved 10/15 the dialog is drawn only for pendingAction 5; any
                            // other value leaves just the header panel.
                            if (canvas.pendingAction == 5)
                            {
                                canvas.drawDialog(canvas.centerX - 80, canvas.centerY - 40, 160, 80, 0, 0, true, false);
                                canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, canvas.centerY - 22, 27, 4, 0, 1);
                            }

                            break;
                        }

                        canvas.drawDialog(canvas.centerX - 60, canvas.centerY - 40, 120, 80, 0, 0, false, false);
                        canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, canvas.centerY - 26, 28, 4, 0, 1);
                        canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX - 50, canvas.centerY, 0, 24);
                        canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX - 50, canvas.centerY + 18, 0, 25);
                        break;
                    }

                    case 9:
                    {

                        canvas.graphics.setColor(canvas.backgroundColor);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas.drawDialog(2, 15, screenWidth - 5, screenHeight - 20, 80, 1, true, false);
                        canvas.graphics.setColor(canvas.highlightColor);
                        canvas.graphics.fillRect(4, canvas.centerY - 12, screenWidth - 8, fontHeight + 2);
                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 16);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, 8, 3, 0, 10);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, canvas.centerY - 10, 1, 0);
                        // Drawing the pause screen clears pauseRequested, so the end-of-frame check
                        // does not save over the resume point again.
                        canvas.pauseRequested = false;
                        break;
                    }

                    case 10:
                        switch (canvas.subState)
                        {
                            case 15:
                            {

                                // The theme follows the highlighted rider, so colours change as
                                // left and right move: riders 0 and 1 share a theme, 2 and 3 the
                                // next, and so on.
                                canvas.setTheme(canvas.selection);
                                canvas.graphics.setColor(canvas.backgroundColor);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.drawGrid(0, 10, screenWidth, 90);
                                canvas.drawPanelAt(0, 0, canvas.centerX + 20);
                                canvas.drawFramedPanel(5, screenHeight - 95, screenWidth - 10, 60, fontHeight + 2, canvas.accentColor);
                                canvas.drawFramedPanel(5, screenHeight - 95 + (fontHeight + 4), screenWidth - 10, 60, fontHeight + 2, canvas.accentColor);
                                canvas.drawFramedPanel(5, screenHeight - 95 + (fontHeight + 4 << 1), screenWidth - 10, 60, fontHeight + 2, canvas.accentColor);
                                // The map marker index is selection / 2, one of four positions.
                                canvas.drawPlayerMarker(canvas.selection / 2);
                                canvas.drawTab(0, canvas.centerY - 20, screenWidth, 33, 0xFFFFFF);
                                canvas.drawTab(0, canvas.centerY - 18, screenWidth, 30, canvas.accentColor);
                                canvas.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas.drawIcon(5, canvas.centerY - 14, canvas.selection);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 2);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 5, 4, 0, 6);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 8, screenHeight - 93, 0, 1);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 8, screenHeight - 93 + (fontHeight + 4), 0, 2);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 8, screenHeight - 93 + (fontHeight + 4 << 1), 0, 3);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 77);
                                // Category 77 holds three lines per choice, at indexes choice times 3
                                // plus 0, 1 or 2. For example, selection 2 uses 6, 7 and 8.
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 5, screenHeight - 93, 0, canvas.selection * 3);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 5, screenHeight - 93 + (fontHeight + 4), 0, canvas.selection * 3 + 1);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 5, screenHeight - 93 + (fontHeight + 4 << 1), 0, canvas.selection * 3 + 2);
                                break render;
                            }

                            case 16:
                                canvas.drawStatusScreen();
                                break render;

                            case 17:
                            {

                                canvas.graphics.setColor(canvas.backgroundColor);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.drawPanelAt(0, 0, 100);
                                canvas.drawPanelAt(0, screenHeight - 50, 30);
                                canvas.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas.drawIcon(5, screenHeight - 43, Assets.stats[0]);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 3);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 5, 4, 0, 0);

                                // Four stepped row boxes, each 5 pixels right of the one above;
                                // the cursor row gets a frame drawn over its box.
                                for (int row = 0; row < 4; row++)
                                {
                                    canvas.drawCornerBox(canvas.centerX - 60 + row * 5, canvas.centerY - 61 + (fontHeight + 6) * row, 100, 23, canvas.accentColor);
                                }

                                canvas.drawPanelFrame(canvas.centerX - 60 + canvas.cursor * 5, canvas.centerY - 61 + (fontHeight + 6) * canvas.cursor, 100, 23);

                                for (int row = 0; row < 4; row++)
                                {
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50 + row * 5, canvas.centerY - 59 + (fontHeight + 6) * row, 0,
                                                                row + 1);
                                }

                                // While selection is 1000, text 31 + stats[0] is shown in a box
                                // over the menu.
                                if (canvas.selection == 1000)
                                {
                                    canvas.drawShadowBox(7, screenHeight - 155, 160, 100);
                                    canvas.drawMenuList(canvas.renderer.wrappedLines, 7, screenHeight - 150, 31 + Assets.stats[0], 6, canvas.cursor, 0);
                                }

                                break render;
                            }

                            case 19:
                            {

                                canvas.graphics.setColor(canvas.backgroundColor);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.drawGrid(0, 10, screenWidth, 140);
                                // Column 7 of the current stage's rules places the map marker.
                                canvas.drawPlayerMarker(Assets.stageRules[GameState.stage][7]);
                                canvas.drawPanelAt(0, 0, 100);
                                canvas.drawPanelAt(0, screenHeight - 50, 30);
                                canvas.drawIcon(5, screenHeight - 43, Assets.stats[0]);
                                canvas.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas.drawPanelFrame(canvas.centerX - 10, screenHeight - 106, canvas.centerX + 10, fontHeight + 2);
                                canvas.drawPanelFrame(canvas.centerX - 20, screenHeight - 102 + (fontHeight + 6), canvas.centerX + 20, fontHeight + 2);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 4);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 5, 4, 0, 0);

                                // The text index depends on stats[1]. Values 5 to 8 add 3, 9 and
                                // above use the value as is, and lower values add 7. For example,
                                // 2 gives 9, 6 gives 9 and 10 gives 10.
                                if (Assets.stats[1] >= 5 && Assets.stats[1] <= 8)
                                {
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 5, screenHeight - 104, 0, computeDifficulty());
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 15, screenHeight - 100 + (fontHeight + 6), 0, Assets.stats[1] + 3);
                                    break render;
                                }

                                if (Assets.stats[1] >= 9)
                                {
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 5, screenHeight - 104, 0, computeDifficulty());
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 15, screenHeight - 100 + (fontHeight + 6), 0, Assets.stats[1]);
                                    break render;
                                }

                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 5, screenHeight - 104, 0, computeDifficulty());
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 15, screenHeight - 100 + (fontHeight + 6), 0, Assets.stats[1] + 7);
                                break render;
                            }

                            case 20:
                            {

                                // Assets.applyUpgradeMultiplier runs once on entry to sub-state 20; animStep 0 marks
                                // entry.
                                if (canvas.animStep == 0)
                                {
                                    Assets.applyUpgradeMultiplier();
                                    canvas.animStep = 1;
                                }

                                canvas.graphics.setColor(canvas.backgroundColor);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.drawGrid(0, 10, screenWidth, 84);
                                canvas.drawPanelAt(0, 0, canvas.centerX + 35);
                                canvas.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas.drawTab(0, screenHeight - 120, screenWidth, 33, 0xFFFFFF);
                                canvas.drawTab(0, screenHeight - 118, screenWidth, 30, canvas.accentColor);
                                canvas.drawFramedPanel(25, screenHeight - 93, screenWidth - 50, 50, fontHeight + 2, canvas.accentColor);
                                canvas.drawFramedPanel(25, screenHeight - 93 + (fontHeight + 4), screenWidth - 50, 50, fontHeight + 2, canvas.accentColor);
                                canvas.drawFramedPanel(25, screenHeight - 93 + (fontHeight + 4 << 1), screenWidth - 50, 50, fontHeight + 2, canvas.accentColor);
                                canvas.drawPlayerMarker(Assets.stageRules[GameState.stage][7]);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 5);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 5, 4, 0, 0);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 2, screenHeight - 115, 0, 1);
                                // Column 0 of the stage rules is the lap total that drawHeader
                                // compares with lapsDone, column 2 is drawn in drawNumber's
                                // three-field form, and columns 4 to 6 are the values on the three
                                // panels.
                                canvas.renderer.drawDigits(Assets.stageRules[GameState.stage][0], 1, 40, screenHeight - 106, 1);
                                canvas.drawNumber(screenWidth - 20, screenHeight - 106, Assets.stageRules[GameState.stage][2], 1);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 30, screenHeight - 91, 0, 3);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 30, screenHeight - 91 + (fontHeight + 4), 0, 4);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 30, screenHeight - 91 + (fontHeight + 4 << 1), 0, 5);
                                canvas.renderer.drawDigits(Assets.stageRules[GameState.stage][4], 5, screenWidth - 35, screenHeight - 87, 1);
                                canvas.renderer.drawDigits(Assets.stageRules[GameState.stage][5], 5, screenWidth - 35, screenHeight - 87 + (fontHeight + 4), 1);
                                canvas.renderer.drawDigits(Assets.stageRules[GameState.stage][6], 5, screenWidth - 35, screenHeight - 87 + (fontHeight + 4 << 1), 1);

                                // While selection is 1000, wrapped text 30 is shown in a box over
                                // the details.
                                if (canvas.selection == 1000)
                                {
                                    canvas.drawShadowBox(5, screenHeight - 165, screenWidth - 10, 70);
                                    canvas.drawMenuList(canvas.renderer.wrappedLines, canvas.centerX, screenHeight - 160, 30, 5, canvas.cursor, 1);
                                }

                                break render;
                            }

                            case 21:
                                canvas.drawMapScreen();
                                break render;

                            case 22:
                                canvas.drawBoardScreen();
                                break render;

                            case 23:
                            {

                                // Sub-state 23 first redraws the screen it was opened from, taken
                                // from savedSubState, and then draws its panel on top.
                                switch (canvas.savedSubState)
                                {
                                    case 21:
                                        canvas.drawMapScreen();
                                        break;

                                    case 22:
                                        canvas.drawBoardScreen();
                                        break;

                                    default:
                                        break;
                                }

                                // Detail box 140 pixels wide with a framed row for the title below
                                // it.
                                canvas.drawDialog(canvas.centerX - 70, 15, 140, 155, 60, 0, true, false);
                                canvas.drawFramedPanel(canvas.centerX - 50, 29 + (fontHeight + 2), 100, 60, fontHeight + 2, canvas.accentColor);

                                if (canvas.savedSubState == 21)
                                {
                                    canvas.renderer.loadCategory(canvas.renderer.pageTexts, 17);

                                    // On the buy tab the title follows gameState.buy's result: 1
                                    // picks text 3, 2 texts 5 and 4, 3 text 4, and anything else
                                    // text 0; the sell tab always uses text 1.
                                    if (canvas.selection == 0)
                                    {
                                        if (canvas.pendingAction == 1)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 29, 1, 3);
                                        }
                                        else if (canvas.pendingAction == 2)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 30, 29, 1, 5);
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 29, 0, 4);
                                        }
                                        else if (canvas.pendingAction == 3)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 29, 1, 4);
                                        }
                                        else
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 29, 1, 0);
                                        }
                                    }
                                    else
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 29, 1, 1);
                                    }

                                    canvas.renderer.loadCategory(canvas.renderer.pageTexts, 11);

                                    if (canvas.selection == 0)
                                    {
                                        // Cursor rows are drawn in groups of three. Rows 0 to 2, 3
                                        // to 5 and 6 to 8 each pick a text pair.
                                        if (canvas.cursor >= 0 && canvas.cursor <= 2)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2), 0, 3);
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2 << 1), 0, 0);
                                        }
                                        else if (canvas.cursor >= 3 && canvas.cursor <= 5)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2), 0, 4);
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2 << 1), 0, 1);
                                        }
                                        else if (canvas.cursor >= 6 && canvas.cursor <= 8)
                                        {
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2), 0, 5);
                                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2 << 1), 0, 2);
                                        }

                                        canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX + 20, 31 + (fontHeight + 2 << 1), 0, 8);
                                        // Costs come from itemCosts row cursor + 1, the same row
                                        // number passed to gameState.buy.
                                        canvas.renderer.drawDigits(Assets.itemCosts[canvas.cursor + 1][0], 1, canvas.centerX + 40, 39 + (fontHeight + 2 << 1), 1);
                                        canvas.renderer.drawDigits(Assets.itemCosts[canvas.cursor + 1][1], 5, canvas.centerX + 40, 36 + (fontHeight + 2 << 2), 1);
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 31 + (fontHeight + 2 << 2), 0, 6);
                                        break render;
                                    }

                                    // lastSoldItem 1 to 3, 4 to 6 and 7 to 9 picks texts 3, 4 and 5.
                                    // lastSoldItem 0 or above 9 draws nothing.
                                    if (Assets.lastSoldItem > 0 && Assets.lastSoldItem <= 3)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, 31 + (fontHeight + 2), 0, 3);
                                        break render;
                                    }

                                    if (Assets.lastSoldItem >= 4 && Assets.lastSoldItem <= 6)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, 31 + (fontHeight + 2), 0, 4);
                                        break render;
                                    }

                                    if (Assets.lastSoldItem >= 7 && Assets.lastSoldItem <= 9)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, 31 + (fontHeight + 2), 0, 5);
                                    }

                                    break render;
                                }

                                if (canvas.savedSubState == 22)
                                {
                                    canvas.renderer.loadCategory(canvas.renderer.pageTexts, 17);
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 29, 1, 2);
                                    canvas.renderer.loadCategory(canvas.renderer.pageTexts, 11);

                                    // For the equipment screen the text follows the level stored
                                    // in inventory at the cursor, grouped 1 to 3, 4 to 6 and 7 to
                                    // 9 as drawBoardScreen does; 0 or above 9 adds no text.
                                    if (Assets.inventory[canvas.cursor] > 0 && Assets.inventory[canvas.cursor] <= 3)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, 31 + (fontHeight + 2), 0, 3);
                                    }
                                    else if (Assets.inventory[canvas.cursor] >= 4 && Assets.inventory[canvas.cursor] <= 6)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, 31 + (fontHeight + 2), 0, 4);
                                    }
                                    else if (Assets.inventory[canvas.cursor] >= 7 && Assets.inventory[canvas.cursor] <= 9)
                                    {
                                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, 31 + (fontHeight + 2), 0, 5);
                                    }
                                }

                                break render;
                            }

                            case 24:
                                canvas.drawStatusScreen();
                                break render;

                            case 26:
                            case 31:
                            {
                                canvas.paintScene(canvas.gameState.sceneBaseY);

                                if (canvas.frame % 5 == 1 && canvas.subState != 29)
                                {
                                    canvas.backgroundScroll++;
                                }

                                // Two background images drift apart: the first moves right with
                                // backgroundScroll and alternates between images 16 and 17 on even
                                // and odd frames, the second moves left.
                                canvas.graphics.drawImage(Assets.bgImages[16 + canvas.frame % 2], -canvas.scrollX + canvas.backgroundScroll, canvas.centerY - 40, 20);
                                canvas.graphics.drawImage(Assets.bgImages[15], screenWidth - canvas.scrollX - canvas.backgroundScroll,
                                                           canvas.centerY - 50 + canvas.scrollOffsetY, 20);
                                // updateScroll draws the road over the scenery, so the rider drawn
                                // next ends up on top of both.
                                canvas.updateScroll();
                                canvas.drawActor(canvas.player);

                                if (canvas.phase == 10)
                                {
                                    canvas.drawHeader();
                                }

                                // checkLanding runs after the rider is drawn and before moveDone
                                // and isDone are tested, so anything it updates is seen by those
                                // tests in the same frame.
                                canvas.gameState.checkLanding(canvas.player);

                                // gameState.moveDone moves play to sub-state 30. Before that, gameState's
                                // flags are cleared and the streak is raised. When the player
                                // is not airborne and no move is done, the streak ends and the best value is
                                // kept.
                                if (canvas.gameState.moveDone)
                                {
                                    canvas.gameState.firePressed = false;
                                    canvas.gameState.trickPerformed = false;
                                    canvas.gameState.bigAir = false;
                                    canvas.gameState.clearSequence();
                                    canvas.gameState.streak++;
                                    canvas.subState = 30;
                                }
                                else if (!canvas.player.airborne)
                                {
                                    if (canvas.gameState.streak > canvas.gameState.bestStreak)
                                    {
                                        canvas.gameState.bestStreak = canvas.gameState.streak;
                                    }

                                    canvas.gameState.streak = 0;
                                }

                                // Both branches do the same thing, so any pending item moves to
                                // sub-state 31 whether or not gameState.firePressed is set.
                                if (!canvas.gameState.firePressed && canvas.gameState.isDone())
                                {
                                    canvas.subState = 31;
                                    canvas.gameState.updateRank();
                                }
                                else if (canvas.gameState.isDone())
                                {
                                    canvas.subState = 31;
                                    canvas.gameState.updateRank();
                                }

                                // On sub-state 31 gameState.stepInterval grows with the frame count. A
                                // value of 9 ends the round and opens the results (sub-state 32).
                                if (canvas.subState == 31)
                                {
                                    canvas.gameState.grow(canvas.frame);

                                    if (canvas.gameState.stepInterval == 9)
                                    {
                                        canvas.subState = 32;
                                    }
                                }

                                break render;
                            }

                            case 28:
                                // Crash sub-state 28: scene and road as on 26 with the header
                                // before the rider and none of the landing or finish checks;
                                // drawActorFrames returns play to 26 when the crash ends.
                                canvas.paintScene(canvas.gameState.sceneBaseY);
                                canvas.updateScroll();

                                if (canvas.phase == 10)
                                {
                                    canvas.drawHeader();
                                }

                                canvas.drawActor(canvas.player);
                                break render;

                            case 29:
                                // Countdown: the scene without the header, so the clock is not
                                // drawn or counted, and drawPhase moves to 26 when it ends.
                                canvas.paintScene(canvas.gameState.sceneBaseY);
                                canvas.updateScroll();
                                canvas.drawActor(canvas.player);
                                canvas.drawPhase();
                                break render;

                            case 30:
                            {

                                // Trick screen: a dark backdrop with a ground strip instead of the
                                // road, the rider, the sparks and the trick portrait anchored at
                                // faceX, faceY (anchor 33 is BOTTOM | HCENTER).
                                canvas.graphics.setColor(0x2B313F);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.drawTrack();
                                canvas.drawActor(canvas.player);
                                canvas.drawTrail();
                                canvas.graphics.drawImage(Assets.trickIcons[canvas.player.face], canvas.faceX, canvas.faceY, 33);
                                canvas.gameState.tickIdle(canvas);
                                break render;
                            }

                            case 32:
                            {
                                // Results animate every other frame until confirm sets
                                // resultsShown, then every frame. animStep counts frames and is
                                // passed to applyBonus.
                                if (canvas.resultsShown != 0 || canvas.frame % 2 == 0)
                                {
                                    canvas.gameState.applyBonus(canvas.animStep);
                                }

                                canvas.animStep++;
                                canvas.paintScene(canvas.gameState.sceneBaseY);
                                canvas.updateScroll();

                                // Results panel: points, rank and spare time on the left, each
                                // with its bonus on the right, and the total bonus below.
                                canvas.drawDialog(5, 22, screenWidth - 10, 155, screenWidth - 40, 1, false, false);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 6);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 15, 17 + (fontHeight + 2), 0, 2);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 15, 17 + (fontHeight + 2) * 3, 0, 3);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 15, 17 + (fontHeight + 2) * 5, 0, 4);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, 17 + (fontHeight + 2), 1, 9);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 161, 17 + (fontHeight + 2), 2, 2);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 161, 17 + (fontHeight + 2) * 3, 2, 11);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 161, 17 + (fontHeight + 2) * 5, 2, 10);
                                canvas.renderer.drawDigits(canvas.gameState.points, 5, 45, 23 + (fontHeight + 2 << 1), 1);
                                canvas.renderer.drawDigits(canvas.gameState.rank, 2, 45, 23 + (fontHeight + 2 << 2), 1);
                                canvas.drawNumber(45, 23 + (fontHeight + 2) * 6, canvas.gameState.spareTime, 1);
                                canvas.renderer.drawDigits(canvas.gameState.pointsBonus, 5, 161, 23 + (fontHeight + 2 << 1), 1);
                                canvas.renderer.drawDigits(canvas.gameState.timeBonus, 5, 161, 23 + (fontHeight + 2 << 2), 1);
                                canvas.renderer.drawDigits(canvas.gameState.bonus, 6, 161, 23 + (fontHeight + 2) * 6, 1);

                                // outcome 0 draws one footer and text 0, outcome 1 a different
                                // footer and text 1, and any other outcome neither.
                                if (canvas.gameState.outcome == 0)
                                {
                                    canvas.drawDivider(0, screenHeight - 22, 110, false, true, false);
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, 15, 13, 0, 0);
                                    break render;
                                }

                                if (canvas.gameState.outcome == 1)
                                {
                                    canvas.drawDivider(0, screenHeight - 22, 110, true, true, true);
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, 15, 13, 0, 1);
                                }

                                break render;
                            }

                            default:
                                break render;
                        }

                    case 11:
                        if (canvas.subState != 44)
                        {
                            // White backdrop for every sub-state except 44, which paints the scene
                            // itself.
                            canvas.graphics.setColor(0xFFFFFF);
                            canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }

                        switch (canvas.subState)
                        {
                            case 26:
                            {
                                // The rival's key sequence is updated every frame until gameState.playerTurn is set,
                                // then only drawn.
                                if (!canvas.gameState.playerTurn)
                                {
                                    canvas.gameState.updateSequence(canvas);
                                }

                                canvas.gameState.tickCast(canvas, frame);
                                break;
                            }

                            // Sub-states 26 and 28 leave this switch with a plain break and reach
                            // the scene drawing after it, while 29, 42 and 44 break out of the
                            // whole render switch.
                            case 28:
                                break;

                            case 29:
                                canvas.paintScene(canvas.gameState.sceneBaseY);
                                canvas.updateScroll();
                                canvas.drawActor(canvas.player);
                                canvas.drawStatusBar();
                                canvas.drawPhase();
                                break render;

                            case 42:
                            {

                                // The list uses the stored rider's theme.
                                canvas.setTheme(Assets.stats[0]);
                                canvas.graphics.setColor(canvas.backgroundColor);
                                canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                                canvas.drawPanelAt(0, 0, 100);
                                canvas.drawPanelAt(0, screenHeight - 50, 30);
                                canvas.drawDivider(0, screenHeight - 22, 110, false, true, true);
                                canvas.drawPanelFrame(canvas.centerX, canvas.centerY - 70, canvas.centerX, fontHeight + 2);

                                // Arrows show when the list can move. Left appears above entry 0,
                                // and right appears while the entry is below selectionLimit.
                                if (canvas.selection > 0)
                                {
                                    canvas.drawCorner(15, canvas.centerY - 67, 5, 2, 0xFFFFFF);
                                }

                                // The role icon comes from column 0 of its table row; the same
                                // value times 3 picks its text lines in category 77.
                                canvas.drawIcon(25, canvas.centerY - 71, Assets.roleTable[canvas.selection][0]);

                                if (canvas.selection < canvas.selectionLimit)
                                {
                                    canvas.drawCorner(50, canvas.centerY - 67, 5, 5, 0xFFFFFF);
                                }

                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 9);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, canvas.centerY - 68, 0, 6);
                                canvas.drawIcon(5, screenHeight - 43, Assets.stats[0]);

                                for (int row = 0; row < 4; row++)
                                {
                                    canvas.drawFramedPanel(10, canvas.centerY - 45 + row * (fontHeight + 4), screenWidth - 20, 60, fontHeight + 2, canvas.accentColor);
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, 15, canvas.centerY - 43 + row * (fontHeight + 4), 0, row + 1);
                                }

                                canvas.renderer.drawText(canvas.renderer.pageTexts, 5, 4, 0, 0);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 77);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 7, canvas.centerY - 43, 0, Assets.roleTable[canvas.selection][0] * 3);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 7, canvas.centerY - 43 + (fontHeight + 4), 0,
                                                            Assets.roleTable[canvas.selection][0] * 3 + 1);
                                // Column 3 of the role row is its required trick, named from
                                // category 12; column 4 is the amount won or lost after the round.
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 12);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 7, canvas.centerY - 43 + (fontHeight + 4 << 1), 0,
                                                            Assets.roleTable[canvas.selection][3]);
                                canvas.renderer.drawDigits(Assets.roleTable[canvas.selection][4], 5, canvas.centerX + 35, canvas.centerY - 39 + (fontHeight + 4) * 3, 1);
                                break render;
                            }

                            case 44:
                            {
                                canvas.paintScene(canvas.gameState.sceneBaseY);
                                canvas.updateScroll();

                                canvas.drawDialog(2, screenHeight - 190, screenWidth - 4, 100, 0, 0, true, false);
                                canvas.renderer.loadCategory(canvas.renderer.pageTexts, 14);

                                if (canvas.gameState.duelWon)
                                {
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, screenHeight - 172, 1, 0);
                                    canvas.renderer.loadCategory(canvas.renderer.pageTexts, 12);
                                    canvas.renderer.drawText(canvas.renderer.pageTexts, 6, screenHeight - 149, 0, Assets.roleTable[GameState.roleIndex][3]);

                                    for (int column = 0; column < 4; column++)
                                    {
                                        canvas.drawCorner(screenWidth - 40 + column * 10, screenHeight - 145, 5,
                                                         Assets.trickInputs[Assets.roleTable[GameState.roleIndex][3]][column], 0xD20222);
                                    }

                                    canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX - 43, screenHeight - 130, 0, 8);
                                    canvas.renderer.drawDigits(Assets.roleTable[GameState.roleIndex][4], 5, canvas.centerX, screenHeight - 130 + (fontHeight / 2 - 3), 1);
                                    canvas.renderer.drawText(canvas.renderer.commonTexts, canvas.centerX + 10, screenHeight - 130, 0, 11);
                                    break render;
                                }

                                canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX, screenHeight - 172, 1, 1);
                                canvas.renderer.drawText(canvas.renderer.pageTexts, 6, screenHeight - 149, 0, 2);

                                // On a loss the amount is shown as 0 when stats[7] is already 0 or
                                // less, matching the clamp applied on confirm.
                                if (Assets.stats[7] <= 0)
                                {
                                    canvas.renderer.drawDigits(0, 5, canvas.centerX + 25, screenHeight - 142, 1);
                                    break render;
                                }

                                canvas.renderer.drawDigits(Assets.roleTable[GameState.roleIndex][4], 5, canvas.centerX + 25, screenHeight - 142, 1);
                                break render;
                            }

                            default:
                                break render;
                        }

                        canvas.paintScene(canvas.gameState.sceneBaseY);
                        canvas.updateScroll();
                        canvas.drawActor(canvas.player);
                        canvas.drawStatusBar();
                        break;

                    case 12:
                    {

                        canvas.graphics.setColor(canvas.backgroundColor);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // In-game menu: four rows fontHeight + 2 apart, with row 2 showing the
                        // assist setting between left and right arrows.
                        canvas.drawDialog(28, 15, screenWidth - 56, 160, 0, 0, true, false);
                        canvas.graphics.setColor(0x88909D);
                        canvas.graphics.fillRect(30, 32 + canvas.cursor * (fontHeight + 2), screenWidth - 60, fontHeight + 2);
                        canvas.renderer.loadCategory(canvas.renderer.pageTexts, 16);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 34, 0, 0);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 34 + (fontHeight + 2), 0, 1);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 34 + (fontHeight + 2 << 1), 0, 4);
                        canvas.drawCorner(canvas.centerX + 27, 34 + (fontHeight + 2 << 1), 3, 2, 0xFFFFFF);

                        if (canvas.steeringAssist == 0)
                        {
                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 30, 34 + (fontHeight + 2 << 1), 0, 7);
                        }
                        else
                        {
                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX + 30, 34 + (fontHeight + 2 << 1), 0, 6);
                        }

                        canvas.drawCorner(canvas.centerX + 50, 34 + (fontHeight + 2 << 1), 3, 5, 0xFFFFFF);
                        canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 50, 34 + (fontHeight + 2) * 3, 0, 5);
                        break;
                    }

                    case 13:
                    {

                        // Loading screen: dark fill and common text 13 at the bottom right, then
                        // one step of updateState per frame.
                        canvas.graphics.setColor(0x2B313F);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas.renderer.drawText(canvas.renderer.commonTexts, screenWidth, screenHeight - 20, 2, 13);
                        canvas.updateState();
                        break;
                    }

                    case 51:
                    {

                        // Phase 51: a list of the texts in category 18 after its title, 15 pixels
                        // apart, with the highlight at the cursor.
                        canvas.graphics.setColor(0x2B313F);
                        canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        canvas.drawDialog(2, 20, screenWidth - 5, screenHeight - 30, 85, 1, true, false);
                        canvas.graphics.setColor(0x88909D);
                        canvas.graphics.fillRect(2, canvas.centerY - 51 + 15 * canvas.cursor, screenWidth - 5, 12);

                        int itemTotal = canvas.renderer.loadCategory(canvas.renderer.pageTexts, 18);

                        canvas.renderer.drawText(canvas.renderer.pageTexts, 8, 9, 0, 0);

                        for (int item = 0; item < itemTotal - 1; item++)
                        {
                            canvas.renderer.drawText(canvas.renderer.pageTexts, canvas.centerX - 40, canvas.centerY - 50 + item * 15, 0, item + 1);
                        }

                        break;
                    }

                    case 100:
                        // The dialog draws over whatever the back buffer held from the previous
                        // frame, since this case does not clear it first.
                        canvas.dialog.paint(canvas.graphics);
                        break;

                    default:
                        break;
                }

                // frame advances on every screen, so modulo tests see a continuous count.
                canvas.frame++;
                // serviceRepaints blocks until paint has copied the back buffer, so the next frame
                // cannot draw into it while it is being shown.
                repaint();
                serviceRepaints();

                // pauseRequested is set outside this loop. On the next frame it pauses the game: sound
                // is muted and the current phase is saved for resume. The save is skipped when
                // already paused, so the real resume point is not replaced by 9.
                if (pauseRequested)
                {

                    setMuted(true);

                    if (canvas.phase != 9)
                    {
                        canvas.pausedPhase = canvas.phase;
                        canvas.pausedSubState = canvas.subState;
                    }

                    canvas.phase = 9;
                }
            }
        }
    }

    private boolean keyLocked;
    /**
     * Copy of gameState.curve set by updateScroll; paintScene resets it to 0 once it passes 352
     * either way.
     */
    public int cursorX;

    /**
     * White screen with Assets.menuImage centred, shared by the three splash phases.
     */
    private void drawSplash() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(Assets.menuImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Hiding the canvas sets pauseRequested; showNotify does not clear it.
     */
    protected final void hideNotify() {
        pauseRequested = true;
    }

    /**
     * Coming back into view changes nothing; the game stays on the pause screen until its confirm
     * key.
     */
    protected final void showNotify() {
    }

    private void handleKey() {
        // Reached only from the sub-state 26 handlers of phases 10 and 11 while
        // gameState.playerTurn is set.
        switch (keyAction) {
            // Code -6 opens screen 12 from any state, after saving the current phase and subState
            // in savedPhase and savedSubState so they can be restored later.
            case -6:
                setMuted(false);
                cursor = 0;
                savedPhase = phase;
                savedSubState = subState;
                phase = 12;
                break;
        }
        // Three input modes: while the player is airborne, keys feed gameState.moves; on the ground
        // with steeringAssist 0, keys change stepInterval and the lean; any other steeringAssist maps
        // keys to a direction.
        if (player.airborne) {
            // After -6 the mode switches below find no matching case, so opening the menu has no
            // other effect.
            switch (keyAction) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    // map the number keys onto their direction codes
                    if (keyAction == KEY_NUM2) {
                        keyAction = UP;
                    } else if (keyAction == KEY_NUM6) {
                        keyAction = RIGHT;
                    } else if (keyAction == KEY_NUM8) {
                        keyAction = DOWN;
                    } else if (keyAction == KEY_NUM4) {
                        keyAction = LEFT;
                    }

                    // Direction keys are buffered only while gameState is idle and has capacity,
                    // and at most four at a time; a key pressed when the buffer is full or busy is
                    // dropped, not retried.
                    if (!gameState.trickPerformed && gameState.jumpDir > 0 && gameState.sequenceLength < 4) {
                        gameState.moves[gameState.sequenceLength++] = keyAction;
                        return;
                    }

                    return;
                // FIRE and KEY_NUM5 set firePressed only while gameState.trickPerformed is set; otherwise
                // control falls through to default and the press is ignored.
                case FIRE:
                case KEY_NUM5:
                    if (gameState.trickPerformed) {
                        gameState.firePressed = true;
                        return;
                    }
                default:
                    return;
            }
        } else if (steeringAssist == 0) {
            switch (keyAction) {
                case UP:
                case KEY_NUM2:
                    // Up/down move gameState.stepInterval, which is kept within 1 to 9.
                    gameState.stepInterval--;
                    if (gameState.stepInterval < 1) {
                        gameState.stepInterval = 1;
                    }
                    return;
                case LEFT:
                case KEY_NUM4:
                    // These checks always pass here, because this branch is only reached when
                    // player.airborne is false; the index is clamped to 0 through 6.
                    if (!player.airborne) {
                        player.lean--;
                        if (player.lean < 0) {
                            player.lean = 0;
                        }
                    }
                    return;
                case RIGHT:
                case KEY_NUM6:
                    if (!player.airborne) {
                        player.lean++;
                        if (player.lean > 6) {
                            player.lean = 6;
                        }
                    }
                    return;
                case DOWN:
                case KEY_NUM8:
                    gameState.stepInterval++;
                    if (gameState.stepInterval > 9) {
                        gameState.stepInterval = 9;
                    }
                    return;
                case FIRE:
                case KEY_NUM5:
                    // With assist off, FIRE sets firePressed at any time on the ground; with
                    // assist on, the branch below does the same.
                    gameState.firePressed = true;
                    return;
            }
        } else {
            // With assist on, a press only records a direction; lean or stepInterval then changes
            // once per frame in run while the key stays held, because keyPressed cleared
            // autoCenter.
            switch (keyAction) {
                case UP:
                case KEY_NUM2:
                    direction = 2;
                    return;
                case LEFT:
                case KEY_NUM4:
                    direction = 0;
                    return;
                case RIGHT:
                case KEY_NUM6:
                    direction = 1;
                    return;
                case DOWN:
                case KEY_NUM8:
                    direction = 3;
                    return;
                case FIRE:
                case KEY_NUM5:
                    gameState.firePressed = true;
                    return;
                case KEY_NUM9:
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Left/right step selection between 0 and maxSelection; up/down step cursor between 0 and maxCursor. A
     * negative maxSelection is raised to 0 first, so selection never goes below 0. Any other action leaves
     * both unchanged.
     */
    private void stepCursor(int maxSelection, int maxCursor, int action) {
        if (maxSelection < 0) {
            maxSelection = 0;
        }
        // Only the four game actions are handled, so callers must convert number keys first, as
        // the handlers in run do.
        switch (action) {
            case UP:
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 0;
                }
                break;
            case LEFT:
                if (selection > 0) {
                    selection--;
                } else {
                    selection = 0;
                }
                break;
            case RIGHT:
                if (selection < maxSelection) {
                    selection++;
                } else {
                    selection = maxSelection;
                }
                break;
            case DOWN:
                if (cursor < maxCursor) {
                    cursor++;
                } else {
                    cursor = maxCursor;
                }
                break;
        }
    }

    /**
     * Shared by sub-states 16 and 24: the same header panels and rider icon, with wrapped text
     * chosen from stats[0] and scrolled by the cursor.
     */
    private void drawStatusScreen() {
        // fill background
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // background boxes
        drawPanelAt(0, 0, centerX + 20);
        drawPanelAt(0, 0, 100);
        drawPanelAt(0, screenHeight - 50, 30);

        drawIcon(5, screenHeight - 43, Assets.stats[0]);
        renderer.loadCategory(renderer.pageTexts, 2);

        // Sub-state 24 uses a footer without the right label and text 90 + stats[0]; sub-state 16
        // uses the full footer and text 80 + stats[0].
        if (subState == 24) {
            drawDivider(0, screenHeight - 22, 110, false, true, false);
            renderer.drawText(renderer.pageTexts, 5, 4, 0, 5);

            drawMenuList(renderer.wrappedLines, centerX, centerY - 69, Assets.stats[0] + 90, 5, cursor, 1);
        } else {
            drawDivider(0, screenHeight - 22, 110, false, true, true);
            renderer.drawText(renderer.pageTexts, 5, 4, 0, 0);

            drawMenuList(renderer.wrappedLines, centerX, centerY - 69, Assets.stats[0] + 80, 5, cursor, 1);
        }
    }

    /**
     * Item screen for sub-state 21 and the background of sub-state 23. selection picks the tab,
     * whose titles swap places, and cursor walks 9 entries on tab 0 or 6 on tab 1; the right side
     * shows the entry's two itemCosts values and stats[7].
     */
    private void drawMapScreen() {
        // background
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawPanelAt(0, 0, centerX + 20);

        renderer.loadCategory(renderer.pageTexts, 7);

        // menu tabs
        renderer.drawText(renderer.pageTexts, 5, 4, 0, 0);
        if (selection == 0) {
            renderer.drawText(renderer.pageTexts, 39, centerY - 70, 1, 1);
            renderer.drawText(renderer.pageTexts, 110, centerY - 70, 1, 2);
        } else {
            renderer.drawText(renderer.pageTexts, 39, centerY - 70, 1, 2);
            renderer.drawText(renderer.pageTexts, 110, centerY - 70, 1, 1);
        }

        // divider
        drawDivider(0, centerY - 51, 117);

        // A left arrow shows on tab 1 and a right arrow on tab 0, pointing at the other tab.
        if (selection == 1) {
            drawCorner(75, centerY - 66, 4, 2, 0xffffff);
        }

        if (selection == 0) {
            drawCorner(75, centerY - 66, 4, 5, 0xffffff);
        }

        drawFramedPanel(40, centerY - 35, screenWidth - 45, 60, fontHeight + 2, accentColor);
        graphics.drawImage(Assets.hudImages[18], 19, centerY + 55, Graphics.TOP | Graphics.LEFT);

        renderer.loadCategory(renderer.pageTexts, 11);

        if (selection == 0) {

            // The cursor is drawn as a digit between arrows: up hidden at 0, down hidden at 8, the
            // last row of this tab.
            if (cursor > 0) {
                drawCorner(26, centerY - 40, 4, 1, 0xffffff);
            }

            renderer.drawDigits(cursor, 1, 24, centerY - 30, 1);

            if (cursor < 8) {
                drawCorner(26, centerY - 14, 4, 6, 0xffffff);
            }

            // For the first tab, cursor is grouped in threes (0-2, 3-5, 6-8), each group picking its
            // own image and tile set. A cursor above 8 matches no group and draws none of these.
            if (cursor >= 0 && cursor <= 2) {
                graphics.drawImage(Assets.hudImages[9], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Assets.hudImages[19], 18, centerY + 60, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(renderer.pageTexts, 42, centerY - 33, 0, 3);
                renderer.drawText(renderer.pageTexts, 42, centerY - 10, 0, 0);
            } else {
                if (cursor >= 3 && cursor <= 5) {
                    graphics.drawImage(Assets.hudImages[8], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.hudImages[20], 27, centerY + 60, Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(renderer.pageTexts, 42, centerY - 33, 0, 4);
                    renderer.drawText(renderer.pageTexts, 42, centerY - 10, 0, 1);
                } else {
                    if (cursor >= 6 && cursor <= 8) {
                        graphics.drawImage(Assets.hudImages[7], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Assets.hudImages[21], 19, centerY + 58, Graphics.TOP | Graphics.LEFT);
                        renderer.drawText(renderer.pageTexts, 42, centerY - 33, 0, 5);
                        renderer.drawText(renderer.pageTexts, 42, centerY - 10, 0, 2);
                    }
                }
            }
            renderer.drawText(renderer.commonTexts, screenWidth - 37, centerY - 10, 0, 8);
            // The itemCosts row is cursor + 1 here, so cursor 0 reads row 1. The other tab indexes itemCosts
            // directly through Assets.inventory[cursor].
            renderer.drawDigits(Assets.itemCosts[cursor + 1][0], 1, screenWidth - 10, centerY - 2, 1);
            renderer.drawDigits(Assets.itemCosts[cursor + 1][1], 5, screenWidth - 10, centerY + 17, 1);
            renderer.drawText(renderer.pageTexts, 42, centerY + 10, 0, 6);
        } else {

            if (cursor > 0) {
                drawCorner(26, centerY - 40, 4, 1, 0xffffff);
            }

            renderer.drawDigits(cursor, 1, 24, centerY - 30, 1);

            // The down arrow is hidden once cursor reaches 5, the last entry on this tab. The first
            // tab allows up to 8.
            if (cursor < 5) {
                drawCorner(26, centerY - 14, 4, 6, 0xffffff);
            }

            // On this tab the art group comes from the level stored for the cursor (1-3, 4-6, 7-9),
            // not from the cursor itself. A level of 0 or above 9 draws no group art.
            if (Assets.inventory[cursor] > 0 && Assets.inventory[cursor] <= 3) {
                graphics.drawImage(Assets.hudImages[9], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Assets.hudImages[19], 18, centerY + 60, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(renderer.pageTexts, 42, centerY - 33, 0, 3);
                renderer.drawText(renderer.pageTexts, 42, centerY - 10, 0, 0);
            } else {
                if (Assets.inventory[cursor] >= 4 && Assets.inventory[cursor] <= 6) {
                    graphics.drawImage(Assets.hudImages[8], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.hudImages[20], 27, centerY + 60, Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(renderer.pageTexts, 42, centerY - 33, 0, 4);
                    renderer.drawText(renderer.pageTexts, 42, centerY - 10, 0, 1);
                } else {
                    if (Assets.inventory[cursor] >= 7 && Assets.inventory[cursor] <= 9) {
                        graphics.drawImage(Assets.hudImages[7], 19, centerY - 33, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Assets.hudImages[21], 19, centerY + 58, Graphics.TOP | Graphics.LEFT);
                        renderer.drawText(renderer.pageTexts, 42, centerY - 33, 0, 5);
                        renderer.drawText(renderer.pageTexts, 42, centerY - 10, 0, 2);
                    }
                }
            }

            renderer.drawText(renderer.commonTexts, screenWidth - 37, centerY - 10, 0, 8);
            renderer.drawDigits(Assets.itemCosts[Assets.inventory[cursor]][0], 1, screenWidth - 10, centerY - 2, 1);
            renderer.drawDigits(Assets.itemCosts[Assets.inventory[cursor]][1], 5, screenWidth - 10, centerY + 17, 1);
            renderer.drawText(renderer.pageTexts, 42, centerY + 10, 0, 6);
        }
        renderer.drawText(renderer.pageTexts, screenWidth - 55, centerY + 45, 2, 7);
        renderer.drawDigits(Assets.stats[7], 7, screenWidth - 10, centerY + 50, 1);

        drawDivider(0, screenHeight - 22, 110, false, true, true);
    }

    /**
     * Equipment screen for sub-state 22. Tab 0 shows the inventory entry at the cursor with its
     * art, costs and the three slot values; tab 1 lists the tricks up to stats[3] two at a time
     * with their arrow inputs.
     */
    private void drawBoardScreen() {
        // background
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawPanelAt(0, 0, centerX + 20);

        // background boxes
        drawPanelAt(0, screenHeight - 50, 30);

        drawIcon(5, screenHeight - 43, Assets.stats[0]);
        renderer.loadCategory(renderer.pageTexts, 8);

        // menu tabs
        renderer.drawText(renderer.pageTexts, 5, 4, 0, 0);
        if (selection == 0) {
            renderer.drawText(renderer.pageTexts, 39, centerY - 70, 1, 1);
            renderer.drawText(renderer.pageTexts, 110, centerY - 70, 1, 2);
        } else {
            renderer.drawText(renderer.pageTexts, 39, centerY - 70, 1, 2);
            renderer.drawText(renderer.pageTexts, 110, centerY - 70, 1, 1);
        }

        // divider
        drawDivider(0, centerY - 50, 100);

        if (selection == 1) {
            drawCorner(75, centerY - 66, 4, 2, 0xffffff);
        }

        if (selection == 0) {
            drawCorner(75, centerY - 66, 4, 5, 0xffffff);
        }

        if (selection == 0) {
            drawDivider(0, screenHeight - 22, 110, false, true, true);

            // Tab 0 draws a framed row with the cursor digit and up and down arrows, hidden at
            // rows 0 and 5.
            drawFramedPanel(26, centerY - 43, screenWidth - 45, 60, fontHeight + 2, accentColor);

            if (cursor > 0) {
                drawCorner(12, centerY - 40, 4, 1, 0xffffff);
            }

            renderer.drawDigits(cursor, 1, 10, centerY - 30, 1);

            if (cursor < 5) {
                drawCorner(12, centerY - 14, 4, 6, 0xffffff);
            }

            graphics.drawImage(Assets.hudImages[18], 5, centerY + 40, Graphics.TOP | Graphics.LEFT);
            renderer.loadCategory(renderer.pageTexts, 11);

            if (Assets.inventory[cursor] > 0 && Assets.inventory[cursor] <= 3) {
                graphics.drawImage(Assets.hudImages[9], 5, centerY - 33, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(Assets.hudImages[19], 4, centerY + 44, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(renderer.pageTexts, 28, 61, 0, 3);
                renderer.drawText(renderer.pageTexts, 28, 61 + fontHeight + 2, 0, 0);
            } else {
                if (Assets.inventory[cursor] >= 4 && Assets.inventory[cursor] <= 6) {
                    graphics.drawImage(Assets.hudImages[8], 5, centerY - 33, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(Assets.hudImages[20], 13, centerY + 45, Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(renderer.pageTexts, 28, 61, 0, 4);
                    renderer.drawText(renderer.pageTexts, 28, 61 + fontHeight + 2, 0, 1);
                } else {
                    if (Assets.inventory[cursor] >= 7 && Assets.inventory[cursor] <= 9) {
                        graphics.drawImage(Assets.hudImages[7], 5, centerY - 33, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(Assets.hudImages[21], 5, centerY + 43, Graphics.TOP | Graphics.LEFT);
                        renderer.drawText(renderer.pageTexts, 28, 61, 0, 5);
                        renderer.drawText(renderer.pageTexts, 28, 61 + fontHeight + 2, 0, 2);
                    }
                }
            }
            // The row below the name shows the two itemCosts values for the level stored in the
            // inventory slot at the cursor.
            renderer.drawText(renderer.commonTexts, 64, 61 + fontHeight + 2, 0, 8);
            renderer.drawDigits(Assets.itemCosts[Assets.inventory[cursor]][0], 1, 81, (61 + fontHeight + 2) + (fontHeight / 2 - 3), 1);
            renderer.drawDigits(Assets.itemCosts[Assets.inventory[cursor]][1], 5, screenWidth - 10, (61 + fontHeight + 2) + (fontHeight / 2 - 3), 1);
            renderer.drawText(renderer.pageTexts, 105, 61 + fontHeight + 2, 0, 6);

            renderer.drawText(renderer.pageTexts, centerX - 55, 61 + (fontHeight + 2 << 1), 0, 0);
            renderer.drawText(renderer.commonTexts, centerX - 20, 61 + (fontHeight + 2 << 1), 0, 9);
            renderer.drawText(renderer.pageTexts, centerX - 12, 61 + (fontHeight + 2 << 1), 0, 1);
            renderer.drawText(renderer.commonTexts, centerX + 23, 61 + (fontHeight + 2 << 1), 0, 9);
            renderer.drawText(renderer.pageTexts, centerX + 31, 61 + (fontHeight + 2 << 1), 0, 2);

            renderer.drawText(renderer.commonTexts, centerX - 55, 61 + (fontHeight + 2) * 3, 0, 8);
            // Each slot's first entry picks an itemCosts row, and that row's first value is the number
            // shown.
            renderer.drawDigits(Assets.itemCosts[Assets.slots[0][0]][0], 1, centerX - 33, (61 + (fontHeight + 2) * 3) + (fontHeight / 2 - 3), 1);

            renderer.drawText(renderer.commonTexts, centerX - 20, 61 + (fontHeight + 2) * 3, 0, 9);
            renderer.drawText(renderer.commonTexts, centerX - 12, 61 + (fontHeight + 2) * 3, 0, 8);
            renderer.drawDigits(Assets.itemCosts[Assets.slots[1][0]][0], 1, centerX + 8, (61 + (fontHeight + 2) * 3) + (fontHeight / 2 - 3), 1);

            renderer.drawText(renderer.commonTexts, centerX + 23, 61 + (fontHeight + 2) * 3, 0, 9);
            renderer.drawText(renderer.commonTexts, centerX + 31, 61 + (fontHeight + 2) * 3, 0, 8);
            renderer.drawDigits(Assets.itemCosts[Assets.slots[2][0]][0], 1, centerX + 50, (61 + (fontHeight + 2) * 3) + (fontHeight / 2 - 3), 1);
        } else {
            drawDivider(0, screenHeight - 22, 110, true, false, true);

            // Tab 1 pages through trick pairs with cursor 0 to 4; the arrows show when another
            // page exists.
            if (cursor > 0) {
                drawCorner(centerX - 50, 75, 5, 1, 0xffffff);
            }

            if (cursor < 4) {
                drawCorner(centerX - 50, 75 + (fontHeight + 2 << 1) + 12, 5, 6, 0xffffff);
            }

            renderer.loadCategory(renderer.pageTexts, 12);
            // two rows per page, first row index capped at 8
            int slot;
            if ((slot = cursor << 1) > 8) {
                slot = 8;
            }

            // For example, cursor 2 starts at trick 4 and fills both rows only when stats[3] is 5
            // or more.
            for (int row = 0; row < 2; row++) {
                drawFramedPanel(centerX - 60, 82 + row * (fontHeight + 4), screenWidth - 45, 75, fontHeight + 2, highlightColor);
                // Rows past stats[3] keep their frame but draw no content, so a partial last
                // page shows an empty box.
                if (row + slot <= Assets.stats[3]) {
                    renderer.drawText(renderer.pageTexts, centerX - 57, 84 + row * (fontHeight + 4), 0, row + slot);
                    for (int col = 0; col < 4; col++) {
                        drawCorner(centerX + 42 + col * 10, 82 + row * (fontHeight + 6), 5, Assets.trickInputs[row + slot][col], highlightColor);
                    }
                }
            }

        }
        // Both tabs end with stats[7] in seven digits above the footer.
        renderer.drawDigits(Assets.stats[7], 7, centerX + 50, screenHeight - 48, 1);
    }


    /**
     * Header rule: two raised stepped lines, at x 74 and at 0, each drawn three times 0, 1 and 3
     * pixels lower in an edge colour, the accent and the background so only thin coloured edges
     * stay visible, plus two full-width lines height pixels below y.
     */
    private void drawDivider(int x, int y, int height) {
        int step = fontHeight + 4;

        drawStepPanel(74, y, 28, step, 0, 0x88909d);
        drawStepPanel(74, y + 1, 28, step, 0, accentColor);
        drawStepPanel(74, y + 3, 28, step, 0, backgroundColor);

        drawStepPanel(0, y, 28, step, 0, 0xffffff);
        drawStepPanel(0, y + 1, 28, step, 0, accentColor);
        drawStepPanel(0, y + 3, 28, step, 0, backgroundColor);

        drawStepPanel(0, y + height + 1, 0, 0, 0, 0xffffff);
        drawStepPanel(0, y + height, 0, 0, 0, accentColor);
    }

    /**
     * Base height for drawSky's bands, which subtract loopIndex squared plus 13 from it.
     */
    private static final int OFF_SCREEN_HEIGHT = 208;

    private Image buffer;

    public int delay;


    private int timer;
    /**
     * Per-band colour steps for drawSky, set by setTintTheme.
     */
    private int tintStepR;
    private int tintStepG;
    private int tintStepB;
    boolean check = false;

    /**
     * Per-frame road work: derives the scroll offsets, advances trackPosition according to
     * stepInterval, and draws the road slices far to near with gameState.moveActor computing each
     * slice's edges.
     */
    private void updateScroll() {
        // climb lifts the scene: scrollOffsetY moves the sky and scenery by a quarter of it and
        // groundY the ground by a third. For example, climb 12 gives 3 and 4.
        scrollOffsetY = gameState.climb / 4;
        groundY = gameState.climb / 3;

        // scrollX moves the scenery by half the curve.
        scrollX = gameState.curve / 2;
        cursorX = gameState.curve;

        // An interval of 9 freezes the track position; any other value advances it once every
        // stepInterval frames, so stepInterval must never be zero.
        if (gameState.stepInterval != 9) {
            if (frame % gameState.stepInterval == 0) {
                gameState.trackPosition += 1;
            }
        }
        // Reads column 2 of the row 20 ahead of the wrapped track position, so trackData needs at
        // least trackLength + 20 rows; the -7 centres curveAhead on zero.
        curveAhead = Assets.trackData[gameState.trackPosition % resources.trackLength + 20][2] - 7;

        // d counts down from the farthest slice, 20, to the nearest, so nearer slices are drawn
        // later and cover farther ones.
        for (int d = 20, roadX = centerX + gameState.offsetX,
                roadY = screenHeight + groundY,
                trackPos = gameState.trackPosition % resources.trackLength;
                d >= 1; d--) {
            // moveActor leaves its result in leftEdgeX/leftEdgeY/rightEdgeX/rightEdgeY, which drawRoadSegment below
            // reads before the next iteration overwrites them.
            gameState.moveActor(roadX, roadY, 90, curveAhead, 3, Assets.trackData, d, player, centerY, trackPos);

            // At depth 14, on frames where the track moved, the track is offset and, in phase 10,
            // an icon for the class classify returns (1, 2 or 3) is shown for the trackData row 10
            // ahead.
            if (d == 14) {
                if (gameState.stepInterval < 9) {
                    if (frame % gameState.stepInterval == 0) {
                        gameState.addOffset(d + trackPos);

                        if (phase == 10) {
                            if (trackPos + 10 < resources.trackLength) {
                                if (GameState.classify(Assets.trackData, d, trackPos + 10) == 1) {
                                    graphics.drawImage(Assets.hudImages[1], centerX, centerY - 10, 33);
                                } else if (GameState.classify(Assets.trackData, d, trackPos + 10) == 2) {
                                    graphics.drawImage(Assets.hudImages[2], centerX, centerY - 10, 33);
                                } else if (GameState.classify(Assets.trackData, d, trackPos + 10) == 3) {
                                    graphics.drawImage(Assets.hudImages[3], centerX, centerY - 10, 33);
                                }
                            }
                        }
                    }
                }

            }
            // Depths 1 and 2 are computed by moveActor but not drawn.
            if (d > 2) {
                drawRoadSegment(gameState.leftEdgeX, gameState.leftEdgeY, gameState.rightEdgeX, gameState.rightEdgeY, d, trackPos);
            }
        }
    }

    /**
     * Draws one road slice between the edge points (x1, y1) and (x2, y2). trackData row index plus
     * the wrapped offset gives column 0, which adds a centre marker above 2 and a second one above
     * 8, and column 3, the roadside kind; index also picks one of four shade levels.
     */
    private void drawRoadSegment(int x1, int y1, int x2, int y2, int index, int offset) {
        graphics.setColor(0xFFFFFF);

        if (Assets.trackData[index + offset % resources.trackLength][0] > 2) {
            graphics.drawImage(Assets.hudImages[6], centerX, y1, 17);
            if (Assets.trackData[index + offset % resources.trackLength][0] > 8) {
                graphics.drawImage(Assets.hudImages[6], centerX, y1 + 15, 17);
            }
        }

        int kind = Assets.trackData[index + offset % resources.trackLength][3];

        // shade 3 for the far depths 17 to 20, 2 for 12 to 16, 1 for 9 to 11 and 0 nearer;
        // laneImages[shade + 4] is a second set at the same level.
        int shade = 0;
        int xMid = x1 + ((x2 - x1) >> 1);
        if (index >= 17) {
            shade = 3;
        } else if (index < 17 && index >= 12) {
            shade = 2;
        } else if (index < 12 && index >= 9) {
            shade = 1;
        } else if (index < 9) {
            shade = 0;
        }

        switch (kind) {
            case 14: //tengah
                graphics.drawImage(Assets.laneImages[shade], x1 + 3, y1, 6);
                graphics.drawImage(Assets.laneImages[shade], x2 - 3, y2, 10);
                graphics.drawImage(Assets.laneImages[shade], x1 + 23, y1 + 5, 6);
                graphics.drawImage(Assets.laneImages[shade], x2 - 23, y2 + 5, 10);
                graphics.drawImage(Assets.jumpImages[shade], x1, y1, 33);
                graphics.drawImage(Assets.jumpImages[shade], x2, y2, 33);
                break;
            case 1: //pinggir kiri
                // Kinds 1, 2 and 3 draw the same lane images and differ only in the post image at
                // each edge: flagImages, guardImages or flagXImages.
                graphics.drawImage(Assets.laneImages[shade], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.flagImages[shade], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid - 5, y1 + 3, 33);

                graphics.drawImage(Assets.laneImages[shade + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.flagImages[shade], x2, y2 + 3, 33);

                break;
            case 2: //pinggir kanan
                graphics.drawImage(Assets.laneImages[shade], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.guardImages[shade], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid - 5, y1 + 3, 33);

                graphics.drawImage(Assets.laneImages[shade + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.guardImages[shade], x2, y2 + 3, 33);

                break;
            case 3:
                graphics.drawImage(Assets.laneImages[shade], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.flagXImages[shade], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid - 5, y1 + 3, 33);

                graphics.drawImage(Assets.laneImages[shade + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.flagXImages[shade], x2, y2 + 3, 33);
                break;
            case 5:
                graphics.drawImage(Assets.flagXImages[shade], x1, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], x1 + 3, y1 + 3, 36);

                graphics.drawImage(Assets.laneImages[shade + 4], x2 - 3, y2 + 3, 40);
                graphics.drawImage(Assets.flagXImages[shade], x2, y2 + 3, 33);
                break;
            case 9: //railway
                // Wall height grows as segments get nearer: at index = 20 depth is 10 and thickness 0,
                // at index = 3 depth is 112 and thickness 17.
                int depth =  130 - index*6;
                int thickness = 20 - index;
                int width = x2 - x1;

                // Grey frame of the wall: a top band thickness pixels high and side posts half as
                // thick, then darker inner posts a quarter as thick.
                graphics.setColor(0x88909D);
                graphics.fillRect(x1, y1 - depth, width, thickness);
                graphics.fillRect(x1 - thickness/2, y1 - depth, thickness/2, depth);
                graphics.fillRect(x2, y2 - depth, thickness/2, depth);
                graphics.setColor(0x2B313F);
                graphics.fillRect(x1 - thickness/4, y1 - depth, thickness/4, depth);
                graphics.fillRect(x2, y2 - depth, thickness/4, depth);

                int floor = 0;
                if (index >= 17) {
                    floor = 3;
                } else if (index < 17 && index >= 12) {
                    floor = 2;
                } else if (index < 12 && index >= 9) {
                    floor = 1;
                } else if (index < 9) {
                    floor = 0;
                }
                // The clip keeps the tiled pattern of hudImages 32 and 33, 13 columns 14 pixels
                // apart in four staggered rows, inside the wall's top strip.
                graphics.setClip(x1, y1 - depth, width, Assets.flagXImages[floor].getHeight());
                for (int i = 0; i < 13; i++) {
                    graphics.drawImage(Assets.hudImages[32], x1 - 24 + i * 14, y1 - depth, 20);
                    graphics.drawImage(Assets.hudImages[32], x1 - 21 + i * 14, y1 - depth + 5, 20);
                    graphics.drawImage(Assets.hudImages[32], x1 - 18 + i * 14, y1 - depth + 10, 20);
                    graphics.drawImage(Assets.hudImages[32], x1 - 14 + i * 14, y1 - depth + 15, 20);
                    graphics.drawImage(Assets.hudImages[33], x1 - 17 + i * 14, y1 - depth, 20);
                    graphics.drawImage(Assets.hudImages[33], x1 - 14 + i * 14, y1 - depth + 5, 20);
                    graphics.drawImage(Assets.hudImages[33], x1 - 11 + i * 14, y1 - depth + 10, 20);
                    graphics.drawImage(Assets.hudImages[33], x1 - 7 + i * 14, y1 - depth + 15, 20);
                }

                // This fill uses the dark colour still set from above, behind the flagXImages
                // drawn at the wall's left end.
                graphics.fillRect(x1, y1 - depth, Assets.flagXImages[floor].getWidth() + 4, Assets.flagXImages[floor].getHeight());
                graphics.drawImage(Assets.flagXImages[floor], x1 + 1, y1 + 1 - depth, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(Assets.laneImages[shade], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.laneImages[shade], xMid, y1 + 5, 36);
                graphics.drawImage(Assets.laneImages[shade], x2 - 3, y2 + 3, 40);
                break;

            case 4:
                //striped walls beside the road
                depth = 130 - index*6;
                // Example: at index = 10 stripe thickness is 5, so the top band margin is 60 pixels.
                int stripeThickness = (20 - index)/2;
                int margin = 10 + (stripeThickness*10);

                // The stripe colour cycles white, dark, grey, grey over index plus track position, so
                // stripes appear to move as the track advances.
                if((index + (gameState.trackPosition % resources.trackLength))%4==0)
                    graphics.setColor(0xFFFFFF);
                else if((index + (gameState.trackPosition % resources.trackLength))%4==1)
                    graphics.setColor(0x2B313F);
                else
                    graphics.setColor(0x88909D);

                graphics.fillRect(0, y1 - (depth + margin), screenWidth, margin);
                graphics.fillRect(0, y1 - depth, x1, depth);
                graphics.fillRect(x2, y2 - depth, screenWidth - x2, depth);

                graphics.drawImage(Assets.laneImages[shade], x1 + 3, y1 + 3, 36);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid + 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], xMid - 5, y1 + 3, 33);
                graphics.drawImage(Assets.laneImages[shade + 4], x2 - 3, y2 + 3, 40);
                break;
            default:
                // Any kind without its own case gets guard posts at both edges.
                graphics.drawImage(Assets.laneImages[shade + 4], x1 + 10, y1, 6);
                graphics.drawImage(Assets.laneImages[shade + 4], x2 - 10, y2, 10);
                graphics.drawImage(Assets.guardImages[shade], x1, y1, 33);
                graphics.drawImage(Assets.guardImages[shade], x2, y2, 33);
                break;
        }

        // fill the space below the nearest segment with widening copies
        if (index == 3) {
            // Only when the nearest slice ends more than 15 pixels above the bottom. Each copy
            // uses index 0, so shade 0, and cannot recurse again because only index 3 does.
            if (y1 < screenHeight - 15) {
                drawRoadSegment(x1 - 5, y1 + 5, x2 + 5, y2 + 5, 0, offset);
                drawRoadSegment(x1 - 10, y1 + 15, x2 + 10, y2 + 15, 0, offset);
                drawRoadSegment(x1 - 15, y1 + 25, x2 + 15, y2 + 25, 0, offset);
                drawRoadSegment(x1 - 20, y1 + 35, x2 + 20, y2 + 35, 0, offset);
                drawRoadSegment(x1 - 25, y1 + 45, x2 + 25, y2 + 45, 0, offset);
                drawRoadSegment(x1 - 30, y1 + 60, x2 + 30, y2 + 60, 0, offset);
                drawRoadSegment(x1 - 35, y1 + 75, x2 + 35, y2 + 75, 0, offset);
            }
        }
    }

    /**
     * Clears to white and draws the sky, two or three scenery layers and the ground, shifted by
     * scrollX, scrollOffsetY and groundY; the extra layer copies sit layerSpacing apart on the
     * side the curve moves toward.
     */
    private void paintScene(int y) {
        y -= 6;
        int skyY = y - 100;

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // the layer order and scroll direction follow the sign of the curve
        if (gameState.curve <= 0) {
            // Past 352 pixels either way the curve and scroll wrap to 0, which keeps the scenery
            // positions within one span.
            if (scrollX < -352) {
                gameState.curve = 0;
                scrollX = 0;
            }
            if (cursorX < -352) {
                cursorX = 0;
            }

            drawSky(0, -(screenHeight - y + 10) + scrollOffsetY);

            drawLayer(-scrollX - layerSpacing, skyY + scrollOffsetY, 1);
            drawLayer(-scrollX, skyY + scrollOffsetY, 0);
            // Beyond half the span, 176 pixels, a third copy is drawn two spacings away so the
            // edge stays covered.
            if (scrollX < (-352 >> 1)) {
                drawLayer(-scrollX - (layerSpacing << 1), skyY + scrollOffsetY, 0);
            }
            //ground
            drawGround(-scrollX, y + groundY);
        } else {
            if (scrollX > 352) {
                gameState.curve = 0;
                scrollX = 0;
            }
            if (cursorX > 352) {
                cursorX = 0;
            }

            drawSky(0, -(screenHeight - y + 10) + scrollOffsetY);
            drawLayer(-scrollX, skyY + scrollOffsetY, 0);
            drawLayer(-scrollX + layerSpacing, skyY + scrollOffsetY, 1);
            if (scrollX > (352 >> 1)) {
                drawLayer(-scrollX + (layerSpacing << 1), skyY + scrollOffsetY, 0);
            }
            //ground
            drawGround(-scrollX, y + groundY);
        }
    }

    /**
     * type 0 draws resources.frontLayout and any other value backLayout, each entry offset by camx
     * and y.
     */
    private void drawLayer(int camx, int y, int type) {
        int index = 0;
        //placement : typeimage, x, y;

        if (type == 0) {
            // Layouts are flat triples of image index, x and y, ended by renderer.emptyMarker; a
            // layout missing that terminator runs past the array.
            while (resources.frontLayout[index] != renderer.emptyMarker) {
                graphics.drawImage(Assets.bgImages[resources.frontLayout[index]], camx + resources.frontLayout[index + 1], y + resources.frontLayout[index + 2], 20);
                index += 3;
            }
        } else {
            while (resources.backLayout[index] != renderer.emptyMarker) {
                graphics.drawImage(Assets.bgImages[resources.backLayout[index]], camx + resources.backLayout[index + 1], y + resources.backLayout[index + 2], 20);
                index += 3;
            }
        }
    }

    private void drawGround(int x, int y) {
        // Tiles repeat every 40 pixels, so only x modulo 40 matters, doubled so the ground shifts
        // twice as fast as x. With x = -50, Java gives -50 % 40 = -10, shift is -20, and nine
        // tiles cover -100 to 260.
        int shift = (x % 40) << 1;
        for (int tile = 0; tile < 9; tile++){
            graphics.drawImage(Assets.bgImages[3], shift - 80 + tile * 40, y + 7, 36);
        }
    }

    // Background of the trick screen (10/30): the ground strip along the bottom of the dark
    // screen, with the rider's portrait standing on it.
    private void drawTrack() {
        drawGround(-scrollX, screenHeight - 7);
        faceX = centerX;
        faceY = screenHeight - 20;
    }

    private void drawSky(int x, int y){
        int red, green;

        // This loop reuses the loopIndex field as its counter, so loopIndex is always 5 after a sky is
        // drawn.
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            // Every band starts at y and each later band is shorter, so each leaves a strip of the
            // previous colour at the bottom: a gradient from band 0 at the bottom to band 4 at the
            // top. With steps 35, 28 and 0, band 4 is (115, 143, 255).
            red = 255 - loopIndex * tintStepR;
            green = 255 - loopIndex * tintStepG;
            graphics.setColor(red, green, 255  - loopIndex*tintStepB);
            graphics.fillRect(0, y, screenWidth, OFF_SCREEN_HEIGHT - (loopIndex * loopIndex + 13));
        }
    }


    //  Main rendering target 



    //  Core simulation 



    private byte dialogFocus;
    private byte displayMode;



    public int animThreshold;

    public int scrollY;

    /** Frames shown of the score popup; 0 when hidden. */
    private int effectTimer;


    private int columnStep;
    private int flashX;
    private int flashY;




    //  Points taken by the current crash 
    private int crashPenalty;


    /**
     * Draws the rider for the current sub-state and, along the way, takes crash penalties, scores
     * tricks, pops the move buffer and advances the score popup; run calls it once per frame on
     * the riding screens.
     */
    private void drawActor(Actor player) {
        gameState.checkEdge(this, player);
        graphics.setColor(0);
        if (!player.airborne) {
            switch (subState) {
                case 0x1a:
                case 0x1f:
                    // Pose 3 uses its own layered drawing: once stepInterval reaches 9 only the base
                    // sprite is drawn, before that the pose sprite is lifted 3 pixels over overlay
                    // frame 8.
                    if (player.lean == 3) {
                        if (gameState.stepInterval >= 9) {
                            graphics.drawImage(Assets.bikeImages[0],
                                    player.x + gameState.offsetX, player.y - gameState.trackPosition % 2, 33);
                        } else {
                            graphics.drawImage(Assets.bikeImages[player.lean],
                                    player.x + gameState.offsetX, player.y - 3 - gameState.trackPosition % 2, 33);
                            graphics.drawImage(Assets.effectImages[8],
                                    player.x + gameState.offsetX, player.y + (gameState.trackPosition % 2 << 1), 33);
                        }

                        // Overlay frames 2-3 play while stepInterval is below 3 and
                        // frames 0-1 otherwise, alternating with trackPosition.
                        if (gameState.stepInterval < 3) {
                            graphics.drawImage(Assets.effectImages[2 + gameState.trackPosition % 2],
                                    player.x + gameState.offsetX, player.y, 3);
                        } else {
                            graphics.drawImage(Assets.effectImages[gameState.trackPosition % 2],
                                    player.x + gameState.offsetX, player.y, 3);
                        }
                    } else {
                        graphics.drawImage(Assets.bikeImages[player.lean],
                                player.x + gameState.offsetX, player.y - gameState.trackPosition % 2, 33);
                    }
                    drawActorFrames(player);
                    break;
                case 0x1c:
                    // Crash: take the pending bonus, or a fixed penalty, off the points
                    if (animStep == 2) {
                        if (gameState.bonus > 0) {
                            // A pending bonus is spent by the crash: it becomes the deduction and
                            // is cleared, so the same bonus cannot be taken twice. With bonus 120
                            // and points 300, points drop to 180.
                            crashPenalty = gameState.bonus;
                            gameState.bonus = 0;
                        } else {
                            // With no pending bonus the crash costs a flat 40 points; points 25 would
                            // go to -15 and is then clamped.
                            crashPenalty = 40;
                        }
                        gameState.points -= crashPenalty;

                        if (gameState.points < 0)
                            gameState.points = 0;
                    }
                    drawActorFrames(player);
                    break;
                case 0x1d:
                    graphics.drawImage(Assets.bikeImages[0],
                            player.x + gameState.offsetX, player.y - gameState.trackPosition % 2, 33);
                    break;
                default:
                    break;
            }
        } else {
            // While the rider is airborne, the trick view is drawn instead of the riding sprite.
            if (gameState.trickPerformed) {
                if (gameState.bigAir) {
                    drawFlash();
                }
                drawTrail();
            }
            // Turns advance on every other frame and only while jumpDir is negative and the current
            // move has not finished.
            if (!gameState.moveDone && gameState.jumpDir < 0 && frame % 2 == 0) {
                gameState.popSequence();
            }
            // In the crash state an airborne rider shows only sprite 7 instead of a trick pose.
            if (subState == 0x1c) {
                graphics.drawImage(Assets.bikeImages[7], player.x + gameState.offsetX, player.y, 33);
            } else {
                // Pick the trick sprite from the keys entered so far
                switch (gameState.sequenceLength) {
                    case 1:
                        switch (gameState.moves[0]) {
                            case UP:
                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                break;
                            case LEFT:
                                graphics.drawImage(Assets.bikeImages[10], player.x + gameState.offsetX, player.y, 33);
                                break;
                            case RIGHT:
                                graphics.drawImage(Assets.bikeImages[15], player.x + gameState.offsetX, player.y, 33);
                                break;
                            case DOWN:
                                graphics.drawImage(Assets.bikeImages[20], player.x + gameState.offsetX, player.y, 33);
                                break;
                            default:
                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                break;
                        }
                        break;
                    case 2:
                        switch (gameState.moves[0]) {
                            case UP:
                                switch (gameState.moves[1]) {
                                    case UP:
                                        graphics.drawImage(Assets.bikeImages[12], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    case LEFT:
                                        graphics.drawImage(Assets.bikeImages[16], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    case RIGHT:
                                        // A completed combo plays its move (index 2 here); once
                                        // gameState reports the move done, trickScreenTicks and moveDone
                                        // are cleared and the canvas returns to state 0x1a.
                                        // resetFlash runs each frame the move is shown. The same
                                        // pattern repeats for every full combo below.
                                        showMove(2);

                                        if (gameState.moveDone) {
                                            gameState.trickScreenTicks = 0;
                                            gameState.moveDone = false;
                                            subState = 0x1a;
                                        }
                                        resetFlash();
                                        break;
                                    case DOWN:
                                        graphics.drawImage(Assets.bikeImages[23], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    default:
                                        graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                }
                                break;
                            case LEFT:
                                switch (gameState.moves[1]) {
                                    case RIGHT:
                                        showMove(8);

                                        if (gameState.moveDone) {
                                            gameState.trickScreenTicks = 0;
                                            gameState.moveDone = false;
                                            subState = 0x1a;
                                        }
                                        resetFlash();
                                        break;
                                    default:
                                        graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                }
                                break;
                            case RIGHT:
                                switch (gameState.moves[1]) {
                                    case RIGHT:
                                        graphics.drawImage(Assets.bikeImages[18], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    default:
                                        graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                }
                                break;
                            case DOWN:
                                switch (gameState.moves[1]) {
                                    case UP:
                                        graphics.drawImage(Assets.bikeImages[27], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    case LEFT:
                                        graphics.drawImage(Assets.bikeImages[25], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    case DOWN:
                                        graphics.drawImage(Assets.bikeImages[21], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                    default:
                                        graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                }
                                break;
                            default:
                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                break;
                        }
                        break;
                    case 3:
                        switch (gameState.moves[0]) {
                            case UP:
                                switch (gameState.moves[1]) {
                                    case UP:
                                        switch (gameState.moves[2]) {
                                            case UP:
                                                showMove(1);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    case DOWN:
                                        switch (gameState.moves[2]) {
                                            case DOWN:
                                                showMove(0);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    default:
                                        graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                        break;
                                }
                                break;
                            case RIGHT:
                                switch (gameState.moves[1]) {
                                    case LEFT:
                                        switch (gameState.moves[2]) {
                                            case DOWN:
                                                showMove(3);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    case RIGHT:
                                        switch (gameState.moves[2]) {
                                            case DOWN:
                                                showMove(4);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case DOWN:
                                switch (gameState.moves[1]) {
                                    case UP:
                                        switch (gameState.moves[2]) {
                                            case UP:
                                                showMove(5);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    case LEFT:
                                        switch (gameState.moves[2]) {
                                            case RIGHT:
                                                showMove(7);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    case DOWN:
                                        switch (gameState.moves[2]) {
                                            case DOWN:
                                                showMove(6);

                                                if (gameState.moveDone) {
                                                    gameState.trickScreenTicks = 0;
                                                    gameState.moveDone = false;
                                                    subState = 0x1a;
                                                }
                                                resetFlash();
                                                break;
                                            default:
                                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                                break;
                        }
                        break;
                    // No buffered keys, or four, fall to the default pose 9.
                    default:
                        graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                        break;
                }
            }
        }
        // Score popup and bottom panel
        if (gameState.trickPerformed && effectTimer > 0 && subState != 0x1d) {
            int panelY = screenHeight - (fontHeight + 2);

            int x = flashX - 20;
            // The popup rises one pixel per frame as effectTimer grows, starting 50 pixels above
            // flashY.
            int y = flashY - 50 - effectTimer;

            // With a streak the popup value is the trick's points times the streak and a streak
            // counter appears at the top left; without one it shows just the base points.
            if (gameState.streak != 0) {
                renderer.drawIcon(x, y, 0);
                renderer.drawDigits(Assets.trickPoints[player.kind] * gameState.streak, 3, x + 30, y, 2);
                graphics.drawImage(Assets.hudImages[31], 15, 40, 20);
                graphics.drawImage(Assets.hudImages[30], 45, 40, 20);
                renderer.drawDigits(gameState.streak, 2, 77, 42, 2);
            } else {
                // Draw animated score pip and value
                renderer.drawIcon(x, y, 0);
                renderer.drawDigits(Assets.trickPoints[player.kind], 3, x + 30, y, 2);
            }

            // A bottom bar names the trick with common text 15 + kind and repeats its base points.
            drawDialog(0, panelY - 15, screenWidth, fontHeight + 15, 0, 0, false, false);

            renderer.drawLabel(renderer.commonTexts, 5, panelY - 1, 0, 15 + player.kind);

            renderer.drawDigits(Assets.trickPoints[player.kind], 2, screenWidth - 15, panelY + 3, 0);

            // effectTimer counts up from 1 to 30 while the popup is visible; this early return skips
            // the reset until it reaches 30. A zero timer never enters this block, so the popup
            // stays hidden until something else sets it.
            if (effectTimer > 0 && effectTimer < 30) {
                effectTimer++;
                return;
            }
            effectTimer = 0;
        }
    }

    /**
     * Draws per-state overlays. In state 0x1c it also advances the crash timeline and, when that
     * ends, resets the state, frame count and crashPenalty and places the rider's piece.
     */
    private void drawActorFrames(Actor player) {
        switch (subState) {
            case 0x1a:
                // Riding overlays are drawn only while stepInterval is below 8; the overlay side and
                // offset depend on the pose, and poses not listed get none.
                if (gameState.stepInterval < 8) {
                    // Poses 0-1 and 5-6 get side overlays shifted 5 pixels toward opposite sides;
                    // poses 2 and 4 get the centre overlay chosen by stepInterval, as pose 3 does
                    // in drawActor.
                    switch (player.lean) {
                        case 0:
                        case 1:
                            graphics.drawImage(Assets.effectImages[6 + gameState.trackPosition % 2],
                                    player.x + gameState.offsetX + 5, player.y + 5, 33);
                            break;
                        case 2:
                        case 4:
                            if (gameState.stepInterval < 3) {
                                graphics.drawImage(Assets.effectImages[2 + gameState.trackPosition % 2],
                                        player.x + gameState.offsetX, player.y, 3);
                            } else {
                                graphics.drawImage(Assets.effectImages[gameState.trackPosition % 2],
                                        player.x + gameState.offsetX, player.y, 3);
                            }
                            break;
                        case 5:
                        case 6:
                            graphics.drawImage(Assets.effectImages[4 + gameState.trackPosition % 2],
                                    player.x + gameState.offsetX - 5, player.y + 5, 33);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x1c:
                ++animStep;
                // Crash timeline by animStep: 1-2 show sprite 9, 3-5 sprite 7, 6-14 sprite 7
                // shaking with frame parity plus alternating overlay frames, 15-24 sprite 8 while
                // stepInterval climbs to 9, and from 25 the sequence ends.
                if (animStep <= 2)
                    graphics.drawImage(Assets.bikeImages[9], player.x + gameState.offsetX, player.y, 33);
                else if (animStep > 2 && animStep <= 5)
                    graphics.drawImage(Assets.bikeImages[7], player.x + gameState.offsetX, player.y, 33);
                else if (animStep > 5 && animStep <= 14) {
                    graphics.drawImage(Assets.bikeImages[7], player.x + gameState.offsetX,
                            player.y + frame % 2, 33);
                    // The alternating crash overlay is skipped while the rider is airborne, but the
                    // sprite still shakes.
                    if (!player.airborne) {
                        graphics.drawImage(Assets.effectImages[9 + animStep % 2], player.x + gameState.offsetX,
                                player.y + 5 * (animStep % 2), 33);
                    }
                } else if (animStep > 14 && animStep <= 24) {
                    graphics.drawImage(Assets.bikeImages[8], player.x + gameState.offsetX, player.y, 33);
                    // stepInterval is capped at 9 here; with 10 frames in this window it reaches the
                    // cap from any starting value of 0 or more.
                    if (gameState.stepInterval < 9)
                        gameState.stepInterval++;
                } else {
                    // Ending the crash returns to state 0x1a with stepInterval forced to 9, so the
                    // branches keyed on stepInterval < 3, < 8 and >= 9 all treat the rider as past
                    // the launch overlays.
                    subState = 0x1a;
                    gameState.stepInterval = 9;
                    animStep = 0;
                    autoCenter = true;
                    gameState.resetActor(player);
                    // crashPenalty is cleared only after the sequence ends, so the popup below keeps
                    // showing the deduction for the whole crash.
                    crashPenalty = 0;
                }

                // The deduction popup starts on the step where crashPenalty is taken and rises one
                // pixel per step, from 40 pixels above the rider at step 2. It is only drawn in
                // phase 10.
                if (animStep >= 2 && phase == 10) {
                    renderer.drawIcon(player.x + gameState.offsetX, player.y - 40 - animStep, 1);
                    renderer.drawDigits(crashPenalty, 4, player.x + gameState.offsetX + 45,
                            player.y - 40 - animStep, 2);
                }
                break;
            default:
                break;
        }
    }
    // Fields
    private static int minOffset = -6;
    private static int offsetStep = -7;
    /**
     * Pixels cropped from the header bar image, animated one pixel per call toward stepInterval *
     * 5.
     */
    private int barLevel;
    /**
     * Step of the flash beam, 0 to 15, restarted by resetFlash.
     */
    private int flashFrame;
    /**
     * Four sparks, each an x, a y and an animation frame from 0 to 3.
     */
    private int[][] sparks = new int[][]{{0,0,1},{0,0,2},{0,0,0},{0,0,1}};

    /**
     * Draws combo sprite moveIndex, scores it once and starts the popup, flash and trick icon.
     * Which moves count depends on the phase: in phase 11 only the role's required trick,
     * otherwise any move up to stats[3].
     */
    private void showMove(int moveIndex) {
      // In phase 11 only the stage's required move (roleTable column 3) is drawn as a trick. Every
      // other move gets the fallback image and no score.
      if (this.phase == 11) {
            if (moveIndex != Assets.roleTable[GameState.roleIndex][3]) {
                graphics.drawImage(Assets.bikeImages[9], this.player.x + this.gameState.offsetX, this.player.y, 33);
                return;
            }
        } else if (moveIndex <= Assets.stats[3]) {
            // trickPerformed stops a trick being scored twice; it is set at the end of this method.
            // For example, 50 points at multiplier 2 adds 100 to both score and bonus.
            if (!this.gameState.trickPerformed) {
                this.gameState.points += Assets.trickPoints[moveIndex] * this.gameState.streak;
                this.gameState.bonus += Assets.trickPoints[moveIndex] * this.gameState.streak;
                // With no streak the trick still scores its base points once but adds nothing to
                // bonus. For example, base 30 and streak 0 add 30 to points only.
                if (this.gameState.streak == 0) {
                    this.gameState.points += Assets.trickPoints[moveIndex];
                }
            }
        } else {
            graphics.drawImage(Assets.bikeImages[9], this.player.x + this.gameState.offsetX, this.player.y, 33);
            return;
        }

      // Each move index has its own sprite; the same index is stored as player.trick to pick the
      // trick icon.
      switch (moveIndex) {
      case 0:
        graphics.drawImage(Assets.bikeImages[24], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 1:
        graphics.drawImage(Assets.bikeImages[13], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 2:
        graphics.drawImage(Assets.bikeImages[14], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 3:
        graphics.drawImage(Assets.bikeImages[17], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 4:
        graphics.drawImage(Assets.bikeImages[19], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 5:
        graphics.drawImage(Assets.bikeImages[28], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 6:
        graphics.drawImage(Assets.bikeImages[22], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 7:
        graphics.drawImage(Assets.bikeImages[26], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      case 8:
        graphics.drawImage(Assets.bikeImages[11], this.player.x + this.gameState.offsetX, this.player.y, 33);
        break;
      }

        this.resetFlash();
        this.gameState.trickPerformed = true;
        // player.trick is what drawFlash and drawTrail use to pick Assets.trickIcons.
        this.player.trick = moveIndex;
        this.effectTimer = 1;
    }

    /**
     * Ride header: lap counter, points, the clock and a bar at the top right that follows
     * stepInterval.
     */
    private void drawHeader() {
        // The lap shown is lapsDone + 1 while laps remain and holds at the total once it is
        // reached. For example, with 3 laps and lapsDone 3 it shows 3 of 3, not 4.
        if (this.gameState.lapsDone == Assets.stageRules[GameState.stage][0]) {
            this.renderer.drawDigits(this.gameState.lapsDone, 1, 21, 1 + (fontHeight / 2 - 3), 0);
        } else {
            this.renderer.drawDigits(this.gameState.lapsDone + 1, 1, 21, 1 + (fontHeight / 2 - 3), 0);
        }

        this.renderer.drawLabel(this.renderer.commonTexts, 30, 1, 0, 9);
        this.renderer.drawDigits(Assets.stageRules[GameState.stage][0], 1, 38, 1 + (fontHeight / 2 - 3), 0);
        this.renderer.drawDigits(this.gameState.points, 4, 37, 21, 0);
        // drawTimer also counts gameState.timeLeft down on sub-states 26 and 28, so the clock runs
        // only on frames where this header is drawn.
        if (this.subState != 29) {
            this.drawTimer(screenWidth - 10, 4, this.gameState.timeLeft);
        }

        final int baseX = screenWidth - 50;
        final int barY = 12;
        graphics.drawImage(Assets.hudImages[0], baseX + 5, barY + 4, 20);
        // A clip 41 - barLevel wide crops the bar image: barLevel 5 (stepInterval 1) leaves 36
        // pixels, barLevel 40 leaves 1.
        this.graphics.setClip(baseX + 6, barY + 5, 41 - this.barLevel, 11);
        this.graphics.drawImage(Assets.hudImages[5], baseX + 6, barY + 5, 20);
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        // stepInterval 9 snaps the bar to 40, the maximum it can crop.
        if (this.gameState.stepInterval == 9) {
            this.barLevel = 40;
        }

        // barLevel moves one pixel per call toward stepInterval*5, so it animates rather than jumps. Once
        // it reaches 0 it stays there until stepInterval 9 sets it again. When it equals the target, it
        // still steps down by one.
        if (this.barLevel > 0) {
            if (this.barLevel >= this.gameState.stepInterval * 5) {
                --this.barLevel;
            } else if (this.barLevel <= this.gameState.stepInterval * 5) {
                ++this.barLevel;
            }
        }
    }

    /**
     * Round header: a bar filled to stats[5] on the player's turn or roleTable column 5 on the
     * rival's, the matching icon, and while no trick has scored a hint panel with the required
     * trick's name and arrows.
     */
    private void drawStatusBar() {
      final int iconX = 2;
      final int barX = iconX + 21;
      final int barY = 3;
      this.graphics.setColor(2830655);
      // The frame is roleTable column 6 plus 2 pixels wide, so column 6 sets the full length of
      // the fill.
      this.graphics.fillRect(barX, barY, Assets.roleTable[GameState.roleIndex][6] + 2, 7);
      if (this.gameState.playerTurn) {
        this.graphics.setColor(1283839);
        this.graphics.fillRect(barX + 1, barY + 1, Assets.stats[5], 5);
      } else {
        this.graphics.setColor(13763106);
        this.graphics.fillRect(barX + 1, barY + 1, Assets.roleTable[GameState.roleIndex][5], 5);
      }

      if (this.gameState.playerTurn) {
        this.graphics.drawImage(Assets.hudImages[10 + Assets.stats[0]], iconX, 2, 20);
      } else {
        this.graphics.drawImage(Assets.hudImages[10 + Assets.roleTable[GameState.roleIndex][0]], iconX, 2, 20);
      }

      if (!this.gameState.trickPerformed && this.effectTimer < 10) {
            final int panelY = screenHeight - (fontHeight + 2);
            this.drawDialog(0, panelY - 165, screenWidth, fontHeight + 15, 0, 0, false, false);
            this.renderer.loadCategory(this.renderer.pageTexts, 12);
            this.renderer.drawText(this.renderer.pageTexts, 5, panelY - 151, 0, Assets.roleTable[GameState.roleIndex][3]);
            for (int i = 0; i < 4; i++) {
                // An arrow that matches the buffered move at the same position is drawn in
                // highlightColor, others in light grey; this works because trickInputs holds the
                // same game action codes that handleKey stores in moves.
                if (Assets.trickInputs[Assets.roleTable[GameState.roleIndex][3]][i] == this.gameState.moves[i]) {
                    this.drawCorner(0 + screenWidth - 40 + i * 10, panelY - 142, 5, Assets.trickInputs[Assets.roleTable[GameState.roleIndex][3]][i], this.highlightColor);
                } else {
                    this.drawCorner(0 + screenWidth - 40 + i * 10, panelY - 142, 5, Assets.trickInputs[Assets.roleTable[GameState.roleIndex][3]][i], 14737632);
                }
            }
        }
    }

    /**
     * Draws time and then, on sub-states 26 and 28, takes one from gameState.timeLeft, clamped at
     * 0. The value drawn is the one passed in, so a caller passing timeLeft sees the value before
     * this frame's decrement.
     */
    private void drawTimer(int x, int y, int time) {
        this.drawNumber(x, y, time, 0);
        if (this.subState == 26 || this.subState == 28) {
            --this.gameState.timeLeft;
        }

        if (this.gameState.timeLeft <= 0) {
            this.gameState.timeLeft = 0;
        }
    }

    /**
     * Splits value into three fields: value / 600, value % 600 / 10 in two digits, and value % 10,
     * separated by common text 7. For example, 1685 is drawn as 2, 48 and 5; style picks the digit
     * style and spacing.
     */
    private void drawNumber(int x, int y, int value, int style) {
        if (style == 0) {
            this.renderer.drawDigits(value / 600, 1, x - 37, y, 0);
            this.renderer.drawText(this.renderer.commonTexts, x - 30, y - 4, 0, 7);
            this.renderer.drawDigits(value % 600 / 10, 2, x - 14, y, 0);
            this.renderer.drawText(this.renderer.commonTexts, x - 8, y - 4, 0, 7);
            this.renderer.drawDigits(value % 600 % 10, 1, x, y, 0);
        } else {
            this.renderer.drawDigits(value / 600, 1, x - 26, y, 1);
            this.renderer.drawText(this.renderer.commonTexts, x - 23, y - 5, 0, 7);
            this.renderer.drawDigits(value % 600 / 10, 2, x - 10, y, 1);
            this.renderer.drawText(this.renderer.commonTexts, x - 7, y - 5, 0, 7);
            this.renderer.drawDigits(value % 600 % 10, 1, x, y, 1);
        }

    }

    /**
     * Countdown on sub-state 29 of phases 10 and 11. effectTimer starts at 3 and drops every fifth
     * step, so each of 3, 2, 1 and 0 shows for five frames; on the step after it reaches -1, play
     * moves to sub-state 26.
     */
    private void drawPhase() {
        if (this.animStep == 0) {
            this.effectTimer = 3;
        }

        ++this.animStep;
        if (this.effectTimer == -1) {
            this.subState = 26;
            this.effectTimer = 0;
            this.animStep = 0;
        } else if (this.phase == 10) {
            // Matching its name, this local is the left x of the five-slot strip. The slots are 15
            // pixels apart.
            final int stripX = this.centerX - 40;
            final int baseY = this.centerY - 20;
            // loopIndex is a shared field used as a loop counter by several methods. None of them may
            // call another that also loops on loopIndex.
            for (this.loopIndex = 0; this.loopIndex < 5; this.loopIndex++) {
                this.graphics.drawImage(Assets.hudImages[27], stripX + this.loopIndex * 15, baseY, 20);
                this.graphics.drawImage(Assets.hudImages[27], stripX + this.loopIndex * 15, baseY + 9, 20);
                if (effectTimer == 0) {
                    this.graphics.drawImage(Assets.hudImages[25], stripX + 1 + this.loopIndex * 15, baseY + 1, 20);
                    this.graphics.drawImage(Assets.hudImages[25], stripX + 1 + this.loopIndex * 15, baseY + 10, 20);
                }
            }
            // Lights close in on the middle: 3 lights the outer slots (x 1 and 61), 2 the next
            // pair (16 and 46), 1 the centre (31), and 0 lights every slot and draws image 26
            // below.
            switch (effectTimer) {
                case 3:
                    this.graphics.drawImage(Assets.hudImages[22], stripX + 1, baseY + 1, 20);
                    this.graphics.drawImage(Assets.hudImages[22], stripX + 1, baseY + 10, 20);
                    this.graphics.drawImage(Assets.hudImages[22], stripX + 61, baseY + 1, 20);
                    this.graphics.drawImage(Assets.hudImages[22], stripX + 61, baseY + 10, 20);
                    break;
                case 2:
                    this.graphics.drawImage(Assets.hudImages[23], stripX + 16, baseY + 1, 20);
                    this.graphics.drawImage(Assets.hudImages[23], stripX + 16, baseY + 10, 20);
                    this.graphics.drawImage(Assets.hudImages[23], stripX + 46, baseY + 1, 20);
                    this.graphics.drawImage(Assets.hudImages[23], stripX + 46, baseY + 10, 20);
                    break;
                case 1:
                    this.graphics.drawImage(Assets.hudImages[24], stripX + 31, baseY + 1, 20);
                    this.graphics.drawImage(Assets.hudImages[24], stripX + 31, baseY + 10, 20);
                    break;
                case 0:
                    this.graphics.drawImage(Assets.hudImages[26], stripX + 31, baseY + 25, 3);
                    break;
                }
        } else if (this.phase == 11) {
            // In phase 11 a dialog replaces the strip, with different texts for the player's and
            // the rival's turn; image 26 appears when the count reaches 0.
            this.renderer.loadCategory(this.renderer.pageTexts, 15);
            this.drawDialog(this.centerX - 70, this.centerY - 55, 140, 100, 90, 1, false, false);
            this.renderer.drawText(this.renderer.pageTexts, this.centerX - 55, this.centerY - 65, 0, 0);
            if (this.gameState.playerTurn) {
                this.renderer.drawText(this.renderer.pageTexts, this.centerX, this.centerY - 20, 1, 1);
                this.drawMenuList(this.renderer.wrappedLines, this.centerX, this.centerY - 1, 70, 3, 0, 1);
            } else {
                this.renderer.drawText(this.renderer.pageTexts, this.centerX, this.centerY - 20, 1, 4);
                this.renderer.drawText(this.renderer.pageTexts, this.centerX, this.centerY - 1, 1, 5);
            }

            if (this.effectTimer == 0) {
                graphics.drawImage(Assets.hudImages[26], this.centerX, this.centerY - 5, 3);
            }
        }

        if (this.animStep % 5 == 0) {
            --this.effectTimer;
        }

    }

    /**
     * Four sparks around the flash point. On trickScreenTicks 1 they restart at the rider with staggered
     * frames 0, 1, 2, 0, so they do not all pulse together.
     */
    private void drawTrail() {
        if (this.gameState.trickScreenTicks == 1) {
            for (this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
                this.sparks[this.loopIndex][2] = this.loopIndex % 3;
                this.sparks[this.loopIndex][0] = this.player.x;
                this.sparks[this.loopIndex][1] = this.player.y;
            }
        }

        // Sparks advance every other frame. A spark that has finished frame 3 wraps to 0, and all
        // four spark positions are then reset around (flashX, flashY): left, right, below
        // and above.
        if (this.frame % 2 == 0) {
            for (this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
                if (this.sparks[this.loopIndex][2] < 3) {
                    ++this.sparks[this.loopIndex][2];
                } else {
                    this.sparks[this.loopIndex][2] = 0;
                    this.sparks[0][0] = this.flashX + 15;
                    this.sparks[0][1] = this.flashY - 3;
                    this.sparks[1][0] = this.flashX - 15;
                    this.sparks[1][1] = this.flashY - 3;
                    this.sparks[2][0] = this.flashX;
                    this.sparks[2][1] = this.flashY + 25;
                    this.sparks[3][0] = this.flashX;
                    this.sparks[3][1] = this.flashY - 31;
                }
            }
        }

        // Spark frames stay in 0..3, so frames 11..14 are used.
        if (this.sparks[0][2] < 4) {
            this.graphics.drawImage(Assets.effectImages[11 + this.sparks[0][2]],
                    this.sparks[0][0], this.sparks[0][1], 33);
        }

        if (this.sparks[1][2] < 4) {
            this.graphics.drawImage(Assets.effectImages[11 + this.sparks[1][2]],
                    this.sparks[1][0], this.sparks[1][1], 33);
        }

        if (this.sparks[2][2] < 4) {
            this.graphics.drawImage(Assets.effectImages[11 + this.sparks[2][2]],
                    this.sparks[2][0], this.sparks[2][1], 33);
        }

        if (this.sparks[3][2] < 4) {
            this.graphics.drawImage(Assets.effectImages[11 + this.sparks[3][2]],
                    this.sparks[3][0], this.sparks[3][1], 33);
        }

        // Phase 11 adds the trick icon at the flash point here; in phase 10 the icon comes from
        // drawFlash, which drawActor calls only on big air.
        if (this.phase == 11) {
            this.graphics.drawImage(Assets.trickIcons[this.player.trick], this.flashX, this.flashY, 33);
        }

    }

    /**
     * Vertical beam at flashX with the trick icon. flashFrame 1 draws a narrow bar; every other
     * step draws four nested bands, pale blue outside to white at the centre, 60, 54, 44 and 30
     * pixels wide at step 0 and narrowing by 4, 4, 2 and 2 pixels per step.
     */
    private void drawFlash() {
      if (this.flashFrame > 0 && this.flashFrame < 2) {
            this.graphics.setColor(12303359);
            this.graphics.fillRect(this.flashX - 4 - this.flashFrame, 0, 8 + (this.flashFrame << 2), screenHeight);
        } else {
            this.graphics.setColor(10066431);
            this.graphics.fillRect(this.flashX - 30 + (this.flashFrame << 1), 0, 60 - (this.flashFrame << 2), screenHeight);
            this.graphics.setColor(12303359);
            this.graphics.fillRect(this.flashX - 27 + (this.flashFrame << 1), 0, 54 - (this.flashFrame << 2), screenHeight);
            this.graphics.setColor(14540287);
            this.graphics.fillRect(this.flashX - 22 + this.flashFrame, 0, 44 - (this.flashFrame << 1), screenHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(this.flashX - 15 + this.flashFrame, 0, 30 - (this.flashFrame << 1), screenHeight);
        }

        this.graphics.drawImage(Assets.trickIcons[this.player.trick], this.flashX, this.flashY, 33);
        // Cycles 0 to 15 and back to 0.
        if (this.flashFrame < 15) {
            ++this.flashFrame;
        } else {
            this.flashFrame = 0;
        }

    }

    /**
     * Restarts the flash at the rider's position: flash, trail and trick icon all
     * read flashX and flashY.
     */
    private void resetFlash() {
      this.flashFrame = 0;
      this.flashX = this.player.x;
      this.flashY = this.player.y;
    }

    /**
     * Icons start at hudImages index 10, so page 0 is image 10; drawStatusBar uses the same
     * offset.
     */
    private void drawIcon(int x, int y, int page) {
      this.graphics.drawImage(Assets.hudImages[page + 10], x, y, 20);
    }

    private synchronized void drawMenuList(String[] list, int x, int y,
        int textId, int visibleLines, int firstLine, int align) {
    // scrollLimit is total lines minus the visible lines, and never below 0.
    // For example, 5 lines with 3 visible gives 2. The arrows appear only when there is something
    // to scroll.
    this.scrollLimit = this.renderer.wrapText(textId, 30) - visibleLines;
    if (this.scrollLimit < 0) {
        this.scrollLimit = 0;
    }
    for (this.loopIndex = 0; this.loopIndex < visibleLines; ++this.loopIndex) {
        // Lines are drawn from firstLine, so callers pass the cursor to scroll the text.
        this.renderer.drawText(list, x, y + this.loopIndex * (fontHeight + 2), align, this.loopIndex + firstLine);
    }
    if (this.scrollLimit > 0) {
        // The up arrow shows once scrolled down. The down arrow shows while cursor is below the
        // limit.
        if (this.cursor > 0) {
            this.drawCorner(this.centerX, y - 7, 4, 1, 13763106);
        }
        if (this.cursor < this.scrollLimit) {
            this.drawCorner(this.centerX, y + visibleLines * (fontHeight + 2) + 4, 4, 6, 13763106);
        }
    }
}

    /**
     * Draws len horizontal lines, one per row down from y, forming a triangle. Mode 0 grows
     * rightward from x, 1 grows leftward, 2 shrinks rightward from len, 3 shrinks leftward, and 4
     * grows both ways by half a pixel per row. For example, mode 0 with len 3 draws rows reaching
     * x, x + 1 and x + 2.
     */
    private void drawPattern(int x, int y, int len, int mode, int color) {
        this.graphics.setColor(color);
        for (this.loopIndex = 0; this.loopIndex < len; this.loopIndex++) {
            switch (mode) {
                case 0:
                    this.graphics.drawLine(x, y + this.loopIndex, x + this.loopIndex, y + this.loopIndex);
                    break;
                case 1:
                    this.graphics.drawLine(x - this.loopIndex, y + this.loopIndex, x, y + this.loopIndex);
                    break;
                case 2:
                    this.graphics.drawLine(x, y + this.loopIndex, x + len - this.loopIndex, y + this.loopIndex);
                    break;
                case 3:
                    this.graphics.drawLine(x - len + this.loopIndex, y + this.loopIndex, x, y + this.loopIndex);
                    break;
                case 4:
                    this.graphics.drawLine(x - (this.loopIndex / 2), y + this.loopIndex, x + (this.loopIndex / 2), y + this.loopIndex);
                    break;
            }
        }
    }

    /**
     * Full-width header at the top of the screen: white, highlight and accent tabs stacked 2
     * pixels apart with tab widths 13, 10 and 0, a small background box, and image 29 at the
     * right.
     */
    private void drawPanel(int x, int y, int h) {
        this.drawTab(0, 0, screenWidth, 13, 16777215);
        this.drawTab(0, 2, screenWidth, 10, this.highlightColor);
        this.drawTab(0, 4, screenWidth, 0, this.accentColor);
        this.drawThickBox(0, 8, -2, 1, 7, this.backgroundColor);
        this.graphics.drawImage(Assets.hudImages[29], screenWidth - 4, 16, 24);
    }

    /**
     * The same layered header at any y, with the accent tab tabWidth wide and the white and
     * highlight tabs 13 and 10 pixels wider, so they show as edges.
     */
    private void drawPanelAt(int x, int y, int tabWidth) {
        this.drawTab(0, y, screenWidth, tabWidth + 13, 16777215);
        this.drawTab(0, y + 2, screenWidth, tabWidth + 10, this.highlightColor);
        this.drawTab(0, y + 4, screenWidth, tabWidth, this.accentColor);
        this.graphics.drawImage(Assets.hudImages[29], screenWidth - 4, y + 16, 24);
    }

    /**
     * Footer bar at y: an optional centred step tab, a background band, two split bars with a
     * 100-pixel gap, a solid accent strip, and the corner labels when requested.
     */
    private void drawDivider(int x, int y, int w, boolean showTab, boolean leftIcon, boolean rightIcon) {
        if (showTab) {
            // (screenWidth - 128) / 2 centres the 120-pixel tab with its 4-pixel steps: 40 pixels
            // of lead on a 208-pixel screen.
            this.drawStepPanel(0, y, 120, 4, (screenWidth - 120 - 8) / 2, this.highlightColor);
        }
        this.graphics.setColor(this.backgroundColor);
        this.graphics.fillRect(0 + (screenWidth - 120) / 2 - 1, y, 123, 2);
        this.graphics.fillRect(0, y + 2, screenWidth, 15);
        this.drawSplitBar(0, y + 6, screenWidth, 100, this.accentColor);
        this.drawSplitBar(0, y + 10, screenWidth, 100, this.accentColor);
        this.graphics.setColor(this.accentColor);
        this.graphics.fillRect(0, y + 13, screenWidth, 8);
        if (leftIcon) {
            // drawText aligns 4 and 3 are BOTTOM|LEFT and BOTTOM|RIGHT, so the two labels hug
            // opposite screen edges.
            this.renderer.drawText(this.renderer.commonTexts, 2, y + 18, 4, 0);
        }
        if (rightIcon) {
            this.renderer.drawText(this.renderer.commonTexts, screenWidth - 2, y + 18, 3, 1);
        }
    }



    private boolean exiting;

    /**
     * Tab shape: a tabWidth by 10 block with a slanted right end, over a bodyWidth body 12 pixels
     * high, with a wedge 10 rows deep at its lower left.
     */
    private void drawTab(int x, int y, int bodyWidth, int tabWidth, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, tabWidth, 10);
        this.drawPattern(x + tabWidth, y, 10, 0, color);
        graphics.fillRect(x, y + 10, bodyWidth, 12);
        this.drawPattern(x, y + 20, 10, 2, color);
    }

    /**
     * Two blocks with a gap pixels wide between them, each slanted toward the gap, plus a full row
     * 9 pixels high below. With width 208 and gap 100, half is 54, so the left block is 49 pixels
     * and the right starts at 159.
     */
    private void drawSplitBar(int x, int y, int width, int gap, int color) {
        int half = (width - gap) / 2;
        graphics.setColor(color);
        graphics.fillRect(x, y - 5, half - 5, 15);
        this.drawPattern(x + (half - 5), y - 5, 15, 0, color);
        this.drawPattern(x + gap + half + 5, y - 5, 15, 1, color);
        graphics.fillRect(x + gap + half + 5, y - 5, half - 5, 15);
        graphics.fillRect(x, y + 10, width, 9);
    }

    /**
     * A 2-pixel line that leaves the baseline at x + lead, climbs step pixels diagonally, runs
     * length pixels, and comes back down to run to the right edge. For example, x 0, lead 0, step
     * 16 and length 28 rise at 16, fall at 44, and the last segment covers 60 to 208.
     */
    private void drawStepPanel(int x, int y, int length, int step, int lead, int color) {
        int startX = x + lead + step;
        int topY = y - step;
        int endX = startX + length;
        graphics.setColor(color);
        graphics.fillRect(x, y, lead, 2);
        graphics.drawLine(startX, topY, startX - step, topY + step);
        graphics.drawLine(startX, topY + 1, startX - step, topY + step + 1);
        graphics.fillRect(startX, topY, length, 2);
        graphics.drawLine(endX, topY, endX + step, topY + step);
        graphics.drawLine(endX, topY + 1, endX + step, topY + step + 1);
        graphics.fillRect(endX + step, topY + step, screenWidth - length - lead - (step << 1), 2);
    }

    /**
     * Label tab: a tabWidth by height block with a slanted right end, and an underline across
     * width.
     */
    private void drawFramedPanel(int x, int y, int width, int tabWidth, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, tabWidth, height);
        this.drawPattern(x + tabWidth, y, height, 0, color);
        graphics.drawLine(x, y + height, x + width, y + height);
    }

    /**
     * Framed box whose body starts 11 pixels below y. Boxes taller than fontHeight + 16 get corner
     * ornaments at top right and bottom left; hasLeft or hasRight add a footer bar and common
     * texts 0 and 1 below the box.
     */
    private void drawDialog(int x, int y, int width, int height, int tabWidth, int style, boolean hasLeft, boolean hasRight) {
        if (height > fontHeight + 16) {
            this.drawThickBox(x + width - 22, y + 7, 22, 22, 3, accentColor);
            this.drawThickBox(x + width - 21, y + 9, 20, 20, 3, 0xFFFFFF);
            this.drawThickBox(x - 1, y + height - 23, 22, 22, 3, accentColor);
            this.drawThickBox(x + 1, y + height - 23, 20, 20, 3, 0xFFFFFF);
        }

        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y + 11, width, height - 11);
        graphics.setColor(accentColor);
        graphics.drawRect(x, y + 11, width, height - 11);
        graphics.drawRect(x + 1, y + 12, width - 2, height - 13);

        // Style 1 adds a title tab tabWidth wide above y, cut out in the background colour to
        // leave a 2-pixel accent outline joined to the body.
        if (style == 1) {
            graphics.fillRect(x, y - 15, tabWidth, 26);
            this.drawPattern(x + tabWidth, y - 15, 26, 0, accentColor);
            graphics.fillRect(x, y + 3, tabWidth + 19, 10);
            graphics.setColor(backgroundColor);
            graphics.fillRect(x + 2, y - 13, tabWidth - 4, 24);
            this.drawPattern(x + tabWidth - 2, y - 13, 24, 0, backgroundColor);
            graphics.fillRect(x + 2, y - 2, tabWidth + 7, 6);
        }

        if (hasLeft || hasRight) {
            this.drawSplitBar(x, y + height - 13, width + 1, width - 74, accentColor);
        }

        if (hasLeft) {
            renderer.drawText(renderer.commonTexts, x + 2, y + height + 4, 4, 0);
        }

        if (hasRight) {
            renderer.drawText(renderer.commonTexts, x + width - 2, y + height + 4, 3, 1);
        }
    }

    /**
     * Three nested boxes in white, highlight and accent, each inset by one pixel, then two
     * chevrons 4 and 8 pixels past the right end.
     */
    private void drawPanelFrame(int x, int y, int width, int height) {
        this.drawCornerBox(x - 1, y - 1, width + 2, height + 2, 0xFFFFFF);
        this.drawCornerBox(x, y, width, height, highlightColor);
        this.drawCornerBox(x + 1, y + 1, width - 2, height - 2, accentColor);
        this.drawDiamond(x + width + 4, y + height / 2, height, 0xFFFFFF);
        this.drawDiamond(x + width + 8, y + height / 2, height, 0xFFFFFF);
    }

    /**
     * Box whose left end tapers to a point at mid-height and whose right end has extensions at top
     * and bottom meeting at mid-height, leaving a notch.
     */
    private void drawCornerBox(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        this.drawPattern(x, y, height / 2, 1, color);
        this.drawPattern(x, y + height / 2, height / 2, 3, color);
        this.drawPattern(x + width, y, height / 2, 2, color);
        this.drawPattern(x + width, y + height / 2, height / 2 + 1, 0, color);
    }

    /**
     * Draws a 3-pixel-thick chevron pointing left, with its point at (x, y) and arms size / 2
     * long.
     */
    private void drawDiamond(int x, int y, int size, int color) {
        int half = size / 2;
        graphics.setColor(color);
        graphics.drawLine(x, y, x + half, y - half);
        graphics.drawLine(x + 1, y, x + half + 1, y - half);
        graphics.drawLine(x + 2, y, x + half + 2, y - half);
        graphics.drawLine(x, y, x + half, y + half);
        graphics.drawLine(x + 1, y, x + half + 1, y + half);
        graphics.drawLine(x + 2, y, x + half + 2, y + half);
    }

    /**
     * Box with bevelled corners: the centre is width by height + 2 * thick, the sides thick + 1
     * wide, and each corner a triangle from drawPattern.
     */
    private void drawThickBox(int x, int y, int width, int height, int thick, int color) {
        this.drawPattern(x, y, thick, 1, color);
        this.drawPattern(x + width, y, thick, 0, color);
        this.drawPattern(x, y + thick + height, thick, 3, color);
        this.drawPattern(x + width, y + thick + height, thick, 2, color);
        graphics.setColor(color);
        graphics.fillRect(x - thick, y + thick, thick + 1, height);
        graphics.fillRect(x + width, y + thick, thick + 1, height);
        graphics.fillRect(x, y, width, height + (thick << 1));
    }

    /**
     * Small filled arrow. kind uses the Canvas game action codes: 1 (UP) points up, 2 (LEFT) left,
     * 5 (RIGHT) right and 6 (DOWN) down, so Assets.trickInputs and gameState.moves values can be
     * passed straight in; other kinds draw nothing.
     */
    private void drawCorner(int x, int y, int len, int kind, int color) {
        switch (kind) {
            case 1:
                this.drawPattern(x, y, len, 0, color);
                this.drawPattern(x, y, len, 1, color);
                break;
            case 2:
                this.drawPattern(x, y, len - 1, 1, color);
                this.drawPattern(x, y + (len - 1), len - 1, 3, color);
                break;
            case 5:
                this.drawPattern(x, y, len - 1, 0, color);
                this.drawPattern(x, y + (len - 1), len - 1, 2, color);
                break;
            case 6:
                this.drawPattern(x, y, len, 2, color);
                this.drawPattern(x + 1, y, len, 3, color);
                break;
        }
    }

    /**
     * Grid of 1-pixel lines every 8 pixels inside a border, always from (0, 10). For example,
     * width 208 and height 140 give 26 columns and 17 rows.
     */
    private void drawGrid(int x, int y, int width, int height) {
        int cols = width / 8;
        int rows = height / 8;

        graphics.setColor(8949917);
        graphics.drawRect(0, 0 + 10, width, height);

        // The loop counter is the loopIndex field, so drawing the grid overwrites its value.
        for (loopIndex = 0; loopIndex < cols; ++loopIndex) {
            graphics.fillRect(0 + (loopIndex << 3), 0 + 10, 1, height);
        }

        for (loopIndex = 0; loopIndex < rows; ++loopIndex) {
            graphics.fillRect(0, 0 + 10 + (loopIndex << 3), width, 1);
        }
    }

    /**
     * Map image centred 40 pixels above the middle, with a highlight dot at a fixed offset for
     * index 0 to 6; other indexes put the dot at the image centre.
     */
    private void drawPlayerMarker(int index) {
        int dx = 0;
        int dy = 0;

        switch (index) {
            case 0:
                dx = 49;
                dy = -10;
                break;
            case 1:
                dx = 7;
                dy = -13;
                break;
            case 2:
                dx = -30;
                dy = -21;
                break;
            case 3:
                dx = -20;
                dy = -15;
                break;
            case 4:
                dx = -1;
                dy = -14;
                break;
            case 5:
                dx = -42;
                dy = -16;
                break;
            case 6:
                dx = -38;
                dy = -14;
                break;
        }

        graphics.drawImage(Assets.hudImages[4], centerX, centerY - 40, 3);

        int markerX = centerX + dx;
        int markerY = centerY - 40 + dy;

        graphics.setColor(highlightColor);
        graphics.fillArc(markerX - 5, markerY - 5, 10, 10, 0, 360);

        // On the rider choice a two-segment line joins the dot to the rider icon's column at x 5.
        if (subState == 15) {
            graphics.drawLine(5, centerY - 14, 5, centerY - 40 + dy);
            graphics.drawLine(6, centerY - 40 + dy, centerX + dx, centerY - 40 + dy);
        }
    }

    /**
     * White bevelled box with a downward arrow below it, then the same shape in a second colour
     * one pixel inside.
     */
    private void drawShadowBox(int x, int y, int width, int height) {
        this.drawThickBox(x, y, width, height, 5, 0xFFFFFF);
        this.drawCorner(x + 10, y + height + 10, 5, 6, 0xFFFFFF);
        this.drawThickBox(x + 1, y + 1, width - 2, height - 2, 5, 6370834);
        this.drawCorner(x + 11, y + height + 9, 3, 6, 6370834);
    }

    /**
     * Picks one of four colour sets from theme / 2, so themes 0 and 1 share a set, 2 and 3 the
     * next, up to 6 and 7; any theme outside 0 to 7 keeps the current colours.
     */
    public final void setTheme(int theme) {
		switch (theme / 2) {
			case 0:
				highlightColor = 1283839;
				accentColor = 27069;
				backgroundColor = 1057641;
				break;
			case 1:
				highlightColor = 4194054;
				accentColor = 2262016;
				backgroundColor = 1396480;
				break;
			case 2:
				highlightColor = 16750908;
				accentColor = 15494144;
				backgroundColor = 6370834;
				break;
			case 3:
				highlightColor = 13763106;
				accentColor = 10166059;
				backgroundColor = 4850176;
				break;
		}
	}


    // Carries out the pending action once the counter has run for at least one tick.
    private void updateState() {
        // The outer switch picks the pending action; cases 3, 10 and 11 then branch on
        // savedSubState, so both fields must be set together for those actions to do anything.
        switch (savedPhase) {
            // First load after the splash: loads the dialog's image and builds the dialog, loads
            // image sets 2 and 100 and the font images, then shows the main menu with the cursor
            // on entry 1 when saveExists is nonzero.
            case 1:
                if (loadingTicks >= 1) {
                    try {
                        // A failed load leaves background null, and the dialog is still built with
                        // it.
                        if (background == null) {
                            background = Image.createImage("/img/menu.png");
                        }
                    } catch (Exception e) {
                    }

                    // The dialog is built once; a later pass keeps the one that exists.
                    if (dialog == null) {
                        dialog = new Dialog(screenWidth, screenHeight, "\u60f3\u53c2\u4e0e\u5230\u6700\u523a\u6fc0\u7684\u6781\u9650\u6469\u6258\u8d5b\u4e8b\u4e2d\u5417\uff1f\u60f3\u6210\u4e3a\u5168\u573aMM\u7684\u76ee\u5149\u7126\u70b9\u5417\uff1f"
                                + "\u6b27\u6d32\u8457\u540d\u516c\u53f8\u7684\u503e\u529b\u4f5c\u54c1\u73b0\u5728\u53ea\u97006\u5143\u5c31\u53ef\u83b7\u5f97\uff01"
                                + "\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u793a\u4f8b\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5168\u80fd\u52a9\u7406\u4e1a\u52a1\uff0c"
                                + "\u4fe1\u606f\u8d392\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u9700\u8981\u53d1\u90013\u6761\u77ed\u4fe1\uff0c\u51716\u5143\u3002"
                                + "\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4001234567\u3002", false, background, midlet);
                    }

                    resources.loadByCode(2);
                    resources.loadByCode(100);
                    renderer.loadFontImages();
                    loadingTicks = 0;

                    // A zero saveExists selects the first entry; any other value, including negatives,
                    // selects the second.
                    if (saveExists == 0) {
                        cursor = 0;
                    } else {
                        cursor = 1;
                    }

                    animStep = 4;
                    phase = 3;
                    subState = 14;
                }
                break;
            case 3:
                switch (savedSubState) {
                    case 14:
                        // This branch is not gated on loadingTicks, so it is checked on every call
                        // while this action is pending.
                        if (gameState.loadProgress()) {
                            // A loaded save goes straight to the hub on sub-state 17 with its
                            // rider's theme; otherwise cursor 1 selects the load-failure layout of
                            // phase 8.
                            cursor = 0;
                            setTheme(Assets.stats[0]);
                            phase = 10;
                            subState = 17;
                        } else {
                            cursor = 1;
                            phase = 8;
                        }
                        break;
                }
                break;
            case 5:
                // Saves the config and returns to the main menu with its strip shown at once.
                if (loadingTicks >= 1) {
                    gameState.saveConfig(this);
                    loadingTicks = 0;

                    if (saveExists == 0) {
                        cursor = 0;
                    } else {
                        cursor = 1;
                    }

                    animStep = 4;
                    phase = 3;
                    subState = 14;
                }
                break;
            case 8:
                // Reached from the in-game menu's leave prompt, which sets savedPhase to 8: frees
                // images and returns to the main menu.
                if (loadingTicks >= 1) {
                    Assets.releaseImages();
                    phase = 3;
                    subState = 14;
                    loadingTicks = 0;
                }
                break;
            case 10:
                switch (savedSubState) {
                    case 15:
                        // Back from the rider choice: frees images, applies the stored rider's
                        // theme and shows the main menu.
                        if (loadingTicks >= 1) {
                            loadingTicks = 0;
                            Assets.releaseImages();
                            setTheme(Assets.stats[0]);
                            animStep = 4;
                            phase = 3;
                            subState = 14;
                        }
                        break;
                    case 16:
                        if (loadingTicks >= 1) {
                            // Both calls run on each tick while loadingTicks is at least 1, since
                            // loadingTicks is not reset here.
                            gameState.saveProgress(this);
                            gameState.saveConfig(this);
                            phase = 10;
                            subState = 17;
                            cursor = 0;
                        }
                        break;
                    case 17:
                    case 18:
                    case 19:
                    default:
                        break;
                    case 20:
                        // The stage starts on the countdown, sub-state 29, with the player's turn
                        // set; savedPhase is overwritten with 13 here, and the in-game menu sets
                        // it again when opened.
                        if (loadingTicks >= 1) {
                            loadingTicks = 0;
                            renderer.loadCategory(renderer.pageTexts, 12);
                            gameState.startStage(this);
                            savedPhase = phase;
                            phase = 10;
                            subState = 29;
                            gameState.playerTurn = true;
                        }
                        break;
                }
                break;
            case 11:
                switch (savedSubState) {
                    case 42:
                        // The round starts on its countdown with the rider upright, lean 3.
                        if (loadingTicks >= 1) {
                            gameState.startRound(this);
                            phase = 11;
                            subState = 29;
                            loadingTicks = 0;
                            player.lean = 3;
                        }
                        break;
                }
                break;
        }

        // The counter always advances, even when no case matched, so an action gated on loadingTicks
        // >= 1 runs on the second call after loadingTicks was reset to 0, not the first.
        ++loadingTicks;
    }

    /**
     * Puts the rider back at the screen centre, upright.
     */
    public final void syncPlayerView() {
        player.x = centerX;
        player.lean = 3;
    }

    /**
     * Passes the popup timer to gameState.scoreTrick.
     */
    public final void showStage() {
        gameState.scoreTrick(this, effectTimer);
    }

    // Maps the two progress values to a tier from 1 to 7.
    private static int computeDifficulty() {
        int level = 0;

        // stats[0] is paired the same way as setTheme. A stats[0] outside 0..7 leaves level
        // at 0, below the 1..7 range.
        switch (Assets.stats[0]) {
            case 0:
            case 1:
                // stats[1] falls into three bands: up to 4, 5 to 8, and 9 or more; the top band
                // is 7 for every pair. For example, stats[0] = 3 and stats[1] = 6 gives 5.
                if (Assets.stats[1] <= 4) {
                    level = 1;
                } else if (Assets.stats[1] >= 5 && Assets.stats[1] <= 8) {
                    level = 5;
                } else {
                    level = 7;
                }
                break;
            case 2:
            case 3:
                if (Assets.stats[1] <= 4) {
                    level = 2;
                } else if (Assets.stats[1] >= 5 && Assets.stats[1] <= 8) {
                    level = 5;
                } else {
                    level = 7;
                }
                break;
            case 4:
            case 5:
                if (Assets.stats[1] <= 4) {
                    level = 3;
                } else if (Assets.stats[1] >= 5 && Assets.stats[1] <= 8) {
                    level = 6;
                } else {
                    level = 7;
                }
                break;
            case 6:
            case 7:
                if (Assets.stats[1] <= 4) {
                    level = 4;
                } else if (Assets.stats[1] >= 5 && Assets.stats[1] <= 8) {
                    level = 6;
                } else {
                    level = 7;
                }
        }

        return level;
    }

    /**
     * Loads bike image set 0 through resources.
     */
    public final void openMenu(int index) {
        resources.loadBikeImages(this, 0);
    }

    private void setTint(int stepR, int stepG, int stepB) {
        tintStepR = stepR;
        tintStepG = stepG;
        tintStepB = stepB;
    }

    /**
     * Sets drawSky's per-band colour steps. Themes 0 and 1 fade red and green for a blue sky, 2
     * fades green and blue, 3 fades all three to grey; other values keep the last steps.
     */
    public final void setTintTheme(int theme) {
		switch (theme) {
			case 0:
				this.setTint(35, 28, 0);
				break;
			case 1:
				this.setTint(35, 28, 0);
				break;
			case 2:
				this.setTint(0, 28, 35);
				break;
			case 3:
				this.setTint(35, 35, 35);
				break;
		}
	}

    public final void showSection(int section) {
        resources.loadLayouts(this, section);
    }

    /**
     * Clears exiting on every call, then passes the flag to the sound controller.
     */
    private void setMuted(boolean muted) {
        exiting = false;
        soundController.setMuted(muted);
    }

    /**
     * Plain wrapper over Canvas.getGameAction, which may throw IllegalArgumentException for an
     * invalid key code.
     */
    private int baseGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }
}
