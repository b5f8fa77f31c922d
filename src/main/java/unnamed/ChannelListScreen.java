package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used to show a list of channels that are
 * available to the user, specifically for
 * the "Extras" section.
 */
public final class ChannelListScreen extends ItemListScreen implements Refreshable, ElementListener {

    /**
     * Application controller reference.
     */
    private AppController app = AppController.getInstance();

    /**
     * Videos.
     */
    private TypedTable channelList;
    /**
     * Entries of channelList; positions here line up with item positions, so getSelectedIndex
     * indexes both.
     */
    private Vector channels;

    /**
     * Channel list items.
     */
    private IconItem[] channelItems;

    /**
     * The configuration manager.
     */
    private StreamController controller = app.getStreamController();

    /**
     * Stores item thumbnails that were not
     * present in the RMS when the view was
     * initially generated.
     */
    private final Hashtable thumbnailCache = new Hashtable();
    /**
     * Its width is taken off the title width so wrapped titles leave room for the thumbnail.
     */
    private final Image placeholderImage = ImageLoader.getLoadingImage();

    /**
     * Spinner item.
     */
    private Spinner spinner;

    /**
     * Shown on its own when the table has no entries.
     */
    private final WrappedText loadingLabel = new WrappedText("Please wait...", Graphics.HCENTER);

    /**
     * Constructor
     */
    public ChannelListScreen() {
        // build the screen menu
        AppController.getInstance().buildMenu(this);

        // add command
        this.setSoftKeys(null, "Back");

        // This screen handles its own element events through onChanged.
        setRenderer(this);


        // initialize UI elements
        setTitle("Extras");
        // Menu and soft keys are set up a second time here; the last call leaves "Menu" and
        // "Back".
        AppController.getInstance().buildMenu(this);
        setSoftKeys("Menu", "Back");
        setSoftKeysShown(true);

        // create menu view and add it to the screen
        if (spinner == null)
            spinner = new Spinner(this, 0, false);
        // Spinner and text stay until showChannels clears the list.
        addItem(spinner);
        addItem(new WrappedText("Loading,\nplease wait...", Graphics.HCENTER));

        //set Item-gap here, for Touch devices
        if (UIManager.hasPointerEvents())
            setItemGap(4);
    }

    /**
     * Shows the channels of the given table,
     * replacing the loading indicator.
     */
    public final synchronized void showChannels(TypedTable channelList) {
        // Synchronized with replaceThumbnail, so the thumbnail cache is never changed while the
        // list is being rebuilt.
        setSoftKeys("Menu", "Back");

        try {

            // Paused before being dropped so it stops animating.
            if (spinner != null) {
                spinner.pause();
                spinner = null;
            }
            // clear all items
            clearItems();

            this.channelList = channelList;
            this.channels = this.channelList.getEntries();
            int channelCount = this.channels.size();
            channelItems = new IconItem[channelCount];

            // fetch the title of the screen
            String title = (String) this.channelList.get("title");
            if (title != null)
                setTitle(TextUtils.wrap(title, UIManager.getRenderer().getFont(), UIManager.getScreen().getScreenWidth() - 10));
            else
                setTitle("Channels");

            // check to see if no channels exist
            if (channelCount <= 0) {
                // Empty list: returns here, so the selection adjustment below is skipped.
                addItem(loadingLabel);
                return;
            }

            // determine the width of the list
            int listWidth = UIManager.getScreen().getContentWidth();
            // set the padding
            listWidth -= 16;
            // set the width of the channel
            listWidth -= placeholderImage.getWidth();
            // Width left for a wrapped title, e.g. 240 content minus 16 padding minus a 40 px
            // placeholder leaves 184.
            int count = 0;

            // iterate through all the channels
            for (Enumeration e = channels.elements(); e.hasMoreElements(); ) {
                // fetch the next channel
                Hashtable channel = (Hashtable) e.nextElement();
                // fetch the channel title
                String channelTitle = (String) channel.get("title");

                // fit the text to the label width
                channelTitle = TextUtils.wrap(channelTitle, UIManager.getRenderer().getFont(), listWidth);

                // see if the channel is of a status type
                if (channel instanceof StatusTable && ((StatusTable) channel).isFinished()) {
                    // Finished status entries are shown as a bare image with no title, use style
                    // 3, and are never queued for thumbnail replacement.
                    String thumbnailUrl = ImageLoader.toRmsUrl(
                            (String) channel.get("thumb"), 3
                    );
                    // fetch the thumbnail
                    Image thumbnail = ImageLoader.loadImage(
                            thumbnailUrl, 3
                    );

                    // add the imageview
                    channelItems[count] = new ImageItem(null, thumbnail);
                } else {
                    // fetch the thumbnail
                    String thumbnailUrl = ImageLoader.toRmsUrl(
                            (String) channel.get("thumb"), 2
                    );

                    // fetch the thumbnail
                    Image thumbnail = ImageLoader.loadImage(
                            thumbnailUrl, 2
                    );

                    // add the iconitem
                    channelItems[count] = new IconItem(
                            channelTitle, thumbnail, Graphics.LEFT
                    );

                    // cache the thumbnail if it seems to be missing
                    if (thumbnail == ImageLoader.getLoadingImage())
                        thumbnailCache.put(thumbnailUrl, channelItems[count]);
                }

                // add the channel
                addItem(channelItems[count]);

                // retract and progress
                count += 1;
            }

        } catch (Exception e) {
            // do nothing ...
        }


        // When the selected item is a bare image and a next item exists, selection moves down by
        // one. Any exception above leaves the items added so far in place.
        if (channelItems != null && getSelectedIndex() + 1 < channelItems.length
                && channelItems[getSelectedIndex()] != null && channelItems[getSelectedIndex()] instanceof ImageItem)
            if (channelItems[getSelectedIndex() + 1] != null)
                select(getSelectedIndex() + 1); // skip the add item
    }

    /**
     * Opens the selected channel. A status entry shows its
     * details while unfinished and runs its action once finished.
     */
    public final void onChanged(CommandEvent ev) {

        // reject selection when the user is dragging
        if (isMenuOpen() || channels == null || channels.elementAt(getSelectedIndex()) == null)
            return;

        // reject nulls
        Object channelObj;
        if ((channelObj = channels.elementAt(getSelectedIndex())) == null)
            return;

        // determine the channel object type
        if (!(channelObj instanceof StatusTable)) {
            // fetch the channel id
            String id = (String) ((Hashtable) channelObj).get("id");
            // The category screen is shown before the load starts, so a swallowed failure still
            // leaves that screen visible.
            try {
                // initiate the request
                app.getCategoryScreen().relayout();
                app.getCategoryScreen().show();
                controller.loadChannel(id, null, false, (String) ((Hashtable) channelObj).get("cdnkey"));
            } catch (Exception e) {
                // do nothing, for now...
            }
        } else {
            // create an custom hashtable entry alias
            Hashtable entry = (StatusTable) channelObj;

            // check to see if the status entry is complete
            if (!((StatusTable) entry).isFinished()) {
                // create the detail view
                DetailScreen details = new DetailScreen(
                        channelList, getSelectedIndex(), this
                );
                // show the details view
                details.show();

                // Unfinished status entry: details open at the same index, with this screen as the
                // return target.
                onHide();
                return;
            }
            // Finished status entry: its "action" string is run as a menu action.
            onShow();
            AppController.handleMenuAction(
                    new Action((String) entry.get("action"))
            );
        }
    }

    /**
     * Handles the soft-button press.
     */
    protected final void onSoftLeft() {
        // The left key is ignored while the menu is open.
        if (isMenuOpen()) return;

        super.onSoftLeft();
    }

    /**
     * Handles the soft-button press.
     */
    protected final void onSoftRight() {
        // check to if completed drag
        if (!isMenuOpen()) {
            // The spinner is stopped before leaving so it doesn't keep animating off screen.
            if (spinner != null) {
                spinner.pause();
                spinner = null;
            }

            AppController.getInstance().getMainScreen().show();
        } else
            // handle the popup menu interruption
            super.onSoftRight();
    }

    /**
     * Shows the screen.
     */
    public final void show() {
        // Advances the stream controller before the screen becomes visible.
        controller.maybeAdvance();
        super.show();
    }

    /**
     * Replaces an asset in the thumbnail cache.
     *
     * @param url Asset URL.
     */
    public final synchronized void replaceThumbnail(String url) {
        // check to see if the cache is empty
        if (thumbnailCache.isEmpty())
            return;

        // A missing URL, or a failure while swapping the icon, leaves the cache entry in place for
        // a later call.
        try {
            // bail for empty urls
            if (url == null || url.length() <= 0)
                return;

            // check an image item instance exists for the url
            Object iconObject = thumbnailCache.get(url);
            if (iconObject == null)
                return;

            // replace the image reference at the given url
            ((IconItem) iconObject).setIcon(
                    ImageLoader.loadImage(url, 2)
            );

            // forces a relayout
            invalidate();
            // Re-layout is needed because the new icon may differ in size from the placeholder.
            fullScreen();

            // remove the thumbnail
            thumbnailCache.remove(url);
        } catch (Exception e) {
            // failed
        }
    }

    /**
     * When an edge has been reached, navigates
     * back to the channel or main screen.
     */
    protected final void onEdgeReached(boolean edge) {
        // navigate back to the parent screen
        if (!edge && app.getStreamController().isDefaultChannel())
            app.getChannelScreen().show();
        else
            app.getMainScreen().show();

        // remove any key representation
        super.onEdgeReached(false);
    }

    /**
     * Handles a key press.
     */
    protected final void onKey(int key) {
        // Key -5 with the menu closed leaves as if the forward edge was reached; -2 acts as the
        // backward edge.
        if (key == -5 && !isMenuOpen()) {
            onEdgeReached(true);
            return;
        }

        if (key == -2 && !isMenuOpen()) {
            onEdgeReached(false);
            return;
        }

        // Key -8 restores the soft keys before the parent handles it.
        if (key == -8)
            setSoftKeys("Menu", "Back");

        // allow item navigation
        super.onKey(key);
    }

    /**
     * Requests a channel update task when enabled.
     */
    public final void onShow() {
        // determine the ID of the playing channel
        controller.getPromoChannel();

        // The periodic task is only requested when debugging is enabled.
        if (TaskScheduler.debugEnabled)
            TaskScheduler.getInstance().requestTask(
                    this, 3,
                    true
            );

        super.onShow();
    }

    public final String describe() {
        return controller.getPromoChannel();
    }

    /**
     * Used to add a new instance of a channel to the list.
     */
    public final void apply(ContentItem item) {
        // A result that has the same hashCode as the large loading image means the thumbnail isn't
        // stored yet, so nothing is changed.
        Image image = null;
        try {
            // fetch the thumbnail
            String url = ImageLoader.toRmsUrl(
                    item.thumbnail, 3
            );

            // fetch the background placeholder image
            image = ImageLoader.loadImage(
                    url, 1
            );

            // determine if the loading image is being used
            if (image.hashCode() == ImageLoader.getLargeLoadingImage().hashCode())
                return;


            // create the channel entry
            Hashtable entry = new StatusTable();
            boolean scrolled = false;

            // check the table is valid
            if (item != null) {
                entry = new StatusTable(3);

                // add the title of the table
                entry.put("title", item.title);

                if (item.subtitle != null)
                    entry.put("action", item.subtitle);

                // add the thumbnail url
                if (item.thumbnail != null)
                    entry.put("thumb", item.thumbnail);
            }

            // update channel list
            if (getItem(0) instanceof ImageItem) {
                // A leading image is replaced and its channel entry dropped, so items and channels
                // keep the same length.
                setItem(new ImageItem(null, image), 0);
                channels.removeElement(channels.elementAt(0));
            } else {
                // An insert shifts every item down one, so the selection is moved by one to stay
                // on the same entry: with 5 channels, index 2 becomes 3.
                scrolled = true;
                insertItem(new ImageItem(null, image), 0);
            }

            // insert the image if the current slot is an image
            channels.insertElementAt(entry, 0);

            // check the item was inserted
            if (scrolled)
                // position the selection at the next item
                select((getSelectedIndex() + 1) % channels.size());
        } catch (Exception e) {
        }

        // revalidate the layout manager
        invalidate();
        // Runs even after a failure so the layout matches whatever items now exist.
        fullScreen();
    }
}
