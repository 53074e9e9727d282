/*
 * Parses a binary sprite resource into parallel arrays and draws it as images or as text. Frames
 * are pixel bitmaps, rectangles, triangles or invisible markers; frame-part mappings place frames
 * as parts, and cell records place mappings with flips. load must run first, allocScratch before
 * any pixel drawing, and setMap before text calls, since it reads line metrics from mapping 0.
 * Drawing flows drawCell → drawFrame → drawPart → drawPartBody, which decodes palette-indexed
 * pixels or uses Images built by cachePalette; each glyph is a mapping found through character
 * buckets. Static fields such as wrapBuffer, wrapStart/wrapEnd and the measured and rotated sizes
 * are overwritten on every call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * parseData fills the state once. Later calls only change currentPalette, underlineOn, boldOn and
 * the image cache.
 */
public final class SpriteFont {

	// ── Flag constants ─────────────────────────────────────────────
	private static final int FLAG_FRAME_OFFSETS = 0x00000002;
	/**
	 * Each flag is one bit of the int read right after the leading short. A set bit either turns
	 * an optional section on or widens its values from bytes to shorts.
	 */
	private static final int FLAG_FRAME_PALETTES = 0x00000004;
	private static final int FLAG_SHORT_SIZES = 0x00000010;
	private static final int FLAG_SHORT_FRAME_IDS = 0x00000200;
	private static final int FLAG_SHORT_COORDS = 0x00000400;
	private static final int FLAG_PART_PALETTES = 0x00004000;
	private static final int FLAG_POINTS = 0x00008000;
	private static final int FLAG_PIXELS = 0x01000000;

	// ── State ──────────────────────────────────────────────────────
	public int             spriteId;
	/**
	 * Bit set of the FLAG_ constants. It is read once in parseData, and every later access checks
	 * it to choose between byte and short arrays.
	 */
	public int             flags;
	public int             frameCount;
	/**
	 * Layer index of each frame into paletteTable, present only with FLAG_FRAME_PALETTES.
	 * decodePixels also uses it as the bank for bitMask and bitShift.
	 */
	public byte[]          paletteIndex;
	public byte[]          offsetX;
	public byte[]          offsetY;
	/**
	 * Frame sizes in pixels. For line and triangle frames, parseData overwrites them with the
	 * third and fourth point values.
	 */
	public short[]         frameWidth;
	public short[]         frameHeight;
	/**
	 * Number of parts in each frame-part mapping. It is read as an unsigned byte, so it is at most
	 * 255.
	 */
	public byte[]          partCounts;
	/**
	 * Number of frame-part mappings; drawFrame ignores indices at or above it.
	 */
	public int             frameTotal;
	/**
	 * Index of each mapping's first entry in partFrame, partOffsetX, partOffsetY, partFlags and
	 * partPalette.
	 */
	public short[]         partStart;
	/**
	 * Four values per mapping (dx, dy, width, height). They are stored here as bytes, or in
	 * partDataWide as shorts with FLAG_SHORT_COORDS.
	 */
	public byte[]          partData;
	public short[]         partDataWide;
	/**
	 * Four values per feature point (x, y, width, height): pointBytes without FLAG_SHORT_COORDS,
	 * pointShorts with it.
	 */
	public byte[]          pointBytes;
	public short[]         pointShorts;
	/**
	 * Prefix sums of point counts per mapping, plus one final entry, so pointStart[i + 1] -
	 * pointStart[i] is mapping i's point count.
	 */
	public short[]         pointStart;
	public int             pointStartCount;
	/**
	 * Frame shown by each part or, when the part has flag 0x10, the mapping it nests.
	 */
	public short[]         partFrame;
	public short[]         partOffsetX;
	public short[]         partOffsetY;
	/**
	 * Low nibble holds flip bits XORed into the caller's flags, 0x10 marks a nested mapping, and
	 * bits 0xC0 extend partFrame.
	 */
	public byte[]          partFlags;
	public byte[]          partPalette;
	/**
	 * Number of records per cell. cellStart gives the record index where each cell's five-byte
	 * records begin.
	 */
	public byte[]          cellFrames;
	public int             cellCount;
	public short[]         cellStart;
	/**
	 * Five bytes per record: low byte of the mapping index, a byte no method reads, signed x and y
	 * offsets, then flip bits in the low nibble and two extra index bits in 0xC0.
	 */
	public byte[]          cellData;
	/**
	 * Number of palette layers, kept so release can walk paletteTable.
	 */
	public int             layerCount;
	/**
	 * Colors as [layer][palette][color index]. A frame picks its layer through paletteIndex, and
	 * currentPalette picks the palette within that layer.
	 */
	public int[][][]       paletteTable;
	public int[][]         paletteSizes;
	/**
	 * Largest palette count of any layer. It bounds setPalette and hasImage, and sizes the first
	 * dimension of images.
	 */
	public int             maxPaletteSize;
	public int             currentPalette;
	/**
	 * Set when any palette color is not fully opaque, or when the pixel format carries its own
	 * alpha. It is passed to drawRGB and createRGBImage as their alpha flag.
	 */
	public boolean         hasAlpha;
	/**
	 * Code that selects one branch of decodePixels. With an unknown code the buffer is returned as
	 * it was.
	 */
	public short           pixelFormat;
	/**
	 * Per layer, for pixel format 25840 only: a mask for the palette-index bits of a run byte, and
	 * the shift that exposes the run length.
	 */
	public int[]           bitMask;
	public int[]           bitShift;
	/**
	 * All frames' encoded pixel streams joined into one array; frame i starts at pixelOffset[i].
	 */
	public byte[]          pixelData;
	public int             pixelDataLength;
	public int[]           pixelOffset;
	public boolean         disposed;
	public int[]           colors;
	/**
	 * Frame kinds: 0 pixels, 1 outlined rectangle, 2 filled rectangle, 5 marker with nothing
	 * drawn, 6 line triangle, 7 filled triangle.
	 */
	public byte[]          frameType;
	/**
	 * Cached Images as [palette][frame], filled by cachePalette. drawPartBody uses them in
	 * preference to decoding.
	 */
	public Image[][]       images;
	/**
	 * computeMetrics sets lineHeight, spaceAdvance and ascent. letterSpacing is only read in this
	 * class, so it keeps its default 0 unless set from outside.
	 */
	public int             lineHeight;
	public int             lineSpacing;
	public int             letterSpacing;
	public int             spaceAdvance;
	public int             ascent;
	/**
	 * drawText toggles these through escapes and they persist between calls, so an unclosed toggle
	 * carries over to the next string.
	 */
	public boolean         underlineOn;
	public boolean         boldOn;
	public int             mapCount;
	/**
	 * Character buckets: each row starts with a head (char, glyph) pair followed by overflow
	 * pairs, and mapLengths holds each row's used length.
	 */
	public short[][]       mapTable;
	public int[]           mapLengths;
	/**
	 * Four values per line or triangle frame (x0, y0, x1, y1), relative to the draw position;
	 * polyIndex pairs a frame index with its offset here.
	 */
	public short[]         polyPoints;
	public short[]         polyIndex;
	/**
	 * When set, glyph advances, line height and glyph drawing go to this Sprite, and lookupChar
	 * passes char codes through unmapped.
	 */
	public Sprite          renderer;
	public int             polyIndexLength;
	/**
	 * Percentage applied to pixel alpha. Any value other than 100 takes the scaleAlpha and drawRGB
	 * path.
	 */
	public int             alphaLevel;

	// ── Static / mutable working fields ───────────────────────────
	public static int[]   rotationMap      = {0, 2, 1, 3, 5, 7, 4, 6};
	/**
	 * Shared decode target of 10240 ints, created by allocScratch. Every pixel frame that is drawn
	 * or cached must fit in it, and each decode overwrites the previous one.
	 */
	public static int[]   scratchBuffer    = null;
	/**
	 * Shared result of wrapText: [0] is the line count, followed by an (end index, width) pair per
	 * line. 200 entries leave room for 99 lines.
	 */
	public static short[] wrapBuffer       = null;
	/**
	 * A zero-width break point in wrapText; drawText and measureText skip it.
	 */
	public static char    separatorChar    = '|';
	/**
	 * When set, specialChar acts like separatorChar: a break point that is never drawn.
	 */
	public static boolean hasSpecialChar;
	public static char    specialChar;
	/**
	 * When non-null, drawPart maps each part's palette number through this table before calling
	 * setPalette.
	 */
	public static byte[]  remapTable       = null;
	/**
	 * Size of the last frame seen by drawPartBody or decodePixels.
	 */
	public static int     glyphWidth;
	public static int     glyphHeight;
	/**
	 * When both are non-negative, measureText and drawText handle only the slice from wrapStart up
	 * to wrapEnd. drawWrapped sets them for each line and resets them to -1.
	 */
	public static int     wrapStart        = -1;
	public static int     wrapEnd          = -1;
	public static int     savedPalette;
	/**
	 * Output of measureText, read by drawText for anchoring.
	 */
	public static int     measuredWidth    = 0;
	public static int     measuredHeight   = 0;
	/**
	 * Output of applyTransform: the size after any width/height swap, used as the drawRGB stride.
	 */
	public static int     rotWidth;
	public static int     rotHeight;

	// ── Constructor ────────────────────────────────────────────────

	public SpriteFont(int spriteId) {
		this.spriteId = spriteId;
		// An alphaLevel of 100 keeps drawPartBody on the direct drawRGB or drawRegion path.
		alphaLevel = 100;
	}

	// ── Static methods ─────────────────────────────────────────────

	public static void allocScratch() { scratchBuffer = new int[10240]; }

	// ── Data loading ───────────────────────────────────────────────

	public final void load(ResourceReader source) {
		// All parsing happens in one pass, so the reader must be positioned at the start of the
		// resource.
		parseData(source);
	}

	/**
	 * Creates the per-frame type and color arrays only when they are absent. frameType starts at
	 * 0, the pixel-frame type.
	 */
	private void ensureCapacity(int frames) {
		if (frameType == null) {
			frameType = new byte[frames];
			for (int i = 0; i < frames; i++) frameType[i] = 0;
		}
		if (colors == null) colors = new int[frames];
	}

	// ── Binary parsing ─────────────────────────────────────────────

	private void parseData(ResourceReader reader) {
		// paletteCount tracks the highest frame palette index seen. polyCount and
		// featurePointTotal size the point arrays that are built after the frame loop.
		int paletteCount = 0;
		int polyCount = 0;
		int featurePointTotal = 0;
		short[][]        rawCellBounds   = null;

		reader.readShort(); // leading value is skipped

		flags = reader.readInt();

		// Frame descriptors
		frameCount = reader.readUnsignedShort();
		// Each frame begins with a signed type byte. -1 and -2 are followed by a color int; -6 and
		// -7 by a color and four shorts; -3 marks a marker frame; any other value means a pixel
		// frame. Every type except -6 and -7 then reads a width and a height.
		if (frameCount > 0) {
			if ((flags & FLAG_FRAME_PALETTES) != 0)
				paletteIndex = new byte[frameCount];
			if ((flags & FLAG_FRAME_OFFSETS) != 0) {
				offsetX = new byte[frameCount];
				offsetY = new byte[frameCount];
			}
			frameWidth  = new short[frameCount];
			frameHeight = new short[frameCount];
			ensureCapacity(frameCount);
			for (int i = 0; i < frameCount; i++) {
				byte ct;
				if ((ct = reader.readSignedByte()) != -1) {
					if (ct != -2) {
						if (ct != -6) {
							if (ct != -7) {
								if (ct == -3) frameType[i] = 5;
							} else {
									short[] rect = new short[4];
									frameType[i] = 7;
									colors[i] = reader.readInt();
									rect[0] = reader.readShort();
									rect[1] = reader.readShort();
									rect[2] = reader.readShort();
									rect[3] = reader.readShort();
									// rawCellBounds is allocated at the first line or triangle
									// frame and indexed by frame, so the second pass can find each
									// frame's four values.
									if (rawCellBounds == null) rawCellBounds = new short[frameCount][];
									rawCellBounds[i] = rect;
									polyCount++;
									featurePointTotal += 4;
							}
						} else {
								short[] rect = new short[4];
								frameType[i] = 6;
								colors[i] = reader.readInt();
								rect[0] = reader.readShort();
								rect[1] = reader.readShort();
								rect[2] = reader.readShort();
								rect[3] = reader.readShort();
								if (rawCellBounds == null) rawCellBounds = new short[frameCount][];
								rawCellBounds[i] = rect;
								polyCount++;
								featurePointTotal += 4;
						}
					} else {
						frameType[i] = 2;
						colors[i] = reader.readInt();
					}
				} else {
					frameType[i] = 1;
					colors[i] = reader.readInt();
				}
				// Only pixel frames carry offsets and a palette index. Line and triangle frames
				// skip the size read because their four shorts were already consumed.
				if (frameType[i] == 0) {
					if ((flags & FLAG_FRAME_OFFSETS) != 0) {
						offsetX[i] = reader.readSignedByte();
						offsetY[i] = reader.readSignedByte();
					}
					if ((flags & FLAG_FRAME_PALETTES) != 0) {
						paletteIndex[i] = reader.readSignedByte();
						if (paletteIndex[i] > paletteCount)
							paletteCount = paletteIndex[i];
					}
				} else if (frameType[i] == 6 || frameType[i] == 7) {
					continue;
				}
				if ((flags & FLAG_SHORT_SIZES) != 0) {
					frameWidth[i]  = reader.readShort();
					frameHeight[i] = reader.readShort();
				} else {
					// Without FLAG_SHORT_SIZES sizes are unsigned bytes, so frames are at most 255
					// pixels on a side.
					frameWidth[i]  = (short) reader.readUnsignedByte();
					frameHeight[i] = (short) reader.readUnsignedByte();
				}
			}

			// Collect the points of line and triangle frames
			if (polyCount > 0) {
				// Second pass: each line or triangle frame becomes a (frame, point offset) pair in
				// polyIndex, its four values go into polyPoints, and values 2 and 3 become its
				// width and height. For example, frames 3 and 7 give polyIndex {3, 0, 7, 4}.
				int polyNum = 0, pointNum, k, coordIdx;
				short pointPos = 0;
				polyPoints = new short[featurePointTotal];
				polyIndex = new short[polyCount << 1];
				polyIndexLength = polyCount << 1;
				for (k = 0; k < frameCount; k++) {
					if (frameType[k] == 6 || frameType[k] == 7) pointNum = 4; else pointNum = -1;
					if (pointNum > 0) {
						frameWidth[k]  = rawCellBounds[k][2];
						frameHeight[k] = rawCellBounds[k][3];
						polyIndex[(polyNum << 1) + 0] = (short) k;
						polyIndex[(polyNum << 1) + 1] = pointPos;
						for (coordIdx = 0; coordIdx < pointNum; coordIdx++) {
							polyPoints[pointPos] = rawCellBounds[k][coordIdx];
							pointPos++;
						}
						rawCellBounds[k] = null;
						polyNum++;
					}
				}
			}
		}

		// Palette count is one past the highest palette index
		paletteCount++;

		// Part groups
		int partTotal;
		// Each part holds a frame index (byte or short), x and y offsets (byte or short), an
		// optional palette byte, then a flag byte.
		if ((partTotal = reader.readUnsignedShort()) > 0) {
			partFrame   = new short[partTotal];
			partOffsetX = new short[partTotal];
			partOffsetY = new short[partTotal];
			partFlags  = new byte [partTotal];
			if ((flags & FLAG_PART_PALETTES) != 0)
				partPalette = new byte[partTotal];
			for (int i = 0; i < partTotal; i++) {
				if ((flags & FLAG_SHORT_FRAME_IDS) != 0)
					partFrame[i] = (short) reader.readUnsignedShort();
				else
					partFrame[i] = (short) reader.readUnsignedByte();
				if ((flags & FLAG_SHORT_COORDS) != 0) {
					partOffsetX[i] = reader.readShort();
					partOffsetY[i] = reader.readShort();
				} else {
					partOffsetX[i] = (short) reader.readByte();
					partOffsetY[i] = (short) reader.readByte();
				}
				if ((flags & FLAG_PART_PALETTES) != 0)
					partPalette[i] = reader.readSignedByte();
				partFlags[i] = reader.readSignedByte();
				// The top two bits of the part flag extend partFrame to ten bits: partFrame 5 with
				// flag 0x40 gives 5 + 256 = 261.
				partFrame[i] = (short) (partFrame[i] + ((partFlags[i] & 0xC0) << 2));
			}
		}

		// Feature points
		if ((flags & FLAG_POINTS) != 0) {
			// Four values per point, bytes or shorts depending on FLAG_SHORT_COORDS. getPoint
			// reads them as signed x, y and unsigned width, height.
			int pointCount = reader.readUnsignedShort();
			if ((flags & FLAG_SHORT_COORDS) == 0) {
				pointBytes = new byte[pointCount * 4];
				for (int i = 0; i < pointCount * 4; i++)
					pointBytes[i] = reader.readSignedByte();
			} else {
				pointShorts = new short[pointCount * 4];
				for (int i = 0; i < pointCount * 4; i++)
					pointShorts[i] = reader.readShort();
			}
		}

		// Frame-part mapping
		int frameNum;
		// Each mapping record holds a part count, a skipped byte, and a short index into the part
		// arrays. With FLAG_POINTS it adds a point-count byte that is summed into pointStart.
		if ((frameNum = reader.readUnsignedShort()) > 0) {
			short pointTotal = 0;
			partCounts = new byte[frameNum];
			frameTotal = frameNum;
			partStart  = new short[frameNum];
			if ((flags & FLAG_POINTS) != 0) {
				pointStart     = new short[frameNum + 1];
				pointStartCount = frameNum + 1;
			}
			for (int i = 0; i < frameNum; i++) {
				partCounts[i] = reader.readSignedByte();
				reader.readByte();
				partStart[i] = reader.readShort();
				if ((flags & FLAG_POINTS) != 0) {
					pointStart[i] = pointTotal;
					pointTotal = (short) (pointTotal + reader.readByte());
				}
			}
			// The extra last entry closes the final mapping's range: counts 2, 0, 3 give
			// pointStart {0, 2, 2, 5}.
			if ((flags & FLAG_POINTS) != 0)
				pointStart[pointStartCount - 1] = pointTotal;
			// Then follow four coordinates per mapping: dx, dy, width, height.
			int partDataSize = frameNum * 4;
			if ((flags & FLAG_SHORT_COORDS) == 0) {
				partData = new byte[partDataSize];
				reader.readBytes(partData, partDataSize);
			} else {
				partDataWide = new short[partDataSize];
				for (int i = 0; i < partDataSize; i++)
					partDataWide[i] = reader.readShort();
			}
		}

		// Cell-part mapping - always read
		int cellPartNum = reader.readUnsignedShort();
		// The cell-part array is always allocated, even empty when the count is 0, so cell lookups
		// never see null.
		cellData = new byte[cellPartNum * 5];
		if (cellPartNum > 0)
			reader.readBytes(cellData, cellPartNum * 5);

		// Cell index
		int cellNum = reader.readUnsignedShort();
		// Each cell holds a record count, a skipped byte, and the short index of its first
		// five-byte record.
		cellFrames = new byte[cellNum];
		cellCount = cellNum;
		cellStart  = new short[cellNum];
		if (cellNum > 0) {
			for (int i = 0; i < cellNum; i++) {
				cellFrames[i]   = reader.readSignedByte();
				reader.readByte();
				cellStart[i]    = reader.readShort();
			}
		}

		// Palette / pixel data
		if (frameCount > 0) {
			// Without FLAG_PIXELS no palette or pixel data follows, so the stream ends here.
			if ((flags & FLAG_PIXELS) == 0) return;
			// A palette format of -1 ends the stream before any palette or pixel data.
			short paletteFormat;
			if ((paletteFormat = reader.readShort()) == -1) return;
			// One layer per frame palette index. Each layer holds groupCount palettes of
			// colorsPerGroup colors, where a stored 0 means 256.
			layerCount = paletteCount;
			paletteTable = new int[paletteCount][][];
			paletteSizes  = new int[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int groupCount = reader.readUnsignedByte();
				paletteTable[i] = new int[groupCount][];
				paletteSizes[i]  = new int[groupCount];
				// maxPaletteSize ends up as the largest group count, which is the number of
				// palettes setPalette accepts.
				if (groupCount > maxPaletteSize) maxPaletteSize = groupCount;
				if (groupCount <= 0) continue;
				int colorsPerGroup;
				if ((colorsPerGroup = reader.readUnsignedByte()) == 0)
					colorsPerGroup = 256;
				for (int j = 0; j < groupCount; j++) {
					paletteTable[i][j] = new int[colorsPerGroup];
					paletteSizes[i][j]  = colorsPerGroup;
					// Format 17476 repeats each 4-bit channel of the 16-bit value into both
					// nibbles of an 8-bit channel, with the top nibble as alpha, so 0xF80F becomes
					// 0xFF8800FF. Any alpha nibble other than 0xF sets hasAlpha.
					if (paletteFormat == 17476) {
						for (int k = 0; k < colorsPerGroup; k++) {
							int rgb;
							if (((rgb = reader.readUnsignedShort()) & 0xF000) != 61440)
								hasAlpha = true;
							paletteTable[i][j][k] =
									((rgb & 0xF000) << 16) |
											((rgb & 0xF000) << 12) |
											(((rgb & 0x0F00) << 12) | ((rgb & 0x0F00) << 8)) |
											(((rgb & 0x00F0) <<  8) | ((rgb & 0x00F0) << 4)) |
											(((rgb & 0x000F) <<  4) |  (rgb & 0x000F));
						}
					}
					// Format 25861 moves the 5, 6 and 5 bits to the top of their 8-bit channels
					// under an opaque alpha. The value 63519 gets alpha 0 instead; that yields
					// 16253176, which is then replaced by 16711935.
					if (paletteFormat == 25861) {
						for (int k = 0; k < colorsPerGroup; k++) {
							int rgb = reader.readUnsignedShort();
							int argb = -16777216;
							if ((rgb & 0xFFFF) == 63519) {
								argb = 0;
								hasAlpha = true;
							}
							if ((argb = argb
									| ((rgb & 0xF800) <<  8)
									| ((rgb & 0x07E0) <<  5)
									|  (rgb & 0x001F) <<  3) == 16253176)
								argb = 16711935;
							paletteTable[i][j][k] = argb;
						}
					}
					// Format -30584 stores colors as full ints. Any alpha other than 0xFF sets
					// hasAlpha.
					if (paletteFormat == -30584) {
						for (int k = 0; k < colorsPerGroup; k++) {
							int rgb;
							if (((rgb = reader.readInt()) & 0xFF000000) != -16777216)
								hasAlpha = true;
							paletteTable[i][j][k] = rgb;
						}
					}
				}
			}
			if (maxPaletteSize > 0) {
				// The listed pixel formats carry their own alpha, so they set hasAlpha whatever
				// the palettes hold.
				pixelFormat = reader.readShort();
				if (pixelFormat == -22976 || pixelFormat == -24281 ||
						pixelFormat == -23978 || pixelFormat == -24476 ||
						pixelFormat == -24280 || pixelFormat == -23198 ||
						pixelFormat == 933   || pixelFormat == 1443)
					hasAlpha = true;
				bitMask  = new int[paletteCount];
				bitShift = new int[paletteCount];
				for (int i = 0; i < paletteCount; i++) {
					// For format 25840 the index bits are the fewest that can hold the first
					// palette's size minus one. For 16 colors: remaining 15 takes four shifts,
					// giving bitMask 15 and bitShift 4.
					if (pixelFormat == 25840) {
						int remaining = paletteSizes[i][0] - 1;
						bitMask[i]  = 1;
						bitShift[i] = 0;
						while (remaining != 0) {
							remaining   = remaining >> 1;
							bitMask[i]  = bitMask[i]  << 1;
							bitShift[i]++;
						}
						bitMask[i]--;
					}
				}
			}
			// Each frame's stream has an unsigned-short length. Streams are read into temporary
			// rows and then joined into pixelData, with pixelOffset as prefix sums: lengths 10, 4,
			// 6 give offsets 0, 10, 14.
			if (frameCount > 0) {
				byte[][] pixelRows = null;
				int[]    rowSizes  = null;
				int totalSize      = 0;
				pixelOffset  = new int[frameCount];
				pixelRows    = new byte[frameCount][];
				rowSizes     = new int [frameCount];
				for (int i = 0; i < frameCount; i++) {
					int rowSize;
					rowSize = reader.readUnsignedShort();
					pixelRows[i]   = new byte[rowSize];
					rowSizes[i]    = rowSize;
					reader.readBytes(pixelRows[i], 0, rowSize);
					pixelOffset[i] = totalSize;
					totalSize += rowSize;
				}
				pixelData       = new byte[totalSize];
				pixelDataLength = totalSize;
				for (int i = 0; i < frameCount; i++) {
					System.arraycopy(pixelRows[i], 0, pixelData, pixelOffset[i], rowSizes[i]);
					pixelRows[i] = null;
				}
			}
		}
	}

	// ── Cell properties ────────────────────────────────────────────

	public final int getCellFrameCount(int cellIdx) { return cellFrames[cellIdx] & 0xFF; }

	/**
	 * Width and height are the third and fourth entries of a four-value part record.
	 */
	public final int getPartWidth(int partIdx) {
		// Masking reads the width as unsigned, so a stored byte of -56 gives 200.
		if ((flags & FLAG_SHORT_COORDS) != 0)
			return partDataWide[(partIdx << 2) + 2] & 0xFFFF;
		else
			return partData    [(partIdx << 2) + 2] & 0xFF;
	}

	public final int getPartHeight(int partIdx) {
		if ((flags & FLAG_SHORT_COORDS) != 0)
			return partDataWide[(partIdx << 2) + 3] & 0xFFFF;
		else
			return partData    [(partIdx << 2) + 3] & 0xFF;
	}

	/**
	 * Offset of the partOffset-th part of a mapping. Text code uses the x of part 0 as a glyph
	 * advance and the y of parts 0 to 2 for line metrics.
	 */
	private int getPartOffsetX(int partIdx, int partOffset) {
		int idx = partStart[partIdx] + partOffset;
		return partOffsetX[idx];
	}

	private int getPartOffsetY(int partIdx, int partOffset) {
		int idx = partStart[partIdx] + partOffset;
		return partOffsetY[idx];
	}

	/**
	 * Resolves a cell record as drawCell does and returns its mapping's box in 8-bit fixed point
	 * relative to (cx, cy): left and top, then right and bottom, at 256 units per pixel. x and y
	 * move by the record offset, added when the matching flip bit is set and subtracted otherwise.
	 */
	public final void getCellRect(int[] out, int cellIdx, int frameIdx,
								  int cx, int cy, int flipFlags, int x, int y) {
		int cs = (cellStart[cellIdx] + frameIdx) * 5;
		int subCellIdx;
		int part;
		part = cellData[cs + 0] & 0xFF;
		part = part | ((cellData[cs + 4] & 0xC0) << 2);
		if ((flipFlags & 0x1) != 0)
			x = x + cellData[cs + 2];
		else
			x = x - cellData[cs + 2];
		if ((flipFlags & 0x2) != 0)
			y = y + cellData[cs + 3];
		else
			y = y - cellData[cs + 3];
		subCellIdx = (flipFlags ^ cellData[cs + 4] & 0xF);
		getPartRect(out, part, cx, cy, subCellIdx, x, y);
	}

	/**
	 * With no flip, the box starts at -dx; an x flip mirrors it to start at dx + width. For dx -3,
	 * width 10, x 0, cx 0: nax is 3, out[0] is -768 and out[2] is 1792.
	 */
	private void getPartRect(int[] out, int partIdx, int cx, int cy,
							 int flipFlags, int x, int y) {
		int jj = partIdx << 2;
		short dx = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj++] : (short) partData[jj++];
		short dy = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj++] : (short) partData[jj++];
		int pw    = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj++] & 0xFFFF : partData[jj++] & 0xFF;
		int ph    = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj  ] & 0xFFFF : partData[jj  ] & 0xFF;
		int nax;
		if ((flipFlags & 0x1) != 0)
			nax = x + (dx + pw);
		else
			nax = x - dx;
		int nay;
		if ((flipFlags & 0x2) != 0)
			nay = y + (dy + ph);
		else
			nay = y - dy;
		out[0] = cx - (nax << 8);
		out[1] = cy - (nay << 8);
		out[2] = out[0] + (pw << 8);
		out[3] = out[1] + (ph << 8);
	}

	/**
	 * Gives the same box as getPartRect at the origin in plain pixels, except that out[2] and
	 * out[3] are width and height rather than right and bottom edges.
	 */
	public final void getPartBounds(int[] out, int partIdx, int flipFlags) {
		int nay, pw, ph;
		int x = 0, y = 0, nax;
		int jj = partIdx << 2;
		short dx = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj++] : (short) partData[jj++];
		short dy = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj++] : (short) partData[jj++];
		pw    = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj++] & 0xFFFF : partData[jj++] & 0xFF;
		ph    = (flags & FLAG_SHORT_COORDS) != 0 ?
				partDataWide[jj  ] & 0xFFFF : partData[jj  ] & 0xFF;
		if ((flipFlags & 0x1) != 0)
			nax = x + (dx + pw);
		else
			nax = x - dx;
		if ((flipFlags & 0x2) != 0)
			nay = y + (dy + ph);
		else
			nay = y - dy;
		out[0] = 0 - nax;
		out[1] = 0 - nay;
		out[2] = pw;
		out[3] = ph;
	}

	// ── Rendering - cell ───────────────────────────────────────────

	public final void drawCell(Graphics graphics, int cellIdx, int frameIdx,
							   int cx, int cy, int flipFlags, int x, int y) {
		int cs = (cellStart[cellIdx] + frameIdx) * 5;
		int subPartIdx;
		int part;
		// Byte 0 gives the low eight bits of the mapping index, and bits 0xC0 of byte 4 add 0x100
		// or more: byte 0 = 5 with byte 4 = 0x40 gives 261.
		part = cellData[cs + 0] & 0xFF;
		part = part | ((cellData[cs + 4] & 0xC0) << 2);
		if ((flipFlags & 0x1) != 0)
			x = x + cellData[cs + 2];
		else
			x = x - cellData[cs + 2];
		if ((flipFlags & 0x2) != 0)
			y = y + cellData[cs + 3];
		else
			y = y - cellData[cs + 3];
		// Record flip bits are XORed with the caller's, so a flipped record inside a flipped cell
		// draws unflipped. The mapping is then drawn at cx - x, cy - y.
		subPartIdx = (flipFlags ^ cellData[cs + 4]);
		drawFrame(graphics, part, cx - x, cy - y, subPartIdx);
	}

	/**
	 * Draws parts in stored order, so later parts paint over earlier ones. Indices at or above
	 * frameTotal draw nothing.
	 */
	public final void drawFrame(Graphics graphics, int frameIdx, int x, int y,
								int flipFlags) {
		if (frameIdx >= frameTotal) return;
		int partNum = partCounts[frameIdx] & 0xFF, i;
		for (i = 0; i < partNum; i++)
			drawPart(graphics, frameIdx, i, x, y, flipFlags);
	}

	/**
	 * Places one part: its offset is added to the mapping position, or subtracted under a flip. A
	 * part with flag 0x10 recurses into another mapping; otherwise drawPartBody draws its frame
	 * with the combined flags.
	 */
	private void drawPart(Graphics graphics, int frameIdx, int partOffset,
						  int x, int y, int flipFlags) {
		int i = partStart[frameIdx] + partOffset;
		int px = x;
		int py = y;
		int drawFlags = 0;
		if ((flipFlags & 0x1) != 0)
			px -= partOffsetX[i];
		else
			px += partOffsetX[i];
		if ((flipFlags & 0x2) != 0)
			py -= partOffsetY[i];
		else
			py += partOffsetY[i];
		int frame = partFrame[i];
		int partFlag = partFlags[i] & 0xFF;
		// Caller flag 0x10 stops per-part palette switching. Nested calls always carry it, because
		// partFlag & 0xF0 includes 0x10, so nested parts keep the palette chosen above them.
		if ((flags & FLAG_PART_PALETTES) != 0 &&
				(flipFlags & 0x10) == 0) {
			int newPal = partPalette[i] & 0xFF;
			if (remapTable != null) newPal = remapTable[newPal];
			setPalette(newPal);
		}
		if ((partFlag & 0x10) != 0) {
			drawFrame(graphics, frame, px, py, (flipFlags ^ partFlag & 0xF) | partFlag & 0xF0);
			return;
		}
		drawFlags = flipFlags;
		if (frame >= frameCount) return;
		// Under an x flip, the left edge moves back by the drawn width. That width is frameHeight
		// when part flag 0x4 is set.
		if ((flipFlags & 0x1) != 0) {
			if ((partFlag & 0x4) != 0)
				px -= frameHeight[frame] & 0xFFFF;
			else
				px -= frameWidth [frame] & 0xFFFF;
		}
		if ((flipFlags & 0x2) != 0)
			py -= frameHeight[frame] & 0xFFFF;
		// When the caller's flags are exactly 1 and the part flag is exactly 4 to 7, flag 2
		// replaces the caller's flags before they combine with the part's bits: flags 1 with part
		// flag 4 give 2 ^ 4 = 6 instead of 5.
		if ((flipFlags ^ 0x1) == 0 &&
				((partFlag ^ 0x4) == 0 ||
				(partFlag ^ 0x5) == 0 ||
				(partFlag ^ 0x6) == 0 ||
				(partFlag ^ 0x7) == 0)) drawFlags = 2;
		drawPartBody(graphics, frame, px, py, (drawFlags ^ partFlag & 0xF) | partFlag & 0xF0);
	}

	/**
	 * Draws one frame at (x, y) according to its type; frames with zero width or height draw
	 * nothing. The shared glyphWidth and glyphHeight are set here.
	 */
	private void drawPartBody(Graphics graphics, int partIdx, int x, int y,
							  int flipFlags) {
		glyphWidth  = frameWidth [partIdx] & 0xFFFF;
		glyphHeight = frameHeight[partIdx] & 0xFFFF;
		if (glyphWidth <= 0 || glyphHeight <= 0) return;

		// Primitive part types: filled rectangle, outlined rectangle, line triangle, filled triangle
		if (frameType[partIdx] == 2) {
			// A filled rectangle whose color is 16711935 draws nothing.
			if (colors[partIdx] != 16711935) {
				graphics.setColor(colors[partIdx]);
				graphics.fillRect(x, y, glyphWidth, glyphHeight);
			}
			return;
		}
		if (frameType[partIdx] == 1) {
			graphics.setColor(colors[partIdx]);
			graphics.drawRect(x, y, glyphWidth, glyphHeight);
			return;
		}
		// Triangles use the draw point as one vertex, with the stored (x0, y0) and (x1, y1) as
		// offsets from it.
		if (frameType[partIdx] == 6 || frameType[partIdx] == 7) {
			int triIdx;
			if ((triIdx = findPolyIndex(partIdx)) == -1) return;
			int x0 = polyPoints[triIdx + 0];
			int y0 = polyPoints[triIdx + 1];
			int x1 = polyPoints[triIdx + 2];
			int y1 = polyPoints[triIdx + 3];
			int baseX = x, baseY = y, extent, shiftY, swap;
			// An x flip negates both offsets and moves the origin right by the larger magnitude,
			// so the shape stays in its box: x0 5 and x1 -2 become -5 and 2, and x grows by 5.
			if ((flipFlags & 0x1) != 0) {
				x0 = -x0;
				x1 = -x1;
				x += (x0 > 0 ? x0 : -x0) > (x1 > 0 ? x1 : -x1)
						? x0 > 0 ? x0 : -x0 : x1 > 0 ? x1 : -x1;
			}
			if ((flipFlags & 0x2) != 0) {
				y0 = -y0;
				y1 = -y1;
				y += (y0 > 0 ? y0 : -y0) > (y1 > 0 ? y1 : -y1)
						? y0 > 0 ? y0 : -y0 : y1 > 0 ? y1 : -y1;
			}
			// Flag 0x4 turns the offsets a quarter turn, (x, y) to (-y, x), and moves the origin
			// so the shape keeps its place. extent is the largest |y| before the turn.
			if ((flipFlags & 0x4) != 0) {
				extent = (y0 > 0 ? y0 : -y0) > (y1 > 0 ? y1 : -y1)
						? y0 > 0 ? y0 : -y0 : y1 > 0 ? y1 : -y1;
				shiftY = y - baseY;
				y = baseY + (x - baseX);
				x = baseX - shiftY + extent;
				swap = x0;
				x0 = -y0;
				y0 = swap;
				swap = x1;
				x1 = -y1;
				y1 = swap;
			}
			graphics.setColor(colors[partIdx]);
			if (frameType[partIdx] == 6) {
				graphics.drawLine(x, y, x + x0, y + y0);
				graphics.drawLine(x + x0, y + y0, x + x1, y + y1);
				graphics.drawLine(x, y, x + x1, y + y1);
			} else {
				graphics.fillTriangle(x, y, x + x0, y + y0, x + x1, y + y1);
			}
			return;
		}

		if (frameType[partIdx] == 5) return;

		if (frameType[partIdx] == 0) {
			int[]  pixels  = null;
			Image  overImg = null;

			// A cached Image for the current palette is used before decoding is tried; decoding
			// writes into scratchBuffer.
			if (images != null && images[currentPalette] != null)
				overImg = images[currentPalette][partIdx];
			if (overImg == null)
				pixels = decodePixels(partIdx, 1);

			// With reduced alpha, pixels are scaled and turned inside scratchBuffer and then drawn
			// by drawRGB at the turned size. A cached Image is first copied out with getRGB.
			if (alphaLevel != 100) {
				int width, height, stride;
				if (overImg != null) {
					pixels = scratchBuffer;
					width  = overImg.getWidth();
					height = overImg.getHeight();
					overImg.getRGB(pixels, 0, width, 0, 0, width, height);
				} else {
					width  = glyphWidth;
					height = glyphHeight;
				}
				scaleAlpha(pixels, width, height, alphaLevel);
				applyTransform(pixels, width, height, rotationMap[flipFlags & 0x7]);
				stride = rotWidth;
				graphics.drawRGB(pixels, 0, stride, x, y, stride, rotHeight, hasAlpha);
				return;
			}
			// rotationMap turns the three flip bits into the MIDP transform constants that
			// drawRegion and applyTransform take: x flip 1 gives 2 (mirror), and both flips, 3,
			// give 3 (rotate 180).
			if (overImg != null) {
				graphics.drawRegion(overImg, 0, 0, overImg.getWidth(), overImg.getHeight(),
						rotationMap[flipFlags & 0x7], x, y, 0);
				return;
			}
			// Uncached pixels are turned in place. rotWidth becomes the stride because quarter
			// turns swap width and height.
			applyTransform(pixels, glyphWidth, glyphHeight, rotationMap[flipFlags & 0x7]);
			int stride = rotWidth;
			graphics.drawRGB(pixels, 0, stride, x, y, stride, rotHeight, hasAlpha);
		}
	}

	// ── Pixel decoding ────────────────────────────────────────────

	private int[] decodePixels(int frameIdx, int bufferMode) {
		// Decodes a frame using its layer's palette currentPalette, into a new array when
		// bufferMode is 0 and into scratchBuffer otherwise. Returns null when that palette is
		// absent. Each branch below handles one pixelFormat.
		int runLength;
		byte[] src      = null;
		int dstIdx     = 0;
		int[]  pixels  = null;
		int[] palette;
		if ((flags & FLAG_FRAME_PALETTES) != 0)
			palette = paletteTable[paletteIndex[frameIdx]][currentPalette];
		else
			palette = paletteTable[0][currentPalette];
		if (palette == null) return null;
		glyphWidth  = frameWidth [frameIdx] & 0xFFFF;
		glyphHeight = frameHeight[frameIdx] & 0xFFFF;
		src       = pixelData;
		int srcLength   = 0;
		srcLength = pixelDataLength;
		int srcIdx          = pixelOffset[frameIdx];
		int count           = glyphWidth * glyphHeight;
		if (bufferMode == 0) {
			pixels = new int[count];
		} else {
			pixels = scratchBuffer;
		}
		int outIdx, bank, phase;
		// Run bytes: the low bits give the palette index and the high bits give one less than the
		// run length. With bitShift 4, byte 0x35 writes palette[5] four times. This loop also
		// stops at the end of pixelData.
		if (pixelFormat == 25840) {
			bank = 0;
			if ((flags & FLAG_FRAME_PALETTES) != 0)
				bank = paletteIndex[frameIdx];
			while (dstIdx < count && srcIdx < srcLength) {
				int code  = src[srcIdx++] & 0xFF;
				int val  = palette[code & bitMask[bank]];
				runLength  = code >> bitShift[bank];
				for (; runLength-- >= 0;)
					pixels[dstIdx++] = val;
			}
		} else if (pixelFormat == 10225) {
			// A byte above 127 is followed by an index repeated byte - 128 times, so 0x83 0x07
			// writes palette[7] three times. Other bytes are single indices.
			while (dstIdx < count) {
				int code  = src[srcIdx++] & 0xFF;
				if (code > 127) {
					int val = palette[src[srcIdx++] & 0xFF];
					runLength      = code - 128;
					for (; runLength-- > 0;)
						pixels[dstIdx++] = val;
				} else {
					pixels[dstIdx++] = palette[code];
				}
			}
		} else if (pixelFormat == 22258) {
			// A byte above 127 starts byte - 128 literal indices; a lower byte n repeats the next
			// index n times.
			while (dstIdx < count) {
				int code = src[srcIdx++] & 0xFF;
				if (code > 127) {
					runLength      = code - 128;
					for (; runLength-- > 0;)
						pixels[dstIdx++] = palette[src[srcIdx++] & 0xFF];
				} else {
					int val = palette[src[srcIdx++] & 0xFF];
					runLength      = code;
					for (; runLength-- > 0;)
						pixels[dstIdx++] = val;
				}
			}
		} else if (pixelFormat == 5632) {
			// Two 4-bit indices per byte, high nibble first.
			while (dstIdx < count) {
				pixels[dstIdx++] = palette[src[srcIdx] >> 4 & 0xF];
				pixels[dstIdx++] = palette[src[srcIdx] & 0xF];
				srcIdx++;
			}
		} else if (pixelFormat == 1024) {
			// Four 2-bit indices per byte, highest bits first.
			while (dstIdx < count) {
				pixels[dstIdx++] = palette[src[srcIdx] >> 6 & 0x3];
				pixels[dstIdx++] = palette[src[srcIdx] >> 4 & 0x3];
				pixels[dstIdx++] = palette[src[srcIdx] >> 2 & 0x3];
				pixels[dstIdx++] = palette[src[srcIdx] & 0x3];
				srcIdx++;
			}
		} else if (pixelFormat == 512) {
			// Eight 1-bit indices per byte, highest bit first.
			while (dstIdx < count) {
				pixels[dstIdx++] = palette[src[srcIdx] >> 7 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] >> 6 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] >> 5 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] >> 4 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] >> 3 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] >> 2 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] >> 1 & 0x1];
				pixels[dstIdx++] = palette[src[srcIdx] & 0x1];
				srcIdx++;
			}
		} else if (pixelFormat == 22018) {
			// One byte per index.
			while (dstIdx < count)
				pixels[dstIdx++] = palette[src[srcIdx++] & 0xFF];
		} else if (pixelFormat == 1443) {
			// Each byte packs alpha in its top five bits and a palette index in its low three
			// bits: 0xFA gives alpha 0xF8 with palette[2].
			while (--count >= 0) {
				pixels[dstIdx++] = ((src[srcIdx] & 0xf8) << 24) | (palette[src[srcIdx] & 0x07] & 0x00FFFFFF);
				srcIdx++;
			}
		} else if (pixelFormat == -24476) {
			// Indices are 6 bits packed high-bits-first, four to every three bytes, and a
			// four-step phase tracks the position within a byte. The indices are first stored raw
			// in pixels; then one alpha byte per pixel follows and is merged with the palette
			// color.
			phase = 0;
			while (dstIdx < count) {
				switch (phase) {
					case 0:
						pixels[dstIdx] = (src[srcIdx] & 0xFC) >> 2;
						dstIdx++;
						break;
					case 1:
						pixels[dstIdx] = (src[srcIdx] & 0x03) << 4;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xF0) >> 4) | pixels[dstIdx];
						dstIdx++;
						break;
					case 2:
						pixels[dstIdx] = (src[srcIdx] & 0x0F) << 2;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xC0) >> 6) | pixels[dstIdx];
						dstIdx++;
						break;
					case 3:
						pixels[dstIdx] = src[srcIdx] & 0x3F;
						dstIdx++;
						srcIdx++;
						phase = -1;
						break;
				}
				phase++;
			}
			outIdx = 0;
			while (--count >= 0) {
				pixels[outIdx] = ((src[srcIdx++] & 0xFF) << 24) | (palette[pixels[outIdx] & 0xFF] & 0x00FFFFFF);
				outIdx++;
			}
		} else if (pixelFormat == -24280) {
			// Same scheme with 7-bit indices, eight to every seven bytes.
			phase = 0;
			while (dstIdx < count) {
				switch (phase) {
					case 0:
						pixels[dstIdx] = (src[srcIdx] & 0xFE) >> 1;
						dstIdx++;
						break;
					case 1:
						pixels[dstIdx] = (src[srcIdx] & 0x01) << 6;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xFC) >> 2) | pixels[dstIdx];
						dstIdx++;
						break;
					case 2:
						pixels[dstIdx] = (src[srcIdx] & 0x03) << 5;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xF8) >> 3) | pixels[dstIdx];
						dstIdx++;
						break;
					case 3:
						pixels[dstIdx] = (src[srcIdx] & 0x07) << 4;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xF0) >> 4) | pixels[dstIdx];
						dstIdx++;
						break;
					case 4:
						pixels[dstIdx] = (src[srcIdx] & 0x0F) << 3;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xE0) >> 5) | pixels[dstIdx];
						dstIdx++;
						break;
					case 5:
						pixels[dstIdx] = (src[srcIdx] & 0x1F) << 2;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0xC0) >> 6) | pixels[dstIdx];
						dstIdx++;
						break;
					case 6:
						pixels[dstIdx] = (src[srcIdx] & 0x3F) << 1;
						srcIdx++;
						pixels[dstIdx] = ((src[srcIdx] & 0x80) >> 7) | pixels[dstIdx];
						dstIdx++;
						break;
					case 7:
						pixels[dstIdx] = src[srcIdx] & 0x7F;
						srcIdx++;
						dstIdx++;
						phase = -1;
						break;
				}
				phase++;
			}
			outIdx = 0;
			while (--count >= 0) {
				pixels[outIdx] = ((src[srcIdx++] & 0xFF) << 24) | (palette[pixels[outIdx] & 0xFF] & 0x00FFFFFF);
				outIdx++;
			}
		} else if (pixelFormat == -22976) {
			// Colors use the 25840 run bytes. Then comes an alpha stream: 254 followed by a count
			// and an alpha sets that alpha on that many pixels, and any other byte is one pixel's
			// alpha. For example, 254 3 128 sets alpha 128 on three pixels.
			bank = 0;
			if ((flags & FLAG_FRAME_PALETTES) != 0)
				bank = paletteIndex[frameIdx];
			for (; dstIdx < count;) {
				int code  = src[srcIdx++] & 0xFF;
				int val  = palette[code & bitMask[bank]];
				runLength      = code >> bitShift[bank];
				while (runLength >= 0) {
					pixels[dstIdx++] = val;
					runLength--;
				}
			}
			for (int alphaIdx = 0; alphaIdx < count;) {
				int code = src[srcIdx++] & 0xFF;
				if (code == 254) {
					int runCount   = src[srcIdx++] & 0xFF;
					int alpha  = src[srcIdx++] & 0xFF;
					for (; runCount-- > 0;) {
						pixels[alphaIdx] = ((alpha << 24) & 0xFF000000) | (pixels[alphaIdx] & 0x00FFFFFF);
						alphaIdx++;
					}
				} else {
					pixels[alphaIdx] = ((code << 24) & 0xFF000000) | (pixels[alphaIdx] & 0x00FFFFFF);
					alphaIdx++;
				}
			}
		} else if (pixelFormat == -24281) {
			// Colors are decoded as in format 10225, followed by the same alpha stream.
			while (dstIdx < count) {
				int code  = src[srcIdx++] & 0xFF;
				if (code > 127) {
					int val = palette[src[srcIdx++] & 0xFF];
					runLength      = code - 128;
					for (; runLength-- > 0;)
						pixels[dstIdx++] = val;
				} else {
					pixels[dstIdx++] = palette[code];
				}
			}
			for (int alphaIdx = 0; alphaIdx < count;) {
				int code = src[srcIdx++] & 0xFF;
				if (code == 254) {
					int runCount  = src[srcIdx++] & 0xFF;
					int alpha = src[srcIdx++] & 0xFF;
					for (; runCount-- > 0;) {
						pixels[alphaIdx] = ((alpha << 24) & 0xFF000000) | (pixels[alphaIdx] & 0x00FFFFFF);
						alphaIdx++;
					}
				} else {
					pixels[alphaIdx] = ((code << 24) & 0xFF000000) | (pixels[alphaIdx] & 0x00FFFFFF);
					alphaIdx++;
				}
			}
		} else if (pixelFormat == -23978) {
			// Colors are decoded as in format 22258, followed by the same alpha stream.
			while (dstIdx < count) {
				int code  = src[srcIdx++] & 0xFF;
				if (code > 127) {
					code -= 128;
					for (; code-- > 0;)
						pixels[dstIdx++] = palette[src[srcIdx++] & 0xFF];
				} else {
					int val = palette[src[srcIdx++] & 0xFF];
					for (; code-- > 0;)
						pixels[dstIdx++] = val;
				}
			}
			for (int alphaIdx = 0; alphaIdx < count;) {
				int code = src[srcIdx++] & 0xFF;
				if (code == 254) {
					int runCount  = src[srcIdx++] & 0xFF;
					int alpha = src[srcIdx++] & 0xFF;
					for (; runCount-- > 0;) {
						pixels[alphaIdx] = ((alpha << 24) & 0xFF000000) | (pixels[alphaIdx] & 0x00FFFFFF);
						alphaIdx++;
					}
				} else {
					pixels[alphaIdx] = ((code << 24) & 0xFF000000) | (pixels[alphaIdx] & 0x00FFFFFF);
					alphaIdx++;
				}
			}
		}
		return pixels;
	}

	// ── Palette ───────────────────────────────────────────────────

	public final void setPalette(int paletteIdx) {
		// Out-of-range indices are ignored and keep the current palette. With a renderer, its
		// color is the Sprite.palette entry at twice the index.
		if (paletteIdx < 0 || paletteIdx >= maxPaletteSize) return;
		currentPalette = paletteIdx;
		if (renderer != null)
			renderer.setColor(Sprite.palette[currentPalette * 2]);
	}

	// ── Image caching ─────────────────────────────────────────────

	private void ensureImageRow(int paletteIdx) {
		// Allocates the palette's image row on first use, sized to frameCount.
		if (images == null) images = new Image[maxPaletteSize][];
		if (images[paletteIdx] == null) images[paletteIdx] = new Image[frameCount];
	}

	/**
	 * Decodes pixel frames firstFrame through lastFrame inclusive into Images for one palette;
	 * lastFrame -1 means the last frame. Returns at once if that palette's row already exists, so
	 * a later call for another range adds nothing. currentPalette is switched for decoding and
	 * then restored.
	 */
	public final void cachePalette(int paletteIdx, int firstFrame, int lastFrame) {
		if (hasImage(paletteIdx)) return;
		ensureImageRow(paletteIdx);
		if (frameCount == 0) return;
		if (lastFrame == -1) lastFrame = frameCount - 1;
		if ((flags & FLAG_PIXELS) != 0) {
			int previousPalette = currentPalette;
			currentPalette = paletteIdx;
			for (int i = firstFrame; i <= lastFrame; i++) {
				int frameW;
				int frameH;
				// Only pixel frames of nonzero size are cached; the other types need no pixels.
				if (frameType[i] != 0) continue;
				frameW = frameWidth [i] & 0xFFFF;
				frameH = frameHeight[i] & 0xFFFF;
				if (frameW > 0 && frameH > 0) {
					int[] pixels;
					// Each frame decodes into scratchBuffer and becomes an Image before the next
					// decode reuses the buffer.
					if ((pixels = decodePixels(i, 1)) != null)
						storeImage(pixels, frameW, frameH, paletteIdx, i);
				}
			}
			currentPalette = previousPalette;
		}
	}

	private void storeImage(int[] pixels, int w, int h, int paletteIdx, int frameIdx) {
		images[paletteIdx][frameIdx] = null;
		images[paletteIdx][frameIdx] = Image.createRGBImage(pixels, w, h, hasAlpha);
	}

	// ── Release ───────────────────────────────────────────────────

	public final void release() {
		// Drops palettes and pixel streams. Decoding reads paletteTable, so afterwards only frames
		// with a cached Image can still be drawn as pixels.
		int i, j;
		// Clears every group slot of each palette; images stay allocated.
		for (i = 0; i < layerCount; i++) {
			for (j = 0; j < paletteTable[i].length; j++)
				paletteTable[i][j] = null;
			paletteTable[i] = null;
		}
		paletteTable = null;
		pixelData  = null;
		pixelOffset = null;
		layerCount = 0;
		disposed   = true;
	}

	// ── Character map ─────────────────────────────────────────────

	public final void setMap(int[] data, int mapDataLength) {
		// data[0] is the bucket count N, followed by N (char, glyph) head pairs for buckets 0 to
		// N-1, then groups of (bucket, count, count pairs) that extend a bucket. mapDataLength is
		// the number of ints used. Metrics are computed at the end, so load must already have run.
		int j, k, pos = 1;
		mapCount  = data[0];
		mapTable  = null;
		mapLengths = null;
		mapTable   = new short[mapCount][];
		mapLengths  = new int  [mapCount];
		for (j = 0; j < mapCount; j++) {
			mapTable  [j] = new short[2];
			mapLengths[j] = 2;
			mapTable  [j][0] = (short) data[pos++];
			mapTable  [j][1] = (short) data[pos++];
		}
		// A second group for the same bucket replaces the earlier overflow pairs and keeps only
		// the head.
		for (j = pos; j < mapDataLength;) {
			int codeKey = data [j++];
			int count   = data [j++];
			short[] newBucket = new short[count * 2 + 2];
			newBucket[0] = mapTable[codeKey][0];
			newBucket[1] = mapTable[codeKey][1];
			for (k = 0; k < count; k++) {
				newBucket[k * 2 + 2] = (short) data[j++];
				newBucket[k * 2 + 3] = (short) data[j++];
			}
			mapTable   [codeKey] = null;
			mapTable   [codeKey] = newBucket;
			mapLengths[codeKey]  = count * 2 + 2;
		}
		computeMetrics();
	}

	/**
	 * Finds the glyph mapping for a character in bucket charCode % mapCount, checking the head
	 * pair and then the overflow pairs. Returns 0 with no map, 1 when the character is missing,
	 * and the code unchanged with a renderer. With 64 buckets, 'A' (65) is looked up in bucket 1.
	 */
	private int lookupChar(int charCode) {
		if (renderer != null) return charCode;
		if (mapTable == null) return 0;
		int idx, count, i;
		idx   = charCode % mapCount;
		if (mapTable[idx][0] == charCode)
			return mapTable[idx][1];
		for (i = 2, count = mapLengths[idx];
			 i < count && mapTable[idx][i] != charCode; i += 2);
		if (i >= count) return 1;
		return mapTable[idx][i + 1];
	}

	// ── Metrics ───────────────────────────────────────────────────

	private void computeMetrics() {
		// Mapping 0 serves as the metrics glyph: part 0's y offset is minus the ascent, and part 1
		// marks the line bottom. So y offsets -10 and 2 give ascent 10 and lineHeight 12. Mapping
		// 0 needs at least three parts, because line spacing reads part 2.
		int i;
		i      = 0;
		ascent = -getPartOffsetY(i, 0);
		lineHeight  = ascent + getPartOffsetY(i, 1);
		computeLineSpacing();
		computeSpaceAdvance();
	}

	/**
	 * In game modes 11 and 12 the spacing is fixed at 3; otherwise it is the y gap from part 1 to
	 * part 2 of mapping 0.
	 */
	private void computeLineSpacing() {
		if (SnakeGame.gameMode == 11) { lineSpacing = 3; return; }
		if (SnakeGame.gameMode == 12) { lineSpacing = 3; return; }
		lineSpacing = getPartOffsetY(0, 2) - getPartOffsetY(0, 1);
	}

	/**
	 * With a renderer, the space width is the renderer's advance for code 32.
	 */
	private int getSpaceAdvance() {
		if (renderer != null) return renderer.getAdvance(32);
		return spaceAdvance;
	}

	/**
	 * A glyph's advance is the x offset of part 0 of its mapping, so the space advance is read
	 * from the mapping for ' '.
	 */
	private void computeSpaceAdvance() {
		spaceAdvance = getPartOffsetX(lookupChar(32), 0);
	}

	private int getLetterSpacing() {
		if (renderer != null) return 0;
		return letterSpacing;
	}

	/**
	 * With a renderer, renderer.frameSize replaces lineHeight.
	 */
	public final int getLineHeight() {
		if (renderer != null) return renderer.frameSize;
		return lineHeight;
	}

	// ── Wrap helpers ──────────────────────────────────────────────

	private static int getStride() { return 2; }

	/**
	 * Reads the end index stored for a line in a wrapText result, at 2 * row + 1. drawWrapped uses
	 * the previous line's end as this line's start.
	 */
	private static int getWrapStart(short[] rowData, int rowIdx) {
		return rowData[rowIdx * getStride() + 1];
	}

	/**
	 * Reads the pixel width stored for a line, at 2 * row + 2.
	 */
	private static int getWrapEnd(short[] rowData, int rowIdx) {
		return rowData[rowIdx * getStride() + 2];
	}

	// ── Text layout ───────────────────────────────────────────────

	public final short[] wrapText(String text, int maxWidth) {
		// Splits text into lines no wider than maxWidth and returns the shared wrapBuffer, which
		// the next call overwrites. Spaces, separatorChar and specialChar are break points and
		// '\n' ends a line. \^ toggles bold, which adds one pixel per glyph. Code 1 skips the next
		// char; code 2 takes the next char as a raw glyph index.
		int len = text.length();
		short lineWidth = 0;
		short outPos = 1;
		short breakPos = 0;
		boolean boldAtBreak = boldOn;
		boolean hasBreak = false;
		short widthSinceBreak = 0;
		boolean isBold = boldOn;
		if (wrapBuffer == null) wrapBuffer = new short[200];
		for (int i = 0; i < len; i++) {
			char ch;
			if ((ch = text.charAt(i)) != ' ' &&
					(!hasSpecialChar || ch != specialChar) &&
					ch != separatorChar) {
				if (ch == '\\') {
					i++;
					if (text.charAt(i) == '^')
						isBold = !isBold;
				} else if (ch == '\n') {
					wrapBuffer[outPos++] = (short) i;
					wrapBuffer[outPos++] = lineWidth;
					breakPos = (short) i;
					lineWidth = 0;
					widthSinceBreak = 0;
				} else {
					int charCode;
					if (ch < ' ') {
						if (ch == 1) {
							i++;
							continue;
						}
						if (ch != 2)
							continue;
						i++;
						charCode = text.charAt(i);
					} else {
						charCode = lookupChar(ch);
					}
					// Glyph indices outside the font fall back to 0. In modes 11 and 12 the
					// renderer decides instead, so renderer must be set there.
					if (SnakeGame.gameMode != 11 && SnakeGame.gameMode != 12) {
						if (charCode >= frameTotal) charCode = 0;
					} else if (renderer.findFrameIndex(charCode) == -1) {
						charCode = 0;
					}
					int advance = getCharAdvance(charCode) + getLetterSpacing();
					if (isBold) advance++;
					widthSinceBreak += (short) advance;
					// A line wraps only when it already holds something besides this char, so a
					// char wider than maxWidth still gets a line of its own rather than looping.
					if ((lineWidth += (short) advance) > maxWidth && lineWidth > advance) {
						// Without a break point the line is cut before the current character
						boolean forced = !hasBreak;
						if (forced) {
							lineWidth -= (short) advance;
							breakPos = (short) (i - 1);
						}
						// Trailing break chars before the break point are trimmed from the width,
						// with each space subtracting one space advance.
						hasBreak = false;
						for (int k = breakPos; k >= 0 &&
								(text.charAt(k) == ' ' ||
										text.charAt(k) == '\n' ||
										text.charAt(k) == separatorChar ||
										(hasSpecialChar && text.charAt(k) == specialChar));
							 k--) {
							if (text.charAt(k) == ' ')
								lineWidth -= (short) getSpaceAdvance();
						}
						if (forced) {
							boldAtBreak = isBold;
							widthSinceBreak = 0;
						}
						// The stored width excludes text after the break point: lineWidth 50 with
						// widthSinceBreak 12 stores 38 for the line ending at breakPos + 1.
						// Nothing is stored when the break sits on a '\n', whose line was already
						// closed.
						if (text.charAt(breakPos) != '\n') {
							wrapBuffer[outPos++] = (short) (breakPos + 1);
							wrapBuffer[outPos++] = (short) (lineWidth - widthSinceBreak);
						}
						lineWidth = 0;
						// Scanning resumes just after the break point, so the carried word is
						// measured again on the new line with the bold state it had there.
						i = breakPos;
						isBold = boldAtBreak;
					}
				}
			} else {
				// A break char records the latest break point and resets the width counted since
				// it.
				if (ch == ' ')
					lineWidth += (short) getSpaceAdvance();
				breakPos = (short) i;
				boldAtBreak = isBold;
				hasBreak = true;
				widthSinceBreak = 0;
				// When a space itself overflows, trailing spaces are trimmed and breakPos moves
				// past the run of break chars. The line then ends at the first char after them, so
				// the next line starts with that char.
				if (lineWidth > maxWidth) {
					hasBreak = false;
					for (int k = breakPos; k >= 0 &&
							(text.charAt(k) == ' ' ||
									(hasSpecialChar && text.charAt(k) == specialChar) ||
									text.charAt(k) == separatorChar);
						 k--) {
						if (text.charAt(k) == ' ')
							lineWidth -= (short) getSpaceAdvance();
					}
					for (; breakPos < len &&
							(text.charAt(breakPos) == ' ' ||
									text.charAt(breakPos) == separatorChar ||
									(hasSpecialChar && text.charAt(breakPos) == specialChar));
						 breakPos++);
					i = --breakPos;
					isBold = boldAtBreak;
					wrapBuffer[outPos++] = (short) (breakPos + 1);
					wrapBuffer[outPos++] = lineWidth;
					lineWidth = 0;
				}
			}
		}
		// The final pair closes the last line at text.length(). Since outPos started at 1, outPos
		// / 2 counts the pairs.
		wrapBuffer[outPos++] = (short) len;
		wrapBuffer[outPos++] = lineWidth;
		wrapBuffer[0] = (short) (outPos / getStride());
		return wrapBuffer;
	}

	/**
	 * Draws lines of a wrapText result starting at firstLine; lineCount -1 means all, clamped to
	 * the lines that exist. Anchor bits follow the MIDP Graphics values: 32 (bottom) and 2
	 * (vertical center) move the block up by all or half of its line advances, and 8 (right) and 1
	 * (horizontal center) shift each line by its stored width.
	 */
	public final void drawWrapped(Graphics graphics, String text, short[] wrapData,
								  int x, int y, int firstLine, int lineCount, int anchor) {
		int length = wrapData[0];
		int textHeight  = getLineHeight();
		int lineAdvance   = 0;
		if (lineCount == -1) lineCount = length;
		if (firstLine + lineCount > length) lineCount = length - firstLine;
		if (renderer != null) {
			lineAdvance = lineSpacing + renderer.frameSize;
		} else {
			lineAdvance = lineSpacing + textHeight;
		}
		if ((anchor & 32) != 0) {
			y = y - lineAdvance * (lineCount - 1);
		} else if ((anchor & 2) != 0) {
			y = y - ((lineAdvance * (lineCount - 1)) >> 1);
		}
		// Palette escapes inside lines change currentPalette, so it is saved here and restored
		// after the last line.
		savedPalette = currentPalette;
		int clipY = graphics.getClipY();
		int clipBottom = clipY + graphics.getClipHeight();
		// Lines more than one line advance above the clip are skipped, and the loop stops at the
		// first line more than one advance below it.
		int minY = clipY - lineAdvance;
		int maxY = clipBottom + lineAdvance;
		int row = 0;
		for (int line = firstLine; line < length && row <= lineCount - 1; line++, row++) {
			int lineX = x;
			// The static slice bounds limit drawText to this line: from the previous line's end,
			// skipping a leading '\n', to this line's end.
			wrapStart = line > 0 ? getWrapStart(wrapData, line - 1) : 0;
			wrapEnd   = getWrapStart(wrapData, line);
			if (wrapStart < text.length() && text.charAt(wrapStart) == '\n')
				wrapStart++;
			int lineY = y + row * lineAdvance;
			if (lineY >= minY) {
				if (lineY > maxY) break;
				if ((anchor & 0x2B) != 0) {
					if ((anchor & 8) != 0)
						lineX -= getWrapEnd(wrapData, line);
					else if ((anchor & 1) != 0)
						lineX -= getWrapEnd(wrapData, line) >> 1;
					if ((anchor & 32) != 0) {
						lineY -= getLineHeight();
					} else if ((anchor & 2) != 0) {
						lineY -= getLineHeight() >> 1;
					}
				}
				// Anchor 0 keeps drawText from measuring again, since alignment was already
				// applied above.
				drawText(graphics, text, lineX, lineY, 0);
			}
		}
		wrapStart = wrapEnd = -1;
		currentPalette = savedPalette;
	}

	// ── Text measurement / render ─────────────────────────────────

	private void measureText(String text) {
		// Computes the widest line and the total height of the text, or of the wrapStart to
		// wrapEnd slice, into measuredWidth and measuredHeight. Escapes take two chars and no
		// width, and each '\n' adds lineSpacing plus the line height. The letterSpacing after the
		// last glyph is removed.
		char    ch;
		int     totalWidth = 0, charCode;
		boolean isBold = false;

		if (text == null) return;
		measuredWidth  = 0;
		measuredHeight = getLineHeight();

		int charStart = wrapStart >= 0 ? wrapStart : 0;
		int charEnd   = wrapEnd   >= 0 ? wrapEnd   : text.length();

		for (int i = charStart; i < charEnd; i++) {
			if ((ch = text.charAt(i)) == '\\') {
				if (text.charAt(++i) == '^')
					isBold = !isBold;
				continue;
			}
			if (ch > ' ' && ch != separatorChar) {
				if (hasSpecialChar && ch == specialChar) continue;
				charCode = lookupChar(ch);
			} else if (ch == ' ' || ch == separatorChar) {
				if (ch == ' ')
					totalWidth += getSpaceAdvance();
				continue;
			} else if (ch == ' ') {
				totalWidth += getSpaceAdvance();
				continue;
			} else if (ch == '\n') {
				if (totalWidth > measuredWidth)
					measuredWidth = totalWidth;
				totalWidth = 0;
				measuredHeight += lineSpacing + getLineHeight();
				continue;
			} else if (ch == 1) {
				i++;
				continue;
			} else if (ch != 2) {
				continue;
			} else {
				charCode = text.charAt(++i);
			}
			int advance = getLetterSpacing() + getCharAdvance(charCode);
			totalWidth += advance;
			if (isBold) totalWidth++;
		}
		if (totalWidth > measuredWidth)
			measuredWidth = totalWidth;
		if (measuredWidth > 0) measuredWidth -= getLetterSpacing();
	}

	/**
	 * Draws text with (x, y) as the line top, adding ascent to reach the glyph origin, except in
	 * modes 11 and 12 where y is used as given. \_ toggles underline, \^ toggles bold, and a
	 * backslash before a digit selects that palette: \2 gives 50 - 48 = 2. Code 2 draws the next
	 * char's value as a glyph index.
	 */
	public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		if (text == null) return;
		char ch;
		int underlineCode, charCode;
		int drawY, drawX;
		int rowWidth;
		if (SnakeGame.gameMode == 11 || SnakeGame.gameMode == 12) {
			drawY = y;
		} else {
			drawY = y + ascent;
		}
		drawX = x;
		// Any horizontal or vertical anchor bit makes the text be measured first, and the start
		// shifts left or up by all or half of the measured size.
		if ((anchor & 0x2B) != 0) {
			measureText(text);
			if ((anchor & 8) != 0)
				drawX -= measuredWidth;
			else if ((anchor & 1) != 0)
				drawX -= (measuredWidth >> 1);
			if ((anchor & 32) != 0) {
				drawY -= measuredHeight;
			} else if ((anchor & 2) != 0) {
				drawY -= (measuredHeight >> 1);
			}
		}
		rowWidth = drawX;
		int charStart = wrapStart >= 0 ? wrapStart : 0;
		int charEnd  = wrapEnd   >= 0 ? wrapEnd   : text.length();
		for (int i = charStart; i < charEnd; i++) {
			if ((ch = text.charAt(i)) == '\\') {
				if ((ch = text.charAt(++i)) == '_') {
					underlineOn = !underlineOn;
				} else if (ch == '^') {
					boldOn = !boldOn;
				} else {
					int p = (ch & 0xFF) - 48;
					if (p < maxPaletteSize) setPalette(p);
				}
				continue;
			} else if (ch == separatorChar) {
				continue;
			} else if (ch > ' ') {
				if (hasSpecialChar && ch == specialChar) continue;
				charCode = renderer != null ? ch : lookupChar(ch);
			} else if (ch == ' ') {
				// An underlined space draws the '_' glyph (95), centered in the space advance.
				if (underlineOn) {
					charCode = lookupChar(95);
					drawFrame(graphics, charCode,
							rowWidth + ((getSpaceAdvance() - getCharAdvance(charCode)) >> 1),
							drawY, 0);
				}
				rowWidth += getSpaceAdvance();
				continue;
			} else if (ch == '\n') {
				// A newline returns to the aligned left edge and moves down one line advance.
				rowWidth = drawX;
				drawY += (lineSpacing + getLineHeight());
				continue;
			} else if (ch == 1) {
				// Code 1 takes the next char as a palette number; with a renderer the value 5 sets
				// currentPalette to maxPaletteSize.
				if (text.charAt(++i) < maxPaletteSize) {
					currentPalette = text.charAt(i);
					if (renderer != null)
						renderer.setColor(Sprite.palette[currentPalette * 2]);
				}
				if (text.charAt(i) == 5 && renderer != null) {
					currentPalette = maxPaletteSize;
					renderer.setColor(Sprite.palette[currentPalette * 2]);
				}
				continue;
			} else if (ch != 2) {
				continue;
			} else {
				charCode = text.charAt(++i);
			}
			int advance = getCharAdvance(charCode);
			if (renderer != null)
				renderer.draw(graphics, charCode, rowWidth, drawY);
			else
				drawFrame(graphics, charCode, rowWidth, drawY, 0);
			if (underlineOn) {
				underlineCode = lookupChar(95);
				drawFrame(graphics, underlineCode,
						rowWidth + ((advance - getCharAdvance(underlineCode)) >> 1),
						drawY, 0);
			}
			// Bold redraws the glyph one pixel to the right, and that extra pixel stays in the
			// advance.
			if (boldOn) {
				rowWidth++;
				drawFrame(graphics, charCode, rowWidth, drawY, 0);
			}
			rowWidth += (advance + getLetterSpacing());
		}
	}

	/**
	 * Takes the glyph width from the renderer when one is set, and otherwise from the x offset of
	 * part 0 of the glyph's mapping.
	 */
	private int getCharAdvance(int charCode) {
		if (renderer != null)
			return renderer.getAdvance(charCode);
		return getPartOffsetX(charCode, 0);
	}

	// ── Part queries ──────────────────────────────────────────────

	private int getPartType(int frameIdx, int partOffset) {
		// Returns the type of the frame a part shows, or -1 for a part that nests another mapping.
		int i          = partStart[frameIdx] + partOffset;
		int fp         = partFrame[i];
		int partFlag   = partFlags[i] & 0xFF;
		if ((partFlag & 0x10) != 0) return -1;
		return frameType[fp] & 0xFF;
	}

	/**
	 * Returns the frame index a part shows, or -1 for a nested mapping.
	 */
	private int getPartIndex(int frameIdx, int partOffset) {
		int i          = partStart[frameIdx] + partOffset;
		int fp         = partFrame[i];
		int partFlag   = partFlags[i] & 0xFF;
		if ((partFlag & 0x10) != 0) return -1;
		return fp;
	}

	/**
	 * Looks in mapping frameIdx for a part showing marker frame partIdx (type 5, partIdx 0 to 8)
	 * and returns its y offset, or 0 when nothing matches. For markers 0, 2, 6, 7 and 8, a
	 * partOffset other than -1 picks the match with that index, counting from 0: partIdx 2 with
	 * partOffset 1 skips the first match and returns the second.
	 */
	public final int findPartOffsetY(int frameIdx, int partIdx, int partOffset) {
		int type, index, j;
		int result = 0;
		int matchCount = 0;
		if (frameIdx < 0 || frameIdx >= frameTotal || partIdx < 0 || partIdx >= 9) return result;
		int partNum = partCounts[frameIdx] & 0xFF;
		for (j = 0; j < partNum; j++) {
			type  = getPartType(frameIdx, j);
			index = getPartIndex(frameIdx, j);
			if (index == partIdx && type == 5) {
				if ((partIdx == 2 || partIdx == 0 || partIdx == 6 || partIdx == 8
						|| partIdx == 7)
						&& partOffset != -1 && partOffset != matchCount) {
					matchCount++;
				} else {
					result = getPartOffsetY(frameIdx, j);
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Same search as findPartOffsetY, returning the x offset instead.
	 */
	public final int findPartOffsetX(int frameIdx, int partIdx, int partOffset) {
		int type, index, j;
		int result = 0;
		int matchCount = 0;
		if (frameIdx < 0 || frameIdx >= frameTotal || partIdx < 0 || partIdx >= 9) return result;
		int partNum = partCounts[frameIdx] & 0xFF;
		for (j = 0; j < partNum; j++) {
			type  = getPartType(frameIdx, j);
			index = getPartIndex(frameIdx, j);
			if (index == partIdx && type == 5) {
				if ((partIdx == 2 || partIdx == 0 || partIdx == 6 || partIdx == 8
						|| partIdx == 7)
						&& partOffset != -1 && partOffset != matchCount) {
					matchCount++;
				} else {
					result = getPartOffsetX(frameIdx, j);
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Linear search of the (frame, offset) pairs built in parseData; returns -1 when the frame has
	 * no points.
	 */
	private int findPolyIndex(int partIdx) {
		int k;
		if (polyIndex != null) {
			for (k = 0; k < polyIndexLength; k += 2) {
				if (polyIndex[k] == partIdx)
					return polyIndex[k + 1];
			}
		}
		return -1;
	}

	/**
	 * Returns byte 0 of the record, the low eight bits of its mapping index.
	 */
	public final int getCellPart(int cellIdx, int frameIdx) {
		int cs = (cellStart[cellIdx] + frameIdx) * 5;
		return cellData[cs] & 0xFF;
	}

	/**
	 * Copies the subCellIdx-th feature point of a cell record's mapping into out as x, y, width,
	 * height and returns 1. A flip mirrors the whole rectangle, so x 3 with width 4 becomes -7.
	 * Returns 0 with out zeroed when the index is past the mapping's points, and 0 without
	 * touching out when there are no points or out is null.
	 */
	public final int getPoint(int cellIdx, int frameIdx,
							  int subCellIdx, int[] out, int flipFlags) {
		int i, j, k;
		if (pointStart != null && out != null) {
			j = (cellStart[cellIdx] + frameIdx) * 5;
			i = (cellData[j + 0] & 0xFF);
			k = pointStart[i];
			int pointNum = pointStart[i + 1] - k;
			if (pointNum > 0 && subCellIdx < pointNum) {
				i = ((k + subCellIdx) << 2);
				if (pointBytes != null) {
					out[0] = pointBytes[i + 0];
					out[1] = pointBytes[i + 1];
					out[2] = pointBytes[i + 2] & 0xFF;
					out[3] = pointBytes[i + 3] & 0xFF;
				} else if (pointShorts != null) {
					out[0] = pointShorts[i + 0];
					out[1] = pointShorts[i + 1];
					out[2] = pointShorts[i + 2] & 0xFFFF;
					out[3] = pointShorts[i + 3] & 0xFFFF;
				}
				int flip = flipFlags ^ cellData[j + 4] & 0xF;
				if ((flip & 0x1) != 0)
					out[0] = (-out[0] - out[2]);
				if ((flip & 0x2) != 0)
					out[1] = (-out[1] - out[3]);
				return 1;
			}
			out[0] = out[1] = out[2] = out[3] = 0;
		}
		return 0;
	}

	// ── Misc query ────────────────────────────────────────────────

	public final boolean hasImage(int paletteIdx) {
		// True once an image row exists for the palette, even if no frame in it was decoded.
		if (paletteIdx < 0 || paletteIdx >= maxPaletteSize || images == null) return false;
		return images[paletteIdx] != null;
	}

	/**
	 * Nulls cached Images in the row but keeps the row itself, so hasImage stays true and
	 * cachePalette will not rebuild it.
	 */
	public final void clearImages(int paletteIdx) {
		int i;
		if (paletteIdx < 0 || paletteIdx >= maxPaletteSize || images == null) return;
		for (i = 0; i < frameCount - 1; i++)
			images[paletteIdx][i] = null;
	}

	// ── Transform helpers ─────────────────────────────────────────

	private static void flipHorizontal(int[] pixels, int w, int h) {
		// Transposes the w*h block into w rows of h pixels, then reverses each row. Together these
		// make a quarter turn, after which the caller swaps w and h.
		int tmp, i, j;
		remapPermutation(pixels, w, h);
		for (i = 0; i < w; i++) {
			for (j = 0; j < h >> 1; j++) {
				tmp = pixels[i * h + (h - j - 1)];
				pixels[i * h + (h - j - 1)] = pixels[i * h + j];
				pixels[i * h + j] = tmp;
			}
		}
	}

	/**
	 * Transposes like flipHorizontal, then reverses the order of the w rows, giving the opposite
	 * quarter turn.
	 */
	private static void flipVertical(int[] pixels, int w, int h) {
		int tmp, i, j;
		remapPermutation(pixels, w, h);
		for (i = 0; i < w >> 1; i++) {
			for (j = 0; j < h; j++) {
				tmp = pixels[(w - i - 1) * h + j];
				pixels[(w - i - 1) * h + j] = pixels[i * h + j];
				pixels[i * h + j] = tmp;
			}
		}
	}

	/**
	 * Swaps row i with row h - 1 - i, mirroring a w-wide image vertically.
	 */
	private static void transpose(int[] pixels, int w, int h) {
		int tmp, i, j;
		for (i = 0; i < h >> 1; i++) {
			for (j = 0; j < w; j++) {
				tmp = pixels[i * w + j];
				pixels[i * w + j] = pixels[(h - 1 - i) * w + j];
				pixels[(h - 1 - i) * w + j] = tmp;
			}
		}
	}

	/**
	 * Reverses each row in place, mirroring the image horizontally.
	 */
	private static void reverseRows(int[] pixels, int w, int h) {
		int tmp, i, j;
		for (i = 0; i < h; i++) {
			for (j = 0; j < w >> 1; j++) {
				tmp = pixels[i * w + j];
				pixels[i * w + j] = pixels[i * w + w - 1 - j];
				pixels[i * w + w - 1 - j] = tmp;
			}
		}
	}

	// In-place cycle-following transposition of a w*h pixel block
	private static void remapPermutation(int[] pixels, int w, int h) {
		// Each position pos takes the source pixel at pos % h * w + pos / h. A cycle is moved only
		// from its smallest index: the first walk stops at an index at or below i, and only a walk
		// that comes back to i itself, with length above 1, shifts values along the cycle, keeping
		// the first value to close it.
		int idx, pos, firstVal, cycleLength, i;
		for (i = 0; i <= w * h - 1; i++) {
			cycleLength = 0;
			pos = i;
			do {
				idx = pos % h * w + pos / h;
				cycleLength++;
				pos = idx;
			} while (idx > i);
			if (pos >= i && cycleLength != 1) {
				firstVal = pixels[pos = i];
				do {
					idx = pos % h * w + pos / h;
					pixels[pos] = idx == i ? firstVal : pixels[idx];
					pos      = idx;
				} while (idx > i);
			}
		}
	}

	// ── Alpha compositing ─────────────────────────────────────────

	private static void scaleAlpha(int[] pixels, int w, int h, int alphaLevel) {
		// Scales each pixel's alpha by alphaLevel percent using integer division and leaves the
		// color bits as they are; alpha 255 at level 50 becomes 127.
		int blue, j, alpha, red, green;
		for (j = 0; j < w * h; j++) {
			alpha = ((pixels[j] & 0xFF000000) >> 24) & 0xFF;
			alpha = alpha * alphaLevel / 100;
			red = ((pixels[j] & 0x00FF0000) >> 16) & 0xFF;
			green = ((pixels[j] & 0x0000FF00) >> 8) & 0xFF;
			blue = pixels[j] & 0x000000FF & 0xFF;
			pixels[j] = ((alpha << 24) & 0xFF000000) | ((red << 16) & 0x00FF0000) |
					((green << 8) & 0x0000FF00) | (blue & 0x000000FF);
		}
	}

	/**
	 * Applies a MIDP transform constant from rotationMap to a w*h array in place: 1 is a vertical
	 * mirror, 2 a horizontal mirror, 3 both, and 4 to 7 quarter turns with or without a mirror.
	 * The quarter-turn keys swap w and h, and rotWidth and rotHeight report the result to the
	 * drawRGB caller.
	 */
	private static void applyTransform(int[] pixels, int w, int h, int key) {
		int swap;
		switch (key) {
			case 1: transpose(pixels, w, h); break;
			case 2: reverseRows(pixels, w, h); break;
			case 3: reverseRows(pixels, w, h); transpose(pixels, w, h); break;
			case 4:
				transpose(pixels, w, h);
				flipHorizontal(pixels, w, h);
				swap = w; w = h; h = swap;
				break;
			case 5:
				flipHorizontal(pixels, w, h);
				swap = w; w = h; h = swap;
				break;
			case 6:
				flipVertical(pixels, w, h);
				swap = w; w = h; h = swap;
				break;
			case 7:
				reverseRows(pixels, w, h);
				flipHorizontal(pixels, w, h);
				swap = w; w = h; h = swap;
				break;
		}
		rotWidth  = w;
		rotHeight = h;
	}
}
