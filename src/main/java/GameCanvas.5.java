import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Most image arrays are static, so they are shared by every instance and stay loaded until
 * releaseResources nulls them in groups.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private byte currentState = 0;
    private static int frameTicks;
    private ResourceLoader loader;
    public static int frameCount;
    private Image background;
    /**
     * Difficulty 0 turns on the renderer prepare and clear calls in setState and releaseResources.
     */
    public static byte difficulty = 1;
    public Renderer renderer;
    private Image[] tileImages;
    /**
     * Starting stage; loadEnemies builds enemies only for stages 1-5 and 10.
     */
    private byte stage = 1;
    private MenuScreen menu;
    private Controller controller;
    private Player player;
    public static Image[] playerImages;
    public static Image[] enemyImages2;
    public static Image[] bulletImages;
    public static Image[] blastImages;
    public static Image[] effectImages;
    public static Image[] backgroundImages;
    private Image[] hudImages;
    private HudPanel hud;
    public static int score;

    private Enemy[] enemies;
    private static Image[][] enemyImages;
    /**
     * -1 matches no case in placeEnemies, so nothing spawns until it is set.
     */
    private int currentIndex = -1;
    private int[][] positions;
    /**
     * Next positions row read by placeEnemies case 6.
     */
    private byte flag;
    private Image[] headImages = null;
    private Image logo;
    private Image[] menuImages;
    private Vector helpLines = null;

    private int[][] gauges = null;
    private byte[][] moveTable;
    private byte[] currentPattern;
    public static int[] counters;

    // Splits the lines into pages of 16; the size argument is not used.
    private static Vector splitIntoPages(final String[] lines, final int n) {
        final Vector<String[]> vector = new Vector<String[]>();
        int count = 0;
        String[] page = new String[16];
        for (int i = 0; i < lines.length; ++i) {
            page[count] = lines[i];
            ++count;
            // The page is flushed on the last line or when full, so exactly 32 lines give two
            // pages and no empty third one. A partly filled last page keeps null in its unused
            // slots, and an empty input gives an empty vector.
            if (i == lines.length - 1 || count == 16) {
                vector.addElement(page);
                count = 0;
                page = new String[16];
            }
        }
        return vector;
    }

    /**
     * n picks which group of references to drop: 1 background, 2 tiles and gauges, 3 menu data, 4
     * level images, 5 player, controller, HUD and all sprite sets, 6 background and logo, 7 menu
     * assets and help text. Any other value only reaches the collection call at the end.
     */
    private void releaseResources(int n) {
        switch (n) {
            case 1: {
                if (this.background != null) {
                    this.background = null;
                    break;
                }
                break;
            }
            case 2: {
                if (this.tileImages != null) {
                    this.tileImages = null;
                }
                if (this.gauges != null) {
                    this.gauges = null;
                }
                // The renderer is cleared only at difficulty 0, the same condition under which
                // setState prepares it when entering state 6.
                if (difficulty == 0) {
                    this.renderer.clear();
                    break;
                }
                break;
            }
            case 3: {
                // Only the menu's image and table fields are dropped; the MenuScreen object itself
                // stays referenced.
                if (this.menu != null) {
                    final MenuScreen menu = this.menu;
                    if (menu.images != null) {
                        menu.images = null;
                    }
                    if (menu.helpTopics != null) {
                        menu.helpTopics = null;
                    }
                    if (menu.helpDetails != null) {
                        menu.helpDetails = null;
                    }
                    if (menu.blinkRow != null) {
                        menu.blinkRow = null;
                    }
                    if (menu.blinkTable != null) {
                        menu.blinkTable = null;
                    }
                    if (menu.rotationRow != null) {
                        menu.rotationRow = null;
                    }
                    if (menu.frameTable != null) {
                        menu.frameTable = null;
                    }
                    if (menu.wzImages != null) {
                        menu.wzImages = null;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.background != null) {
                    this.background = null;
                }
                if (this.tileImages != null) {
                    this.tileImages = null;
                }
                if (difficulty == 0) {
                    this.renderer.clear();
                }
                // These arrays are static, so every GameCanvas instance sees null here until they
                // are loaded again.
                if (GameCanvas.playerImages != null) {
                    GameCanvas.playerImages = null;
                }
                if (GameCanvas.effectImages != null) {
                    GameCanvas.effectImages = null;
                    break;
                }
                break;
            }
            case 5: {
                if (this.controller != null) {
                    this.controller = null;
                }
                if (this.player != null) {
                    this.player = null;
                }
                if (GameCanvas.effectImages != null) {
                    GameCanvas.effectImages = null;
                }
                if (GameCanvas.playerImages != null) {
                    GameCanvas.playerImages = null;
                }
                if (this.headImages != null) {
                    this.headImages = null;
                }
                if (GameCanvas.enemyImages2 != null) {
                    GameCanvas.enemyImages2 = null;
                }
                if (this.hudImages != null) {
                    this.hudImages = null;
                }
                if (GameCanvas.blastImages != null) {
                    GameCanvas.blastImages = null;
                }
                if (GameCanvas.backgroundImages != null) {
                    GameCanvas.backgroundImages = null;
                }
                if (GameCanvas.bulletImages != null) {
                    GameCanvas.bulletImages = null;
                }
                if (GameCanvas.enemyImages != null) {
                    GameCanvas.enemyImages = null;
                }
                // Enemies are only dropped when none of them is in state 0.
                if (this.enemies != null) {
                    int count = 0;
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null && this.enemies[i].state == 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        this.enemies = null;
                        if (GameCanvas.enemyImages != null) {
                            GameCanvas.enemyImages = null;
                        }
                        System.gc();
                    }
                }
                if (this.hud != null) {
                    this.hud = null;
                    break;
                }
                break;
            }
            case 6: {
                if (this.background != null) {
                    this.background = null;
                }
                if (this.logo != null) {
                    this.logo = null;
                    break;
                }
                break;
            }
            case 7: {
                if (this.background != null) {
                    this.background = null;
                }
                if (this.menuImages != null) {
                    this.menuImages = null;
                }
                if (this.moveTable != null) {
                    this.moveTable = null;
                }
                if (this.currentPattern != null) {
                    this.currentPattern = null;
                }
                if (this.menu.wzImages != null) {
                    this.menu.wzImages = null;
                }
                if (this.helpLines != null) {
                    this.helpLines = null;
                    break;
                }
                break;
            }
        }
        // Every call ends with a collection request, including for unknown n, so the references
        // just nulled can be reclaimed at once.
        System.gc();
    }

    private void releaseEnemies() {
        if (this.enemies != null) {
            this.enemies = null;
        }
    }

    private void loadEnemies() {
        (GameCanvas.enemyImages = new Image[9][])[0] = new Image[3];
        this.loader.loadImages(GameCanvas.enemyImages[0], "/enemy/enemy.c", 0, 3);
        GameCanvas.enemyImages[2] = new Image[12];
        this.loader.loadImages(GameCanvas.enemyImages[2], "/enemy/enemy3.c", 0, GameCanvas.enemyImages[2].length);
        GameCanvas.enemyImages[3] = new Image[5];
        this.loader.loadImages(GameCanvas.enemyImages[3], "/enemy/enemy5.c", 0, GameCanvas.enemyImages[3].length);
        GameCanvas.enemyImages[4] = new Image[1];
        GameCanvas.enemyImages[4][0] = this.loader.loadImage("/enemy/enemy.c", 3);
        GameCanvas.enemyImages[5] = new Image[10];
        this.loader.loadImages(GameCanvas.enemyImages[5], "/enemy/enemy4.c", 0, GameCanvas.enemyImages[5].length);
        GameCanvas.enemyImages[6] = new Image[1];
        GameCanvas.enemyImages[6][0] = this.loader.loadImage("/enemy/enemy.c", 4);
        GameCanvas.enemyImages[7] = new Image[6];
        this.loader.loadImages(GameCanvas.enemyImages[7], "/enemy/enemy6.c", 0, GameCanvas.enemyImages[7].length);
        GameCanvas.enemyImages[8] = new Image[8];
        this.loader.loadImages(GameCanvas.enemyImages[8], "/boss/boss1.c", 0, GameCanvas.enemyImages[8].length);
        // A stage outside 1-5 and 10 leaves enemies unchanged and enemyImages[1] null, because the
        // row array was just replaced above.
        switch (this.stage) {
            case 1: {
                // The slot numbers filled here are the same ones placeEnemies addresses directly:
                // 0-2 type 0, 3-5 type 1, 6-11 type 2, 12-16 type 3, 17-20 type 4, 21-26 type 5,
                // 27-29 type 6, 30-33 type 7, 34-37 type 8, 38 type 9, 39 type 10 and 40 the
                // stage's boss. Moving a range here means changing the matching case there too.
                this.enemies = new Enemy[41];
                GameCanvas.enemyImages[1] = new Image[3];
                this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 0, GameCanvas.enemyImages[1].length);
                for (byte b = 0; b < this.enemies.length; ++b) {
                    switch (b) {
                        case 0:
                        case 1:
                        case 2: {
                            // Each slot gets its own fresh set of three RisingEffect objects, so
                            // effects are never shared between enemies.
                            this.enemies[b] = new Enemy((byte) 0, this, createEffects());
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.enemies[b] = new Enemy((byte) 1, this, createEffects());
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.enemies[b] = new Enemy((byte) 2, this, createEffects());
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.enemies[b] = new Enemy((byte) 3, this, createEffects());
                            break;
                        }
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.enemies[b] = new Enemy((byte) 4, this, createEffects());
                            break;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26: {
                            this.enemies[b] = new Enemy((byte) 5, this, createEffects());
                            break;
                        }
                        case 27:
                        case 28:
                        case 29: {
                            this.enemies[b] = new Enemy((byte) 6, this, createEffects());
                            break;
                        }
                        case 30:
                        case 31:
                        case 32:
                        case 33: {
                            this.enemies[b] = new Enemy((byte) 7, this, createEffects());
                            break;
                        }
                        case 34:
                        case 35:
                        case 36:
                        case 37: {
                            this.enemies[b] = new Enemy((byte) 8, this, createEffects());
                            break;
                        }
                        case 38: {
                            this.enemies[b] = new Enemy((byte) 9, this, createEffects());
                            break;
                        }
                        case 39: {
                            this.enemies[b] = new Enemy((byte) 10, this, createEffects());
                            break;
                        }
                        case 40: {
                            this.enemies[b] = new Enemy((byte) 11, this, createEffects());
                            break;
                        }
                    }
                }
                return;
            }
            case 2: {
                // Stage 2 keeps slots 0-39 as in stage 1, puts type 14 at 40, and adds 41-42 as
                // type 13 and 43-44 as type 12, which placeEnemies cases 11 and 12 write to.
                this.enemies = new Enemy[45];
                GameCanvas.enemyImages[1] = new Image[3];
                this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 3, GameCanvas.enemyImages[1].length);
                for (byte b = 0; b < this.enemies.length; ++b) {
                    switch (b) {
                        case 0:
                        case 1:
                        case 2: {
                            this.enemies[b] = new Enemy((byte) 0, this, createEffects());
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.enemies[b] = new Enemy((byte) 1, this, createEffects());
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.enemies[b] = new Enemy((byte) 2, this, createEffects());
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.enemies[b] = new Enemy((byte) 3, this, createEffects());
                            break;
                        }
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.enemies[b] = new Enemy((byte) 4, this, createEffects());
                            break;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26: {
                            this.enemies[b] = new Enemy((byte) 5, this, createEffects());
                            break;
                        }
                        case 27:
                        case 28:
                        case 29: {
                            this.enemies[b] = new Enemy((byte) 6, this, createEffects());
                            break;
                        }
                        case 30:
                        case 31:
                        case 32:
                        case 33: {
                            this.enemies[b] = new Enemy((byte) 7, this, createEffects());
                            break;
                        }
                        case 34:
                        case 35:
                        case 36:
                        case 37: {
                            this.enemies[b] = new Enemy((byte) 8, this, createEffects());
                            break;
                        }
                        case 38: {
                            this.enemies[b] = new Enemy((byte) 9, this, createEffects());
                            break;
                        }
                        case 39: {
                            this.enemies[b] = new Enemy((byte) 10, this, createEffects());
                            break;
                        }
                        case 40: {
                            this.enemies[b] = new Enemy((byte) 14, this, createEffects());
                            break;
                        }
                        case 41:
                        case 42: {
                            this.enemies[b] = new Enemy((byte) 13, this, createEffects());
                            break;
                        }
                        case 43:
                        case 44: {
                            this.enemies[b] = new Enemy((byte) 12, this, createEffects());
                            break;
                        }
                    }
                }
                return;
            }
            case 3:
            case 4:
            case 5:
            case 10: {
                // These stages add slots 45-50 of type 16 on top of the stage 2 layout;
                // placeEnemies case 17 writes to them, so that case fits only this 51-slot array.
                this.enemies = new Enemy[51];
                int bossType;
                // Stage 3 loads three boss images and stages 4, 5 and 10 load two; stages 5 and 10
                // share the same boss.c argument and boss type 18.
                if (this.stage == 3) {
                    GameCanvas.enemyImages[1] = new Image[3];
                    this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 6, GameCanvas.enemyImages[1].length);
                    bossType = 15;
                }
                else if (this.stage == 4) {
                    GameCanvas.enemyImages[1] = new Image[2];
                    this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 9, GameCanvas.enemyImages[1].length);
                    bossType = 17;
                }
                else {
                    GameCanvas.enemyImages[1] = new Image[2];
                    this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 11, GameCanvas.enemyImages[1].length);
                    bossType = 18;
                }
                for (byte b = 0; b < this.enemies.length; ++b) {
                    switch (b) {
                        case 0:
                        case 1:
                        case 2: {
                            this.enemies[b] = new Enemy((byte) 0, this, createEffects());
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.enemies[b] = new Enemy((byte) 1, this, createEffects());
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.enemies[b] = new Enemy((byte) 2, this, createEffects());
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.enemies[b] = new Enemy((byte) 3, this, createEffects());
                            break;
                        }
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.enemies[b] = new Enemy((byte) 4, this, createEffects());
                            break;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26: {
                            this.enemies[b] = new Enemy((byte) 5, this, createEffects());
                            break;
                        }
                        case 27:
                        case 28:
                        case 29: {
                            this.enemies[b] = new Enemy((byte) 6, this, createEffects());
                            break;
                        }
                        case 30:
                        case 31:
                        case 32:
                        case 33: {
                            this.enemies[b] = new Enemy((byte) 7, this, createEffects());
                            break;
                        }
                        case 34:
                        case 35:
                        case 36:
                        case 37: {
                            this.enemies[b] = new Enemy((byte) 8, this, createEffects());
                            break;
                        }
                        case 38: {
                            this.enemies[b] = new Enemy((byte) 9, this, createEffects());
                            break;
                        }
                        case 39: {
                            this.enemies[b] = new Enemy((byte) 10, this, createEffects());
                            break;
                        }
                        case 40: {
                            this.enemies[b] = new Enemy((byte) bossType, this, createEffects());
                            break;
                        }
                        case 41:
                        case 42: {
                            this.enemies[b] = new Enemy((byte) 13, this, createEffects());
                            break;
                        }
                        case 43:
                        case 44: {
                            this.enemies[b] = new Enemy((byte) 12, this, createEffects());
                            break;
                        }
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50: {
                            this.enemies[b] = new Enemy((byte) 16, this, createEffects());
                            break;
                        }
                    }
                }
            }
        }
    }

    private void placeEnemies() {
        // Each case spawns one fixed group; currentIndex -1 or any value not listed spawns nothing
        // and only requests a collection.
        switch (this.currentIndex) {
            case 0: {
                final int width = GameCanvas.enemyImages[this.currentIndex][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentIndex][0].getHeight();
                for (byte b = 0; b < 3; ++b) {
                    // x is 0, -60 and -120, so the three enter one after another from the left
                    // edge.
                    this.enemies[b].spawn(b * -60, 20, 4, 7, width, height);
                }
                break;
            }
            case 1: {
                final int width = GameCanvas.enemyImages[0][0].getWidth();
                final int height = GameCanvas.enemyImages[0][0].getHeight();
                // Sizes come from row 0 even though this is group 1; x is screenWidth, +60 and
                // +120, placing all three beyond the right edge.
                for (byte b = 3; b < 6; ++b) {
                    this.enemies[b].spawn(MathUtil.screenWidth + (b - 3) * 60, 20, 4, 6, width, height);
                }
                break;
            }
            case 2: {
                final int width = GameCanvas.enemyImages[this.currentIndex][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentIndex][0].getHeight();
                for (byte b = 6; b < 12; ++b) {
                    // y is 0, -60, down to -300 for slots 6 to 11, a column entering from the top.
                    this.enemies[b].spawn(20, (6 - b) * 60, 4, 8, width, height);
                }
                break;
            }
            case 3: {
                final int width = GameCanvas.enemyImages[this.currentIndex][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentIndex][0].getHeight();
                this.enemies[12].spawn(MathUtil.screenWidth / 2 - 10, 0, 0, 7, width, height);
                this.enemies[13].spawn(70, -80, 0, 7, width, height);
                this.enemies[14].spawn(MathUtil.screenWidth - 80, -80, 0, 7, width, height);
                this.enemies[15].spawn(30, -170, 0, 7, width, height);
                this.enemies[16].spawn(MathUtil.screenWidth - 40, -170, 0, 7, width, height);
                break;
            }
            case 4: {
                final int width = GameCanvas.enemyImages[this.currentIndex][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentIndex][0].getHeight();
                // Starting x is minus the row 4 image width, so the sprite sits just left of the
                // screen; the right-hand ones start at screenWidth and screenWidth + 60.
                this.enemies[17].spawn(-GameCanvas.enemyImages[4][0].getWidth(), 50, 2, 4, width, height);
                this.enemies[18].spawn(MathUtil.screenWidth, 80, -2, 4, width, height);
                this.enemies[19].spawn(-GameCanvas.enemyImages[4][0].getWidth() - 60, 110, 2, 4, width, height);
                this.enemies[20].spawn(MathUtil.screenWidth + 60, 140, -2, 4, width, height);
                break;
            }
            case 5: {
                final int width = GameCanvas.enemyImages[this.currentIndex][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentIndex][0].getHeight();
                this.enemies[21].spawn(0, 80, 5, 7, width, height);
                // direction is assigned after spawn; enemies starting at x 0 get -1 and those at
                // screenWidth - 30 get 1.
                this.enemies[21].direction = -1;
                this.enemies[22].spawn(MathUtil.screenWidth - 30, 80, -6, 7, width, height);
                this.enemies[22].direction = 1;
                this.enemies[23].spawn(0, 40, 6, 7, width, height);
                this.enemies[23].direction = -1;
                this.enemies[24].spawn(MathUtil.screenWidth - 30, 40, -6, 7, width, height);
                this.enemies[24].direction = 1;
                this.enemies[25].spawn(0, 0, 7, 7, width, height);
                this.enemies[25].direction = -1;
                this.enemies[26].spawn(MathUtil.screenWidth - 30, 0, -6, 7, width, height);
                this.enemies[26].direction = 1;
                break;
            }
            case 6: {
                final int width = GameCanvas.enemyImages[8][0].getWidth();
                final int height = GameCanvas.enemyImages[8][0].getHeight();
                // flag picks the positions row and is bumped after use, so each call takes the
                // next row; positions needs at least as many rows as this case is reached.
                this.enemies[38].spawn(this.positions[this.flag][0], this.positions[this.flag][1], 0, 5, width, height);
                ++this.flag;
                break;
            }
            case 7: {
                final int width = GameCanvas.enemyImages[8][1].getWidth();
                final int height = GameCanvas.enemyImages[8][1].getHeight();
                // y comes from positions row 0, the same row the first case 6 spawn uses.
                this.enemies[39].spawn(MathUtil.screenWidth / 2 - 63, this.positions[0][1], 0, 5, width, height);
                break;
            }
            case 8: {
                final int width = GameCanvas.enemyImages[1][0].getWidth();
                final int height = GameCanvas.enemyImages[1][0].getHeight();
                // The boss in slot 40 starts at positions row 3, so positions needs at least four
                // rows here.
                this.enemies[40].spawn(this.positions[3][0], this.positions[3][1], 0, 5, width, height);
                break;
            }
            case 9:
            case 15:
            case 16:
            case 18: {
                final int width = GameCanvas.enemyImages[1][0].getWidth();
                final int height = GameCanvas.enemyImages[1][0].getHeight();
                // Centred horizontally and placed one image height above the top; with screenWidth
                // 240 and width 80, x is 80.
                this.enemies[40].spawn(MathUtil.screenWidth / 2 - width / 2, -height, 0, 5, width, height);
                break;
            }
            case 10: {
                final int width = GameCanvas.enemyImages[6][0].getWidth();
                final int height = GameCanvas.enemyImages[6][0].getHeight();
                final int[][] array = { { MathUtil.screenWidth / 2 - 10, MathUtil.screenHeight, MathUtil.screenWidth / 2 - 50, MathUtil.screenHeight + 40, MathUtil.screenWidth / 2 + 40, MathUtil.screenHeight + 40 }, { MathUtil.screenWidth / 2 - 10, MathUtil.screenHeight + 60, MathUtil.screenWidth / 2 - 50, MathUtil.screenHeight, MathUtil.screenWidth / 2 + 40, MathUtil.screenHeight + 45 } };
                // The table holds two formations, so MathUtil.random must yield only 0 or 1 here.
                final int choice = MathUtil.random(0, 1);
                this.enemies[27].spawn(array[choice][0], array[choice][1], 0, -2, width, height);
                this.enemies[28].spawn(array[choice][2], array[choice][3], 0, -2, width, height);
                this.enemies[29].spawn(array[choice][4], array[choice][5], 0, -2, width, height);
                break;
            }
            case 11: {
                final int width = GameCanvas.enemyImages[8][4].getWidth();
                final int height = GameCanvas.enemyImages[8][4].getHeight();
                this.enemies[43].spawn(87, -height - 50, 0, 5, width, height);
                // With width 40 slot 44 starts at x 107 and slot 43 at x 87, the latter 50 pixels
                // higher.
                this.enemies[44].spawn(width + 67, -height, 0, 5, width, height);
                break;
            }
            case 12: {
                final int width = GameCanvas.enemyImages[8][5].getWidth();
                final int height = GameCanvas.enemyImages[8][5].getHeight();
                // Slots 41 to 44 exist only in the 45- and 51-slot layouts, so this case and case
                // 11 need a stage other than 1.
                this.enemies[41].spawn(MathUtil.screenWidth, 0, 2, 1, width, height);
                this.enemies[42].spawn(MathUtil.screenWidth + 25, height / 2, 2, 1, width, height);
                break;
            }
            case 13: {
                final int width = GameCanvas.enemyImages[0][0].getWidth();
                final int height = GameCanvas.enemyImages[0][0].getHeight();
                // Slots 0 and 1 are reused from group 0, starting one image height above the top,
                // the second a further 60 higher.
                this.enemies[0].spawn(MathUtil.screenWidth / 2 + 30, -GameCanvas.enemyImages[0][0].getHeight(), 0, 6, width, height);
                this.enemies[1].spawn(MathUtil.screenWidth / 2 + 60, -GameCanvas.enemyImages[0][0].getHeight() - 60, 0, 6, width, height);
                break;
            }
            case 14: {
                final int width = GameCanvas.enemyImages[7][0].getWidth();
                final int height = GameCanvas.enemyImages[7][0].getHeight();
                for (byte b = 30; b < 34; ++b) {
                    // Slots 30-33 start at screenWidth, +70, +140 and +210 with -3, and slots
                    // 34-37 at -20, -90, -160 and -230 with 3, mirroring each other.
                    this.enemies[b].spawn(MathUtil.screenWidth + (b - 30) * 70, 20, -3, 4, width, height);
                }
                for (byte b = 34; b < 38; ++b) {
                    this.enemies[b].spawn(-20 - (b - 34) * 70, 20, 3, 4, width, height);
                }
                break;
            }
            case 17: {
                final int width = GameCanvas.enemyImages[7][0].getWidth();
                final int height = GameCanvas.enemyImages[7][0].getHeight();
                // Slots 45-50 exist only for stages 3, 4, 5 and 10.
                this.enemies[49].spawn(-40, 40, 3, 0, width, height);
                this.enemies[50].spawn(MathUtil.screenWidth, 40, -2, 0, width, height);
                this.enemies[45].spawn(-80, 90, 2, 0, width, height);
                this.enemies[46].spawn(MathUtil.screenWidth + 80, 90, -3, 0, width, height);
                this.enemies[47].spawn(-120, 140, 2, 0, width, height);
                this.enemies[48].spawn(MathUtil.screenWidth + 120, 140, -2, 0, width, height);
                break;
            }
        }
        System.gc();
    }

    /**
     * Effects numbered 1 to 3; a new array is built on every call.
     */
    private static RisingEffect[] createEffects() {
        final RisingEffect[] array = new RisingEffect[3];
        array[0] = new RisingEffect((byte) 1);
        array[1] = new RisingEffect((byte) 2);
        array[2] = new RisingEffect((byte) 3);
        return array;
    }

    private void setState(final byte state) {
        if (state == 6 && GameCanvas.difficulty == 0) {
            // Entering state 6 at difficulty 0 prepares the renderer; releaseResources clears it
            // under the same difficulty.
            this.renderer.prepare();
        }
        this.currentState = state;
        // frameCount restarts at 0 on every state change, so a state reads frames since it was
        // entered.
        GameCanvas.frameCount = 0;
        System.gc();
    }

    public final byte getLoadState() {
        // Reports 1 only once the renderer exists and has its buffer.
        if (this.renderer != null && this.renderer.buffer != null) {
            return 1;
        }
        return 0;
    }
}
