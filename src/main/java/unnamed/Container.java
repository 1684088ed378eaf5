/*
 * Holds child elements in ten layers and draws them, along with an optional text label and shape
 * decorations, on top of either a filled background or an off-screen image buffer. Scripts drive
 * it through invoke, which picks an action by the hash of the method name, while paint and
 * dispatchPointer walk the layers. While a buffer exists, new decorations and added children are
 * drawn into it once, not kept, so they can't be cleared or removed later. Pointer events travel
 * down to the topmost visible child container that has handlers and contains the point; otherwise
 * this container runs its own named action or handler.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import uclient.Main.UMidlet;

/**
	A scriptable element that holds child elements in layers and can draw
	decorations, either directly or into an off-screen buffer.
*/
public final class Container extends Element implements Scriptable {
		private Hashtable idIndex;
		private Image buffer;
		private Graphics bufferGraphics;
		private Vector[] layers = new Vector[10];
		private int backgroundColor = -1;
		private Vector decorations;
		private String actionName;
		private ScriptFunction onPress;
		private ScriptFunction onRelease;
		private ScriptFunction onHold;
	private StyledLabel textLabel;
	/**
		Only containers with this flag set receive pointer events from their parent.
	*/
	private boolean hasHandlers = false;
		
	public Container(final int width, final int height) {
		this.x = width;
		this.y = height;
	}
		
	public Container(final Object id, final int width, final int height) {
		this.id = id;
		this.x = width;
		this.y = height;
	}
		
	public Container(final int x, final int y, final int width, final int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
		
	public Container(final Object id, final int x, final int y, final int width, final int height) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * The incoming x and y are the parent's offset; adding this container's position gives its
	 * absolute origin. A buffer, when present, replaces the background fill. Layers are painted
	 * from index 0 up, so children in higher layers and later-added children end up on top, and
	 * any child whose rectangle misses the clip is skipped.
	 */
	public final void paint(final Graphics g, int x, int y, final ClipRect clipRect) {
		x += this.x;
		y += this.y;
		if (buffer != null) g.drawImage(buffer, x, y, 0);
		else if (backgroundColor >= 0) {
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);
		}
		for (int i = 0; i < layers.length; i++) if (layers[i] != null) {
			final Vector layer = layers[i];
			for (int j = 0; j < layer.size(); j++) {
				final int tx, ty;
				final Element child = (Element) layer.elementAt(j);
				if (!child.visible) continue;
				// Relative children are offset by this container's origin; other children get a
				// zero offset.
				if (child.relative) {
					tx = x;
					ty = y;
				}
				else {
					tx = 0;
					ty = 0;
				}
				// Call paint on Containers and widgets
				if (clipRect.intersects(tx + child.x, ty + child.y, child.width, child.height)) {
					child.paint(g, tx, ty, clipRect);
				}
			}
		}
		if (textLabel != null) textLabel.paint(g, x, y, (byte) 0, clipRect);
		if (decorations != null) for (int i = 0; i < decorations.size(); i++) ((Decoration) decorations.elementAt(i)).paint(g, x, y);
	}
	
	/**
	 * obj.layer must be between 0 and 9, since it indexes the layers array directly. Adding a
	 * second child with the same id replaces the earlier one in idIndex, but both children stay in
	 * their layer.
	 */
	public final void addChild(final Element obj) {
		if (layers[obj.layer] == null) layers[obj.layer] = new Vector();
		layers[obj.layer].addElement(obj);
		if (obj.id != null) {
			if (idIndex == null) idIndex = new Hashtable();
			idIndex.put(obj.id, obj);
		}
		obj.parent = this;
	}
	
	public final Element getChild(final Object id) {
		if (idIndex != null) return (Element) idIndex.get(id);
		else return null;
	}

	/**
	 * Vector.setElementAt throws unless index is below the layer's current size, so it can only
	 * replace an existing child, never append. The replaced element keeps its parent, and idIndex
	 * is not updated.
	 */
	public final void setChildAt(final Element obj, final int index) {
		if (layers[obj.layer] == null) layers[obj.layer] = new Vector();
		layers[obj.layer].setElementAt(obj, index);
		obj.parent = this;
	}
		
	/**
	 * The child's layer must already hold a Vector, which addChild and setChildAt create; the
	 * child's parent field is left unchanged.
	 */
	public final void removeChild(final Element obj) {
		layers[obj.layer].removeElement(obj);
		// idIndex is created only when a child with an id is added; a child placed by setChildAt
		// may have an id while idIndex is still null.
		if (obj.id != null && idIndex != null) idIndex.remove(obj.id);
	}
		
	public final void clearChildren() {
		for (int i = 0; i < layers.length; i++) layers[i] = null;
		if (idIndex != null) idIndex.clear();
	}
	
	/**
	 * Searches from the top layer and the last-added child downward, so the hit goes to whatever
	 * is drawn on top. Only visible Containers with hasHandlers are considered, and the bounds
	 * test includes the right and bottom edges. The first hit handles the event and returns its
	 * result, and this container's own handlers are not run.
	 */
	public final boolean dispatchPointer(final ScriptRunner scriptRunner, final int state, final int px, final int py, final int x, final int y) {
		for (int i = layers.length-1; i >= 0; i--) {
			if (layers[i] == null) continue;
			final Vector layer = layers[i];
			for (int j = layer.size()-1; j >= 0; j--) {
				final int pointX, pointY;
				final Element child = (Element) layer.elementAt(j);
				final boolean takesPointer = child instanceof Container && child.visible && ((Container)child).hasHandlers;
				if (!takesPointer) continue;
				if (child.relative) {
					pointX = px - this.x;
					pointY = py - this.y;
				}
				else {
					pointX = x;
					pointY = y;
				}
				if (child.x <= pointX && pointX <= child.x + child.width && child.y <= pointY && pointY <= child.y + child.height)
					return child.dispatchPointer(scriptRunner, state, pointX, pointY, x, y);
			}
		}
		try {
			if (actionName != null) {
				// A named action takes precedence over onPress, onHold and onRelease and is called
				// for every state. It receives the point relative to this container: px 50 with x
				// 20 gives 30.
				final Object[] args = new Object[]{UMidlet.boxInteger(px-this.x), UMidlet.boxInteger(py-this.y)};
				scriptRunner.callWithArgs(this, actionName, args);
				return true;
			}
			final Slot[] args = new Slot[]{ScriptRunner.smallValue(px-this.x), ScriptRunner.smallValue(py-this.y)};
			// Every path returns true, even when no handler is set; only an exception from the
			// script call gives false.
			switch (state) {
				case 1:
					if (onPress != null) onPress.invoke(scriptRunner, this, args);
					return true;
				case 2:
					if (onHold != null) onHold.invoke(scriptRunner, this, args);
					break;
				case 3:
					if (onRelease != null) onRelease.invoke(scriptRunner, this, args);
					return true;
				default:
					return true;
			}
			return true;
		}
		catch (final Exception e) {
			return false;
		}
	}

	public final void setX(final int x) {
		this.x = x;
	}
	public final void setY(final int y) {
		this.y = y;
	}

	/**
	 * Without a buffer, the decoration is stored and redrawn on every paint. With a buffer, it is
	 * drawn into the image immediately and then dropped.
	 */
	private void addDecoration(final Decoration decoration) {
		if (buffer == null) {
			if (decorations == null) decorations = new Vector();
			decorations.addElement(decoration);
		}
		else decoration.paint(bufferGraphics);
	}
	/**
	 * The name argument is not used; only nameHash selects the case. An unknown hash throws
	 * IllegalArgumentException, and an argument of the wrong type fails its cast.
	 */
	public final Object invoke(final ScriptRunner scriptRunner, final String name, final int nameHash, final Node[] args) {
		// Cases are the hash codes of the script method names
		switch (nameHash) {
			case 3526710:// setX
				x = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				return null;
			case 3526711:// setY
				y = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				return null;
			case 3415258:// onUp
				onRelease = (ScriptFunction) args[0].evaluate(scriptRunner);
				hasHandlers = true;
				return null;
			// The buffer is sized to the current width and height, and later setWidth or setHeight
			// calls do not resize it. Children already in the layers are still painted over it.
			case -1071426792:// enable drawing buffer
				buffer = Image.createImage(width, height);
				bufferGraphics = buffer.getGraphics();
				backgroundColor = 0xffffff;
				return null;
			case -854820401:// fillArc
				addDecoration(new Decoration((byte) 6, evaluateArgs(scriptRunner, args)));
				return null;
			// backgroundColor keeps its value, so after a buffer has been enabled the container
			// falls back to a white fill.
			case -1329142020:// disable drawing buffer
				buffer = null;
				return null;
			case -827125928:// drawLine
				addDecoration(new Decoration((byte) 1, evaluateArgs(scriptRunner, args)));
				return null;
			case 1875222623:// clear decorations, or outline the drawing buffer
				if (buffer == null) decorations = null;
				else bufferGraphics.drawRect(0, 0, width, height);
				return null;

			case 182549637:// enable or disable pointer handling
				// Compares by reference, so only the TRUE_BOOL instance enables handling; any
				// other value disables it.
				if (args[0].evaluate(scriptRunner) == UMidlet.TRUE_BOOL) this.hasHandlers = true;
				else this.hasHandlers = false;
				return null;


			case -1349761029:// set the named action called on pointer events
				actionName = args[0].evaluate(scriptRunner).toString();
				hasHandlers = true;
				return null;
				
			case -1013139888:// onMove
				onHold = (ScriptFunction) args[0].evaluate(scriptRunner);
				hasHandlers = true;
				return null;
				
			case -1339721308:// onPress
				onPress = (ScriptFunction) args[0].evaluate(scriptRunner);
				hasHandlers = true;
				return null;
				
			case 1282345597:// clear children
				clearChildren();
				return null;
				
			case 1912970862:// drawArc
				addDecoration(new Decoration((byte) 5, evaluateArgs(scriptRunner, args)));
				return null;

			case 96417:// add
				// With a buffer, the child is painted once into the image and never added, so get
				// and remove cannot reach it. The pooled clip rect is recycled even if paint
				// throws.
				final Element child = (Element) args[0].evaluate(scriptRunner);
				if (buffer == null) addChild(child);
				else {
					final ClipRect clipRect = ClipRect.obtain(0, 0, width, height);
					try {
						child.paint(bufferGraphics, 0, 0, clipRect);
					}
					finally {
						ClipRect.recycle(clipRect);
					}
				}
				return null;
				
			case -934610812:// remove
				removeChild((Element)args[0].evaluate(scriptRunner));
				return null;
				
			case 1389555745:
				addDecoration(new Decoration((byte) 2, evaluateArgs(scriptRunner, args)));
				return null;
				
			case 260368425:// setHeight
				height = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				return null;
				
			case -775196504:// set background colour (negative = none)
				backgroundColor = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				return null;
				
			case -1180125369:// visibility
				if (visible) return UMidlet.TRUE_BOOL;
				return UMidlet.FALSE_BOOL;

			case 1984957055:// set visibility
				visible = ((Boolean)args[0].evaluate(scriptRunner)).booleanValue();
				return null;

			case 98245361:// getID
				return id;

			case 109327613:// setID
				// Returns the new id. A parent's idIndex still holds this container under its old
				// id.
				return id = args[0].evaluate(scriptRunner);

			case 543052713:// set whether the position is relative to the parent
				if (args[0].evaluate(scriptRunner) == UMidlet.TRUE_BOOL) relative = true;
				else relative = false;
				return null;

			case -729134585:// fillRect
				addDecoration(new Decoration((byte) 4, evaluateArgs(scriptRunner, args)));
				return null;
				
			case 1984984239:// setText
				// The three-argument form builds a new label at the current width. The
				// one-argument form clears the label for NullValue and otherwise expects a
				// StyledLabel.
				if (args.length == 3) {
					final String text = args[0].evaluate(scriptRunner).toString();
					final String font = args[1].evaluate(scriptRunner).toString();
					final int alignment = ((Integer)args[2].evaluate(scriptRunner)).intValue();
					textLabel = new StyledLabel(Theme.defaultInstance, width, font, text, (byte)alignment, null, false);
				}
				else {
					final Object value = args[0].evaluate(scriptRunner);
					if (NullValue.INSTANCE.equals(value)) this.textLabel = null;
					else this.textLabel = (StyledLabel) value;
				}
				return null;
				
			case -826951352:// drawRect
				addDecoration(new Decoration((byte) 3, evaluateArgs(scriptRunner, args)));
				return null;
				
			case 1397462543:// setLayer
				byte layer = (byte)((Integer)args[0].evaluate(scriptRunner)).intValue();
				// The removal must happen before the layer changes, because removeChild finds the
				// Vector through this.layer. Re-adding puts the container at the end of its new
				// layer, which must be between 0 and 9.
				if (parent != null) {
					parent.removeChild(this);
					this.layer = layer;
					parent.addChild(this);
				}
				else this.layer = layer;
				return null;
				
			case 474985501:// getHeight
				return UMidlet.boxInteger(height);
				
			case 1407839876:// setWidth
				width = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				return null;

			case 102230:// get
				return getChild(args[0].evaluate(scriptRunner));

			case 113762:// set
				setChildAt((Element)args[0].evaluate(scriptRunner), ((Integer)args[1].evaluate(scriptRunner)).intValue());
				return null;

			case 3169218:// getX
				return UMidlet.boxInteger(getX());

			case 3169219:// getY
				return UMidlet.boxInteger(getY());

			case 1968952336:// getWidth
				return UMidlet.boxInteger(width);
				
			case 1966081797:// text height
				// Requires a label set through setText.
				return UMidlet.boxInteger(textLabel.getHeight());
				
			case 1966081812:// text width
				return UMidlet.boxInteger(textLabel.getWidth());

			case -75694436:// convert x to absolute
				int x = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				Container container = this;
				// Offsets are added up the parent chain while each container is relative; the
				// first non-relative container's offset is the last added. Example: 5 in a child
				// at x 10 inside a parent at x 20 gives 35 when the child is relative.
				do x += container.x;
				while (container.relative && ((container = container.parent) != null));
				return UMidlet.boxInteger(x);
				
			case -75694435:// convert y to absolute
				// Same walk as the x conversion, applied to the y offsets.
				int y = ((Integer)args[0].evaluate(scriptRunner)).intValue();
				container = this;
				do y += container.y;
				while (container.relative && ((container = container.parent) != null));
				return UMidlet.boxInteger(y);
				
			case 1970778164:// background colour
				return UMidlet.boxInteger(backgroundColor);

			case 1969426795:// call the named action
				// Exceptions from the script call are discarded, so the script always gets null
				// back.
				try {
					scriptRunner.call(this, actionName);
				}
				catch (final Exception e) {}
				return null;

			case 1988127675:// layer
				return UMidlet.boxInteger(this.layer);
		}
		throw new IllegalArgumentException();
	}

	private static Object[] evaluateArgs(final ScriptRunner scriptRunner, final Node[] argSrc) {
		final Object[] args = new Object[argSrc.length];
		for (int i = 0; i < argSrc.length; i++) args[i] = argSrc[i].evaluate(scriptRunner);
		return args;
	}
}
