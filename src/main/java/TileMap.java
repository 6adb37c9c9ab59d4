/*
 * Keeps an off-screen image a tile or two larger than the view in each direction and uses it as a
 * ring buffer. The map position chooses which buffer cell holds the top-left visible tile, and
 * redrawTiles repaints only cells whose cached tile byte changed. paint copies the buffer to the
 * screen in up to four clipped pieces so the wrapped cells appear in order. setViewSize must run
 * before setMap, and setMap before positioning, because later calls use the buffer, cache and map
 * they set. setPosition wraps positions around the map edges, while scrollTo clamps them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	public static final int TILE_SIZE = 16;

	public byte[] tiles;
	public int mapWidth;
	public int mapHeight;
	public int tileX;
	public int tileY;
	public Image tileBuffer;
	public Graphics bufferGraphics;
	public byte[] cachedTiles;
	public int viewTilesW;
	public int viewTilesH;
	public int tileOffsetX;
	public int tileOffsetY;
	public Image tileset;
	public int tilesPerRow;
	public int pixelX;
	public int pixelY;
	public int viewWidth;
	public int viewHeight;

	public TileMap() {
	}

	public void setViewSize(int width, int height) {
		pixelY = 0;
		pixelX = 0;
		viewHeight = height;
		viewWidth = width;

		// One extra tile covers the partial tile exposed while scrolled; a size not divisible by
		// 16 needs two, so 176 gives 11+1 = 12 and 180 gives 11+2 = 13.
		int border = (width%TILE_SIZE==0) ? 1 : 2;
		viewTilesW = width/TILE_SIZE + border;

		border = (height%TILE_SIZE==0) ? 1 : 2;
		viewTilesH = height/TILE_SIZE + border;

		cachedTiles = new byte[viewTilesW*viewTilesH];
		tileBuffer = Image.createImage(viewTilesW * TILE_SIZE, viewTilesH * TILE_SIZE);
		bufferGraphics = tileBuffer.getGraphics();
	}

	public void setMap(byte[] map, int width, int height, Image tileset, int tilesPerRow) {
		tiles = map;
		mapWidth = width;
		mapHeight = height;
		this.tileset = tileset;
		this.tilesPerRow = tilesPerRow;
		tileX = 0;
		tileY = 0;
		tileOffsetX = 0;
		tileOffsetY = 0;

		// Marking every cell as -1 makes the following redraw repaint the buffer.
		for (int  i=0; i<cachedTiles.length; ++i) {
			cachedTiles[i] = (byte)-1;
		}
		redrawTiles();
	}

	/**
	 * Wraps x and y by whole map sizes, then derives tile and buffer cell: with viewTilesW 12, x =
	 * 400 gives tileX 25 and tileOffsetX 25 % 12 = 1.
	 */
	public void setPosition(int x, int y) {
		while (x<0) {
			x += mapWidth*TILE_SIZE;
		}
		for  ( ; y<0; y += mapHeight*TILE_SIZE) {
		}
		while (x>=mapWidth*TILE_SIZE) {
			x -= mapWidth*TILE_SIZE;
		}
		for (; y>=mapHeight*TILE_SIZE; y-=mapHeight*TILE_SIZE) {
		}
		pixelX = x;
		pixelY = y;
		tileX = x/TILE_SIZE;
		tileY = y/TILE_SIZE;
		tileOffsetX = x/TILE_SIZE%viewTilesW;
		tileOffsetY = y/TILE_SIZE%viewTilesH;
		redrawTiles();
	}

	public void scrollTo(int x, int y) {
		// Keeps the view inside the map: a 320-pixel map with a 176-pixel view allows x up to 144.
		if (x<0) {
			x = 0;
		} else if (x>=mapWidth*TILE_SIZE-viewWidth) {
			x = (mapWidth*TILE_SIZE-viewWidth);
		}
		if (y<0) {
			y = 0;
		} else if (y>=mapHeight*TILE_SIZE-viewHeight) {
			y = (mapHeight*TILE_SIZE-viewHeight);
		}
		setPosition(x, y);
	}

	/**
	 * Because scrollTo clamps, the point is centered only when it is far enough from the map
	 * edges.
	 */
	public void centerOn(int x, int y) {
		scrollTo(x-viewWidth/2, y-viewHeight/2);
	}

	// the buffer wraps around; only tiles that differ from the cache are redrawn
	public void redrawTiles() {
		bufferGraphics.setClip(0, 0, viewTilesW*TILE_SIZE, viewTilesH*TILE_SIZE);
		int cacheIndex = 0;
		// Buffer cell tileOffsetX holds tileX, so cell 0 holds the tile viewTilesW - tileOffsetX
		// columns further on, wrapped once into the map; rows work the same way.
		int col = tileX+(viewTilesW-tileOffsetX);
		int row = tileY+(viewTilesH-tileOffsetY);
		if (row<0) {
			row += mapHeight;
		}
		if (row>=mapHeight) {
			row -= mapHeight;
		}
		if (col<0) {
			col += mapWidth;
		}
		if (col>=mapWidth) {
			col -= mapWidth;
		}
		for (int tileRow=0; tileRow<viewTilesH; ++tileRow) {
			int startCol = 0;
			int end = tileOffsetX;
			// The buffer row that holds tileY is reached here, so the map row steps back a full
			// buffer height; rows above it hold tiles below the view.
			if (tileRow==tileOffsetY) {
				row -= viewTilesH;
				if (row<0) {
					row += mapHeight;
				}
			}
			// Pass 0 fills cells left of tileOffsetX and pass 1 the rest; between them col moves
			// back by viewTilesW, so the right-hand cells get the lower map columns.
			for (int pass=0; pass<2; ++pass) {
				for (int drawCol=startCol; drawCol<end; ++drawCol) {
					int mapIndex = row*mapWidth+col;
					if (++col>=mapWidth) {
						col -= mapWidth;
					}
					if (cachedTiles[cacheIndex++]!=tiles[mapIndex]) {
						int tileIndex = tiles[mapIndex];
						cachedTiles[cacheIndex-1] = (byte)tileIndex;
						// Tile bytes are signed, so values above 127 come back negative and are
						// shifted into 0..255.
						if (tileIndex<0) {
							tileIndex += 256;
						}
						// Clipping to one cell and drawing the whole tileset at an offset shows
						// just one tile: tile 5 with 4 per row sits at column 1, row 1, so the
						// image shifts left 16 and up 16.
						bufferGraphics.setClip(drawCol*TILE_SIZE, tileRow*TILE_SIZE, TILE_SIZE, TILE_SIZE);
						// Tiles not in GameScreen2.wallTiles get the tile from
						// GameScreen2.tileAtIndex for that map cell drawn first, with the map tile
						// drawn over it.
						if (!GameScreen2.contains(GameScreen2.wallTiles, tileIndex)) {
							byte wallType = GameScreen2.tileAtIndex(mapIndex);
							bufferGraphics.drawImage(tileset, drawCol*TILE_SIZE-wallType%tilesPerRow*TILE_SIZE,
									tileRow*TILE_SIZE-wallType/tilesPerRow*TILE_SIZE, 20);
						}
						bufferGraphics.drawImage(tileset, drawCol*TILE_SIZE-tileIndex%tilesPerRow*TILE_SIZE,
								tileRow*TILE_SIZE-tileIndex/tilesPerRow*TILE_SIZE, 20);
					}
				}
				if (pass==0) {
					if ((col-=viewTilesW)<0) {
						col += mapWidth;
					}
					startCol = end;
					end = viewTilesW;
				} else {
					if (++row>=mapHeight) {
						row -= mapHeight;
					}
				}
			}
		}
	}

	public void paint(Graphics graphics) {
		// The view starts tileOffsetX cells plus pixelX % 16 pixels into the buffer. The strip
		// from there to the buffer's right edge is rightWidth wide, and the rest comes from the
		// buffer's left edge. With viewWidth 176, viewTilesW 12, tileOffsetX 1 and offset 4,
		// rightWidth is 172 and restWidth 4.
		int offsetX = pixelX%TILE_SIZE;
		int offsetY = pixelY%TILE_SIZE;
		int rightWidth = (viewTilesW-tileOffsetX)*TILE_SIZE-offsetX;
		int bottomHeight = (viewTilesH-tileOffsetY)*TILE_SIZE-offsetY;
		int restWidth = viewWidth-rightWidth;
		int restHeight = viewHeight-bottomHeight;
		int leftX = -(tileOffsetX * TILE_SIZE)-offsetX;
		int topY = -(tileOffsetY * TILE_SIZE)-offsetY;
		if (tileOffsetY==0) {
			if (tileOffsetX==0) {
				graphics.setClip(0, 0, viewWidth, viewHeight);
				graphics.drawImage(tileBuffer, leftX, topY, 20);
			} else {
				graphics.setClip(0, 0, rightWidth, viewHeight);
				graphics.drawImage(tileBuffer, leftX, topY, 20);
				graphics.setClip(rightWidth, 0, restWidth, viewHeight);
				// Drawing the buffer at x = rightWidth puts its column 0 just after the right-hand
				// strip.
				graphics.drawImage(tileBuffer, rightWidth, topY, 20);
			}
		} else if (tileOffsetX==0) {
			graphics.setClip(0, 0, viewWidth, bottomHeight);
			graphics.drawImage(tileBuffer, leftX, topY, 20);
			graphics.setClip(0, bottomHeight, viewWidth, restHeight);
			graphics.drawImage(tileBuffer, leftX, bottomHeight, 20);
		} else {
			graphics.setClip(0, 0, rightWidth, bottomHeight);
			graphics.drawImage(tileBuffer, leftX, topY, 20);
			graphics.setClip(rightWidth, 0, restWidth, bottomHeight);
			graphics.drawImage(tileBuffer, rightWidth, topY, 20);
			graphics.setClip(0, bottomHeight, rightWidth, restHeight);
			graphics.drawImage(tileBuffer, leftX, bottomHeight, 20);
			graphics.setClip(rightWidth, bottomHeight, restWidth, restHeight);
			graphics.drawImage(tileBuffer, rightWidth, bottomHeight, 20);
		}
	}
}
