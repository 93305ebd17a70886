/**
 * The game's shared random generator. It is built in the static initializer, so it exists
 * before the canvas thread first reads it.
 */
final class RandomSource {
    /**
     * Built with the default constructor, so each run draws a different sequence.
     */
    static final java.util.Random random = new java.util.Random();
}
