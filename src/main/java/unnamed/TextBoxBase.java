/*
 * A one-line text field widget that shows its value, masked for password constraints and shortened
 * to fit, and edits it on a separate LCDUI TextBox. activate saves the current screen and shows
 * the TextBox; commandAction copies the entered text back on OK, Edit or the extra action command,
 * returns to the saved screen and may notify the listener. The extra command comes from a
 * MenuScreen looked up by actionKey, and onEvent can replace it later.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import uclient.Main.UMidlet;

public class TextBoxBase
	extends Widget
	implements CommandListener
{
	private int maxLength;
	private int flags;
	private String text;
	private String label;
	private String displayText;
	private int textWidth;
	private int style;
	private boolean bordered;
	private String actionKey;
	private Command currentCommand;

	protected TextBox textBox;
	/**
	 * Static, so it holds the screen saved by whichever field was opened last.
	 */
	private static Displayable previousDisplay;

	/**
	 * Built once from langStrings when the class loads, so those strings must be available before
	 * the class is first used.
	 */
	protected static Command OK_COMMAND;
	private static Command CANCEL_COMMAND;
	private static Command EDIT_COMMAND;

	static {
		OK_COMMAND = new Command(
			UMidlet.langStrings[3],
			Command.OK,
			1
		);

		CANCEL_COMMAND = new Command(
			UMidlet.langStrings[4],
			Command.CANCEL,
			2
		);

		EDIT_COMMAND = new Command(
			UMidlet.langStrings[25],
			Command.OK,
			1
		);
	}

	public TextBoxBase(Theme style, String defaultText, int maxLen,
		int constraints, int initWidth, int widgetStyle)
	{
		this(style, defaultText, maxLen, constraints, initWidth, widgetStyle, true, false);
	}

	public TextBoxBase(Theme style, String defaultText, int maxLen,
		int constraints, int initWidth, int widgetStyle, boolean bordered, boolean readOnly)
	{
		if (defaultText.length() > maxLen) {
			defaultText = defaultText.substring(0, maxLen);
		}

		this.bordered = bordered;

		// Example: with bordered set and Theme.maxWidth giving 10, margin is 12 and the minimum
		// width 26, so a requested width of 20 grows to 26 with textWidth 10.
		int margin = Theme.maxWidth(style.normalStyle, style.hoverStyle) +
			(bordered ? 2 : 0);
		int h = Theme.maxHeight(style.normalStyle, style.hoverStyle) +
			(bordered ? 2 : 0);

		int minWidth = margin + 4 + 10;
		if (initWidth < minWidth) {
			initWidth = minWidth;
		}

		this.width = initWidth;
		// Room for one line of text plus the background's edges and the border.
		this.height = h + font.getHeight();

		this.textWidth = initWidth - margin - 4;
		this.text = defaultText;
		this.label = defaultText;
		this.maxLength = maxLen;
		this.flags = constraints;
		this.display = style;
		this.style = widgetStyle;

		refreshDisplayText();

		textBox = new TextBox(
			UMidlet.langStrings[5],
			defaultText, maxLen,
			constraints
		);

		// A read-only field offers only Edit, which still copies the text back.
		if (readOnly) {
			textBox.addCommand(EDIT_COMMAND);
		} else {
			textBox.addCommand(OK_COMMAND);
			textBox.addCommand(CANCEL_COMMAND);
		}

		textBox.setCommandListener(this);
	}

	/**
	 * At most one extra command is attached; the previous one is removed first, and a null picker
	 * only removes it.
	 */
	private void setAction(MenuScreen picker) {
		if (currentCommand != null) {
			textBox.removeCommand(currentCommand);
			currentCommand = null;
		}

		if (picker != null) {
			currentCommand = picker.getActionCommand();
			textBox.addCommand(currentCommand);
		}
	}

	public final void setKey(String key) {
		actionKey = key;
		setAction(ResourceCache.getInstance().getDescriptor(key, this));
	}

	private void refreshDisplayText() {
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}

		// a password field masks every character
		if ((flags & TextField.PASSWORD) != 0) {
			// Masking uses the length after truncation, so there are never more stars than
			// maxLength.
			StringBuffer stars = new StringBuffer(text.length());
			for (int n = text.length(); n > 0; --n) {
				stars.append('*');
			}
			displayText = stars.toString();
		} else {
			displayText = text;
		}

		// The shown text is shortened to textWidth pixels after masking, so a masked value is
		// measured as stars.
		displayText = ellipsize(displayText, font, textWidth, false);
	}

	public void commandAction(Command cmd, Displayable source) {
		boolean notify = false;

		// Every command from the TextBox, Cancel included, closes it and restores full-screen
		// mode.
		if (source == textBox) {
			if (cmd == OK_COMMAND || cmd == currentCommand || cmd == EDIT_COMMAND) {
				text = textBox.getString();
				refreshDisplayText();
				notify = true;
			}

			UMidlet.display.setCurrent(previousDisplay);
			mainCanvas.setFullScreenMode(true);

			// The extra action runs invokeAction and suppresses the listener notification.
			if (cmd == currentCommand) {
				notify = false;
				invokeAction();
			}
		}

		// The listener is told only when bit 1 of style is set.
		if (notify && (style & 1) != 0) {
			notifyListener(this);
		}
	}

	public final boolean isReadOnly() {
		// Reads style, not the readOnly constructor flag, which only chooses the commands.
		return (style & 2) != 0;
	}

	public final boolean isMultiline() {
		return (style & 4) != 0;
	}

	public final void invokeAction() {
		MenuScreen picker = ResourceCache.getInstance().getDescriptor(actionKey, this);
		if (picker != null) {
			picker.setCallback(this);
		}
	}

	public final String getText() {
		return text;
	}

	public final String getLabel() {
		return label;
	}

	public final void appendText(String suffix) {
		text = text + suffix;
		refreshDisplayText();
	}

	/**
	 * Resets both the label and the edited text, whereas appendText changes only the text.
	 */
	public final void setLabel(String newText) {
		label = newText;
		text = label;
		refreshDisplayText();
	}

	public final void paint(Graphics g, int x, int y, byte mode, ClipRect clip) {
		int offset = bordered ? 1 : 0;
		x = x + offset;
		y = y + offset;
		int w = width - offset * 2;
		int h = height - offset * 2;

		boolean highlighted = mode != 0;

		// With both nine-patches, the text is centred vertically and indented by the wider left
		// edge; otherwise three nested rectangles are drawn over a fill and the text starts 3
		// pixels in.
		if (display.normalStyle != null && display.hoverStyle != null) {
			NinePatch bg = highlighted ? display.hoverStyle : display.normalStyle;
			bg.draw(g, x, y, w, h);

			offset = Math.max(display.normalStyle.getLeftWidth(),
							 display.hoverStyle.getLeftWidth());

			y += (h - font.getHeight()) / 2;
			x = x + offset;
		} else {
			int outer = highlighted ? display.getValue(5) : display.getValue(1);
			int mid   = highlighted ? display.getValue(6) : display.getValue(2);
			int inner = highlighted ? display.getValue(7) : display.getValue(3);
			int bg    = highlighted ? display.getValue(8) : display.getValue(4);

			g.setColor(bg);
			g.fillRect(x, y, w, h);
			g.setColor(outer);
			g.drawRect(x, y, w - 1, h - 1);
			g.setColor(mid);
			g.drawRect(x + 1, y + 1, w - 3, h - 3);
			g.setColor(inner);
			g.drawRect(x + 2, y + 2, w - 5, h - 5);

			x = x + 3;
			y = y + 3;
		}

		g.setFont(font);
		g.setColor(display.getValue(10));
		g.drawString(displayText, x + 2, y, Graphics.LEFT | Graphics.TOP);
	}

	public final boolean isSelectable() {
		return true;
	}

	public final int processKey(int keyCode) {
		return keyCode;
	}

	public final int getKind() {
		return 8;
	}

	/**
	 * Returns false after handing the display to the TextBox.
	 */
	public final boolean activate() {
		textBox.setString(text);
		previousDisplay = UMidlet.display.getCurrent();
		UMidlet.display.setCurrent(textBox);
		return false;
	}

	public final int getFocusBottom() {
		return 0;
	}

	public final int getFocusTop() {
		return height;
	}

	public final void fitToWidth(int newWidth) {
		if (width == newWidth) {
			return;
		}

		// The non-text margin stays fixed; a width that leaves no room for text is ignored.
		int margin = width - textWidth;
		if (newWidth - margin <= 0) {
			return;
		}

		textWidth = newWidth - margin;
		width = newWidth;

		refreshDisplayText();
	}

	public final int getMinWidth() {
		// Enough room for an ellipsis plus the fixed margin.
		return font.stringWidth("...") + (width - textWidth);
	}

	public final boolean hitTest(int x, int y) {
		return isInside(x, y);
	}

	public final void onEvent(int event, String target, Object data) {
		// Event 5 for this field's key delivers a new MenuScreen, whose command replaces the extra
		// one.
		if (event == 5) {
			if (target.equals(actionKey)) {
				setAction((MenuScreen) data);
			}
		}
	}
}
