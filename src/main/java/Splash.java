import javax.microedition.lcdui.Graphics;

/**
 * The start screen, which asks whether to play with sound (state 0), and the exit notice, which
 * offers the link before the game quits (state 110).
 */
public final class Splash {
    private static GameListener canvas;

    public Splash(GameListener canvas) {
        Splash.canvas = canvas;
    }

    public static void paintSoundQuestion(Graphics g) {
        Config.clear(g, 0, Config.screenWidth, Config.screenHeight);
        paintQuestion(g, "\u662F\u5426\u5F00\u542F\u58F0\u97F3\uFF1F", "\u5F00\u542F", "\u5173\u95ED");
    }

    public static void paintNotice(Graphics g) {
        Config.clear(g, 0, Config.screenWidth, Config.screenHeight);
        paintQuestion(g, "\u8BBF\u95EE\u66F4\u591A\u7CBE\u5F69\u6E38\u620F\uFF1F", "\u8BBF\u95EE", "\u9000\u51FA");
    }

    private static void paintQuestion(Graphics g, String question, String left, String right) {
        Config.drawText(g, question, Config.screenWidth / 2, Config.screenHeight / 2 - 10,
                Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Config.font);
        Config.drawText(g, left, 3, Config.screenHeight - 20, 0, 0, 0xFFFFFF, Config.font);
        Config.drawText(g, right, Config.screenWidth - 3, Config.screenHeight - 20, Graphics.TOP | Graphics.RIGHT, 0,
                0xFFFFFF, Config.font);
    }

    /** The sound question: the left soft key turns sound on and plays the jingle, the right one leaves it off. */
    public static void keyPressed(int keyCode) {
        if (keyCode == -6) {
            GameCanvas.soundOff = 0;
            canvas.playMusic(4);
        } else if (keyCode == -7) {
            GameCanvas.soundOff = 1;
        } else {
            return;
        }
        canvas.setNextState((byte) 9, (byte) 2, (byte) 1);
    }
}
