/*
 * Per-theme lookup tables. Every colour array holds one entry per theme, 0..4, and is read at
 * themeIndex, as in Theme.light[Theme.themeIndex] for the separator line. The id tables are
 * indexed [slot][theme]. Entry 4 repeats entry 0 in every colour array, and each id row holds the
 * same id for all five themes, so only the colours change with the theme. Adding a theme means
 * adding an entry to every array and every row.
 */
package unnamed;

/**
 * Colour and UI frame-id tables of the interface themes, each indexed by the selected theme, in
 * the order of GameResources.settingOptions[0]: 0 brown and gold, 1 rose gold, 2 sky blue, 3
 * metal grey, 4 (custom, with no colour editor) as 0; each has its title frame in
 * ImageManager.uiImages[2 + themeIndex]. Frame ids are UI image frames, the same for every theme;
 * table rows that no code reads are 0.
 */
public final class Theme {
	/** The selected theme. */
	public static int themeIndex;
	public static int style;
	public static int variant;

	// Widget
	public static final int[] themeColors = {0x250000, 0x2A0A10, 0x001A33, 0x1C1C1C, 0x250000};
	/**
	 * Every array here needs five entries; a shorter one throws ArrayIndexOutOfBoundsException
	 * once a theme past its end is selected.
	 */
	public static final int[] outerColors = {0x9D6621, 0xB76E79, 0x3A7BBF, 0x808080, 0x9D6621};
	public static final int[] innerColors = {0xDAB56B, 0xE8B4B8, 0x87CEEB, 0xC0C0C0, 0xDAB56B};
	// Form
	public static final int[] bgStart = {0x563000, 0x5E2A35, 0x003366, 0x404040, 0x563000};
	public static final int[] bgEnd = {0x250000, 0x2A0A10, 0x001A33, 0x1C1C1C, 0x250000};
	public static final int[] highlightFill = {0x593724, 0x6E3844, 0x1F4F7F, 0x4A4A4A, 0x593724};
	public static final int[] highlightBorder = {0xDAB56B, 0xE8B4B8, 0x87CEEB, 0xC0C0C0, 0xDAB56B};
	/**
	 * These values carry a top byte of 0xE0 over the RGB, a partly transparent colour where a
	 * consumer reads the value as ARGB.
	 */
	public static final int[] panelColor = {0xE0301800, 0xE0301018, 0xE0001830, 0xE0202020, 0xE0301800};
	public static final int[] textColor = {0xE9D88E, 0xF6D5D2, 0xD6F0FF, 0xE6E6E6, 0xE9D88E};
	public static final int[] statusBarColor = {0x563000, 0x5E2A35, 0x003366, 0x404040, 0x563000};
	public static final int[] tabGradStart = {0xA25000, 0xA8505F, 0x2F6FAF, 0x6E6E6E, 0xA25000};
	public static final int[] tabGradEnd = {0x563000, 0x5E2A35, 0x003366, 0x404040, 0x563000};
	/**
	 * Tables with 0xFF in the top byte are opaque ARGB values; tables without a top byte are plain
	 * RGB, which Graphics.setColor takes as is, ignoring the top byte.
	 */
	public static final int[] tabTextColor = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
	public static final int[] tabShadowColor = {0xFF250000, 0xFF2A0A10, 0xFF001A33, 0xFF1C1C1C, 0xFF250000};
	public static final int[] hintBorderColor = {0xDAB56B, 0xE8B4B8, 0x87CEEB, 0xC0C0C0, 0xDAB56B};
	public static final int[] hintTextColor = {0xE9D88E, 0xF6D5D2, 0xD6F0FF, 0xE6E6E6, 0xE9D88E};
	public static final int[] scrollbarColor = {0x9D6621, 0xB76E79, 0x3A7BBF, 0x808080, 0x9D6621};
	// MenuElement
	public static final int[] defaultTextColor = {0xE9D88E, 0xF6D5D2, 0xD6F0FF, 0xE6E6E6, 0xE9D88E};
	public static final int[] commandTextColor = {0xFF8C00, 0xFF7F9F, 0xFFD040, 0xFFB040, 0xFF8C00};
	public static final int[] focusedTextColor = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
	public static final int[] focusFrameColor = {0xDAB56B, 0xE8B4B8, 0x87CEEB, 0xC0C0C0, 0xDAB56B};
	/**
	 * Stored as ARGB, unlike defaultTextColor with the same RGB, so the two tables are not
	 * interchangeable where alpha is read.
	 */
	public static final int[] cellTextColor = {0xFFE9D88E, 0xFFF6D5D2, 0xFFD6F0FF, 0xFFE6E6E6, 0xFFE9D88E};
	public static final int[] cellOutlineColor = {0xFF250000, 0xFF2A0A10, 0xFF001A33, 0xFF1C1C1C, 0xFF250000};
	public static final int[] selectedTextColor = {0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
	public static final int[] selectedOutlineColor = {0xFF563000, 0xFF5E2A35, 0xFF003366, 0xFF404040, 0xFF563000};
	// TextNode
	public static final int[] textColors = {0xE9D88E, 0xF6D5D2, 0xD6F0FF, 0xE6E6E6, 0xE9D88E};
	// ItemListLayout
	public static final int[] colors = {0xFF593724, 0xFF6E3844, 0xFF1F4F7F, 0xFF4A4A4A, 0xFF593724};
	/**
	 * SepTag draws its line in this colour.
	 */
	public static final int[] light = {0xDAB56B, 0xE8B4B8, 0x87CEEB, 0xC0C0C0, 0xDAB56B};
	public static final int[] dark = {0x563000, 0x5E2A35, 0x003366, 0x404040, 0x563000};
	public static final int[] text = {0x9D6621, 0xB76E79, 0x3A7BBF, 0x808080, 0x9D6621};
	// Hero
	public static final int[] colorPalette = {0xFFEC921E, 0xFFE8909C, 0xFF5AB4E8, 0xFFA8A8A8, 0xFFEC921E};

	/** [slot][theme]: 9 the scroll thumb, 10 the scroll end cap. */
	public static final int[][] iconIds = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {24, 24, 24, 24, 24}, {25, 25, 25, 25, 25}};
	/** [slot][theme]: 12 the corner of a "tb bg=2" frame. */
	public static final int[][] frameIds = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {26, 26, 26, 26, 26}};
	/** [slot][theme]: HUD frames 2, 6 and 7. */
	public static final int[][] hudFrameIds = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {27, 27, 27, 27, 27}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {28, 28, 28, 28, 28}, {29, 29, 29, 29, 29}};
}
