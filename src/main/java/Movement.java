public final class Movement
{
    /**
     * Holds two samples; reset zeroes both.
     */
    public long[] samples = new long[2];
    public long acceleration;
    public long travelled;
    public long maxStep;
    public boolean moving; // checked before a new heading is chosen
    public long speed;
    public long speedCap;
    public long gravity;
    public long fallSpeed;
    
    // reset to idle state
    public final void reset() {
        samples[0]=samples[1] =0;
        acceleration = travelled = maxStep = speed = speedCap =gravity=fallSpeed= 0L;
        moving = false;
    }
}
