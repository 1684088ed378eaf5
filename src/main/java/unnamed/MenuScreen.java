package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public final class MenuScreen extends ScreenView implements Attachable {
	private static final Hashtable screensByKey = new Hashtable();
	private Action leftLabel;
	private Action rightLabel;
	private Command actionCommand;
	private TextBoxBase pendingCallback;

	public static void resetIdleTimer() {
		// Clears every registered screen despite the name.
		screensByKey.clear();
	}

	public static MenuScreen findScreen(final Object key) {
		return (MenuScreen) screensByKey.get(key);
	}

	public static void registerScreen(Object key, MenuScreen screen) {
		screensByKey.put(key, screen);
	}

	public MenuScreen(final Style style, final int color) {
		super(style, color, Integer.MAX_VALUE, (byte) 2, false);
		setPopupItems(null);
	}
	
	public final void setLabels(final String leftText, final String rightText, final String actionText) {
		leftLabel = new Action(0, leftText, this, null);
		rightLabel = new Action(0, rightText, this, null);
		actionCommand = new Command(actionText, Command.STOP, 3);
			Resources leftItem = new Resources(this.style, "", 1, 1);
			Resources rightItem = new Resources(this.style, "", 1, 2);
		leftItem.setAction(leftLabel);
		rightItem.setAction(rightLabel);
		super.setSoftKeyItem(rightItem);
		super.setSoftKeyItem(leftItem);
	}
	
	public final Command getActionCommand() {
		return actionCommand;
	}

	public final void addItem(final String label, final String key, int x, int y, int width, int height) {
		final Frame page = new Frame(null, style, label, key, x, y, width, height, width, height);
		page.attach(this);
		addFrame(page);
	}
	
	private void moveFocus(final int dirX, final int dirY) {
		if (cursorItem == null) cursorItem = getFirstItem();
		final int[] coords = findPosition(cursorItem, false);
		if (coords == null) return;
		final int row = coords[0];
		final int col = coords[1];

		// Rows wrap around; adding lines.size() keeps the index non-negative when moving up from
		// row 0.
		final TextLine line = getLine((row+dirY+lines.size()) % lines.size());
		if (line.isEmpty()) this.moveCursorTo(null);
		else this.moveCursorTo(line.getItem((col+dirX+line.getItemCount())%line.getItemCount()));
	}
	
	public final int mapPosition(final int i) {
		switch (i) {
			// Horizontal moves return 0; vertical moves return the original code.
			case 4:
				moveFocus(1, 0);
				return 0;

			case 3:
				moveFocus(-1, 0);
				return 0;
			
			case 5:
				moveFocus(0, -1);
				return i;

			case 6:
				moveFocus(0, 1);
				return i;
		}
		return super.mapPosition(i);
	}

	public final void attach(final Widget widget) {
		Widget.mainCanvas.repaint();
		final Frame frame = (Frame) widget;
		final String text = frame.getText();
		// The pending text box gets the chosen frame's text once, is dismissed, and is then
		// cleared so later selections do not reach it.
		if (this.pendingCallback != null) {
			this.pendingCallback.setText(text);
			this.pendingCallback.dismiss();
			this.pendingCallback = null;
		}
	}
	
	public final void setStatus(final Action action) {
		if (action == this.leftLabel) {
			// The left label selects the focused item; with no focused item the screen is only
			// repainted.
			if (cursorItem != null) attach(cursorItem);
			else Widget.mainCanvas.repaint();
		} 
		else if (action == this.rightLabel) {
			Widget.mainCanvas.repaint();
		}
	}

	public final void setCallback(final TextBoxBase textInput) {
		this.pendingCallback = textInput;
		Widget.mainCanvas.setChangeListener(this);
	}
}
