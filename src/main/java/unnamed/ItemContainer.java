/*
 * Lays out child widgets in a vertical stack of TextLine rows, flowing each appended item onto the
 * last row and opening a new row when it would exceed the inner span. Painting, hit testing, item
 * offsets and focus search all walk the rows top to bottom, adding each row's height so a running
 * y marks that row's bottom, and items sit on that bottom; row type 1 pushes a row to the right
 * and type 2 centers it. The cached total row height must be cleared through invalidate() or
 * relayout() after rows change. Replacing, moving or resizing an item re-flows the rows after it
 * up to the next autoHeight row, with the align field temporarily set to the affected row's type.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public class ItemContainer extends Widget {
	
    /**
     * Rows in top-to-bottom order; every element is read back as a TextLine, so only TextLine
     * objects may be stored, including by callers of getLines().
     */
    protected final Vector lines = new Vector();
    
    /**
     * Alignment given to rows created by appendItem, setAlign and addField; the re-flow methods
     * swap in the affected row's type and restore this value afterwards.
     */
    private byte align;
    
    /**
     * Sum of all row heights, or -1 when stale; invalidate() resets it and getRowsExtent()
     * recomputes it on demand.
     */
    private int cachedExtent = -1;
	
    /**
     * The superclass gets height 0; the real height comes from getHeight(), which measures the
     * rows.
     */
    public ItemContainer(Theme display, int width, byte align) {
        super(width, 0);
        this.display = display;
        this.align = align;
    }
	
    /**
     * Only the width changes; rows already laid out are not re-flowed and the cached extent is
     * left as it is.
     */
    public final void setExtent(int extent) {
        width = extent;
    }
	
    /**
     * Rows are invalidated only while a cached extent exists, so repeated calls between
     * measurements skip the row walk; the cache itself is cleared in every case.
     */
    public final void invalidate() {
        if (cachedExtent >= 0) {
            for (int i = lines.size() - 1; i >= 0; --i) {
                getRow(i).invalidate();
            }
        }
        cachedExtent = -1;
    }

    // re-measure this content-tree and flow rows
    protected void relayout(boolean update) {
        // Caches are cleared first so that propagateLayout, inherited from Widget, sees fresh
        // heights; passing false only clears them.
        invalidate();
        if (update) {
            propagateLayout(false, true);
        }
    }
	
    /**
     * The four insets are zero here; subclasses can override them to reserve a border, and every
     * width, height, offset and hit computation below adds or subtracts them.
     */
    protected int getLeftInset() {
        return 0;
    }

    protected int getRightInset() {
        return 0;
    }

    protected int getTopInset() {
        return 0;
    }

    protected int getBottomInset() {
        return 0;
    }

    /**
     * Width left for rows once side insets are removed; appendItem wraps against it.
     */
    public final int getInnerSpan() {
        return getWidth() - getLeftInset() - getRightInset();
    }

    /**
     * Example: rows of heights 12 and 20 with zero insets give 32.
     */
    public final int getHeight() {
        return getRowsExtent() + getTopInset() + getBottomInset();
    }
	
    /**
     * Heights of all rows are summed, hidden ones included, and kept until invalidate().
     */
    public final int getRowsExtent() {
        if (cachedExtent < 0) {
            int ext = 0;
            for (int i = lines.size() - 1; i >= 0; --i) {
                ext += getRow(i).getHeight();
            }
            cachedExtent = ext;
        }
        return cachedExtent;
    }
	
    /**
     * Widest row, 0 with no rows; compact() uses it to shrink the width.
     */
    public final int getMaxRowSize() {
        int inner = 0;
        for (int i = lines.size() - 1; i >= 0; --i) {
            inner = Math.max(inner, getRow(i).getWidth());
        }
        return inner;
    }
	
    /**
     * Width of the last row, the one appendItem extends; 0 when there are no rows.
     */
    public final int getLastRowSize() {
        return lines.isEmpty() ?0 :getRow(lines.size() - 1).getWidth();
    }
	
    public void paint(Graphics g, int px, int py, byte overlayState, ClipRect clip) {
        // The caller's clip is narrowed to this container's vertical band so children cannot draw
        // outside it; the caller's clip is put back at the end.
        ClipRect inner = clip.intersect(clip.getX(), py, clip.getWidth(), getHeight());
        inner.applyClip(g);
        
        TextLine line;
        ScreenView screen = findAncestorScreen();
        int clipY = inner.getY(), clipBottomY = inner.getBottom();
        int dx0 = getLeftInset(), span0 = getInnerSpan();
        // dy becomes the bottom of each row as its height is added.
        int count, n = lines.size(), dy = py + getTopInset();
        int x, span, rowHeight;
        Widget dis;
        for (int i = 0; i < n; ++i) {
            line = getRow(i);
            // Zero-height rows are skipped before dy moves.
            if ((rowHeight = line.getHeight()) == 0) {
                continue;
            }
            // Rows whose bottom is still above the clip are skipped; the first row whose top lies
            // below the clip ends the loop, since later rows are lower still.
            if ((dy += rowHeight) < clipY) {
                continue;
            }
            if (dy - rowHeight > clipBottomY) {
                break;
            }
            // Selectable rows use the whole width from px via getSpan(true); others start after
            // the left inset and use the inner span.
            if (line.isSelectable()) {
                x = px;
                span = getSpan(true);
            } else {
                x = px + dx0;
                span = span0;
            }
            // Example: span 100 and row width 60 move x by 40 for type 1 and by 20 for type 2; any
            // other type leaves the row at the left.
            switch (line.type) {
            case 1:
                x += span - line.getWidth();
                break;
            case 2:
                x += (span - line.getWidth()) / 2;
                break;
            }
            count = line.getItemCount();
            // With an ancestor screen, drawing goes through its paintItem; otherwise each item
            // paints itself with overlay state 0. Either way items sit on the row bottom and x
            // advances by each item's width.
            if (screen != null) {
                for (int j = 0; j < count; ++j) {
                    dis = line.getItem(j);
                    screen.paintItem(g, x, dy - dis.getHeight(), dis, inner);
                    x += dis.getWidth();
                }
            } else {
                for (int j = 0; j < count; ++j) {
                    dis = line.getItem(j);
                    dis.paint(g, x, dy - dis.getHeight(), (byte) 0, inner);
                    x += dis.getWidth();
                }
            }
        }
        // The caller's clip is restored before the temporary rectangle goes back to the pool; it
        // must not be used after recycle.
        clip.applyClip(g);
        ClipRect.recycle(inner);
    }

    /**
     * Returns the y of the item's top relative to this container's top, counting only visible
     * rows, and writes its x offset into out[0] when out is given; an item not held directly in a
     * visible row yields 0 and leaves out untouched.
     */
    protected final int getItemOffset(Widget dis, int[] out) {
        TextLine line = null, row;
        int dy = getTopInset(), n = lines.size();
        for (int i = 0; i < n; ++i) {
            if (!(row = getRow(i)).isVisible()) {
                continue;
            }
            dy += row.getHeight();
            if (row.indexOfItem(dis) >= 0) {
                line = row;
                break;
            }
        }
        if (line == null) {
            return 0;
        }
        if (out != null) {
            int dx, span;
            // Same horizontal placement rules as paint.
            if (line.isSelectable()) {
                dx = 0;
                span = width;
            } else {
                dx = getLeftInset();
                span = getInnerSpan();
            }
            switch (line.type) {
            case 1:
                dx += span - line.getWidth();
                break;
            case 2:
                dx += (span - line.getWidth()) / 2;
                break;
            }
            n = line.getItemCount();
            // Summing the widths of the items before dis gives its x; example: items 30 and 25
            // wide ahead of it on a left-aligned, non-selectable row with zero inset put it at 55.
            for (int i = 0; i < n; ++i) {
                Widget wo;
                if ((wo = line.getItem(i)) == dis) {
                    out[0] = dx;
                    break;
                }
                dx += wo.getWidth();
            }
        }
        
        return dy - dis.getHeight();
    }

    /**
     * Compares the bounding region of the specified item, whose row
     * ends at dy, with the range [lowY, bottomY]: 0 if it lies within,
     * 1 if it reaches above lowY, 2 if it lies below bottomY.
     */
    public static int compareToBounds(Widget disj,
                                      int dy,
                                      int lowY,
                                      int bottomY) {
        final int dya = disj.getFocusBottom();
        final int dyd = disj.getFocusTop();
        
        // Example: row bottom dy 100, focus bottom 10, focus top 5 gives a test of 90 against
        // bottomY and a test of 95 against lowY.
        final int orgY = dy - dya;
        // The test against bottomY comes first, so an item failing both tests yields 2, not 1.
        return (orgY <= bottomY
                ?(dy - dyd >= lowY
                  ?0
                  :1)
                :2);
    }
    
    /**
     * Scans rows from the last one up and returns {row, position} for the row holding dis by
     * identity, or null for a null or absent dis; with visible set, hidden rows are ignored.
     */
    protected final int[] findItemIndex(Widget dis, boolean visible) {
        if (dis == null) {
            return null;
        }
        TextLine line;
        for (int i = lines.size() - 1; i >= 0; --i) {
            line = getRow(i);
            if (visible && !line.isVisible()) {
                continue;
            }
            int pos;
            if ((pos = line.indexOfItem(dis)) >= 0) {
                return new int[] {
                    i, pos
                };
            }
        }
        return null;
    }

    /**
     * Finds next item, selectable.
     *
     * handled: set to true, if the focus searcher must not search for
     *   any more items outside this object.
     *
     * NOTE: propagates true for containers that do contain selectable
     * children.
     *
     */
    protected final Widget findNextFocus(Widget disj,
                                         int dy,
                                         ClipRect clip,
                                         boolean[] handled) {
        final int clipY = clip.getY(), bottomY = clip.getBottom();
	
        TextLine line;
        Widget mwo;
        int span, n, k = -1, i, i1 = 0;
        int[] idx;
		
        // dy is this container's top in the clip's coordinates; the top inset moves it to the
        // first row's top.
        dy += getTopInset();
        // When disj is found in a visible row, dy advances over the visible rows above it and the
        // search resumes after disj in that row; otherwise it starts at row 0 with k = -1, so
        // every item is tried.
        if ((idx = findItemIndex(disj, true)) != null) {
            i1 = idx[0];
            k = idx[1];
            for (i = 0; i < i1; ++i) {
                line = getRow(i);
                if (line.isVisible()) {
                    dy += line.getHeight();
                }
            }
        }
        n = lines.size();
        for (i = i1; i < n; ++i) {
            line = getRow(i);
            if (!line.isVisible()) {
                continue;
            }
            // dy is now this row's bottom; a row ending at or above the clip top cannot hold a
            // visible item.
            dy += line.getHeight();
            if (dy <= clipY) {
                continue;
            }
            // Only the starting row resumes after disj; later rows are searched from their first
            // item.
            if (i != i1) {
                k = -1;
            }
            span = line.getItemCount();
            for (int j = k + 1; j < span; ++j) {
                mwo = line.getItem(j);
                if (mwo.isSelectable()) {
                    // Result 1, an item reaching above the clip, is passed over and the search
                    // goes on.
                    switch (compareToBounds(mwo, dy, clipY, bottomY)) {
                    case 0: // item intersects with the clip region
                        handled[0] = true;
                        return mwo;
                    case 2: // item lies below the clip region
                        handled[0] = true;
                        return null;
                    }
                } else if (mwo instanceof ItemContainer) {
                    // A nested container searches with no current item from its own top (row
                    // bottom minus its height, since items are bottom-aligned) and shares handled;
                    // once it sets handled, its answer, null included, is final.
                    mwo = ((ItemContainer) mwo)
                        .findNextFocus(null, dy - mwo.getHeight(), clip, handled);
                    if (handled[0]) {
                        return mwo;
                    }
                }
            }
            // A row whose bottom passes the clip bottom ends the visible scan.
            if (dy > bottomY) {
                break;
            } 
        }
        // The remaining rows, starting with the one that stopped the scan, are checked for any
        // selectable item; finding one marks the search handled with null, so the caller stops
        // looking outside this container. Nested containers are not entered here.
        while (i < n) {
            line = (TextLine) lines.elementAt(i);
            if (line.isVisible()) {
                span = line.getItemCount();
                for (int j = 0; j < span; ++j) {
                    mwo = line.getItem(j);
                    if (mwo.isSelectable()) {
                        handled[0] = true;
                        return null;
                    }
                }
            }
            ++i;
        }
		
        return null;
    }
	
    /**
     * Finds previous item, selectable.
     *
     * handled: set to true, if the focus searcher must not search for
     *   any more items outside this object.
     *
     * NOTE: propagates true for containers that do contain selectable
     * children.
     */
    protected final Widget findPrevFocus(Widget disj, int dy,
                                         ClipRect clip, boolean[] handled) {
        final int clipY = clip.getY();
        final int clipBottomY = clip.getBottom();
	
        TextLine line;
        Widget mwo;

        int span, n = lines.size(), k, i, i1 = -1;
        int pos = -1;
        int[] idx;
		
        // dy starts at the bottom of the last row: this container's top plus its height minus the
        // bottom inset.
        dy += getHeight() - getBottomInset();
        // When disj is found, dy is pulled back to the bottom of its row by subtracting the
        // visible rows below it, and only items left of disj are tried on that row.
        if ((idx = findItemIndex(disj, true)) != null) {
            i1 = idx[0];
            pos = idx[1];            
            for (i = i1 + 1; i < n; ++i) {
                line = getRow(i);
                if (line.isVisible()) {
                    dy -= line.getHeight();
                }
            }
        }
        for (i = i1 >= 0 ?i1 :n - 1; i >= 0; --i) {
            line = (TextLine) lines.elementAt(i);
            if (!line.isVisible()) {
                continue;
            }
            // k keeps the row height, so dy + k is the row bottom once dy has moved to the row
            // top; rows whose top lies below the clip are skipped.
            k = line.getHeight();
            if ((dy -= k) > clipBottomY) {
                continue;
            }
            span = line.getItemCount();
            // Rows other than the starting one are searched from their last item.
            if (i != i1) {
                pos = span;
            }
            for (int j = pos - 1; j >= 0; --j) {
                mwo = line.getItem(j);
                if (mwo.isSelectable()) {
                    // Result 2, an item lying below the clip, is passed over.
                    switch (compareToBounds(mwo, dy + k, clipY, clipBottomY)) {
                    case 0:
                        handled[0] = true;
                        return mwo;
                    case 1:
                        // item reaches above the clip region - stop search.
                        handled[0] = true;
                        return null;
                    }
                } else if (mwo instanceof ItemContainer) {
                    // A nested container searches backwards from its own end, placed with its
                    // bottom on this row's bottom.
                    mwo = ((ItemContainer) mwo)
                        .findPrevFocus(null, dy + k - mwo.getHeight(), clip, handled);
                    if (handled[0]) {
                        return mwo;
                    }
                }
            }
            // Once a row's top reaches the clip top, no higher row is visible.
            if (dy <= clipY) {
                break;
            }
        }
        // Any selectable item in the rows from the stopping row upward marks the search handled
        // with null; nested containers are not entered.
        while (i >= 0) {
            line = (TextLine) lines.elementAt(i);
            if (!line.isVisible()) {
                --i;
                continue;
            }
            for (int j = line.getItemCount() - 1; j >= 0; --j) {
                mwo = line.getItem(j);
                if (mwo.isSelectable()) {
                    handled[0] = true;
                    return null;
                }
            }
            --i;
        }
        return null;
    }

    public final byte getAlign() {
        return align;
    }

    /**
     * Content comes only from the new TextLayout, which receives value, the theme and this
     * container; the layout object is not kept here.
     */
    public final void addText(int kindCode, String value, Theme st) {
        new TextLayout(0, value, st, null, this);
    }

    /**
     * A new alignment closes the current row by opening a new one of the new type, so earlier
     * items keep their alignment; with no rows, the first appended item creates the row.
     */
    public final void setAlign(byte value) {
        this.align = value;
        if (lines.isEmpty()) {
            return;
        }
        lines.addElement(new TextLine(value, true));
    }

    /**
     * A null item forces a row break, so the next item lands on the new row.
     */
    public final void appendItem(Widget dis) {
        if (dis == null) {
            lines.addElement(new TextLine(align, true));
            return;
        }
        if (lines.isEmpty()) {
            lines.addElement(new TextLine(align, false));
        }
        TextLine line;
        // A row with properties never takes flowed items, so a new row follows it. Otherwise the
        // item wraps only if the row is non-empty; example: inner span 100, row width 70 and item
        // 40 give 110 > 100, so a new row opens. An item wider than the span still goes onto an
        // empty row.
        if (!(line = getRow(lines.size() - 1)).hasProps()) {
            if ((line.getItemCount() > 0) &&
                (line.getWidth() + dis.getWidth() > getInnerSpan())) {
                lines.addElement(line = new TextLine(align, false));
            }
        } else {
            lines.addElement(line = new TextLine(align, true));
        }
        line.addItem(dis);
        dis.setParent(this);
    }
    
    /**
     * Selected or optional fields use the whole width; others use the inner span.
     */
    protected int getSpan(boolean optional) {
        return optional ?width :getInnerSpan();
    }

    /**
     * Opens a dedicated row carrying index, selected and optional as boxed properties and puts one
     * new Panel in it; a selected field spans the full width, and a non-positive width is passed
     * to Panel as -1.
     */
    public final Panel addField(int index,
                                boolean optional,
                                int width,
                                NinePatch bgPatch,
                                boolean selected) {
        TextLine line = new TextLine(align, new Object[] {
                UMidlet.boxInteger(index), UMidlet.boxBoolean(selected),
                UMidlet.boxBoolean(optional)
            });
        lines.addElement(line);
        Panel pp = new Panel(display,
                             getSpan(selected),
                             align, bgPatch, width > 0 ?width :-1, false);
        pp.setParent(this);
        line.addItem(pp);
        return pp;
    }

    public final void copyAlignFrom(ItemContainer src) {
        this.align = src.align;
    }

    /**
     * Searches rows in order, descending into nested containers, and returns the first match; null
     * when none is found.
     */
    public final Panel findFieldById(int id) {
        int n = lines.size(), count;
        TextLine line;
        Widget dis;
        Panel pp;
        for (int i = 0; i < n; ++i) {
            line = (TextLine) lines.elementAt(i);
            // A row whose indent matches id is the field's row and ends the search even when it
            // does not hold exactly one Panel, in which case null is returned without checking
            // nested containers.
            if (line.getIndent() == id) {
                return line.getItemCount() == 1
                    ?((dis = line.getItem(0)) instanceof Panel
                      ?(Panel) dis 
                      :null)
                    :null;
            }
            count = line.getItemCount();
            for (int j = 0; j < count; ++j) {
                dis = line.getItem(j);
                if (dis instanceof ItemContainer &&
                    (pp = ((ItemContainer) dis).findFieldById(id))
                    != null) {
                    return pp;
                }
            }
        }
        return null;
    }

    /**
     * Only the first row with a matching indent is shown or hidden, followed by a full relayout;
     * nested containers are not searched, and no match leaves everything unchanged.
     */
    protected final void setVisibleById(int id, boolean visible) {
        TextLine line;
        int n = lines.size();
        for (int i = 0; i < n; ++i) {
            if ((line = (TextLine) lines.elementAt(i)).getIndent() == id) {
                line.setVisible(visible);
                relayout(true);
                return;
            }
        }
    }
	
    public void clear() {
        lines.removeAllElements();
        align = 0;
        relayout(true);
    }
	
    protected final TextLine getRow(int index) {
        return (TextLine) lines.elementAt(index);
    }

    /**
     * Subclasses may override this; with 0 here, collectByKind(out, 0) takes a plain container
     * itself instead of its contents.
     */
    public int getKind() {
        return 0;
    }

    /**
     * Returns the first item of the first non-empty row, hidden rows included, or null.
     */
    public final Widget getFirstItem() {
        TextLine line;
        int n = lines.size();
        for (int i = 0; i < n; ++i) {
            line = (TextLine) lines.elementAt(i);
            if (line.isEmpty()) {
                continue;
            }
            return line.getItem(0);
        }
        return null;
    }

    /**
     * Collects items of a specific kind
     */
    public final void collectByKind(Vector out, int kind) {
        // Rows and items are walked from the end, so out receives matches bottom-up and right to
        // left, with nested matches at their container's place.
        TextLine line;
        Widget dis;
        for (int i = lines.size() - 1; i >= 0; --i) {
            line = getRow(i);
            for (int n = line.getItemCount() - 1; n >= 0; --n) {
                // A matching container is collected and its contents are not searched.
                if ((dis = line.getItem(n)).getKind()
                    == kind) {
                    out.addElement(dis);
                } else if (dis instanceof ItemContainer) {
                    ((ItemContainer) dis).collectByKind(out, kind);
                }
            }
        }
    }
	
    public final Widget findByTag(int tag, boolean recursive) {
        return findByTagFiltered(tag, recursive, false);
    }

    /**
     * Depth-first search in row and item order for the first widget whose getIndex() equals tag; a
     * nested container is searched right after it fails to match itself, and with visible set,
     * hidden rows are skipped at every level.
     */
    public final Widget findByTagFiltered(int tag, boolean recursive, boolean visible) {
        Widget dis;
        TextLine line;
        int n = lines.size(), span;
        for (int i = 0; i < n; ++i) {
            line = getRow(i);
            if (visible && !line.isVisible()) {
                continue;
            }
            span = line.getItemCount();
            for (int j = 0; j < span; ++j) {
                if ((dis = line.getItem(j)).getIndex() == tag) {
                    return dis;
                } else if (recursive && dis instanceof ItemContainer &&
                           (dis = ((ItemContainer) dis)
                            .findByTagFiltered(tag, recursive, visible)) != null) {
                    return dis;
                }
            }
        }
        return null;
    }
    
    /**
     * Identity search through this container and, recursively, every nested container.
     */
    protected final boolean containsItem(final Widget dis, boolean visible) {
        TextLine line;
        Widget mwo;
        for (int i = lines.size() - 1; i >= 0; --i) {
            line = getRow(i);
            if (visible && !line.isVisible()) {
                continue;
            }
            for (int j = line.getItemCount() - 1; j >= 0; --j) {
                if ((mwo = line.getItem(j)) == dis) {
                    return true;
                }
                if (mwo instanceof ItemContainer &&
                    ((ItemContainer) mwo).containsItem(dis, visible)) {
                    return true;
                }
            }
        }
        return false;
    }
	
    /**
     * Re-flows after sender changed size: the items from sender onwards, up to the next autoHeight
     * row, are pulled out and appended again so they wrap to the current width. Rows from that
     * autoHeight row on are set aside and reattached unchanged. A sender not held directly here
     * returns without any relayout.
     */
    protected final void onChildChanged(Widget sender,
                                        boolean remeasure,
                                        boolean layoutLines) {
        if (remeasure) {
            byte oalign = align;
            int[] idx;
            if ((idx = findItemIndex(sender, false)) == null) {
                return;
            }
            int n = lines.size();
            int line = idx[0];
            int pos = idx[1];
            int k;

            // New rows created during the re-flow take the changed row's alignment; the saved
            // align is restored at the end.
            align = ((TextLine) lines.elementAt(line)).type;
            Vector v0 = new Vector();
            Vector vRest = new Vector();
            
            // detach the rows from the next auto-height row onwards
            for (k = line + 1; k < n; ++k) {
                // A row without autoHeight continues the flow and is re-flowed; the first row with
                // it ends the flowed block.
                if (!((TextLine) lines.elementAt(k)).autoHeight) {
                    continue;
                }
                for (int m = k; m < n; ++m) {
                    vRest.addElement(lines.elementAt(m));
                }
                lines.setSize(k);
                break;
            }
			
            TextLine mwn;            
            Object objTmp;
            Widget dis;
            
            // collect the items from the changed one onwards
            for (k = line; k < lines.size(); ++k) {
                mwn = (TextLine) lines.elementAt(k);
                for (int m = pos; m < mwn.getItemCount(); ++m) {
                    v0.addElement(mwn.getItem(m));
                }
                // Only the changed row keeps its leading items; later rows in the block are
                // emptied and then dropped by setSize.
                mwn.truncate(pos);
                pos = 0;
            }
			
            lines.setSize(line + 1);
			
            n = v0.size();
            TextLayout tlite;
            // Example: rows [A B][C][D] with D's row autoHeight and B changed: D's row is set
            // aside, B and C are collected, A stays on the first row, the emptied second row is
            // dropped, and B and C are appended again.
            for (k = 0; k < n; ++k) {
                dis = (Widget) v0.elementAt(k);
                // Items without a text model are re-appended one by one; for an item with a model,
                // relayoutFrom lays out from it and the following items of the same model are
                // skipped instead of appended.
                if (!(dis instanceof ModelWidget) ||
                    (tlite = ((ModelWidget) dis).model) == null) {
                    appendItem(dis);
                    continue;
                }
                tlite.relayoutFrom(dis);
                // skip the following items of the same text model
                while (k + 1 < v0.size() &&
                       (objTmp = v0.elementAt(k + 1)) instanceof ModelWidget &&
                       ((ModelWidget) objTmp).model == tlite) {
                    ++k;
                }
            }
			
            // The set-aside rows follow the re-flowed ones and keep their own layout.
            n = vRest.size();
            for (k = 0; k < n; ++k) {
                lines.addElement(vRest.elementAt(k));
            }
            align = oalign;
        }
        relayout(true);
    }
	

    /**
     * Replaces an item (dis) with a new item (item) or removes an
     * item by passing null as (item).
     */
    public void replaceItem(Widget dis, Widget item) {
        if (dis == null) {
            return;
        }
        // item is parented to this container before dis is looked up, so it is reparented even
        // when dis is not found here.
        if (item != null) {
            item.setParent(this);
        }
        int[] idx;
        if ((idx = findItemIndex(dis, false)) == null) {
            return;
        }
        int row = idx[0];
        int col = idx[1];
        
        int n = lines.size();
        TextLine line0 = getRow(row);
        // Items re-flowed below use the affected row's alignment; align0 is restored before the
        // final relayout.
        byte align0 = align;
        align = line0.type;
        TextLayout tlite;
        Widget wo;
        
        // Without a text model, only the single item is replaced or removed.
        if (!(dis instanceof ModelWidget) ||
            (tlite = ((ModelWidget) dis).model) == null) {
            line0 = (TextLine) lines.elementAt(row);
            if (item == null) {
                line0.removeItem(col);
                // An emptied row is removed, and its autoHeight is carried onto the row that moves
                // into its place, so that row still bounds later re-flows.
                if (line0.isEmpty()) {
                    boolean autoHeight = line0.autoHeight;
                    lines.removeElementAt(row);
                    if (row < lines.size()) {
                        line0 = (TextLine) lines.elementAt(row);
                        line0.autoHeight = line0.autoHeight || autoHeight;
                    }
                } else {
                    // Re-flow starts at the item now at col, or at the row's first item when the
                    // removed one was last.
                    onChildChanged(line0.getItem(col < line0.getItemCount() ? col : 0), true, true);
                }
            } else {
                line0.setItem(item, col);
                // Re-flow is needed only when the width changes; equal widths leave every row as
                // it is.
                if (dis.getWidth() != item.getWidth()) {
                    onChildChanged(item, true, true);
                }
            }
        } else {
            // With a text model, the whole run of consecutive items sharing it is removed,
            // continuing onto following rows at their first item once a row is used up; the run
            // ends at the first foreign item or past the last row.
            int iStart = row, jStart = col;
            // remove the run of items sharing the same text model
            for (;;) {
                if (row >= n) {
                    break;
                }
                line0 = (TextLine) lines.elementAt(row);
                wo = line0.getItem(col);
                if (wo instanceof ModelWidget &&
                    ((ModelWidget) wo).model == tlite) {
                    line0.removeItem(col);
                    if (col >= line0.getItemCount()) {
                        col = 0;
                        ++row;
                        continue;
                    }
                } else {
                    break;
                }
            }
            // Every emptied row from the run's start onward is dropped.
            for (int iRemove = iStart; iRemove < lines.size();) {
                if (((TextLine) lines.elementAt(iRemove)).isEmpty()) {
                    lines.removeElementAt(iRemove);
                    continue;
                }
                ++iRemove;
            }
            // The replacement goes where the run began: appended when no rows remain from there,
            // otherwise inserted at the old position and re-flowed from it; with no replacement,
            // re-flow starts at whatever now occupies that spot.
            if (item == null) {
                if (iStart < lines.size()) {
                    line0 = (TextLine) lines.elementAt(iStart);
                    if (jStart < line0.getItemCount()) {
                        onChildChanged(line0.getItem(jStart), true, true);
                    } else {
                        onChildChanged(line0.getItem(0), true, true);
                    }
                }
            } else if (iStart >= lines.size()) {
                appendItem(item);
            } else {
                line0 = (TextLine) lines.elementAt(iStart);
                line0.insertItem(item, jStart);
                onChildChanged(item, true, true);
            }
        } //else
        align = align0;
        relayout(true);
    }

    /**
     * Replaces the item (dis), or the run of items sharing its text
     * model, with the content laid out by (item). The items that
     * followed are appended after the new content.
     */
    public void moveItem(Widget dis, TextLayout item) {
        if (dis == null) {
            return;
        }
        int[] idx;
        if ((idx = findItemIndex(dis, false)) == null) {
            return;
        }
	
        int n = lines.size(), j;
        int row = idx[0];
        int col = idx[1];
        
        byte align0 = align;
        align = ((TextLine) lines.elementAt(row)).type;
        
        Vector v0 = new Vector(),
            vRest = new Vector();
        TextLine wo, mw;
        Widget mdw;
        TextLayout tlite;
        
        // Without a text model, dis and the items after it leave its row; those items wait in
        // vRest to follow the new content.
        if (!(dis instanceof ModelWidget) ||
            (tlite = ((ModelWidget) dis).model) == null) {
            wo = getRow(row);
            for (j = col + 1; j < wo.getItemCount(); ++j) {
                vRest.addElement(wo.getItem(j));
            }
            wo.truncate(col);
            if (vRest.isEmpty() && row + 1 < lines.size()) {
                // a following row without auto-height is joined into this one.
                mw = (TextLine) lines.elementAt(row + 1);
                if (!mw.autoHeight) {
                    for (j = 0; j < mw.getItemCount(); ++j) {
                        vRest.addElement(mw.getItem(j));
                    }
                    lines.removeElement(mw);
                }
            }
            for (int k = row + 1; k < lines.size(); ++k) {
                v0.addElement(lines.elementAt(k));
            }
            // When dis was first on a row without autoHeight, the emptied row is dropped by
            // stepping back to the previous one, which the new content then continues.
            if (col == 0) {
                wo = (TextLine) lines.elementAt(row);
                if (!wo.autoHeight && row > 0) {
                    --row;
                }
            }
            // Rows after the kept one wait in v0 and are reattached after the new content.
            lines.setSize(row + 1);
        } else {
            int iTmp;
            int iStart = row, jStart = col, iEnd;
            // nextLine records whether the last removal used up its row; a stop on a foreign item
            // or an empty row then steps back, so row ends on the last row the run touched.
            int nextLine = 0;

            // remove the run of items sharing the same text model
            for (;;) {
                if (row >= n) {
                    break;
                }
                wo = (TextLine) lines.elementAt(row);
                if (wo.isEmpty()) {
                    --row;
                    break;
                }
                mdw = wo.getItem(col);
                if (mdw instanceof ModelWidget &&
                    ((ModelWidget) mdw).model == tlite) {
                    wo.removeItem(col);
                    if (col >= wo.getItemCount()) {
                        ++row;
                        col = 0;
                        nextLine = 1;
                    } else {
                        nextLine = 0;
                    }
                } else {
                    if (nextLine != 0) {
                        --row;
                    }
                    break;
                }
            }
            // iEnd is pulled back one when the run went past the last row.
            iEnd = row;
            if (row == lines.size()) {
                --iEnd;
            }
            
            //remove emptied lines.
            boolean startsNewLine = tlite.startsNewLine();
            for (iTmp = iStart; iTmp <= iEnd;) {
                mw = (TextLine) lines.elementAt(iTmp);
                if (mw.isEmpty()) {
                    if (iTmp == iStart && !startsNewLine) {
                        ++iTmp;
                        continue;
                    }
                    lines.removeElementAt(iTmp);
                    --iEnd;
                    continue;
                }
                ++iTmp;
            }
			
            // A model that starts a new line makes the content begin after the row before the run.
            if (startsNewLine) {
                --iStart;
            } else {
                // move head.
                wo = (TextLine) lines.elementAt(iStart);
                // Otherwise the items after the run on the start row move to vRest, to follow the
                // new content.
                for (int k = jStart; k < wo.getItemCount(); ++k) {
                    vRest.addElement(wo.getItem(k));
                }
                wo.truncate(jStart);
				
                if (vRest.isEmpty() && iStart + 1 < lines.size()) {
                    // the following row may be joined into this one.
                    mw = (TextLine) lines.elementAt(iStart + 1);
                    // The next row joins when it lacks autoHeight or when the run ended inside a
                    // row rather than at a row's end.
                    if (!mw.autoHeight || (mw.autoHeight && nextLine == 0)) {
                        for (int k = 0; k < mw.getItemCount(); ++k) {
                            vRest.addElement(mw.getItem(k));
                        }
                        lines.removeElement(mw);
                    }
                }
            }                
            
            for (int k = iStart + 1; k < lines.size(); ++k) {
                v0.addElement(lines.elementAt(k));
            }
            lines.setSize(iStart + 1);
        } //else

        // let the text model lay out its content into this container
        item.setPainter(this);
		
        // The held-back items join whichever row is last after setPainter, and re-flow starts at
        // the first of them so they wrap to the width.
        wo = (TextLine) lines.elementAt(lines.size() - 1);
        for (int k = 0; k < vRest.size(); ++k) {
            wo.addItem((Widget) vRest.elementAt(k));
        }
        Widget wRest;
        wRest = vRest.size() > 0
            ?(Widget) vRest.elementAt(0)
            :null;
        
        for (int k = 0; k < v0.size(); ++k) {
            lines.addElement(v0.elementAt(k));
        }
		
        vRest.removeAllElements();
        v0.removeAllElements();

        if (wRest != null) {
            onChildChanged(wRest, true, true);
        }
        align = align0;
        relayout(true);
    }

    /**
     * Frames the rows with a BarWidget row built from the inner span and y0 inserted at the top
     * and one built from y1 appended at the bottom; only invalidate() runs, so any wider relayout
     * is up to the caller.
     */
    public final void addEdgeMarkers(int y0, int y1) {
        final int span = getInnerSpan();
        TextLine line0 = new TextLine((byte) 0, true);
        
        BarWidget bm0 = new BarWidget(span, y0);
        bm0.setParent(this);
        line0.addItem(bm0);
        lines.insertElementAt(line0, 0);
        
        line0 = new TextLine((byte) 0, true);
        bm0 = new BarWidget(span, y1);
        bm0.setParent(this);
        line0.addItem(bm0);
        lines.addElement(line0);
        
        invalidate();
    }

    /**
     * Markers are found by position as the first item of the first and last rows, and changed only
     * when that item is a BarWidget; with a single row, only the top marker is updated.
     */
    public final void updateEdgeMarkers(int y0, int y1) {
        TextLine row;
        Widget marker;
        if (lines.size() > 0) {
            if (!(row = (TextLine) lines.elementAt(0)).isEmpty() &&
                (marker = row.getItem(0)) instanceof BarWidget) {
                ((BarWidget) marker).setHeight(y0);
            }
        }
        if (lines.size() > 1) {
            if (!(row = (TextLine) lines.elementAt(lines.size() - 1)).isEmpty() &&
                (marker = row.getItem(0)) instanceof BarWidget) {
                ((BarWidget) marker).setHeight(y1);
            }
        }
        invalidate();
    }
	
    /**
     * The live vector is returned; changes made through it leave the cached extent stale until
     * invalidate().
     */
    public final Vector getLines() {
        return lines;
    }
	
    /**
     * Merges every row without autoHeight into the closest earlier row that has it, or into the
     * first row, then shrinks the width to the widest row plus side insets. Example: rows
     * [A](auto) [B] [C](auto) [D] become [A B] [C D].
     */
    public final void compact() {
        if (lines.size() > 0) {
            TextLine line0 = (TextLine) lines.elementAt(0), line1;
            int j = 1;
            for (;;) {
                if (j >= lines.size()) {
                    break;
                }
                line1 = (TextLine) lines.elementAt(j);
                if (line1.autoHeight) {
                    line0 = line1;
                    ++j;
                    continue;
                }
                for (int i = 0; i < line1.getItemCount(); ++i) {
                    line0.addItem(line1.getItem(i));
                }
                lines.removeElementAt(j);
            }
            width = getMaxRowSize() + getLeftInset() + getRightInset();
            invalidate();
        }
    }

    /**
     * Type of the first row, or 2, the centered type in paint, when there are no rows.
     */
    public final int getFirstAlign(int origin) {        
        if (0 < lines.size()) {
            return ((TextLine) lines.elementAt(0)).type;
        }
        return 2;
    }
	
    // pointer
    protected final Widget findItemAt(int px, int py, boolean nested) {
        // px and py are relative to this container's top-left. Rows are walked as in paint, and
        // each item's hitTest gets coordinates relative to that item's top-left. When nested is
        // set, a hit container becomes the current one after px and py are translated into it, and
        // the walk restarts there; otherwise hitting a container yields null.
        int y, rowCount, offX, span, offY, inset, innerSpan, count;
        ItemContainer container = this;
        TextLine line;

    descend:
        for (;;) {
            rowCount = container.lines.size();
            y = container.getTopInset();
            inset = container.getLeftInset();
            innerSpan = container.getInnerSpan();

            for (int i = 0; i < rowCount; ++i) {
                line = (TextLine) container.lines.elementAt(i);
                if (!line.isVisible()) {
                    continue;
                }
                y += (offY = line.getHeight());
                // A point on the boundary between two rows is tried against the upper row first,
                // then the lower.
                if (y < py) {
                    continue;
                }
                // Rows are in order, so a row starting below py means no later row holds it.
                if (y - offY > py) {
                    return null;
                }
                if (line.isSelectable()) {
                    offX = 0;
                    span = container.width;
                } else {
                    offX = inset;
                    span = innerSpan;
                }
                switch (line.type) {
                case 1: offX += span - line.getWidth(); break;
                case 2: offX += (span - line.getWidth()) / 2; break;
                }
                count = line.getItemCount();
                for (int j = 0; j < count; ++j) {
                    Widget wi;
                    if ((wi = line.getItem(j)).hitTest(px - offX, py - (y - wi.getHeight()))) {
                        if (wi instanceof ItemContainer) {
                            if (nested) {
                                container = (ItemContainer) wi;
                                py -= y - wi.getHeight();
                                px -= offX;
                                continue descend;
                            } else {
                                return null;
                            }
                        } else {
                            return wi;
                        }
                    }
                    offX += wi.getWidth();
                }
            }
            return null;
        }
    }

    /**
     * Accepts points inside the inset box, edges included; example: width 100 with insets 4 and 6
     * accepts x from 4 through 94.
     */
    protected final boolean hitTest(int px, int py) {
        return px >= getLeftInset() &&
            px <= getWidth() - getRightInset() &&
            py >= getTopInset() &&
            py <= getHeight() - getBottomInset();
    }

}
