/*
 * Loads a packed sprite resource and draws it, and also lays out and draws text. The resource
 * holds frame sizes, parts built from frames and other parts, rows of placed cells, and either
 * indexed pixel data or palette-patched PNG images. load parses the byte stream into parallel
 * arrays and prefix-sum offset tables, and decodeFrames may then turn frames into Images for each
 * palette. Drawing goes drawCell, then drawPart, then drawFrame, composing mirror and rotate flags
 * with XOR. The same traversal measures bounds or records frame usage, depending on the static
 * renderMode. Text goes through layoutText, which fills static glyph arrays and size statics
 * shared by all instances, so a layout's results hold only until the next layout call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteText 
{
	/**
	 * Number of remap tables initFrameCache allocates; drawFrame remaps frame numbers through the
	 * table at cacheIndex when one is set.
	 */
	private static final int MAX_CACHE_SIZE = 25;

	/**
	 * Target of drawing; setGraphics sets it together with directGraphics and must run before
	 * anything is drawn.
	 */
	public static Graphics graphics;
	private static DirectGraphics directGraphics;
	/**
	 * Indexed by the flip/rotate flag bits (bit 0 mirrors horizontally, bit 1 vertically, bit 2
	 * rotates). Values are the MIDP Sprite transforms.
	 */
	private static int[] transformMap = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
			Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270 };
	/**
	 * Widest finished line of the last layout, read back by layoutWidth.
	 */
	private static int maxLineWidth;
	/**
	 * During layout, the y of the current line; after layout, the total height minus topOffset.
	 */
	static int textHeight;
	/**
	 * Glyphs produced by the last layoutText call; drawLayout draws this many and also uses it to
	 * skip lines.
	 */
	private static int charCount;
	/**
	 * LINE_HEIGHT once the last layout placed a visible glyph, otherwise 0.
	 */
	private static int usedLineHeight;
	/**
	 * Per-glyph layout results with room for 600 glyphs: position relative to the text origin, the
	 * part index or character to draw, and the code that decides between font and part drawing.
	 */
	private static short glyphX[] = new short[600];
	private static short glyphY[] = new short[600];
	private static short glyphChars[] = new short[600];
	private static int glyphCodes[] = new int[600];
	/**
	 * When true, every character position becomes a wrap opportunity, not only spaces; drawLayout
	 * clears it after each draw.
	 */
	static boolean wrapPending = false;
	/**
	 * Maps character codes below 255 to the part used to draw them; layout measures these parts
	 * for widths.
	 */
	byte charParts[];
	private int topOffset;
	/**
	 * While above 0, each layoutText call stops at the first line end and returns false, which
	 * drawLayout uses to skip leading lines.
	 */
	private int remainingLines;
	/**
	 * Set false when the maxLines limit cuts text off before its end.
	 */
	private boolean finished = true;
	/**
	 * Spaces and text newlines passed on the current line; added to charCount to find where the
	 * next line starts.
	 */
	private int spaceCount;
	public static Font font = null;
	/**
	 * Each line advances the text height by LINE_HEIGHT + 1, which is 14 pixels here.
	 */
	private static int LINE_HEIGHT = 13;
	private static int fontSize = 13;
	/**
	 * Scratch output of getFrame, shared by all instances and overwritten on each decode; it holds
	 * 8192 pixels.
	 */
	private static short pixelBuffer[] = new short[8192];
	private int frameCount;
	/**
	 * Present only in version 1 data: each frame's source position inside the single image per
	 * palette built by readRawImages.
	 */
	private byte frameSrcX[];
	private byte frameSrcY[];
	private byte frameWidths[];
	private byte frameHeights[];
	/**
	 * Child count per part and index of its first child in the part record arrays.
	 */
	private byte partCounts[];
	short partOffsets[];
	/**
	 * Low 8 bits of a child's index; bits 6 and 7 of the child's flags supply two more.
	 */
	byte partFrame[];
	private byte partDx[];
	private byte partDy[];
	/**
	 * Child flag bits: 0 to 3 are XORed into the transform, bit 4 marks a nested part, bits 6 and
	 * 7 extend the index.
	 */
	private byte partFlags[];
	/**
	 * Cell count per row, and each row's first cell index.
	 */
	private byte rowData[];
	private short rowOffsets[];
	byte cellFrames[];
	private byte cellPixels[];
	private byte cellX[];
	private byte cellY[];
	byte cellFlags[];
	/**
	 * Per frame, a bitmask of the transforms it was drawn with, bit (flags & 7), filled in
	 * renderMode 3.
	 */
	byte frameUsage[];
	private short[][] frameCache;
	private int cacheIndex;
	/**
	 * Bit 0x1000000 selects indexed pixel data and bit 0x20000000 selects palette-patched images;
	 * both may be set.
	 */
	private int formatFlags;
	/**
	 * Int ARGB palettes feed createRGBImage; the short palettes hold ARGB4444 for drawPixels.
	 */
	private int[][] palettes;
	private short[][] shortPalettes;
	private byte rawFrames[][];
	int paletteCount;
	private int paletteSize;
	/**
	 * Palette used by drawing and decoding.
	 */
	private int paletteIndex;
	private boolean hasAlpha;
	private short pixelFormat;
	/**
	 * Index bits and run-length shift for pixel format 25840, computed in readPalettes.
	 */
	private int indexMask;
	private int indexShift;
	/**
	 * Concatenated frame pixel data; in the raw-image path it briefly holds the image buffer.
	 */
	byte pixelData[];
	int pixelRowOffsets[];
	/**
	 * Images indexed by palette and frame; the raw-image path holds one image per palette that all
	 * frames are cut from.
	 */
	private Image frameImages[][];
	/**
	 * 0 draws with clip culling, 1 measures bounds, 3 records frame usage; other values draw
	 * without the clip test.
	 */
	static int renderMode = 0;
	/**
	 * Bounds grown by drawFrame in measure mode and read back by the measure methods.
	 */
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;

	/**
	 * Sections are read in fixed order, each starting with a little-endian 16-bit count; bytes
	 * 0x2C 0x01 give 44 + 256 = 300. A section with count 0 leaves its arrays null. Sections carry
	 * no length, so skipping or reordering a read shifts every later field.
	 */
	final void load(byte[] data, int pos) {
		byte version = data[pos++];
		int lo = data[pos++] & 0xff;
		int hi = (data[pos++] & 0xff) << 8;
		this.frameCount = lo + hi;

		int count;
		int partCount;
		if (this.frameCount > 0) {
			// Version 1 adds per-frame source x and y, which drawFrame uses to cut regions out of
			// the shared image.
			if (version == 1) {
				this.frameSrcX = new byte[this.frameCount];
				this.frameSrcY = new byte[this.frameCount];
				System.arraycopy(data, pos, this.frameSrcX, 0,
						this.frameCount);
				int offset = pos + this.frameCount;
				System.arraycopy(data, offset, this.frameSrcY, 0,
						this.frameCount);
				pos = offset + this.frameCount;
			}
			this.frameWidths = new byte[this.frameCount];
			this.frameHeights = new byte[this.frameCount];
			this.frameUsage = new byte[this.frameCount];
			System.arraycopy(data, pos, this.frameWidths, 0, this.frameCount);
			pos += this.frameCount;
			System.arraycopy(data, pos, this.frameHeights, 0, this.frameCount);
			pos += this.frameCount;
		}

		lo = data[pos++] & 0xff;
		hi = (data[pos++] & 0xff) << 8;
		count = lo + hi;
		if (count > 0) {
			// Child records are stored column by column, one whole array per field, not
			// interleaved.
			this.partFrame = new byte[count];
			this.partDx = new byte[count];
			this.partDy = new byte[count];
			this.partFlags = new byte[count];
			System.arraycopy(data, pos, this.partFrame, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.partDx, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.partDy, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.partFlags, 0, count);
			pos += count;
		}

		lo = data[pos++] & 0xff;
		hi = (data[pos++] & 0xff) << 8;
		partCount = lo + hi;
		if (partCount > 0) {
			this.partCounts = new byte[partCount];
			this.partOffsets = new short[partCount];
			System.arraycopy(data, pos, this.partCounts, 0, partCount);
			pos += partCount;
			// A prefix sum turns child counts into first-child indices: counts {2, 3, 1} give
			// offsets {0, 2, 5}. Offsets are shorts, so sums above 32767 wrap negative.
			short firstChild = 0;
			for (int part = 0; part < partCount; part++) {
				this.partOffsets[part] = firstChild;
				firstChild = (short) (firstChild + (this.partCounts[part] & 0xff));
			}

		}

		lo = data[pos++] & 0xff;
		hi = (data[pos++] & 0xff) << 8;
		count = lo + hi;
		if (count > 0) {
			this.cellFrames = new byte[count];
			this.cellPixels = new byte[count];
			this.cellX = new byte[count];
			this.cellY = new byte[count];
			this.cellFlags = new byte[count];
			System.arraycopy(data, pos, this.cellFrames, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.cellPixels, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.cellX, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.cellY, 0, count);
			pos += count;
			System.arraycopy(data, pos, this.cellFlags, 0, count);
			pos += count;
		}

		lo = data[pos++] & 0xff;
		hi = (data[pos++] & 0xff) << 8;
		count = lo + hi;
		if (count > 0) {
			this.rowData = new byte[count];
			this.rowOffsets = new short[count];
			System.arraycopy(data, pos, this.rowData, 0, count);
			pos += count;
			// Same prefix sum for rows, giving each row's first cell index.
			short firstCell = 0;
			for (int row = 0; row < count; row++) {
				this.rowOffsets[row] = firstCell;
				firstCell = (short) (firstCell + (this.rowData[row] & 0xff));
			}

		}

		// Two bytes are skipped without being read.
		pos += 2;

		lo = data[pos++] & 0xff;
		hi = (data[pos++] & 0xff) << 8;
		int hi2 = (data[pos++] & 0xff) << 16;
		int hi3 = (data[pos++] & 0xff) << 24;
		// The format flags are a 32-bit little-endian value.
		this.formatFlags = lo + hi + hi2 + hi3;
		if ((this.formatFlags & 0x1000000) != 0) {
			pos = readPalettes(data, pos);
			pos = readPixelData(data, pos);
		}

		if ((this.formatFlags & 0x20000000) != 0) {
			readRawImages(data, pos);
		}
		
		// Runs after every load, so the remap tables start empty and remapping is off.
		initFrameCache();
	}

	/**
	 * Reads the colour format, the palette count and the palette size, where 0 means 256. Each
	 * palette is then stored in both int ARGB and 4444 form, followed by the pixel format. Only
	 * ten slots are allocated, so paletteCount must not exceed 10. An unknown colour format leaves
	 * all entries zero.
	 */
	private int readPalettes(byte[] data, int pos) {
		short colorFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		this.paletteCount = data[pos++] & 0xff;
		this.paletteSize = data[pos++] & 0xff;
		if (this.paletteSize == 0) {
			this.paletteSize = 256;
		}

		this.shortPalettes = new short[10][];
		this.palettes = new int[10][];

		for (int palette = 0; palette < this.paletteCount; ++palette) {
			this.shortPalettes[palette] = new short[this.paletteSize];
			this.palettes[palette] = new int[this.paletteSize];
			if (colorFormat == -30584) {
				// 32-bit ARGB entries
				for (int entry = 0; entry < this.paletteSize; ++entry) {
					int lo = data[pos++] & 0xff;
					int color = lo + ((data[pos++] & 0xff) << 8)
							+ ((data[pos++] & 0xff) << 16)
							+ ((data[pos++] & 0xff) << 24);
					// hasAlpha turns true once any entry is not fully opaque and never turns back;
					// image creation and drawPixels receive it.
					if ((color & ~0xffffff) != -16777216) {
						this.hasAlpha = true;
					}

					// Keeps the top nibble of each channel: 0xFF336699 becomes 0xF369.
					this.shortPalettes[palette][entry] = (short) ((color & 0xf0000000) >> 16
							| (color & 0xf00000) >> 12 | (color & 0xf000) >> 8 | (color & 0xf0) >> 4);

					this.palettes[palette][entry] = color;
				}
			} else if (colorFormat == 17476) {
				// 16-bit ARGB4444 entries
				for (int entry = 0; entry < this.paletteSize; ++entry) {
					int lo = data[pos++] & 0xff;
					int color = lo + ((data[pos++] & 0xff) << 8);
					if ((color & 0xf000) != 61440) {
						this.hasAlpha = true;
					}

					// Each nibble is doubled to fill a byte: 0xF369 becomes 0xFF336699.
					int argb = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12
							| (color & 0xf00) << 8
							| (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
					this.shortPalettes[palette][entry] = (short) color;

					this.palettes[palette][entry] = argb;
				}
			} else if (colorFormat == 25861) {
				// 16-bit RGB565 entries, one color value marks transparency
				for (int entry = 0; entry < this.paletteSize; ++entry) {
					int lo = data[pos++] & 0xff;
					int color = lo + ((data[pos++] & 0xff) << 8);
					int alpha = -16777216;
					// The marker value maps to fully transparent; every other value is opaque.
					if (color == 63519) {
						alpha = 0;
						this.hasAlpha = true;
					}

					// Channels are shifted to their 8-bit places without filling the low bits:
					// 0xF800 becomes 0xFFF80000, and its 4444 form is 0xFF00.
					int argb = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5
							| (color & 0x1f) << 3;
					this.shortPalettes[palette][entry] = (short) ((argb >> 24 & 0xf0) << 8
							| (argb >> 16 & 0xf0) << 4 | argb >> 8 & 0xf0 | (argb & 0xf0) >> 4);
					this.palettes[palette][entry] = argb;
				}
			}
		}

		this.pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		// Counts the bits needed for paletteSize - 1. With 16 entries the loop runs four times,
		// giving indexMask 15 and indexShift 4, and the high bits of each byte hold a run length.
		// With 256 entries the shift is 8, so each byte is one pixel.
		if (this.pixelFormat == 25840) {
			int bits = this.paletteSize - 1;
			this.indexMask = 1;

			this.indexShift = 0;
			while (bits != 0) {
				bits >>= 1;
				this.indexMask <<= 1;
				++this.indexShift;
			}

			--this.indexMask;
		}
		return pos;
	}

	/**
	 * Each frame is stored as a 16-bit length and that many bytes. A first pass only sums the
	 * lengths so pixelData is allocated once, and a second pass copies. Lengths 10 and 20 give
	 * offsets 0 and 10 and a 30-byte buffer.
	 */
	private int readPixelData(byte[] data, int pos) {
		if (this.frameCount > 0) {
			this.pixelRowOffsets = new int[this.frameCount];
			int total = 0;

			int scan = pos;
			for (int frame = 0; frame < this.frameCount; ++frame) {
				int size = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
				this.pixelRowOffsets[frame] = total;
				scan += size;
				total += size;
			}

			this.pixelData = new byte[total];

			for (int frame = 0; frame < this.frameCount; ++frame) {
				int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
				System.arraycopy(data, pos, this.pixelData,
						this.pixelRowOffsets[frame], size);
				pos += size;
			}
		}
		return pos;
	}

	// Builds one PNG image per palette by patching that palette's chunks into a shared buffer.
	private void readRawImages(byte[] data, int pos) {
		this.paletteCount = data[pos++] & 0xff;
		this.paletteSize = data[pos++] & 0xff;
		if (this.paletteSize == 0) {
			this.paletteSize = 256;
		}

		// The lead block of 41 bytes is followed by palette colours and CRC, then a transparency
		// chunk of 12 overhead bytes plus one byte per entry, then the rest of the stream. With
		// paletteSize 16, transOffset is 93 and dataOffset is 121.
		int dataLength = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
		int transOffset = 33 + this.paletteSize * 3 + 12;
		int dataOffset = transOffset + this.paletteSize + 12;
		int imageLength = dataOffset + dataLength;
		this.pixelData = new byte[imageLength];
		System.arraycopy(data, pos, this.pixelData, 0, 41);
		pos += 41;
		System.arraycopy(data, pos, this.pixelData, transOffset, 8);
		pos += 8;
		System.arraycopy(data, pos, this.pixelData, dataOffset, dataLength);
		int framePos = pos + dataLength;
		this.rawFrames = new byte[this.paletteCount][];
		int paletteLength = this.paletteSize * 3 + 4;

		for (int palette = 0; palette < this.paletteCount; ++palette) {
			// Each palette record is paletteSize*3 colour bytes plus 4, then a count byte, then
			// that many transparency bytes plus 4 more; the count byte is consumed, not copied.
			int length = paletteLength + (data[framePos++] & 0xff) + 4;
			this.rawFrames[palette] = new byte[length];
			System.arraycopy(data, framePos, this.rawFrames[palette], 0, length);
			framePos += length;
		}

		this.frameImages = new Image[this.paletteCount][];

		for (int palette = 0; palette < this.paletteCount; ++palette) {
			// Every palette is patched into the same buffer, so its Image must be created before
			// the next palette overwrites it.
			System.arraycopy(this.rawFrames[palette], 0, this.pixelData, 41, paletteLength);
			int dest = 41 + paletteLength;
			dest += 8;
			int transLength = this.rawFrames[palette].length - paletteLength - 4;
			System.arraycopy(this.rawFrames[palette], paletteLength, this.pixelData,
					dest, transLength);
			dest += transLength;

			// Missing transparency entries are padded with 0xFF bytes, so the chunk spans
			// paletteSize bytes and dataOffset stays correct.
			for (int entry = transLength; entry < this.paletteSize; ++entry) {
				this.pixelData[dest++] = -1;
			}

			System.arraycopy(this.rawFrames[palette], paletteLength + transLength,
					this.pixelData, dest, 4);
			this.frameImages[palette] = new Image[1];
			this.frameImages[palette][0] = Image.createImage(this.pixelData,
					0, imageLength);
		}

		// Only the created Images are kept.
		this.pixelData = null;
		this.rawFrames = null;
	}

	private void initFrameCache() {
		this.frameCache = new short[MAX_CACHE_SIZE][];
		this.cacheIndex = -1;
		System.gc();
	}

	/**
	 * Creates Images for frames start to end under palette paletteIndex, where end -1 means the
	 * last frame. With sourcePaletteIndex at 0 or above, the references of that already decoded
	 * palette are shared instead of decoding. Only indexed data is decoded here. Frames of zero
	 * width or height, or that decode to null, stay null, and drawFrame then decodes them into
	 * pixels on each draw.
	 */
	final void decodeFrames(int paletteIndex, int start, int end, int sourcePaletteIndex) {
		if (this.frameCount != 0) {
			if (end == -1) 
				end = this.frameCount - 1;

			if (this.frameImages == null) {
				this.frameImages = new Image[this.paletteCount][];
			}

			if ((this.formatFlags & 0x1000000) != 0) {
				if (this.frameImages[paletteIndex] == null) {
					this.frameImages[paletteIndex] = new Image[this.frameCount];
				}

				if (sourcePaletteIndex >= 0) {
					while (start <= end) {
						this.frameImages[paletteIndex][start] = this.frameImages[sourcePaletteIndex][start];
						++start;
					}
					
				} else {
					int savedPaletteIndex = this.paletteIndex;
					// getFrameRgb reads this.paletteIndex, so the target palette is swapped in and
					// restored afterwards.
					this.paletteIndex = paletteIndex;
					System.gc();

					while (start <= end) {
						int width = this.frameWidths[start] & 0xff;
						int height = this.frameHeights[start] & 0xff;
						if (width > 0 && height > 0) {
							int[] rgb = getFrameRgb(start);
							if (rgb != null) {
								this.frameImages[paletteIndex][start] = Image.createRGBImage(
										rgb, width, height,
										this.hasAlpha);
							}
						}
						start++;
					}

					System.gc();
					this.paletteIndex = savedPaletteIndex;
				}
			}

			System.gc();
		}
	}

	// Decodes a frame into ARGB pixels using the current palette.
	private int[] getFrameRgb(int frame) {
		// Returns null after releaseRawData or releaseTables has dropped the data, or when the
		// palette slot is empty.
		if (this.pixelData == null || this.pixelRowOffsets == null) {
			return null;
		}
		int width = this.frameWidths[frame] & 0xff;
		int height = this.frameHeights[frame] & 0xff;
		byte[] src = this.pixelData;
		int pos = this.pixelRowOffsets[frame];
		int n = 0;
		int total = width * height;
		// Seven spare entries take up overrun, since packed formats write whole groups past the
		// last pixel. A 3x3 frame in the one-bit format writes 16 entries for 9 pixels.
		int[] out = new int[total + 7];
		int[] palette = this.palettes[this.paletteIndex];
		if (palette == null) {
			return null;
		}
		// The low indexShift bits give the index and the high bits one less than the run: with
		// shift 4, byte 0x35 writes colour 5 four times.
		if (this.pixelFormat == 25840) {
			while (n < total) {
				int value = src[pos++] & 0xff;
				int color = palette[value & this.indexMask];
				int run = value >> this.indexShift;
				while (run-- >= 0) {
					out[n++] = color;
				}
			}
		} else if (this.pixelFormat == 10225) {
			while (n < total) {
				int value = src[pos++] & 0xff;
				if (value > 127) {
					int color = palette[src[pos++] & 0xff];
					value -= 128;
					while (value-- > 0) {
						out[n++] = color;
					}
					continue;
				}
				out[n++] = palette[value];
			}
		} else if (this.pixelFormat == 22258) {
			while (n < total) {
				int value = src[pos++] & 0xff;
				if (value > 127) {
					value -= 128;
					while (value-- > 0) {
						out[n++] = palette[src[pos++] & 0xff];
					}
					continue;
				}
				int color = palette[src[pos++] & 0xff];
				while (value-- > 0) {
					out[n++] = color;
				}
			}
		} else if (this.pixelFormat == 5632) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 4 & 0xf];
				out[n++] = palette[src[pos] & 0xf];
				pos++;
			}
		} else if (this.pixelFormat == 2048) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 5 & 7];
				out[n++] = palette[src[pos] >> 2 & 7];
				if (n >= total) {
					break;
				}
				int index = n++;
				int highBits = src[pos] << 1 & 6;
				pos++;
				out[index] = palette[highBits | src[pos] >> 7 & 1];
				out[n++] = palette[src[pos] >> 4 & 7];
				out[n++] = palette[src[pos] >> 1 & 7];
				if (n >= total) {
					break;
				}
				index = n++;
				highBits = src[pos] << 2 & 4;
				pos++;
				out[index] = palette[highBits | src[pos] >> 6 & 3];
				out[n++] = palette[src[pos] >> 3 & 7];
				out[n++] = palette[src[pos] & 7];
				pos++;
			}
		} else if (this.pixelFormat == 1024) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 6 & 3];
				out[n++] = palette[src[pos] >> 4 & 3];
				out[n++] = palette[src[pos] >> 2 & 3];
				out[n++] = palette[src[pos] & 3];
				pos++;
			}
		} else if (this.pixelFormat == 512) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 7 & 1];
				out[n++] = palette[src[pos] >> 6 & 1];
				out[n++] = palette[src[pos] >> 5 & 1];
				out[n++] = palette[src[pos] >> 4 & 1];
				out[n++] = palette[src[pos] >> 3 & 1];
				out[n++] = palette[src[pos] >> 2 & 1];
				out[n++] = palette[src[pos] >> 1 & 1];
				out[n++] = palette[src[pos] & 1];
				pos++;
			}
		} else if (this.pixelFormat == 22018) {
			while (n < total) {
				out[n++] = palette[src[pos++] & 0xff];
			}
		}
		return out;
	}

	// Decodes a frame into the shared ARGB4444 buffer using the current palette.
	private short[] getFrame(int frame) {
		if (this.pixelData == null || this.pixelRowOffsets == null) {
			return null;
		}
		int width = this.frameWidths[frame] & 0xff;
		int height = this.frameHeights[frame] & 0xff;
		byte[] src = this.pixelData;
		int pos = this.pixelRowOffsets[frame];
		int n = 0;
		int total = width * height;
		short[] out = pixelBuffer;
		short[] palette = this.shortPalettes[this.paletteIndex];
		if (palette == null) {
			return null;
		}
		if (this.pixelFormat == 25840) {
			while (n < total) {
				int value = src[pos++] & 0xff;
				short color = palette[value & this.indexMask];
				int run = value >> this.indexShift;
				while (run-- >= 0) {
					out[n++] = color;
				}
			}
		} else if (this.pixelFormat == 10225) {
			while (n < total) {
				int value = src[pos++] & 0xff;
				if (value > 127) {
					short color = palette[src[pos++] & 0xff];
					value -= 128;
					while (value-- > 0) {
						out[n++] = color;
					}
					continue;
				}
				out[n++] = palette[value];
			}
		} else if (this.pixelFormat == 22258) {
			while (n < total) {
				int value = src[pos++] & 0xff;
				if (value > 127) {
					value -= 128;
					while (value-- > 0) {
						out[n++] = palette[src[pos++] & 0xff];
					}
					continue;
				}
				short color = palette[src[pos++] & 0xff];
				while (value-- > 0) {
					out[n++] = color;
				}
			}
		} else if (this.pixelFormat == 5632) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 4 & 0xf];
				out[n++] = palette[src[pos] & 0xf];
				pos++;
			}
		} else if (this.pixelFormat == 2048) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 5 & 7];
				out[n++] = palette[src[pos] >> 2 & 7];
				if (n >= total) {
					break;
				}
				int index = n++;
				int highBits = src[pos] << 1 & 6;
				pos++;
				out[index] = palette[highBits | src[pos] >> 7 & 1];
				out[n++] = palette[src[pos] >> 4 & 7];
				out[n++] = palette[src[pos] >> 1 & 7];
				if (n >= total) {
					break;
				}
				index = n++;
				highBits = src[pos] << 2 & 4;
				pos++;
				out[index] = palette[highBits | src[pos] >> 6 & 3];
				out[n++] = palette[src[pos] >> 3 & 7];
				out[n++] = palette[src[pos] & 7];
				pos++;
			}
		} else if (this.pixelFormat == 1024) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 6 & 3];
				out[n++] = palette[src[pos] >> 4 & 3];
				out[n++] = palette[src[pos] >> 2 & 3];
				out[n++] = palette[src[pos] & 3];
				pos++;
			}
		} else if (this.pixelFormat == 512) {
			while (n < total) {
				out[n++] = palette[src[pos] >> 7 & 1];
				out[n++] = palette[src[pos] >> 6 & 1];
				out[n++] = palette[src[pos] >> 5 & 1];
				out[n++] = palette[src[pos] >> 4 & 1];
				out[n++] = palette[src[pos] >> 3 & 1];
				out[n++] = palette[src[pos] >> 2 & 1];
				out[n++] = palette[src[pos] >> 1 & 1];
				out[n++] = palette[src[pos] & 1];
				pos++;
			}
		} else if (this.pixelFormat == 22018) {
			while (n < total) {
				out[n++] = palette[src[pos++] & 0xff];
			}
		}
		return out;
	}

	/**
	 * Drops the Images of palette 0 so they can be collected.
	 */
	final void releaseFirstImage(int index) {
		if (this.frameImages != null && this.frameImages.length > 0) {
			this.frameImages[0] = null;
			System.gc();
		}
	}

	/**
	 * Afterwards getFrameRgb and getFrame return null, so decodeFrames has nothing left to decode.
	 */
	final void releaseRawData() {
		if ((this.formatFlags & 0x20000000) != 0) {
			this.rawFrames = null;
		}

		this.pixelData = null;
		this.pixelRowOffsets = null;
		System.gc();
	}

	/**
	 * Drops layout tables, 4444 palettes and pixel data; only Images and int palettes remain, so
	 * later drawing, measuring or text layout needs a fresh load.
	 */
	final void releaseTables() {
		this.frameWidths = null;
		this.frameHeights = null;
		this.partCounts = null;
		this.partOffsets = null;
		this.partFrame = null;
		this.partDx = null;
		this.partDy = null;
		this.partFlags = null;
		this.rowData = null;
		this.rowOffsets = null;
		this.cellFrames = null;
		this.cellPixels = null;
		this.cellX = null;
		this.cellY = null;
		this.cellFlags = null;
		this.shortPalettes = null;
		this.pixelData = null;
		this.pixelRowOffsets = null;
	}

	final int getCellPixel(int row, int column) {
		return this.cellPixels[this.rowOffsets[row] + column] & 255;
	}

	final int getRowValue(int row) {
		return this.rowData[row] & 255;
	}

	/**
	 * Measures with no offset and no flags. For a part with no visible frame the sentinels remain,
	 * giving -52428800.
	 */
	final int getPartWidth(int part) {
		int[] bounds = new int[4];
		measurePart(bounds, part, 0, 0, 0);
		return bounds[2] - bounds[0];
	}

	final int getPartHeight(int part) {
		int[] bounds = new int[4];
		measurePart(bounds, part, 0, 0, 0);
		return bounds[3] - bounds[1];
	}

	final int getPartMinX(int part) {
		int[] bounds = new int[4];
		measurePart(bounds, part, 0, 0, 0);
		return bounds[0];
	}

	final int getPartMinY(int part) {
		int[] bounds = new int[4];
		measurePart(bounds, part, 0, 0, 0);
		return bounds[1];
	}

	/**
	 * Offsets are signed bytes, from -128 to 127.
	 */
	final int getPartDx(int part, int index) {
		return this.partDx[this.partOffsets[part] + index];
	}

	final int getPartDy(int part, int index) {
		return this.partDy[this.partOffsets[part] + index];
	}

	final int getCellFrame(int row, int index) {
		return this.cellFrames[this.rowOffsets[row] + index] & 255;
	}

	/**
	 * Runs drawCell in measure mode, so nothing is drawn and the bounds grow to enclose each
	 * visible frame rectangle. renderMode is then set to 0, not back to its earlier value.
	 */
	final void measureCell(int[] bounds, int row, int cell, int x, int y,
			int flags) {
		minX = 102400;
		minY = 102400;
		maxX = -102400;
		maxY = -102400;
		renderMode = 1;
		drawCell(row, cell, x, y, flags);
		renderMode = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	final void measurePart(int[] bounds, int part, int x, int y, int flags) {
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		renderMode = 1;
		drawPart(part, x, y, flags);
		renderMode = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	final void measureFrame(int[] bounds, int frame, int x, int y, int flags) {
		minX = 102400;
		minY = 102400;
		maxX = -102400;
		maxY = -102400;
		renderMode = 1;
		drawFrame(frame, x, y, flags);
		renderMode = 0;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	/**
	 * The DirectGraphics used for the 4444 pixel path is taken from the same Graphics.
	 */
	static void setGraphics(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
	}

	/**
	 * A cell places a part at its offset from (x, y), with the offset negated along a mirrored
	 * axis. Its high flag bits extend the part index, so frame byte 5 with flag 0x40 gives part
	 * 261. Its low four bits are XORed into the inherited flags.
	 */
	final void drawCell(int row, int cell, int x, int y, int flags) {
		int index = this.rowOffsets[row] + cell;
		int part = this.cellFrames[index] & 255 | (this.cellFlags[index] & 192) << 2;
		int drawX;
		if ((flags & 1) != 0) {
			drawX = x - this.cellX[index];
		} else {
			drawX = x + this.cellX[index];
		}

		int drawY;
		if ((flags & 2) != 0) {
			drawY = y - this.cellY[index];
		} else {
			drawY = y + this.cellY[index];
		}

		drawPart(part, drawX, drawY, flags ^ this.cellFlags[index] & 15);
	}

	/**
	 * Draws each child in stored order, so later children cover earlier ones; bit 16 marks a
	 * nested part drawn recursively, otherwise the child is a frame.
	 */
	final void drawPart(int part, int x, int y, int flags) {
		int count = this.partCounts[part] & 255;

		for (int n = 0; n < count; ++n) {
			int index = this.partOffsets[part] + n;
			int childFlags = this.partFlags[index] & 255;
			int child = (this.partFrame[index] & 255) | (childFlags & 192) << 2;
			int drawX;
			int drawY;
			if ((childFlags & 16) != 0) {
				if ((flags & 1) != 0) {
					drawX = x - this.partDx[index];
				} else {
					drawX = x + this.partDx[index];
				}

				if ((flags & 2) != 0) {
					drawY = y - this.partDy[index];
				} else {
					drawY = y + this.partDy[index];
				}
			} else {
				// A mirrored frame is placed so its far edge lands where its near edge would be.
				// With x 100, dx 3 and width 10 it spans 87 to 97, the mirror of 103 to 113.
				// Nested parts only negate the offset, because their own children do this.
				if ((flags & 1) != 0) {
					drawX = x - (this.partDx[index] + (this.frameWidths[child] & 255));
				} else {
					drawX = x + this.partDx[index];
				}

				if ((flags & 2) != 0) {
					drawY = y - (this.partDy[index] + (this.frameHeights[child] & 255));
				} else {
					drawY = y + this.partDy[index];
				}
			}

			if ((childFlags & 16) != 0) {
				// XOR composes transforms, so a mirrored child inside a mirrored parent draws
				// unmirrored.
				drawPart(child, drawX, drawY, flags ^ childFlags & 15);
			} else {
				drawFrame(child, drawX, drawY, flags ^ childFlags & 15);
			}
		}

	}

	final void drawFrame(int frame, int x, int y, int flags) {
		// When a remap table is active, frame numbers are translated through it before any lookup.
		if (this.cacheIndex >= 0 && this.frameCache[this.cacheIndex] != null) {
			frame = this.frameCache[this.cacheIndex][frame];
		}

		if (renderMode == 3) {
			this.frameUsage[frame] |= 1 << (flags & 7);
		} else {
			int width = this.frameWidths[frame] & 255;
			int height = this.frameHeights[frame] & 255;
			if (width > 0 && height > 0) {
				if (renderMode == 1) {
					if (x < minX) {
						minX = x;
					}

					if (y < minY) {
						minY = y;
					}

					if (x + width > maxX) {
						maxX = x + width;
					}

					if (y + height > maxY) {
						maxY = y + height;
					}
				} 

				if (renderMode != 1) {
					if (renderMode == 0) {
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();
						// Frames wholly outside the clip rectangle are skipped.
						if (x + width < clipX || y + height < clipY
								|| x >= clipX + clipWidth
								|| y >= clipY + clipHeight) {
							return;
						}
					}

					Image image = null;
					// Raw path: each frame is a region of the palette's single image, located by
					// frameSrcX and frameSrcY and drawn with the Sprite transform for all three
					// flag bits.
					if ((this.formatFlags & 0x20000000) != 0) {
						if (this.frameImages == null ||
								this.frameImages[this.paletteIndex] == null) {
							this.decodeFrames(this.paletteIndex, 0, 0, 0);
						}

						image = this.frameImages[this.paletteIndex][0];
						int transform = transformMap[flags & 7];
						graphics.drawRegion(image,
								this.frameSrcX[frame] & 255,
								this.frameSrcY[frame] & 255, width, height,
								transform, x, y, 0);
						
					} else {
						if (this.frameImages != null &&
								this.frameImages[this.paletteIndex] != null) {
							image = this.frameImages[this.paletteIndex][frame];
						}

						int manipulation = 0;
						// Values 8192 and 16384 are the DirectGraphics FLIP_HORIZONTAL and
						// FLIP_VERTICAL manipulation values.
						if ((flags & 1) != 0) 
							manipulation = manipulation + 8192;

						if ((flags & 2) != 0) 
							manipulation = manipulation + 16384;

						// Frames with an Image use drawRegion and a Sprite transform. Frames
						// without one are decoded on each draw into the shared buffer and drawn
						// through DirectGraphics, where only the two mirror bits apply. In modes
						// other than 0, nothing is drawn on this path.
						if (renderMode == 0) {
							if (image == null) {
								short[] pixels = getFrame(frame);
								directGraphics.drawPixels(pixels,
										this.hasAlpha, 0, width, x, y,
										width, height, manipulation, 4444);
							} else {
								graphics.drawRegion(image, 0, 0, width, height,
										transformMap[flags & 7], x, y, 0);
							}
						} 
					}
				} 
			}
		}
	}

	final int getTopOffset() {
		return this.topOffset;
	}

	final void setTopOffset(int offset) {
		this.topOffset = offset;
	}

	final void resetTopOffset() {
		this.topOffset = 0;
	}

	final int getLineHeight() {
		return LINE_HEIGHT;
	}

	/**
	 * Decodes UTF-8 and lays out the whole string; the result stays false when decoding or layout
	 * throws.
	 */
	final boolean layoutBytes(byte[] data, int offset, int length, int flags,
			int maxWidth, int maxLines) {
		boolean result = false;

		try {
			String text = new String(data, offset, length, "UTF-8");
			result = layoutText(text, 0, text.length(), flags, maxWidth, maxLines);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Places glyphs for the given span into the static arrays, wrapping at maxWidth when it is
	 * positive. Wrapping edits newText, inserting a newline and rewinding charIndex so the newline
	 * branch finishes the line. Returns false after the first line while remainingLines is above
	 * 0, otherwise true at the end.
	 */
	private boolean layoutText(String text, int startIndex, int length, int flags,
			int maxWidth, int maxLines) {
		usedLineHeight = 0;
		maxLineWidth = 0;
		textHeight = 0;
		String newText = text.substring(startIndex, startIndex + length);
		int currentLineWidth = 0;
		int glyphCount = 0;
		int lineStartGlyph = 0;
		int breakIndex = 0;
		int breakWidth = 0;
		int breakGlyph = 0;
		int lineStartIndex = 0;

		// The loop runs one step past the end with charCode 10, so the last line is finished like
		// any other.
		for (int charIndex = 0; charIndex <= newText.length(); ++charIndex) {
			int charCode = 10;
			if (charIndex < newText.length()) {
				charCode = newText.charAt(charIndex);
			}

			// The test runs before the character is placed, so when it fires the line is already
			// one glyph too wide.
			if (maxWidth > 0 && currentLineWidth > maxWidth) {
				if (breakIndex != lineStartIndex) {
					// wrap at the last break opportunity
					currentLineWidth = breakWidth;
					// A space at breakIndex is replaced by a newline, keeping the length the same;
					// before another character (wrapPending) the newline is inserted. The loop is
					// rewound so the next step reads that newline.
					newText = newText.substring(0, breakIndex) + "\n" + newText.substring(
							newText.charAt(breakIndex) == 32 ? breakIndex + 1 : breakIndex);
					// Set one before the break because the loop increments it; glyphs after the
					// break are discarded and placed again on the new line.
					charIndex = breakIndex - 1;
					glyphCount = breakGlyph;
					lineStartIndex = breakIndex;
				} else {
					// no break opportunity on this line, force a wrap
					glyphCount--;
					charIndex--;
					if (charIndex < newText.length()) {
						charCode = newText.charAt(charIndex);
					}

					// When that character is one of these listed codes, the character before it is
					// taken back too, so the listed one does not begin the next line alone.
					if (charCode == 65289 || charCode == 12290 || charCode == 65292
							|| charCode == 8230 || charCode == 65311
							|| charCode == 65307 || charCode == 65281
							|| charCode == 65306 || charCode == 12289
							|| charCode == 8221) {
						currentLineWidth -= fontSize + 1;
						charIndex--;
						glyphCount--;
					}

					// A run of narrow characters is moved back whole, so a word is not split. A run
					// that fills the line is split before its last character instead.
					if (newText.charAt(charIndex) < 255) {
						// runEnd and runWidth keep the state for the case where the run reaches
						// the line start.
						int runEnd = charIndex;
						int runWidth = currentLineWidth;
						for (; charIndex > lineStartIndex
								&& newText.charAt(charIndex) < 255; --charIndex) {
							char current = newText.charAt(charIndex);
							currentLineWidth -= this
									.getPartWidth(this.charParts[current] & 255)
									+ this.partDx[0];
							--glyphCount;
						}
						if (charIndex == lineStartIndex && newText.charAt(charIndex) < 255) {
							glyphCount += runEnd - charIndex - 1;
							charIndex = runEnd - 1;
							currentLineWidth = runWidth
									- this.getPartWidth(this.charParts[newText.charAt(runEnd)] & 255)
									- this.partDx[0];
						}
					} else {
						// Otherwise one wide glyph's advance is taken back, plus the 2-pixel gap
						// when a narrow character precedes it.
						glyphCount--;
						charIndex--;
						currentLineWidth -= fontSize + 1;
						if (newText.charAt(charIndex) < 255) {
							currentLineWidth -= 2;
						}
					}

					// The newline goes just after the last kept character, and the next step reads
					// it.
					glyphCount++;
					breakIndex = charIndex + 1;
					newText = newText.substring(0, breakIndex) + "\n"
							+ newText.substring(breakIndex);
					lineStartIndex = breakIndex;
				}
			} else {
				// With wrapPending, each position records a break before its character is placed.
				if (wrapPending) {
					breakIndex = charIndex;
					breakWidth = currentLineWidth;
					breakGlyph = glyphCount;
				}

				if (charCode > 32) {
					if (charCode < 255) {
						// Codes below 255 are mapped through charParts to a part index. Codes
						// above 255 are drawn with font and advance fontSize + 1.
						charCode = this.charParts[charCode] & 255;
					}

					usedLineHeight = LINE_HEIGHT;
					// A glyph sits at the line width before it and at the top of the current line.
					glyphX[glyphCount] = (short) currentLineWidth;
					glyphY[glyphCount] = (short) textHeight;
					if (charCode > 255) {
						// Wide glyphs advance fontSize + 1, which is 14 at size 13. Narrow ones
						// advance their part width plus partDx[0] as spacing, and 2 more when the
						// next character is wide.
						currentLineWidth += fontSize + 1;
					} else {
						currentLineWidth += this.getPartWidth(charCode)
								+ this.partDx[0];
						if (charIndex < newText.length() - 1
								&& newText.charAt(charIndex + 1) > 255) {
							currentLineWidth += 2;
						}
					}

					glyphChars[glyphCount] = (short) charCode;
					glyphCodes[glyphCount] = charCode;
					glyphCount++;
				} else if (charCode == 32) {
					// A space is a break opportunity that takes no glyph slot; it advances by
					// frame 0's width plus the spacing.
					this.spaceCount++;
					breakIndex = charIndex;
					breakWidth = currentLineWidth;
					breakGlyph = glyphCount;
					currentLineWidth += (this.frameWidths[0] & 255)
							+ this.partDx[0];
				} else if (charCode == 10) {
					// Each call with remainingLines above 0 lays out one line and returns false.
					// The caller then skips charCount + spaceCount characters, so a newline of the
					// text itself is counted with the spaces.
					if (this.remainingLines > 0) {
						charCount = glyphCount;
						this.remainingLines--;
						if (charIndex < length && text.charAt(startIndex + charIndex) == 10) {
							this.spaceCount++;
						}
						return false;
					}

					// Horizontal alignment shifts the finished line's glyphs. Flag 8 right-aligns
					// by the full width, and flag 1 centres by half, so a 60-pixel line moves 30
					// left.
					if ((flags & 8) != 0) {
						for (int glyph = lineStartGlyph; glyph < glyphCount; glyph++) {
							glyphX[glyph] -= currentLineWidth;
						}
					} else if ((flags & 1) != 0) {
						for (int glyph = lineStartGlyph; glyph < glyphCount; glyph++) {
							glyphX[glyph] -= currentLineWidth >> 1;
						}
					}

					if (currentLineWidth > maxLineWidth) {
						maxLineWidth = currentLineWidth;
					}

					currentLineWidth = 0;
					// maxLines is compared with this height, so it acts as a pixel limit: each
					// line adds 14, and maxLines 28 stops after two lines.
					textHeight += LINE_HEIGHT + 1;
					breakIndex = charIndex;
					breakWidth = 0;
					lineStartIndex = charIndex;
					lineStartGlyph = glyphCount;
					if (maxLines > 0 && textHeight >= maxLines) {
						// finished stays true only if the cut fell at the end of the text; moving
						// charIndex to the end leaves the loop.
						this.finished = charIndex >= newText.length();
						charIndex = newText.length();
					}
				}
			}
		}

		charCount = glyphCount;
		// Vertical alignment uses the final height: flag 32 lifts glyphs by all of it, flag 2 by
		// half.
		textHeight -= this.topOffset;
		if ((flags & 32) != 0) {
			for (int glyph = 0; glyph < glyphCount; ++glyph) {
				glyphY[glyph] = (short) (glyphY[glyph] - textHeight);
			}
		} else if ((flags & 2) != 0) {
			for (int glyph = 0; glyph < glyphCount; ++glyph) {
				glyphY[glyph] = (short) (glyphY[glyph] - (textHeight >> 1));
			}
		}

		return true;
	}

	/**
	 * Lays out with flags 3 and no width or line limit; only maxLineWidth is read back.
	 */
	final int layoutWidth(byte[] data) {
		layoutBytes(data, 0, data.length, 3, -1, -1);
		return maxLineWidth;
	}

	/**
	 * The height includes the one-pixel gap after each line and subtracts topOffset, so two lines
	 * give 28 when topOffset is 0.
	 */
	final int layoutHeight(byte[] data, int maxWidth, int maxLines) {
		layoutBytes(data, 0, data.length, 17, maxWidth, maxLines);
		return textHeight;
	}

	/**
	 * Returns 0 for text with no character above code 32, such as blank or space-only text.
	 */
	final int layoutUsedLineHeight(byte[] data) {
		layoutBytes(data, 0, data.length, 17, -1, -1);
		return usedLineHeight;
	}

	final void drawText(String text, int x, int y, int flags) {
		drawLayout(text, x, y, flags, -1, -1);
	}

	/**
	 * Decoding failures are swallowed, and then nothing is drawn.
	 */
	final void drawBytes(byte[] data, int x, int y, int flags) {
		try {
			String text = new String(data, "UTF-8");
			this.drawLayout(text, x, y, flags, -1, -1);
		} catch (Exception e) {
		}

	}

	final void drawBytesWrapped(byte[] data, int x, int y, int flags,
			int maxWidth, int maxLines) {
		try {
			String text = new String(data, "UTF-8");
			drawLayout(text, x, y, flags, maxWidth, maxLines);
		} catch (Exception e) {
		}

	}

	/**
	 * While remainingLines is above 0, each layoutText call consumes one line and returns false.
	 * charIndex then advances by that line's glyphs plus its spaces and newline, so the first
	 * remainingLines lines are skipped and the rest is drawn. With remainingLines 1 and text
	 * "ab\ncd", 2 + 1 characters are skipped and "cd" is drawn.
	 */
	final void drawLayout(String text, int x, int y, int flags, int maxWidth,
			int maxLines) {
		this.spaceCount = 0;
		this.finished = true;
		int charIndex = 0;

		while (!layoutText(text, charIndex, text.length() - charIndex, flags,
				maxWidth, maxLines)) {
			charIndex += charCount + this.spaceCount;
			this.spaceCount = 0;
		}

		if (this.remainingLines == 0) {
			int baseY = y - this.partDy[0];
			int savedPaletteIndex = this.paletteIndex;

			for (int glyph = 0; glyph < charCount; ++glyph) {
				// Codes above 255 are drawn with the font in outline style. Colours depend on
				// paletteIndex and on whether this object is TextStyles.styleB; palettes above 9
				// keep white on black. lift raises the glyph by 1, 2 or 3 pixels for the default
				// style, styleA and styleB.
				if (glyphCodes[glyph] > 255) {
					int fillColor = 16777215;
					int outlineColor = 0;
					int lift = 1;
					if (this == TextStyles.styleA) {
						lift = 2;
					} else if (this == TextStyles.styleB) {
						lift = 3;
					}

					switch (this.paletteIndex) {
						case 0:
							if (this == TextStyles.styleB) {
								fillColor = 16776960;
								outlineColor = 16711680;
							} else {
								fillColor = 15790320;
								outlineColor = 0;
							}
							break;
						case 1:
							if (this == TextStyles.styleB) {
								fillColor = 16711680;
								outlineColor = 16776960;
							} else {
								fillColor = 16711680;
								outlineColor = 16777215;
							}
							break;
						case 2:
							if (this == TextStyles.styleB) {
								fillColor = 14930790;
								outlineColor = 16711680;
							} else {
								fillColor = 15854633;
								outlineColor = 0;
							}
							break;
						case 3:
							if (this == TextStyles.styleB) {
								fillColor = 10790052;
								outlineColor = 16711680;
							} else {
								fillColor = 255;
								outlineColor = 0;
							}
							break;
						case 4:
							if (this == TextStyles.styleB) {
								fillColor = 10790052;
								outlineColor = 16711680;
							} else {
								fillColor = 11832167;
								outlineColor = 0;
							}
							break;
						case 5:
							fillColor = 11380636;
							outlineColor = 0;
							break;
						case 6:
							fillColor = 15854633;
							outlineColor = 0;
							break;
						case 7:
							fillColor = 15790320;
							outlineColor = 0;
							break;
						case 8:
							fillColor = 16777215;
							outlineColor = 16711680;
							break;
						case 9:
							fillColor = 16711680;
							outlineColor = 255;
					}

					// outline drawn in four directions, then the fill on top
					graphics.setColor(outlineColor);
					font.drawChar(graphics, (char) glyphCodes[glyph],
							x + glyphX[glyph] - 1,
							baseY + glyphY[glyph] - lift);
					font.drawChar(graphics, (char) glyphCodes[glyph],
							x + glyphX[glyph] + 1,
							baseY + glyphY[glyph] - lift);
					font.drawChar(graphics, (char) glyphCodes[glyph],
							x + glyphX[glyph],
							baseY + glyphY[glyph] - lift - 1);
					font.drawChar(graphics, (char) glyphCodes[glyph],
							x + glyphX[glyph],
							baseY + glyphY[glyph] - lift + 1);
					graphics.setColor(fillColor);
					font.drawChar(graphics, (char) glyphCodes[glyph],
							x + glyphX[glyph],
							baseY + glyphY[glyph] - lift);
				} else {
					// Part glyphs are drawn without transform: 1 pixel lower for the default
					// style, 2 higher for either named style.
					int lift = -1;
					if (this == TextStyles.styleA) {
						lift = 2;
					} else if (this == TextStyles.styleB) {
						lift = 2;
					}

					this.drawPart(glyphChars[glyph] & 255,
							x + glyphX[glyph],
							baseY + glyphY[glyph] - lift, 0);
				}
			}

			this.paletteIndex = savedPaletteIndex;
		}

		// wrapPending applies to one draw only.
		wrapPending = false;
	}

	final void setRemainingLines(int lines) {
		// Negative counts are clamped to 0.
		this.remainingLines = lines > 0 ? lines : 0;
	}

	final boolean isFinished() {
		return this.finished;
	}

	final int countOverflowLines(byte[] data, int mode, int maxWidth, int maxLines) {
		int lines = 1;

		try {
			String text = new String(data, "UTF-8");
			// Returns 1 if decoding throws, otherwise the line count from countLines.
			lines = countLines(text, 6, maxWidth, maxLines);
		} catch (Exception e) {
		}

		return lines;
	}

	/**
	 * Holds remainingLines at 1 so each layoutText call stops after one line; the increment after
	 * each false return undoes layoutText's decrement. For "ab\ncd", lines start at 0 and 3, then
	 * charIndex 5 ends the loop with a count of 2. The caller's remainingLines is restored
	 * afterwards.
	 */
	private int countLines(String text, int flags, int maxWidth, int maxLines) {
		int lineCount = 0;
		int savedRemainingLines = this.remainingLines;
		this.remainingLines = 1;
		this.spaceCount = 0;

		int charIndex = 0;
		while (charIndex < text.length()
				&& !this.layoutText(text, charIndex, text.length() - charIndex, flags, maxWidth, maxLines)) {
			this.remainingLines++;
			lineCount++;
			charIndex += charCount + this.spaceCount;
			this.spaceCount = 0;
		}

		this.remainingLines = savedRemainingLines;
		return lineCount;
	}

	final void setPaletteIndex(int val) {
		// Values at or above paletteCount are ignored, and the current palette is kept.
		if (val < this.paletteCount) {
			this.paletteIndex = val;
		}
	}

	final int getPaletteIndex() {
		return this.paletteIndex;
	}

}
