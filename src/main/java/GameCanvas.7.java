import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// One part of the game's main canvas class. This part runs the per-frame update: bullet and enemy
// movement and collisions, the stage event sequence, and the setup of the results screen when a
// stage ends.
// Used here, declared in other parts:
//   private void loadStage(int stage)
//   private void loadDialog(int id)
//   private void placeEnemies()
//   private void setState(byte state)
public final class GameCanvas extends Canvas implements GameListener, Runnable {

    private byte state = 0;
    private static int timerHandle;
    private MIDlet midlet;
    private ResourceLoader loader;
    public static int frameCount;
    private Image image;
    public static byte difficulty = 1;
    public MainMenu mainMenu;
    private Image[] images;
    private byte count;
    private byte stage = 1;
    private MenuScreen menu;
    private byte phase;
    private Controller controller;
    private Hero player;
    public static Image[] playerImages;
    public static Image[] enemyImages;
    public static Image[] bulletImages;
    public static Image[] blastImages;
    public static Image[] effectImages;
    public static Image[] backgroundImages;
    private HudPanel hud;
    public static int score;
    private Enemy[] enemies;
    private int currentIndex = -1;
    private int[] eventSequence;
    private int eventIndex;
    private byte actionFlag = 1;
    private byte pauseFlag = 1;
    public static Vector messages;
    private byte gatewayId = -1;
    private byte dialectId = -1;
    private byte lastSpawnType;
    public static int[] bonusCounts;
    private int[] delays;
    private HudPanel[] resultSprites;
    private int[] bonusScores;
    private byte[] weights;
    private int resultScore;

    private void updateFrame() {
        if (this.controller != null) {
            this.controller.update();
        }
        // State 6 is the state entered when lives run out. It freezes the hero, dialogs and stage
        // events but still lets bullets and enemies move.
        if (state != 6) {
            if (this.player != null) {
                this.player.update();
            }
            // The gateway dialog waits until more than 40 frames have passed since the last event
            // change and the hero is in state 0 and idle. Clearing gatewayId makes it fire once.
            if (frameCount > 40 && gatewayId >= 0 && this.player.state == 0 && this.player.idleTimer == 0) {
                loadDialog(gatewayId);
                // lastSpawnType is set to 3 first and then copied into the controller mode, so
                // both hold the same value.
                this.lastSpawnType = 3;
                this.controller.mode = this.lastSpawnType;
                gatewayId = -1;
            } else if (dialectId >= 0 && this.player.falling == 0 && this.player.idleTimer == 0) {
                loadDialog(dialectId);
                dialectId = -1;
            }
        }
        // actionFlag 0 is the only state in which bullets, enemies, collisions, stage events and
        // the end checks run at all.
        if (actionFlag == 0) {
            for (int bulletIndex = 0; bulletIndex < messages.size(); bulletIndex++) {
                Bullet bullet = (Bullet) messages.elementAt(bulletIndex);
                bullet.update();
                if (bullet.kind == 17) {
                    // Sets where enemy 40 appears.
                    if (bullet.state == 0) {
                        enemies[40].flash = 0;
                        enemies[40].spawnPos = new int[] {bullet.x, bullet.y};
                        // Moving to state 1 makes this bullet set the spawn point only on its
                        // first frame.
                        bullet.state = 1;
                        // Removing shifts later bullets down one slot, so the loop stops here.
                        // Bullets after this one wait until the next frame to be updated.
                        if (messages.size() > 0 && bulletIndex < messages.size() - 1) {
                            messages.removeElementAt(bulletIndex);
                            break;
                        }
                    }
                } else {
                    // Kind 12 bullets are exempt from the right-edge limit only. All bullets still
                    // get a 20 pixel margin on the other three sides.
                    if ((bullet.kind == 12 || bullet.x <= Config.width + 20) && bullet.x >= -20
                            && bullet.y <= Config.height + 20 && bullet.y >= -20
                            && !bullet.collides(this.player)) {
                        for (int formationIndex = 0; formationIndex < this.player.formations.size(); formationIndex++) {
                            Formation formation = (Formation) this.player.formations.elementAt(formationIndex);
                            for (int unitIndex = 0; unitIndex < formation.units.length; unitIndex++) {
                                if (bullet.collides(formation.units[unitIndex]) && messages.size() > 0
                                        && bulletIndex < messages.size() - 1) {
                                    messages.removeElementAt(bulletIndex);
                                    break;
                                }
                            }
                        }
                        // A bullet that is on screen and has not hit the hero stays in the list;
                        // only the formation check above can remove it.
                        continue;
                    }
                    // Reaching here means the bullet either touched the hero or left the play
                    // area. The hero case removes it below; the off-screen case removes it in the
                    // else.
                    if (bullet.collides(this.player)) {
                        if (this.player.state != 0) {
                            this.player.health -= bullet.damage * 0;
                            this.player.positionCompanion();
                            if (this.player.health <= 0) {
                                this.player.lives--;
                                this.player.shootWeapon();
                                if (this.player.lives >= 0) {
                                    this.player.reset();
                                }
                            }
                        }
                        if (messages.size() > 0 && bulletIndex < messages.size() - 1) {
                            messages.removeElementAt(bulletIndex);
                            break;
                        }
                    } else if (messages.size() > 0) {
                        messages.removeElementAt(bulletIndex);
                    }
                }
            }
            if (enemies != null) {
                for (byte enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
                    if (enemies[enemyIndex] != null) {
                        if (enemies[enemyIndex].done == 0) {
                            Enemy enemy = enemies[enemyIndex];
                            // tick wraps to 0 after 1000. The modulo timers below (every 2, 3, 4,
                            // 5, 80, 100 or 200 ticks) restart their phase at the wrap.
                            enemy.tick++;
                            if (enemy.tick > 1000) {
                                enemy.tick = 0;
                            }
                            if (enemy.done == 0) {
                                switch (enemy.kind) {
                                    case 0:
                                        // Kind 0 first slides in from the left at 5 pixels per
                                        // frame and only starts its path once x reaches -10.
                                        if (enemy.x < -10) {
                                            enemy.x += 5;
                                            break;
                                        }
                                        enemy.y += enemy.vy;
                                        enemy.x += enemy.vx;
                                        // Below y 60 the frame step advances every third tick and
                                        // stops at 2.
                                        if (enemy.y > 60 && enemy.tick % 3 == 0) {
                                            enemy.step++;
                                            if (enemy.step >= 2) {
                                                enemy.step = 2;
                                            }
                                        }
                                        if (enemy.y <= Config.height && enemy.x <= Config.width) {
                                            break;
                                        }
                                        // Leaving the screen sets done, which counts toward the
                                        // event's group, and hold, and rewinds step to the first
                                        // frame.
                                        enemy.done = 1;
                                        enemy.hold = 1;
                                        enemy.step = 0;
                                        break;
                                    case 1:
                                        if (enemy.x > Config.width) {
                                            enemy.x -= 5;
                                            break;
                                        }
                                        enemy.y += enemy.vy;
                                        enemy.x -= enemy.vx;
                                        // Kind 1 picks its frame by height alone: step 1 past y 60
                                        // and step 2 past y 120.
                                        if (enemy.y > 120) {
                                            enemy.step = 2;
                                        } else if (enemy.y > 60) {
                                            enemy.step = 1;
                                        }
                                        if (enemy.y <= Config.height && enemy.x >= 0) {
                                            break;
                                        }
                                        enemy.done = 1;
                                        enemy.hold = 1;
                                        enemy.step = 0;
                                        break;
                                    case 2:
                                        // Kind 2 only slides in from above while still on step 0.
                                        // Once the path has begun it never takes this branch
                                        // again.
                                        if (enemy.y < 0 && enemy.step == 0) {
                                            enemy.y += 5;
                                            break;
                                        }
                                        enemy.move(enemy.vx, enemy.vy);
                                        // paths[0] holds y thresholds, one per step. Crossing the
                                        // current one advances step, which is clamped to the last
                                        // index so the array read stays in range.
                                        if (enemy.y > enemy.paths[0][enemy.step]) {
                                            enemy.step++;
                                            // On reaching step 4 the vertical speed reverses,
                                            // turning the enemy back upward.
                                            if (enemy.step == 4) {
                                                enemy.vy = -enemy.vy;
                                            }
                                            if (enemy.step > enemy.paths[0].length - 1) {
                                                enemy.step = (byte) (enemy.paths[0].length - 1);
                                            }
                                        }
                                        if (enemy.y >= -50 && enemy.x <= Config.width) {
                                            break;
                                        }
                                        enemy.done = 1;
                                        enemy.hold = 1;
                                        enemy.step = 0;
                                        break;
                                    case 3:
                                        enemy.move(enemy.vx, enemy.vy);
                                        // Kind 3 follows the thresholds in paths[1] the same way,
                                        // but keeps moving down until it passes the bottom edge.
                                        if (enemy.y > enemy.paths[1][enemy.step]) {
                                            enemy.step++;
                                            if (enemy.step > (byte) (enemy.paths[1].length - 1)) {
                                                enemy.step = (byte) (enemy.paths[1].length - 1);
                                            }
                                        }
                                        if (enemy.y > Config.height) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                            enemy.step = 0;
                                        }
                                        break;
                                    case 4:
                                        switch (enemy.step) {
                                            case 0:
                                                enemy.x += enemy.vx;
                                                // Step 0 moves sideways until x reaches Config.width
                                                // / 2 - height / 2 from either side, snaps exactly
                                                // there and then rises in step 1. With a width of
                                                // 176 and a height of 20 that is x = 78.
                                                if (enemy.vx > 0 && enemy.x >= Config.width / 2 - enemy.height / 2
                                                        || enemy.vx < 0 && enemy.x <= Config.width / 2 - enemy.height / 2) {
                                                    enemy.x = Config.width / 2 - enemy.height / 2;
                                                    enemy.step = 1;
                                                }
                                                break;
                                            case 1:
                                                enemy.y -= enemy.vy;
                                                if (enemy.y < -50) {
                                                    enemy.done = 1;
                                                    enemy.hold = 1;
                                                    enemy.step = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 5:
                                        if (enemy.x < 0) {
                                            enemy.x += 5;
                                            break;
                                        }
                                        if (enemy.x > Config.width) {
                                            enemy.x -= 5;
                                            break;
                                        }
                                        // sub counts frames spent on screen and times the first
                                        // leg: step 0 lasts until sub passes 16.
                                        enemy.sub++;
                                        switch (enemy.step) {
                                            case 0:
                                                enemy.x += enemy.vx;
                                                enemy.y += enemy.vy;
                                                if (enemy.sub > 16) {
                                                    enemy.step++;
                                                    // Leaving step 0 flips the vertical direction. Steps
                                                    // 1 to 7 then last one frame each at 2 extra pixels
                                                    // per frame sideways.
                                                    enemy.vy = -enemy.vy;
                                                }
                                                break;
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                enemy.x += enemy.vx + 2;
                                                enemy.y += enemy.vy;
                                                enemy.step++;
                                                if (enemy.step == 8) {
                                                    // At step 8 the horizontal direction flips for the
                                                    // final leg.
                                                    enemy.vx = -enemy.vx;
                                                }
                                                break;
                                            case 8:
                                            case 9:
                                                enemy.x += enemy.vx;
                                                enemy.y += enemy.vy;
                                                if (enemy.sub > 5) {
                                                    enemy.step++;
                                                    if (enemy.step > 9) {
                                                        enemy.step = 9;
                                                    }
                                                }
                                                if (enemy.y >= -50 && enemy.x >= -50 && enemy.x <= Config.width) {
                                                    break;
                                                }
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                                enemy.step = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 6:
                                        enemy.y += enemy.vy;
                                        // Kind 6 exits only through the top edge, measured by its
                                        // width field.
                                        if (enemy.y < -enemy.width) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 7:
                                        if (enemy.x > Config.width) {
                                            enemy.x -= 5;
                                            break;
                                        }
                                        enemy.move(enemy.vx, enemy.vy);
                                        // Below y 40 the frame advances every 4 ticks and stops at
                                        // frame 5.
                                        if (enemy.y > 40 && enemy.tick % 4 == 0) {
                                            enemy.step++;
                                            if (enemy.step > 5) {
                                                enemy.step = 5;
                                            }
                                        }
                                        // Kind 7 exits past the left edge by its height field.
                                        // Kind 8 below enters from the left and exits past the
                                        // right edge.
                                        if (enemy.x < -enemy.height) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 8:
                                        if (enemy.x < -16) {
                                            enemy.x += 5;
                                        } else {
                                            enemy.move(enemy.vx, enemy.vy);
                                            if (enemy.y > 40 && enemy.tick % 4 == 0) {
                                                enemy.step++;
                                                if (enemy.step > 5) {
                                                    enemy.step = 5;
                                                }
                                            }
                                        }
                                        if (enemy.x > Config.width) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 9:
                                        // Step 0 descends until y passes 10. On arrival tick
                                        // resets so the stay is timed from that moment, and hold
                                        // is cleared.
                                        if (enemy.step == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.y > 10) {
                                                enemy.step++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        // After 150 ticks parked, the enemy climbs back out and
                                        // finishes once fully above the top edge. Kinds 10 and 12
                                        // do the same after 250 and 200 ticks.
                                        if (enemy.step == 1 && enemy.tick > 150) {
                                            enemy.move(0, -enemy.vy);
                                            if (enemy.y < -enemy.width - 10) {
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                            }
                                        }
                                        break;
                                    case 10:
                                        // sub alternates between 0 and 1 every second tick while
                                        // step carries the movement phase.
                                        if (enemy.tick % 2 == 0) {
                                            enemy.sub = (enemy.sub + 1) % 2;
                                        }
                                        if (enemy.step == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.y > 5) {
                                                enemy.step++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.step == 1 && enemy.tick > 250) {
                                            enemy.move(0, -enemy.vy);
                                            if (enemy.y < -enemy.width - 10) {
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                            }
                                        }
                                        break;
                                    case 11:
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.y > 10) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            // Below 1500 hp the enemy rises 3 pixels per frame to
                                            // y 0 while its frame advances every 5 ticks. Only
                                            // with y at 0 and step at 2 does it become armed and
                                            // enter phase 2.
                                            if (enemy.hp < 1500) {
                                                enemy.hold = 1;
                                                enemy.y -= 3;
                                                if (enemy.y <= 0) {
                                                    enemy.y = 0;
                                                }
                                                if (enemy.tick % 5 == 0) {
                                                    enemy.step++;
                                                }
                                                if (enemy.step == 2) {
                                                    enemy.step = 2;
                                                }
                                                if (enemy.y == 0 && enemy.step == 2) {
                                                    enemy.armed = 1;
                                                    enemy.sub = 2;
                                                    enemy.hold = 0;
                                                }
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 2) {
                                            // animTick cycles 0 to 30. flash is cleared every 80
                                            // ticks.
                                            enemy.animTick++;
                                            if (enemy.animTick > 30) {
                                                enemy.animTick = 0;
                                            }
                                            if (enemy.tick % 80 == 0) {
                                                enemy.flash = 0;
                                            }
                                        }
                                        break;
                                    case 12:
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            // Kind 12 parks exactly at y 30; kind 14 parks at y 0.
                                            if (enemy.y >= 30) {
                                                enemy.y = 30;
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1 && enemy.tick > 200) {
                                            enemy.move(0, -enemy.vy);
                                            if (enemy.y < -enemy.width - 10) {
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                            }
                                        }
                                        break;
                                    case 13:
                                        enemy.move(-enemy.vx, enemy.vy);
                                        if (enemy.x < -enemy.height - 10) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 14:
                                        // Kind 14 bounces between x -40 and a right limit that
                                        // assumes a 100 pixel body: x + 100 must stay within
                                        // Config.width - 20.
                                        if (enemy.x < -40 || enemy.x + 100 > Config.width - 20) {
                                            enemy.dir = -enemy.dir;
                                        }
                                        enemy.x += enemy.dir;
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.y >= 0) {
                                                enemy.y = 0;
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            // The frame toggles between 0 and 1 every 5 ticks.
                                            // flash is cleared every 200 ticks, and only when it
                                            // is 1.
                                            if (enemy.tick % 5 == 0) {
                                                enemy.step = (byte) ((enemy.step + 1) % 2);
                                            }
                                            if (enemy.tick % 200 == 0 && enemy.flash == 1) {
                                                enemy.flash = 0;
                                            }
                                        }
                                        break;
                                    case 15:
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.y > 10) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            // Health thresholds drive the phases: below 2000 it
                                            // switches to frame 1 at x 66, below 1000 to frame 2
                                            // at x 95. Only after the second switch does it
                                            // patrol.
                                            if (enemy.hp < 2000) {
                                                enemy.step = 1;
                                                enemy.x = 66;
                                                enemy.sub = 2;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 2) {
                                            if (enemy.hp < 1000) {
                                                enemy.step = 2;
                                                enemy.x = 95;
                                                enemy.sub = 3;
                                            }
                                            break;
                                        }
                                        // The patrol bounces inside a 20 pixel margin on both
                                        // sides, using height as the horizontal size.
                                        if (enemy.x < 20 || enemy.x + enemy.height > Config.width - 20) {
                                            enemy.dir = -enemy.dir;
                                        }
                                        enemy.x += enemy.dir;
                                        break;
                                    case 16:
                                        if (enemy.sub == 0) {
                                            enemy.move(enemy.vx, 0);
                                            // The entry side follows the sign of vx. From the left
                                            // it stops once x passes 20, from the right once its
                                            // far edge is inside Config.width - 20.
                                            if (enemy.vx > 0) {
                                                if (enemy.x > 20) {
                                                    enemy.sub++;
                                                    enemy.tick = 0;
                                                    enemy.hold = 0;
                                                }
                                                break;
                                            }
                                            if (enemy.x + enemy.height < Config.width - 20) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            // Reversing vx itself, not a separate dir, makes the
                                            // patrol speed equal to the entry speed.
                                            if (enemy.x < 20 || enemy.x + enemy.height > Config.width - 20) {
                                                enemy.vx = -enemy.vx;
                                            }
                                            enemy.x += enemy.vx;
                                            if (enemy.tick % 2 == 0) {
                                                enemy.step = (byte) ((enemy.step + 1) % 2);
                                            }
                                        }
                                        break;
                                    case 17:
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            // Kind 17 parks at y 0, then patrols within the 20
                                            // pixel margins and toggles its frame every 5 ticks.
                                            if (enemy.y > 0) {
                                                enemy.y = 0;
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.x < 20 || enemy.x + enemy.height > Config.width - 20) {
                                                enemy.dir = -enemy.dir;
                                            }
                                            enemy.x += enemy.dir;
                                            if (enemy.tick % 5 == 0) {
                                                enemy.step = (byte) ((enemy.step + 1) % 2);
                                            }
                                        }
                                        break;
                                    case 18:
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.y > 5) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            // Kind 18 has four health phases: below 3990, 2000 and
                                            // 1000 hp it switches form. Each switch resets x and y
                                            // and moves sub forward, so each phase starts once.
                                            if (enemy.hp < 3990) {
                                                enemy.step = 1;
                                                enemy.y = -20;
                                                // Forms with step 1 sit at Config.width / 2 - 26 and
                                                // drop in from y -20 at 2 pixels per frame. With a
                                                // width of 176 that is x 62; the step 0 form at
                                                // width / 2 - 15 gives x 73.
                                                enemy.x = Config.width / 2 - 26;
                                                enemy.sub = 2;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 2) {
                                            if (enemy.y < 0) {
                                                enemy.y += 2;
                                            }
                                            enemy.animTick++;
                                            if (enemy.animTick > 1000) {
                                                enemy.animTick = 0;
                                            }
                                            if (enemy.tick % 100 == 0) {
                                                enemy.flash = 0;
                                            }
                                            if (enemy.hp < 2000) {
                                                enemy.step = 0;
                                                enemy.y = 0;
                                                enemy.x = Config.width / 2 - 15;
                                                enemy.sub = 3;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 3) {
                                            if (enemy.tick % 100 == 0) {
                                                enemy.flash = 0;
                                            }
                                            if (enemy.y < 5) {
                                                enemy.y += 2;
                                            }
                                            if (enemy.hp < 1000) {
                                                enemy.step = 1;
                                                enemy.y = -20;
                                                enemy.x = Config.width / 2 - 26;
                                                enemy.sub = 4;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 4) {
                                            if (enemy.y < 0) {
                                                enemy.y += 2;
                                            }
                                            enemy.animTick++;
                                            if (enemy.animTick > 1000) {
                                                enemy.animTick = 0;
                                            }
                                            if (enemy.tick % 100 == 0) {
                                                enemy.flash = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // update runs only while the enemy's origin is fully inside the
                                // screen. Enemies still sliding in or already gone move but skip
                                // it.
                                if (enemy.x >= 0 && enemy.x <= Config.width && enemy.y >= 0 && enemy.y <= Config.height) {
                                    enemy.update();
                                }
                            }
                        }
                        Enemy sparkOwner = enemies[enemyIndex];
                        // Sparks update for every non-null enemy, finished or not, so effects
                        // started before it left keep running.
                        if (sparkOwner.sparks != null) {
                            for (int sparkIndex = 0; sparkIndex < sparkOwner.sparks.length; sparkIndex++) {
                                if (sparkOwner.sparks[sparkIndex].kind == 0) {
                                    sparkOwner.sparks[sparkIndex].update();
                                }
                            }
                        }
                        Enemy target = enemies[enemyIndex];
                        Hero hero = this.player;
                        if (target.collides(hero)) {
                            if (hero.state != 0) {
                                hero.positionCompanion();
                                hero.health -= 0;
                                if (hero.health <= 0) {
                                    hero.lives--;
                                    hero.shootWeapon();
                                    if (hero.lives >= 0) {
                                        hero.reset();
                                    }
                                }
                            }
                            target.hp -= 5;
                            if (target.hp < 0) {
                                // Collision checks run for every non-null enemy whether or not
                                // done is set. Parking a destroyed enemy at x = -300 keeps it from
                                // being hit again on later frames.
                                target.x = -300;
                                score += target.score;
                                target.done = 1;
                                // This counter, which later drives the percentage part of
                                // resultScore, rises only for enemies destroyed by touching the
                                // hero. The formation branch below sets done without adding to it
                                // or to score.
                                bonusCounts[0]++;
                                if (target.boss == 0) {
                                    target.spawnEffect(2, target.x, target.y);
                                    target.x = -300;
                                    hero.die();
                                }
                            }
                        } else if (hero.formations.size() > 0) {
                            // The label lets a destroyed non-boss enemy stop all formation checks
                            // at once instead of only the inner unit loop.
                            formationLoop:
                            for (int formationIndex = 0; formationIndex < hero.formations.size(); formationIndex++) {
                                Formation formation = (Formation) hero.formations.elementAt(formationIndex);
                                for (int unitIndex = 0; unitIndex < formation.units.length; unitIndex++) {
                                    if (target.collides(formation.units[unitIndex])) {
                                        target.spawnEffect(1, target.x + target.height / 2, target.y + target.width / 2);
                                        // Each formation unit touched takes 5 hp. Several
                                        // overlapping units in one frame each count.
                                        target.hp -= 5;
                                        if (target.hp < 0) {
                                            target.x = -300;
                                            target.done = 1;
                                            if (target.boss == 0) {
                                                target.spawnEffect(2, target.x, target.y);
                                                target.x = -300;
                                                hero.die();
                                                break formationLoop;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // eventIndex must stay inside eventSequence. Every finished event moves it forward
                // by one, so the sequence has to end in an entry that never advances, such as a
                // negative one.
                currentIndex = eventSequence[eventIndex];
                if (currentIndex >= 0 && state != 6) {
                    byte index;
                    int doneCount;
                    switch (currentIndex) {
                        case 0:
                            // pauseFlag 0 means the current event's group is not yet placed. It is
                            // set to 1 right after placing so placeEnemies runs once per event. It
                            // drops back to 0 when the event ends, so the next event places its
                            // own group.
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 0; index < 3; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 0; index < 3; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            // The group counts as finished only when every slot in it has done
                            // set: here all 3 of slots 0 to 2. Each wave case below compares
                            // against its own group size minus one in the same way.
                            if (doneCount > 2) {
                                eventIndex++;
                                // Resetting frameCount on each advance is what makes the gateway
                                // dialog above wait more than 40 frames after the latest event
                                // change.
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 1:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 3; index < 6; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 3; index < 6; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 2) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 2:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 6; index < 12; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 6; index < 12; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 5) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 3:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 12; index < 17; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 12; index < 17; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 4) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 4:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 17; index < 21; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 17; index < 21; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 3) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 5:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 21; index < 27; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 21; index < 27; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 5) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 6:
                            // Single-enemy events release one slot and advance at once without
                            // waiting for it to finish. pauseFlag stays 0, so the next event
                            // places immediately.
                            if (pauseFlag == 0) {
                                placeEnemies();
                                enemies[38].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 7:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                enemies[39].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 8:
                        // These five event ids all release the same slot 40. Its spawn point is
                        // whatever a kind 17 bullet last wrote.
                        case 9:
                        case 15:
                        case 16:
                        case 18:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                enemies[40].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 10:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 27; index < 30; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 27; index < 30; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 1) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 11:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                enemies[43].done = 0;
                                enemies[44].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 12:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                enemies[41].done = 0;
                                enemies[42].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 13:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 0; index < 2; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 0; index < 2; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 1) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 14:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 30; index < 38; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 30; index < 38; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 7) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        case 17:
                            if (pauseFlag == 0) {
                                placeEnemies();
                                for (index = 45; index < 51; index++) {
                                    enemies[index].done = 0;
                                }
                                pauseFlag = 1;
                            }
                            doneCount = 0;
                            for (index = 45; index < 51; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 5) {
                                eventIndex++;
                                frameCount = 0;
                                pauseFlag = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (state != 6) {
                // Running out of lives sets the countdown to 400, loads stage 8 and enters state
                // 6. The return skips the results setup below for this frame.
                if (this.player.lives < 0) {
                    this.player.countdown = 400;
                    loadStage(8);
                    setState((byte) 6);
                    return;
                }
                // The results screen opens once the countdown has gone below -50.
                if (this.player.countdown < -50) {
                    // bonusCounts[1] and [2] are written before the bonusScores loop below reads
                    // them. Lives and level therefore feed the per-bonus products, and moving
                    // these two lines after the loop would score stale values.
                    bonusCounts[1] = this.player.lives;
                    bonusCounts[2] = this.player.level;
                    // All 13 result sprites are built on the HUD's image array, so they draw from
                    // the same frames as the HUD.
                    this.resultSprites = new HudPanel[13];
                    for (int spriteIndex = 0; spriteIndex < this.resultSprites.length; spriteIndex++) {
                        this.resultSprites[spriteIndex] = new HudPanel(this.hud.images);
                    }
                    // Total weight of all events in this stage's sequence.
                    int totalWeight = 0;
                    for (int sequenceIndex = 0; sequenceIndex < this.eventSequence.length; sequenceIndex++) {
                        if (this.eventSequence[sequenceIndex] >= 0) {
                            // Event ids index weights directly, so weights needs an entry for
                            // every id the sequence holds (up to 18 in the switch above). Negative
                            // entries are idle slots and add nothing.
                            totalWeight += this.weights[this.eventSequence[sequenceIndex]];
                        }
                    }
                    // The percentage term needs totalWeight above zero, so the sequence must hold
                    // at least one event id of nonzero weight; otherwise integer division throws
                    // ArithmeticException. The division truncates: 30 kills against a total weight
                    // of 40 give 30 * 100 / 40 = 75 points, and 31 kills give 77.
                    this.resultScore = bonusCounts[3] + bonusCounts[4] + bonusCounts[5]
                            + bonusCounts[0] * 100 / totalWeight;
                    this.bonusScores = new int[6];
                    // Each bonus is its delays entry times the matching counter. A delays entry of
                    // 50 with 3 in that counter gives 150. delays must be no longer than 6 (the
                    // size of bonusScores) and no longer than bonusCounts.
                    for (int bonusIndex = 0; bonusIndex < this.delays.length; bonusIndex++) {
                        this.bonusScores[bonusIndex] = this.delays[bonusIndex] * bonusCounts[bonusIndex];
                    }
                    // State 12 is entered only after resultScore and bonusScores are filled, so
                    // the results screen never sees them unset.
                    setState((byte) 12);
                    return;
                }
            }
            return;
        }
    }
}
