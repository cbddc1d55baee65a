import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private ResourceLoader loader;
	public static int frameCount;
	private static int tick;
	private Image background;
	public static byte difficulty = 1;
	public static int menuOffset = 0;
	private Image[] tileImages;
	private byte state = 0;
	private byte subState;
	private byte stage = 1;
	private MenuScreen menu;
	private byte phase;
	private Controller controller;
	private byte currentIndex2;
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
	private Image[] headImages = null;
	public static Vector messages;
	private Image logo;
	private Image[] menuImages;
	private byte counter;
	private byte menuCursor = 0;
	private byte active = 1;
	private Player[] actors = null;
	private Vector helpLines = null;
	private byte barWidth = 0;
	private byte offsetY = 0;
	private byte blinkX = 0;
	private byte blinkY = 0;
	private byte[] laneTable = null;
	private byte highlightFlag = 0;
	private int moveSpeed = 0;
	private byte cooldown = 0;
	private int[] lineX;
	private int progressPercent = 0;
	private int[][] gauges = null;
	private byte activeIndex = -1;
	private byte[] charWidths = null;
	private byte buttonCount = -1;
	private String[] currentLine;
	private int areaHeight = 50 + 10;
	private byte buttonIndex = 0;
	private byte textY = 70 - 20;
	private byte[] currentPattern;
	public static int[] counts;
	private int bonusPhase;
	private int[] delays;
	private int scrollIndex;
	private int[] gaps;
	private HudPanel[] resultSprites;
	private int resultScore;
	private int slideX;
	private int[] scores;
	private int[] scoresSecond;
	private String[] names;
	private String[] challengeLabels;
	private int[] levelThresholds;
	private byte insertedRank;
	private byte animPhase;
	private byte dialogMode;
	private String dialogMessage;
	private byte listIndex;

	/**
	 * Paints one frame for the current state. An open dialog replaces the whole frame, and the
	 * pause overlay is drawn last so it sits on top of any state.
	 */
	protected final void paint(Graphics gfx) {
		// yes/no confirmation dialog
		if (dialogMode > 0) {
			Screen.clear(gfx, 0, Screen.width, Screen.height);
			gfx.setColor(0xFFFFFF);
			gfx.setFont(Screen.titleFont);
			Screen.drawText(gfx, dialogMessage, Screen.width / 2, Screen.height / 2 - 30,
					Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Screen.font);
			String[] labels = { "\u662F", "\u5426" };
			Screen.drawText(gfx, labels[0], 3, Screen.height - 20, 0, 0, 0xFFFFFF, Screen.font);
			// The x is the screen width minus the label's width, so the label ends at the right
			// edge.
			Screen.drawText(gfx, labels[1], Screen.width - Screen.titleFont.stringWidth(labels[1]), Screen.height - 20,
					0, 0, 0xFFFFFF, Screen.font);
			// The early return also skips the pause overlay, so only the dialog shows while it is
			// open.
			return;
		}

		Screen.clear(gfx, 0xFFFFFF, Screen.width, Screen.height);
		switch (state) {
		case 0:
			Splash.paintLogo(gfx);
			break;
		case 1:
			if (menu != null) {
				MenuScreen screen = menu;
				if (screen.images != null) {
					gfx.drawImage(screen.images[0], 0, 0, 0);
					gfx.drawImage(screen.images[1], 0, 0, 0);
					if (screen.mode == 0) {
						gfx.drawImage(screen.images[3], -15, -10, 0);
						gfx.drawImage(screen.images[2], 180, -2, 0);
						gfx.drawImage(screen.images[5], 0, 5, 0);
						gfx.drawImage(screen.images[4], Screen.width - screen.images[4].getWidth(), 20, 0);
					}
				}
				switch (screen.mode) {
				case 0: {
					gfx.drawImage(screen.images[7], 10, 213 + screen.blinkX, 0);
					gfx.drawImage(screen.images[8], 147, 264 + screen.blinkY, 0);
					int cellWidth = screen.images[6].getWidth() - 15;
					// With cellWidth 60 the strip starts at -60 - 48 = -108, so the first cell
					// sits off-screen to the left and scrollX slides the strip in.
					int startX = -cellWidth - (cellWidth << 2) / 5;
					gfx.setFont(Screen.titleFont);
					gfx.setColor(0xFFFFFF);
					if (screen.page == 0) {
						for (int i = 0; i < 8; i++) {
							byte item = screen.mainItems[i];
							int cellX = startX + i * cellWidth + 5 + screen.scrollX;
							gfx.drawImage(screen.images[6], cellX, 240, 0);
							// The lit image shows only when the item is selected and highlightFlag
							// is 0. Page 0 reads wzImages[item] and [item + 14]; page 1 reads
							// [item + 12] and [item + 26], so wzImages must be long enough for
							// both pages.
							if (item == screen.selected && screen.highlightFlag == 0) {
								gfx.drawImage(screen.wzImages[item], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							} else {
								gfx.drawImage(screen.wzImages[item + 14], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							}
						}
					} else if (screen.page == 1) {
						for (int i = 0; i < 5; i++) {
							byte item = screen.subItems[i];
							int cellX = startX + i * cellWidth + 5 + screen.scrollX;
							gfx.drawImage(screen.images[6], cellX, 240, 0);
							if (item == screen.subSelected && screen.highlightFlag == 0) {
								gfx.drawImage(screen.wzImages[item + 12], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							} else {
								gfx.drawImage(screen.wzImages[item + 26], cellX + cellWidth / 2 + 8, 251,
										Graphics.HCENTER | Graphics.VCENTER);
							}
						}
						screen.drawButtons(gfx, (byte) 0);
					}
					screen.drawButtons(gfx, (byte) 1);
					break;
				}
				case 2:
					gfx.drawImage(screen.images[12], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(screen.images[14], Screen.width / 2 - 45, 50, Graphics.HCENTER | Graphics.VCENTER);
					Screen.drawMirrored(gfx, screen.images[14], Screen.width / 2 + 40, 42, 0);
					gfx.setColor(0xFFFFFF);
					gfx.setFont(Screen.font);
					if (screen.rankTab == 0) {
						gfx.drawImage(screen.wzImages[8], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
						for (int i = 0; i < 4; i++) {
							int rowOffset;
							// Even rows slide by +offset and odd rows by -offset, so neighbouring
							// rows move in from opposite sides.
							if (i % 2 == 0) {
								rowOffset = screen.slideOffsets[screen.slideStep];
							} else {
								rowOffset = -screen.slideOffsets[screen.slideStep];
							}
							gfx.drawImage(screen.images[13], Screen.width / 2 + rowOffset, 105 + i * 50,
									Graphics.HCENTER | Graphics.VCENTER);
							// Row icons come from images[15..18], and names and scores need at
							// least four entries.
							gfx.drawImage(screen.images[i + 15], rowOffset + 35, 96 + i * 50, 0);
							gfx.drawString(names[i], rowOffset + 60, 97 + i * 50, 0);
							gfx.drawString(Integer.toString(scores[i]), rowOffset + 210, 97 + i * 50,
									Graphics.TOP | Graphics.RIGHT);
						}
					} else {
						gfx.drawImage(screen.wzImages[9], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
						for (int i = 0; i < 4; i++) {
							int rowOffset;
							if (i % 2 == 0) {
								rowOffset = screen.slideOffsets[screen.slideStep];
							} else {
								rowOffset = -screen.slideOffsets[screen.slideStep];
							}
							gfx.drawImage(screen.images[13], Screen.width / 2 + rowOffset, 105 + i * 50,
									Graphics.HCENTER | Graphics.VCENTER);
							gfx.drawImage(screen.images[i + 15], rowOffset + 35, 96 + i * 50, 0);
							gfx.drawString(challengeLabels[i], rowOffset + 60, 97 + i * 50, 0);
							gfx.drawString(Integer.toString(scoresSecond[i]), rowOffset + 210, 97 + i * 50,
									Graphics.TOP | Graphics.RIGHT);
						}
					}
					screen.drawButtons(gfx, (byte) 1);
					break;
				case 3:
					gfx.drawImage(screen.images[12], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(screen.wzImages[screen.selected], Screen.width / 2, 50,
							Graphics.HCENTER | Graphics.VCENTER);
					gfx.setColor(0xFFFFFF);
					gfx.setFont(Screen.titleFont);
					// Each menuOffset step of 20 fills one more bar, so 60 fills three. Outline i
					// spans y = H-90-15i with height 15i+10, so every bottom lands on H-80. The
					// fill is inset inside it.
					for (int i = 0; i < menuOffset / 20; i++) {
						gfx.fillRect(45 + i * 30 + 2, Screen.height - 100 - i * 15 + 12, 15, i * 15 + 7);
					}
					gfx.setColor(0xFFFFFF);
					for (int i = 0; i < 5; i++) {
						gfx.drawRect(45 + i * 30, Screen.height - 100 - i * 15 + 10, 18, i * 15 + 10);
					}
					screen.drawButtons(gfx, (byte) 1);
					break;
				case 4:
					gfx.drawImage(screen.images[12], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(screen.wzImages[screen.selected], Screen.width / 2, 50,
							Graphics.HCENTER | Graphics.VCENTER);
					if (screen.helpPages != null) {
						gfx.setColor(0xFFFFFF);
						gfx.setFont(Screen.font);
						// helpPage picks the page, and each element is a String[]. A null line is
						// skipped but still takes its 25 px row.
						String[] pageText = (String[]) screen.helpPages.elementAt(screen.helpPage);
						for (int i = 0; i < pageText.length; i++) {
							if (pageText[i] != null) {
								Screen.drawText(gfx, pageText[i], Screen.width / 2, 110 + i * 25,
										Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Screen.font);
							}
						}
					}
					screen.drawButtons(gfx, (byte) 1);
					break;
				case 5:
					gfx.drawImage(screen.images[12], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(screen.wzImages[screen.selected], Screen.width / 2, 50,
							Graphics.HCENTER | Graphics.VCENTER);
					if (screen.aboutPages != null) {
						gfx.setColor(0xFFFFFF);
						gfx.setFont(Screen.font);
						String[] pageText = (String[]) screen.aboutPages.elementAt(0);
						for (int i = 0; i < pageText.length; i++) {
							if (pageText[i] != null) {
								Screen.drawText(gfx, pageText[i], Screen.width / 2, 80 + i * 23,
										Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Screen.font);
							}
						}
					}
					screen.drawButtons(gfx, (byte) 1);
					break;
				default:
					break;
				}
			}
			break;
		case 2: {
			// loading progress bar
			gfx.setColor(0x000000);
			gfx.fillRect(0, 0, Screen.width, Screen.height);
			gfx.setColor(0x492A01);
			gfx.drawLine(20, Screen.height - 20, Screen.width - 20, Screen.height - 20);
			gfx.setColor(0xFF9200);
			// Multiplying before dividing keeps precision. With width 240 and 50 percent, barEnd
			// is 20 + 200*50/100 = 120. Values from 0 to 100 keep the bar inside the track.
			int barEnd = 20 + (Screen.width - 40) * progressPercent / 100;
			gfx.drawLine(20, Screen.height - 20, barEnd, Screen.height - 20);
			// The rows one and two pixels away use darker colours, which makes a 5 px bar that
			// fades outward.
			gfx.setColor(0x6E3D00);
			gfx.drawLine(20, Screen.height - 20 - 1, barEnd, Screen.height - 20 - 1);
			gfx.drawLine(20, Screen.height - 20 + 1, barEnd, Screen.height - 20 + 1);
			gfx.setColor(0x2C1900);
			gfx.drawLine(20, Screen.height - 20 - 2, barEnd, Screen.height - 20 - 2);
			gfx.drawLine(20, Screen.height - 20 + 2, barEnd, Screen.height - 20 + 2);
			break;
		}
		case 3:
		case 4:
		case 10:
		case 11:
		case 12:
			// The backdrop is drawn first so that every state below draws over it.
			drawBackdrop(gfx);
			if (state == 4) {
				gfx.drawImage(background, 0, 0, 0);
				gfx.drawImage(menuImages[5], 0, 0, 0);
				switch (counter) {
				case 0: {
					gfx.drawImage(menuImages[1], 10, 213 + blinkX, 0);
					gfx.drawImage(menuImages[2], 149, 264 + blinkY, 0);
					int symbolWidth = menuImages[0].getWidth() - 10;
					for (int j = 0; j < 5; j++) {
						byte symbol = currentPattern[j];
						// This uses the same strip layout as the main menu, with cell width =
						// image width - 10, scrolled by moveSpeed.
						int symbolDrawX = -symbolWidth - (symbolWidth << 2) / 5 + j * symbolWidth + 5 + moveSpeed;
						gfx.drawImage(menuImages[0], symbolDrawX, 240, 0);
						if (symbol == menuCursor && highlightFlag == 0) {
							// Anchor 3 is HCENTER | VCENTER. Unlit symbols use wzImages[symbol +
							// 5].
							gfx.drawImage(menu.wzImages[symbol], symbolDrawX + symbolWidth / 2 + 8, 251, 3);
						} else {
							gfx.drawImage(menu.wzImages[symbol + 5], symbolDrawX + symbolWidth / 2 + 8, 251, 3);
						}
					}
					break;
				}
				case 1:
					gfx.drawImage(menuImages[4], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.wzImages[2], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.setColor(0xFFFFFF);
					gfx.setFont(Screen.titleFont);
					for (int i = 0; i < menuOffset / 20; i++) {
						gfx.fillRect(45 + i * 30 + 2, Screen.height - 100 - i * 15 + 12, 15, i * 15 + 7);
					}
					gfx.setColor(0xFFFFFF);
					for (int i = 0; i < 5; i++) {
						gfx.drawRect(45 + i * 30, Screen.height - 100 - i * 15 + 10, 18, i * 15 + 10);
					}
					drawButtons(gfx, (byte) 2);
					break;
				case 2:
					gfx.drawImage(menuImages[4], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					gfx.drawImage(menu.wzImages[3], Screen.width / 2, 50, Graphics.HCENTER | Graphics.VCENTER);
					if (helpLines != null) {
						gfx.setColor(0xFFFFFF);
						gfx.setFont(Screen.font);
						String[] helpText = (String[]) helpLines.elementAt(0);

						for (int i = 0; i < helpText.length; i++) {
							if (helpText[i] != null) {
								Screen.drawText(gfx, helpText[i], Screen.width / 2, 110 + i * 25,
										Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Screen.font);
							}
						}
					}
					drawButtons(gfx, (byte) 2);
					break;
				default:
					break;
				}
			} else if (state == 10) {
				// activeIndex starts at -1 and must be set to a valid index before state 10
				// paints. Head image 0 is used when charWidths[activeIndex] is 0; otherwise
				// currentIndex2 + 1 is used.
				if (charWidths[activeIndex] == 0) {
					buttonIndex = 0;
				} else {
					buttonIndex = (byte) (currentIndex2 + 1);
				}

				// The panel grows with buttonCount. With 2 it starts at H-61 and is 60 px tall.
				drawPanel(gfx, 0, Screen.height - (40 + buttonCount * 10) - 1, Screen.width, 20 + buttonCount * 20,
						(byte) 10);
				if (buttonCount == 2) {
					drawTypewriterText(gfx, currentLine, 4, Screen.height - textY, Screen.width - (4 << 1), areaHeight,
							0);
				}

				int iconWidth = headImages[buttonIndex].getWidth();
				// With buttonCount 2 the x is W - iconWidth, so the head sits flush right,
				// anchored by its bottom at H-60.
				gfx.drawImage(headImages[buttonIndex], Screen.width - buttonCount * (iconWidth / 2), Screen.height - 60,
						Graphics.BOTTOM | Graphics.LEFT);
			} else if (state == 11) {
				gfx.setColor(0xFFFFFF);
				gfx.fillRect(Screen.width / 2 - barWidth / 2, Screen.height / 2 - 20, barWidth, 2);
				gfx.setFont(Screen.font);
				// The clip keeps a 30 px band that ends at H/2-20. The title's top is at
				// H/2-20+offsetY, so it is visible only while offsetY is negative. The clip is
				// then reset so later drawing is not cut. stage is 1-based.
				gfx.setClip(0, Screen.height / 2 - 50, Screen.width, 30);
				gfx.drawString(stageTitles[stage - 1], Screen.width / 2, Screen.height / 2 - 20 + offsetY,
						Graphics.TOP | Graphics.HCENTER);
				gfx.setClip(0, 0, Screen.width, Screen.height);
			} else if (state == 12) {
				gfx.setFont(Screen.font);
				// gaps[scrollIndex] shifts the whole result panel sideways.
				slideX = -gaps[scrollIndex];
				drawPanel(gfx, 15 + slideX, 55, 215, 225, (byte) 9);

				// Rows 0 to 2 use hudImages[3..5] and later rows use enemyImages2[i - 3].
				// resultSprites is read at i and i + 6, so it needs six more entries than counts.
				for (byte i = 0; i < counts.length; i++) {
					if (i < 3) {
						gfx.drawImage(hudImages[i + 3], 46 + slideX, 84 + i * 30,
								Graphics.BOTTOM | Graphics.HCENTER);
					} else {
						gfx.drawImage(enemyImages2[i - 3], 46 + slideX, 84 + i * 30,
								Graphics.BOTTOM | Graphics.HCENTER);
					}

					resultSprites[i].setValue(counts[i], 100 + slideX, 68 + i * 30);
					resultSprites[i].draw(gfx);
					resultSprites[i + 6].setValue(delays[i], 200 + slideX, 68 + i * 30);
					resultSprites[i + 6].draw(gfx);
					drawTextColor(gfx, " x ", 110 + slideX, 68 + i * 30, 20, 0xFFFFFF);
				}

				hud.setValue(score, 216 + slideX, 255);
				hud.draw(gfx);
				if (bonusPhase >= 2) {
					int displayIndex;
					// The thresholds are strict: 91 and up gives image 6, 81 to 90 gives image 7,
					// and anything lower gives image 8.
					if (resultScore > 90) {
						displayIndex = 6;
					} else if (resultScore > 80) {
						displayIndex = 7;
					} else {
						displayIndex = 8;
					}

					// Skipping every fifth frame makes the grade blink.
					if (frameCount % 5 != 0) {
						gfx.drawImage(hudImages[displayIndex], 154 + slideX, 270, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			break;
		case 5:
			gfx.drawImage(background, 0, 0, 0);
			// Without a logo, button set 5 is drawn instead of set 2.
			if (logo != null) {
				gfx.drawImage(logo, Screen.width / 2, 124, Graphics.HCENTER | Graphics.VCENTER);
				drawButtons(gfx, (byte) 2);
			} else {
				drawButtons(gfx, (byte) 5);
			}
			break;
		case 6:
			drawBackdrop(gfx);
			// This state draws logo without a null check, so logo must be loaded before state 6.
			gfx.drawImage(logo, Screen.width / 2, 124, Graphics.HCENTER | Graphics.VCENTER);
			drawButtons(gfx, (byte) 4);
			drawButtons(gfx, (byte) 2);
			break;
		case 8: {
			Screen.clear(gfx, 0, Screen.width, Screen.height);
			if (tileImages != null) {
				gfx.drawImage(tileImages[0], 0, 0, 0);
				int lineCount = Screen.height;
				gfx.setColor(0xFFFFFF);
				// lineX holds one x per screen row, so it needs at least Screen.height entries.
				// Only points right of x = 150 are drawn.
				for (int i = 0; i < lineCount; i++) {
					if (lineX[i] > 150) {
						gfx.drawLine(lineX[i], i, lineX[i], i);
					}
				}

				if (actors != null) {
					actors[currentIndex2].draw(gfx);
				}

				gfx.drawImage(tileImages[12 + currentIndex2], 62, 175, Graphics.BOTTOM | Graphics.HCENTER);
				gfx.setColor(0x000000);
				// The 25 stripes start every 4 px from y = 83, each cooldown px tall. A cooldown
				// of 4 or more covers y 83 to 183 completely.
				if (cooldown > 0) {
					for (int i = 0; i < 25; i++) {
						gfx.fillRect(0, 83 + (i << 2), 136, cooldown);
					}
				}

				gfx.drawImage(tileImages[4 + currentIndex2], 0, 35, 0);
				gfx.drawImage(tileImages[7], 10, 213 + blinkX, 0);
				gfx.drawImage(tileImages[8], 149, 264 + blinkY, 0);
				int cellWidth = tileImages[1].getWidth() - 10;
				int sectionOffset = -cellWidth - (cellWidth << 2) / 5;

				for (int i = 0; i < laneTable.length; i++) {
					byte originalLane = laneTable[i];
					// Lane values are offset by one because tileImages[0] is the backdrop.
					gfx.drawImage(tileImages[originalLane + 1], sectionOffset + i * cellWidth + 5 + moveSpeed, 240, 0);
				}

				drawButtons(gfx, (byte) 0);
				drawButtons(gfx, (byte) 1);
			}
			// Drawn after the scene, this white fill flashes the screen on every third frame while
			// phase is 2.
			if (phase == 2 && frameCount % 3 == 0) {
				Screen.clear(gfx, 0xFFFFFF, Screen.width, Screen.height);
			}
			break;
		}
		case 9: {
			Screen.clear(gfx, 0, Screen.width, Screen.height);
			int xOffset = 0;
			int yOffset = 0;
			// shake while the animation phase runs
			if (animPhase > 0) {
				// An even animPhase shifts by (+1, +1) and an odd one by (-1, 0), so the picture
				// jitters frame by frame.
				xOffset = (animPhase & 1) == 0 ? 1 : -1;
				yOffset = (animPhase & 1) == 0 ? 1 : 0;
			}
			// Each gauges row keeps column 0 for substates 0 to 5 and column 1 for substate 6.
			gfx.drawImage(tileImages[0], xOffset, gauges[0][0] + yOffset, 0);
			gfx.drawImage(tileImages[1], gauges[1][0] + xOffset, gauges[2][0] + yOffset, 0);
			if (subState < 2) {
				drawButtons(gfx, (byte) 7);
			}

			switch (subState) {
			case 0:
			case 1:
				drawTypewriterText(gfx, currentLine, 20, Screen.height / 2 - 40, Screen.width - 40, 40, 2);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				if (subState == 5) {
					gfx.drawImage(tileImages[8], 0, gauges[7][1], 0);
				}

				gfx.drawImage(tileImages[5], gauges[3][0] + xOffset, gauges[3][3], 0);
				gfx.drawImage(tileImages[4], gauges[4][0] + xOffset, gauges[4][3], 0);
				gfx.drawImage(tileImages[7], gauges[5][0] + xOffset, gauges[6][0], 0);
				break;
			case 6:
				gfx.drawImage(tileImages[0], xOffset, gauges[0][1] + yOffset, 0);
				gfx.drawImage(tileImages[1], gauges[1][1] + xOffset, gauges[2][1] + yOffset, 0);
				gfx.drawImage(tileImages[8], 0, gauges[7][1], 0);
				gfx.drawImage(tileImages[5], gauges[3][1] + xOffset, gauges[3][3] + xOffset, 0);
				gfx.drawImage(tileImages[4], gauges[4][1] + xOffset, gauges[4][3] + xOffset, 0);
				gfx.drawImage(tileImages[7], gauges[5][1] + xOffset, gauges[6][1], 0);
				// The prompt is shown on 6 of every 7 frames.
				if (frameCount % 7 < 6) {
					gfx.setFont(Screen.font);
					Screen.drawText(gfx, "\u6309\u786E\u8BA4\u952E\u7EE7\u7EED demo123 XY", Screen.width / 2,
							Screen.height - 30, Graphics.TOP | Graphics.HCENTER, 0, 0xFFFFFF, Screen.font);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 13:
			if (controller != null) {
				controller.draw(gfx);
			}

			// levelThresholds[scrollIndex] slides the panel and every row vertically by the same
			// amount.
			drawPanel(gfx, 10, 50 + levelThresholds[scrollIndex], Screen.width - 20, 150, (byte) 8);
			gfx.setFont(Screen.font);
			drawButtons(gfx, (byte) 2);
			if (listIndex == 0) {
				// The last entry of each table is never listed. The row at insertedRank turns red
				// on every fifth frame.
				for (byte i = 0; i < scoresSecond.length - 1; i++) {
					int color;
					if (i == insertedRank && frameCount % 5 == 0) {
						color = 0xFF0000;
					} else {
						color = 0xFFFFFF;
					}

					// The additions run left to right, so i + 1 is summed before joining the
					// string: i = 0 gives "1  " and not "01  ".
					drawTextColor(gfx, i + 1 + "  " + challengeLabels[i], 20, 80 + i * 25 + levelThresholds[scrollIndex],
							Graphics.TOP | Graphics.LEFT, color);
					drawTextColor(gfx, scoresSecond[i] + "", 200, 80 + i * 25 + levelThresholds[scrollIndex],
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

					drawTextColor(gfx, i + 1 + "  " + names[i], 20, 80 + i * 25 + levelThresholds[scrollIndex],
							Graphics.TOP | Graphics.LEFT, color);
					drawTextColor(gfx, scores[i] + "", 200, 80 + i * 25 + levelThresholds[scrollIndex],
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
			// The panel is sized from the width of labels[1] and two font lines plus padding.
			drawPanel(gfx, Screen.width / 2 - Screen.font.stringWidth(labels[1]) / 2 - 4,
					Screen.height / 2 - Screen.font.getHeight() - 4, Screen.font.stringWidth(labels[1]) + 7,
					(Screen.font.getHeight() << 1) + 6, (byte) 0);
			gfx.setColor(0xFFFFFF);
			gfx.setFont(Screen.font);
			gfx.drawString(labels[0], Screen.width / 2, Screen.height / 2 - Screen.font.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
			gfx.drawString(labels[1], Screen.width / 2, Screen.height / 2 + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
