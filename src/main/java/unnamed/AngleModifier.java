package unnamed;

final class AngleModifier extends RangeTask {

    public AngleModifier(EffectManager emanager, int tick, int velocity) {
        super(emanager);
        this.tick = tick;
        speed = velocity;
    }

    /**
     * Movers change only while index is within rangeStart..rangeEnd inclusive, and index advances
     * on every call. Speed becomes velocity plus atan2(tick, mover tick) in whole radians.
     */
    public final void apply(Mover[] movers) {
        if (index >= rangeStart && index <= rangeEnd) {
            index++;
            for (int i = 0; i < movers.length && movers[i] != null; i++) {
                int atan = Trig.toInt(Trig.atan2(Trig.toFixed(tick), Trig.toFixed(movers[i].tick)));
                movers[i].speed = speed + atan;
            }

        } else {
            index++;
        }
    }

    private int tick;
    private int speed;
}
