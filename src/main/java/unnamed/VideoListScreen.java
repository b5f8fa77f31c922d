/*
 * Builds the "Home" list of video cards from the home table and keeps it current as thumbnails
 * arrive. relayout turns each entry into a VideoCard whose image is drawn by renderCard: the
 * thumbnail, centred, with the title over a tiled overlay in the bottom-right corner. Cards still
 * showing the large loading placeholder are kept in thumbnailCache under their RMS url, and
 * onImageLoaded redraws them. items5 runs parallel to the list items. onChanged reads it by the
 * selected index to play a channel, run an action or open a DetailScreen. apply inserts an entry
 * at the top of both.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VideoListScreen extends ItemListScreen
  implements Refreshable, ElementListener {

    private AppController app;

    private Vector items5;
    private VideoCard[] cards;
  
  
    private final Hashtable thumbnailCache;
   
    private Theme theme;
    
    private int cardWidth;
    private int cardHeight;

    private static final Image cardOverlay = Theme.getCardOverlay();
    private final int overlayWidth;
    private final int overlayHeight;

    public VideoListScreen() {
         this.app=AppController.getInstance();
        this.thumbnailCache = new Hashtable();
        this.theme=UIManager.getRenderer();
	

	// Default width for each card; renderCard narrows a card to its thumbnail's width when that is
	// smaller.
	cardWidth = getContentWidth() - Theme.getMargin() - 4;
	cardHeight = ImageLoader.getLargeLoadingImage().getHeight();

	overlayWidth = cardOverlay.getWidth();
	overlayHeight = cardOverlay.getHeight();

	relayout();
	app.buildMenu(this);
    }

    private final void relayout() {
	clearItems();

	setTitle("Home");
        setSoftKeysShown(true);
      
	String iconPath= ImageLoader.getSmallIconPath();
        int iconnameoffset=iconPath.indexOf('x');
	// The card height is the number after 'x' in the small icon path, e.g. "220x78" gives 78, and
	// it replaces the loading-image height set in the constructor.
	cardHeight = Integer.parseInt(iconPath.substring(iconnameoffset + 1));

	// items5 holds the home table entries in list order; the list item at index n is built from
	// element n, and onChanged relies on this.
	items5 = app.getHomeTable().getEntries();
	int length = items5.size();
	cards = new VideoCard[length];
	Image image, card;
	String url, title;
	for(int n = 0; n < length; n++) {
	    url = ImageLoader.toRmsUrl(getItemField(n, "thumb"), 1);
	    image = ImageLoader.loadImage(url, 1);
	    title = getItemField(n, "title");
	    // render the title over the thumbnail.
	    card = renderCard(title, image);
            cards[n] = new VideoCard(title, card);

	    // thumbnails still loading are re-rendered once they arrive.
	    if(image == ImageLoader.getLargeLoadingImage()) {
                thumbnailCache.put(url, cards[n]);
            }
	    cards[n].setSelected(true);
	    addItem(cards[n]);
        }

	setRenderer(this);
	// Registering hands this screen to the controller as a Refreshable, so apply can later add
	// entries at the top of the list.
	app.registerRefreshable(this);
	Theme.showToast("Welcome!");
    }



    private final Image renderCard(String title,
				   Image image) {
	// a narrower thumbnail narrows its own card only.
	int cardWidth = Math.min(image.getWidth(), this.cardWidth);

	Image card;
	Graphics g;

	Font FONT = theme.getFont();

	title = TextUtils.wrapText(title, FONT, cardWidth - 8);

	card = Image.createImage(cardWidth, cardHeight);
	g = card.getGraphics();
	g.clipRect(0, 0, cardWidth, cardHeight);

	// render image texture
	g.setColor(0x00000000);
	g.fillRect(0, 0, cardWidth, cardHeight);
	g.drawImage(image, cardWidth >> 1, cardHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

	int strWidth = FONT.stringWidth(title);
	int fntHeight = FONT.getHeight();

	// render title overlay texture
	int x, y;
	x = cardWidth - strWidth - 1;
	y = cardHeight - fntHeight - 1;

	int xmax, ymax;
	xmax = ymax = 1;
	// Enough overlay tiles to cover the title; e.g. a title 50 px wide and an overlay 16 px wide
	// gives 50/16+1=4 tiles, 64 px.
	if(strWidth > overlayWidth) {
            xmax = (strWidth / overlayWidth) + 1;
        }
	if(fntHeight > overlayHeight) {
            ymax = (fntHeight / overlayHeight) + 1;
        }
	for(int j = 0; j < ymax; j++) {
	    for(int i = 0; i < xmax; i++) {
		g.drawImage(cardOverlay, x, y, Graphics.TOP | Graphics.LEFT);
		x += overlayWidth;
	    }
	    // x returns to the row start before the next row is drawn one overlay height lower.
	    x -= xmax * overlayWidth;
	    y += overlayHeight;
	}

	g.setFont(FONT);
	g.setColor(0x00FFFFFF);
	// The text sits one pixel further up and left than the overlay origin, so it stays inside the
	// tiled area.
	g.drawString(title, cardWidth - strWidth - 2,
		     cardHeight - fntHeight - 2, Graphics.LEFT | Graphics.TOP);

	return card;
    }




    protected final void onKey(int keyCode) {
	// while the popup menu is closed these keys switch to a neighbouring screen.

	if(keyCode == -2 && !isMenuOpen()) {
	    onEdgeReached(false);
	    return;
	}
	else if(keyCode == -5 && !isMenuOpen()) {
	    onEdgeReached(true);
	    return;
	}

	// Other keys, and these two while the menu is open, go to the base handler.
	super.onKey(keyCode);
    }


   
    protected final void onSoftRight() {
	if(!isMenuOpen()) {
	    new ExitScreen().show();
	    return;
	}

	// With the menu open the base class handles the key, then the soft keys are set back to Menu
	// and Exit.
	super.onSoftRight();
	setSoftKeys("Menu", "Exit");
    }



    public final void onChanged(CommandEvent event) {

	// Selection is ignored while the popup menu is open.
	if(isMenuOpen()) {
            return;
        }
	Hashtable item;

	try {
	    Object element;
	    // TypedTable is tested first, so an element matching both types is played; any exception,
	    // such as a bad index, is swallowed.
	    element = items5.elementAt(getSelectedIndex());

	    if(element instanceof TypedTable) {
                playItem((TypedTable)element);
            }
	    else if(element instanceof StatusTable) {
		item = (StatusTable)element;
		
		StatusTable statustable=(StatusTable) item;
		// A finished entry runs its "action" string through the menu handler instead of opening
		// its details; onShow runs first.
		if(statustable.isFinished()) {
		  
		    onShow();
		    AppController.handleMenuAction(new Action((String)item.get("action")));
		    return;
		}
		DetailScreen detailScreen = new DetailScreen(app.getHomeTable(),
							     getSelectedIndex(), this);

		detailScreen.show();
		onHide();
	    }
	}
	catch(Exception ex) {
            ;
	}
    }

    private final synchronized void playItem(TypedTable item) {
	try {
	    // The category screen is rebuilt and shown before the channel load starts; id is turned
	    // into a string by concatenation, and cdnkey is passed as is.
	    app.getCategoryScreen().relayout();
	    app.getCategoryScreen().show();
	    app.getStreamController().loadChannel("" + item.get("id"), null,
					      false, (String)item.get("cdnkey"));
	}
	catch(Exception ex) {
            ;
	}
    }

    public final synchronized void onImageLoaded(String sUrl) {

	// Nothing is pending, so no url can match.
	if(thumbnailCache.isEmpty()) {
            return;
        }

	try {
	    if(sUrl == null || sUrl.length() <= 0) {
                return;
            }

	    // only cards waiting for this url are updated.
	    Object card = thumbnailCache.get(sUrl);
	    if(card == null) {
                return;
            }

	    // The record is read again by the same url that relayout stored.
	    Image newImage = ImageLoader.loadImage(sUrl, 1);

	    if(newImage != null) {
		// cast to an icon and re-render as appropriate,
		// then tell the list to update.
               
		IconItem iconItem = (IconItem)card;
                // A card with a label gets a newly rendered card image; one without gets the raw
                // image.
                if(iconItem.getLabel() != null) {
		    iconItem.setIcon(renderCard(iconItem.getLabel(), newImage));
		}
		else {
                    iconItem.setIcon(newImage);
                }

		// The entry is removed once a matching card is found, even if newImage is null.
		fullScreen();
	    }

	    // stop waiting for this thumbnail.
	    thumbnailCache.remove(sUrl);
	}
	catch(Exception ex) { ; }
    }



    private final String getItemField(int index, String field) {

	try {
	    Hashtable item = (Hashtable)items5.elementAt(index);
	    // A missing field yields the string "null" here, not an empty string; "" is returned only
	    // when an exception is thrown.
	    return "" + item.get(field);
	}
	catch(Exception ex) {
            return "";
        }
    }



    public final void onShow() {
	// The returned channel name is not used.
	describe();

	if(TaskScheduler.debugEnabled) {
	    TaskScheduler.getInstance().requestTask(this,
						    3, true);
	}

	// Pending thumbnails make the stream controller try to advance; its history is cleared only
	// after the base onShow.
	if(thumbnailCache != null && thumbnailCache.size() > 0) {
            app.getStreamController().maybeAdvance();
        }

	super.onShow();

        app.getStreamController().clearHistory();
    }



    public final void show() {
	super.show();
	// Soft keys are set after super.show(), so Menu and Exit are the labels left in place.
	setSoftKeys("Menu", "Exit");
    }



    protected final void onPointerReleased(int x, int y) {
	super.onPointerReleased(x, y);
	if(isMenuOpen()) {
            // A tap that leaves the menu open shows only a Cancel key.
            setSoftKeys(null, "Cancel");
        }
    }


    
    protected final void onEdgeReached(boolean bottom) {
           
       // Going down prefers the channel screen and then extras; going up prefers extras and then
       // channels. Neither screen opens if neither condition holds.
       if(bottom){
                    if(app.getStreamController().isDefaultChannel()){
                        app.getChannelScreen().show();                       
                    }
                     else if(app.getStreamController().isPromo()){
                         app.getExtrasScreen().show();
                    }
                }else{
                    if(app.getStreamController().isPromo()){
                        app.getExtrasScreen().show();
                    }else
                    if(app.getStreamController().isDefaultChannel()){
                        app.getChannelScreen().show();
                    }
                }
        // The base handler always receives false, whichever edge was reached.
        super.onEdgeReached(false);
    }



    public final String describe() {
	return app.getStreamController().getHomeChannel();
    }



    public final void apply(ContentItem item) {
	try {
	    // Style 3 builds the url in the ads folder, while type 1 makes a missing record return the
	    // large loading image.
	    final String url = ImageLoader.toRmsUrl( item.thumbnail, 3);
	    final Image newImage = ImageLoader.loadImage(url, 1);
	    // The placeholder is detected by hash code; in that case nothing is added to the list.
	    if(newImage.hashCode() == ImageLoader.getLargeLoadingImage().hashCode()) {
                return;
            }
	   
	    StatusTable entry = new StatusTable();
	    if(item != null) {
		entry = new StatusTable(3);
		// add this entry's entries to the hashtable.
		entry.put("title", item.title);
                if(item.subtitle != null) {
		    entry.put("action", item.subtitle);
		}
		if(item.thumbnail != null) {
                    entry.put("thumb", item.thumbnail);
                }
	    }

	    final ImageItem newIconItem = new ImageItem(null, newImage);

	    // replace an existing image item at the top, else insert a new one.
	    boolean refocus = false;
	    // An ImageItem already at the top is replaced together with its items5 element, so both
	    // lists stay the same length.
	    if(getItem(0) instanceof ImageItem) {
		setItem(newIconItem, 0);
		items5.removeElement(items5.elementAt(0));
	    }
	    else {
		refocus = true;
		insertItem(newIconItem, 0);
	    }

	    items5.insertElementAt(entry, 0);

	    if(refocus) {
		// Inserting shifts every row down by one, so the same entry stays selected, e.g. selection
		// 2 in six entries becomes 3.
		select((getSelectedIndex() + 1) % items5.size());
	    }

	}
	catch(Exception ex) { ; }
        
	// Called even when an exception cut the update short.
	fullScreen();
       
    }
}
