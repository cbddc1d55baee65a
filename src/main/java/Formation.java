/*
 * Places Invader units just below the bottom edge of the screen for the owning Player, which then
 * updates, draws and removes the group. Type 0 builds five units in a chevron, types 1 and 2 build
 * a single unit near centerX, and any other type leaves units null.
 */
import javax.microedition.lcdui.Image;

public final class Formation {
	public byte type;
	private int centerX;
	public Invader[] units;
	public byte active;
	private Player owner;
	int cursor;

	public Formation(int x, int y, byte type, Player owner) {
		this.active = 1;
		this.cursor = 0;
		this.type = type;
		this.centerX = x;
		this.owner = owner;
		this.build();
	}

	private void build() {
		switch (this.type) {
		case 0: {
			this.units = new Invader[5];
			this.cursor = 0;
			Image img = GameCanvas.bombImages[0];
			int startX = this.centerX - img.getWidth() * 2 - 15;
			// The middle unit starts at screenHeight and the outer pairs start 10 and 20 px lower,
			// spaced img width + 2 apart. With width 20 the x values are centerX - 38, -16, +6,
			// +28 and +50.
			int[] offsets = new int[] { 20, 10, 0, 10, 20 };
			for (int i = 0; i < this.units.length; i++) {
				this.units[i] = new Invader(startX + 17 + i * (img.getWidth() + 2),
						Config.screenHeight + offsets[i], this.type, img, this.owner);
				this.units[i].mode = 7;
			}
			break;
		}
		case 1: {
			this.units = new Invader[1];
			Image img = GameCanvas.bombImages[0];
			int halfWidth = img.getWidth() / 2;
			this.units[0] = new Invader(this.centerX - halfWidth + 12,
					Config.screenHeight, this.type, img, this.owner);
			this.units[0].mode = 7;
			break;
		}
		case 2: {
			this.units = new Invader[1];
			Image img = GameCanvas.bombImages[0];
			int halfWidth = img.getWidth() / 2;
			this.units[0] = new Invader(this.centerX - halfWidth + 12,
					Config.screenHeight, this.type, img, this.owner);
			this.units[0].mode = 7;
			break;
		}
		}
	}
}
