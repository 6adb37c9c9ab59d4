/*
 * Runs the in-game screen of a side-scrolling tile game: it loads shared resources, builds each
 * level's tile map and enemies, shows a level intro scene, and draws the play view every frame.
 * loadResources must run first, because the loaders read patternMap and use the camera TileMap it
 * creates. loadIntroMap feeds drawLevelIntro, and loadLevel fills currentMap, game.sprites and
 * hudSlots for renderScene. paint acts on one-shot flags in game, which it clears before drawing.
 * checkHints and drawPendingMessage share pendingMessage and shownMessage to show each hint once
 * and hold the frame while it is up.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen {
   /**
    * wallTiles and groundTiles list the same sixteen ids; passableTiles holds those ids plus the
    * coin, spawn, launcher and door ids below.
    */
   public static final int[] wallTiles = {16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29, 32, 33, 40, 41};
   public static final int[] gateTiles = {6, 7, 14, 15, 22, 23, 30, 31, 8, 9, 10};
   public static final int[] groundTiles = {16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29, 32, 33, 40, 41};
   public static final int[] passableTiles = {16, 17, 18, 19, 20, 21, 24, 25, 26, 27, 28, 29, 32, 33, 34, 35, 36, 40, 41, 42, 43, 44, 3, 4, 5, 37, 45, 11, 12, 13, 46, 47};
   /**
    * Ids 0..2 are brick variants, re-chosen per cell when a map loads.
    */
   public static final int[] brickTiles = {0, 1, 2};
   public static final int[] exitTiles = {35};
   /**
    * loadLevel stores the column and row of each cell holding one of these ids in
    * game.spawnPoints.
    */
   public static final int[] spawnTiles = {42, 43};
   /**
    * loadLevel records each cell holding one of these ids in game.launchers with a direction: +2
    * for id 37 and -2 for id 45.
    */
   public static final int[] launcherTiles = {37, 45};
   public static final int[] doorTiles = {11, 12, 13};
   public int targetX;
   public int targetY;
   /**
    * One byte per cell, row-major, shared with the camera through setMap; loadIntroMap and
    * loadLevel replace it.
    */
   public static byte[] currentMap;
   /**
    * An 8x8 pattern read in loadResources; tileAt needs at least 64 bytes in it.
    */
   public static byte[] patternMap;
   /**
    * mapWidths and mapHeights are indexed by level id 0..15 and halved by loadLevel to give cell
    * counts; e.g. level 0 gives 64/2 = 32 columns and 32/2 = 16 rows.
    */
   public int[] mapWidths = new int[]{64, 32, 32, 48, 32, 42, 32, 32, 64, 96, 32, 48, 50, 48, 58, 26};
   public int[] mapHeights = new int[]{32, 32, 48, 48, 32, 42, 64, 96, 34, 26, 32, 26, 64, 38, 44, 26};
   /**
    * Player start cell per level; loadLevel turns it into pixels as cell * 16 - 8, so level 0
    * starts at (40, 184).
    */
   public int[] startColumns = new int[]{3, 3, 2, 2, 3, 3, 6, 8, 29, 3, 2, 20, 3, 14, 3, 10};
   public int[] startRows = new int[]{12, 2, 7, 4, 12, 4, 3, 42, 3, 11, 3, 11, 1, 15, 20, 8};
   public int mapColumns;
   public final boolean hudEnabled = true;
   public final boolean mapEnabled = true;
   public Image tileset;
   public Image enemySprites;
   public Image numberFont;
   public byte[] enemyFrames;
   public HudSlot[] hudSlots;
   public Sprite player;
   /**
    * Energy shown by the HUD in hundredths, so it can drain toward player.energy * 100 over
    * several frames.
    */
   public int displayedEnergy;
   /**
    * The world point the camera centres on; renderScene eases it toward targetX/targetY.
    */
   public int cameraX;
   public int cameraY;
   public TileMap camera;
   /**
    * Index into hudSlots of the hint to show, or -1 for none; shownMessage is the index already
    * drawn.
    */
   public int pendingMessage;
   public int shownMessage;
   public String[] soundData = new String[]{"024A3A400400C728A2A82E830C491B10811B10828D31246C420A30C2EC2AC26C493B10813B10813B10828BB124EC420A30C493B10828D3125EC4205EC420A38C497B10828D44850C4C850D4C854E31262C42062C42062C420A2AC498B10828BB1262C420A30C491B10811B10828D31246C420A30C2EC2AC26C493B10813B10813B10813B0000", "024A3A400400AB2683102103102103102103102102D02102D02102D02102D0210330210330210330210330210330210330210330210330210491810811810811810811810811810811810811810811810820A40840A40840A40840A40840A40840A40840A40840A40A40C40840C40840C40840C40840B40840B40840B40840B40840CC0000", "024A3A6935BDB9BD99BDB9A58DBC04000D2482302702D0310000", "024A3A6935BDB9BD99BDB9A58DBC04000D2483102D0270230000", "024A3A6935BDB9BD99BDB9A58DBC04000D24460A2305918000", "024A3A6935BDB9BD99BDB9A58DBC040015248228495790813210BA0E1000", "024A3A6935BDB9BD99BDB9A58DBC04000D24A2B03502D0370000", "024A3A6935BDB9BD99BDB9A58DBC04002524A2B02D02B02D02B02D02B02D0350370350370350370350370000", "024A3A6935BDB9BD99BDB9A58DBC04001324460420822C4918208B0000", "024A3A6935BDB9BD99BDB9A58DBC040059244584204508230492610812420CC12518420518829036C2CC2102C823022C21022C21022C24C21024C21024C28C21028C21028C2D02D62102D022C2CC00", "024A3A6935BDB9BD99BDB9A58DBC04000D2483503904918000"};

   /**
    * Must run before loadIntroMap or loadLevel, because both use the camera and read patternMap
    * through tileAt.
    */
   public void loadResources() {
      // The strings are handed over as soundHex for loadSounds, then the field is dropped.
      super.soundHex = this.soundData;
      this.loadSounds();
      this.soundData = null;
      this.setOffset(1, 1, super.screenWidth - 2, super.screenHeight - 2);
      this.camera = new TileMap();
      this.camera.setViewSize(super.screenWidth, super.screenHeight);
      // The player's frame table comes from sprite.cor; drawSpriteFrames reads it through
      // player.frameData.
      super.game.player = new Player(this, this.loadImage("/sprite.png"), 24, 24, 6, 0, 0, super.game.readResource("sprite.cor"));
      this.numberFont = this.loadImage("/numeros.png");
      patternMap = super.game.readResource("back.map");
      super.game.keySequence = super.game.invincibleCode;
   }

   /**
    * Each flag is cleared before its drawing call, so one request gives one draw even if the call
    * is slow; the intro, the scene and then text[14][0] are drawn in that order when several are
    * set.
    */
   public void paint(Graphics graphics) {
      super.paint(graphics);
      if (super.game.needsIntro) {
         super.game.needsIntro = false;
         this.drawLevelIntro();
      }

      if (super.game.needsMapRender) {
         super.game.needsMapRender = false;
         this.renderScene();
      }

      if (super.game.needsText) {
         super.game.needsText = false;
         this.drawText2(super.game.texts[14][0], 0, 1, 16777215, 4098);
      }

   }

   public void onResume() {
   }

   /**
    * Tiles and sprites set to null here are reloaded on the next loadIntroMap or loadLevel,
    * because both reload the tileset and enemy images when they are null.
    */
   public void releaseResources() {
      this.enemySprites = null;
      this.enemyFrames = null;
      super.game.sprites = null;
      this.tileset = null;
      this.hudSlots = null;
      this.camera.tiles = null;
      this.camera.tileset = null;
      System.gc();
   }

   /**
    * Shows a hint once, when the player's centre cell meets an unused slot; renderScene then holds
    * the scene until pendingMessage goes back to -1.
    */
   public void checkHints() {
      // Levels with no hints leave hudSlots null; see setupHudItems.
      if (this.hudSlots == null) {
         return;
      }

      // The player's horizontal centre and y + 8 give the cell compared with slot coordinates;
      // e.g. x 40 and width 24 give column 52 / 16 = 3.
      int column = (super.game.player.x + (super.game.player.width >> 1)) / 16;
      int row = (super.game.player.y + 8) / 16;

      for(int i = 0; i < this.hudSlots.length; ++i) {
         // The first unused slot on that cell wins, and marking it used keeps the same hint from
         // firing again.
         if (!this.hudSlots[i].used && this.hudSlots[i].x == column && this.hudSlots[i].y == row) {
            this.hudSlots[i].used = true;
            this.pendingMessage = i;
            return;
         }
      }
   }

   public void onExit() {
   }

   /**
    * Draws one play frame in layers: tiles, enemies, HUD, player, fireball, invulnerability
    * overlay, pickup sparkle, flash and hint text, with later layers on top.
    */
   public void renderScene() {
      // After drawPendingMessage has drawn a hint, the whole scene is skipped so the text stays on
      // screen until pendingMessage is reset to -1.
      if (this.pendingMessage != -1 && this.shownMessage == this.pendingMessage) {
         return;
      }

      // Aim point is the player's centre pushed heading * screenWidth/8 sideways and
      // screenHeight/16 up; e.g. screenWidth 128 and heading 1 puts it 16 px ahead.
      this.targetX = super.game.player.x + (super.game.player.width >> 1) + super.game.player.heading * (super.screenWidth >> 3);
      this.targetY = super.game.player.y + (super.game.player.height >> 1) - (super.screenHeight >> 4);
      // Easing moves the camera 3 px per frame horizontally and 4 px vertically; vertical easing
      // is skipped when the player is on the ground and dirY is positive.
      if (!super.game.cameraLocked) {
         if (this.cameraX < this.targetX) {
            this.cameraX += 3;
         }

         if (this.cameraX > this.targetX) {
            this.cameraX -= 3;
         }

         if (!super.game.player.onGround || super.dirY <= 0) {
            if (this.cameraY < this.targetY) {
               this.cameraY += 4;
            }

            if (this.cameraY > this.targetY) {
               this.cameraY -= 4;
            }
         }
      }

      // Snapping runs even when the camera is locked: a gap wider than half the screen jumps at
      // once, and a gap under one easing step is closed so the camera does not jitter around the
      // target.
      if (Math.abs(this.cameraX - this.targetX) > super.screenWidth >> 1 || Math.abs(this.cameraX - this.targetX) < 3) {
         this.cameraX = this.targetX;
      }

      // && binds tighter than ||, so a vertical gap over 64 px always snaps, while a gap under 4
      // px snaps only when dirY is not positive.
      if (Math.abs(this.cameraY - this.targetY) > 64 || Math.abs(this.cameraY - this.targetY) < 4 && super.dirY <= 0) {
         this.cameraY = this.targetY;
      }

      int shakeX = 0;
      int shakeY = 0;
      // Once exitTimer passes 20 the view shakes by 0..2 px in x and 0..3 px in y, taken from the
      // frame counter; the vibration starts only on the frame where exitTimer is exactly 21.
      if (super.game.player.exitTimer > 20) {
         shakeX = super.game.frameCounter * 13 % 3;
         shakeY = super.game.frameCounter * 7 % 4;
         if (super.game.player.exitTimer == 21) {
            this.vibrate(1500);
         }
      }

      this.camera.centerOn(this.cameraX + shakeX, this.cameraY + shakeY);
      this.camera.paint(super.graphics);

      int i;
      for(i = 0; i < super.game.sprites.length; ++i) {
         if (super.game.sprites[i] != null && super.game.sprites[i].alive) {
            super.game.sprites[i].render(super.graphics);
         }
      }

      if (this.hudEnabled) {
         this.drawHud();
      }

      super.game.player.render(super.graphics);
      // While pauseTimer is non-zero the fireball is drawn as a burst of nine circles in a 3x3 fan
      // instead of its sprite.
      if (super.game.player.fireball.alive) {
         if (super.game.player.fireball.pauseTimer == 0) {
            super.game.player.fireball.render(super.graphics);
         } else {
            super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // Red and green rise with tick in steps of 25 and blue stays at 255, so the burst
            // turns from blue toward white.
            super.graphics.setColor(super.game.player.fireball.tick * 25 % 255, super.game.player.fireball.tick * 25 % 255, 255);

            for(int xOff = -1; xOff < 2; ++xOff) {
               for(int yOff = -1; yOff < 2; ++yOff) {
                  int offset = super.game.player.fireball.tick * 3;
                  int size = 12 - super.game.player.fireball.tick;
                  // Diagonal circles scale their distance by 144/200 on each axis, so they end up
                  // about as far out as the straight ones; e.g. tick 4 gives offset 12, straight
                  // circles 12 px out and diagonal ones 1728 / 200 = 8 px on each axis, each 8 px
                  // wide.
                  int diagonal = 200;
                  if (Math.abs(xOff) == 1 && Math.abs(yOff) == 1) {
                     diagonal = 144;
                  }

                  super.graphics.fillArc(-this.camera.pixelX + super.game.player.fireball.x + offset * diagonal / 200 * xOff - size / 2, -this.camera.pixelY + super.game.player.fireball.y + offset * diagonal / 200 * yOff - size / 2, size, size, 0, 360);
               }
            }
         }
      }

      if (super.game.player.invulnerableTimer > 0) {
         // Frames 24..29 of the player's table cycle over the player sprite while invulnerable.
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + super.game.player.x, -this.camera.pixelY + super.game.player.y, 24 + super.game.frameCounter % 6, super.game.player.frameData, 2);
      }

      super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
      super.graphics.setColor(0);
      // itemsCollected acts as a sparkle timer: each frame it grows by one, the spread i climbs to
      // 8 and then falls as 15 - itemsCollected, and the effect ends after 15; e.g. a value of 11
      // after the increment gives i = 4.
      if (super.game.player.itemsCollected > 0) {
         ++super.game.player.itemsCollected;
         i = super.game.player.itemsCollected;
         int cornerX = -this.camera.pixelX + super.game.player.x + (super.game.player.width >> 1);
         int cornerY = -this.camera.pixelY + super.game.player.y + (super.game.player.height >> 1);
         super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
         if (i > 8) {
            i = 15 - super.game.player.itemsCollected;
         }

         for(int c = 0; c < 5; ++c) {
            // Five rings of four 2x2 dots at the corners of squares; ring c sits (5 - c) * i px
            // from the player's centre, so with i = 4 the outer ring is 20 px out.
            int dist = (5 - c) * i;
            // lastPickup picks the tint and c * 50 lightens the inner rings; any other value
            // leaves the black set above.
            switch(super.game.player.lastPickup) {
            case 0:
               super.graphics.setColor(c * 50, 255, c * 50);
               break;
            case 1:
               super.graphics.setColor(c * 50, 255, 255);
               break;
            case 2:
               super.graphics.setColor(255, c * 50, c * 50);
            }

            super.graphics.fillRect(cornerX - dist, cornerY - dist, 2, 2);
            super.graphics.fillRect(cornerX - dist, cornerY + dist, 2, 2);
            super.graphics.fillRect(cornerX + dist, cornerY + dist, 2, 2);
            super.graphics.fillRect(cornerX + dist, cornerY - dist, 2, 2);
         }

         if (super.game.player.itemsCollected > 15) {
            super.game.player.itemsCollected = 0;
         }
      }

      if (super.game.level == 15) {
         // Level 15 gets an extra enemy frame 101 drawn at world point (32, 124).
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + 32, -this.camera.pixelY + 124, 101, this.enemyFrames, 2);
      }

      this.drawFlash();
      this.drawPendingMessage();
   }

   /**
    * Draws the status bar: an icon and energy squares, the coin count or a blinking coin icon, and
    * the fireball count at the right edge.
    */
   public void drawHud() {
      // The bar sits screenHeight / 32 px from the top, and the energy squares go 6 px below that
      // row.
      int hudY = super.screenHeight >> 5;
      this.drawImageClipped(this.tileset, 112, 80, 16, 16, 32, hudY);
      super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
      int barY = hudY - 10 + 16;

      // With energy 0 the loop body never runs, so displayedEnergy is not touched. Example: energy
      // falls from 3 to 2 with 300 shown; an even frame gives 290 and draws no squares, an odd
      // frame takes 10 per square to 270 and draws two.
      for(int i = 0; i < super.game.player.energy; ++i) {
         // While displayedEnergy is above energy * 100 it drains 10 per square, and on even
         // frames the loop stops early, so the squares flicker until it catches up.
         if (this.displayedEnergy > super.game.player.energy * 100) {
            this.displayedEnergy -= 10;
            if (super.game.frameCounter % 2 == 0) {
               break;
            }
         }

         // Keeps displayedEnergy from staying under the real value, e.g. after energy goes up.
         if (this.displayedEnergy < super.game.player.energy * 100) {
            this.displayedEnergy = super.game.player.energy * 100;
         }

         int barX = 44 + i * 6;
         super.graphics.setColor(16777215);
         super.graphics.fillRect(barX, barY, 6, 6);
         super.graphics.setColor(16760928);
         super.graphics.drawRect(barX, barY, 6, 6);
      }

      int coinY = super.screenHeight >> 5;
      // With no coins counted, the coin icon shows for 3 frames out of every 6.
      if (super.game.coins == 0) {
         if (super.game.frameCounter % 6 < 3) {
            this.drawImageClipped(this.tileset, 32, 80, 16, 16, 2, coinY);
         }
      } else {
         this.drawImageClipped(this.tileset, 64, 80, 16, 16, 0, coinY);
         this.drawImageClipped(this.numberFont, 0, 0, 9, 12, 10, coinY + 16 - 12);
         // The count is one glyph at source x 9 + 9 * count in numberFont, after the glyph at x 0;
         // e.g. 3 coins reads from x 36.
         this.drawImageClipped(this.numberFont, 9 + 9 * super.game.coins, 0, 9, 12, 19, coinY + 16 - 12);
      }

      if (super.game.player.fireballCount > 0) {
         this.drawImageClipped(this.numberFont, 0, 0, 9, 12, super.screenWidth - 30 + 2 + 8, coinY + 16 - 12);
         this.drawImageClipped(this.numberFont, 9 + 9 * super.game.player.fireballCount, 0, 9, 12, super.screenWidth - 30 + 2 + 8 + 9, coinY + 16 - 12);
         this.drawImageClipped(this.tileset, 96, 80, 16, 16, super.screenWidth - 30, coinY);
      }

   }

   /**
    * Clips to the destination rectangle and offsets the whole image, so only the partWidth x
    * partHeight part at (srcX, srcY) shows; parts wholly off screen are skipped.
    */
   public void drawImagePart(Image image, int srcX, int srcY, int partWidth, int partHeight, int destX, int destY, int flipMode) {
      if (destX <= super.screenWidth && destX + partWidth >= 0 && destY <= super.screenHeight && destY + partHeight >= 0) {
         super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
         super.graphics.clipRect(destX, destY, partWidth, partHeight);
         switch(flipMode) {
         case 0:
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            super.graphics.drawImage(image, destX - srcX, destY - srcY, 20);
            return;
         case 1:
            // The image is mirrored, so the origin is moved until source columns srcX..srcX +
            // partWidth land at destX..destX + partWidth.
            super.directGraphics.drawImage(image, destX + srcX - image.getWidth() + partWidth, destY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
         default:
         }
      }
   }

   /**
    * Draws frame frameIndex from a table that gives each frame multiplier parts; e.g. frame 24
    * with 2 parts begins at byte 24 * 12 = 288.
    */
   public void drawSpriteFrames(Image image, int x, int y, int frameIndex, byte[] data, int multiplier) {
      // each frame part takes 6 bytes: dx, dy, width, height, srcX, srcY
      int dataOffset = frameIndex * (multiplier * 6);

      for(int part = 0; part < multiplier; ++part) {
         byte dx = data[dataOffset++];
         byte dy = data[dataOffset++];
         int width = data[dataOffset++];
         // A zero width ends the frame early, so frames can use fewer parts than multiplier.
         if (width == 0) {
            return;
         }

         int height = data[dataOffset++];
         int flipFlags = 0;
         // A negative width or height stores a flip: bit 1 for horizontal and bit 2 for vertical,
         // with the size made positive.
         if (width < 0) {
            width *= -1;
            flipFlags |= 1;
         }

         if (height < 0) {
            height *= -1;
            flipFlags |= 2;
         }

         // Source coordinates are stored as signed bytes offset by 128, so -128..127 maps to
         // 0..255.
         int srcX = data[dataOffset++] + 128;
         int srcY = data[dataOffset++] + 128;
         this.drawImagePart(image, srcX, srcY, width, height, x + dx, y + dy, flipFlags);
      }

   }

   /**
    * Linear scan that stops at the first match; an empty array gives false.
    */
   public static boolean contains(int[] haystack, int value) {
      boolean found = false;

      for(int i = 0; !found && i < haystack.length; ++i) {
         found = haystack[i] == value;
      }

      return found;
   }

   /**
    * Wraps cell coordinates into the 8x8 pattern, e.g. (10, 3) reads index 2 + 3 * 8 = 26; the
    * loaders only pass non-negative values.
    */
   public static byte tileAt(int x, int y) {
      return patternMap[x % 8 + y % 8 * 8];
   }

   public static byte tileAtIndex(int idx) {
      return patternMap[idx % patternMap.length];
   }

   /**
    * Earlier draws narrow the clip, so it is reset to the full screen before text is drawn.
    */
   public void drawText2(String text, int x, int y, int color, int mode) {
      super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
      this.drawText(text, x, y, color, mode);
   }

   public void drawBanner(int color) {
      // Black bars each screenHeight / 7 tall go at the top and bottom only on screens taller than
      // 65 px; e.g. height 128 gives 18 px bars. The level title from texts[17] goes on top.
      if (super.screenHeight > 65) {
         super.graphics.setColor(0);
         super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
         super.graphics.fillRect(0, 0, super.screenWidth, super.screenHeight / 7);
         super.graphics.fillRect(0, super.screenHeight - super.screenHeight / 7, super.screenWidth, super.screenHeight / 7);
      }

      this.drawText2(super.game.texts[17][super.game.level], 0, 1, color, 4098);
   }

   /**
    * Draws a still intro scene for game.level over the intro map loaded by loadIntroMap, with the
    * camera fixed on world point (128, 144).
    */
   public void drawLevelIntro() {
      // The counter is advanced here because the intro does not run renderScene; the two-frame
      // enemy animations below read it.
      ++super.game.frameCounter;
      // baseX and baseY are world coordinates; each sprite is shifted by the camera's pixel offset
      // to get its screen position.
      int baseX = 88;
      int baseY = 152;
      this.cameraX = 128;
      this.cameraY = 144;
      this.camera.centerOn(this.cameraX, this.cameraY);
      this.camera.paint(super.graphics);
      super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);

      int i;
      switch(super.game.level) {
      case 0:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY, 0, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY + 4, 98 + (super.game.frameCounter >> 1) % 2, this.enemyFrames, 2);
         this.drawBanner(15663086);
         break;
      case 1:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);
         this.drawBanner(16756912);
         break;
      case 2:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);
         this.drawBanner(16756912);
         break;
      case 3:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawBanner(12648447);
         break;
      case 4:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY, 0, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 48, -this.camera.pixelY + baseY + 4, 14 + super.game.frameCounter % 2, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY + 4, 98 + (super.game.frameCounter >> 1) % 2, this.enemyFrames, 2);
         this.drawBanner(15663086);
         break;
      case 5:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);
         this.drawBanner(16777215);
         break;
      case 6:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawBanner(12648447);
         break;
      case 7:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY, 0, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY + 4, 98 + (super.game.frameCounter >> 1) % 2, this.enemyFrames, 2);
         this.drawBanner(15663086);
         break;
      case 8:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX - 16, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 16, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawBanner(12648447);
         break;
      case 9:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);
         this.drawBanner(16756912);
         break;
      case 10:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY, 0, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY + 4, 98 + (super.game.frameCounter >> 1) % 2, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 80, -this.camera.pixelY + baseY + 4 + 12, 70 + super.game.frameCounter % 4, this.enemyFrames, 2);
         this.drawBanner(15663086);
         break;
      case 11:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX - 16, -this.camera.pixelY + baseY, 0, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 16, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 32, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 48, -this.camera.pixelY + baseY + 4, 100, this.enemyFrames, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 80 + 2, -this.camera.pixelY + baseY + 4, 95 + super.game.frameCounter % 2, this.enemyFrames, 2);
         this.drawBanner(12648447);
         break;
      case 12:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);
         this.drawBanner(16777215);
         break;
      case 13:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4 - 32, 100, this.enemyFrames, 2);
         this.drawBanner(12648447);
         break;
      case 14:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 32, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 16, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);
         this.drawBanner(16756912);
         break;
      case 15:
         this.drawSpriteFrames(super.game.player.image, -this.camera.pixelX + baseX + 64, -this.camera.pixelY + baseY, 30, super.game.player.frameData, 2);
         this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX, -this.camera.pixelY + baseY + 4, 101, this.enemyFrames, 2);

         // Five copies of an animated frame stacked 16 px apart going up.
         for(i = 0; i < 5; ++i) {
            this.drawSpriteFrames(this.enemySprites, -this.camera.pixelX + baseX + 32, -this.camera.pixelY + baseY + 8 - 16 * i, 70 + super.game.frameCounter % 4, this.enemyFrames, 2);
         }

         this.drawBanner(16756912);
      }

      this.drawCornerIcon();
   }

   /**
    * Loads the intro map for a level as a fixed 16x16-cell grid and makes sure the tileset and
    * enemy images are ready for drawLevelIntro.
    */
   public void loadIntroMap(int levelId) {
      // The old background, sprites and map are released before System.gc and the new read, so the
      // old arrays can be freed first.
      super.game.background = null;
      super.game.sprites = null;
      currentMap = null;
      System.gc();
      super.game.frameCounter = 0;
      currentMap = super.game.readResource("intro" + levelId + ".map");

      // Pattern fill runs before the brick check, so a pattern cell that comes out as a brick id
      // also gets a variant.
      for(int i = 0; i < currentMap.length; ++i) {
         // tile 16 is filled in from the repeating background pattern
         if (currentMap[i] == 16) {
            currentMap[i] = tileAt(i % 16, i / 16);
         }

         // bricks get a pseudo-random variant 0..2
         if (contains(brickTiles, currentMap[i])) {
            // The result is always 0..2, so the tile stays in brickTiles. E.g. i = 1 gives 232 % 3
            // = 1.
            currentMap[i] = (byte)Math.abs((i * 233 - i % 5) % 3);
         }
      }

      if (this.tileset == null) {
         this.tileset = this.loadImage("/tileset.png");
      }

      // The camera keeps a reference to currentMap, so changes to the array show in later draws.
      this.camera.setMap(currentMap, 16, 16, this.tileset, 8);
      if (this.enemySprites == null) {
         this.enemySprites = this.loadImage("/enemics.png");
         this.enemyFrames = super.game.readResource("enemics.cor");
      }

   }

   /**
    * Builds a level: reads mapa<levelId>.map, fills pattern cells, counts coins, records spawn
    * points and launchers, places the player and camera, creates the enemies and sets up hint
    * slots.
    */
   public void loadLevel(int levelId) {
      currentMap = null;
      System.gc();
      super.game.frameCounter = 0;
      super.game.level = levelId;
      // Cells are indexed by i % cols and i / cols, so the byte count is read as rows of cols
      // cells; e.g. level 0 has 32 columns, so i = 70 is column 6, row 2.
      int cols = this.mapWidths[levelId] / 2;
      int rows = this.mapHeights[levelId] / 2;
      super.game.bottomRow = rows - 1;
      this.mapColumns = cols;
      currentMap = super.game.readResource("mapa" + levelId + ".map");
      // These counters are rebuilt by the scan below, so they must be zeroed before it.
      super.game.coins = 0;
      super.game.spawnCount = 0;
      super.game.launcherCount = 0;

      for(int i = 0; i < currentMap.length; ++i) {
         if (currentMap[i] == 16) {
            currentMap[i] = tileAt(i % cols, i / cols);
         }

         // Cells that come from the pattern are counted too, because the pattern fill runs first
         // in the same pass.
         if (currentMap[i] == 44) {
            ++super.game.coins;
         }

         if (contains(spawnTiles, currentMap[i])) {
            super.game.spawnPoints[super.game.spawnCount][0] = i % cols;
            super.game.spawnPoints[super.game.spawnCount][1] = i / cols;
            ++super.game.spawnCount;
         }

         if (contains(launcherTiles, currentMap[i])) {
            super.game.launchers[super.game.launcherCount][0] = i % cols;
            super.game.launchers[super.game.launcherCount][1] = i / cols;
            if (currentMap[i] == 37) {
               super.game.launchers[super.game.launcherCount][2] = 2;
            } else {
               super.game.launchers[super.game.launcherCount][2] = -2;
            }

            ++super.game.launcherCount;
         }

         if (contains(brickTiles, currentMap[i])) {
            currentMap[i] = (byte)Math.abs((i * 233 - i % 5) % 3);
         }
      }

      if (this.tileset == null) {
         this.tileset = this.loadImage("/tileset.png");
      }

      this.camera.setMap(currentMap, cols, rows, this.tileset, 8);
      super.game.player.exitTimer = 0;
      // Start cells become pixels as cell * 16 - 8; exitTimer is cleared first so a shake or flash
      // from the last level does not carry over.
      super.game.player.spawn(currentMap, this.startColumns[levelId] * 16 - 8, this.startRows[levelId] * 16 - 8);
      super.game.player.itemsCollected = 0;
      super.game.player.energy = 3;
      super.game.player.invulnerableTimer = 20;
      // heading must be set before the camera line below, because the aim formula uses it.
      super.game.player.heading = 1;
      // Setting the camera right on the aim point means the first renderScene frame does not ease
      // across the map.
      this.cameraX = super.game.player.x + (super.game.player.width >> 1) + super.game.player.heading * (super.screenWidth >> 3);
      this.cameraY = super.game.player.y + (super.game.player.height >> 1) - (super.screenHeight >> 4);
      this.camera.centerOn(this.cameraX, this.cameraY);
      if (this.enemySprites == null) {
         this.enemySprites = this.loadImage("/enemics.png");
         this.enemyFrames = super.game.readResource("enemics.cor");
      }

      // The old enemy array is released and collected before the new one is allocated.
      super.game.sprites = null;
      System.gc();
      // Each levelSpawns entry holds a type, a column and a row; the type chooses the class, and
      // the last constructor argument rises by 2 per type.
      super.game.sprites = new Sprite[Game.levelSpawns[levelId].length];

      int i;
      for(i = 0; i < super.game.sprites.length; ++i) {
         switch(Game.levelSpawns[levelId][i][0]) {
         case 2:
            super.game.sprites[i] = new Patroller(this, this.enemySprites, 20, 20, 7, 0, 2, this.enemyFrames);
            break;
         case 3:
            super.game.sprites[i] = new Floater(this, this.enemySprites, 20, 20, 7, 0, 4, this.enemyFrames);
            break;
         case 4:
            super.game.sprites[i] = new Walker2(this, this.enemySprites, 20, 20, 7, 0, 6, this.enemyFrames);
            break;
         case 5:
            super.game.sprites[i] = new Jumper(this, this.enemySprites, 20, 20, 7, 0, 8, this.enemyFrames);
            break;
         case 6:
            super.game.sprites[i] = new Crawler(this, this.enemySprites, 20, 20, 7, 0, 10, this.enemyFrames);
            break;
         case 7:
            super.game.sprites[i] = new Walker(this, this.enemySprites, 20, 20, 7, 0, 12, this.enemyFrames);
            break;
         default:
            super.game.sprites[i] = new Shooter(this, this.enemySprites, 20, 20, 7, 0, 0, this.enemyFrames);
         }

         // Types 2 and 5 are built without spawn being called here. Type 6 is placed at cell * 16
         // - 3 on both axes and all others at cell * 16 - 2 and cell * 16 - 4; e.g. a type 3 at
         // (10, 5) lands at (158, 76).
         switch(Game.levelSpawns[levelId][i][0]) {
         case 2:
         case 5:
            break;
         case 6:
            super.game.sprites[i].spawn(currentMap, Game.levelSpawns[levelId][i][1] * 16 - 3, Game.levelSpawns[levelId][i][2] * 16 - 3);
            break;
         default:
            super.game.sprites[i].spawn(currentMap, Game.levelSpawns[levelId][i][1] * 16 - 2, Game.levelSpawns[levelId][i][2] * 16 - 4);
         }

         // Type 7 enemies start with energy 2.
         if (Game.levelSpawns[levelId][i][0] == 7) {
            super.game.sprites[i].energy = 2;
         }
      }

      this.setupHudItems(levelId);
      if (levelId == 15) {
         super.game.player.fireballCount = 0;
      }

   }

   /**
    * Resets both message indexes to -1 and builds the hint slots for levels 0, 1, 2, 6 and 15,
    * taking texts[15] entries 0..15 in order; other levels get null, which turns checkHints off.
    */
   public void setupHudItems(int levelIndex) {
      this.pendingMessage = -1;
      this.shownMessage = -1;
      switch(levelIndex) {
      case 0:
         this.hudSlots = new HudSlot[9];

         int i;
         for(i = 0; i < this.hudSlots.length; ++i) {
            this.hudSlots[i] = new HudSlot();
         }

         // Slot coordinates are map cells, matched against the player's cell in checkHints.
         this.hudSlots[0].x = 5;
         this.hudSlots[0].y = 12;
         this.hudSlots[0].text = super.game.texts[15][0];
         this.hudSlots[1].x = 12;
         this.hudSlots[1].y = 12;
         this.hudSlots[1].text = super.game.texts[15][1];
         this.hudSlots[2].x = 16;
         this.hudSlots[2].y = 12;
         this.hudSlots[2].text = super.game.texts[15][2];
         this.hudSlots[3].x = 27;
         this.hudSlots[3].y = 10;
         this.hudSlots[3].text = super.game.texts[15][3];
         this.hudSlots[4].x = 20;
         this.hudSlots[4].y = 4;
         this.hudSlots[4].text = super.game.texts[15][4];
         this.hudSlots[5].x = 10;
         this.hudSlots[5].y = 12;
         this.hudSlots[5].text = super.game.texts[15][5];
         this.hudSlots[6].x = 2;
         this.hudSlots[6].y = 8;
         this.hudSlots[6].text = super.game.texts[15][6];
         this.hudSlots[7].x = 3;
         this.hudSlots[7].y = 12;
         this.hudSlots[7].text = super.game.texts[15][7];
         this.hudSlots[8].x = 3;
         this.hudSlots[8].y = 4;
         this.hudSlots[8].text = super.game.texts[15][8];
         break;
      case 1:
         this.hudSlots = new HudSlot[4];

         for(i = 0; i < this.hudSlots.length; ++i) {
            this.hudSlots[i] = new HudSlot();
         }

         this.hudSlots[0].x = 7;
         this.hudSlots[0].y = 5;
         this.hudSlots[0].text = super.game.texts[15][9];
         this.hudSlots[1].x = 11;
         this.hudSlots[1].y = 14;
         this.hudSlots[1].text = super.game.texts[15][10];
         this.hudSlots[2].x = 9;
         this.hudSlots[2].y = 9;
         this.hudSlots[2].text = super.game.texts[15][11];
         this.hudSlots[3].x = 6;
         this.hudSlots[3].y = 11;
         this.hudSlots[3].text = super.game.texts[15][12];
         break;
      case 2:
         this.hudSlots = new HudSlot[1];

         for(i = 0; i < this.hudSlots.length; ++i) {
            this.hudSlots[i] = new HudSlot();
         }

         this.hudSlots[0].x = 2;
         this.hudSlots[0].y = 7;
         this.hudSlots[0].text = super.game.texts[15][13];
         break;
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      default:
         this.hudSlots = null;
         break;
      case 6:
         this.hudSlots = new HudSlot[1];

         for(i = 0; i < this.hudSlots.length; ++i) {
            this.hudSlots[i] = new HudSlot();
         }

         this.hudSlots[0].x = 10;
         this.hudSlots[0].y = 7;
         this.hudSlots[0].text = super.game.texts[15][14];
         break;
      case 15:
         this.hudSlots = new HudSlot[1];

         for(i = 0; i < this.hudSlots.length; ++i) {
            this.hudSlots[i] = new HudSlot();
         }

         this.hudSlots[0].x = 10;
         this.hudSlots[0].y = 8;
         this.hudSlots[0].text = super.game.texts[15][15];
      }

   }

   /**
    * While exitTimer is positive, draws full-height green bands centred on the player's screen x.
    * Bands start widest and darkest and get narrower and lighter; each is 2 * streak * (10 - i) px
    * wide, so at streak 3 the widths run from 60 down to 6.
    */
   public void drawFlash() {
      if (super.game.player.exitTimer > 0) {
         int streak = super.game.player.exitTimer;
         int intensity = 10;
         // Past 10 the band count drops by one per step, so from streak 20 on nothing is drawn.
         if (streak > 10) {
            intensity = 10 - (streak - 10);
         }

         int cx = -this.camera.pixelX + super.game.player.x + (super.game.player.width >> 1);
         super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);

         for(int i = 0; i < intensity; ++i) {
            super.graphics.setColor(i * 25, 255, i * 25);
            super.graphics.fillRect(cx - streak * (10 - i), 0, 2 * (streak * (10 - i)), super.screenHeight);
         }
      }

   }

   /**
    * Copies a 7x4 part of numberFont into the bottom-right corner; drawLevelIntro and
    * drawPendingMessage both add it.
    */
   public void drawCornerIcon() {
      this.drawImageClipped(this.numberFont, 1, 5, 7, 4, super.screenWidth - 8, super.screenHeight - 5);
   }

   /**
    * Draws the pending hint once and records it in shownMessage, which renderScene checks to stop
    * redrawing over the text.
    */
   public void drawPendingMessage() {
      if (this.pendingMessage != -1 && this.shownMessage != this.pendingMessage) {
         super.graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
         this.drawText(this.hudSlots[this.pendingMessage].text, 0, 0, 16777215, 4102);
         this.drawCornerIcon();
         this.shownMessage = this.pendingMessage;
      }

   }

   /**
    * The player field gets a 16x16 Sprite with no image; the character drawn in play is
    * game.player, created in loadResources.
    */
   public GameScreen2(Game core) {
      super(core);
      this.player = new Sprite(this, null, 16, 16, 0, 0, 0, null);
   }

   /**
    * One hint: a map cell (x, y), its text, and a used flag that checkHints sets so the hint fires
    * only once per setupHudItems call.
    */
   private class HudSlot {
      public int x;
      public int y;
      public boolean used;
      public String text;

      private HudSlot() {
      }

   }
}
