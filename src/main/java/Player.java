import javax.microedition.lcdui.Image;

/**
 * Player movement, pickups and shots; heading holds only -1 or 1 and serves as the facing sign
 * for tile probes and shots.
 */
public class Player extends Sprite {

	public int animCounter = 0;
	public int[] headBumpFrames = {
		13, 14
	};
	public int[] jumpOffsets = {
		0, 0, 4, 4, 3, 2, 2, 1, 0, -1, -1, -2, -2, -3, -3
	};
	public int[] jumpFrames = {
		7, 7, 8, 8, 8, 10, 10, 10, 9, 9, 9, 9, 9
	};
	public int jumpStep = -1;
	public int[] walkFrames = {
		1, 2, 3
	};
	public int walkIndex = 0;
	public int itemsCollected = 0;
	public int lastPickup;
	public int fireballCount = 0;
	public Sprite fireball;
	public int savedSpeed;
	public int invulnerableTimer;
	public boolean isJumping;
	public int exitTimer = 0;

	public Player(GameScreen2 level, Image source, int width, int height, int frameCount, int sheetX, int sheetY, byte[] frameMap) {
		super(level,source,width,height,frameCount,sheetX,sheetY,frameMap);
		setBounds(8,12,8,12);
		heading = 1;
		fireball = new Sprite(level,source,width,height,frameCount,0,0,frameMap);
		fireball.setBounds(8,12,8,8);
	}

	public boolean updateMovement(int velocityX,int velocityY,int stunFrames){

		// Once coins reaches zero, touching an exit tile raises exitTimer, sets a 10-tick
		// invulnerableTimer and returns before any movement is applied.
		if (level.game.coins == 0 && isAreaOneOf(x + boxLeft, x + boxRight - 1, y + boxTop, y + boxBottom - 1, GameScreen2.exitTiles)) {
			++exitTimer;
			invulnerableTimer = 10;
			return true;
		}
		++tick;
		int jumpOffset = 0;

		// Both bottom corners testing true against passableTiles, or an active jump, takes the
		// airborne branch; otherwise the feet are snapped to the tile row.
		if ((touchesTile(x + boxLeft, y + boxBottom, GameScreen2.passableTiles) && touchesTile(x + boxRight - 1, y + boxBottom, GameScreen2.passableTiles)) || isJumping) {

			// During jump steps 8 to 11 with no horizontal input, the direction saved at takeoff
			// (-1, 0 or 1) keeps the jump drifting.
			if (velocityX == 0 && jumpStep > 7 && jumpStep < 12) {
				velocityX = savedSpeed;
			}

			onGround = false;

			if (jumpStep != -1 && jumpStep < jumpOffsets.length) {
				if (jumpStep == 2) {
					level.playSound(10, 1);
				}

				// Positive entries lift the player since y grows downward; steps 0, 1 and 8 add
				// nothing and steps 9 to 14 pull back down.
				jumpOffset = -jumpOffsets[jumpStep];

				if (jumpOffset != 0) {
					isJumping = false;
				}

				++jumpStep;
			}
			else {
				velocityY = 0;
				jumpStep = -1;
				// Past the end of the table the player falls 4 pixels per update.
				y += 4;
			}
		}
		else {
			// Rounds the feet down to a 16-pixel row: with y + boxBottom = 45 the feet land on 32.
			y = (y + boxBottom) / 16 * 16 - boxBottom;
			jumpStep = -1;
			onGround = true;
		}

		if (velocityX != 0) {
			heading = velocityX / Math.abs(velocityX);
		}

		if (velocityY != 0) {
			pauseCount = velocityY / Math.abs(velocityY);
		}

		int nextX = velocityX + x;
		int nextY = velocityY + y;

		// nextX - velocityX is x, so this tests the vertical move alone; the test after it checks
		// the horizontal move with y unchanged.
		if (isAreaOneOf(nextX + boxLeft - velocityX, nextX + boxRight - 1 - velocityX, nextY + boxTop, nextY + boxBottom - 1, GameScreen2.passableTiles)) {
			// Upward input starts a jump only when none is running and stunFrames is 0.
			if (velocityY < 0 && jumpStep == -1 && stunFrames == 0) {
				jumpStep = 0;
				isJumping = true;
				savedSpeed = velocityX;

				if (savedSpeed != 0) {
					savedSpeed /= Math.abs(savedSpeed);
				}

			}
			else {
				y += jumpOffset;
			}
		}

		if (isAreaOneOf(nextX + boxLeft, nextX + boxRight - 1, nextY + boxTop - velocityY, nextY + boxBottom - 1 - velocityY, GameScreen2.passableTiles)) {
			x += velocityX;
		}

		int edgeOffset = boxLeft;

		if (heading > 0) {
			edgeOffset = boxRight - 1;
		}

		// Up on the ground below a brick bumps it and jumps straight to step 13, the falling
		// tail of the offset table.
		if (onGround && stunFrames == 0 && velocityY < 0 && touchesTile(x + (width >> 1), y - 8, GameScreen2.brickTiles)) {
			hitBlock((width >> 1) - edgeOffset - heading * 16, -1);
			jumpStep = 13;
			return true;
		}

		// Cuts the rise short once the probe above the head tests false against passableTiles.
		if (!onGround && !touchesTile(x + (width >> 1), y + boxTop - 1 + velocityY, GameScreen2.passableTiles) && jumpStep < 13) {
			jumpStep = 13;
		}

		if (onGround && velocityX == 0) {
			// hitBlock sets frame 13; standing still then shows 14 for one update before returning
			// to 0.
			if (frame == 13) {
				frame = 14;
			}
			else {
				frame = 0;
			}
		}

		if (onGround && velocityX != 0) {
			// Wraps before indexing; the walk cycle advances every second tick.
			walkIndex %= walkFrames.length;
			frame = walkFrames[walkIndex];

			if (tick % 2 == 0) {
				++walkIndex;
			}
		}

		// jumpFrames is two entries shorter than jumpOffsets, so steps 13 and 14 keep the frame
		// already set.
		if (!onGround && jumpStep != -1 && jumpStep < jumpFrames.length) {
			frame = jumpFrames[jumpStep];
		}

		if (!onGround && jumpStep == -1) {
			frame = 9;
		}

		if (velocityX < 0) {
			facing = 5;
		}

		if (velocityX > 0) {
			facing = 0;
		}

		return true;
	}

	/**
	 * Only one fireball can be in flight, and each shot uses one fireballCount.
	 */
	public void shootFireball() {
		if (fireballCount == 0 || fireball.alive) {
			return;
		}

		level.playSound(6, 1);
		--fireballCount;
		int shotX = x;

		if (heading == 1) {
			shotX += 10;
		}
		else {
			shotX -= 3;
		}

		fireball.spawn(tiles, shotX, y + 2);
		fireball.velocityX = heading * 400;
		fireball.facing = 8;

		if (heading == 1) {
			fireball.facing = 3;
		}

		fireball.frame = 0;
	}

	public boolean digBelow() {
		if (heading == 1) {
			hitBlock(-6, 1);
		}
		else {
			hitBlock(7, 1);
		}

		return true;
	}

	/**
	 * Nudges the player 2, else 4, pixels against the facing direction when that probe finds a
	 * ground tile at a lower index (facing right) or higher index (facing left), then strikes the
	 * tile at the final position.
	 */
	public void digOrBuild() {
		if (heading > 0) {
			if (probeTile(-heading * 2) != -1 && probeTile(-heading * 2) < probeTile(0)) {
				x -= heading * 2;
			}
			else if (probeTile(-heading * 4) != -1 && probeTile(-heading * 4) < probeTile(0)) {
				x -= heading * 4;
			}
		}
		else {
			if (probeTile(-heading * 2) != -1 && probeTile(-heading * 2) > probeTile(0)) {
				x -= heading * 2;
			}
			else if (probeTile(-heading * 4) != -1 && probeTile(-heading * 4) > probeTile(0)) {
				x -= heading * 4;
			}
		}

		hitBlock(0, 0);
	}

	/**
	 * Returns the index of the tile one column ahead of the leading box edge on the row at y + 8,
	 * or -1 unless it is a ground tile. Example: edge plus offset at 50 and y + 8 = 40 with 20
	 * columns, facing right, gives 3 + 40 + 1 = 44.
	 */
	public int probeTile(int horizontalOffset) {
		int edgeOffset = boxLeft;

		if (heading > 0) {
			edgeOffset = boxRight - 1;
		}

		int tileIndex = (x + edgeOffset + horizontalOffset) / 16 + ((y + 8) / 16 * level.mapColumns) + heading;
		byte tileId = tiles[tileIndex];

		if (GameScreen2.contains(GameScreen2.groundTiles, tileId)) {
			return tileIndex;
		}
		else {
			return -1;
		}
	}

	/**
	 * verticalOffset counts tile rows. A brick becomes 3 and a ground tile becomes 8; only
	 * the latter returns true. Frame 13 is set either way.
	 */
	public boolean hitBlock(int horizontalOffset, int verticalOffset) {
		boolean crumbleBlock = false;
		int edgeOffset = boxLeft;

		if (heading > 0) {
			edgeOffset = boxRight - 1;
		}

		int tileIndex = (x + edgeOffset + horizontalOffset) / 16 + ((y + 8 + verticalOffset * 16) / 16 * level.mapColumns) + heading;
		byte tileId = tiles[tileIndex];

		if (GameScreen2.contains(GameScreen2.brickTiles, tileId)) {
			tiles[tileIndex] = 3;
			level.playSound(2, 1);
		}
		else if (GameScreen2.contains(GameScreen2.groundTiles, tileId)) {
			tiles[tileIndex] = 8;
			crumbleBlock = true;
			level.playSound(3, 1);
		}

		frame = 13;
		return crumbleBlock;
	}

	public void updateState() {
		// Cycles from 0 to brickTiles.length - 1.
		animCounter = ++animCounter % GameScreen2.brickTiles.length;

		if (invulnerableTimer > 0) {
			--invulnerableTimer;
		}

		if (fireball.alive) {
			if (fireball.pauseTimer == 0) {
				fireball.update(null);
				fireball.frame = 1 + (tick >> 1) % 4;

				for (int i = 0; i < level.game.sprites.length; ++i) {
					if (!level.game.sprites[i].alive) {
						continue;
					}

					if (!fireball.overlaps(level.game.sprites[i]) && !level.game.sprites[i].overlaps(fireball)) {
						continue;
					}

					// A hit parks the fireball at the enemy centre and switches it to the 10-tick
					// end phase below; each hit costs the enemy one energy.
					fireball.pauseTimer = 1;
					fireball.tick = 0;
					fireball.x = level.game.sprites[i].x + (level.game.sprites[i].width >> 1);
					fireball.y = level.game.sprites[i].y + (level.game.sprites[i].height >> 1);
					--level.game.sprites[i].energy;
					level.playSound(8, 1);

					if (level.game.sprites[i].energy <= 0) {
						level.game.sprites[i].deactivate();
					}
				}

				// Flight lasts at most 40 ticks.
				if (fireball.tick > 40) {
					fireball.alive = false;
				}

				// The fireball ends as soon as its box stops testing true against passableTiles.
				if (fireball.pauseTimer == 0 && !fireball.isAreaOneOf(fireball.x + fireball.boxLeft, fireball.x + fireball.boxRight,
				        fireball.y + fireball.boxTop, fireball.y + fireball.boxBottom, GameScreen2.passableTiles)) {
					fireball.deactivate();
				}
			}
			else {
				++fireball.tick;

				if (fireball.tick > 10) {
					fireball.alive = false;
				}
			}
		}

		if (isTile(x + (width >> 1), y + 8, 44)) {
			Sprite.resetTileAt(x + (width >> 1), y + 8);
			// coins reaching 0 enables the exit-tile branch at the top of updateMovement.
			--level.game.coins;
			++itemsCollected;
			lastPickup = 0;
			level.playSound(4, 1);
		}

		// Taken only while energy is below 3, so pickups cap energy at 3.
		if (isTile(x + (width >> 1), y + 8, 47) && energy < 3) {
			Sprite.resetTileAt(x + (width >> 1), y + 8);
			++energy;
			++itemsCollected;
			lastPickup = 2;
			level.playSound(4, 1);
		}

		if (touchesTile(x + (width >> 1), y + 8, GameScreen2.doorTiles)) {
			hurtByDoor();
		}

		if (isTile(x + (width >> 1), y + 8, 46)) {
			Sprite.resetTileAt(x + (width >> 1), y + 8);

			// fireballCount caps at 9; the tile is consumed even at the cap.
			if (fireballCount < 9) {
				++fireballCount;
			}

			++itemsCollected;
			lastPickup = 1;
			level.playSound(4, 1);
		}

	}

	/**
	 * Needs no invulnerableTimer, energy above 0 and invincible off; costs one energy and keeps
	 * the player invulnerable for 70 updates.
	 */
	public void hurt() {
		if (invulnerableTimer > 0) {
			return;
		}

		if (energy == 0) {
			return;
		}

		if (level.game.invincible) {
			return;
		}

		--energy;
		invulnerableTimer = 70;
		level.playSound(7, 1);
		level.vibrate(300);
	}

	/**
	 * Costs two energy when available, one when only one is left: energy 1 becomes 0.
	 */
	public void hurtByDoor() {
		if (invulnerableTimer <= 0 && energy != 0) {
			if (level.game.invincible) {
				return;
			}

			--energy;
			if (energy > 0) {
				--energy;
			}
			invulnerableTimer = 70;
			level.playSound(7, 1);
			level.vibrate(300);
		}
	}
}
