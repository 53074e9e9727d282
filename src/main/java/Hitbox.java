/**
 * Holds a box's position, size and dx/dy offsets as shorts, plus a taken flag that construction
 * sets to false.
 */
public final class Hitbox {
	public short x;

	public short y;

	public short width;

	public short height;

	public short dx;

	public short dy;

	public boolean taken;

	public Hitbox(short x, short y, short width, short height, short dx, short dy) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.dx = dx;
		this.dy = dy;
		taken = false;
	}
}
