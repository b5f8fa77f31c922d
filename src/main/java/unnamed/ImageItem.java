package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row showing an advert banner; the label is hidden when none is given.
 */
public final class ImageItem extends IconItem {

    public ImageItem(String label, Image image) {
        super(label, image, Graphics.HCENTER);
        // Without a label, only the image is shown.
        hideLabel(label == null);
    }
}
