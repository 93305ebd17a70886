/*
 * Dialog callback: confirming does nothing, while cancelling sets the canvas cursor to 0 and moves
 * it to animation step 4, phase 3 and sub-state 14.
 */
import ui.Dialog;

final class ContinueAction implements Dialog.Callback {
    private final GameCanvas canvas;

    ContinueAction(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void onConfirm() {
    }

    public final void onCancel() {
        canvas.cursor = 0;
        canvas.animStep = 4;
        canvas.phase = 3;
        canvas.subState = 14;
    }
}
