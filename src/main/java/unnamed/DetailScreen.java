package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows additional information about the selected event.
 */
public final class DetailScreen extends ItemListScreen implements ElementListener, IndexListener {

    private Screen navigator;

    /**
     * Array copy of the entries made once in the constructor; index always points into it,
     * wrapping within 0 to count-1.
     */
    private Hashtable[] items2;
    private TypedTable source;
    private int index;
    private int count = -1;
    private Action action;

    /**
     * The various labels
     */
    private final WrappedText synopsisLabel = new WrappedText("Synopsis :");

    /**
     * The various buttons.
     */
    private final Button playButton = new Button("Play");
    private final Button launchButton = new Button("Launch");
    private final Button smsButton = new Button("Send SMS");
    private final Button callButton = new Button("Call Now");
    private final Button openButton = new Button("Open");
    /**
     * Separate from openButton because onChanged tells them apart by identity: this one loads a
     * channel, openButton runs the action with a custom label.
     */
    private final Button openWebButton = new Button("Open");
    private final AppController app = AppController.getInstance();
    private Button actionButton;

    /**
     * Constructor.
     */
    public DetailScreen(TypedTable source, int index, Screen navigator) {
        // stores the level
        this.index = index;

        // stores the navigator
        this.navigator = navigator;

        // stores the source
        this.source = source;

        // initialize the navigators
        Vector items = this.source.getEntries();
        count = items.size();
        items2 = new Hashtable[count];
        items.copyInto(items2);

        // Soft keys only show when there is more than one entry to page through.
        if (count > 1)
            setSoftKeysShown(true);

        // populate the list
        populate();


        // set ElementListener
        setRenderer(this);
    }

    /**
     * Populates the list.
     */
    private void populate() {
        // clear the list
        this.clearItems();

        // modify the title
        setTitle("Information");

        // cast the hashtable
        Hashtable item = items2[index];


        try {
            // get the thumb image
            String thumb = (String) item.get("thumb");

            // The thumbnail style follows the navigator type (1 video list, 2 channel list, 0
            // otherwise) and is used for both URL and load.
            int style;
            if (this.navigator instanceof VideoListScreen)
                style = 1;
            else if (this.navigator instanceof ChannelListScreen)
                style = 2;
            else
                style = 0;

            // load the image
            Image thumbnail = ImageLoader.loadImage(
                    ImageLoader.toRmsUrl(thumb, style), style
            );


            // add an imageview
            addItem(new ImageView(thumbnail, Graphics.HCENTER));

            // check if the item is a status hashtable
            if (item instanceof StatusTable) {
                // check the state of this item
                if (((StatusTable) item).getState() == 1) {
                    // State 1 has no action; addActionButton gives it the play button instead.
                    action = null;
                    // initialize labels
                    WrappedText titleLabel;
                    WrappedText durationLabel;
                    WrappedText promotionLabel;

                    // initialize labels from item
                    String title = (String) item.get("title");

                    //***********************
                    addItem(new Divider());
                    //***********************

                    /* Title of the video */
                    titleLabel = new WrappedText(title, (byte) 1);
                    addItem(titleLabel);

                    /** BUTTON */
                    addActionButton(item);
                    /**
                     * Duration Label
                     */
                    String duration = TextUtils.formatDuration(
                            (String) item.get("durs"), true
                    );
                    durationLabel = new WrappedText("Video Duration:" +
                                                            duration);
                    addItem(durationLabel);


					   /*
                      *	Synopsis Label and further*
                      */
                    String desc = (String) item.get("des");
                    if (desc != null && desc.length() > 0) {
                        addItem(synopsisLabel);

                        addItem(new WrappedText(desc));
                    }

                    // check for promotional message
                    String pline = (String) item.get("pline");

                    // append information only when it exists
                    if (pline != null && pline.length() > 0) {
                        //***********************
                        addItem(new Divider());
                        //***********************

                        promotionLabel = new WrappedText(pline);
                        addItem(promotionLabel);
                    }
                } else if (((StatusTable) item).getState() == 2) {
                    // An unparsable "action" leaves action null, so no action button is added for
                    // state 2.
                    try {
                        this.action = new Action((String) item.get("action"));
                    } catch (Exception ex) {
                        this.action = null;
                    }

                    // initialize labels
                    WrappedText titleLabel;

                    // initialize labels from item
                    String title = (String) item.get("title");

                    //***********************
                    addItem(new Divider());
                    //***********************

                    /* Title of the video */
                    titleLabel = new WrappedText(title, (byte) 1);
                    addItem(titleLabel);

                    /*** BUTTON ***/
                    addActionButton(item);

                    /**
                     * Synopsis Label and further
                     */
                    String desc = (String) item.get("des");
                    if (desc != null && desc.length() > 0) {
                        addItem(synopsisLabel);
                        addItem(new WrappedText(desc));
                    }
                }
            } else {
                // Entries that aren't status tables show a "Channel" label and get the Open
                // button.
                this.action = null;
                // initialize labels
                WrappedText titleLabel;

                // initialize labels from item
                String title = (String) item.get("title");

                //***********************
                addItem(new Divider());
                //***********************

                /* Title of the video */
                titleLabel = new WrappedText(title, (byte) 1);
                addItem(titleLabel);

                WrappedText channelLabel = new WrappedText("Channel", Graphics.HCENTER);
                addItem(channelLabel);

                /*** BUTTON ***/
                addActionButton(item);
            }
        } catch (Exception e) {
        }

        // Set after the try, so the Back key is set even when building the details fails.
        setSoftKeys(null, "Back");
    }

    /**
     * Adds the button that fits the item: play for finished media,
     * an action button for button entries, or open for a channel.
     */
    private final void addActionButton(Hashtable item) {
        // TypedTable is checked first, so an entry that is both types gets the Open button.
        if (item instanceof TypedTable) {
            // add the "Open" button
            addItem(openWebButton);
            actionButton = openWebButton;
        } else if (item instanceof StatusTable) {
            // check the state of this item
            if (((StatusTable) item).getState() == 1) {
                // add the play button
                addItem(playButton);

                // set the action button
                actionButton = playButton;
            } else if (action != null) {
                String buttonLabel;

                // custom button, check first
                if ((buttonLabel = (String) item.get("button")) != null &&
                        buttonLabel.length() > 0) {
                    // add the custom button
                    openButton.setLabel(buttonLabel);
                    addItem(openButton);

                    // set the action button
                    actionButton = openButton;
                } else
                    switch (action.getType()) {
                        // Action types map to buttons: 0 call, 1 and 2 SMS, 3 to 5 launch; any
                        // other type adds no button.
                        case 0:
                            addItem(callButton);
                            // set the action button
                            actionButton = callButton;
                            break;
                        case 1:
                        case 2:
                            addItem(smsButton);
                            // set the action button
                            actionButton = smsButton;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            addItem(launchButton);
                            // set the action button
                            actionButton = launchButton;
                            break;
                    }
            }
        }

        // Focus goes to the action button so its press reaches onChanged.
        if (actionButton != null)
            focusItem(actionButton);
    }

    /**
     * Returns to the navigator screen.
     */
    protected final void onSoftRight() {
        // show the navigator
        navigator.show();
    }

    /**
     * Handles the control events.
     */
    protected final void onKey(int code) {
        // relay to parents
        super.onKey(code);

        // check for key events
        if (code == -2) {
            // Paging runs after the parent has handled the key: -2 moves back, -5 moves forward.
            scrollPage(false);
        } else if (code == -5) {
            scrollPage(true);
        }
    }

    /**
     * Moves the index forward.
     */
    private void nextItem() {
        // increment the level
        index += 1;
        // check if final element is reached
        if (index > count - 1) {
            // go back to first element
            index = 0;
        }

        // ensure that the next item is not a finished StatusTable
        Hashtable temp;
        // Finished status entries and known-type tables are skipped by recursing. At least one
        // entry must pass these checks; the current one counts once the walk wraps back to it.
        if ((temp = items2[index]) instanceof StatusTable && ((StatusTable) temp).isFinished()) {
            nextItem();
            return;
        }

        // ensure that the next item is not a channel item
        if (temp instanceof TypedTable && ((TypedTable) temp).isKnownType()) {
            nextItem();
            return;
        }

        // Wraps past the end: with count 4, index 3 moves to 0.
        populate();
    }

    /**
     * Moves the index backwards.
     */
    private void previousItem() {
        // decrement the level
        index -= 1;
        // check if first element is reached
        if (index < 0) {
            // go back to last element
            index = count - 1;
        }

        // ensure that the next item is not a finished StatusTable
        Hashtable temp;
        // Same skip rule as nextItem; with count 4, index 0 moves to 3.
        if ((temp = items2[index]) instanceof StatusTable && ((StatusTable) temp).isFinished()) {
            previousItem();
            return;
        }

        // ensure that the next item is not a channel item
        if (temp instanceof TypedTable && ((TypedTable) temp).isKnownType()) {
            previousItem();
            return;
        }

        populate();
    }

    /**
     * Handles the button commands.
     */
    public final void onChanged(CommandEvent event) {
        // handle non clicked items
        if (!(event instanceof Button)) {
            // re-focus the action button for any change in focus
            focusItem(actionButton);

            // revalidate to fix rendering issues
            invalidate();
            // A non-button change pulls focus back to the action button and re-lays out.
            fullScreen();
            return;
        }
        // cache the current item
        String id = (String) items2[index].get("id");

        // The index is stored as the stream level, and queued playback continues from level + 1.
        if (event == playButton) {
            // save the current video Index
            app.getStreamController().setLevel(index);

            // play the main video
            new PermissionListener(
                    (StatusTable) items2[index], source, navigator,
                    1
            );
            return;
        }


        // open web button
        if (event == openWebButton) {
            // An empty id leaves the screen unchanged.
            if (id.equals("") || id.length() <= 0)
                return;

            // initiate the request
            app.getCategoryScreen().relayout();
            app.getCategoryScreen().show();
            try {
                // The category screen is already showing when this runs, so a swallowed failure
                // leaves it displayed.
                app.getStreamController().loadChannel(id, null, false, (String) items2[index].get("cdnkey"));
            } catch (Exception e) {
                // do nothing, for now...
            }
            return;
        }

        // All four buttons run the same action; they differ only in label.
        if (event == callButton || event == smsButton || event == launchButton || event == openButton)
            // handle actions
            AppController.handleMenuAction(this.action);
    }

    /**
     * Index events need no handling here.
     */
    public final void onIndexChanged(int index) {
    }


    public final void onIndexConfirmed(int index) {
    }


    /**
     * Moves a page back or forward.
     */
    private final void scrollPage(boolean forward) {
        // check for direction
        if (forward)
            nextItem();
        else
            previousItem();

        // synchronize with the navigator
        try {
            // set the index
            ((ItemListScreen) navigator).select(index);
        } catch (Exception e) {
            // do nothing!
        }
    }

    /**
     * Notifies if an edge of the packed list has been reached.
     */
    protected final void onEdgeReached(boolean forward) {
        // move to the next or previous item
        scrollPage(forward);

        // Edges page to another entry instead of leaving the list.
        super.onEdgeReached(false);
    }
}
