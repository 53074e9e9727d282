public final class Effect{
    public Unit sprite;
    public int lastTick;
    public int secondsLeft;
    /**
     * Leaves sprite null when no sheet is given; the aux arguments are ignored.
     */
    public Effect(SpriteFont sheet, boolean unusedFlag, int seconds, int aux2, int aux3, int aux4){
        if(sheet != null){
            // created off-screen
            this.sprite = new Unit(sheet, unusedFlag, -500, -500);
            this.secondsLeft = seconds;
        }
        
    }
}
