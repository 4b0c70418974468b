/*
 * Parses a tab element's children, numbers the tab links in order and links each one back to this
 * bar, then shows one page at a time. Layout starts the bar on a new line at the parent's full
 * width and lays out every child in turn, with hidden pages left to their own layout. selectTab
 * pairs the nth non-tab child with tab n.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import org.xmlpull.v1.XmlPullParser;

/**
 * A tab bar (tag "tab"). Its "a" children are the tabs, numbered 0, 1, ... in order (a tab's
 * command is "tab:n"); its other children are the pages, in the same order. Only the page of the
 * selected tab is shown, page 0 at first.
 */
public final class TabBar extends ComponentGroup {
	/** The tab activated last; focus moving up from a page returns to it. */
	public static MenuElement activeMenu;
	/**
	 * Index of the shown page; it is 0 after loadAttributes.
	 */
	private int selectedIndex;

	public TabBar(Widget parent) {
		this.parent = parent;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void selectTab(int index) {
		selectedIndex = index;
		int page = 0;
		// Pages are counted apart from tabs, since only non-tab children advance page. Tabs placed
		// between pages therefore do not shift the numbering.
		for (int i = 0; i < getChildCount(); i++) {
			Widget child = getChild(i);
			// A group passes the flag on to its children, while a plain widget is hidden or shown
			// directly.
			if (child instanceof ComponentGroup) {
				((ComponentGroup) child).propagateFlag(page++ == index);
			} else if (!(child instanceof MenuElement)) {
				child.setVisible(page++ == index);
			}
		}
	}

	/**
	 * Starts a new line across the parent's width and lays out the tab row and the pages.
	 */
	public final TextMetrics layoutContent(Graphics g, TextMetrics metrics) {
		// A hidden bar takes no space; metrics come back unchanged.
		if (!visible)
			return metrics;
		innerX = left = parent.innerX;
		innerWidth = outerWidth = parent.innerWidth;
		innerHeight = parent.innerHeight;
		metrics.offsetX = innerX;
		// Closes the current line so the bar starts below it.
		metrics.rangeStart += metrics.rangeLength;
		metrics.rangeLength = 0;
		innerY = top = metrics.rangeStart;
		for (int i = 0; i < getChildCount(); i++)
			metrics = getChild(i).layoutContent(g, metrics);
		return metrics;
	}

	/**
	 * Children are read until the end tag "tab" at this bar's own depth.
	 */
	public final void loadAttributes(TagReader reader) {
		tagDepth = reader.getDepth();
		loadName(reader);
		do {
			// addTag must leave the reader on the child's own end tag, as the require call checks.
			// Otherwise the scan would resume inside the child.
			reader.next();
			String tag = reader.getName();
			if (reader.getEventType() == XmlPullParser.START_TAG) {
				addTag(reader);
				reader.require(XmlPullParser.END_TAG, null, tag);
			}
		} while (reader.getEventType() != XmlPullParser.END_TAG || !reader.getName().equals("tab") || tagDepth != reader.getDepth());
		int tabs = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChild(i) instanceof MenuElement) {
				MenuElement tab = (MenuElement) getChild(i);
				tab.tabBar = this;
				tab.index = tabs++;
				tab.inline = true;
			}
		}
		// Runs after the numbering, showing page 0 and hiding the rest.
		selectTab(0);
	}
}
