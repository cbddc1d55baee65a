/**
 * Anything on the play field: a position, a size, a hitbox and the stats the ship and the enemies
 * share. The ship, the enemies, the shots, the pickups and the bomb units extend it.
 */
public class Actor {
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int shotCount;
	public int fireDelay;
	public int speed;
	public int damage;
	public int health;
	// The hitbox, offset from posX/posY. While hitWidth is 0 the hitbox is the whole
	// width x height.
	private int hitX;
	private int hitY;
	private int hitWidth;
	private int hitHeight;

	/**
	 * Sets the hitbox: x, y from the top-left corner, w x h in size.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		this.hitX = x;
		this.hitY = y;
		this.hitWidth = w;
		this.hitHeight = h;
	}

	/**
	 * True when the two hitboxes overlap; boxes that only touch do not.
	 */
	public final boolean hits(Actor other) {
		int x1 = this.posX + this.hitX;
		int y1 = this.posY + this.hitY;
		int w1 = this.hitWidth == 0 ? this.width : this.hitWidth;
		int h1 = this.hitWidth == 0 ? this.height : this.hitHeight;
		int x2 = other.posX + other.hitX;
		int y2 = other.posY + other.hitY;
		int w2 = other.hitWidth == 0 ? other.width : other.hitWidth;
		int h2 = other.hitWidth == 0 ? other.height : other.hitHeight;
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
}
