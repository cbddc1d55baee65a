import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound is chosen once per JVM on the start screen; the first test (by name) makes that choice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    private static Game game;

    @BeforeClass
    public static void start() {
        game = Game.start();
    }

    @Test
    public void eachLoadedScreenStartsItsTrackAtTheVolume() {
        game.key(Game.LEFT_SOFT);
        assertEquals(0, GameCanvas.soundOff);
        assertEquals(40, GameCanvas.volume);
        toMenu();
        assertStarted(40);
        Player menuTrack = game.canvas.renderer.player;
        toSelectAndBack(true);
        assertNotSame(menuTrack, game.canvas.renderer.player);
        assertStarted(40);
        openVolume();
        int[] level = recordLevels();
        game.key(Game.RIGHT);
        assertEquals(60, level[0]);
        assertStarted(60);
        game.key(Game.RIGHT_SOFT);
        // A hide stops the music and pauses; the right soft key restores it by the volume.
        game.canvas.hideNotify();
        assertEquals(0, game.num("active"));
        assertNull(game.canvas.renderer.player);
        game.key(Game.RIGHT_SOFT);
        assertEquals(1, game.num("active"));
        assertStarted(60);
    }

    @Test
    public void noRendererIsCreatedWhileSoundIsOff() {
        toMenu();
        openVolume();
        for (int i = 0; i < 5; i++) {
            game.key(Game.LEFT);
        }
        game.key(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.soundOff);
        Renderer off = game.canvas.renderer;
        toSelectAndBack(false);
        assertSame(off, game.canvas.renderer);
        assertTrue(off.player == null || off.player.getState() != Player.STARTED);
        // Resuming from a hide at volume 0 keeps sound off and closes the player.
        game.canvas.hideNotify();
        game.key(Game.RIGHT_SOFT);
        assertEquals(1, GameCanvas.soundOff);
        assertNull(off.player);
        toSelectAndBack(false);
        assertSame(off, game.canvas.renderer);
        assertNull(off.player);
    }

    @Test
    public void volumeKeepsItsBoundsAndTurnsSoundOffAndOnAtZero() {
        toMenu();
        openVolume();
        for (int i = 0; i < 5; i++) {
            game.key(Game.RIGHT);
        }
        int[] level = recordLevels();
        game.key(Game.RIGHT);
        assertEquals(100, level[0]);
        assertEquals(0, GameCanvas.soundOff);
        assertStarted(100);
        for (int i = 0; i < 6; i++) {
            game.key(Game.LEFT);
        }
        assertEquals(0, level[0]);
        assertEquals(0, GameCanvas.volume);
        assertEquals(1, GameCanvas.soundOff);
        game.key(Game.RIGHT_SOFT);
        assertNull(game.canvas.renderer.player);
        // Back on the volume screen with the music stopped, raising the volume turns it on again.
        openVolume();
        game.key(Game.RIGHT);
        assertEquals(0, GameCanvas.soundOff);
        assertStarted(20);
        game.key(Game.RIGHT_SOFT);
    }

    private static void assertStarted(int volume) {
        assertEquals(Player.STARTED, game.canvas.renderer.player.getState());
        assertEquals(volume, GameCanvas.volume);
    }

    /**
     * The emulator's VolumeControl keeps no level (getLevel is always 0), so the renderer's player
     * is wrapped to record the last level set through its VolumeControl.
     */
    private static int[] recordLevels() {
        final Player real = game.canvas.renderer.player;
        final int[] level = { -1 };
        ClassLoader cl = SoundTest.class.getClassLoader();
        final Object control = Proxy.newProxyInstance(cl, new Class[] { VolumeControl.class }, (p, m, a) -> {
            if (m.getName().equals("setLevel")) {
                level[0] = (Integer) a[0];
            }
            return level[0];
        });
        game.canvas.renderer.player = (Player) Proxy.newProxyInstance(cl, new Class[] { Player.class },
                (p, m, a) -> "getControl".equals(m.getName()) ? control : m.invoke(real, a));
        return level;
    }

    /** Sound on at the start screen, then through the intro to the menu. */
    private static void toMenu() {
        if (game.state() == 0) {
            game.key(Game.LEFT_SOFT);
        }
        if (game.num("active") == 0) {
            game.key(Game.RIGHT_SOFT);
        }
        game.waitFor("the intro or the menu", () -> game.state() == 9 || game.state() == 1);
        while (game.state() == 9) {
            game.key(Game.FIRE);
            Game.pause(20);
        }
        game.waitState(1);
        game.waitMenuStill();
    }

    /** Main menu item 0, story, ship select, then back to the menu: two screens opened by the loader. */
    private static void toSelectAndBack(boolean sound) {
        game.select(0);
        game.key(Game.FIRE);
        game.waitMenuStill();
        game.key(Game.FIRE);
        game.waitState(8);
        if (sound) {
            assertStarted(GameCanvas.volume);
        }
        game.waitFor("ship choice", () -> game.num("selectPhase") == 1 && game.num("busyFlag") == 0);
        game.key(Game.RIGHT_SOFT);
        game.waitState(1);
        game.waitMenuStill();
    }

    private static void openVolume() {
        game.select(3);
        game.key(Game.FIRE);
        assertEquals(3, game.menu().mode);
    }
}
