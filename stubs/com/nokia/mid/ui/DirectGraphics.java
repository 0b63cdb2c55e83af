/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API, which no registry serves.
 * It holds only the member that SpriteText calls; DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/**
	 * Draws width x height pixels of format 4444 (ARGB4444) from pixels at offset, scanlength
	 * apart, top-left at x, y. Manipulation 8192 flips horizontally and 16384 vertically.
	 */
	void drawPixels(short pixels[], boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format);
}
