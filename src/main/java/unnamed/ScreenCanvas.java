package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**Internal canvas backing a Screen. Forwards input events to it and paints
 * its content, title bar and soft key bar.*/
final class ScreenCanvas extends Canvas implements CommandListener {
    
    private static boolean isRim; 
    private static boolean isJ9;
    private static boolean isIntent;
    private final Screen owner;
    private boolean leftHeld;
    private boolean rightHeld;
    private Command leftCommand;
    private Command rightCommand;
    private Graphics graphics;
    
    /**
     * Lower level graphics reference, set on each paint.
     * @return graphics object
     */
    public Graphics getGraphics() { return graphics; }
    
    static {
        final String sys = System.getProperty( "microedition.platform" );
        String sys2 = sys.toLowerCase();
        try {
            // RIM devices are detected by whether their UI class can be loaded.
            Class.forName( "net.rim.device.api.ui.UiApplication" );
            isRim = true;
        } catch( Throwable ex ) {
            isRim = false;
        }
        try {
                Class.forName( "java.lang.J9VMInternals" );
        } catch( Throwable ex ) {
            isJ9 = false;
        }

        if( sys2.indexOf( "intent" ) < 0 )
            isIntent = false;
    }
    
    
    /**
     * Construct Canvas instance
     * @param owner Screen to broadcast events to
     */
    public ScreenCanvas( final Screen owner) {
        this.owner = owner;

        // In fullscreen to get everything (we do our own softkeys)
        super.setFullScreenMode( true );
        
        super.setCommandListener( this );
    }
    
    
    /**
     * @param keyCode
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    
    protected final void keyPressed( final int keyCode ) {
        // onKey receives the mapped code before any soft key callback runs.
        int mappedKey = mapKey( keyCode );
        
        owner.onKey( mappedKey );

        // -21 and -22 are the codes mapKey gives the left and right soft keys.
        if( mappedKey == -21 ) {
            if( owner.hasSoftKeys() ) {
                leftHeld = true;
                repaintSoftKeys( true );
            }
            owner.onSoftLeft();
        } else if( mappedKey == -22 ) {
            if( owner.hasSoftKeys() ) {
                rightHeld = true;
                repaintSoftKeys( true );
            }
            owner.onSoftRight();
        }
    }
    /**
     * @param keyCode
     * @see javax.microedition.lcdui.Canvas#keyReleased(int)
     */
    
    protected final void keyReleased( final int keyCode ) {
        final int mappedKey = mapKey( keyCode );
        final boolean owned = owner.hasSoftKeys();

        if( !owned ) {
            // Without painted soft keys, the held flags are cleared without a repaint.
            leftHeld = rightHeld = false;
        } else if( mappedKey == -21 ) {
            leftHeld = false;
            repaintSoftKeys( false );
        } else if( mappedKey == -22 ) {
            rightHeld = false;
            repaintSoftKeys( false );
        }
    }    
    
    
    /**
     * Maps key codes to MIDP according to the game operation. 
     * The left soft key maps to -21 and the right soft key to -22.
     * @param keyCode original key code
     * @return remaped key code
     */
    private int mapKey( final int keyCode ) {
        
        // Only codes of 6 or below are remapped; digit keys and other larger codes pass through
        // unchanged.
        if( keyCode > 6 ) return keyCode;
        int gameAction = 0;
        
        try       { gameAction = getGameAction( keyCode ); } 
        catch( Exception ignore ) { return keyCode; }
        
        if( gameAction != 0 ) {
            // A game action takes precedence and is negated, so UP (1) becomes -1. A code like -6
            // reaches the soft key checks only when it has no game action.
            return gameAction * -1;
        }
        if( keyCode == -6 || keyCode == -21 || keyCode == -1 )
            return -21;
        if( keyCode == -7 || keyCode == -22 || keyCode == -4 )
            return -22;
        return keyCode;
    }
        
    /**
     * User pressed pointer on screen
     * @param x horizontal position
     * @param y vertical posiotion
     * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
     */
    
    protected final void pointerPressed( final int x, final int y ) {
        final Theme ru = UIManager.getRenderer();
        int contentY = y;
        
        // Static, so the flag is shared by all canvases; it is reset on every press.
        pointerInSoftKey = false;
        
        // If we have a softkey area and that was touched, then skip the
        // content events.
        if( owner.hasSoftKeys() ) {
            int skHeight = ru.getSoftKeyBarHeight();
            
            // If we are here, then we are in the softkey region
            if( y > (super.getHeight() - skHeight) )  {
                // A press anywhere in the bar is kept from the content, including in the middle
                // third, which fires no callback.
                pointerInSoftKey = true;
                int sw = super.getWidth();
                // Splits the bar into thirds. For example, at width 240 a press below x 80 is left
                // and one above x 160 is right.
                if( x < ( sw / 3 ) ) {
                    leftHeld = true;
                    repaintSoftKeys( true );
                    owner.onSoftLeft();
                }
                else if( x > ( sw - ( sw / 3 ) ) ) {
                    rightHeld = true;
                    repaintSoftKeys( true );
                    owner.onSoftRight();
                }
            }
        }        
        final boolean hasTitle = owner.hasTitleBar(); 
    
        if( !pointerInSoftKey && hasTitle ) {
            final int headerHeight = ru.getTitleBarHeight();
        }
        if(!pointerInSoftKey) {
            if( hasTitle )
                contentY = y - ru.getTitleBarHeight();
            owner.onPointerPressed( x, contentY );
        }
    }
    /**
     * User dragged the pointer on screen
     * @param x horizontal position
     * @param y vertical position
     * @see javax.microedition.lcdui.Canvas#pointerDragged(int, int)
     */    
    
    protected final void pointerDragged( final int x, final int y2 ) {
        int y = y2;
        if( owner.hasTitleBar() )
            y = y2 - UIManager.getRenderer().getTitleBarHeight();
        owner.onPointerDragged( x, y );
    }
    /**
     * User released pointer on screen
     * @param x horizontal position
     * @param y vertical position
     * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
     */    
    
    protected final void pointerReleased( final int x, final int y2 ) {
        
        // Any release clears both held soft keys and repaints the bar at once.
        if( leftHeld || rightHeld ) {
            leftHeld = rightHeld = false;
            repaintSoftKeys( true );
        }
        
        final boolean hasTitle = owner.hasTitleBar();
        final Theme ru = UIManager.getRenderer();
        
        // check if the pointer was inside header text region
        if( !pointerInSoftKey && hasTitle && y2 < ru.getTitleBarHeight() ) pointerInSoftKey = true;
        
        // Releases that follow a soft key press, or that land in the title bar, are not passed to
        // the screen.
        if( pointerInSoftKey ) return;
        
        int y = y2;
        if( owner.hasTitleBar() ) y = y2 - ru.getTitleBarHeight();
        owner.onPointerReleased( x, y );
    }
    
    
    /**
     * Indicates whether the pointer was pressed in the SoftKeys bar or released in the titlebar.
     */
    private static boolean pointerInSoftKey;
    /**Sets the title of the container. Not shown by this canvas.*/
    public final void setTitle( final String title ) {}
    /**Sets the soft keys as native commands. Only done on RIM devices.*/
    public final void setSoftKeys( final String left, final String right ) {
        // Off RIM the soft keys are painted instead of being added as commands.
        if( isNotRim() ) return;
        int prio = 0;
        
        if( leftCommand != null ) {
            super.removeCommand( leftCommand );
            leftCommand = null;
        }
        if( this.rightCommand != null ) {
            super.removeCommand( rightCommand );
            this.rightCommand = null;
        }
        if( left != null ) {
            // Past the check above isRim is always true, so left gets priority 2 and right gets 1.
            prio = isRim ? 2 : 1;
            leftCommand = new Command( left, Command.CANCEL,  prio );
            super.addCommand( leftCommand );
        }
        if( right != null ) {
            prio = isRim ? 1 : 2;
            rightCommand = new Command( right, Command.OK, prio );
            super.addCommand( rightCommand );
        }
    }
    
    public final void commandAction( final Command c, final Displayable d ) {
        if( leftCommand != null && c == leftCommand ) {
            // A command is replayed as a press and a release so that it follows the same path as a
            // hardware soft key.
            keyPressed( -21 );
            keyReleased( -21 );
        }
        if( rightCommand != null && c == rightCommand ) {
            keyPressed( -22 );
            keyReleased( -22 );
        }
    }    
    
    public static boolean isNotRim() {
        if( isRim ) return false;
        return true;
    }
    /**
     * Indicates whether this device supports a title bar
     * @return always true
     */
    public static boolean isSupported() { return true; }
    /**
     * Called for every hide event. Clears the pressed state of the soft keys. 
     */
    protected final void hideNotify() {
        // The key release may never arrive while the canvas is hidden, so the held state is
        // dropped here.
        leftHeld = rightHeld = false;
        super.hideNotify();
    }
    private void repaintSoftKeys( final boolean update ) {
        final Theme ru = UIManager.getRenderer();
        
        final int buttonHeight = ru.getSoftKeyBarHeight();
        // The soft key bar occupies the bottom skHeight pixels of the canvas.
        final int y = super.getHeight() - buttonHeight;
        super.repaint( 0, y, super.getWidth(), buttonHeight );
        
        // serviceRepaints paints immediately, so the pressed state is visible before the callback
        // runs.
        if( update ) serviceRepaints();
    }
    /**
     * Paints the content, the title bar and the soft key bar, each within
     * its own clip. Any failure while painting is ignored.
     * @param g
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint( final Graphics g ) {
        // Kept for getGraphics; the value is valid only for the paint in progress.
        graphics = g;
        try {
            final Theme ru = UIManager.getRenderer();
            final int canvasWidth = super.getWidth();
            final int canvasHeight = super.getHeight();
            int titlebarHeight = 0;
            int skHeight = 0;
            String leftkey = null;
            String rightkey = null;
            
            // The incoming clip is restored after each section, so that one section's clip does
            // not cut off the next.
            final int savedClipX1 = g.getClipX();
            final int savedClipY1 = g.getClipY();
            final int savedClipWidth = g.getClipWidth();
            final int savedClipHeight = g.getClipHeight();
            
            final String title = owner.getTitle();
            if( owner.hasTitleBar() ) titlebarHeight = ru.getTitleBarHeight();
            if( owner.hasSoftKeys() ) {
                leftkey = owner.getLeftKey();
                rightkey = owner.getRightKey();
                // Empty labels let the bar paint with one key missing and still pass the null
                // checks below.
                if( leftkey == null ) leftkey = "";
                if( rightkey == null ) rightkey = "";
                skHeight = ru.getSoftKeyBarHeight();
            }
            
            // For example, a 320 canvas with a 24 title bar and a 20 soft key bar leaves 276 for
            // content.
            final int contentHeight = canvasHeight - titlebarHeight - skHeight;
            // Content paints with its origin at the top of the content area.
            g.translate( 0, titlebarHeight );
            g.clipRect( 0, 0, canvasWidth, contentHeight );
            if( Screen.intersectsClip( g, 0, 0, canvasWidth, contentHeight ) )

            {

                // Paint frame (horiz-bar, corners, etc.)
                owner.paintFrame( g );

                // Set font and color for subclasses to use
                g.setFont( ru.getContentFont() );
                g.setColor( ru.getContentColor()  );
                // Paint content of subclass

                owner.paintContent( g );            
            }
            // The translation is undone before the clip is restored, because setClip uses
            // translated coordinates.
            g.translate( 0, -titlebarHeight );
            
            // Reset clip
            g.setClip( savedClipX1, savedClipY1, savedClipWidth, savedClipHeight );            
            
            // Paint titlebar bar (if we have a Titlebar)
            if( titlebarHeight > 0 && title != null ) {

                if( Screen.intersectsClip( g, 0, 0, canvasWidth, titlebarHeight ) )
                {
                    g.clipRect( 0, 0, canvasWidth, titlebarHeight );

                    owner.paintTitle( g, title, canvasWidth, titlebarHeight );

                    // Reset clip
                    g.setClip( savedClipX1, savedClipY1, savedClipWidth, savedClipHeight );
                }
            }
            // Paint softkeys bar
            if( skHeight > 0 && leftkey != null && rightkey != null ) {
                // The soft key bar is drawn with its own origin at the bar's top edge.
                final int y = super.getHeight() - skHeight;
                if( Screen.intersectsClip( g, 0,  y, canvasWidth, skHeight )  )
                {
                     g.translate( 0,  y );
                     g.clipRect( 0, 0, canvasWidth, skHeight );

                    UIManager.getRenderer().paintSoftKeys( g, leftkey, 
                        leftHeld, rightkey, 
                        rightHeld,
                        canvasWidth, skHeight);
                     
                    g.translate( 0, -y );
                     
                    // Reset clip
                    g.setClip( savedClipX1, savedClipY1, savedClipWidth, savedClipHeight );            
                }
            }
        } catch( Throwable ignore ) {
        }
    }    
}
