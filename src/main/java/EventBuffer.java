/**
 * Fixed capacity of 1000 entries; count is not checked against it here.
 */
public final class EventBuffer {
	public long[][] pairsLong;

	public int[][] pairsInt;

	public long[] values;

	public int[] ids;

	public int count;

	public EventBuffer() {
		pairsLong = new long[1000][2];
		pairsInt = new int[1000][2];
		values = new long[1000];
		ids = new int[1000];
		count = 0;
	}
}
