package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget showing one image, aligned left, centred or right; shows nothing
 * when the image is null.
 */
public final class ImageView extends CommandEvent {
    private final Image image;

    public ImageView(Image image, int align) {
        this.image = image;
        setAlignment(align);
    }

    protected final void paint(Graphics g, Theme theme, int w, int h, boolean selected) {
        if (image != null) {
            int align = getAlignment();
            int x = (align == Graphics.HCENTER) ? w / 2 : (align == Graphics.RIGHT ? w : 0);
            g.drawImage(image, x, 0, Graphics.TOP | align);
        }
    }

    protected final int[] measure(Theme theme, int w, int h) {
        return (image == null) ? new int[]{0, 0} : new int[]{image.getWidth(), image.getHeight()};
    }
}
