/*
 * A horizontal rule element, one pixel tall, whose line spans 90% of the given width and is placed
 * according to the element's alignment.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Divider extends CommandEvent {
    private int height = 1;
    private double scale = 0.9;

    public Divider() {
        this.setAlignment(Graphics.HCENTER);
    }

    public final int getHeight() {
        return this.height;
    }

    protected final void paint(Graphics g, Theme theme, int width, int height, boolean focused) {
        // Example: width 200 gives lineWidth 180. Centred x is 10, left x is 0, and any other
        // alignment puts x at 20.
        int lineWidth = (int)(width * this.scale);
        int x;
        switch (this.getAlignment()) {
        case Graphics.HCENTER:
            x = (width - lineWidth) / 2;
            break;
        case Graphics.LEFT:
            x = 0;
            break;
        default:
            x = width - lineWidth;
        }

        g.setColor(theme.getDividerColor());
        // With a height of 1 the end y is 0, so the line stays flat.
        g.drawLine(x, 0, x + lineWidth, height - 1);
    }

    protected final int[] measure(Theme theme, int fillWidth, int fillHeight) {
        return new int[]{fillWidth, this.height};
    }
}
