/*
 * Walks a sprite along platforms one pixel per tick, turning at walls and ledges, and digs through
 * brick instead of turning. update handles the ground first: with no floor the sprite falls 3 px
 * and is marked falling, and landing after a fall deactivates it. On the ground it either advances
 * an eight-tick dig, which ends by breaking a brick beside it, or walks. The sprite passed to
 * update also starts a dig toward itself when it comes within 12 px. The sign of digTimer gives
 * the dig's side and its size gives the progress.
 */
import javax.microedition.lcdui.Image;

public class Walker2 extends Sprite
{
    public int walkStep;
    /**
     * Set on the first falling tick and never cleared, so the next landing deactivates the walker.
     */
    public boolean falling;
    /**
     * 0 when not digging, otherwise 1 to 8 in size, negative for the left side.
     */
    public int digTimer;
    public int quickTurns;
    public int lastTurnTick;
    
    public Walker2(final GameScreen2 gameMap, final Image image, final int w, final int h, final int fc, final int x, final int y, final byte[] rm) {
        super(gameMap, image, w, h, fc, x, y, rm);
        this.walkStep = 1;
        this.quickTurns = 0;
        this.lastTurnTick = 0;
        this.setBounds(4, 6, 12, 14);
        this.falling = false;
    }
    
    public void update(final Sprite sprite) {
        // off-screen walkers are only updated on every other frame
        if (-Sprite.level.camera.pixelX + this.x < -this.width || -Sprite.level.camera.pixelX + this.x >= Sprite.level.screenWidth || -Sprite.level.camera.pixelY + this.y < -this.height || -Sprite.level.camera.pixelY + this.y >= Sprite.level.screenHeight) {
            if (Sprite.level.game.frameCounter % 2 == 0) {
                return;
            }
        }
        ++this.tick;
        final int px = this.walkStep + this.x;
        final int py = this.y;
        boolean groundAhead = false;
        // Standing when either bottom corner, probed 2 px below the box, is on a tile that is not
        // passable.
        if (!this.touchesTile(this.x + this.boxLeft, this.y + this.boxBottom + 2, GameScreen2.passableTiles) || !this.touchesTile(this.x + this.boxRight - 1, this.y + this.boxBottom + 2, GameScreen2.passableTiles)) {
            this.onGround = true;
            this.y = (this.y + this.boxBottom + 2) / 16 * 16 - this.boxBottom;
            if (this.falling) {
                this.deactivate();
            }
            if (this.digTimer != 0) {
                this.frame = 5;
                // Frame 5 for steps 1 to 4 and frame 6 for steps 5 to 8. At step 8 the brick at
                // mid-height on digTimer's side becomes tile 3 and the dig ends, so a dig lasts
                // eight ticks.
                if (Math.abs(this.digTimer) > 4) {
                    this.frame = 6;
                }
                if (Math.abs(this.digTimer) == 8) {
                    if (this.digTimer < 0 && this.touchesTile(px + this.boxLeft + this.walkStep, this.y + 8, GameScreen2.brickTiles)) {
                        this.setTile(px + this.boxLeft + this.walkStep, this.y + 8, 3);
                    }
                    if (this.digTimer > 0 && this.touchesTile(px + this.boxRight + this.walkStep, this.y + 8, GameScreen2.brickTiles)) {
                        this.setTile(px + this.boxRight + this.walkStep, this.y + 8, 3);
                    }
                    this.digTimer = 0;
                }
                if (this.digTimer > 0) {
                    ++this.digTimer;
                }
                if (this.digTimer < 0) {
                    --this.digTimer;
                }
            }
            else {
                groundAhead = false;
                // groundAhead means the tile 8 px below the box bottom, just past the edge after
                // one more step, is not passable. Without it the walker turns instead of stepping
                // off a ledge.
                if ((this.walkStep < 0 && !this.touchesTile(px + this.boxLeft + this.walkStep, this.y + this.boxBottom + 8, GameScreen2.passableTiles)) || (this.walkStep > 0 && !this.touchesTile(px + this.boxRight + this.walkStep, this.y + this.boxBottom + 8, GameScreen2.passableTiles))) {
                    groundAhead = true;
                }
                if (this.isAreaOneOf(px + this.boxLeft + this.walkStep, px + this.boxRight - 1 + this.walkStep, py + this.boxTop, py + this.boxBottom - 1, GameScreen2.passableTiles) && groundAhead) {
                    this.x += this.walkStep;
                    // quickTurns resets only after at least 4 ticks since the last turn.
                    if (this.lastTurnTick + 4 <= this.tick) {
                        this.quickTurns = 0;
                    }
                }
                else {
                    if (this.walkStep < 0) {
                        if (this.touchesTile(px + this.boxLeft + this.walkStep, this.y + 8, GameScreen2.brickTiles)) {
                            this.digTimer = -1;
                        }
                    }
                    else if (this.touchesTile(px + this.boxRight + this.walkStep, this.y + 8, GameScreen2.brickTiles)) {
                        this.digTimer = 1;
                    }
                    // A breakable wall starts a dig instead of a turn. quickTurns counts turns made
                    // within 4 ticks of the previous one.
                    if (this.digTimer == 0) {
                        this.walkStep = -this.walkStep;
                        if (this.lastTurnTick + 4 > this.tick) {
                            ++this.quickTurns;
                        }
                        this.lastTurnTick = this.tick;
                    }
                }
                // Walk frames 1 to 4, each held for two ticks.
                this.frame = 1 + (this.tick >> 1) % 4;
            }
            // A target within 12 px on both axes starts a dig toward its side; at equal x neither
            // branch fires. This also runs on the tick a dig has just ended.
            if (this.digTimer == 0 && Math.abs(sprite.y - this.y) < 12) {
                if (sprite.x < this.x && Math.abs(sprite.x - this.x) < 12) {
                    this.digTimer = -1;
                }
                if (sprite.x > this.x && Math.abs(sprite.x - this.x) < 12) {
                    this.digTimer = 1;
                }
            }
            // More than six quick turns shows frame 5 while walking, the same pose as the first
            // half of a dig.
            if (this.quickTurns > 6 && this.digTimer == 0) {
                this.frame = 5;
            }
            // Facing 0 means moving right.
            if (this.walkStep > 0) {
                this.facing = 0;
            }
            else {
                this.facing = 1;
            }
            return;
        }
        // Neither bottom corner has a floor: drop 3 px and show frame 0.
        this.onGround = false;
        this.y += 3;
        this.falling = true;
        this.frame = 0;
    }
}
