import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    private static final Game game = Game.start();

    @Test
    public void aStoryStagePlaysFromItsDialogToTheNextStage() {
        startStory();
        Player player = game.player();
        assertEquals(3, player.lives);
        game.waitState(10);
        game.key(Game.FIRE);
        String[] line = (String[]) game.get("currentLine");
        assertEquals(line[game.num("lineIndex")].length(), game.num("charIndex"));
        fireThroughDialog();
        assertEquals(11, game.state());
        game.waitFor("play", () -> game.state() == 3 && game.num("actionFlag") == 0);
        player.lives = 100; // the ship outlives the stage
        Enemy[] enemies = (Enemy[]) game.get("enemies");
        game.waitFor("an enemy in play", () -> Arrays.stream(enemies).anyMatch(e -> e.done == 0));
        game.waitFor("enemy shots", () -> GameCanvas.enemyShots.size() > 0);
        game.waitFor("the ship's shots", () -> player.bullets.size() > 0);
        game.waitFor("the stage half over", () -> game.num("eventIndex") > 6);
        game.waitFor("the boss", () -> enemies[40].done == 0);
        game.set("actionFlag", (byte) 1); // the boss stands still
        holdFire(player);
        int score = GameCanvas.score;
        enemies[40].health = 1; // one shot kills it
        player.bullets.addElement(new Bullet((byte) 0, enemies[40].posX + enemies[40].width / 2,
                enemies[40].posY + enemies[40].height / 2 + 6, 0, -12, 0, 0));
        game.waitFor("the ship flying away", () -> player.inStage == 0);
        game.waitState(10);
        game.set("actionFlag", (byte) 0);
        assertEquals(score + enemies[40].scoreValue, GameCanvas.score); // scored once
        fireThroughDialog();
        game.waitState(12);
        game.waitState(5);
        assertEquals(2, game.num("stage"));
        int lives = player.lives;
        game.key(Game.RIGHT_SOFT);
        game.waitState(3);
        assertSame(player, game.player());
        assertEquals(lives, player.lives);
    }

    @Test
    public void pickupsRaiseTierBombsOrScoreAndKillsScore() {
        Player player = toPlay();
        Enemy target = outOfPlay();
        // With actionFlag 1 enemies, shots and events stand still; the ship's update goes on.
        game.set("actionFlag", (byte) 1);
        try {
            holdFire(player);
            int[] counts = GameCanvas.bonusCounts.clone();
            int score = GameCanvas.score;
            player.weaponTier = 3;
            player.bombs = 2;
            for (int kind : new int[] {0, 0, 1, 1, 2}) {
                collect(player, kind);
            }
            assertEquals(4, player.weaponTier);
            assertEquals(3, player.bombs);
            assertEquals(score + 100, GameCanvas.score);
            assertArrayEquals(new int[] {counts[3] + 2, counts[4] + 2, counts[5] + 1},
                    Arrays.copyOfRange(GameCanvas.bonusCounts, 3, 6));

            // The enemy is put back in play with 1 hp and a shot of the ship's on it.
            target.health = 1;
            target.posX = 100;
            target.posY = 150;
            target.done = 0;
            score = GameCanvas.score;
            Bullet shot = new Bullet((byte) 0, 100 + target.width / 2, 150 + target.height / 2 + 6, 0, -12, 0, 0);
            player.bullets.addElement(shot);
            game.waitFor("the kill", () -> target.done != 0);
            frames(1);
            assertTrue(!player.bullets.contains(shot)); // the last shot in the list stops at its hit
            assertEquals(score + target.scoreValue, GameCanvas.score);
            assertEquals(counts[0] + 1, GameCanvas.bonusCounts[0]);
        } finally {
            player.shooting = 0;
            game.set("actionFlag", (byte) 0);
        }
    }

    @Test
    public void enemyShotsAndContactCostALifeUnlessShielded() {
        Player player = toPlay();
        game.waitFor("the shield over", () -> player.state != 0);
        game.key(Game.FIRE); // a new shield
        int lives = player.lives;
        Bullet shot = shotAt(player);
        game.waitFor("the shot gone", () -> !GameCanvas.enemyShots.contains(shot));
        assertEquals(lives, player.lives);
        assertTrue(shot.posY < player.posY + player.height); // the shield took it, even as the last shot

        // At the phone's 40 ms frames the ship is seen below the screen as it comes back.
        game.setStatic("tick", 40);
        for (int hit = 0; hit < 2; hit++) {
            game.waitFor("the shield over", () -> player.state != 0);
            int before = player.lives;
            if (hit == 0) {
                shotAt(player);
            } else { // contact: an enemy out of play, which the canvas does not move
                Enemy enemy = outOfPlay();
                enemy.health = 1;
                enemy.posY = player.posY;
                enemy.posX = player.posX;
            }
            game.waitFor("a life lost", () -> player.lives == before - 1);
            assertEquals(0, player.state);
            assertTrue(player.posY > Config.screenHeight);
        }
        game.setStatic("tick", 5);
    }

    @Test
    public void theResultsScoreKillsAndPickupsAndTallyEveryRow() {
        Player player = toPlay();
        byte[] weights = (byte[]) game.get("weights");
        int total = 0;
        for (int id : (int[]) game.get("eventSequence")) {
            total += id >= 0 ? weights[id] : 0;
        }
        holdFire(player);
        int score = GameCanvas.score;
        int[] counts = {30, 0, 0, 2, 1, 3};
        GameCanvas.bonusCounts = counts.clone();
        player.posY = -100; // as if flown away: the results open once the ship is above y -50
        game.waitState(12);
        assertEquals(2 + 1 + 3 + 30 * 100 / total, game.num("resultScore"));
        counts[1] = player.lives;
        counts[2] = player.bombs;
        int[] bonusValues = (int[]) game.get("bonusValues");
        for (int i = 0; i < counts.length; i++) {
            score += bonusValues[i] * counts[i];
        }
        game.waitState(5);
        assertEquals(score, GameCanvas.score);
    }

    @Test
    public void anEventEndsWhenAllItsSlotsAreDoneAndTheEndEntryStays() {
        toPlay();
        Enemy[] enemies = (Enemy[]) game.get("enemies");
        int[] sequence = (int[]) game.get("eventSequence");
        int at = 0;
        while (sequence[at] != 0) {
            at++;
        }
        int first = at; // event 0 (slots 0 to 2) is started again
        betweenFrames(() -> {
            game.set("eventIndex", first);
            game.set("groupPlaced", (byte) 0);
        });
        game.waitFor("event 0 placed", () -> game.num("groupPlaced") == 1);
        betweenFrames(() -> {
            enemies[0].done = 1;
            enemies[1].done = 1;
            enemies[2].posX = -100000; // still in play, sliding in from far off the left edge
        });
        frames(5);
        assertEquals(first, game.num("eventIndex"));
        enemies[2].done = 1;
        game.waitFor("the next event", () -> game.num("eventIndex") == first + 1);

        // The boss entry places slot 40 and moves on to the end entry, which never advances.
        int end = sequence.length - 1;
        assertTrue(sequence[end] < 0);
        betweenFrames(() -> {
            game.set("eventIndex", end - 1);
            game.set("groupPlaced", (byte) 0);
        });
        game.waitFor("the end entry", () -> game.num("eventIndex") == end);
        frames(5);
        assertEquals(end, game.num("eventIndex"));
        assertEquals(0, enemies[40].done);
    }

    @Test
    public void bombsLaunchWhileLeftAndOneAtATime() {
        Player player = toPlay();
        game.waitFor("no formation in flight", () -> player.formations.isEmpty());
        game.waitFor("the landing shield over", () -> player.state != 0);
        game.setStatic("tick", 40); // the phone's frames, so the units' climb can be followed
        game.key(Game.FIRE); // a fresh shield keeps the ship in play meanwhile
        player.posX = 0; // the units cross (0, 0), where the slots not placed yet once were
        player.bombs = 0;
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, player.formations.size());
        player.bombs = 2;
        game.key(Canvas.KEY_NUM0);
        assertEquals(1, player.formations.size());
        Invader unit = ((Formation) player.formations.elementAt(0)).units[0];
        game.waitFor("the first unit near y 100", () -> unit.posY < 140);
        game.key(Game.RIGHT_SOFT);
        assertEquals(1, player.formations.size());
        game.waitFor("the first unit above y 100", () -> unit.posY < 100);
        game.key(Game.RIGHT_SOFT);
        assertEquals(2, player.formations.size());
        game.setStatic("tick", 5);
        game.waitFor("the formations gone", () -> player.formations.isEmpty());
        assertEquals(1, player.inStage); // no boss was killed before it came
    }

    /** From wherever the game is: to the menu, then a new story game. */
    private static void startStory() {
        if (game.state() == 0 || game.state() == 9) {
            game.toMenu();
        } else if (game.state() != 1) {
            toPlay();
            game.key(Game.LEFT_SOFT);
            game.waitState(4);
            game.key(Game.FIRE); // item 0: back to the menu?
            game.key(Game.LEFT_SOFT); // yes
            game.waitState(1);
        }
        MenuScreen menu = game.menu();
        game.waitFor("the menu at rest", () -> menu.rollStep == 0);
        game.key(Game.FIRE);
        assertEquals(1, menu.submenuOpen);
        game.waitFor("the submenu at rest", () -> menu.rollStep == 0);
        game.key(Game.FIRE);
        game.waitState(8);
        game.waitFor("the ship landed", () -> game.num("busyFlag") == 0);
        game.key(Game.FIRE);
        game.waitState(3);
    }

    /** Plays on (dialogs, results, stage clear) until the ship is under control. */
    private static Player toPlay() {
        if (game.state() <= 1 || game.state() == 9) {
            startStory();
        }
        game.waitFor("play", () -> {
            if (game.state() == 10) {
                game.key(Game.FIRE);
            } else if (game.state() == 5) {
                game.key(Game.RIGHT_SOFT);
            }
            return game.state() == 3 && game.num("actionFlag") == 0 && game.player().ready == 0;
        });
        game.player().lives = 100; // the ship outlives the test
        return game.player();
    }

    /** No kill or pickup changes the tallies meanwhile. */
    private static void holdFire(Player player) {
        player.shooting = 1;
        game.waitFor("the ship's shots gone", () -> player.bullets.isEmpty());
        ((Vector) Game.read(player, "pickups")).removeAllElements();
    }

    private static void fireThroughDialog() {
        for (; game.state() == 10; Game.pause(10)) {
            game.key(Game.FIRE);
        }
    }

    private static void frames(int n) {
        Player player = game.player();
        for (int i = 0; i < n; i++) {
            int tick = player.tick;
            game.waitFor("a frame", () -> player.tick != tick);
        }
    }

    /** While actionFlag is 1 the canvas runs no enemies or events. */
    private static void betweenFrames(Runnable change) {
        game.set("actionFlag", (byte) 1);
        frames(2);
        change.run();
        game.set("actionFlag", (byte) 0);
    }

    /** Slot 2 (event 0's alone) once placed (width set) and out of play again. */
    private static Enemy outOfPlay() {
        Enemy slot = ((Enemy[]) game.get("enemies"))[2];
        game.waitFor("event 0 over", () -> slot.width > 0 && slot.done != 0);
        return slot;
    }

    private static void collect(Player player, int kind) {
        Spark spark = new Spark(GameCanvas.itemImages, (byte) kind, player.posX + player.width / 2,
                player.posY + player.height / 2, 0, 0, player);
        ((Vector) Game.read(player, "pickups")).addElement(spark);
        game.waitFor("the pickup collected", () -> spark.dead != 0);
    }

    /** An enemy shot reaching the ship's middle on the next frame. */
    private static Bullet shotAt(Player player) {
        Bullet shot = new Bullet((byte) 14, player.posX + player.width / 2 - 3,
                player.posY + player.height / 2 - 8, 0, 5, 0, 0);
        GameCanvas.enemyShots.addElement(shot);
        return shot;
    }
}
