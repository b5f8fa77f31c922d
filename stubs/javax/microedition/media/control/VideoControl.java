package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stands in for the MMAPI (JSR-135) VideoControl, which MicroEmulator lacks:
 * only the members the app calls.
 */
public interface VideoControl extends Control {

    /** Renders the video directly on the Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayLocation(int x, int y);

    int getSourceWidth();

    int getSourceHeight();
}
