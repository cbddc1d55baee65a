/*
 * Plays whole games in the headless emulator to check how a game ends: game over with continue or
 * quit, the last story stage and the challenge run ending in the name entry, and the rank a score
 * takes in the records table. All tests share one started MIDlet and canvas, so the game tests
 * leave it back at the main menu (state 1). Helpers reach end states quickly by writing the
 * canvas's and the ship's fields directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameEndTest {
    private static Game game;

    @BeforeClass
    public static void start() {
        game = Game.start();
        game.toMenu();
    }

    @Test
    public void gameOverContinuesOrEndsInTheRecordsTable() {
        startGame(0);
        // Cleared first, so the check below shows that game over sets the logo again.
        game.set("logo", null);
        loseLastLife();
        assertNotNull(game.get("logo"));

        // Continue: the ship with 3 lives flies in again and fires.
        game.key(Game.LEFT_SOFT);
        final Player ship = game.player();
        // Continuing restores three lives at once and restarts the ship's shielded fly-in.
        assertEquals(3, game.state());
        assertEquals(3, ship.lives);
        assertEquals(0, ship.state);
        assertEquals(0, ship.movePhase);
        // Snapshot of the shots in flight: the wait ends only when the newest shot is one fired
        // after the continue.
        final Object[] before = ship.bullets.toArray();
        game.waitFor("the ship back to fire", new Game.Condition() {
            public boolean holds() {
                Object[] now = ship.bullets.toArray();
                return now.length > 0 && !Arrays.asList(before).contains(now[now.length - 1]);
            }
        });

        // Quit: the name entry, then the records table with the name at its rank.
        loseLastLife();
        // 350 falls between 400 and 300, so it takes rank 2 and pushes 100 out of the five rows.
        game.set("scores", new int[] {500, 400, 300, 200, 100});
        GameCanvas.score = 350;
        game.key(Game.RIGHT_SOFT);
        enterName("ACE");
        assertTrue(game.num("listIndex") != 0);
        assertEquals(2, game.num("insertedRank"));
        assertEquals("ACE", ((String[]) game.get("names"))[2]);
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, (int[]) game.get("scores"));

        game.key(Game.RIGHT_SOFT);
        game.waitState(1);
    }

    @Test
    public void lastStoryStageAndChallengeEndInTheNameEntry() {
        startGame(0);
        // Set to stage 5, so clearing the stage moves on to 6, the last story stage.
        game.set("stage", (byte) 5);
        clearStage(6);
        GameCanvas.score = 1000;
        game.key(Game.RIGHT_SOFT);
        // After the last story stage the saved stage is cleared and the stage goes back to 1.
        assertEquals(-1, game.num("savedStage"));
        assertEquals(1, game.num("stage"));
        enterName("STORY");
        assertEquals("STORY", ((String[]) game.get("names"))[game.num("insertedRank")]);
        game.key(Game.RIGHT_SOFT);

        startGame(1);
        clearStage(11);
        GameCanvas.score = 1000;
        game.key(Game.RIGHT_SOFT);
        enterName("");
        assertEquals(0, game.num("insertedRank"));
        // A challenge score goes into its own table of labels and scores, and an empty name is
        // kept as it is.
        assertEquals("", ((String[]) game.get("challengeLabels"))[0]);
        assertEquals(1000, ((int[]) game.get("scoresSecond"))[0]);
        game.key(Game.RIGHT_SOFT);
        game.waitState(1);
    }

    @Test
    public void aScoreTakesItsRankAboveEqualScores() {
        game.set("listIndex", (byte) -1);
        // Each submit starts from the same table, so the cases do not build on each other. 60 tops
        // 50, so it goes to rank 0.
        submit(60);
        assertEquals(0, game.num("insertedRank"));
        assertTable(new int[] {60, 50, 40, 30, 20}, "N", "A", "B", "C", "D");
        submit(35);
        assertEquals(2, game.num("insertedRank"));
        assertTable(new int[] {50, 40, 35, 30, 20}, "A", "B", "N", "C", "D");
        // 30 ties the third row and goes above it, at rank 2.
        submit(30);
        assertEquals(2, game.num("insertedRank"));
        assertTable(new int[] {50, 40, 30, 30, 20}, "A", "B", "N", "C", "D");
        // Not ranked: the table stays and no row is marked as the new one.
        submit(5);
        assertTable(new int[] {50, 40, 30, 20, 10}, "A", "B", "C", "D", "E");
        assertEquals(-1, game.num("insertedRank"));
    }

    /** From the main menu into a game (0 story, 1 challenge), past the stage dialog and banner. */
    private static void startGame(int kind) {
        game.waitState(1);
        final MenuScreen menu = game.menu();
        Game.Condition still = new Game.Condition() {
            public boolean holds() {
                // Serves both the main items and the submenu: the roll has ended and the first
                // entry is selected.
                return menu.rollStep == 0 && menu.selectedItem == 0;
            }
        };
        game.waitFor("the menu at rest", still);
        game.key(Game.FIRE);
        assertEquals(1, menu.submenuOpen);
        if (kind == 1) {
            game.waitFor("the submenu at rest", still);
            // One step right picks the second submenu entry, the challenge.
            game.key(Game.RIGHT);
        }
        game.waitFor("the submenu at rest", still);
        game.key(Game.FIRE);
        game.waitState(8);
        game.waitFor("the ship select", new Game.Condition() {
            public boolean holds() {
                // The ship select takes keys once the canvas is no longer busy and selectPhase is
                // 1.
                return game.num("busyFlag") == 0 && game.num("selectPhase") == 1;
            }
        });
        game.key(Game.FIRE);
        game.waitFor("play after the banner", new Game.Condition() {
            public boolean holds() {
                // The stage dialog and banner (state 10) are pressed through on each poll until
                // play starts.
                if (game.state() == 10) {
                    game.key(Game.FIRE);
                }
                return game.state() == 3 && game.num("actionFlag") == 0;
            }
        });
    }

    /** The ship gone past the top ends the stage: results, then the stage clear screen. */
    private static void clearStage(int nextStage) {
        // Moving the ship past the top of the screen ends the stage, and the wait for state 5
        // checks that the stage clear screen follows.
        game.player().posY = -100;
        game.waitState(5);
        assertEquals(nextStage, game.num("stage"));
    }

    /** The last life lost to an enemy shot on the unshielded ship: game over. */
    private static void loseLastLife() {
        final Player ship = game.player();
        // With no lives left, the next hit ends the game; the shot is added only once the shield
        // is off, so that it counts.
        ship.lives = 0;
        game.waitFor("the shield off", new Game.Condition() {
            public boolean holds() {
                return ship.state != 0;
            }
        });
        // Placed at the ship's centre and moving down 2 px a frame, so it overlaps the ship on the
        // next frame.
        GameCanvas.enemyShots.addElement(new Bullet((byte) 14, ship.posX + ship.width / 2,
                ship.posY + ship.height / 2, 0, 2, 0, 0));
        game.waitState(6);
    }

    /** The MIDlet's name entry is shown (the canvas hidden); types the name and runs its OK command. */
    private static void enterName(String name) {
        game.waitFor("the name entry", new Game.Condition() {
            public boolean holds() {
                // The canvas reports itself inactive while the name entry is current.
                return game.midlet.display.getCurrent() == game.midlet.mainScreen && game.num("active") == 0;
            }
        });
        TextBox box = (TextBox) game.midlet.mainScreen;
        box.setString(name);
        try {
            // Displayable gives no public way to read its commands, so they are read by reflection
            // and the first, OK, is run as a key press would run it.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            game.midlet.commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        game.waitFor("the canvas back", new Game.Condition() {
            public boolean holds() {
                return game.midlet.display.getCurrent() == game.canvas;
            }
        });
        // After OK the canvas shows the records table, state 13.
        assertEquals(13, game.state());
    }

    private static void submit(int score) {
        game.set("scores", new int[] {50, 40, 30, 20, 10});
        game.set("names", new String[] {"A", "B", "C", "D", "E"});
        GameCanvas.score = score;
        game.canvas.submitScore("N");
    }

    private static void assertTable(int[] scores, String... names) {
        assertArrayEquals(scores, (int[]) game.get("scores"));
        assertArrayEquals(names, (String[]) game.get("names"));
    }
}
