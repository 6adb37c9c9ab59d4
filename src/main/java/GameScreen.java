/*
 * Draws a Nokia full-screen canvas by queuing work in fields and carrying it out in paint only
 * when needsRedraw is set. requestRedraw and showLoadingScreen set that flag and block in
 * serviceRepaints until the paint has run. flushPending draws, in order, the queued fill, the
 * loading image, one text item, the Game's menu and the overlay. keyPressed turns one key into
 * softKey, dirX, dirY and numberKey, and keyReleased clears them. Game supplies the paused, state,
 * menuPending, soundOn and vibrateOn fields. soundHex must be filled before loadSounds builds the
 * sounds that playSound and stopSound use.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas {

	public Game game;
	public Graphics graphics;
	public DirectGraphics directGraphics;

//Key states
	public int softKey;
	/**
	 * dirX and dirY hold -1, 0 or 1. Keypad digits 1 to 9 also set them as eight directions, with
	 * 5 acting as fire.
	 */
	public int dirX;
	public int dirY;
	/**
	 * Holds the digit for 1 to 9, 10 for 0, and the character codes 42 and 35 for star and pound.
	 */
	public int numberKey;
	public int lastKey;

//Queued text to draw
	public String pendingText;
	/**
	 * Only one text item is held, so a second queueText before the paint replaces the first.
	 */
	public int textX;
	public int textY;
	public int textColor;
	public int textAnchor;
	public boolean textPending = false;

//Current drawing offset and clip region
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * clipWidth and clipHeight form the box that wrapText wraps to and drawLines aligns within;
	 * offsetX and offsetY shift that box.
	 */
	public int clipWidth;
	public int clipHeight;

	public int screenWidth;
	public int screenHeight;

//Queued background fill
	public int fillColor;
	public boolean fillPending = false;

//Queued loading image
	public Image loadingImage;

//Whether a full repaint is needed
	public boolean needsRedraw = true;

//Sound data, hex-encoded
	public String[] soundHex;
	public Sound[] sounds;
	/**
	 * -1 when no sound is recorded as playing; otherwise an index into sounds.
	 */
	public int playingSound = -1;

	public GameScreen(Game parent) {
		clipWidth = getWidth();
		clipHeight = getHeight();
		screenWidth = getWidth();
		screenHeight = getHeight();
		game = parent;
		// game is assigned first because the forced paint runs flushPending, which reads
		// game.menuPending.
		showLoadingScreen();
	}

	public void paint(Graphics g) {
		graphics = g;
		// graphics is rebound on each paint, so the helpers draw on the latest paint's context. A
		// paint without needsRedraw draws nothing.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		if(needsRedraw) {
			needsRedraw = false;
			flushPending();
		}
	}

	public void requestRedraw() {
		needsRedraw = true;
		repaint();
		serviceRepaints();
	}

	public void keyPressed(int keyCode) {
		// Every field is reset first, so only the latest press counts. The key-code switch then
		// adds to the game-action result, so a key mapped to FIRE that is also 5 gets softKey 2
		// and numberKey 5.
		softKey = 0;
		dirX = 0;
		dirY = 0;
		numberKey = 0;
		lastKey = keyCode;
		switch(getGameAction(keyCode)) {
		case Canvas.LEFT:
			dirX = -1;
			break;
		case Canvas.RIGHT:
			dirX = 1;
			break;
		case Canvas.UP:
			dirY = -1;
			break;
		case Canvas.DOWN:
			dirY = 1;
			break;
		case Canvas.FIRE:
			softKey = 2;
			break;
		}
		switch(keyCode) {
		case Canvas.KEY_STAR:
			numberKey = 42;
			break;
		case Canvas.KEY_POUND:
			numberKey = 35;
			break;
		case Canvas.KEY_NUM0:
			numberKey = 10;
			break;
		case Canvas.KEY_NUM1:
			numberKey = 1;
			dirX = -1;
			dirY = -1;
			break;
		case Canvas.KEY_NUM2:
			numberKey = 2;
			dirY = -1;
			break;
		case Canvas.KEY_NUM3:
			numberKey = 3;
			dirX = 1;
			dirY = -1;
			break;
		case Canvas.KEY_NUM4:
			numberKey = 4;
			dirX = -1;
			break;
		case Canvas.KEY_NUM5:
			numberKey = 5;
			softKey = 2;
			break;
		case Canvas.KEY_NUM6:
			numberKey = 6;
			dirX = 1;
			break;
		case Canvas.KEY_NUM7:
			numberKey = 7;
			dirX = -1;
			dirY = 1;
			break;
		case Canvas.KEY_NUM8:
			numberKey = 8;
			dirY = 1;
			break;
		case Canvas.KEY_NUM9:
			numberKey = 9;
			dirX = 1;
			dirY = 1;
			break;
		case -7:
			softKey = 1;
			break;
		case -6:
			softKey = -1;
			break;
		}
	}

	public void keyReleased(int keyCode) {
		softKey = 0;
		dirX = 0;
		dirY = 0;
		numberKey = 0;
		lastKey = 0;
	}

	public void showNotify() {
		// Only paused is cleared here; a state moved to 25 by hideNotify stays 25.
		game.paused = false;
	}

	public void hideNotify() {
		game.paused = true;

		if(game.state == 22) {
			game.state = 25;
		}
	}

	public void drawCentered(Image image) {
		drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(),
				(screenWidth - image.getWidth()) / 2,
				(screenHeight - image.getHeight()) / 2);
	}

	public void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int destX,
			int destY) {
		// Skips drawing only when the destination starts past the right or bottom edge. The image
		// is shifted by srcX and srcY so that the clip window shows the source rectangle. Anchor
		// 20 is TOP | LEFT.
		if(destX >= screenWidth || destY >= screenHeight) {
			return;
		} else {
			graphics.setClip(destX, destY, width, height);
			graphics.drawImage(image, destX - srcX, destY - srcY, 20);
			return;
		}
	}

	public void fillScreen(int color) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void queueFill(int color) {
		fillColor = color;
		fillPending = true;
	}

	public Image loadImage(String path) {
		// Returns null when reading fails, after printing the path. Collection is requested before
		// and after the decode.
		System.gc();
		Image image = null;
		try {
			image = Image.createImage(path);
		}
		catch(IOException e) {
			System.out.println("Error leyendo PNG: " + path);
		}
		System.gc();
		return image;
	}

	public void setOffset(int offsetX, int offsetY, int width, int height) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		clipWidth = width;
		clipHeight = height;
	}

	public void queueText(String text, int x, int y, int color, int anchor) {
		pendingText = text;
		textX = x;
		textY = y;
		textColor = color;
		textAnchor = anchor;
		textPending = true;
	}

	public void drawQueuedText() {
		drawText(pendingText, textX, textY, textColor, textAnchor);
	}

	public void drawText(String text, int x, int y, int color, int anchor) {
		// Anchor bits: any of 0xf0 selects bold; 0xf00 picks small when 0, medium when 0x100,
		// large otherwise.
		String lines[] = wrapText(text, clipWidth, Font.getFont(Font.FACE_PROPORTIONAL, (anchor & 0xf0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
				(anchor & 0xf00) == 0 ? Font.SIZE_SMALL : (anchor & 0xf00) == 256 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
		drawLines(lines, x, y, color, anchor);
	}

	public void drawLines(String lines[], int x, int y, int color, int anchor) {
		Font font;
		int offsetX, offsetY;
		font = Font.getFont(Font.FACE_PROPORTIONAL, (anchor & 0xf0) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, (anchor & 0xf00) == 0 ? Font.SIZE_SMALL
				: (anchor & 0xf00) == 256 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		graphics.setFont(font);
		// Bit 8 centres the block of lines vertically in clipHeight, and bit 4 aligns it to the
		// bottom. For example, three lines of a 12-pixel font in a 100-pixel box with bit 8 add
		// (100 - 36) / 2 = 32 to y.
		if((anchor & 8) != 0) {
			y += (clipHeight - font.getHeight() * lines.length) / 2;
		} else if((anchor & 4) != 0) {
			y += clipHeight - font.getHeight() * lines.length;
		}
		x += this.offsetX;
		y += this.offsetY;
		for(int i = 0; i < lines.length; i++) {
			offsetX = 0;
			// Bit 2 centres each line within clipWidth, and bit 1 right-aligns it. Both are
			// measured from x.
			if((anchor & 2) != 0) {
				offsetX += (clipWidth - font.stringWidth(lines[i])) / 2;
			} else if((anchor & 1) != 0) {
				offsetX += clipWidth - font.stringWidth(lines[i]);
			}
			offsetY = i * font.getHeight();
			// Bit 0x1000 first draws black copies at the four diagonal one-pixel offsets, which
			// outline the coloured text drawn after them.
			if((anchor & 0x1000) != 0) {
				graphics.setColor(0);
				graphics.drawString(lines[i], (x - 1) + offsetX, (y - 1) + offsetY, 20);
				graphics.drawString(lines[i], (x + 1) + offsetX, (y - 1) + offsetY, 20);
				graphics.drawString(lines[i], (x - 1) + offsetX, (y + 1) + offsetY, 20);
				graphics.drawString(lines[i], (x + 1) + offsetX, (y + 1) + offsetY, 20);
			}
			graphics.setColor(color);
			graphics.drawString(lines[i], x + offsetX, y + offsetY, 20);
		}
	}

	public String[] wrapText(String s, int width, Font font) {
		int lineStart = 0;
		int lineEnd = 0;
		// Holds the end index of each line, up to 512 lines.
		int breaks[] = new int[512];
		int lineCount = 0;
		// An empty string gives a zero-length array.
		while(lineEnd < s.length()) {
			int pos = lineStart;
			char c;
			// Width is summed before each new character is added, so the character that reaches
			// width is still scanned. lineEnd keeps the last space seen, so the line breaks at
			// that space, while a newline ends the line at once.
			for(int lineWidth = 0; lineWidth < width; lineWidth += font.charWidth(c)) {
				if(pos == s.length()) {
					// Reaching the end of the string makes the rest of the text the last line.
					lineEnd = pos;
					break;
				}
				c = s.charAt(pos++);
				if(c == '\n') {
					lineEnd = pos - 1;
					break;
				}
				if(c == ' ') {
					lineEnd = pos - 1;
				}
			}

			// No break point fitted: take the whole run of characters. A newline at the line's
			// start is a break that fitted, and gives an empty line.
			if(lineEnd - lineStart < 1 && !s.startsWith("\n", lineStart)) {
				// The run stops at the next space or newline, so punctuation stays in the line.
				for(; pos < s.length() && s.charAt(pos) != ' ' && s.charAt(pos) != '\n'; pos++)
					;
				lineEnd = pos;
			}
			// The next line starts after the break character, so that space or newline is dropped.
			lineStart = lineEnd + 1;
			breaks[lineCount] = lineEnd;
			lineCount++;
		}

		String lines[] = new String[lineCount];
		int start = 0;
		for(int n = 0; n < lineCount; n++) {
			int end = breaks[n];
			// Each line runs from just after the previous break to the next break, leaving out the
			// break character.
			lines[n] = s.substring(start, end);
			start = end + 1;
		}

		return lines;
	}

	public void showLoadingScreen() {
		// The black fill is queued before the image, and flushPending draws the fill first, so the
		// image sits on a cleared screen.
		queueFill(0);
		loadingImage = loadImage("/Loading.png");
		needsRedraw = true;
		repaint();
		serviceRepaints();
	}

	public void flushPending() {
		if(fillPending) {
			fillPending = false;
			fillScreen(fillColor);
		}
		if(loadingImage != null) {
			drawCentered(loadingImage);
			// The image is dropped after one draw, so later redraws show only the other queued
			// work.
			loadingImage = null;
			System.gc();
		}
		if(textPending) {
			textPending = false;
			drawQueuedText();
		}
		if(game.menuPending) {
			game.menuPending = false;
			drawMenu();
		}
		// drawOverlay runs on every flush; it is empty here.
		drawOverlay(graphics);
	}

	public void drawMenu() {
		game.paintMenu(graphics);
	}

	public byte[] hexToBytes(String s) {
		// Expects an even length made of digits and uppercase A to F, read two characters per byte
		// with the high nibble first. For example, "1F" gives 1 * 16 + 15 = 31.
		byte bytes[] = new byte[s.length() / 2];
		for(int i = 0; i < s.length(); i += 2) {
			char c = s.charAt(i + 1);
			int j;
			if(c >= '0' && c <= '9') {
				j = c - 48;
			} else {
				j = (c - 65) + 10;
			}
			char c1 = s.charAt(i);
			int k;
			if(c1 >= '0' && c1 <= '9') {
				k = j + (c1 - 48) * 16;
			} else {
				k = j + ((c1 - 65) + 10) * 16;
			}
			bytes[i / 2] = (byte) k;
		}

		return bytes;
	}

	public void loadSounds() {
		try {
			// An exception stops the loop, and the entries after it stay null.
			sounds = new Sound[soundHex.length];
			for(int i = 0; i < soundHex.length; i++) {
				sounds[i] = new Sound(hexToBytes(soundHex[i]), 1);
				sounds[i].init(hexToBytes(soundHex[i]), 1);
			}

		}
		catch(Exception exception) {
		}
		// A second call throws on soundHex inside the try, and the sounds already built are
		// kept.
		soundHex = null;
	}

	public void playSound(int id, int loops) {
		if(!game.soundOn) {
			return;
		}
		// Stopping first means at most one sound is tracked. playingSound is set even when play
		// throws, so a later stopSound still targets it.
		stopSound();
		try {
			sounds[id].play(loops);
		}
		catch(Exception exception) {
		}
		playingSound = id;
	}

	public void stopSound() {
		if(playingSound != -1) {
			try {
				sounds[playingSound].stop();
			}
			catch(Exception exception) {
			}
			playingSound = -1;
		}
	}

	public void onUpdate() {
	}

	public void vibrate(int duration) {
		if(!game.vibrateOn) {
			return;
		}
		try {
			// Any exception from the vibration call is ignored.
			DeviceControl.startVibra(32, duration);
		}
		catch(Exception exception) {
		}
	}

	public void drawOverlay(Graphics g) {
	}
}
