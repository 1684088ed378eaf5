/*
 * Exposes script functions that act on a ScreenView and the main canvas. invoke chooses the
 * function from nameHash alone and resolves the argument nodes through the ScriptRunner. It then
 * changes the host, the canvas or the runner's drawables, or returns a value to the script. Most
 * functions return null, and an unknown hash throws IllegalArgumentException.
 */
package unnamed;

import uclient.Main.UMidlet;

public final class WidgetScriptBridge implements Scriptable 
{
	private ScreenView host;

	public WidgetScriptBridge(ScreenView host) 
	{
		this.host = host;
	}

	public final ScreenView getHost() 
	{
		return this.host;
	}

	public final Object invoke(ScriptRunner ctx, String funcName, int nameHash, Node[] arguments) 
	{
		switch (nameHash) 
		{
			case -1888735685:
				// The first argument is resolved and turned into a string to name the sound.
				ResourceCache.getInstance().playSound(ctx.resolve(arguments[0]).toString());
				return null;
			case -1675005045:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				String imageName = ctx.resolve(arguments[1]).toString();
				Widget item;
				// Items that are not a Frame are left unchanged, without error.
				if((item = this.host.findByTag(id.intValue(), true)) instanceof Frame) 
				{
					((Frame)item).setImageName(imageName);
				}
				return null;
			}
			case -1640390027:
				// The flag is true only when the second argument equals UMidlet.TRUE_BOOL; any
				// other value means false.
				this.host.toggleSavedItem((Integer)ctx.resolve(arguments[0]), UMidlet.TRUE_BOOL.equals(ctx.resolve(arguments[1])));
				return null;
			case -1537808036:
				this.addWidget((Widget)ctx.resolve(arguments[0]));
				return null;
			case -1326942519:
				// Lays out the canvas's current view, which need not be the host.
				Widget.mainCanvas.current.reflow();
				return null;
			case -854820401:
				// The drawing cases differ only in the Decoration kind. Every argument is resolved
				// in order first.
				ctx.addDrawable(new Decoration((byte)6, evaluateArgs(ctx, arguments)));
				return null;
			case -827125928:
				ctx.addDrawable(new Decoration((byte)1, evaluateArgs(ctx, arguments)));
				return null;
			case -826951352:
				ctx.addDrawable(new Decoration((byte)3, evaluateArgs(ctx, arguments)));
				return null;
			case -729134585:
				ctx.addDrawable(new Decoration((byte)4, evaluateArgs(ctx, arguments)));
				return null;
			case -514107969:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				String imageName = ctx.resolve(arguments[1]).toString();
				String label = ctx.resolve(arguments[2]).toString();
				Frame frame;
				(frame = new Frame(null, this.themeOrDefault(), imageName, label, 0, 0, 23, 23, 23, 23)).setIndex(id.intValue());
				return frame;
			}
			case 92899676:
				// With one argument the second parameter of showMessage is 0; any other count
				// reads the second argument as an Integer.
				if (arguments.length == 1) 
				{
					Widget.mainCanvas.showMessage(ctx.resolve(arguments[0]).toString(), 0, null, null);
				} 
				else 
				{
					Widget.mainCanvas.showMessage(ctx.resolve(arguments[0]).toString(), ((Integer)ctx.resolve(arguments[1])).intValue(), null, null);
				}

				return null;
			case 854034:
			{
				String text = ctx.resolve(arguments[0]).toString();
				// The text becomes a TextItem placed on its own row of the host.
				this.addWidget(TextItem.create(null, this.themeOrDefault(), text, 0, Widget.font));
				return null;
			}
			case 451310959:
				UMidlet.display.vibrate((Integer)ctx.resolve(arguments[0]));
				return null;
			case 951117504:
			{
				Button yesOption;
				(yesOption = new Button(this.host.getDisplay(), UMidlet.langStrings[8], 0, 100)).setText("confirm:" + ctx.resolve(arguments[1]).toString());
				Button noOption;
				(noOption = new Button(this.host.getDisplay(), UMidlet.langStrings[2], 0, 100)).setText("confirm:" + ctx.resolve(arguments[2]).toString());
				Button[] options = new Button[]{yesOption, noOption};
				ScreenView dialog;
				(dialog = Widget.mainCanvas.showDialog(ctx.resolve(arguments[0]).toString(), 0, options, null)).setOverlay(ctx);
				Widget.mainCanvas.show(dialog);
				return null;
			}
			case 1389555745:
				ctx.addDrawable(new Decoration((byte)2, evaluateArgs(ctx, arguments)));
				return null;
			case 1392317846:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				this.host.selectItem(id);
				return null;
			}
			case 1473578506:
				// Returns the popup item height as a boxed Integer.
				return UMidlet.boxInteger(PopupMenu.getItemHeight());
			case 1875222623:
				ctx.clearDrawables();
				return null;
			case 1912970862:
				ctx.addDrawable(new Decoration((byte)5, evaluateArgs(ctx, arguments)));
				return null;
			case 1950456678:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				Widget item;
				// A missing item yields NullValue.INSTANCE rather than null.
				return (item = this.host.findByTag(id.intValue(), true)) != null ? item : NullValue.INSTANCE;
			}
			default:
				throw new IllegalArgumentException();
		}
	}

	private static Object[] evaluateArgs(ScriptRunner ctx, Node[] arguments) 
	{
		// The result holds one value per argument node at the same position; an empty argument
		// array gives an empty result.
		Object[] values = new Object[arguments.length];

		for (int i = 0; i < arguments.length; ++i) 
		{
			values[i] = ctx.resolve(arguments[i]);
		}

		return values;
	}

	private Theme themeOrDefault() 
	{
		// Falls back to Theme.defaultInstance when the host has no theme.
		if(this.host.getDisplay() != null)
		{
			return this.host.getDisplay();
		}
		else
		{
			return Theme.defaultInstance;
		}
	}

	/**
	 * Each widget gets its own TextLine appended to the host's entries, with the host as its
	 * parent; the host is laid out again so the row shows.
	 */
	private void addWidget(Widget item) 
	{
		TextLine entry;
		(entry = new TextLine((byte)0, true)).addItem(item);
		item.setParent(this.host);
	    this.host.getLines().addElement(entry);
		this.host.invalidate();
	}
}
