package unnamed;

import java.util.Vector;

import uclient.Main.UMidlet;

/**
 * Row of widgets with cached total width and maximum height; each mutator resets the caches.
 */
public final class TextLine {
    public final byte type;
    private final Vector items;
    /**
     * When present: index 0 is the indent (Integer), 1 the selectable flag, 2 the visible flag
     * (both Boolean).
     */
    private final Object[] props;
    /**
     * A value of -1 means not yet computed.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    public boolean autoHeight = true;

    public TextLine(byte by, boolean bl) {
        this.items = new Vector();
        this.autoHeight = bl;
        this.type = by;
        this.props = null;
    }

    public TextLine(byte by, Object[] objectArray) {
        this.items = new Vector();
        this.type = by;
        this.props = objectArray;
    }

    public final void invalidate() {
        this.cachedWidth = -1;
        this.cachedHeight = -1;
    }

    public final int getWidth() {
        if (this.cachedWidth < 0) {
            int n = 0;
            int n2 = this.items.size() - 1;
            while (n2 >= 0) {
                n += ((Widget)this.items.elementAt(n2)).getWidth();
                --n2;
            }
            this.cachedWidth = n;
        }
        return this.cachedWidth;
    }

    public final int getHeight() {
        if (this.cachedHeight < 0) {
            int n = 0;
            // A hidden line has height 0.
            if (this.props == null || (Boolean)this.props[2]) {
                int size = this.items.size();
                // An empty auto-height line still takes one font line of height.
                if (this.autoHeight && size == 0) {
                    n = Widget.font.getHeight();
                } else {
                    for (int n2 = size - 1; n2 >= 0; n2--) {
                        int n3 = ((Widget)this.items.elementAt(n2)).getHeight();
                        if (n3 > n) {
                            n = n3;
                        }
                    }
                }
            }
            this.cachedHeight = n;
        }
        return this.cachedHeight;
    }

    public final void addItem(Widget widget) {
        this.items.addElement(widget);
        this.invalidate();
    }

    public final void insertItem(Widget widget, int n) {
        this.items.insertElementAt(widget, n);
        this.invalidate();
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final Widget getItem(int n) {
        return (Widget)this.items.elementAt(n);
    }

    public final void setItem(Widget widget, int n) {
        this.items.setElementAt(widget, n);
        this.invalidate();
    }

    public final int indexOfItem(Widget widget) {
        return this.items.indexOf(widget);
    }

    public final void truncate(int n) {
        // Growing the size pads the list with null entries, which the width and height loops would
        // fail on.
        this.items.setSize(n);
        this.invalidate();
    }

    public final void removeItem(int n) {
        this.items.removeElementAt(n);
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

    public final void setVisible(boolean bl) {
        if (this.props != null) {
            // Has no effect on a line without props.
            this.props[2] = UMidlet.boxBoolean(bl);
            this.invalidate();
        }
    }
}
