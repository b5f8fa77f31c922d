package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**Represents a single application UI unit. Life-cycle callbacks*/
public abstract class Screen  {
    
    /**
     * Whether arrows indicating the soft keys are drawn in the title bar.
     */
    protected boolean softKeysShown;

    /**Internal canvas that backs this instance.*/
    private final ScreenCanvas canvas;
    /**Title displayed in the screen*/
    private String title;
    
    /** Softkeys displayed on the screen. This value can be null to not show a label.*/
    private String softLeft;
    private String softRight;

    /**Creates the backing canvas.*/
    public Screen() {
        // Each screen owns its own canvas, and the canvas forwards input back to this screen.
        this.canvas = new ScreenCanvas( this );
    }

    /**Shows the screen.*/
    public void show() {
        UIManager.setScreen( this, canvas );
        canvas.getGraphics();
    }
    /**Sets whether arrows indicating the soft keys are drawn in the title bar*/
    public final void setSoftKeysShown(boolean softKeysShown) {
        this.softKeysShown = softKeysShown;
    }
    
    public void onShow() {}
    
    public void onHide() {}
    
    
    /**Returns the title for the screen*/
    public final String getTitle() { return title; }
    /**Sets the title displayed on the screen (not WM title)*/
    public void setTitle( final String title ) { this.title = title; canvas.setTitle( title ); canvas.repaint (); }
    /**Indicates true if the title was set and the ScreenCanvas supports a title bar*/
    public final boolean hasTitleBar() { return title!=null && canvas.isSupported(); }
    /**Returns the title that was set during setTitle or return the toString name if none*/    
    public String toString() { return title == null ? getClass().getName() : title; }    
    /**Sets the labels shown for the left and right soft keys*/
    public void setSoftKeys( final String left, final String right ) {
        this.softLeft = left;
        this.softRight = right;
        canvas.setSoftKeys( left, right );
        canvas.repaint();
    }
    public final String getLeftKey() { return softLeft; }
    public final String getRightKey() { return softRight; }
    
    /**Indicates whether the soft keys are painted by this screen*/
    public final boolean hasSoftKeys() {
        // On RIM devices the soft keys are native commands, so they are never painted here.
        return (softLeft != null || softRight != null) && canvas.isNotRim() ;
    }
    /**Returns the width of the canvas*/
    public int getContentWidth() { return canvas.getWidth(); }

    /**Returns the height available for the content*/
    public final int getContentHeight() {
        // Title bar and soft key bar are subtracted only when shown. For example, a 320 canvas
        // with a 24 title bar and a 20 soft key bar leaves 276.
        final Theme ru = UIManager.getRenderer();
        int screenHeight = this.canvas.getHeight();
        if (hasTitleBar()) {
            screenHeight -= ru.getTitleBarHeight();
        }
        if (hasSoftKeys()) {
            screenHeight -= ru.getSoftKeyBarHeight();
        }
        return screenHeight;
    }
    /**Returns the actual width of the canvas*/
    public final int getScreenWidth() { return canvas.getWidth(); }
    /**Returns the actual height of the canvas*/
    public final int getScreenHeight() { return canvas.getHeight(); }

    
    /** Invoked when user presses the first soft-button.
        @see #getLeftKey() */
    protected void onSoftLeft() {
    }

    /** Invoked when user presses the second soft-button.
        @see #getRightKey() */
    protected void onSoftRight() {
    }

    /** Invoked when user presses any key.
        @param keyCode key being pressed */
    protected void onKey( final int keyCode ) {
    }


    /** Invoked when user presses pointing device.
        @param x x-coordinate
        @param y y-coordinate */
    protected void onPointerPressed(final int x, final int y) {
    }


    /** Invoked when user releases pointing device.
        @param x x-coordinate
        @param y y-coordinate */

    protected void onPointerReleased(final int x, final int y) {
    }


    /** Invoked when user drags pointing device across the screen.
        @param x x-coordinate
        @param y y-coordinate */

    protected void onPointerDragged(final int x, final int y) {
    }
    /**Paints on the screen. The origin, clip given as if the canvas area is completely available.
     * A lower level graphics object can be got from getGraphics*/
    protected abstract void paintContent( Graphics g) ;
    

    /** Switches the canvas to full screen mode and repaints it. */
    public final void fullScreen() {
        canvas.setFullScreenMode( true );
        canvas.repaint();
    }
    /**Repaints the specified region on the screen*/
    public final void repaintRegion( int x, int y, int w, int h ) {
        if( hasTitleBar() ) {
            final Theme ru = UIManager.getRenderer(); 
            // Shifts content coordinates below the title bar. For example, y 10 with a 24 title
            // bar repaints canvas y 34.
            y += ru.getTitleBarHeight();
        }
        canvas.repaint( x, y, w, h );
    }
    /** Paints the frame around the content. */
    protected void paintFrame(final Graphics graphics) {
        final Theme ru = UIManager.getRenderer();
        ru.paintFrame( graphics );
    }
    /**Paints the title for the application. The title bar should be preset in the theme first*/
    protected final void paintTitle( final Graphics graphics, final String title, final int width, final int height 
        ) {
        final Theme ru = UIManager.getRenderer();
        ru.paintTitle( graphics, title, width, height );
        if( softKeysShown ) {
            /* We draw triangles to indicate the availability of softkeys */
            int triWidth = (int) (0.84 * ru.getTitleFont().getHeight());
            if( triWidth % 2 != 0 ) {
                triWidth--;
            }
            graphics.setColor( ru.getArrowColor() );
            // Centres the triangle vertically in the title bar. For example, a 24 bar with width
            // 10 gives a top of 7.
            int topX = 0 + ((ru.getTitleBarHeight() / 2));
            /**This draw the triangles for the softkeys in the screens that allow that*/
            topX -= triWidth / 2;
            // The left triangle has its tip at x 4 pointing left; the right one mirrors it with
            // its tip at width - 4.
            graphics.fillTriangle( 4, topX + triWidth / 2, 4 + triWidth,
                    topX, 4 + triWidth, topX + triWidth );
            final int px = width - 4;
            graphics.fillTriangle( px, triWidth / 2 + topX, 
                px - triWidth, topX, px - triWidth, topX + triWidth );
        }
    }

    
    /** Returns true if rectangle intersects with clip. */    
    
    public static boolean intersectsClip( final Graphics g, 
        final int x1, final int y1, final int w1, final int h1 ) {
        
        final int cx1 = g.getClipX();
        final int cy1 = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        final int x2 = w1 + x1;
        final int y2 = h1 + y1;
        final int cx2 = cw + cx1;
        final int cy2 = ch + cy1;

        // Edges that only touch do not count; a rectangle ending at x 10 misses a clip starting at
        // 10. The x2 < x1 style terms accept sums that wrapped past Integer.MAX_VALUE.
        return ( (x2 < x1 || x2 > cx1) && (y2 < y1 || y2 > cy1) && ( cx2 < cx1 || cx2 > x1)
                && ( cy2 < cy1 || cy2 > y1));
    }
    
    /** Specifies the look of this UI element. */
    public final void setRenderer( final ElementListener listener ) { this.elementListener = listener; }
    /** Specifies the look of this UI element. */
    protected ElementListener elementListener;
}
