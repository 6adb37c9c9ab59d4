/*
 * Moves a sprite left and right two pixels per tick with no gravity, bouncing off anything that is
 * not passable. Each tick it first turns a brick under its centre column, one step ahead at
 * mid-height, into tile 3, so such a brick is gone before the move test. On a wall it breaks a
 * brick at its leading edge and reverses.
 */
import javax.microedition.lcdui.Image;

public class Shooter extends Sprite
{
  public int moveStep;
  
  public Shooter(final GameScreen2 gameMap, final Image image, final int w, final int h, final int fc, final int x, final int y, final byte[] rm) {
      super(gameMap, image, w, h, fc, x, y, rm);
      this.moveStep = 2;
      this.setBounds(2, 6, 14, 14);
  }
  
  public void update(final Sprite sprite) {
      // off-screen sprites are only updated on every other frame
      if (-Sprite.level.camera.pixelX + this.x < -this.width || -Sprite.level.camera.pixelX + this.x >= Sprite.level.screenWidth || -Sprite.level.camera.pixelY + this.y < -this.height || -Sprite.level.camera.pixelY + this.y >= Sprite.level.screenHeight) {
          if (Sprite.level.game.frameCounter % 2 == 0) {
              return;
          }
      }
      ++this.tick;
      final int px = this.moveStep + this.x;
      final int py = this.y;
      if (this.touchesTile(px + (this.width >> 1), this.y + 8, GameScreen2.brickTiles)) {
          this.setTile(px + (this.width >> 1), this.y + 8, 3);
      }
      // The box tested is two steps ahead because px already adds one, so the sprite turns one
      // step before it touches a wall.
      if (this.isAreaOneOf(px + this.boxLeft + this.moveStep, px + this.boxRight - 1 + this.moveStep, py + this.boxTop, py + this.boxBottom - 1, GameScreen2.passableTiles)) {
          this.x += this.moveStep;
      }
      else {
          if (this.moveStep < 0) {
              if (this.touchesTile(px + this.boxLeft + this.moveStep, this.y + 8, GameScreen2.brickTiles)) {
                  this.setTile(px + this.boxLeft + this.moveStep, this.y + 8, 3);
              }
          }
          else if (this.touchesTile(px + this.boxRight + this.moveStep, this.y + 8, GameScreen2.brickTiles)) {
              this.setTile(px + this.boxRight + this.moveStep, this.y + 8, 3);
          }
          this.moveStep = -this.moveStep;
      }
      // Five frames, each held for two ticks; facing is 1 when moving right.
      this.frame = (this.tick >> 1) % 5;
      if (this.moveStep > 0) {
          this.facing = 1;
      }
      else {
          this.facing = 0;
      }
  }
}
