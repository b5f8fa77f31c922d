/*
 * Shows a channel category as a list of thumbnail items, with a spinner while it loads. relayout
 * puts the screen into its loading state, and loadCategory rebuilds it with one view per table
 * entry. Entries whose thumbnail is not cached yet are kept in pendingThumbs until markThumbLoaded
 * swaps the image in. Selection opens a detail screen, runs an entry's action or loads a channel
 * through the shared stream controller. apply inserts extra StatusTable entries into both items3
 * and the screen list, which must stay index-aligned because selection reads items3 by the
 * screen's selected index.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CategoryScreen extends ItemListScreen implements
        Refreshable, ElementListener {

	private StreamController client = AppController.getInstance()
			.getStreamController();

	private TypedTable category;

	/**
	 * Entries of the current category; entry i must match screen item i.
	 */
	private Vector items3;

	/**
	 * Built once per loadCategory; entries added later by apply get no slot here, so indices can
	 * fall behind items3.
	 */
	private IconItem[] itemViews;

	/** Items still waiting for their thumbnail, keyed by image URL. */
	private final Hashtable pendingThumbs = new Hashtable();

	private final Image placeholderImage = ImageLoader.getLoadingImage();

	private Spinner spinner;

	private final WrappedText waitLabel = new WrappedText("Please wait...",
			Graphics.HCENTER);

	/**
	 * Badged thumbnails are drawn on a canvas 2 px smaller than the loading image, e.g. 50x40
	 * gives 48x38.
	 */
	private final int thumbWidth = ImageLoader.getLoadingImage().getWidth() - 2;

	private final int thumbHeight = ImageLoader.getLoadingImage().getHeight()
			- 2;

	private boolean loading; // True while a category is being loaded

	/**
	 * Time of the last accepted Back press, used by onSoftRight to throttle presses while loading.
	 */
	private long lastRefreshTime = 0;

	/**
	 * Allocate resources for this screen;
	 */
	public CategoryScreen() {
		/** Create main menu. */
		AppController.getInstance().buildMenu(this);
		setSoftKeys(null, "Back");

		setRenderer(this);
		relayout();

		if (UIManager.hasPointerEvents()) {
			setItemGap(4);
		}
	}

	/**
	 * Re-layout the screen.
	 * 
	 */
	public final void relayout() {
		// Set before clearing, so selection and soft keys are ignored until a category arrives.
		loading = true;
		clearItems();

		setTitle("Loading...");
		setSoftKeys(null, "Back");

		// loadCategory nulls the spinner, so each new loading phase gets a fresh one.
		if (spinner == null) {
			spinner = new Spinner(this, 0, false);
		}

		addItem(spinner);
		addItem(waitLabel);
	}

	/**
	 * Load a channel category into the current screen.
	 * 
	 * @param newCategory
	 *            A channel category to load
	 */
	public final synchronized void loadCategory(TypedTable newCategory) {
		String title;
		setSoftKeys("Menu", "Back");
		try {
			// The spinner is stopped before the list is cleared and replaced.
			if (spinner != null) {
				spinner.pause();
				spinner = null;
			}

			clearItems();

			category = newCategory;

			items3 = category.getEntries();

			int entryCount = items3.size();
			itemViews = new IconItem[entryCount];

			// Titles are truncated to the screen width minus 10 px; a missing title falls back to
			// "Channels".
			if ((title = (String) category.get("title")) != null) {
				setTitle(TextUtils.fitToWidth(
						title, UIManager.getRenderer().getFont(),
						UIManager.getScreen().getScreenWidth() - 10));
			} else {
				setTitle("Channels");
			}

			// An empty category keeps only the wait label but still ends the loading state.
			if (entryCount <= 0) {
				// No items in this category

				addItem(waitLabel);
				loading = false;
				return;
			}

			// Width left for a title beside a thumbnail, e.g. content 240, margins 16 and a 50 px
			// placeholder give 174.
			final int maxWidth = UIManager.getScreen().getContentWidth() - (8 * 2)
					- placeholderImage.getWidth();

			Enumeration en = items3.elements();
			int pos = 0;
			String url;
			String str = null;
			Hashtable item = null;
			Image img = null;
			while (en.hasMoreElements()) {
				item = (Hashtable) en.nextElement();
				// Title shortened to fit beside the thumbnail
				str = TextUtils.fitToWidth((String) item
						.get("title"), UIManager.getRenderer().getFont(),
						maxWidth);
				// Finished StatusTable entries show only their image, loaded with mode 3. All
				// others get a titled icon with a duration badge.
				if (((item instanceof StatusTable) && ((StatusTable) item)
						.isFinished()))
				{

					url = (String) item.get("thumb");
					img = ImageLoader.loadImage(ImageLoader
							.toRmsUrl(url, 3),
							3);
					itemViews[pos] = new ImageItem(null, img);
				} else {
					url = ImageLoader.toRmsUrl((String) item.get("thumb"), 0);
					img = ImageLoader.loadImage(url, 0);

					itemViews[pos] = new IconItem(str,
							overlayBadge((String) item.get("durs"), img), Graphics.LEFT);

					// Thumbnail not loaded yet; the item is updated once it arrives
					if (img == ImageLoader.getLoadingImage()) {
						pendingThumbs.put(url, itemViews[pos]);
					}
				}
				addItem(itemViews[pos]);

				pos++;

			}

		} catch (Exception e) {
		}
		// Also reached after a swallowed exception, so a partly built list becomes selectable.
		loading = false;
	}

	/**
	 * Item changed selection state. Load the detail screen or launch URL .
	 * 
	 * @param event
	 *            Selection event
	 * @see ItemListScreen
	 */
	public final void onChanged(CommandEvent event) {
		// Input is ignored while loading or while the menu is open.
		if (loading || isMenuOpen()) {
			return;
		}

		if (items3 == null || items3.isEmpty()) {
			return;
		}

		Object entry;
		entry = items3.elementAt(getSelectedIndex());
		String action;
		if (entry != null) {
			if ((entry instanceof StatusTable)) {
				Hashtable item = (Hashtable) entry;

				// Unfinished status entries open the detail view for this position and then hide
				// this screen.
				if (!((StatusTable) item).isFinished()) {
					(new DetailScreen(category, getSelectedIndex(), this))
							.show();

					onHide();
					return;
				}

				// Item is finished, see what action it has
				reloadChannel();
				// Finished entries first reload the channel named by the category attachment, then
				// pass their action string to the controller.
				action = (String) item.get("action");
				AppController.getInstance().handleMenuAction(
						new Action(action));
			} else {

				// Plain entries load the channel by id and CDN key after relayout has shown the
				// spinner.
				String eid = (String) ((Hashtable) entry).get("id");

				try {
					// Load the specified channel
					relayout();
					client.loadChannel(eid, null, false,
							(String) ((Hashtable) entry).get("cdnkey"));

					return;

				} catch (Exception e) {
					return;
				}
			}
		}
	}

	public final void refresh() {
		loadCategory(category);
		show();
	}

	////////////////////////////////////////////////////////////////////////////
	// Implementation

	public final boolean isLoading() {
		return loading;
	}

	/**
	 * The user hit the left soft key. Ignored while loading or dragging.
	 */
	protected final void onSoftLeft() {
		if (!loading && !isMenuOpen()) {
			super.onSoftLeft();
		}
	}

	/**
	 * The user hit the right soft key. Refresh or go back in history.
	 */
	protected final void onSoftRight() {
		// While loading, Back is ignored within 10 s of the last accepted press. For example,
		// presses at 0 s and 4 s do nothing, while one at 12 s cancels the load and goes back in
		// history.
		if ((loading)
				&& (System.currentTimeMillis() - lastRefreshTime <= 10 * 1000)) {
			// do nothing
		} else {
			lastRefreshTime = System.currentTimeMillis();

			if (isMenuOpen()) {
				super.onSoftRight();
				return;
			}

			if (spinner != null) {
				spinner.pause();
				spinner = null;
			}

			if (loading) {
				// Cancel connecting
				client.setStopped(true);
			}

			relayout();

			// An empty history returns to the controller's current screen instead.
			String channelId = client.popHistory();
			if (channelId == null) {
				// Nothing in history
				AppController.getInstance().getCurrentScreen().show();
				return;
			}

			try {
				// Load the specified channel
				client.loadChannel(channelId, null, false, client
						.takeCdnKey(channelId));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The stream controller's queue is advanced before the screen is shown.
	 */
	public final void show() {

		// Process feature queue
		client.maybeAdvance();

		super.show();
	}

	/**
	 * Returns the first StatusTable entry in state 3 (the kind apply inserts). It returns -1 when
	 * there is none, the list is empty, or an exception occurs.
	 */
	private int findAdIndex() {
		try {
			if (items3.size() > 0) {
				for (int i = 0; i < items3.size(); i++) {
					if ((items3.elementAt(i) instanceof StatusTable)
							&& (((StatusTable) items3.elementAt(i)).getState() == 3)) {
						return i;
					}
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * Looks up the waiting view by its RMS URL and finds its position in itemViews. If an inserted
	 * entry sits at or before that position, the index moves up one, so a view at 2 with an entry
	 * at 0 reads its durations from items3[3].
	 */
	public final synchronized void markThumbLoaded(String thumb) {
		if (pendingThumbs.isEmpty()) {
			return;
		}

		try {
			if ((thumb != null) && (thumb.length() > 0)) {
				Object obj = pendingThumbs.get(thumb);
				if (obj == null) {
					return;
				}

				IconItem item = (IconItem) obj;
				int itemIndex = -1;
				for (int i = 0; i < itemViews.length; i++) {
					if (item == itemViews[i]) {
						itemIndex = i;
						break;
					}
				}

				Image img = ImageLoader.loadImage(thumb, 0);
				if (img != null) {
					if ((findAdIndex() != -1) && (findAdIndex() <= itemIndex)) {
						itemIndex++;
					}

					// Appending a null value yields "null", which overlayBadge treats as no badge.
					String durs = (new StringBuffer()).append("").append(
							itemIndex == -1 ? null : ((Hashtable) items3
									.elementAt(itemIndex)).get("durs")).toString();
					if (itemIndex != -1) {
						item.setIcon(overlayBadge(durs, img));
					} else {
						item.setIcon(img);
					}
					fullScreen();
				}

				// The key is dropped whether or not the image loaded, so a later arrival for the
				// same URL is ignored.
				pendingThumbs.remove(thumb);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The image is returned unchanged when durs is empty or "null", or when the badge cannot be
	 * rendered. Otherwise, on a 48x38 canvas the image is centred at (24,19) and the badge is
	 * anchored at its bottom-right corner (48,38).
	 */
	private final Image overlayBadge(String durs, Image img) {
		if ((durs == null) || (durs.length() <= 0) || (durs.equals("null"))) {
			return img;
		}
		Image badge = ImageLoader.renderTextImage(durs, 4);
		if (badge == null) {
			return img;
		}
		Image badged = Image.createImage(thumbWidth, thumbHeight);
		Graphics g = badged.getGraphics();

		g.clipRect(0, 0, thumbWidth, thumbHeight);

		g.drawImage(img, thumbWidth >> 1, thumbHeight >> 1, Graphics.VCENTER
				| Graphics.HCENTER);

		g.drawImage(badge, thumbWidth, thumbHeight, Graphics.BOTTOM
				| Graphics.RIGHT);

		return badged;
	}

	/**
	 * The channel id is stored first, because describe later reads it back. Slot 1 is kept when
	 * debug is on, otherwise it becomes 2 if logging is on or 4 if test is on. Slots 2 and 4 need
	 * their own flag, and any other slot is dropped.
	 */
	public final void requestAd(int slot, String channelId, boolean next) {
		category.setAttachment(channelId);
		switch (slot) {
		case 1:
			if (!TaskScheduler.debugEnabled) {
				if (TaskScheduler.loggingEnabled) {
					slot = 2;
				} else if (TaskScheduler.testEnabled) {
					slot = 4;
				} else {
					return;
				}
			}
			break;

		case 2:
			if (!TaskScheduler.loggingEnabled) {
				return;
			}
			break;

		case 4:
			if (!TaskScheduler.testEnabled) {
				return;
			}
			break;

		default:
			return;
		}

		TaskScheduler.getInstance().requestTask(this, slot, next);
	}

	public final void apply(ContentItem item) {
		try {

			StatusTable obj = new StatusTable();
			Image img = ImageLoader.loadImage(ImageLoader.toRmsUrl(item.thumbnail,
							3),
					0);
			// If the thumbnail is still the loading image, nothing is inserted.
			if ((img.hashCode() == ImageLoader.getLoadingImage().hashCode())) {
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
			if (!loading) {
				boolean set = false;
				// In test mode the position is random. size drops by one for a type-two table
				// among the first two entries and by one for a type-one table among the last two.
				// For example, millis ending 57 with size 5 gives 2, or 3 after a leading link.
				// Fewer than two entries, or a size of 0, throws and is swallowed.
				if (TaskScheduler.testEnabled) {
					int size = items3.size();
					boolean hasPrevLink = false;
					if ((items3.elementAt(0) instanceof TypedTable)
							&& (((TypedTable) items3.elementAt(0))
									.isTypeTwo())
							|| (items3.elementAt(1) instanceof TypedTable)
							&& (((TypedTable) items3.elementAt(1))
									.isTypeTwo())) {
						size--;
						hasPrevLink = true;
					}
					if ((items3.elementAt((items3.size()) - 1) instanceof TypedTable)
							&& (((TypedTable) items3.elementAt(items3.size() - 1))
									.isTypeOne())
							|| (items3.elementAt(items3.size() - 2) instanceof TypedTable)
							&& (((TypedTable) items3.elementAt(items3.size() - 2))
									.isTypeOne())) {
						size--;
					}
					int ran = (int) ((System.currentTimeMillis()) % 100);
					ran = ran % size;
					if (hasPrevLink) {
						items3.insertElementAt(obj, ran + 1);
						insertItem(new ImageItem(null, img), ran + 1);
						if (getSelectedIndex() >= (ran + 1)) {
							set = true;
						}
					} else {
						items3.insertElementAt(obj, ran);
						insertItem(new ImageItem(null, img), ran);

						if (getSelectedIndex() >= ran) {
							set = true;
						}
					}
				} else {
					// Slot one goes after a leading type-two entry, otherwise at the top, and then
					// requests a slot 2 item for the same channel.
					if (item.isSlotOne()) {
						if ((items3.elementAt(0) instanceof TypedTable)
								&& (((TypedTable) items3.elementAt(0))
										.isTypeTwo())) {
							items3.insertElementAt(obj, 1);
							insertItem(new ImageItem(null, img), 1);
							if (getSelectedIndex() > 0) {
								set = true;
							}
						} else {
							items3.insertElementAt(obj, 0);
							insertItem(new ImageItem(null, img), 0);
							set = true;
						}
						requestAd(2, describe(), false);
					} else if (item.isSlotTwo()) {
						if ((items3.elementAt((items3.size() - 1)) instanceof TypedTable)
								&& (((TypedTable) items3.elementAt(items3
										.size() - 1)).isTypeOne())) {
							// The screen item is inserted before the vector grows so both use the
							// same index, size-1.
							insertItem(new ImageItem(null, img),
									items3.size() - 1);
							items3.insertElementAt(obj, items3.size() - 1);
							if (getSelectedIndex() >= items3.size() - 2) {
								set = true;
							}
						} else {
							items3.addElement(obj);
							addItem(new ImageItem(null, img));
						}

					}
				}
				// The selection moves one place to match the shift caused by the insert, wrapping
				// to 0 past the end.
				if (set) {
					select((getSelectedIndex() + 1) % items3.size());
				}
			}
		} catch (Exception e) {
		}

		fullScreen();
	}

	/**
	 * Reloads the channel whose id is the attachment, then requests a slot 1 item with next set.
	 */
	private final void reloadChannel() {
		try {
			client.loadChannel(describe(), null, false, client
					.takeCdnKey(describe()));
			requestAd(1, describe(), true);
		} catch (Exception e) {
		}
	}

	public final String describe() {
		// A null attachment becomes the string "null".
		return (new StringBuffer()).append("").append(category.getAttachment())
				.toString();
	}
}
