public final class Movement
{
    /**
     * Holds two samples; reset zeroes both.
     */
    public long[] samples = new long[2];
    public long startTime;
    public long endTime;
    public long pauseTime;
    public boolean done; // checked before a new heading is chosen
    public long elapsed;
    public long lastTick;
    public long minValue;
    public long maxValue;
    
    // reset to idle state
    public final void reset() {
        samples[0]=samples[1] =0;
        startTime = endTime = pauseTime = elapsed = lastTick =minValue=maxValue= 0L;
        done = false;
    }
}
