/**
 * Sound controller the canvas polls after start and each config change; the game ships no
 * audio, so it holds only the on/off state.
 */
final class InputHandler {
    private boolean enabled;

    void poll() {
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
