import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.Dialog;

public final class GameCanvas extends Canvas implements Runnable
{
    private SnoCrossMidlet midlet;
    private Thread thread;

    //渲染
    private Image backBuffer;
    private Graphics graphics;

    public Renderer renderer;

    public Assets resources;
    private InputHandler inputHandler;

    public Actor player;
    private GameState actionQueue;
    public static int screenWidth = 208;
    private static int screenHeight = 208;
    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;
    private String message;
    private boolean ready;
    private int centerX;
    private int centerY;
    private int horizonY;
    public int scrollOffsetY;
    public int groundY;
    public int scrollX;


    public byte phase;

    public byte subState;

    private byte flashTimer;



    private byte actionCode;
    private byte actionCount;
    private byte actionFlag;
    public boolean autoScroll = true;


    public int highlightColor;
    public int accentColor;
    public int backgroundColor;

    public int combo;
    public int cursor2;

    public int backgroundScroll;
    public int hits;
    public int level;
    public int counter;

    public int columnX;

    public int tick;

    public int frame;

    public int progress;

    public int cursor;

    private int animStepCount;

    private boolean awaitingKey;
    private int keyAction;
    private int delayCounter;
    private long lastFrameTime;
    private long startTime;
    private int frameDelay;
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
    private static int fontHeight;
    private Dialog dialog;
    private Image splashImage;
    boolean initialized = false;
    private int[] coords = new int[2];
    private static int globalCounter;
    private String[] aboutLines = {"\u66b4\u8d70\u6469\u6258II", "\u6781\u9650\u4e4b\u738b.\u649e\u51fb",
            "\u7248\u672c\u53f7\uff1a1.0.0", "\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u516c\u53f8",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-00000000"};
    private static int loopCount = 0;
    private boolean usesDirectKeys = false;

    
    public GameCanvas(SnoCrossMidlet midlet)
    {

       setFullScreenMode(true);
        this.midlet = midlet;
        this.thread = new Thread(this);
        this.thread.start();
    }

    private void initialize()
    {
        this.ready = false;
        this.level = 1;
        this.counter = 1;
        this.loaded = false;
        this.cursor = 60;
        this.message = "";
        // 左软键若被映射为游戏动作6，则直接使用该动作
        try
        {
            if (baseGameAction(-6) == 6)
            {
                usesDirectKeys = true;
            }
        } catch (RuntimeException runtimeexception)
        {
        }
        columnX = 1;
        // Halving by shift. With the default 208x208 screen, the centre is (104, 104).
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        resources = new Assets();
        actionQueue = new GameState(centerX, centerY);
        player = new Actor();
        inputHandler = new InputHandler();
        // All drawing goes to this off-screen image through graphics. paint() only copies it to
        // the screen, so the buffer must exist before anything renders.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        // The font is set on the buffer's Graphics before the Renderer is built on it. fontHeight
        // is cached from the same font.
        graphics.setFont(Renderer.font);
        fontHeight = Renderer.font.getHeight();
        renderer = new Renderer(graphics, screenWidth, screenHeight);
        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // The check keeps this canvas from being attached twice when initialize runs again.
        if (!actionQueue.isAttached(this))
        {
            actionQueue.attach(this);
        }
        renderer.applyTheme(renderer.theme, 0);
        GameState.reset();

        
        subState = 26;
        setTheme(0);
        animStepCount = 41;
        resources.load(-1);
        
        // phase is set last, after resources and the theme are set up.
        phase = -1;
    }





    //按键响应
    protected final void keyPressed(int i)
    {
        if (awaitingKey)
        {
            awaitingKey = false;
        }

        // Raw key codes are folded into a few values. -7, -22 and 22 become softKeyRight, and -21
        // and 21 become softKeyLeft. -6 becomes 6 when usesDirectKeys is set, otherwise
        // softKeyLeft.
        switch(i)
        {
        case -6:
            i = usesDirectKeys ? 6 : softKeyLeft;
            break;
        case -7:

        case -22:
        
        case 22:
            i = softKeyRight;
            break;
        case -21:
        case 21:
            i = softKeyLeft;
            break;
        // '#', '*' and the digits '0' to '9' (codes 35, 42 and 48 to 57) pass through unchanged.
        // Every other code goes through baseGameAction.
        case 35:
        case 42:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            break;
        default:
            i = baseGameAction(i);
            break;
        }
        
        // Only the most recent key is kept. A second press before it is read overwrites the first.
        keyAction=i;
        // In subState 26, holding a key stops autoScroll. keyReleased turns it back on, but only
        // if subState is still 26.
        if (subState == 26)
        {
            autoScroll=false;
        }
    }

    protected final void keyReleased(int i)
    {
        if(subState == 26)
            autoScroll=true;
        
    }

    protected final void paint(Graphics g)
    {
        // The frame is shown as a single copy of the back buffer at the top-left corner.
        g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
    }


}
