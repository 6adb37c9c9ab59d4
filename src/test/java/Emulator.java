import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator headless, in this JVM, and presses its keys as a player
 * would: a key is held until a frame has read it, then released. Waits are bounded polls.
 */
public class Emulator {

	public static final int TIMEOUT = 30000;
	public static final int SOFT_LEFT = -6;

	public static Game start() {
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "128", "Game" });
		return toMenu();
	}

	/** Starts the MIDlet again in the same emulator, which keeps its record stores. */
	public static Game restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return toMenu();
	}

	static Game toMenu() {
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Game&&((Game) MIDletBridge.getCurrentMIDlet()).state==22);
		return (Game) MIDletBridge.getCurrentMIDlet();
	}

	public static void stop(Game game) {
		game.destroyed = true;
		waitFor(() -> !game.gameThread.isAlive());
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis()+TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis()>end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void tap(Game game, int keyCode) {
		game.screen.keyPressed(keyCode);
		waitFor(() -> game.inputE==keyCode);
		game.screen.keyReleased(keyCode);
		waitFor(() -> game.inputE==0||game.destroyed);
	}

	/** Holds the key until the condition holds, then releases it. */
	public static void holdUntil(Game game, int keyCode, BooleanSupplier condition) {
		game.screen.keyPressed(keyCode);
		waitFor(condition);
		game.screen.keyReleased(keyCode);
		waitFor(() -> game.inputE==0);
	}

	/** Waits for the given number of play frames. */
	public static void frames(Game game, int count) {
		int end = game.frameCounter+count;
		waitFor(() -> game.frameCounter>=end);
	}

	public static int key(Game game, int action) {
		return game.screen.getKeyCode(action);
	}

	/** From the main menu: the item at index is selected and fired. */
	public static void choose(Game game, int index) {
		waitFor(() -> game.state==22&&game.menuMode==Bios.MENU_SELECT);
		while (game.selectedIndex!=index) {
			tap(game, key(game, Canvas.DOWN));
		}
		tap(game, key(game, Canvas.FIRE));
	}

	/**
	 * Plays the level from its intro, past a hint at the start; with quiet set, its enemies are
	 * gone and nothing spawns.
	 */
	public static void play(Game game, int level, boolean quiet) {
		choose(game, Game.ITEM_PLAY);
		enter(game, level, quiet);
	}

	/** From a level intro, as play. */
	public static void enter(Game game, int level, boolean quiet) {
		waitFor(() -> game.phase==Game.PHASE_INTRO);
		game.level = level;
		tap(game, key(game, Canvas.FIRE));
		waitFor(() -> game.frameCounter>=2||game.screen.pendingMessage!=-1);
		if (game.screen.pendingMessage!=-1) {
			tap(game, key(game, Canvas.FIRE));
		}
		if (quiet) {
			game.spawnCount = 0;
			game.launcherCount = 0;
			for (int i=0; i<game.sprites.length; ++i) {
				game.sprites[i].alive = false;
			}
		}
	}

	public static int column(Game game) {
		return (game.player.x+(game.player.width>>1))/16;
	}

	public static int row(Game game) {
		return (game.player.y+8)/16;
	}

	public static int tile(Game game, int column, int row) {
		return GameScreen2.currentMap[row*game.screen.mapColumns+column];
	}

	public static void setTile(Game game, int column, int row, int tile) {
		GameScreen2.currentMap[row*game.screen.mapColumns+column] = (byte) tile;
	}
}
