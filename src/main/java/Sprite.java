/*
 * Loads a glyph set from a resource and draws glyphs whose pixels are packed 1 or 2 bits each.
 * load reads a header, then each frame's id, width and pixel chunk, and packs the chunks into one
 * pixelData array addressed through frameOffsets. Drawing finds a frame by binary search on its
 * id, decodes it into pixelBuffer with the current colours and blits it with drawRGB. Frame id 32
 * draws nothing and advances three pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	public int bitDepth;

	public int colorMain;

	public int colorAlt;

	public boolean outline;

	public int frameCount;

	public int frameSize;

	public int[] frameIds;

	public byte[] frameWidths;

	public int[] frameOffsets;

	public byte[] pixelData;

	public int[] pixelBuffer;

	public int shiftAmount;

	public int cellMask;

	public int valueMask;

	public int bitShift;

	/**
	 * load takes its default main and alternate colours from the first two entries.
	 */
	public static int[] palette = { 0xFFFFFFFF, 0xFF00284A, 0xFF00B6FF, 0xFF00284A, 0xFFFFAA18, 0xFF00284A, 0xFFFF0000, 0xFFFF0000, 0xFFF0A836, 0xFFAC5100 };

	public static int defaultSpeed = 10;

	public final boolean load(String name) {
		colorMain = palette[0];
		colorAlt = palette[1];
		outline = false;
		bitDepth = 1;
		byte[] buf = new byte[100];

		ResourceReader reader = new ResourceReader(name);

		ResourceReader writer = new ResourceReader(reader.length);

		frameCount = reader.readShortValue();
		if (frameCount <= 0)
			return false;
		frameIds = new int[frameCount];
		frameWidths = new byte[frameCount];
		frameSize = reader.readByte();
		if (frameSize <= 0)
			return false;
		// drawRGB uses frameSize as the glyph height, so this buffer holds glyphs up to twice
		// frameSize wide.
		pixelBuffer = new int[frameSize * frameSize * 2];
		bitDepth = reader.readByte();
		// A depth of 1 gives shift 3 (eight pixels per byte, bit index n&7). Any other depth uses
		// shift 4-depth with 2-bit masks, which pack four pixels per byte only when the depth is
		// 2.
		shiftAmount = 4 - bitDepth;
		if (bitDepth == 1) {
			cellMask = 7;
			valueMask = 1;
			bitShift = 0;
		} else {
			cellMask = 3;
			valueMask = 3;
			bitShift = 1;
		}
		frameOffsets = new int[frameCount + 1];
		frameOffsets[0] = 0;
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			frameIds[frameIndex] = reader.readUnsignedShort();
			frameWidths[frameIndex] = reader.readSignedByte();
			// Worked example: width 6, frameSize 8 and depth 1 give 48>>3 = 6, plus 1, so 7 bytes.
			// Each chunk passes through the 100-byte buf.
			int chunkLen = 1 + ((frameWidths[frameIndex] * frameSize) >> shiftAmount);
			reader.readBytes(buf, chunkLen);
			frameOffsets[frameIndex + 1] = frameOffsets[frameIndex] + chunkLen;
			writer.writeBytes(buf, 0, chunkLen);
		}
		pixelData = writer.buffer;
		writer.buffer = null;
		return true;
	}

	public final void setColor(int color) {
		colorMain = color | 0xff000000;
	}

	/**
	 * Returns the drawn width, or 3 for id 32; a missing frame draws nothing and returns 0.
	 */
	public final int draw(Graphics g, int frameId, int x, int y) {
		if (frameId == 32)
			return 3;
		return drawFrame(g, frameId, x, y);
	}

	private int drawFrame(Graphics g, int frameId, int x, int y) {
		int index = findFrame(frameId);
		if (index == -1)
			return 0;
		decodeFrame(index, pixelBuffer);

		byte width = frameWidths[index];
		// The scan length equals the width, so each drawn line is width pixels wide and
		// frameSize lines tall.
		g.drawRGB(pixelBuffer, 0, width, x, y, width, frameSize, true);
		return width;
	}

	public final int getAdvance(int frameId) {
		if (frameId == 32)
			return 3;
		int index;
		if ((index = findFrame(frameId)) == -1)
			return 0;
		// The result adds a one-pixel gap after the glyph.
		return 1 + frameWidths[index];
	}

	private int findFrame(int frameId) {
		return findFrameIndex(frameId);
	}

	private void decodeFrame(int index, int[] out) {
		int pixelCount = frameSize * frameWidths[index];

		if (out == null)
			out = new int[pixelCount];
		// Pixel n comes from byte n>>shiftAmount at bit (n&cellMask)<<bitShift. A value of 1 takes
		// the main colour, higher values take the alternate colour only when outline is set, and
		// anything else gets a colour whose alpha byte is zero, which drawRGB with processAlpha
		// leaves transparent.
		for (int n = pixelCount; --n >= 0;) {
			int row = n >> shiftAmount;
			int shift = (n & cellMask) << bitShift;
			int value = (pixelData[frameOffsets[index] + row] >> shift) & valueMask;
			if (--value == 0)
				out[n] = colorMain | 0xf000000;
			else if (outline && value > 0)
				out[n] = colorAlt | 0xf000000;
			else
				out[n] = 16711935;
		}
	}

	/**
	 * Binary search, so frameIds must be in ascending order as stored in the resource.
	 */
	public final int findFrameIndex(int frameId) {
		int lo = 0;
		int hi = frameCount - 1;
		while (lo <= hi) {
			int mid = (lo + hi) / 2;
			if (frameIds[mid] > frameId)
				hi = mid - 1;
			else if (frameIds[mid] < frameId)
				lo = mid + 1;
			else
				return mid;
		}
		return -1;
	}
}
