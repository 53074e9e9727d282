/**
 * Plain rectangle holder with no rule tying the four sides together.
 */
public final class Bounds {
	public int left;

	public int top;

	public int right;

	public int bottom;
}
