package unnamed;

abstract class RangeTask {

    int index;
        
    int rangeStart = -1;

    int rangeEnd = Integer.MAX_VALUE;

    public final void setRange(int rangeStart, int rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    abstract void apply(Mover[] unitCache);
}
