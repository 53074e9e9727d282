/**
 * Plain holder for a region, timing, flags, frame counters and short data.
 */
public final class LevelData {
	public int x;

	public int y;

	public int width;

	public int height;

	public int duration;

	public int flags;

	public int frameIndex;

	public int frameCount;

	public short[] data;
}
