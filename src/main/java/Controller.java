/*
 * Draws the stage image tiled down the screen, shifted by an offset that update() advances and
 * wraps at the image height. When dimLevel is above 0, draw() covers the screen with a translucent
 * black band and rebuilds that band only when the level changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage background, drawn under everything. It scrolls down by scrollSpeed pixels a frame
 * and is dimmed by dimLevel (0 to 10) while the results show.
 */
public final class Controller {
    public byte scrollSpeed = 1;
    public byte dimLevel = 0;
    private Image image;
    private int offset = 0;
    private Image shade;
    private byte shadeLevel = 0;

    public Controller(Image image) {
        this.image = image;
    }

    public final void update() {
        this.offset = (this.offset + this.scrollSpeed) % this.image.getHeight();
    }

    public final void draw(Graphics g) {
        // Starting one image height above the offset fills the gap at the top; with a 100 px image
        // and offset 30, tiles land at -70, 30, 130 and 230.
        for (int y = this.offset - this.image.getHeight(); y < Config.screenHeight; y += this.image.getHeight()) {
            g.drawImage(this.image, 0, y, 0);
        }
        if (this.dimLevel > 0) {
            if (this.shadeLevel != this.dimLevel) {
                final int[] pixels = new int[Config.screenWidth * 32];
                for (int i = 0; i < pixels.length; i++) {
                    // Black with alpha dimLevel * 18, so level 10 gives 180 of 255.
                    pixels[i] = (this.dimLevel * 18) << 24;
                }
                this.shade = Image.createRGBImage(pixels, Config.screenWidth, 32, true);
                this.shadeLevel = this.dimLevel;
            }
            for (int y = 0; y < Config.screenHeight; y += 32) {
                g.drawImage(this.shade, 0, y, 0);
            }
        }
    }
}
