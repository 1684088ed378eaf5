/*
 * Holds an ordered row of Widget items and reports the row's width as the sum of the item widths
 * and its height as the tallest item, caching both until a change resets them. Every method that
 * changes the items calls invalidate, as does setVisible. An optional props array carries the
 * indent as an Integer at index 0, selectable at index 1 and visible at index 2, both Boolean;
 * without it the line is visible, not selectable and has indent -1.
 */
package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

public final class TextLine {
    public final byte type;
    private final Vector items;
    private final Object[] props;
    /**
     * -1 marks a value not yet computed; invalidate resets both caches to it.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    public boolean autoHeight = true;

    public TextLine(byte type, boolean autoHeight) {
        this.items = new Vector();
        this.autoHeight = autoHeight;
        this.type = type;
        this.props = null;
    }

    public TextLine(byte type, Object[] props) {
        this.items = new Vector();
        this.type = type;
        this.props = props;
    }

    public final void invalidate() {
        this.cachedWidth = -1;
        this.cachedHeight = -1;
    }

    public final int getWidth() {
        if (this.cachedWidth < 0) {
            int width = 0;
            int i = this.items.size() - 1;
            while (i >= 0) {
                width += ((Widget)this.items.elementAt(i)).getWidth();
                --i;
            }
            this.cachedWidth = width;
        }
        return this.cachedWidth;
    }

    public final int getHeight() {
        if (this.cachedHeight < 0) {
            int height = 0;
            // A hidden line reports height 0, and an empty line with autoHeight reports one font
            // line, so blank lines still take up vertical space.
            if (this.props == null || (Boolean)this.props[2]) {
                int size = this.items.size();
                if (this.autoHeight && size == 0) {
                    height = Widget.font.getHeight();
                } else {
                    for (int i = size - 1; i >= 0; i--) {
                        int itemHeight = ((Widget)this.items.elementAt(i)).getHeight();
                        if (itemHeight > height) {
                            height = itemHeight;
                        }
                    }
                }
            }
            this.cachedHeight = height;
        }
        return this.cachedHeight;
    }

    public final void addItem(Widget widget) {
        this.items.addElement(widget);
        this.invalidate();
    }

    public final void insertItem(Widget widget, int index) {
        this.items.insertElementAt(widget, index);
        this.invalidate();
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final Widget getItem(int index) {
        return (Widget)this.items.elementAt(index);
    }

    public final void setItem(Widget widget, int index) {
        this.items.setElementAt(widget, index);
        this.invalidate();
    }

    public final int indexOfItem(Widget widget) {
        return this.items.indexOf(widget);
    }

    public final void truncate(int size) {
        // Shrinking the size drops items from the end of the row.
        this.items.setSize(size);
        this.invalidate();
    }

    public final void removeItem(int index) {
        this.items.removeElementAt(index);
        this.invalidate();
    }

    public final boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final int getIndent() {
        if (this.props != null) {
            return (Integer)this.props[0];
        }
        return -1;
    }

    public final boolean isVisible() {
        if (this.props != null) {
            return (Boolean)this.props[2];
        }
        return true;
    }

    public final boolean hasProps() {
        if (this.props != null) {
            return true;
        }
        return false;
    }

    public final boolean isSelectable() {
        if (this.props != null) {
            return (Boolean)this.props[1];
        }
        return false;
    }

    public final void setVisible(boolean visible) {
        // Has no effect on a line created without props.
        if (this.props != null) {
            this.props[2] = UMidlet.boxBoolean(visible);
            this.invalidate();
        }
    }
}
