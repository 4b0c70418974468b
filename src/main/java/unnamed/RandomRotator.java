package unnamed;

/** 随机方向器 */
final class RandomRotator extends RangeTask {

	private boolean randomize;
	private final EffectManager context;

	public RandomRotator(EffectManager manager, boolean randomize) {
		super(manager);
		this.context = manager;
		this.randomize = randomize;
	}

	/**
	 * index advances on every call. Movers rotate only while it lies in rangeStart..rangeEnd,
	 * stopping at the first null, and only those with dirX Integer.MAX_VALUE unless randomize is
	 * set.
	 */
	public final void apply(Mover[] movers) {
		if (this.index >= this.rangeStart && this.index <= this.rangeEnd) {
			++this.index;

			for (int i = 0; i < movers.length && movers[i] != null; ++i) {
				if (movers[i].dirX == Integer.MAX_VALUE || this.randomize) {
					// The shifts clear the sign bit, so the angle is 0..359.
					int angle = (context.random.nextInt() << 1 >>> 1) % 360;
					movers[i].dirY = Trig.sin(angle);
					movers[i].dirX = Trig.cos(angle);
				}
			}

		} else {
			++this.index;
		}
	}
}
