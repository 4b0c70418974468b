package unnamed;

/**
 * While the counter is within the active range, moves each mover by
 * {@code (dx * tick) << 16} on x and {@code (dy * tick) << 16} on y.
 */
final class PointShiftEffect extends RangeTask {
    private int dx;
    private int dy;

    public PointShiftEffect(EffectManager manager, int dx, int dy) {
        super(manager);
        this.dx = dx;
        this.dy = dy;
    }

    public final void apply(Mover[] movers) {
        // Both range bounds are inclusive. The counter advances on every call, whether or not it
        // is in range.
        if (index < this.rangeStart || index > this.rangeEnd) {
            ++index;
            return;
        }

        ++index;
        // Stops at the first null slot, so movers after a gap are skipped.
        for (int i = 0; i < movers.length && movers[i] != null; ++i) {
            // Multiplication binds before the shift: dx=2, tick=3 gives 6 << 16 = 393216.
            movers[i].x += this.dx * movers[i].tick << 16;
            movers[i].y += this.dy * movers[i].tick << 16;
        }
    }
}
