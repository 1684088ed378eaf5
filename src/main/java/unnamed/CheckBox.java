/*
 * Toggleable check box widget: a label laid out in an ItemContainer next to a square drawn in
 * theme colours. The constructor sizes the widget from the label and the pos/availableWidth
 * limits. paint centres the label and the box vertically, and activate flips the checked state and
 * may notify the listener. When the label container changes, or fitToWidth reflows it, the
 * widget's height and width are recomputed from the container plus fixed insets. boxSize and
 * leftPadding are shared static sizes that must be set before any instance is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CheckBox extends Widget {
    /**
     * Side length of the drawn box in px. The box is three nested outlines plus a fill, so it
     * needs at least 7 px for the interior (boxSize - 6) to be non-empty.
     */
    static int boxSize;
    /**
     * Horizontal offset from the box's left edge to the label. The label is painted at x + 1 +
     * leftPadding and the box at x + 1, so a value below boxSize lets them overlap.
     */
    static int leftPadding;
    private ItemContainer content;
    private boolean notifyOnToggle;
    protected boolean checked;

    public CheckBox(Theme palette, String label, boolean checked, boolean notifyOnToggle, int pos, int availableWidth) {
        this.display = palette;
        this.checked = checked;
        this.notifyOnToggle = notifyOnToggle;
        TextLayout labelLayout;
        int childWidth = (labelLayout = new TextLayout(0, label, palette, null)).getContentWidth();
        byte verticalInsets = 2;
        int outerWidth = leftPadding + 2;
        // pos acts as a minimum outer width and availableWidth as a maximum. With leftPadding 20
        // (outerWidth 22) and a 50 px label, pos 100 gives a 78 px label area and a total of 100.
        // Pos 0 with availableWidth 60 gives 38 and 60. Otherwise the label keeps 50, for a total
        // of 72.
        if (pos - outerWidth > childWidth) {
            this.width = pos - outerWidth;
        } else if (availableWidth - outerWidth < childWidth) {
            this.width = availableWidth - outerWidth;
        } else {
            this.width = childWidth;
        }
        // The container is built at the chosen label width; onChildChanged only reacts to calls
        // whose caller is this container.
        this.content = new ItemContainer(this.display,this.width,(byte)0);
        labelLayout.setPainter(this.content);
        this.content.setParent(this);
        // The extra 2 is a 1 px inset on each side, which paint uses through its x + 1, y + 1
        // and width - 2 values. onChildChanged repeats this formula, so change both together.
        this.height = Math.max(this.content.getHeight(), boxSize) + verticalInsets;
        // From here on, width includes the box area and the 1 px insets, which fitToWidth and
        // getMinWidth recover as width minus the container width.
        this.width += outerWidth;
    }
    /**
     * A non-zero selected picks the focused colours: theme values 5, 6 and 7 for the outer, middle
     * and inner outlines, otherwise 1, 2 and 3. Value 4 fills the interior and value 30 picks the
     * check style.
     */
    protected void paintCheckBox(Graphics graphics,int x,int y,byte selected) {
        int focused;
        int outerColor = (focused = selected!=0?1:0) !=0 ? this.display.getValue(5) : this.display.getValue(1);
        int middleColor = focused!=0 ? this.display.getValue(6) : this.display.getValue(2);
        int innerColor = focused!=0 ? this.display.getValue(7) : this.display.getValue(3);
        graphics.setColor(outerColor);
        graphics.drawRect(x,y,boxSize-1,boxSize-1);
        graphics.setColor(middleColor);
        graphics.drawRect(x+1,y+1,boxSize-2-1,boxSize-2-1);
        graphics.setColor(innerColor);
        graphics.drawRect(x+2,y+2,boxSize-4-1,boxSize-4-1);
        graphics.setColor(this.display.getValue(4));
        graphics.fillRect(x + 3, y + 3, boxSize - 6, boxSize -6);
        if(this.checked){
            int checkStyle = this.display.getValue(30);
            // For boxSize 16 this is min(9, 9) - 1 = 8. The cross then spans 4 px, from offset 7
            // to 11. The square style shrinks it to 6 px, filled from offset 5 to 11, inside the
            // interior that runs from 3 to 13.
            int checkSize = Math.min(boxSize - 7, boxSize * 6/10) - 1;
            if(checkStyle == 0){
                // cross mark drawn as a shadow pass followed by thicker strokes
                x+=3;
                y+=2;
                graphics.setColor(outerColor);
                graphics.drawLine(x + 4, y + 4, x + checkSize,y + checkSize);
                graphics.drawLine(x + 4, y + checkSize,x + checkSize, y + 4);
                ++checkSize;
                --y;
                // The middle-colour pass starts 1 px up and 3 px left of the shadow pass. It is
                // drawn three times, each 1 px further right, which makes the strokes 3 px wide.
                x -= 3;
                graphics.setColor(middleColor);
                graphics.drawLine(x + 4, y + 4, x + checkSize,y + checkSize);
                graphics.drawLine(x + 4, y + checkSize,x + checkSize,y + 4);
                ++x;
                graphics.drawLine(x + 4, y + 4,x + checkSize, y + checkSize);
                graphics.drawLine(x + 4, y + checkSize,x + checkSize,y + 4);
                ++x;
                graphics.drawLine(x + 4, y + 4,x + checkSize, y + checkSize);
                graphics.drawLine(x + 4, y + checkSize,x + checkSize,y + 4);
            }
            else {
                checkSize -= 2;
                graphics.setColor(middleColor);
                graphics.fillRect(x + 2 + 3, y + 2 + 3,checkSize, checkSize);
            }
        }
    }

    public final void paint(Graphics graphics,int x,int y,byte selected,ClipRect clipRect){
        boolean state = selected!=0;
        int itemWidth = this.width-2;
        int itemHeight = this.height-2;
        int bgColor;
        // A negative theme value 8 means no highlight, so nothing is filled behind a selected box.
        if(state && (bgColor = this.display.getValue(8))>=0){
            graphics.setColor(bgColor);
            graphics.fillRect(x + 1, y +1,itemWidth,itemHeight);
        }
        // The label and the box are both centred in the inner height; for an inner height of 20
        // and boxSize 14, the box sits 3 px below the top inset.
        this.content.paint(graphics,x + 1 + leftPadding,y + 1 + (itemHeight - this.content.getHeight()) / 2,(byte)0,clipRect);
        this.paintCheckBox(graphics,x + 1,y + 1 + (itemHeight - boxSize) / 2,selected);
    }

    public final boolean isSelectable(){return true;}
    public final int processKey(int key) {return key;}

    public int getKind() {return 6;}

    public final boolean isChecked() {return this.checked;}

    /**
     * Returns false after toggling; the listener is called only when the box was built with
     * notifyOnToggle.
     */
    public boolean activate() {
        this.checked = !this.checked;
        if(this.notifyOnToggle){
            this.notifyListener(this);
        }
        return false;
    }

    protected final void onChildChanged(Widget caller,boolean oldSelected,boolean newSelected){
        if(caller==this.content) {
            this.height = Math.max(this.content.getHeight(), boxSize) + 2;
            this.propagateLayout(false,true);
        }
    }

    /**
     * Example: width 100 with a 78 px container gives a 22 px inset, and fitting to 60 reflows the
     * label to 38 px through transferForm while keeping both insets. A target narrower than the
     * inset, or not narrower than the current width, changes nothing.
     */
    public final void fitToWidth(int x){
        if(this.width<=x) return;
        int leftInset = this.width-this.content.getWidth();
        int verticalInset = this.height-this.content.getHeight();
        if ((x = x-leftInset)<0) return;
        this.content = transferForm(this.content,x,(byte)0);
        this.width = leftInset+this.content.getWidth();
        this.height = verticalInset+this.content.getHeight();
    }
    public final int getMinWidth() {
        // This difference is the box area and insets outside the label container; it is added to
        // the label's smallest width.
        int labelWidth = this.width - this.content.getWidth();
        return this.getTextMinWidth(this.content) + labelWidth;
    }
    protected final boolean hitTest(int x,int y){
        return isInside(x, y);
    }
}
