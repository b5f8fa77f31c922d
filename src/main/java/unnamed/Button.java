/*
 * A focusable push button that draws its label centred and truncated on a background, and briefly
 * shows a pressed look when it is activated. Key presses and selection call flash, which starts a
 * ButtonFlash thread. That thread sets the pressed flag through setPressed and repaints, waits,
 * then clears the flag and repaints again. paint therefore reads a flag that another thread
 * writes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Button extends CommandEvent {
    private WrappedText text;
    private boolean pressed;

    public Button(WrappedText text) {
        this.text = text;
    }

    public Button(String s) {
        this(new WrappedText(s, Graphics.HCENTER));
    }

    public final void setLabel(String s) {
        text.setText(s);
        clearLines();
    }

    /**
     * Pressed draws the highlighted background plus a rounded outline. Focus alone draws the
     * highlighted background without the outline. Any other state draws the plain background.
     */
    protected final void paint(Graphics g, Theme theme, int width, int height, boolean focused) {
        if (this.pressed) {
            paintBackground(g, theme, 0, width - 1, height - 1, true);
            g.setColor(theme.getOutlineColor());
            g.drawRoundRect(0, 0, width - 1, height - 1, getCornerRadius(), getCornerRadius());
        } else if (focused) {
            paintBackground(g, theme, 0, width - 1, height - 1, true);
        } else {
            paintBackground(g, theme, 0, width - 1, height - 1, false);
        }

        if (this.text != null) {
            // Example: width 100, height 40 and font height 12 give textX 52 and textY 20 - 2 - 6
            // = 12.
            int textX = width / 2 + 2;
            int textY = height / 2 - 2 - theme.getFont().getHeight() / 2;
            width -= 4;
            height -= 4;
            // The clip starts at the text row and is inset by 4 pixels, so a long label stays
            // inside the border.
            g.clipRect(2, textY, width, height);
            if (focused) {
                g.setColor(theme.getButtonFocusedTextColor());
            } else {
                g.setColor(theme.getButtonTextColor());
            }

            // The label is truncated to a further 4 pixels less. With width 100 it may use 96 - 4
            // = 92 pixels.
            String label = UIManager.getResources().truncateToWidth(this.text.getText(), theme.getFont(), width - 4);
            // The pressed label drops one pixel to look pushed in.
            if (this.pressed) {
                g.drawString(label, textX, textY + 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(label, textX, textY, Graphics.TOP | Graphics.HCENTER);
            }

        }
    }

    public final int[] measure(Theme theme, int fillWidth, int fillHeight) {
        // Height is two font lines plus 8 pixels. Width is 70% of the fill minus 4, so a fill of
        // 200 gives 136.
        int height = theme.getFont().getHeight() * 2 + 8;
        return new int[]{(int)(fillWidth * 0.7) - 4, height};
    }

    protected final void onShow() {
        if (this.text != null) {
            this.text.setFocused(true);
        }

        super.onShow();
    }

    protected final void onHide() {
        if (this.text != null) {
            this.text.setFocused(false);
        }

        super.onHide();
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void onKey(int keyCode) {
        // Any positive key code, or -8, triggers the flash.
        if (keyCode > 0 || keyCode == -8) {
            this.flash();
        }

    }

    public final void onSelect() {
        this.flash();
    }

    public final void flash() {
        (new Thread(new ButtonFlash(this))).start();
    }

    /**
     * Static setter used by ButtonFlash. It returns the value it stored.
     */
    static boolean setPressed(Button button, boolean pressed) {
        button.pressed = pressed;
        return pressed;
    }
}
