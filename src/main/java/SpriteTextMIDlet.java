/*
 * Reads the whole /text.spr resource into memory, builds TextStyles' two styles from it as
 * separate SpriteText objects, and gives SpriteText a Font. Only then does it show a Canvas whose
 * paint draws parts, a palette change and text with them, because paint reads those static fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Starts SpriteText as the game does: loads the text sprites from the jar and draws parts and
 * text on a Canvas.
 */
public class SpriteTextMIDlet extends MIDlet 
{
	private byte paragraph[];

	protected void startApp() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			InputStream in = getClass().getResourceAsStream("/text.spr");
			int b;
			while ((b = in.read()) >= 0) {
				bytes.write(b);
			}
			in.close();
			// UTF-8 turns the one character above 255 into a multi-byte sequence inside the
			// paragraph bytes.
			this.paragraph = "The quick brown fox \u8df3 jumps over the lazy dog".getBytes("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		byte data[] = bytes.toByteArray();
		TextStyles.styleA = loadStyle(data);
		TextStyles.styleB = loadStyle(data);
		SpriteText.font = new Font();
		Display.getDisplay(this).setCurrent(new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0x406080);
				g.fillRect(0, 0, getWidth(), getHeight());
				// Each paint gets its own Graphics, so it is handed to SpriteText before any
				// drawing.
				SpriteText.setGraphics(g);
				SpriteText sprite = TextStyles.styleA;
				sprite.drawPart(4, 10, 10, 0);
				sprite.drawPart(4, 70, 10, 1);
				sprite.setPaletteIndex(1);
				sprite.drawPart(4, 90, 10, 0);
				// The palette index stays set on the sprite, so it goes back to 0 before the text.
				sprite.setPaletteIndex(0);
				sprite.drawText("Sprite text \u5b57", 10, 50, 0);
				TextStyles.styleB.drawBytesWrapped(SpriteTextMIDlet.this.paragraph, 10, 80, 0,
						getWidth() - 20, -1);
			}
		});
	}

	private SpriteText loadStyle(byte data[]) {
		SpriteText sprite = new SpriteText();
		sprite.load(data, 0);
		sprite.charParts = new byte[256];
		// Codes 'A' (65) to 'z' (122) take parts 0 to 3 in turn: 'A' gets 1, 'B' 2, 'a' 1. Other
		// codes stay 0.
		for (int c = 'A'; c <= 'z'; c++) {
			sprite.charParts[c] = (byte) (c % 4);
		}
		sprite.decodeFrames(0, 0, -1, -1);
		return sprite;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
