package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row showing a video card: the thumbnail with its title already drawn
 * into it, so the label itself is not painted.
 */
public final class VideoCard extends IconItem {

    public VideoCard(String title, Image card) {
        // The card image is centred horizontally in the row.
        super(title, card, Graphics.HCENTER);
        hideLabel(true);
    }

    /** Whether the card can take the selection. */
    public final void setSelected(boolean selected) {
        // Only focusability changes here.
        setFocusable(selected);
    }
}
