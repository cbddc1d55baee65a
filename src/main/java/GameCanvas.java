import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The game's main canvas: holds its state, assets and setup.
public final class GameCanvas extends Canvas
implements GameListener, Runnable
{

    private byte runState = 0;
    private static int tick;
    private MIDlet midlet;
    private ResourceLoader loader;
    public static int frameCount;
    private Image background;
    public static byte gameMode = 1;
    public static int totalScore = 0;
    public Renderer renderer;
    private Image[] tileImages;
    private byte screenIndex;
    private byte stage;
    private MenuScreen menu;
    private byte selection;
    private byte selectionCount;
    private Controller controller;
    private Player player;
    public static Image[] playerImages;
    public static Image[] enemyImages2;
    public static Image[] bulletImages;
    public static Image[] blastImages;
    public static Image[] effectImages;
    public static Image[] backgroundImages;
    private Image[] hudImages;
    private HudPanel hud;
    public static int score;
    private Enemy[] enemies;
    private static Image[][] enemyImages;
    private int currentIndex;
    private int[] eventSequence;
    private int eventIndex;
    private byte stepX;
    private byte stepY;
    private int[][] positions;
    private byte positionCount;
    private Image[] headImages;
    public static Vector messages;
    private Image logo;
    private Image[] menuImages;
    private byte counter;
    private byte menuCursor;
    private byte active;
    private byte queuedState;
    private byte nextSubState;
    private byte savedState;
    private byte levelType;
    private Player[] actors;
    private Image[] cloudImages;
    private Vector helpLines;
    private byte introPhase;
    private byte barWidth;
    private byte offsetY;
    private String stageNames[] = {
        "\u514B\u745E\u65AF\u661F\u7403", "\u5DF4\u65AF\u514B\u62C9\u661F\u7403", "\u5E03\u83B1\u5E15\u96C5\u661F\u7403", "\u798F\u8033\u5E93\u65AF\u661F\u7403", "\u4F0A\u5229\u65AF\u661F\u7403", "\u6311\u6218\u6A21\u5F0F", "", "", "", "\u6311\u6218\u6A21\u5F0F"
    }
    ;
    private byte blinkX;
    private byte blinkY;
    private byte laneTable[];
    private int moveDelays[];
    private byte highlightFlag;
    private int moveSpeed;
    private byte lastDirection;
    private byte cooldown;
    private int lineX[];
    private int progressPercent;
    private byte busyFlag;
    private int gauges[][];
    private String textLines[];
    private int level;
    private String messageKeys[];
    private byte activeIndex;
    private byte lineCount;
    private byte charWidths[];
    private byte buttonCount;
    private byte cellWidth;
    private byte lineHeight;
    private String currentLine[];
    private String lineTexts[];
    private byte mapId;
    private byte mapVariant;
    private int areaWidth;
    private int areaHeight;
    private byte buttonIndex;
    private byte textY;
    private int charIndex;
    private int lineIndex;
    // Black with rising alpha, used for fades
    private int fillColors[] = {
        0, 0x11000000, 0x22000000, 0x33000000, 0x44000000, 0x55000000, 0x66000000, 0x77000000, 0x88000000, 0x99000000, 
        0xaa000000, 0xbb000000, 0xcc000000, 0xdd000000, 0xee000000, 0xff000000, 0xff000000
    }
    ;
    private int fillPixels[];
    private int screenWidth;
    private int screenHeight;
    private int fillColor;
    private byte lastSpawnType;
    private byte moveTable[][];
    private byte currentPattern[];
    private byte bonusLevel;
    public static int bonusCounts[];
    private int bonusPhase;
    private int delays[];
    private byte barLevel;
    private int scrollIndex;
    private int gaps[];
    private byte bonusIndex;
    private HudPanel resultSprites[];
    private int bonusScores[];
    private byte weights[] = {
        3, 3, 6, 5, 4, 6, 1, 1, 1, 1, 
        3, 2, 2, 3, 8, 1, 1, 6, 1
    }
    ;
    private int resultScore;
    private int slideX;
    /**
     * Five slots, the same count as scoresSecond, names and challengeLabels.
     */
    private int scores[] = {
        0, 0, 0, 0, 0
    }
    ;
    private int scoresSecond[] = {
        0, 0, 0, 0, 0
    }
    ;
    private byte savedByteOne;
    private byte savedByteTwo;
    private int savedScore;
    private byte listIndex;
    private RecordStore recordStore;
    private byte savedMenu;
    private String names[] = {
        "\u5267\u60C5", "\u5267\u60C5", "\u5267\u60C5", "\u5267\u60C5", "\u5267\u60C5"
    }
    ;
    private String challengeLabels[] = {
        "\u6311\u6218", "\u6311\u6218", "\u6311\u6218", "\u6311\u6218", "\u6311\u6218"
    }
    ;
    private byte exitFlag;
    private int levelThresholds[];
    private byte insertedRank;
    private byte animPhase;
    private byte dialogMode;
    private String dialogMessage;
    private int spriteOffsets[] = {
        1, 52, 1, 0, 34, 34, 2, 0, 16, 1, 
        52, 2, 0, 34, 31, 2, 0, 15
    }
    ;
    /**
     * Builds the canvas in a fixed order: field defaults, the loader, stage 1, the save store, the
     * fill buffer, font metrics, then the worker thread and key input.
     */
    public GameCanvas(MIDlet midlet)
    {
        stage = 1;
        currentIndex = -1;
        stepX = 1;
        stepY = 1;
        active = 1;
        queuedState = 0;
        nextSubState = -1;
        savedState = 0;
        levelType = 0;
        actors = null;
        cloudImages = null;
        helpLines = null;
        introPhase = 0;
        barWidth = 0;
        offsetY = 0;
        blinkX = 0;
        blinkY = 0;
        laneTable = null;
        moveDelays = null;
        highlightFlag = 0;
        moveSpeed = 0;
        lastDirection = -1;
        cooldown = 0;
        lineX = null;
        progressPercent = 0;
        busyFlag = 0;
        gauges = null;
        textLines = null;
        level = 0;
        messageKeys = null;
        activeIndex = -1;
        lineCount = -1;
        charWidths = null;
        buttonCount = -1;
        cellWidth = 0;
        lineHeight = 0;
        currentLine = null;
        lineTexts = null;
        mapId = -1;
        mapVariant = -1;
        areaWidth = 0;
        areaHeight = 60;
        buttonIndex = 0;
        textY = 50;
        charIndex = 0;
        lineIndex = 0;
        screenWidth = 240;
        screenHeight = 40;
        fillColor = -1;
        lastSpawnType = 0;
        moveTable = null;
        currentPattern = null;
        bonusLevel = 0;
        gaps = null;
        bonusIndex = 0;
        resultSprites = null;
        bonusScores = null;
        resultScore = 0;
        slideX = 0;
        savedByteOne = 0;
        savedByteTwo = 0;
        savedScore = 0;
        listIndex = -1;
        savedMenu = -1;
        exitFlag = 0;
        levelThresholds = null;
        insertedRank = -1;
        animPhase = -1;
        dialogMode = -1;
        dialogMessage = null;
        this.midlet = midlet;
        // Static, so each new canvas resets the value shared by every instance.
        tick = 40;
        loader = new ResourceLoader();
        // Must follow the loader's creation on the line above, since stage data is loaded through
        // it.
        loadStage(stage);
        // Create the save store on first run, else load it
        try
        {
            // Passing true creates the store if absent. Any exception here is swallowed so
            // construction still finishes.
            recordStore = RecordStore.openRecordStore("Corvin", true);
            // An empty store is seeded with one zero byte. In a fresh store that record gets ID 1,
            // so later reads have a record to find.
            if(recordStore.getNumRecords() <= 0)
            {
                byte abyte0[] = new byte[1];
                abyte0[0] = 0;
                recordStore.addRecord(abyte0, 0, abyte0.length);
            } else
            {
                loadRecords();
            }
        }
        catch(Exception _ex) { }
        finally
        {
            try
            {
                // Runs whether the load succeeded or failed; a failed close is ignored too.
                recordStore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        // fillColors[0] is 0, a fully transparent black, so the buffer starts with no fade
        // applied.
        fillPixelBuffer(fillColors[0]);
        // Cell width is one character's width plus 2 pixels of spacing, e.g. a 12-pixel glyph
        // gives 14. The byte cast wraps widths above 125 to negative values.
        cellWidth = (byte)(Fonts.font.charWidth('\u5F3A') + 2);
        // Stored as a byte, so font heights above 127 would wrap.
        lineHeight = (byte)Fonts.font.getHeight();
        setFullScreenMode(true);
        (new Thread(this)).start();
        new KeyInput(this);
    }

}
