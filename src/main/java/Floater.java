/*
 * Moves a sprite up and down in a fixed column, two pixels per tick. It reverses whenever the box
 * one further step ahead would leave passable tiles, and it turns brick tiles it bumps into tile
 * 3. flyHomeTick stays 0 while the sprite keeps moving and counts blocked ticks in a row;
 * collidesWith and the brick clearing in update both read it. y2 keeps the topmost turning point,
 * and render draws a line from the sprite up to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Floater extends Sprite
{
  public int floatStep;
  public int y2;
  public int flyHomeTick;
  /**
   * Limit on blocked ticks: once flyHomeTick goes above 50, update clears bricks at both ends of
   * the box and starts the count again.
   */
  public final int flyHome;
  
  public Floater(final GameScreen2 gameMap, final Image image, final int w, final int h, final int fc, final int x, final int y, final byte[] rm) {
      super(gameMap, image, w, h, fc, x, y, rm);
      this.floatStep = 2;
      this.flyHome = 50;
      this.setBounds(2, 6, 16, 10);
  }
  
  public void update(final Sprite sprite) {
      if (!this.alive) {
          return;
      }
      ++this.tick;
      final int px = this.x;
      final int py = this.y + this.floatStep;
      // Only reached after more than 50 blocked ticks in a row, when reversing frees the sprite in
      // neither direction. The bricks at the box's top and bottom edges in its centre column (x
      // plus half the width) become tile 3.
      if (this.flyHomeTick > this.flyHome) {
          if (this.touchesTile(px + (this.width >> 1), this.y + this.boxTop, GameScreen2.brickTiles)) {
              this.setTile(px + (this.width >> 1), this.y + this.boxTop, 3);
          }
          if (this.touchesTile(px + (this.width >> 1), this.y + this.boxBottom, GameScreen2.brickTiles)) {
              this.setTile(px + (this.width >> 1), this.y + this.boxBottom, 3);
          }
          this.flyHomeTick = 0;
      }
      // py already includes one step, so the probe rows are y+2*floatStep+boxTop to
      // y+2*floatStep+boxBottom; with y 100 and step 2 that is 110 to 120.
      if (this.isAreaOneOf(px + this.boxLeft, px + this.boxRight - 1, py + this.boxTop + this.floatStep, py + this.boxBottom + this.floatStep, GameScreen2.passableTiles)) {
          this.y += this.floatStep;
          this.flyHomeTick = 0;
      }
      else {
          ++this.flyHomeTick;
          // Only the first two blocked ticks of a run break a brick 8 px past the leading edge;
          // later blocked ticks just keep reversing.
          if (this.flyHomeTick <= 2) {
              if (this.floatStep < 0) {
                  if (this.touchesTile(px + (this.width >> 1), py - 8, GameScreen2.brickTiles)) {
                      this.setTile(px + (this.width >> 1), py - 8, 3);
                  }
                  // Only turns at the top lower y2, so it holds the highest point reached since
                  // spawn, which is where render's line ends.
                  this.y2 = Math.min(this.y, this.y2);
              }
              else if (this.touchesTile(px + (this.width >> 1), py + this.boxBottom + 8, GameScreen2.brickTiles)) {
                  this.setTile(px + (this.width >> 1), py + this.boxBottom + 8, 3);
              }
          }
          this.floatStep = -this.floatStep;
      }
      // Frames run 0,0,1,1,2,2; facing is 1 while moving down.
      this.frame = (this.tick >> 1) % 3;
      if (this.floatStep > 0) {
          this.facing = 1;
      }
      else {
          this.facing = 0;
      }
  }
  
  public void spawn(final byte[] tiles, final int x, final int y) {
      Sprite.tiles = tiles;
      this.tick = 0;
      this.alive = true;
      this.facing = 0;
      this.pauseTimer = 0;
      this.x = x;
      this.y = y;
      this.fx = this.x * 100;
      this.fy = this.y * 100;
      this.y2 = this.y;
      this.energy = 1;
  }
  
  public boolean collidesWith(final Sprite sprite) {
      // Only counts on ticks where flyHomeTick is 0, which is after a free move or a brick
      // clearing; a floater stuck in place does not collide.
      return (this.overlaps(sprite) || sprite.overlaps(this)) && this.flyHomeTick == 0;
  }
  
  public void render(final Graphics graphics) {
      if (!this.alive) {
          return;
      }
      Sprite.level.drawSpriteFrames(this.image, -Sprite.level.camera.pixelX + this.x, -Sprite.level.camera.pixelY + this.y, this.frame + (this.ay + this.facing) * this.frameCount + this.ax, this.frameData, 2);
      // The clip is reset to the whole screen. A vertical line is then drawn 9 px right of the
      // sprite's left edge, from its top (capped at the screen bottom) up to y2 (capped at the
      // screen top).
      graphics.setColor(7065335);
      graphics.setClip(0, 0, Sprite.level.screenWidth, Sprite.level.screenHeight);
      graphics.drawLine(-Sprite.level.camera.pixelX + this.x + 9, Math.min(Sprite.level.screenHeight, -Sprite.level.camera.pixelY + this.y), -Sprite.level.camera.pixelX + this.x + 9, Math.max(-Sprite.level.camera.pixelY + this.y2, 0));
  }
}
