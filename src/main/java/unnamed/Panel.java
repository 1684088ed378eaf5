/*
 * An ItemContainer with its own insets and a background painted before super.paint draws the rows.
 * mode picks the look: 0 draws the backdrop nine-patch and takes its edge sizes as insets, 1 uses
 * 2-pixel insets, 2 keeps whatever setInsets gave, and 3 paints a three-ring bevel with 5/5/3/3
 * insets. An optional TableLayout is called after each relayout to align the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Panel extends ItemContainer {

    private byte mode;
    private byte depth;

    private NinePatch backdrop;

    /**
     * A negative colour, such as the default -1, skips the background fill.
     */
    private int fillColor = 0xffffffff;
    private TableLayout tableListener;

    private short left;

    private short right;

    private short top;

    private short bottom;

    public Panel(final Theme theme, final int width, final byte halign, final NinePatch backdrop, final int fillColor, final boolean raised) {
        super(theme, width, halign);

        this.fillColor = fillColor;
        this.backdrop = backdrop;
        // A backdrop always wins; without one, raised selects the bevel.
        this.mode = (byte) (backdrop != null ? 0 : (raised ? 3 : 2));
        this.depth = 0;
        applyMode();
    }

    public Panel(final Theme theme, final int width, final byte halign) {
        this(theme, width, halign, theme.pressedStyle, -1, false);
    }

    public Panel(final Theme theme, final int width, final byte halign, final boolean raised) {
        this(theme, width, halign, theme.pressedStyle, -1, true);
    }

    /**
     * Carries style, mode and depth into a new panel with halign 0 and no rows.
     */
    public final Panel copy() {
        final Panel r;
        (r = new Panel(display, width, (byte) 0, backdrop, fillColor, false)).mode = mode;
        r.depth = depth;
        r.applyMode();
        return r;
    }

    public final void copyFrom(final Panel panel) {

        // Takes the other panel's rows and reparents their items to this panel, so they are laid
        // out and painted here.
        lines.setSize(panel.lines.size());
        for (int i = lines.size() - 1; i >= 0; --i) {
            final TextLine line = panel.getRow(i);
            lines.setElementAt(line, i);
            for (int j = line.getItemCount() - 1; j >= 0; --j) {
                line.getItem(j).setParent(this);
            }
        }
        invalidate();
    }

    /**
     * depth only affects paint: above zero it adds an outline in theme value 5.
     */
    public Panel(final Theme theme, final byte depth, final int width, final byte halign) {
        super(theme, width, halign);
        this.depth = depth;
        this.mode = 1;
        applyMode();
    }

    public final void setInsets(final int left, final int right, final int top, final int bottom) {

        this.left = (short) left;
        this.right = (short) right;
        this.top = (short) top;
        this.bottom = (short) bottom;
    }

    private void applyMode() {
        if (mode == 0) {

            setInsets(backdrop.getLeftWidth(), backdrop.getRightWidth(),
                    backdrop.getTopHeight(), backdrop.getBottomHeight());

        } else if (mode == 1) {

            setInsets(2, 2, 2, 2);

        } else if (mode == 2) {
            // a flat panel keeps its insets
        } else if (mode == 3) {
            setInsets(5, 5, 3, 3);
        }
    }

    public final void fitToContent() {
        // Width becomes the widest row plus the left and right insets.
        setExtent(this.getMaxRowSize() + left + right);
    }

    public final void setFillColor(final int color) {
        this.fillColor = color;
    }

    public final void setChangeListener(final TableLayout listener) {
        this.tableListener = listener;
    }

    /**
     * The listener runs after the base layout, so it sees the final sizes.
     */
    protected final void relayout(final boolean preserve) {
        super.relayout(preserve);

        if (tableListener != null) {
            tableListener.alignRow(this);
        }
    }

    protected final int getLeftInset() {
        return left;
    }

    protected final int getBottomInset() {
        return bottom;
    }

    protected final int getRightInset() {
        return right;
    }

    protected final int getTopInset() {
        return top;
    }

    public final void paint(final Graphics g, final int x, final int y, final byte selected, final ClipRect clip) {
        if (mode == 0) {
            backdrop.draw(g, x, y, getWidth(), getHeight());
        } else {
            final int w;
            final int h = getHeight();
            w = getWidth();
            if (fillColor >= 0) {
                g.setColor(fillColor);
                g.fillRect(x, y, w, h);
            }
            if (depth > 0) {
                g.setColor(display.getValue(5));
                g.drawRect(x, y, w - 1, h - 1);
            }
            // The raised look repaints the whole area in theme value 4 and draws three nested
            // rectangles in values 1 to 3, over any fill or outline.
            if (mode == 3) {
                final int c_lightest;
                final int c_light;
                final int c_dark;
                c_lightest = display.getValue(1);
                c_light = display.getValue(2);
                c_dark = display.getValue(3);
                g.setColor(display.getValue(4));
                g.fillRect(x, y, w, h);
                g.setColor(c_lightest);
                g.drawRect(x, y, w - 1, h - 1);
                g.setColor(c_light);
                g.drawRect(x + 1, y + 1, (w - 2) - 1, (h - 2) - 1);
                g.setColor(c_dark);
                g.drawRect(x + 2, y + 2, (w - 4) - 1, (h - 4) - 1);
            }
        }
        // Rows are painted last, on top of the background.
        super.paint(g, x, y, selected, clip);
    }

}
