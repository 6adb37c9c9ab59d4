/*
 * Base for the moving objects. It holds position, frame selection and a collision box, and it
 * shares one level and one tile map through static fields. The tile map is a byte grid of 16-pixel
 * tiles, indexed as column plus row times mapColumns. The tile helpers read and write it, and
 * subclasses use them to test passability and break bricks. Position is kept in hundredths of a
 * pixel in fx and fy, which move turns into whole x and y; spawn and setPositionAndVelocity set
 * both together. render draws relative to the level camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public static GameScreen2 level;
  public Image image;
  public int frameCount;
  public int width;
  public int height;
  public int x;
  public int y;
  /**
   * Added to fx and fy in move, so here it is in hundredths of a pixel per tick; subclasses that
   * skip move may use it as whole pixels.
   */
  public int velocityX;
  public int velocityY;
  /**
   * Position in hundredths of a pixel; move sets x and y to fx/100 and fy/100.
   */
  public int fx;
  public int fy;
  /**
   * Sheet offsets: a frame index is frame + (ay + facing) * frameCount + ax, or, with no frames,
   * the pixel origin of the image region.
   */
  public int ax;
  public int ay;
  /**
   * Collision box relative to x and y, set by setBounds. The corner probes in subclasses use
   * boxRight - 1, while overlaps treats every edge as inclusive.
   */
  public int boxLeft;
  public int boxTop;
  public int boxRight;
  public int boxBottom;
  public int energy;
  public int tick;
  public boolean alive;
  public int facing;
  public int pauseTimer;
  public int frame;
  public byte[] frameData;
  /**
   * Shared by every sprite and replaced by each spawn call.
   */
  public static byte[] tiles;
  public int heading;
  public int pauseCount;
  public boolean onGround;
  
  /**
   * level is static, so each construction replaces it for every sprite. The x and y arguments become
   * the sheet offsets ax/ay, not a position.
   */
  public Sprite(final GameScreen2 gameMap, final Image image, final int w, final int h, final int fc, final int x, final int y, final byte[] rm) {
      Sprite.level = gameMap;
      this.image = image;
      this.frameCount = fc;
      this.width = w;
      this.height = h;
      this.ax = x;
      this.ay = y;
      this.frameData = rm;
      // Default box: inset 5 px on both sides and 3 px from the top, reaching down to the full
      // height; subclasses overwrite it.
      this.setBounds(5, 3, w - 5 * 2, h - 3);
  }
  
  public void setPositionAndVelocity(final int x, final int y, final int vx, final int vy) {
      this.x = x;
      this.y = y;
      this.fx = x * 100;
      this.fy = y * 100;
      this.velocityX = vx;
      this.velocityY = vy;
  }
  
  public void deactivate() {
      this.alive = false;
      this.tick = 0;
      int cx = this.x + (this.width >> 1);
      int cy = this.y + (this.height >> 1);
      
      // Index example: centre (40,70) with mapColumns 20 gives 2 + 4*20 = 82.
      final int tile = (cx / 16) + (cy / 16) * Sprite.level.mapColumns;
       
      final byte b = Sprite.tiles[tile];
      // Only a gate tile under the centre is changed to tile 3; any other tile is left as it is.
      if (GameScreen2.contains(GameScreen2.gateTiles, b)) {
          Sprite.tiles[tile] = 3;
      }
  }
  
  // restores the tile under the given point from the repeating 8x8 background pattern
  public static void resetTileAt(final int x, final int y) {
      int cx = x / 16;
      int cy = y / 16;
      final int tile = cx + cy * Sprite.level.mapColumns;
      Sprite.tiles[tile] = GameScreen2.patternMap[cx % 8 + (cy % 8) * 8];
  }
  
  public void setTile(final int x, final int y, final int type) {
      final int tile = x / 16 + y / 16 * Sprite.level.mapColumns;
      // The int type is narrowed to a byte when stored.
      Sprite.tiles[tile] = (byte)type;
  }
  
  public boolean isTile(final int x, final int y, final int type) {
      final int tile = x / 16 + y / 16 * Sprite.level.mapColumns;
      return Sprite.tiles[tile] == type;
  }
  
  /**
   * True if the tile at the point matches any listed type; an empty array gives false.
   */
  public boolean touchesTile(final int x, final int y, final int[] array) {
      for (int i = 0; i < array.length; i++) {
          if (this.isTile(x, y, array[i])) {
              return true;
          }
      }
      return false;
  }
  
  // true when all four corners of the rectangle lie on tiles of the given types
  public boolean isAreaOneOf(final int left, final int right, final int top, final int bottom, final int[] array) {
      return this.touchesTile(left, top, array) && this.touchesTile(left, bottom, array) && this.touchesTile(right, top, array) && this.touchesTile(right, bottom, array);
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
      this.energy = 1;
  }
  
  public void move() {
      this.fx += this.velocityX;
      this.fy += this.velocityY;
      // Example: fx 1000 with velocityX 150 becomes 1150, so x becomes 11 and the remaining 50
      // carries over to the next tick.
      this.x = this.fx / 100;
      this.y = this.fy / 100;
  }
  
  public void update(final Sprite sprite) {
      ++this.tick;
      this.move();
  }
  
  public boolean collidesWith(final Sprite sprite) {
      return this.overlaps(sprite) || sprite.overlaps(this);
  }
  
  public void render(final Graphics graphics) {
      if (!this.alive) {
          return;
      }
      // Frame example: frame 3, ay 2, facing 1, frameCount 4 and ax 0 give 3 + 3*4 = 15.
      if (this.frameCount > 0) {
          Sprite.level.drawSpriteFrames(this.image, -Sprite.level.camera.pixelX + this.x, -Sprite.level.camera.pixelY + this.y, this.frame + (this.ay + this.facing) * this.frameCount + this.ax, this.frameData, 2);
      }
      else {
          Sprite.level.drawImageClipped(this.image, this.ax, this.ay, this.width, this.height, -Sprite.level.camera.pixelX + this.x, -Sprite.level.camera.pixelY + this.y);
      }
  }
  
  public boolean overlaps(final Sprite sprite) {
      // Checks whether any of the given sprite's four box corners lies inside this box, edges
      // included. collidesWith tests both ways, so a box lying wholly inside the other is also
      // caught.
      return (sprite.x + sprite.boxLeft >= this.x + this.boxLeft && sprite.x + sprite.boxLeft <= this.x + this.boxRight && sprite.y + sprite.boxTop >= this.y + this.boxTop && sprite.y + sprite.boxTop <= this.y + this.boxBottom) || (sprite.x + sprite.boxRight >= this.x + this.boxLeft && sprite.x + sprite.boxRight <= this.x + this.boxRight && sprite.y + sprite.boxTop >= this.y + this.boxTop && sprite.y + sprite.boxTop <= this.y + this.boxBottom) || (sprite.x + sprite.boxLeft >= this.x + this.boxLeft && sprite.x + sprite.boxLeft <= this.x + this.boxRight && sprite.y + sprite.boxBottom >= this.y + this.boxTop && sprite.y + sprite.boxBottom <= this.y + this.boxBottom) || (sprite.x + sprite.boxRight >= this.x + this.boxLeft && sprite.x + sprite.boxRight <= this.x + this.boxRight && sprite.y + sprite.boxBottom >= this.y + this.boxTop && sprite.y + sprite.boxBottom <= this.y + this.boxBottom);
  }
  
  public void setBounds(final int boxLeft, final int boxTop, final int w, final int h) {
      this.boxLeft = boxLeft;
      this.boxTop = boxTop;
      // Right and bottom are stored as offsets from x and y, so w and h are sizes, not edges.
      this.boxRight = boxLeft + w;
      this.boxBottom = boxTop + h;
  }
  
}
