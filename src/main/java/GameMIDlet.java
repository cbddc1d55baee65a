import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one canvas, made current. Also holds the name entry shown when a game ends and
 * opens the "more games" link.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {
    public Display display;
    public Displayable mainScreen;
    private GameListener game;

    protected void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new GameCanvas(this);
        }
        display.setCurrent((Displayable) game);
    }

    protected void pauseApp() {
        ((GameCanvas) game).hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Builds the name entry: OK hands the name to the records table. */
    public final void prepareMainScreen() {
        TextBox box = new TextBox("\u8BF7\u8F93\u5165\u540D\u5B57", "", 8, TextField.ANY);
        box.addCommand(new Command("OK", Command.OK, 1));
        box.setCommandListener(this);
        mainScreen = box;
    }

    public void commandAction(Command c, Displayable d) {
        game.submitScore(((TextBox) mainScreen).getString());
        game.resetState();
        display.setCurrent((Displayable) game);
    }

    /** Opens the link given by the application property More-Games-URL; the game goes on if it cannot. */
    public final void openLink() {
        String link = getAppProperty("More-Games-URL");
        try {
            if (link != null) {
                platformRequest(link);
            }
        } catch (Exception e) {
        }
    }
}
