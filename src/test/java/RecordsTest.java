/*
 * Checks the save record in three tests. In the first, the exit confirmation writes it, a new
 * GameCanvas reads it in its constructor, and Continue resumes at the saved stage with the saved
 * lives, bombs and score. In the second, saveRecords and loadRecords are called through reflection
 * and each field must read back as written. In the third, the store is deleted and the next starts
 * must show empty tables and no checkpoint. The shared game begins on the menu; the new canvases
 * the tests build run beside it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
    /**
     * After the exit test this game sits at state 110; the other tests use only its fields, its
     * private methods or new canvases.
     */
    private static Game game;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
        game.toMenu();
    }

    @Test
    public void exitSavesAndTheNextStartContinuesFromTheCheckpoint() {
        game.waitState(1);
        // The checkpoint and a top table entry are set before exiting, so the saved record must
        // carry them.
        game.set("savedStage", (byte) 3);
        game.set("savedLives", (byte) 2);
        game.set("savedBombs", (byte) 1);
        game.set("savedScore", 4321);
        ((int[]) game.get("scores"))[0] = 900;
        ((String[]) game.get("names"))[0] = "ZED";
        final MenuScreen menu = game.menu();
        game.waitFor("the menu at rest", new Game.Condition() {
            public boolean holds() {
                return menu.rollStep == 0;
            }
        });
        // Left from item 0 wraps to the exit item, 7.
        game.key(Game.LEFT);
        game.waitFor("the exit item", new Game.Condition() {
            public boolean holds() {
                return menu.rollStep == 0 && menu.selectedItem == 7;
            }
        });
        game.key(Game.FIRE);
        assertEquals(3, game.num("dialogMode"));
        // Answering yes writes the record and shows the exit notice (state 110).
        game.key(Game.LEFT_SOFT);
        game.waitState(110);

        // The next start: a new canvas reads the store in its constructor.
        final GameCanvas next = new GameCanvas(game.midlet);
        // tick is static and shared with the old canvas, so it is set back to 5 after the new
        // canvas is built.
        game.setStatic("tick", 5);
        assertEquals(3, num(next, "savedStage"));
        assertEquals(2, num(next, "savedLives"));
        assertEquals(1, num(next, "savedBombs"));
        assertEquals(4321, num(next, "savedScore"));
        assertEquals(900, ((int[]) Game.read(next, "scores"))[0]);
        assertEquals("ZED", ((String[]) Game.read(next, "names"))[0]);

        // Showing the new canvas hides the old one; waiting until the old one is inactive keeps
        // its loop from running alongside.
        game.midlet.display.setCurrent(next);
        game.waitFor("the old canvas hidden", new Game.Condition() {
            public boolean holds() {
                return game.num("active") == 0;
            }
        });
        // The right soft key leads the new canvas to state 9, and FIRE is repeated until it leaves
        // that state for the menu.
        next.keyPressed(Game.RIGHT_SOFT);
        waitFor(next, 9);
        while (num(next, "state") == 9) {
            next.keyPressed(Game.FIRE);
            Game.pause(20);
        }
        waitFor(next, 1);
        final MenuScreen nextMenu = (MenuScreen) Game.read(next, "menu");
        // From item 0, right moves to item 1, Continue.
        next.keyPressed(Game.RIGHT);
        game.waitFor("the Continue item", new Game.Condition() {
            public boolean holds() {
                return nextMenu.rollStep == 0 && nextMenu.selectedItem == 1;
            }
        });
        // With savedStage 0, Continue does nothing and the state stays 1. With stage 3 restored,
        // the same key starts a story game (levelType 0) on the select screen.
        Game.write(next, "savedStage", (byte) 0);
        next.keyPressed(Game.FIRE);
        assertEquals(1, num(next, "state"));
        Game.write(next, "savedStage", (byte) 3);
        next.keyPressed(Game.FIRE);
        assertEquals(0, num(next, "levelType"));
        waitFor(next, 8);
        // FIRE only picks the ship once the landing is done (busyFlag 0) and selectPhase is 1.
        game.waitFor("the ship select", new Game.Condition() {
            public boolean holds() {
                return num(next, "busyFlag") == 0 && num(next, "selectPhase") == 1;
            }
        });
        next.keyPressed(Game.FIRE);
        waitFor(next, 3);
        Player ship = (Player) Game.read(next, "player");
        // Play resumes with the checkpoint written before the exit: stage 3, 2 lives, 1 bomb,
        // score 4321.
        assertEquals(3, num(next, "stage"));
        assertEquals(2, ship.lives);
        assertEquals(1, ship.bombs);
        assertEquals(4321, GameCanvas.score);
    }

    @Test
    public void theRecordReadsBackAsWritten() {
        GameCanvas.score = 7;
        game.set("savedStage", (byte) 4);
        game.set("savedScore", 98765);
        game.set("savedLives", (byte) 5);
        game.set("savedBombs", (byte) 2);
        game.set("scores", new int[] {50, 40, 30, 20, 10});
        game.set("names", new String[] {"a", "b", "c", "d", "e"});
        game.set("scoresSecond", new int[] {9, 8, 7, 6, 5});
        game.set("challengeLabels", new String[] {"v", "w", "x", "y", ""});
        // After the save, every field is overwritten with other values, so each assertion shows
        // loadRecords restoring it from the store.
        call("saveRecords");
        game.set("savedStage", (byte) -1);
        game.set("savedScore", 0);
        game.set("savedLives", (byte) 0);
        game.set("savedBombs", (byte) 0);
        game.set("scores", new int[5]);
        game.set("names", new String[5]);
        game.set("scoresSecond", new int[5]);
        game.set("challengeLabels", new String[5]);
        call("loadRecords");
        assertEquals(4, game.num("savedStage"));
        assertEquals(98765, game.num("savedScore"));
        assertEquals(5, game.num("savedLives"));
        assertEquals(2, game.num("savedBombs"));
        assertArrayEquals(new int[] {50, 40, 30, 20, 10}, (int[]) game.get("scores"));
        assertArrayEquals(new String[] {"a", "b", "c", "d", "e"}, (String[]) game.get("names"));
        assertArrayEquals(new int[] {9, 8, 7, 6, 5}, (int[]) game.get("scoresSecond"));
        assertArrayEquals(new String[] {"v", "w", "x", "y", ""}, (String[]) game.get("challengeLabels"));
    }

    @Test
    public void aFirstStartHasEmptyTablesAndNoContinue() throws Exception {
        // Deleting the store makes the next canvas start as if for the first time.
        RecordStore.deleteRecordStore("SaveData");
        // The first start seeds the store; the second reads that seed before any save.
        for (int start = 0; start < 2; start++) {
            GameCanvas first = new GameCanvas(game.midlet);
            game.setStatic("tick", 5);
            // Never shown: paused so that its thread leaves the shared frame count alone.
            Game.write(first, "active", (byte) 0);
            assertTrue(num(first, "savedStage") <= 0);
            assertEquals(0, num(first, "savedScore"));
            assertArrayEquals(new int[5], (int[]) Game.read(first, "scores"));
            assertArrayEquals(new int[5], (int[]) Game.read(first, "scoresSecond"));
        }
    }

    /**
     * The value is widened through Number, so byte and int fields both compare as int.
     */
    private static int num(GameCanvas canvas, String field) {
        return ((Number) Game.read(canvas, field)).intValue();
    }

    /**
     * Polls the state field of the given canvas rather than that of the shared game.
     */
    private static void waitFor(final GameCanvas canvas, final int state) {
        game.waitFor("state " + state + " of the new canvas", new Game.Condition() {
            public boolean holds() {
                return num(canvas, "state") == state;
            }
        });
    }

    /**
     * Runs a private no-argument method of the shared canvas; reflection errors are rethrown
     * unchecked so that the test fails with the cause.
     */
    private static void call(String method) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(game.canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
