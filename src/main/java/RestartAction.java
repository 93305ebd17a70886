/*
 * Dialog callback: confirming sets the canvas cursor and animation step to 0 and moves it to phase
 * 10, sub-state 15; cancelling does nothing.
 */
import ui.Dialog;

final class RestartAction implements Dialog.Callback {
    private final GameCanvas canvas;

    RestartAction(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void onConfirm() {
        canvas.animStep = 0;
        canvas.phase = 10;
        canvas.subState = 15;
        canvas.cursor = 0;
    }

    public final void onCancel() {
    }
}
