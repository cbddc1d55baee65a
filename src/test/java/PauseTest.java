/*
 * Tests the in-game pause screen (state 4) of one shared game. The first test pauses and resumes,
 * and checks that the same player and enemy objects carry on. It then freezes the loop through the
 * emulator's pauseApp and visits the volume and help pages. Finally it quits to the menu and
 * starts a fresh game. The second test goes on from that fresh game: the pause key is ignored in
 * the stage dialog and banner, the cursor wraps over four items, and the quit question ignores
 * keys other than the soft keys. The helpers wait for each roll of the pause items to stop before
 * and after every key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The resume test runs first and ends at the start of a new game, where the banner test begins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Shared: the second test goes on from the state the first one leaves.
     */
    private static Game game;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
    }

    @Test
    public void pauseResumesShowsItsPagesAndGoesBackToTheMenu() {
        // Choice 1 is the challenge game.
        startGame(1);
        waitPlaying();
        game.key(Game.LEFT_SOFT);
        game.waitState(4);
        // References and progress are noted before resuming. assertSame then shows that the
        // objects were kept, and eventIndex and score may only have grown.
        Player player = game.player();
        Object enemies = game.get("enemies");
        int eventIndex = game.num("eventIndex");
        int score = game.num("score");
        choose(1);
        game.waitState(3);
        assertSame(player, game.player());
        assertSame(enemies, game.get("enemies"));
        assertTrue(game.num("eventIndex") >= eventIndex && game.num("score") >= score);

        // Minimised, the emulator pauses the MIDlet, which hides the canvas: the loop freezes
        // and every key but the right soft key is swallowed.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        // pauseApp clears the active flag straight away.
        assertEquals(0, game.num("active"));
        // After a 20 ms settle, an unchanged frameCount over the next 100 ms shows that the loop
        // is frozen.
        Game.pause(20);
        final int frames = game.num("frameCount");
        Game.pause(100);
        assertEquals(frames, game.num("frameCount"));
        // The pause key does nothing while inactive, so the state stays 3 instead of going to 4.
        game.key(Game.LEFT_SOFT);
        assertEquals(3, game.state());
        // The right soft key both reactivates and lets frameCount move again.
        game.key(Game.RIGHT_SOFT);
        assertEquals(1, game.num("active"));
        game.waitFor("the loop to run again", new Game.Condition() {
            public boolean holds() {
                return game.num("frameCount") != frames;
            }
        });

        game.key(Game.LEFT_SOFT);
        game.waitState(4);
        // Item 2 is the volume page (pausePage 1), where right and left step by 20.
        choose(2);
        assertEquals(1, game.num("pausePage"));
        int volume = game.num("volume");
        game.key(Game.RIGHT);
        assertEquals(volume + 20, game.num("volume"));
        game.key(Game.LEFT);
        assertEquals(volume, game.num("volume"));
        game.key(Game.RIGHT_SOFT);
        // Item 3 is the help page (pausePage 2), which needs help lines to show; the right soft
        // key returns to the items.
        choose(3);
        assertEquals(2, game.num("pausePage"));
        assertTrue(((java.util.Vector) game.get("helpLines")).size() > 0);
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, game.num("pausePage"));

        // Item 0 asks whether to quit (dialogMode 2). No keeps the game paused. Yes resets the
        // stage to 1, drops the enemies array and returns to the menu (state 1).
        choose(0);
        assertEquals(2, game.num("dialogMode"));
        game.key(Game.RIGHT_SOFT);
        assertTrue(game.num("dialogMode") <= 0);
        assertEquals(4, game.state());
        choose(0);
        game.key(Game.LEFT_SOFT);
        assertEquals(1, game.num("stage"));
        assertNull(game.get("enemies"));
        game.waitState(1);

        startGame(0);
        assertEquals(1, game.num("stage"));
        // A new game builds a new player and a new enemies array, whose slots are null or done, so
        // no enemy of the quit game is in play.
        assertNotSame(player, game.player());
        Enemy[] fresh = (Enemy[]) game.get("enemies");
        assertNotNull(fresh);
        assertNotSame(enemies, fresh);
        for (Enemy e : fresh) {
            assertTrue(e == null || e.done != 0);
        }
    }

    @Test
    public void pausingWaitsForTheBannerItemsWrapAndTheConfirmTakesEveryKey() {
        // If run alone, a story game is started; after the first test the game is already in play
        // at state 3.
        if (game.state() != 3) {
            startGame(0);
        }
        // actionFlag is 1 at the start of play, before the first wave.
        assertEquals(1, game.num("actionFlag"));
        // Pausing here is ignored: the state is still 3 or has moved on to the stage dialog (10),
        // never 4.
        game.key(Game.LEFT_SOFT);
        assertTrue(game.state() == 3 || game.state() == 10);
        game.waitFor("the stage banner", new Game.Condition() {
            public boolean holds() {
                if (game.state() == 10) {
                    game.key(Game.FIRE);
                }
                return game.state() == 11;
            }
        });
        // The pause key is ignored during the banner (state 11) as well.
        game.key(Game.LEFT_SOFT);
        assertEquals(11, game.state());
        waitPlaying();
        game.key(Game.LEFT_SOFT);
        game.waitState(4);

        // The cursor starts at 0; left wraps to the last item, 3, and right wraps back.
        assertEquals(0, game.num("menuCursor"));
        roll(Game.LEFT);
        assertEquals(3, game.num("menuCursor"));
        roll(Game.RIGHT);
        assertEquals(0, game.num("menuCursor"));

        game.key(Game.FIRE);
        assertEquals(2, game.num("dialogMode"));
        // While the question is open, right and FIRE change neither the dialog, the cursor nor the
        // state; only the right soft key closes it, and the game stays paused.
        game.key(Game.RIGHT);
        game.key(Game.FIRE);
        assertEquals(2, game.num("dialogMode"));
        assertEquals(0, game.num("menuCursor"));
        assertEquals(4, game.state());
        game.key(Game.RIGHT_SOFT);
        assertTrue(game.num("dialogMode") <= 0);
        assertEquals(4, game.state());
    }

    /** Plays a game (0 story, 1 challenge) from the start screen, the menu or the select screen. */
    private static void startGame(int choice) {
        // States 0 and 9 reach the menu through toMenu. The select screen (8) waits for the ship
        // and backs out with the right soft key.
        if (game.state() == 0 || game.state() == 9) {
            game.toMenu();
        } else if (game.state() == 8) {
            game.waitShipIn();
            game.key(Game.RIGHT_SOFT);
        }
        game.waitState(1);
        game.waitMenuStill();
        // FIRE opens the submenu; right moves to challenge; FIRE starts the game, and a last FIRE
        // on the select screen begins play.
        game.key(Game.FIRE);
        if (choice == 1) {
            game.waitMenuStill();
            game.key(Game.RIGHT);
        }
        game.key(Game.FIRE);
        game.waitShipIn();
        game.key(Game.FIRE);
        game.waitState(3);
    }

    /** Through the stage dialog and banner until the first wave is in. */
    private static void waitPlaying() {
        // FIRE moves the stage dialog (state 10) on. Play counts as begun once actionFlag is 0 and
        // at least one event has run.
        game.waitFor("play with the banner over", new Game.Condition() {
            public boolean holds() {
                if (game.state() == 10) {
                    game.key(Game.FIRE);
                }
                return game.state() == 3 && game.num("actionFlag") == 0 && game.num("eventIndex") > 0;
            }
        });
    }

    /** Rolls the pause items to the item and chooses it. */
    private static void choose(int item) {
        // Four rolls right are enough to reach any of the four items; the assertion fails if the
        // cursor never gets there.
        for (int i = 0; i < 4 && game.num("menuCursor") != item; i++) {
            roll(Game.RIGHT);
        }
        assertEquals(item, game.num("menuCursor"));
        game.key(Game.FIRE);
    }

    private static void roll(int key) {
        waitRolled();
        game.key(key);
        waitRolled();
    }

    /**
     * A rollDirection of 0 or less means the items are not rolling.
     */
    private static void waitRolled() {
        game.waitFor("the pause items to stand still", new Game.Condition() {
            public boolean holds() {
                return game.num("rollDirection") <= 0;
            }
        });
    }
}
