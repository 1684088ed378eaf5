package unnamed;

import uclient.Main.UMidlet;

public final class WidgetScriptBridge implements NativeFunction 
{
	private Screen host;

	public WidgetScriptBridge(Screen host) 
	{
		this.host = host;
	}

	public final Screen getHost() 
	{
		return this.host;
	}

	/**
	 * Dispatch uses nameHash alone, and funcName is not read. Arguments are taken by index without
	 * length checks, so a missing or mistyped argument throws, as does an unknown hash.
	 */
	public final Object invoke(ScriptContext ctx, String funcName, int nameHash, Expression[] arguments) 
	{
		switch (nameHash) 
		{
			case -1888735685:
				Console.getInstance().restoreFile(ctx.resolve(arguments[0]).toString());
				return null;
			case -1675005045:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				String text = ctx.resolve(arguments[1]).toString();
				Component item;
				// Items that are not a TextBox are left unchanged, without error.
				if((item = this.host.findItem(id.intValue(), true)) instanceof TextBox) 
				{
					((TextBox)item).setImageName(text);
				}
				return null;
			}
			case -1640390027:
				// Only a value equal to TRUE_BOOL counts as true.
				this.host.toggleSavedItem((Integer)ctx.resolve(arguments[0]), UMidlet.TRUE_BOOL.equals(ctx.resolve(arguments[1])));
				return null;
			case -1537808036:
				this.addWidget((Component)ctx.resolve(arguments[0]));
				return null;
			case -1326942519:
				Screen.current.refresh();
				return null;
			case -854820401:
				// The drawing cases differ only in the Command3 kind. Every argument is resolved
				// in order first.
				ctx.addDrawable(new Command3((byte)6, evaluateArgs(ctx, arguments)));
				return null;
			case -827125928:
				ctx.addDrawable(new Command3((byte)1, evaluateArgs(ctx, arguments)));
				return null;
			case -826951352:
				ctx.addDrawable(new Command3((byte)3, evaluateArgs(ctx, arguments)));
				return null;
			case -729134585:
				ctx.addDrawable(new Command3((byte)4, evaluateArgs(ctx, arguments)));
				return null;
			case -514107969:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				String text = ctx.resolve(arguments[1]).toString();
				String value = ctx.resolve(arguments[2]).toString();
				TextBox tbox;
				(tbox = new TextBox(null, this.resolveContext(), text, value, 0, 0, 23, 23, 23, 23)).setIndex(id.intValue());
				return tbox;
			}
			case 92899676:
				// With one argument, the second showMessage parameter is 0.
				if (arguments.length == 1) 
				{
					Component.mainCanvas.showMessage(ctx.resolve(arguments[0]).toString(), 0, null, null);
				} 
				else 
				{
					Component.mainCanvas.showMessage(ctx.resolve(arguments[0]).toString(), ((Integer)ctx.resolve(arguments[1])).intValue(), null, null);
				}

				return null;
			case 854034:
			{
				String text = ctx.resolve(arguments[0]).toString();
				this.addWidget(WidgetFactory.create(null, this.resolveContext(), text, 0, Component.font));
				return null;
			}
			case 451310959:
				UMidlet.display.vibrate((Integer)ctx.resolve(arguments[0]));
				return null;
			case 951117504:
			{
				// arguments[1] and arguments[2] become the two options, each prefixed with
				// "confirm:". arguments[0] goes to showDialog.
				Dialog yesOption;
				(yesOption = new Dialog(this.host.getTheme(), UMidlet.langStrings[8], 0, 100)).setText("confirm:" + ctx.resolve(arguments[1]).toString());
				Dialog noOption;
				(noOption = new Dialog(this.host.getTheme(), UMidlet.langStrings[2], 0, 100)).setText("confirm:" + ctx.resolve(arguments[2]).toString());
				Dialog[] options = new Dialog[]{yesOption, noOption};
				Screen dialog;
				(dialog = Component.mainCanvas.showDialog(ctx.resolve(arguments[0]).toString(), 0, options, null)).setOverlay(ctx);
				Component.mainCanvas.show(dialog);
				return null;
			}
			case 1389555745:
				ctx.addDrawable(new Command3((byte)2, evaluateArgs(ctx, arguments)));
				return null;
			case 1392317846:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				this.host.selectItem(id);
				return null;
			}
			case 1473578506:
				return UMidlet.boxInteger(Attachments.getItemHeight());
			case 1875222623:
				ctx.clearDrawables();
				return null;
			case 1912970862:
				ctx.addDrawable(new Command3((byte)5, evaluateArgs(ctx, arguments)));
				return null;
			case 1950456678:
			{
				Integer id = (Integer)ctx.resolve(arguments[0]);
				Component item;
				// A missing item yields Undefined rather than null.
				return (item = this.host.findItem(id.intValue(), true)) != null ? item : Undefined.INSTANCE;
			}
			default:
				throw new IllegalArgumentException();
		}
	}

	private static Object[] evaluateArgs(ScriptContext ctx, Expression[] arguments) 
	{
		Object[] values = new Object[arguments.length];

		for (int i = 0; i < arguments.length; ++i) 
		{
			values[i] = ctx.resolve(arguments[i]);
		}

		return values;
	}

	private Theme resolveContext() 
	{
		// Falls back to Theme.DEFAULT when the host has no theme.
		if(this.host.getTheme() != null)
		{
			return this.host.getTheme();
		}
		else
		{
			return Theme.DEFAULT;
		}
	}

	/**
	 * Each widget gets its own ActionEntry appended to the host's entries, with the host as its
	 * parent.
	 */
	private void addWidget(Component item) 
	{
		ActionEntry entry;
		(entry = new ActionEntry((byte)0, true)).addItem(item);
		item.setParent(this.host);
	    this.host.getEntries().addElement(entry);
	}
}
