/*
 * Frame shows a named image from the shared image cache, or the cache's background image when that
 * lookup gives null, inside a box sized by an explicit size, by fixed source bounds, or by the
 * image itself. The constructor records the chosen sizing in flag bits, and those bits later
 * decide whether onEvent, given an Image as its source, may resize the frame and propagate layout.
 * paint crops the source region to the image, centres or crops it against the box, and then
 * optionally draws a theme-coloured rectangle and a multi-ring focus frame. Scripts can replace
 * the image name through invoke.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame extends ModelWidget implements Scriptable {
    private String text;
    // bit 1: add borderSize to height, 2: explicit size, 4: draw border, 8: fixed source bounds
    private int flags;
    private String imageName;
    /**
     * Value handed to drawImageRegion as the transform; setMirrored sets it to 2 or back to 0.
     */
    private int transform;
    /**
     * Values of zero or below (the constructor starts with -1) mean the image's own height or
     * width is used instead.
     */
    private int fixedHeight;
    private int fixedWidth;
    /**
     * Source origin inside the image; setBounds clamps negative values to 0.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Shared by every frame; getHeight adds it while bit 1 is set.
     */
    static int borderSize;

    private boolean hasFixedBounds() {
        if ((this.flags & 8) != 0) {
            return true;
        }
        return false;
    }

    private boolean hasExplicitSize() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        return false;
    }

    private void setFlag(boolean enable, int bit) {
        if (enable) {
            this.flags |= bit;
        } else {
            // bit ^ -1 equals ~bit, so only the given bit is cleared and the others are kept.
            this.flags &= (bit ^ (-1));
        }
    }

    /**
     * Flags start at 1, so borderSize is added to height until setPadded clears it. setSize runs
     * after setBounds so that an explicit size overrides the bounds size. The image size is loaded
     * only when neither bounds nor an explicit size is fixed, unless the canvas alignment check is
     * set; then it is loaded first and may be overridden.
     */
    public Frame(TextLayout model, Theme display, String imageName, String label, int x, int y, int width, int height, int explicitWidth, int explicitHeight) {
        super(model);
        this.fixedWidth = -1;
        this.fixedHeight = -1;
        this.flags = 1;
        this.transform = 0;
        this.text = label;
        this.display = display;
        this.imageName = imageName;
        if (mainCanvas.getAlignment()) {
            loadImageSize();
            setBounds(x, y, width, height);
            setSize(explicitWidth, explicitHeight);
            return;
        }
        setBounds(x, y, width, height);
        setSize(explicitWidth, explicitHeight);
        if (!hasFixedBounds() && !hasExplicitSize()) {
            loadImageSize();
        }
    }

    /**
     * The argument is ignored; this always clears bit 1, so borderSize is no longer added to the
     * height.
     */
    public final void setPadded(boolean padded) {
        setFlag(false, 1);
    }

    private void loadImageSize() {
        Image image = imageCache.getImage(this.imageName, this);
        if (image == null) {
            // Falling back to the background image means width and height are never read from a
            // null image.
            image = imageCache.getBackground();
        }
        // Example: fixedWidth -1 with a 40-pixel-wide image gives width 40; fixedWidth 30 gives 30
        // whatever the image size.
        this.width = this.fixedWidth <= 0 ? image.getWidth() : this.fixedWidth;
        this.height = this.fixedHeight <= 0 ? image.getHeight() : this.fixedHeight;
    }

    private void setBounds(int x, int y, int width, int height) {
        this.offsetX = x < 0 ? 0 : x;
        this.offsetY = y < 0 ? 0 : y;
        this.fixedWidth = width;
        this.fixedHeight = height;
        // Bit 8 is set only when both values are positive; 30 by 0 leaves it clear but still sets
        // width 30 below.
        setFlag(this.fixedWidth > 0 && this.fixedHeight > 0, 8);
        // Once setSize has set bit 2, later bounds no longer change the frame's size.
        if (!hasExplicitSize()) {
            this.height = height > 0 ? height : this.height;
            this.width = width > 0 ? width : this.width;
        }
    }

    private void setSize(int width, int height) {
        // Both values must be positive; otherwise nothing changes and bit 2 keeps its old state.
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
            setFlag(true, 2);
        }
    }

    public final void setMirrored(boolean mirror) {
        this.transform = mirror ? 2 : 0;
    }

    public final void setBordered(boolean bordered) {
        setFlag(bordered, 4);
    }

    @Override
    public final void paint(Graphics g, int x, int y, byte drawBorder, ClipRect bounds) {
        Image image = imageCache.getImage(this.imageName, this);
        if (image != null) {
            int width = this.fixedWidth <= 0 ? image.getWidth() : this.fixedWidth;
            int height = this.fixedHeight <= 0 ? image.getHeight() : this.fixedHeight;
            // The region is cut at the image's edge. Example: a 100-pixel-wide image, offsetX 80
            // and fixedWidth 40 give width 20.
            if (width + this.offsetX > image.getWidth()) {
                width = image.getWidth() - this.offsetX;
            }
            if (height + this.offsetY > image.getHeight()) {
                height = image.getHeight() - this.offsetY;
            }
            int xOff = this.offsetX;
            int yOff = this.offsetY;
            // A region smaller than the box is centred; the steps below handle one that is larger.
            int drawX = x + ((this.width - width) / 2);
            int drawY = y + ((this.height - height) / 2);
            // A region wider than the box is drawn from the box's left edge, with the source
            // origin moved right by half the excess. Example: box 50, region 70 adds 10 to xOff
            // and draws 50 wide.
            if (width > this.width) {
                drawX = x;
                xOff += (width - this.width) / 2;
                width = this.width;
            }
            if (height > this.height) {
                drawY = y;
                yOff += (height - this.height) / 2;
                height = this.height;
            }
            // The width or height is zero or negative when the offset lies at or beyond the image
            // edge, and then nothing is drawn.
            if (width > 0 && height > 0) {
                Widget.drawImageRegion(g, image, xOff, yOff, width, height, this.transform, drawX, drawY);
            }
            // Bit 4 draws a one-pixel outline in theme value 29.
            if ((this.flags & 4) != 0) {
                g.setColor(this.display.getValue(29));
                g.drawRect(x, y, this.width - 1, this.height - 1);
            }
        } else {
            // No named image: the background is centred and cropped the same way, taken from its
            // origin and drawn with no transform.
            Image backgroundImage = imageCache.getBackground();
            int srcX = 0;
            int srcY = 0;
            int srcW = backgroundImage.getWidth();
            int srcH = backgroundImage.getHeight();
            if (srcW > this.width) {
                srcX = (srcW - this.width) / 2;
                srcW = this.width;
            }
            if (srcH > this.height) {
                srcY = (srcH - this.height) / 2;
                srcH = this.height;
            }
            Widget.drawImageRegion(g, backgroundImage, srcX, srcY, srcW, srcH, 0, x + ((this.width - srcW) / 2), y + ((this.height - srcH) / 2));
        }
        if (drawBorder != 0) {
            drawFocusFrame(g, this.display, x, y, this.width, this.height);
        }
    }

    /**
     * Draws abs(value 31) nested rectangles in colour value 32, stepping outward when the value is
     * positive and inward when negative. Example: depth 2 at 10,10 with size 20 gives rects
     * (10,10,19,19) and (9,9,21,21). Depth 0 draws nothing.
     */
    public static void drawFocusFrame(Graphics g, Theme theme, int x, int y, int width, int height) {
        g.setColor(theme.getValue(32));
        int depth = theme.getValue(31);
        int w = width - 1;
        int h = height - 1;
        int step = depth > 0 ? -1 : 1;
        while (depth != 0) {
            g.drawRect(x, y, w, h);
            depth += step;
            x += step;
            y += step;
            w -= 2 * step;
            h -= 2 * step;
        }
    }

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final void onEvent(int eventType, String keyString, Object source) {
        // Only a frame sized by its image follows a newly delivered image; propagateLayout is told
        // which of the two dimensions changed.
        if (!hasFixedBounds() && !hasExplicitSize()) {
            Image image = (Image) source;
            int oldWidth = this.width;
            int oldHeight = this.height;
            this.height = this.fixedHeight <= 0 ? image.getHeight() : this.fixedHeight;
            this.width = this.fixedWidth <= 0 ? image.getWidth() : this.fixedWidth;
            propagateLayout(oldWidth != this.width, oldHeight != this.height);
        }
    }

    @Override
    public final boolean isSelectable() {
        // Only a frame with text can be selected, and hitTest applies the same rule.
        if (this.text != null) {
            return true;
        }
        return false;
    }

    @Override
    public final int processKey(int key) {
        return key;
    }

    @Override
    public final int getKind() {
        return 1;
    }

    /**
     * The frame shows its sticky tooltip or else notifies the listener, and always reports that it
     * is not to be locked.
     */
    @Override
    public final boolean activate() {
        if (!showStickyTooltip(this)) {
            notifyListener(this);
        }
        return false;
    }

    @Override
    public final int getHeight() {
        // flags & 1 is 0 or 1, so it switches borderSize on or off.
        return this.height + ((this.flags & 1) * borderSize);
    }

    @Override
    public final int getMinWidth() {
        return getWidth();
    }

    @Override
    protected final boolean hitTest(int x, int y) {
        // The bounds are inclusive, so a point at exactly width or height still counts as a hit.
        if (this.text == null || x < 0 || x > this.width || y < 0 || y > this.height) {
            return false;
        }
        return true;
    }

    public final void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public final Object invoke(ScriptRunner interpreter, String name, int hash, Node[] args) {
        // One script hash is handled: its argument is resolved, converted with toString and stored
        // as the image name, and NullValue.INSTANCE is returned. Any other hash throws
        // IllegalArgumentException.
        switch (hash) {
            case 590631156:
                String text = interpreter.resolve(args[0]).toString();
                this.imageName = text;
                return NullValue.INSTANCE;
            default:
                throw new IllegalArgumentException();
        }
    }
}
