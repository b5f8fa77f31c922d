/*
 * A labelled single-line input that shows its value in a bordered box and hands editing to a
 * native TextEditor screen. Selection, a positive key code or -8 opens the editor with the current
 * label, value, maximum length and constraint flags. The editor writes back through setValue and
 * returns to the screen. A TextFieldFlash thread toggles flashing to outline the box for about 50
 * milliseconds, and paint reads that flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextField extends CommandEvent {
    private WrappedText label;
    private String value;
    /**
     * Defaults used by the one-argument constructor: 256 characters and flags 0.
     */
    private int maxLength = 256;
    private int flags = 0;
    private boolean flashing;

    public TextField(String label, int maxLength, int flags) {
        this.setLabel(label);
        this.maxLength = maxLength;
        this.flags = flags;
    }

    public TextField(String label) {
        this.setLabel(label);
    }

    public final void setLabel(String label) {
        // A null label drops the WrappedText, so paint and measure leave no label area. A non-null
        // label reuses the existing WrappedText.
        if (label == null) {
            this.label = null;
        } else {
            if (this.label == null) {
                this.label = new WrappedText();
            }

            this.label.setText(label);
        }

        this.clearLines();
    }

    public final String getValue() {
        // Never returns null. An unset value reads as the empty string.
        return this.value == null ? "" : this.value;
    }

    public final void setValue(String value) {
        this.value = value;
        this.clearLines();
    }

    protected final void paint(Graphics g, Theme theme, int width, int height, boolean focused) {
        int labelHeight = 0;
        if (this.label != null) {
            // Each paint, the label takes this field's alignment and is drawn at the top. The box
            // uses the height left below it.
            this.label.setAlignment(this.getAlignment());
            this.label.paintAt(g, theme, this.getOwner(), 0, 0, width, height, this.flashing);
            labelHeight = this.label.getHeight();
            height -= labelHeight;
        }

        if (focused) {
            // The background fill is skipped when the theme colour is -1.
            if (theme.getFieldBackground() != -1) {
                g.setColor(theme.getFieldBackground());
                g.fillRect(0, labelHeight, width - 1, height - 1);
            }

            // Focused and unfocused boxes differ only in their colours. The inner rectangle sits
            // one pixel inside the outer one.
            g.setColor(theme.getFieldFocusBorder());
            g.drawRect(0, labelHeight, width - 1, height - 1);
            g.setColor(theme.getFieldFocusInnerBorder());
            g.drawRect(1, labelHeight + 1, width - 3, height - 3);
        } else {
            if (theme.getFieldBackground() != -1) {
                g.setColor(theme.getFieldBackground());
                g.fillRect(0, labelHeight, width - 1, height - 1);
            }

            g.setColor(theme.getFieldBorder());
            g.drawRect(0, labelHeight, width - 1, height - 1);
            g.setColor(theme.getFieldInnerBorder());
            g.drawRect(1, labelHeight + 1, width - 3, height - 3);
        }

        // Padding is a sixth of the box height, at least 2. Division runs before the shift, so
        // height 30 gives 10 >> 1 = 5.
        int padding = Math.max(2, height / 3 >> 1);
        if (this.flashing) {
            // The flash outline draws over both border rectangles in the outline colour.
            g.setColor(theme.getOutlineColor());
            g.drawRect(0, labelHeight, width - 1, height - 1);
            g.setColor(theme.getOutlineColor());
            g.drawRect(1, labelHeight + 1, width - 3, height - 3);
        }

        if (this.value != null) {
            int textX = padding;
            int textY = labelHeight + padding;
            // The clip keeps long values inside the padded box. The text is drawn from the left
            // and not scrolled, so any overflow is cut at the right.
            g.clipRect(padding, textY, width - padding * 2, height - padding * 2);
            if (focused) {
                g.setColor(theme.getFieldFocusText());
            } else {
                g.setColor(theme.getFieldText());
            }

            String displayStr = this.value;
            // flag 0x10000 masks the value with asterisks
            if ((this.flags & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
                // One asterisk per character, so the masked string keeps the value's length.
                int len = this.value.length();
                StringBuffer asterisks = new StringBuffer(len);

                for (int idx = 0; idx < len; ++idx) {
                    asterisks.append('*');
                }

                displayStr = asterisks.toString();
            }

            g.drawString(displayStr, textX, textY, Graphics.TOP | Graphics.LEFT);
        }

    }

    protected final int[] measure(Theme theme, int fillWidth, int fillHeight) {
        // One font line plus 8 pixels for the box, plus the label's wrapped height at the full
        // fill width.
        int height = theme.getFont().getHeight() + 8;
        if (this.label != null) {
            height += this.label.measure(theme, fillWidth, fillHeight)[1];
        }

        return new int[]{fillWidth, height};
    }

    protected final void onShow() {
        if (this.label != null) {
            this.label.setFocused(true);
        }

        super.onShow();
    }

    protected final void onHide() {
        if (this.label != null) {
            this.label.setFocused(false);
        }

        super.onHide();
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void onKey(int keyCode) {
        // Same trigger rule as Button: any positive key code, or -8.
        if (keyCode > 0 || keyCode == -8) {
            this.openEditor();
        }

    }

    public final void onSelect() {
        this.openEditor();
    }

    private void openEditor() {
        Screen currentScreen = UIManager.getScreen();
        // The editor title is the label text, or null when there is no label. The field is passed
        // both as owner and as the field to update.
        String prompt = this.label == null ? null : this.label.getText();
        String currentText = this.getValue();
        TextEditor editor = new TextEditor(this, currentScreen, this, prompt, currentText, this.maxLength, this.flags);
        // Replaces the current display with the editor. TextEditor shows the saved screen again
        // afterward.
        UIManager.getDisplay().setCurrent(editor);
    }

    public final void flash() {
        (new Thread(new TextFieldFlash(this))).start();
    }

    /**
     * Static setter used by TextFieldFlash. It returns the stored value.
     */
    static boolean setFlashing(TextField field, boolean flashing) {
        field.flashing = flashing;
        return flashing;
    }
}
