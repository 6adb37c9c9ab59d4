/*
 * Checks the main menu through key taps: its items and wrapping, the sound and vibration options
 * and their saved record, the paged help, the scrolling credits, exit, the invincibility key
 * sequence and a menu the phone hides. Each test gets a fresh MIDlet already on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	Game game;

	@Before
	public void start() {
		game = Emulator.start();
	}

	@After
	public void stop() {
		Emulator.stop(game);
	}

	void tap(int action) {
		Emulator.tap(game, Emulator.key(game, action));
	}

	void type(int... keys) {
		for (int key : keys) {
			Emulator.tap(game, key);
		}
	}

	@Test
	public void startShowsTheLogosThenTheMainMenu() {
		// logoIndex has reached 2, the count init passes to startLogoSequence.
		assertEquals(2, game.logoIndex);
		assertNotNull(game.background);
		assertEquals(6, game.menuItems.length);
		assertEquals(game.texts[0][0], game.menuItems[Game.ITEM_PLAY][0]);
		assertEquals(game.texts[7][0], game.menuItems[Game.ITEM_EXIT][0]);
		// parseTexts must give the same accented text as the bytes decoded with the platform
		// charset, with the newline trimmed.
		byte[] accented = "\u00e9t\u00e9\n".getBytes(StandardCharsets.UTF_8);
		assertEquals(new String(accented).trim(), game.parseTexts(accented)[0][0]);
	}

	@Test
	public void theMainMenuStepsWrapsAndPlays() {
		// UP from the first item wraps to the last, and DOWN from the last wraps back to the
		// first.
		tap(Canvas.UP);
		assertEquals(Game.ITEM_EXIT, game.selectedIndex);
		tap(Canvas.DOWN);
		assertEquals(Game.ITEM_PLAY, game.selectedIndex);
		tap(Canvas.DOWN);
		assertEquals(Game.ITEM_SOUND, game.selectedIndex);
		Emulator.choose(game, Game.ITEM_PLAY);
		assertEquals(Game.PHASE_INTRO, game.phase);
	}

	@Test
	public void soundAndVibrationFlipTheirOptionAndText() {
		// Firing an option item steps its value, and onResult sets soundOn only when the value is
		// 0, so the first choice turns sound off and the second turns it back on.
		Emulator.choose(game, Game.ITEM_SOUND);
		assertFalse(game.soundOn);
		assertEquals(1, game.getSelectedValue());
		Emulator.choose(game, Game.ITEM_SOUND);
		assertTrue(game.soundOn);
		assertEquals(0, game.getSelectedValue());
		Emulator.choose(game, Game.ITEM_VIBRATION);
		assertFalse(game.vibrateOn);
	}

	@Test
	public void preferencesAreSavedOnExitAndComeBackAtTheNextStart() throws Exception {
		Emulator.choose(game, Game.ITEM_SOUND);
		Emulator.choose(game, Game.ITEM_EXIT);
		Emulator.waitFor(() -> !game.gameThread.isAlive());
		RecordStore store = RecordStore.openRecordStore("prefs", false);
		assertArrayEquals(new byte[] { 0, 1, 0 }, store.getRecord(1));
		store.closeRecordStore();
		game = Emulator.restart();
		assertFalse(game.soundOn);
		assertTrue(game.vibrateOn);
		// The sound item returns on value 1, which showMainMenu passes when soundOn is false.
		assertEquals(1, game.menuItemData[Game.ITEM_SOUND][2]);
	}

	@Test
	public void helpShowsPagesUntilItsEndOrTheSoftKey() {
		Emulator.choose(game, Game.ITEM_HELP);
		assertEquals(Bios.MENU_PAGED, game.menuMode);
		assertTrue(game.pageCount>0);
		int pages = 1;
		while (game.menuMode==Bios.MENU_PAGED) {
			tap(Canvas.FIRE);
			++pages;
		}
		assertTrue(pages>2);
		String word = "Diggingbuildingwalkingjumpingrunningclimbing";
		// A word wider than the line stays whole, keeping its comma, and the rest goes on the next
		// line.
		assertArrayEquals(new String[] { word+",", "too" }, game.wrapText(0, word+", too"));
		assertEquals(Game.ITEM_PLAY, game.menuItemData[game.selectedIndex][1]);
		Emulator.choose(game, Game.ITEM_HELP);
		Emulator.tap(game, Emulator.SOFT_LEFT);
		assertEquals(Bios.MENU_SELECT, game.menuMode);
	}

	@Test
	public void aboutScrollsAndEndsByItselfOrOnFire() {
		Emulator.choose(game, Game.ITEM_ABOUT);
		assertEquals(Bios.MENU_SCROLL, game.menuMode);
		assertTrue(game.scrollLimit>0);
		int start = game.scrollOffset;
		// scrollOffset starts at menuY+menuHeight and falls as the credits move; the run ends by
		// itself once it passes below -scrollLimit, the sum of column 4 of menuItemData.
		Emulator.waitFor(() -> game.scrollOffset<start-10);
		tap(Canvas.FIRE);
		assertEquals(Bios.MENU_SELECT, game.menuMode);
		Emulator.choose(game, Game.ITEM_ABOUT);
		Emulator.waitFor(() -> game.menuMode==Bios.MENU_SELECT);
		assertTrue(game.scrollOffset<-game.scrollLimit);
	}

	@Test
	public void exitEndsTheMidlet() {
		Emulator.choose(game, Game.ITEM_EXIT);
		Emulator.waitFor(() -> !game.gameThread.isAlive());
		assertTrue(game.destroyed);
	}

	@Test
	public void theKeySequenceTogglesInvincibilityAndAWrongKeyRestartsIt() {
		// With 0 read as 10, 7 3 9 0 7 3 only matches 7 3 at its end; 9 7 3 0 7 3 restarts at 9
		// and then matches all five, turning invincibility on, and a second full 7 3 0 7 3 turns
		// it off.
		type(Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
		assertFalse(game.invincible);
		type(Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
		assertTrue(game.invincible);
		type(Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_NUM7, Canvas.KEY_NUM3);
		assertFalse(game.invincible);
	}

	@Test
	public void aMenuHiddenByThePhoneIsRedrawnWhenShownAgain() {
		// hideNotify leaves the menu in state 25, and updateState turns it back into 22 with a
		// redraw once the screen shows again.
		game.screen.hideNotify();
		assertEquals(25, game.state);
		game.screen.showNotify();
		Emulator.waitFor(() -> game.state==22);
		tap(Canvas.DOWN);
		assertEquals(Game.ITEM_SOUND, game.selectedIndex);
	}
}
