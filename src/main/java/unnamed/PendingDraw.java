/*
 * Plain data holder: its constructor copies nine values, including an effect definition, two
 * sprites, a position and a facing, into package-visible fields; it has no behaviour.
 */
package unnamed;

final class PendingDraw {

	 int handle;
	 long id;
	 ObjectInfo effectDef;
	 EntitySprite owner;
	 EntitySprite target;
	 int x;
	 int y;
	 boolean followsOwner;
	 int facing;
	 
	 public PendingDraw(int handle,long id,ObjectInfo effectDef,EntitySprite owner,EntitySprite target, int x, int y, boolean followsOwner, int facing) {
		this.handle=handle;
		this.id=id;
		this.effectDef=effectDef;
		this.owner=owner;
		this.target=target;
		this.x=x;
		this.y=y;
		this.followsOwner=followsOwner;
		this.facing=facing;
	}
}
