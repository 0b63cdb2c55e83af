/*
 * Checks SpriteText against MicroEmulator's headless J2SE device, which startDevice installs once.
 * Sprite files are assembled byte by byte by sprite, indexed and pngSprite, or read from the
 * shipped /text.spr. render draws them into a fresh white W x H image, and at probes its ARGB
 * pixels. Measurements and table lookups are compared with numbers traced from the same built
 * data. SpriteText keeps its Graphics, font, renderMode and wrapPending in static fields, so
 * render sets the Graphics before every draw, and tests that change renderMode or
 * TextStyles.styleB restore them in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class SpriteTextTest 
{
	private static final int W = 64;
	private static final int H = 48;
	/**
	 * Image.createImage gives a mutable image filled with white, so WHITE marks pixels no draw
	 * reached.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int RED = 0xFFFF0000;
	private static final int GREEN = 0xFF00FF00;
	private static final int BLUE = 0xFF0000FF;
	/** The placeholder's glyph border (palette 0) and fills (palette 1). */
	private static final int BORDER = 0xFF2244CC;
	private static final int YELLOW = 0xFFFFEE00;

	@BeforeClass
	public static void startDevice() {
		// Setup is skipped when a device already exists, so a second test class in the same JVM
		// reuses it.
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		J2SEDevice device = new J2SEDevice();
		device.init(new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();
			private final InputMethod input = new J2SEInputMethod();
			private final DisplayComponent component = new NoUiDisplayComponent();

			public DisplayComponent getDisplayComponent() {
				return this.component;
			}

			public InputMethod getDeviceInputMethod() {
				return this.input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return this.display;
			}

			public FontManager getDeviceFontManager() {
				return this.fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return null;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		DeviceFactory.setDevice(device);
	}

	/** Draws on a white W x H image and returns its ARGB pixels. */
	private static int[] render(Runnable draw) {
		// setGraphics must come before draw.run, since SpriteText draws through the Graphics it
		// was last given. getRGB with scanlength W fills the array row by row, the layout that at
		// reads.
		Image image = Image.createImage(W, H);
		SpriteText.setGraphics(image.getGraphics());
		draw.run();
		int pixels[] = new int[W * H];
		image.getRGB(pixels, 0, W, 0, 0, W, H);
		return pixels;
	}

	private static int at(int pixels[], int x, int y) {
		// Row-major index: (1, 21) is 21 * 64 + 1 = 1345.
		return pixels[y * W + x];
	}

	/**
	 * Writes the low count bytes of value, least significant first; out.write keeps only the low 8
	 * bits of each shift. For example 0x1000000 with count 4 gives 00 00 00 01.
	 */
	private static void le(ByteArrayOutputStream out, long value, int count) {
		for (int n = 0; n < count; n++) {
			out.write((int) (value >> 8 * n));
		}
	}

	/**
	 * Writes a 2-byte item count, then the lists column by column: every item's first value, then
	 * every item's second, and so on. Children {0,0,0,0} and {1,5,1,0} give 02 00, 0 1, 0 5, 0 1,
	 * 0 0.
	 */
	private static void lists(ByteArrayOutputStream out, int items[][], int columns) {
		le(out, items.length, 2);
		for (int column = 0; column < columns; column++) {
			for (int item[] : items) {
				out.write(item[column]);
			}
		}
	}

	/**
	 * Sprite file bytes: frames {width, height[, srcX, srcY]} (version 1 when they carry a
	 * source), part children {frame, dx, dy, flags}, part child counts, cells {frame, pixel, x, y,
	 * flags}, row cell counts, the format flags and the block behind them.
	 */
	private static byte[] sprite(int frames[][], int children[][], int parts[], int cells[][],
			int rows[], int format, byte block[]) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Frames with four values carry a source position, and the leading version byte says so.
		boolean sourced = frames[0].length > 2;
		out.write(sourced ? 1 : 0);
		le(out, frames.length, 2);
		// Index (column + 2) % 4 writes source columns before size columns. Sourced frames run
		// columns 0 to 3 and write srcX, srcY, width, height; plain frames start at column 2 and
		// write only width and height.
		for (int column = sourced ? 0 : 2; column < 4; column++) {
			for (int frame[] : frames) {
				out.write(frame[(column + 2) % 4]);
			}
		}
		lists(out, children, 4);
		le(out, parts.length, 2);
		for (int count : parts) {
			out.write(count);
		}
		lists(out, cells, 5);
		le(out, rows.length, 2);
		for (int count : rows) {
			out.write(count);
		}
		// An empty list with a zero 2-byte count sits between the row counts and the format.
		le(out, 0, 2);
		le(out, format, 4);
		out.write(block, 0, block.length);
		return out.toByteArray();
	}

	/** The block of format 0x1000000: palettes of entrySize-byte entries, then the frames. */
	private static byte[] indexed(int colorFormat, int entrySize, long palettes[][], int encoding,
			int frames[][]) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, colorFormat, 2);
		// The entry count comes from the first palette, so every palette must have as many
		// entries.
		out.write(palettes.length);
		out.write(palettes[0].length);
		for (long palette[] : palettes) {
			for (long entry : palette) {
				le(out, entry, entrySize);
			}
		}
		le(out, encoding, 2);
		// Each frame's bytes are preceded by their length in two bytes.
		for (int frame[] : frames) {
			le(out, frame.length, 2);
			for (int b : frame) {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Frame 0 is 3x2, red at its top-left and green elsewhere; frame 1 is 1x1 blue. Part 0 holds
	 * frame 0; part 1 holds frame 1 at (5, 1) and part 0 mirrored at (2, 3). Row 0 has cells of
	 * part 1 at (4, 2) flipped vertically and of part 0; row 1 one cell.
	 */
	private static SpriteText shapes(boolean decode) {
		// Under encoding 22018, frame 0's bytes 1, 2, 2, 2, 2, 2 are one palette index per pixel,
		// as the 22018 cases below expect: one red pixel, then five greens.
		SpriteText sprite = new SpriteText();
		sprite.load(sprite(new int[][] { { 3, 2 }, { 1, 1 } },
				new int[][] { { 0, 0, 0, 0 }, { 1, 5, 1, 0 }, { 0, 2, 3, 17 } }, new int[] { 1, 2 },
				new int[][] { { 1, 7, 4, 2, 2 }, { 0, 9, 0, 0, 0 }, { 1, 5, 0, 0, 0 } },
				new int[] { 2, 1 }, 0x1000000,
				indexed(0x8888, 4, new long[][] { { 0, RED, GREEN, BLUE },
						{ 0, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF00 } }, 22018,
						new int[][] { { 1, 2, 2, 2, 2, 2 }, { 3 } })), 0);
		// Leaving the frames undecoded lets a test compare the drawing path that works without
		// built images.
		if (decode) {
			sprite.decodeFrames(0, 0, -1, -1);
		}
		return sprite;
	}

	/** The placeholder that the MIDlet ships; 'b' is glyph part 1, every other code part 0. */
	private static SpriteText placeholder() throws Exception {
		InputStream in = SpriteTextTest.class.getResourceAsStream("/text.spr");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		SpriteText sprite = new SpriteText();
		sprite.load(out.toByteArray(), 0);
		// A fresh zeroed table maps every byte code to part 0 until 'b' is set.
		sprite.charParts = new byte[256];
		sprite.charParts['b'] = 1;
		sprite.decodeFrames(0, 0, -1, -1);
		return sprite;
	}

	private static byte[] utf8(String text) throws Exception {
		return text.getBytes("UTF-8");
	}

	@Test
	public void loadsAndBuildsFrameImagesPerPalette() throws Exception {
		final SpriteText sprite = placeholder();
		// Palette 1 reuses palette 0's image of frame 0 only; frame 1 is decoded in palette 1.
		sprite.decodeFrames(1, 0, 0, 0);
		int pixels[] = render(() -> {
			sprite.drawPart(0, 0, 0, 0);
			sprite.setPaletteIndex(1);
			sprite.drawPart(0, 10, 0, 0);
			sprite.drawPart(1, 20, 0, 0);
		});
		// The draws sit 10 pixels apart and each check is one pixel of one draw, so x 1 and 11
		// show palette 0's and palette 1's frame 0 alike.
		assertEquals(BORDER, at(pixels, 1, 0));
		assertEquals(BORDER, at(pixels, 11, 0));
		assertEquals(0xFFCC0000, at(pixels, 21, 0));
		assertEquals(YELLOW, at(pixels, 22, 1));
	}

	/**
	 * Draws part 1 plain at (10, 10), part 1 with flag 1 at (20, 10), and row 0's first cell at
	 * (30, 20).
	 */
	private static int[] drawShapes(final SpriteText sprite) {
		return render(() -> {
			sprite.drawPart(1, 10, 10, 0);
			sprite.drawPart(1, 20, 10, 1);
			sprite.drawCell(0, 0, 30, 20, 0);
		});
	}

	@Test
	public void drawsPartsNestedPartsAndCellsWithFlips() {
		int pixels[] = drawShapes(shapes(true));
		// Plain part 1: frame 1 at (5, 1) puts blue at (15, 11). The mirrored part 0 at dx 2 spans
		// x 9 to 11 on row 13, with red moved to its right end at 11.
		assertEquals(BLUE, at(pixels, 15, 11));
		assertEquals(GREEN, at(pixels, 9, 13));
		assertEquals(RED, at(pixels, 11, 13));
		// Flag 1 mirrors the whole part: blue moves to 20 - 5 - 1 = 14. The nested part 0 is
		// mirrored twice, so it spans x 18 to 20 with red back on the left at 18.
		assertEquals(BLUE, at(pixels, 14, 11));
		assertEquals(RED, at(pixels, 18, 13));
		// The cell puts part 1 at (34, 22) flipped vertically: blue lands at x 39, y 22 - 1 - 1 =
		// 20. Part 0 lands on rows 17 and 18, with red on the lower row and mirrored to x 35.
		assertEquals(BLUE, at(pixels, 39, 20));
		assertEquals(RED, at(pixels, 35, 18));
		assertEquals(GREEN, at(pixels, 33, 17));
		// Without built images the frames go through DirectGraphics, pixel for pixel alike.
		assertArrayEquals(pixels, drawShapes(shapes(false)));
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte data[]) {
		// PNG chunk length and CRC are big-endian, hence the reversed bytes handed to the
		// little-endian le.
		le(png, Integer.reverseBytes(data.length), 4);
		png.write(type.getBytes(), 0, 4);
		png.write(data, 0, data.length);
		le(png, Integer.reverseBytes(crc(type, data)), 4);
	}

	private static int crc(String type, byte data[]) {
		CRC32 crc = new CRC32();
		// CRC-32 runs over the type, then the data, as PNG defines it.
		crc.update(type.getBytes());
		crc.update(data);
		return (int) crc.getValue();
	}

	/**
	 * A version 1 sprite of format 0x20000000: one 4x2 PNG of indices 1 2 3 0 / 1 1 3 3 in two
	 * palettes, frames 0 and 1 its left and right halves, part 0 both, frame 1 at dx 3.
	 */
	private static byte[] pngSprite() throws Exception {
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
		// Each 4-pixel row of 8-bit indices is preceded by filter byte 0, so these ten bytes hold
		// rows 1 2 3 0 and 1 1 3 3.
		deflater.write(new byte[] { 0, 1, 2, 3, 0, 0, 1, 1, 3, 3 });
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(new byte[] { -119, 'P', 'N', 'G', 13, 10, 26, 10 });
		// Width 4, height 2, bit depth 8, colour type 3 (palette), and zero for the remaining
		// fields.
		chunk(header, "IHDR", new byte[] { 0, 0, 0, 4, 0, 0, 0, 2, 8, 3, 0, 0, 0 });
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		chunk(data, "IDAT", idat.toByteArray());
		chunk(data, "IEND", new byte[0]);
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		block.write(new byte[] { 2, 4 });
		// The size of IDAT and IEND together, as two bytes.
		le(block, data.size(), 2);
		header.write(new byte[] { 0, 0, 0, 12, 'P', 'L', 'T', 'E' });
		block.write(header.toByteArray());
		block.write(new byte[] { 0, 0, 0, 4, 't', 'R', 'N', 'S' });
		block.write(data.toByteArray());
		byte alpha[] = { 0, -1, -1, -1 };
		int palettes[][] = { { 0, RED, GREEN, BLUE }, { 0, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFF00 } };
		// Each palette carries its RGB entries with their PLTE CRC, one alpha byte, and a CRC over
		// all four tRNS bytes. Index 0's alpha is 0, which is why the expected pixels below are
		// white where index 0 falls.
		for (int palette[] : palettes) {
			byte entries[] = new byte[12];
			for (int entry = 0; entry < 4; entry++) {
				// PLTE takes only red, green and blue, so the top byte of each colour is dropped.
				entries[entry * 3] = (byte) (palette[entry] >> 16);
				entries[entry * 3 + 1] = (byte) (palette[entry] >> 8);
				entries[entry * 3 + 2] = (byte) palette[entry];
			}
			block.write(1);
			block.write(entries);
			le(block, Integer.reverseBytes(crc("PLTE", entries)), 4);
			block.write(alpha, 0, 1);
			le(block, Integer.reverseBytes(crc("tRNS", alpha)), 4);
		}
		// Source x 0 and 2 split the 4-wide image into two 2x2 frames. Frame 1 at dx 3 leaves
		// column 2 of the drawing untouched.
		return sprite(new int[][] { { 2, 2, 0, 0 }, { 2, 2, 2, 0 } },
				new int[][] { { 0, 0, 0, 0 }, { 1, 3, 0, 0 } }, new int[] { 2 }, new int[0][],
				new int[0], 0x20000000, block.toByteArray());
	}

	/**
	 * Palette 0 is drawn at y 0 and palette 1 at y 4. The index goes back to 0 so the sprite can
	 * be drawn again with the same result.
	 */
	private static int[] drawPng(final SpriteText sprite) {
		return render(() -> {
			sprite.drawPart(0, 0, 0, 0);
			sprite.setPaletteIndex(1);
			sprite.drawPart(0, 0, 4, 0);
			sprite.setPaletteIndex(0);
		});
	}

	@Test
	public void drawsPngPerPaletteSprites() throws Exception {
		SpriteText sprite = new SpriteText();
		sprite.load(pngSprite(), 0);
		int pixels[] = drawPng(sprite);
		// Columns 0 and 1 are frame 0, column 2 the gap, and columns 3 and 4 frame 1. The third
		// expected row is checked at y 4, the first row of the palette 1 draw.
		int expected[][] = { { RED, GREEN, WHITE, BLUE, WHITE }, { RED, RED, WHITE, BLUE, BLUE },
				{ 0xFF00FFFF, 0xFFFF00FF, WHITE, 0xFFFFFF00, WHITE } };
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 5; x++) {
				assertEquals(expected[y][x], at(pixels, x, y == 2 ? 4 : y));
			}
		}
	}

	@Test
	public void measuresPartsCellsAndFrames() {
		SpriteText sprite = shapes(true);
		int bounds[] = new int[4];
		// Bounds are min x, min y, then exclusive max x and y: part 1 at (10, 10) covers pixels x
		// 9 to 15 and y 11 to 14, as in the drawing test.
		sprite.measurePart(bounds, 1, 10, 10, 0);
		assertArrayEquals(new int[] { 9, 11, 16, 15 }, bounds);
		sprite.measureFrame(bounds, 0, 4, 5, 0);
		assertArrayEquals(new int[] { 4, 5, 7, 7 }, bounds);
		sprite.measureCell(bounds, 0, 0, 30, 20, 0);
		assertArrayEquals(new int[] { 33, 17, 40, 21 }, bounds);
		// The same part measured from its origin: 16 - 9 = 7 wide and 15 - 11 = 4 high, starting
		// at -1, 1.
		assertEquals(7, sprite.getPartWidth(1));
		assertEquals(4, sprite.getPartHeight(1));
		assertEquals(-1, sprite.getPartMinX(1));
		assertEquals(1, sprite.getPartMinY(1));
	}

	@Test
	public void readsTheTables() throws Exception {
		SpriteText sprite = shapes(true);
		// Row 0 owns cells 0 and 1 and row 1 starts at cell 2, so 9 is cell 1's second value and 5
		// is cell 2's.
		assertEquals(9, sprite.getCellPixel(0, 1));
		assertEquals(5, sprite.getCellPixel(1, 0));
		assertEquals(1, sprite.getRowValue(1));
		// Part 1's children begin at child 1, after part 0's single child, so its second child is
		// {0, 2, 3, 17}.
		assertEquals(2, sprite.getPartDx(1, 1));
		assertEquals(3, sprite.getPartDy(1, 1));
		assertEquals(0, sprite.getCellFrame(0, 1));
		SpriteText text = placeholder();
		text.setTopOffset(4);
		assertEquals(10, text.layoutHeight(utf8("a"), -1, -1));
	}

	/**
	 * The timeout fails the test instead of letting a layout that never ends hang the run.
	 */
	@Test(timeout = 10000)
	public void laysOutText() throws Exception {
		SpriteText text = placeholder();
		byte words[] = utf8("aa bb cc");
		assertEquals(34, text.layoutWidth(words));
		// 42 is three lines of 14 at width 12; the 14 matches the textHeight checked below.
		assertEquals(42, text.layoutHeight(words, 12, -1));
		// A word wider than the line is split where it overflows.
		assertEquals(56, text.layoutHeight(utf8("aaaaaaa"), 10, -1));
		// Capping at 28 keeps two of the three lines.
		assertEquals(28, text.layoutHeight(words, 12, 28));
		assertEquals(13, text.layoutUsedLineHeight(utf8("a")));
		assertEquals(0, text.layoutUsedLineHeight(utf8(" ")));
		assertEquals(3, text.countOverflowLines(utf8("aa\nbb cc"), 0, 12, -1));
		// Offset 2 and length 2 cover the "aa" after the two newlines.
		assertTrue(text.layoutBytes(utf8("\n\naa"), 2, 2, 0, -1, -1));
		assertEquals(14, SpriteText.textHeight);
		// A length past the data fails.
		assertFalse(text.layoutBytes(utf8("\n\naa"), 2, 3, 0, -1, -1));
	}

	@Test
	public void drawsText() throws Exception {
		final SpriteText text = placeholder();
		final byte words[] = utf8("aa\nbb cc");
		int pixels[] = render(() -> {
			text.drawText("ab", 0, 20, 0);
			// The first page holds one line, the second the two lines after it.
			text.drawBytesWrapped(words, 30, 0, 0, 12, 14);
			assertFalse(text.isFinished());
			text.setRemainingLines(1);
			text.drawBytesWrapped(words, 30, 20, 0, 12, 28);
			assertTrue(text.isFinished());
		});
		// "ab" at (0, 20) reaches x 8 and stops before 9.
		assertEquals(BORDER, at(pixels, 1, 21));
		assertEquals(BORDER, at(pixels, 5, 21));
		assertEquals(BORDER, at(pixels, 8, 21));
		assertEquals(WHITE, at(pixels, 9, 21));
		assertEquals(BORDER, at(pixels, 35, 1));
		// Nothing is drawn at y 15, so the first page stopped after one line. The second call
		// starts at y 20, and (35, 35) lies on its next line, 14 lower.
		assertEquals(WHITE, at(pixels, 31, 15));
		assertEquals(BORDER, at(pixels, 31, 21));
		assertEquals(BORDER, at(pixels, 39, 21));
		assertEquals(WHITE, at(pixels, 40, 21));
		assertEquals(BORDER, at(pixels, 35, 35));

		// A character above 255 goes through Font: outline, then fill, in styleB's colours.
		TextStyles.styleB = text;
		SpriteText.font = new Font();
		try {
			final byte square[] = utf8("a\u25a0");
			pixels = render(() -> text.drawBytes(square, 0, 20, 0));
		} finally {
			TextStyles.styleB = null;
		}
		assertEquals(BORDER, at(pixels, 1, 18));
		// Pixels are counted rather than probed at fixed spots, because the device font decides
		// where the outline and fill fall.
		int fill = 0;
		int outline = 0;
		for (int pixel : pixels) {
			fill += pixel == 0xFFFFFF00 ? 1 : 0;
			outline += pixel == 0xFFFF0000 ? 1 : 0;
		}
		assertTrue(fill > 0 && outline > 0);
	}

	@Test
	public void choosesAPalette() {
		final SpriteText sprite = shapes(true);
		sprite.setPaletteIndex(1);
		assertEquals(1, sprite.getPaletteIndex());
		// At or past paletteCount the palette stays.
		sprite.setPaletteIndex(2);
		assertEquals(1, sprite.getPaletteIndex());
		int pixels[] = render(() -> sprite.drawPart(0, 0, 0, 0));
		// Index 1 of palette 1 is 0xFF00FFFF, the top-left pixel of frame 0.
		assertEquals(0xFF00FFFF, at(pixels, 0, 0));
	}

	@Test
	public void releasesMemory() {
		final SpriteText sprite = shapes(true);
		// Each release is checked by the NullPointerException that the next draw or lookup throws.
		// Palette 0's built images still draw after releaseRawData.
		sprite.releaseRawData();
		final Runnable part = () -> sprite.drawPart(0, 0, 0, 0);
		assertEquals(RED, render(part)[0]);
		// Frames are no longer decoded: palette 1 has nothing to draw.
		sprite.decodeFrames(1, 0, -1, -1);
		sprite.setPaletteIndex(1);
		assertThrows(NullPointerException.class, () -> render(part));
		sprite.setPaletteIndex(0);
		sprite.releaseFirstImage(0);
		assertThrows(NullPointerException.class, () -> render(part));
		sprite.releaseTables();
		assertThrows(NullPointerException.class, () -> sprite.getPartWidth(0));
	}

	@Test
	public void marksFrameUseInRenderMode3() {
		SpriteText sprite = shapes(false);
		SpriteText.renderMode = 3;
		// renderMode is static, so the finally restores 0 for other tests.
		try {
			// Each frame gets one bit per flip: 1 plain, 2 mirrored, 4 flipped vertically, 8 both,
			// which the array checked below bears out.
			sprite.drawPart(1, 0, 0, 0);
			sprite.drawCell(0, 0, 0, 0, 0);
		} finally {
			SpriteText.renderMode = 0;
		}
		// Frame 1 is drawn unflipped and flipped vertically, frame 0 mirrored and turned round.
		assertArrayEquals(new byte[] { 2 | 8, 1 | 4 }, sprite.frameUsage);
	}

	@Test
	public void decodesEveryColorFormatAndPixelEncoding() {
		long argb[] = { 0, 0xFF112233, 0xFF4455AA, 0xFFCCDDEE };
		// 4444 entries widen by repeating each nibble, so 0xF123 becomes 0xFF112233. 565 entries
		// shift each channel up: 0x8A20 splits into 17, 17, 0 and gives 0x88, 0x44, 0x00.
		long argb4444[] = { 0, 0xF123, 0xF45A, 0xFCDE };
		long rgb565[] = { 0xF81F, 0x8A20, 0x0440, 0x0011 };
		// Index 0 is expected to show the white background in every case, even for the 565 entry
		// 0xF81F.
		int colors565[] = { WHITE, 0xFF884400, 0xFF008800, 0xFF000088 };
		int colors[] = { WHITE, 0xFF112233, 0xFF4455AA, 0xFFCCDDEE };
		int indices[] = { 1, 2, 3, 0, 1, 2 };
		// { colour format, palette, encoding, the 3x2 frame's bytes, its indices }
		Object cases[][] = { { 0x8888, argb, 22018, new int[] { 1, 2, 3, 0, 1, 2 }, indices },
				{ 0x4444, argb4444, 22018, new int[] { 1, 2, 3, 0, 1, 2 }, indices },
				{ 0x6505, rgb565, 22018, new int[] { 1, 2, 3, 0, 1, 2 }, indices },
				{ 0x8888, argb, 25840, new int[] { 0x09, 0x06, 0x03 }, new int[] { 1, 1, 1, 2, 2, 3 } },
				{ 0x8888, argb, 10225, new int[] { 0x83, 1, 2, 0x82, 3 }, new int[] { 1, 1, 1, 2, 3, 3 } },
				{ 0x8888, argb, 22258, new int[] { 3, 1, 0x83, 2, 3, 0 }, new int[] { 1, 1, 1, 2, 3, 0 } },
				{ 0x8888, argb, 5632, new int[] { 0x12, 0x30, 0x12 }, indices },
				{ 0x8888, argb, 2048, new int[] { 0x29, 0x82, 0x80 }, indices },
				{ 0x8888, argb, 1024, new int[] { 0x6C, 0x60 }, indices },
				{ 0x8888, argb, 512, new int[] { 0xB0 }, new int[] { 1, 0, 1, 1, 0, 0 } } };
		for (Object row[] : cases) {
			int format = (Integer) row[0];
			// One 3x2 frame in one palette; 8888 entries take four bytes, the others two.
			byte data[] = sprite(new int[][] { { 3, 2 } }, new int[][] { { 0, 0, 0, 0 } },
					new int[] { 1 }, new int[0][], new int[0], 0x1000000,
					indexed(format, format == 0x8888 ? 4 : 2, new long[][] { (long[]) row[1] },
							(Integer) row[2], new int[][] { (int[]) row[3] }));
			// Each case is drawn twice, first undecoded and then after decodeFrames, against the
			// same colours.
			for (int decode = 0; decode < 2; decode++) {
				final SpriteText sprite = new SpriteText();
				sprite.load(data, 0);
				if (decode == 1) {
					sprite.decodeFrames(0, 0, -1, -1);
				}
				int pixels[] = render(() -> sprite.drawPart(0, 0, 0, 0));
				// Pixel n sits at (n % 3, n / 3) in the 3x2 frame.
				for (int n = 0; n < 6; n++) {
					int index = ((int[]) row[4])[n];
					assertEquals(format + "/" + row[2] + " pixel " + n,
							format == 0x6505 ? colors565[index] : colors[index],
							at(pixels, n % 3, n / 3));
				}
			}
		}
	}

	@Test
	public void loadsFromAnOffsetAndLongAnimations() throws Exception {
		byte png[] = pngSprite();
		byte buffer[] = new byte[png.length + 5];
		// The same bytes placed five bytes into a larger buffer must draw exactly as when loaded
		// at offset 0.
		System.arraycopy(png, 0, buffer, 5, png.length);
		SpriteText sprite = new SpriteText();
		sprite.load(buffer, 5);
		SpriteText whole = new SpriteText();
		whole.load(png, 0);
		assertArrayEquals(drawPng(whole), drawPng(sprite));

		// Rows after one of 128 or more cells still find their first cell.
		int cells[][] = new int[131][];
		for (int cell = 0; cell < cells.length; cell++) {
			// Cell n names frame n, so the frame read back shows which cell a row starts at: row 1
			// begins after row 0's 130 cells.
			cells[cell] = new int[] { cell, 0, 0, 0, 0 };
		}
		sprite = new SpriteText();
		sprite.load(sprite(new int[][] { { 1, 1 } }, new int[0][], new int[0], cells,
				new int[] { 130, 1 }, 0, new byte[0]), 0);
		assertEquals(130, sprite.getCellFrame(1, 0));
	}

	@Test
	public void cullsOnlyFramesOutsideTheClip() {
		final SpriteText sprite = shapes(true);
		int pixels[] = render(() -> {
			// The clip covers x and y 10 to 19. Part 0 at (8, 9) covers x 8 to 10 and y 9 to 10,
			// crossing the clip's corner; at (19, 19) only its top-left red pixel is inside.
			SpriteText.graphics.setClip(10, 10, 10, 10);
			sprite.drawPart(0, 8, 9, 0);
			sprite.drawPart(0, 19, 19, 0);
		});
		// (10, 10) is the first draw's bottom-right green pixel; (9, 10) lies outside the clip.
		assertEquals(GREEN, at(pixels, 10, 10));
		assertEquals(WHITE, at(pixels, 9, 10));
		assertEquals(RED, at(pixels, 19, 19));
	}

	@Test(timeout = 10000)
	public void alignsGapsAndWrapsText() throws Exception {
		final SpriteText text = placeholder();
		// Flags 1 centre, 8 right, 2 middle, 32 bottom: where the top-left of "a" lands.
		final int flags[] = { 0, 1, 8, 2, 32 };
		// Flag 0 puts the glyph border at (21, 21), one pixel in. Centring moves it 2 left and
		// right alignment 4, for a glyph 4 wide; middle and bottom move it up 7 and 14, half and
		// all of a 14-pixel line.
		int corners[][] = { { 21, 21 }, { 19, 21 }, { 17, 21 }, { 21, 14 }, { 21, 7 } };
		for (int n = 0; n < flags.length; n++) {
			final int flag = flags[n];
			int pixels[] = render(() -> text.drawText("a", 20, 20, flag));
			assertEquals(BORDER, at(pixels, corners[n][0], corners[n][1]));
			// The pixel up and to the left of each corner stays white, so each corner is the
			// glyph's real edge.
			assertEquals(WHITE, at(pixels, corners[n][0] - 1, corners[n][1] - 1));
		}
		// A narrow glyph before a wide one leaves 2 more pixels.
		assertEquals(4 + 2 + 14, text.layoutWidth(utf8("a\u25a0")));
		// wrapPending lets a line break at any character, for one draw.
		SpriteText.wrapPending = true;
		// Five 'a's at width 10 give 42, three lines of 14.
		assertEquals(42, text.layoutHeight(utf8("aaaaa"), 10, -1));
		render(() -> text.drawText("a", 0, 0, 0));
		assertFalse(SpriteText.wrapPending);
	}
}
