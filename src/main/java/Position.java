/**
 * A point on the screen.
 */
final class Position {

    int x;
    /**
     * For a Note this is its fall position, and NoteLane puts y back to 0 on removal.
     */
    int y;

}
