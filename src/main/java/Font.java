import javax.microedition.lcdui.Graphics;

/**
 * Draws the characters above 255 that SpriteText has no glyph part for, with the device's font.
 */
final class Font 
{
	final void drawChar(Graphics g, char c, int x, int y) {
		// TOP | LEFT anchors the glyph's top-left corner at x, y.
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
