package unnamed;

public final class ElementDef {
	public byte type;
	public short x;
	public short width;
	public short height;
	public short maxY;
	public byte direction;
	public byte frameCount;
	public String[] frameNames;
	public String imageName;
	public byte align;
	public short minX;
	public String text;
	public byte flags;
	public short maxX;
	public short y;
	public String name;
	public short minY;
	public short level;

	/**
	 * Every field but level keeps its Java default of 0 or null. level starts at 9.
	 */
	public ElementDef(ItemTable parser) {
		level = 9;
	}
}
