/*
 * MIDlet entry point: the first start creates the game canvas and the random source, later starts
 * resume the canvas, pausing hides it, and exit ends the app through an empty destroyApp.
 */
import javax.microedition.midlet.MIDlet;

public class SnoCrossMidlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            new RandomSource();
        } else {
            canvas.showNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public final void exit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
