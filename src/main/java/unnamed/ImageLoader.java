package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * <p>ImageLoader provides static methods for locating and loading
 * content images from the application resources and the record store.</p>
 *
 */


public final class ImageLoader {

    /**
     * Remembers whether the display size was already resolved.
     */

    private static boolean sizeResolved = false;



    /**
     * The display size in use.
     */

    private static String screenSize = "240x320";



    /**
     * Remembers whether the icon name was already resolved.
     */

    private static boolean iconResolved = false;


    /**
     * Remembers icon name.
     */

    private static String iconName = "s.jpg";


    /**
     * The admark to overlay on ads.
     */

    private static Image adMarkImage = null;


    /**
     * The mark to indicate downloading/loading in progress.
     */

    private static Image loadingImage = null;
    private static Image largeLoadingImage = null;
    

    
    private static boolean resourcesLoaded=false;
    private static String smallIconPath;
    private static String largeIconPath;
    private static String adsFolder="ads";
    private static String rmsPrefix="apppr-";
    private static  boolean fontLoaded=false;
    private static Image fontImage;
    private static int glyphWidth;
    private static int glyphHeight;
    
  

    /**
     * <p>Determines and returns the display size of the handset.</p>
     *
     */

    public static final String getScreenSize() {

      
	if(sizeResolved) {
            return screenSize;
        }

	
	// Cached after the first call, so later display changes are not picked up. The result is
	// always one of the string literals below, and initIconPaths compares it with ==. Keep
	// assigning literals only.
	int width = UIManager.getWidth();
	int height = UIManager.getHeight();

	
	boolean landscape = false;

	// A square display counts as portrait. For example, 320x240 is landscape with height 240,
	// giving "320x240", while 240x320 is portrait with width 240, giving "240x320".
	if(width > height) {
	    landscape = true;
        }

	if(landscape) {
        
	    if(height < 208) {
                screenSize = "128x160";
            }
	    else if(height < 240) {
                screenSize = "176x220";
            }
	    else if(height >= 240) {
                screenSize = "320x240";
            }
	    else {
                screenSize = "240x320";
            }
        }
	else {
	    
	    if(width < 176) {
                screenSize = "128x160";
            }
	    else if(width < 240) {
                screenSize = "176x220";
            }
	    else {
                screenSize = "240x320";
            }
	}

	sizeResolved = true;
	return screenSize;
    }



    /**
     * <p>Determines and returns icon file name suffix.</p>
     *
     */

    public static final String getIconName() {

	// Cached after the first call. For example, width 240 gives "l.jpg" and width 320 gives
	// "xxl.jpg".
	if(iconResolved) {
            return iconName;
        }
	int width;
	
	width = UIManager.getWidth();
	
	
	if(width < 168) {
            iconName = "s.jpg";
        }
	else if(width < 216) {
            iconName = "m.jpg";
        }
	else if(width < 300) {
            iconName = "l.jpg";
        }
	else if(width < 320) {
            iconName = "xl.jpg";
        }
	else {
            iconName = "xxl.jpg";
        }
	iconResolved = true;
	return iconName;
    }



    /**
     * Obtains the RMS url used to load the icon
     * for the supplied thumbnail image.
     *
     */ 

    public static final String toRmsUrl(String url, int style) {
        // Resource URLs pass through unchanged, with no RMS key.
        if(url != null && url.startsWith("res://")) {
            return url;
        }

	// obtain URL-independent file path.
	String domain;
	if(style != 3) {
	    // first determine the icon size names in use.
	    initIconPaths();

	    // then keep only the name of the folder
	    // that contains the icon.
	    try {
		// A URL with no '/' throws here, and so does a null one; either is kept as given. A null
		// URL then appends as "null".
		url = url.substring(0, url.lastIndexOf('/'));
		url = url.substring(url.lastIndexOf('/') + 1);
	    }
	    // if the icon name is not found, proceed un-modified.
	    catch(Exception ex) {
		;
            }
	}

	// decide on the identifier used for the RMS
	// this includes the specific icon type and the size of
	// the icon.
	switch(style) {
	    // used for small icons in video lists
	case 1:
                domain = smallIconPath;
	    break;
	case 2:
            domain = rmsPrefix+largeIconPath;
	    break;
	    // used for ads
	case 3:
                domain = adsFolder;
	    break;
            
	default: domain = largeIconPath;
	    break;
	}

	return new StringBuffer().append("rms://")
	  .append(url).append('_').append(domain).toString();
    }



    public static final String getIconPath(byte type) {

	initIconPaths();

	if(type == 1) {
            return smallIconPath;
        }
	else if(type == 2) {
            return largeIconPath;
        }

	else if(type == 3) {
            return adsFolder;
        }

	// Any type other than 1, 2 or 3 falls back to the large path. Unlike toRmsUrl style 2, type 2
	// carries no RMS prefix.
	return largeIconPath;
    }



    /**
     * Loads an image from the specified resource or RMS source.
     * 
     */

    public static final Image loadImage(String source, int type) {

	if(source == null) {
            return null;
        }
	else if(source.startsWith("res://")) {
            return loadResourceImage(source.substring(5));
        }
	else if(source.startsWith("rms://")) {
            return loadRmsImage(source, type);
        }
	else if(source.startsWith("http://") ||
                source.startsWith("https://")) {
            // HTTP(S) sources are also read from the record store, never from the network.
            return loadRmsImage(source, type);
        }
	else {
            return null;
        }
    }


    /**
     * Loads an image from the application resources.
     *
     */ 

    private static Image loadResourceImage(String path) {
	try {
           
	    return Image.createImage(path);
	   
        }
	catch(Exception ex) {

	    // Returns the placeholder, which is itself null if it could not be loaded.
	    return getLoadingImage();
        }
    }



    /**
     * Loads the specified image from the application Jar file.
     *
     */

    public static final Image loadAppImage(String imageName,boolean hh ) {
	try {
	    // The size string is joined to imageName with no separator, so imageName supplies any
	    // slash. Otherwise this falls back to the root, then to the loading placeholder.
	    return Image.createImage("/" + getScreenSize() + imageName);
	}
	catch(Exception ex) {
	    try {
		return Image.createImage("/" + imageName);
	    }
	    catch(Exception ex2) {
		return loadResourceImage(imageName);
	    }
	}
    }



    /**
     * Obtains the image shown while content is loading.
     *
     */

    public static Image getLoadingImage() {

	// Stays null after a failed load, so the load is retried on every call.
	if(loadingImage == null) {
	    try {
		loadingImage = Image.createImage("/loading.png");
	    }
	    catch(Exception ex) {
		;
            }
	}
	return loadingImage;
    }



    /**
     * Obtains the mark image to display on ads.
     *
     */


     public static final Image getAdMarkImage() {

	 if(adMarkImage == null) {
	   
	     try {
		 adMarkImage = Image.createImage("/admark.png");
	     }
	     catch(Exception ex) {
		 ;
             }
	 }
	 return adMarkImage;
     }



    /**
     * Obtains the large loading image.
     *
     */

     public static Image getLargeLoadingImage() {
       
	 if(largeLoadingImage == null) {
	   
	     try {
            	 largeLoadingImage = Image.createImage("/Lloading.png"); 
	     }
	     catch(Exception ex) {
		 ;
             }
	 }
	
	 return largeLoadingImage;
     }



    private static Image loadRmsImage(String url, int style) {

	UtilsInterface utils = (UtilsInterface)ServiceLocator.getInstance()
	  .lookup("UtilsIntf.class.getName()");

	// make sure the RMS record exists before connecting to it.
	FileOperations storage = utils.getStorage();
	
	if(!storage.exists("rms://" + url) && !storage.exists(url)) {
	    try {
		// Style 1 must return the exact large-loading object. VideoListScreen compares by identity
		// to find thumbnails that are still pending.
		if(style == 1) {
                    return getLargeLoadingImage();
                }
		else {
                    return getLoadingImage();
                }
	    }
	    catch(Exception ex) {
		;
            }
	    return null;
	}
	
	Image icon = null;
       
        try {
	    // records are read with the RMS prefix.
	    String rmsUrl = null;
	    if(url.startsWith("rms://")) {
                rmsUrl = url;
            }
	    else {
                rmsUrl = "rms://" + url;
            }
            
	    byte[] data = storage.readBytes(rmsUrl);
	   
	 
            icon = Image.createImage(new ByteArrayInputStream(data));
	    
        }
	catch(Exception ex) {
	    try {
		if(style == 1) {
                    return getLargeLoadingImage();
                }
		else {
                    return getLoadingImage();
                }
            }

	    
	    catch(Exception ex2) {
		;
            }
        }
	finally {
	    // Reached only after the existence check passes; the early return above leaves storage
	    // unclosed.
	    storage.close();
        }
        return icon;
    }



    /**
     * <p>Determines icon size names from the cache,
     * if not yet already done.</p>
     *
     */

    private static void initIconPaths() {

	// return immediately if paths already determined.
	if(resourcesLoaded) {
            return;
        }

	// Vector.copyInto throws if the cache holds more than five sizes.
	String[] sizes = new String[5];

	// get the icon size names from the cache.
	AppController.getInstance().getServerConnection();
        Cache.getSizes().copyInto(sizes);

	// insert pre-defined default values in case
	// nothing could be found in the cache.
	if(sizes[4] == null) {

	    sizes[0] = "220x78";// 240x320
	    sizes[1] = "300x70";// 320x240
	    sizes[2] = "116x32";// 128x160
	    sizes[3] = "162x56";// 176x220
	    sizes[4] = "55x40";
	}

	smallIconPath = sizes[2];
	largeIconPath = sizes[4];
       

	// based on current screen size, decide which
	// icons to use in each position.
        String size;
	// == works only because getScreenSize always returns one of these same literals.
	if((size = getScreenSize()) == "240x320") {
	    smallIconPath = sizes[0];
	    largeIconPath = sizes[4];
	}
	else if(size == "320x240") {
	    smallIconPath = sizes[1];
	    largeIconPath = sizes[4];
	}
	else if(size == "176x220") {
	    smallIconPath = sizes[3];
	    largeIconPath = sizes[4];
	}
	else if(size == "128x160") {
	    smallIconPath = sizes[2];
	    largeIconPath = sizes[4];
	}
	resourcesLoaded = true;
    }



    public static final String getSmallIconPath() {
	if(!resourcesLoaded) {
            initIconPaths();
        }
	return smallIconPath;
    }



    public static final String getLargeIconPath() {
	if(!resourcesLoaded) {
            initIconPaths();
        }
	return largeIconPath;
    }



    private static final void loadFont() {
	try {
	    fontImage = Image.createImage("/jig_n.fnt");
	    // The strip holds 12 equal glyphs: digits 0 to 9, then 10 for ':' and 11 for '%'. For
	    // example, a width of 120 gives 10 px per glyph.
	    glyphWidth = fontImage.getWidth() / 12;
	    glyphHeight = fontImage.getHeight();
	    fontLoaded = true;
	}
	catch(Exception ex) {
            // Left false, so each later call retries the load.
            fontLoaded=false;
	}
    }



    public static final int getFontHeight() {
	if(!fontLoaded) {
            loadFont();
        }
	return glyphHeight;
    }


    public static final Image renderTextImage(String text, int style) {

	if(!fontLoaded) {
            loadFont();
        }
	if(!fontLoaded) {

	    return null;
	}
	int[] indices;
	// Styles 4 and 5 expect a ':' or '%' separator; style 4 first extracts the value via
	// TextUtils.
	if(style == 4) {
	    String count = TextUtils.extract(text, false);
	    if(count != null && count.length() > 0) {
                indices = parseGlyphIndices(count, true);
            }
	    else {
                return null;
            }
	}
	else if(style == 5) {
	    indices = parseGlyphIndices(text, true);
	}
	else {
	    indices = parseGlyphIndices(text, false);
        }

	if(indices == null || indices.length <= 0) {
            return null;
        }

	// One glyph cell per character, so 5 characters at 10 px make a 50 px wide image.
	Image img = Image.createImage(indices.length * glyphWidth, glyphHeight);
	Graphics g = img.getGraphics();
	for(int n = 0; n < indices.length; n++) {
	    // background colour of the glyph cell
	    switch(style) {
	    case 0:
                g.setColor(0x00A651);
		g.fillRect(n * glyphWidth, 0, glyphWidth, glyphHeight);
		break;
	    case 1:
                g.setColor(0xFF0000);
		g.fillRect(n * glyphWidth, 0, glyphWidth, glyphHeight);
		break;
	    case 2:
		g.setColor(0xCC6600);
		g.fillRect(n * glyphWidth, 0, glyphWidth, glyphHeight);
		break;
	    case 3:
		g.setColor(0x666666);
		g.fillRect(n * glyphWidth, 0, glyphWidth, glyphHeight);
		break;
	    case 4:
		g.setColor(0x000000);
		g.fillRect(n * glyphWidth, 0, glyphWidth, glyphHeight);
		break;
	    case 5:
                g.setColor(0x3B3B3B);
		g.fillRect(n * glyphWidth, 0, glyphWidth, glyphHeight);
		break;
	    default:
		break;
            }
	    // A glyph that fails to draw leaves only its background cell.
	    try {
		// create temporary image carrying current glyph only.
		Image glyph = Image.createImage(fontImage,
		  indices[n] * glyphWidth, 0, glyphWidth, glyphHeight, Sprite.TRANS_NONE);
		g.drawImage(glyph, n * glyphWidth, 0, Graphics.LEFT | Graphics.TOP);
	    }
	    catch(Exception ex) { ; }
	}
	return img;
    }


    private static int[] parseGlyphIndices(String text, boolean single) {

	if(text == null || text.length() <= 0) {
            return null;
        }

	int value;
	int type = -1;
	String first = null;
	String last = null;
	int splitIndex = -1;
	// In single mode the text must contain ':' or '%', otherwise substring throws. Any other
	// non-digit makes parseInt throw, and this propagates to the caller.
	if(single) {
	    if((splitIndex = text.indexOf(":")) != -1) {
                type = 1;
	    }
	    else {
                splitIndex = text.indexOf('%');
		type = 0;
            }
	    first = text.substring(0, splitIndex);
	    last = text.substring(splitIndex + 1);
	    value = Integer.parseInt(first + last);
	}
	else {
            value = Integer.parseInt(text);
        }

	int[] indices = new int[text.length()];
	// Digits fill from the right, so leading zeros survive: "007%" gives [0,0,7,11] and "12:05"
	// gives [1,2,10,0,5].
	for(int n = (indices.length - 1); n >= 0; n--) {

	    if(n == splitIndex) {
		if(type != 0) {
                    indices[n] = 10;
                }
		else {
                    indices[n] = 11;
                }
	    }
	    else {
		indices[n] = value % 10; value /= 10;
	    }
	}
	return indices;
    }


    public static Image loadTiledImage(String source, int width, int height,
                                       boolean tile) throws IOException {

	Image image;
	try {
	    image = Image.createImage("/" + getScreenSize() + source);
	}
	catch(IOException ex) {
	    try {
		image = Image.createImage("/" + source);
	    }
	    catch(Exception e) {
		throw e;
	    }
	}

	int h = image.getHeight();
	int w = image.getWidth();

	// Smaller images are tiled, and the <= bounds let the last row and column overrun and be
	// clipped. For example, a 50x50 tile on 120x100 is drawn at x 0,50,100 and y 0,50,100. Larger
	// images are returned uncropped.
	if((h < height || w < width) && tile) {
	    Graphics g;
	    Image tiledImage = Image.createImage(width, height);
	    g = tiledImage.getGraphics();
	    for(int y = 0; y <= height; y += h) {
                for(int x = 0; x <= width; x += w) {
                    g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
                }
            }

	    return tiledImage;
	}

	return image;
    }
}
