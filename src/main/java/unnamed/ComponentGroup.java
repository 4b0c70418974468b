/*
 * Holds an ordered, growable array of child widgets and keeps each stored child's parent pointing
 * at the group that holds it. Children arrive by direct add or insert, or through addTag and
 * addText, which turn parsed tags and text runs into widgets appended at the end. Lookups walk the
 * tree depth-first: findByName and replaceByName stop at the first match, and collectSelectable
 * gathers visible selectable widgets in child order. findByPath first picks a form by the part of
 * the path before the dot.
 */
package unnamed;

import java.util.Vector;

/**
 *  Container widget: children management, child building from
 *  {@link TagReader} tags and text, selectable collection, and
 *  name/path search.
 */
public abstract class ComponentGroup extends Widget {

    /**
     * Backing array, created with four slots on first use and doubled when full; only the first
     * childCount slots hold live children.
     */
    private Widget[] children;
    private short childCount = 0;
    int tagDepth = -1;
    int color;

    /**
     * Appends at index childCount, growing first when the array is full; the fifth add, for
     * example, copies four children into an eight-slot array.
     */
    public final void addChild(Widget child) {
        if (children == null) {
            children = new Widget[4];
        }
        if (children.length <= childCount) {
            growChildren();
        }
        children[childCount] = child;
        childCount++;
        child.parent = this;

    }

    /**
     * Scans this level; until the match is found, each nested group is searched recursively, so
     * the widget is also removed from any nested group that comes before it. From the match on,
     * each slot takes its right neighbour, and the count drops by one only when the match is at
     * this level.
     */
    public final void removeChild(Widget child) {
        int index = 0;
        int found = 0;
        for (index = found = 0; index < childCount; ++index) {
            if ((children[index] != child) && (found == 0)) {
                if (children[index] instanceof ComponentGroup) {
                    ((ComponentGroup) children[index]).removeChild(child);
                }
            } else {
                found = 1;
                if (index + 1 < children.length) {
                    children[index] = children[index + 1];
                }
            }
        }
        if (found != 0) {
            childCount--;
        }
    }

    public final void removeChildAt(int index) {
        if (children == null) {
            children = new Widget[4];
        }
        if (index >= children.length) {
            return;
        }
        removeChild(children[index]);
    }

    public final void clearChildren() {
        childCount = 0;
        children = new Widget[4];
    }

    /**
     * Searches depth-first in child order and replaces only the first child whose name equals
     * name. The replacement takes that child's slot and its left, top and visible values, and its
     * parent becomes the group that held it. A null name matches nothing.
     */
    public final boolean replaceByName(String name, Widget replacement) {
        if (name == null) {
            return false;
        }

        for (int index = 0; index < childCount; ++index) {
            if (name.equals(children[index].name)) {
                replacement.left = children[index].left;
                replacement.top = children[index].top;
                replacement.visible = children[index].visible;
                children[index] = replacement;
                replacement.parent = this;
                return true;
            }
            if (!(children[index] instanceof ComponentGroup)
                    || !((ComponentGroup) children[index]).replaceByName(name, replacement)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Bounds use childCount, not the array length, so slots past the count are never returned;
     * out-of-range indices give null.
     */
    public final Widget getChild(int index) {
        if ((childCount <= index) || (index < 0)) {
            return null;
        }
        return children[index];
    }

    public final int indexOf(Widget child) {
        for (int index = 0; index < childCount; ++index) {
            if (children[index] == child) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Shifts children from the end down to index one place right, then stores child there. With
     * three children and index 1, slots 2 and 1 move to 3 and 2. An index above childCount inserts
     * nothing and leaves child's parent unchanged.
     */
    public final void insertChild(Widget child, int index) {
        if (children == null) {
            children = new Widget[4];
        }
        if (children.length <= childCount) {
            growChildren();
        }
        if (index <= childCount) {
            for (int i = childCount - 1; i >= index; --i) {
                children[(i + 1)] = children[i];
            }
            children[index] = child;
            child.parent = this;
            childCount++;
        }
    }

    public final int getChildCount() {
        return childCount;
    }

    /**
     * Maps each known tag name to one widget type, builds it with this group, lets it read its
     * attributes from the reader, then appends it; any other tag name adds nothing.
     */
    public final void addTag(TagReader reader) {
        String tagName = reader.getName();

        if (tagName.equals("br")) {
            SpacingBlock spacing = new SpacingBlock(this);
            spacing.loadAttributes(reader);
            addChild(spacing);
            return;
        }
        if (tagName.equals("sep")) {
            SepTag separator = new SepTag(this);
            separator.loadAttributes(reader);
            addChild(separator);
            return;
        }
        if (tagName.equals("tab")) {
            TabBar tabBar = new TabBar(this);
            tabBar.loadAttributes(reader);
            addChild(tabBar);
            return;
        }
        if (tagName.equals("a")) {
            MenuElement menuElement = new MenuElement(this);
            menuElement.loadAttributes(reader);
            addChild(menuElement);
            return;
        }
        if (tagName.equals("l")) {
            TextNode textNode = new TextNode(this);
            textNode.loadAttributes(reader);
            addChild(textNode);
            return;
        }
        if (tagName.equals("i")) {
            Choice choice = new Choice(this);
            choice.loadAttributes(reader);
            addChild(choice);
            return;
        }
        if (tagName.equals("tb")) {
            TableBlock frame = new TableBlock(this);
            frame.loadAttributes(reader);
            addChild(frame);
            return;
        }
        if (tagName.equals("stb")) {
            ScrollableBlock scrollable = new ScrollableBlock(this);
            scrollable.loadAttributes(reader);
            addChild(scrollable);
            return;
        }
        if (tagName.equals("tr")) {
            ItemListLayout row = new ItemListLayout(this);
            row.loadAttributes(reader);
            addChild(row);
            return;
        }
        if (tagName.equals("td")) {
            StyledView cell = new StyledView(this);
            cell.loadAttributes(reader);
            addChild(cell);
            return;
        }
    }

    /**
     * Line breaks become spaces before trimming, so a title spread over lines stays on one line; a
     * run of spaces and line breaks around Go yields the title Go. Text that is empty after
     * trimming adds no node.
     */
    public final void addText(TagReader reader) {
        String text = reader.getText();
    if (text == null)
    {
	return;
    }
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');
       
        text = text.trim();
        if (text.length() <= 0) {
            return;
        }

        TextNode textNode = new TextNode(this);
        textNode.setTitle(text);
        addChild(textNode);
    }

    private void growChildren() {
        Widget[] grown = new Widget[children.length << 1];
        System.arraycopy(children, 0, grown, 0, childCount);
        children = grown;
    }

    /**
     * This group is tested before its children, and children are searched depth-first in index
     * order, so the first match in that order wins.
     */
    public final Widget findByName(String target) {
        if (name != null && name.equals(target)) {
            return this;
        }

        for (int index = 0; index < childCount; ++index) {
            Widget found;
            if ((found = getChild(index).findByName(target)) != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Children are visited from the last index down. TabBar children and plain widgets only have
     * setVisible called on themselves, other nested groups are handled recursively, and a vertical
     * TableBlock ends the walk at that child.
     */
    public final void propagateFlag(boolean flag) {
        setVisible(flag);
        int index = this.childCount;
        while (--index >= 0) {
            Widget child = this.getChild(index);
            if ((child instanceof ComponentGroup) && (!(child instanceof TabBar))) {
                if ((child instanceof TableBlock) && (((TableBlock) child).vertical)) {
                    return;
                }
                ((ComponentGroup) child).propagateFlag(flag);
            } else {
                child.setVisible(flag);
            }
        }
    }

    /**
     * Only the first dot splits the path: for inv.slot.a, the form inv is found through findForm
     * and then searched for the widget named slot.a. A path with no dot is searched in form
     * itself, and an unknown form gives null.
     */
    public static Widget findByPath(String path, Form form) {
        int dot;
        if ((dot = path.indexOf('.')) >= 0) {
            Form subForm;
            if ((subForm = form.findForm(path.substring(0, dot))) != null) {
                return subForm.findByName(path.substring(dot + 1));
            }
            return null;
        }
        return form.findByName(path);
    }

    /**
     * A visible selectable child is added and not descended into. Any other group is searched
     * unless it is a vertical TableBlock that is hidden or has a hidden parent; a visible vertical
     * TableBlock under a hidden parent is skipped, for example. A null result is replaced by a new
     * vector, which is returned.
     */
    public static Vector collectSelectable(ComponentGroup group, Vector result) {
        if (result == null) {
            result = new Vector();
        }
        short count = group.childCount;

        for (int index = 0; index < count; ++index) {
            Widget child;
            if ((child = group.getChild(index)).isSelectable() && (child.visible)) {
                result.addElement(child);
            } else if ((child instanceof ComponentGroup)
                    && ((!(child instanceof TableBlock))
                    || (!((TableBlock) child).vertical)
                    || (child.visible))
                    && ((!(child instanceof TableBlock))
                    || (!((TableBlock) child).vertical)
                    || (child.parent.visible))) {
                collectSelectable((ComponentGroup) child, result);
            }
        }

        return result;
    }
}
