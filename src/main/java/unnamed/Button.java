package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Button extends Widget implements Animatable, Scriptable {

    private Widget content;

    private int maxChildHeight;

    private String text;

    private int[] colors;

    private byte flags;
    private short scrollOffset = 0;
    private short scrollStep = -1;

    private static final byte SELF_SCROLL = 1;

    private static final byte SELF_ACTIVE = 2;

    private static final byte SELF_ANIMATED = 4;

    private long lastScrollTime;

    private Widget[] decorations;

    public Button() {
        super(0, 1);

    }

    public Button(final Theme val, final String text, final int maxWidth, final int maxHeight) {
        this(val, text, maxWidth, maxHeight, false, null, null);
    }

    public Button(Theme val, String text, final int w, final int h, final boolean cycle, final Widget[] decor, final String align) {
        final int size = Math.max(w, h);

        this.display = val;
        flags = (byte) (cycle ? SELF_SCROLL : 0);
        decorations = decor;
        TextLayout lay = null;
        StyledLabel label = null;
        final int decW = (decor != null && decor[0] != null ? decor[0].getWidth() : 0) + (decor != null && decor[1] != null ? decor[1].getWidth() : 0);
        final int outerHorz = 2 + Theme.maxWidth(val.normalStyle, val.hoverStyle) + decW;
        final int outerVert = 2 + Theme.maxHeight(val.normalStyle, val.hoverStyle);
        if (decor != null) {

            for (int i = 0; i < decor.length; ++i) {
                if (decor[i] instanceof Frame) {
                    ((Frame) decor[i]).setLocked(false);

                } else if (decor[i] instanceof AnimatedItem) {
                    flags |= SELF_ANIMATED;
                }
                maxChildHeight = Math.max(maxChildHeight, decor[i] != null ? decor[i].getHeight() : 0);
            }
        }
        if (align != null) {

            if (!text.startsWith("<left>") && !text.startsWith("<center>") && !text.startsWith("<right>")) {
                text = "<center>".concat(text);
            }
            label = new StyledLabel(val, (cycle ? -1 : Math.max(size - outerHorz, 10)), align, text, (byte) 2, null, false);
        } else {

            lay = new TextLayout(0, text, val, null);
        }
        final int w2 = (lay != null ? lay.getContentWidth() : label.getWidth());
        if (cycle) {

            width = size - outerHorz;
            if (lay != null) {
                content = new Panel(val, w2 + 6, (byte) 2, null, -1, false);
                ((Panel) content).setInsets(3, 3, 0, 0);
                lay.setPainter((Panel) content);
            } else {
                content = label;
            }
        } else {
            if (lay != null) {

                if ((w - outerHorz) > w2) {
                    width = w - outerHorz;
                } else if ((size - outerHorz) < w2) {
                    width = size - outerHorz;
                } else {
                    width = w2;
                }
                width = Math.max(width, font.stringWidth(" ") << 1);
                final ItemContainer container = new ItemContainer(val, width, (byte) 2);
                lay.setPainter(container);
                int size2;
                if ((size2 = container.getMaxRowSize()) < (w - outerHorz)) {
                    width = w - outerHorz;
                    container.setExtent(width);
                }
                content = container;

            } else {

                content = label;
                width = label.getWidth();
            }
        }
        content.setParent(this);

        height = Math.max(content.getHeight(), maxChildHeight) + outerVert;
        width += outerHorz;
    }

    private int getInnerWidth() {
        int size;
        size = getWidth() - Theme.maxWidth(display.normalStyle, display.hoverStyle) - 2;
        if (decorations != null) {
            if (decorations[0] != null) {
                size -= decorations[0].getWidth();
            }
            if (decorations[1] != null) {
                size -= decorations[1].getWidth();
            }
        }
        return size;
    }

    private boolean isScrolling() {
        if ((flags & SELF_SCROLL) != 0) {
            return true;
        }
        return false;
    }

    public final int update(final long time) {
        final boolean active = (flags & SELF_SCROLL) != 0;

        final boolean animated = (flags & SELF_ANIMATED) != 0;

        if (!(active || animated)) {
            return 2;
        }
        int r = 0;
        if (animated) {

            for (int i = 0; i < decorations.length; ++i) {
                final int rr;

                if (decorations[i] instanceof AnimatedItem && (rr = ((AnimatedItem) decorations[i]).update(time)) == 1) {
                    r = rr;
                }
            }
        }
        if (active && time - this.lastScrollTime > 30) {
            final short n;
            n = scrollOffset;
            if ((flags & SELF_ACTIVE) != 0) {

                final int w = content.getWidth();
                final int containerWidth = getInnerWidth();
                if (w > containerWidth) {

                    scrollOffset += scrollStep;

                    if ((scrollOffset > ((w - containerWidth) + 5)) && scrollStep > 0 || (scrollOffset <= -5)) {

                        scrollStep = (short) (-scrollStep);
                    }
                }
            } else {
                if (scrollOffset == 0) {
                    scrollStep = -1;
                } else {
                    scrollOffset += scrollOffset > 0 ? -1 : 1;
                }
            }
            lastScrollTime = time;
            if (n != scrollOffset) {
                r = 1;
            }
        }
        return r;
    }

    public final void start(final long time) {
        scrollOffset = 0;
        scrollStep = -1;
        if ((flags & SELF_ANIMATED) != 0) {
            for (int i = 0; i < decorations.length; ++i) {
                if (decorations[i] instanceof AnimatedItem) {
                    ((AnimatedItem) decorations[i]).start(time);
                }
            }
        }
    }

    public final void paint(final Graphics g, int x, int y, final byte selected, final ClipRect clip) {
        if (display == null) {
            return;
        }
        final boolean hover = selected != 0;
        int right = x + this.width - 1;
        x++;
        y++;
        final int w3 = this.width - 2;
        final int h3 = this.height - 2;
        if (display.normalStyle != null && display.hoverStyle != null) {

            final NinePatch current;
            (current = hover ? display.hoverStyle : display.normalStyle).draw(g, x, y, w3, h3);
            x += current.getLeftWidth();
            y += current.getTopHeight();
            right -= current.getRightWidth();
        } else {
            final int c_dark;
            final int c_light;
            final int c_lightest = hover ? display.getValue(5) : display.getValue(1);
            final int c_bkgn = hover ? display.getValue(8) : display.getValue(4);
            c_light = hover ? display.getValue(6) : display.getValue(2);
            c_dark = hover ? display.getValue(7) : display.getValue(3);
            g.setColor(c_bkgn);
            g.fillRect(x, y, w3, h3);
            g.setColor(c_lightest);
            g.drawRect(x, y, w3 - 1, h3 - 1);
            g.setColor(hover ? c_light : c_dark);
            g.drawRect(x + 1, y + 1, (w3 - 2) - 1, (h3 - 2) - 1);
            if (hover) {
                g.setColor(c_dark);
                g.drawRect(x + 2, y + 2, (w3 - 4) - 1, (h3 - 4) - 1);
            }

            x += 3;
            y += 3;
            right -= 3;
        }

        if (decorations != null && decorations[0] != null) {
            x += decorations[0].getWidth();
        }
        ClipRect clip2 = null;
        ClipRect contentClip = clip;
        int s = 0;
        if (isScrolling()) {
            final int w5 = content.getWidth();
            final int containerWidth = getInnerWidth();
            if (w5 < containerWidth) {
                int align;
                if ((align = content instanceof ItemContainer ? ((ItemContainer) content).getFirstAlign(0) : ((StyledLabel) content).getAlignment()) == 2) {
                    s = -(containerWidth - w5) / 2;
                } else if (align == 1) {
                    s = -(containerWidth - w5);
                }
            } else {
                s = Math.min(Math.max(scrollOffset, 0), w5 - containerWidth);

                (clip2 = clip.intersect(x, y, containerWidth - 1, this.height)).applyClip(g);
                contentClip = clip2;
            }
        }

        final int h4 = content.getHeight();
        final int h2 = Math.max(maxChildHeight, h4);

        content.paint(g, x - s, y + (h2 - h4) / 2, (byte) 0, contentClip);
        if (clip2 != null) {
            ClipRect.recycle(clip2);
            clip.applyClip(g);
        }
        if (decorations != null) {

            final int d = selected == 0 ? 0 : 2;
            final int x2 = x;

            final int y2 = y;
            if (decorations[d] != null) {
                decorations[d].paint(g, x2 - decorations[d].getWidth(),
                        y2 + (h2 - decorations[d].getHeight()) / 2,
                        (byte) 0, clip);
            }
            if (decorations[d + 1] != null) {
                decorations[d + 1].paint(g, right - decorations[d + 1].getWidth(),
                        y2 + (h2 - decorations[d + 1].getHeight()) / 2,
                        (byte) 0, clip);
            }
        }

    }

    public final void focusGained() {
        flags |= SELF_ACTIVE;
    }

    public final void focusLost() {
        flags &= ~SELF_ACTIVE;
    }

    public final boolean isDetached() {

        if (display == null) {
            return true;
        }
        return false;
    }

    public final void setText(final String text) {
        this.text = text == null || text.length() <= 0 ? null : text;

    }

    public final String getText() {
        return text;
    }

    public final boolean isSelectable() {
        if (display != null) {
            return true;
        }
        return false;
    }

    public final int processKey(final int pos) {
        return pos;
    }

    public final int getKind() {
        return 2;
    }

    public final boolean activate() {
        if (!closeIfDismissible(this)) {

            notifyListener(this);
        }
        return false;
    }

    public final void setColors(final int[] val) {
        colors = val;
    }

    public final int[] getColors() {
        return colors;
    }

    protected final void onChildChanged(final Widget item, final boolean trim, final boolean liveSize) {
        if (item == content) {
            final int w = 2 + Theme.maxHeight(display.normalStyle, display.hoverStyle);
            if (isScrolling() && content instanceof ItemContainer) {
                ((ItemContainer) content).compact();
            }

            this.height = Math.max(content.getHeight(), maxChildHeight) + w;
            propagateLayout(false, true);
        }
    }

    public final void fitToWidth(final int size) {
        if (display == null) {
            return;
        }

        if (this.width == size) {
            return;
        }
        if (isScrolling()) {
            this.width = size;
            return;
        }
        final int w2;
        final int h;
        w2 = this.width - content.getWidth();
        h = 2 + Theme.maxHeight(display.normalStyle, display.hoverStyle);
        if ((size - w2) <= 0) {
            return;
        }
        if (content instanceof ItemContainer) {
            content = transferForm((ItemContainer) content, size - w2, (byte) 2);

        } else {
            content.fitToWidth(size - w2);
        }
        this.width = content.getWidth() + w2;
        this.height = Math.max(content.getHeight(), maxChildHeight) + h;
    }

    public final int getMinWidth() {
        if (display == null) {
            return 0;
        }
        if (isScrolling()) {
            return PopupMenu.getPopupWidth() / 5;
        }
        final int w = width - content.getWidth();
        if (content instanceof ItemContainer) {
            return w + getTextMinWidth((ItemContainer) content);
        }
        return w + content.getMinWidth();
    }

    public final int getCenterOffset() {
        return 0;
    }

    public final int getHalfHeight() {
        return height;
    }

    protected final boolean hitTest(final int x, final int y) {
        return isInside(x, y);
    }

    public final Object invoke(final ScriptRunner r, final String name, final int dim, final Node[] index) {

        return NullValue.INSTANCE;
    }

}
