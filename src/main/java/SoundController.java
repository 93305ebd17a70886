/**
 * Sound controller: the canvas polls it after start and after each config change, and mutes it
 * while hidden. The game ships no audio, so there is nothing to play or stop.
 */
final class SoundController {
    /**
     * Both methods are empty, so polling and muting have no effect.
     */
    void poll() {
    }

    void setMuted(boolean muted) {
    }
}
