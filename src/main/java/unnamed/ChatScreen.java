package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A conversation view (kind 19). It takes the screen's soft-key menus while it is shown and
 * sizes itself to the screen it is attached to.
 */
public final class ChatScreen extends Widget {

    private final Vector softKeys = new Vector(2);

    public final void clearPending() {
        softKeys.removeAllElements();
    }

    public final void addSoftKey(PopupMenu item) {
        softKeys.addElement(item);
    }

    public final void setParent(Widget item) {
        super.setParent(item);
        if (item != null) {
            // Copies the parent's width field but its getHeight(), and only at the moment of
            // attaching.
            this.width = item.width;
            this.height = item.getHeight();
        }
    }

    public final void paint(Graphics g, int x, int y, byte anchor, ClipRect clip) {
        // Without a theme nothing is painted.
        if (display != null) {
            g.setColor(display.getValue(8));
            g.fillRect(x, y, this.width, this.height);
        }
    }

    public final int getKind() {
        return 19;
    }
}
