/*
 * During its base class's active index window, sets or moves every mover up to the first null. The
 * angle is fixed at construction and includes the EffectManager's rotation. Replace mode sets
 * speed and a cos/sin direction, and otherwise position moves by direction times speed, with y
 * reduced. index advances on every call.
 */
package unnamed;

final class VelocityModifier extends RangeTask {

    public VelocityModifier(EffectManager emanager, int velocity, int angle, boolean replace) {
        super(emanager);
        speed = velocity;
        offset = angle + EffectManager.getRotation(emanager);
        this.replace = replace;
    }

    public final void apply(Mover[] movers) {
        if (index >= rangeStart && index <= rangeEnd) {
            index++;

            for (int i = 0; i < movers.length && movers[i] != null; i++) {
                if (replace) {
                    movers[i].speed = speed;
                    movers[i].dirX = Trig.cos(offset);
                    movers[i].dirY = Trig.sin(offset);
                } else {
                    movers[i].x += Trig.cos(offset) * speed;
                    movers[i].y -= Trig.sin(offset) * speed;
                }
            }

        } else {
            index++;
        }
    }

    private int speed;
    private int offset;
    private boolean replace;
}
