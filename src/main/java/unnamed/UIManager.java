package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Central point for getting UI component references.
 */
public final class UIManager {

	private static Display display;
	private static Screen screen;
	private static Theme renderer;
    private static SoftKeys resources;
    private static boolean sizeKnown;
    private static String sizeName;
    private static boolean pointerEvents;
    private static int screenWidth;
    private static int screenHeight;

	/**
	 * Initialize UIManager.
	 * 
	 * @param midlet The <code>MIDlet</code> instance that is running
	 * @throws IllegalArgumentException if midlet is null.
	 */
	public static void init(MIDlet midlet) {
		if (midlet == null) {
			throw new IllegalArgumentException();
		}
		display = Display.getDisplay(midlet);
		// Built only for the effects of its construction. The instance is not kept.
		new ProbeCanvas();
		renderer = Theme.getDefault();
        resources = new SoftKeys();
	}

    /** Get the default renderer for the current screen mode.
     * 
     * @return The default renderer for the current screen mode
     */
    public static Theme getRenderer() {
        return renderer;
    }

	/**
	 * Set the screen to be shown.
	 * 
	 * @param nextScreen		the screen to be set as current
	 * @param view			the view canvas that will be passed to
	 * 						Display.setCurrent
	 * @throws IllegalStateException if init has not been called.
	 * @throws IllegalArgumentException if view is null.
	 */
	protected static void setScreen(Screen nextScreen, Displayable view) {
		// Requires init to have run first. Every path below dereferences display.
		if (display == null) {
			throw new IllegalStateException("Must first call UIManager.init");
		}
		if (view == null) {
			throw new IllegalArgumentException();
		}
		
		// Hides the old screen and shows the new one under the display lock. Errors from onHide
		// and onShow are swallowed, so the switch always completes.
		synchronized (display) {
			if (screen != null) {
				try {
					screen.onHide();
				}catch(Throwable t) {
					// Ignore, safe to continue.
				}
			}
			screen = nextScreen;
			try {
				screen.onShow();
			}catch(Throwable t) {
				// Ignore, safe to continue.
			}
			display.setCurrent(view);
			
			screen.fullScreen();
		}
	}

	/**
	 * Get a reference to the current screen.
	 * @return the current screen or null
	 */
	public static Screen getScreen() {
		return screen;
	}

	/**
	 * Get a reference to the MIDlet's display.
	 * @return the display
	 * @throws IllegalStateException if init has not been called.
	 */
	public static Display getDisplay() {
		if (display == null) {
			throw new IllegalStateException("Must first call UIManager.init");
		}
		return display;
	}

	/**
	 * Get the width of the canvas.
	 * @return the width of the canvas
	 */
	public static final int getWidth() {
		// Returns 0 until setWidth has been called.
		return screenWidth;
	}

	/**
	 * Get the height of the canvas.
	 * @return the height of the canvas
	 */
	public static final int getHeight() {
		return screenHeight;
	}

	/**
	 * Check if the device supports pointer events.
	 * @return <code>true</code> if it does; <code>false</code> otherwise
	 */
	public static final boolean hasPointerEvents() {
		return pointerEvents;
	}
    
    /** Get the accessor for localized labels.
     * 
     * @return The accessor for the label resources
     */
    public static SoftKeys getResources() {
        return resources;
    }

    /**
     * Get a textual description of the screen size in the format
     * WIDTHxHEIGHT. The returned size will be one of "176x220",
     * "240x320", "320x240", and "128x160".
     * If you need the exact size use getWidth and getHeight instead.
     * 
     * @return the screen size as a textual description
     */
    public final static String getScreenSize() {
    	// Cached after the first call, so later changes to width or height are not reflected.
    	if (sizeKnown) {
    		return sizeName;
    	}
    	
        // Landscape means strictly wider than tall, so a square screen counts as portrait.
        boolean landscape = getWidth() > getHeight();
        if (landscape) {
            // Example: a landscape 320x240 screen has height 240 and yields "320x240".
            if (getHeight() < 208) {
                sizeName = "128x160";
            } else if (getHeight() < 240) {
                sizeName = "176x220";
            } else if (getHeight() >= 240) {
                sizeName = "320x240";
            } else {
                sizeName = "240x320";
            }
        } else {
            // Example: a portrait 200x300 screen has a width under 240 and yields "176x220".
            if (getWidth() < 176) {
                sizeName = "128x160";
            } else if (getWidth() < 240) {
                sizeName = "176x220";
            } else {
                sizeName = "240x320";
            }
        }
        
        sizeKnown = true;
        return sizeName;
    }
    
    
    // package private

    /** Set whether the device supports pointer events.
     * 
     * @param pEvents Whether the device supports pointer events
     */
	static boolean setPointerEvents(boolean pEvents) {
		// Returns its argument so the call can be used inside an expression.
		pointerEvents = pEvents;
		return pEvents;
	}
	
	/** Set the screen width.
	 * 
	 * @param sWidth Width of the current screen
	 */
	static int setWidth(int sWidth) {
		screenWidth = sWidth;
		return sWidth;
	}
	
	/** Set the screen height.
	 * 
	 * @param sHeight Height of the current screen
	 */
	static int setHeight(int sHeight) {
		screenHeight = sHeight;
		return sHeight;
	}

}
