import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a song mode chart. A chart is the resource /NAME.txt, plain text with one row a line and
 * one digit a lane: left, middle, right. Each digit is the span of the note that starts in that
 * lane on that row, 1 for a single note and more for a held note, or 0 for none. GameCanvas spawns
 * one row every spawnInterval + 1 ticks, starting from the second row.
 */
final class SongInfo {

    static byte[][] beats;

    void load(String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + name + ".txt");
            Vector rows = new Vector();
            byte[] row = new byte[3];
            int lane = 0;
            int c;

            while ((c = in.read()) != -1) {
                // Digits past the third on a line are dropped. Any other character, '\r' among
                // them, is skipped.
                if (c >= '0' && c <= '9' && lane < 3) {
                    row[lane++] = (byte) (c - '0');
                } else if (c == '\n' && lane > 0) {
                    rows.addElement(row);
                    row = new byte[3];
                    lane = 0;
                }
            }

            // Keeps a last row that has no newline after it.
            if (lane > 0) {
                rows.addElement(row);
            }

            in.close();
            beats = new byte[rows.size()][];
            // beats is static, so each load replaces the chart for every instance.
            rows.copyInto(beats);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
