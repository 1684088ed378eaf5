/*
 * Shows a vertical list of child widgets inside an optional three-line border, with a highlighted
 * selection, a scroll offset and a scroll bar. Insertions, key presses and pointer events change
 * selectedIndex and then call clampScroll, which moves scrollPos so the selected item is fully
 * visible and no empty space trails the last item. paint walks the items from the top, shifted by
 * scrollPos, inside a clip narrowed to the content area. When capacity is positive, adding to a
 * full list evicts the item at the opposite end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class ScrollListItem extends Widget {
    private Vector items;
    /**
     * Pixels of content scrolled above the top of the content area; 0 shows the first item at the
     * top.
     */
    private int scrollPos;
    private int selectedIndex;
    /**
     * Saved by activate and restored by onCommand.
     */
    private int lastSelectedIndex;
    /**
     * Zero or less means no limit on the number of items.
     */
    private int capacity;
    private boolean notifyOnFire;
    /**
     * Only the value 1 draws the border and sets 4-pixel padding on every side; other values leave
     * all padding at 0.
     */
    private byte paddingStyle;
    private byte paddingLeft;
    private byte paddingRight;
    private byte paddingTop;
    private byte paddingBottom;
    private boolean circular;
    /**
     * Static, so all lists share the press position used to tell a tap from a drag.
     */
    private static int dragStartX;
    private static int dragStartY;
    private static int lastDragY;

    public ScrollListItem(Theme style, boolean notifyOnFire, int width, int height) {
        this(style, notifyOnFire, width, height, (byte)1);
    }

    public ScrollListItem(Theme style, boolean notifyOnFire, int width, int height, byte border) {
        super(width, height);
        items = new Vector();
        this.notifyOnFire = notifyOnFire;
        display = style;
        paddingStyle = border;
        if (border == 1) {
            paddingLeft = 4;
            paddingTop = 4;
            paddingRight = 4;
            paddingBottom = 4;
        }
    }

    public final void makeCircular() {
        circular = true;
    }

    public final Vector getItems() {
        return items;
    }

    public final void setCapacity(int capacity) {
        this.capacity = capacity;
        items.ensureCapacity(capacity);
    }

    /**
     * Besides the padding, 6 pixels are kept on the right, where paint places the scroll bar at x
     * plus this width.
     */
    public final int getContentWidth() {
        return width - 6 - paddingLeft - paddingRight;
    }

    private int getContentHeight() {
        return height - paddingTop - paddingBottom;
    }

    /**
     * When the list is full, the last item is dropped before the new one goes to the front.
     */
    public final void insertItem(Widget item) {
        if (items.size() == capacity && capacity > 0) {
            items.removeElementAt(capacity - 1);
        }
        items.insertElementAt(item, 0);

        // A selection at index 0 stays there and so now points at the new item; a selection of 2
        // in five items becomes 3 and keeps its item. scrollPos is not shifted.
        if (selectedIndex > 0 && selectedIndex < items.size() - 1) {
            ++selectedIndex;
        }

        item.setParent(this);
        clampScroll();
    }

    public final void appendItem(Widget item) {
        // Taken before adding, so a list whose last item is selected keeps following the newest
        // item.
        boolean atEnd = selectedIndex == items.size() - 1;
        int removedHeight = 0;

        if (items.size() == capacity && capacity > 0) {
            removedHeight = ((Widget) items.elementAt(0)).getHeight();
            items.removeElementAt(0);
            items.addElement(item);

            // When following the end, the index stays on the last slot, which now holds the new
            // item; otherwise it drops by one to follow its item after the front item is evicted.
            if (!atEnd & selectedIndex > 0) {
                --selectedIndex;
            }
        } else {
            items.addElement(item);
            if (atEnd) {
                ++selectedIndex;
            }
        }

        // Keeps the visible content in place as the total height changes; clampScroll then bounds
        // the result.
        scrollPos += item.getHeight() - removedHeight;
        item.setParent(this);
        clampScroll();
    }

    /**
     * Adds a Panel sized to the content width at the end, with no capacity eviction, selection
     * change or scroll clamping.
     */
    public final void addTextItem(String text, int style) {
        Panel panel = new Panel(display,
                (byte)0, getContentWidth(), (byte)0);
        panel.setInsets(2, 2, 0, 0);
        panel.setIndex(style);
        panel.addText(0, text, display);
        panel.setParent(this);
        items.addElement(panel);
    }

    /**
     * selected is 0 when unfocused, nonzero when focused, and 2 in action mode, where neither the
     * border background nor the cursor outline is highlighted.
     */
    public final void paint(Graphics g, int x, int y, byte selected, ClipRect parentClip) {
        boolean selectedFlag = selected != 0;
        boolean actionMode = selected == 2;
        int cursorColor = display.getValue(8);
        int offsetX = x;
        int offsetY = y;

        if (paddingStyle == 1) {
            int border1 = selectedFlag ? this.display.getValue(5) : this.display.getValue(1);
            int border2 = selectedFlag ? this.display.getValue(6) : this.display.getValue(2);
            int border3 = selectedFlag ? this.display.getValue(7) : this.display.getValue(3);
            int bg = !actionMode && selectedFlag ? this.display.getValue(8) : this.display.getValue(4);
            // The border is inset by one pixel and each of the three rectangles one pixel further
            // in, which leaves a filled interior 6 pixels smaller each way.
            int w = this.width - 2;
            int h = this.height - 2;
            offsetX = offsetX + 1;
            offsetY = offsetY + 1;

            g.setColor(border1);
            g.drawRect(offsetX, offsetY, w - 1, h - 1);
            g.setColor(border2);
            g.drawRect(offsetX + 1, offsetY + 1, w - 2 - 1, h - 2 - 1);
            g.setColor(border3);
            g.drawRect(offsetX + 2, offsetY + 2, w - 4 - 1, h - 4 - 1);
            g.setColor(bg);
            g.fillRect(offsetX + 3, offsetY + 3, w - 6, h - 6);
        }

        int contentWidth = getContentWidth();
        int contentHeight = getContentHeight();
        x = x + paddingLeft;
        y = y + paddingTop;
        ClipRect clippedArea = parentClip.intersect(x, y, contentWidth + 1, contentHeight - 1);
        clippedArea.applyClip(g);

        int totalHeight = totalHeight();
        int contentTop = y;
        y = contentTop - scrollPos;
        int itemCount = items.size();

        for (int i = 0; i < itemCount; ++i) {
            Widget widget = (Widget) items.elementAt(i);
            int itemHeight = widget.getHeight();

            // An item is painted when its bottom edge lies at or below the top of the content
            // area; partly hidden items are cut by the clip.
            if (y >= contentTop || y + itemHeight >= contentTop) {
                if (i == selectedIndex) {
                    g.setColor(cursorColor);
                    g.fillRect(x, y, contentWidth, itemHeight);

                    if (!actionMode && selectedFlag) {
                        g.setColor(display.getValue(4));
                        g.drawRect(x, y, contentWidth - 1, itemHeight - 1);
                    }
                }

                widget.paint(g, x, y,
                        (i == selectedIndex) ? (byte)1 : (byte)0,
                        clippedArea);
            }

            y += itemHeight;
            // Items after the first one to pass the bottom edge are not visited.
            if (y > contentTop + contentHeight) {
                break;
            }
        }

        // The parent clip is restored before the scroll bar is drawn, because the bar lies outside
        // the content clip.
        parentClip.applyClip(g);
        ClipRect.recycle(clippedArea);

        drawScrollBar(g, this.display,
                x + contentWidth,
                contentTop,
                contentHeight,
                totalHeight,
                scrollPos);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Example: content height 100, five items of 30, selection 4 and scrollPos 0 give itemTop 120;
     * since 120 + 30 > 100, scrollPos becomes 50 and the item sits at 70 to 100.
     */
    private void clampScroll() {
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }

        int contentHeight = getContentHeight();
        if (scrollPos < 0) {
            scrollPos = 0;
        }

        int itemTop = -scrollPos;
        int cursorOffset = 0;

        for (int i = 0; i < selectedIndex; ++i) {
            Widget widget = (Widget) items.elementAt(i);
            int height = widget.getHeight();

            itemTop += height;
            cursorOffset += height;
        }

        int cursorHeight = ((Widget) items.elementAt(selectedIndex)).getHeight();
        int totalHeight = cursorOffset + cursorHeight;

        for (int i = selectedIndex + 1; i < items.size(); ++i) {
            Widget widget = (Widget) items.elementAt(i);
            totalHeight += widget.getHeight();
        }

        // All items fit, so no scrolling is needed.
        if (totalHeight <= contentHeight) {
            scrollPos = 0;
            return;
        }

        if (itemTop >= 0) {
            if (itemTop + cursorHeight > contentHeight) {
                scrollPos += itemTop + cursorHeight - contentHeight;
            } else if (totalHeight - scrollPos < contentHeight) {
                scrollPos = totalHeight - contentHeight;
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
            }
        } else {
            // itemTop is negative when the selected item starts above the view, so adding it
            // aligns the item with the top.
            scrollPos += itemTop;
        }
    }

    private void scrollBy(int direction) {
        // Page step: moves the selection across as many whole items as fit in the widget's height.
        // Without a valid selection (an empty list) nothing moves.
        int remaining = getHeight();

        while (remaining > 0 && selectedIndex >= 0 && selectedIndex < items.size()) {
            Widget widget = (Widget) items.elementAt(selectedIndex);
            int height = widget.getHeight();

            if (remaining < height) {
                break;
            }

            // Example: with a height of 100 and items of 30, a step down from 0 passes 100, 70 and
            // 40, then stops with 10 left, having moved three items.
            remaining -= height;

            if (direction < 0 && selectedIndex > 0) {
                --selectedIndex;
                continue;
            } else if (direction > 0 && selectedIndex < items.size() - 1) {
                ++selectedIndex;
                continue;
            }

            break;
        }

        clampScroll();
    }

    private void moveCursor(int step) {
        int itemCount = items.size();

        // Wrapping applies only with more than two items; adding itemCount keeps the left operand
        // non-negative for step -1, so 0 wraps to itemCount - 1.
        if (circular && itemCount > 2) {
            selectedIndex = itemCount > 0
                    ? (selectedIndex + step + itemCount) % itemCount
                    : 0;
        } else {
            // On an empty list this yields 0.
            selectedIndex = Math.max(Math.min(selectedIndex + step, itemCount - 1), 0);
        }

        clampScroll();
    }

    /**
     * Key 7 fires; keys 6 and 5 move the selection one item and are returned to the caller; keys 3
     * and 4 page. Every other key is consumed with 0.
     */
    public final int processKey(int keyCode) {
        if (keyCode == 7) {
            ScreenView view = findAncestorScreen();
            if (view != null) {
                view.unlockItem();
            }

            // The listener is told only when notifyOnFire was set and an item is selected.
            if (notifyOnFire && selectedIndex >= 0 && selectedIndex < items.size()) {
                notifyListener(this);
            }

            return 0;
        } else if (keyCode == 6) {
            moveCursor(1);
        } else if (keyCode == 5) {
            moveCursor(-1);
        } else {
            if (keyCode == 3) {
                scrollBy(-1);
            } else if (keyCode == 4) {
                scrollBy(1);
            }

            return 0;
        }

        return keyCode;
    }

    public final int getKind() {
        return 4;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns -1 when no item is selected, as for an empty list.
     */
    public final int getSelectedId() {
        return selectedIndex >= 0 && selectedIndex < items.size()
                ? ((Widget) items.elementAt(selectedIndex)).getIndex()
                : -1;
    }

    public final Widget getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < items.size()
                ? (Widget) items.elementAt(selectedIndex)
                : null;
    }

    /**
     * An empty list ends with selectedIndex -1, which clampScroll ignores.
     */
    public final void setSelectedIndex(int index) {
        if (index < 0) {
            index = 0;
        }

        if (index >= items.size()) {
            index = items.size() - 1;
        }

        selectedIndex = index;
        clampScroll();
    }

    private int totalHeight() {
        int total = 0;

        for (int i = items.size() - 1; i >= 0; --i) {
            Widget item = (Widget) items.elementAt(i);
            total += item.getHeight();
        }

        return total;
    }

    public final void clearItems() {
        items.removeAllElements();
        scrollPos = 0;
        // Selection is reset to 0 even though no item exists; getSelectedItem returns null until
        // an item is added.
        selectedIndex = 0;
    }

    public final boolean activate() {
        // Remembered so that onCommand can restore the selection later.
        lastSelectedIndex = selectedIndex;
        return true;
    }

    public final void onCommand(MenuAction action) {
        setSelectedIndex(lastSelectedIndex);
        ScreenView view = findAncestorScreen();
        if (view != null) {
            view.unlockItem();
        }
    }

    public final MenuAction[] getMenuItems() {
        return new MenuAction[]{
                new MenuAction(0, UMidlet.langStrings[2], this, null)
        };
    }

    public final void setPreferredHeight(int height) {
        this.height = height;
        clampScroll();
    }

    /**
     * The horizontal margin is kept, so only the content width changes; a width that leaves no
     * content room is ignored.
     */
    public final void fitToWidth(int newWidth) {
        if (width == newWidth) {
            return;
        }

        int margin = width - getContentWidth();
        int contentWidth = newWidth - margin;

        if (contentWidth <= 0) {
            return;
        }

        for (int i = items.size() - 1; i >= 0; --i) {
            Widget item = (Widget) items.elementAt(i);
            // ItemContainer children are replaced by the widget transferForm returns; other
            // children resize themselves.
            if (item instanceof ItemContainer) {
                item = ItemContainer.transferForm(
                        (ItemContainer) item, contentWidth, (byte)0);
                items.setElementAt(item, i);
            } else {
                item.fitToWidth(contentWidth);
            }
        }

        width = newWidth;
    }

    public final int getMinWidth() {
        // The result is the widest child minimum plus the current horizontal margin.
        int margin = width - getContentWidth();
        int maxLabel = 0;

        for (int i = items.size() - 1; i >= 0; --i) {
            Widget item = (Widget) items.elementAt(i);
            if (item instanceof ItemContainer) {
                maxLabel = Math.max(maxLabel,
                        getTextMinWidth((ItemContainer) item));
            } else {
                maxLabel = Math.max(maxLabel,
                        item.getMinWidth());
            }
        }

        return maxLabel + margin;
    }

    public final boolean hitTest(int x, int y) {
        return isInside(x, y);
    }

    // type is the pointer action (1 press, 2 drag, 3 release); x and y are the horizontal and vertical position
    public final boolean processPointer(int type, int x, int y) {
        if (type == 1) {
            dragStartX = x;
            dragStartY = y;
            lastDragY = y;
        }

        int contentWidth = width - 2;
        int contentHeight = getContentHeight();

        if (type == 2) {
            int totalHeight;
            int delta;

            // Drag distance is scaled by total over visible height, like moving a scroll bar
            // thumb: with 400 of content in a 100 view, a 5-pixel drag moves scrollPos back by 20.
            // lastDragY advances only when the scaled step is nonzero, so small moves add up.
            if ((totalHeight = totalHeight()) > contentHeight &&
                    (delta = (y - lastDragY) * totalHeight / contentHeight) != 0) {
                scrollPos -= delta;
                lastDragY = y;

                if (scrollPos < 0) {
                    scrollPos = 0;
                } else if (scrollPos > totalHeight - contentHeight) {
                    scrollPos = totalHeight - contentHeight;
                }
            }

            return true;
        }

        // Hit testing uses 4 both as the left edge and as the top of the first item, matching the
        // padding of the bordered style.
        int contentX = 4;
        int itemY = contentX - scrollPos;
        int hitIndex = -1;
        int itemCount = items.size();

        for (int i = 0; i < itemCount; ++i) {
            Widget item = (Widget) items.elementAt(i);
            int itemHeight = item.getHeight();

            // Items still above the view are skipped, and the search stops at the first item
            // starting at or below the content height.
            if ((itemY >= 0 || itemY + itemHeight >= 0) &&
                    x >= contentX &&
                    x < contentWidth + contentX &&
                    y >= itemY &&
                    y <= itemY + itemHeight) {
                hitIndex = i;
                break;
            }

            if ((itemY += itemHeight) >= contentHeight) {
                break;
            }
        }

        // A press selects the item under the pointer; a release at the press point on the selected
        // item queues key 7, which processKey handles as fire.
        if (type == 1) {
            if (hitIndex >= 0) {
                selectedIndex = hitIndex;
                clampScroll();
            }
        } else if (type == 3) {
            // A release anywhere other than the press point ends a drag and selects nothing.
            if (dragStartX != x || dragStartY != y) {
                return true;
            }

            if (hitIndex == selectedIndex) {
                mainCanvas.setPendingKey(7);
            }
        }

        return true;
    }

    /**
     * A child's size change can move the selected item, so the scroll is rebalanced.
     */
    protected final void onChildChanged(Widget child, boolean resized, boolean moved) {
        clampScroll();
    }

    static {
        lastDragY = 0;
        dragStartX = 0;
        dragStartY = 0;
    }
}
