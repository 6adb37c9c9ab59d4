/*
 * Paces a sprite along rows of tiles and probes ahead of its feet to decide whether to step,
 * reverse or begin working on a brick. When its energy changes, it turns toward the target. When
 * the target stands on the same row ahead of it, it chases at two pixels a tick. A brick ahead
 * starts turnCounter, which sets that tile to 3 after 14 ticks. Frequent quick reversals switch it
 * to frames 4 and 5, facing the target.
 */
import javax.microedition.lcdui.Image;

public class Walker extends Sprite {

	public int direction = 1;
	public int turnCounter;
	public int edgeCount = 0;
	public int lastTurnFrame = 0;
	public boolean isChasing;
	public int lastEnergy;

	public Walker(GameScreen2 level, Image source, int width, int height, int frameCount, int sheetX, int sheetY, byte[] frameMap) {
		super(level,source,width,height,frameCount,sheetX,sheetY,frameMap);
		setBounds(4,6,12,14);
	}

	/**
	 * Walks tile rows, reversing at walls and edges and re-aiming at the target when energy
	 * changes.
	 */
	public void update(Sprite target) {
		// Off screen, updates are skipped on odd frameCounter values, so an unseen walker runs at
		// half rate.
		if ((-level.camera.pixelX + x < -width || -level.camera.pixelX + x >= level.screenWidth || -level.camera.pixelY + y < -height
		        || -level.camera.pixelY + y >= level.screenHeight) && level.game.frameCounter % 2 == 1) {
			return;
		}

		++tick;
		isChasing = false;

		// tick > 1 skips the first update, when lastEnergy has not yet been recorded.
		if (tick > 1 && energy != lastEnergy) {
			if (target.x < x) {
				direction = -1;
			}
			else {
				direction = 1;
			}
		}

		lastEnergy = energy;

		int nextX = direction + x;

		if (target.y + target.boxBottom == y + boxBottom) {
			if (direction < 0 && target.x < x || direction > 0 && target.x > x) {
				isChasing = true;
				nextX += direction;
			}
		}

		int oldY = y;

		// When both foot probes 2 pixels below the box pass, it falls 3 pixels and skips walking.
		// Otherwise the box bottom snaps to the tile line: y + boxBottom + 2 = 37 sets y to 32 -
		// boxBottom.
		if (touchesTile(x + boxLeft, y + boxBottom + 2, GameScreen2.passableTiles) && touchesTile(x + boxRight - 1, y + boxBottom + 2, GameScreen2.passableTiles)) {
			onGround = false;
			y += 3;
			frame = 5;
			return;
		}
		else {
			y = (y + boxBottom + 2) / 16 * 16 - boxBottom;
			onGround = true;
		}

		if (turnCounter != 0) {
			frame = 4;

			if (Math.abs(turnCounter) > 8) {
				frame = 5;
			}

			// turnCounter moves one step further from 0 each tick. At magnitude 14 the brick ahead
			// is set to 3 and the counter is cleared before it can grow further.
			if (Math.abs(turnCounter) == 14) {
				if (turnCounter < 0) {
					setTile(nextX + boxLeft + direction, y + 8, 3);
				}

				if (turnCounter > 0) {
					setTile(nextX + boxRight + direction, y + 8, 3);
				}

				turnCounter = 0;
			}

			if (turnCounter > 0) {
				++turnCounter;
			}

			if (turnCounter < 0) {
				--turnCounter;
			}
		}
		else {
			frame = (tick >> 1) % 4;

			boolean noGround = false;

			if (direction < 0 && !touchesTile(nextX + boxLeft + direction, y + boxBottom + 8, GameScreen2.passableTiles)) {
				noGround = true;
			}

			if (direction > 0 && !touchesTile(nextX + boxRight + direction, y + boxBottom + 8, GameScreen2.passableTiles)) {
				noGround = true;
			}

			// It steps only when the area ahead tests true against passableTiles and the probe
			// below the next step does not.
			if (isAreaOneOf(nextX + boxLeft + direction, nextX + boxRight - 1 + direction, oldY + boxTop, oldY + boxBottom - 1, GameScreen2.passableTiles) && noGround) {
				x += direction;

				// Four ticks without a turn reset the run of quick reversals.
				if (lastTurnFrame + 4 <= tick) {
					edgeCount = 0;
				}

				if (isChasing) {
					x += direction;
				}
			}
			else {
				if (direction < 0) {
					if (touchesTile(nextX + boxLeft + direction, y + 8, GameScreen2.brickTiles)) {
						turnCounter = -1;
					}
				}
				else if (touchesTile(nextX + boxRight + direction, y + 8, GameScreen2.brickTiles)) {
					turnCounter = 1;
				}

				// It reverses only when no brick started turnCounter. A reversal within 4 ticks of
				// the previous one adds to edgeCount.
				if (turnCounter == 0) {
					direction = -direction;

					if (lastTurnFrame + 4 > tick) {
						++edgeCount;
					}

					lastTurnFrame = tick;
				}
			}
		}

		if (direction > 0) {
			facing = 0;
		}
		else {
			facing = 1;
		}

		// More than six quick reversals in a row replace the walking frames with frames 4 and 5
		// and turn it toward the target.
		if (edgeCount > 6 && turnCounter == 0) {
			frame = 4 + (tick >> 1) % 2;

			if (target.x > x) {
				facing = 0;
			}
			else {
				facing = 1;
			}
		}
	}
}
