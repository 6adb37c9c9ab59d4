package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, with the one call the game makes.
 */
public interface DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;

	public void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
