import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One unit of a bomb Formation. It rises from below the screen and sweeps up across it, hurting
 * the enemies it touches and blocking their shots.
 */
public final class Invader extends Actor {
	/** 7 while rising into view from below the screen, 3 once on screen (the ship sets it). */
	public byte mode;
	private Image img;

	public Invader(int x, int y, byte type, Image img, Player owner) {
		this.posX = x;
		this.posY = y;
		this.img = img;
		this.width = img.getWidth();
		this.height = img.getHeight();
	}

	/**
	 * Rises 4 px a frame into view, then 8 px a frame across the screen.
	 */
	public final void update() {
		if (this.mode == 3) {
			this.posY -= 8;
		} else {
			this.posY -= 4;
		}
	}

	public final void draw(Graphics g) {
		g.drawImage(this.img, this.posX, this.posY, 0);
	}
}
