public final class Effect{
    public Unit sprite;
    public int slot;
    public int baseIndex;
    /**
     * Leaves sprite null when no font is given; the other aux arguments are ignored.
     */
    public Effect(SpriteFont sprite, boolean an, int aux, int aux2, int aux3, int aux4){
        if(sprite != null){
            // created off-screen
            this.sprite = new Unit(sprite, an, -500, -500);
            this.baseIndex = aux;
        }
        
    }
}
