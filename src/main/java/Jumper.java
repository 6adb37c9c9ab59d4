/*
 * Moves a sprite sideways at a constant velocityX set elsewhere, with no gravity. When the space
 * ahead is blocked it still moves for two more ticks and shows frame 2, and it dies after more
 * than 15 blocked ticks. lastFreeTick ties these checks together, and collidesWith only counts
 * while the last step was free.
 */
import javax.microedition.lcdui.Image;

public class Jumper extends Sprite
{
  /**
   * Tick of the last unblocked step; update measures the two-tick grace period and the 15-tick
   * limit from it.
   */
  public int lastFreeTick;
  public boolean grounded;
  
  public Jumper(final GameScreen2 gameMap, final Image image, final int w, final int h, final int fc, final int x, final int y, final byte[] rm) {
      super(gameMap, image, w, h, fc, x, y, rm);
      this.setBounds(6, 6, 8, 8);
  }
  
  public void update(final Sprite sprite) {
      if (!this.alive) {
          return;
      }
      ++this.tick;
      // Here velocityX is in whole pixels, and the probe sits two steps ahead, at x+2*velocityX.
      final int px = this.x + this.velocityX;
      final int py = this.y;
      this.grounded = false;
      if (this.isAreaOneOf(px + this.boxLeft + this.velocityX, px + this.boxRight - 1 + this.velocityX, py + this.boxTop, py + this.boxBottom - 1, GameScreen2.passableTiles)) {
          this.grounded = true;
          this.x += this.velocityX;
          this.lastFreeTick = this.tick;
      }
      else {
          // Example: last free at tick 10 and blocked from 11 on. It still moves at ticks 11 and
          // 12, stops at 13, and at tick 26 (more than 10+15) it dies.
          if (this.tick - 2 <= this.lastFreeTick) {
              this.x += this.velocityX;
          }
          if (this.tick > this.lastFreeTick + 15) {
              this.alive = false;
          }
      }
      this.frame = (this.tick >> 1) % 4;
      if (this.velocityX > 0) {
          this.facing = 0;
      }
      else {
          this.facing = 1;
      }
      if (this.tick > this.lastFreeTick) {
          this.frame = 2;
      }
  }
  
  public boolean collidesWith(final Sprite sprite) {
      return (this.overlaps(sprite) || sprite.overlaps(this)) && this.grounded;
  }
}
