package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLayer extends AnimatedItem
{
    private String[] imageNames;
    private int[] imageIndices;
    private int[] srcX;
    private int[] srcY;
    private int[] widths;
    private int[] heights;
    private boolean[] flipped;
    private short[][] cells;
    private Vector labels;
    private String label;
    
    public SpriteLayer(final Theme display, final int n, final int n2, final int n3, final int n4) {
        super(n, n2, n3, n4);
        this.cells = null;
        this.labels = new Vector();
        this.display = display;
    }
    
    /// @brief set image arrays
    public final void setImageTables(final int n, final String[] imageNames, final int[] imageIndices, final int[] srcX, final int[] srcY, final int[] widths, final int[] heights, final boolean[] flipped) {
        this.imageNames = imageNames;
        this.imageIndices = imageIndices;
        this.flipped = flipped;
        this.srcX = srcX;
        this.srcY = srcY;
        this.widths = widths;
        this.heights = heights;
        this.cells = new short[n][];
        super.setFrameCount(n);
    }
    
    public final void setLabel(final String label) {
        this.label = label;
    }
    
    /// @brief set up a frame and allocate room for its cells.
    public final void setRowSize(final int n, final int n2, final int delay, final int n3) {
        super.setFrame(n, n2, delay);
        // Each cell takes three shorts: an image or label reference, then x and y offsets.
        this.cells[n] = new short[n3 * 3];
    }
    
    /// @brief set a particular cell with image data reference.
    public final void setCell(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.cells[n][n2 * 3] = (short)n3;
        this.cells[n][n2 * 3 + 1] = (short)n4;
        this.cells[n][n2 * 3 + 2] = (short)n5;
    }
    
    public final void setTextCell(final int n, final int n2, final String s, final int n3, final int n4, final int n5, final byte b, final byte b2, final byte b3, final byte b4) {
        int size = -1;
        for (int size2 = this.labels.size(), i = 0; i < size2; ++i) {
            LabelItem labelItem;
            // Reuses a label with matching content and font so repeated text shares one LabelItem.
            if ((labelItem = (LabelItem)this.labels.elementAt(i)).matchesFont(s, n5, b, b2, b3, (byte)1)) {
                size = i;
                break;
            }
        }
        if (size < 0) {
            final LabelItem element = new LabelItem(s, n3, n4, n5, b, b2, b3, 1);
            this.labels.addElement(element);
            size = this.labels.size() - 1;
        }
        // Text cells store -(label index + 1), so they stay negative and never collide with image
        // index 0.
        this.cells[n][n2 * 3] = (short)(-(size + 1));
        this.cells[n][n2 * 3 + 1] = (short)n3;
        this.cells[n][n2 * 3 + 2] = (short)n4;
    }
    
    public final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3) {
        for (int length = this.cells[n].length / 3, i = 0; i < length; ++i) {
            final short n4 = this.cells[n][i * 3];
            final short n5 = this.cells[n][i * 3 + 1];
            final short n6 = this.cells[n][i * 3 + 2];
            final boolean b = n4 >= 0;
            if (b) {
                // A non-negative reference indexes the image tables; the image name comes through
                // imageIndices.
                final String x = this.imageNames[this.imageIndices[n4]];
                final boolean b2 = this.flipped[n4];
                final int n7 = this.srcX[n4];
                final int n8 = this.srcY[n4];
                final int n10 = this.widths[n4];
                final int n11 = this.heights[n4];
                int n12 = n10;
                int n13 = n11;
                final Image a;
                if ((a = Widget.imageCache.getImage(x, null)) == null) {
                    continue;
                }
                // The source region is clipped to the image; e.g. width 40 at x 30 on a 50 pixel
                // image draws 20 pixels.
                if (n10 + n7 > a.getWidth()) {
                    n12 = a.getWidth() - n7;
                }
                if (n11 + n8 > a.getHeight()) {
                    n13 = a.getHeight() - n8;
                }
                // Cells whose image is not loaded, or whose region lies fully outside the image,
                // are skipped.
                if (n12 <= 0 || n13 <= 0) {
                    continue;
                }
                Widget.drawImageRegion(graphics, a, n7, n8, n12, n13, b2 ? 2 : 0, n2 + n5, n3 + n6);
            }
            else {
                // Shared labels get their origin reset before each draw.
                final LabelItem labelItem;
                (labelItem = (LabelItem)this.labels.elementAt(-n4 - 1)).setOrigin(n5, n6);
                labelItem.drawContent(graphics, n2, n3);
            }
        }
    }
    
    public final boolean isSelectable() {
        return this.label != null;
    }
    
    public final void paint(final Graphics graphics, final int n, int n2, final byte b, final ClipRect clipRect) {
        super.paint(graphics, n, n2, b, clipRect);
        if (b != 0) {
            Frame.drawFocusFrame(graphics, this.display, n, ++n2, this.width + 1, this.height + 1);
        }
    }
    
    public final boolean activate() {
        // When the widget is not closed as dismissible, the listener is notified; no focus is
        // taken either way.
        if (!this.closeIfDismissible(this)) {
            this.notifyListener(this);
        }
        return false;
    }
    
    public final String getText() {
        return this.label;
    }
    
    protected final boolean hitTest(final int n, final int n2) {
        return this.label != null && n >= 0 && n <= this.width && n2 >= 0 && n2 <= this.height;
    }
}
