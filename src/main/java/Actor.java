/**
 * The rider: screen position, lean (the pose 0..6, 3 = straight), rider kind, portrait, trick
 * shown, and whether it is in the air.
 */
final class Actor {
    int x;
    int y;
    /**
     * Starts at 3, the straight pose within the 0..6 range.
     */
    int lean = 3;
    int kind;
    int face;
    int trick;
    boolean airborne;
}
