/**
 * The X and Y ranges a unit wraps within; nothing here keeps min below max.
 */
public final class Bounds {
	public int minX;

	public int maxX;

	public int minY;

	public int maxY;
}
