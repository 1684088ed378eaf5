/*
 * A capped log showing the newest entry first. Each addEntry rebuilds the rows and restores the
 * enclosing ScreenView's scroll offset and cursor.
 */
package unnamed;

import java.util.Vector;

public final class MessageLog extends ItemContainer {

    private final int capacity;

    private final Vector items;

    public MessageLog(final Theme theme, final int width, final int capacity) {
        super(theme, width, (byte) 0);
        this.capacity = capacity;
        items = new Vector(capacity);
    }

    public final void addEntry(final String text) {
        final ScreenView container = findAncestorScreen();
        final int oldOffset = container.getScrollOffset();
        final int oldHeight = getHeight();
        final Widget focus;
        final boolean focused = (focus = container.getCursorItem()) != null && containsItem(focus, true);
        final TextLayout layout = new TextLayout(0, text, display, null);
        // At capacity, entries shift down one place and the oldest, at the end, is dropped.
        if (items.size() >= capacity) {

            for (int i = capacity - 1; i > 0; --i) {
                items.setElementAt(items.elementAt(i - 1), i);
            }
            items.setElementAt(layout, 0);
        } else {
            items.insertElementAt(layout, 0);
        }
        clear();
        final int size = items.size();
        // Each entry lays itself out into this container, with a null item appended between
        // consecutive entries.
        for (int i = 0; i < size; ++i) {
            ((TextLayout) items.elementAt(i)).setPainter(this);
            if (i < size - 1) {
                appendItem(null);
            }
        }
        if (focused && !containsItem(focus, true)) {
            container.setCursor(null);
        }
        relayout(true);
        // With focus inside the log, scrolling by its growth keeps the focused content in view;
        // otherwise the old offset is kept.
        if (focused) {
            invalidate();
            container.setScrollOffset(oldOffset + (getHeight() - oldHeight));
        } else {
            container.setScrollOffset(oldOffset);
        }
        container.ensureCursorVisible();
    }

    public final int getKind() {
        return 13;
    }
}
