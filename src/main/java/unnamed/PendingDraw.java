package unnamed;

/**
 * Holds one queued draw. Fields are set once here and then read directly.
 */
final class PendingDraw {

	 int layer;
	 long timestamp;
	 ObjectInfo sprite;
	 EntitySprite image;
	 EntitySprite mask;
	 int priority;
	 int slot;
	 boolean visible;
	 int flags;
	 
	 public PendingDraw(int layer,long timestamp,ObjectInfo sprite,EntitySprite image,EntitySprite mask, int priority, int slot, boolean visible, int flags) {
		this.layer=layer;
		this.timestamp=timestamp;
		this.sprite=sprite;
		this.image=image;
		this.mask=mask;
		this.priority=priority;
		this.slot=slot;
		this.visible=visible;
		this.flags=flags;
	}
}
