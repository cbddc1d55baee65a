import javax.microedition.lcdui.Image;

/**
 * A pickup dropped by a kill or by the ship. The ship's update moves it, bounces it and collects
 * it; kind picks the image and what collecting it gives.
 */
public final class Spark extends Actor {
	public Image[] images;
	public byte kind;
	public int age;
	public byte dead;
	public int velX;
	public int velY;
	public Player owner;

	public Spark(Image[] images, byte kind, int x, int y, int vx, int vy, Player owner) {
		this.images = images;
		this.kind = kind;
		this.posX = x;
		this.posY = y;
		this.velX = vx;
		this.velY = vy;
		this.owner = owner;
		this.width = images[kind].getWidth();
		this.height = images[kind].getHeight();
	}
}
