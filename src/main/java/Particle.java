/**
 * A petal of the dance mode's backgrounds 1 and 3. It falls by its speed each update and drifts
 * left, one pixel a tick on side 0 and two on side 1, so that petals spawned past the right edge
 * come into view. Its type is its 17×17 frame in flower.png.
 */
final class Particle {

    private boolean active;
    private int side;
    private int x;
    private int y;
    private int type;
    private int speed;

    void spawn(int side, int x, int y, int type, int speed) {
        this.side = side;
        this.x = x;
        this.y = y;
        this.type = type;
        this.speed = speed;
        this.active = true;
    }

    void update() {
        if (this.active) {
            this.y += this.speed;
            this.x -= 1 + this.side;
        }
    }

    boolean isActive() {
        return this.active;
    }

    // Done once the petal has left the screen at the bottom or on the left.
    boolean isDone() {
        // An inactive petal is never done. -17 is one frame width past the left edge.
        return this.active && (this.y > 320 || this.x < -17);
    }

    void reset() {
        // Only the flag is cleared. Position and frame stay until the next spawn.
        this.active = false;
    }

    int getX() {
        return this.x;
    }

    int getY() {
        return this.y;
    }

    int getFrame() {
        return this.type;
    }

}
