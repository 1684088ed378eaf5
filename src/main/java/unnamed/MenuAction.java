package unnamed;

import java.util.Vector;

/**
 * Flag bits are 1 separator, 2 selectable, 4 visible and 8 read-only. The start value 14 sets all
 * but separator.
 */
public final class MenuAction 
{
	private int id;
	private int kind;
	private String label;
	private Vector children;
	private Widget parent;
	private Panel panel;
	private int[] params;
	private byte flags = 14;
	private Object value;
	private Theme theme;
	/**
	 * Starts true, so the first build always lays the panel out.
	 */
	private boolean dirty = true;
	private PopupMenu submenu;

	public MenuAction(int id, String label, Widget parent, int[] params) 
	{
		// Kind 0 and read-only.
		this(id, 0, true, label, parent, params);
	}

	/**
	 * Kind 1 clears selectable and sets separator, and kinds 2 and 10 clear selectable. Every kind
	 * then takes the read-only bit from readOnly.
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
	 * The copy shares children and params, gets its own copy of submenu, and has no panel, so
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
		copy.theme = this.theme;
		if(this.submenu != null)
		{
			// children is shared, so changing the list's contents affects both actions.
			// setChildren on either one only replaces its own reference.
			copy.submenu = this.submenu.copy();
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

	public final void setVisible(boolean v) 
	{
		this.setFlag(v, 4);
	}

	public final boolean isSelectable() 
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

	public final boolean isSeparator() 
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

	public final boolean isVisible() 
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

	public final void setTheme(Theme theme) 
	{
		// A new theme does not set dirty. An already built panel keeps the old theme until
		// something else triggers a rebuild.
		this.theme = theme;
	}

	/**
	 * Returns true only when it rebuilt. The panel is created once with left and right insets
	 * of 5, and later cleared and rewidened instead.
	 */
	public final boolean build() 
	{
		if (this.dirty) 
		{
			// The popup width is read only on a rebuild. Later width changes need setWidth or a
			// dirty rebuild.
			int width = PopupMenu.getPopupWidth();
			if (this.panel == null) 
			{
				this.panel = new Panel(this.theme, (byte)0, width, (byte)0);
				this.panel.setInsets(5, 5, 0, 0);
			} 
			else 
			{
				this.panel.clear();
				this.panel.setExtent(width);
			}

			// The separator check comes first, so a separator ignores its children and label.
			if (this.isSeparator()) 
			{
				int innerSpan = this.panel.getInnerSpan();
				// A separator shows a single BarWidget, a bar across the inner span.
				BarWidget separator = new BarWidget(this.theme, innerSpan, 3, innerSpan);
				this.panel.appendItem(separator);
			} 
			else if (this.children != null) 
			{
				new TextLayout(this.children, this.theme, this.panel);
			} 
			else 
			{
				this.panel.addText(0, this.label, this.theme);
			}

			this.dirty = false;
			return true;
		}
		return false;
	}

	/**
	 * Needs build to have run. For a separator, the first item must be the BarWidget
	 * that build added.
	 */
	public final void setWidth(int width) 
	{
		this.panel.setExtent(width);
		if(this.isSeparator())
		{
			int innerSpan = this.panel.getInnerSpan();
			((BarWidget)this.panel.getFirstItem()).setSize(innerSpan, innerSpan);
		}
	}

	public final int getContentWidth() 
	{
		if(this.isSeparator())
		{
			// Separators always report 10, whatever the panel width.
			return 10;
		}
		// The widest row plus both insets, e.g. 80 + 5 + 5 = 90 with the insets build sets.
		return this.panel.getMaxRowSize() + this.panel.getLeftInset() + this.panel.getRightInset();
	}

	public final ItemContainer getPanel() 
	{
		return this.panel;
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
		if(this.submenu == null)
		{
			// Created on the first attach, with the theme current at that time.
			this.submenu = new PopupMenu(this.theme, "", 0, 1);
		}
		this.submenu.addItem(cmd);
	}

	public final PopupMenu getSubmenu() 
	{
		return this.submenu;
	}

	public final boolean hasSubmenu() 
	{
		if(this.submenu != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
