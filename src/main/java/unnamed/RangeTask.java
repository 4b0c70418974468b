/*
 * Base for tasks tied to an EffectManager that carry an index and a range, which defaults to -1
 * through Integer.MAX_VALUE until configure sets it. Subclasses implement apply.
 */
package unnamed;

abstract class RangeTask {

    int index;
        
    int rangeStart = -1;

    int rangeEnd = Integer.MAX_VALUE;

    final EffectManager manager;

    RangeTask(EffectManager manager) {
        this.manager = manager;
    }

    public final void configure(int rangeStart, int rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    abstract void apply(Mover[] unitCache);
}
