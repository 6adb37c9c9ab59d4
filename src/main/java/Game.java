/**
 * The MIDlet: start sequence, main menu and its options, and the level loop that joins the
 * screen, the player and the enemies. Texts come from /Textos.txt by entry number.
 */
public class Game extends Bios {

	public static final int PHASE_MENU = 0;
	public static final int PHASE_INTRO = 1;
	public static final int PHASE_PLAY = 2;

	public static final int ITEM_PLAY = 0;
	public static final int ITEM_SOUND = 1;
	public static final int ITEM_VIBRATION = 2;
	public static final int ITEM_HELP = 3;
	public static final int ITEM_ABOUT = 4;
	public static final int ITEM_EXIT = 5;

	public static final int TEXT_HELP = 8;
	public static final int TEXT_CREDITS = 9;
	public static final int LEVEL_COUNT = 16;
	// Frames between two spawns of a spawner or a launcher, frames the view holds after a death,
	// and the exit flash that must pass before the next level.
	public static final int SPAWN_DELAY = 120;
	public static final int DEATH_DELAY = 30;
	public static final int EXIT_DELAY = 30;

	/**
	 * Per level, one row {type, column, row} an enemy: 1 Shooter, 2 Patroller, 3 Floater,
	 * 4 Walker2, 5 Jumper, 6 Crawler, 7 Walker. Types 2 and 5 wait for a spawner or a launcher.
	 */
	public static int[][][] levelSpawns = new int[][][] {
		{ {1, 6, 12}, {3, 11, 12}, {2, 0, 0} },
		{ {7, 5, 2}, {6, 7, 2} },
		{ {4, 4, 7}, {5, 0, 0} },
		{ {1, 4, 4}, {7, 6, 4} },
		{ {3, 5, 12}, {2, 0, 0} },
		{ {4, 5, 4}, {6, 7, 4} },
		{ {1, 8, 3}, {5, 0, 0} },
		{ {7, 6, 42}, {3, 4, 42} },
		{ {1, 26, 3}, {4, 22, 3} },
		{ {7, 6, 11}, {1, 10, 11}, {6, 20, 11} },
		{ {3, 4, 3}, {5, 0, 0} },
		{ {4, 18, 11}, {1, 16, 11} },
		{ {7, 5, 1}, {6, 8, 1}, {5, 0, 0} },
		{ {1, 12, 15}, {3, 10, 15}, {5, 0, 0} },
		{ {4, 5, 20}, {7, 8, 20}, {6, 16, 20}, {2, 0, 0} },
		{ {1, 8, 8}, {3, 6, 8} },
	};

	public Player player;
	public Sprite[] sprites;
	public int level;
	public int frameCounter;
	public int coins;
	public int spawnCount;
	public int[][] spawnPoints = new int[8][2];
	public int launcherCount;
	public int[][] launchers = new int[8][3];
	public int bottomRow;
	public boolean needsIntro;
	public boolean needsMapRender;
	public boolean needsText;
	public boolean cameraLocked;
	// The number keys that toggle invincible when typed in a menu (0 is 10, see keyPressed).
	public byte[] invincibleCode = new byte[] { 7, 3, 10, 7, 3, SEQUENCE_TERMINATOR };
	public int phase = PHASE_MENU;

	/**
	 * The screen is already current from the constructor; setting it again makes the emulator
	 * hide and show it, which would leave the game paused.
	 */
	public void startApp() {
		paused = false;
	}

	public void init() {
		super.init();
		setMenuBounds(0, 10, screen.screenWidth, screen.screenHeight-10);
		startLogoSequence(2, new int[] { 0xffffff, 0 }, 1000);
	}

	/**
	 * State 25 is a menu that the phone hid; it is drawn again and runs on.
	 */
	public void updateState() {
		if (state==25) {
			redraw = true;
			state = 22;
		}
		super.updateState();
	}

	public void onIdle() {
		switch (phase) {
		case PHASE_MENU:
			showMainMenu();
			break;
		case PHASE_INTRO:
			needsIntro = true;
			if (pressed(inputA, prevInputA, 2)) {
				screen.loadLevel(level);
				phase = PHASE_PLAY;
			}
			break;
		default:
			updatePlay();
		}
		needsMapRender = phase==PHASE_PLAY;
	}

	public void showMainMenu() {
		phase = PHASE_MENU;
		resetMenu();
		background = screen.loadImage("/Title.png");
		addItemWithIndex(0, texts[0][0], ITEM_PLAY);
		addMenuItem(0, new String[] { texts[1][0], texts[2][0] }, ITEM_SOUND, soundOn?0:1);
		addMenuItem(0, new String[] { texts[3][0], texts[4][0] }, ITEM_VIBRATION, vibrateOn?0:1);
		addItemWithIndex(0, texts[5][0], ITEM_HELP);
		addItemWithIndex(0, texts[6][0], ITEM_ABOUT);
		addItemWithIndex(0, texts[7][0], ITEM_EXIT);
		showMenuAt(0);
		finished = false;
		state = 22;
	}

	/**
	 * Paged and scrolling menus end with RESULT_ERROR or RESULT_ENTER and lead back to the main
	 * menu; the main menu reports the item's result.
	 */
	public void onResult(int result) {
		if (menuMode!=MENU_SELECT) {
			showMainMenu();
			return;
		}
		switch (result) {
		case ITEM_PLAY:
			resetMenu();
			finished = true;
			startIntro(0);
			break;
		case ITEM_SOUND:
			soundOn = getSelectedValue()==0;
			break;
		case ITEM_VIBRATION:
			vibrateOn = getSelectedValue()==0;
			break;
		case ITEM_HELP:
			resetMenu();
			addItemLines(0, texts[TEXT_HELP]);
			showPagedMenu();
			break;
		case ITEM_ABOUT:
			resetMenu();
			addItemLines(0, texts[TEXT_CREDITS]);
			showMenu();
			menuMode = MENU_SCROLL;
			scrollOffset = menuY+menuHeight;
			scrollLimit = 0;
			for (int i=0; i<menuItemData.length; ++i) {
				scrollLimit += menuItemData[i][4];
			}
			break;
		case ITEM_EXIT:
			destroyed = true;
			break;
		}
	}

	public void startIntro(int levelId) {
		level = levelId;
		cameraLocked = false;
		screen.loadIntroMap(level);
		phase = PHASE_INTRO;
	}

	/**
	 * One play frame: a hint waits for fire, the exit flash and a death hold the scene, and
	 * otherwise the player moves and acts on fresh keys and the enemies, spawners and launchers
	 * run.
	 */
	public void updatePlay() {
		if (pressed(inputA, prevInputA, 1)||pressed(inputA, prevInputA, -1)) {
			screen.releaseResources();
			showMainMenu();
			return;
		}
		if (screen.pendingMessage!=-1) {
			needsText = true;
			if (pressed(inputA, prevInputA, 2)) {
				screen.pendingMessage = -1;
			}
			return;
		}
		++frameCounter;
		if (cameraLocked) {
			if (frameCounter>DEATH_DELAY) {
				startIntro(level);
			}
			return;
		}
		player.updateMovement(inputB*2, inputC, inputC!=0&&inputC!=prevInputC?0:1);
		if (player.exitTimer>0) {
			if (player.exitTimer>EXIT_DELAY) {
				if (level==LEVEL_COUNT-1) {
					screen.releaseResources();
					showMainMenu();
				} else {
					startIntro(level+1);
				}
			}
			return;
		}
		if (pressed(inputC, prevInputC, 1)) {
			player.digBelow();
		}
		if (pressed(inputA, prevInputA, 2)) {
			player.digOrBuild();
		}
		if (pressed(inputD, prevInputD, 10)) {
			player.shootFireball();
		}
		player.updateState();
		for (int i=0; i<sprites.length; ++i) {
			if (sprites[i].alive) {
				sprites[i].update(player);
				if (sprites[i].alive&&sprites[i].collidesWith(player)) {
					player.hurt();
				}
			}
		}
		if (frameCounter%SPAWN_DELAY==0) {
			for (int i=0; i<spawnCount; ++i) {
				spawnEnemy(2, spawnPoints[i][0], spawnPoints[i][1], 0);
			}
			for (int i=0; i<launcherCount; ++i) {
				spawnEnemy(5, launchers[i][0], launchers[i][1], launchers[i][2]);
			}
		}
		screen.checkHints();
		if (player.energy==0||player.y+player.boxBottom>bottomRow*16) {
			cameraLocked = true;
			frameCounter = 0;
		}
	}

	/**
	 * Brings back the first dead enemy of the type at the cell, with the offsets loadLevel uses and
	 * the step as its velocity.
	 */
	public void spawnEnemy(int type, int column, int row, int step) {
		for (int i=0; i<sprites.length; ++i) {
			if (levelSpawns[level][i][0]==type&&!sprites[i].alive) {
				sprites[i].spawn(GameScreen2.currentMap, column*16-2, row*16-4);
				sprites[i].setPositionAndVelocity(sprites[i].x, sprites[i].y, step, 0);
				return;
			}
		}
	}

	/**
	 * True on the frame that input takes the value, fresh from another one.
	 */
	public boolean pressed(int input, int prevInput, int value) {
		return input==value&&prevInput!=value;
	}
}
