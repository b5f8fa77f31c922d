package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements a vertical-scrolling screen that displays a list of items.
 *
 */
public abstract class ItemListScreen extends Screen {

	private final Vector items;
	private int selectedIndex;
	private int padding;
	private int gap;
	private int scrollOffset;
	private int[] itemWidths;
	/**
	 * Holds items.size() + 1 entries, and the last entry is the total laid-out height. Item i
	 * spans itemTops[i] up to itemTops[i + 1] minus gap.
	 */
	private int[] itemTops;
	private int contentHeight;
	private boolean dirty;
	private boolean painting;
	private volatile int pressX;
	private volatile int pressY;
	private int dragDy;
	private int dragDx;
	private boolean pressed;
	/**
	 * Written from the DelayedFlagSetter thread as well as from the pointer handlers.
	 */
	private volatile boolean dragging;
	private boolean scrollLocked;
	private int dragDirection;
	private final int dragThreshold;
	private boolean hasMenu;
	private boolean menuOpen;
	private PopupMenu menu;
	private int currentY;
	private int currentX;

	public ItemListScreen() {
		items = new Vector();
		selectedIndex = -1;
		padding = 4;
		gap = 2;
		scrollOffset = 0;
		itemWidths = null;
		itemTops = null;
		// -1 until the first layout, which sets it to the total laid-out height.
		contentHeight = -1;
		// A horizontal drag counts only after it covers a quarter of the screen width, e.g. 60 px
		// on a 240 px screen.
		dragThreshold = getScreenWidth() >> 2;
	}

	public void onHide() {
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			((CommandEvent) e.nextElement()).setVisible(false);
		}
		super.onHide();
	}

	/**
	 * Append the specified item to this list.
	 *
	 * @param item the item to append
	 */
	public final void addItem(CommandEvent item) {
		dirty = true;
		items.addElement(item);
	}

	/**
	 * Insert the specified item to this list at the specified location.
	 *
	 * @param item the item to insert
	 * @param index the index where to item is to insert
	 *
	 * @throws ArrayIndexOutOfBoundsException if the index is out of range
	 */
	public final void insertItem(CommandEvent item, int index) {
		dirty = true;
		items.insertElementAt(item, index);
	}

	/**
	 * Set the item at the specified index.
	 *
	 * @param item the item to set
	 * @param index an index in the list
	 *
	 * @throws ArrayIndexOutOfBoundsException if the index is out of range
	 */
	public final void setItem(CommandEvent item, int index) {
		dirty = true;
		items.setElementAt(item, index);
	}

	/**
	 * Remove the specified item from this list.
	 *
	 * @param item the item to remove
	 */
	public final void removeItem(CommandEvent item) {
		// Removes only the first equal element. A selection after it shifts down by one, so it
		// still points at the same item.
		int index = items.indexOf(item);
		if (index >= 0) {
			items.removeElementAt(index);
			if (selectedIndex == index) {
				selectedIndex = -1;
			} else if (selectedIndex > index) {
				--selectedIndex;
			}
			dirty = true;
		}
	}

	/**
	 * Remove all the elements from this list.
	 */
	public final void clearItems() {
		items.removeAllElements();
		selectedIndex = -1;
		dirty = true;
	}

	/**
	 * Returns the item at the specified index.
	 *
	 * @param index an index in the list
	 *
	 * @return the item at the specified index, or {@code null} if the
	 *         specified index is invalid
	 */
	public final CommandEvent getItem(int index) {
		try {
			return (index >= 0 && index < items.size())
				? (CommandEvent) items.elementAt(index)
				: null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get the index of the selected item.
	 *
	 * @return the index of the selected item
	 */
	public final int getSelectedIndex() {
		// Reports "no selection" (-1) as 0, so callers always get an index that is valid for a
		// non-empty list.
		return (selectedIndex < 0) ? 0 : selectedIndex;
	}

	/**
	 * Get the index of the item at the specified position.
	 *
	 * @return the index of the item at the specified position
	 */
	private final int indexAt(int x, int y) {
		// Stays -1 when the point is in a gap, beside the items or below them, or when there is no
		// layout yet.
		int selected = -1;
		try {
			int viewTop = scrollOffset + y;
			for (int i = 0; i < itemTops.length - 1; i++) {
				int top = itemTops[i];
				int bottom = itemTops[i + 1] - gap;
				int left = padding;
				int right = left + getContentWidth();
				if ((viewTop >= top && viewTop < bottom)
						&& (x >= left && x < right)) {
					selected = i;
				}
				// Item tops only increase, so once the point is above the next item's top, no
				// later item can match.
				if (viewTop < itemTops[i + 1]) {
					break;
				}
			}
		} catch (Exception e) {
			// Use default
		}
		return selected;
	}

	/**
	 * Select the specified item and repaint. Indexes out of range are
	 * ignored.
	 *
	 * @param index an index in the list
	 */
	public final void select(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}

		selectedIndex = index;
		// itemTops is indexed below, so a current layout must exist first.
		if (itemTops == null || dirty) {
			layoutItems(UIManager.getRenderer(),
					getContentWidth(), getContentHeight());
		}

		if (index == 0) {
			scrollOffset = 0;
		} else if (Math.abs(scrollOffset - itemTops[index] + gap)
				> getContentHeight()) {
			scrollOffset = itemTops[index] - gap;
		}

		// Keeps the bottom of the last item from rising above the view bottom. A list shorter than
		// the page always sits at offset 0.
		int maxOffset = itemTops[itemTops.length - 1] - getContentHeight();
		if (maxOffset <= 0) {
			scrollOffset = 0;
		} else if (scrollOffset > maxOffset) {
			scrollOffset = maxOffset;
		}
	}

	/**
	 * Focus the given item. This is the same as seleting it, except it does
	 * not require the item's index. It selects the first instance of the item.
	 *
	 * @param item the {@link CommandEvent} instance to focus. If this is not
	 *            in the list, nothing happens.
	 */
	public final void focusItem(CommandEvent item) {
		// When the item is absent, the loop leaves index at items.size(), which the check below
		// rejects.
		int index = 0;
		// Check all the items for the given item. Match is by reference.
		for (Enumeration elems = items.elements(); elems.hasMoreElements();) {
			CommandEvent e = (CommandEvent) elems.nextElement();
			if (e == item) {
				break;
			}
			index++;
		}

		if (index < items.size()) {
			select(index);
		}
	}

	protected synchronized void paintContent(Graphics g) {
		// A drag repaint that arrives while another paint is running is dropped. All other paints
		// go ahead.
		if (dragging && painting) {
			return;
		} else {
			painting = true;
		}

		// Process any pending drag events
		if (dragging && isScrollable() && !menuOpen) {
			// Re-anchors the press point to the latest drag position, so the next drag event
			// carries only new movement.
			pressX = currentX;
			pressY = currentY;
			if (dragDy != 0) {
				if (dragDy < 0) {
					scrollOffset -= Math.abs(dragDy);
				} else {
					scrollOffset += dragDy;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else if (scrollOffset + getContentHeight()
						> contentHeight + 6) {
					scrollOffset = contentHeight - getContentHeight() + 6;
				}
			}
		}

		if (dirty) {
			relayout();
			dirty = false;
		}

		Theme r = UIManager.getRenderer();
		int sh = getContentHeight();
		boolean scrollable = isScrollable();
		if (scrollable) {
			r.paintScrollbar(g, 0, 1, super.getContentWidth(),
					sh - 1, scrollOffset, itemTops[itemTops.length - 1]);
		}

		int w = getContentWidth();
		int bottom = scrollOffset + sh;
		Enumeration e = items.elements();
		// Walks the items in step with itemTops, so the list must match the last layout.
		for (int i = 0; i < itemTops.length - 1; ++i) {
			CommandEvent item = (CommandEvent) e.nextElement();
			int top = itemTops[i];
			int hoff = itemTops[i + 1] - gap - top;
			// The item is skipped when it starts below the view or ends at or above the view top.
			if (top >= bottom) {
				item.setVisible(false);
			} else if ((top + hoff) <= scrollOffset) {
				item.setVisible(false);
			} else {
				item.setVisible(true);
				int x = padding;
				int y = itemTops[i] - scrollOffset;
				int width = w;
				int height = hoff;
				if (Screen.intersectsClip(g, x, y, width, height)) {
					item.paint(g, r, this, x, y, width, height,
							(i == selectedIndex));
				}
			}
		}

		// If the popup menu is open, let it paint.
		if (hasMenu && menuOpen) {
			menu.paint(g);
		}

		// This paint consumes the drag deltas. onPointerDragged computes them again from the
		// re-anchored press point.
		dragDx = dragDy = 0;
		painting = false;
	}

	/**
	 * Set the number of pixels between items.
	 *
	 * @param itemGap the gap size
	 */
	public final void setItemGap(int itemGap) {
		if (itemGap >= 0 && gap != itemGap) {
			gap = itemGap;
			dirty = true;
		}
	}

	/**
	 * Returns the width of the screen inside the border and padding, and a
	 * scrolllbar if needed.
	 *
	 * @return the width of the screen inside the border and padding
	 */
	public final int getContentWidth() {
		int w = super.getContentWidth() - 2 * padding;
		if (isScrollable()) {
			w -= UIManager.getRenderer().getScrollbarWidth();
		}
		return w;
	}

	/*
	 * Check if the screen needs to be scrolled to see all items.
	 */
	private synchronized boolean isScrollable() {
		int contentHeight = getContentHeight();
		// The first layout ignores the scrollbar. If the items then overflow, the second layout
		// gives up scrollbar width, because item sizes can depend on width.
		int contentWidth = super.getContentWidth() - 2 * padding;
		boolean relayouted = false;
		Theme r = UIManager.getRenderer();
		if (dirty || itemTops == null) {
			layoutItems(r, contentWidth, contentHeight);
			relayouted = true;
			// Any relayout here blocks dragging until the next pointer press.
			scrollLocked = true;
		}

		if (itemTops[itemTops.length - 1] > contentHeight) {
			if (relayouted) {
				contentWidth = contentWidth - Theme.getScrollbarWidth();
				layoutItems(r, contentWidth, contentHeight);
			}
			return true;
		} else {
			return false;
		}
	}

	public final void invalidate() {
		dirty = true;
	}

	/*
	 * Re-calculate some stuff when the list changes.
	 */
	private synchronized void relayout() {
		// Keeps the selected item at the same screen position. Example: top 400 at offset 350
		// gives a distance of 50, so a new top of 420 gives offset 370.
		int sel = 0;
		int viewTop = 0;
		if (itemTops != null) {
			sel = selectedIndex >= 0 ? selectedIndex : 0;
			viewTop = itemTops[sel] - scrollOffset;
		}
		itemWidths = null;
		itemTops = null;
		scrollOffset = 0;
		isScrollable();
		if (sel != 0) {
			selectedIndex = sel;
			scrollOffset = itemTops[sel] - viewTop;
		}
	}

	/*
	 * Layout the items assuming a specific width and a max height.
	 */
	private synchronized void layoutItems(
			Theme r, int loW, int loH) {
		// The extra slot records where the last item ends.
		itemWidths = new int[items.size() + 1];
		itemTops = new int[itemWidths.length];
		int top = padding;
		Enumeration e = items.elements();
		for (int index = 0; e.hasMoreElements(); index++) {
			itemTops[index] = top;
			CommandEvent item = (CommandEvent) e.nextElement();
			int[] itemSize = item.getSize(r, loW, loH);
			itemWidths[index] = itemSize[0];
			top += itemSize[1] + gap;
		}
		// Any layout turns "no selection" into item 0.
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}

		itemTops[itemTops.length - 1] = top;
		contentHeight = top;
	}

	/**
	 * Called when the specified edge has been reached by a pointer press
	 * or a horizontal drag.
	 * @param right <code>true</code> if the right screen edge was reached,
	 * 		<code>false</code> if the left screen edge was reached.
	 */
	protected void onEdgeReached(boolean right) {
		// Block further pointer events
		scrollLocked = true;
	}

	/**
	 * Scroll up or down by nine tenths of a page and select an appropriate
	 * item.
	 *
	 * @param down if <code>true</code> then scroll down, otherwise the list
	 * 		is scrolled up
	 */
	private void scrollPage(boolean down) {
		try {
			if (itemTops == null) {
				isScrollable();
			}
			if (items.size() == 0) {
				return;
			}
			int page = getContentHeight();
			int maxScrollOffset =
					itemTops[itemTops.length - 1] - page;
			int fullyVisibleBottom = scrollOffset + page;
			// Example: a 300 px page gives 270 px.
			int increment = (9 * page) / 10;
			int topRow = selectedIndex;
			int sel = 0;
			if (down) {
				sel = items.size() - 1;
				// Moves to the next selectable item, or stops at the last item that fits under the
				// limit. The item right after the selection is always accepted, so a key press
				// always advances.
				int limit = scrollOffset + ((selectedIndex < 0) 
						? 0 : getContentHeight()) + increment;
				for (int i = selectedIndex + 1, n = items.size(); 
						i < n; ++i) {
					// The bottom edge of item i.
					int top = itemTops[i + 1];
					if (top > limit) {
						sel = (i - 1 == selectedIndex) ? i : (i - 1);
						break;
					}
					CommandEvent item = getItem(i);
					if (item.isSelectable()) {
						sel = i;
						break;
					}
				}
			} else if (selectedIndex > 0) {
				int limit = scrollOffset - increment;
				for (int i = selectedIndex - 1; i >= 0; --i) {
					int top = itemTops[i];
					if (top < limit) {
						// Mirror of the downward case. The item just before the selection is
						// always accepted.
						sel = (i + 1 == selectedIndex) ? i : (i + 1);
						break;
					}
					CommandEvent item = getItem(i);
					if (item.isSelectable()) {
						sel = i;
						break;
					}
				}
			}
			selectedIndex = sel;

			if (isScrollable()) {
				int offset = 0;
				if (down) {
					// topRow is the selection before the move, so this is the bottom edge of the
					// old selection.
					int nextTop = itemTops[topRow + 1];
					if (nextTop > fullyVisibleBottom) {
						offset = increment;
					} else {
						int curTop = itemTops[selectedIndex];
						int curBottom = itemTops[selectedIndex + 1];
						if (curTop > scrollOffset
								&& curBottom < fullyVisibleBottom) {
							offset = 0;
						} else {
							offset = curBottom - nextTop;
						}
					}
				} else {
					int curTop = itemTops[topRow];
					if (curTop < scrollOffset) {
						offset = increment;
					} else {
						if (selectedIndex == 0) {
							offset = scrollOffset;
						} else {
							int prevTop = itemTops[selectedIndex] - gap;
							offset = scrollOffset - prevTop;
							if (prevTop >= scrollOffset) {
								offset = 0;
							}
						}
					}
				}
				// A single page step never scrolls farther than increment.
				if (offset > increment) {
					offset = increment;
				}
				if (!down) {
					offset = -offset;
				}
				scrollOffset += offset;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				} else if (scrollOffset > maxScrollOffset) {
					scrollOffset = maxScrollOffset;
				}
			}
		} catch (Exception e) {
			// Any failure leaves the current state as it is. The finally block still repaints.
			return;
		} finally {
			fullScreen();
		}
	}

	/**
	 * Set the soft key labels.
	 *
	 * @param leftLabel the left soft key label
	 * @param rightLabel the right soft key label
	 */
	public final void setSoftKeys(String leftLabel, String rightLabel) {
		super.setSoftKeys(leftLabel, rightLabel);
	}

	public final void setTitle(String title) {
		super.setTitle(title);
		dirty = true;
	}

	protected void onKey(int code) {
		if (menuOpen) {
			menu.keyPressed(code);
			if (menu.isDirty()) {
				menu.setDirty(false);
				fullScreen();
			}
		} else {
			// Code -8 goes only to the selected item and the listener, and skips paging.
			if (code == -8) {
				CommandEvent evt = getItem(getSelectedIndex());
				if (evt != null) {
					evt.keyPressed(code);
				}

				if (elementListener != null && evt != null) {
					elementListener.onChanged(evt);
				}
				return;
			}
			CommandEvent itm = getItem(selectedIndex);
			if (itm != null) {
				itm.keyPressed(code);
			}
			int sc = -1;

			// At the first item, -1 wraps to the last item, and at the last item, -6 wraps to the
			// first. The wrap is applied after super.onKey and is skipped when the selection is
			// WrappedText.
			if (code == -1) {
				if (getSelectedIndex() == 0 && items.size() > 1) {
					sc = items.size() - 1;
				}
				scrollPage(false);
			} else if (code == -6) {
				if (getSelectedIndex() == (items.size() - 1)) {
					sc = 0;
				}
				scrollPage(true);
			}

			super.onKey(code);

			if (sc != -1) {
				
					CommandEvent selected = getItem(getSelectedIndex());
					
					if (!(selected instanceof WrappedText)) {
						select(sc);
					}
				
			}
		}
	}

	protected final void onPointerPressed(int x, int y) {
		scrollLocked = false;
		pressed = false;
		dragging = false;
		dragDirection = 0;
		// Starts the hold timer, which reads pressed after the wait. pressed is reset just above,
		// so only this gesture's release counts.
		new Thread(new DelayedFlagSetter(this)).start();

		// Save the press coords. The event will be processed
		// using these values later.
		pressX = x;
		pressY = y;
		currentY = dragDy = currentX = dragDx = 0;

		// If the popup menu is open, this blocks press interception.
		if (!menuOpen) {
			Theme r = UIManager.getRenderer();
			int ew = r.getFont().getHeight() << 1;
			int eh = r.getFont().getHeight();
			if (y + 2 * eh > 4 && y + 2 * eh <= 2 * eh) { // Top left/right
				if (x <= ew) {
					onEdgeReached(false);
					return;
				} else if (x >= getContentWidth() - ew) {
					onEdgeReached(true);
					return;
				}
				return;
			}
		}

		// Press the item under the pointer.
		try {
			CommandEvent item;
			// indexAt returns -1 on a miss, and getItem then gives null, so presses outside the
			// items do nothing.
			if (!menuOpen && (item = getItem(indexAt(x, y))) != null
					&& item.isEnabled() && item.isSelectable()) {

				item.press();
			}
		} catch (Exception e) {
			return;
		}
	}

	/*
	 * Select the item at specified coordinates.
	 */
	private final synchronized void selectAt(int x, int y) {
		// If the popup menu is open, this kills any select action.
		if (menuOpen) {
			fullScreen();
			return;
		}
		// A tap outside the items clears the selection to -1.
		selectedIndex = indexAt(x, y);
		CommandEvent item = getItem(selectedIndex);
		if (item != null) {
			item.release();
			item.activate();
			item.execute();

			if (elementListener != null && item != null) {
				elementListener.onChanged(item);
			}
		}
		super.onPointerPressed(x, y);
	}

	protected final void onPointerDragged(int x, int y) {
		if (scrollLocked) {
			return;
		}
		currentX = x;
		currentY = y;
		dragDx = pressX - currentX;
		dragDy = pressY - currentY;
		// Detect vertical or horisontal drag
		if (Math.abs(dragDy) > 30) {
			dragging = true;
		} else if (Math.abs(dragDx) >= dragThreshold) {
			dragDirection = 0;
			if (softKeysShown) {
				if (dragDx > dragThreshold) {
					dragDirection = 2;
				} else if (dragDx < -dragThreshold) {
					dragDirection = 1;
				}
			}
		}

		if (dragging && dragDirection == 0) {
			if (menuOpen) {
				menu.pointerDragged(dragDy, x, y);
				if (menu.isDirty()) {
					menu.setDirty(false);
					fullScreen();
					// The menu consumed this movement, so the anchor moves to avoid applying it
					// twice.
					pressY = currentY;
				}
			} else {
				fullScreen();
			}
		}
	}

	/**
	 * Called when the pointer has been released.
	 * By default, this method executes the command for the selected item.
	 *
	 * @param x the x-coordinate of the pointer press
	 * @param y the y-coordinate of the pointer press
	 */
	protected void onPointerReleased(int x, int y) {
		pressed = true;
		if (menuOpen) {
			menu.pointerReleased(x, y);
		} else if (!dragging && dragDirection == 0 && !scrollLocked) {
			selectAt(x, y);
		}
		// Direction 1 reports the left edge and direction 2 reports the right edge, once the
		// pointer is released.
		if (dragDirection != 0 && !menuOpen && !scrollLocked) {
			if (dragDirection == 1) {
				onEdgeReached(false);
			} else {
				onEdgeReached(true);
			}
		}
		// The gesture is over. The next press starts the hold timer again.
		dragging = false;
	}

	/**
	 * Set up the popup menu of this screen.
     *
     * @param handler Screen passed to the popup menu
     * @param dragIcon Unused
     * @param idata Items that support dragging and dropping
	 */
	public final void setupMenu(
			ItemListScreen handler, String dragIcon, Vector idata) {
		super.setSoftKeys(UIManager.getResources()
				.getMenuLabel(), UIManager.getResources().getBackLabel());
		menu = new PopupMenu(handler, null, idata);
		hasMenu = true;
	}

	protected final boolean isMenuOpen() {
		return menuOpen;
	}

	protected final void closeMenu() {
		super.setSoftKeys(UIManager.getResources().getMenuLabel(),
				UIManager.getResources().getBackLabel());

		menuOpen = false;
		fullScreen();
	}

	/**
	 * Give the popup menu its listener.
	 *
	 * @param ev the event to dispatch
	 */
	public final void setMenuListener(ItemListener ev) {
		menu.setListener(ev);
	}

	protected void onSoftRight() {
		// Close the popup menu if it is open.
		if (menu != null && menuOpen) {
			closeMenu();
		}
	}

	protected void onSoftLeft() {
		// Open the popup menu if one is set up.
		if (menu != null && !menuOpen) {
			// The left label stays cleared while the menu is open. closeMenu restores both labels.
			ItemListScreen.super.setSoftKeys(null, 
					UIManager.getResources().getCancelLabel());
			menuOpen = true;
			fullScreen();
		}
	}

	public final void resetBounds() {
		int titleH = UIManager.getRenderer().getTitleHeight();
		repaintRegion(0, 0, getContentWidth(), titleH);
	}

	static boolean wasPressed(ItemListScreen screen) {
		return screen.pressed;
	}

	static boolean markDragging(ItemListScreen screen, boolean value) {
		screen.dragging = true;
		return true;
	}
}
