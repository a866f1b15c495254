import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture drawn from regions of one image, with layers that each play an animation of
 * their own.
 *
 * A sprite file is plain text of whole numbers separated by white space; '#' starts a comment that
 * runs to the end of the line. It reads, in order:
 *
 *   the number of animations, then for each animation
 *     the number of frames, then for each frame
 *       the number of parts, then for each part
 *         x y width height dx dy
 *
 * A part draws the region (x, y, width, height) of the sprite's image with its top left corner at
 * (dx, dy) from the point given to draw().
 */
final class Sprite {

    // GameCanvas.prepareSprite advances the sprite only while this is false.
    boolean active;
    private Image image;
    // parts[animation][frame] holds six numbers a part, as in the file.
    private int[][][] parts;
    private int[] anim;
    private int[] frame;
    private boolean[] loop;
    private boolean[] visible;
    private boolean[] finished;
    /**
     * While this is false, advance leaves every layer's frame alone.
     */
    private boolean running = true;

    Sprite(String path, Image image, int layerCount) {
        this.image = image;
        this.anim = new int[layerCount];
        this.frame = new int[layerCount];
        this.loop = new boolean[layerCount];
        this.visible = new boolean[layerCount];
        this.finished = new boolean[layerCount];

        for (int layer = 0; layer < layerCount; layer++) {
            // Layers start visible, and isShown and isPlaying report these flags.
            this.visible[layer] = true;
        }

        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            this.parts = new int[readInt(in)][][];

            for (int a = 0; a < this.parts.length; a++) {
                this.parts[a] = new int[readInt(in)][];

                for (int f = 0; f < this.parts[a].length; f++) {
                    // Six numbers a part, so a frame of n parts reads 6n numbers.
                    this.parts[a][f] = new int[readInt(in) * 6];

                    for (int i = 0; i < this.parts[a][f].length; i++) {
                        this.parts[a][f][i] = readInt(in);
                    }
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int readInt(InputStream in) throws IOException {
        int c = in.read();

        // Skips anything that is neither a digit nor '-', whole '#' comments included.
        while (c != '-' && (c < '0' || c > '9')) {
            if (c == -1) {
                throw new IOException("sprite file ends early");
            }

            if (c == '#') {
                // Stops on the newline, which the outer loop then skips like any other non-digit.
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            } else {
                c = in.read();
            }
        }

        // A '-' followed by no digit reads as 0.
        boolean negative = c == '-';
        int value = 0;

        if (negative) {
            c = in.read();
        }

        // Stops at the first non-digit, which is read and dropped.
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = in.read();
        }

        return negative ? -value : value;
    }

    Image getImage() {
        return this.image;
    }

    void setImage(Image image) {
        this.image = image;
    }

    void release() {
        // draw draws nothing while the image is null.
        this.image = null;
    }

    void draw(Graphics g, int x, int y, int layer) {
        if (!this.visible[layer] || this.image == null) {
            return;
        }

        // The layer's animation and frame pick the part list, and both must be in range of what
        // the file held.
        int[] part = this.parts[this.anim[layer]][this.frame[layer]];

        for (int i = 0; i < part.length; i += 6) {
            // Transform 0 draws the region neither rotated nor mirrored.
            g.drawRegion(this.image, part[i], part[i + 1], part[i + 2], part[i + 3], 0,
                x + part[i + 4], y + part[i + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    void setAnim(int anim, boolean loop, int layer) {
        this.anim[layer] = anim;
        this.loop[layer] = loop;
        this.frame[layer] = 0;
    }

    // Unlike setAnim, this keeps the frame when the animation stays the same.
    void setState(int state, int layer) {
        if (this.anim[layer] != state) {
            // The loop flag stays as the last setAnim left it.
            this.anim[layer] = state;
            this.frame[layer] = 0;
        }
    }

    int getState(int layer) {
        return this.anim[layer];
    }

    void setFrame(int frame, int layer) {
        this.frame[layer] = frame;
    }

    int getFrame(int layer) {
        return this.frame[layer];
    }

    int getFrameCount(int layer) {
        return this.parts[this.anim[layer]].length;
    }

    // At the last frame a looping layer starts again and any other stays there.
    void advance(int layer) {
        if (!this.running) {
            return;
        }

        // A layer that does not loop stays on its last frame. advance never sets finished.
        if (this.frame[layer] < this.getFrameCount(layer) - 1) {
            this.frame[layer]++;
        } else if (this.loop[layer]) {
            this.frame[layer] = 0;
        }
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    void setVisible(boolean visible, int layer) {
        this.visible[layer] = visible;
    }

    boolean isShown() {
        // Layer 0's flag stands for the whole sprite.
        return this.visible[0];
    }

    boolean isPlaying(int layer) {
        return this.visible[layer];
    }

    void setFinished(boolean finished, int layer) {
        this.finished[layer] = finished;
    }

    boolean isFinished(int layer) {
        return this.finished[layer];
    }

    int getX(int part, int layer) {
        // Offsets 4 and 5 of a part are its dx and dy. Part 2 reads indexes 16 and 17.
        return this.parts[this.anim[layer]][this.frame[layer]][part * 6 + 4];
    }

    int getY(int part, int layer) {
        return this.parts[this.anim[layer]][this.frame[layer]][part * 6 + 5];
    }

}
