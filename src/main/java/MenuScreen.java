/*
 * Holds the main menu's images, rotation tables, paged help text and animation counters, and draws
 * the two sliding side panels. The constructor stores the loader and host, then calls loadAssets
 * at once. That method fills both image arrays from packed resource files, resets the selection,
 * roll and slide fields, sets active to 1 and splits the help and about text into 16-line pages.
 * drawPanel reads panelStep to place a panel, and reset zeroes panelStep and active.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    private ResourceLoader loader = null;

    public byte selectedItem = 0;
    public byte submenuOpen = 0;

    public Image[] images = null;

    public int rollOffset = 0;

    public Vector helpPages = null;
    public Vector aboutPages = null;

    public byte mode = 0;
    public byte submenuChoice = 0;
    public byte step = 0;
    public byte helpPage = 0;
    public byte slideMode = 0;

    public int tick = 0;

    public Image[] wzImages = null;

    GameCanvas host;

    public int[] spacings = { 300, 200, 140, 100, 40, 10, 0 };
    public int[] rollOffsets = null;

    public byte leftPressed = 0;
    public byte rightPressed = 0;
    public byte rollStep = 0;
    public byte rollDirection = -1;
    public byte rankingTab = 0;

    /**
     * Slide offsets are indexed by panelStep. The final 0 leaves a panel at its resting place, so
     * panelStep must stay within 0 to 6.
     */
    public int[] slideSteps = { 55, 50, 40, 30, 20, 10, 0 };
    public byte panelStep = 0;
    public byte active = 0;
    public byte[][] itemOrders = null;
    public byte[] itemOrder = null;
    public byte[][] submenuOrders = null;
    public byte[] submenuOrder = null;

    public MenuScreen(final ResourceLoader loader, GameCanvas host) {
        this.loader = loader;
        this.host = host;
        loadAssets();
    }

    public final void loadAssets() {
        // All 20 slots are assigned below: menu, select and other entries, with slot 19 taking
        // menu entry 7.
        images = new Image[20];

        loader.loadImages(images, "/menu.c", 0, 7);

        images[7] = loader.loadImage("/select.c", 7, 1);
        images[8] = loader.loadImage("/select.c", 8, 1);

        images[9] = loader.loadImage("/other.c", 2, 1);
        images[10] = loader.loadImage("/other.c", 3, 1);
        images[11] = loader.loadImage("/other.c", 5, 1);

        // Maps other entries 8 to 14 into slots 12 to 18, so i = 0 puts entry 8 in slot 12.
        for (int i = 0; i < 7; i++) {
            images[i + 12] = loader.loadImage("/other.c", i + 8, 1);
        }

        images[19] = loader.loadImage("/menu.c", 7, 1);

        this.wzImages = new Image[28];
        loader.loadImages(wzImages, "/wz.c", 0, this.wzImages.length);

        this.selectedItem = 0;
        this.submenuOpen = 0;
        this.tick = 0;
        this.rollOffset = 0;
        this.slideMode = 0;
        this.submenuChoice = 0;
        this.rollDirection = -1;
        // A roll cut short by leaving the menu would otherwise keep the items from moving.
        this.rollStep = 0;
        this.panelStep = 0;
        // Only reset clears this flag again, so each reload of the assets marks the menu active.
        this.active = 1;

        // Twelve offsets that grow by shrinking amounts, from 50 at first down to 3 at the end.
        this.rollOffsets = new int[] { 0, 50, 80, 100, 110, 120, 130, 135, 140, 145, 148, 151 };

        // Row r lists 0 to 7 rotated to start at (r + 6) mod 8. itemOrder equals row 0 and
        // submenuOrder equals submenuOrders[1].
        this.itemOrders = new byte[][] { { 6, 7, 0, 1, 2, 3, 4, 5 }, { 7, 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 2, 3, 4, 5, 6, 7, 0 }, { 2, 3, 4, 5, 6, 7, 0, 1 }, { 3, 4, 5, 6, 7, 0, 1, 2 }, { 4, 5, 6, 7, 0, 1, 2, 3 }, { 5, 6, 7, 0, 1, 2, 3, 4 } };

        // A separate array from itemOrders[0], so changing it leaves the table row untouched.
        this.itemOrder = new byte[] { 6, 7, 0, 1, 2, 3, 4, 5 };
        this.submenuOrders = new byte[][] { { 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 1 } };
        this.submenuOrder = new byte[] { 1, 0, 1, 0, 1 };

        int[][] shakes = new int[][] { { -3, 6, 3, -6 }, { 3, -6, -3, 6 } };

        // Both page lists come from the same file, as sections 0 and 1.
        this.helpPages = paginate(Config.readLines("/txt/help.txt", 0), 16);
        this.aboutPages = paginate(Config.readLines("/txt/help.txt", 1), 16);
    }

    // 按固定行数把文本分页，最后一页未填满的位置为 null
    private static Vector paginate(final String[] lines, final int linesPerPage) {
        final Vector pages = new Vector();
        int filled = 0;
        String[] page = new String[linesPerPage];
        for (int i = 0; i < lines.length; ++i) {
            page[filled++] = lines[i];
            // Testing for the last line flushes a partly filled page. When the last line also
            // fills the page, one add covers both cases, so no empty page follows.
            if (i == lines.length - 1 || filled == linesPerPage) {
                pages.addElement(page);
                filled = 0;
                page = new String[linesPerPage];
            }
        }
        return pages;
    }

    public final void drawPanel(final Graphics graphics, final byte type) {
        // Type 0 draws the left panel and type 1 the right. Any other value draws nothing.
        if (type == 0) {
            // Subtracting the offset slides this panel in from the left as panelStep grows.
            graphics.drawImage(this.images[9], -this.slideSteps[this.panelStep], Config.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            // The inner image sits 4 pixels in from the frame's left and bottom edges.
            graphics.drawImage(this.images[10], 4 - this.slideSteps[this.panelStep], Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        } else if (type == 1) {
            // The mirrored frame's right edge lands at the screen edge plus the offset. At
            // panelStep 0 it starts 55 pixels off screen.
            Config.drawMirrored(graphics, this.images[9], Config.screenWidth - this.images[9].getWidth() + this.slideSteps[this.panelStep], Config.screenHeight - this.images[9].getHeight(), 0);
            // Here the offset is added, so this panel slides in from the right.
            graphics.drawImage(this.images[11], Config.screenWidth - 4 + this.slideSteps[this.panelStep], Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The next panel slide starts again from the 55-pixel offset.
     */
    public final void reset() {
        this.panelStep = 0;
        this.active = 0;
    }
}
