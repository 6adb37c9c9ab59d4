/*
 * Drives levels through the emulator's keys and checks the play loop: walking and jumping, digging
 * and building, pickups, fireballs, enemies, spawners and launchers, hints, the exit and death.
 * Most tests enter level 3 with quiet set, so only what a test places or revives acts, and tiles
 * are written straight into GameScreen2.currentMap to set up each case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 3 starts at cell (2, 4) facing right, with a coin at (3, 4) and six coins in all; level 0
 * starts on a hint.
 */
public class PlayTest {

	Game game;

	@Before
	public void start() {
		game = Emulator.start();
	}

	@After
	public void stop() {
		Emulator.stop(game);
	}

	int key(int action) {
		return Emulator.key(game, action);
	}

	/**
	 * Holds the key until the column under the player's middle, (x + width/2)/16, equals the
	 * target.
	 */
	void walkTo(int action, int column) {
		Emulator.holdUntil(game, key(action), () -> Emulator.column(game)==column);
	}

	@Test
	public void playShowsTheIntroAndFireStartsTheLevel() {
		Emulator.choose(game, Game.ITEM_PLAY);
		Emulator.waitFor(() -> game.phase==Game.PHASE_INTRO&&game.needsIntro);
		assertEquals(0, game.level);
		assertEquals(256, GameScreen2.currentMap.length);
		Emulator.tap(game, key(Canvas.FIRE));
		assertEquals(Game.PHASE_PLAY, game.phase);
		assertEquals(Game.levelSpawns[0].length, game.sprites.length);
	}

	@Test
	public void theArrowsWalkAndUpJumpsOncePerPress() {
		Emulator.play(game, 3, true);
		int x = game.player.x;
		int y = game.player.y;
		Emulator.holdUntil(game, key(Canvas.RIGHT), () -> game.player.x>=x+8);
		// UP stays held through the jump and 20 more frames; updateMovement gets 0 as its third
		// value only on the frame inputC changes to a nonzero value, so the player lands at y and
		// does not jump again.
		game.screen.keyPressed(key(Canvas.UP));
		Emulator.waitFor(() -> game.player.y<=y-12);
		Emulator.waitFor(() -> game.player.y==y&&game.player.onGround);
		Emulator.frames(game, 20);
		assertEquals(y, game.player.y);
		game.screen.keyReleased(key(Canvas.UP));
	}

	@Test
	public void downDigsBelowAheadFireDigsOrBuildsAheadAndAJumpKnocksOutTheBrickAbove() {
		Emulator.play(game, 3, true);
		// From (2, 4) facing right, DOWN acts on (3, 5), FIRE on (3, 4) and a jump on (2, 3); each
		// case writes a tile and reads back the number left there.
		Emulator.setTile(game, 3, 5, 0);
		Emulator.tap(game, key(Canvas.DOWN));
		assertEquals(3, Emulator.tile(game, 3, 5));
		Emulator.setTile(game, 3, 4, 17);
		Emulator.tap(game, key(Canvas.FIRE));
		assertEquals(8, Emulator.tile(game, 3, 4));
		Emulator.setTile(game, 3, 4, 1);
		Emulator.tap(game, key(Canvas.FIRE));
		assertEquals(3, Emulator.tile(game, 3, 4));
		Emulator.setTile(game, 2, 3, 2);
		Emulator.tap(game, key(Canvas.UP));
		assertEquals(3, Emulator.tile(game, 2, 3));
	}

	@Test
	public void pickupsCountCoinsCapEnergyAndFireballsAndDoorsCostEnergy() {
		Emulator.play(game, 3, true);
		// The walk crosses tiles 47, 46, 11 and 47 in columns 4 to 7 after the coin at (3, 4),
		// ending with five coins left, fireballCount still 9 and energy down from 3 to 2.
		Emulator.setTile(game, 4, 4, 47);
		Emulator.setTile(game, 5, 4, 46);
		Emulator.setTile(game, 6, 4, 11);
		Emulator.setTile(game, 7, 4, 47);
		game.player.fireballCount = 9;
		walkTo(Canvas.RIGHT, 7);
		Emulator.frames(game, 2);
		assertEquals(5, game.coins);
		assertEquals(47, Emulator.tile(game, 4, 4));
		assertNotEquals(46, Emulator.tile(game, 5, 4));
		assertEquals(9, game.player.fireballCount);
		assertEquals(2, game.player.energy);
	}

	@Test
	public void zeroThrowsAFireballOnlyWhenThereIsOneAndItHitsEnemies() {
		Emulator.play(game, 3, true);
		// KEY_NUM0 reaches inputD as 10, the value updatePlay needs to shoot; with no fireballs,
		// none leaves.
		Emulator.tap(game, Canvas.KEY_NUM0);
		assertFalse(game.player.fireball.alive);
		game.player.fireballCount = 1;
		game.sprites[0].spawn(GameScreen2.currentMap, 4*16-2, 4*16-4);
		Emulator.tap(game, Canvas.KEY_NUM0);
		assertEquals(0, game.player.fireballCount);
		Emulator.waitFor(() -> !game.sprites[0].alive);
	}

	@Test
	public void enemiesMoveAndTouchingOneCostsEnergyWithGraceTime() {
		Emulator.play(game, 3, false);
		int x = game.sprites[0].x;
		Emulator.waitFor(() -> game.player.energy<3);
		assertNotEquals(x, game.sprites[0].x);
		assertTrue(game.player.invulnerableTimer>0);
	}

	@Test
	public void deadEnemiesStayPutAndTheKeySequenceStopsDamage() {
		Emulator.play(game, 3, false);
		game.invincible = true;
		// updatePlay skips sprites that are not alive, so the dead one keeps its x; with
		// invincible set, five frames touching the moving enemy still leave energy at 3.
		game.sprites[1].alive = false;
		int x = game.sprites[1].x;
		int shooterX = game.sprites[0].x;
		Emulator.waitFor(() -> game.sprites[0].x<shooterX&&game.sprites[0].collidesWith(game.player));
		Emulator.frames(game, 5);
		assertEquals(3, game.player.energy);
		assertEquals(x, game.sprites[1].x);
	}

	@Test
	public void spawnersBringPatrollersAndLaunchersSendJumpers() {
		Emulator.play(game, 0, false);
		game.invincible = true;
		// In level 0 the type-2 row is index 2; it appears on a multiple of SPAWN_DELAY frames,
		// and (x+2)/16 undoes the -2 offset to give column 19.
		Emulator.waitFor(() -> game.sprites[2].alive);
		assertEquals(19, (game.sprites[2].x+2)/16);
		Emulator.tap(game, Emulator.SOFT_LEFT);
		Emulator.play(game, 2, false);
		game.invincible = true;
		Emulator.waitFor(() -> game.sprites[1].alive);
		// Level 2's type-5 row is index 1, and its velocity comes from the launcher's third value.
		assertEquals(2, game.sprites[1].velocityX);
	}

	@Test
	public void aHintShowsOnceAndHoldsTheSceneUntilFire() {
		Emulator.choose(game, Game.ITEM_PLAY);
		Emulator.tap(game, key(Canvas.FIRE));
		Emulator.waitFor(() -> game.screen.pendingMessage==7&&game.needsText);
		int frame = game.frameCounter;
		// While a hint waits, updatePlay returns before counting the frame, so holding LEFT leaves
		// frameCounter unchanged.
		Emulator.holdUntil(game, key(Canvas.LEFT), () -> game.inputB==-1);
		assertEquals(frame, game.frameCounter);
		Emulator.tap(game, key(Canvas.FIRE));
		assertEquals(-1, game.screen.pendingMessage);
		game.invincible = true;
		walkTo(Canvas.LEFT, 2);
		walkTo(Canvas.RIGHT, 3);
		Emulator.frames(game, 2);
		assertEquals(-1, game.screen.pendingMessage);
		Font font = Font.getDefaultFont();
		int width = font.stringWidth("Jump");
		// At a width of one short word, a longer word stays whole with its comma, and an empty
		// line between two newlines is kept as an empty string.
		assertArrayEquals(new String[] { "Launchers,", "too" }, game.screen.wrapText("Launchers, too", width, font));
		assertArrayEquals(new String[] { "a", "", "b" }, game.screen.wrapText("a\n\nb", width, font));
	}

	@Test
	public void theExitTakesNoCoinsLeftThenLeadsToTheNextLevelOrAfterTheLastToTheMenu() {
		Emulator.play(game, 3, true);
		Emulator.setTile(game, 3, 4, 35);
		int x = game.player.x;
		Emulator.holdUntil(game, key(Canvas.RIGHT), () -> game.player.x>=x+16);
		Emulator.frames(game, 3);
		assertEquals(0, game.player.exitTimer);
		// With coins left the exit tile leaves exitTimer at 0; once coins is 0 the timer passes
		// EXIT_DELAY and the intro of level 4 follows.
		game.coins = 0;
		Emulator.waitFor(() -> game.phase==Game.PHASE_INTRO);
		assertEquals(4, game.level);
		Emulator.enter(game, 15, true);
		Emulator.setTile(game, 9, 8, 35);
		game.coins = 0;
		Emulator.holdUntil(game, key(Canvas.LEFT), () -> game.player.exitTimer>0);
		Emulator.waitFor(() -> game.phase==Game.PHASE_MENU&&game.state==22);
	}

	@Test
	public void noEnergyOrAFallOutOfTheMapRestartsTheLevel() {
		Emulator.play(game, 3, true);
		game.player.energy = 1;
		Emulator.setTile(game, 3, 4, 11);
		walkTo(Canvas.RIGHT, 3);
		// At energy 0 the scene holds with cameraLocked set until DEATH_DELAY frames pass, and
		// then the same level's intro starts.
		Emulator.waitFor(() -> game.cameraLocked);
		Emulator.waitFor(() -> game.phase==Game.PHASE_INTRO);
		Emulator.enter(game, 3, true);
		// Filling column 2 below the player with tile 17 makes the player drop past bottomRow*16,
		// which restarts level 3 the same way.
		for (int row=5; row<24; ++row) {
			Emulator.setTile(game, 2, row, 17);
		}
		Emulator.waitFor(() -> game.phase==Game.PHASE_INTRO);
		assertEquals(3, game.level);
	}

	@Test
	public void aSoftKeyInPlayLeavesForTheMainMenu() {
		Emulator.play(game, 3, true);
		// The left soft key makes updatePlay release the screen's resources and show the main
		// menu, after which sprites is null.
		Emulator.tap(game, Emulator.SOFT_LEFT);
		assertEquals(22, game.state);
		assertEquals(Bios.MENU_SELECT, game.menuMode);
		assertNull(game.sprites);
	}
}
