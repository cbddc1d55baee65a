import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A shot. Kinds 0 to 13 are the ship's shots, 14 and 15 the enemies' shots (in
 * GameCanvas.enemyShots), and 17 an invisible marker a boss drops: the canvas reads its position on
 * the next frame as the spot the boss's next volley comes from.
 */
public final class Bullet extends Actor {
	// The first GameCanvas.shotImages index of each kind. Kinds 9 to 13 own one image per
	// variant from there. Nobody fires kind 5, which shares kind 0's image. Kind 17 has none.
	private static final byte[] FIRST_IMAGE = { 0, 1, 2, 3, 4, 0, 5, 6, 7, 8, 11, 15, 17, 19, 21, 22 };

	public byte kind;
	public byte state;
	private int vx;
	private int vy;
	private int variant;
	private int targetX;
	private Image image;

	public Bullet(byte kind, int x, int y, int vx, int vy, int variant, int targetX) {
		this.kind = kind;
		this.posX = x;
		this.posY = y;
		this.vx = vx;
		this.vy = vy;
		this.variant = variant;
		this.targetX = targetX;
		// An enemy shot's damage is what it would take from the ship; the ship's own shots hurt
		// by the ship's damage instead.
		this.damage = kind == 15 ? 2 : 1;
		if (kind != 17) {
			if (kind >= 9 && kind <= 13) {
				this.image = GameCanvas.shotImages[FIRST_IMAGE[kind] + variant];
			} else {
				this.image = GameCanvas.shotImages[FIRST_IMAGE[kind]];
			}
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		}
	}

	/**
	 * Moves by vx, vy. The side shots (kinds 3 and 4) with a target column turn toward it by 1 px
	 * a frame, at most 5 px a frame sideways; targetX 0 means no target, so they fly straight.
	 */
	public final void update() {
		if ((this.kind == 3 || this.kind == 4) && this.targetX != 0) {
			if (this.posX < this.targetX && this.vx < 5) {
				this.vx++;
			} else if (this.posX > this.targetX && this.vx > -5) {
				this.vx--;
			}
		}
		this.posX += this.vx;
		this.posY += this.vy;
	}

	/**
	 * Kind 4's left shot (negative variant) is its right shot's image mirrored. The marker draws
	 * nothing.
	 */
	public final void draw(Graphics g) {
		if (this.kind == 17) {
			return;
		}
		if (this.kind == 4 && this.variant < 0) {
			Config.drawMirrored(g, this.image, this.posX, this.posY, 0);
		} else {
			g.drawImage(this.image, this.posX, this.posY, 0);
		}
	}

	/**
	 * The index of the first enemy in play whose hitbox this shot overlaps, or -1.
	 */
	public final byte findTarget(Enemy[] enemies) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].done == 0 && this.hits(enemies[i])) {
				return (byte) i;
			}
		}
		return -1;
	}
}
