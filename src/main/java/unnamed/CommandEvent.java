package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget shown in an {@link ItemListScreen}: remembers where it
 * was last painted, paints itself through a hook clipped to its own area, and
 * receives key, pointer and visibility events.
 */
public abstract class CommandEvent {

    private Screen owner;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean visible;
    private boolean focusable;
    private int alignment = Graphics.LEFT;

    /**
     * Paints the widget at the given place of the owner screen, clipped to
     * that area, through {@link #paint(Graphics, Theme, int, int, boolean)}.
     */
    public final void paint(Graphics g, Theme theme, Screen owner, int x, int y,
            int w, int h, boolean selected) {
        // Kept so that repaint can later redraw exactly this area on the same owner.
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        // Clip, font and colour are restored afterwards, so the hook may change them without
        // affecting widgets painted later.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        Font font = g.getFont();
        int color = g.getColor();
        // The hook draws from 0,0. clipRect intersects with the current clip, so the widget never
        // paints outside it.
        g.translate(x, y);
        g.clipRect(0, 0, w, h);
        paint(g, theme, w, h, selected);
        g.translate(-x, -y);
        g.setClip(cx, cy, cw, ch);
        g.setFont(font);
        g.setColor(color);
    }

    /** Same as the 8-argument paint. */
    public final void paintAt(Graphics g, Theme theme, Screen owner, int x, int y,
            int w, int h, boolean selected) {
        paint(g, theme, owner, x, y, w, h, selected);
    }

    /** Paints the widget with the origin at its top left corner. */
    protected abstract void paint(Graphics g, Theme theme, int w, int h, boolean selected);

    /** Returns the {width, height} the widget needs within the given space. */
    protected abstract int[] measure(Theme theme, int w, int h);

    public final int[] getSize(Theme theme, int w, int h) {
        return measure(theme, w, h);
    }

    /** The content changed: the owner lays its items out again. */
    protected void clearLines() {
        // Only an ItemListScreen owner lays out again; before the first paint the owner is null
        // and nothing happens.
        if (owner instanceof ItemListScreen) {
            ((ItemListScreen) owner).invalidate();
        }
    }

    /** Returns the screen the widget was last painted on, or null. */
    public final Screen getOwner() {
        return owner;
    }

    public final void setVisible(boolean visible) {
        // onShow and onHide run only on an actual change, so repeated calls with the same value do
        // nothing.
        if (visible != this.visible) {
            this.visible = visible;
            if (visible) {
                onShow();
            } else {
                onHide();
            }
        }
    }

    /**
     * Same as setVisible.
     */
    public final void setFocused(boolean visible) {
        setVisible(visible);
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public final void setAlign(int alignment) {
        setAlignment(alignment);
    }

    public int getAlignment() {
        return alignment;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /** Repaints the area of the widget if it is shown. */
    public void repaint() {
        // Does nothing before the first paint or while the widget is hidden.
        if (visible && owner != null) {
            owner.repaintRegion(x, y, width, height);
        }
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public final boolean isSelectable() {
        return isFocusable();
    }

    public boolean isEnabled() {
        return true;
    }

    public final void keyPressed(int keyCode) {
        onKey(keyCode);
    }

    public void onKey(int keyCode) {
    }

    public void onSelect() {
    }

    /** Pointer went down on the widget. */
    public void press() {
    }

    /** Pointer went up on the widget. */
    public void release() {
    }

    /** The widget was tapped: select it. */
    public void activate() {
        onSelect();
    }

    public void execute() {
    }

    /** Fills a rounded rectangle with a top-to-bottom gradient and a border. */
    protected void paintBackground(Graphics g, Theme theme, int offset, int w, int h,
            boolean selected) {
        // When selected is true the button colours are used, otherwise the selected colours.
        int top = selected ? theme.getButtonTopColor() : theme.getSelectedTopColor();
        int bottom = selected ? theme.getButtonBottomColor() : theme.getSelectedBottomColor();
        // Rows within r of the top or bottom are inset to round the ends. For example, with r = 4,
        // row 0 is inset 4 and row 2 is inset 4 - 3 = 1.
        int r = getCornerRadius() / 2;
        // Draws h + 1 rows, the same extent as drawRoundRect with height h.
        for (int i = 0; i <= h; i++) {
            int d = (i < r) ? r - i : (i > h - r ? i - (h - r) : 0);
            int inset = r - (int) Math.sqrt(r * r - d * d);
            g.setColor(Theme.blend(top, bottom, i, h));
            g.drawLine(offset + inset, offset + i, offset + w - inset, offset + i);
        }
        g.setColor(selected ? theme.getButtonBorderColor() : theme.getSelectedBorderColor());
        g.drawRoundRect(offset, offset, w, h, getCornerRadius(), getCornerRadius());
    }

    public int getCornerRadius() {
        return 8;
    }
}
