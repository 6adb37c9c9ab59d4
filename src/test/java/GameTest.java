/*
 * Boots the MIDlet headless and checks that it runs unpaused, has graphics, and moves the menu
 * selection down one item on a tap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

	@Test
	public void theMidletRunsItsFramesAndPaints() {
		Game game = Emulator.start();
		assertFalse(game.paused);
		assertNotNull(game.screen.graphics);
		Emulator.tap(game, Emulator.key(game, Canvas.DOWN));
		assertEquals(1, game.selectedIndex);
		Emulator.stop(game);
	}
}
