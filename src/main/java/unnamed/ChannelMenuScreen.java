package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists the default channel table's entries. Row i of the list and items4.elementAt(i) refer to
 * the same entry, so the selected index is used directly as an items4 index.
 */
public final class ChannelMenuScreen extends ItemListScreen implements
		Refreshable, ElementListener {

	/** Application main controller. */
	private AppController app = AppController.getInstance();

	/** Table of selection items. */
	private Vector items4;

	private boolean initialized = false;

	/** Loading spinner. */
	private Spinner loadingIndicator;

	/**
	 * Default constructor.
	 */
	public ChannelMenuScreen() {
		
		if (UIManager.hasPointerEvents()) {
			setItemGap(4);
		}

		/** Add renderer. */
		setRenderer(this);

		/** Initialize GUI. */
		setTitle("Channels");
		AppController.getInstance().buildMenu(this);
		setSoftKeys("Menu", "Back");
		setSoftKeysShown(true);

		// The field has no initializer, so this always creates the spinner. It and the wait text
		// stay until relayout clears the items.
		if (loadingIndicator == null) {
			loadingIndicator = new Spinner(this, 0, false);
		}

		addItem(loadingIndicator);
		addItem(new WrappedText("Please wait...", Graphics.HCENTER));

		Theme.setStatus("Welcome!");
	}

	/**
	 * Update the layout to reflect the current state.
	 */
	public final void relayout() {
		String title;

		// Any exception leaves whatever rows were added before it, with no error shown.
		try {
			/* Stop the loading indicator. */
			if (loadingIndicator != null) {
				// Nulling the field makes later calls here and in onSoftRight skip the pause.
				loadingIndicator.pause();
				loadingIndicator = null;
			}
			/** Initialize GUI. */

			clearItems();

			TypedTable root = app.getDefaultChannelTable();

			if ((title = (String) root.get("title")) != null) {
				setTitle(title);
			} else {
				setTitle("Channels");
			}

			// Rows are added below in this same order, which keeps the index mapping used by
			// onChanged and apply.
			items4 = root.getEntries();

			int count = items4.size();
			/** Layout entries. */
			if (count > 0) {
				Enumeration elements = items4.elements();
				String label;
				Hashtable entry = null;
				while (elements.hasMoreElements()) {
					entry = (Hashtable) elements.nextElement();
					label = (String) entry.get("title");
					WrappedText wrappedText = new WrappedText(label,
							Graphics.HCENTER);
					addItem(new Button(wrappedText));
				}
			} else {
				/** No items to display, keep showing the wait message. */

				addItem(new WrappedText("Please wait...", Graphics.HCENTER));

				// With no entries, items4 is an empty vector and only the wait text is shown.
				return;
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Item changed selection state. Run the item's action or load the
	 * channel.
	 * 
	 * @param event
	 *            Selection event
	 * @see ItemListScreen
	 */
	public final void onChanged(CommandEvent event) {

		// Ignored while the menu is open or before the first relayout has set items4.
		if (isMenuOpen() || items4 == null) {
			return;
		}

		int index = getSelectedIndex();

		Object entry = items4.elementAt(index);

		String action;
		// StatusTable entries come from apply and run their action only once finished. Other
		// entries are Hashtables whose "id" and "cdnkey" select the channel.
		if ((entry instanceof StatusTable)) {
			StatusTable item = (StatusTable) entry;

			/** Item is finished, see what action it has. */
			if (item.isFinished()) {
				onShow();
				action = (String) item.get("action");
				AppController.getInstance().handleMenuAction(
						new Action(action));
			}
			return;

		} else {
			// Direct URL; load corresponding channel
			String eid = (String) ((Hashtable) entry).get("id");
			try {

				// The category screen is laid out and shown before loading starts. A failure
				// returns without any message.
				app.getCategoryScreen().relayout();
				app.getCategoryScreen().show();

				// Load the specified channel
				app.getStreamController().loadChannel(eid, null, false,
						(String) ((Hashtable) entry).get("cdnkey"));
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Event handler called when the right softkey is hit, shows the main
	 * screen.
	 */
	protected final void onSoftRight() {
		if (isMenuOpen()) {
			super.onSoftRight();
		} else {
			/** Stop the loading indicator. */
			if (loadingIndicator != null) {
				loadingIndicator.pause();
				loadingIndicator = null;
			}

			/** Show the main screen. */
			AppController.getInstance().getMainScreen().show();
		}
	}

	/**
	 * The user hit a key. Keys -5 and -2 switch to other screens.
	 * 
	 * @param key
	 *            Key code
	 */
	protected final void onKey(int key) {
		// Keys -5 and -2 navigate only while the menu is closed. Otherwise they fall through to
		// the base handler.
		if (key == -5 && !isMenuOpen()) {
			onEdgeReached(true);
			return;
		} else if (key == -2 && !isMenuOpen()) {
			onEdgeReached(false);
			return;
		}

		/** Reset menus on key -8. */
		if (key == -8) {
			setSoftKeys("Menu", "Back");
		}
		super.onKey(key);
	}

	/**
	 * A pointer event ended. Update the soft keys for drag mode.
	 * 
	 * @param x
	 *            Pointer x position
	 * @param y
	 *            Pointer y position
	 */
	protected final void onPointerReleased(int x, int y) {
		super.onPointerReleased(x, y);
		if (isMenuOpen()) {
			setSoftKeys(null, "Cancel");
		} else {
			setSoftKeys("Menu", "Back");
		}
	}

	/**
	 * Event handler called when the screen is left. Requests task 3 if
	 * debugging is enabled.
	 */
	public final void onShow() {
		if (TaskScheduler.debugEnabled) {
			TaskScheduler.getInstance().requestTask(this, 3, true);
		}
		super.onShow();
	}

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	/**
	 * Switch to another screen: the share or main screen, depending on the
	 * direction and promo state.
	 * 
	 * @param left
	 *            True for key -5, false for key -2
	 */
	protected final void onEdgeReached(boolean left) {
		if (left) {
			if (app.getStreamController().isPromo()) {
				app.getExtrasScreen().show();
			} else {
				app.getMainScreen().show();
			}
		} else {
			app.getMainScreen().show();
		}
		// The base class always receives false, whichever direction was taken.
		super.onEdgeReached(false);

	}

	public final String describe() {
		return "DefaultChannelScreen";
	}

	public final void apply(ContentItem item) {
		try {

			StatusTable obj = new StatusTable();
			Image img = ImageLoader.loadImage(ImageLoader.toRmsUrl(item.thumbnail,
					3),
					1);
			// Compared by hash code against the large loading image. A match means the thumbnail
			// is not loaded yet, so nothing is inserted.
			if ((img.hashCode() == ImageLoader.getLargeLoadingImage().hashCode())) {
				return;
			}

			if (item != null) {

				obj = new StatusTable(3);

				obj.put("title", item.title);

				if (item.subtitle != null) {
					obj.put("action", item.subtitle);
				}

				if (item.thumbnail != null) {
					obj.put("thumb", item.thumbnail);
				}
			}
			boolean set = false;
			// A leading ImageItem row is replaced along with items4's first entry. Otherwise a row
			// is prepended and the selection moves down one to stay on its entry. Example:
			// selected 2, size 6 after the insert, gives (2+1)%6 = 3.
			if (getItem(0) instanceof ImageItem) {
				setItem(new ImageItem(null, img), 0);
				items4.removeElement(items4.elementAt(0));
			} else {
				set = true;
				insertItem(new ImageItem(null, img), 0);
			}
			items4.insertElementAt(obj, 0);
			if (set) {
				select((getSelectedIndex() + 1) % items4.size());
			}
		} catch (Exception e) {
		}
		// Runs after success or a caught exception, but not after the early return for the loading
		// image.
		fullScreen();
	}
}
