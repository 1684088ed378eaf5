/*
 * Popup menu shown at the bottom of the screen. While closed, paint draws only a title line;
 * expand opens it, and then paint also draws the menu and any chain of open submenus above the
 * title. Submenus are linked through subMenu and parentMenu, and handleKey and handlePointer act
 * on the deepest open one, closing or opening levels as keys and touches require. Entries are
 * MenuAction objects whose panels give the row heights used for layout, scrolling, painting and
 * hit testing. The static sizes are shared by all menus and come from configure, which has to run
 * before any menu is built because the constructor ellipsizes with font and labelWidth.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import uclient.Main.GameCanvas;
import uclient.Main.UMidlet;

public final class PopupMenu {
    public static Font font;
    private static int arrowSize;
    private static int labelWidth;
    private static int popupWidth;
    private static int popupHeight;
    private static int itemHeight;
    /**
     * 1 anchors the menu and its rows to the left screen edge. Any other value anchors them to the
     * right edge and puts submenu arrows on the left of each row.
     */
    private int alignment;
    /**
     * Side the title is drawn on while open, and which of keys 1 or 2 closes the menu; the
     * constructor sets it from theme value 33.
     */
    private int orientation;
    private Theme palette;
    private final String title;
    private final Vector items;
    private boolean showNumbers;
    private String singleTitle;
    /**
     * Pixels of the item list scrolled above the visible top; pointer drags clamp it to between 0
     * and totalHeight - popupHeight.
     */
    private int scrollOffset = 0;
    private int selectedIndex = -1;
    private int itemWidth;
    private boolean open;
    private boolean hasSpecialItems;
    /**
     * Distance of this menu from the left or right screen edge (chosen by alignment) and from the
     * title baseline. Root menus keep 0; submenus get their values in openSubMenu.
     */
    private int offsetX;
    private int offsetY;
    private PopupMenu subMenu;
    private PopupMenu parentMenu;
    private int lastDragY = 0;
    /**
     * Where the last press landed; a release at exactly the same point counts as a tap.
     */
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;

    public static void configure(GameCanvas canvas){
        font = Widget.font;
        // Half-height of the submenu arrow triangle: a 15 px font gives 30 / 3 / 2 = 5.
        arrowSize = (PopupMenu.font.getHeight() << 1) / 3 / 2;
        int screenWidth = canvas.getScreenWidth();
        labelWidth = ScreenView.centerX(screenWidth);
        // popupWidth and popupHeight are 80% of the screen; popupHeight caps the visible list
        // height before the list scrolls.
        popupWidth = (canvas.getScreenWidth() << 3) / 10;
        popupHeight = (canvas.getScreenHeight() << 3) / 10;
        itemHeight = font.getHeight() + 1;
        // Rows are made 1.5 times taller when a hint is shown and the canvas has pointer events,
        // e.g. 16 px become 24.
        if(canvas.isHintShown() && canvas.hasPointerEvents()){
            itemHeight = itemHeight * 3 / 2;
        }
    }

    public static int getPopupWidth() {
        return popupWidth;
    }

    public PopupMenu(Theme palette, String title,int capacity,int alignment){
        this.palette = palette;
        this.alignment = alignment;
        this.title = Widget.ellipsize(title,font,labelWidth,false);
        this.items = new Vector(capacity);
        // Theme value 33 forces the open-menu orientation: 0 gives 1, 1 gives 2, and anything else
        // follows alignment. Without a theme the orientation is 1.
        if(palette!=null){
            int forced;
            if((forced = palette.getValue(33)) == 0){this.orientation = 1;}
            else if(forced == 1){this.orientation = 2;}
            else this.orientation = alignment;
        }else {this.orientation = 1;}
    }
    public final void setShowNumbers(boolean showNumbers) {this.showNumbers = showNumbers;}
    public final int getAlignment() {return this.alignment;}
    public final int getOrientation(){return this.orientation;}
    public final Theme getPalette() {return this.palette;}
    public final int getBackgroundColor(){return this.palette.getValue(8);}
    public final int getBorderColor(){return this.palette.getValue(5);}
    public final void addItem(MenuAction action){
        this.items.addElement(action);
        action.setTheme(this.palette);
        if(this.items.size()==1 && !action.hasSubmenu()) this.singleTitle = Widget.ellipsize(action.getLabel(),font,labelWidth,false);
        // The first selectable entry added becomes the initial selection; stepping forward from -1
        // starts the search at index 0.
        if(this.selectedIndex < 0)this.moveSelection(1,false);
        int kind;
        // A submenu's flag is read when its entry is added, so entries added to that submenu later
        // do not raise this menu's flag.
        this.hasSpecialItems |= (kind = action.getKind())==11 || kind==10 || kind==13 || kind==16;
        if(action.hasSubmenu()) this.hasSpecialItems |= action.getSubmenu().hasSpecialItems;
    }
    public final Vector getItems() {return this.items;}
    public final String getDisplayTitle(){return this.items.size()==1?this.singleTitle:this.title;}
    /**
     * The number column is one digit wide plus 4 px when numbering is on.
     */
    private int getNumberWidth() {return this.showNumbers?font.stringWidth("0")+4:0;}
    /**
     * If any entry has a submenu, the whole menu reserves arrowSize + 1 px for the arrow column.
     */
    private int getArrowWidth(){
        PopupMenu menu = this;
        boolean hasSubmenu = false;
        int index = menu.items.size()-1;
        while(true){
            if(index<0){
                hasSubmenu = false;
                break;
            }
            if(((MenuAction)menu.items.elementAt(index)).hasSubmenu()){
                hasSubmenu = true;
                break;
            }
            --index;
        }
        return hasSubmenu?arrowSize+1:0;
    }

    public final PopupMenu copy(){
        int size = this.items.size();
        // The copy goes through addItem, so its selection, single title and special-item flag are
        // rebuilt from the visible entries only.
        PopupMenu copy = new PopupMenu(this.palette,this.title,size,this.alignment);
        copy.showNumbers = this.showNumbers;
        for (int i = 0;i<size;i++) {
            MenuAction item = (MenuAction)this.items.elementAt(i);
            // Only visible entries are carried into the copy.
            if(item.isVisible()) copy.addItem(item.duplicate());
        }
        return copy;
    }

    /**
     * Works depth first, so each submenu is resolved before it is checked. Each entry with a
     * submenu then gets as its value whether that submenu has a visible entry that is not a
     * separator.
     */
    private void resolveSubmenus() {
        int count = this.items.size();
        for (int i = count - 1; i >= 0; --i) {
            MenuAction action;
            if ((action = (MenuAction) this.items.elementAt(i)).hasSubmenu()) {
                PopupMenu childMenu = action.getSubmenu();
                childMenu.resolveSubmenus();
                action.setValue(childMenu.hasSelectableItem());
            }
        }
    }
    private boolean hasSelectableItem() {
        int count = this.items.size();
        MenuAction action;
        for (int i = count - 1; i >= 0; --i) {
            // An entry counts only if it is visible and not a separator.
            if (!(action = (MenuAction) this.items.elementAt(i)).isVisible()) continue;
            if (!action.isSeparator()) return true;
        }
        return false;
    }
    private void closeSubMenu(boolean closeAll) {
        PopupMenu parent;
        if ((parent = this.parentMenu) != null) {
            // Detaching from the parent first makes the parent's paint loop and key handling stop
            // at the parent.
            parent.openSubMenu(null);
            if (closeAll) parent.closeSubMenu(closeAll);
        }
        // With closeAll, the recursion reaches every ancestor, so the root is marked closed and
        // paint() shows only the title.
        if (closeAll) this.open = false;
    }

    private void openSubMenu(PopupMenu menu){
        this.subMenu = menu;
        if(menu !=null){
            Theme style = this.palette;
            menu.palette = style;
            for (int i = menu.items.size()-1;i>=0;--i){
                ((MenuAction)menu.items.elementAt(i)).setTheme(style);
            }
            menu.showNumbers = this.showNumbers;
            menu.subMenu = null;
            menu.alignment = this.alignment;
            menu.parentMenu = this;
            menu.layoutItems();
            int menuWidth = menu.itemWidth+menu.getNumberWidth()+menu.getArrowWidth();
            int menuHeight = Math.min(menu.getTotalHeight(), popupHeight);
            // The child sits just right of the parent's full width plus 2 px, but no further right
            // than 12 px short of fitting its own width on screen. The child is laid out above, so
            // its width is known here.
            menu.offsetX = Math.min(this.offsetX+ this.itemWidth +this.getNumberWidth()+this.getArrowWidth()+2,Widget.mainCanvas.getScreenWidth()-menuWidth-12);
            // Parent offsetY plus its visible height, minus the selected row's top, puts the
            // child's bottom at the selected row's top. This is capped by screen height less the
            // child's visible height and one row, then moved down by half a font height.
            menu.offsetY = Math.min(this.offsetY+Math.min(this.getTotalHeight(), popupHeight)-this.getSelectedItemTop(),Widget.mainCanvas.getScreenHeight()-menuHeight-itemHeight)-font.getHeight()/2;
        }
    }

    private void openSelected() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            MenuAction action;
            if ((action = (MenuAction)this.items.elementAt(this.selectedIndex)).hasSubmenu()) {
                this.openSubMenu(action.getSubmenu());
            }
        }
    }

    private void paintMenu(Graphics graphics,int leftX,int rightX,int baseY){
        PopupMenu menu = this;
        // Draws this menu and then each open submenu in turn, so deeper levels are painted over
        // their parents.
        do{
            int arrowWidth = menu.getArrowWidth();
            int numberWidth = menu.getNumberWidth();
            int textOffset = menu.alignment==1?numberWidth:numberWidth+arrowWidth;
            int menuWidth = menu.itemWidth+numberWidth+arrowWidth;
            int bgColor = menu.getBackgroundColor();
            int borderColor = menu.getBorderColor();
            int totalHeight = menu.getTotalHeight();
            boolean scrollable = true;
            // A list that fits gets its own height plus 1 px. A longer list is cut to popupHeight
            // and gains a 6 px scroll bar on its right; right-aligned menus move 6 px left to make
            // room for it.
            int visibleHeight = popupHeight;
            if(totalHeight<visibleHeight) {
                scrollable = false;
                visibleHeight = totalHeight + 1;
            }
            int menuX = menu.alignment == 1 ? leftX + menu.offsetX : (scrollable ? rightX - menu.offsetX - menuWidth - 6 : rightX - menu.offsetX - menuWidth);
            // The menu's bottom edge sits offsetY plus 3 px above baseY, and the list is drawn
            // upward from there.
            int rowY = baseY-menu.offsetY-visibleHeight-3;
            graphics.setColor(bgColor);
            graphics.fillRect(menuX,rowY,menuWidth,visibleHeight);
            if(scrollable) Widget.drawScrollBar(graphics,menu.palette,menuX+menuWidth,rowY+1,visibleHeight-1,totalHeight,menu.scrollOffset);
            ClipRect savedClip = ClipRect.fromGraphics(graphics);
            ClipRect clip = ClipRect.obtain(menuX,rowY,menuWidth,visibleHeight);
            clip.applyClip(graphics);
            int number = 1;
            // topY is the top of the visible area, 1 px inside the background; the first row
            // starts scrollOffset above it.
            int topY = ++rowY;
            rowY -= menu.scrollOffset;
            int count = menu.items.size();
            for(int i = 0; i < count; ++i){
                MenuAction item = (MenuAction)menu.items.elementAt(i);
                ItemContainer row = item.getPanel();
                int itemHeightVal = row.getHeight();
                // only rows that reach into the visible area are painted
                if(rowY>topY || rowY + itemHeightVal > topY){
                    if(i==menu.selectedIndex){
                        graphics.setColor(menu.palette.getValue(4));
                        graphics.fillRect(menuX,rowY,menuWidth,itemHeightVal);
                    }
                    row.paint(graphics,menuX + textOffset,rowY,(byte)0,clip);
                    if(menu.showNumbers && number<=10 && item.isSelectable()){
                        graphics.setFont(font);
                        graphics.setColor(menu.palette.getValue(10));
                        // number % 10 shows the tenth entry as 0, matching key 8 in handleKey.
                        // Anchor 24 is TOP|RIGHT, so the digit ends 2 px left of the text column.
                        graphics.drawString(Integer.toString(number%10), menuX + textOffset - 2,rowY + (itemHeightVal - font.getHeight()) / 2,24);
                    }
                    if(item.hasSubmenu()){
                        int arrowX = menu.alignment == 1 ? menuX + menuWidth - arrowWidth :menuX + 1;
                        // Example with arrowSize 5 and a 16 px row at rowY 100: the triangle spans
                        // y 103 to 113 with its point at y 108. For left-aligned menus the point
                        // is 5 px right of arrowX, pointing right; for the others it is at arrowX,
                        // pointing left. triTop holds the bottom y.
                        int triX = arrowSize << 1;
                        int triY = rowY + (itemHeightVal - triX) / 2;
                        int triLeft = arrowX;
                        int triRight = arrowX;
                        int triTop = triY + triX;
                        triX = arrowX + arrowSize;
                        triY += arrowSize;
                        if(menu.alignment != 1){
                            triLeft += arrowSize;
                            triRight += arrowSize;
                            triX -= arrowSize;
                        }
                        graphics.setColor(menu.palette.getValue(10));
                        graphics.fillTriangle(triLeft,triY - arrowSize,triRight,triTop,triX,triY);
                    }
                }
                if((rowY+=itemHeightVal)>topY+visibleHeight) break;
                // Only selectable entries use up a number, so the digits agree with the count
                // handleKey makes for number keys.
                if(item.isSelectable()) number+=1;
            }
            savedClip.applyClip(graphics);
            graphics.setColor(borderColor);
            if(scrollable){
                // Scrolling menus widen the border by 6 px to enclose the scroll bar.
                graphics.drawRect(menuX-1,topY-1,menuWidth + 6 + 1,visibleHeight);
            }
            else{
                graphics.drawRect(menuX-1,topY-1,menuWidth + 1,visibleHeight);
            }
            if(menu.showNumbers){
                graphics.drawLine(menuX + textOffset,topY-1,menuX+textOffset,topY-1+visibleHeight);
            }
            // Both clip objects are handed back once the saved clip has been reapplied.
            ClipRect.recycle(clip);
            ClipRect.recycle(savedClip);
        }while((menu = menu.subMenu)!=null);
    }

    /**
     * Centres the font in the bottom row strip: with a 320 px screen, 16 px rows and a 15 px font
     * this is 320 - 16 + 0 + 1 = 305.
     */
    public static int getMenuY() {
        int itemHeightVal = itemHeight;
        int fontHeight = font.getHeight();
        return Widget.mainCanvas.getScreenHeight() - itemHeightVal + (itemHeightVal - fontHeight) / 2 + 1;
    }

    private static void drawTitle(Graphics graphics,String title,int orientation,int leftX,int rightX,int y){
        // Anchor 20 is TOP|LEFT at leftX; the other side uses TOP|RIGHT at rightX.
        if (orientation == 1){graphics.drawString(title,leftX,y,20);}
        else {graphics.drawString(title,rightX,y,24);}
    }
    public final void paint(Graphics graphics){
        int x = Widget.mainCanvas.getScreenWidth() - 2;
        int y = getMenuY();
        graphics.setFont(font);
        graphics.setColor(this.palette.getValue(10));
        // While open, the menu is shown under the label UMidlet.langStrings[6].
        if(this.open)drawTitle(graphics,UMidlet.langStrings[6],this.orientation,2,x,y);
        else drawTitle(graphics,this.getDisplayTitle(),this.alignment,2,x,y);
        // A closed menu places its title by alignment, an open one by orientation; the open menu
        // is drawn after the title.
        if(this.open)this.paintMenu(graphics,2,x,y);
    }
    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * The result is relative to the visible top: it is negative when the selected row starts above
     * the view.
     */
    private int getSelectedItemTop() {
        int top = -this.scrollOffset;
        for(int i = 0; i < this.selectedIndex; ++i){
            top+=((MenuAction)this.items.elementAt(i)).getPanel().getHeight();
        }
        return top;
    }
    private void scrollToSelection() {
        if (this.selectedIndex < 0) return;
        int totalHeight;
        if ((totalHeight = this.getTotalHeight()) <= popupHeight) return;
        int top = this.getSelectedItemTop();
        int height = ((MenuAction) this.items.elementAt(this.selectedIndex)).getPanel().getHeight();
        // Scrolls just far enough to show the whole row. With popupHeight 200, a row top of 190
        // and a height of 20, the offset grows by 10; a top of -15 shrinks it by 15. Nothing
        // happens while the whole list fits.
        if (top >= 0) {
            if (top + height > popupHeight) this.scrollOffset += top + height - popupHeight;
        } else {this.scrollOffset += top;}
    }

    private void moveSelection(int dir, boolean scroll) {
        int count;
        if ((count = this.items.size()) == 0) return;
        int index = this.selectedIndex;
        // step in the given direction, wrapping around, until a selectable entry is found
        for (int step = 0; step < count; ++step) {
            // Adding count keeps the index non-negative when stepping back from 0, and a start of
            // -1 with dir 1 tries index 0 first. If no entry is selectable, the selection is left
            // as it was.
            index = (index + dir + count) % count;
            if (!((MenuAction) this.items.elementAt(index)).isSelectable()) continue;
            this.selectedIndex = index;
            if (scroll) this.scrollToSelection();
            return;
        }
    }

    public final int handleKey(int keyId){
        PopupMenu menu;
        // Walks to the deepest open submenu; every key acts on it.
        for(menu = this; menu.subMenu !=null; menu = menu.subMenu){
        }

        // Key 1 closes the whole chain only when the open menu's orientation is 1, and key 2 only
        // when it is 2.
        if(keyId==1 && menu.orientation==1){
            menu.closeSubMenu(true);
        }else if(keyId==2 && menu.orientation==2){
            menu.closeSubMenu(true);
        }
        else if(keyId==7) {
            if (menu.selectedIndex >= 0 && menu.selectedIndex < menu.items.size()) {
                MenuAction action = (MenuAction) menu.items.elementAt(menu.selectedIndex);
                if (action.hasSubmenu()) menu.openSubMenu(action.getSubmenu());
                else {
                    menu.closeSubMenu(true);
                    action.getParent().onCommand(action);
                }
            } else menu.closeSubMenu(true);
        }else if (keyId == 3) {
            if (menu.alignment == 1) menu.closeSubMenu(false);
            else menu.openSelected();
        }else if(keyId == 4) {
            if (menu.alignment == 2) menu.closeSubMenu(false);
            else menu.openSelected();
        }else if(keyId==6) {menu.moveSelection(1, true); return keyId;}
        else if(keyId==5){menu.moveSelection(-1,true); return keyId;}
        else if(menu.showNumbers && keyId>=8 && keyId<=17){
            // key 8 picks the tenth numbered entry, keys 9 to 17 the first to ninth
            int remaining = keyId == 8 ? 10 : keyId - 8;
            int count = menu.items.size();
            int index = 0;
            int found;
            while (true) {
                found = -1;
                if (index >= count) {
                    break;
                }
                // Only selectable entries are counted, so key 11 (remaining 3) picks the third
                // selectable entry. The match is then run as if key 7 were pressed.
                if (((MenuAction) menu.items.elementAt(index)).isSelectable() && --remaining == 0) {
                    found = index;
                    break;
                }
                ++index;
            }
            if (found >= 0) {
                menu.selectedIndex = found;
                menu.handleKey(7);
            }
        }
        return 0;
    }

    private int getTotalHeight() {
        int total = 0;
        for (int i = this.items.size() - 1; i >= 0; --i) {
            total += ((MenuAction)this.items.elementAt(i)).getPanel().getHeight();
        }
        return total;
    }
    /**
     * Builds every row first, then gives all rows the widest content width so they line up in one
     * column.
     */
    private void layoutItems() {
        int maxWidth = 0;
        int count = this.items.size();
        for (int i = 0; i < count; ++i) {
            ((MenuAction)this.items.elementAt(i)).build();
        }
        for (int i = 0; i < count; ++i) {
            int contentWidth = ((MenuAction)this.items.elementAt(i)).getContentWidth();
            maxWidth = Math.max(maxWidth, contentWidth);
        }
        for (int i = 0; i < count; ++i) {
            ((MenuAction)this.items.elementAt(i)).setWidth(maxWidth);
        }
        this.itemWidth = maxWidth;
    }
    public final PopupMenu expand() {
        // Updates submenu entries before checking for a selectable entry; with none, nothing opens
        // and null is returned.
        this.resolveSubmenus();
        if (!this.hasSelectableItem()) {return null;}
        // If the current entry is still selectable, the step forward and the step back cancel out
        // and keep it; otherwise the selection settles on some selectable entry.
        this.moveSelection(1, false);
        this.moveSelection(-1, false);
        // A menu with a single plain entry is never shown: the entry runs at once and null comes
        // back.
        if (this.items.size() == 1 && !((MenuAction) this.items.elementAt(0)).hasSubmenu()) {
            this.handleKey(7);
            return null;
        }
        // Menus holding special kinds open as a copy of their visible entries, so the returned
        // menu, the one marked open, may not be this one.
        PopupMenu menu = this.hasSpecialItems ? this.copy() : this;
        menu.layoutItems();
        menu.open = true;
        return menu;
    }

    public final PopupMenu selectByValue(Integer id) {
        // One entry or none gives null without opening anything.
        if (this.items.size() <= 1
        ) {return null;}
        PopupMenu expanded = this.expand();
        if (id != null && expanded != null) {
            int value = id.intValue();
            // There is no break in this loop, so the lowest matching index is the one left
            // selected. The index is looked up in the opened menu, which may be a shorter copy.
            for (int i = expanded.items.size() - 1; i >= 0; --i) {
                if (value != ((MenuAction) expanded.items.elementAt(i)).getId()) continue;
                expanded.selectedIndex = i;
                expanded.scrollToSelection();
            }
        }
        return expanded;
    }
    public final boolean isOpen() {
        return this.open;
    }
    public static int getItemHeight() {
        return itemHeight;
    }

    /**
     * Type 1 records the touch point on every level, type 2 scrolls, and type 3 may activate a
     * row. After recording, all handling uses the deepest open submenu.
     */
    public final void handlePointer(int type, int x, int y) {
        PopupMenu menu = this;
        do {
            if (type == 1) {
                lastTouchX = x;
                lastTouchY = y;
                menu.lastDragY = y;
            }
            if (menu.subMenu == null) break;
            menu = menu.subMenu;
        } while (true);
        int totalHeight = menu.getTotalHeight();
        boolean hasScrollbar = true;
        int contentHeight = popupHeight;
        if (totalHeight < contentHeight) {
            hasScrollbar = false;
            contentHeight = totalHeight + 1;
        }
        if (type == 2) {
            int deltaY;
            // Drag distance is scaled by totalHeight / popupHeight: with a 400 px list in a 200 px
            // view, a 10 px drag scrolls 20 px. Dragging down moves the list back toward its
            // start.
            if (hasScrollbar && (deltaY = (y - menu.lastDragY) * totalHeight / popupHeight) != 0) {
                menu.scrollOffset -= deltaY;
                menu.lastDragY = y;
                if (menu.scrollOffset < 0) {
                    menu.scrollOffset = 0;
                }
                if (menu.scrollOffset > totalHeight - popupHeight) {
                    menu.scrollOffset = totalHeight - popupHeight;
                }
            }
            return;
        }
        // Row rectangles are rebuilt from offsetX, offsetY, alignment and the 6 px scroll-bar
        // allowance. Rows are then walked downward from itemTop minus scrollOffset.
        int bgLeft = 2 + menu.offsetX;
        int bgRight = Widget.mainCanvas.getScreenWidth() - 2 - menu.offsetX;
        int bgBottom = Widget.mainCanvas.getScreenHeight() - itemHeight + 1 - menu.offsetY;
        int itemTotalWidth = menu.itemWidth + menu.getNumberWidth() + menu.getArrowWidth();
        int itemTop = bgBottom - contentHeight - 3 + 1;
        int contentLeft;
        if (menu.alignment == 1) {
            contentLeft = bgLeft + 1;
        } else {
            contentLeft = hasScrollbar ? bgRight - itemTotalWidth - 6 - 1 : bgRight - itemTotalWidth - 1;
        }
        int contentWidth = itemTotalWidth - 1;
        int hitItemIndex = -1;
        boolean hitItemExists = false;
        int currentY = itemTop - menu.scrollOffset;
        int itemCount = menu.items.size();
        for (int i = 0; i < itemCount; ++i) {
            MenuAction item = (MenuAction) menu.items.elementAt(i);
            ItemContainer row = item.getPanel();
            int itemHeight = row.getHeight();
            if ((currentY > itemTop || currentY + itemHeight > itemTop) && x >= contentLeft && x <= contentLeft + contentWidth && y >= currentY && y <= currentY + itemHeight) {
                hitItemExists = true;
                hitItemIndex = i;
                break;
            }
            currentY += itemHeight;
            if (currentY > itemTop + contentHeight) break;
        }
        // a hit on an entry that cannot be selected still counts as a hit inside the menu
        if (hitItemExists && !((MenuAction) menu.items.elementAt(hitItemIndex)).isSelectable()) {
            hitItemIndex = -1;
        }
        // A press on a row selects it; on a row that cannot be selected it clears the selection. A
        // press outside a root menu queues the key that closes it for its orientation. A press
        // outside a submenu closes that level and passes the press on to the parent.
        if (type == 1) {
            if (hitItemExists) {
                menu.selectedIndex = hitItemIndex;
            } else if (menu.parentMenu == null) {
                Widget.mainCanvas.setPendingKey(menu.orientation == 1 ? 1 : 2);
            } else {
                menu.closeSubMenu(false);
                menu.parentMenu.handlePointer(type, x, y);
            }
            return;
        }
        if (type == 3) {
            // A release counts as a tap only at the exact press point and on the row the press
            // selected; it then queues key 7 to activate that row.
            if (lastTouchX == x && lastTouchY == y) {
                if (menu.selectedIndex == hitItemIndex) {
                    Widget.mainCanvas.setPendingKey(7);
                }
            }
        }
    }
}
