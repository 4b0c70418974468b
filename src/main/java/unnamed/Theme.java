package unnamed;

/**
 * Colour and UI frame-id tables of the interface themes, each indexed by the selected theme.
 * One theme (0, brown and gold) is defined. Frame ids are UI image frames; table rows that no
 * code reads are 0.
 */
public final class Theme {
	/** The selected theme. */
	public static int themeIndex;
	public static int style;
	public static int variant;

	// Widget
	public static final int[] themeColors = {0x250000};
	public static final int[] outerColors = {0x9D6621};
	public static final int[] innerColors = {0xDAB56B};
	// Form
	public static final int[] bgStart = {0x563000};
	public static final int[] bgEnd = {0x250000};
	public static final int[] highlightFill = {0x593724};
	public static final int[] highlightBorder = {0xDAB56B};
	public static final int[] panelColor = {0xE0301800};
	public static final int[] textColor = {0xE9D88E};
	public static final int[] statusBarColor = {0x563000};
	public static final int[] tabGradStart = {0xA25000};
	public static final int[] tabGradEnd = {0x563000};
	public static final int[] tabTextColor = {0xFFFFFFFF};
	public static final int[] tabShadowColor = {0xFF250000};
	public static final int[] hintBorderColor = {0xDAB56B};
	public static final int[] hintTextColor = {0xE9D88E};
	public static final int[] scrollbarColor = {0x9D6621};
	// MenuElement
	public static final int[] defaultTextColor = {0xE9D88E};
	public static final int[] commandTextColor = {0xFF8C00};
	public static final int[] focusedTextColor = {0xFFFFFF};
	public static final int[] focusFrameColor = {0xDAB56B};
	public static final int[] cellTextColor = {0xFFE9D88E};
	public static final int[] cellOutlineColor = {0xFF250000};
	public static final int[] selectedTextColor = {0xFFFFFFFF};
	public static final int[] selectedOutlineColor = {0xFF563000};
	// TextNode
	public static final int[] textColors = {0xE9D88E};
	// ItemListLayout
	public static final int[] colors = {0xFF593724};
	public static final int[] light = {0xDAB56B};
	public static final int[] dark = {0x563000};
	public static final int[] text = {0x9D6621};
	// Hero
	public static final int[] colorPalette = {0xFFEC921E};

	/** [slot][theme]: 9 the scroll thumb, 10 the scroll end cap. */
	public static final int[][] iconIds = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {24}, {25}};
	/** [slot][theme]: 12 the corner of a "tb bg=2" frame. */
	public static final int[][] frameIds = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {26}};
	/** [slot][theme]: HUD frames 2, 6 and 7. */
	public static final int[][] colorTable = {{0}, {0}, {27}, {0}, {0}, {0}, {28}, {29}};
}
