/*
 * Drives one shared Game through the main menu and the ship-select screen with simulated keys,
 * checking the fields the select code sets. The tests run in name order, so the choices test runs
 * first and leaves the game at the menu (state 1), and the ship test then ends in play. Each test
 * starts with toMenu, which returns to the menu from the start screen, the intro or the select
 * screen. chooseGame picks story (0) or challenge (1) from the submenu, which gives state 2 and
 * then the select screen (state 8). Each key is sent only after waiting for the state or screen
 * movement it depends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The choices test runs first and ends at the menu; the chosen-ship test ends in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectTest {
    /**
     * Created once for the class, so whatever state one test leaves is where the next one starts.
     */
    private static Game game;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
    }

    @Test
    public void shipChosenOnTheSelectScreenTakesOffAndPlaysTheStage() {
        toMenu();
        game.waitMenuStill();
        game.key(Game.FIRE);
        // The first fire opens the submenu, and the second takes its default choice, 0 (story).
        assertEquals(1, game.menu().submenuOpen);
        game.key(Game.FIRE);
        assertEquals(0, game.menu().submenuChoice);
        game.waitState(8);
        game.waitShipIn();

        // The right soft key on the select screen goes back to the menu.
        game.key(Game.RIGHT_SOFT);
        game.waitState(1);
        // Picks story again to return to the select screen, where the first ship is shown.
        chooseGame(0);
        game.waitShipIn();

        game.key(Game.RIGHT);
        // From index 0, RIGHT selects index 1.
        assertEquals(1, game.num("shipIndex"));
        final Player ship = actor(1);
        // The starting y is kept so the wait can tell the new ship has risen.
        final int below = ship.posY;
        game.waitFor("the new ship flying in and firing", new Game.Condition() {
            public boolean holds() {
                // Done when the ship is higher (smaller y), has fired, and busyFlag is clear.
                return ship.posY < below && ship.bullets.size() > 0 && game.num("busyFlag") == 0;
            }
        });

        game.key(Game.FIRE);
        // Fire confirms the ship and moves to phase 2; phase 3 and then state 3 follow.
        assertEquals(2, game.num("selectPhase"));
        game.waitFor("take-off", new Game.Condition() {
            public boolean holds() {
                return game.num("selectPhase") == 3;
            }
        });
        game.waitState(3);
        assertTrue(ship.posY < 30);
        // The playing ship has kind 1, which is the index chosen above.
        assertEquals(1, game.player().kind);
        assertEquals(4, ((Number) Game.read(game.player(), "frameBase")).intValue()); // its own images
        assertNotNull(game.get("enemies"));
        assertNotNull(game.get("hud"));
        assertNotNull(game.get("controller"));
    }

    @Test
    public void choicesSetTheirStartValuesAndTheShipIndexWraps() {
        toMenu();
        chooseGame(0);
        assertEquals(1, game.num("stage"));
        assertEquals(-1, game.num("listIndex"));
        assertEquals(-1, game.num("levelType"));
        game.waitState(8);
        game.waitShipIn();
        game.key(Game.LEFT);
        // LEFT from index 0 wraps to 2, and RIGHT from 2 wraps back to 0.
        assertEquals(2, game.num("shipIndex"));
        game.waitShipIn();
        game.key(Game.RIGHT);
        assertEquals(0, game.num("shipIndex"));
        game.waitShipIn();

        game.key(Game.RIGHT_SOFT);
        game.waitState(1);
        chooseGame(1);
        // Challenge starts at stage 10 with listIndex 0, where story starts at stage 1 with
        // listIndex -1.
        assertEquals(10, game.num("stage"));
        assertEquals(0, game.num("listIndex"));
        assertEquals(-1, game.num("levelType"));
        game.waitState(8);
        game.waitShipIn();
        game.key(Game.RIGHT_SOFT);
        // The test ends at the menu, where the next test's toMenu expects it.
        game.waitState(1);
    }

    /** To the main menu from the start screen, the menu or the select screen. */
    private static void toMenu() {
        // On the select screen the game waits for the ship before the back key; states 0 and 9 go
        // through game.toMenu.
        if (game.state() == 8) {
            game.waitShipIn();
            game.key(Game.RIGHT_SOFT);
        } else if (game.state() == 0 || game.state() == 9) {
            game.toMenu();
        }
        game.waitState(1);
    }

    /** Opens the submenu, rolls to the choice (0 story, 1 challenge) and chooses it. */
    private static void chooseGame(int choice) {
        game.waitMenuStill();
        game.key(Game.FIRE);
        if (choice == 1) {
            game.waitMenuStill();
            // RIGHT moves the submenu from choice 0 to 1 before it is confirmed.
            game.key(Game.RIGHT);
        }
        assertEquals(choice, game.menu().submenuChoice);
        game.key(Game.FIRE);
        assertEquals(2, game.state());
    }

    private static Player actor(int i) {
        return ((Player[]) game.get("actors"))[i];
    }
}
