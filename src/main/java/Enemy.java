/**
 * An enemy in one slot of the canvas's enemy array. The canvas moves it by kind each frame; update()
 * is its attack, which puts enemy shots (Bullet kinds 14 and 15) into GameCanvas.enemyShots.
 */
public final class Enemy extends Actor {
	// Hit points per kind: ordinary kinds die in a few hits, the mid bosses (9, 10, 12, 13) take
	// a few seconds of fire, and the stage bosses start above the thresholds their phases test
	// (kind 11 < 1500, 15 < 2000 and < 1000, 18 < 3990, < 2000 and < 1000).
	private static final int[] HEALTH = { 4, 4, 4, 6, 6, 4, 10, 6, 6, 160, 300, 2000, 200, 100, 2000, 3000, 20,
			2000, 4000 };
	private static final int[] SCORE = { 100, 100, 100, 150, 150, 100, 200, 150, 150, 1000, 2000, 10000, 1500,
			800, 15000, 20000, 300, 25000, 50000 };
	// paths[0]: kind 2's y thresholds, one per frame step. Steps 0-3 bank through the dive; step 4
	// turns it back up, and the lower thresholds after it play the turn frames 5-11 one a frame.
	// paths[1]: kind 3's thresholds for its five frames; the last is never crossed.
	private static final int[][] PATHS = { { 40, 80, 120, 160, 150, 130, 110, 90, 70, 50, 30, 10 },
			{ 60, 120, 180, 240, 400 } };

	public byte kind;
	/** 0 while in play. */
	public byte done;
	/** 0 for the stage boss. */
	public byte state;
	public int scoreValue;
	public byte step;
	public int sub;
	public int direction;
	public int vx;
	public int vy;
	public int tick;
	/** 0 lets update() fire. */
	public byte hold;
	/** 0 makes a boss fire a volley on its next update. */
	public byte flash;
	public byte armed;
	public int animTick;
	/** Where the next volley comes from, or null for the boss's own bottom centre. */
	public int[] spawnPos;
	public int[][] paths;
	public RisingEffect[] effects;
	private GameListener host;

	public Enemy(byte kind, GameListener host, RisingEffect[] effects) {
		this.kind = kind;
		this.host = host;
		this.effects = effects;
		this.done = 1;
		// Parked off the screen as a destroyed enemy is, so no hit reaches a slot not placed yet.
		this.posX = -300;
		this.state = (byte) (kind == 11 || kind == 14 || kind == 15 || kind == 17 || kind == 18 ? 0 : 1);
		this.scoreValue = SCORE[kind];
		if (kind == 2 || kind == 3) {
			this.paths = PATHS;
		}
	}

	/**
	 * Places the enemy for a new wave and restores its health and counters. Kinds whose movement
	 * clears hold on arrival (9 to 18 but 13) start held, so they hold fire while coming in.
	 */
	public final void spawn(int x, int y, int vx, int vy, int w, int h) {
		this.posX = x;
		this.posY = y;
		this.vx = vx;
		this.vy = vy;
		this.width = w;
		this.height = h;
		this.health = HEALTH[this.kind];
		this.step = 0;
		this.sub = 0;
		this.tick = 0;
		this.hold = (byte) (this.kind >= 9 && this.kind != 13 ? 1 : 0);
		this.flash = 1;
		this.armed = 0;
		this.animTick = 0;
		this.spawnPos = null;
		// The patrol step of kinds 14, 15 and 17; placeEnemies sets kind 5's own sign afterwards.
		this.direction = 2;
	}

	/**
	 * Starts effect k at (x, y): 0 a hit, 1 a kill, 2 the boss's death.
	 */
	public final void startEffect(int k, int x, int y) {
		this.effects[k].start(x, y);
	}

	public final void move(int dx, int dy) {
		this.posX += dx;
		this.posY += dy;
	}

	/**
	 * The attack, run each frame while the enemy is on screen. Ordinary kinds shoot straight down
	 * now and then, and only in the top half, so a shot can be dodged. Mid bosses fire a three-shot
	 * fan every 40 ticks. The stage bosses are below.
	 */
	public final void update() {
		if (this.hold != 0) {
			return;
		}
		switch (this.kind) {
		case 9:
		case 10:
		case 12:
		case 13:
			if (this.tick % 40 == 0) {
				int x = this.posX + this.width / 2;
				int y = this.posY + this.height;
				this.shoot((byte) 14, x, y, -2, 5);
				this.shoot((byte) 14, x, y, 0, 5);
				this.shoot((byte) 14, x, y, 2, 5);
			}
			break;
		case 11:
		case 14:
		case 15:
		case 17:
		case 18:
			this.attack();
			break;
		default:
			if (this.posY < Config.screenHeight / 2 && Config.randomInt(0, 89) == 0) {
				this.shoot((byte) 14, this.posX + this.width / 2, this.posY + this.height, 0, 5);
			}
			break;
		}
	}

	/**
	 * A stage boss. Kind 11 once armed and kind 18 in its step-1 forms sweep a stream of shots to
	 * and fro as animTick counts; otherwise every 30 ticks a shot falls from each side. Whenever
	 * flash is 0 a seven-shot fan follows, from spawnPos if set. The canvas clears flash for kinds
	 * 11, 14 and 18; kinds 15 and 17 drop a marker instead (every 90 ticks, faster as kind 15
	 * changes form), and the canvas clears flash and sets spawnPos from it on the next frame.
	 */
	private void attack() {
		if (this.kind == 11 && this.armed == 1 || this.kind == 18 && this.step == 1) {
			if (this.animTick % 5 == 0) {
				this.shoot((byte) 14, this.posX + this.width / 2, this.posY + this.height,
						this.animTick / 5 % 7 - 3, 5);
			}
		} else if (this.tick % 30 == 0) {
			int left = this.posX + this.width / 4;
			int right = this.posX + this.width * 3 / 4;
			// The marker goes in before the two shots of the same tick, so it is never the last
			// bullet in enemyShots, which the canvas would not remove.
			if ((this.kind == 15 || this.kind == 17) && this.tick % (this.kind == 15 ? 90 - 30 * this.step : 90) == 0) {
				int markerX = this.tick / 30 % 2 == 0 ? left : right;
				GameCanvas.enemyShots.addElement(new Bullet((byte) 17, markerX, this.posY + this.height, 0, 0, 0, 0));
			}
			this.shoot((byte) 14, left, this.posY + this.height, 0, 5);
			this.shoot((byte) 14, right, this.posY + this.height, 0, 5);
		}
		if (this.flash == 0) {
			int x = this.posX + this.width / 2;
			int y = this.posY + this.height;
			if (this.spawnPos != null) {
				x = this.spawnPos[0];
				y = this.spawnPos[1];
				this.spawnPos = null;
			}
			for (int i = -3; i <= 3; i++) {
				this.shoot((byte) 15, x, y, i, 4);
			}
			this.flash = 1;
		}
	}

	/**
	 * Adds an enemy shot centred on x.
	 */
	private void shoot(byte kind, int x, int y, int vx, int vy) {
		Bullet bullet = new Bullet(kind, x, y, vx, vy, 0, 0);
		bullet.posX -= bullet.width / 2;
		GameCanvas.enemyShots.addElement(bullet);
	}
}
