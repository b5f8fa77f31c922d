package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The popup menu of a list screen: a box over the bottom left of the content
 * listing {@link LabelIcon} entries (icon and label). UP/DOWN move the
 * highlight, FIRE or a tap chooses; the choice closes the menu and goes to the
 * listener.
 */
final class PopupMenu {
    private final ItemListScreen owner;
    private final Vector items;
    private ItemListener listener;
    private int selected;
    private boolean dirty;
    private int boxX;
    private int boxY;
    private int boxW;
    private int rowH;

    /**
     * Keeps the caller's vector, so changes to it appear on the next paint.
     */
    PopupMenu(ItemListScreen owner, String icon, Vector items) {
        this.owner = owner;
        this.items = items;
    }

    final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    final boolean isDirty() {
        return dirty;
    }

    final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    final void paint(Graphics g) {
        Theme theme = UIManager.getRenderer();
        Font font = theme.getFont();
        int n = items.size();
        int iconW = 0;
        int textW = 0;
        // The row height is the taller of the font and any icon, plus 4. It is only set by paint,
        // so rowAt returns -1 before the first paint.
        rowH = font.getHeight();
        for (int i = 0; i < n; i++) {
            LabelIcon item = (LabelIcon) items.elementAt(i);
            Image icon = item.getIcon();
            if (icon != null) {
                iconW = Math.max(iconW, icon.getWidth() + 4);
                rowH = Math.max(rowH, icon.getHeight());
            }
            textW = Math.max(textW, font.stringWidth(item.getLabel()));
        }
        rowH += 4;
        int screenW = owner.getScreenWidth();
        // Between half the screen and the screen minus 4. For example, on a 240 pixel screen the
        // width is 120 to 236.
        boxW = Math.min(screenW - 4, Math.max(screenW / 2, iconW + textW + 12));
        boxX = 2;
        // The box sits 2 pixels above the bottom of the content and is pinned to the top when the
        // rows do not fit.
        boxY = owner.getContentHeight() - 2 - n * rowH;
        if (boxY < 0) {
            boxY = 0;
        }
        g.setColor(theme.getUnfocusedBorderColor());
        // Drop shadow offset by 2 pixels.
        g.fillRect(boxX + 2, boxY + 2, boxW, n * rowH);
        g.setColor(theme.getIdleFillColor());
        g.fillRect(boxX, boxY, boxW, n * rowH);
        g.setFont(font);
        for (int i = 0; i < n; i++) {
            LabelIcon item = (LabelIcon) items.elementAt(i);
            int y = boxY + i * rowH;
            if (i == selected) {
                Theme.fillGradient(g, boxX, y, boxW, rowH, theme.getGradientColor(), theme.getFillColor());
                g.setColor(theme.getFocusTextColor());
            } else {
                g.setColor(theme.getIdleTextColor());
            }
            g.drawString(item.getLabel(), boxX + 6 + iconW, y + (rowH - font.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
            if (item.getIcon() != null) {
                g.drawImage(item.getIcon(), boxX + 4, y + rowH / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        g.setColor(theme.getBorderColor());
        g.drawRect(boxX, boxY, boxW - 1, n * rowH - 1);
    }

    final void keyPressed(int code) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        if (code == -1) {
            // Adding n keeps the result non-negative; for example, selected 0 with n = 3 wraps to
            // 2.
            selected = (selected + n - 1) % n;
            dirty = true;
        } else if (code == -6) {
            selected = (selected + 1) % n;
            dirty = true;
        } else if (code == -8) {
            choose(selected);
        }
    }

    /** Moves the highlight to the row under the pointer. */
    final void pointerDragged(int dy, int x, int y) {
        int row = rowAt(x, y);
        if (row != -1 && row != selected) {
            selected = row;
            dirty = true;
        }
    }

    /** A tap on a row chooses it; a tap outside the box closes the menu. */
    final void pointerReleased(int x, int y) {
        int row = rowAt(x, y);
        if (row == -1) {
            owner.closeMenu();
        } else {
            selected = row;
            choose(row);
        }
    }

    private int rowAt(int x, int y) {
        // Points left of, right of or above the box, or any point before the first paint, give -1.
        if (rowH <= 0 || x < boxX || x >= boxX + boxW || y < boxY) {
            return -1;
        }
        int row = (y - boxY) / rowH;
        return row < items.size() ? row : -1;
    }

    private void choose(int row) {
        // The menu is closed before the listener runs.
        owner.closeMenu();
        if (listener != null) {
            listener.onItemChanged((LabelIcon) items.elementAt(row));
        }
    }
}
