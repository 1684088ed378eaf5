package unnamed;

import java.util.Vector;

/**
 * Flag bits are 1 fixed, 2 sealed, 4 hidden and 8 read-only. The start value 14 sets all but
 * fixed.
 */
public final class MenuAction 
{
	private int id;
	private int kind;
	private String label;
	private Vector children;
	private Widget parent;
	private Panel generator;
	private int[] params;
	private byte flags = 14;
	private Object value;
	private Theme context;
	private boolean dirty = true;
	private PopupMenu attached;

	public MenuAction(int id, String label, Widget parent, int[] params) 
	{
		this(id, 0, true, label, parent, params);
	}

	/**
	 * Kind 1 clears sealed and sets fixed, and kinds 2 and 10 clear sealed. Every kind then takes
	 * the read-only bit from readOnly.
	 */
	public MenuAction(int id, int kind, boolean readOnly, String label, Widget parent, int[] params) 
	{
		this.id = id;
		this.kind = kind;
		this.label = label;
		this.parent = parent;
		this.params = params;
		if(kind == 1) 
		{
			this.setFlag(false, 2);
			this.setFlag(true, 1);
		} 
		else
		{
			if(kind != 2)
			{
				if(kind != 10) 
				{
					this.setFlag(readOnly, 8);
					return;
				} 
			}

			this.setFlag(false, 2);
		}

		this.setFlag(readOnly, 8);
	}

	/**
	 * The copy shares children and params, gets its own copy of attached, and has no generator, so
	 * its first build always lays it out. The kind and flags assigned afterwards replace what the
	 * constructor derived.
	 */
	public final MenuAction duplicate() 
	{
		MenuAction copy;
		(copy = new MenuAction(this.id, this.label, this.parent, this.params)).kind = this.kind;
		copy.flags = this.flags;
		copy.children = this.children;
		copy.value = this.value;
		copy.context = this.context;
		if(this.attached != null)
		{
			copy.attached = this.attached.copy();
		}
		return copy;
	}

	public final void setParent(Widget newParent) 
	{
		this.parent = newParent;
	}

	public final int getKind() 
	{
		return this.kind;
	}

	private void setFlag(boolean v, int mask) 
	{
		if(v)
		{
			this.flags |= mask;
			return;
		}
		this.flags &= ~mask;
	}

	public final void setLocked(boolean v) 
	{
		this.setFlag(v, 4);
	}

	public final boolean isSealed() 
	{
		if((this.flags & 2) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isFixed() 
	{
		if((this.flags & 1) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isHidden() 
	{
		if((this.flags & 4) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isReadOnly() 
	{
		if((this.flags & 8) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void setChildren(Vector children) 
	{
		this.children = children;
		// The label follows the children, and the next build lays them out again.
		this.label = TextLayout.toPlainText(children);
		this.dirty = true;
	}

	public final void setContext(Theme context) 
	{
		this.context = context;
	}

	/**
	 * Returns true only when it rebuilt. The generator is created once with left and right insets
	 * of 5, and later cleared and rewidened instead.
	 */
	public final boolean build() 
	{
		if (this.dirty) 
		{
			int width = PopupMenu.getPopupWidth();
			if (this.generator == null) 
			{
				this.generator = new Panel(this.context, (byte)0, width, (byte)0);
				this.generator.setInsets(5, 5, 0, 0);
			} 
			else 
			{
				this.generator.clear();
				this.generator.setExtent(width);
			}

			if (this.isFixed()) 
			{
				int innerSpan = this.generator.getInnerSpan();
				// A fixed command shows a single square item whose width and height equal the
				// inner span.
				BarWidget instr = new BarWidget(this.context, innerSpan, 3, innerSpan);
				this.generator.appendItem(instr);
			} 
			else if (this.children != null) 
			{
				new TextLayout(this.children, this.context, this.generator);
			} 
			else 
			{
				this.generator.addText(0, this.label, this.context);
			}

			this.dirty = false;
			return true;
		}
		return false;
	}

	/**
	 * Needs build to have run. For a fixed command, the first item must be the BarWidget
	 * that build added.
	 */
	public final void setDepth(int width) 
	{
		this.generator.setExtent(width);
		if(this.isFixed())
		{
			int innerSpan = this.generator.getInnerSpan();
			((BarWidget)this.generator.getFirstItem()).setSize(innerSpan, innerSpan);
		}
	}

	public final int getCodeLength() 
	{
		if(this.isFixed())
		{
			// Fixed commands always report 10, whatever the generator width.
			return 10;
		}
		return this.generator.getMaxRowSize() + this.generator.getLeftInset() + this.generator.getRightInset();
	}

	public final ItemContainer getGenerator() 
	{
		return this.generator;
	}

	public final Widget getParent() 
	{
		return this.parent;
	}

	public final String getLabel() 
	{
		return this.label;
	}

	public final int getId() 
	{
		return this.id;
	}

	public final int[] getParams() 
	{
		return this.params;
	}

	public final Object getValue() 
	{
		return this.value;
	}

	public final void setValue(Object value) 
	{
		this.value = value;
	}

	public final void attach(MenuAction cmd) 
	{
		if(this.attached == null)
		{
			// Created on the first attach, with the context current at that time.
			this.attached = new PopupMenu(this.context, "", 0, 1);
		}
		this.attached.addItem(cmd);
	}

	public final PopupMenu getAttached() 
	{
		return this.attached;
	}

	public final boolean hasAttached() 
	{
		if(this.attached != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
