/*
 * Frame animation made of cells: each frame holds a short array of triples (reference, x offset, y
 * offset). A reference of zero or more indexes parallel image tables giving the image name, source
 * rectangle and mirroring. A negative reference -(n+1) points to the n-th shared LabelItem.
 * setImageTables must come first, then setRowSize for each frame, then setCell or setTextCell.
 * drawFrame walks the triples of one frame.
 */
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
    /**
     * One array per frame, three shorts per cell, so offsets and references are limited to the
     * short range.
     */
    private short[][] cells;
    private Vector labels;
    private String label;
    
    public SpriteLayer(final Theme display, final int width, final int height, final int bgColor, final int borderColor) {
        super(width, height, bgColor, borderColor);
        this.cells = null;
        this.labels = new Vector();
        this.display = display;
    }
    
    /// @brief set image arrays
    public final void setImageTables(final int frameCount, final String[] imageNames, final int[] imageIndices, final int[] srcX, final int[] srcY, final int[] widths, final int[] heights, final boolean[] flipped) {
        this.imageNames = imageNames;
        this.imageIndices = imageIndices;
        this.flipped = flipped;
        this.srcX = srcX;
        this.srcY = srcY;
        this.widths = widths;
        this.heights = heights;
        // Allocating cells here drops any frames set up before.
        this.cells = new short[frameCount][];
        super.setFrameCount(frameCount);
    }
    
    public final void setLabel(final String label) {
        this.label = label;
    }
    
    /// @brief set up a frame and allocate room for its cells.
    public final void setRowSize(final int frame, final int duration, final int nextFrame, final int cellCount) {
        super.setFrame(frame, duration, nextFrame);
        // cellCount 4 gives 12 shorts; setCell and setTextCell must use cell indices 0..3.
        this.cells[frame] = new short[cellCount * 3];
    }
    
    /// @brief set a particular cell with image data reference.
    public final void setCell(final int frame, final int cell, final int image, final int x, final int y) {
        this.cells[frame][cell * 3] = (short)image;
        this.cells[frame][cell * 3 + 1] = (short)x;
        this.cells[frame][cell * 3 + 2] = (short)y;
    }
    
    public final void setTextCell(final int frame, final int cell, final String text, final int x, final int y, final int color, final byte fontSize, final byte fontStyle, final byte hAlign, final byte vAlign) {
        int index = -1;
        for (int count = this.labels.size(), i = 0; i < count; ++i) {
            LabelItem labelItem;
            // A label that matches the text, colour and font settings is reused, so equal labels
            // share one LabelItem.
            if ((labelItem = (LabelItem)this.labels.elementAt(i)).matchesFont(text, color, fontSize, fontStyle, hAlign, (byte)1)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            final LabelItem element = new LabelItem(text, x, y, color, fontSize, fontStyle, hAlign, 1);
            this.labels.addElement(element);
            index = this.labels.size() - 1;
        }
        // Label index 0 is stored as -1 and index 2 as -3; drawFrame recovers it as -ref - 1.
        this.cells[frame][cell * 3] = (short)(-(index + 1));
        this.cells[frame][cell * 3 + 1] = (short)x;
        this.cells[frame][cell * 3 + 2] = (short)y;
    }
    
    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y) {
        for (int length = this.cells[frame].length / 3, i = 0; i < length; ++i) {
            final short ref = this.cells[frame][i * 3];
            final short dx = this.cells[frame][i * 3 + 1];
            final short dy = this.cells[frame][i * 3 + 2];
            if (ref >= 0) {
                final String name = this.imageNames[this.imageIndices[ref]];
                final boolean flip = this.flipped[ref];
                final int sx = this.srcX[ref];
                final int sy = this.srcY[ref];
                final int w = this.widths[ref];
                final int h = this.heights[ref];
                int drawWidth = w;
                int drawHeight = h;
                final Image image;
                // Images not in the cache are skipped for now.
                if ((image = Widget.imageCache.getImage(name, null)) == null) {
                    continue;
                }
                // The source rectangle is cut to the image: an image 32 wide with sx 24 and w 16
                // draws 8 columns. Nothing is drawn if that leaves no width or height.
                if (w + sx > image.getWidth()) {
                    drawWidth = image.getWidth() - sx;
                }
                if (h + sy > image.getHeight()) {
                    drawHeight = image.getHeight() - sy;
                }
                if (drawWidth <= 0 || drawHeight <= 0) {
                    continue;
                }
                // Transform 2 mirrors the region; 0 draws it as is.
                Widget.drawImageRegion(graphics, image, sx, sy, drawWidth, drawHeight, flip ? 2 : 0, x + dx, y + dy);
            }
            else {
                final LabelItem labelItem;
                (labelItem = (LabelItem)this.labels.elementAt(-ref - 1)).setOrigin(dx, dy);
                labelItem.drawContent(graphics, x, y);
            }
        }
    }
    
    /**
     * Only a labelled layer can take focus or be hit by the pointer.
     */
    public final boolean isSelectable() {
        return this.label != null;
    }
    
    public final void paint(final Graphics graphics, final int x, int y, final byte state, final ClipRect clipRect) {
        super.paint(graphics, x, y, state, clipRect);
        // A non-zero state draws the focus frame, one pixel lower and one pixel larger than the
        // layer.
        if (state != 0) {
            Frame.drawFocusFrame(graphics, this.display, x, ++y, this.width + 1, this.height + 1);
        }
    }
    
    public final boolean activate() {
        // When no sticky tooltip is shown instead, the listener is notified; the item is not
        // locked either way.
        if (!showStickyTooltip(this)) {
            this.notifyListener(this);
        }
        return false;
    }
    
    public final String getText() {
        return this.label;
    }
    
    protected final boolean hitTest(final int x, final int y) {
        return this.label != null && x >= 0 && x <= this.width && y >= 0 && y <= this.height;
    }
}
