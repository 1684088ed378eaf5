/*
 * Implements a drop-down list widget that shows the selected entry in a framed box with an arrow
 * button and, while open, draws a scrollable popup of all entries above or below itself. Labels
 * are kept as ItemContainer objects in one vector and their integer values in a parallel vector
 * with the same index. Key and pointer input change the selection through selectIndex, which also
 * keeps the chosen entry inside the popup viewport. activate opens the popup and saves the
 * selection, and onDismiss closes it. paint and processPointer must place the popup the same way,
 * so pointer hits line up with what was drawn.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

final public class DropDownList
  extends Widget
{
  /**
   * Kept index-aligned with values: addItem appends to both vectors together.
   */
  private Vector items=new Vector();
  private Vector values=new Vector();

  /**
   * Pixels of list content scrolled above the popup's top edge.
   */
  private int scrollOffset;
  private int selectedIndex=-1;
  private int savedIndex=-1;
  private int viewHeight;
  private int itemWidth;
  private boolean popupOpen;
  private boolean notifyOnFire;
  private int padding=1;

  /**
   * These are static, so every DropDownList shares one press position and one drag anchor.
   */
  private static int downX=0;
  private static int downY=0;

  private static int dragY=0;

  public DropDownList(
    Theme style,
    boolean notifyOnFire,
    int w,
    int viewHeight)
  {
    this.notifyOnFire=notifyOnFire;
    display=style;
    width=w;
    height=0;
    this.viewHeight=viewHeight;

    // Reserves room for the frames, padding and the 19-pixel button drawn in paint. For example,
    // w=100 and padding=1 give 100-2-3-19-6-2=68.
    itemWidth=width-2-3-19-6-(padding<<1);
  }

  public final void addItem(
    String label,
    int value)
  {
    ItemContainer item=new ItemContainer(display,itemWidth,(byte)0);
    item.addText(0,label,display);
    item.setParent(this);
    items.addElement(item);
    values.addElement(UMidlet.boxInteger(value));

    // The first item added becomes the selection, so selectedIndex is only negative while the list
    // is empty.
    if (selectedIndex<0)
    {
      selectedIndex=0;
    }
  }

  public final int getHeight()
  {
    if (items.isEmpty())
    {
      return font.getHeight()+2+6;
    }

    // Closed height follows the selected entry plus 8 pixels of frame, so it can change when the
    // selection changes.
    return
      ((ItemContainer)items.elementAt(selectedIndex)).getHeight()+2+6;
  }


  private void drawFrame(
    Graphics g,
    boolean enabled,
    boolean pushed,
    int x,
    int y,
    int w,
    int h)
  {
    int shadow=
      enabled
      ?
        display.getValue(5)
      :
        display.getValue(1);

    int mid=
      enabled
      ?
        display.getValue(8)
      :
        display.getValue(4);

    int highlight=
      enabled
      ?
        display.getValue(6)
      :
        display.getValue(2);

    int blend=
      enabled
      ?
        display.getValue(7)
      :
        display.getValue(3);

    // A pushed frame always uses theme value 4 as its fill, whether or not it is enabled.
    if (pushed)
    {
      mid=display.getValue(4);
    }

    g.setColor(mid);
    g.fillRect(x,y,w-1,h-1);

    g.setColor(shadow);
    g.drawRect(x,y,w-1,h-1);

    g.setColor(highlight);
    g.drawRect(x+1,y+1,w-2-1,h-2-1);

    g.setColor(blend);
    g.drawRect(x+2,y+2,w-4-1,h-4-1);
  }

  // draws the drop-down arrow inside the button at the right edge
  //
  private static void drawButton(
    Graphics g,
    boolean enabled,
    DropDownList list,
    int x,
    int y)
  {
    int fill=
      enabled
      ?
        list.display.getValue(6)
      :
        list.display.getValue(2);

    int bx=x+list.width-19-1;
    // Reads list.height, so paint must set height before calling this.
    int by=y+(list.height-19)/2;

    bx++;
    by++;

    g.setColor(list.display.getValue(5));
    g.drawLine(bx+4,by+4,bx+19-4-3,by+4);
    g.drawLine(bx+19-4-3,by+4,bx+9-1,by+19-4-3);
    g.drawLine(bx+4,by+4,bx+9-1,by+19-4-3);

    // The second triangle is drawn one pixel down and right in the fill colour over the shadow
    // triangle, which gives a raised look.
    bx++;
    by++;

    g.setColor(fill);
    g.drawLine(bx+4+1,by+4,bx+19-4-3-3,by+4);
    g.drawLine(bx+19-4-3-3,by+4,bx+9-1-1,by+19-4-3-3);
    g.drawLine(bx+4+1,by+4,bx+9-1-1,by+19-4-3-3);
  }

  public final void paint(
    Graphics g,
    int x,
    int y,
    byte state,
    ClipRect clipRect)
  {
    // State 0 draws disabled colours and state 2 draws pushed colours.
    boolean enabled=state!=0;
    boolean pushed=state==2;
    x++;
    y++;
    height=getHeight()-2;

    drawFrame(
      g,
      enabled,
      pushed,
      x,
      y,
      itemWidth+6+1+padding,
      height);

    drawFrame(
      g,
      enabled,
      pushed,
      x+width-19-1,
      y,
      19,
      height);

    drawButton(
      g,
      enabled,
      this,
      x,
      y);

    if (selectedIndex>=0)
    {
      ((ItemContainer)items.elementAt(selectedIndex)).
        paint(g,x+3+padding,y+3,(byte)0,clipRect);
    }

    if (popupOpen)
    {
      int extent=totalHeight();
      int viewHeight=this.viewHeight+6;
      int maxWidth=itemWidth+6+1+padding+6;
      boolean needsScrollBar=true;

      // When every item fits, the popup shrinks to the content plus 6 pixels of frame and loses
      // the 6-pixel scrollbar. For example, three 15-pixel items with viewHeight 60 give extent 45
      // and a popup 51 pixels tall.
      if (extent<=this.viewHeight)
      {
        viewHeight=extent+6;
        maxWidth-=6;
        needsScrollBar=false;
      }

      ScreenView actualScreen=findAncestorScreen();

      int screenHeight=actualScreen.getContentHeight();
      int listBufHeight=actualScreen.measureItem(this);
      int belowSpace=screenHeight-listBufHeight-getHeight();
      int listTop;

      // Opens below the widget when the space left under it on the screen can hold the popup, and
      // otherwise opens above it.
      if (belowSpace>=viewHeight)
      {
        listTop=y+height+2;
      }
      else
      {
        listTop=y-(viewHeight+2);
      }

      // draw the popup frame and scrollbar
      //
      drawFrame(
        g,
        enabled,
        pushed,
        x,
        listTop,
        maxWidth,
        viewHeight);

      if (needsScrollBar)
      {
        // draw the scrollbar
        //
        drawScrollBar(
          g,
          display,
          x+maxWidth-6-3,
          listTop+3,
          this.viewHeight,
          totalHeight(),
          scrollOffset);
      }

      // draw the listbox contents
      //
      y=listTop+3;
      x+=3;

      ClipRect newClipRect=
        clipRect.intersect(x,y,width,this.viewHeight-1);
      newClipRect.applyClip(g);

      int numItems=items.size();
      int itemHeight;
      int scrollTop;

      scrollTop=y-scrollOffset;

      for (int i=0;i<numItems;i++)
      {
        ItemContainer item;
        item=(ItemContainer)items.elementAt(i);

        itemHeight=item.getHeight();

        // Items that are only partly scrolled above the top are still drawn, and the clip trims
        // them.
        if ((scrollTop>=y)||(scrollTop+itemHeight>y))
        {
          if (i==selectedIndex)
          {
            g.setColor(display.getValue(8));
            g.fillRect(x,scrollTop,itemWidth+2*padding,itemHeight);
          }

          item.paint(
            g,
            x+padding,
            scrollTop,
            (byte)0,
            newClipRect);
        }

        scrollTop+=itemHeight;

        // Compares against the local popup height, not this.viewHeight, and stops once the next
        // item would start below the popup.
        if (scrollTop>=y+viewHeight)
        {
          break;
        }
      }

      // restore the original clip
      //
      clipRect.applyClip(g);
      ClipRect.recycle(newClipRect);
    }
  }

  public final boolean isSelectable()
  {
    return true;
  }

  public final int processKey(
    int keyCode)
  {
    switch (keyCode)
    {
    case 5:
      // Moves up with wrap-around. With 4 items and index 0, (0+4-1)%4 gives 3.
      selectIndex((selectedIndex+items.size()-1)%items.size());
      break;
    case 6:
      selectIndex((selectedIndex+1)%items.size());
      break;
    case 7:
      ScreenView screen=findAncestorScreen();
      screen.unlockItem();

      if (notifyOnFire)
      {
        if (selectedIndex>=0)
        {
          notifyListener(this);
        }
      }

      break;
    }

    // The key code is returned unchanged whichever branch ran.
    return keyCode;
  }

  public final int getKind()
  {
    return 5;
  }

  public final int getSelectedValue()
  {
    // Returns -1 when nothing valid is selected.
    if ((selectedIndex>=0)&&(selectedIndex<items.size()))
    {
      return ((Integer)values.elementAt(selectedIndex)).intValue();
    }

    return -1;
  }

  private int totalHeight()
  {
    int totalHeight=0;

    for (int i=items.size()-1;i>=0;i--)
    {
      totalHeight+=((ItemContainer)items.elementAt(i)).getHeight();
    }

    return totalHeight;
  }

  public final boolean activate()
  {
    if (items.isEmpty())
    {
      return false;
    }

    // Gaining focus opens the popup and remembers the current selection, so onCommand can restore
    // it if the user cancels.
    savedIndex=selectedIndex;
    popupOpen=true;
    return true;
  }

  public final void onDismiss()
  {
    super.onDismiss();
    popupOpen=false;
  }

  public final void selectIndex(int index)
  {
    if ((index>=0)&&(index<items.size()))
    {
      int oldHeight=getHeight();
      selectedIndex=index;
      // Computes the selected item's top relative to the visible viewport by summing the heights
      // of the items before it.
      int offset=-scrollOffset;

      for (int i=0;i<selectedIndex;i++)
      {
        offset+=((ItemContainer)items.elementAt(i)).getHeight();
      }

      int height=((ItemContainer)items.elementAt(selectedIndex)).getHeight();

      // An item above the viewport is scrolled to its top edge, and an item past the bottom is
      // scrolled so its bottom edge sits on the viewport's bottom. For example, 20-pixel items
      // with viewHeight 50 and offset 0 give index 3 an offset of 60, so scrollOffset becomes
      // 60+20-50=30.
      if (offset<0)
      {
        scrollOffset+=offset;
      }
      else
      {
        if (offset+height>viewHeight)
        {
          scrollOffset+=offset+height-viewHeight;
        }
      }

      propagateLayout(
        false,
        (oldHeight!=getHeight()));
    }
  }

  public final void onCommand(MenuAction action)
  {
    // Reverts to the selection saved by activate, discarding changes made while the popup was
    // open.
    selectIndex(savedIndex);

    ScreenView screen=findAncestorScreen();
    screen.unlockItem();
  }


  public final MenuAction[] getMenuItems()
  {
    return new MenuAction[]{
      new MenuAction(
        0,
        UMidlet.langStrings[2],
        this,
        null)
      };
  }

  public final void fitToWidth(int givenWidth)
  {
    // Only shrinks. A list already within the given width is left as it is.
    if (width<=givenWidth)
    {
      return;
    }

    // slop is everything that is not item width: the frames, padding and button.
    int slop=getWidth()-itemWidth;
    int givenItemWidth=givenWidth-slop;

    if (givenItemWidth<=0)
    {
      return;
    }

    itemWidth=givenItemWidth;

    ItemContainer tc;

    for (int i=items.size()-1;i>=0;i--)
    {
      tc=(ItemContainer)items.elementAt(i);
      // Each label is re-laid out at the narrower width and replaces the old container in the same
      // slot.
      tc=Widget.transferForm(tc,itemWidth,(byte)0);
      items.setElementAt(tc,i);
    }

    width=itemWidth+slop;
  }

  public final int getMinWidth()
  {
    int maxLabelWidth=0;
    int slop=getWidth()-itemWidth;

    for (int i=items.size()-1;i>=0;i--)
    {
      maxLabelWidth=
        Math.max(
          maxLabelWidth,
          getTextMinWidth((ItemContainer)items.elementAt(i)));
    }

    // The widest label's minimum width plus the fixed non-item width.
    return maxLabelWidth+slop;
  }

  protected final boolean hitTest(
    int x,
    int y)
  {
    return isInside(x,y);
  }

  public final boolean processPointer(
    int type,
    int x,
    int y)
  {
    if (type==1)
    {
      downX=x;
      downY=y;

      dragY=y;
    }

    int extent=totalHeight();
    int viewHeight=this.viewHeight+6;
    boolean needsScrollBar=true;

    if (extent<=this.viewHeight)
    {
      viewHeight=extent+6;
      needsScrollBar=false;
    }

    if (type==2)
    {
      if (needsScrollBar)
      {
        // Scrolls in proportion to content size per pixel dragged. For example, extent 120 and
        // viewHeight 60 turn a 5-pixel drag into 10 pixels of scroll.
        int delta=(y-dragY)*extent/this.viewHeight;

        if (delta!=0)
        {
          scrollOffset-=delta;
          // The anchor moves only when the scroll changed, so small moves add up until they give a
          // nonzero delta.
          dragY=y;

          if (scrollOffset<0)
          {
            scrollOffset=0;
          }

          else
          if (scrollOffset>extent-this.viewHeight)
          {
            scrollOffset=extent-this.viewHeight;
          }
        }
      }

      return true;
    }

    // calculate actual extents from context
    //
    height=getHeight()-2;

    ScreenView actualScreen=findAncestorScreen();

    int screenHeight=actualScreen.getContentHeight();
    int listBufHeight=actualScreen.measureItem(this);
    int belowSpace=screenHeight-listBufHeight-getHeight();
    int listTop;

    // Repeats paint's placement in widget-relative coordinates, where 1 stands for the y shift
    // paint applies.
    if (belowSpace>=viewHeight)
    {
      listTop=1+height+2;
    }
    else
    {
      listTop=1-(viewHeight+2);
    }

    listTop+=3;

    // determine which item is under pointer
    //
    int numItems=items.size();
    int itemHeight;
    int scrollTop;
    int maxWidth=itemWidth+2*padding;
    int selection=-1;

    scrollTop=listTop-scrollOffset;

    if ((y>=scrollTop)&&(y<listTop+viewHeight))
    {
      for (int i=0;i<numItems;i++)
      {
        ItemContainer item=(ItemContainer)items.elementAt(i);
        itemHeight=item.getHeight();

        // The x range starts at 4 because paint adds 1 and then 3 to x. The bottom bound is
        // inclusive, so a boundary pixel is claimed by the earlier item.
        if (
          ((scrollTop>=listTop)||(scrollTop+itemHeight>listTop))
          &&
          (x>=4)&&(x<=4+maxWidth)
          &&
          (y>=scrollTop)&&
          (y<=scrollTop+itemHeight))
        {
          selection=i;
          break;
        }

        scrollTop+=itemHeight;

        if (scrollTop>=listTop+viewHeight)
        {
          break;
        }
      }
    }

    // pointer pressed
    //
    if (type==1)
    {
      if (selection>=0)
      {
        // A press selects at once, so a release without movement on that item then matches
        // selectedIndex and queues key 7.
        selectIndex(selection);
      }
    }
    else
    // pointer released; ignored if it moved since it was pressed
    //
    if (type==3)
    {
      if ((downX!=x)||(downY!=y))
      {
        return true;
      }

      if (selection==selectedIndex)
      {
        mainCanvas.setPendingKey(7);
      }
      else
      if (selection<0)
      {
        // A release that hits no item queues key 2.
        mainCanvas.setPendingKey(2);
      }
    }

    return true;
  }
}
