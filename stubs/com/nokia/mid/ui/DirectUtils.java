/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API, which no registry serves.
 * It holds only the member that SpriteText calls: the DirectGraphics it returns converts the
 * pixels to ARGB and hands them on to MIDP as an RGB image. MicroEmulator's Graphics.drawRGB
 * writes into the target's pixels past the Graphics' translation, clip and alpha blending, so
 * the pixels go through Image.createRGBImage and drawImage, which MIDP defines alike.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawPixels(short pixels[], boolean transparency, int offset,
					int scanlength, int x, int y, int width, int height, int manipulation,
					int format) {
				// Pixels are always read as 4444 and rotations dropped; Nokia's DirectGraphics
				// honours format and rotation.
				int rgb[] = new int[width * height];
				for (int row = 0; row < height; row++) {
					int srcRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
					for (int column = 0; column < width; column++) {
						int srcColumn = (manipulation & 8192) != 0 ? width - 1 - column : column;
						int pixel = pixels[offset + srcRow * scanlength + srcColumn];
						// Each nibble moves to the low half of its byte; times 17 doubles it.
						int argb = ((pixel & 0xf000) << 12 | (pixel & 0xf00) << 8
								| (pixel & 0xf0) << 4 | pixel & 0xf) * 17;
						rgb[row * width + column] = transparency ? argb : argb | 0xff000000;
					}
				}
				graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
