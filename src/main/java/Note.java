/**
 * A note in a lane: its grade (-1 ungraded or missed, 0 bad, 1 good, 2 perfect), its span in chart
 * rows (1 a single note, more a held note, 0 a free slot) and its position.
 */
final class Note {

    /**
     * This starts at 0, but NoteLane sets it to -1 on every slot it makes.
     */
    int grade;
    int span;
    Position pos = new Position();

}
