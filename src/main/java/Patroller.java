/*
 * Walks a sprite back and forth along the ground, two pixels per tick, and falls 3 px per tick
 * while both bottom corners lack a floor. On a wall it turns a brick at mid-height into tile 3 and
 * reverses. On the seventh turn it deactivates, which also clears a gate tile under its centre.
 */
import javax.microedition.lcdui.Image;

public class Patroller extends Sprite
{
  public int patrolStep;
  public int turnCount;
  
  public Patroller(final GameScreen2 gameMap, final Image image, final int w, final int h, final int fc, final int x, final int y, final byte[] rm) {
      super(gameMap, image, w, h, fc, x, y, rm);
      this.patrolStep = 2;
      this.setBounds(4, 6, 12, 14);
  }
  
  public void update(final Sprite sprite) {
      ++this.tick;
      this.frame = (this.tick >> 1) % 2;
      // Facing comes from the step before any turn this tick, so after a reversal it lags by one
      // tick.
      if (this.patrolStep > 0) {
          this.facing = 0;
      }
      else {
          this.facing = 1;
      }
      final int px = this.patrolStep + this.x;
      final int py = this.y;
      if (this.touchesTile(this.x + this.boxLeft, this.y + this.boxBottom + 2, GameScreen2.passableTiles) && this.touchesTile(this.x + this.boxRight - 1, this.y + this.boxBottom + 2, GameScreen2.passableTiles)) {
          this.onGround = false;
          this.y += 3;
          return;
      }
      this.onGround = true;
      // Snaps the box bottom to the top of the tile row the probe landed in. With boxBottom 20 and
      // y 45, (45+22)/16*16 is 64, so y becomes 44.
      this.y = (this.y + this.boxBottom + 2) / 16 * 16 - this.boxBottom;
      // The tested box is two steps ahead, because px already adds one step.
      if (!this.isAreaOneOf(px + this.boxLeft + this.patrolStep, px + this.boxRight - 1 + this.patrolStep, py + this.boxTop, py + this.boxBottom - 1, GameScreen2.passableTiles)) {
          if (this.patrolStep < 0) {
              if (this.touchesTile(px + this.boxLeft + this.patrolStep, this.y + 8, GameScreen2.brickTiles)) {
                  this.setTile(px + this.boxLeft + this.patrolStep, this.y + 8, 3);
              }
          }
          else if (this.touchesTile(px + this.boxRight + this.patrolStep, this.y + 8, GameScreen2.brickTiles)) {
              this.setTile(px + this.boxRight + this.patrolStep, this.y + 8, 3);
          }
          this.patrolStep = -this.patrolStep;
          ++this.turnCount;
          // turnCount is only reset here, so the seventh turn overall ends the patrol, not the
          // seventh in a row.
          if (this.turnCount > 6) {
              this.deactivate();
              this.turnCount = 0;
          }
      }
      else {
          this.x += this.patrolStep;
      }
  }
}
