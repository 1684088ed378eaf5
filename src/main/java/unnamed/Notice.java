/*
 * Shows short text notices over the screen, each built from a TextLayout in its own Panel and
 * stored in a static registry by key. layoutAll picks the entries for the current group, sorts
 * them by layer, places them by percentages of the screen and pushes overlapping ones apart.
 * pruneExpired, called repeatedly, scrolls anchored notices left and drops timed-out or off-screen
 * ones, and paintAll draws the visible list in layer order. The visible list and the registry are
 * static state shared by all these methods, and most work on them holds the lock on visible.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Notice extends Widget 
{
	/**
	 * Registry key; registering another notice with the same key replaces this one.
	 */
	private String key;
	private int group;
	private byte xPercent;
	private byte layer;
	/**
	 * Only set for non-anchored notices; anchored ones are removed by scrolling off screen
	 * instead.
	 */
	private long expiresAt;
	private boolean anchored;
	private int x;
	private int y;
	private Panel panel;
	private boolean sticky;
	private int idleDelay;
	private int showTime;
	private int ttl;
	private static final Hashtable registry = new Hashtable();
	private static final Vector visible = new Vector();
	private static long lastTick;

	public Notice(String key, Theme theme, int group, byte xPercent, byte layer, int duration, boolean anchored, String text) 
	{
		this.key = key;
		this.display = theme;
		this.group = group;
		this.xPercent = xPercent;
		this.layer = layer;
		this.anchored = anchored;
		TextLayout layout = new TextLayout(0, text, theme, null);
		int wrapWidth;
		byte align;
		if(anchored) 
		{
			// Anchored notices start at the right screen edge and keep their own x, which
			// pruneExpired moves.
			this.x = mainCanvas.getScreenWidth();
			wrapWidth = layout.getContentWidth() + 50;
			align = 0;
		} 
		else 
		{
			// Duration is in seconds, with zero meaning no expiry: a duration of 3 expires 3000 ms
			// after construction.
			this.expiresAt = duration == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long)(duration * 1000);
			wrapWidth = mainCanvas.getScreenWidth() - 10;
			align = 2;
		}

		this.panel = new Panel(theme, wrapWidth, align, true);
		this.panel.setParent(this);
		layout.setPainter(this.panel);
		if(anchored)
		{
			this.panel.compact();
		}
		else
		{
			this.panel.fitToContent();
		}
		this.width = this.panel.getWidth();
		this.height = this.panel.getHeight();
	}

	public final void setLimits(boolean sticky, int idleDelay, int showTime, int ttl) 
	{
		// A zero for any of these limits is stored as Integer.MAX_VALUE, so it never runs out in
		// practice.
		this.idleDelay = idleDelay == 0 ? Integer.MAX_VALUE : idleDelay;
		this.showTime = showTime == 0 ? Integer.MAX_VALUE : showTime;
		this.sticky = sticky;
		this.ttl = ttl == 0 ? Integer.MAX_VALUE : ttl;
	}

	public final boolean tickTtl() 
	{
		// With ttl 2 the calls return true, true, then false.
		--this.ttl;
		if(this.ttl >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final long getIdleDelay() 
	{
		return this.idleDelay;
	}

	public final long getShowTime() 
	{
		return this.showTime;
	}

	public final boolean isSticky() 
	{
		return this.sticky;
	}

	protected final void onChildChanged(Widget source, boolean immediate, boolean force) 
	{
		// Reacts only to this notice's own panel. The panel is compacted again and its size
		// copied, and every notice is laid out again because this one's size may have changed.
		if(source == panel) 
		{
			this.panel.compact();
			this.width = this.panel.getWidth();
			this.height = this.panel.getHeight();
			layoutAll();
		}
	}

	private void resolveOverlap(Notice other) 
	{
		// Horizontal separation is ignored for anchored notices, since they move across the
		// screen.
		boolean separated = other.x + other.width <= this.x || this.x + this.width <= other.x;
		if(this.layer <= 50) 
		{
			// Upper-half notices move just below the other, but never so far that they enter the
			// bottom strip of one menu item height.
			if(this.y < other.y + other.height && (!separated || this.anchored))
			{
				this.y = Math.min(other.y + other.height, mainCanvas.getScreenHeight() - PopupMenu.getItemHeight() - this.height);
			}
		} 
		else if(this.y + this.height > other.y && (!separated || this.anchored))
		{
			// Lower-half notices move just above the other, clamped at the top edge.
			this.y = Math.max(other.y - this.height, 0);
		}
	}

	public final int getKind() 
	{
		return 0;
	}

	public final void paint(Graphics graphics, int offsetX, int offsetY, byte state, ClipRect rect) 
	{
		this.panel.paint(graphics, offsetX + this.x, offsetY + this.y, state, rect);
	}

	public static boolean pruneExpired() 
	{
		long now;
		// Runs at most once every 30 ms; the return value tells the caller whether anything moved
		// or was removed.
		if((now = System.currentTimeMillis()) - lastTick < 30L)
		{
			return false;
		}
		
		lastTick = now;
		boolean result = false;
		boolean removed = false;
		
		synchronized(visible) 
		{
			// Walking backwards keeps the remaining indexes valid after removeElementAt.
			for (int i = visible.size() - 1; i >= 0; --i) 
			{
				Notice notice = (Notice)visible.elementAt(i);
				boolean remove = false;
				if (notice.anchored) 
				{
					// anchored entries scroll left until they leave the screen
					--notice.x;
					if (notice.x + notice.getWidth() < 0) 
					{
						remove = true;
					}

					result = true;
				} 
				else 
				{
					remove = notice.expiresAt < now;
				}

				if (remove) 
				{
					visible.removeElementAt(i);
					registry.remove(notice.key);
					result = true;
					removed = true;
				}
			}
		}

		if(removed)
		{
			layoutAll();
		}

		return result;
	}

	public static void layoutAll() 
	{
		int group = Widget.mainCanvas.getCurrentGroup();
		synchronized(visible) 
		{
			visible.removeAllElements();
			Enumeration keys = registry.elements();
			
			while(keys.hasMoreElements()) 
			{
				Notice notice;
				// Group 0 shows in every group.
				if((notice = (Notice)keys.nextElement()).group == group || notice.group == 0)
				{
					visible.addElement(notice);
				}
			}

			// insertion sort by layer
			int size = visible.size();
			Notice notice;
			int i;
			for(int j = 1; j < size; ++j) 
			{
				i = j;
				notice = (Notice)visible.elementAt(j);

				int k;
				// Shifting only while the earlier layer is strictly greater keeps equal layers in
				// registry enumeration order.
				for(k = i; k > 0 && ((Notice)visible.elementAt(k - 1)).layer > notice.layer; --k)
				{
					visible.setElementAt(visible.elementAt(k - 1), k);
				}

				visible.setElementAt(notice, k);
			}
			int screenWidth = Widget.mainCanvas.getScreenWidth();
			int maxY = Widget.mainCanvas.getScreenHeight() - PopupMenu.getItemHeight();

			int posX;
			int posY;
			int j;
			for (j = 0; j < visible.size(); ++j) 
			{
				notice = (Notice)visible.elementAt(j);
				// For example, on a 240-wide screen, xPercent 50 and width 100 give x 70. The
				// layer likewise picks the vertical centre as a percent of the height above the
				// bottom strip, and then both are clamped on screen.
				posX = notice.xPercent * screenWidth / 100 - notice.getWidth() / 2;
				posY = notice.layer * maxY / 100 - notice.getHeight() / 2;
				posX = Math.max(0, Math.min(posX, screenWidth - notice.getWidth()));
				posY = Math.max(0, Math.min(posY, maxY - notice.getHeight()));
				if(!notice.anchored)
				{
					notice.x = posX;
				}
				notice.y = posY;
			}

			// upper half pushes down past earlier entries
			for (j = 0; j < visible.size(); ++j) 
			{
				notice = (Notice)visible.elementAt(j);
				if(notice.layer > 50)
				{
					// The list is sorted, so everything after the first layer above 50 is also
					// above 50.
					break;
				}

				for (i = j - 1; i >= 0; --i)
				{
					notice.resolveOverlap((Notice)visible.elementAt(i));
				}
			}

			// lower half pushes up past later entries
			int firstLower = j;
			// firstLower marks where lower-half entries start; they are settled from the bottom up
			// against the later entries already placed.
			for (j = visible.size() - 1; j >= firstLower; --j) 
			{
				notice = (Notice)visible.elementAt(j);

				for (i = j + 1; i < visible.size(); ++i)
				{
					notice.resolveOverlap((Notice)visible.elementAt(i));
				}
			}
		}

		mainCanvas.repaint();
	}

	public static void clearAll() 
	{
		synchronized(visible) 
		{
			visible.removeAllElements();
			registry.clear();
		}
	}

	public static void removeByKey(String key) 
	{
		registry.remove(key);
		layoutAll();
	}

	public static void register(Notice notice) 
	{
		registry.put(notice.key, notice);
		layoutAll();
	}

	public static void paintAll(Graphics graphics) 
	{
		byte state = 0;
		int index = 0;
		ClipRect rect;
		(rect = ClipRect.obtain(0, 0, Widget.mainCanvas.getScreenWidth(), Widget.mainCanvas.getScreenHeight())).applyClip(graphics);
		synchronized(visible) 
		{
			while(index < visible.size()) 
			{
				Notice entry;
				(entry = (Notice)visible.elementAt(index)).paint(graphics, 0, 0, state, rect);
				++index;
			}
		}

		ClipRect.recycle(rect);
	}
}
