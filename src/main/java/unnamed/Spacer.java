/*
 * An invisible element that only reserves vertical space. It paints nothing and measures as the
 * full fill width by its fixed height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Spacer extends CommandEvent {
    private int height;

    public Spacer(int height) {
        // Negative heights are clamped to zero.
        if (height < 0) {
            height = 0;
        }

        this.height = height;
        this.clearLines();
    }

    protected final void paint(Graphics g, Theme theme, int width, int height, boolean focused) {
    }

    protected final int[] measure(Theme theme, int fillWidth, int fillHeight) {
        return new int[]{fillWidth, this.height};
    }
}
