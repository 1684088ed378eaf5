/*
 * A menu screen whose Frame items sit in rows and are moved through with arrow key codes that wrap
 * around both rows and columns. setLabels installs a left and a right soft key. When an item
 * changes, or the left key selects the cursor item, the item's text is appended to a text box
 * registered through setCallback, which is then activated and forgotten. A static table maps keys
 * to screens for reuse.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public final class MenuScreen extends ScreenView implements ChangeListener {
	private static final Hashtable screensByKey = new Hashtable();
	private MenuAction leftLabel;
	private MenuAction rightLabel;
	private Command actionCommand;
	private TextBoxBase pendingCallback;

	public static void clearScreens() {
		screensByKey.clear();
	}

	public static MenuScreen findScreen(final Object key) {
		return (MenuScreen) screensByKey.get(key);
	}

	public static void registerScreen(Object key, MenuScreen screen) {
		screensByKey.put(key, screen);
	}

	public MenuScreen(final Theme style, final int color) {
		super(style, color, Integer.MAX_VALUE, (byte) 2, false);
		setPopupItems(null);
	}
	
	public final void setLabels(final String leftText, final String rightText, final String actionText) {
		leftLabel = new MenuAction(0, leftText, this, null);
		rightLabel = new MenuAction(0, rightText, this, null);
		actionCommand = new Command(actionText, Command.STOP, 3);
			PopupMenu leftItem = new PopupMenu(this.display, "", 1, 1);
			PopupMenu rightItem = new PopupMenu(this.display, "", 1, 2);
		leftItem.addItem(leftLabel);
		rightItem.addItem(rightLabel);
		super.setSoftKeyItem(rightItem);
		super.setSoftKeyItem(leftItem);
	}
	
	public final Command getActionCommand() {
		return actionCommand;
	}

	public final void addItem(final String label, final String key, int x, int y, int width, int height) {
		final Frame frame = new Frame(null, display, label, key, x, y, width, height, width, height);
		frame.setChangeListener(this);
		appendItem(frame);
	}
	
	/**
	 * Row and column wrap around by modulo; with 3 rows, moving up from row 0 gives (0-1+3)%3 = 2.
	 * The column is wrapped against the target row's length, so column 4 moving to a row of 3
	 * items lands on column 1. An empty target row clears the cursor.
	 */
	private void moveFocus(final int dirX, final int dirY) {
		if (cursorItem == null) cursorItem = getFirstItem();
		final int[] coords = findItemIndex(cursorItem, false);
		if (coords == null) return;
		final int row = coords[0];
		final int col = coords[1];

		final TextLine line = getRow((row+dirY+lines.size()) % lines.size());
		if (line.isEmpty()) this.setCursorAndUpdate(null);
		else this.setCursorAndUpdate(line.getItem((col+dirX+line.getItemCount())%line.getItemCount()));
	}
	
	/**
	 * Horizontal moves return 0, while vertical moves return the key code itself; other codes go
	 * to ScreenView.
	 */
	public final int processKey(final int keyCode) {
		switch (keyCode) {
			case 4:
				moveFocus(1, 0);
				return 0;

			case 3:
				moveFocus(-1, 0);
				return 0;
			
			case 5:
				moveFocus(0, -1);
				return keyCode;

			case 6:
				moveFocus(0, 1);
				return keyCode;
		}
		return super.processKey(keyCode);
	}

	public final void onChange(final Widget widget) {
		Widget.mainCanvas.repaint();
		final Frame frame = (Frame) widget;
		final String text = frame.getText();
		// The callback is cleared after one delivery, so later changes do not append text again.
		if (this.pendingCallback != null) {
			this.pendingCallback.appendText(text);
			this.pendingCallback.activate();
			this.pendingCallback = null;
		}
	}
	
	public final void onCommand(final MenuAction action) {
		// The left soft key acts as select on the cursor item; the right one only repaints.
		if (action == this.leftLabel) {
			if (cursorItem != null) onChange(cursorItem);
			else Widget.mainCanvas.repaint();
		} 
		else if (action == this.rightLabel) {
			Widget.mainCanvas.repaint();
		}
	}

	/**
	 * The text box is filled by the next onChange, which happens when an item changes or the left
	 * key is pressed.
	 */
	public final void setCallback(final TextBoxBase textInput) {
		this.pendingCallback = textInput;
		Widget.mainCanvas.show(this);
	}
}
