/*
 * A selectable, framed widget showing one text child: a TextLayout painted into a Panel or
 * ItemContainer, or a StyledLabel when a font path is given, with optional decorations beside it.
 * The constructor sizes the button from the text, the frame insets and the decorations. paint
 * draws a nine-patch or bevelled frame, then the child, then the left and right decorations for
 * the current selection state. In scrolling mode the width is fixed; while focused, update() moves
 * a pixel offset back and forth, and paint uses it to slide wide text through a clipped window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Button extends Widget implements Animatable, Scriptable {

    private Widget content;

    private int maxChildHeight;

    private String text;

    private int[] colors;

    /**
     * Bit set of SELF_SCROLL, SELF_ACTIVE and SELF_ANIMATED.
     */
    private byte flags;
    /**
     * scrollOffset is the content's pixel shift in scrolling mode, and scrollStep its per-tick
     * change of +1 or -1; start() resets both.
     */
    private short scrollOffset = 0;
    private short scrollStep = -1;

    private static final byte SELF_SCROLL = 1;

    private static final byte SELF_ACTIVE = 2;

    private static final byte SELF_ANIMATED = 4;

    private long lastScrollTime;

    /**
     * Indices 0 and 1 are the left and right decorations painted when not selected, and 2 and 3
     * those painted when selected. Only 0 and 1 count toward the reserved width.
     */
    private Widget[] decorations;

    public Button() {
        super(0, 1);

    }

    public Button(final Theme style, final String text, final int maxWidth, final int maxHeight) {
        this(style, text, maxWidth, maxHeight, false, null, null);
    }

    public Button(Theme style, String text, final int w, final int h, final boolean cycle, final Widget[] decor, final String fontPath) {
        final int size = Math.max(w, h);

        this.display = style;
        flags = (byte) (cycle ? SELF_SCROLL : 0);
        decorations = decor;
        TextLayout lay = null;
        StyledLabel label = null;
        // Horizontal room for the left and right decorations, so outerHorz is the total width
        // outside the text area.
        final int decW = (decor != null && decor[0] != null ? decor[0].getWidth() : 0) + (decor != null && decor[1] != null ? decor[1].getWidth() : 0);
        final int outerHorz = 2 + Theme.maxWidth(style.normalStyle, style.hoverStyle) + decW;
        final int outerVert = 2 + Theme.maxHeight(style.normalStyle, style.hoverStyle);
        if (decor != null) {

            // Frames are set unpadded, any AnimatedItem turns on SELF_ANIMATED, and the tallest
            // decoration sets the row height.
            for (int i = 0; i < decor.length; ++i) {
                if (decor[i] instanceof Frame) {
                    ((Frame) decor[i]).setPadded(false);

                } else if (decor[i] instanceof AnimatedItem) {
                    flags |= SELF_ANIMATED;
                }
                maxChildHeight = Math.max(maxChildHeight, decor[i] != null ? decor[i].getHeight() : 0);
            }
        }
        if (fontPath != null) {

            // Text without a leading alignment tag is centred.
            if (!text.startsWith("<left>") && !text.startsWith("<center>") && !text.startsWith("<right>")) {
                text = "<center>".concat(text);
            }
            // In scrolling mode -1 is passed as the width. Otherwise the width is the room size
            // leaves after the margins, at least 10; size 100 with outerHorz 30 gives 70.
            label = new StyledLabel(style, (cycle ? -1 : Math.max(size - outerHorz, 10)), fontPath, text, (byte) 2, null, false);
        } else {

            lay = new TextLayout(0, text, style, null);
        }
        final int w2 = (lay != null ? lay.getContentWidth() : label.getWidth());
        if (cycle) {

            // Scrolling mode always takes size minus the margins as the inner width, whatever the
            // text width; wider text is scrolled rather than wrapped.
            width = size - outerHorz;
            if (lay != null) {
                // The text width plus 6, with insets of 3 left and 3 right, leaves a 3-pixel gap
                // on each side.
                content = new Panel(style, w2 + 6, (byte) 2, null, -1, false);
                ((Panel) content).setInsets(3, 3, 0, 0);
                lay.setPainter((Panel) content);
            } else {
                content = label;
            }
        } else {
            if (lay != null) {

                // Inner width is w minus the margins if that exceeds the text, else size minus the
                // margins if the text is wider even than that, else the text width. Example: w
                // 120, outerHorz 20 and text 60 give 100.
                if ((w - outerHorz) > w2) {
                    width = w - outerHorz;
                } else if ((size - outerHorz) < w2) {
                    width = size - outerHorz;
                } else {
                    width = w2;
                }
                // Never narrower than two space widths.
                width = Math.max(width, font.stringWidth(" ") << 1);
                final ItemContainer container = new ItemContainer(style, width, (byte) 2);
                lay.setPainter(container);
                // If the laid-out rows are narrower than the room w offers, the container is
                // widened to that room.
                if (container.getMaxRowSize() < (w - outerHorz)) {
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

        // Height covers the taller of content and decorations plus the frame; width is only now
        // turned from inner to outer.
        height = Math.max(content.getHeight(), maxChildHeight) + outerVert;
        width += outerHorz;
    }

    /**
     * Mirrors the constructor's outerHorz, giving the width left for content inside the frame and
     * the left and right decorations.
     */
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

    /**
     * Returns 2 when neither scrolling nor animated decorations are on, 1 when a decoration
     * reported 1 or the scroll offset changed, else 0.
     */
    public final int update(final long time) {
        final boolean active = (flags & SELF_SCROLL) != 0;

        final boolean animated = (flags & SELF_ANIMATED) != 0;

        if (!(active || animated)) {
            return 2;
        }
        int result = 0;
        if (animated) {

            for (int i = 0; i < decorations.length; ++i) {
                final int status;

                if (decorations[i] instanceof AnimatedItem && (status = ((AnimatedItem) decorations[i]).update(time)) == 1) {
                    result = status;
                }
            }
        }
        // The offset moves at most one pixel per call, and only once more than 30 has passed since
        // lastScrollTime.
        if (active && time - this.lastScrollTime > 30) {
            final short oldOffset;
            oldOffset = scrollOffset;
            if ((flags & SELF_ACTIVE) != 0) {

                final int w = content.getWidth();
                final int containerWidth = getInnerWidth();
                if (w > containerWidth) {

                    // Ping-pongs from -5 to 5 past the overflow. With content 150 and inner width
                    // 100, the offset runs from 0 down to -5, turns, climbs to 56, turns, and
                    // repeats. paint clamps it to 0..50, so the stretches past each end hold the
                    // text still for a few ticks.
                    scrollOffset += scrollStep;

                    if ((scrollOffset > ((w - containerWidth) + 5)) && scrollStep > 0 || (scrollOffset <= -5)) {

                        scrollStep = (short) (-scrollStep);
                    }
                }
            } else {
                // Without focus the offset eases back toward 0 one pixel per tick, and the step is
                // reset to -1 on arrival.
                if (scrollOffset == 0) {
                    scrollStep = -1;
                } else {
                    scrollOffset += scrollOffset > 0 ? -1 : 1;
                }
            }
            lastScrollTime = time;
            // Only a real change of offset asks for a repaint.
            if (oldOffset != scrollOffset) {
                result = 1;
            }
        }
        return result;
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
        // right is the last pixel column; x and y move one pixel inward to leave a 1-pixel margin.
        int right = x + this.width - 1;
        x++;
        y++;
        final int w = this.width - 2;
        final int h = this.height - 2;
        // A nine-patch frame needs both styles; its edge sizes move the content origin and the
        // right edge inward.
        if (display.normalStyle != null && display.hoverStyle != null) {

            final NinePatch current;
            (current = hover ? display.hoverStyle : display.normalStyle).draw(g, x, y, w, h);
            x += current.getLeftWidth();
            y += current.getTopHeight();
            right -= current.getRightWidth();
        } else {
            // Fallback bevel from theme values 1 to 4, or 5 to 8 when selected, with a third inner
            // ring only when selected. The 3-pixel inset below clears those rings.
            final int c_dark;
            final int c_light;
            final int c_lightest = hover ? display.getValue(5) : display.getValue(1);
            final int c_bkgn = hover ? display.getValue(8) : display.getValue(4);
            c_light = hover ? display.getValue(6) : display.getValue(2);
            c_dark = hover ? display.getValue(7) : display.getValue(3);
            g.setColor(c_bkgn);
            g.fillRect(x, y, w, h);
            g.setColor(c_lightest);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(hover ? c_light : c_dark);
            g.drawRect(x + 1, y + 1, (w - 2) - 1, (h - 2) - 1);
            if (hover) {
                g.setColor(c_dark);
                g.drawRect(x + 2, y + 2, (w - 4) - 1, (h - 4) - 1);
            }

            x += 3;
            y += 3;
            right -= 3;
        }

        // x now starts after the left decoration, which is painted to the left of x further down.
        if (decorations != null && decorations[0] != null) {
            x += decorations[0].getWidth();
        }
        ClipRect narrowed = null;
        ClipRect contentClip = clip;
        int shift = 0;
        if (isScrolling()) {
            final int contentWidth = content.getWidth();
            final int containerWidth = getInnerWidth();
            // Narrower content is aligned with a negative shift. With inner width 100, content 60
            // and alignment 2, shift -20 moves it 20 pixels right; alignment 1 moves it 40.
            if (contentWidth < containerWidth) {
                int align;
                if ((align = content instanceof ItemContainer ? ((ItemContainer) content).getFirstAlign(0) : ((StyledLabel) content).getAlignment()) == 2) {
                    shift = -(containerWidth - contentWidth) / 2;
                } else if (align == 1) {
                    shift = -(containerWidth - contentWidth);
                }
            } else {
                // Wider content is shifted by the clamped offset and clipped to the inner width.
                // The narrowed rectangle comes from the ClipRect pool; after painting it is
                // returned and the caller's clip is reapplied.
                shift = Math.min(Math.max(scrollOffset, 0), contentWidth - containerWidth);

                (narrowed = clip.intersect(x, y, containerWidth - 1, this.height)).applyClip(g);
                contentClip = narrowed;
            }
        }

        final int contentHeight = content.getHeight();
        final int rowHeight = Math.max(maxChildHeight, contentHeight);

        // Centres the content vertically within the row height.
        content.paint(g, x - shift, y + (rowHeight - contentHeight) / 2, (byte) 0, contentClip);
        if (narrowed != null) {
            ClipRect.recycle(narrowed);
            clip.applyClip(g);
        }
        if (decorations != null) {

            // The selected state uses decorations 2 and 3 instead of 0 and 1.
            final int d = selected == 0 ? 0 : 2;

            if (decorations[d] != null) {
                decorations[d].paint(g, x - decorations[d].getWidth(),
                        y + (rowHeight - decorations[d].getHeight()) / 2,
                        (byte) 0, clip);
            }
            if (decorations[d + 1] != null) {
                // The right decoration is right-aligned against the frame's inner right edge.
                decorations[d + 1].paint(g, right - decorations[d + 1].getWidth(),
                        y + (rowHeight - decorations[d + 1].getHeight()) / 2,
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
        // An empty string is stored as null.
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

    public final int processKey(final int keyCode) {
        return keyCode;
    }

    public final int getKind() {
        return 2;
    }

    /**
     * Notifies the listener only when no sticky tooltip is shown, and always reports false.
     */
    public final boolean activate() {
        if (!showStickyTooltip(this)) {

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

    /**
     * Only the content child matters. A scrolling container is compacted first, then the height is
     * re-framed and the change is passed up through propagateLayout.
     */
    protected final void onChildChanged(final Widget item, final boolean trim, final boolean liveSize) {
        if (item == content) {
            final int frameHeight = 2 + Theme.maxHeight(display.normalStyle, display.hoverStyle);
            if (isScrolling() && content instanceof ItemContainer) {
                ((ItemContainer) content).compact();
            }

            this.height = Math.max(content.getHeight(), maxChildHeight) + frameHeight;
            propagateLayout(false, true);
        }
    }

    /**
     * In scrolling mode only the width changes. Otherwise the margin around the content is kept:
     * width 120 with content 100 gives margin 20, so newWidth 90 refits the content to 70. A width
     * that leaves no room for content is ignored.
     */
    public final void fitToWidth(final int newWidth) {
        if (display == null) {
            return;
        }

        if (this.width == newWidth) {
            return;
        }
        if (isScrolling()) {
            this.width = newWidth;
            return;
        }
        final int margin;
        final int frameHeight;
        margin = this.width - content.getWidth();
        frameHeight = 2 + Theme.maxHeight(display.normalStyle, display.hoverStyle);
        if ((newWidth - margin) <= 0) {
            return;
        }
        if (content instanceof ItemContainer) {
            // An ItemContainer is replaced by the container transferForm returns at the new width.
            content = transferForm((ItemContainer) content, newWidth - margin, (byte) 2);

        } else {
            content.fitToWidth(newWidth - margin);
        }
        this.width = content.getWidth() + margin;
        this.height = Math.max(content.getHeight(), maxChildHeight) + frameHeight;
    }

    /**
     * Scrolling mode asks for a fifth of the popup width; otherwise the minimum is the margin plus
     * the content's own minimum.
     */
    public final int getMinWidth() {
        if (display == null) {
            return 0;
        }
        if (isScrolling()) {
            return PopupMenu.getPopupWidth() / 5;
        }
        final int margin = width - content.getWidth();
        if (content instanceof ItemContainer) {
            return margin + getTextMinWidth((ItemContainer) content);
        }
        return margin + content.getMinWidth();
    }

    public final int getFocusBottom() {
        return 0;
    }

    public final int getFocusTop() {
        return height;
    }

    protected final boolean hitTest(final int x, final int y) {
        return isInside(x, y);
    }

    /**
     * No script methods are handled; every call yields NullValue.INSTANCE.
     */
    public final Object invoke(final ScriptRunner r, final String name, final int nameHash, final Node[] args) {

        return NullValue.INSTANCE;
    }

}
