/*
 * Declares the player screen: Controller listeners, seek reset, playback start, the Canvas used
 * for video, content and screen sizes, and overlay and control visibility.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public interface PlayerEventSource {

    public void addListener(Controller listener);
    public void resetSeek();
    public void startPlayback();
    public void removeListener(Controller sink);
    public Canvas getCanvas();
    public int getContentHeight();


    public void show();
    public void showOverlay();
    public void hideOverlay();

    public int getScreenHeight();
    public int getScreenWidth();
    public void revealControls();
}
