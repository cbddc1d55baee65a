/*
 * Starts a fresh game and follows it from the start screen (state 0) to the menu. The right soft
 * key opens the intro (state 9), which types each line character by character. The first fire
 * finishes the current line and the second moves to the next line. It then checks that the menu is
 * in mode 0 with its images and two help pages loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startScreenLeadsThroughTheStoryIntroToTheMenu() {
        Game game = Game.start();
        assertSame(game.canvas, game.midlet.display.getCurrent());
        assertEquals(0, game.state());
        game.key(Game.RIGHT_SOFT);
        game.waitState(9);
        String[] intro = (String[]) game.get("currentLine");
        assertTrue(intro.length >= 4);
        // Fire completes the line being typed, then moves on to the next one.
        game.key(Game.FIRE);
        assertEquals(intro[0].length(), game.num("charIndex"));
        game.key(Game.FIRE);
        assertEquals(1, game.num("lineIndex"));
        game.toMenu();
        assertEquals(0, game.menu().mode);
        assertNotNull(game.menu().images[6]);
        assertNotNull(game.menu().wzImages[21]);
        assertEquals(2, game.menu().helpPages.size());
    }
}
