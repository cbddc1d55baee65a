import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads images out of the ".c" packs. A pack is a big-endian short holding the number of images,
 * then for each image an int length followed by that many bytes of PNG data.
 */
public final class ResourceLoader {

    /** Fills dst[0..count-1] with the pack's images first..first+count-1. */
    public final void loadImages(Image[] dst, String pack, int first, int count) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(pack));
            int total = in.readShort();
            for (int i = 0; i < total && i < first + count; i++) {
                int length = in.readInt();
                if (i < first) {
                    in.skipBytes(length);
                } else {
                    byte[] data = new byte[length];
                    in.readFully(data);
                    dst[i - first] = Image.createImage(data, 0, length);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("loadImages " + pack + " error: " + e.toString());
        }
    }

    public final Image loadImage(String pack, int index) {
        return loadImage(pack, index, 1);
    }

    /** Reads n images from index on and returns the first of them. */
    public final Image loadImage(String pack, int index, int n) {
        Image[] images = new Image[n];
        loadImages(images, pack, index, n);
        return images[0];
    }
}
