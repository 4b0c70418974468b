package unnamed;

public final class ElementDef {
	public byte type;
	public short x;
	public short cooldownSeconds;
	public short cooldownTotal;
	public short maxY;
	public byte direction;
	public byte frameCount;
	public String[] requiredEffects;
	public String imageName;
	public byte sharedCooldown;
	public short minX;
	public String text;
	public byte castSeconds;
	public short maxX;
	public short effectIndex;
	public String name;
	public short minY;
	public short iconId;

	/**
	 * Every field but iconId keeps its Java default of 0 or null. iconId starts at 9.
	 */
	public ElementDef(ItemTable table) {
		iconId = 9;
	}
}
