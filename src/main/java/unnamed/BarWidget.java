/*
 * Draws a filled, outlined bar centred across the widget's width in two theme colours. setSize and
 * fitToWidth can change the bar's width until lock() is called, and after that they do nothing. A
 * widget built without a theme paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BarWidget extends Widget {
    private int barWidth;
    private boolean locked;

    public BarWidget(Theme style, int width, int height, int barSize) {
        // This constructor makes the widget 5 pixels tall, whatever height is passed, and draws
        // the bar 2 pixels narrower than barSize.
        super(width, 5);
        this.display = style;
        this.barWidth = barSize - 2;
    }

    public BarWidget(int width, int height) {
        super(width, height);
        this.display = null;
        this.barWidth = -1;
    }

    public final BarWidget lock() {
        this.locked = true;
        return this;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void paint(Graphics graphics, int x, int y, byte state, ClipRect clip) {
        if (this.display == null) {
            return;
        }

        // This centres the bar: with width 40 and barWidth 20, x moves right by 10.
        x += (this.width - this.barWidth) / 2;
        ++y;
        graphics.setColor(this.display.getValue(8));
        // The fill and the outline both cover barWidth-1 by height-3 pixels, starting one row
        // below y.
        graphics.fillRect(x, y, this.barWidth - 1, this.height - 2 - 1);
        graphics.setColor(this.display.getValue(5));
        graphics.drawRect(x, y, this.barWidth - 1, this.height - 2 - 1);
    }

    public final int getKind() {
        return 15;
    }

    public final void setSize(int width, int barWidth) {
        if (this.locked) {
            return;
        }

        this.width = width;
        this.barWidth = barWidth;
    }

    public final void fitToWidth(int maxWidth) {
        // shrink proportionally to fit
        if (this.width > maxWidth && !this.locked) {
            // This multiplies before dividing so integer division keeps precision: width 100,
            // barWidth 50 and maxWidth 80 give barWidth 40 and width 80.
            this.barWidth = this.barWidth * maxWidth / this.width;
            this.width = maxWidth;
        }

    }

    public final int getMinWidth() {
        return 4;
    }
}
