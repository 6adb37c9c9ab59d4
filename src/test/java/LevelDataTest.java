/*
 * Loads each level and its intro, then checks what play relies on: a floor in the intro, a solid
 * border, one exit, a coin count, a start cell on ground and free enemy cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every level and intro loaded through GameScreen2, while the game waits in its menu.
 */
public class LevelDataTest {

	static boolean free(int tile) {
		return GameScreen2.contains(GameScreen2.passableTiles, tile);
	}

	/** Neither dug, built on, removed by a sprite that dies on it, nor passed. */
	static boolean unbreakable(int tile) {
		// A tile counts only when it is in none of the passable, brick, ground or gate lists.
		return !free(tile)&&!GameScreen2.contains(GameScreen2.brickTiles, tile)&&!GameScreen2.contains(GameScreen2.groundTiles, tile)
				&&!GameScreen2.contains(GameScreen2.gateTiles, tile);
	}

	@Test
	public void everyLevelAndIntroLoadsPlayable() {
		Game game = Emulator.start();
		GameScreen2 screen = game.screen;
		for (int level=0; level<Game.LEVEL_COUNT; ++level) {
			screen.loadIntroMap(level);
			assertEquals(256, GameScreen2.currentMap.length);
			// The intro map is 16 by 16, so index 10*16+column is row 10; columns 4 to 11 must be
			// open there, with solid tiles in row 11.
			for (int column=4; column<12; ++column) {
				assertTrue(free(GameScreen2.currentMap[10*16+column]));
				assertFalse(free(GameScreen2.currentMap[11*16+column]));
			}
			screen.loadLevel(level);
			int columns = screen.mapWidths[level]/2;
			int rows = screen.mapHeights[level]/2;
			assertEquals(columns*rows, GameScreen2.currentMap.length);
			int exits = 0;
			for (int i=0; i<GameScreen2.currentMap.length; ++i) {
				int column = i%columns;
				int row = i/columns;
				// Every cell on the outer edge of the map must be unbreakable.
				if (column==0||row==0||column==columns-1||row==rows-1) {
					assertTrue(unbreakable(GameScreen2.currentMap[i]));
				}
				// Cells holding tile 35 are counted, and each level must have exactly one.
				exits += GameScreen2.currentMap[i]==35 ? 1 : 0;
			}
			assertEquals(1, exits);
			assertTrue(game.coins>0&&game.coins<=9);
			assertTrue(free(Emulator.tile(game, screen.startColumns[level], screen.startRows[level])));
			assertFalse(free(Emulator.tile(game, screen.startColumns[level], screen.startRows[level]+1)));
			// Types 2 and 5 sit at cell (0, 0) in levelSpawns and are placed by spawnEnemy at
			// spawner and launcher cells, so only the other types must start on a free cell.
			for (int[] spawn : Game.levelSpawns[level]) {
				assertTrue(spawn[0]==2||spawn[0]==5||free(Emulator.tile(game, spawn[1], spawn[2])));
			}
		}
		Emulator.stop(game);
	}
}
