import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a number in digit images, right-aligned. images[0..9] are the digits; the HUD also keeps
 * the bomb icons in images[10..13].
 */
public final class HudPanel {
    public Image[] images;
    private int value;
    private int x;
    private int y;

    public HudPanel(Image[] images) {
        this.images = images;
    }

    /** The number to draw and the top-right corner it ends at. */
    public final void setValue(int value, int x, int y) {
        this.value = value;
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        String digits = Integer.toString(value);
        int right = x;
        for (int i = digits.length() - 1; i >= 0; i--) {
            Image digit = images[digits.charAt(i) - '0'];
            right -= digit.getWidth();
            g.drawImage(digit, right, y, 0);
        }
    }
}
