/**
 * One of the three lanes of the song mode: a ring of preallocated notes that fall from head to tail.
 * The slot at head is read even while the lane is empty, so every free slot is kept clear: span 0
 * and ungraded (-1), so that a key let go on an empty lane grades nothing.
 */
final class NoteLane {

    Note[] notes;
    int head;
    int tail;
    private GameCanvas canvas;

    NoteLane(GameCanvas canvas, int size) {
        this.canvas = canvas;
        this.notes = new Note[size];

        for (int i = 0; i < size; i++) {
            this.notes[i] = new Note();
            this.notes[i].grade = -1;
        }
    }

    int next(int index) {
        // Wraps to slot 0 after the last slot. Because head == tail means empty, a lane of size n
        // holds at most n - 1 notes.
        return (index + 1) % this.notes.length;
    }

    boolean isEmpty() {
        return this.head == this.tail;
    }

    /**
     * Takes the head note out of the lane and gives it its due. A good (1) or perfect (2) note
     * scores 5 or 10, times one more for every streak the energy bar has filled. A single note also
     * adds to the chain and the bar here, as a held note does on its press in handleSongKey.
     */
    void removeHead() {
        if (this.isEmpty()) {
            return;
        }

        Note note = this.notes[this.head];

        if (note.grade == 1 || note.grade == 2) {
            if (note.span == 1) {
                GameCanvas.setComboChain(this.canvas, GameCanvas.getComboChain(this.canvas) + 1);
                // grade << 1 adds 2 for good and 4 for perfect, so 35 goods or 18 perfects fill
                // the bar at 70.
                GameCanvas.setStreakProgress(this.canvas, GameCanvas.getStreakProgress(this.canvas) + (note.grade << 1));

                if (GameCanvas.getStreakProgress(this.canvas) >= 70) {
                    GameCanvas.setStreakProgress(this.canvas, 0);
                    GameCanvas.setStreak(this.canvas, GameCanvas.getStreak(this.canvas) + 1);
                }
            }

            // The streak is read after the bar may have filled, so the note that fills it already
            // scores the higher multiple. Example: a perfect at streak 2 scores 2 * 5 * 3 = 30.
            GameCanvas.setScore(this.canvas, GameCanvas.getScore(this.canvas)
                + note.grade * 5 * (1 + GameCanvas.getStreak(this.canvas)));
            GameCanvas.resetEffectTimer(this.canvas, 8);
        }

        // The slot is cleared before head moves on, because an empty lane still reads it.
        note.grade = -1;
        note.span = 0;
        note.pos.y = 0;
        this.head = this.next(this.head);
    }

}
