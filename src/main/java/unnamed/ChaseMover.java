/*
 * Steers each active Mover toward a target sprite until it comes within 10 pixels on both axes,
 * and then switches it off. apply runs once per tick, but only does work while the inherited index
 * lies between rangeStart and rangeEnd. Positions and directions are 16.16 fixed point, so a pixel
 * value is x >> 16. Each tick adds strength to the speed, capped at 20, and points the direction
 * toward the target. The direction either jumps straight to the target or moves toward it by step
 * per component. When no Mover is left moving, a Goal target is activated once.
 */
package unnamed;

/**
 * 追踪运动规则
 * 效果：
 * movers中的Mover对象朝target运动，直到进入target周围10个像素的范围内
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
	 * @param manager 所属的管理器
	 * @param stepSize 方向调整步长，实际步长为它的500倍
	 * @param strength 每次增加的速度
	 * @param straight true时直接朝目标运动
	 * @param target 目标对象 靶子
	 */
	public ChaseMover(EffectManager manager, int stepSize, int strength, boolean straight, EntitySprite target) {
		super(manager);
		// The caller's step size is scaled into 16.16 units. For example, stepSize 2 gives 1000
		// per tick, which is about 0.015 of a unit.
		this.step = 500 * stepSize;
		this.strength = strength;
		this.straight = straight;
		this.target = target;
	}

	/**
	 * Movers must be packed at the front of the array, because the first null ends the scan.
	 * Movers already in the target box are set inactive each call, and all others are steered.
	 */
	public final void apply(Mover[] movers) {
		// do not apply if not in range
		if (this.index < this.rangeStart || this.index > this.rangeEnd) {
			// The index still advances outside the range, so the task keeps its tick count while
			// idle.
			this.index++;
			return;
		}

		this.index++;

		boolean inuse = false;
		for (int i = 0; i < movers.length; i++) {
			// A spawner with an owner keeps its movers as offsets from the owner, so the target is
			// taken relative to it.
			EntitySprite owner = movers[i] == null ? null : movers[i].spawner.owner;
			// Movers owned by a spawner owner are compared against the target offset by the
			// owner's position. For example, a target at 100 with the owner at 40 gives tx 60.
			int tx = owner == null ? target.getPosX() : target.getPosX() - owner.getPosX();
			int ty = owner == null ? target.getPosY() : target.getPosY() - owner.getPosY();
			// no more movers, then abort
			if (movers[i] == null) {
				// The owner lookup above returns null for an empty slot, so it runs safely before
				// this check.
				break;
			}else if(movers[i].x >> 16 > tx - 10 && movers[i].x >> 16 < tx + 10
					&& movers[i].y >> 16 > ty - 10 && movers[i].y >> 16 < ty + 10){
				// The test is strict, so a mover must lie within 9 whole pixels of the target on
				// both axes to be switched off.
				movers[i].active = false;
				continue;
			}else {
				inuse = true;
			}

			// increase speed
			movers[i].speed = movers[i].speed + strength;

			// limit speed to 20
			if (movers[i].speed > 20) {
				movers[i].speed = 20;
			}

			// compute new target direction
			int newVecX = (tx << 16) - movers[i].x;
			// The Y difference is taken mover minus target, the reverse of X, so dirY has the
			// opposite sign to screen Y.
			int newVecY = movers[i].y - (ty << 16);

			// Each squared component is shifted down by 16 so the sum stays on the 16.16 scale
			// before Trig.sqrt.
			long length = Trig.sqrt(
					(((long)newVecX * (long)newVecX) >> 16) + (((long)newVecY * (long)newVecY) >> 16));

			// Shifting up by 16 before dividing by the length keeps the quotient in fixed point.
			// The length is never zero here, because a mover on the target would already have
			// failed the range test.
			int newDirX = (int)(((long)newVecX << 16) / length);

			int newDirY = (int)(((long)newVecY << 16) / length);

			if (straight) {
				// move directly towards target
				movers[i].dirX = newDirX;
				movers[i].dirY = newDirY;
			} else {
				// Each component moves by one full step toward the target direction and can
				// overshoot it. The two axes change on their own, so the vector is not
				// renormalised.
				if (movers[i].dirX > newDirX) {
					movers[i].dirX = movers[i].dirX - step;
				}
				else if (movers[i].dirX < newDirX) {
					movers[i].dirX = movers[i].dirX + step;
				}

				if (movers[i].dirY > newDirY) {
					movers[i].dirY = movers[i].dirY - step;
				} else if (movers[i].dirY < newDirY) {
					movers[i].dirY = movers[i].dirY + step;
				}
			}

		}
		//所有的Mover都在目标范围内了，则激活目标一次
		if(!inuse && !notified && target != null && target instanceof Goal){
			// inuse stays false when every mover before the first null is inside the box,
			// including when there are none. The notified flag makes the activation fire only once
			// for this task.
			notified = true;
			target.activate();
		}
	}

}
