/*
 * Runs a MIDlet game loop on its own thread. It first loads the text table from a resource, then
 * screen resources and stored preferences. After that it repeats a cycle about every 40 ms:
 * snapshot input, update the screen, advance a small state machine, request a repaint. The state
 * machine either plays a timed logo sequence or drives an on-screen menu, whose items, mode and
 * paging sit in shared fields that paintMenu reads to draw centered, outlined text. Preferences
 * are three bytes in a record store, read at start and written back on shutdown and destroy.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Bios extends MIDlet implements Runnable {

	public static final int STATE_IDLE = 0;
	public static final int STATE_LOGO = 11;

	public static final int MENU_OK = 1;
	public static final int MENU_SCROLL = 2;
	public static final int MENU_SELECT = 3;
	public static final int MENU_PAGED = 4;

	public static final int RESULT_ERROR = -2;
	public static final int RESULT_ENTER = -3;

	private static final String RECORD_STORE_NAME = "prefs";

	public static final int SUBSTR_START = 0;
	public static final int SUBSTR_END = 1;

	public static final int MENU_FONT_SIZE = Font.SIZE_MEDIUM;
	public static final int MENU_TYPE = Font.STYLE_BOLD;
	public static final int SEQUENCE_TERMINATOR = -6;

	public GameScreen2 screen;
	public Thread gameThread;
	public boolean destroyed = false;
	public boolean paused = false;
	public long lastFrameTime;
	public int frameDelay;
	public int tick = 0;
	public int[] checksums = new int[] {
		440777937, 1385877358, -210086711,
		541049956, 838251821
	};

	/**
	 * Current input snapshot, copied from the screen each frame by saveInputState; the prev fields
	 * keep the previous frame's values, so a difference between the two marks a fresh press.
	 */
	public int inputA;
	public int inputB;
	public int inputC;
	public int inputD;
	public int inputE;
	public int prevInputA;
	public int prevInputB;
	public int prevInputC;
	public int prevInputD;
	public int prevInputE;
	public int state = STATE_IDLE;

	public boolean soundOn = true;
	public boolean vibrateOn = true;
	public byte language = 0;
	public String[][] texts;

	public int logoCount = 0;
	public int logoIndex = 0;
	public int[] logoResources;
	public int logoDelay;
	public long logoStartTime;
	public boolean menuPending;
	public boolean finished;
	public Image background;
	public boolean loaded;
	public int backgroundId;
	public boolean invincible = false;
	public byte[] keySequence;
	public int sequenceIndex;
	public boolean menuActive = false;
	public boolean redraw = false;
	public int menuMode;
	public int selectedIndex;
	public int menuResult;
	public int menuX;
	public int menuY;
	public int menuWidth;
	public int menuHeight;
	public int scrollOffset;
	public int scrollLimit;
	public int pageStart;
	public int pageCount;
	public Font font;
	public String[][] menuItems;
	/**
	 * One row per menu item: {index, extra (result code), extra2 (which of the item's texts is
	 * current), widest text width in pixels but at least 8, font height}.
	 */
	public int[][] menuItemData;
	/**
	 * Sound flag, vibrate flag and language, in that order; these defaults are what a new, empty
	 * record store receives.
	 */
	public byte[] prefsData = new byte[] { 1, 1, 0 };

	/**
	 * The game thread starts here, so run() begins loading while the MIDlet is still being
	 * constructed; startApp only shows the screen again and clears paused.
	 */
	public Bios() {
		System.gc();
		screen = new GameScreen2((Game) this);
		System.gc();
		Display.getDisplay(this).setCurrent(screen);
		gameThread = new Thread(this);
		System.gc();
		gameThread.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(screen);
		paused = false;
	}

	public void pauseApp() {
		paused = true;
	}

	/**
	 * Saving before setting destroyed means preferences are written even when the platform
	 * destroys the MIDlet; run() also calls this after its loop ends.
	 */
	public void destroyApp(boolean unconditional) {
		savePrefs();
		destroyed = true;
		notifyDestroyed();
	}

	public void run() {
		System.gc();
		loadTexts();
		System.gc();
		screen.loadResources();
		System.gc();
		init();
		System.gc();
		// While paused, no input snapshot, update or redraw happens; the loop only rechecks the
		// flags.
		while (!destroyed) {
			if (!paused) {
				lastFrameTime = System.currentTimeMillis();
				saveInputState();
				screen.onUpdate();
				updateState();
				screen.requestRedraw();
				// Sleeps for what is left of a 40 ms frame: an update taking 15 ms gives a 25 ms
				// sleep, and one taking 40 ms or more is clamped to 1 ms.
				frameDelay = 40-(int)(System.currentTimeMillis()-lastFrameTime);
				if (frameDelay<1) {
					frameDelay = 1;
				}
				try {
					Thread.sleep(frameDelay);
				}
				catch (Exception e) {
				}
			}
		}
		screen.stopSound();
		shutdown();
		destroyApp(true);
	}

	/**
	 * Returns a whole resource in an array sized exactly to it, by counting bytes in one pass and
	 * then reading into the new array. On an exception the stream is closed and buf is returned as
	 * it stands, which is the 1024-byte scratch array if the failure came while counting.
	 */
	public byte[] readResource(String path) {
		System.gc();
		InputStream stream = getClass().getResourceAsStream(path);
		byte[] buf = new byte[1024];
		try {
			// first pass only measures the resource size
			int total = 0;
			while (true) {
				int count = stream.read(buf, 0, buf.length);
				if (count<=0) {
					break;
				}
				total += count;
			}
			buf = null;
			System.gc();
			buf = new byte[total];
			// The measuring pass used up the stream, so it is closed and reopened for the real read.
			stream.close();
			stream = getClass().getResourceAsStream(path);
			int read = 0;
			// One read may return fewer bytes than asked for, so reading continues from the
			// current offset until the array is full.
			if ((read=stream.read(buf, 0, buf.length))<buf.length) {
				do {
					read += stream.read(buf, read, buf.length-read);
				} while (read<buf.length);
			}
			stream.close();
		}
		catch (Exception e) {
			try {
				stream.close();
			}
			catch (Exception closing) {
			}
		}
		System.gc();
		return buf;
	}

	/**
	 * Splits text into strings ended by any byte 0..31, '|' (124) or '}' (125); bytes that are
	 * negative or at least 32 count as text. '{' (123) opens a block whose slot in values counts
	 * its lines as a negative number, and '}' closes it. The first pass records a start and a
	 * length per string; for "{A\nB}" values becomes -2,1,1,3,1. Text must end with a terminator
	 * byte, since a string still open at the end keeps a length of 0. values has room for 1024
	 * shorts: one per block plus two per string.
	 */
	public String[][] parseTexts(byte[] data) {
		int ssIndex = 0;
		int blockStart = 0;
		short[] values = new short[1024];
		int inWord = 0;
		int inBlock = 0;
		int firstLine = 1;
		int entryCount = 0;
		for (int i=0; i<data.length; ++i) {
			if (inWord!=0) {
				if (data[i]==125) {
					inBlock = 0;
					inWord = 1;
				}
				if ((data[i]<32&&data[i]>=0)||data[i]==124||data[i]==125) {
					values[ssIndex+SUBSTR_END] = (short)(i-values[ssIndex+SUBSTR_START]);
					ssIndex += 2;
					inWord = 0;
				}
			}
			else if (data[i]==125) {
				inBlock = 0;
			}
			else if (data[i]==123) {
				blockStart = ssIndex;
				values[ssIndex++] = 0;
				inWord = 0;
				inBlock = 1;
				++entryCount;
			}
			else if (inBlock!=0&&data[i]==10) {
				// Inside a block, the first newline after text only ends it; each further newline
				// in a row adds a one-byte entry at the newline, so blank lines add one fewer
				// entry than their count.
				if (firstLine!=0) {
					firstLine = 0;
				} else {
					values[ssIndex++] = (short)i;
					values[ssIndex++] = 1;
					if (inBlock==0) {
						entryCount += 1;
					} else {
						values[blockStart] = (short)(values[blockStart]-1);
					}
				}
			}
			else if (data[i]>=32||data[i]<0) {
				inWord = 1;
				values[ssIndex] = (short)i;
				if (inBlock==0) {
					entryCount += 1;
				} else {
					values[blockStart] = (short)(values[blockStart]-1);
				}
				firstLine = 1;
			}
		}
		String[][] result = new String[entryCount][];
		int readPos = 0;
		// Walks the table in the same order: a negative slot is a block header giving how many
		// strings follow; otherwise the slot is the start of a single string and is read again as
		// such.
		for (int entry=0; entry<entryCount; ++entry) {
			// a negative header holds the number of lines in a block
			short header = values[readPos++];
			int groupSize;
			if (header<0) {
				groupSize = header*-1;
			} else {
				groupSize = 1;
				--readPos;
			}
			result[entry] = new String[groupSize];
			for (int k=0; k<groupSize; ++k) {
				result[entry][k] = new String(data, values[readPos++], values[readPos++]);
			}
		}
		return result;
	}

	public void saveInputState() {
		prevInputA = inputA;
		prevInputB = inputB;
		prevInputC = inputC;
		prevInputD = inputD;
		prevInputE = inputE;
		inputA = screen.softKey;
		inputB = screen.dirX;
		inputC = screen.dirY;
		inputD = screen.numberKey;
		inputE = screen.lastKey;
	}

	public void loadTexts() {
		byte[] buf = readResource("/Textos.txt");
		texts = parseTexts(buf);
	}

	public void init() {
		loadPrefs();
	}

	public void shutdown() {
		savePrefs();
	}

	public void onResult(int result) {
	}

	/**
	 * Logo and menu states return to STATE_IDLE once their update reports completion; the menu
	 * state is the literal 22, and onIdle and onResult do nothing in this class.
	 */
	public void updateState() {
		switch (state) {
		case STATE_IDLE:
			onIdle();
			break;
		case STATE_LOGO:
			if (updateLogo()) {
				state = STATE_IDLE;
			}
			break;
		case 22:
			if (updateMenu()) {
				state = STATE_IDLE;
			}
			break;
		}
	}

	public void startLogoSequence(int count, int[] resources, int delay) {
		logoCount = count;
		logoIndex = 0;
		logoResources = resources;
		logoDelay = delay;
		// Backdating the start by one delay makes the first updateLogo call show logo 0 at once
		// instead of waiting.
		logoStartTime = System.currentTimeMillis()-logoDelay;
		state = STATE_LOGO;
	}

	/**
	 * With count 2 and delay 1000, logos 0 and 1 show one second apart (each queues its fill
	 * resource and loads /Logo0.png or /Logo1.png), and the call one second after logo 1 returns
	 * true.
	 */
	public boolean updateLogo() {
		if (System.currentTimeMillis()-logoStartTime>=logoDelay) {
			if (logoIndex==logoCount) {
				return true;
			}
			screen.queueFill(logoResources[logoIndex]);
			screen.loadingImage = screen.loadImage("/Logo"+logoIndex+".png");
			++logoIndex;
			logoStartTime = System.currentTimeMillis();
		}
		return false;
	}

	public boolean updateMenu() {
		int key = 0;
		updateKeySequence();
		// A fresh press that makes inputA -1 reports RESULT_ERROR in scroll and paged modes
		// without handling keys. Otherwise a changed inputC wins over a changed inputB, and fire
		// means inputA changed to a positive value. Only the finished flag ends the menu state.
		if ((menuMode==MENU_SCROLL||menuMode==MENU_PAGED)&&inputA==-1&&inputA!=prevInputA) {
			onResult(RESULT_ERROR);
		} else {
			key = inputC!=prevInputC?inputC:inputB!=prevInputB?inputB:0;
			if (handleKey(key, inputA!=prevInputA?inputA>0:false)) {
				onResult(menuResult);
			}
		}
		if (finished) {
			return true;
		}
		menuPending = true;
		return false;
	}

	/**
	 * Each fresh press of the expected number key advances the sequence, and any other fresh press
	 * restarts it. The array must end with SEQUENCE_TERMINATOR; reaching it toggles invincible
	 * and restarts.
	 */
	public void updateKeySequence() {
		// The terminator check runs before input is read, so the toggle happens on the frame after
		// the last key of the sequence.
		if (keySequence[sequenceIndex]==SEQUENCE_TERMINATOR) {
			invincible = !invincible;
			sequenceIndex = 0;
		}
		if (inputD==0) {
			return;
		}
		// Holding a key (prevInputD nonzero) changes nothing, so every step needs a release in
		// between.
		if (keySequence[sequenceIndex]==inputD&&prevInputD==0) {
			++sequenceIndex;
		} else if (keySequence[sequenceIndex]!=inputD&&prevInputD==0) {
			sequenceIndex = 0;
		}
	}

	public void setMenuBounds(int x, int y, int width, int height) {
		menuX = x;
		menuY = y;
		menuWidth = width;
		menuHeight = height;
	}

	public void resetMenu() {
		menuActive = false;
		redraw = false;
		menuItems = null;
		menuItemData = null;
		selectedIndex = 0;
	}

	/**
	 * Text wider than menuWidth becomes one item per wrapped line, each with result 0 and choice
	 * 0.
	 */
	public void addWrappedItem(int index, String text) {
		if (getFont(index).stringWidth(text)>menuWidth) {
			String[] wrappedTexts = wrapText(index, text);
			for (int i=0; i<wrappedTexts.length; i++) {
				addMenuItem(index, new String[] { wrappedTexts[i] }, 0, 0);
			}
		} else {
			addMenuItem(index, new String[] { text }, 0, 0);
		}
	}

	public void addItemLines(int index, String[] texts) {
		for (int i=0; i<texts.length; i++) {
			addWrappedItem(index, texts[i]);
		}
	}

	public void addItemWithIndex(int index, String text, int extra) {
		addMenuItem(index, new String[] { text }, extra, 0);
	}

	public void addItemLinesWithIndex(int index, String[] texts, int extra) {
		addMenuItem(index, texts, extra, 0);
	}

	/**
	 * Grows both parallel arrays by one and copies the existing rows, so items keep call order;
	 * the stored width is the widest of the item's texts, never below 8 pixels.
	 */
	public void addMenuItem(int index, String[] texts, int extra, int extra2) {
		int count = menuItemData!=null?menuItemData.length:0;
		String[][] newMenuTexts = new String[count+1][];
		int[][] newMenuData = new int[count+1][];
		int i;
		for (i=0; i<count; ++i) {
			newMenuData[i] = menuItemData[i];
			newMenuTexts[i] = menuItems[i];
		}
		Font font = getFont(index);
		int maxWidth = 8;
		for (int k=0; k<texts.length; ++k) {
			int stringWidth = font.stringWidth(texts[k]);
			if (maxWidth<stringWidth) {
				maxWidth = stringWidth;
			}
		}
		newMenuTexts[i] = texts;
		newMenuData[i] = new int[] { index, extra, extra2, maxWidth, font.getHeight() };
		menuItems = newMenuTexts;
		menuItemData = newMenuData;
	}

	/**
	 * Returns the same bold, medium, proportional font for any index.
	 */
	public Font getFont(int index) {
		return Font.getFont(Font.FACE_PROPORTIONAL, MENU_TYPE, MENU_FONT_SIZE);
	}

	public void showMenu() {
		menuActive = true;
		redraw = true;
		menuMode = MENU_OK;
	}

	public void showMenuDefault() {
		showMenuAt(0);
	}

	public void showMenuAt(int index) {
		selectedIndex = index;
		menuActive = true;
		redraw = true;
		menuMode = MENU_SELECT;
	}

	public void showPagedMenu() {
		menuActive = true;
		redraw = true;
		menuMode = MENU_PAGED;
		pageStart = 0;
		pageCount = 0;
		int sum = 0;
		// The first page takes leading items while the running sum of their heights stays below
		// menuHeight: with height 15 and menuHeight 50 the sums are 15, 30, 45, then 60, so
		// pageCount is 3.
		for (int i=0; i<menuItemData.length; ++i) {
			if ((sum+=menuItemData[i][4])>=menuHeight) {
				break;
			}
			++pageCount;
		}
	}

	public boolean handleKey(int key, boolean fire) {
		// Keys -1 and 1 move the selection and wrap at both ends. Fire steps the item's text
		// choice cyclically (0,1,2,0 for three texts) and reports its result code.
		if (menuMode==MENU_SELECT) {
			if (key==-1&&selectedIndex>0) {
				--selectedIndex;
				redraw = true;
			}
			else if (key==1&&selectedIndex<menuItemData.length-1) {
				++selectedIndex;
				redraw = true;
			}
			else if (key==-1&&selectedIndex==0) {
				selectedIndex = menuItemData.length-1;
				redraw = true;
			}
			else if (key==1&&selectedIndex==menuItemData.length-1) {
				selectedIndex = 0;
				redraw = true;
			}
			if (fire) {
				if (++menuItemData[selectedIndex][2]==menuItems[selectedIndex].length) {
					menuItemData[selectedIndex][2] = 0;
				}
				menuResult = menuItemData[selectedIndex][1];
				redraw = true;
				return true;
			}
		}
		// Each call moves the text up one pixel; once scrollOffset passes -scrollLimit it ends
		// with RESULT_ERROR, and fire ends it earlier with RESULT_ENTER.
		if (menuMode==MENU_SCROLL) {
			--scrollOffset;
			if (scrollOffset<-scrollLimit) {
				menuResult = RESULT_ERROR;
				return true;
			}
			if (fire) {
				menuResult = RESULT_ENTER;
				return true;
			}
			redraw = true;
		}
		if (menuMode==MENU_PAGED) {
			// Fire moves to the next page, measured as in showPagedMenu; if no item remains, it
			// returns true with RESULT_ERROR.
			if (fire) {
				pageStart+=pageCount;
				pageCount = 0;
				int sum = 0;
				for (int i=pageStart; i<menuItemData.length; ++i) {
					if ((sum+=menuItemData[i][4])>=menuHeight) {
						break;
					}
					++pageCount;
				}
				if (pageCount==0) {
					menuResult = RESULT_ERROR;
					return true;
				}
				redraw = true;
			}
		}
		return false;
	}

	public int getSelectedValue() {
		return menuItemData[selectedIndex][2];
	}

	public void paintMenu(Graphics graphics) {
		// Clearing redraw makes later frames skip painting until a key handler or show call asks
		// again.
		if (!menuActive||!redraw) {
			return;
		}
		redraw = false;
		screen.fillScreen(backgroundId);
		if (background!=null) {
			screen.drawCentered(background);
		}
		font = Font.getFont(Font.FACE_PROPORTIONAL, MENU_TYPE, MENU_FONT_SIZE);
		graphics.setFont(font);
		int y;
		switch (menuMode) {
		case MENU_SELECT:
			int index = menuItemData[selectedIndex][2];
			String[] lines = wrapText(0, menuItems[selectedIndex][index]);
			// The wrapped lines are centered on the point three quarters down the menu area: menuY
			// 0, menuHeight 200 and two lines of 16 give y = 150 - 16 = 134.
			y = menuY+menuHeight/4*3-lines.length*menuItemData[selectedIndex][4]/2;
			for (int i=0; i<lines.length; ++i) {
				drawOutlinedText(graphics, 0, lines[i], 0, y);
				y += menuItemData[selectedIndex][4];
			}
			break;
		case MENU_PAGED:
			y = 10;
			for (int i=pageStart; i<pageStart+pageCount; ++i) {
				drawOutlinedText(graphics, 0, menuItems[i][0], 0, y);
				y += menuItemData[i][4];
			}
			break;
		case MENU_SCROLL:
			y = scrollOffset;
			for (int i=0; i<menuItems.length; ++i) {
				drawOutlinedText(graphics, 0, menuItems[i][0], 0, y);
				y += menuItemData[i][4];
			}
		}
	}

	/**
	 * Centers the text in the menu area and draws it four times in black, offset diagonally by one
	 * pixel, then once in white on top. Anchor 20 is TOP|LEFT. Uses the font field that paintMenu
	 * sets.
	 */
	public void drawOutlinedText(Graphics graphics, int index, String text, int flags, int y) {
		int x = menuX+(menuWidth-font.stringWidth(text))/2;
		graphics.setColor(0);
		graphics.drawString(text, x-1, y-1, 20);
		graphics.drawString(text, x+1, y-1, 20);
		graphics.drawString(text, x-1, y+1, 20);
		graphics.drawString(text, x+1, y+1, 20);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, 20);
	}

	/**
	 * Breaks text at the last space seen before the accumulated width reaches menuWidth, and drops
	 * that space. Byte positions serve as String indices, so they line up only when each character
	 * encodes as one byte. With menuWidth 40 and 8-pixel characters, "AAAA BBBB" gives "AAAA" and
	 * "BBBB".
	 */
	public String[] wrapText(int index, String text) {
		String[] lines = new String[0];
		int lineStart = 0;
		int lineEnd = 0;
		byte[] bytes = text.getBytes();
		int byteCount = bytes.length;
		Font font = getFont(index);
		while (lineEnd<byteCount) {
			int charPos = lineStart;
			int width = 0;
			// advance until the line is full, remembering the last space
			while (true) {
				if (width>=menuWidth) {
					break;
				}
				if (charPos==bytes.length) {
					lineEnd = charPos;
					break;
				}
				byte ch = bytes[charPos++];
				if (ch==32) {
					lineEnd = charPos-1;
				}
				width += font.charWidth((char)ch);
			}
			// With no space in range, the line runs past the width to the end of the word,
			// stopping at the next space.
			if (lineEnd-lineStart<1) {
				while (charPos<bytes.length&&bytes[charPos]!=32) {
					++charPos;
				}
				lineEnd = charPos;
			}
			// The lines array grows by one element per produced line.
			int count = lines!=null?lines.length:0;
			String[] newLines = new String[count+1];
			int k;
			for (k=0; k<count; ++k) {
				newLines[k] = lines[k];
			}
			lines = null;
			lines = newLines;
			newLines = null;
			lines[k] = text.substring(lineStart, lineEnd);
			lineStart = lineEnd+1;
		}
		return lines;
	}

	public void loadPrefs() {
		accessRecordStore(false);
		soundOn = prefsData[0]!=0;
		vibrateOn = prefsData[1]!=0;
		language = prefsData[2];
	}

	public void savePrefs() {
		prefsData[0] = soundOn?(byte)1:(byte)0;
		prefsData[1] = vibrateOn?(byte)1:(byte)0;
		prefsData[2] = language;
		accessRecordStore(true);
	}

	/**
	 * An empty store gets the current prefsData as record 1 whichever way this is called, so a
	 * first load keeps the defaults. Later calls write or read record 1. Any exception is caught
	 * and ignored, leaving prefsData unchanged.
	 */
	public void accessRecordStore(boolean save) {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			if (store.getNumRecords()==0) {
				store.addRecord(prefsData, 0, prefsData.length);
			}
			else if (save) {
				store.setRecord(1, prefsData, 0, prefsData.length);
			}
			else {
				prefsData = store.getRecord(1);
			}
			store.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	public void onIdle() {
	}
}
