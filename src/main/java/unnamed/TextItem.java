/*
 * Draws a single line of text in one font and colour, and lets a tagged run act as a selectable
 * link. Items can be chained through children, and focus and activation walk down the first-child
 * chain to the item that carries a tag. Bit 16777216 of color marks a highlight: focusGained sets
 * it, focusLost clears it, and paint then fills the item with a theme colour behind the text. The
 * static fastPath, chosen by updateFastFlag or setFastMode, decides whether create builds a
 * BufferedTextItem instead.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public class TextItem extends ModelWidget implements Scriptable
{
    private static boolean fastPath = false;
    protected Font textFont;
    protected String text;
    protected int color;
    private String tag;
    private TextItem[] children;
    public static String capabilityFlag = "?";

    protected TextItem(TextLayout model, Theme display, String value, int fgColor, Font f)
    {
        super(model);
        this.text = value;
        // Only the 24 RGB bits are kept, so the highlight bit starts clear.
        this.color = fgColor & 16777215;
        this.textFont = f;
        this.display = display;
        // Width and height are measured from the initial text and font.
        this.width = f.stringWidth(value);
        this.height = f.getHeight();
    }

    public static TextItem create(TextLayout model, Theme display, String value, int fgColor, Font f)
    {
        // Chooses the BufferedTextItem subclass when fastPath was switched on by updateFastFlag or
        // setFastMode.
        return fastPath ? new BufferedTextItem(model, display, value, fgColor, f) : new TextItem(model, display, value, fgColor, f);
    }

    public final void setChildren(TextItem[] children)
    {
        this.children = children;
    }

    public void paint(Graphics g, int x, int y, byte flags, ClipRect clip)
    {
        // A highlighted item gets a background fill from theme value 11 before its text is drawn.
        if ((this.color & 16777216) != 0)
        {
            g.setColor(this.display.getValue(11));
            g.fillRect(x, y, this.width, this.height);
        }

        g.setFont(this.textFont);
        // Graphics.setColor ignores the high byte, so the highlight bit does not change the text
        // colour.
        g.setColor(this.color);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so y + height is the text's bottom edge.
        g.drawString(this.text, x, y + this.height, 36);
    }

    public final boolean isSelectable()
    {
        return this.tag != null;
    }

    public final int processKey(int key)
    {
        return key;
    }

    public final void setTag(String tag)
    {
        this.tag = tag;
    }

    public final String getTag()
    {
        return this.tag;
    }

    public void setText(String s)
    {
        this.text = s;
    }

    public final void focusGained()
    {
        TextItem el;
        // Follows children[0] until an item with a tag is found; if the chain ends first, nothing
        // is highlighted.
        for (el = this; el.tag == null; el = el.children[0])
        {
            if (el.children == null)
            {
                return;
            }
        }

        el.color |= 16777216;

        if (el.children != null)
        {
            // Children from index 1 are marked as well; children[0] is not.
            for (int i = 1; i < el.children.length; ++i)
            {
                el.children[i].color |= 16777216;
            }
        }
    }

    public final void focusLost()
    {
        TextItem el;
        for (el = this; el.tag == null; el = el.children[0])
        {
            if (el.children == null)
            {
                return;
            }
        }

        el.color &= -16777217;

        if (el.children != null)
        {
            for (int i = 1; i < el.children.length; ++i)
            {
                // Uses XOR, not a clear, so this toggles the bit; it only clears children that
                // focusGained highlighted.
                el.children[i].color ^= 16777216;
            }
        }
    }

    public final boolean activate()
    {
        TextItem el = null;

        if (this.tag != null)
        {
            el = this;
        }
        else if (this.children != null)
        {
            el = this.children[0];
        }

        // Notifies the listener only when no sticky tooltip was shown instead; always reports false
        // either way.
        if (el != null && !showStickyTooltip(el))
        {
            this.notifyListener(el);
        }

        return false;
    }

    public final int getKind()
    {
        return 3;
    }

    public final int getFocusBottom()
    {
        return 0;
    }

    public final int getFocusTop()
    {
        return this.height;
    }

    public String toString()
    {
        return super.toString();
    }

    protected final boolean hitTest(int x, int y)
    {
        // The bounds are inclusive here, so x == width still counts as a hit.
        return (this.tag != null || this.children != null) && x >= 0 && x <= this.width && y >= 0 && y <= this.height;
    }

    /**
     * Selection is by hashCode only. The setters return null, and an unknown hash throws
     * IllegalArgumentException.
     */
    public final Object invoke(ScriptRunner runnerObj, String name, int hashCode, Node[] argArray)
    {
        switch (hashCode)
        {
            case 1589433776:
                return this.text;

            case -768728284:
                this.setText(argArray[0].evaluate(runnerObj).toString());
                break;

            case 1984749436:
                this.tag = argArray[0].evaluate(runnerObj).toString();
                break;

            default:
                throw new IllegalArgumentException();
        }
        return null;
    }

    public static void updateFastFlag(Graphics g)
    {
        if (UMidlet.hasDirectGraphics())
        {
            fastPath = BufferedTextItem.antiAliased;
            // capabilityFlag records the antiAliased setting before the timing test, so it can
            // read "1" even when the test later turns fastPath off.
            capabilityFlag = fastPath ? "1" : "0";

            if (fastPath)
            {
                String sample = "12345678901234567890";
                g.setColor(16777215);
                g.setFont(font);
                long time = System.currentTimeMillis();

                // Draws the sample 100 times; finishing in under 150 ms turns fastPath back off.
                for (int i = 0; i < 100; ++i)
                {
                    g.drawString(sample, 0, 0, 0);
                }

                long elapsed = System.currentTimeMillis() - time;

                if (elapsed < 150L)
                {
                    fastPath = false;
                }
            }
        }
        else
        {
            fastPath = false;
        }
    }

    /**
     * fastPath needs direct graphics and a true mode. With force it is then always on; otherwise
     * it follows BufferedTextItem.antiAliased. A false mode turns it off.
     */
    public static void setFastMode(boolean mode, boolean force)
    {
        if (mode && UMidlet.hasDirectGraphics())
        {
            if (force)
            {
                fastPath = true;
            }
            else
            {
                fastPath = BufferedTextItem.antiAliased;
            }
        }
        else
        {
            fastPath = false;
        }
    }

    public static boolean isFastMode()
    {
        return fastPath;
    }
}
