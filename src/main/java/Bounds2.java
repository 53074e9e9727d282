public final class Bounds2
{
    /**
     * Three pairs of times, each with two matching values.
     */
    public long timeA, timeB;
    public int valueA, valueB;
    public long timeC, timeD;
    public int valueC, valueD;
    public long timeE, timeF;
    public int valueE, valueF;
}
