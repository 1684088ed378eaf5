package unnamed;

import javax.microedition.lcdui.Graphics;

/**
	A node of the scripted scene: Containers hold Elements in layers and paint them in layer
	order. Apart from Widget: elements have a position, a layer and an id.
*/
public abstract class Element {
	public int x;
	public int y;
	public int width;
	public int height;
	public Object id;
	/** The index into the parent's layers, 0 to 9. */
	public byte layer;
	public Container parent;
	public boolean visible = true;
	/** Set: the position is relative to the parent's origin. */
	public boolean relative;

	public abstract void paint(Graphics g, int offX, int offY, ClipRect clip);

	/** Only Containers take pointer events. */
	public boolean dispatchPointer(final ScriptRunner scriptRunner, final int state, final int px, final int py, final int x, final int y) {
		// Returning false means the event was not taken.
		return false;
	}

	/**
	 * getX and getY give the stored fields, which are relative to the parent's origin when
	 * relative is set.
	 */
	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
}
