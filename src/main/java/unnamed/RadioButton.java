/*
 * A CheckBox drawn as concentric circles that acts as one option in a group, with index holding
 * the group number. activate() unchecks every radio button of that group found under the ancestor
 * screen, then checks itself. getSelectedValue searches the same set for the group's checked
 * member and returns its optionValue boxed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class RadioButton extends CheckBox {
    private int optionValue;

    public RadioButton(Theme style, String label, boolean selected, int group, int size, int optionValue) {
        super(style, label, selected, false, 0, size);
        this.index = group;
        this.optionValue = optionValue;
    }

    public final int getKind() {
        return 16;
    }

    protected final void paintCheckBox(Graphics graphics, int x, int y, byte state) {
        // Any nonzero state counts as focused and selects theme colours 5 to 7 instead of 1 to 3.
        boolean focused = state != 0;
        int outerColor = focused ? this.display.getValue(5) : this.display.getValue(1);
        int middleColor = focused ? this.display.getValue(6) : this.display.getValue(2);
        int innerColor = focused ? this.display.getValue(7) : this.display.getValue(3);
        graphics.setColor(this.display.getValue(4));
        graphics.fillArc(x + 1, y + 1, boxSize - 2, boxSize - 2, 0, 360);
        graphics.setColor(outerColor);
        graphics.drawArc(x, y, boxSize - 1, boxSize - 1, 0, 360);
        graphics.setColor(middleColor);
        graphics.drawArc(x + 1, y + 1, boxSize - 2 - 1, boxSize - 2 - 1, 0, 360);
        graphics.setColor(innerColor);
        graphics.drawArc(x + 2, y + 2, boxSize - 4 - 1, boxSize - 4 - 1, 0, 360);
        if (this.checked) {
            // The dot size works out like this: boxSize 20 gives min(11, 10) = 10, placed 5 pixels
            // in from each side.
            int dotSize = Math.min(boxSize - 4 - 5, boxSize * 5 / 10);
            graphics.setColor(outerColor);
            graphics.fillArc(x + (boxSize - dotSize) / 2, y + (boxSize - dotSize) / 2, dotSize, dotSize, 0, 360);
        }

    }

    public final boolean activate() {
        if (!this.checked) {
            ItemContainer screen;
            // With no ancestor screen, only this button is checked and the others are not touched.
            if ((screen = this.findAncestorScreen()) != null) {
                // clear the other buttons of the same group
                Vector buttons = new Vector();
                // This gathers the screen's elements of kind 16, the value getKind here returns;
                // the cast below depends on that.
                screen.collectByKind(buttons, 16);

                for (int i = buttons.size() - 1; i >= 0; --i) {
                    RadioButton button;
                    if ((button = (RadioButton) buttons.elementAt(i)).index == this.index) {
                        // This also unchecks this button, which is checked again just after.
                        button.checked = false;
                    }
                }
            }

            this.checked = true;
        }

        // activate() returns false whether or not the selection changed.
        return false;
    }

    public final Integer getSelectedValue() {
        ItemContainer screen;
        if ((screen = this.findAncestorScreen()) == null) {
            return null;
        } else {
            Vector buttons = new Vector();
            screen.collectByKind(buttons, 16);

            for (int i = buttons.size() - 1; i >= 0; --i) {
                RadioButton button;
                if ((button = (RadioButton) buttons.elementAt(i)).index == this.index && button.checked) {
                    // Searching from the end, the first checked member of the group wins; null
                    // means none of the group is checked.
                    return UMidlet.boxInteger(button.optionValue);
                }
            }

            return null;
        }
    }
}
