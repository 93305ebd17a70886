/*
 * Launches the game MIDlet inside MicroEmulator and drives it from tests. start() builds a Common
 * on the shared CONTEXT and this harness's memory record store. It then waits until the canvas has
 * left phase 0 and is the current display. Keys go through the device's buttons, or straight to
 * the display when no button has the code; each key waits for the canvas's keyConsumed flag and
 * drains the event queue. Name-based reflection reads and writes private fields and calls methods
 * on game objects or classes. stop() asks the game thread to exit and destroys the MIDlet, and the
 * same rms is reused by restart().
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Assert;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs SnoCrossMidlet in MicroEmulator in-process and headless: Headless's setup (NoUi display, memory RMS)
 * with the README host's 208x208 resizable device, and a fresh MIDletClassLoader (fresh statics) per start().
 */
public class GameHarness {
    /**
     * Negative codes are matched against the device buttons' key codes in button(); digit keys are
     * passed by their character code, e.g. 49 for '1'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Shared by every harness and cleared at each start(); a Vector because the log appender can
     * add from emulator threads.
     */
    private static final List<Throwable> ERRORS = new Vector<Throwable>();
    static {
        // Static initializers run in source order, so headless mode is set before CONTEXT builds
        // its AWT-based display and font objects.
        System.setProperty("java.awt.headless", "true");
        // Only log events that carry a throwable are recorded.
        Logger.addAppender(e -> { if (e.getThrowable() != null) ERRORS.add(e.getThrowable()); });
    }
    /**
     * One context serves every start; resources are looked up through the current MIDlet's class,
     * so they come from that MIDlet's class loader.
     */
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent component = new NoUiDisplayComponent();
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay display = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return component; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
    };

    /**
     * The record store belongs to the harness, not to a start, so records written before restart()
     * are still there afterwards.
     */
    public final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private MIDlet midlet;
    private Canvas canvas;

    public GameHarness start() {
        ERRORS.clear();
        Common common = new Common(CONTEXT);
        common.setRecordStoreManager(rms);
        // Arguments ask for a 208x208 resizable device, then name the MIDlet class to launch.
        common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "208", "208", "SnoCrossMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = common.getLauncher().getCurrentMIDlet();
        Assert.assertEquals("MIDlet did not start: " + ERRORS, "SnoCrossMidlet", midlet.getClass().getName());
        // The MIDlet's canvas field must be set and its phase nonzero before the display check;
        // each wait fails after 10 seconds.
        waitFor(() -> read(midlet, "canvas") != null && ((Number) read(read(midlet, "canvas"), "phase")).intValue() != 0, 10000);
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Canvas, 10000);
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        return this;
    }

    public GameHarness restart() { stop(); return start(); }

    public Canvas canvas() { return canvas; }
    public MIDlet midlet() { return midlet; }
    public java.awt.Image screen() { return ((J2SEMutableImage) CONTEXT.getDisplayComponent().getDisplayImage()).getImage(); }

    /**
     * Press, then wait until the canvas reports the key consumed or the game thread has died, so a
     * dead loop fails at once rather than at the timeout.
     */
    public void key(int keyCode) {
        press(keyCode);
        waitFor(() -> (Boolean) get("keyConsumed") || !gameThread().isAlive(), 5000);
        if (!gameThread().isAlive()) Assert.fail("game thread not running: " + state());
        release(keyCode);
        drainEvents();
    }

    public void press(int keyCode) { button(keyCode, true); }
    /**
     * The 100 ms pause after release gives the game loop time to see the key released.
     */
    public void release(int keyCode) { button(keyCode, false); sleep(100); }

    private void button(int keyCode, boolean down) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = null;
        // The last button whose key code matches is used.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) button = (J2SEButton) b;
        }
        if (button != null && down) im.buttonPressed(button, (char) 0);
        else if (button != null) im.buttonReleased(button, (char) 0);
        else if (down) MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        else MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        drainEvents();
    }

    /**
     * callSerially queues the latch count after the events already pending, so the await returns
     * once those have run; after 5 seconds it returns anyway.
     */
    private void drainEvents() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        unchecked(() -> done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 5 ms and fails with state() once timeoutMs is exceeded.
     */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) Assert.fail("timed out after " + timeoutMs + " ms: " + state());
            sleep(5);
        }
    }

    public void waitForState(int phase, int subState, long timeoutMs) {
        waitFor(() -> num("phase") == phase && num("subState") == subState, timeoutMs);
    }

    public String state() {
        if (canvas == null) return "no canvas; errors=" + ERRORS;
        return "phase=" + get("phase") + " subState=" + get("subState") + " cursor=" + get("cursor")
                + " gameThreadAlive=" + gameThread().isAlive() + " errors=" + ERRORS;
    }

    public List<Throwable> errors() { return ERRORS; }
    public Object get(String field) { return read(canvas, field); }
    public int num(String field) { return ((Number) get(field)).intValue(); }
    public void set(String field, Object value) { write(canvas, field, value); }

    /**
     * Loads through the canvas's class loader so the caller sees the running game's classes and
     * statics, not copies from the test class path.
     */
    public Class<?> gameClass(String name) { return unchecked(() -> Class.forName(name, true, canvas.getClass().getClassLoader())); }

    private Thread gameThread() { return (Thread) get("thread"); }

    /**
     * A Class target reads a static field; any other target reads the instance's field.
     */
    public static Object read(Object target, String field) {
        return unchecked(() -> field(target, field).get(target instanceof Class ? null : target));
    }

    public static void write(Object target, String field, Object value) {
        unchecked(() -> { field(target, field).set(target instanceof Class ? null : target, value); return null; });
    }

    /**
     * Searches the class, then each superclass, and invokes the first method whose name and
     * parameter count match; argument types are not compared.
     */
    public static Object call(Object target, String method, Object... args) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return unchecked(() -> m.invoke(target instanceof Class ? null : target, args));
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /**
     * Searches from the target's class upward and makes the field accessible; throws if no class
     * in the chain declares it.
     */
    private static Field field(Object target, String name) {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Class<?> type(Object target) { return target instanceof Class ? (Class<?>) target : target.getClass(); }

    private interface Body<T> { T run() throws Exception; }

    /**
     * Runtime exceptions pass through unchanged; checked ones are wrapped, so the lambdas above
     * need no throws clauses.
     */
    private static <T> T unchecked(Body<T> body) {
        try { return body.run(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static void sleep(long ms) { unchecked(() -> { Thread.sleep(ms); return null; }); }

    @SuppressWarnings("deprecation")
    public void stop() {
        if (canvas == null) return;
        Thread t = gameThread();
        for (int i = 0; i < 200 && t.isAlive(); i++) {
            set("exitRequested", 1);
            unchecked(() -> { t.join(10); return null; });
        }
        if (t.isAlive()) t.stop();
        unchecked(() -> { t.join(2000); return null; });
        // The MIDlet is destroyed only if it is still the current one.
        if (MIDletBridge.getCurrentMIDlet() == midlet) unchecked(() -> { MIDletBridge.getMIDletAccess(midlet).destroyApp(true); return null; });
        // With canvas null, a second stop() returns at once.
        canvas = null;
        midlet = null;
    }
}
