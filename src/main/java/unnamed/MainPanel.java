/*
 * Hosts a Container named "mainFrame" that fills the panel and exposes it to scripts. invoke
 * dispatches script calls by hash code to read or move the frame, to add, remove, find, place or
 * clear children, to report size and to forward pointer events. paint draws the frame clipped to
 * the panel. Pointer input goes to the frame together with the screen's overlay runner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class MainPanel extends Widget implements Scriptable
{
    private Container frame;

    public MainPanel(int w, int h)
    {
        super(w, h);
        this.frame = new Container("mainFrame", 0, 0, (short) w, (short) h);
    }

    public final void paint(Graphics g, int x, int y, byte flags, ClipRect clip)
    {
        // The narrowed clip limits the drawing, while the frame itself is handed the caller's clip
        // object.
        final ClipRect narrowed = clip.intersect(x, y, this.width, this.height);
        narrowed.applyClip(g);

        try
        {
            // Exceptions from the frame's painting are swallowed so that the caller's clip is
            // always restored.
            this.frame.paint(g, x, y, clip);
        }
        catch (Exception e)
        {

        }

        clip.applyClip(g);
        ClipRect.recycle(narrowed);
    }

    private void dispatchPointer(int type, int x, int y)
    {
        // The same point is passed twice to the frame's dispatchPointer.
        ScriptRunner r = findAncestorScreen().getOverlay();
        this.frame.dispatchPointer(r, type, x, y, x, y);
    }

    public final int getKind()
    {
        return 18;
    }

    public final Object invoke(ScriptRunner runnerObj, String name, int hashCode, Node[] argArray)
    {
        // Only the hashCode argument selects the call; name is not read, and an unknown hash
        // throws IllegalArgumentException. Arguments cast to Integer must evaluate to an Integer,
        // or a ClassCastException follows.
        switch (hashCode)
        {
            case -1331417355:
                return UMidlet.boxInteger(this.frame.getX());
            case -1331417354:
                return UMidlet.boxInteger(this.frame.getY());

            case -934610812:
                this.frame.removeChild((Element) argArray[0].evaluate(runnerObj));
                return null;

            case -283783042:
                return this.frame;
            case 96417:
                this.frame.addChild((Element) argArray[0].evaluate(runnerObj));
                return null;

            case 102230:
                Element el = this.frame.getChild(argArray[0].evaluate(runnerObj));

                // A missing child comes back as NullValue.INSTANCE rather than null.
                if (el != null)
                    return el;
                else
                    return NullValue.INSTANCE;

            case 113762:
                this.frame.setChildAt((Element) argArray[0].evaluate(runnerObj), ((Integer) argArray[1].evaluate(runnerObj)).intValue());
                return null;

            case 1968952336:
                return UMidlet.boxInteger(this.getWidth());

            case 474985501:
                return UMidlet.boxInteger(this.getHeight());

            case -1126567952:
                return null;

            case 1282345597:
                this.frame.clearChildren();
                return null;

            case 1926297099:
                this.dispatchPointer(((Integer) argArray[0].evaluate(runnerObj)).intValue(), ((Integer) argArray[1].evaluate(runnerObj)).intValue(), ((Integer) argArray[2].evaluate(runnerObj)).intValue());
                return null;
            case 605387881:
                // shortValue keeps only the low 16 bits, so 70000 becomes 4464.
                this.frame.setX(((Integer) argArray[0].evaluate(runnerObj)).shortValue());
                return null;

            case 605387882:
                this.frame.setY(((Integer) argArray[0].evaluate(runnerObj)).shortValue());
                return null;

            default:
                throw new IllegalArgumentException();

        }


    }

    public final int processKey(int position)
    {
        // Unlocks this panel, then hands the key to the screen.
        this.findAncestorScreen().unlockItem();
        return this.findAncestorScreen().processKey(position);
    }

    /**
     * Every pointer event is forwarded and reported as consumed. For event types other than 2 that
     * land outside the panel, the screen's cursor is cleared when the panel has a parent.
     */
    public final boolean processPointer(int type, int x, int y)
    {
        this.dispatchPointer(type, x, y);

        if (type != 2 && !hitTest(x, y))
        {
            if (this.parent != null)
            {
                this.findAncestorScreen().setCursor(null);
            }
        }

        return true;
    }

    protected final boolean hitTest(int x, int y)
    {
        // The right and bottom bounds are exclusive, so a point at x == width is outside.
        return x >= 0 && x < this.width && y >= 0 && y < this.height;
    }
}
