/**
 * A song's record in the dance mode: its best score, whether it is still locked (true) and its
 * level. ModeRecord holds the same for the song mode.
 */
class SongRecord {

    int best;
    boolean locked;
    int level;

    /**
     * Fields start at 0 and unlocked. The canvas argument is not stored.
     */
    SongRecord(GameCanvas canvas) {
    }

}
