/*
 * Moves a sprite one step per tick along tile edges and calls touchesTile against
 * GameScreen2.passableTiles to pick a turn, trying the down, up, left and right headings in that
 * order. Each turn adds credit to wobbleTimer. When the credit passes stunLimit, brick tiles at
 * the top and bottom of the box are set to 3. When the centre and four diagonal points all test
 * true against passableTiles, it drops at 2 pixels a tick and isRoaming is cleared.
 */
import javax.microedition.lcdui.Image;

public class Crawler extends Sprite {

	public int wobbleTimer;
	public int stunLimit = 10;
	public boolean isRoaming;

	public Crawler(GameScreen2 level, Image source, int width, int height, int frameCount, int sheetX, int sheetY, byte[] frameMap) {
		super(level,source,width,height,frameCount,sheetX,sheetY,frameMap);
		setBounds(2,2,8,8);
		velocityY = 1;
	}

	public void update(Sprite target){
		if (!alive) {
			return;
		}

		++tick;
		frame = tick % 4;

		x += velocityX;
		y += velocityY;

		// Each turn adds 2 to wobbleTimer and it drops by 1 every second tick; credit above
		// stunLimit changes bricks above and below to 3.
		if (tick % 2 == 0) {
			--wobbleTimer;
		}

		int centerX = x + ((boxRight - boxLeft) / 2);
		int centerY = y + ((boxBottom - boxTop) / 2);

		// The labeled block ends the checks after the first turn. Without it, a turn from moving
		// down to velocityX 1 would be tested again by the velocityX checks in the same tick.
		turn: {
			if (velocityY > 0) {
				if (!touchesTile(centerX + 1, centerY, GameScreen2.passableTiles)) {
					velocityX = 1;
					velocityY = 0;
					wobbleTimer += 2;
					break turn;
				}

				if (touchesTile(x - 8, centerY, GameScreen2.passableTiles)) {
					velocityX = -1;
					velocityY = 0;
					wobbleTimer += 2;
					break turn;
				}
			}

			if (velocityY < 0) {
				if (!touchesTile(centerX - 1, centerY, GameScreen2.passableTiles)) {
					velocityX = -1;
					velocityY = 0;
					wobbleTimer += 2;
					break turn;
				}

				if (touchesTile(x + 8, centerY, GameScreen2.passableTiles)) {
					velocityX = 1;
					velocityY = 0;
					wobbleTimer += 2;
					break turn;
				}
			}

			if (velocityX < 0) {
				if (!touchesTile(centerX, centerY + 1, GameScreen2.passableTiles)) {
					velocityX = 0;
					velocityY = 1;
					wobbleTimer += 2;
					break turn;
				}

				if (touchesTile(centerX, y - 8, GameScreen2.passableTiles)) {
					velocityX = 0;
					velocityY = -1;
					wobbleTimer += 2;
					break turn;
				}
			}

			if (velocityX > 0) {
				if (!touchesTile(centerX, centerY - 1, GameScreen2.passableTiles)) {
					velocityX = 0;
					velocityY = -1;
					wobbleTimer += 2;
				}
				else if (touchesTile(centerX, y + 8, GameScreen2.passableTiles)) {
					velocityX = 0;
					velocityY = 1;
					wobbleTimer += 2;
				}
			}
		}

		if (wobbleTimer > stunLimit) {
			if (touchesTile(centerX, y + boxTop, GameScreen2.brickTiles)) {
				setTile(centerX, y + boxTop, 3);
			}

			if (touchesTile(centerX, y + boxBottom, GameScreen2.brickTiles)) {
				setTile(centerX, y + boxBottom, 3);
			}
		}

		// Moving left with the target lower, less than 16 pixels across and less than 48 away
		// vertically adds one extra pixel downward this tick.
		if (velocityX < 0 && target.y > y && Math.abs(target.x - x) < 16 && Math.abs(target.y - y) < 48) {
			++y;
		}

		if (touchesTile(centerX, centerY, GameScreen2.passableTiles) && touchesTile(centerX + 2, centerY - 2, GameScreen2.passableTiles)
		        && touchesTile(centerX - 2, centerY - 2, GameScreen2.passableTiles) && touchesTile(centerX + 2, centerY + 2, GameScreen2.passableTiles)
		        && touchesTile(centerX - 2, centerY + 2, GameScreen2.passableTiles)) {
			velocityY = 2;
			velocityX = 0;

			// Only positive credit is cleared; a negative wobbleTimer is kept.
			if (wobbleTimer > 0) {
				wobbleTimer = 0;
			}

			// Clears the low bit and adds 1, so y ends odd: both 10 and 11 become 11. With
			// velocityY 2, y stays odd while falling.
			y = (y >> 1 << 1) + 1;
			isRoaming = false;
		}
		else {
			isRoaming = true;
		}
	}
}
