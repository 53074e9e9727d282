/*
 * Reads a whole resource into a byte array, or allocates an empty buffer of a given length, then
 * reads or writes it in order from one position cursor. Multi-byte values are little-endian. Reads
 * past the end yield zero instead of failing.
 */
import java.io.DataInputStream;

public final class ResourceReader {
	public int position;

	public int length;

	public byte[] buffer;

	/**
	 * The stream is static, so all readers share it; a successful load closes it and sets it back
	 * to null.
	 */
	public static DataInputStream stream = null;

	public ResourceReader(String name) {
		try {
			stream = new DataInputStream(GloftSNAK.gameCanvas.getClass().getResourceAsStream(name));
			if (stream == null) {
				position = 0;
				length = 0;
				buffer = null;
			} else {
				// The buffer size is whatever available() reports, and readFully fills exactly
				// that many bytes.
				length = stream.available();
				position = 0;
				buffer = new byte[length];
				stream.readFully(buffer);
				stream.close();
				stream = null;
			}
		} catch (Exception exception) {
			// an unreadable resource leaves the reader without data
		}
	}

	public ResourceReader(int length) {
		this.length = length;
		position = 0;
		buffer = new byte[this.length];
	}

	/**
	 * The byte comes back sign-extended, so 0xFF reads as -1; this is why the unsigned readers
	 * mask with 0xff.
	 */
	public final int readByte() {
		if (buffer == null || position > length - 1)
			return 0;
		return buffer[position++];
	}

	public final byte readSignedByte() {
		return (byte) readByte();
	}

	public final int readUnsignedByte() {
		return readByte() & 0xff;
	}

	public final void readBytes(byte[] dest, int count) {
		readBytes(dest, 0, count);
	}

	/**
	 * Returns count when it copies and 0 when it refuses; bytes past the end of the buffer are
	 * copied as zeros.
	 */
	public final int readBytes(byte[] dest, int offset, int count) {
		int n = 0;
		if (dest != null && offset >= 0 && count > 0 && buffer != null) {
			while (n < count)
				dest[offset + n++] = readSignedByte();
			return count;
		}
		return 0;
	}

	/**
	 * Least significant byte first: the bytes 01 02 03 04 give 0x04030201.
	 */
	public final int readInt() {
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
	}

	public final short readShort() {
		return (short) ((readByte() & 0xff) | ((readByte() & 0xff) << 8));
	}

	public final int readUnsignedShort() {
		return ((readByte() & 0xff) | ((readByte() & 0xff) << 8)) & 0xffff;
	}

	public final void writeBytes(byte[] src, int offset, int count) {
		int n = 0;
		if (src == null || offset < 0 || count < 0)
			return;
		while (n < count)
			writeByte(src[n++]);
	}

	/**
	 * Reads the same way as readShort.
	 */
	public final short readShortValue() {
		return (short) ((readByte() & 0xff) | ((readByte() & 0xff) << 8));
	}

	private void writeByte(byte value) {
		if (buffer == null || position >= length - 1)
			return;
		buffer[position++] = value;
	}
}
