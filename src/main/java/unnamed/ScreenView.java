/*
 * A scrollable screen that holds widgets, keeps one focused cursor item and at most one locked
 * (activated) item, and draws a bottom soft-key bar that can show hint menus and a clock. Key and
 * pointer input are routed in order: an open menu first, then the soft keys, then the locked item,
 * then key bindings, then cursor navigation. Scrolling is one pixel offset clamped by scrollUp and
 * scrollDown, and every cursor move goes through setCursor, which restarts the tooltip idle timer.
 * update is ticked with the current time to time tooltips, run child animations and refresh the
 * clock, and returns 1 when a repaint is needed. Clock settings, the cursor position found while
 * painting, and pointer press state are static, so all instances share them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public class ScreenView extends ItemContainer implements Animatable
{
	/**
	 * Shared by every instance; a screen draws the clock only when this and its own clockVisible
	 * are both set.
	 */
	private static boolean clockEnabled = false;
	// 1: time counted from a given base, 2: device clock
	private static int clockSource = 0;
	/**
	 * Used only when clockSource is 1: the elapsed milliseconds since clockStartMillis are added
	 * to clockBaseSeconds.
	 */
	private static long clockStartMillis;
	private static long clockBaseSeconds;

	/**
	 * One buffer reused by formatClock for every instance, so formatting allocates no new builder.
	 */
	private static final StringBuffer clockBuffer = new StringBuffer(10);
	/**
	 * Cached "HH:MM" text; setting it to null forces formatClock to rebuild it on the next call.
	 */
	private static String clockText;
	private static long clockLastUpdate = 0;

	/**
	 * The menus shown on the soft keys: the bar items when nothing is locked, otherwise menus
	 * built from the locked item by buildHintItem.
	 */
	private PopupMenu leftHint;
	private PopupMenu rightHint;
	private PopupMenu leftBarItem;
	private PopupMenu rightBarItem;
	/**
	 * While non-null, this menu gets every key and pointer event, and its side of the bar shows a
	 * different label width.
	 */
	private PopupMenu openMenu;
	private String title;
	private boolean titleCentered;
	private boolean showScrollbar = true;
	private boolean clockVisible;
	private boolean wrapAround;
	/**
	 * Pixels scrolled from the top of the content, kept between 0 and getHeight() - height by
	 * scrollUp and scrollDown.
	 */
	private int scrollOffset;
	/**
	 * Height including the soft-key row; height drops to fullHeight minus one menu item height
	 * whenever the bar is needed.
	 */
	private int fullHeight;
	private int paddingLeft;
	private int paddingRight;
	private boolean pendingRefresh;
	protected Widget cursorItem;
	private Widget lockedItem;
	private ScriptRunner overlay;
	/**
	 * Maps a boxed key code to the boxed tag of the widget that key selects.
	 */
	private Hashtable keyBindings;
	/**
	 * Cursor items hidden by toggleSavedItem, keyed by boxed field tag, so showing the field can
	 * restore them.
	 */
	private Hashtable savedItems;
	private long lastInputTime = System.currentTimeMillis();
	/**
	 * Set by any input and cleared once a tooltip has been shown and hidden, so a tooltip appears
	 * at most once per idle period.
	 */
	private boolean idleTimerArmed;
	private Notice tooltip;
	/**
	 * Animatable descendants gathered by refreshChildren and ticked by update.
	 */
	private final Vector children = new Vector(0);
	private boolean hasPopupItems;
	private Button[] popupItems;
	// Position of the cursor item found during the last paint pass
	private static int cursorX = Integer.MIN_VALUE;
	private static int cursorY = 0;
	/**
	 * 3 for a press on the left soft key, 5 for the right one, 4 for the bar outside both keys, 0
	 * when no bar press is active.
	 */
	private static int pressedSide = 0;
	private static int lastDragY = 0;
	private static int pressX = 0;
	private static int pressY = 0;
	/**
	 * Scratch collections for repaintGroups, guarded by synchronizing on paintList because they
	 * are static.
	 */
	private static final Vector paintList = new Vector();
	private static final Hashtable groupCounts = new Hashtable();

	/**
	 * Starts a clock counted from baseSeconds at time startMillis, and drops the cached text so
	 * the next format uses the new base.
	 */
	public static void startClock(long baseSeconds, long startMillis)
	{
		ScreenView.clockEnabled = true;
		ScreenView.clockBaseSeconds = baseSeconds;
		ScreenView.clockStartMillis = startMillis;
		ScreenView.clockSource = 1;
		ScreenView.clockText = null;
	}

	public static void useLocalClock()
	{
		ScreenView.clockEnabled = true;
		ScreenView.clockSource = 2;
		ScreenView.clockText = null;
	}

	public static void disableClock()
	{
		ScreenView.clockEnabled = false;
		ScreenView.clockText = null;
	}

	/**
	 * Returns the cached text if it is less than 10 seconds old, otherwise formats the hour and
	 * minute as zero-padded "HH:MM". Any clockSource other than 1, including the initial 0, reads
	 * the device calendar.
	 */
	private static String formatClock()
	{
		long now = System.currentTimeMillis();
		if (ScreenView.clockText != null && now - ScreenView.clockLastUpdate < 10000L)
		{
			return ScreenView.clockText;
		}
		ScreenView.clockLastUpdate = now;

		ScreenView.clockBuffer.setLength(0);

		long h;
		long m;
		if (ScreenView.clockSource == 1)
		{
			// Example: a base of 45000 s plus 90000 ms elapsed gives 45090 s, which is 751
			// minutes, so h = 12 and m = 31. Hours wrap modulo 24.
			long seconds = ScreenView.clockBaseSeconds + (System.currentTimeMillis() - ScreenView.clockStartMillis) / 1000L;
			long minutes = seconds / 60L;
			h = minutes / 60L % 24L;
			m = minutes % 60L;
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			h = cal.get(Calendar.HOUR_OF_DAY);
			m = cal.get(Calendar.MINUTE);
		}

		// Pads each part to two digits, so 7 and 5 become "07:05".
		if (h < 10L) ScreenView.clockBuffer.append("0");
		ScreenView.clockBuffer.append(h);
		ScreenView.clockBuffer.append(":");
		if (m < 10L) ScreenView.clockBuffer.append("0");
		ScreenView.clockBuffer.append(m);

		ScreenView.clockText = ScreenView.clockBuffer.toString();
		return ScreenView.clockText;
	}

	/**
	 * Assumes the clock is as wide as six "0" glyphs. With an area of 176 and 7 px digits, the
	 * block is 42 wide and starts at 67.
	 */
	public static int centerX(int areaWidth)
	{
		int clockWidth = PopupMenu.font.stringWidth("0") * 6;
		return (areaWidth - clockWidth) / 2;
	}

	public final void start(long time)
	{
	}

	/**
	 * When no tooltip is showing and input has armed the timer, the cursor item's tooltip is shown
	 * once its idle delay passes and tickTtl allows it. A shown tooltip hides after its show time
	 * and disarms the timer until the next input.
	 */
	public final int update(long currentMillis)
	{
		int result = 0;
		if (tooltip == null)
		{
			if (idleTimerArmed)
			{
				Notice ttState;
				if ((ttState = tooltipOf(cursorItem)) != null)
				{
					if (currentMillis - lastInputTime > ttState.getIdleDelay() && ttState.tickTtl())
					{
						result = 1;
						tooltip = ttState;
						lastInputTime = currentMillis;
					}
				}
			}
		}
		else
		{
			if (currentMillis - lastInputTime > tooltip.getShowTime())
			{
				tooltip = null;
				result = 1;
				idleTimerArmed = false;
			}
		}

		// i is advanced before update, so a removal at --i leaves i on the element that slid into
		// the removed slot.
		int i = 0;
		while (i < children.size())
		{
			Animatable current = (Animatable) children.elementAt(i);
			i++;
			int status = current.update(currentMillis);
			// Status 1 requests a full repaint, 2 drops the child from the list, and 3 invalidates
			// only that item's area through mainCanvas.
			if (status == 1)
			{
				result = 1;
				continue;
			}
			if (status == 2)
			{
				children.removeElementAt(--i);
				continue;
			}
			if (status == 3)
			{
				mainCanvas.invalidate(getIndex(), ((AnimatedItem) current).getIndex());
			}
		}

		if (clockEnabled && clockVisible)
		{
			// More than 30 s since the last format means the 10 s cache has expired, so this call
			// really rebuilds the text.
			if (currentMillis - ScreenView.clockLastUpdate > 30000L)
			{
				formatClock();
				result = 1;
			}
		}
		return result;
	}

	/**
	 * Shows the cursor item's tooltip at once, without waiting for the idle delay, if tickTtl
	 * allows it.
	 */
	public final void refreshTooltip()
	{
		Notice tt;
		if ((tt = tooltipOf(cursorItem)) != null && tt.tickTtl())
		{
			tooltip = tt;
			lastInputTime = System.currentTimeMillis();
		}
	}

	/**
	 * height starts without the bar row; updateHintLayout, which reads clockVisible, gives the row
	 * back when nothing needs the bar.
	 */
	public ScreenView(Theme style, int staticWidth, int visibleHeight, byte type, boolean showClock)
	{
		super(style, staticWidth, type);
		height = visibleHeight - PopupMenu.getItemHeight();
		fullHeight = visibleHeight;
		paddingLeft = 1;
		paddingRight = 1;
		clockVisible = showClock;
		updateHintLayout();
	}

	/**
	 * Makes paint draw a framed popup border around the content.
	 */
	public final void setPopupItems(Button[] items)
	{
		hasPopupItems = true;
		popupItems = items;
	}

	public final boolean hasPopupItems()
	{
		return hasPopupItems;
	}

	public final Button[] getPopupItems()
	{
		return popupItems;
	}

	/**
	 * Any input hides the tooltip and restarts the idle delay.
	 */
	private void resetIdleTimer()
	{
		lastInputTime = System.currentTimeMillis();
		tooltip = null;
		idleTimerArmed = true;
	}

	public final void setWrapAround(boolean wrap)
	{
		wrapAround = wrap;
	}

	/**
	 * Invalidates the layout, then moves the cursor to the first focusable item found from the
	 * current scroll position.
	 */
	public final void reflow()
	{
		invalidate();
		setCursor(findNextItem(null));
	}

	public final boolean isPendingRefresh()
	{
		return pendingRefresh;
	}

	public final void markPendingRefresh()
	{
		pendingRefresh = true;
		resetIdleTimer();
	}

	/**
	 * Rebuilds the animation list from descendants of three kinds in that order, then starts them
	 * all with one shared timestamp.
	 */
	public final void refreshChildren()
	{
		children.removeAllElements();
		collectByKind(children, 7);
		collectByKind(children, 12);
		collectByKind(children, 2);

		long now = System.currentTimeMillis();
		for (int i = children.size() - 1; i >= 0; --i)
		{
			Animatable anim = (Animatable) children.elementAt(i);
			anim.start(now);
		}
	}

	/**
	 * Hiding a field saves the cursor item under its tag if the cursor lies inside it, then clears
	 * the cursor. Showing it restores the saved item, but only if the field still contains it.
	 */
	public final void toggleSavedItem(int tag, boolean show)
	{
		Widget newCursor = null;
		boolean updateCursor = false;
		ItemContainer form = findFieldById(tag);
		if (show)
		{
			Widget restored;
			// The entry is removed, so a saved cursor is restored at most once.
			if (savedItems != null && (restored = (Widget) savedItems.remove(UMidlet.boxInteger(tag))) != null && form != null && form.containsItem(restored, false))
			{
				newCursor = restored;
				updateCursor = true;
			}
		}
		else if (cursorItem != null && form != null && form.containsItem(cursorItem, false))
		{
			if (savedItems == null)
			{
				savedItems = new Hashtable(5);
			}
			savedItems.put(UMidlet.boxInteger(tag), cursorItem);
			newCursor = null;
			updateCursor = true;
		}

		if (form != null)
		{
			// Visibility is toggled through the field's parent container, by tag.
			form.getParentForm().setVisibleById(tag, show);
		}

		if (updateCursor)
		{
			setCursor(newCursor);
		}
		// If the cursor was cleared or never set, the first focusable item in view takes it.
		if (cursorItem == null)
		{
			setCursor(findNextItem(null));
		}
		// Content height may have changed, so this re-clamps scrollOffset before the cursor is
		// scrolled into view.
		scrollDown(0);
		ensureCursorVisible();
	}

	/**
	 * A tag of 0 removes the binding for keyCode.
	 */
	public final void setKeyBinding(int keyCode, int tag)
	{
		if (keyBindings == null)
		{
			keyBindings = new Hashtable();
		}
		if (tag != 0)
		{
			keyBindings.put(UMidlet.boxInteger(keyCode), UMidlet.boxInteger(tag));
		}
		else
		{
			keyBindings.remove(UMidlet.boxInteger(keyCode));
		}
	}

	public final void setPadding(int left, int right, boolean relative)
	{
		// The padding is a percentage of the width, plus 1 when relative is set. For example, a
		// width of 176 with left = 5 gives 8, or 9 when relative.
		paddingLeft = width * left / 100 + (relative ? 1 : 0);
		paddingRight = width * right / 100 + (relative ? 1 : 0);
	}

	/**
	 * Side 1 is the left bar item; any other value gives the right one.
	 */
	public final PopupMenu getSoftKeyItem(int side)
	{
		return side == 1 ? leftBarItem : rightBarItem;
	}

	/**
	 * Alignment 1 sets the left item and any other alignment sets the right. A menu with no items
	 * clears that side. Hints are then rebuilt for the locked item, which also updates the layout.
	 */
	public final void setSoftKeyItem(PopupMenu item)
	{
		int actionCount = item.getItemCount();
		if (item.getAlignment() == 1)
		{
			leftBarItem = actionCount > 0 ? item : null;
		}
		else
		{
			rightBarItem = actionCount > 0 ? item : null;
		}
		syncSoftKeyItems();
		updateHints(lockedItem);
	}

	/**
	 * Acts only when both bar items exist, passing them to the first descendant of kind 19 after
	 * clearing its pending soft keys.
	 */
	public final void syncSoftKeyItems()
	{
		if (leftBarItem != null && rightBarItem != null)
		{
			Vector chatScreens = new Vector(1);
			collectByKind(chatScreens, 19);
			if (!chatScreens.isEmpty())
			{
				ChatScreen cs = (ChatScreen) chatScreens.elementAt(0);
				cs.clearPending();
				if (leftBarItem != null)
				{
					cs.addSoftKey(leftBarItem);
				}
				if (rightBarItem != null)
				{
					cs.addSoftKey(rightBarItem);
				}
			}
		}
	}

	/**
	 * The bar row is reserved when there is a bar item, a hint, or an enabled and visible clock.
	 * Growing the view re-clamps the scroll. Shrinking it may hide the cursor, so the cursor is
	 * scrolled back into view.
	 */
	public final void updateHintLayout()
	{
		if (leftBarItem == null && rightBarItem == null && (!clockEnabled || !clockVisible) && leftHint == null && rightHint == null)
		{
			if (height != fullHeight)
			{
				height = fullHeight;
				scrollDown(0);
			}
		}
		else if (height != fullHeight - PopupMenu.getItemHeight())
		{
			height = fullHeight - PopupMenu.getItemHeight();
			ensureCursorVisible();
		}
	}

	/**
	 * Clearing the cursor first gives the old item focusLost and releases any lock before the
	 * contents go. updateHints(null) then shows the bar items again.
	 */
	public final void clear()
	{
		setCursor(null);
		lockedItem = null;
		cursorItem = null;
		scrollOffset = 0;
		children.removeAllElements();
		super.clear();
		updateHints(null);
	}

	public final int getContentHeight()
	{
		return height;
	}

	/**
	 * Only actions 3 (up) and 4 (down) scroll; other actions just report the event as handled.
	 * Returns false while an item is locked or a menu is open.
	 */
	public final boolean handleScroll(int action, int steps, int interval)
	{
		resetIdleTimer();
		if (lockedItem != null)
		{
			return false;
		}
		if (openMenu != null)
		{
			return false;
		}

		if (action == 3 || action == 4)
		{
			// maxScroll is the smaller of one view height and the hidden content below it. A value
			// of 0 or less means there is nothing to scroll.
			int viewHeight = height - PopupMenu.getItemHeight();
			int maxScroll;
			if ((maxScroll = Math.min(viewHeight, getHeight() - viewHeight)) <= 0)
			{
				return true;
			}
			int scrollAmount = maxScroll * steps / 28;
			// Step 1 takes whatever remains after steps 2 to 7, so steps 1 to 7 add up to exactly
			// maxScroll. Example with 100: the steps 2 to 7 give 7, 10, 14, 17, 21 and 25, so step
			// 1 gives 6.
			if (steps == 1)
			{
				scrollAmount = maxScroll;
				for (int i = 2; i <= 7; ++i)
				{
					scrollAmount -= maxScroll * i / 28;
				}
			}

			if (action == 3)
			{
				scrollUp(scrollAmount);
			}
			else
			{
				scrollDown(scrollAmount);
			}

			// After the step-1 scroll, a cursor that no longer fits is dropped and a new one is
			// picked in the scroll direction.
			if (steps == 1)
			{
				if (cursorItem != null && !fitsInView(cursorItem))
				{
					setCursor(null);
				}
				if (cursorItem == null)
				{
					if (action == 3)
					{
						setCursor(findPrevItem(null));
					}
					else
					{
						setCursor(findNextItem(null));
					}
				}
			}
		}
		return true;
	}

	/**
	 * True when no menu is open and no item is locked.
	 */
	public final boolean isIdle()
	{
		if (openMenu != null || lockedItem != null)
		{
			return false;
		}
		return true;
	}

	public void onCommand(MenuAction action)
	{
		mainCanvas.setStatus(this, action);
	}

	/**
	 * Key codes below 0xFFFF count as input for the tooltip timer. Keys 1 and 2 open the left and
	 * right hint menus and return 0. Keys 3 and 5 move up, 4 and 6 move down, and 7 locks the
	 * cursor item. Any other case returns keyCode.
	 */
	public int processKey(int keyCode)
	{
		if (keyCode < 0xFFFF)
		{
			resetIdleTimer();
		}

		if (openMenu != null)
		{
			int result = openMenu.handleKey(keyCode);
			// Clearing openMenu once it closes sends the next key to normal handling.
			if (!openMenu.isOpen())
			{
				openMenu = null;
			}
			return result;
		}
		if (keyCode == 1 && leftHint != null)
		{
			openMenu = leftHint.expand();
			return 0;
		}
		if (keyCode == 2 && rightHint != null)
		{
			openMenu = rightHint.expand();
			return 0;
		}
		if (lockedItem != null)
		{
			return lockedItem.processKey(keyCode);
		}

		Integer target;
		// A bound, selectable widget inside this screen becomes the cursor, is scrolled into view
		// and is locked. A detached Button notifies its listener instead. Otherwise the key falls
		// through to navigation.
		if (keyBindings != null && (target = (Integer) keyBindings.get(UMidlet.boxInteger(keyCode))) != null)
		{
			Widget bound;
			if ((bound = findByTag(target.intValue(), true)) != null && bound.isSelectable() && containsItem(bound, true))
			{
				setCursor(bound);
				ensureCursorVisible();
				if (cursorItem == bound)
				{
					lockSelectedItem();
				}
				return keyCode;
			}
			if (bound instanceof Button && ((Button) bound).isDetached())
			{
				notifyListener(bound);
				return keyCode;
			}
		}

		switch (keyCode)
		{
			case 3:
			case 5:
			{
				boolean didScroll = false;
				Widget prev;
				// scrollUp returns true only when the view was already at the top. In that case
				// the search stays null so wrapping can apply; after a real scroll the previous
				// item is searched for again.
				if ((prev = findPrevItem(cursorItem)) == null)
				{
					if (didScroll = scrollUp(Widget.font.getHeight()))
					{
						prev = null;
					}
					else
					{
						prev = findPrevItem(cursorItem);
					}
				}
				if (prev != null)
				{
					setCursor(prev);
				}
				else if (wrapAround && didScroll)
				{
					// setScrollOffset clamps this to the bottom of the range, and the last item in
					// view becomes the cursor.
					setScrollOffset(getHeight());
					setCursor(findPrevItem(null));
				}
				else if (cursorItem != null && !fitsInView(cursorItem))
				{
					setCursor(null);
				}
				break;
			}
			case 4:
			case 6:
			{
				boolean didScroll = false;
				Widget next;
				if ((next = findNextItem(cursorItem)) == null)
				{
					// Mirrors the up case: true means the view was already at the bottom or
					// everything fits.
					if (didScroll = scrollDown(Widget.font.getHeight()))
					{
						next = null;
					}
					else
					{
						next = findNextItem(cursorItem);
					}
				}
				if (next != null)
				{
					setCursor(next);
				}
				else if (wrapAround && didScroll)
				{
					setScrollOffset(0);
					setCursor(findNextItem(null));
				}
				else if (cursorItem != null && !fitsInView(cursorItem))
				{
					setCursor(null);
				}
				break;
			}
			case 7:
				if (cursorItem != null)
				{
					lockSelectedItem();
				}
				break;
		}
		return keyCode;
	}

	public final int measureItem(Widget item)
	{
		return measureFrom(item, null);
	}

	/**
	 * Walks up the parent chain, adding each container's offset for the child it holds. When
	 * xOffset is given, each level writes its x into it; the sum is stored back. Example: an item
	 * at 10 in a panel at 40, with a scroll of 30, gives 20.
	 */
	private int measureFrom(Widget widget, int[] xOffset)
	{
		int screenY = 0;
		int totalX = 0;
		ItemContainer parent = widget.getParentForm();
		Widget current = widget;
		while (parent != null)
		{
			screenY += parent.getItemOffset(current, xOffset);
			if (xOffset != null)
			{
				totalX += xOffset[0];
			}
			current = parent;
			parent = parent.getParentForm();
		}
		if (xOffset != null)
		{
			xOffset[0] = totalX;
		}
		return screenY - scrollOffset;
	}

	/**
	 * The item fits when compareToBounds returns 0 for its bottom edge against the range 0 to
	 * height.
	 */
	private boolean fitsInView(Widget item)
	{
		int screenY = measureFrom(item, null);
		int bottom = screenY + item.getHeight();
		if (compareToBounds(item, bottom, 0, height) != 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * An item above the top scrolls up by its overhang. One ending below the view scrolls down by
	 * the overflow. Example: y 150, item height 30 and view height 160 scroll down by 20.
	 */
	public final void ensureCursorVisible()
	{
		Widget cursor;
		if ((cursor = cursorItem) != null)
		{
			int screenY = measureFrom(cursor, null);

			if (screenY < 0)
			{
				scrollUp(-screenY);
			}
			else if (screenY > 0)
			{
				int viewHeight = height;
				int itemHeight = cursor.getHeight();
				if (screenY + itemHeight > viewHeight)
				{
					scrollDown(screenY + itemHeight - viewHeight);
				}
			}
		}
	}

	/**
	 * Locks only when activate returns true, and then replaces the hints with that item's menus.
	 */
	private void lockSelectedItem()
	{
		Widget cursor;
		if ((cursor = cursorItem) != null && cursor.activate())
		{
			lockedItem = cursor;
			updateHints(cursor);
		}
	}

	/**
	 * onDismiss runs before the lock is dropped, and the bar items return as hints.
	 */
	public final void unlockItem()
	{
		if (lockedItem != null)
		{
			lockedItem.onDismiss();
			lockedItem = null;
			updateHints(null);
		}
	}

	/**
	 * The idle timer restarts even when the cursor does not change. Moving the cursor releases any
	 * lock before the old item gets focusLost.
	 */
	public final void setCursor(Widget item)
	{
		resetIdleTimer();
		// Setting the same item again, including null over null, fires no focus callbacks.
		if (item == cursorItem)
		{
			return;
		}
		if (lockedItem != null)
		{
			unlockItem();
		}
		if (cursorItem != null)
		{
			cursorItem.focusLost();
		}
		cursorItem = item;
		if (cursorItem != null)
		{
			cursorItem.focusGained();
		}
	}

	/**
	 * Returns label width plus 2 px of padding each side, or 0 when that side shows nothing. While
	 * a menu is open, only the menu's side has a width, measured on a fixed language string.
	 */
	private int softKeyWidth(int side)
	{
		if (openMenu != null)
		{
			if (side == openMenu.getOrientation())
			{
				return PopupMenu.font.stringWidth(UMidlet.langStrings[6]) + 2 + 2;
			}
		}
		else
		{
			if (side == 1 && leftHint != null)
			{
				return PopupMenu.font.stringWidth(leftHint.getDisplayTitle()) + 2 + 2;
			}
			if (side == 2 && rightHint != null)
			{
				return PopupMenu.font.stringWidth(rightHint.getDisplayTitle()) + 2 + 2;
			}
		}
		return 0;
	}

	/**
	 * The cursor item is not painted here. Its position is recorded so the second paint method can
	 * draw it last, on top of its neighbours.
	 */
	public final void paintItem(Graphics g, int x, int y, Widget item, ClipRect viewport)
	{
		if (cursorItem != item)
		{
			item.paint(g, x, y, (byte) 0, viewport);
		}
		else
		{
			cursorX = x;
			cursorY = y;
		}
	}

	public final void paint(Graphics g, int x, int y, byte mode)
	{
		if (hasPopupItems)
		{
			int frameWidth = getWidth();
			int frameHeight = height;
			NinePatch border;
			// Uses the theme's nine-patch around the frame when there is one. Otherwise it fills
			// the frame and draws a grey and then a black outline outside it.
			if ((border = display.selectedStyle) != null)
			{
				border.draw(g, x - border.getLeftWidth(), y - border.getTopHeight() - 1, frameWidth + border.getLeftWidth() + border.getRightWidth(), frameHeight + border.getTopHeight() + border.getBottomHeight() + 1);
			}
			else
			{
				g.setColor(display.getValue(4));
				g.fillRect(x, y, frameWidth, frameHeight);
				g.setColor(80, 80, 80);
				g.drawRect(x - 1, y - 1, frameWidth + 2 - 1, frameHeight + 2 - 1);
				g.setColor(0, 0, 0);
				g.drawRect(x - 2, y - 2, frameWidth + 4 - 1, frameHeight + 4 - 1);
			}
		}

		// The clip is saved and restored around the content paint, and both pooled ClipRects are
		// returned to the pool.
		ClipRect savedClip = ClipRect.fromGraphics(g);
		int viewWidth = getWidth();
		ClipRect viewport = ClipRect.obtain(x, y, viewWidth, height - 1);
		paint(g, x, y, mode, viewport);
		savedClip.applyClip(g);
		ClipRect.recycle(viewport);
		ClipRect.recycle(savedClip);
	}

	private static Notice tooltipOf(Widget item)
	{
		if (item != null)
		{
			return item.getTooltip();
		}
		return null;
	}

	public final void paint(Graphics g, int x, int y, byte mode, ClipRect viewport)
	{
		if (mode == 0)
		{
			// Mode 0 paints the background first.
			g.setColor(display.getValue(9));
			g.fillRect(x, y, width, height);
		}
		if (title != null)
		{
			// A centred title scrolls with the content; any other title stays fixed.
			drawTiled(g, title, x, y, width, height, titleCentered ? scrollOffset : 0);
		}

		// Resetting the sentinel lets the code below tell whether paintItem met the cursor item.
		// If it did not, the cursor is cleared.
		cursorX = Integer.MIN_VALUE;
		super.paint(g, x, y - scrollOffset, mode, viewport);
		boolean cursorShown = false;
		if (cursorItem != null)
		{
			if (cursorX == Integer.MIN_VALUE)
			{
				setCursor(null);
			}
			else
			{
				cursorShown = true;
				// The locked item is painted in mode 2 and a merely focused one in mode 1.
				cursorItem.paint(g, cursorX, cursorY, (byte) (lockedItem == cursorItem ? 2 : 1), viewport);
			}
		}

		int scrollX;
		if (showScrollbar)
		{
			int contentHeight = getHeight();
			// The scrollbar takes the rightmost 6 px, the same 6 px that getRightInset and getSpan
			// reserve.
			scrollX = x + this.width - 6;
			drawScrollBar(g, display, scrollX, y, height, contentHeight, scrollOffset);
		}

		if (openMenu != null || leftHint != null || rightHint != null || leftBarItem != null || rightBarItem != null || clockEnabled && clockVisible)
		{
			// The bar lies below the viewport, so the clip is widened to the whole canvas.
			g.setClip(0, 0, mainCanvas.getWidth(), mainCanvas.getHeight());

			// Bar colours come from the open menu, else the left bar item, else the right one,
			// else the theme.
			PopupMenu pick = openMenu != null ? openMenu : (leftBarItem != null ? leftBarItem : rightBarItem);
			int barBg = pick != null ? pick.getBackgroundColor() : display.getValue(8);
			int barFg = pick != null ? pick.getBorderColor() : display.getValue(5);
			int barWidth = mainCanvas.getWidth();
			int barY = mainCanvas.getHeight() - PopupMenu.getItemHeight();
			g.setColor(barBg);
			g.fillRect(0, barY, barWidth + 1, PopupMenu.getItemHeight());
			g.setColor(barFg);
			g.drawLine(0, barY, barWidth + 1, barY);

			Theme pressStyle = pick != null ? pick.getPalette() : display;
			if (pressedSide == 3 || pressedSide == 5)
			{
				int pw = softKeyWidth(pressedSide == 3 ? 1 : 2);
				g.setColor(pressStyle.getValue(4));
				g.fillRect(pressedSide == 3 ? 0 : barWidth - pw, barY + 1, pw, PopupMenu.getItemHeight());
			}

			if (clockEnabled && clockVisible)
			{
				String text = formatClock();
				g.setColor(pressStyle.getValue(10));
				g.setFont(PopupMenu.font);
				// The anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the clock on the
				// bar.
				g.drawString(text, barWidth / 2, PopupMenu.getMenuY(), 17);
			}

			if (openMenu != null)
			{
				openMenu.paint(g);
			}
			else
			{
				if (leftHint != null)
				{
					leftHint.paint(g);
				}
				if (rightHint != null)
				{
					rightHint.paint(g);
				}
			}
		}

		Notice pendingTooltip = tooltip;
		if (cursorShown && pendingTooltip != null && lockedItem == null && openMenu == null)
		{
			int tipWidth = pendingTooltip.getWidth();
			int tipHeight = pendingTooltip.getHeight();
			// Centres the tooltip over the cursor item, then keeps it 5 px from both screen edges.
			// Example: x 20, item width 100 and tip width 60 give x 40.
			int tipX = cursorX + (cursorItem.getWidth() - tipWidth) / 2;
			int tipY = cursorY + cursorItem.getTooltipY();

			if (tipX < 5)
			{
				tipX = 5;
			}
			else if (tipX + tipWidth > mainCanvas.getWidth() - 5)
			{
				tipX = mainCanvas.getWidth() - 5 - tipWidth;
			}

			// Show below the item when there is no room above it
			if (tipY < mainCanvas.getHeight() / 2)
			{
				int above = tipY - tipHeight - 5;
				if (above <= 5)
				{
					tipY = cursorY + cursorItem.getHeight() + 5;
				}
				else
				{
					tipY = above;
				}
			}
			else
			{
				// In the lower half of the screen the tooltip always goes above the item.
				tipY -= tipHeight + 5;
			}

			pendingTooltip.paint(g, tipX, tipY, (byte) 0, viewport);
		}

		if (overlay != null)
		{
			// The overlay is drawn last, over the bar and the tooltip.
			overlay.paintDrawables(g);
		}
	}

	/**
	 * An item of kind 19 with no actions keeps the existing bar menu for that side. Any non-empty
	 * action list builds a new menu from a fixed language string, using a bar item's palette if
	 * there is one. Otherwise the side becomes empty.
	 */
	private PopupMenu buildHintItem(int side, Widget item, PopupMenu existing, MenuAction[] actions)
	{
		if (item.getKind() == 19 && actions == null)
		{
			return existing;
		}
		if (actions != null && actions.length > 0)
		{
			Theme style = leftBarItem != null ? leftBarItem.getPalette() : (rightBarItem != null ? rightBarItem.getPalette() : getDisplay());
			String label = UMidlet.langStrings[24];
			PopupMenu result = new PopupMenu(style, label, 5, side);
			for (int i = 0; i < actions.length; i++)
			{
				result.addItem(actions[i]);
			}
			return result;
		}
		return null;
	}

	/**
	 * Unlocking first resets the hints to the bar items; the hint on that side then opens with the
	 * entry matching tag selected.
	 */
	public final void setHintItem(int side, Integer tag)
	{
		unlockItem();
		if (side == 1 && leftHint != null)
		{
			openMenu = leftHint.selectByValue(tag);
		}
		else if (side == 2 && rightHint != null)
		{
			openMenu = rightHint.selectByValue(tag);
		}
	}

	public final void restoreLockedItem()
	{
		updateHints(lockedItem);
	}

	/**
	 * A null item restores the bar items. Otherwise the left side gets the item's menu items and
	 * the right side its commands. The layout is then updated for the bar.
	 */
	private void updateHints(Widget item)
	{
		if (item == null)
		{
			leftHint = leftBarItem;
			rightHint = rightBarItem;
		}
		else
		{
			leftHint = buildHintItem(1, item, leftBarItem, item.getMenuItems());
			rightHint = buildHintItem(2, item, rightBarItem, item.getCommands());
		}
		updateHintLayout();
	}

	public final void setTitle(String text, boolean centered)
	{
		title = text;
		titleCentered = centered;
	}

	protected final int getLeftInset()
	{
		return paddingLeft;
	}

	protected final int getRightInset()
	{
		// Adds the 6 px scrollbar strip when the scrollbar is shown.
		return paddingRight + (showScrollbar ? 6 : 0);
	}

	protected final int getBottomInset()
	{
		return 2;
	}

	protected final int getSpan(boolean vertical)
	{
		if (vertical)
		{
			return width - (showScrollbar ? 6 : 0);
		}
		return getInnerSpan();
	}

	/**
	 * Returns true only when the offset was already at or below 0. A partial move to 0 returns
	 * false; for example offset 5 with amount 10 ends at 0 and returns false.
	 */
	private boolean scrollUp(int amount)
	{
		if (scrollOffset <= 0)
		{
			scrollOffset = 0;
			return true;
		}
		scrollOffset -= amount;
		if (scrollOffset < 0)
		{
			scrollOffset = 0;
		}
		return false;
	}

	/**
	 * The range is content height minus view height. Returns true when already at the bottom or
	 * when everything fits, in which case the offset is reset to 0. Callers use scrollDown(0) as a
	 * clamp.
	 */
	private boolean scrollDown(int amount)
	{
		int scrollRange = getHeight() - height;
		if (scrollRange > 0)
		{
			if (scrollOffset >= scrollRange)
			{
				scrollOffset = scrollRange;
				return true;
			}
			scrollOffset += amount;
			if (scrollOffset > scrollRange)
			{
				scrollOffset = scrollRange;
			}
			return false;
		}
		scrollOffset = 0;
		return true;
	}

	public final int getScrollOffset()
	{
		return scrollOffset;
	}

	/**
	 * Clamps in both directions: -20 becomes 0, and an offset past the end becomes the full range.
	 */
	public final void setScrollOffset(int offset)
	{
		scrollOffset = offset;
		scrollDown(0);
		scrollUp(0);
	}

	public final Widget getCursorItem()
	{
		return cursorItem;
	}

	protected final void setCursorAndUpdate(Widget item)
	{
		setCursor(item);
		ensureCursorVisible();
	}

	/**
	 * Given a start item, asks each container up the chain for the previous focusable item,
	 * passing that container's screen y. The walk stops at a hit, at the root, or when a container
	 * sets scrollHint[0]. With null, searches this container from its top at -scrollOffset.
	 */
	private Widget findPrevItem(Widget start)
	{
		Widget result = null;
		int viewWidth = getWidth();
		ClipRect viewport = ClipRect.obtain(0, 0, viewWidth, height);
		boolean[] scrollHint = new boolean[]{false};
		if (start != null)
		{
			Widget current = start;
			ItemContainer parent = current.getParentForm();
			for (; result == null && parent != null && !scrollHint[0]; current = parent, parent = parent.getParentForm())
			{
				result = parent.findPrevFocus(current, measureFrom(parent, null), viewport, scrollHint);
			}
		}
		else
		{
			result = findPrevFocus(start, -scrollOffset, viewport, scrollHint);
		}
		ClipRect.recycle(viewport);
		return result;
	}

	/**
	 * The same walk as findPrevItem, searching forward.
	 */
	private Widget findNextItem(Widget start)
	{
		Widget result = null;
		int viewWidth = getWidth();
		ClipRect viewport = ClipRect.obtain(0, 0, viewWidth, height);
		boolean[] scrollHint = new boolean[]{false};
		if (start != null)
		{
			Widget current = start;
			ItemContainer parent = current.getParentForm();
			for (; result == null && parent != null && !scrollHint[0]; current = parent, parent = parent.getParentForm())
			{
				result = parent.findNextFocus(current, measureFrom(parent, null), viewport, scrollHint);
			}
		}
		else
		{
			result = findNextFocus(start, -scrollOffset, viewport, scrollHint);
		}
		ClipRect.recycle(viewport);
		return result;
	}

	public final void ensureCursor()
	{
		if (cursorItem == null)
		{
			setCursor(findNextItem(null));
		}
	}

	public final void setShowScrollbar(boolean show)
	{
		showScrollbar = show;
	}

	/**
	 * newHeight is the content view; fullHeight adds the bar row back. updateHintLayout is not
	 * called here.
	 */
	public final void setHeight(int newHeight)
	{
		fullHeight = newHeight + PopupMenu.getItemHeight();
		height = newHeight;
	}

	/**
	 * newHeight is the full height, so fullHeight ends up equal to it. Items of kind 19 are
	 * re-parented to this screen before the layout is rebuilt, clamped and the cursor scrolled
	 * into view.
	 */
	public final void setBounds(int newWidth, int newHeight)
	{
		setHeight(newHeight - PopupMenu.getItemHeight());
		setExtent(newWidth);
		for (int i = lines.size() - 1; i >= 0; --i)
		{
			TextLine row = getRow(i);
			for (int j = row.getItemCount() - 1; j >= 0; --j)
			{
				Widget item = row.getItem(j);
				if (item.getKind() == 19)
				{
					item.setParent(this);
				}
			}
		}
		invalidate();
		updateHintLayout();
		scrollDown(0);
		ensureCursorVisible();
	}

	/**
	 * Clears the cursor when it is the target or when both are ModelWidgets sharing one model. The
	 * result tells the caller to move the cursor to the replacement.
	 */
	private boolean unselectCursor(Widget target)
	{
		if (cursorItem == target)
		{
			setCursor(null);
			return true;
		}
		if (cursorItem instanceof ModelWidget && target instanceof ModelWidget)
		{
			ModelWidget current = (ModelWidget) cursorItem;
			ModelWidget targetMw = (ModelWidget) target;
			if (current.model == targetMw.model)
			{
				setCursor(null);
				return true;
			}
		}
		return false;
	}

	public final void replaceItem(Widget oldItem, Widget newItem)
	{
		boolean wasCursor = unselectCursor(oldItem);
		ItemContainer parent;
		if ((parent = oldItem.getParentForm()) == this)
		{
			// super is used for direct children, because calling replaceItem on this would
			// re-enter this override.
			super.replaceItem(oldItem, newItem);
		}
		else
		{
			parent.replaceItem(oldItem, newItem);
		}
		if (wasCursor)
		{
			setCursor(newItem);
		}
	}

	public final void replaceItem(Widget oldItem, TextLayout model)
	{
		boolean wasCursor = unselectCursor(oldItem);
		ItemContainer parent;
		if ((parent = oldItem.getParentForm()) == this)
		{
			super.moveItem(oldItem, model);
		}
		else
		{
			parent.moveItem(oldItem, model);
		}
		if (wasCursor)
		{
			// The cursor moves to the first focusable widget of the new model, or to none.
			setCursor(model.findFocusable());
		}
	}

	public final Panel getOrCreateItem(int tag)
	{
		Panel existing = findFieldById(tag);
		if (existing != null)
		{
			return existing;
		}
		return addField(tag, true, -1, null, false);
	}

	public final void attachLayout(ItemContainer layout)
	{
		if (cursorItem != null && !containsItem(cursorItem, true))
		{
			setCursor(findNextItem(null));
		}
		layout.relayout(true);
	}

	protected final void relayout(boolean force)
	{
		super.relayout(force);
		scrollDown(0);
		ensureCursorVisible();
	}

	/**
	 * A ModelWidget with a model is replaced by its first focusable widget when there is one. The
	 * cursor goes to the target even if the target cannot be selected, so that ensureCursorVisible
	 * scrolls to it.
	 */
	public final boolean selectItem(int tag)
	{
		Widget prevCursor = cursorItem;
		Widget target = findByTagFiltered(tag, true, true);
		ModelWidget mw;
		if (target instanceof ModelWidget && (mw = (ModelWidget) target).model != null)
		{
			Widget body;
			if ((body = mw.model.findFocusable()) != null)
			{
				target = body;
			}
		}
		if (target == null)
		{
			return false;
		}
		setCursor(target);
		ensureCursorVisible();
		if (!target.isSelectable())
		{
			Widget candidate = null;
			// For a target that cannot be selected, keeps the previous cursor if mainCanvas allows
			// it and it still fits. Otherwise it tries the next item after the target, then the
			// previous one. Returns true whenever the tag was found.
			if (mainCanvas.isSelectableTarget() && prevCursor != null)
			{
				if (fitsInView(prevCursor))
				{
					candidate = prevCursor;
				}
			}
			if (candidate == null)
			{
				candidate = findNextItem(target);
			}
			if (candidate == null)
			{
				candidate = findPrevItem(target);
			}
			setCursor(candidate);
		}
		return true;
	}

	public final void handlePointer(int type, int mx, int my, boolean isRepeat)
	{
		resetIdleTimer();
		boolean consumed = false;

		// Type 1 is a press, 2 a drag and 3 a release; the press point is kept for drag scrolling
		// and tap detection.
		if (type == 1)
		{
			pressX = mx;
			pressY = my;
			lastDragY = my;
		}

		// Presses on the soft key bar at the bottom of the screen
		if (type == 1 && !isRepeat && mainCanvas.pointerY > mainCanvas.getHeight() - PopupMenu.getItemHeight())
		{
			pressedSide = mainCanvas.pointerX > width / 2 ? 5 : 3;
			int softKeyW = softKeyWidth(pressedSide == 3 ? 1 : 2);
			if (pressedSide == 3 && mainCanvas.pointerX > softKeyW || pressedSide == 5 && mainCanvas.pointerX < mainCanvas.getWidth() - softKeyW)
			{
				pressedSide = 4;
			}
			consumed = true;
		}
		else if (pressedSide == 3 || pressedSide == 5 || pressedSide == 4)
		{
			if (type == 3)
			{
				// A release on the same side as the press queues soft key 1 or 2 on mainCanvas.
				// Any release ends the bar press.
				if (pressedSide != 4 && mainCanvas.pointerY > mainCanvas.getHeight() - PopupMenu.getItemHeight())
				{
					int releaseSide = mx > width / 2 ? 5 : 3;
					int softKeyW = softKeyWidth(pressedSide == 3 ? 1 : 2);
					if (pressedSide == 3 && mainCanvas.pointerX > softKeyW || pressedSide == 5 && mainCanvas.pointerX < mainCanvas.getWidth() - softKeyW)
					{
						pressedSide = 4;
					}
					if (releaseSide == pressedSide)
					{
						if (releaseSide == 3)
						{
							mainCanvas.setPendingKey(1);
						}
						else
						{
							mainCanvas.setPendingKey(2);
						}
					}
				}
				pressedSide = 0;
			}
			consumed = true;
		}
		else if (openMenu != null)
		{
			openMenu.handlePointer(type, mx, my);
			consumed = true;
		}

		if (consumed)
		{
			return;
		}

		if (lockedItem == null)
		{
			// A fresh press moves the cursor to the item under the pointer, in content
			// coordinates.
			if (!isRepeat && type == 1)
			{
				Widget tmp = findItemAt(mx, my + scrollOffset, true);
				setCursor(tmp);
			}
		}

		// A locked item, or a MainPanel under the cursor, receives the event translated into its
		// own coordinates.
		Widget target = lockedItem;
		if (target == null && cursorItem instanceof MainPanel)
		{
			target = cursorItem;
		}
		if (target != null)
		{
			int[] xOffset = new int[]{0};
			int screenY = measureFrom(target, xOffset);
			target.processPointer(type, mx - xOffset[0], my - screenY);
			return;
		}

		if (target == null && (mx < 0 || mx > getWidth() || my < 0 || my > fullHeight))
		{
			return;
		}

		if (type == 2)
		{
			if (height > 0)
			{
				int contentHeight = getHeight();
				int scrollDelta;
				// Drag distance is scaled by content height over view height, and dragging down
				// scrolls up. Example: 10 px with content 600 and view 200 scrolls 30. lastDragY
				// moves only when the delta is non-zero, so small moves add up.
				if ((scrollDelta = (my - lastDragY) * contentHeight / height) != 0)
				{
					if (scrollDelta > 0)
					{
						scrollUp(scrollDelta);
					}
					else
					{
						scrollDown(-scrollDelta);
					}
					lastDragY = my;
				}
			}
		}
		else if (type == 3)
		{
			// A release away from the press point is a drag, not a tap.
			if (pressX != mx || pressY != my)
			{
				pressedSide = 0;
			}
			else
			{
				Widget hit = findItemAt(mx, my + scrollOffset, true);
				if (!isRepeat && cursorItem == hit)
				{
					if (hit != null)
					{
						// A tap on the current cursor queues key 7, the code processKey uses to
						// lock the cursor item.
						mainCanvas.setPendingKey(7);
					}
				}
			}
		}
	}

	/**
	 * Groups descendants of two kinds by their normal-style nine-patch. Each group keeps a count
	 * and the size, less 2 px, of the first item counted. Only the most used patch is rasterized,
	 * after cached images are released. On a tie, Hashtable enumeration order decides.
	 */
	public final void repaintGroups()
	{
		NinePatch best = null;
		int[] bestData = null;
		synchronized (paintList)
		{
			paintList.removeAllElements();
			groupCounts.clear();
			collectByKind(paintList, 2);
			collectByKind(paintList, 8);

			// Count items per shared background and pick the most used one
			for (int i = paintList.size() - 1; i >= 0; --i)
			{
				Widget item = (Widget) paintList.elementAt(i);
				NinePatch cacheKey = (item.display != null ? item.display.normalStyle : null);
				if (cacheKey == null)
				{
					continue;
				}
				int[] chosen;
				if ((chosen = (int[]) groupCounts.get(cacheKey)) != null)
				{
					chosen[0] = chosen[0] + 1;
					groupCounts.put(cacheKey, chosen);
				}
				else
				{
					int[] chosenProps = new int[3];
					chosenProps[0] = 1;
					int fullItemWidth = item.getWidth();
					chosenProps[1] = fullItemWidth - 2;
					chosenProps[2] = item.getHeight() - 2;
					groupCounts.put(cacheKey, chosenProps);
				}
			}

			Enumeration e = groupCounts.keys();
			while (e.hasMoreElements())
			{
				if (best == null)
				{
					best = (NinePatch) e.nextElement();
					bestData = (int[]) groupCounts.get(best);
				}
				else
				{
					NinePatch cacheKey = (NinePatch) e.nextElement();
					int[] props = (int[]) groupCounts.get(cacheKey);
					if (props[0] > bestData[0])
					{
						bestData = props;
						best = cacheKey;
					}
				}
			}
		}

		if (best != null)
		{
			NinePatch.releaseImages();
			best.rasterize(bestData[1], bestData[2]);
		}
	}

	public final ScriptRunner getOverlay()
	{
		return overlay;
	}

	public final void setOverlay(ScriptRunner runner)
	{
		overlay = runner;
	}

	/**
	 * Starts the overlay script; paint draws its drawables while it is set.
	 */
	public final void showOverlay()
	{
		if (overlay != null)
		{
			overlay.start();
		}
	}

	public final void hideOverlay()
	{
		if (overlay != null)
		{
			overlay.stopAll();
		}
	}
}
