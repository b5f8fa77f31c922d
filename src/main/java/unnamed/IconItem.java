/*
 * A list-style row that paints an optional icon and a text label on a background chosen by its
 * state, with a separator line along the bottom. Its measured height is the taller of the wrapped
 * label and the icon, plus 4 pixels. A key code of -8 calls flash, which starts a FlashTask
 * thread. That thread sets flashing, repaints, waits and clears it, so paint reads a field written
 * from another thread.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends CommandEvent {
    /**
     * Static, so every instance shares it. It sets both the label width and the label offset.
     */
    private static int padding = 2;
    protected String label;
    protected Image icon = null;
    protected boolean labelHidden = false;
    protected int iconAlign = Graphics.LEFT;
    protected boolean flashing;

    public IconItem(String label, Image icon, int align) {
        this.icon = icon;
        this.label = label;
        iconAlign = align;
        setFocusable(true);
    }

    public final void hideLabel(boolean hide) {
        labelHidden = hide;
    }

    public final void setIcon(Image image) {
        icon = image;
    }

    public final String getLabel() {
        return label;
    }

    protected void paint(Graphics g, Theme theme, int width, int height,
            boolean focused) {
        // Flashing takes priority over focus and fills the whole row with the border colour. A
        // focused row uses the gradient when the theme's gradient colour is not -1, and a flat
        // fill otherwise. Other rows use the idle fill.
        if (flashing) {
            g.setColor(theme.getBorderColor());
            g.fillRect(0, 0, width, height);
            g.setColor(theme.getBorderColor());
            g.drawRect(0, 0, width, height);
        } else if (focused && isFocusable()) {
            if (theme.getGradientColor() != -1) {
                Theme.fillGradient(g, 0, 0, width, height,
                        theme.getGradientColor(), theme.getFillColor());
            } else {
                g.setColor(theme.getFillColor());
                g.fillRect(0, 0, width, height);
            }
        } else {
            g.setColor(theme.getIdleFillColor());
            g.fillRect(0, 0, width, height);
        }

        // Leaves room for three paddings, which is 6 pixels with the default of 2.
        int labelWidth = width - 3 * padding;
        int centerY = height / 2;
        if (icon != null) {
            // The icon is centred vertically. Any alignment other than HCENTER or RIGHT draws it 2
            // pixels from the left edge.
            switch (iconAlign) {
            case Graphics.HCENTER:
                g.drawImage(icon, width / 2, centerY, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case Graphics.RIGHT:
                g.drawImage(icon, width - 2, centerY, Graphics.VCENTER | Graphics.RIGHT);
                break;
            default:
                g.drawImage(icon, 2, centerY, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        // Only the measured height is used here, to centre the label vertically.
        int[] labelSize = measureLabel(theme, labelWidth, height);
        int labelY = (height - labelSize[1]) / 2;
        // The label starts at the padding, at least 2, and moves past the icon plus two paddings
        // whatever the icon's alignment. A 16-pixel icon gives 2 + 16 + 4 = 22.
        int labelX = padding > 2 ? padding : 2;
        if (icon != null) {
            labelX += icon.getWidth() + 2 * padding;
        }

        if (!labelHidden) {
            g.setColor(
                    focused ? theme.getFocusTextColor()
                            : theme.getIdleTextColor()
            );
            g.drawString(label, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        }

        if (focused) {
            g.setColor(theme.getBorderColor());
        } else {
            g.setColor(theme.getUnfocusedBorderColor());
        }

        // The separator uses the element's own width and height, not the paint arguments.
        g.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1);
    }

    protected int[] measure(Theme theme, int width, int height) {
        // Example: a label 12 high with a 20-pixel icon gives 20 + 4 = 24. Without the icon it
        // gives 16.
        int[] labelSize = measureLabel(theme, width - 3 * padding, height);
        int contentHeight = labelSize[1];
        if (icon != null) {
            int iconHeight = icon.getHeight();
            if (iconHeight > contentHeight) {
                contentHeight = iconHeight;
            }
        }

        contentHeight += 4;
        return new int[]{width, contentHeight};
    }

    private int[] measureLabel(Theme theme, int width, int height) {
        // Builds a fresh WrappedText on every call, so no wrap result is kept between calls.
        return new WrappedText(label).measure(theme, width, height);
    }

    public final void onKey(int keyCode) {
        if (keyCode == -8) {
            this.flash();
        }
    }

    public final void flash() {
        (new Thread(new FlashTask(this))).start();
    }

    public String toString() {
        return label;
    }
}
