import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in the headless emulator as the emulator starts it, then reads and
 * writes the canvas's private fields and presses its keys.
 */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final GameMIDlet midlet;
    final GameCanvas canvas;

    private Game(GameMIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet once per test JVM; frames run every 5 ms instead of 40. */
    static Game start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
        long end = System.currentTimeMillis() + 10000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
                || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            pause(10);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Game game = new Game((GameMIDlet) midlet, (GameCanvas) Display.getDisplay(midlet).getCurrent());
        game.setStatic("tick", 5);
        return game;
    }

    static Object read(Object target, String name) {
        try {
            Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void write(Object target, String name, Object value) {
        try {
            Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
            f.set(target instanceof Class ? null : target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) {
        return read(canvas, name);
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        write(canvas, name, value);
    }

    void setStatic(String name, Object value) {
        write(GameCanvas.class, name, value);
    }

    int state() {
        return num("state");
    }

    MenuScreen menu() {
        return (MenuScreen) get("menu");
    }

    Player player() {
        return (Player) get("player");
    }

    void key(int code) {
        canvas.keyPressed(code);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition. */
    void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            pause(5);
        }
    }

    void waitState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the menu's roll has ended; only then do its items move. */
    void waitMenuStill() {
        waitFor("the menu to stand still", new Condition() {
            public boolean holds() {
                return menu().rollStep == 0 && menu().rollDirection <= 0;
            }
        });
    }

    /** Back to the main items from whatever screen, dialog or submenu is open, then rolls to the item. */
    void select(int item) {
        if (num("dialogMode") > 0 || menu().mode != 0) {
            key(RIGHT_SOFT);
            waitFor("the items", new Condition() {
                public boolean holds() {
                    return menu().mode == 0;
                }
            });
        }
        waitMenuStill();
        if (menu().submenuOpen == 1) {
            key(RIGHT_SOFT);
        }
        for (int i = 0; i < 8 && menu().selectedItem != item; i++) {
            waitMenuStill();
            key(RIGHT);
        }
        if (menu().selectedItem != item) {
            throw new AssertionError("menu item " + item + " not reached");
        }
        waitMenuStill();
    }

    /** Waits on the select screen until the highlighted ship has flown in and keys are taken. */
    void waitShipIn() {
        waitState(8);
        waitFor("the ship to fly in", new Condition() {
            public boolean holds() {
                Player ship = ((Player[]) get("actors"))[num("shipIndex")];
                return ship.movePhase == 1 && ship.tick > 0 && num("busyFlag") == 0;
            }
        });
    }

    /** From the start screen (sound off) through the story intro to the main menu. */
    void toMenu() {
        if (state() == 0) {
            key(RIGHT_SOFT);
        }
        waitState(9);
        while (state() == 9) {
            key(FIRE);
            pause(20);
        }
        waitState(1);
    }
}
