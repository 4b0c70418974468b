package unnamed;

final class RingArranger extends RangeTask {

    private int segmentCount;
    private boolean overwrite;
    private int startAngle;

    public RingArranger(EffectManager manager, int segmentCount, boolean overwrite, int startAngle) {
        super(manager);
        this.segmentCount = segmentCount;
        this.overwrite = overwrite;
        this.startAngle = startAngle;
    }

    /**
     * Acts only on calls whose index lies in rangeStart..rangeEnd, but counts every call. Movers
     * up to the first null get evenly spaced angles: 4 segments from 0 give 0, 90, 180 and 270.
     * segmentCount must not be 0.
     */
    public final void apply(Mover[] movers) {
        if (index < rangeStart || index > rangeEnd) {
            index++;
            return;
        }
        index++;
        for (int i = 0; i < movers.length; i++) {
            if (movers[i] == null)
                break;
            // Without overwrite, only movers whose dirX is still Integer.MAX_VALUE are placed.
            if (movers[i].dirX == Integer.MAX_VALUE || overwrite) {
                int angle = (startAngle + ((360 / segmentCount) * i)) % 360;
                movers[i].dirY = Trig.sin(angle);
                movers[i].dirX = Trig.cos(angle);
            }
        }
    }
}
