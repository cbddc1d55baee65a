/*
 * Models the player's ship for one of three kinds. update() advances one frame: it moves the ship
 * through an entry dive, a shield wait and keyboard control, fires by kind and weaponTier, and
 * resolves its bullets against the shared targets array. Kills are tallied per enemy group to
 * spawn pickups, which update() also moves and collects. draw() renders pickups, bullets,
 * companion, ship, formations and the shield overlay in that order, so later layers cover earlier
 * ones. clear(), die(), respawn() and flyAway() each reset a different subset of fields, and each
 * sets movePhase or inStage so that update() replays an entry or exit motion.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends Actor {
	public byte kind;
	private byte animFrame;
	/**
	 * While this is 0, draw() shows the shield overlay. update() sets it to 1 after more than 80
	 * ticks in movePhase 2, and respawn() sets it to 1 directly.
	 */
	public byte state;
	public byte bombs;
	/**
	 * Charge gauge count. It starts at 1 and update() caps it at 4, while chargeStep tracks
	 * progress from 0 to 12 toward the next charge.
	 */
	public byte charges;
	public byte chargeStep;
	/**
	 * 0 means straight, 2 means moving right and 4 means moving left. The value is added to
	 * frameBase to pick the ship image, and 4 is drawn by mirroring the right-turn image.
	 */
	public byte facing;
	/**
	 * Inverted flag: update() calls fire() only while this is 0. The constructor, respawn() and
	 * flyAway() set it to 1.
	 */
	public byte shooting;
	public Vector bullets;
	public Vector formations;
	/**
	 * Set to 0 when the entry dive settles into movePhase 2, and back to 1 by clear() and
	 * flyAway().
	 */
	public byte ready;
	/**
	 * 0 means keys are released, which clears facing and keyMask. Config.KEY_HOLD makes update()
	 * move the ship by the keyMask bits.
	 */
	private byte keyState;
	/**
	 * Frame counter that wraps from 1001 to 1. It is reset to 0 when movePhase 2 begins, so shield
	 * timing and firing cadence count from that moment.
	 */
	public int tick;
	/**
	 * Direction bits read by update(): 1 up, 2 down, 4 left, 8 right.
	 */
	public int keyMask;
	/**
	 * 0 rises, 1 sinks back and 2 waits with the shield. update() has no case for 3, so from then
	 * on only key input moves the ship.
	 */
	public byte movePhase;
	/**
	 * Index into targets of the enemy hit in the current update, or -1 after a hit that did not
	 * kill.
	 */
	private byte hitIndex;
	private RisingEffect companion;
	/**
	 * Spark pickups spawned by kills or by dropPowerUps(). update() moves, collects and removes
	 * them.
	 */
	private Vector pickups;
	/**
	 * 0 after flyAway(), which makes update() accelerate the ship upward off the screen.
	 */
	public byte inStage;
	private byte frameBase;
	/**
	 * Shared enemy array indexed by slot. The kill grouping in update() and the special handling
	 * of slot 40 both depend on these slot positions.
	 */
	public Enemy[] targets;
	public byte talkFinished;
	public byte shieldFrame;
	/**
	 * Ranges from 1 to 4. It picks the fire() pattern and multiplies bullet damage, and weapon
	 * pickups raise it up to a clamp of 4.
	 */
	int weaponTier;
	/**
	 * Cycling value that fire() passes to some bullets. Where it wraps depends on the kind and
	 * tier.
	 */
	private int volleyCount;
	private int chargeTimer;
	/**
	 * Eight per-group kill tallies, recreated by clear().
	 */
	private int[] killCounts;
	/**
	 * Slot returned by the previous findFreeTarget() call, so that consecutive calls pick
	 * different targets.
	 */
	private int lastTarget;
	public byte lives;

	/**
	 * All three kinds start with the same shot, speed, bomb and damage values. Only the hitbox
	 * differs, and kind 1's hitbox is inset 10 px left and right and 6 px top and bottom from w×h.
	 */
	public Player(int startX, byte kindId, RisingEffect rising, int w, int h, Enemy[] enemies) {
		this.kind = 0;
		this.animFrame = 0;
		this.state = 1;
		this.bombs = 0;
		this.charges = 0;
		this.chargeStep = 0;
		this.facing = 0;
		this.shooting = 1;
		this.bullets = null;
		this.formations = null;
		this.ready = 1;
		this.keyState = 0;
		this.tick = 0;
		this.keyMask = 0;
		this.inStage = 1;
		this.frameBase = 0;
		this.talkFinished = 0;
		this.shieldFrame = 0;
		this.weaponTier = 1;
		this.chargeTimer = 0;
		this.killCounts = null;
		this.posX = startX;
		this.posY = Config.screenHeight - 30;
		this.kind = kindId;
		this.width = w;
		this.height = h;
		// state was set to 1 above and is finally 0 here, so a new ship starts with the shield
		// overlay shown.
		this.state = 0;
		switch (kindId) {
		case 0:
			this.shotCount = 1;
			this.fireDelay = 3;
			this.speed = 10;
			this.bombs = 3;
			this.damage = 2;
			this.setBounds(10, 12, 20, 16);
			break;
		case 1:
			this.shotCount = 1;
			this.fireDelay = 3;
			this.speed = 10;
			this.bombs = 3;
			this.damage = 2;
			this.setBounds(10, 6, this.width - 20, this.height - 12);
			break;
		case 2:
			this.shotCount = 1;
			this.fireDelay = 3;
			this.speed = 10;
			this.bombs = 3;
			this.damage = 2;
			this.setBounds(8, 6, 19, 11);
			break;
		}
		this.bullets = new Vector();
		this.formations = new Vector();
		this.pickups = new Vector();
		this.targets = enemies;
		// One charge is ready at the start, and update() builds the rest up to 4.
		this.charges = 1;
		this.chargeStep = 0;
		this.companion = rising;
		this.frameBase = (byte) (kindId << 2);
		this.killCounts = new int[8];
	}

	/**
	 * Puts the ship back at tier 4 with no shield overlay, parked below the bottom edge near the
	 * right side so that movePhase 0 flies it up into view.
	 */
	public final void respawn() {
		this.state = 1;
		this.weaponTier = 4;
		this.shooting = 1;
		this.movePhase = 0;
		// Each kind owns four consecutive ship images, so kind 2 uses images 8..11.
		this.frameBase = (byte) (this.kind << 2);
		this.posX = Config.screenWidth - 60;
		this.posY = Config.screenHeight + 50;
	}

	public final void draw(Graphics g) {
		if (this.pickups.size() > 0) {
			for (int i = 0; i < this.pickups.size(); i++) {
				Spark pickup = (Spark) this.pickups.elementAt(i);
				g.drawImage(pickup.images[pickup.kind], pickup.posX, pickup.posY, 0);
			}
		}
		if (this.bullets != null && this.bullets.size() > 0) {
			for (int i = 0; i < this.bullets.size(); i++) {
				Bullet bullet = (Bullet) this.bullets.elementAt(i);
				bullet.draw(g);
			}
		}
		if (this.companion != null) {
			this.companion.draw(g);
		}
		if (this.facing != 4) {
			// Image index is frameBase + facing + animFrame. For kind 1 moving right on the second
			// animation frame this is 4 + 2 + 1 = 7.
			g.drawImage(GameCanvas.shipImages[this.frameBase + this.facing + this.animFrame],
					this.posX, this.posY, 0);
		} else {
			// Left movement reuses the right-turn image at offset 2, drawn mirrored.
			Config.drawMirrored(g, GameCanvas.shipImages[this.frameBase + 2 + this.animFrame], this.posX,
					this.posY, 0);
		}
		if (this.formations != null && this.formations.size() > 0) {
			for (int i = 0; i < this.formations.size(); i++) {
				Formation formation = (Formation) this.formations.elementAt(i);
				// Type 0 formations hold five units and types 1 and 2 hold one, so only index 0 is
				// drawn for those.
				switch (formation.type) {
				case 0:
					if (formation.units != null) {
						for (int j = 0; j < formation.units.length; j++) {
							if (formation.units[j] != null) {
								formation.units[j].draw(g);
							}
						}
					}
					break;
				case 1:
					if (formation.units != null && formation.units[0] != null) {
						formation.units[0].draw(g);
					}
					break;
				case 2:
					if (formation.units != null && formation.units[0] != null) {
						formation.units[0].draw(g);
					}
				}
			}
		}
		// The overlay is centred on the ship. It shows solidly for the first 60 ticks,
		// then skips every third tick so it flickers.
		if (this.state == 0 && (this.tick <= 60 || this.tick % 3 != 2)) {
			g.drawImage(GameCanvas.shieldImages[this.shieldFrame], this.posX + this.width / 2,
					this.posY + this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Releasing (0) also zeroes facing and keyMask so that no direction stays latched. Any other
	 * value is stored for update() to interpret.
	 */
	public final void setKeyState(byte stateVal) {
		if (stateVal == 0) {
			this.facing = 0;
			this.keyMask = 0;
		}
		this.keyState = stateVal;
	}

	/**
	 * Called once per update() while shooting is 0. Values of tick modulo N set the cadence: the
	 * centre shot fires every 3 ticks, and side shots fire every 15 ticks at tier 2 or every 10 at
	 * tiers 3 and 4. Each pair of kind and tier chooses its own bullet type bytes and spawn
	 * offsets from posX, posY and width.
	 */
	public final void fire() {
		switch (this.kind) {
		case 0:
			switch (this.weaponTier) {
			case 1:
				if (this.tick % 3 == 0) {
					this.bullets.addElement(new Bullet((byte) 0, this.posX + this.width / 2 - 2, this.posY - 5, 0, -12, 0, 0));
				}
				break;
			case 2:
				if (this.tick % 15 == 0) {
					// Each side shot takes its own findFreeTarget() result, so with two or more
					// free targets the left and right shots get different target x positions.
					int targetIdx = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 3, this.posX + 4, this.posY + 7, -2, -12, 0, targetIdx));
					int targetIdx2 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width - 2, this.posY + 7, 2, -12, 0,
							targetIdx2));
				}
				if (this.tick % 3 == 0) {
					this.bullets.addElement(new Bullet((byte) 0, this.posX + this.width / 2 - 2, this.posY - 5, 0, -12, 0, 0));
				}
				break;
			case 3:
				if (this.tick % 10 == 0) {
					int targetIdx3 = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 3, this.posX + 4, this.posY + 7, -2, -12, 0, targetIdx3));
					int targetIdx4 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width / 2, this.posY + 7, 0, -12, 0,
							targetIdx4));
					int targetIdx5 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width - 2, this.posY + 7, 2, -12, 0,
							targetIdx5));
				}
				if (this.tick % 3 == 0) {
					this.bullets.addElement(new Bullet((byte) 1, this.posX + this.width / 2 - 2, this.posY - 5, 0, -12, 0, 0));
				}
				break;
			case 4:
				if (this.tick % 10 == 0) {
					int targetIdx6 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 4, this.posX + this.width / 2 - 3, this.posY + 8, -2, -12,
							-6, targetIdx6));
					int targetIdx7 = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 4, this.posX + this.width / 2 + 4, this.posY + 8, 2, -12, 7,
									targetIdx7));
				}
				if (this.tick % 3 == 0) {
					this.bullets.addElement(new Bullet((byte) 2, this.posX + this.width / 2 - 2, this.posY - 5, 0, -12, 0, 0));
				}
				break;
			}
			break;
		case 1:
			switch (this.weaponTier) {
			case 1:
				if (this.tick % 3 == 0) {
					this.bullets.addElement(
							new Bullet((byte) 6, this.posX + this.width / 2 - 10, this.posY + 2, 0, -12, 0, 0));
				}
				break;
			case 2:
				if (this.tick % 15 == 0) {
					int targetIdx = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 3, this.posX + 4, this.posY + 7, -2, -12, 0, targetIdx));
					int targetIdx2 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width - 2, this.posY + 7, 2, -12, 0,
							targetIdx2));
				}
				if (this.tick % 3 == 0) {
					this.bullets.addElement(new Bullet((byte) 7, this.posX + 5, this.posY + 2, 0, -12, 0, 0));
				}
				break;
			case 3:
				if (this.tick % 10 == 0) {
					int targetIdx3 = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 3, this.posX + 4, this.posY + 7, -2, -12, 0, targetIdx3));
					int targetIdx4 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width - 2, this.posY + 7, 2, -12, 0,
							targetIdx4));
				}
				if (this.tick % 3 == 0) {
					this.bullets.addElement(new Bullet((byte) 8, this.posX + 7, this.posY, 0, -12, 0, 0));
				}
				break;
			case 4:
				if (this.tick % 10 == 0) {
					int targetIdx5 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 4, this.posX + this.width / 2 - 2, this.posY + 7, -2,
							-10, -6, targetIdx5));
					int targetIdx6 = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 4, this.posX + this.width / 2 + 2, this.posY + 7, 2, -10, 7,
									targetIdx6));
				}
				if (this.tick % 3 == 0) {
					// volleyCount cycles 0, 1, 2 here and is passed to each centre bullet.
					this.bullets.addElement(new Bullet((byte) 9, this.posX + 7, this.posY, 0, -12, this.volleyCount, 0));
					++this.volleyCount;
					if (this.volleyCount > 2) {
						this.volleyCount = 0;
					}
				}
				break;
			}
			break;
		case 2:
			switch (this.weaponTier) {
			case 1:
				if (this.tick % 3 == 0) {
					// Here volleyCount cycles 0 to 3, but at tiers 2 to 4 it cycles 0 to 1. A 2 or
					// 3 left over from tier 1 is therefore used once at those tiers before the
					// wrap resets it to 0.
					this.bullets.addElement(
							new Bullet((byte) 10, this.posX + this.width / 2 - 4, this.posY + 7, 0, -14,
									this.volleyCount, 0));
					++this.volleyCount;
					if (this.volleyCount > 3) {
						this.volleyCount = 0;
					}
				}
				break;
			case 2:
				if (this.tick % 3 == 0) {
					this.bullets.addElement(
							new Bullet((byte) 11, this.posX + this.width / 2 - 6, this.posY + 7, 0, -14, this.volleyCount, 0));
					++this.volleyCount;
					if (this.volleyCount > 1) {
						this.volleyCount = 0;
					}
				}
				if (this.tick % 15 == 0) {
					int targetIdx = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 3, this.posX + 4, this.posY + 7, -2, -12, 0, targetIdx));
					int targetIdx2 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width - 2, this.posY + 7, 2, -12, 0,
							targetIdx2));
				}
				break;
			case 3:
				if (this.tick % 3 == 0) {
					this.bullets.addElement(
							new Bullet((byte) 12, this.posX + this.width / 2 - 4, this.posY + 7, 0, -14, this.volleyCount, 0));
					++this.volleyCount;
					if (this.volleyCount > 1) {
						this.volleyCount = 0;
					}
				}
				if (this.tick % 10 == 0) {
					int targetIdx3 = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 3, this.posX + 4, this.posY + 7, -2, -12, 0, targetIdx3));
					int targetIdx4 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width / 2, this.posY + 7, 0, -12,
							0, targetIdx4));
					int targetIdx5 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 3, this.posX + this.width - 2, this.posY + 7, 2, -12, 0,
							targetIdx5));
				}
				break;
			case 4:
				if (this.tick % 3 == 0) {
					this.bullets.addElement(
							new Bullet((byte) 13, this.posX + this.width / 2 - 4, this.posY + 7, 0, -14,
									this.volleyCount, 0));
					++this.volleyCount;
					if (this.volleyCount > 1) {
						this.volleyCount = 0;
					}
				}
				if (this.tick % 10 == 0) {
					int targetIdx6 = this.findFreeTarget();
					this.bullets.addElement(new Bullet((byte) 4, this.posX + this.width / 2 - 2, this.posY + 7, -2,
							-10, -6, targetIdx6));
					int targetIdx7 = this.findFreeTarget();
					this.bullets.addElement(
							new Bullet((byte) 4, this.posX + this.width / 2 + 2, this.posY + 7, 2, -10, 7,
									targetIdx7));
				}
				break;
			}
		}
	}

	/**
	 * Full reset for a new game. The ship is centred below the screen at screenHeight + 80 with
	 * movePhase 0 and state 0, so update() replays the entry dive with the shield. Tier, bombs,
	 * charges, speed, damage and kill tallies return to their starting values.
	 */
	public final void clear() {
		this.setKeyState((byte) 0);
		this.movePhase = 0;
		this.state = 0;
		this.tick = 0;
		this.posY = Config.screenHeight + 80;
		this.posX = Config.screenWidth / 2 - this.width / 2;
		this.shotCount = 1;
		this.charges = 1;
		this.chargeStep = 0;
		this.weaponTier = 1;
		this.ready = 1;
		this.speed = 10;
		this.bombs = 3;
		this.damage = 2;
		this.killCounts = new int[8];
	}

	/**
	 * Drops all bullets and formations and restarts the entry from the bottom edge with the
	 * shield, leaving weaponTier, bombs and charges unchanged.
	 */
	public final void die() {
		this.state = 0;
		this.movePhase = 0;
		this.inStage = 1;
		if (this.formations.size() > 0) {
			this.formations.removeAllElements();
		}
		if (this.bullets.size() > 0) {
			this.bullets.removeAllElements();
		}
		this.posY = Config.screenHeight;
		this.posX = Config.screenWidth / 2 - this.width / 2;
	}

	/**
	 * Starts the exit: inStage 0 makes update() subtract speed from posY and then increment speed,
	 * starting at 2, so the ship moves 2, 3, 4 and so on pixels per frame. From y 280 it passes
	 * -100 after 27 frames. Enemy shots are cleared, and both firing and key input stop.
	 */
	public final void flyAway() {
		this.talkFinished = 0;
		this.inStage = 0;
		this.speed = 2;
		this.ready = 1;
		this.shooting = 1;
		this.state = 0;
		Config.clearShots(GameCanvas.enemyShots);
		this.setKeyState((byte) 0);
	}

	public final void update() {
		++this.tick;
		if (this.tick > 1000) {
			this.tick = 1;
		}
		// chargeStep advances every 21 frames, and after 12 steps a charge is added. From 1
		// charge at step 0, the second arrives after 252 frames. The gauge holds at 4 charges, step 12.
		if (this.chargeStep < 12 || this.charges < 4) {
			++this.chargeTimer;
			if (this.chargeTimer > 20) {
				++this.chargeStep;
				this.chargeTimer = 0;
				if (this.chargeStep >= 12) {
					if (this.charges >= 4) {
						this.chargeStep = 12;
					} else {
						++this.charges;
						this.chargeStep = 0;
					}
				}
			}
		}
		// The animation frame alternates between 0 and 1 every second tick.
		if (this.tick % 2 == 0) {
			this.animFrame = (byte) ((this.animFrame + 1) % 2);
		}
		// Entry motion uses speed + 2 per frame. With screenHeight 320, height 20 and speed 10,
		// phase 0 rises from 400 to 244 in 13 frames, phase 1 sinks to 292 in 4 frames, and then
		// phase 2 begins.
		switch (this.movePhase) {
		case 0:
			this.posY -= this.speed + 2;
			if (this.posY < Config.screenHeight - this.height - 50) {
				this.movePhase = 1;
			}
			break;
		case 1:
			this.posY += this.speed + 2;
			if (this.posY > Config.screenHeight - this.height - 20) {
				this.ready = 0;
				this.movePhase = 2;
				this.tick = 0;
			}
			break;
		case 2:
			// Only a shielded ship (state 0) counts down here. shieldFrame cycles 0 to 4 every
			// third tick, and the shield ends once tick passes 80 after its reset.
			if (this.state == 0) {
				if (this.tick % 3 == 0) {
					++this.shieldFrame;
					if (this.shieldFrame > 4) {
						this.shieldFrame = 0;
					}
				}
				if (this.tick > 80) {
					this.state = 1;
					this.movePhase = 3;
				}
			}
			break;
		}
		// With keys released, each direction bit that is set is toggled off, leaving keyMask with
		// no direction bits.
		if (this.keyState == 0) {
			this.facing = 0;
			if ((this.keyMask & 1) != 0) {
				this.keyMask ^= 1;
			}
			if ((this.keyMask & 2) != 0) {
				this.keyMask ^= 2;
			}
			if ((this.keyMask & 4) != 0) {
				this.keyMask ^= 4;
			}
			if ((this.keyMask & 8) != 0) {
				this.keyMask ^= 8;
			}
		} else if (this.keyState == Config.KEY_HOLD) {
			if ((this.keyMask & 1) != 0) {
				this.posY -= this.speed;
				if (this.posY < 0) {
					this.posY = 0;
				}
			}
			if ((this.keyMask & 2) != 0) {
				this.posY += this.speed;
				if (this.posY > Config.screenHeight - this.height - 2) {
					this.posY = Config.screenHeight - this.height - 2;
				}
			}
			if ((this.keyMask & 4) != 0) {
				this.posX -= this.speed;
				this.facing = 4;
				if (this.posX < 0) {
					this.posX = 0;
				}
			}
			if ((this.keyMask & 8) != 0) {
				this.posX += this.speed;
				this.facing = 2;
				if (this.posX > Config.screenWidth - this.width) {
					this.posX = Config.screenWidth - this.width;
				}
			}
		}
		if (this.shooting == 0) {
			this.fire();
		}
		// Pickups move by their velocity each frame and bounce off the screen edges for their
		// first 300 frames of age. After that they drift until they leave the bounds, are marked
		// dead, and are removed on a later pass.
		if (this.pickups.size() > 0) {
			for (int i = 0; i < this.pickups.size(); i++) {
				Spark pickup = (Spark) this.pickups.elementAt(i);
				if (pickup.dead != 0) {
					this.pickups.removeElementAt(i);
					continue;
				}
				++pickup.age;
				pickup.posX += pickup.velX;
				pickup.posY += pickup.velY;
				if (pickup.age < 300) {
					if (pickup.posX < 0 || pickup.posX > Config.screenWidth - pickup.width) {
						pickup.velX = -pickup.velX;
					}
					if (pickup.posY < 0 || pickup.posY > Config.screenHeight - pickup.height) {
						pickup.velY = -pickup.velY;
					}
				}
				if (pickup.posY > Config.screenHeight || pickup.posX < -20 || pickup.posY < -30
						|| pickup.posX > Config.screenWidth) {
					pickup.dead = 1;
					continue;
				}
				// hits() is tested against the owning Player, so a pickup is collected only by
				// touching this ship.
				if (pickup.hits(pickup.owner)) {
					pickup.dead = 1;
					// bonusCounts[3+kind] tallies pickups. Kind 0 raises weaponTier to at most 4,
					// kind 1 raises bombs to at most 3, and kind 2 is worth 100 points.
					++GameCanvas.bonusCounts[3 + pickup.kind];
					if (pickup.kind == 0) {
						++pickup.owner.weaponTier;
						if (pickup.owner.weaponTier > 4) {
							pickup.owner.weaponTier = 4;
						}
					} else if (pickup.kind == 1) {
						++pickup.owner.bombs;
						if (pickup.owner.bombs > 3) {
							pickup.owner.bombs = 3;
						}
					} else if (pickup.kind == 2) {
						GameCanvas.score += 100;
					}
				}
			}
		}
		int l;
		// All bullets move first, and collisions are then checked at their new positions.
		for (l = 0; l < this.bullets.size(); ++l) {
			Bullet bullet = (Bullet) this.bullets.elementAt(l);
			bullet.update();
		}
		l = 0;
		// A hit removes its bullet and breaks out of the loop, so at most one hit is resolved per
		// update. Off-screen bullets are culled only while targets is non-null.
		while (l < this.bullets.size()) {
			Bullet entry = (Bullet) this.bullets.elementAt(l);
			if (this.targets != null) {
				if (entry.findTarget(this.targets) > -1) {
					this.hitIndex = entry.findTarget(this.targets);
					// Kind 5 bullets deal a flat 5. Others deal damage × weaponTier, for example 2
					// × 3 = 6 at tier 3.
					if (entry.kind == 5) {
						targets[this.hitIndex].health -= 5;
					} else {
						targets[this.hitIndex].health -= this.damage * this.weaponTier;
					}
					if (targets[this.hitIndex].health <= 0) {
						// Killing slot 40 while its state is 0 starts the player's exit through
						// flyAway() and plays effect 2 at that target's position.
						if (this.hitIndex == 40 && targets[this.hitIndex].state == 0) {
							this.flyAway();
							targets[this.hitIndex]
									.startEffect(2, targets[this.hitIndex].posX, targets[this.hitIndex].posY);
							targets[this.hitIndex].posX = -300;
						}
						// The pickup spawn point is the enemy's centre pulled back onto the
						// screen. An x below 0 becomes 5 and an x above screenWidth - 23 becomes
						// screenWidth - 30, so 230 on a 240-wide screen becomes 210. y is clamped
						// the same way against screenHeight - 26.
						int centerX = targets[this.hitIndex].posX + targets[this.hitIndex].width / 2;
						int centerY = targets[this.hitIndex].posY + targets[this.hitIndex].height / 2;
						if (centerX < 0 || centerX > Config.screenWidth - 23) {
							if (centerX < 0) {
								centerX = 5;
							} else {
								centerX = Config.screenWidth - 30;
							}
						}
						if (centerY < 0 || centerY > Config.screenHeight - 26) {
							if (centerY < 0) {
								centerY = 5;
							} else {
								centerY = Config.screenHeight - 30;
							}
						}
						// Kills are counted per enemy group; every few kills in a group drops a pickup
						switch (this.hitIndex) {
						// Killing slot 0 sets the tally to 1, and it reaches 6 only after five
						// more kills from slots 1 to 5. Clearing the whole group therefore drops
						// one points pickup (kind 2).
						case 0:
							this.killCounts[0] = 1;
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							++this.killCounts[0];
							if (this.killCounts[0] == 6) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 2, centerX,
										centerY, -3, 3, this));
								this.killCounts[0] = 0;
							}
							break;
						case 6:
							this.killCounts[1] = 1;
							break;
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
							++this.killCounts[1];
							if (this.killCounts[1] == 6) {
								// This is a weapon pickup (kind 0) while weaponTier is below 4,
								// and a points pickup (kind 2) otherwise.
								this.pickups.addElement(new Spark(GameCanvas.itemImages,
										(byte) (this.weaponTier < 4 ? 0 : 2), centerX, centerY, -3, 3,
										this));
								this.killCounts[1] = 0;
							}
							break;
						// Slots 12, 21, 30 and 34 set the tally to 1 and fall through to the
						// increment, so they count as 2. For slots 12 to 16, kills of 12, 13, 14
						// and 15 reach 5 and drop a pickup.
						case 12:
							this.killCounts[4] = 1;
						case 13:
						case 14:
						case 15:
						case 16:
							++this.killCounts[4];
							if (this.killCounts[4] == 5) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 2, centerX,
										centerY, -3, 3, this));
								this.killCounts[4] = 0;
							}
							break;
						case 17:
							this.killCounts[2] = 1;
							break;
						case 18:
						case 19:
						case 20:
							++this.killCounts[2];
							if (this.killCounts[2] == 4) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 1, centerX,
										centerY, -3, 3, this));
								this.killCounts[2] = 0;
							}
							break;
						case 21:
							this.killCounts[5] = 1;
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
							++this.killCounts[5];
							if (this.killCounts[5] == 6) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages,
										(byte) (this.weaponTier < 4 ? 0 : 2), centerX, centerY, -3, 3,
										this));
								this.killCounts[5] = 0;
							}
							break;
						// Slots 27 to 29 have no resetting case, so their tally resets only on
						// reaching 3 or in clear(), and every third kill among them drops a
						// pickup.
						case 27:
						case 28:
						case 29:
							++this.killCounts[3];
							if (this.killCounts[3] == 3) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages,
										(byte) (this.weaponTier < 4 ? 0 : 2), centerX, centerY, -3, 3,
										this));
								this.killCounts[3] = 0;
							}
							break;
						case 30:
							this.killCounts[6] = 1;
						case 31:
						case 32:
						case 33:
							++this.killCounts[6];
							if (this.killCounts[6] == 4) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 2, centerX,
										centerY, -3, 3, this));
								this.killCounts[6] = 0;
							}
							break;
						case 34:
							this.killCounts[7] = 1;
						case 35:
						case 36:
						case 37:
							++this.killCounts[7];
							if (this.killCounts[7] == 4) {
								this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 1, centerX,
										centerY, -3, 3, this));
								this.killCounts[7] = 0;
							}
							break;
						}
						// A killed target is parked at x = -300 and marked done 1, which also
						// keeps findFreeTarget() from choosing it.
						this.targets[this.hitIndex].startEffect(1, entry.posX, entry.posY);
						this.targets[this.hitIndex].posX = -300;
						this.targets[this.hitIndex].done = 1;
						GameCanvas.score += this.targets[this.hitIndex].scoreValue;
						++GameCanvas.bonusCounts[0];
					} else {
						// A target that survives the hit only plays effect 0 at the bullet's
						// position.
						this.targets[this.hitIndex].startEffect(0, entry.posX, entry.posY);
						this.hitIndex = -1;
					}
					if (this.bullets.size() > 0 && l < this.bullets.size()) {
						this.bullets.removeElementAt(l);
						break;
					}
				} else if ((entry.posX > Config.screenWidth + 20 || entry.posX < 0 || entry.posY < -10)
						&& this.bullets.size() > 0) {
					this.bullets.removeElementAt(l);
				}
			}
			++l;
		}
		// A type 0 formation adds 1 to cursor for each unit above y = -20 on each update and goes
		// inactive at 4. Types 1 and 2 go inactive once their unit passes y = -50. Units switch to
		// mode 3 once they are above screenHeight - 60.
		if (this.formations.size() > 0) {
			for (int i = 0; i < this.formations.size(); i++) {
				Formation formation = (Formation) this.formations.elementAt(i);
				switch (formation.type) {
				case 0:
					if (formation.units != null) {
						for (int j = 0; j < formation.units.length; j++) {
							if (formation.units[j] != null) {
								formation.units[j].update();
								if (formation.units[j].posY < -20) {
									++formation.cursor;
									if (formation.cursor == 4) {
										formation.active = 0;
									}
								} else if (formation.units[j].posY < Config.screenHeight - 60) {
									formation.units[j].mode = 3;
								}
							}
						}
					}
					break;
				case 1:
					if (formation.units[0] != null) {
						formation.units[0].update();
						if (formation.units[0].posY < -50) {
							formation.active = 0;
						} else if (formation.units[0].posY < Config.screenHeight - 60) {
							formation.units[0].mode = 3;
						}
					}
					break;
				case 2:
					if (formation.units[0] != null) {
						formation.units[0].update();
						if (formation.units[0].posY < -50) {
							formation.active = 0;
						} else if (formation.units[0].posY < Config.screenHeight - 60) {
							formation.units[0].mode = 3;
						}
					}
				}
				// Inactive formations are removed right after their update.
				if (formation.active == 0) {
					this.formations.removeElementAt(i);
				}
			}
		}
		if (this.companion != null) {
			this.companion.update();
		}
		if (this.inStage == 0) {
			if (this.posY > -100) {
				this.posY -= this.speed++;
			} else {
				this.speed = 10;
			}
		}
	}

	/**
	 * Spawns weapon pickups (kind 0) at the ship's position: two at tier 4, one at tier 3 and none
	 * below that.
	 */
	public final void dropPowerUps() {
		if (this.weaponTier == 4) {
			this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 0, this.posX, this.posY,
					-3, -3, this));
			this.pickups.addElement(
					new Spark(GameCanvas.itemImages, (byte) 0, this.posX, this.posY, 3, -3, this));
		} else if (this.weaponTier == 3) {
			this.pickups.addElement(new Spark(GameCanvas.itemImages, (byte) 0, this.posX, this.posY,
					-3, -3, this));
		}
	}

	/**
	 * Returns the x position of the first target with done 0 other than the last one picked, or
	 * 0 if there is none. lastTarget starts at 0, so the first call skips index 0.
	 */
	private int findFreeTarget() {
		if (this.targets != null) {
			for (int i = 0; i < this.targets.length; i++) {
				// With slots 0 and 1 free, calls alternate 1, 0, 1 and so on, because the slot
				// picked last time is skipped. If the only free slot is lastTarget, 0 is returned
				// and lastTarget stays unchanged.
				if (this.targets[i].done == 0 && this.lastTarget != i) {
					this.lastTarget = i;
					return this.targets[i].posX;
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Restarts the companion effect at the ship's centre, and does nothing without a companion.
	 */
	public final void positionCompanion() {
		if (this.companion != null) {
			this.companion.start(this.posX + this.width / 2, this.posY + this.height / 2);
		}
	}
}
