package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The look of the application: fonts, colours and the painting of the screen
 * chrome (title bar, soft key bar, scrollbar) and of the player panels. It also
 * holds the one status line shown in the title bar.
 */
public class Theme {

    /**
     * The only look: getDefault and getInstance both return it.
     */
    private static final Theme DEFAULT = new Theme();
    /**
     * Shared by every screen and read each time the title bar is painted.
     */
    private static String status;
    private static Image cardOverlay;

    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Canvas canvas;

    public static Theme getDefault() {
        return DEFAULT;
    }

    public static Theme getInstance() {
        return DEFAULT;
    }

    /** Repaints the screen in the app's one look (null names the default look, the only one there is). */
    public static void apply(Theme look) {
        // The argument is not used; only the current screen is repainted.
        repaintScreen();
    }

    /** Sets the status line shown in the title bar; null clears it. */
    public static void showMessage(String message) {
        status = message;
        repaintScreen();
    }

    public static void setStatus(String message) {
        showMessage(message);
    }

    public static void setStatus(int state) {
        // The state is shown as its decimal number.
        showMessage(String.valueOf(state));
    }

    public static void showToast(String message) {
        showMessage(message);
    }

    private static void repaintScreen() {
        Screen screen = UIManager.getScreen();
        // With no screen yet, the message is only stored and appears on the next paint of a title.
        if (screen != null) {
            screen.fullScreen();
        }
    }

    /** A small semi-transparent dark tile laid under text drawn on images. */
    public static Image getCardOverlay() {
        if (cardOverlay == null) {
            // An 8 x 8 tile of black at alpha 0x99 (153 of 255, about 60 % opaque), built once on
            // first use.
            int[] argb = new int[8 * 8];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = 0x99000000;
            }
            // The alpha flag makes the tile's transparency count when it is drawn.
            cardOverlay = Image.createRGBImage(argb, 8, 8, true);
        }
        return cardOverlay;
    }

    public static int getScrollbarWidth() {
        return 5;
    }

    /** Room kept free at the right of list content (for the scrollbar). */
    public static int getMargin() {
        return getScrollbarWidth();
    }

    /** Colour i of n steps from c1 to c2. */
    static int blend(int c1, int c2, int i, int n) {
        // Guards the division. fillGradient with h == 1 passes n == 0 and so gets c1.
        if (n <= 0) {
            return c1;
        }
        // Each channel moves linearly, with integer division truncating toward zero. Black to red
        // at i 1 of n 2 gives r = 127. The alpha byte is dropped.
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * i / n;
        int g = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * i / n;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / n;
        return (r << 16) | (g << 8) | b;
    }

    /** Fills the rectangle with horizontal lines going from c1 (top) to c2 (bottom). */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        for (int i = 0; i < h; i++) {
            // Dividing by h - 1 makes the last row exactly c2.
            g.setColor(blend(c1, c2, i, h - 1));
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Paints a panel from colour top to colour bottom (or plain top when not
     * gradient), with the given opacity (1.0 = opaque) over what lies beneath.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean gradient,
            int top, int bottom, double alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // An alpha of 0.6 gives 153 (0x99); values of 1.0 and above never use it.
        int a = (int) (alpha * 255) & 0xFF;
        // One row buffer, reused for every line.
        int[] row = new int[w];
        for (int i = 0; i < h; i++) {
            int c = gradient ? blend(top, bottom, i, h - 1) : top;
            // Opaque panels are filled directly, without the pixel buffer.
            if (alpha >= 1.0) {
                g.setColor(c);
                g.fillRect(x, y + i, w, 1);
            } else {
                for (int j = 0; j < w; j++) {
                    row[j] = (a << 24) | c;
                }
                g.drawRGB(row, 0, w, x, y + i, w, 1, true);
            }
        }
    }

    /** A bar of the screen's third width and a text line high in the given colour. */
    public Image createBarImage(int color) {
        // MIDP's createImage rejects a zero width, so a screen under 3 pixels wide still gets a
        // 1-pixel bar.
        Image bar = Image.createImage(Math.max(1, UIManager.getWidth() / 3), titleFont.getHeight());
        Graphics g = bar.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, bar.getWidth(), bar.getHeight());
        return bar;
    }

    /** A full-screen canvas, for the screen's dimensions. */
    public Canvas getCanvas() {
        // Made once on first use and then reused.
        if (canvas == null) {
            canvas = new ProbeCanvas();
        }
        return canvas;
    }

    // Screen chrome

    public int getTitleBarHeight() {
        // 6 pixels of padding around the bold title font. The soft key bar uses 4 around the plain
        // font.
        return titleFont.getHeight() + 6;
    }

    public int getTitleHeight() {
        return getTitleBarHeight();
    }

    public int getSoftKeyBarHeight() {
        return font.getHeight() + 4;
    }

    public void paintFrame(Graphics g) {
        g.setColor(0xF2F2F2);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Dark title bar: title centred between the arrow areas, status at the right. */
    public void paintTitle(Graphics g, String title, int w, int h) {
        fillGradient(g, 0, 0, w, h, 0x3A4658, 0x1A2028);
        // Width kept free on each side for the arrows: the title font height plus 4.
        int side = titleFont.getHeight() + 4;
        int right = w - side;
        String s = status;
        if (s != null) {
            // The status takes at most half the width. The title's room then shrinks by the status
            // width plus a 4-pixel gap.
            s = SoftKeys.truncateToWidth(s, smallFont, w / 2);
            g.setFont(smallFont);
            g.setColor(0xFFD060);
            g.drawString(s, right, (h - smallFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
            right -= smallFont.stringWidth(s) + 4;
        }
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        // Centred in the room between the left arrow area and the status. At w 240, side 20 and no
        // status, the centre is 120 and the width 200.
        g.drawString(SoftKeys.truncateToWidth(title, titleFont, right - side),
                (side + right) / 2, (h - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Dark soft key bar; a pressed key's side is highlighted. */
    public void paintSoftKeys(Graphics g, String left, boolean leftDown, String right,
            boolean rightDown, int w, int h) {
        fillGradient(g, 0, 0, w, h, 0x3A4658, 0x1A2028);
        g.setColor(0x2A5DB0);
        if (leftDown) {
            // A pressed key lights a third of the bar on its side. Labels may each use up to half
            // the width less 4.
            g.fillRect(0, 0, w / 3, h);
        }
        if (rightDown) {
            g.fillRect(w - w / 3, 0, w / 3, h);
        }
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        int y = (h - titleFont.getHeight()) / 2;
        if (left != null && left.length() > 0) {
            g.drawString(SoftKeys.truncateToWidth(left, titleFont, w / 2 - 4), 3, y, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null && right.length() > 0) {
            g.drawString(SoftKeys.truncateToWidth(right, titleFont, w / 2 - 4), w - 3, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Scrollbar at the right edge of the area; offset and total are in content pixels. */
    public void paintScrollbar(Graphics g, int x, int y, int w, int h, int offset, int total) {
        int sw = getScrollbarWidth();
        int sx = x + w - sw;
        g.setColor(0xDDDDDD);
        g.fillRect(sx, y, sw, h);
        // With no content, only the track is drawn.
        if (total <= 0) {
            return;
        }
        // Thumb height is proportional to the visible share, at least 6 pixels. At h 100 and total
        // 400 it is 25, and offset 300 puts it at y + 75.
        int thumb = Math.max(6, h * h / total);
        // Math.max keeps the divisor at least 1 when the content is no taller than the area.
        int ty = y + (h - thumb) * offset / Math.max(1, total - h);
        // Keeps the thumb inside the track when offset passes total - h.
        if (ty + thumb > y + h) {
            ty = y + h - thumb;
        }
        g.setColor(0x7A8AA6);
        g.fillRect(sx, ty, sw, thumb);
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public Font getContentFont() {
        return font;
    }

    public Font getFont() {
        return font;
    }

    public Font getSmallFont() {
        return smallFont;
    }

    public int getArrowColor() {
        return 0xB8CCF0;
    }

    public int getContentColor() {
        return 0x202020;
    }

    // Widgets

    public int getTextColor() {
        return 0x202020;
    }

    public int getAccentColor() {
        return 0x1E4A90;
    }

    public int getMutedColor() {
        return 0x707070;
    }

    public int getFieldBackground() {
        return 0xFFFFFF;
    }

    public int getFieldBorder() {
        return 0x909090;
    }

    public int getFieldInnerBorder() {
        return 0xE4E4E4;
    }

    public int getFieldFocusBorder() {
        return 0x2A5DB0;
    }

    public int getFieldFocusInnerBorder() {
        return 0xA8C4F0;
    }

    public int getFieldText() {
        return 0x303030;
    }

    public int getFieldFocusText() {
        return 0x000000;
    }

    public int getOutlineColor() {
        return 0xF0A030;
    }

    public int getSpinnerStart() {
        return 0x2A5DB0;
    }

    public int getSpinnerEnd() {
        return 0xE8EEF8;
    }

    public int getSpinnerDimStart() {
        return 0x5A6A80;
    }

    public int getSpinnerDimEnd() {
        return 0xE0E0E0;
    }

    public int getDividerColor() {
        return 0xB0B0B0;
    }

    public int getBorderColor() {
        return 0x1E4A90;
    }

    public int getGradientColor() {
        return 0x5A8FE0;
    }

    public int getFillColor() {
        return 0x2A5DB0;
    }

    public int getIdleFillColor() {
        return 0xFFFFFF;
    }

    public int getFocusTextColor() {
        return 0xFFFFFF;
    }

    public int getIdleTextColor() {
        return 0x202020;
    }

    public int getUnfocusedBorderColor() {
        return 0xD4D4D4;
    }

    public int getButtonTextColor() {
        return 0x202020;
    }

    public int getButtonFocusedTextColor() {
        return 0xFFFFFF;
    }

    // Player (highlighted buttons use the button colours, plain ones the "selected" colours)

    public Font getTextFont() {
        return font;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public int getBackgroundColor() {
        return 0xE6E6E6;
    }

    public int getVolumeColor() {
        return 0x2A5DB0;
    }

    public int getSpareColor() {
        return 0x808080;
    }

    public int getBarColor() {
        return 0xD0D0D0;
    }

    public int getPanelTopColor() {
        return 0xF4F4F4;
    }

    public int getPanelBottomColor() {
        return 0xC4C4C4;
    }

    public int getProgressFillColor() {
        return 0x9A9A9A;
    }

    public int getVolumeTopColor() {
        return 0x5A8FE0;
    }

    public int getVolumeBottomColor() {
        return 0x2A5DB0;
    }

    public int getVolumeEmptyTopColor() {
        return 0x8A9AB4;
    }

    public int getVolumeEmptyBottomColor() {
        return 0x5A6A80;
    }

    public int getTopBarTopColor() {
        return 0xE8E8E8;
    }

    public int getTopBarBottomColor() {
        return 0xB4B4B4;
    }

    public int getButtonTopColor() {
        return 0x5A8FE0;
    }

    public int getButtonBottomColor() {
        return 0x2A5DB0;
    }

    public int getButtonBorderColor() {
        return 0x1E4A90;
    }

    public int getSelectedTopColor() {
        return 0xFFFFFF;
    }

    public int getSelectedBottomColor() {
        return 0xD8D8D8;
    }

    public int getSelectedBorderColor() {
        return 0x909090;
    }
}
