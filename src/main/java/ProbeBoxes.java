/**
 * Only the centres carry the 1,000,000 scale; widths and heights are plain pixels.
 */
public final class ProbeBoxes
{
    /**
     * Three boxes around an enemy's heading, ahead, left and right: each a centre scaled by
     * 1,000,000 and a size in pixels.
     */
    public long aheadX, aheadY;
    public int aheadWidth, aheadHeight;
    public long leftX, leftY;
    public int leftWidth, leftHeight;
    public long rightX, rightY;
    public int rightWidth, rightHeight;
}
