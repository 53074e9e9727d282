/**
 * The last 1000 points of a leader's path: position, distance travelled and angle. cellDegrees
 * is the degrees a sprite cell covers; no index is checked against the capacity here.
 */
public final class TrailHistory {
	public long[][] microPositions;

	public int[][] positions;

	public long[] distances;

	public int[] angles;

	public int cellDegrees;

	public TrailHistory() {
		// Each point uses the same index in all four arrays.
		microPositions = new long[1000][2];
		positions = new int[1000][2];
		distances = new long[1000];
		angles = new int[1000];
		cellDegrees = 0;
	}
}
