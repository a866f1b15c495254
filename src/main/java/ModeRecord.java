/**
 * A song's record in the song mode, with the same fields as the dance mode's SongRecord.
 */
final class ModeRecord extends SongRecord {

    ModeRecord(GameCanvas canvas) {
        // SongRecord's constructor does nothing with the canvas, so nothing keeps it.
        super(canvas);
    }

}
