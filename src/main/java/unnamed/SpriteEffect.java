/*
 * On each apply call, tests a step counter against its inclusive range and, when inside, gives
 * every live mover's spawner the chosen animation. The counter advances whether or not the range
 * matched.
 */
package unnamed;

/**
 * While index is within rangeStart..rangeEnd inclusive, the particles are drawn with animation
 * sprite (an index into Effects.animDefs). index advances on every call.
 */
final class SpriteEffect extends RangeTask {

    private int sprite;

    public SpriteEffect(EffectManager manager, int sprite) {
        super(manager);
        this.sprite = sprite;
    }

    public final void apply(Mover[] movers) {
        if (index >= rangeStart && index <= rangeEnd) {
            // The first null entry ends the pass; movers after it are not visited.
            for (int i = 0; i < movers.length && movers[i] != null; i++) {
                movers[i].spawner.animIndex = sprite;
            }
        }
        index++;
    }
}
