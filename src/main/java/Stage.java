/**
 * A group's stage: phase 0 alive (first waiting delay ms), 1 shrinking, 2 dying, 3 done. clock
 * counts the ms of the stage and markTime the last step; record keeps the snake's level record.
 */
public final class Stage {
	public byte phase;

	public short[] record;

	public int recordLength;

	public int markTime;

	public int clock;

	public int rate;

	public int deathFrame;

	public int delay;

	/**
	 * A null source leaves record null and recordLength 0 whatever length was passed.
	 */
	public Stage(short[] src, int length) {
		if (src != null) {
			record = new short[length];
			this.recordLength = length;
			// The stage keeps its own copy, so later changes to src do not reach it; a length
			// beyond src throws.
			System.arraycopy(src, 0, record, 0, length);
		}
	}
}
