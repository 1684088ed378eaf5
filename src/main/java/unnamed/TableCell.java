/*
 * Holds one table cell: its content objects, column span, flag bits, height, fill colour and
 * panel. getMaxWidth and getMinWidth return the widest value over the cell's Widgets and
 * TextLayouts; other objects count as 0, and a cell with no items gives 0. getVerticalAlign reads
 * the flag bits: 0x4 gives 2, then 0x8 gives 3, and 1 otherwise, so 0x4 wins when both bits are
 * set.
 */
package unnamed;

final class TableCell {
    Object[] items;
    final byte colSpan;
    final byte flags;
    int height;
    int fillColor;
    Panel panel;
    
    TableCell(final Object[] items, final byte colSpan, final byte flags, final int fillColor) {
        super();
        this.items = items;
        this.colSpan = colSpan;
        this.flags = flags;
        this.fillColor = fillColor;
    }
    
    final int getMaxWidth() {
        int max = 0;
        for (int i = 0; i < this.items.length; ++i) {
            final Object o = this.items[i];
            int value = 0;
            if (o instanceof Widget) {
                value = ((Widget)o).getWidth();
            }
            else if (o instanceof TextLayout) {
                value = ((TextLayout)o).getContentWidth();
            }
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
    
    final int getMinWidth() {
        int max = 0;
        for (int i = 0; i < this.items.length; ++i) {
            final Object o = this.items[i];
            int value = 0;
            if (o instanceof Widget) {
                value = ((Widget)o).getMinWidth();
            }
            else if (o instanceof TextLayout) {
                value = ((TextLayout)o).getPreferredWidth();
            }
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
    
   
    public final int getVerticalAlign() {
        if ((this.flags & 0x4) > 0) {
            return 2;
        }
        if ((this.flags & 0x8) > 0) {
            return 3;
        }
        return 1;
    }
}
