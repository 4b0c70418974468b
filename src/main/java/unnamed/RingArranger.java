package unnamed;

final class RingArranger extends RangeTask {

    private int segmentCount;
    private boolean overwrite;
    private int startAngle;

    public RingArranger(EffectManager m, int segmentCount, boolean overwrite, int startAngle) {
        super(m);
        this.segmentCount = segmentCount;
        this.overwrite = overwrite;
        this.startAngle = startAngle;
    }

    /**
     * Acts only on calls whose index lies in rangeStart..rangeEnd, but counts every call. Sprites
     * up to the first null get evenly spaced angles: 4 segments from 0 give 0, 90, 180 and 270.
     * segmentCount must not be 0.
     */
    public final void apply(Mover[] sprites) {
        if (index < rangeStart || index > rangeEnd) {
            index++;
            return;
        }
        index++;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null)
                break;
            // Without overwrite, only sprites whose limit is still Integer.MAX_VALUE are placed.
            if (((Mover) sprites[i]).limit == Integer.MAX_VALUE || overwrite) {
                int angle = (startAngle + ((360 / segmentCount) * i)) % 360;
                ((Mover) sprites[i]).scale = Trig.sin(angle);
                ((Mover) sprites[i]).limit = Trig.cos(angle);
            }
        }
    }
}
