/*
 * Holds a queue created with capacity two, a cap on its size, a previous angle and elapsed and
 * interval timers.
 */
import java.util.Vector;

public final class PathQueue {
	public Vector queue = null;

	public int maxQueued;

	public int previousAngle;

	public long elapsed;

	public long interval;

	public PathQueue() {
		queue = new Vector(2);
	}
}
