/*
 * Runs a shooting game on a MIDP canvas as a state machine keyed by the byte field state. The
 * run() thread advances the current state once every frame of about 40 ms, paint() draws it, and
 * keyPressed/keyReleased change it. Screen changes go through setNextState, which enters loading
 * state 2: that state frees one resource group with releaseResources, loads another with loadStage
 * as progressPercent climbs, starts music and then switches to targetState. During play,
 * updateFrame moves enemies and enemy shots, resolves hits and walks eventSequence to spawn fixed
 * enemy groups through placeEnemies; it also opens dialogs, the game over screen or the results
 * tally. Both ranking tables and the Continue data live in record 1 of one RecordStore, read in
 * the constructor and written by saveRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's main canvas: holds its state, assets and setup.
public final class GameCanvas extends Canvas
implements GameListener, Runnable
{

    /**
     * Current screen state, which paint, keyPressed and run each switch on. Only setState writes
     * it, and that also zeroes frameCount, so every state starts its frame timers from 0.
     */
    private byte state = 0;
    /**
     * Target frame length in milliseconds for the run loop. The constructor sets it to 40, so the
     * loop runs at most about 25 updates per second.
     */
    private static int tick;
    private GameMIDlet midlet;
    private ResourceLoader loader;
    /**
     * Frames counted by run while the game is neither hidden nor showing a dialog. It wraps to 0
     * past 1000, and many steps reset it to time their own phases, such as banner waits, result
     * pauses and blinking text.
     */
    public static int frameCount;
    private Image background;
    /** 1 while the sound is switched off, 0 while it is on. */
    public static byte soundOff = 1;
    /** Sound volume, 0..100 in steps of 20. */
    public static int volume = 0;
    /**
     * Music player replaced by playMusic and closed by several exit and release paths. It stays
     * null until playMusic first runs with sound on, which is why some callers test it first.
     */
    public Renderer renderer;
    /**
     * Image set of the current full-screen mode: 11 images from intro.c in the story state 9, or
     * 15 from select.c in ship selection state 8. Release ids 2 and 4 drop it.
     */
    private Image[] tileImages;
    /**
     * Step of the story intro in state 9. Steps 0 and 1 type text lines, 2 to 5 slide pictures in,
     * and 6 waits for fire to go to the menu.
     */
    private byte screenIndex;
    /**
     * Stage number, 1 to 5 in the story and 10 in the other mode picked from the submenu. It
     * selects the event sequence, the enemy lineup, the boss, the music track and the banner name
     * at stageNames[stage - 1].
     */
    private byte stage;
    private MenuScreen menu;
    /**
     * Ship selection step: 1 browsing, 2 chosen and flashing white, 3 the chosen ship flying up
     * until loading starts. loadStage(4) sets it to 1.
     */
    private byte selectPhase;
    /**
     * Index of the highlighted ship on the selection screen. It wraps within 0..2.
     */
    private byte shipIndex;
    /**
     * Background object built from bg.c at 45 percent of the play load and kept across stages. It
     * is updated every play, banner, results and records frame, and the results screen writes its
     * dimLevel.
     */
    private Controller controller;
    /**
     * The ship in play. It is kept from one stage to the next, so lives, bombs and score carry
     * over, and release id 5 drops it.
     */
    private Player player;
    /**
     * Sprite sets kept in statics. loadShipImages fills the shot, ship and shield sets,
     * loadStage(5) the blast, bomb and item sets, and release ids 4 and 5 clear them.
     */
    public static Image[] shotImages;
    public static Image[] itemImages;
    public static Image[] blastImages;
    public static Image[] bombImages;
    public static Image[] shipImages;
    public static Image[] shieldImages;
    /**
     * HUD pieces from hud.c (13 images): charge and charge-step pips, life and bomb icons, the
     * result row icons 3 to 5, the grade stamps 6 to 8, and the soft-key background 9 with labels
     * 10 to 12.
     */
    private Image[] hudImages;
    /**
     * Digit display built from num.c. It shows the score in play and on the results screen, and
     * its images 10 onward also give the bomb count icons.
     */
    private HudPanel hud;
    public static int score;
    /**
     * Pool of enemy slots built for each stage by loadEnemies. Every event uses a fixed range of
     * slot numbers, and done 0 marks a slot as live; slot 40 always holds the stage boss.
     */
    private Enemy[] enemies;
    /**
     * Enemy sprites by group. Group 1 holds the current stage's boss frames, and group 8 holds
     * several larger enemies and parts read at fixed indexes by drawScene.
     */
    private static Image[][] enemyImages;
    /**
     * Event id read from eventSequence at the start of each event step. placeEnemies switches on
     * it, and -1 marks the end of the sequence.
     */
    private int currentEvent;
    private int[] eventSequence;
    /**
     * Position in eventSequence. It moves on only when the current event's advance rule is met,
     * and it stays on the final -1 for the rest of the stage.
     */
    private int eventIndex;
    /** The game can only be paused while this is 0. */
    private byte actionFlag;
    /**
     * 0 while the current event still has to place its group, 1 once placeEnemies has run for it.
     */
    private byte groupPlaced;
    /**
     * Spawn points for event 6 (positionCount picks the row, then moves on) and for events 7 and
     * 8, which read rows 0 and 3.
     */
    private int[][] positions;
    private byte positionCount;
    private Image[] headImages;
    /**
     * Enemy bullets, moved and tested in updateFrame and drawn last by drawScene. loadEvents gives
     * every stage a new empty Vector.
     */
    public static Vector enemyShots;
    /**
     * Overlay image: other.c index 1 for state 5, index 4 for the game over state 6. State 5 draws
     * a different soft-key set when it is null.
     */
    private Image logo;
    /**
     * Pause screen images from pause.c: strip cell 0, arrows 1 and 2, the page title 4, the
     * backdrop 5, and 3 as a soft-key label.
     */
    private Image[] pauseImages;
    /**
     * Pause page: 0 the symbol strip, 1 the volume bars, 2 the help text.
     */
    private byte pausePage;
    /**
     * Highlighted pause symbol, wrapping within 0..3. Fire acts on it: 0 asks before returning to
     * the menu, 1 resumes play, 2 opens volume and 3 opens help.
     */
    private byte menuCursor;
    /**
     * 0 after hideNotify. While it is 0, run skips all updates, typed text stops advancing, paint
     * adds the paused box, and only the right soft key is read.
     */
    private byte active;
    /**
     * Load request for the loading state: loadId is passed to loadStage, releaseId to
     * releaseResources, and targetState is entered at 100 percent. run sets the first two back to
     * -1 when loading ends.
     */
    private byte loadId;
    private byte releaseId;
    private byte targetState;
    /**
     * 0 restores saved lives, bombs and score when play assets load (Continue); -1 starts with 3
     * lives and a score of 0.
     */
    private byte levelType;
    /**
     * The three preview ships on the selection screen, indexed by shipIndex; only the highlighted
     * one is updated and drawn.
     */
    private Player[] actors;
    private Image[] cloudImages;
    /**
     * Pause help text as pages of 16 lines from help.txt; only page 0 is drawn.
     */
    private Vector helpLines;
    /**
     * Stage banner (state 11): introPhase runs 0 to 4, barWidth widens and then narrows the white
     * line, and offsetY slides the stage name up and back.
     */
    private byte introPhase;
    private byte barWidth;
    private byte offsetY;
    /**
     * Banner text indexed by stage - 1, so stage 10 reads the tenth entry.
     */
    private String stageNames[] = {
        "\u514B\u745E\u65AF\u661F\u7403", "\u5DF4\u65AF\u514B\u62C9\u661F\u7403", "\u5E03\u83B1\u5E15\u96C5\u661F\u7403", "\u798F\u8033\u5E93\u65AF\u661F\u7403", "\u4F0A\u5229\u65AF\u661F\u7403", "\u6311\u6218\u6A21\u5F0F", "", "", "", "\u6311\u6218\u6A21\u5F0F"
    }
    ;
    /**
     * Set to 1 on an arrow press, which draws that arrow one pixel lower. run clears it a few
     * frames later, so the press shows briefly.
     */
    private byte leftPressed;
    private byte rightPressed;
    /**
     * Ship ids for the five strip cells on the selection screen. The middle cell (index 2) always
     * holds shipIndex, as the three orders that run picks show.
     */
    private byte shipOrder[];
    /**
     * Strip offsets per rollStep; one roll walks the indexes 1 to 8 and ends 60 pixels from the
     * start.
     */
    private int rollOffsets[];
    private byte rollStep;
    private int rollOffset;
    /**
     * Roll state: 4 slides the strip right using positive offsets, 6 slides it left using negated
     * offsets, and 0 or -1 is idle. Arrow keys are ignored until rollStep is back at 0.
     */
    private byte rollDirection;
    /**
     * Height of each black scan line drawn over the ship picture after a change of ship. It starts
     * at 4, which covers the picture completely, and drops by one on every second roll step.
     */
    private byte cooldown;
    /**
     * One x value per screen row for the star trail on the selection screen. run moves every value
     * down one row each frame and puts a new random x in row 0.
     */
    private int lineX[];
    /**
     * Loading progress from 0 to 100 in steps of 5. The loading milestones compare it with exact
     * values, so the step has to keep hitting them.
     */
    private int progressPercent;
    /**
     * On the selection screen, -1 while the preview ship is still climbing into place; selection
     * keys are read only when it is 0.
     */
    private byte busyFlag;
    /**
     * Intro animation rows; loadStage(2) describes their layout.
     */
    private int gauges[][];
    private String textLines[];
    /**
     * Frames the intro has spent on a fully typed line; at 40 the next line starts.
     */
    private int lineWait;
    private String messageKeys[];
    /**
     * Current dialog entry, and the number of entries read from the dialog file. Both are -1
     * before the first dialog.
     */
    private byte entryIndex;
    private byte entryCount;
    /**
     * Speaker per dialog entry: 0 shows head image 0, any other value shows the chosen ship's
     * head.
     */
    private byte speakers[];
    /**
     * Dialog panel growth from -1 to 2. Each frame in state 10 adds one, and text is typed only at
     * 2.
     */
    private byte dialogRise;
    /**
     * Advance per typed character: the font width of one fixed wide glyph plus 2 pixels. The same
     * value sets the chunk size of dialog pages.
     */
    private byte cellWidth;
    private byte lineHeight;
    /**
     * Text being typed, as lines or chunks. lineIndex picks the entry and charIndex counts how
     * many of its characters are shown.
     */
    private String currentLine[];
    private String entryTexts[];
    /**
     * Dialog ids for this stage (stage * 10 + 1 and + 2). Each is set to -1 once its dialog opens,
     * so it plays once.
     */
    private byte openingDialog;
    private byte closingDialog;
    /**
     * Dialog text box size: areaWidth is set when a dialog loads, and areaHeight 60 with the line
     * height fixes the rows per page.
     */
    private int areaWidth;
    private int areaHeight;
    private byte headIndex;
    /**
     * Distance of the dialog text from the bottom of the screen.
     */
    private byte textY;
    private int charIndex;
    private int lineIndex;
    // Black with rising alpha, used for fades
    private int fillColors[] = {
        0, 0x11000000, 0x22000000, 0x33000000, 0x44000000, 0x55000000, 0x66000000, 0x77000000, 0x88000000, 0x99000000, 
        0xaa000000, 0xbb000000, 0xcc000000, 0xdd000000, 0xee000000, 0xff000000, 0xff000000
    }
    ;
    /**
     * Block of tileWidth * tileHeight ARGB pixels that drawPanel blends over panels. It is
     * refilled only when a different fill colour is requested.
     */
    private int fillPixels[];
    /**
     * Size of the fill block: 240 by 40 gives 9600 pixels, which drawPanel tiles over larger
     * panels.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Colour now held in fillPixels; -1 until the constructor fills the block.
     */
    private int fillColor;
    private byte lastSpawnType;
    /**
     * Pause strip orders: itemOrders has one row per menuCursor, and itemOrder is the row shown,
     * swapped in when a roll ends.
     */
    private byte itemOrders[][];
    private byte itemOrder[];
    private byte bonusLevel;
    /**
     * Result counters: 0 counts enemies destroyed by contact with the ship, and 1 and 2 receive
     * lives and bombs at stage end. The results screen counts each one down to 0 while adding its
     * bonus.
     */
    public static int bonusCounts[];
    /**
     * Results screen step: 0 slides the panel in, 1 counts the bonuses, 2 waits 50 frames, and 3
     * slides out and opens state 5.
     */
    private int bonusPhase;
    /**
     * Points per unit of each counter, by the same index as bonusCounts: 10 per contact kill, 1000
     * per life, 500 per bomb and 100 for each of the other three.
     */
    private int bonusValues[];
    /**
     * Background dim level during results, raised by one per frame up to 10.
     */
    private byte barLevel;
    /**
     * Index into resultOffsets or recordOffsets; each frame moves it one step, sliding the panel
     * in or out.
     */
    private int scrollIndex;
    private int resultOffsets[];
    private byte bonusIndex;
    private HudPanel resultSprites[];
    private int bonusScores[];
    /**
     * Weight of each event id (0 to 18), read by event id. The sum over a stage's sequence divides
     * the contact kill count in the grade.
     */
    private byte weights[] = {
        3, 3, 6, 5, 4, 6, 1, 1, 1, 1, 
        3, 2, 2, 3, 8, 1, 1, 6, 1
    }
    ;
    /**
     * Grade: counters 3 to 5 plus contact kills as a percentage of the stage's total weight. Above
     * 90 shows stamp 6, above 80 stamp 7, and anything else stamp 8.
     */
    private int resultScore;
    private int slideX;
    /**
     * Story ranking of five scores matched by names; the menu shows rows 0 to 3.
     */
    private int scores[] = {
        0, 0, 0, 0, 0
    }
    ;
    /**
     * Ranking for the mode that starts at stage 10, matched by challengeLabels.
     */
    private int scoresSecond[] = {
        0, 0, 0, 0, 0
    }
    ;
    /**
     * Continue data, stored with the rankings and restored when a game starts with levelType 0.
     */
    private byte savedLives;
    private byte savedBombs;
    private int savedScore;
    /**
     * Ranking used when the game ends: 0 the stage-10 table, -1 the story table.
     */
    private byte listIndex;
    private RecordStore recordStore;
    /**
     * Stage that Continue resumes; only values above 0 let the Continue item start a game.
     */
    private byte savedStage;
    /**
     * Names stored with the story scores. Every entry starts with the same default label, and
     * insertRank shifts them with the scores.
     */
    private String names[] = {
        "\u5267\u60C5", "\u5267\u60C5", "\u5267\u60C5", "\u5267\u60C5", "\u5267\u60C5"
    }
    ;
    private String challengeLabels[] = {
        "\u6311\u6218", "\u6311\u6218", "\u6311\u6218", "\u6311\u6218", "\u6311\u6218"
    }
    ;
    /**
     * Set by the right soft key on the records screen; run then slides the panel out and returns
     * to the menu.
     */
    private byte exitFlag;
    /**
     * Vertical slide offsets for the records panel, set by resetState.
     */
    private int recordOffsets[];
    /**
     * Row just added to a ranking, which blinks red; -1 when the score did not make the table.
     */
    private byte insertedRank;
    /**
     * Shake countdown for the intro pictures: set to 5 on each impact and counted down by
     * tickCountdown, with -1 meaning no shake.
     */
    private byte animPhase;
    /**
     * Confirmation dialog: -1 none, 1 and 3 exit (3 saves first), 2 returns to the menu. While it
     * is positive, run freezes updates and paint shows only the dialog.
     */
    private byte dialogMode;
    private String dialogMessage;
    /**
     * Two poses of nine ints each for enemy kind 14, read at step * 9 + j * 3.
     */
    private int spriteOffsets[] = {
        1, 52, 1, 0, 34, 34, 2, 0, 16, 1, 
        52, 2, 0, 34, 31, 2, 0, 15
    }
    ;
    /**
     * Sets field defaults, builds the menu object, loads or creates the save record, prepares the
     * fill block and text metrics, turns on full-screen mode, and only then starts the frame
     * thread and the splash.
     */
    public GameCanvas(GameMIDlet midlet)
    {
        stage = 1;
        currentEvent = -1;
        actionFlag = 1;
        groupPlaced = 1;
        active = 1;
        loadId = 0;
        releaseId = -1;
        targetState = 0;
        levelType = 0;
        actors = null;
        cloudImages = null;
        helpLines = null;
        introPhase = 0;
        barWidth = 0;
        offsetY = 0;
        leftPressed = 0;
        rightPressed = 0;
        shipOrder = null;
        rollOffsets = null;
        rollStep = 0;
        rollOffset = 0;
        rollDirection = -1;
        cooldown = 0;
        lineX = null;
        progressPercent = 0;
        busyFlag = 0;
        gauges = null;
        textLines = null;
        lineWait = 0;
        messageKeys = null;
        entryIndex = -1;
        entryCount = -1;
        speakers = null;
        dialogRise = -1;
        cellWidth = 0;
        lineHeight = 0;
        currentLine = null;
        entryTexts = null;
        openingDialog = -1;
        closingDialog = -1;
        areaWidth = 0;
        areaHeight = 60;
        headIndex = 0;
        textY = 50;
        charIndex = 0;
        lineIndex = 0;
        tileWidth = 240;
        tileHeight = 40;
        fillColor = -1;
        lastSpawnType = 0;
        itemOrders = null;
        itemOrder = null;
        bonusLevel = 0;
        resultOffsets = null;
        bonusIndex = 0;
        resultSprites = null;
        bonusScores = null;
        resultScore = 0;
        slideX = 0;
        savedLives = 0;
        savedBombs = 0;
        savedScore = 0;
        listIndex = -1;
        savedStage = -1;
        exitFlag = 0;
        recordOffsets = null;
        insertedRank = -1;
        animPhase = -1;
        dialogMode = -1;
        dialogMessage = null;
        this.midlet = midlet;
        // 40 ms per frame in the run loop.
        tick = 40;
        loader = new ResourceLoader();
        // stage is 1 here, so this only creates the menu object; its images load later with id 3.
        loadStage(stage);
        // Create the save store on first run, else load it
        try
        {
            recordStore = RecordStore.openRecordStore("SaveData", true);
            // A new store gets a one-byte record, which takes record id 1, so saveRecords can
            // later overwrite it with setRecord(1, ...). Any error here is swallowed and the
            // defaults stay.
            if(recordStore.getNumRecords() <= 0)
            {
                byte abyte0[] = new byte[1];
                abyte0[0] = 0;
                recordStore.addRecord(abyte0, 0, abyte0.length);
            } else
            {
                // loadRecords opens and closes the store itself; a short record stops it partway
                // with the fields read so far kept.
                loadRecords();
            }
        }
        catch(Exception _ex) { }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        // Entry 0 is fully transparent black, so fillColor holds a real colour before the first
        // drawPanel call.
        fillPixelBuffer(fillColors[0]);
        // All typed text uses this fixed cell width, whatever the actual width of each glyph.
        cellWidth = (byte)(Config.font.charWidth('\u5F3A') + 2);
        lineHeight = (byte)Config.font.getHeight();
        setFullScreenMode(true);
        (new Thread(this)).start();
        new Splash(this);
    }

	/**
	 * Clears to black for the dialog and white otherwise, draws the view for state, and then draws
	 * the paused box on top while active is 0.
	 */
	protected final void paint(Graphics gfx) {
		// yes/no confirmation dialog
		if (dialogMode > 0) {
			Config.clear(gfx, 0, Config.screenWidth, Config.screenHeight);
			gfx.setColor(0xFFFFFF);
			gfx.setFont(Config.font);
			Config.drawText(gfx, dialogMessage, Config.screenWidth / 2, Config.screenHeight / 2 - 30,
					Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Config.font);
			String[] labels = { "\u662F", "\u5426" };
			Config.drawText(gfx, labels[0], 3, Config.screenHeight - 20, 0, 0, 0xFFFFFF, Config.font);
			Config.drawText(gfx, labels[1], Config.screenWidth - Config.font.stringWidth(labels[1]), Config.screenHeight - 20,
					0, 0, 0xFFFFFF, Config.font);
			return;
		}

		Config.clear(gfx, 0xFFFFFF, Config.screenWidth, Config.screenHeight);
		switch (state) {
		case 0:
			Splash.paintSoundQuestion(gfx);
			break;
		case 1:
			// The menu object exists from the constructor on, but its image arrays are null until
			// loadStage(3), so the backdrop is skipped until then.
			if (menu != null) {
				if (menu.images != null) {
					gfx.drawImage(menu.images[0], 0, 0, 0);
					gfx.drawImage(menu.images[1], 0, 0, 0);
					// The decorations belong only to the main strip (mode 0); the other modes draw
					// their own panel on top.
					if (menu.mode == 0) {
						gfx.drawImage(menu.images[3], -15, -10, 0);
						gfx.drawImage(menu.images[2], 180, -2, 0);
						gfx.drawImage(menu.images[5], 0, 5, 0);
						gfx.drawImage(menu.images[4], Config.screenWidth - menu.images[4].getWidth(), 20, 0);
					}
				}
				switch (menu.mode) {
				case 0: {
					// The arrows move down by the press offsets, which run clears a couple of
					// frames later.
					gfx.drawImage(menu.images[7], 10, 213 + menu.leftPressed, 0);
					gfx.drawImage(menu.images[8], 147, 264 + menu.rightPressed, 0);
					int cellWidth = menu.images[6].getWidth() - 15;
					// With cellWidth 60 the strip starts at -60 - 48 = -108, so the first cell
					// sits off-screen to the left and rollOffset slides the strip in.
					int startX = -cellWidth - (cellWidth << 2) / 5;
					gfx.setFont(Config.font);
					gfx.setColor(0xFFFFFF);
					// Without the submenu the strip has eight cells, one per menu item; with it
					// open, five cells hold the two submenu choices.
					if (menu.submenuOpen == 0) {
						for (int i = 0; i < 8; i++) {
							byte item = menu.itemOrder[i];
							int cellX = startX + i * cellWidth + 5 + menu.rollOffset;
							gfx.drawImage(menu.images[6], cellX, 240, 0);
							// The lit image shows only when the item is selected and rollStep
							// is 0. Page 0 reads wzImages[item] and [item + 14]; page 1 reads
							// [item + 12] and [item + 26], so wzImages must be long enough for
							// both pages.
							if (item == menu.selectedItem && menu.rollStep == 0) {
								gfx.drawImage(menu.wzImages[item], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							} else {
								gfx.drawImage(menu.wzImages[item + 14], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							}
						}
					} else if (menu.submenuOpen == 1) {
						for (int i = 0; i < 5; i++) {
							byte item = menu.submenuOrder[i];
							int cellX = startX + i * cellWidth + 5 + menu.rollOffset;
							gfx.drawImage(menu.images[6], cellX, 240, 0);
							if (item == menu.submenuChoice && menu.rollStep == 0) {
								gfx.drawImage(menu.wzImages[item + 12], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							} else {
								gfx.drawImage(menu.wzImages[item + 26], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							}
						}
						// The open submenu also draws panel 0.
						menu.drawPanel(gfx, (byte) 0);
					}
					menu.drawPanel(gfx, (byte) 1);
					break;
				}
				case 2:
					// Ranking screen: a title frame, a mirrored pair of ornaments, and four rows.
					gfx.drawImage(menu.images[12], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.images[14], Config.screenWidth / 2 - 45, 50, Graphics.HCENTER | Graphics.VCENTER);
					Config.drawMirrored(gfx, menu.images[14], Config.screenWidth / 2 + 40, 42, 0);
					gfx.setColor(0xFFFFFF);
					gfx.setFont(Config.font);
					// Tab 0 lists the story names and scores, tab 1 the stage-10 labels and
					// scores.
					if (menu.rankingTab == 0) {
						gfx.drawImage(menu.wzImages[8], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
						for (int i = 0; i < 4; i++) {
							int rowOffset;
							// Even rows move right and odd rows left by spacings[step], so as run
							// steps through spacings the rows slide in from both sides.
							if (i % 2 == 0) {
								rowOffset = menu.spacings[menu.step];
							} else {
								rowOffset = -menu.spacings[menu.step];
							}
							gfx.drawImage(menu.images[13], Config.screenWidth / 2 + rowOffset, 105 + i * 50,
									Graphics.HCENTER | Graphics.VCENTER);
							gfx.drawImage(menu.images[i + 15], rowOffset + 35, 96 + i * 50, 0);
							gfx.drawString(names[i], rowOffset + 60, 97 + i * 50, 0);
							gfx.drawString(Integer.toString(scores[i]), rowOffset + 210, 97 + i * 50,
									Graphics.TOP | Graphics.RIGHT);
						}
					} else {
						gfx.drawImage(menu.wzImages[9], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
						for (int i = 0; i < 4; i++) {
							int rowOffset;
							if (i % 2 == 0) {
								rowOffset = menu.spacings[menu.step];
							} else {
								rowOffset = -menu.spacings[menu.step];
							}
							gfx.drawImage(menu.images[13], Config.screenWidth / 2 + rowOffset, 105 + i * 50,
									Graphics.HCENTER | Graphics.VCENTER);
							gfx.drawImage(menu.images[i + 15], rowOffset + 35, 96 + i * 50, 0);
							gfx.drawString(challengeLabels[i], rowOffset + 60, 97 + i * 50, 0);
							gfx.drawString(Integer.toString(scoresSecond[i]), rowOffset + 210, 97 + i * 50,
									Graphics.TOP | Graphics.RIGHT);
						}
					}
					menu.drawPanel(gfx, (byte) 1);
					break;
				case 3:
					gfx.drawImage(menu.images[12], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					// The title image is the selected item's wzImages entry.
					gfx.drawImage(menu.wzImages[menu.selectedItem], Config.screenWidth / 2, 50,
							Graphics.HCENTER | Graphics.VCENTER);
					gfx.setColor(0xFFFFFF);
					gfx.setFont(Config.font);
					// Each volume step of 20 fills one more bar, so 60 fills three. Outline i
					// spans y = H-90-15i with height 15i+10, so every bottom lands on H-80. The
					// fill is inset inside it.
					for (int i = 0; i < volume / 20; i++) {
						gfx.fillRect(45 + i * 30 + 2, Config.screenHeight - 100 - i * 15 + 12, 15, i * 15 + 7);
					}
					gfx.setColor(0xFFFFFF);
					for (int i = 0; i < 5; i++) {
						gfx.drawRect(45 + i * 30, Config.screenHeight - 100 - i * 15 + 10, 18, i * 15 + 10);
					}
					menu.drawPanel(gfx, (byte) 1);
					break;
				case 4:
					gfx.drawImage(menu.images[12], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.wzImages[menu.selectedItem], Config.screenWidth / 2, 50,
							Graphics.HCENTER | Graphics.VCENTER);
					// Help text comes one page at a time by helpPage; null slots in a page are
					// skipped.
					if (menu.helpPages != null) {
						gfx.setColor(0xFFFFFF);
						gfx.setFont(Config.font);
						String[] pageText = (String[]) menu.helpPages.elementAt(menu.helpPage);
						for (int i = 0; i < pageText.length; i++) {
							if (pageText[i] != null) {
								Config.drawText(gfx, pageText[i], Config.screenWidth / 2, 110 + i * 25,
										Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Config.font);
							}
						}
					}
					menu.drawPanel(gfx, (byte) 1);
					break;
				case 5:
					gfx.drawImage(menu.images[12], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.wzImages[menu.selectedItem], Config.screenWidth / 2, 50,
							Graphics.HCENTER | Graphics.VCENTER);
					if (menu.aboutPages != null) {
						gfx.setColor(0xFFFFFF);
						gfx.setFont(Config.font);
						// The about screen shows only the first page, 23 pixels per line.
						String[] pageText = (String[]) menu.aboutPages.elementAt(0);
						for (int i = 0; i < pageText.length; i++) {
							if (pageText[i] != null) {
								Config.drawText(gfx, pageText[i], Config.screenWidth / 2, 80 + i * 23,
										Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Config.font);
							}
						}
					}
					menu.drawPanel(gfx, (byte) 1);
					break;
				default:
					break;
				}
			}
			break;
		case 2: {
			// loading progress bar
			gfx.setColor(0x000000);
			gfx.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
			gfx.setColor(0x492A01);
			gfx.drawLine(20, Config.screenHeight - 20, Config.screenWidth - 20, Config.screenHeight - 20);
			gfx.setColor(0xFF9200);
			// The bar covers the width minus 20-pixel margins. For a screen 240 wide at 50 percent
			// it ends at 20 + 200 * 50 / 100 = 120.
			int barEnd = 20 + (Config.screenWidth - 40) * progressPercent / 100;
			gfx.drawLine(20, Config.screenHeight - 20, barEnd, Config.screenHeight - 20);
			gfx.setColor(0x6E3D00);
			gfx.drawLine(20, Config.screenHeight - 20 - 1, barEnd, Config.screenHeight - 20 - 1);
			gfx.drawLine(20, Config.screenHeight - 20 + 1, barEnd, Config.screenHeight - 20 + 1);
			gfx.setColor(0x2C1900);
			gfx.drawLine(20, Config.screenHeight - 20 - 2, barEnd, Config.screenHeight - 20 - 2);
			gfx.drawLine(20, Config.screenHeight - 20 + 2, barEnd, Config.screenHeight - 20 + 2);
			break;
		}
		case 3:
		case 4:
		case 10:
		case 11:
		case 12:
			// Play, pause, dialog, banner and results all draw the running scene first and then
			// add their overlay.
			drawScene(gfx);
			if (state == 4) {
				// Pause: a backdrop and frame over the frozen scene, then the current pausePage.
				gfx.drawImage(background, 0, 0, 0);
				gfx.drawImage(pauseImages[5], 0, 0, 0);
				switch (pausePage) {
				case 0: {
					gfx.drawImage(pauseImages[1], 10, 213 + leftPressed, 0);
					gfx.drawImage(pauseImages[2], 149, 264 + rightPressed, 0);
					// The cell width is the cell image width minus 10, as on the ship selection
					// strip.
					int symbolWidth = pauseImages[0].getWidth() - 10;
					for (int j = 0; j < 5; j++) {
						byte symbol = itemOrder[j];
						// This uses the same strip layout as the main menu, with cell width =
						// image width - 10, scrolled by rollOffset.
						int symbolDrawX = -symbolWidth - (symbolWidth << 2) / 5 + j * symbolWidth + 5 + rollOffset;
						gfx.drawImage(pauseImages[0], symbolDrawX, 240, 0);
						if (symbol == menuCursor && rollStep == 0) {
							// Unlit symbols use wzImages[symbol + 5].
							gfx.drawImage(menu.wzImages[symbol], symbolDrawX + symbolWidth / 2 + 8, 251, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							gfx.drawImage(menu.wzImages[symbol + 5], symbolDrawX + symbolWidth / 2 + 8, 251, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					break;
				}
				case 1:
					// Same volume bars as the menu's volume page, under the pause title image.
					gfx.drawImage(pauseImages[4], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.wzImages[2], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.setColor(0xFFFFFF);
					gfx.setFont(Config.font);
					for (int i = 0; i < volume / 20; i++) {
						gfx.fillRect(45 + i * 30 + 2, Config.screenHeight - 100 - i * 15 + 12, 15, i * 15 + 7);
					}
					gfx.setColor(0xFFFFFF);
					for (int i = 0; i < 5; i++) {
						gfx.drawRect(45 + i * 30, Config.screenHeight - 100 - i * 15 + 10, 18, i * 15 + 10);
					}
					drawButtons(gfx, (byte) 2);
					break;
				case 2:
					// Help text comes from the first page of helpLines only.
					gfx.drawImage(pauseImages[4], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.wzImages[3], Config.screenWidth / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					if (helpLines != null) {
						gfx.setColor(0xFFFFFF);
						gfx.setFont(Config.font);
						String[] helpText = (String[]) helpLines.elementAt(0);

						for (int i = 0; i < helpText.length; i++) {
							if (helpText[i] != null) {
								Config.drawText(gfx, helpText[i], Config.screenWidth / 2, 110 + i * 25,
										Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Config.font);
							}
						}
					}
					drawButtons(gfx, (byte) 2);
					break;
				default:
					break;
				}
			} else if (state == 10) {
				// entryIndex starts at -1 and must be set to a valid index before state 10
				// paints. Head image 0 is used when speakers[entryIndex] is 0; otherwise
				// shipIndex + 1 is used.
				if (speakers[entryIndex] == 0) {
					headIndex = 0;
				} else {
					headIndex = (byte) (shipIndex + 1);
				}

				// The panel grows with dialogRise. With 2 it starts at H-61 and is 60 px tall.
				drawPanel(gfx, 0, Config.screenHeight - (40 + dialogRise * 10) - 1, Config.screenWidth, 20 + dialogRise * 20,
						(byte) 10);
				if (dialogRise == 2) {
					drawTypewriterText(gfx, currentLine, 4, Config.screenHeight - textY, Config.screenWidth - (4 << 1), areaHeight,
							0);
				}

				int iconWidth = headImages[headIndex].getWidth();
				// With dialogRise 2 the x is W - iconWidth, so the head sits flush right,
				// anchored by its bottom at H-60.
				gfx.drawImage(headImages[headIndex], Config.screenWidth - dialogRise * (iconWidth / 2), Config.screenHeight - 60,
						Graphics.BOTTOM | Graphics.LEFT);
			} else if (state == 11) {
				gfx.setColor(0xFFFFFF);
				// State 11 banner: a 2-pixel white line centred at barWidth wide, 20 pixels above
				// the middle of the screen.
				gfx.fillRect(Config.screenWidth / 2 - barWidth / 2, Config.screenHeight / 2 - 20, barWidth, 2);
				gfx.setFont(Config.font);
				// The clip is a 30-pixel band ending at the line. With offsetY 0 the name begins
				// exactly at the bottom of the clip and is hidden; as offsetY goes negative it
				// rises into view.
				gfx.setClip(0, Config.screenHeight / 2 - 50, Config.screenWidth, 30);
				gfx.drawString(stageNames[stage - 1], Config.screenWidth / 2, Config.screenHeight / 2 - 20 + offsetY,
						Graphics.TOP | Graphics.HCENTER);
				// The clip goes back to the full screen so later drawing is not cut.
				gfx.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			} else if (state == 12) {
				// State 12 results: a slid panel, one row per counter with its icon, count and
				// unit value, then the running score.
				gfx.setFont(Config.font);
				// resultOffsets[scrollIndex] shifts the whole result panel sideways.
				slideX = -resultOffsets[scrollIndex];
				drawPanel(gfx, 15 + slideX, 55, 215, 225, (byte) 9);

				// Rows 0 to 2 use hudImages[3..5] and later rows use itemImages[i - 3].
				// resultSprites is read at i and i + 6, so it needs six more entries than counts.
				for (byte i = 0; i < bonusCounts.length; i++) {
					if (i < 3) {
						gfx.drawImage(hudImages[i + 3], 46 + slideX, 84 + i * 30,
								Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						gfx.drawImage(itemImages[i - 3], 46 + slideX, 84 + i * 30,
								Graphics.BOTTOM | Graphics.HCENTER);
					}

					resultSprites[i].setValue(bonusCounts[i], 100 + slideX, 68 + i * 30);
					resultSprites[i].draw(gfx);
					resultSprites[i + 6].setValue(bonusValues[i], 200 + slideX, 68 + i * 30);
					resultSprites[i + 6].draw(gfx);
					drawTextColor(gfx, " x ", 110 + slideX, 68 + i * 30, 20, 0xFFFFFF);
				}

				hud.setValue(score, 216 + slideX, 255);
				hud.draw(gfx);
				// The grade stamp appears once counting ends; it blinks by hiding on every fifth
				// frame.
				if (bonusPhase >= 2) {
					int displayIndex;
					// For example a resultScore of 85 is not above 90 but is above 80, so stamp 7
					// shows.
					if (resultScore > 90) {
						displayIndex = 6;
					} else if (resultScore > 80) {
						displayIndex = 7;
					} else {
						displayIndex = 8;
					}

					if (frameCount % 5 != 0) {
						gfx.drawImage(hudImages[displayIndex], 154 + slideX, 270, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			break;
		case 5:
			// State 5 is reached when the results end. The right soft key either saves Continue
			// and loads the next stage, or leaves to the main screen.
			gfx.drawImage(background, 0, 0, 0);
			if (logo != null) {
				gfx.drawImage(logo, Config.screenWidth / 2, 124, Graphics.HCENTER | Graphics.VCENTER);
				drawButtons(gfx, (byte) 2);
			} else {
				drawButtons(gfx, (byte) 5);
			}
			break;
		case 6:
			// Game over: the scene keeps running underneath, with the logo loaded by id 8 and two
			// soft keys (left retries, right leaves).
			drawScene(gfx);
			gfx.drawImage(logo, Config.screenWidth / 2, 124, Graphics.HCENTER | Graphics.VCENTER);
			drawButtons(gfx, (byte) 4);
			drawButtons(gfx, (byte) 2);
			break;
		case 8: {
			// Ship selection.
			Config.clear(gfx, 0, Config.screenWidth, Config.screenHeight);
			if (tileImages != null) {
				gfx.drawImage(tileImages[0], 0, 0, 0);
				gfx.setColor(0xFFFFFF);
				// lineX holds one x per screen row, so it needs at least Config.screenHeight entries.
				// Only points right of x = 150 are drawn.
				for (int i = 0; i < Config.screenHeight; i++) {
					// Rows whose x is 150 or less are skipped, so the trail shows only at the
					// right side.
					if (lineX[i] > 150) {
						gfx.drawLine(lineX[i], i, lineX[i], i);
					}
				}

				if (actors != null) {
					actors[shipIndex].draw(gfx);
				}

				// The big picture of the highlighted ship, anchored by its bottom centre at (62,
				// 175).
				gfx.drawImage(tileImages[12 + shipIndex], 62, 175, Graphics.BOTTOM | Graphics.HCENTER);
				gfx.setColor(0x000000);
				// Scan-line strips sit 4 pixels apart from y 83. At cooldown 4 the 25 strips touch
				// and cover 100 pixels fully; each step lower leaves a one-pixel gap per strip
				// until the picture is clear.
				if (cooldown > 0) {
					for (int i = 0; i < 25; i++) {
						gfx.fillRect(0, 83 + (i << 2), 136, cooldown);
					}
				}

				// The name plate of the highlighted ship, tile 4 + shipIndex.
				gfx.drawImage(tileImages[4 + shipIndex], 0, 35, 0);
				gfx.drawImage(tileImages[7], 10, 213 + leftPressed, 0);
				gfx.drawImage(tileImages[8], 149, 264 + rightPressed, 0);
				int cellWidth = tileImages[1].getWidth() - 10;
				// The strip starts left of the screen by one and four-fifths of a cell, and
				// rollOffset slides it during a change.
				int sectionOffset = -cellWidth - (cellWidth << 2) / 5;

				for (int i = 0; i < shipOrder.length; i++) {
					byte originalLane = shipOrder[i];
					gfx.drawImage(tileImages[originalLane + 1], sectionOffset + i * cellWidth + 5 + rollOffset, 240, 0);
				}

				drawButtons(gfx, (byte) 0);
				drawButtons(gfx, (byte) 1);
			}
			// After a ship is chosen the whole screen flashes white on every third frame.
			if (selectPhase == 2 && frameCount % 3 == 0) {
				Config.clear(gfx, 0xFFFFFF, Config.screenWidth, Config.screenHeight);
			}
			break;
		}
		case 9: {
			// Intro: gauges rows hold the moving positions; row 0 is tile 0's y, rows 1 and 2 are
			// tile 1's x and y.
			Config.clear(gfx, 0, Config.screenWidth, Config.screenHeight);
			int xOffset = 0;
			int yOffset = 0;
			// shake while the animation phase runs
			if (animPhase > 0) {
				// animPhase falls by one each frame, so the offset alternates: (+1, +1) on even
				// phases and (-1, 0) on odd ones.
				xOffset = (animPhase & 1) == 0 ? 1 : -1;
				yOffset = (animPhase & 1) == 0 ? 1 : 0;
			}
			gfx.drawImage(tileImages[0], xOffset, gauges[0][0] + yOffset, 0);
			gfx.drawImage(tileImages[1], gauges[1][0] + xOffset, gauges[2][0] + yOffset, 0);
			// The prompt key shows only while text is being typed (steps 0 and 1).
			if (screenIndex < 2) {
				drawButtons(gfx, (byte) 7);
			}

			switch (screenIndex) {
			case 0:
			case 1:
				// Speed 2 types one character every second frame.
				drawTypewriterText(gfx, currentLine, 20, Config.screenHeight / 2 - 40, Config.screenWidth - 40, 40, 2);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				if (screenIndex == 5) {
					// Step 5 adds tile 8 at row 7's second value.
					gfx.drawImage(tileImages[8], 0, gauges[7][1], 0);
				}

				// Rows 3 and 4 keep their fixed y in column 3, while column 0 slides; row 5 gives
				// tile 7's x and row 6 its y.
				gfx.drawImage(tileImages[5], gauges[3][0] + xOffset, gauges[3][3], 0);
				gfx.drawImage(tileImages[4], gauges[4][0] + xOffset, gauges[4][3], 0);
				gfx.drawImage(tileImages[7], gauges[5][0] + xOffset, gauges[6][0], 0);
				break;
			case 6:
				// Step 6 draws every piece at its target (column 1) instead of its moving value,
				// so the final layout stays put whatever the animation reached.
				gfx.drawImage(tileImages[0], xOffset, gauges[0][1] + yOffset, 0);
				gfx.drawImage(tileImages[1], gauges[1][1] + xOffset, gauges[2][1] + yOffset, 0);
				gfx.drawImage(tileImages[8], 0, gauges[7][1], 0);
				gfx.drawImage(tileImages[5], gauges[3][1] + xOffset, gauges[3][3] + xOffset, 0);
				gfx.drawImage(tileImages[4], gauges[4][1] + xOffset, gauges[4][3] + xOffset, 0);
				gfx.drawImage(tileImages[7], gauges[5][1] + xOffset, gauges[6][1], 0);
				// The prompt shows on six frames out of seven, giving a short blink.
				if (frameCount % 7 < 6) {
					gfx.setFont(Config.font);
					Config.drawText(gfx, "\u6309\u786E\u8BA4\u952E\u7EE7\u7EED demo123 XY", Config.screenWidth / 2,
							Config.screenHeight - 30, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Config.font);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 13:
			// Records screen (state 13) over the background; recordOffsets slides it in from
			// above.
			if (controller != null) {
				controller.draw(gfx);
			}

			// recordOffsets[scrollIndex] slides the panel and every row vertically by the same
			// amount.
			drawPanel(gfx, 10, 50 + recordOffsets[scrollIndex], Config.screenWidth - 20, 150, (byte) 8);
			gfx.setFont(Config.font);
			drawButtons(gfx, (byte) 2);
			// listIndex 0 shows the stage-10 table, any other value the story table; each shows
			// rows 0 to 3.
			if (listIndex == 0) {
				for (byte i = 0; i < scoresSecond.length - 1; i++) {
					int color;
					// The row just inserted turns red on every fifth frame.
					if (i == insertedRank && frameCount % 5 == 0) {
						color = 0xFF0000;
					} else {
						color = 0xFFFFFF;
					}

					drawTextColor(gfx, i + 1 + "  " + challengeLabels[i], 20, 80 + i * 25 + recordOffsets[scrollIndex],
							Graphics.TOP | Graphics.LEFT, color);
					drawTextColor(gfx, scoresSecond[i] + "", 200, 80 + i * 25 + recordOffsets[scrollIndex],
							Graphics.TOP | Graphics.RIGHT, color);
				}
			} else {
				for (byte i = 0; i < scores.length - 1; i++) {
					int color;
					if (i == insertedRank && frameCount % 5 == 0) {
						color = 0xFF0000;
					} else {
						color = 0xFFFFFF;
					}

					drawTextColor(gfx, i + 1 + "  " + names[i], 20, 80 + i * 25 + recordOffsets[scrollIndex],
							Graphics.TOP | Graphics.LEFT, color);
					drawTextColor(gfx, scores[i] + "", 200, 80 + i * 25 + recordOffsets[scrollIndex],
							Graphics.TOP | Graphics.RIGHT, color);
				}
			}
			break;
		case 110:
			Splash.paintNotice(gfx);
			break;
		default:
			break;
		}

		// pause overlay
		if (active == 0) {
			String[] labels = { "\u6E38\u620F\u6682\u505C", "\u8BF7\u6309\u53F3\u8F6F\u952E\u7EE7\u7EED" };
			drawPanel(gfx, Config.screenWidth / 2 - Config.font.stringWidth(labels[1]) / 2 - 4,
					Config.screenHeight / 2 - Config.font.getHeight() - 4, Config.font.stringWidth(labels[1]) + 7,
					(Config.font.getHeight() << 1) + 6, (byte) 0);
			gfx.setColor(0xFFFFFF);
			gfx.setFont(Config.font);
			gfx.drawString(labels[0], Config.screenWidth / 2, Config.screenHeight / 2 - Config.font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
			gfx.drawString(labels[1], Config.screenWidth / 2, Config.screenHeight / 2 + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

    // Key codes: -6 left soft key, -7 right soft key, -5 fire, -1..-4 up/down/left/right
    protected final void keyPressed(int keyCode) {
        // While the game is paused by hideNotify, only the right soft key counts and every other
        // key is swallowed. A volume above 0 turns sound on and starts track 3 at that volume; a
        // volume of 0 keeps sound off and closes the renderer.
        if (active == 0) {
            // A resume while volume is above 0 turns sound back on and restarts track 3, since
            // hideNotify may have closed the renderer.
            if (keyCode == -7) {
                if (volume > 0) {
                    soundOff = 0;
                    playMusic(3);
                    renderer.setVolume(volume);
                } else {
                    soundOff = 1;
                    if (renderer != null) {
                        renderer.close();
                    }
                }
                menu.active = 1;
                active = 1;
            }
            return;
        }
        // Right soft key cancels; left soft key confirms by dialogMode. Every other key is ignored
        // while the dialog is up.
        if (dialogMode > 0) {
            switch (keyCode) {
                case -7:
                    clearDialog();
                    break;
                case -6:
                    if (dialogMode == 1) {
                        handleBack();
                    } else if (dialogMode == 2) {
                        // Back to the menu from pause: load the menu assets (id 3), free the pause
                        // assets (id 7), and enter state 1 once loading ends.
                        setNextState((byte) 1, (byte) 3, (byte) 5);
                        resetProgress();
                        loadStage(7);
                    } else if (dialogMode == 3) {
                        // Mode 3 writes the rankings and Continue data before the exit notice.
                        saveRecords();
                        handleBack();
                    }
                    clearDialog();
                    return;
                default:
                    break;
            }
            return;
        }
        switch (state) {
            case 0:
                Splash.keyPressed(keyCode);
                return;
            case 1:
                // These presses start actions for some items. The mode switch below then also
                // handles the same key, so one press can do both.
                if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
                    if (menu.selectedItem == 0 && menu.submenuOpen == 1) {
                        // Both choices enter selection with levelType -1. Choice 0 starts at stage
                        // 1 with listIndex -1; choice 1 starts at stage 10 with listIndex 0.
                        if (menu.submenuChoice == 0) {
                            // Enter ship selection: load its assets (id 4), free the menu assets
                            // (id 3), then state 8.
                            setNextState((byte) 8, (byte) 4, (byte) 3);
                            levelType = -1;
                            stage = 1;
                            listIndex = -1;
                        } else {
                            setNextState((byte) 8, (byte) 4, (byte) 3);
                            levelType = -1;
                            stage = 10;
                            listIndex = 0;
                        }
                    } else if (menu.selectedItem == 1) {
                        // A savedStage of 0 or -1 leaves this press without effect.
                        if (savedStage > 0) {
                            stage = savedStage;
                            levelType = 0;
                            listIndex = -1;
                            setNextState((byte) 8, (byte) 4, (byte) 3);
                        }
                    } else if (menu.selectedItem == 6) {
                        midlet.openLink();
                    } else if (menu.selectedItem == 7) {
                        // Item 7 asks before saving and exiting.
                        setDialogType((byte) 3);
                    }
                }
                if (menu != null) {
                    switch (menu.mode) {
                        case 0:
                            switch (keyCode) {
                                case -7:
                                    // Closing the submenu only works when the strip is still, and
                                    // it rolls back with item 0 selected.
                                    if (menu.submenuOpen == 1 && menu.rollStep == 0) {
                                        menu.submenuOpen = 0;
                                        menu.rightPressed = 1;
                                        menu.rollDirection = 4;
                                        menu.selectedItem = 0;
                                        menu.active = 1;
                                        menu.tick = 0;
                                        // This order is shown during the roll-back; run replaces
                                        // it with itemOrders[selectedItem] when the roll ends.
                                        menu.itemOrder = new byte[] {6, 0, 1, 2, 3, 4, 5, 7};
                                    }
                                    break;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    // Fire on item 0 opens the two-choice submenu; it also rolls
                                    // the strip and starts at choice 0.
                                    if (menu.rollStep == 0 && menu.submenuOpen == 0) {
                                        if (menu.selectedItem == 0) {
                                            menu.submenuOpen = 1;
                                            menu.rightPressed = 1;
                                            menu.rollDirection = 6;
                                            menu.tick = 0;
                                            menu.submenuChoice = 0;
                                            menu.reset();
                                            menu.submenuOrder = new byte[] {1, 0, 1, 0, 1};
                                        } else if (menu.selectedItem != 1 && menu.selectedItem != 6 && menu.selectedItem != 7) {
                                            menu.mode = menu.selectedItem;
                                            menu.rankingTab = 0;
                                            menu.slideMode = 0;
                                            menu.reset();
                                            menu.step = 0;
                                            if (menu.selectedItem == 4) {
                                                menu.helpPage = 0;
                                            }
                                        }
                                    }
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    // Arrows only move while no roll is running; the menu wraps
                                    // from 7 to 0 and the submenu from 1 to 0.
                                    if (menu.rollStep == 0) {
                                        if (menu.submenuOpen == 0) {
                                            menu.selectedItem++;
                                            if (menu.selectedItem > 7) {
                                                menu.selectedItem = 0;
                                            }
                                        } else {
                                            menu.submenuChoice++;
                                            if (menu.submenuChoice > 1) {
                                                menu.submenuChoice = 0;
                                            }
                                        }
                                        menu.rightPressed = 1;
                                        menu.rollDirection = 6;
                                        menu.tick = 0;
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    if (menu.rollStep == 0) {
                                        if (menu.submenuOpen == 0) {
                                            menu.selectedItem--;
                                            if (menu.selectedItem < 0) {
                                                menu.selectedItem = 7;
                                            }
                                        } else {
                                            menu.submenuChoice--;
                                            if (menu.submenuChoice < 0) {
                                                menu.submenuChoice = 1;
                                            }
                                        }
                                        menu.leftPressed = 1;
                                        menu.rollDirection = 4;
                                        menu.tick = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (keyCode) {
                                // Right soft key starts the slide out; run returns to mode 0 when
                                // step reaches 0.
                                case -7:
                                    menu.slideMode = 1;
                                    menu.active = 1;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    // Either arrow slides the rows out and then switches tab:
                                    // right on tab 0 and left on tab 0 both end on tab 1, and the
                                    // other two moves end on tab 0.
                                    if (menu.rankingTab == 0) {
                                        menu.slideMode = 6;
                                        break;
                                    }
                                    menu.slideMode = 8;
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    if (menu.rankingTab == 1) {
                                        menu.slideMode = 4;
                                        break;
                                    }
                                    menu.slideMode = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (keyCode) {
                                case -7:
                                    // Leaving at volume 0 stops the music fully.
                                    if (volume == 0) {
                                        soundOff = 1;
                                        if (menu.host.renderer != null) {
                                            menu.host.renderer.close();
                                        }
                                    }
                                    menu.mode = 0;
                                    menu.active = 1;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    // Volume moves in steps of 20 within 0..100. For example 80
                                    // becomes 100, and 100 stays at 100.
                                    if ((volume += 20) >= 100) {
                                        volume = 100;
                                    }
                                    // Raising the volume from muted turns sound on; if nothing is
                                    // playing, track 3 starts, and playMusic applies the volume
                                    // itself.
                                    if (soundOff == 1) {
                                        soundOff = 0;
                                        if (menu.host.musicState() == 0) {
                                            menu.host.playMusic(3);
                                            break;
                                        }
                                        menu.host.renderer.setVolume(volume);
                                        break;
                                    }
                                    if (menu.host.musicState() != 0) {
                                        menu.host.renderer.setVolume(volume);
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    // Going down to 0 turns sound off, but the renderer stays open
                                    // until the page is left.
                                    if ((volume -= 20) <= 0) {
                                        volume = 0;
                                        soundOff = 1;
                                    }
                                    if (menu.host.musicState() != 0) {
                                        menu.host.renderer.setVolume(volume);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (keyCode) {
                                case -7:
                                    menu.mode = 0;
                                    menu.active = 1;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    menu.helpPage++;
                                    // Keeps helpPage at or below the last help page.
                                    if (menu.helpPage > menu.helpPages.size() - 1) {
                                        menu.helpPage = (byte) (menu.helpPages.size() - 1);
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    menu.helpPage--;
                                    if (menu.helpPage < 0) {
                                        menu.helpPage = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            if (keyCode == -7) {
                                menu.mode = 0;
                                menu.active = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 3:
                // The left soft key in play opens the pause screen.
                if (keyCode == -6) {
                    // Pausing needs actionFlag to be 0. Input state 0 is applied before switching to
                    // the pause.
                    if (player != null && actionFlag == 0) {
                        // Clearing the input first keeps the ship from drifting while paused.
                        player.setKeyState((byte) 0);
                        setNextState((byte) 4, (byte) 7, (byte) -1);
                        return;
                    }
                    break;
                }
                if (player != null) {
                    // All gameplay keys are ignored until the player is ready (0).
                    if (player.ready == 0) {
                        switch (keyCode) {
                            case -7:
                            case Canvas.KEY_NUM0:
                                // The right soft key or 0 launches a formation of units from the
                                // ship's position.
                                if (player.bombs > 0) {
                                    // A new formation only once the previous one has climbed far enough
                                    if (player.formations.size() > 0) {
                                        // Adds a formation only once the newest one's first unit is
                                        // above y 100.
                                        if (((Formation) player.formations.elementAt(player.formations.size() - 1)).units[0].posY < 100) {
                                            player.formations.addElement(new Formation(player.posX, player.posY, player.kind, player));
                                            player.bombs -= 0;
                                        }
                                        break;
                                    }
                                    // With no formation in flight, one is launched without the
                                    // spacing check.
                                    player.formations.addElement(new Formation(player.posX, player.posY, player.kind, player));
                                    player.bombs -= 0;
                                }
                                break;
                            case -5:
                            case Canvas.KEY_NUM5:
                                // The shield needs state to be nonzero and a charge above 0.
                                // A chargeStep of exactly 12 is reset to 0 and adds a charge.
                                if (player.state != 0 && player.charges > 0) {
                                    player.state = 0;
                                    player.movePhase = 2;
                                    player.shieldFrame = 0;
                                    player.charges -= 0;
                                    player.tick = 0;
                                    if (player.chargeStep == 12) {
                                        player.chargeStep = 0;
                                        player.charges++;
                                    }
                                }
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                // Direction bits are 1 up, 2 down, 4 left and 8 right; keyReleased
                                // clears them. facing is 2 for right and 4 for left.
                                player.keyMask |= 8;
                                player.facing = 2;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                player.keyMask |= 4;
                                player.facing = 4;
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                player.keyMask |= 2;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                player.keyMask |= 1;
                                break;
                            default:
                                break;
                        }
                        // Passes Config.KEY_HOLD rather than player.keyMask.
                        player.setKeyState(Config.KEY_HOLD);
                    }
                    return;
                }
                break;
            case 4:
                switch (pausePage) {
                    case 0:
                        switch (keyCode) {
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Cursor 1 resumes: load id -2 loads nothing but makes loading
                                // play track 2, and release id 7 frees the pause assets before
                                // play resumes.
                                if (menuCursor == 0) {
                                    setDialogType((byte) 2);
                                } else if (menuCursor == 1) {
                                    setNextState((byte) 3, (byte) -2, (byte) 7);
                                } else if (menuCursor == 2) {
                                    pausePage = 1;
                                } else if (menuCursor == 3) {
                                    pausePage = 2;
                                }
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                // Selection cannot move while rollStep is set. Resetting
                                // frameCount restarts the arrow animation.
                                if (rollStep == 0) {
                                    menuCursor++;
                                    if (menuCursor > 3) {
                                        menuCursor = 0;
                                    }
                                    rightPressed = 1;
                                    rollDirection = 6;
                                    frameCount = 0;
                                }
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                if (rollStep == 0) {
                                    menuCursor--;
                                    if (menuCursor < 0) {
                                        menuCursor = 3;
                                    }
                                    leftPressed = 1;
                                    rollDirection = 4;
                                    frameCount = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 1:
                        switch (keyCode) {
                            case -7:
                                // Leaving the volume page at 0 closes the renderer, as in the main
                                // menu.
                                if (volume == 0) {
                                    soundOff = 1;
                                    if (renderer != null) {
                                        renderer.close();
                                    }
                                }
                                pausePage = 0;
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                if ((volume += 20) >= 100) {
                                    volume = 100;
                                }
                                if (soundOff == 1) {
                                    soundOff = 0;
                                    if (musicState() == 0) {
                                        playMusic(3);
                                        return;
                                    }
                                    renderer.setVolume(volume);
                                    return;
                                }
                                if (musicState() != 0) {
                                    renderer.setVolume(volume);
                                }
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                if ((volume -= 20) <= 0) {
                                    volume = 0;
                                    soundOff = 1;
                                }
                                if (musicState() != 0) {
                                    renderer.setVolume(volume);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        if (keyCode == -7) {
                            pausePage = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (keyCode == -7) {
                    // Stages other than 6, up to 10, store stage, bombs, lives and score for
                    // Continue. They also release the enemy images and the controller. Stages
                    // above 10 return to the main screen without saving.
                    if (stage != 6 && stage <= 10) {
                        savedStage = stage;
                        savedBombs = player.bombs;
                        savedLives = player.lives;
                        savedScore = score;
                        // Next stage: play assets load in steps (id 5) while the stage clear
                        // images are freed (id 6).
                        setNextState((byte) 3, (byte) 5, (byte) 6);
                        if (enemyImages != null) {
                            // The enemy images and the background are dropped so that loading
                            // builds the next stage's ones.
                            enemyImages = null;
                        }
                        if (controller != null) {
                            controller = null;
                        }
                        return;
                    }
                    if (stage == 6) {
                        midlet.prepareMainScreen();
                        midlet.display.setCurrent(midlet.mainScreen);
                        // After stage 6, savedStage -1 turns Continue off while bombs, lives and
                        // score are still kept.
                        savedStage = -1;
                        savedBombs = player.bombs;
                        savedLives = player.lives;
                        savedScore = score;
                    } else {
                        midlet.prepareMainScreen();
                        midlet.display.setCurrent(midlet.mainScreen);
                    }
                    // Every exit to the main screen starts the next game from stage 1.
                    stage = 1;
                    return;
                }
                break;
            case 6:
                // Right soft key leaves to the main screen and stops the music when sound is on.
                if (keyCode == -7) {
                    if (soundOff == 0) {
                        renderer.close();
                    }
                    midlet.prepareMainScreen();
                    midlet.display.setCurrent(midlet.mainScreen);
                    return;
                }
                if (keyCode == -6) {
                    // Left soft key retries at once without the loading state: the overlay images
                    // reload with id 6, the ship is restored with 3 lives, and play resumes.
                    loadStage(6);
                    // The ship is back before play runs again, so the loop never sees the lost lives.
                    player.lives = 3;
                    player.clear();
                    setState((byte) 3);
                    if (soundOff == 0) {
                        renderer.play();
                        return;
                    }
                }
                break;
            case 8:
                // Ship selection among the three actors
                if (selectPhase == 1 && busyFlag == 0) {
                    switch (keyCode) {
                        case -7:
                            // Right soft key goes back to the menu: load id 3, free the selection
                            // assets (id 4).
                            setNextState((byte) 1, (byte) 3, (byte) 4);
                            break;
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5:
                            // Choosing sets selectPhase 2 and stops this ship's shooting; run then
                            // flashes the screen and flies it off.
                            selectPhase = 2;
                            actors[shipIndex].shooting = 1;
                            frameCount = 0;
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:
                            // shipIndex wraps within 0..2, matching the three actors.
                            shipIndex++;
                            if (shipIndex > 2) {
                                shipIndex = 0;
                            }
                            // Each change of ship respawns its preview, restarts the scan lines at
                            // 4 and rolls the strip.
                            actors[shipIndex].respawn();
                            frameCount = 0;
                            rightPressed = 1;
                            rollDirection = 6;
                            cooldown = 4;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:
                            shipIndex--;
                            if (shipIndex < 0) {
                                shipIndex = 2;
                            }
                            actors[shipIndex].respawn();
                            frameCount = 0;
                            leftPressed = 1;
                            rollDirection = 4;
                            cooldown = 4;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 9:
                // Below screenIndex 6 the right soft key and fire both advance the text. From 6
                // on, only fire acts, and it returns to the menu.
                if (screenIndex < 6) {
                    switch (keyCode) {
                        case -7:
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (screenIndex < 2) {
                                // A press on a fully typed line moves to the next line; otherwise
                                // the rest of the current line is shown at once. Reaching line
                                // index 3 sets screenIndex 1, and finishing the last line sets 2.
                                if (charIndex == currentLine[lineIndex].length()) {
                                    if (lineIndex < currentLine.length - 1) {
                                        lineIndex++;
                                        charIndex = 0;
                                        if (lineIndex == 3) {
                                            screenIndex = 1;
                                        }
                                    } else {
                                        screenIndex = 2;
                                    }
                                } else if (charIndex < currentLine[lineIndex].length()) {
                                    // Show the rest of the line at once
                                    charIndex = currentLine[lineIndex].length();
                                }
                            } else if (screenIndex < 6) {
                                // screenIndex 2 to 5 jump straight to 6 on a press.
                                screenIndex = 6;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    // From step 6, fire leaves the intro: load the menu (id 3), free the intro
                    // assets (id 2).
                    setNextState((byte) 1, (byte) 3, (byte) 2);
                }
                return;
            case 10:
                switch (keyCode) {
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (charIndex == currentLine[lineIndex].length()) {
                            if (lineIndex < currentLine.length - 1) {
                                lineIndex++;
                                charIndex = 0;
                                break;
                            }
                            entryIndex++;
                            // After the last page the dialog data is dropped and talkFinished is
                            // set. A ship still in the stage (inStage) then starts the stage
                            // banner, state 11, from step 0 with input cleared; otherwise play
                            // resumes in state 3.
                            if (entryIndex >= entryCount) {
                                messageKeys = null;
                                entryTexts = null;
                                speakers = null;
                                player.talkFinished = 1;
                                if (player.inStage != 0) {
                                    introPhase = 0;
                                    barWidth = 0;
                                    player.setKeyState((byte) 0);
                                    setState((byte) 11);
                                    break;
                                }
                                setState((byte) 3);
                                break;
                            }
                            // Characters that fit in the text box
                            currentLine = splitChunks(entryTexts[entryIndex], areaWidth / cellWidth * (areaHeight / (lineHeight + 4)));
                            lineIndex = 0;
                            charIndex = 0;
                            // dialogRise -1 makes the panel grow again for the next entry before
                            // its text shows.
                            dialogRise = -1;
                            break;
                        }
                        if (charIndex < currentLine[lineIndex].length()) {
                            charIndex = currentLine[lineIndex].length();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                // run slides the records panel out and returns to the menu.
                if (keyCode == -7) {
                    exitFlag = 1;
                }
                break;
            case 110:
                switch (keyCode) {
                    case -7:
                        // Right soft key quits; left soft key opens the link first and then quits.
                        midlet.notifyDestroyed();
                        System.gc();
                        break;
                    case -6:
                        midlet.openLink();
                        midlet.notifyDestroyed();
                        System.gc();
                        return;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Releases only clear direction bits and facing; they do not call setKeyState.
     */
    protected final void keyReleased(int keyCode) {
        switch (state) {
            case 1:
                // Menu keys act only on press.
                if (menu != null) {
                    return;
                }
                break;
            case 3:
            case 4:
                // Releases are also read in pause (state 4), so a direction let go while paused
                // does not stay set in play.
                if (player != null) {
                    if (player.ready == 0) {
                        switch (keyCode) {
                            case -4:
                            case Canvas.KEY_NUM6:
                                player.keyMask &= ~8;
                                player.facing = 0;
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                player.keyMask &= ~4;
                                player.facing = 0;
                                return;
                            case -2:
                            case Canvas.KEY_NUM8:
                                player.keyMask &= ~2;
                                player.facing = 0;
                                return;
                            case -1:
                            case Canvas.KEY_NUM2:
                                player.keyMask &= ~1;
                                player.facing = 0;
                                return;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

   /**
    * Frame loop: one update for the current state, then a repaint that serviceRepaints waits for,
    * then a sleep for the rest of the tick. An exception ends the loop and the thread, so the game
    * stops updating.
    */
   public final void run() {
      try {
         while(true) {
            long time = System.currentTimeMillis();
            // Updates freeze while a dialog is up or the canvas is hidden, but the repaint below
            // still runs each pass, so the dialog and the paused box keep showing.
            if(this.dialogMode <= 0 && this.active != 0) {
               ++frameCount;
               // frameCount wraps above 1000, and the wrap is also used to run the collector about
               // every 40 seconds.
               if(frameCount > 1000) {
                  frameCount = 0;
                  System.gc();
               }

               switch(this.state) {
               case 1:
                  if(this.menu != null) {
                     ++menu.tick;
                     // The menu tick wraps at 50; it times the arrow release and restarts on every
                     // arrow press.
                     if(menu.tick > 50) {
                        menu.tick = 0;
                     }

                     // With menu.active 0 panelStep climbs to the last slideSteps index, otherwise
                     // it falls back to 0.
                     if(menu.active == 0) {
                        ++menu.panelStep;
                        if(menu.panelStep > menu.slideSteps.length - 1) {
                           menu.panelStep = (byte)(menu.slideSteps.length - 1);
                        }
                     } else {
                        --menu.panelStep;
                        if(menu.panelStep < 0) {
                           menu.panelStep = 0;
                        }
                     }

                     switch(menu.mode) {
                     case 0:
                        // Arrow offsets clear on even ticks, so a pressed arrow shows for one or
                        // two frames.
                        if(menu.tick % 2 == 0) {
                           if(menu.leftPressed > 0) {
                              menu.leftPressed = 0;
                           }

                           if(menu.rightPressed > 0) {
                              menu.rightPressed = 0;
                           }
                        }

                        // One roll step per frame. After the last offset the roll ends and the
                        // orders are replaced by the rows for the new selection, so the strip
                        // snaps to its resting layout with offset 0.
                        if(menu.rollDirection > 0) {
                           ++menu.rollStep;
                           if(menu.rollStep > menu.rollOffsets.length - 1) {
                              menu.rollOffset = 0;
                              menu.rollStep = 0;
                              menu.rollDirection = 0;
                              menu.itemOrder = menu.itemOrders[menu.selectedItem];
                              menu.submenuOrder = menu.submenuOrders[menu.submenuChoice];
                           } else if(menu.rollDirection == 4) {
                              menu.rollOffset = menu.rollOffsets[menu.rollStep];
                           } else {
                              menu.rollOffset = -menu.rollOffsets[menu.rollStep];
                           }
                        }
                        break;
                     case 2:
                        // slideMode 0 moves step up to the end of spacings; the other modes move
                        // it down to 0 and then switch mode or tab.
                        if(menu.slideMode == 0) {
                           if(menu.step < menu.spacings.length - 1) {
                              ++menu.step;
                           }
                        } else if(menu.slideMode == 1) {
                           if(menu.step > 0) {
                              --menu.step;
                           } else {
                              menu.mode = 0;
                           }
                        } else if(menu.slideMode == 4) {
                           if(menu.step > 0) {
                              --menu.step;
                           } else {
                              menu.rankingTab = 0;
                              menu.slideMode = 0;
                           }
                        } else if(menu.slideMode == 6) {
                           if(menu.step > 0) {
                              --menu.step;
                           } else {
                              menu.rankingTab = 1;
                              menu.slideMode = 0;
                           }
                        } else if(menu.slideMode == 2) {
                           if(menu.step > 0) {
                              --menu.step;
                           } else {
                              menu.rankingTab = 1;
                              menu.slideMode = 0;
                           }
                        } else if(menu.slideMode == 8) {
                           if(menu.step > 0) {
                              --menu.step;
                           } else {
                              menu.rankingTab = 0;
                              menu.slideMode = 0;
                           }
                        }
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 2:
                  // Loading moves 5 percent per frame, 20 frames in all, about 0.8 s at the 40 ms
                  // tick. setNextState sets it to 0, so the first value checked here is 5.
                  this.progressPercent += 5;
                  // Id 5 splits its work: the previous group is freed at 10, and loadStage(5) is
                  // called every frame but acts only at 15, 30, 45 and 60. Other ids free and load
                  // at once at exactly 50, and a releaseId below 0 skips the free.
                  if(this.loadId == 5) {
                     if(this.progressPercent == 10) {
                        this.releaseResources(this.releaseId);
                     }

                     this.loadStage(this.loadId);
                  } else if(this.progressPercent == 50) {
                     if(this.releaseId >= 0) {
                        this.releaseResources(this.releaseId);
                     }

                     this.loadStage(this.loadId);
                  }

                  if(this.progressPercent >= 100) {
                     this.progressPercent = 100;
                     // Music by load id: 2 plays track 0, 4 track 1, 5 and -2 track 2, 3 and 7
                     // track 3. Other ids such as 1 start nothing.
                     byte target = this.targetState;
                     if(this.loadId == 2) {
                        if(soundOff == 0) {
                           this.playMusic(0);
                        }
                     } else if(this.loadId != 3 && this.loadId != 7) {
                        if(this.loadId == 4) {
                           if(soundOff == 0) {
                              this.playMusic(1);
                           }
                        } else if((this.loadId == 5 || this.loadId == -2) && soundOff == 0) {
                           this.playMusic(2);
                        }
                     } else if(soundOff == 0) {
                        this.playMusic(3);
                     }

                     this.loadId = -1;
                     this.releaseId = -1;
                     // setState also zeroes frameCount, so the new state's timers start fresh.
                     this.setState(target);
                  }
                  break;
               case 3:
                  this.updateFrame();
                  break;
               case 4:
                  // Pause strip: the same arrow release and roll as the main menu, but the roll
                  // ends on itemOrders[menuCursor].
                  if(frameCount % 2 == 0) {
                     if(this.leftPressed > 0) {
                        this.leftPressed = 0;
                     }

                     if(this.rightPressed > 0) {
                        this.rightPressed = 0;
                     }
                  }

                  if(this.rollDirection > 0) {
                     ++this.rollStep;
                     if(this.rollStep > this.rollOffsets.length - 1) {
                        this.rollOffset = 0;
                        this.rollStep = 0;
                        this.rollDirection = 0;
                        this.itemOrder = this.itemOrders[this.menuCursor];
                     } else if(this.rollDirection == 4) {
                        this.rollOffset = this.rollOffsets[this.rollStep];
                     } else {
                        this.rollOffset = -this.rollOffsets[this.rollStep];
                     }
                  }
                  break;
               case 5:
               case 7:
               default:
                  break;
               case 6:
                  // The game over state keeps the background and enemies moving; updateFrame skips
                  // the ship in state 6.
                  this.updateFrame();
                  break;
               case 8:
                  // shift the trail and add a new random point at the front
                  if(this.lineX != null) {
                     // Shifting from the end backward moves every value down one row without
                     // overwriting any it still needs.
                     for(int i = this.lineX.length - 1; i > 0; --i) {
                        this.lineX[i] = this.lineX[i - 1];
                     }

                     this.lineX[0] = Config.randomInt(0, Config.screenHeight);
                  }

                  if(this.actors != null) {
                     // Only the highlighted preview ship is animated. Its tick wraps from 100 back
                     // to 1, and it fires while shooting is 0.
                     Player plane = this.actors[this.shipIndex];
                     ++plane.tick;
                     if(plane.tick > 100) {
                        plane.tick = 1;
                     }

                     if(plane.shooting == 0) {
                        plane.fire();
                     }

                     int i;
                     for(i = 0; i < plane.bullets.size(); ++i) {
                        ((Bullet)plane.bullets.elementAt(i)).update();
                     }

                     for(i = 0; i < plane.bullets.size(); ++i) {
                        Bullet bullet = (Bullet)plane.bullets.elementAt(i);
                        // Shots leave once they pass 20 beyond the right edge, go left of x 120,
                        // or rise above y -10.
                        if((bullet.posX > Config.screenWidth + 20 || bullet.posX < 120 || bullet.posY < -10) && plane.bullets.size() > 0) {
                           plane.bullets.removeElementAt(i);
                        }
                     }

                     byte launch;
                     // Phase 0 falls through to the default branch, so busyFlag stays -1 even on
                     // the frame the ship reaches its spot; it becomes 0 on the next frame in
                     // phase 1. The ship climbs by speed + 2 each frame and stops at three fifths
                     // of the screen height, for example y 192 on a 320-pixel screen.
                     switch(plane.movePhase) {
                     case 0:
                        plane.posY -= plane.speed + 2;
                        if(plane.posY < Config.screenHeight * 3 / 5) {
                           plane.posY = Config.screenHeight * 3 / 5;
                           plane.movePhase = 1;
                           plane.shooting = 0;
                           plane.tick = 0;
                        }
                     default:
                        launch = -1;
                        break;
                     case 1:
                        launch = 0;
                     }

                     this.busyFlag = launch;
                  }

                  // The choice resets frameCount to 0, so the flash lasts until frameCount reaches
                  // 10, ten frames.
                  if(this.selectPhase == 2) {
                     if(frameCount % 10 == 0) {
                        this.selectPhase = 3;
                     }
                  } else if(this.selectPhase == 3) {
                     // The chosen ship climbs by speed + 2 per frame; once above y 30 play assets
                     // load (id 5), selection assets are freed (id 4), and play starts in state 3.
                     if(this.actors != null) {
                        this.actors[this.shipIndex].posY -= this.actors[this.shipIndex].speed + 2;
                     }

                     if(this.actors[this.shipIndex].posY < 30) {
                        this.setNextState((byte)3, (byte)5, (byte)4);
                     }
                  } else {
                     if(frameCount % 3 == 0) {
                        if(this.leftPressed > 0) {
                           this.leftPressed = 0;
                        }

                        if(this.rightPressed > 0) {
                           this.rightPressed = 0;
                        }
                     }

                     if(this.rollDirection > 0) {
                        ++this.rollStep;
                        if(this.rollStep > this.rollOffsets.length - 1) {
                           this.rollOffset = 0;
                           this.rollStep = 0;
                           this.rollDirection = 0;
                           // The roll has ended: the strip is rebuilt so the new shipIndex sits in
                           // the middle cell with offset 0.
                           if(this.shipIndex == 0) {
                              this.shipOrder = new byte[]{1, 2, 0, 1, 2};
                           } else if(this.shipIndex == 2) {
                              this.shipOrder = new byte[]{0, 1, 2, 0, 1};
                           } else {
                              this.shipOrder = new byte[]{2, 0, 1, 2, 0};
                           }
                        } else {
                           // cooldown drops on even steps. Starting from 4, the 8-step roll lowers
                           // it at steps 2, 4, 6 and 8, so the scan lines are gone when the roll
                           // ends.
                           if(this.rollStep % 2 == 0 && this.cooldown > 0) {
                              --this.cooldown;
                           }

                           if(this.rollDirection == 4) {
                              this.rollOffset = this.rollOffsets[this.rollStep];
                           } else {
                              this.rollOffset = -this.rollOffsets[this.rollStep];
                           }
                        }
                     }
                  }
                  break;
               case 9:
                  if(this.screenIndex >= 0 && this.screenIndex <= 2) {
                     // A fully typed line waits 40 frames, then the next line starts; line index 3
                     // moves to step 1 and the last line ends with step 2.
                     if(this.charIndex == this.currentLine[this.lineIndex].length()) {
                        ++this.lineWait;
                     }

                     if(this.lineWait >= 40) {
                        if(this.lineIndex < this.currentLine.length - 1) {
                           ++this.lineIndex;
                           this.charIndex = 0;
                           if(this.lineIndex == 3) {
                              this.screenIndex = 1;
                           }
                        } else {
                           this.screenIndex = 2;
                        }

                        this.lineWait = 0;
                     }

                     // From step 1 on, the pictures slide toward their targets while the typing
                     // goes on. Row 1 starts at -100 and moves 1 per frame, so after 80 frames it
                     // reaches -20 and the intro goes to step 3.
                     if(this.screenIndex > 0) {
                        this.gauges[0][0] -= this.gauges[0][2];
                        if(this.gauges[0][0] <= this.gauges[0][1]) {
                           this.gauges[0][0] = this.gauges[0][1];
                        }

                        this.gauges[1][0] += this.gauges[1][2];
                        if(this.gauges[1][0] >= this.gauges[1][1]) {
                           this.gauges[1][0] = this.gauges[1][1];
                        }

                        this.gauges[2][0] += this.gauges[2][2];
                        if(this.gauges[2][0] >= this.gauges[2][1]) {
                           this.gauges[2][0] = this.gauges[2][1];
                        }

                        if(this.gauges[1][0] == -20) {
                           this.screenIndex = 3;
                        }
                     }
                  } else {
                     if(this.screenIndex == 3) {
                        this.gauges[0][0] -= this.gauges[0][2];
                        if(this.gauges[0][0] <= this.gauges[0][1]) {
                           this.gauges[0][0] = this.gauges[0][1];
                        }

                        this.gauges[1][0] += this.gauges[1][2];
                        if(this.gauges[1][0] >= this.gauges[1][1]) {
                           this.gauges[1][0] = this.gauges[1][1];
                        }

                        this.gauges[2][0] += this.gauges[2][2];
                        if(this.gauges[2][0] >= this.gauges[2][1]) {
                           this.gauges[2][0] = this.gauges[2][1];
                        }

                        // Step 3 ends when rows 0 and 1 both reach their targets (-160 and 60); a
                        // shake of 5 frames then starts and step 4 begins.
                        if(this.gauges[0][0] == this.gauges[0][1] && this.gauges[1][0] == this.gauges[1][1]) {
                           this.animPhase = 5;
                           this.screenIndex = 4;
                           frameCount = 0;
                        }
                     } else if(this.screenIndex == 4) {
                        // Rows 5 and 6 share one growing step in gauges[6][2], read and then
                        // raised by each line. From a step of 0: row 5 goes 240 to 240 and the
                        // step becomes 1, row 6 goes 320 to 319 and the step becomes 2; next frame
                        // row 5 goes to 238 and row 6 to 316.
                        this.gauges[5][0] -= this.gauges[6][2]++;
                        if(this.gauges[5][0] <= this.gauges[5][1]) {
                           this.gauges[5][0] = this.gauges[5][1];
                        }

                        this.gauges[6][0] -= this.gauges[6][2]++;
                        if(this.gauges[6][0] <= this.gauges[6][1]) {
                           this.gauges[6][0] = this.gauges[6][1];
                        }

                        // The step is raised by 3 before it is subtracted, so row 3 speeds up: 240
                        // to 237, then 231, then 222. Row 4 mirrors it from -240 upward, and both
                        // stop at 0.
                        this.gauges[3][0] -= this.gauges[3][2] += 3;
                        if(this.gauges[3][0] <= this.gauges[3][1]) {
                           this.gauges[3][0] = this.gauges[3][1];
                        }

                        this.gauges[4][0] += this.gauges[4][2] += 3;
                        if(this.gauges[4][0] >= this.gauges[4][1]) {
                           this.gauges[4][0] = this.gauges[4][1];
                        }

                        if(this.gauges[3][0] == this.gauges[3][1] && this.gauges[4][0] == this.gauges[4][1]) {
                           this.animPhase = 5;
                           this.screenIndex = 5;
                           frameCount = 0;
                        }

                        this.tickCountdown();
                     } else if(this.screenIndex == 5) {
                        this.tickCountdown();
                        // Step 5 starts with frameCount 0 and lasts 20 frames; step 6 then shakes
                        // once more and waits for fire.
                        if(frameCount == 20) {
                           frameCount = 0;
                           this.screenIndex = 6;
                           this.animPhase = 5;
                        }
                     } else if(this.screenIndex == 6) {
                        this.tickCountdown();
                     }
                  }
                  break;
               case 10:
                  if(this.dialogRise < 2) {
                     // The panel takes three frames to grow from -1 to 2.
                     ++this.dialogRise;
                  }
                  break;
               case 11:
                  switch(this.introPhase) {
                  case 0:
                     // Phase 0 widens the line by 10 per frame; on the eleventh frame it passes
                     // 100 and is held there.
                     this.barWidth += 10;
                     if(this.barWidth > 100) {
                        this.barWidth = 100;
                        this.introPhase = 1;
                        frameCount = 0;
                     }
                     break;
                  case 1:
                     // Phase 1 lifts the name 4 pixels per frame until it is a full line height
                     // plus one above; for a line height of 16 that stops at -20 after five
                     // frames.
                     this.offsetY -= 4;
                     if(this.offsetY < -(this.lineHeight + 1)) {
                        this.introPhase = 2;
                        frameCount = 0;
                     }
                     break;
                  case 2:
                     // Phase 2 holds the name for 50 frames.
                     if(frameCount > 50) {
                        this.introPhase = 3;
                     }
                     break;
                  case 3:
                     this.offsetY += 4;
                     if(this.offsetY > 0) {
                        this.offsetY = 0;
                        this.introPhase = 4;
                        frameCount = 0;
                     }
                     break;
                  case 4:
                     // Phase 4 closes the line. At 0 the banner ends: enemies are switched on,
                     // input and shooting are cleared, and play resumes in state 3.
                     this.barWidth -= 10;
                     if(this.barWidth <= 0) {
                        this.barWidth = 0;
                        this.introPhase = 0;
                        this.actionFlag = 0;
                        this.player.setKeyState((byte)0);
                        this.player.shooting = 0;
                        this.offsetY = 0;
                        this.setState((byte)3);
                     }
                  }

                  // The background and the ship keep moving under the banner.
                  if(this.controller != null) {
                     this.controller.update();
                  }

                  if(this.player != null) {
                     this.player.update();
                  }
                  break;
               case 12:
                  if(this.barLevel < 10) {
                     ++this.barLevel;
                     this.controller.dimLevel = this.barLevel;
                  }

                  if(this.bonusPhase == 0) {
                     // Phase 0 slides the panel in over the 7 resultOffsets, 6 frames.
                     if(this.scrollIndex < this.resultOffsets.length - 1) {
                        ++this.scrollIndex;
                     } else {
                        this.bonusPhase = 1;
                     }
                  } else if(this.bonusPhase == 1) {
                     // Counting: a counter above 20 drops by 10 per frame, then by 1. For example
                     // 35 goes 25, 15, 14 and on to 0. At 0 its bonus (precomputed when the stage
                     // ended, so the countdown does not change it) is added to score, and the next
                     // counter starts.
                     if(bonusCounts[this.bonusIndex] > 0) {
                        if(bonusCounts[this.bonusIndex] > 20) {
                           bonusCounts[this.bonusIndex] -= 10;
                        } else {
                           --bonusCounts[this.bonusIndex];
                        }
                     } else if(this.bonusIndex < bonusCounts.length - 1) {
                        score += this.bonusScores[this.bonusIndex];
                        ++this.bonusIndex;
                     } else {
                        score += this.bonusScores[this.bonusIndex];
                        this.bonusPhase = 2;
                        frameCount = 0;
                     }
                  } else if(this.bonusPhase == 2) {
                     if(frameCount > 50) {
                        this.bonusPhase = 3;
                     }
                  } else if(this.bonusPhase == 3) {
                     if(this.scrollIndex > 0) {
                        --this.scrollIndex;
                     } else {
                        // When the panel is out, the stage clear images load directly without the
                        // loading state, the music pauses, stage rises by one and state 5 opens.
                        this.loadStage(6);
                        if(soundOff == 0) {
                           this.renderer.pause();
                        }

                        this.bonusScores = null;
                        this.bonusIndex = 0;
                        this.scrollIndex = 0;
                        this.resultSprites = null;
                        ++this.stage;
                        this.setState((byte)5);
                     }
                  }

                  if(this.controller != null) {
                     this.controller.update();
                  }

                  if(this.player != null) {
                     this.player.update();
                  }
                  break;
               case 13:
                  if(this.controller != null) {
                     this.controller.update();
                  }

                  // The panel slides in once and stays; after exitFlag it slides back to index 0
                  // before leaving.
                  if(this.exitFlag == 0) {
                     if(this.scrollIndex < this.recordOffsets.length - 1) {
                        ++this.scrollIndex;
                     }
                  } else if(this.scrollIndex > 0) {
                     --this.scrollIndex;
                  } else {
                     // Leaving resets to stage 1, loads the menu assets (id 3), frees the stage
                     // clear images now and again when loading reaches release id 5, and drops the
                     // enemy pool.
                     this.stage = 1;
                     this.setNextState((byte)1, (byte)3, (byte)5);
                     this.releaseResources(6);
                     this.releaseEnemies();
                  }
               }
            }

            this.repaint();
            this.serviceRepaints();
            // keep a steady frame rate
            long delay = System.currentTimeMillis() - time;
            if(delay < tick) {
               Thread.sleep(tick - delay);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Queues a change of screen through the loading state: releaseState is freed and loadState
    * loaded while the bar fills, then targetState is entered. Ids with no case in either method do
    * nothing there.
    */
   public final void setNextState(byte targetState, byte loadState, byte releaseState) {
      this.targetState = targetState;
      this.loadId = loadState;
      this.releaseId = releaseState;
      this.progressPercent = 0;
      this.setState((byte)2);
   }

    // Splits the lines into pages of 16; the size argument is not used.
    private static Vector splitIntoPages(final String[] lines, final int n) {
        final Vector<String[]> vector = new Vector<String[]>();
        int count = 0;
        String[] page = new String[16];
        for (int i = 0; i < lines.length; ++i) {
            page[count] = lines[i];
            ++count;
            // The last page is added even when it is partly filled, its empty slots left null for
            // the painters to skip. For example 20 lines give one full page and one page of 4
            // lines plus 12 nulls; no lines give no pages.
            if (i == lines.length - 1 || count == 16) {
                vector.addElement(page);
                count = 0;
                page = new String[16];
            }
        }
        return vector;
    }

    /**
     * Drops one resource group by id so the collector can reclaim it, then runs System.gc: 1 the
     * background, 2 the intro, 3 the menu assets, 4 the selection assets, 5 the play assets, 6 the
     * stage clear images, 7 the pause assets.
     */
    private void releaseResources(int n) {
        switch (n) {
            case 1: {
                if (this.background != null) {
                    this.background = null;
                    break;
                }
                break;
            }
            case 2: {
                if (this.tileImages != null) {
                    this.tileImages = null;
                }
                if (this.gauges != null) {
                    this.gauges = null;
                }
                // The renderer is closed only at soundOff 0, the same condition under which
                // setState pauses it when entering state 6.
                if (soundOff == 0) {
                    this.renderer.close();
                    break;
                }
                break;
            }
            case 3: {
                if (this.menu != null) {
                    if (menu.images != null) {
                        menu.images = null;
                    }
                    if (menu.helpPages != null) {
                        menu.helpPages = null;
                    }
                    if (menu.aboutPages != null) {
                        menu.aboutPages = null;
                    }
                    if (menu.submenuOrder != null) {
                        menu.submenuOrder = null;
                    }
                    if (menu.submenuOrders != null) {
                        menu.submenuOrders = null;
                    }
                    if (menu.itemOrder != null) {
                        menu.itemOrder = null;
                    }
                    if (menu.itemOrders != null) {
                        menu.itemOrders = null;
                    }
                    if (menu.wzImages != null) {
                        menu.wzImages = null;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.background != null) {
                    this.background = null;
                }
                if (this.tileImages != null) {
                    this.tileImages = null;
                }
                if (soundOff == 0) {
                    this.renderer.close();
                }
                if (GameCanvas.shotImages != null) {
                    GameCanvas.shotImages = null;
                }
                if (GameCanvas.shipImages != null) {
                    GameCanvas.shipImages = null;
                    break;
                }
                break;
            }
            case 5: {
                // Group 5 drops the ship, so the next play load builds a new one.
                if (this.controller != null) {
                    this.controller = null;
                }
                if (this.player != null) {
                    this.player = null;
                }
                if (GameCanvas.shipImages != null) {
                    GameCanvas.shipImages = null;
                }
                if (GameCanvas.shotImages != null) {
                    GameCanvas.shotImages = null;
                }
                if (this.headImages != null) {
                    this.headImages = null;
                }
                if (GameCanvas.itemImages != null) {
                    GameCanvas.itemImages = null;
                }
                if (this.hudImages != null) {
                    this.hudImages = null;
                }
                if (GameCanvas.bombImages != null) {
                    GameCanvas.bombImages = null;
                }
                if (GameCanvas.shieldImages != null) {
                    GameCanvas.shieldImages = null;
                }
                if (GameCanvas.blastImages != null) {
                    GameCanvas.blastImages = null;
                }
                if (GameCanvas.enemyImages != null) {
                    GameCanvas.enemyImages = null;
                }
                // Enemies are only dropped when none of them is in state 0.
                if (this.enemies != null) {
                    int count = 0;
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null && this.enemies[i].done == 0) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        this.enemies = null;
                        if (GameCanvas.enemyImages != null) {
                            GameCanvas.enemyImages = null;
                        }
                        System.gc();
                    }
                }
                if (this.hud != null) {
                    this.hud = null;
                    break;
                }
                break;
            }
            case 6: {
                if (this.background != null) {
                    this.background = null;
                }
                if (this.logo != null) {
                    this.logo = null;
                    break;
                }
                break;
            }
            case 7: {
                if (this.background != null) {
                    this.background = null;
                }
                if (this.pauseImages != null) {
                    this.pauseImages = null;
                }
                if (this.itemOrders != null) {
                    this.itemOrders = null;
                }
                if (this.itemOrder != null) {
                    this.itemOrder = null;
                }
                // menu.wzImages is shared: loadStage(7) replaced the menu's set with pause images,
                // and freeing it here leaves it for the menu load to fill again.
                if (this.menu.wzImages != null) {
                    this.menu.wzImages = null;
                }
                if (this.helpLines != null) {
                    this.helpLines = null;
                    break;
                }
                break;
            }
        }
        System.gc();
    }

    /**
     * Only drops the pool; loadEnemies builds a new one at 30 percent of the next play load.
     */
    private void releaseEnemies() {
        if (this.enemies != null) {
            this.enemies = null;
        }
    }

    /**
     * Loads what a state reads, by id: 1 the menu object (from the constructor), 2 story intro, 3
     * main menu, 4 ship select, 5 play, 6 stage clear, 7 pause, 8 game over. Any other id, such as
     * -2 for a resume, loads nothing. Id 5 runs on every loading frame and loads its parts in
     * steps, all after the release of the screen before at 10.
     */
    private void loadStage(int id) {
        switch (id) {
            case 1: {
                this.menu = new MenuScreen(this.loader, this);
                break;
            }
            case 2: {
                this.tileImages = new Image[11];
                // Intro state: the picture set, the motion rows, the text lines and the typing
                // counters all start over for each load.
                this.loader.loadImages(this.tileImages, "/intro.c", 0, this.tileImages.length);
                // Each row holds the current value, the target and the step; rows 3 and 4 also
                // hold their fixed y. Row 1 passes -20, which ends the typing.
                this.gauges = new int[][] { { 0, -160, 2, 0 }, { -100, 60, 1, 0 }, { 20, 60, 1, 0 }, { 240, 0, 0, 200 },
                        { -240, 0, 0, 120 }, { 240, 20, 0, 0 }, { 320, 250, 0, 0 }, { 0, 10, 0, 0 } };
                this.currentLine = Config.readLines("/txt/intro.txt", 0);
                this.screenIndex = 0;
                this.lineIndex = 0;
                this.charIndex = 0;
                this.lineWait = 0;
                this.animPhase = -1;
                break;
            }
            case 3: {
                this.menu.loadAssets();
                break;
            }
            case 4: {
                this.tileImages = new Image[15];
                this.loader.loadImages(this.tileImages, "/select.c", 0, this.tileImages.length);
                loadShipImages();
                this.actors = new Player[3];
                for (byte b = 0; b < this.actors.length; ++b) {
                    // Each preview ship is sized from frame b * 4 of shipImages, so the three
                    // ships use frames 0, 4 and 8 of the twelve.
                    final Image ship = GameCanvas.shipImages[b << 2];
                    this.actors[b] = new Player(0, b, null, ship.getWidth(), ship.getHeight(), null);
                    this.actors[b].respawn();
                }
                this.shipIndex = 0;
                this.shipOrder = new byte[] { 1, 2, 0, 1, 2 };
                this.rollOffsets = new int[] { 0, 10, 20, 30, 40, 48, 54, 58, 60 };
                // One entry per screen row, as paint reads it.
                this.lineX = new int[Config.screenHeight];
                // Selection starts on ship 0 with the strip at rest and the preview still climbing
                // (busyFlag -1).
                this.selectPhase = 1;
                this.busyFlag = -1;
                this.rollStep = 0;
                this.rollOffset = 0;
                this.rollDirection = -1;
                this.cooldown = 0;
                this.leftPressed = 0;
                this.rightPressed = 0;
                break;
            }
            case 5: {
                // Each branch runs once per load, because progressPercent passes each exact value
                // once. The order matters: the ship made at 45 receives the enemy pool built at
                // 30.
                if (this.progressPercent == 15) {
                    loadShipImages();
                    GameCanvas.blastImages = new Image[14];
                    this.loader.loadImages(GameCanvas.blastImages, "/blast.c", 0, GameCanvas.blastImages.length);
                    GameCanvas.bombImages = new Image[1];
                    this.loader.loadImages(GameCanvas.bombImages, "/bomb.c", 0, GameCanvas.bombImages.length);
                    GameCanvas.itemImages = new Image[3];
                    this.loader.loadImages(GameCanvas.itemImages, "/item.c", 0, GameCanvas.itemImages.length);
                    this.hudImages = new Image[13];
                    this.loader.loadImages(this.hudImages, "/hud.c", 0, this.hudImages.length);
                    this.headImages = new Image[4];
                    this.loader.loadImages(this.headImages, "/head.c", 0, this.headImages.length);
                } else if (this.progressPercent == 30) {
                    loadEnemies();
                } else if (this.progressPercent == 45) {
                    // A new game or a Continue makes the ship; the next stage keeps it with its
                    // lives, bombs and score.
                    if (this.player == null) {
                        // The new ship is centred on the screen and uses frame shipIndex * 4.
                        final Image ship = GameCanvas.shipImages[this.shipIndex << 2];
                        this.player = new Player(Config.screenWidth / 2 - ship.getWidth() / 2, this.shipIndex,
                                new RisingEffect((byte) 0), ship.getWidth(), ship.getHeight(), this.enemies);
                        // levelType 0 restores the Continue data; -1 starts with 3 lives and 0
                        // points.
                        if (this.levelType == 0) {
                            this.player.lives = this.savedLives;
                            this.player.bombs = this.savedBombs;
                            GameCanvas.score = this.savedScore;
                        } else {
                            this.player.lives = 3;
                            GameCanvas.score = 0;
                        }
                    } else {
                        this.player.die();
                        // A kept ship is pointed at the new stage's enemy pool.
                        this.player.targets = this.enemies;
                    }
                    // talkFinished 0 lets the stage's opening and closing dialogs play.
                    this.player.talkFinished = 0;
                    final Image[] digits = new Image[14];
                    this.loader.loadImages(digits, "/num.c", 0, digits.length);
                    this.hud = new HudPanel(digits);
                    // The background survives a stage change unless something dropped it, as the
                    // stage clear exit does.
                    if (this.controller == null) {
                        this.controller = new Controller(this.loader.loadImage("/bg.c", 0));
                    }
                } else if (this.progressPercent == 60) {
                    loadEvents();
                }
                break;
            }
            case 6: {
                this.background = this.loader.loadImage("/other.c", 0);
                this.logo = this.loader.loadImage("/other.c", 1);
                break;
            }
            case 7: {
                this.background = this.loader.loadImage("/other.c", 6);
                this.pauseImages = new Image[6];
                this.loader.loadImages(this.pauseImages, "/pause.c", 0, this.pauseImages.length);
                // The menu's title set is replaced by nine pause images: indexes 0 to 3 for the
                // lit symbols, 5 to 8 for the unlit ones, and 2 and 3 as page titles.
                this.menu.wzImages = new Image[9];
                this.loader.loadImages(this.menu.wzImages, "/pause.c", 6, this.menu.wzImages.length);
                // Row r puts item r in the middle of the five symbols.
                this.itemOrders = new byte[][] { { 2, 3, 0, 1, 2 }, { 3, 0, 1, 2, 3 }, { 0, 1, 2, 3, 0 }, { 1, 2, 3, 0, 1 } };
                this.menuCursor = 0;
                this.itemOrder = this.itemOrders[this.menuCursor];
                // Same offsets as the selection strip, so a pause roll also takes 8 frames.
                this.rollOffsets = new int[] { 0, 10, 20, 30, 40, 48, 54, 58, 60 };
                this.helpLines = splitIntoPages(Config.readLines("/txt/help.txt", 0), 16);
                this.pausePage = 0;
                this.rollStep = 0;
                this.rollOffset = 0;
                this.rollDirection = -1;
                break;
            }
            case 8: {
                this.logo = this.loader.loadImage("/other.c", 4);
                break;
            }
        }
    }

    private void loadShipImages() {
        GameCanvas.shotImages = new Image[23];
        this.loader.loadImages(GameCanvas.shotImages, "/shot.c", 0, GameCanvas.shotImages.length);
        GameCanvas.shipImages = new Image[12];
        this.loader.loadImages(GameCanvas.shipImages, "/ship.c", 0, GameCanvas.shipImages.length);
        GameCanvas.shieldImages = new Image[5];
        this.loader.loadImages(GameCanvas.shieldImages, "/shield.c", 0, GameCanvas.shieldImages.length);
    }

    /**
     * The stage's data: its event sequence (the boss last, then a negative entry that never
     * advances), spawn rows, dialogs, enemy shots and the results tallies.
     */
    private void loadEvents() {
        switch (this.stage) {
            case 1:
                // Each stage has its own order of events; any stage without a case, such as 5 or
                // 10, uses the default one.
                this.eventSequence = new int[] { 0, 1, 6, 2, 3, 10, 7, 4, 5, 13, 14, 9, -1 };
                break;
            case 2:
                this.eventSequence = new int[] { 0, 1, 2, 6, 3, 4, 11, 5, 12, 7, 10, 14, 8, -1 };
                break;
            case 3:
                this.eventSequence = new int[] { 0, 2, 1, 6, 3, 17, 5, 4, 11, 7, 12, 10, 14, 15, -1 };
                break;
            case 4:
                this.eventSequence = new int[] { 1, 0, 3, 6, 2, 17, 4, 5, 12, 7, 11, 13, 14, 16, -1 };
                break;
            default:
                this.eventSequence = new int[] { 0, 1, 2, 6, 3, 4, 5, 17, 10, 7, 11, 12, 13, 6, 14, 18, -1 };
                break;
        }
        this.positions = new int[][] { { 40, -60 }, { 140, -60 }, { 90, -60 }, { 70, -120 } };
        this.positionCount = 0;
        this.eventIndex = 0;
        this.currentEvent = -1;
        // Event state starts fresh: the first event places its group on the first play frame.
        this.groupPlaced = 0;
        // Enemies stay off until the stage banner ends.
        this.actionFlag = 1;
        // For stage 3 this gives dialogs 31 and 32, read from d031.xtx and d032.xtx; stage 10
        // gives 101 and 102, still within a byte.
        this.openingDialog = (byte) (this.stage * 10 + 1);
        this.closingDialog = (byte) (this.stage * 10 + 2);
        GameCanvas.enemyShots = new Vector();
        GameCanvas.bonusCounts = new int[6];
        this.bonusValues = new int[] { 10, 1000, 500, 100, 100, 100 };
        // Slide offsets for the results panel, from -240 in to 0.
        this.resultOffsets = new int[] { -240, -180, -120, -70, -30, -10, 0 };
        this.bonusPhase = 0;
        this.bonusIndex = 0;
        this.scrollIndex = 0;
        this.barLevel = 0;
    }

    /** Pause, back to the menu: the game in progress ends as on the records screen's way back. */
    private void resetProgress() {
        this.stage = 1;
        releaseEnemies();
    }

    /**
     * Loads the shared enemy sprite groups, then the stage's boss frames into group 1, then fills
     * the pool: 41 slots for stage 1, 45 for stage 2, 51 for stages 3, 4, 5 and 10. Slot ranges by
     * kind are the same in every stage so events can name fixed slots, and slot 40 holds the boss,
     * whose kind depends on the stage.
     */
    private void loadEnemies() {
        GameCanvas.enemyImages = new Image[9][];
        GameCanvas.enemyImages[0] = new Image[3];
        this.loader.loadImages(GameCanvas.enemyImages[0], "/enemy/enemy.c", 0, 3);
        GameCanvas.enemyImages[2] = new Image[12];
        this.loader.loadImages(GameCanvas.enemyImages[2], "/enemy/enemy3.c", 0, GameCanvas.enemyImages[2].length);
        GameCanvas.enemyImages[3] = new Image[5];
        this.loader.loadImages(GameCanvas.enemyImages[3], "/enemy/enemy5.c", 0, GameCanvas.enemyImages[3].length);
        GameCanvas.enemyImages[4] = new Image[1];
        GameCanvas.enemyImages[4][0] = this.loader.loadImage("/enemy/enemy.c", 3);
        GameCanvas.enemyImages[5] = new Image[10];
        this.loader.loadImages(GameCanvas.enemyImages[5], "/enemy/enemy4.c", 0, GameCanvas.enemyImages[5].length);
        GameCanvas.enemyImages[6] = new Image[1];
        GameCanvas.enemyImages[6][0] = this.loader.loadImage("/enemy/enemy.c", 4);
        GameCanvas.enemyImages[7] = new Image[6];
        this.loader.loadImages(GameCanvas.enemyImages[7], "/enemy/enemy6.c", 0, GameCanvas.enemyImages[7].length);
        GameCanvas.enemyImages[8] = new Image[8];
        this.loader.loadImages(GameCanvas.enemyImages[8], "/boss/boss1.c", 0, GameCanvas.enemyImages[8].length);
        // Stages without a case keep the enemy images but leave enemies as it was.
        switch (this.stage) {
            case 1: {
                this.enemies = new Enemy[41];
                GameCanvas.enemyImages[1] = new Image[3];
                this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 0, GameCanvas.enemyImages[1].length);
                // Slots by kind: 0 to 2 kind 0, 3 to 5 kind 1, 6 to 11 kind 2, 12 to 16 kind 3, 17
                // to 20 kind 4, 21 to 26 kind 5, 27 to 29 kind 6, 30 to 33 kind 7, 34 to 37 kind
                // 8, 38 kind 9, 39 kind 10, and 40 the boss.
                for (byte b = 0; b < this.enemies.length; ++b) {
                    switch (b) {
                        case 0:
                        case 1:
                        case 2: {
                            this.enemies[b] = new Enemy((byte) 0, this, createEffects());
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.enemies[b] = new Enemy((byte) 1, this, createEffects());
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.enemies[b] = new Enemy((byte) 2, this, createEffects());
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.enemies[b] = new Enemy((byte) 3, this, createEffects());
                            break;
                        }
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.enemies[b] = new Enemy((byte) 4, this, createEffects());
                            break;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26: {
                            this.enemies[b] = new Enemy((byte) 5, this, createEffects());
                            break;
                        }
                        case 27:
                        case 28:
                        case 29: {
                            this.enemies[b] = new Enemy((byte) 6, this, createEffects());
                            break;
                        }
                        case 30:
                        case 31:
                        case 32:
                        case 33: {
                            this.enemies[b] = new Enemy((byte) 7, this, createEffects());
                            break;
                        }
                        case 34:
                        case 35:
                        case 36:
                        case 37: {
                            this.enemies[b] = new Enemy((byte) 8, this, createEffects());
                            break;
                        }
                        case 38: {
                            this.enemies[b] = new Enemy((byte) 9, this, createEffects());
                            break;
                        }
                        case 39: {
                            this.enemies[b] = new Enemy((byte) 10, this, createEffects());
                            break;
                        }
                        case 40: {
                            this.enemies[b] = new Enemy((byte) 11, this, createEffects());
                            break;
                        }
                    }
                }
                return;
            }
            case 2: {
                // Stage 2 adds slots 41 and 42 (kind 13) and 43 and 44 (kind 12), with boss kind
                // 14.
                this.enemies = new Enemy[45];
                GameCanvas.enemyImages[1] = new Image[3];
                this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 3, GameCanvas.enemyImages[1].length);
                for (byte b = 0; b < this.enemies.length; ++b) {
                    switch (b) {
                        case 0:
                        case 1:
                        case 2: {
                            this.enemies[b] = new Enemy((byte) 0, this, createEffects());
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.enemies[b] = new Enemy((byte) 1, this, createEffects());
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.enemies[b] = new Enemy((byte) 2, this, createEffects());
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.enemies[b] = new Enemy((byte) 3, this, createEffects());
                            break;
                        }
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.enemies[b] = new Enemy((byte) 4, this, createEffects());
                            break;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26: {
                            this.enemies[b] = new Enemy((byte) 5, this, createEffects());
                            break;
                        }
                        case 27:
                        case 28:
                        case 29: {
                            this.enemies[b] = new Enemy((byte) 6, this, createEffects());
                            break;
                        }
                        case 30:
                        case 31:
                        case 32:
                        case 33: {
                            this.enemies[b] = new Enemy((byte) 7, this, createEffects());
                            break;
                        }
                        case 34:
                        case 35:
                        case 36:
                        case 37: {
                            this.enemies[b] = new Enemy((byte) 8, this, createEffects());
                            break;
                        }
                        case 38: {
                            this.enemies[b] = new Enemy((byte) 9, this, createEffects());
                            break;
                        }
                        case 39: {
                            this.enemies[b] = new Enemy((byte) 10, this, createEffects());
                            break;
                        }
                        case 40: {
                            this.enemies[b] = new Enemy((byte) 14, this, createEffects());
                            break;
                        }
                        case 41:
                        case 42: {
                            this.enemies[b] = new Enemy((byte) 13, this, createEffects());
                            break;
                        }
                        case 43:
                        case 44: {
                            this.enemies[b] = new Enemy((byte) 12, this, createEffects());
                            break;
                        }
                    }
                }
                return;
            }
            case 3:
            case 4:
            case 5:
            case 10: {
                this.enemies = new Enemy[51];
                // Boss kind 15 for stage 3, 17 for stage 4, and 18 for stages 5 and 10; each reads
                // its own frames from boss.c into group 1.
                int bossType;
                if (this.stage == 3) {
                    GameCanvas.enemyImages[1] = new Image[3];
                    this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 6, GameCanvas.enemyImages[1].length);
                    bossType = 15;
                }
                else if (this.stage == 4) {
                    GameCanvas.enemyImages[1] = new Image[2];
                    this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 9, GameCanvas.enemyImages[1].length);
                    bossType = 17;
                }
                else {
                    GameCanvas.enemyImages[1] = new Image[2];
                    this.loader.loadImages(GameCanvas.enemyImages[1], "/boss/boss.c", 11, GameCanvas.enemyImages[1].length);
                    bossType = 18;
                }
                for (byte b = 0; b < this.enemies.length; ++b) {
                    switch (b) {
                        case 0:
                        case 1:
                        case 2: {
                            this.enemies[b] = new Enemy((byte) 0, this, createEffects());
                            break;
                        }
                        case 3:
                        case 4:
                        case 5: {
                            this.enemies[b] = new Enemy((byte) 1, this, createEffects());
                            break;
                        }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            this.enemies[b] = new Enemy((byte) 2, this, createEffects());
                            break;
                        }
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16: {
                            this.enemies[b] = new Enemy((byte) 3, this, createEffects());
                            break;
                        }
                        case 17:
                        case 18:
                        case 19:
                        case 20: {
                            this.enemies[b] = new Enemy((byte) 4, this, createEffects());
                            break;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26: {
                            this.enemies[b] = new Enemy((byte) 5, this, createEffects());
                            break;
                        }
                        case 27:
                        case 28:
                        case 29: {
                            this.enemies[b] = new Enemy((byte) 6, this, createEffects());
                            break;
                        }
                        case 30:
                        case 31:
                        case 32:
                        case 33: {
                            this.enemies[b] = new Enemy((byte) 7, this, createEffects());
                            break;
                        }
                        case 34:
                        case 35:
                        case 36:
                        case 37: {
                            this.enemies[b] = new Enemy((byte) 8, this, createEffects());
                            break;
                        }
                        case 38: {
                            this.enemies[b] = new Enemy((byte) 9, this, createEffects());
                            break;
                        }
                        case 39: {
                            this.enemies[b] = new Enemy((byte) 10, this, createEffects());
                            break;
                        }
                        case 40: {
                            this.enemies[b] = new Enemy((byte) bossType, this, createEffects());
                            break;
                        }
                        case 41:
                        case 42: {
                            this.enemies[b] = new Enemy((byte) 13, this, createEffects());
                            break;
                        }
                        case 43:
                        case 44: {
                            this.enemies[b] = new Enemy((byte) 12, this, createEffects());
                            break;
                        }
                        // These stages add six kind-16 slots, 45 to 50, used by event 17.
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50: {
                            this.enemies[b] = new Enemy((byte) 16, this, createEffects());
                            break;
                        }
                    }
                }
            }
        }
    }

    private void placeEnemies() {
        // Each case spawns one fixed group; currentEvent -1 or any value not listed spawns nothing
        // and only requests a collection.
        switch (this.currentEvent) {
            case 0: {
                // For events 0, 2, 3, 4 and 5 the event id equals the image group, so the group's
                // first frame sets the size.
                final int width = GameCanvas.enemyImages[this.currentEvent][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentEvent][0].getHeight();
                for (byte b = 0; b < 3; ++b) {
                    // Three enemies enter from the left in a row, at x 0, -60 and -120.
                    this.enemies[b].spawn(b * -60, 20, 4, 7, width, height);
                }
                break;
            }
            case 1: {
                final int width = GameCanvas.enemyImages[0][0].getWidth();
                final int height = GameCanvas.enemyImages[0][0].getHeight();
                for (byte b = 3; b < 6; ++b) {
                    // Three enemies enter from the right, at Config.screenWidth, + 60 and + 120.
                    this.enemies[b].spawn(Config.screenWidth + (b - 3) * 60, 20, 4, 6, width, height);
                }
                break;
            }
            case 2: {
                final int width = GameCanvas.enemyImages[this.currentEvent][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentEvent][0].getHeight();
                for (byte b = 6; b < 12; ++b) {
                    // Six enemies in a column at x 20, from y 0 upward in 60-pixel steps to -300.
                    this.enemies[b].spawn(20, (6 - b) * 60, 4, 8, width, height);
                }
                break;
            }
            case 3: {
                final int width = GameCanvas.enemyImages[this.currentEvent][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentEvent][0].getHeight();
                // Five enemies in a V: one at the top centre, two pairs further above at both
                // sides.
                this.enemies[12].spawn(Config.screenWidth / 2 - 10, 0, 0, 7, width, height);
                this.enemies[13].spawn(70, -80, 0, 7, width, height);
                this.enemies[14].spawn(Config.screenWidth - 80, -80, 0, 7, width, height);
                this.enemies[15].spawn(30, -170, 0, 7, width, height);
                this.enemies[16].spawn(Config.screenWidth - 40, -170, 0, 7, width, height);
                break;
            }
            case 4: {
                final int width = GameCanvas.enemyImages[this.currentEvent][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentEvent][0].getHeight();
                // Four enemies enter from alternating sides, each 30 pixels lower than the last,
                // from y 50 to 140.
                this.enemies[17].spawn(-GameCanvas.enemyImages[4][0].getWidth(), 50, 2, 4, width, height);
                this.enemies[18].spawn(Config.screenWidth, 80, -2, 4, width, height);
                this.enemies[19].spawn(-GameCanvas.enemyImages[4][0].getWidth() - 60, 110, 2, 4, width, height);
                this.enemies[20].spawn(Config.screenWidth + 60, 140, -2, 4, width, height);
                break;
            }
            case 5: {
                final int width = GameCanvas.enemyImages[this.currentEvent][0].getWidth();
                final int height = GameCanvas.enemyImages[this.currentEvent][0].getHeight();
                this.enemies[21].spawn(0, 80, 5, 7, width, height);
                // direction -1 marks the ones entering from the left; drawScene mirrors kind 5
                // when direction is not negative.
                this.enemies[21].direction = -1;
                this.enemies[22].spawn(Config.screenWidth - 30, 80, -6, 7, width, height);
                this.enemies[22].direction = 1;
                this.enemies[23].spawn(0, 40, 6, 7, width, height);
                this.enemies[23].direction = -1;
                this.enemies[24].spawn(Config.screenWidth - 30, 40, -6, 7, width, height);
                this.enemies[24].direction = 1;
                this.enemies[25].spawn(0, 0, 7, 7, width, height);
                this.enemies[25].direction = -1;
                this.enemies[26].spawn(Config.screenWidth - 30, 0, -6, 7, width, height);
                this.enemies[26].direction = 1;
                break;
            }
            case 6: {
                final int width = GameCanvas.enemyImages[8][0].getWidth();
                final int height = GameCanvas.enemyImages[8][0].getHeight();
                // Each event 6 uses the next row of positions, so a sequence can hold up to four
                // of them in a stage.
                this.enemies[38].spawn(this.positions[this.positionCount][0], this.positions[this.positionCount][1], 0, 5, width, height);
                ++this.positionCount;
                break;
            }
            case 7: {
                final int width = GameCanvas.enemyImages[8][1].getWidth();
                final int height = GameCanvas.enemyImages[8][1].getHeight();
                this.enemies[39].spawn(Config.screenWidth / 2 - 63, this.positions[0][1], 0, 5, width, height);
                break;
            }
            case 8: {
                final int width = GameCanvas.enemyImages[1][0].getWidth();
                final int height = GameCanvas.enemyImages[1][0].getHeight();
                this.enemies[40].spawn(this.positions[3][0], this.positions[3][1], 0, 5, width, height);
                break;
            }
            case 9:
            case 15:
            case 16:
            case 18: {
                final int width = GameCanvas.enemyImages[1][0].getWidth();
                final int height = GameCanvas.enemyImages[1][0].getHeight();
                // The boss starts centred just above the top edge.
                this.enemies[40].spawn(Config.screenWidth / 2 - width / 2, -height, 0, 5, width, height);
                break;
            }
            case 10: {
                final int width = GameCanvas.enemyImages[6][0].getWidth();
                final int height = GameCanvas.enemyImages[6][0].getHeight();
                // Both layouts start the three enemies at or below the bottom edge, and they rise.
                final int[][] array = { { Config.screenWidth / 2 - 10, Config.screenHeight, Config.screenWidth / 2 - 50, Config.screenHeight + 40, Config.screenWidth / 2 + 40, Config.screenHeight + 40 }, { Config.screenWidth / 2 - 10, Config.screenHeight + 60, Config.screenWidth / 2 - 50, Config.screenHeight, Config.screenWidth / 2 + 40, Config.screenHeight + 45 } };
                // The table holds two formations, so Config.randomInt must yield only 0 or 1 here.
                final int choice = Config.randomInt(0, 1);
                this.enemies[27].spawn(array[choice][0], array[choice][1], 0, -2, width, height);
                this.enemies[28].spawn(array[choice][2], array[choice][3], 0, -2, width, height);
                this.enemies[29].spawn(array[choice][4], array[choice][5], 0, -2, width, height);
                break;
            }
            case 11: {
                final int width = GameCanvas.enemyImages[8][4].getWidth();
                final int height = GameCanvas.enemyImages[8][4].getHeight();
                // Two enemies start above the screen, the first 50 pixels higher.
                this.enemies[43].spawn(87, -height - 50, 0, 5, width, height);
                this.enemies[44].spawn(width + 67, -height, 0, 5, width, height);
                break;
            }
            case 12: {
                final int width = GameCanvas.enemyImages[8][5].getWidth();
                final int height = GameCanvas.enemyImages[8][5].getHeight();
                // Two enemies enter from the right edge, the second 25 pixels further out and half
                // a height lower.
                this.enemies[41].spawn(Config.screenWidth, 0, 2, 1, width, height);
                this.enemies[42].spawn(Config.screenWidth + 25, height / 2, 2, 1, width, height);
                break;
            }
            case 13: {
                final int width = GameCanvas.enemyImages[0][0].getWidth();
                final int height = GameCanvas.enemyImages[0][0].getHeight();
                this.enemies[0].spawn(Config.screenWidth / 2 + 30, -GameCanvas.enemyImages[0][0].getHeight(), 0, 6, width, height);
                this.enemies[1].spawn(Config.screenWidth / 2 + 60, -GameCanvas.enemyImages[0][0].getHeight() - 60, 0, 6, width, height);
                break;
            }
            case 14: {
                final int width = GameCanvas.enemyImages[7][0].getWidth();
                final int height = GameCanvas.enemyImages[7][0].getHeight();
                for (byte b = 30; b < 34; ++b) {
                    // Four enemies enter from the right and four from the left, 70 pixels apart,
                    // all at y 20.
                    this.enemies[b].spawn(Config.screenWidth + (b - 30) * 70, 20, -3, 4, width, height);
                }
                for (byte b = 34; b < 38; ++b) {
                    this.enemies[b].spawn(-20 - (b - 34) * 70, 20, 3, 4, width, height);
                }
                break;
            }
            case 17: {
                final int width = GameCanvas.enemyImages[7][0].getWidth();
                final int height = GameCanvas.enemyImages[7][0].getHeight();
                // Six enemies enter from alternating sides in three rows at y 40, 90 and 140.
                this.enemies[49].spawn(-40, 40, 3, 0, width, height);
                this.enemies[50].spawn(Config.screenWidth, 40, -2, 0, width, height);
                this.enemies[45].spawn(-80, 90, 2, 0, width, height);
                this.enemies[46].spawn(Config.screenWidth + 80, 90, -3, 0, width, height);
                this.enemies[47].spawn(-120, 140, 2, 0, width, height);
                this.enemies[48].spawn(Config.screenWidth + 120, 140, -2, 0, width, height);
                break;
            }
        }
        System.gc();
    }

    /**
     * Each enemy gets its own three effects, built with ids 1, 2 and 3.
     */
    private static RisingEffect[] createEffects() {
        final RisingEffect[] array = new RisingEffect[3];
        array[0] = new RisingEffect((byte) 1);
        array[1] = new RisingEffect((byte) 2);
        array[2] = new RisingEffect((byte) 3);
        return array;
    }

    /**
     * Besides the switch, every state change zeroes frameCount and runs the collector.
     */
    private void setState(final byte state) {
        if (state == 6 && GameCanvas.soundOff == 0) {
            // Entering state 6 at soundOff 0 pauses the renderer; releaseResources closes it
            // under the same soundOff.
            this.renderer.pause();
        }
        this.state = state;
        GameCanvas.frameCount = 0;
        System.gc();
    }

    /**
     * 1 when a renderer exists with a player inside it, else 0; the volume keys use it to decide
     * whether to start music or just set the volume.
     */
    public final byte musicState() {
        if (this.renderer != null && this.renderer.player != null) {
            return 1;
        }
        return 0;
    }

	public final void playMusic(int action) {
		
		// Music plays only when soundOff is 0. Cases 0 to 3 release the current renderer
		// before opening a new one. Case 4 keeps an existing renderer.
		if (GameCanvas.soundOff == 0)
			switch (action) {
				case 0:
					if (renderer != null) {
						renderer.close();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("p0", 1);
						renderer.load();
						// Cases 0 and 4 reset volume to 40. The other cases reuse its current
						// value.
						GameCanvas.volume = 40;
						renderer.setVolume(GameCanvas.volume);
					}
				break;

				case 1:
					if (renderer != null) {
						renderer.close();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("menu", -1);
						renderer.load();
						renderer.setVolume(GameCanvas.volume);
					}
				break;

				case 2:
					if (renderer != null) {
						renderer.close();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						// The track depends on the stage: 1, 3 and 5 use one, 2, 4 and 10 the
						// other.
						if (stage == 1 || stage == 3 || stage == 5)
							renderer.open("s1", -1);
						if (stage == 2 || stage == 4 || stage == 10)
							renderer.open("menu", -1);
						renderer.load();
						renderer.setVolume(GameCanvas.volume);
					}
				break;

				case 3:
					if (renderer != null) {
						renderer.close();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("p0", -1);
						renderer.load();
						renderer.setVolume(GameCanvas.volume);
					}
				break;

				case 4:
					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("kg", 1);
						renderer.load();
						GameCanvas.volume = 40;
						renderer.setVolume(GameCanvas.volume);
					}
				break;
			}
	}

	/**
	 * Draws one soft-key corner. Indexes 0, 3, 4 and 6 draw the bottom-left key and 1, 2, 5 and 7
	 * the bottom-right one, whose background is the left one mirrored. Indexes 0, 1 and 7 need
	 * tileImages, and 2 to 6 need hudImages.
	 */
	private void drawButtons(Graphics g, byte index) {

		if (index == 0) {
			g.drawImage(this.tileImages[9], 0, Config.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.tileImages[10], 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
		} else if (index == 1) {
			Config.drawMirrored(g, this.tileImages[9], Config.screenWidth - this.tileImages[9].getWidth(), Config.screenHeight - this.tileImages[9].getHeight(), 0);
			g.drawImage(this.tileImages[11], Config.screenWidth - 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (index == 3) {
			g.drawImage(this.hudImages[9], 0, Config.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.hudImages[11], 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
		} else if (index == 2) {
			Config.drawMirrored(g, this.hudImages[9], Config.screenWidth - this.hudImages[9].getWidth(), Config.screenHeight - this.hudImages[9].getHeight(), 0);
			g.drawImage(this.hudImages[10], Config.screenWidth - 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (index == 4) {
			g.drawImage(this.hudImages[9], 0, Config.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.hudImages[12], 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
		} else if (index == 5) {
			Config.drawMirrored(g, this.hudImages[9], Config.screenWidth - this.hudImages[9].getWidth(), Config.screenHeight - this.hudImages[9].getHeight(), 0);
			g.drawImage(this.hudImages[12], Config.screenWidth, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (index == 6) {
			g.drawImage(this.hudImages[9], 0, Config.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.pauseImages[3], 4, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
		} else if (index == 7) {
			Config.drawMirrored(g, this.tileImages[9], Config.screenWidth - this.tileImages[9].getWidth(), Config.screenHeight - this.tileImages[9].getHeight(), 0);
			g.drawImage(this.tileImages[10], Config.screenWidth - 2, Config.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Draws the background, then the ship and HUD (except in game over state 6), then enemies,
	 * their effects and enemy shots.
	 */
	private void drawScene(Graphics g) {
		if (controller != null) controller.draw(g);
		
		if (this.player != null && this.state != 6) {
			this.player.draw(g);

			if (hudImages != null) {
				// One life icon per remaining life, 23 pixels apart along the top.
				for (int i = 0; i < player.lives; i++) {
					g.drawImage(hudImages[4], 0 + i * 23, 0, 0);
				}
				g.drawImage(hudImages[5], Config.screenWidth - hudImages[5].getWidth() * 3, Config.screenHeight - hudImages[5].getHeight(), 0);
				g.drawImage(hud.images[10], Config.screenWidth - (hud.images[10].getWidth() << 1), Config.screenHeight - hud.images[10].getHeight(), 0);
				// The icon shown is images[10 + bombs], drawn beside images[10].
				g.drawImage(hud.images[10 + player.bombs], Config.screenWidth - hud.images[10].getWidth(), Config.screenHeight - hud.images[10].getHeight(), 0);

				g.drawImage(hudImages[1], 0, 225, 0);

				// Charge pips stack upward from y 280 in 9-pixel steps, and charge-step pips in
				// 4-pixel steps.
				for (byte i = 0; i < player.charges; i++) {
					g.drawImage(hudImages[0], 0, 280 - i * 9, 0);
				}

				for (byte i = 0; i < player.chargeStep; i++) {
					g.drawImage(hudImages[2], 17, 280 - (i << 2), 0);
				}

				// The left soft-key corner is hidden while a dialog is open.
				if (state != 10) {
					drawButtons(g, (byte) 3);
				}

				// The score is drawn from the top right, 5 pixels in.
				hud.setValue(score, Config.screenWidth - 5, 5);
				hud.draw(g);
			}
		}

		// Enemies, effects and bullets are drawn only when actionFlag is 0. They come after the
		// player and HUD, so they appear on top.
		if (this.actionFlag == 0) {
			if (enemies != null)
			{
			  for (int i = 0; i < enemies.length; i++) {
				if (enemies[i] != null) {
				  if (enemies[i].done == 0) {
					Enemy enemy = enemies[i];

					// Kinds 0, 2, 3 and 7 draw their own group at frame step. Kind 1 mirrors group
					// 0 and kind 8 mirrors group 7, kinds 4 and 6 have a single frame, and kinds 9
					// to 13 and 16 read fixed frames of group 8 or the boss group 1.
					switch (enemy.kind) {
					  case 0:
					  case 2:
					  case 3:
					  case 7:
							g.drawImage(enemyImages[enemy.kind][enemy.step], enemy.posX, enemy.posY, 0);
							break;
					  case 1:
							Config.drawMirrored(g, enemyImages[0][enemy.step], enemy.posX, enemy.posY, 0);
							break;
					  case 4:
					  case 6:
							g.drawImage(enemyImages[enemy.kind][0], enemy.posX, enemy.posY, 0);
							break;
					  case 5:
								if (enemy.direction < 0)
									g.drawImage(enemyImages[enemy.kind][enemy.step], enemy.posX, enemy.posY, 0);
								else {
									Config.drawMirrored(g, enemyImages[enemy.kind][enemy.step], enemy.posX, enemy.posY, 0);
								}
								break;
					  case 8:
							Config.drawMirrored(g, enemyImages[7][enemy.step], enemy.posX, enemy.posY, 0);
							break;
					  case 9:
							g.drawImage(enemyImages[8][0], enemy.posX, enemy.posY, 0);
							break;
					  case 10:
								g.drawImage(enemyImages[8][1], enemy.posX, enemy.posY, 0);

								// Kind 10 adds six copies of part 2 or 3 (sub alternates between 0
								// and 1) at fixed spots, three on each side.
								g.drawImage(enemyImages[8][(2 + enemy.sub)], enemy.posX + 8, enemy.posY + 25, 0);
								g.drawImage(enemyImages[8][(2 + enemy.sub)], enemy.posX + 21, enemy.posY + 22, 0);
								g.drawImage(enemyImages[8][(2 + enemy.sub)], enemy.posX + 33, enemy.posY + 19, 0);

								g.drawImage(enemyImages[8][(2 + enemy.sub)], enemy.posX + 81, enemy.posY + 19, 0);
								g.drawImage(enemyImages[8][(2 + enemy.sub)], enemy.posX + 95, enemy.posY + 22, 0);
								g.drawImage(enemyImages[8][(2 + enemy.sub)], enemy.posX + 107, enemy.posY + 25, 0);
								break;
					  case 11:
					  case 15:
					  case 18:
							g.drawImage(enemyImages[1][enemy.step], enemy.posX, enemy.posY, 0);
							break;
					  case 12:
							g.drawImage(enemyImages[8][4], enemy.posX, enemy.posY, 0);
							break;
					  case 13:
							g.drawImage(enemyImages[8][5], enemy.posX, enemy.posY, 0);
							break;
					  case 14:
							// three sprites per index: image, x offset, y offset
							for (int j = 0; j < 3; j++) {
							  // For example, at step 1 and j 0 the reads are spriteOffsets[9..11]
							  // = 1, 52, 2, so boss frame 1 is drawn at (x + 52, y + 2).
							  g.drawImage(enemyImages[1][spriteOffsets[(enemy.step * 9 + j * 3)]], enemy.posX + spriteOffsets[(enemy.step * 9 + j * 3 + 1)], enemy.posY + spriteOffsets[(enemy.step * 9 + j * 3 + 2)], 0);
							}
							break;
					  case 16:
							g.drawImage(enemyImages[8][(6 + enemy.step)], enemy.posX, enemy.posY, 0);
							break;
					  case 17:
							g.drawImage(enemyImages[1][enemy.step], enemy.posX, enemy.posY, 0);
							break;
					  default:
							break;
				  }
				}
				// Effects are drawn for every slot, live or done, so an explosion keeps playing
				// after its enemy is gone.
				Enemy enemy = enemies[i];
				if (enemy.effects != null) {
				  for (int j = 0; j < enemy.effects.length; j++) {
					if (enemy.effects[j].idle == 0) {
					  enemy.effects[j].draw(g);
					}
				  }
				}
				}

			  }
			}
			
			// enemyShots holds Bullet objects, which are drawn last.
			for (int i = 0; i < enemyShots.size(); i++) {
				((Bullet) enemyShots.elementAt(i)).draw(g);
			}
		}
	}

	private static String zeroPad(int number, int length)
	{
		// Pads with zeros to at least three digits: 7 gives "007", 31 gives "031", and 1234 stays
		// as it is.
		String zeroed = Integer.toString(number);
		while (zeroed.length() < 3) zeroed = "0" + zeroed;
		return zeroed;
	}

	private void loadDialog(int dialogId)
	{
		// For example dialog 21 reads /txt/d021.xtx.
		String[] entries = readLines("/txt/d" + zeroPad(dialogId, 3) + ".xtx");
		// The first line holds the dialog type, and every later line is one entry, so entryCount is
		// one less than the line count.
		byte type = Byte.parseByte(entries[0]);
		entryCount = (byte)(entries.length - 1);
		messageKeys = null;
		messageKeys = new String[entryCount];
		speakers = null;
		speakers = new byte[entryCount];
		entryTexts = null;
		entryTexts = new String[entryCount];
		dialogRise = -1;

		// each entry line is "key=number=text"
		for (byte i = 0; i < entryCount; i++) {
			// The key ends at the first '=' and the speaker at the second, so the text may itself
			// contain '=' signs.
			int k = entries[(i + 1)].indexOf("=");
			int k2 = entries[(i + 1)].indexOf("=", k + 1);
			messageKeys[i] = entries[(i + 1)].substring(0, k);
			speakers[i] = (byte)Integer.parseInt(entries[(i + 1)].substring(k + 1, k2));
			entryTexts[i] = entries[(i + 1)].substring(k2 + 1);
		}

		// A dialog always starts at its first entry, and state 10 grows the panel before typing.
		entryIndex = 0;

		// Only type 5 prepares the text here; other types leave currentLine and the counters as
		// they were.
		if (type == 5)
		{
			charIndex = 0;
			lineIndex = 0;

			areaWidth = Config.screenWidth - 8;

			currentLine = splitChunks(entryTexts[entryIndex], areaWidth / cellWidth * (areaHeight / (lineHeight + 4)));
		}

		setState((byte)10);
	}

	/**
	 * Cuts text into pieces of chunkSize characters with a shorter last piece. For example 80
	 * characters with size 36 give 36, 36 and 8; empty text gives an empty array, and a chunkSize
	 * of 0 throws.
	 */
	private static String[] splitChunks(String text, int chunkSize)
	{
		int arraySize;
		if (text.length() % chunkSize == 0)
			arraySize = text.length() / chunkSize;
		else {
			arraySize = text.length() / chunkSize + 1;
		}
		String[] str = new String[arraySize];

		for (int i = 0; i < str.length; i++) {
			if (i < arraySize - 1)
				str[i] = text.substring(i * chunkSize, (i + 1) * chunkSize);
			else {
				str[i] = text.substring(i * chunkSize, text.length());
			}
		}
		return str;
	}

	private static void drawTextColor(Graphics g, String text, int x, int y, int flags, int col)
	{
		g.setColor(col);
		g.drawString(text, x, y, flags);
	}

	/**
	 * Reads a resource fully as UTF-8 and splits it into lines. A missing resource or a read error
	 * leaves the text empty, which gives a single empty line.
	 */
	private String[] readLines(String file)
	{
		String content = "";
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(output);
		byte[] buffer = new byte[10240];
		try
		{
			InputStream input;

			if ((input = getClass().getResourceAsStream(file)) != null) {
				int length;
				while ((length = input.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				byte[] byteArray = output.toByteArray();

				content = new String(byteArray, "UTF-8");

				input.close();
			}

			outputStream.close();
			output.close();
		} catch (Exception e) {
			System.out.println("getTextByUTF Error:" + e.toString()); 

		}

		Vector lineList = new Vector();

		String[] lines;
		int startIndex = 0;

		// lines end with "\r\n": the character before each break is dropped
		int nextLineBreak; 
		// Each piece ends one character before the break, which drops the '\r' of "\r\n". Later
		// pieces start with the '\n' itself, which the loop below removes. For example "ab\r\ncd"
		// gives "ab" and "cd". The search starts at 1, so a break at index 0 does not split.
		for (nextLineBreak = content.indexOf("\n", 1); nextLineBreak != -1; nextLineBreak = content.indexOf("\n", startIndex + 1)) {
			lineList.addElement(content.substring(startIndex, nextLineBreak - 1));
			startIndex = nextLineBreak;
		}

		lineList.addElement(content.substring(startIndex, content.length()));

		lines = new String[lineList.size()];

		for (int i2 = 0; i2 < lineList.size(); i2++) {
			lines[i2] = ((String)lineList.elementAt(i2));

			if ((lines[i2].length() != 0) && (lines[i2].charAt(0) == '\n')) {
				lines[i2] = lines[i2].substring(1);
			}
		}

		return lines;
	}

	/**
	 * Advances the shown character count (every frame at speed 0, else every speed frames, and not
	 * while hidden), clamps it to the line, then draws that prefix one character per fixed cell.
	 */
	private void drawTypewriterText(Graphics g, String lines[], int x, int y, int width, int textColor, int speed)
	{
		if (this.active != 0) {
			if ((speed == 0) || (frameCount % speed == 0)) {
				this.charIndex++;
			}

			if (this.charIndex > lines[this.lineIndex].length()) {
				this.charIndex = lines[this.lineIndex].length();
			}
		}

		g.setFont(Config.font);
		String text = lines[this.lineIndex].substring(0, this.charIndex);


		if ((text.length() == 0) || (text == null))
			return;
		int color = 16771001;
		int xOffset = (width & this.cellWidth - 1) / 2;
		int currentX = x + xOffset;
		int currentY = y;
		int currentColor = color;
		int highlightColor = 0x00ff0000;

		g.setColor(color);

		// '$' toggles the highlight colour, '|' forces a line break
		char[] characters = text.toCharArray();
		// '$' and '|' are control marks and take no cell.
		for (int i = 0; i < characters.length; i++) {
			char c = characters[i];
			if (c == '$') {
				if (currentColor == color)
					currentColor = highlightColor;
				else {
					currentColor = color;
				}
				g.setColor(currentColor);
			} else if (c == '|') {
				// A '|' at the start of a row adds no blank row.
				if (currentX > x + xOffset) {
					currentX = x + xOffset;
					currentY += this.lineHeight;
				}
			} else {
				g.drawChar(c, currentX, currentY, Graphics.TOP | Graphics.LEFT);
				currentX += this.cellWidth;
				// A row wraps before the next cell would pass x + width - cellWidth.
				if (currentX > x + width - this.cellWidth) {
					currentX = x + xOffset;
					currentY += this.lineHeight;
				}
			}
		}
	}

	/**
	 * Draws a panel: fillId 0 fills it opaque black, any other id blends fillColors[fillId] over
	 * the scene. Three nested outlines are then drawn 1 to 3 pixels inside.
	 */
	private void drawPanel(Graphics g, int x, int y, int width, int height, byte fillId)
	{
		if (fillId != 0) {
			int h = height + 1;
			int w = width + 1;
			// Refilling 9600 pixels is done only when the colour changes, so panels drawn in a row
			// with the same id reuse the block.
			if (fillColor != fillColors[fillId]) {
				for (int i = 0; i < fillPixels.length; i++) {
					fillPixels[i] = fillColors[fillId];
				}
			}
			fillColor = fillColors[fillId];

			// tile the semi-transparent pixel block over the panel area
			g.setClip(x, y, w, h);
			// Blocks of tileWidth by tileHeight cover the panel; the clip trims the last block to
			// it.
			for (int xx = 0; xx < w; xx += tileWidth) {
			  // For example a 215 by 225 panel takes one column of six 40-pixel rows of blocks,
			  // the last one cut to 26 rows.
			  for (int yy = 0; yy < h; yy += tileHeight) {
				// processAlpha is true, so the alpha bits in fillColors blend with what is already
				// drawn. The emulator's drawRGB ignores the clip and refuses pixels off the screen,
				// so each block is cut to the panel and the screen first.
				int bx = Math.max(x + xx, 0);
				int by = Math.max(y + yy, 0);
				int bw = Math.min(Math.min(x + w, x + xx + tileWidth), Config.screenWidth) - bx;
				int bh = Math.min(Math.min(y + h, y + yy + tileHeight), Config.screenHeight) - by;
				if (bw > 0 && bh > 0) {
					g.drawRGB(fillPixels, 0, tileWidth, bx, by, bw, bh, true);
				}
			  }
			}
			// The full-screen clip is restored for later drawing.
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		} else {
			g.setColor(0);
			g.fillRect(x, y, width + 1, height + 1);
		}

		drawColoredRect(g, x + 1, y + 1, width - 2, height - 2, 11695618);

		drawColoredRect(g, x + 2, y + 2, width - 4, height - 4, 1835008);

		drawColoredRect(g, x + 3, y + 3, width - 6, height - 6, 2169088);
	}

	/**
	 * Allocates a new 240 by 40 block and fills it with one colour.
	 */
	private void fillPixelBuffer(int color)
	{
		this.fillColor = color;
		fillPixels = new int[tileWidth * tileHeight];

		for (int i = 0; i < fillPixels.length; i++)
			fillPixels[i] = fillColor;
	}

    /**
     * One play frame: the background, the ship and dialog triggers, then (once enemies are on)
     * enemy shots, enemies, hits and event steps, and finally the loss and stage end checks. Game
     * over state 6 also calls it but skips the ship and the end checks.
     */
    private void updateFrame() {
        if (this.controller != null) {
            this.controller.update();
        }
        if (state != 6) {
            if (this.player != null) {
                this.player.update();
            }
            // The opening dialog waits until more than 40 frames have passed since the last event
            // change and the hero is in state 0 and idle. Clearing openingDialog makes it fire once.
            if (frameCount > 40 && openingDialog >= 0 && this.player.state == 0 && this.player.talkFinished == 0) {
                loadDialog(openingDialog);
                this.lastSpawnType = 3;
                this.controller.scrollSpeed = this.lastSpawnType;
                openingDialog = -1;
            } else if (closingDialog >= 0 && this.player.inStage == 0 && this.player.talkFinished == 0) {
                loadDialog(closingDialog);
                closingDialog = -1;
            }
        }
        if (actionFlag == 0) {
            for (int bulletIndex = 0; bulletIndex < enemyShots.size(); bulletIndex++) {
                Bullet bullet = (Bullet) enemyShots.elementAt(bulletIndex);
                bullet.update();
                // A kind-17 shot does not hurt; it moves enemy 40's spawn point to where the shot
                // is.
                if (bullet.kind == 17) {
                    // Sets where enemy 40 appears.
                    if (bullet.state == 0) {
                        enemies[40].flash = 0;
                        enemies[40].spawnPos = new int[] {bullet.posX, bullet.posY};
                        bullet.state = 1;
                        if (enemyShots.size() > 0 && bulletIndex < enemyShots.size() - 1) {
                            enemyShots.removeElementAt(bulletIndex);
                            break;
                        }
                    }
                } else {
                    // An in-bounds shot not touching the ship is tested against every formation
                    // unit, which can absorb it. Kind 12 may pass the right edge.
                    if ((bullet.kind == 12 || bullet.posX <= Config.screenWidth + 20) && bullet.posX >= -20
                            && bullet.posY <= Config.screenHeight + 20 && bullet.posY >= -20
                            && !bullet.hits(this.player)) {
                        for (int formationIndex = 0; formationIndex < this.player.formations.size(); formationIndex++) {
                            Formation formation = (Formation) this.player.formations.elementAt(formationIndex);
                            for (int unitIndex = 0; unitIndex < formation.units.length; unitIndex++) {
                                if (bullet.hits(formation.units[unitIndex]) && enemyShots.size() > 0
                                        && bulletIndex < enemyShots.size()) {
                                    enemyShots.removeElementAt(bulletIndex);
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    if (bullet.hits(this.player)) {
                        // The ship takes no damage while player.state is 0, the state the shield
                        // key sets; the shot still disappears.
                        if (this.player.state != 0) {
                            this.player.health -= bullet.damage * 0;
                            this.player.positionCompanion();
                            if (this.player.health <= 0) {
                                this.player.lives--;
                                this.player.dropPowerUps();
                                // lives can go to -1; the check at the end of the frame then opens
                                // game over.
                                if (this.player.lives >= 0) {
                                    this.player.clear();
                                }
                            }
                        }
                        if (enemyShots.size() > 0 && bulletIndex < enemyShots.size()) {
                            enemyShots.removeElementAt(bulletIndex);
                            break;
                        }
                    } else if (enemyShots.size() > 0) {
                        enemyShots.removeElementAt(bulletIndex);
                    }
                }
            }
            if (enemies != null) {
                for (byte enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
                    if (enemies[enemyIndex] != null) {
                        if (enemies[enemyIndex].done == 0) {
                            Enemy enemy = enemies[enemyIndex];
                            // Each enemy's tick wraps above 1000; the movement code uses it for
                            // frame and phase timing.
                            enemy.tick++;
                            if (enemy.tick > 1000) {
                                enemy.tick = 0;
                            }
                            if (enemy.done == 0) {
                                switch (enemy.kind) {
                                    case 0:
                                        // Kind 0 first slides in from the left at 5 pixels per
                                        // frame, then moves by its speed; below y 60 its frame
                                        // advances every third tick up to 2. It is done once it is
                                        // below or right of the screen.
                                        if (enemy.posX < -10) {
                                            enemy.posX += 5;
                                            break;
                                        }
                                        enemy.posY += enemy.vy;
                                        enemy.posX += enemy.vx;
                                        if (enemy.posY > 60 && enemy.tick % 3 == 0) {
                                            enemy.step++;
                                            if (enemy.step >= 2) {
                                                enemy.step = 2;
                                            }
                                        }
                                        if (enemy.posY <= Config.screenHeight && enemy.posX <= Config.screenWidth) {
                                            break;
                                        }
                                        enemy.done = 1;
                                        enemy.hold = 1;
                                        enemy.step = 0;
                                        break;
                                    case 1:
                                        // Kind 1 mirrors kind 0 from the right: frame 1 below y
                                        // 60, frame 2 below y 120.
                                        if (enemy.posX > Config.screenWidth) {
                                            enemy.posX -= 5;
                                            break;
                                        }
                                        enemy.posY += enemy.vy;
                                        enemy.posX -= enemy.vx;
                                        if (enemy.posY > 120) {
                                            enemy.step = 2;
                                        } else if (enemy.posY > 60) {
                                            enemy.step = 1;
                                        }
                                        if (enemy.posY <= Config.screenHeight && enemy.posX >= 0) {
                                            break;
                                        }
                                        enemy.done = 1;
                                        enemy.hold = 1;
                                        enemy.step = 0;
                                        break;
                                    case 2:
                                        // Kind 2 drops in at 5 pixels per frame while above the
                                        // top, then follows paths[0]: passing each threshold
                                        // advances the step, and at step 4 the vertical speed
                                        // turns round.
                                        if (enemy.posY < 0 && enemy.step == 0) {
                                            enemy.posY += 5;
                                            break;
                                        }
                                        enemy.move(enemy.vx, enemy.vy);
                                        if (enemy.posY > enemy.paths[0][enemy.step]) {
                                            enemy.step++;
                                            if (enemy.step == 4) {
                                                enemy.vy = -enemy.vy;
                                            }
                                            if (enemy.step > enemy.paths[0].length - 1) {
                                                enemy.step = (byte) (enemy.paths[0].length - 1);
                                            }
                                        }
                                        if (enemy.posY >= -50 && enemy.posX <= Config.screenWidth) {
                                            break;
                                        }
                                        enemy.done = 1;
                                        enemy.hold = 1;
                                        enemy.step = 0;
                                        break;
                                    case 3:
                                        // Kind 3 moves straight and advances through paths[1]
                                        // thresholds; it ends below the screen.
                                        enemy.move(enemy.vx, enemy.vy);
                                        if (enemy.posY > enemy.paths[1][enemy.step]) {
                                            enemy.step++;
                                            if (enemy.step > (byte) (enemy.paths[1].length - 1)) {
                                                enemy.step = (byte) (enemy.paths[1].length - 1);
                                            }
                                        }
                                        if (enemy.posY > Config.screenHeight) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                            enemy.step = 0;
                                        }
                                        break;
                                    case 4:
                                        switch (enemy.step) {
                                            case 0:
                                                enemy.posX += enemy.vx;
                                                // Step 0 moves sideways until x reaches Config.screenWidth
                                                // / 2 - height / 2 from either side, snaps exactly
                                                // there and then rises in step 1. With a width of
                                                // 176 and a height of 20 that is x = 78.
                                                if (enemy.vx > 0 && enemy.posX >= Config.screenWidth / 2 - enemy.width / 2
                                                        || enemy.vx < 0 && enemy.posX <= Config.screenWidth / 2 - enemy.width / 2) {
                                                    enemy.posX = Config.screenWidth / 2 - enemy.width / 2;
                                                    enemy.step = 1;
                                                }
                                                break;
                                            case 1:
                                                enemy.posY -= enemy.vy;
                                                if (enemy.posY < -50) {
                                                    enemy.done = 1;
                                                    enemy.hold = 1;
                                                    enemy.step = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 5:
                                        // Kind 5 first moves onto the screen at 5 pixels per
                                        // frame. sub counts frames: after 16 the vertical speed
                                        // turns, steps 1 to 7 take one frame each at vx + 2, at
                                        // step 8 vx turns, and steps 8 and 9 fly out.
                                        if (enemy.posX < 0) {
                                            enemy.posX += 5;
                                            break;
                                        }
                                        if (enemy.posX > Config.screenWidth) {
                                            enemy.posX -= 5;
                                            break;
                                        }
                                        enemy.sub++;
                                        switch (enemy.step) {
                                            case 0:
                                                enemy.posX += enemy.vx;
                                                enemy.posY += enemy.vy;
                                                if (enemy.sub > 16) {
                                                    enemy.step++;
                                                    enemy.vy = -enemy.vy;
                                                }
                                                break;
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                enemy.posX += enemy.vx + 2;
                                                enemy.posY += enemy.vy;
                                                enemy.step++;
                                                if (enemy.step == 8) {
                                                    enemy.vx = -enemy.vx;
                                                }
                                                break;
                                            case 8:
                                            case 9:
                                                enemy.posX += enemy.vx;
                                                enemy.posY += enemy.vy;
                                                if (enemy.sub > 5) {
                                                    enemy.step++;
                                                    if (enemy.step > 9) {
                                                        enemy.step = 9;
                                                    }
                                                }
                                                if (enemy.posY >= -50 && enemy.posX >= -50 && enemy.posX <= Config.screenWidth) {
                                                    break;
                                                }
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                                enemy.step = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 6:
                                        // Kind 6 rises from below (event 10 gives it a negative
                                        // speed) and ends above -height.
                                        enemy.posY += enemy.vy;
                                        if (enemy.posY < -enemy.height) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 7:
                                        // Kind 7 enters from the right at 5 pixels per frame;
                                        // below y 40 its frame advances every fourth tick up to 5,
                                        // and it ends past the left edge.
                                        if (enemy.posX > Config.screenWidth) {
                                            enemy.posX -= 5;
                                            break;
                                        }
                                        enemy.move(enemy.vx, enemy.vy);
                                        if (enemy.posY > 40 && enemy.tick % 4 == 0) {
                                            enemy.step++;
                                            if (enemy.step > 5) {
                                                enemy.step = 5;
                                            }
                                        }
                                        if (enemy.posX < -enemy.width) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 8:
                                        // Kind 8 is the left-side twin of kind 7 and ends past the
                                        // right edge.
                                        if (enemy.posX < -16) {
                                            enemy.posX += 5;
                                        } else {
                                            enemy.move(enemy.vx, enemy.vy);
                                            if (enemy.posY > 40 && enemy.tick % 4 == 0) {
                                                enemy.step++;
                                                if (enemy.step > 5) {
                                                    enemy.step = 5;
                                                }
                                            }
                                        }
                                        if (enemy.posX > Config.screenWidth) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 9:
                                        // Kind 9 descends to y 10, clears hold, waits 150 ticks,
                                        // then climbs out.
                                        if (enemy.step == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY > 10) {
                                                enemy.step++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.step == 1 && enemy.tick > 150) {
                                            enemy.move(0, -enemy.vy);
                                            if (enemy.posY < -enemy.height - 10) {
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                            }
                                        }
                                        break;
                                    case 10:
                                        // Kind 10 alternates sub between 0 and 1 every second tick
                                        // for its parts; it descends to y 5, waits 250 ticks, then
                                        // climbs out.
                                        if (enemy.tick % 2 == 0) {
                                            enemy.sub = (enemy.sub + 1) % 2;
                                        }
                                        if (enemy.step == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY > 5) {
                                                enemy.step++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.step == 1 && enemy.tick > 250) {
                                            enemy.move(0, -enemy.vy);
                                            if (enemy.posY < -enemy.height - 10) {
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                            }
                                        }
                                        break;
                                    case 11:
                                        // Kind 11 descends to y 10. Below 1500 health it moves up
                                        // to y 0, advancing its frame every fifth tick; at y 0
                                        // with frame 2 it sets armed and enters sub 2.
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY > 10) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.health < 1500) {
                                                enemy.hold = 1;
                                                enemy.posY -= 3;
                                                if (enemy.posY <= 0) {
                                                    enemy.posY = 0;
                                                }
                                                if (enemy.tick % 5 == 0) {
                                                    enemy.step++;
                                                }
                                                if (enemy.step == 2) {
                                                    enemy.step = 2;
                                                }
                                                if (enemy.posY == 0 && enemy.step == 2) {
                                                    enemy.armed = 1;
                                                    enemy.sub = 2;
                                                    enemy.hold = 0;
                                                }
                                            }
                                            break;
                                        }
                                        // In sub 2, animTick cycles 0 to 30 and flash resets to 0
                                        // every 80 ticks.
                                        if (enemy.sub == 2) {
                                            enemy.animTick++;
                                            if (enemy.animTick > 30) {
                                                enemy.animTick = 0;
                                            }
                                            if (enemy.tick % 80 == 0) {
                                                enemy.flash = 0;
                                            }
                                        }
                                        break;
                                    case 12:
                                        // Kind 12 descends to exactly y 30, waits 200 ticks, then
                                        // climbs out.
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY >= 30) {
                                                enemy.posY = 30;
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1 && enemy.tick > 200) {
                                            enemy.move(0, -enemy.vy);
                                            if (enemy.posY < -enemy.height - 10) {
                                                enemy.done = 1;
                                                enemy.hold = 1;
                                            }
                                        }
                                        break;
                                    case 13:
                                        // Kind 13 moves by -vx; event 12 gives it vx 2, so it
                                        // travels left and ends past the left edge.
                                        enemy.move(-enemy.vx, enemy.vy);
                                        if (enemy.posX < -enemy.width - 10) {
                                            enemy.done = 1;
                                            enemy.hold = 1;
                                        }
                                        break;
                                    case 14:
                                        // Kind 14 bounces between x -40 and a right limit that
                                        // assumes a 100 pixel body: x + 100 must stay within
                                        // Config.screenWidth - 20.
                                        if (enemy.posX < -40 || enemy.posX + 100 > Config.screenWidth - 20) {
                                            enemy.direction = -enemy.direction;
                                        }
                                        enemy.posX += enemy.direction;
                                        // Kind 14 descends to y 0, then toggles between its two
                                        // poses every fifth tick and resets flash every 200 ticks
                                        // if it is 1.
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY >= 0) {
                                                enemy.posY = 0;
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.tick % 5 == 0) {
                                                enemy.step = (byte) ((enemy.step + 1) % 2);
                                            }
                                            if (enemy.tick % 200 == 0 && enemy.flash == 1) {
                                                enemy.flash = 0;
                                            }
                                        }
                                        break;
                                    case 15:
                                        // Kind 15 descends to y 10, changes form at 2000 health
                                        // (frame 1, x 66) and at 1000 (frame 2, x 95), and from
                                        // then on bounces between 20 and Config.screenWidth - 20.
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY > 10) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.health < 2000) {
                                                enemy.step = 1;
                                                enemy.posX = 66;
                                                enemy.sub = 2;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 2) {
                                            if (enemy.health < 1000) {
                                                enemy.step = 2;
                                                enemy.posX = 95;
                                                enemy.sub = 3;
                                            }
                                            break;
                                        }
                                        if (enemy.posX < 20 || enemy.posX + enemy.width > Config.screenWidth - 20) {
                                            enemy.direction = -enemy.direction;
                                        }
                                        enemy.posX += enemy.direction;
                                        break;
                                    case 16:
                                        if (enemy.sub == 0) {
                                            enemy.move(enemy.vx, 0);
                                            // The entry side follows the sign of vx. From the left
                                            // it stops once x passes 20, from the right once its
                                            // far edge is inside Config.screenWidth - 20.
                                            if (enemy.vx > 0) {
                                                if (enemy.posX > 20) {
                                                    enemy.sub++;
                                                    enemy.tick = 0;
                                                    enemy.hold = 0;
                                                }
                                                break;
                                            }
                                            if (enemy.posX + enemy.width < Config.screenWidth - 20) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.posX < 20 || enemy.posX + enemy.width > Config.screenWidth - 20) {
                                                enemy.vx = -enemy.vx;
                                            }
                                            enemy.posX += enemy.vx;
                                            if (enemy.tick % 2 == 0) {
                                                enemy.step = (byte) ((enemy.step + 1) % 2);
                                            }
                                        }
                                        break;
                                    case 17:
                                        // Kind 17 descends to y 0, then bounces between the
                                        // 20-pixel margins and toggles its frame every fifth tick.
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY > 0) {
                                                enemy.posY = 0;
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.posX < 20 || enemy.posX + enemy.width > Config.screenWidth - 20) {
                                                enemy.direction = -enemy.direction;
                                            }
                                            enemy.posX += enemy.direction;
                                            if (enemy.tick % 5 == 0) {
                                                enemy.step = (byte) ((enemy.step + 1) % 2);
                                            }
                                        }
                                        break;
                                    case 18:
                                        // Kind 18 descends to y 5 and then changes form three
                                        // times: at 3990 health (sub 2), at 2000 (sub 3) and at
                                        // 1000 (sub 4). Each form drops back to its resting height
                                        // 2 pixels per frame and resets flash every 100 ticks.
                                        if (enemy.sub == 0) {
                                            enemy.move(0, enemy.vy);
                                            if (enemy.posY > 5) {
                                                enemy.sub++;
                                                enemy.tick = 0;
                                                enemy.hold = 0;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 1) {
                                            if (enemy.health < 3990) {
                                                enemy.step = 1;
                                                enemy.posY = -20;
                                                // Forms with step 1 sit at Config.screenWidth / 2 - 26 and
                                                // drop in from y -20 at 2 pixels per frame. With a
                                                // width of 176 that is x 62; the step 0 form at
                                                // width / 2 - 15 gives x 73.
                                                enemy.posX = Config.screenWidth / 2 - 26;
                                                enemy.sub = 2;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 2) {
                                            if (enemy.posY < 0) {
                                                enemy.posY += 2;
                                            }
                                            enemy.animTick++;
                                            if (enemy.animTick > 1000) {
                                                enemy.animTick = 0;
                                            }
                                            if (enemy.tick % 100 == 0) {
                                                enemy.flash = 0;
                                            }
                                            if (enemy.health < 2000) {
                                                enemy.step = 0;
                                                enemy.posY = 0;
                                                enemy.posX = Config.screenWidth / 2 - 15;
                                                enemy.sub = 3;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 3) {
                                            if (enemy.tick % 100 == 0) {
                                                enemy.flash = 0;
                                            }
                                            if (enemy.posY < 5) {
                                                enemy.posY += 2;
                                            }
                                            if (enemy.health < 1000) {
                                                enemy.step = 1;
                                                enemy.posY = -20;
                                                enemy.posX = Config.screenWidth / 2 - 26;
                                                enemy.sub = 4;
                                            }
                                            break;
                                        }
                                        if (enemy.sub == 4) {
                                            if (enemy.posY < 0) {
                                                enemy.posY += 2;
                                            }
                                            enemy.animTick++;
                                            if (enemy.animTick > 1000) {
                                                enemy.animTick = 0;
                                            }
                                            if (enemy.tick % 100 == 0) {
                                                enemy.flash = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Enemy.update runs only while the enemy's top-left corner is on
                                // the screen.
                                if (enemy.posX >= 0 && enemy.posX <= Config.screenWidth && enemy.posY >= 0 && enemy.posY <= Config.screenHeight) {
                                    enemy.update();
                                }
                            }
                        }
                        // Effects keep updating for done enemies too, matching drawScene.
                        Enemy target = enemies[enemyIndex];
                        if (target.effects != null) {
                            for (int sparkIndex = 0; sparkIndex < target.effects.length; sparkIndex++) {
                                if (target.effects[sparkIndex].idle == 0) {
                                    target.effects[sparkIndex].update();
                                }
                            }
                        }
                        if (target.hits(player)) {
                            if (player.state != 0) {
                                player.positionCompanion();
                                player.health -= 0;
                                if (player.health <= 0) {
                                    player.lives--;
                                    player.dropPowerUps();
                                    if (player.lives >= 0) {
                                        player.clear();
                                    }
                                }
                            }
                            // Contact costs the enemy 5 health per frame. For example 12 health
                            // goes 7, 2, -3, so it is destroyed on the third frame and its
                            // scoreValue added.
                            target.health -= 5;
                            if (target.health < 0) {
                                target.posX = -300;
                                score += target.scoreValue;
                                target.done = 1;
                                // This counter, which later drives the percentage part of
                                // resultScore, rises only for enemies destroyed by touching the
                                // player. The formation branch below sets done without adding to it
                                // or to score.
                                bonusCounts[0]++;
                                // An enemy in state 0 destroyed this way also starts effect 2 and
                                // sends the ship away.
                                if (target.state == 0) {
                                    target.startEffect(2, target.posX, target.posY);
                                    target.posX = -300;
                                    player.flyAway();
                                }
                            }
                        } else if (player.formations.size() > 0) {
                            formationLoop:
                            for (int formationIndex = 0; formationIndex < player.formations.size(); formationIndex++) {
                                Formation formation = (Formation) player.formations.elementAt(formationIndex);
                                for (int unitIndex = 0; unitIndex < formation.units.length; unitIndex++) {
                                    if (target.hits(formation.units[unitIndex])) {
                                        // Each touching formation unit starts a hit effect at the
                                        // enemy's centre and takes 5 health.
                                        target.startEffect(1, target.posX + target.width / 2, target.posY + target.height / 2);
                                        target.health -= 5;
                                        if (target.health < 0) {
                                            target.posX = -300;
                                            target.done = 1;
                                            if (target.state == 0) {
                                                target.startEffect(2, target.posX, target.posY);
                                                target.posX = -300;
                                                player.flyAway();
                                                break formationLoop;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The event is read again every frame; the final -1 in each sequence is never
                // passed, so spawning stops there.
                currentEvent = eventSequence[eventIndex];
                if (currentEvent >= 0 && state != 6) {
                    byte index;
                    int doneCount;
                    switch (currentEvent) {
                        case 0:
                            // groupPlaced 0 means the current event's group is not yet placed. It is
                            // set to 1 right after placing so placeEnemies runs once per event. It
                            // drops back to 0 when the event ends, so the next event places its
                            // own group.
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 0; index < 3; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            // The event ends only when every slot of the group is done; being
                            // destroyed and flying off both set done, so either way counts.
                            doneCount = 0;
                            for (index = 0; index < 3; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 2) {
                                eventIndex++;
                                // Resetting frameCount on each advance is what makes the opening
                                // dialog above wait more than 40 frames after the latest event
                                // change.
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 1:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 3; index < 6; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 3; index < 6; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 2) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 2:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 6; index < 12; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 6; index < 12; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 5) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 3:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 12; index < 17; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 12; index < 17; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 4) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 4:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 17; index < 21; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 17; index < 21; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 3) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 5:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 21; index < 27; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 21; index < 27; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 5) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 6:
                            // Single-enemy events release one slot and advance at once without
                            // waiting for it to finish. groupPlaced stays 0, so the next event
                            // places immediately.
                            if (groupPlaced == 0) {
                                // The slot is freed and the event advances on the same frame.
                                placeEnemies();
                                enemies[38].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 7:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                enemies[39].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 8:
                        case 9:
                        case 15:
                        case 16:
                        case 18:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                enemies[40].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 10:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 27; index < 30; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 27; index < 30; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            // Event 10 advances once two of its three slots are done.
                            if (doneCount > 1) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 11:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                enemies[43].done = 0;
                                enemies[44].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 12:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                enemies[41].done = 0;
                                enemies[42].done = 0;
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 13:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 0; index < 2; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 0; index < 2; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            // Event 13 waits for both of its slots.
                            if (doneCount > 1) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 14:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 30; index < 38; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 30; index < 38; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            // Event 14 waits for all eight of its slots.
                            if (doneCount > 7) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        case 17:
                            if (groupPlaced == 0) {
                                placeEnemies();
                                for (index = 45; index < 51; index++) {
                                    enemies[index].done = 0;
                                }
                                groupPlaced = 1;
                            }
                            doneCount = 0;
                            for (index = 45; index < 51; index++) {
                                if (enemies[index].done != 0) {
                                    doneCount++;
                                }
                            }
                            if (doneCount > 5) {
                                eventIndex++;
                                frameCount = 0;
                                groupPlaced = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (state != 6) {
                // Running out of lives parks the ship at y 400, loads id 8 and enters state
                // 6. The return skips the results setup below for this frame.
                if (this.player.lives < 0) {
                    this.player.posY = 400;
                    loadStage(8);
                    setState((byte) 6);
                    return;
                }
                // The results screen opens once the ship, sent away, has gone above y -50.
                if (this.player.posY < -50) {
                    // bonusCounts[1] and [2] are written before the bonusScores loop below reads
                    // them. Lives and bombs therefore feed the per-bonus products, and moving
                    // these two lines after the loop would score stale values.
                    bonusCounts[1] = this.player.lives;
                    bonusCounts[2] = this.player.bombs;
                    // Thirteen displays cover the six count rows at i and the six value rows at i
                    // + 6.
                    this.resultSprites = new HudPanel[13];
                    for (int spriteIndex = 0; spriteIndex < this.resultSprites.length; spriteIndex++) {
                        this.resultSprites[spriteIndex] = new HudPanel(this.hud.images);
                    }
                    // Total weight of all events in this stage's sequence.
                    int totalWeight = 0;
                    for (int sequenceIndex = 0; sequenceIndex < this.eventSequence.length; sequenceIndex++) {
                        if (this.eventSequence[sequenceIndex] >= 0) {
                            totalWeight += this.weights[this.eventSequence[sequenceIndex]];
                        }
                    }
                    this.resultScore = bonusCounts[3] + bonusCounts[4] + bonusCounts[5]
                            + bonusCounts[0] * 100 / totalWeight;
                    this.bonusScores = new int[6];
                    // Each bonus is its bonusValues entry times the matching counter. An entry of
                    // 50 with 3 in that counter gives 150. bonusValues must be no longer than 6 (the
                    // size of bonusScores) and no longer than bonusCounts.
                    for (int bonusIndex = 0; bonusIndex < this.bonusValues.length; bonusIndex++) {
                        this.bonusScores[bonusIndex] = this.bonusValues[bonusIndex] * bonusCounts[bonusIndex];
                    }
                    // Results open in state 12 with the tally starting at phase 0.
                    setState((byte) 12);
                    return;
                }
            }
            return;
        }
    }

    private static void drawColoredRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    public final int getPlayerWidth() {
        return player.width;
    }

    public final int getPlayerHeight() {
        return player.height;
    }

    /**
     * Reads one int per slot in array order; the arrays here hold five entries, within the byte
     * index.
     */
    private static void readInts(DataInputStream in, int[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i++) {
            arr[i] = in.readInt();
        }
    }

    private static void writeInts(DataOutputStream out, int[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i++) {
            out.writeInt(arr[i]);
        }
    }

    /**
     * Reads one UTF string per slot, in the same order writeStrings used.
     */
    private static void readStrings(DataInputStream in, String[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i++) {
            arr[i] = in.readUTF();
        }
    }

    private static void writeStrings(DataOutputStream out, String[] arr) throws IOException {
        for (byte i = 0; i < arr.length; i++) {
            out.writeUTF(arr[i]);
        }
    }

    /**
     * Record 1 layout: byte savedStage, int savedScore, byte savedLives, byte savedBombs, 5 story
     * scores, 5 names, 5 other scores, 5 labels. A fresh one-byte record sets savedStage to 0 and
     * then stops at the next read, leaving the other fields at their defaults.
     */
    private void loadRecords() {
        try {
            byte[] buffer;
            recordStore = RecordStore.openRecordStore("SaveData", true);
            recordStore.getRecordSize(1);

            buffer = recordStore.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
            DataInputStream in = new DataInputStream(bin);
            savedStage = in.readByte();
            this.savedScore = in.readInt();
            this.savedLives = in.readByte();
            this.savedBombs = in.readByte();
            GameCanvas.readInts(in, this.scores);
            GameCanvas.readStrings(in, names);
            GameCanvas.readInts(in, this.scoresSecond);
            GameCanvas.readStrings(in, this.challengeLabels);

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

    /**
     * Writes the same layout loadRecords reads; the two orders must match field by field. Errors
     * are printed and the store is closed either way.
     */
    private void saveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("SaveData", true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeByte(this.savedStage);
            out.writeInt(this.savedScore);
            out.writeByte(this.savedLives);
            out.writeByte(this.savedBombs);
            GameCanvas.writeInts(out, this.scores);
            GameCanvas.writeStrings(out, this.names);
            GameCanvas.writeInts(out, this.scoresSecond);
            GameCanvas.writeStrings(out, this.challengeLabels);
            byte[] buffer = bout.toByteArray();
            recordStore.setRecord(1, buffer, 0, buffer.length);

            out.close();
            bout.close();
        } catch (Exception e) {
            System.out.println("rms_Write_RMS have error." + e.toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inserts a score at the first row whose score it equals or beats, shifts the rows below down
     * and drops the fifth. For example {500, 300, 200, 100, 0} with 300 gives {500, 300 (new),
     * 300, 200, 100} and insertedRank 1. Clearing name, score and inserted stops any later row
     * from matching.
     */
    private void insertRank(int score, String name, int[] scores, String[] names) {
        boolean inserted = true;
        // A score below the table marks no row.
        this.insertedRank = -1;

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

    /**
     * listIndex 0 adds the score to the stage-10 table, any other value to the story table.
     */
    public final void submitScore(String nameInput) {
        if (this.listIndex == 0) {
            this.insertRank(score, nameInput, this.scoresSecond, this.challengeLabels);
        } else {
            this.insertRank(score, nameInput, this.scores, this.names);
        }
    }

    /**
     * Opens the records screen: the panel slides in over 16 offsets (15 frames) from -260 to 0.
     */
    public final void resetState() {
        this.exitFlag = 0;
        this.scrollIndex = 0;
        this.active = 1;
        this.recordOffsets = new int[]{-260, -250, -240, -260, -250, -240, -220, -200, -150, -120, -90, -60, -40, -20, -10, 0};

        this.setState((byte) 13);
    }

    // Decrement the countdown while it is not negative
    private void tickCountdown() {
        if (this.animPhase >= 0) {
            this.animPhase--;
        }
    }

    // Handle hide notify - pause player
    protected final void hideNotify() {
        try {
            // Any exception, such as a missing renderer, is ignored so the running flag below is
            // still cleared.
            if (GameCanvas.soundOff == 0 && this.renderer.player.getState() == javax.microedition.media.Player.STARTED) {
                this.renderer.close();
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
        // Types 1 and 3 share the exit message, 2 has the return message, and any other type
        // leaves dialogMessage unchanged.
        this.dialogMode = type;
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

    /**
     * Stops the music if it is playing, then shows the exit notice (state 110), where the soft
     * keys quit.
     */
    private void handleBack() {
        if (GameCanvas.soundOff == 0) {
            try {
                if (this.renderer.player.getState() == javax.microedition.media.Player.STARTED) {
                    this.renderer.close();
                }
            } catch (Exception e) {
            }
        }
        this.setState((byte) 110);
    }
}
