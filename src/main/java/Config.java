import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers shared by the canvas and the sprites: the screen size, the one font, key state,
 * random numbers, text drawing and the reading of text resources.
 */
public final class Config {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** The key state under which the ship moves by its keyMask. */
    public static final byte KEY_HOLD = 1;

    private static final Random random = new Random();

    private Config() {
    }

    /** Draws the left-right mirror of img. */
    public static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /** A random number from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static void clear(Graphics g, int color, int w, int h) {
        g.setColor(color);
        g.fillRect(0, 0, w, h);
    }

    /** Draws text in color over a one-pixel outline in outlineColor. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int color,
            Font f) {
        g.setFont(f);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The lines of one section of a UTF-8 text resource. Sections are separated by a line holding
     * only "#"; a missing resource or section gives no lines.
     */
    public static String[] readLines(String path, int section) {
        Vector lines = new Vector();
        try {
            InputStream in = Config.class.getResourceAsStream(path);
            if (in != null) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                String all = new String(out.toByteArray(), "UTF-8");
                int current = 0;
                int start = 0;
                while (start <= all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (line.equals("#")) {
                        current++;
                    } else if (current == section && (end < all.length() || line.length() > 0)) {
                        lines.addElement(line);
                    }
                    start = end + 1;
                }
            }
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Empties the list: the enemy shots vanish when the boss dies. */
    public static void clearShots(Vector list) {
        list.removeAllElements();
    }
}
