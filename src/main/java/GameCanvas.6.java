import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
	implements GameListener, Runnable
{
	private byte state = 0;
	private static int timer;

	
	private MIDlet midlet;
	public static int frameCount;
	public static byte difficulty = 1;
	public static int menuOffset = 0;
	public Renderer renderer;
	private Image[] tileImages;
	private byte stage = 1;
	private MenuScreen menu;
	
	private byte phase;

	private Controller controller;

	private Player player;
	public static Image[] playerImages;
	public static Image[] effectImages;
	private Image[] hudImages;
	private HudPanel hud;
	public static int score;

	private Enemy[] enemies;

	private static Image[][] enemyImages;
	private byte actionFlag = 1;
	public static Vector messages;

	private Image[] menuImages;

	private byte active = 1;
	private String[] messageKeys = null;
	private byte activeIndex = -1;

	private byte lineCount = -1;
	private byte[] charWidths = null;
	private byte buttonCount = -1;
	
	private byte cellWidth = 0;
	
	private byte lineHeight = 0;
	private String[] currentLine;
	
	private String[] lineTexts = null;
	
	private int areaWidth = 0;
	
	private int areaHeight = 60;
	
	private int charIndex = 0;
	
	private int lineIndex = 0;
	
	private int[] fillColors;
	
	private int[] fillPixels;
	
	private int screenWidth;
	
	private int screenHeight;
	private int fillColor;
	public static int[] bonusCounts;
	
	private int[] spriteOffsets;

	public final void showScreen(int action) {
		
		// Screens change only when difficulty is 0. Cases 0 to 3 release the current renderer
		// before opening a new one. Case 4 keeps an existing renderer.
		if (GameCanvas.difficulty == 0)
			switch (action) {
				case 0:
					if (renderer != null) {
						renderer.release();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("p0", 1);
						renderer.load();
						// Cases 0 and 4 reset menuOffset to 40. The other cases reuse its current
						// value.
						GameCanvas.menuOffset = 40;
						renderer.setOffset(GameCanvas.menuOffset);
					}
				break;

				case 1:
					if (renderer != null) {
						renderer.release();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("menu", -1);
						renderer.load();
						renderer.setOffset(GameCanvas.menuOffset);
					}
				break;

				case 2:
					if (renderer != null) {
						renderer.release();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						if (stage == 1 || stage == 3 || stage == 5)
							renderer.open("s1", -1);
						if (stage == 2 || stage == 4 || stage == 10)
							renderer.open("menu", -1);
						renderer.load();
						renderer.setOffset(GameCanvas.menuOffset);
					}
				break;

				case 3:
					if (renderer != null) {
						renderer.release();
						renderer = null;
					}

					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("p0", -1);
						renderer.load();
						renderer.setOffset(GameCanvas.menuOffset);
					}
				break;

				case 4:
					if (renderer == null) {
						renderer = new Renderer();
						renderer.open("kg", 1);
						renderer.load();
						GameCanvas.menuOffset = 40;
						renderer.setOffset(GameCanvas.menuOffset);
					}
				break;
			}
	}

	private void drawButtons(Graphics g, byte index) {

		if (index == 0) {
			// Anchor 36 is BOTTOM|LEFT, and anchor 40 is BOTTOM|RIGHT.
			g.drawImage(this.tileImages[9], 0, Config.height, 36);
			g.drawImage(this.tileImages[10], 4, Config.height - 4, 36);
		} else if (index == 1) {
			Config.drawAligned(g, this.tileImages[9], Config.width - this.tileImages[9].getWidth(), Config.height - this.tileImages[9].getHeight(), 0);
			g.drawImage(this.tileImages[11], Config.width - 4, Config.height - 4, 40);
		} else if (index == 3) {
			g.drawImage(this.hudImages[9], 0, Config.height, 36);
			g.drawImage(this.hudImages[11], 4, Config.height - 4, 36);
		} else if (index == 2) {
			Config.drawAligned(g, this.hudImages[9], Config.width - this.hudImages[9].getWidth(), Config.height - this.hudImages[9].getHeight(), 0);
			g.drawImage(this.hudImages[10], Config.width - 4, Config.height - 4, 40);
		} else if (index == 4) {
			g.drawImage(this.hudImages[9], 0, Config.height, 36);
			g.drawImage(this.hudImages[12], 4, Config.height - 4, 36);
		} else if (index == 5) {
			Config.drawAligned(g, this.hudImages[9], Config.width - this.hudImages[9].getWidth(), Config.height - this.hudImages[9].getHeight(), 0);
			g.drawImage(this.hudImages[12], Config.width, Config.height - 4, 40);
		} else if (index == 6) {
			g.drawImage(this.hudImages[9], 0, Config.height, 36);
			g.drawImage(this.menuImages[3], 4, Config.height - 4, 36);
		} else if (index == 7) {
			Config.drawAligned(g, this.tileImages[9], Config.width - this.tileImages[9].getWidth(), Config.height - this.tileImages[9].getHeight(), 0);
			g.drawImage(this.tileImages[10], Config.width - 2, Config.height - 4, 40);
		}
	}

	private void drawScene(Graphics g) {
		if (controller != null) controller.draw(g);
		
		// In state 6 the player and HUD are not drawn.
		if (this.player != null && this.state != 6) {
			this.player.draw(g);

			Graphics g2 = g;
			GameCanvas gmc = this;
			if (gmc.hudImages != null) {
				// Life icons are placed 23 pixels apart from the top-left corner.
				for (int i3 = 0; i3 < gmc.player.lives; i3++) {
					g2.drawImage(gmc.hudImages[4], 0 + i3 * 23, 0, 0);
				}
				g2.drawImage(gmc.hudImages[5], Config.width - gmc.hudImages[5].getWidth() * 3, Config.height - gmc.hudImages[5].getHeight(), 0);
				g2.drawImage(gmc.hud.icons[10], Config.width - (gmc.hud.icons[10].getWidth() << 1), Config.height - gmc.hud.icons[10].getHeight(), 0);
				// The icon shown is icons[10 + level], drawn beside icons[10].
				g2.drawImage(gmc.hud.icons[10 + gmc.player.level], Config.width - gmc.hud.icons[10].getWidth(), Config.height - gmc.hud.icons[10].getHeight(), 0);

				g2.drawImage(gmc.hudImages[1], 0, 225, 0);

				// Stage pips stack upward from y 280 in 9-pixel steps, and sub-stage pips in
				// 4-pixel steps.
				for (byte i2 = 0; i2 < gmc.player.stage; i2 = (byte) (i2 + 1)) {
					g2.drawImage(gmc.hudImages[0], 0, 280 - i2 * 9, 0);
				}

				for (byte i1 = 0; i1 < gmc.player.subStage; i1 = (byte) (i1 + 1)) {
					g2.drawImage(gmc.hudImages[2], 17, 280 - (i1 << 2), 0);
				}

				if (gmc.state != 10) {
					gmc.drawButtons(g2, (byte) 3);
				}

				gmc.hud.drawScore(score, Config.width - 5, 5);
				gmc.hud.draw(g2);
			}
		}

		// Enemies, sparks and bullets are drawn only when actionFlag is 0. They come after the
		// player and HUD, so they appear on top.
		if (this.actionFlag == 0) {
			Graphics g2 = g;
			GameCanvas gmc = this;
			if (gmc.enemies != null)
			{
			  for (int i = 0; i < gmc.enemies.length; i++) {
				if (gmc.enemies[i] != null) {
				  if (gmc.enemies[i].phase == 0) {
					Enemy localEnemy = gmc.enemies[i];
					Graphics localGraphics = g2;
					GameCanvas localGameCanvas = gmc;

					switch (localEnemy.type) {
					  case 0:
					  case 2:
					  case 3:
					  case 7:
							localGraphics.drawImage(enemyImages[localEnemy.type][localEnemy.index], localEnemy.x, localEnemy.y, 0);
							break;
					  case 1:
							Config.drawAligned(localGraphics, enemyImages[0][localEnemy.index], localEnemy.x, localEnemy.y, 0);
							break;
					  case 4:
					  case 6:
							localGraphics.drawImage(enemyImages[localEnemy.type][0], localEnemy.x, localEnemy.y, 0);
							break;
					  case 5:
								if (localEnemy.param < 0)
									localGraphics.drawImage(enemyImages[localEnemy.type][localEnemy.index], localEnemy.x, localEnemy.y, 0);
								else {
									Config.drawAligned(localGraphics, enemyImages[localEnemy.type][localEnemy.index], localEnemy.x, localEnemy.y, 0);
								}
								break;
					  case 8:
							Config.drawAligned(localGraphics, enemyImages[7][localEnemy.index], localEnemy.x, localEnemy.y, 0);
							break;
					  case 9:
							localGraphics.drawImage(enemyImages[8][0], localEnemy.x, localEnemy.y, 0);
							break;
					  case 10:
								localGraphics.drawImage(enemyImages[8][1], localEnemy.x, localEnemy.y, 0);

								localGraphics.drawImage(enemyImages[8][(2 + localEnemy.frame)], localEnemy.x + 8, localEnemy.y + 25, 0);
								localGraphics.drawImage(enemyImages[8][(2 + localEnemy.frame)], localEnemy.x + 21, localEnemy.y + 22, 0);
								localGraphics.drawImage(enemyImages[8][(2 + localEnemy.frame)], localEnemy.x + 33, localEnemy.y + 19, 0);

								localGraphics.drawImage(enemyImages[8][(2 + localEnemy.frame)], localEnemy.x + 81, localEnemy.y + 19, 0);
								localGraphics.drawImage(enemyImages[8][(2 + localEnemy.frame)], localEnemy.x + 95, localEnemy.y + 22, 0);
								localGraphics.drawImage(enemyImages[8][(2 + localEnemy.frame)], localEnemy.x + 107, localEnemy.y + 25, 0);
								break;
					  case 11:
					  case 15:
					  case 18:
							localGraphics.drawImage(enemyImages[1][localEnemy.index], localEnemy.x, localEnemy.y, 0);
							break;
					  case 12:
							localGraphics.drawImage(enemyImages[8][4], localEnemy.x, localEnemy.y, 0);
							break;
					  case 13:
							localGraphics.drawImage(enemyImages[8][5], localEnemy.x, localEnemy.y, 0);
							break;
					  case 14:
							// three sprites per index: image, x offset, y offset
							for (int j = 0; j < 3; j++) {
							  // For example, index 2 with j 1 reads entries 21, 22 and 23.
							  localGraphics.drawImage(enemyImages[1][localGameCanvas.spriteOffsets[(localEnemy.index * 9 + j * 3)]], localEnemy.x + localGameCanvas.spriteOffsets[(localEnemy.index * 9 + j * 3 + 1)], localEnemy.y + localGameCanvas.spriteOffsets[(localEnemy.index * 9 + j * 3 + 2)], 0);
							}
							break;
					  case 16:
							localGraphics.drawImage(enemyImages[8][(6 + localEnemy.index)], localEnemy.x, localEnemy.y, 0);
							break;
					  case 17:
							localGraphics.drawImage(enemyImages[1][localEnemy.index], localEnemy.x, localEnemy.y, 0);
							break;
					  default:
							break;
				  }
				}
				// Sparks are drawn for every non-null enemy, whatever its phase.
				Enemy localEnemy = gmc.enemies[i];
				Graphics localGraphics2 = g2;
				if (localEnemy.sparks != null) {
				  for (int j = 0; j < localEnemy.sparks.length; j++) {
					if (localEnemy.sparks[j].mode == 0) {
					  localEnemy.sparks[j].draw(localGraphics2);
					}
				  }
				}
				}

			  }
			}
			
			// messages holds Bullet objects, which are drawn last.
			for (int i = 0; i < messages.size(); i++) {
				Bullet b;
				(b = (Bullet) messages.elementAt(i)).draw(g2);
			}
		}
	}

	private static String zeroPad(int number, int length)
	{
		// The number is padded to at least three digits: 7 becomes "007", and 1234 stays "1234".
		String zeroed = Integer.toString(number);
		while (zeroed.length() < 3) zeroed = "0" + zeroed;
		return zeroed;
	}

	private void loadDialog(int dialogId)
	{
		// For example, dialogId 12 reads "/txt/d012.xtx".
		String[] entries = readLines("/txt/d" + zeroPad(dialogId, 3) + ".xtx");
		// The first line holds the dialog type, and every later line is one entry, so lineCount is
		// one less than the line count.
		byte type = Byte.parseByte(entries[0]);
		lineCount = (byte)(entries.length - 1);
		messageKeys = null;
		messageKeys = new String[lineCount];
		charWidths = null;
		charWidths = new byte[lineCount];
		lineTexts = null;
		lineTexts = new String[lineCount];
		buttonCount = -1;

		// each entry line is "key=number=text"
		for (byte i = 0; i < lineCount; i = (byte)(i + 1)) {
			int k = entries[(i + 1)].indexOf("=");
			int k2 = entries[(i + 1)].indexOf("=", k + 1);
			messageKeys[i] = entries[(i + 1)].substring(0, k);
			charWidths[i] = (byte)Integer.parseInt(entries[(i + 1)].substring(k + 1, k2));
			lineTexts[i] = entries[(i + 1)].substring(k2 + 1);
		}

		activeIndex = 0;

		if (type == 5)
		{
			charIndex = 0;
			lineIndex = 0;

			areaWidth = Config.width - 8;

			// The chunk size is the number of characters per line times the number of lines that
			// fit. With a width of 240 and a cellWidth of 8, 232/8 gives 29 characters, and
			// 60/(12+4) gives 3 lines, so the chunk is 87. cellWidth and lineHeight+4 must be
			// non-zero before a type 5 dialog loads.
			currentLine = splitChunks(lineTexts[activeIndex], areaWidth / cellWidth * (areaHeight / (lineHeight + 4)));
		}

		// State 10 also hides the soft-key buttons in drawScene.
		setState((byte)10);
	}

	private static String[] splitChunks(String text, int chunkSize)
	{
		int arraySize;
		// A string of length 10 with a chunk size of 4 gives "4,4,2" characters. An empty string
		// gives a zero-length array. chunkSize must be positive.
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

	private String[] readLines(String file)
	{
		// If the resource is missing or reading fails, content stays empty and a single empty line
		// is returned.
		String content = "";
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(output);
		byte[] buffer = new byte[10240];
		try
		{
			InputStream input;

			if ((input = getClass().getResourceAsStream(file)) != null) {
				int length;
				// The loop stops when read returns -1 at the end of the stream.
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
		// The search starts one past the previous break, so the same '\n' is never found twice.
		// Each piece ends one character before the break, which drops the '\r'. For "ab\r\ncd" the
		// first break is at 3 and gives "ab"; the rest is "\ncd", and the loop below turns it into
		// "cd".
		for (nextLineBreak = content.indexOf("\n", 1); nextLineBreak != -1; nextLineBreak = content.indexOf("\n", startIndex + 1)) {
			lineList.addElement(content.substring(startIndex, nextLineBreak - 1));
			startIndex = nextLineBreak;
		}

		lineList.addElement(content.substring(startIndex, content.length()));

		lines = new String[lineList.size()];

		for (int i2 = 0; i2 < lineList.size(); i2++) {
			lines[i2] = ((String)lineList.elementAt(i2));

			// Every piece after the first begins with the '\n' it was split on, so that character
			// is stripped here.
			if ((lines[i2].length() != 0) && (lines[i2].charAt(0) == '\n')) {
				lines[i2] = lines[i2].substring(1);
			}
		}

		return lines;
	}

	private void drawTypewriterText(Graphics g, String lines[], int x, int y, int width, int textColor, int speed)
	{
		if (this.active != 0) {
			// A speed of 0 reveals one more character every frame. Otherwise one is revealed every
			// speed-th frame, and charIndex is then clamped to the line length.
			if ((speed == 0) || (frameCount % speed == 0)) {
				this.charIndex++;
			}

			if (this.charIndex > lines[this.lineIndex].length()) {
				this.charIndex = lines[this.lineIndex].length();
			}
		}

		g.setFont(Config.font);
		String text = lines[this.lineIndex].substring(0, this.charIndex);

		int x1 = x;
		int y1 = y;

		if ((text.length() == 0) || (text == null))
			return;
		int color = 16771001;
		byte cW = this.cellWidth;
		int width1 = width;
		// The mask equals width modulo cellWidth only when cellWidth is a power of two. Half of
		// the leftover centres the text: a width of 235 with a cellWidth of 8 leaves 3, so the
		// offset is 1.
		int xOffset = (width1 & cW - 1) / 2;
		int currentX = x1 + xOffset;
		int currentY = y1;
		int currentColor = color;
		int highlightColor = 0x00ff0000;

		g.setColor(color);
		byte cH = this.lineHeight;

		// '$' toggles the highlight colour, '|' forces a line break
		char[] characters = text.toCharArray();
		for (int i = 0; i < characters.length; i++) {
			char c;
			if ((c = characters[i]) == '$') {
				if (currentColor == color)
					currentColor = highlightColor;
				else {
					currentColor = color;
				}
				g.setColor(currentColor);
			} else if (c == '|') {
				// A '|' at the start of a line does nothing, so several in a row never produce
				// blank lines.
				if (currentX > x1 + xOffset) {
					currentX = x1 + xOffset;
					currentY += cH;
				}
			} else {
				// Anchor 20 is TOP|LEFT.
				g.drawChar(c, currentX, currentY, 20);
				currentX += cW;
				// This wraps as soon as the next character would cross the right edge.
				if (currentX > x1 + width1 - cW) {
					currentX = x1 + xOffset;
					currentY += cH;
				}
			}
		}
	}

	private void drawPanel(Graphics g, int x, int y, int width, int height, byte fillId)
	{
		if (fillId != 0) {
			byte fi = fillId;
			int h = height + 1;
			int w = width + 1;
			int sy = y;
			int sx = x;
			Graphics g2 = g;
			GameCanvas ct = this;
			// fillColor caches the colour already in the buffer, so the buffer is refilled only
			// when the colour changes.
			if (ct.fillColor != ct.fillColors[fi]) {
				for (int i6 = 0; i6 < ct.fillPixels.length; i6++) {
					ct.fillPixels[i6] = ct.fillColors[fi];
				}
			}
			ct.fillColor = ct.fillColors[fi];

			// tile the semi-transparent pixel block over the panel area
			g2.setClip(sx, sy, w, h);
			// yy steps across the width and xx down the height, in blocks of screenWidth by
			// screenHeight. The clip trims the last block to the panel.
			for (int yy = 0; yy < w; yy += ct.screenWidth) {
			  for (int xx = 0; xx < h; xx += ct.screenHeight) {
				// processAlpha is true, so the alpha bits in fillColors blend with what is already
				// drawn.
				g2.drawRGB(ct.fillPixels, 0, ct.screenWidth, sx + yy, sy + xx, ct.screenWidth, ct.screenHeight, true);
			  }
			}
			g2.setClip(0, 0, Config.width, Config.height);
		} else {
			g.setColor(0);
			g.fillRect(x, y, width + 1, height + 1);
		}

		// Three borders, each one pixel further in, are drawn over the fill.
		drawColoredRect(g, x + 1, y + 1, width - 2, height - 2, 11695618);

		drawColoredRect(g, x + 2, y + 2, width - 4, height - 4, 1835008);

		drawColoredRect(g, x + 3, y + 3, width - 6, height - 6, 2169088);
	}

	private void fillPixelBuffer(int color)
	{
		this.fillColor = color;
		// This must run before drawPanel is called with a non-zero fillId, because that path reads
		// fillPixels.
		fillPixels = new int[screenWidth * screenHeight];

		for (int i = 0; i < fillPixels.length; i++)
			fillPixels[i] = fillColor;
	}
}
