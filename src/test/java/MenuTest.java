/*
 * Drives the menu screen of one shared game with simulated key presses and checks its item, mode
 * and page fields after each key. The first test checks where the item index wraps and where the
 * help pages stop. The second opens each item's screen in turn and backs out with the right soft
 * key. It then confirms the exit and reads the saved stage and score back from the record store.
 * Both tests share the menu, so each begins by selecting the item it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The exit notice (state 110) has no way back, so the test that reaches it runs last (by name). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by both tests: each test starts on whatever item and screen the previous one left
     * behind.
     */
    private static Game game;
    private static MenuScreen menu;

    @BeforeClass
    public static void start() {
        game = Game.start();
        game.toMenu();
        menu = game.menu();
        // The tests wait for the menu to stand still before the first key, and again after each
        // roll of items.
        game.waitMenuStill();
    }

    @Test
    public void itemAndHelpPageIndexesWrapOrStopAtTheEnds() {
        game.select(0);
        game.key(Game.LEFT);
        // From item 0, left wraps to the last item, 7; right from there wraps back to 0.
        assertEquals(7, menu.selectedItem);
        game.waitMenuStill();
        game.key(Game.RIGHT);
        assertEquals(0, menu.selectedItem);
        game.select(4);
        game.key(Game.FIRE);
        assertEquals(4, menu.mode);
        // On help page 0, left stays at 0 instead of wrapping.
        game.key(Game.LEFT);
        assertEquals(0, menu.helpPage);
        // The loop presses right one more time than it takes to reach the last page, so the extra
        // press must stay put: with 3 pages, last is 2 and three presses give 0, 1, 2, 2.
        int last = menu.helpPages.size() - 1;
        for (int i = 0; i <= last; i++) {
            game.key(Game.RIGHT);
        }
        assertEquals(last, menu.helpPage);
        // The right soft key leaves the help pages for the items (mode 0).
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, menu.mode);
    }

    @Test
    public void walkThroughEveryScreenToTheExitNotice() throws Exception {
        // One roll right and one back checks both directions away from the wrap.
        game.select(0);
        game.key(Game.RIGHT);
        assertEquals(1, menu.selectedItem);
        game.waitMenuStill();
        game.key(Game.LEFT);
        assertEquals(0, menu.selectedItem);
        game.waitMenuStill();
        // Story / challenge submenu
        game.key(Game.FIRE);
        assertEquals(1, menu.submenuOpen);
        game.waitMenuStill();
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, menu.submenuOpen);
        // Ranking: the rows slide in, left/right switch the table
        game.select(2);
        game.key(Game.FIRE);
        assertEquals(2, menu.mode);
        waitRows(0);
        game.key(Game.RIGHT);
        waitRows(1);
        game.key(Game.LEFT);
        waitRows(0);
        game.key(Game.RIGHT_SOFT);
        // Leaving the ranking is waited for rather than asserted right after the key.
        game.waitFor("the items", () -> menu.mode == 0);
        // Volume
        game.select(3);
        game.key(Game.FIRE);
        assertEquals(3, menu.mode);
        // Each right adds 20, capped at 100, so the expected value is worked out first: from 90,
        // right gives 100 and left gives 80, which is up - 20.
        int up = Math.min(GameCanvas.volume + 20, 100);
        game.key(Game.RIGHT);
        assertEquals(up, GameCanvas.volume);
        game.key(Game.LEFT);
        assertEquals(up - 20, GameCanvas.volume);
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, menu.mode);
        // Help pages, then about
        game.select(4);
        game.key(Game.FIRE);
        assertEquals(4, menu.mode);
        assertEquals(0, menu.helpPage);
        // This step assumes at least two help pages.
        game.key(Game.RIGHT);
        assertEquals(1, menu.helpPage);
        game.key(Game.LEFT);
        assertEquals(0, menu.helpPage);
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, menu.mode);
        game.select(5);
        game.key(Game.FIRE);
        assertEquals(5, menu.mode);
        game.key(Game.RIGHT_SOFT);
        assertEquals(0, menu.mode);
        // Exit: no closes the question, yes saves and shows the exit notice
        game.select(7);
        game.key(Game.FIRE);
        // On the exit item, FIRE opens the question (dialogMode 3); the right soft key answers no
        // and the left soft key answers yes.
        assertEquals(3, game.num("dialogMode"));
        game.key(Game.RIGHT_SOFT);
        assertTrue(game.num("dialogMode") <= 0);
        game.key(Game.FIRE);
        assertEquals(3, game.num("dialogMode"));
        game.key(Game.LEFT_SOFT);
        assertEquals(110, game.state());
        assertTrue(game.num("dialogMode") <= 0);
        // Record 1 of the store begins with the stage as a byte and then the score as an int; both
        // must match the fields the exit wrote.
        RecordStore store = RecordStore.openRecordStore("SaveData", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        assertEquals(game.num("savedStage"), in.readByte());
        assertEquals(game.num("savedScore"), in.readInt());
    }

    /**
     * A table counts as shown once the tab matches, no slide is running and step has reached the
     * last index of spacings, so every row has slid in.
     */
    private static void waitRows(final int table) {
        game.waitFor("ranking table " + table,
                () -> menu.rankingTab == table && menu.slideMode == 0 && menu.step == menu.spacings.length - 1);
    }
}
