import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private byte mode = 0;
    private static int tickCount;
    public static int stage;
    public static byte difficulty = 1;
    public SoundPlayer renderer;
    private PlayerSprite player;
    public static Image[] effectImages;
    public static Image[] backgroundImages;
    public static int score;
    public static Vector messages;
    private byte active = 1;  // Thread running flag
    public static int[] bonusCounts;
    private int scrollIndex;
    private int[] scores;
    private int[] scoresSecond;  // High scores list
    private byte listIndex;  // List type: 0 for second table, otherwise main table
    private RecordStore recordStore;
    private byte savedMenu;
    private String[] names;
    private String[] challengeLabels;  // Names
    private int[] levelThresholds;  // Level thresholds
    private byte insertedRank;     // Position of newly inserted rank
    private byte animPhase;


    private static void drawColoredRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // drawRect outlines w+1 by h+1 pixels, one more than the given size.
        g.drawRect(x, y, w, h);
    }

    public final int getWidth2() {
        return player.width;
    }

    public final int getHeight2() {
        return player.height;
    }

    private static void readInts(DataInputStream in, int[] arr) throws IOException {
        // The byte counter limits these helpers to arrays of at most 127 elements.
        for (byte i = 0; i < arr.length; i += 1) {
            arr[i] = in.readInt();
        }
    }

    private static void writeInts(DataOutputStream out, int[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i += 1) {
            out.writeInt(arr[i]);
        }
    }

    private static void readStrings(DataInputStream in, String[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i += 1) {
            arr[i] = in.readUTF();
        }
    }

    private static void writeStrings(DataOutputStream out, String[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i += 1) {
            out.writeUTF(arr[i]);
        }
    }

    private void loadRecords() {
        String cur = "SaveData";
        try {
            byte[] buffer;
            recordStore = RecordStore.openRecordStore(cur, true);
            // getRecordSize throws when record 1 does not exist yet, so a fresh store skips every
            // read below and all fields keep their current values.
            recordStore.getRecordSize(1);

            buffer = recordStore.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(bin);
            DataInputStream dataInputStream;
            // Field order here must match saveRecords exactly, because the record stores no
            // lengths or tags. Each array is filled to its own current length, so arrays must have
            // the same sizes when saving and loading.
            savedMenu = (dataInputStream = in).readByte();
            this.savedScore = dataInputStream.readInt();
            this.savedByteOne = dataInputStream.readByte();
            this.savedByteTwo = dataInputStream.readByte();
            GameCanvas.readInts(dataInputStream, this.scores);
            GameCanvas.readStrings(dataInputStream, names);
            GameCanvas.readInts(dataInputStream, this.scoresSecond);
            GameCanvas.readStrings(dataInputStream, this.challengeLabels);

            in.close();
            bin.close();
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private void saveRecords() {
        String cur = "SaveData";
        try {
            recordStore = RecordStore.openRecordStore(cur, true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            DataOutputStream dataOutputStream;
            (dataOutputStream = out).writeByte(this.savedMenu);
            dataOutputStream.writeInt(GameCanvas.score);
            dataOutputStream.writeByte(this.savedByteOne);
            dataOutputStream.writeByte(this.savedByteTwo);
            GameCanvas.writeInts(dataOutputStream, this.scores);
            GameCanvas.writeStrings(dataOutputStream, this.names);
            GameCanvas.writeInts(dataOutputStream, this.scoresSecond);
            GameCanvas.writeStrings(dataOutputStream, this.challengeLabels);
            byte[] buffer = bout.toByteArray();
            // setRecord only replaces an existing record 1, and any exception from it goes to the
            // catch below.
            recordStore.setRecord(1, buffer, 0, buffer.length);

            out.close();
            bout.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("rms_Write_RMS have error.").append(e.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Works on exactly five entries, so both arrays need at least five elements.
     */
    private void insertRank(int score, String name, int[] scores, String[] names) {
        boolean inserted = true;

        // Create temp arrays
        int[] tempScores = new int[5];
        String[] tempNames = new String[5];

        // Copy current ranks
        for (byte i = 0; i < 5; i++) {
            tempScores[i] = scores[i];
            tempNames[i] = names[i];
        }

        // Find insertion point and update leaderboard
        for (byte i = 0; i < 5; i++) {
            // The >= places a new score above any equal score already listed, and the stored entry
            // at index 4 drops off. For example, inserting 30 into {50,40,30,20,10} gives
            // {50,40,30,30,20} with insertedRank 2.
            if (score >= tempScores[i] && inserted) {
                // Shift lower ranks
                for (byte j = 4; j > i; j--) {
                    tempScores[j] = tempScores[j - 1];
                    tempNames[j] = tempNames[j - 1];
                }

                // Insert new score
                tempScores[i] = score;
                tempNames[i] = name;
                this.insertedRank = i;

                // Only insert once
                inserted = false;
                name = "";
                score = 0;
            }
        }

        // Copy results back
        for (byte i = 0; i < 5; i++) {
            scores[i] = tempScores[i];
            names[i] = tempNames[i];
        }
    }

    public final void submitScore(String nameInput) {
        // A listIndex of 0 selects the second table and its labels. Any other value selects the
        // main table.
        if (this.listIndex == 0) {
            this.insertRank(score, nameInput, this.scoresSecond, this.challengeLabels);
        } else {
            this.insertRank(score, nameInput, this.scores, this.names);
        }
    }

    public final void resetState() {
        this.exitFlag = 0;
        this.scrollIndex = 0;
        this.active = 1;
        this.levelThresholds = new int[]{-260, -250, -240, -260, -250, -240, -220, -200, -150, -120, -90, -60, -40, -20, -10, 0};

        this.setState((byte) 13);
    }

    // Decrement the countdown while it is not negative
    private void tickCountdown() {
        // The countdown stops at -1. For example, starting from 2 it goes 1, 0, -1 and then stays
        // there.
        if (this.animPhase >= 0) {
            this.animPhase = (byte) (this.animPhase - 1);
        }
    }

    // Handle hide notify - pause player
    protected final void hideNotify() {
        try {
            // 400 is the MMAPI Player.STARTED state. Any exception, such as a missing renderer, is
            // ignored so the running flag below is still cleared.
            if (GameCanvas.difficulty == 0 && this.renderer.player.getState() == 400) {
                this.renderer.stop();
            }
        } catch (Exception e) {
        }

        this.active = 0;
    }

    // Handle show notify - nothing to do
    protected final void showNotify() {
    }

    // Set dialog by type
    private void setDialogType(byte type) {
        this.dialogMode = type;
        // Types other than 1, 2 and 3 keep the previous message.
        if (this.dialogMode != 1 && this.dialogMode != 3) {
            if (this.dialogMode == 2) {
                this.dialogMessage = "\u786e\u5b9a\u56de\u4e3b\u83dc\u5355";  // Return to main
            }
        } else {
            this.dialogMessage = "\u786e\u5b9a\u9000\u51fa\u6e38\u620f";  // Exit game
        }
    }

    // Clear dialog
    private void clearDialog() {
        this.dialogMode = -1;
        this.dialogMessage = null;
    }

    private void handleBack() {
        if (GameCanvas.difficulty == 0) {
            try {
                if (this.renderer.player.getState() == 400) {
                    this.renderer.stop();
                }
            } catch (Exception e) {
            }
        }
        this.setState((byte) 110);
    }

    private byte savedByteOne;
    private byte savedByteTwo;
    private byte exitFlag;
    private int savedScore;
    private byte dialogMode;    // -1=no dialog, 1 or 3=exit, 2=back to menu
    private String dialogMessage;  // Dialog message

}
