public final class SampleData {
	public byte type;

	public short[] data;

	public int length;

	public int x;

	public int y;

	public int width;

	public int height;

	public int priority;

	/**
	 * A null source leaves data null and length 0 whatever length was passed.
	 */
	public SampleData(short[] src, int length) {
		if (src != null) {
			data = new short[length];
			this.length = length;
			System.arraycopy(src, 0, data, 0, length);
		}
	}
}
