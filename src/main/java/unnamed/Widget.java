/*
 * Base class for screen items: each item keeps its size, parent, theme, tooltip, index and an
 * optional change listener, while the font, canvas and image cache are shared statics, and init
 * sets up the font-derived metrics. Layout changes climb the parent chain through propagateLayout
 * and onChildChanged, and notifyListener reports a change to the nearest ancestor that has a
 * listener. Subclasses supply painting and a kind, and override the defaults for focus, keys,
 * pointer, commands and width fitting. Static helpers draw scroll bars, tiled backgrounds and
 * image regions, cut transparency masks, shorten text to fit, and move a text layout into a new
 * container.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

public abstract class Widget {

//FIELDS

    public static uclient.Main.GameCanvas mainCanvas;
    public static ResourceCache imageCache;
    /**
     * Shared font for all items, set by init from TextLayout.font.
     */
    public static Font font;
    /**
     * Position assigned by the owner through setIndex; transferForm copies it to the new
     * container.
     */
    protected int index;
    protected int width;
    protected int height;
    protected Widget parent;
    private ChangeListener changeListener;
    protected Theme display;
    private Notice tooltip;
    /**
     * Created only when the platform reports direct graphics; drawImageRegion only checks it for
     * null to pick between its two drawing paths.
     */
    private static BufferedTextItem renderer = UMidlet.hasDirectGraphics() ? new BufferedTextItem() : null;

    /**
     * True when the test image reads back with the expected alpha, or does not load; extractMask
     * then reads alpha directly instead of comparing two renders.
     */
    public static final boolean cornersTransparent;

//STATIC INITIALIZER

    static {
        // Stays true when the test image cannot be loaded.
        boolean corners = true;
        Image image;

        if ((image = ResourceCache.loadImage("/img/t.png")) != null) {
            int[] data = new int[9];

            image.getRGB(data, 0, 3, 0, 0, 3, 3);

            // The 3x3 test image passes only if its centre pixel has alpha 255 and all eight
            // around it have alpha 0; any other alpha clears the flag.
            for (int i = 0; i < 9; ++i) {
                int a = (data[i] & 0xFF000000) >>> 24;

                if (i == 4) {
                    if (a != 255) {
                        corners = false;
                        break;
                    }
                } else if (a != 0) {
                    corners = false;
                    break;
                }
            }
        }

        cornersTransparent = corners;
    }

//METHODS

    public static void init(uclient.Main.GameCanvas mc) {
        // TextLayout must set its font metrics first, since the shared font is taken from it;
        // FileBrowser gets a bold version of the same face and size.
        TextLayout.initFontMetrics(mc);
        FileBrowser.font = Font.getFont((font = TextLayout.font).getFace(), Font.STYLE_BOLD, font.getSize());
        // The check box is at least 13 pixels and otherwise one less than the font height, padded
        // by a third of the font height: font height 18 gives a 17 box and 23 left padding.
        CheckBox.leftPadding = (CheckBox.boxSize = Math.max(13, font.getHeight() - 1)) + ((1 * font.getHeight()) / 3);

        // Border size is the space below the baseline minus one, so height 18 with baseline 14
        // gives 3; it is 2 when the font reports no positive baseline.
        if (font.getBaselinePosition() > 0) {
            Frame.borderSize = font.getHeight() - font.getBaselinePosition() - 1;
        } else {
            Frame.borderSize = 2;
        }

        PopupMenu.configure(mc);
    }

    public Widget() {}

    public Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setTooltip(Notice tooltip) {
        this.tooltip = tooltip;
    }

    public final Notice getTooltip() {
        return tooltip;
    }

    public final int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public final void setDisplay(Theme style) {
        display = style;
    }

    public final Theme getDisplay() {
        return display;
    }



    /**
     * getFocusBottom and getFocusTop give, as distances up from the item's bottom edge, the part
     * of the item that must lie in view for the focus walk to take it
     * (ItemContainer.compareToBounds).
     */
    public int getFocusBottom() {
        return this.height / 2;
    }

    public int getFocusTop() {
        return this.height / 2;
    }

    /**
     * Only the direct parent is checked; a deeper container ancestor gives null.
     */
    public final ItemContainer getParentForm() {
        if (parent instanceof ItemContainer) {
            return (ItemContainer) parent;
        } else {
            return null;
        }
    }

    /**
     * The search starts with the item itself, so a screen finds itself.
     */
    public final ScreenView findAncestorScreen() {
        for (Widget item = this; item != null; item = item.parent) {
            if (item instanceof ScreenView) {
                return (ScreenView) item;
            }
        }

        return null;
    }

    public void setParent(Widget item) {
        parent = item;
    }

    public final void setChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public String getText() {
        return null;
    }

    public void focusGained() {}

    public void focusLost() {}

    public boolean activate() {
        return false;
    }

    public void onDismiss() {}

    public abstract void paint(Graphics g, int x, int y, byte state, ClipRect clip);

    public boolean isSelectable() {
        return false;
    }

    public int processKey(int key) {
        return key;
    }



    public abstract int getKind();

    /**
     * Nothing is sent when there is no parent or when both flags are false.
     */
    protected final void propagateLayout(boolean syncSize, boolean repaint) {
        if (parent != null && (repaint || syncSize)) {
            parent.onChildChanged(this, syncSize, repaint);
        }
    }

    /**
     * By default a child's change is passed on with the same flags, so it climbs until an ancestor
     * overrides this.
     */
    protected void onChildChanged(Widget item, boolean syncSize, boolean repaint) {
        propagateLayout(syncSize, repaint);
    }

    /**
     * Returns true whenever a sticky tooltip exists, even when no ancestor screen is found to
     * refresh it.
     */
    protected static boolean showStickyTooltip(Widget item) {
        if (item.getTooltip() != null && (item.getTooltip().isSticky())) {
            ScreenView sv;

            if ((sv = item.findAncestorScreen()) != null) {
                sv.refreshTooltip();
            }

            return true;
        }

        return false;
    }

    /**
     * Only the first listener found, starting with this item, is told; listeners further up never
     * see the change.
     */
    protected final void notifyListener(Widget item) {
        for (Widget ancestor = this; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor.changeListener != null) {
                ancestor.changeListener.onChange(item);
                break;
            }
        }
    }



    public void fitToWidth(int width) {}

    public int getMinWidth() {
        return this.width / 3;
    }

    public void onCommand(MenuAction action) {}

    public MenuAction[] getCommands() {
        return null;
    }

    public MenuAction[] getMenuItems() {
        return null;
    }



    public boolean processPointer(int type, int x, int y) {
        return false;
    }

    protected boolean hitTest(int x, int y) {
        return false;
    }

    /**
     * Both axes shift by one so a one-pixel border is left out: with width 20, x from 1 to 18
     * counts as inside.
     */
    protected final boolean isInside(int x, int y) {

        //Adjust coordinates to compensate for edge offsets and convert to content coordinates.

        x--;
        y--;

        int cw = this.width - 2;
        int ch = this.getHeight() - 2;

        if ((x >= 0) && (x < cw) && (y >= 0) && (y < ch)) {
            return true;
        } else {
            return false;
        }
    }



    protected int getTooltipY() {
        return 0;
    }



    public void onEvent(int kind, String path, Object value) {}



    //Shared routines.

    public static void drawScrollBar(Graphics g, Theme style, int x, int y, int h, int height, int offset) {
        // h is made inclusive for drawLine and restored before the thumb math.
        h--;

        int from = style.getValue(14);
        int to = style.getValue(15);
        int red = (from >> 16) & 0xFF;
        int green = (from >> 8) & 0xFF;
        int blue = from & 0xFF;
        int toRed = (to >> 16) & 0xFF;
        int toGreen = (to >> 8) & 0xFF;
        int toBlue = to & 0xFF;
        // Each of the five gradient columns steps a fifth of the way from colour 14 toward colour
        // 15, so the last stops at four fifths.
        int stepRed = (toRed - red) / 5;
        int stepGreen = (toGreen - green) / 5;
        int stepBlue = (toBlue - blue) / 5;

        //Draw scroller bar background.

        g.setColor(style.getValue(13));
        g.drawLine(x, y, x, h + y);

        g.setColor(red + (stepRed * 0), green + (stepGreen * 0), blue + (stepBlue * 0));
        g.drawLine(x + 1, y, x + 1, h + y);

        g.setColor(red + (stepRed * 1), green + (stepGreen * 1), blue + (stepBlue * 1));
        g.drawLine(x + 2, y, x + 2, h + y);

        g.setColor(red + (stepRed * 2), green + (stepGreen * 2), blue + (stepBlue * 2));
        g.drawLine(x + 3, y, x + 3, h + y);

        g.setColor(red + (stepRed * 3), green + (stepGreen * 3), blue + (stepBlue * 3));
        g.drawLine(x + 4, y, x + 4, h + y);

        g.setColor(red + (stepRed * 4), green + (stepGreen * 4), blue + (stepBlue * 4));
        g.drawLine(x + 5, y, x + 5, h + y);

        h++;

        // The thumb is drawn only when the content is taller than the visible height.
        if (height > h) {

            //Draw scroller bar.

            x++;

            int stmH, stmY;

            // Thumb height is the visible share of the track, at least 6: visible 100 of 400 gives
            // 25, and offset 150 of the 300 scrollable places it 37 pixels down.
            if ((stmH = ((h * h) / (height))) < 6) {
                stmH = 6;
            }

            // The thumb is clamped so its bottom edge plus one stays inside the track.
            if ((stmY = y + (((h - stmH) * offset) / (height - h))) + (stmH) + 1 > y + h) {
                stmY = y + h - stmH - 1;
            }

            // Colour 16 outlines the thumb with cut corners, and colours 17, 18 and 19 fill its
            // three inner columns.
            g.setColor(style.getValue(16));
            g.drawLine(x, stmY + 1, x, stmY + stmH - 1);
            g.drawLine(x + 4, stmY + 1, x + 4, stmY + stmH - 1);
            g.drawLine(x + 1, stmY, x + 3, stmY);
            g.drawLine(x + 1, stmY + stmH, x + 3, stmY + stmH);
            g.drawLine(x + 1, stmY + 1, x + 4, stmY + 1);
            g.drawLine(x + 1, stmY + stmH - 1, x + 4, stmY + stmH - 1);

            g.setColor(style.getValue(17));
            g.drawLine(x + 1, stmY + 2, x + 1, stmY + stmH - 2);

            g.setColor(style.getValue(18));
            g.drawLine(x + 2, stmY + 1, x + 2, stmY + stmH - 1);

            g.setColor(style.getValue(19));
            g.drawLine(x + 3, stmY + 2, x + 3, stmY + stmH - 2);
        }
    }

    /**
     * Uses the direct-graphics helper when the renderer exists, else the standard drawRegion
     * anchored at top left.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int destX, int destY) {
        if (renderer != null) {
            BufferedTextItem.drawImageRegion(g, img, x, y, w, h, transform, destX, destY);
        } else {
            g.drawRegion(img, x, y, w, h, transform, destX, destY, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        }
    }

    public static void extractMask(Image bigSrc, int[] dst, int offset, int scanlength, int srcX, int srcY, int w, int h, boolean soft) {
        if (cornersTransparent) {
            bigSrc.getRGB(dst, 0, scanlength, srcX, srcY, w, h);

            // With soft set, any pixel that is not fully opaque becomes fully transparent.
            if (soft) {

                //Removes semi-transparent pixels.

                for (int cy = 0; cy < h; ++cy) {
                    for (int cx = 0; cx < w; ++cx) {
                        int pos = 0 + (scanlength * cy) + cx;

                        if ((dst[pos] & 0xFF000000) != 0xFF000000) {
                            dst[pos] = 0x00000000;
                        }
                    }
                }
            }
        } else {
            // Without usable alpha, transparency is found by drawing the region over red and then
            // green: an opaque pixel reads the same on both, any other differs and is cleared, and
            // dst keeps the red-backed colours.
            Image mask;
            Graphics uGraphics;

            //Draw the image on a plain red background.

            uGraphics = (mask = Image.createImage(w, h)).getGraphics();
            uGraphics.setColor(0x00FF0000);
            uGraphics.fillRect(0, 0, w, h);
            uGraphics.drawImage(bigSrc, 0 - srcX, 0 - srcY, 0);
            // The red-backed pixels land in dst, starting at index 0 with the given scanlength.
            mask.getRGB(dst, 0, scanlength, 0x00000000, 0x00000000, w, h);

            //Switch to green background.

            uGraphics.setColor(0x0000FF00);
            uGraphics.fillRect(0, 0, w, h);
            uGraphics.drawImage(bigSrc, 0 - srcX, 0 - srcY, 0);

            //Cross-compare red and green-backed images.

            int[] tmp = new int[w];

            for (int cy = 0; cy < h; ++cy) {
                mask.getRGB(tmp, 0, w, 0x00000000, cy, w, 0x00000001);

                for (int cx = 0; cx < w; ++cx) {
                    int pos = 0 + (scanlength * cy) + cx;

                    if (dst[pos] != tmp[cx]) {
                        dst[pos] = 0x00000000;
                    }
                }
            }
        }
    }

    public static String ellipsize(String string, Font font, int length, boolean toHead) {

        //Cut the text and add "..." when it doesn't fit.

        int sLength;

        // Text no wider than the limit, or of three characters or fewer, comes back unchanged.
        if ((sLength = font.stringWidth(string)) > length && (string.length() > 3)) {
            int subLen = font.stringWidth("...");

            // Example with a fixed-width font where six characters fit: "abcdefgh" becomes
            // "...fgh" toward the head and "abc..." toward the tail.
            if (toHead) {
                // The cut is made at the head or the tail, removing one character at a time until
                // the text and "..." fit, or until only "..." is left.
                string = string.substring(3);

                while (subLen + font.stringWidth(string) > length && string.length() > 0) {
                    string = string.substring(1);
                }

                string = "..." + string;
            } else {
                string = string.substring(0, (string.length() - 3));

                while (subLen + font.stringWidth(string) > length && string.length() > 0) {
                    string = string.substring(0, (string.length() - 1));
                }

                string = string + "...";
            }
        }

        return string;
    }

    public static int opaque(int color, int alpha) {
        return color | 0xFF000000;
    }

    public static int getTextMinWidth(ItemContainer form) {
        Widget item;

        // The first item must be a ModelWidget, whose model's preferred width is returned; an
        // empty container gives 10.
        if ((item = form.getFirstItem()) != null) {
            ModelWidget mdl = (ModelWidget) item;
            TextLayout ref = mdl.model;

            return ref.getPreferredWidth();
        } else {
            return 10;
        }
    }

    /**
     * Rebuilds a container at a new width and alignment with the same theme and index, moves the
     * first item's text layout into it, and swaps it in under the old parent.
     */
    public static ItemContainer transferForm(ItemContainer sForm, int newWidth, byte newAlign) {
        ItemContainer dForm = new ItemContainer(sForm.display, newWidth, newAlign);

        dForm.index = sForm.index;

        Widget item;

        if ((item = sForm.getFirstItem()) != null) {
            ModelWidget mdl = (ModelWidget) item;
            TextLayout ref = mdl.model;

            // The layout is detached from the old container before being painted into the new one.
            ref.release();
            ref.setPainter(dForm);
        }

        // The new container takes the old parent before the old one is cleared and detached.
        dForm.setParent(sForm.parent);
        sForm.clear();
        sForm.setParent((Widget) null);

        return dForm;
    }

    /**
     * Nothing is drawn when the cache has no image for source.
     */
    public static void drawTiled(Graphics g, String source, int x, int y, int width, int height, int offset) {
        Image uImage;

        if ((uImage = imageCache.getImage(source, (Object) null)) != null) {
            int iWidth = uImage.getWidth();
            int iHeight = uImage.getHeight();
            // Tile counts round up so partial tiles cover the edges.
            int hRep = (width / iWidth) + (width % iWidth > 0 ? 1 : 0);
            // One extra row is drawn when the offset is not a whole tile, because rows start
            // offset % tile height above y: tile 16, height 40 and offset 5 give 4 rows from y -
            // 5.
            int vRep = (height / iHeight) + (height % iHeight > 0 ? 1 : 0) + (offset % iHeight > 0 ? 1 : 0);
            int yOff = y - (offset % iHeight);

            for (int i = 0; i < hRep; ++i) {
                for (int j = 0; j < vRep; ++j) {
                    g.drawImage(uImage, x + (i * iWidth), yOff + (j * iHeight), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                }
            }
        }
    }
}
