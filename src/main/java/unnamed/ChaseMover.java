package unnamed;

/**
 * 追踪运动规则
 * 效果：
 * chs中的Mover对象朝target运动，直到进入target周围10个像素的范围内
 * 运动方式可选：
 * 1-方向逐渐调整，朝目标运动；
 * 2-直接朝目标运动；
 * 两种方式下速度都会逐渐增加，最大为20
 */
final class ChaseMover extends RangeTask {

	// 方向逐渐调整情况下，Mover对象每次改变的方向分量
	private int step;

	// 强度 : 每次增加的速度
	private int strength;

	// true : 直接朝目标运动
	// false: 方向逐渐调整
	private boolean straight;

	// 目标对象 靶子
	private EntitySprite target;

	// 已经activate过了
	private boolean notified;

	/**
	 * @param index 所属的管理器
	 * @param stepSize 方向调整步长，实际步长为它的500倍
	 * @param strength 每次增加的速度
	 * @param straight true时直接朝目标运动
	 * @param target 目标对象 靶子
	 */
	public ChaseMover(EffectManager index, int stepSize, int strength, boolean straight, EntitySprite target) {
		super(index);
		this.step = 500 * stepSize;
		this.strength = strength;
		this.straight = straight;
		this.target = target;
	}

	public final void apply(Mover[] chs) {
		// do not apply if not in range
		if (this.index < this.rangeStart || this.index > this.rangeEnd) {
			this.index++;
			return;
		}

		this.index++;

		boolean inuse = false;
		for (int i = 0; i < chs.length; i++) {
			// A spawner with an owner keeps its movers as offsets from the owner, so the target is
			// taken relative to it.
			EntitySprite owner = chs[i] == null ? null : chs[i].anchor.anchor2;
			int tx = owner == null ? target.getPosX() : target.getPosX() - owner.getPosX();
			int ty = owner == null ? target.getPosY() : target.getPosY() - owner.getPosY();
			// CH have finished, then abort
			if (chs[i] == null) {
				break;
			}else if(chs[i].x >> 16 > tx - 10 && chs[i].x >> 16 < tx + 10
					&& chs[i].y >> 16 > ty - 10 && chs[i].y >> 16 < ty + 10){
				chs[i].active = false;
				continue;
			}else {
				inuse = true;
			}

			// increase speed
			chs[i].speed = chs[i].speed + strength;

			// limit speed to 20
			if (chs[i].speed > 20) {
				chs[i].speed = 20;
			}

			// compute new target direction
			int newVecX = (tx << 16) - chs[i].x;
			int newVecY = chs[i].y - (ty << 16);

			long length = Trig.sqrt(
					(((long)newVecX * (long)newVecX) >> 16) + (((long)newVecY * (long)newVecY) >> 16));

			int newDirX = (int)(((long)newVecX << 16) / length);

			int newDirY = (int)(((long)newVecY << 16) / length);

			if (straight) {
				// move directly towards target
				chs[i].limit = newDirX;
				chs[i].scale = newDirY;
			} else {
				if (chs[i].limit > newDirX) {
					chs[i].limit = chs[i].limit - step;
				}
				else if (chs[i].limit < newDirX) {
					chs[i].limit = chs[i].limit + step;
				}

				if (chs[i].scale > newDirY) {
					chs[i].scale = chs[i].scale - step;
				} else if (chs[i].scale < newDirY) {
					chs[i].scale = chs[i].scale + step;
				}
			}

		}
		//所有的Mover都在目标范围内了，则激活目标一次
		if(!inuse && !notified && target != null && target instanceof Goal){
			notified = true;
			target.activate();
		}
	}

}
