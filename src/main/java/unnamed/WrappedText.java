/*
 * A multi-line text element that wraps its string to the available width and paints it line by
 * line, with a font and colour chosen by fontStyle. Wrapped lines are cached in lines together
 * with the width they were wrapped for. setText, setBold and clearLines drop the cache, and paint
 * or measure rebuild it when it is null or the width has changed. A null entry in lines stands for
 * a blank line half a font high. Both measure and paint update textHeight, which getHeight returns
 * once lines exist.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends CommandEvent {
    private String text;
    private String[] lines;
    private int wrapWidth;
    private int textHeight;
    /**
     * A negative colour means the theme's colour is used instead. Only values of 0 or more
     * override it.
     */
    private int fixedColor = -1;
    private int selectedColor = -1;
    /**
     * 0 uses the default font, 1 the small font in the accent colour, 2 the default font in the
     * muted colour, and 3 the title font.
     */
    private byte fontStyle;

    public WrappedText() {
    }

    public WrappedText(String text) {
        this.setText(text);
    }

    public WrappedText(String text, int align) {
        this.setText(text);
        this.setAlignment(Graphics.HCENTER);
    }

    public WrappedText(String text, byte fontStyle) {
        this.setText(text);
        this.setAlignment(Graphics.HCENTER);
        this.fontStyle = fontStyle;
    }

    /**
     * Also drops the wrapped lines, so the next paint or measure wraps the text again.
     */
    protected final void clearLines() {
        this.lines = null;
        super.clearLines();
    }

    /** Draws the text in the bold system font. */
    public final void setBold() {
        this.fontStyle = 3;
        this.clearLines();
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Shares the object lock with paint, so the text cannot change while a paint is drawing it.
     */
    public final synchronized void setText(String text) {
        this.text = text;
        this.clearLines();
    }

    private int resolveColor(Theme theme) {
        return this.fixedColor >= 0 ? this.fixedColor : theme.getTextColor();
    }

    protected final synchronized void paint(Graphics g, Theme theme, int fillWidth, int fillHeight, boolean focused) {
        if (this.text != null) {
            Font font;
            int color;
            switch (this.fontStyle) {
            case 1:
                font = theme.getSmallFont();
                color = this.selectedColor >= 0 ? this.selectedColor : theme.getAccentColor();
                break;
            case 2:
                font = theme.getFont();
                color = theme.getMutedColor();
                break;
            case 3:
                font = theme.getTitleFont();
                color = this.resolveColor(theme);
                break;
            default:
                font = theme.getFont();
                color = this.resolveColor(theme);
            }

            g.setFont(font);
            g.setColor(color);
            int fontHeight = font.getHeight();
            // Blank lines produced by a newline are half a font line high.
            int blankHeight = fontHeight / 2;
            int y = 0;
            int alignment = this.getAlignment();
            int flags = alignment | Graphics.TOP;
            int x;
            // x is the drawString anchor: 0 for left, the middle for centred, and the right edge
            // otherwise, matching the anchor flags.
            if (alignment == Graphics.LEFT) {
                x = 0;
            } else if (alignment == Graphics.HCENTER) {
                x = fillWidth / 2;
            } else {
                x = fillWidth;
            }

            // Wraps again only when the cache was cleared or the width differs from the last wrap.
            if (this.lines == null || this.wrapWidth != fillWidth) {
                this.lines = wrapText(font, this.text, fillWidth);
                this.wrapWidth = fillWidth;
            }

            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int clipBottom = clipY + clipHeight;

            // y advances for every line, drawn or clipped, so the final height counts every line.
            for(int idx = 0; idx < this.lines.length; ++idx) {
                if (this.lines[idx] == null) {
                    y += blankHeight;
                } else {
                    int y2 = y + fontHeight;
                    // only draw lines that intersect the clip area
                    if (y2 >= clipY && y <= clipBottom) {
                        g.drawString(this.lines[idx], x, y, flags);
                    }

                    y = y2;
                }
            }

            // Stored so that getHeight reports the height laid out by the last paint.
            this.textHeight = y;
        }
    }

    /**
     * Returns the widest wrapped line and the total height. A null text gives 0 by 0. Style 2
     * falls to the default font, the same font paint uses for it.
     */
    public final int[] measure(Theme theme, int fillWidth, int fillHeight) {
        int maxWidth = 0;
        this.textHeight = 0;
        if (this.text != null) {
            Font font;
            switch (this.fontStyle) {
            case 1:
                font = theme.getSmallFont();
                break;
            case 3:
                font = theme.getTitleFont();
                break;
            default:
                font = theme.getFont();
            }

            if (this.lines == null || this.wrapWidth != fillWidth) {
                this.lines = wrapText(font, this.text, fillWidth);
                this.wrapWidth = fillWidth;
            }

            int fontHeight = font.getHeight();
            int blankHeight = fontHeight / 2;

            // Example: the lines "ab", null and "cd" with a 12-pixel font give a height of 12 + 6
            // + 12 = 30.
            for(int idx = 0; idx < this.lines.length; ++idx) {
                if (this.lines[idx] == null) {
                    this.textHeight += blankHeight;
                } else {
                    int textWidth = font.stringWidth(this.lines[idx]);
                    if (textWidth > maxWidth) {
                        maxWidth = textWidth;
                    }

                    this.textHeight += fontHeight;
                }
            }
        }

        return new int[]{maxWidth, this.textHeight};
    }

    public final int getHeight() {
        // Until the text has been wrapped, the base element's height is used.
        return this.lines == null ? super.getHeight() : this.textHeight;
    }

    // Splits text into lines that fit maxWidth; a null entry marks a blank line from '\n'.
    public static String[] wrapText(Font font, String text, int maxWidth) {
        String[] lines = null;
        if (text != null) {
            Vector wrapped = new Vector();
            int lineStart = 0;
            int breakPos = 0;
            int lastSpacePos = 0;
            // One 'O' width is held back as a margin, so a 100-pixel width wraps at 100 minus that
            // width.
            maxWidth -= font.charWidth('O');
            char[] chars = text.toCharArray();

            for(int idx = 0; idx < chars.length; ++idx) {
                // A break is allowed just after a hyphen or slash.
                boolean breakChar = chars[idx] == '-' || chars[idx] == '/';
                boolean spaceChar = chars[idx] == ' ';
                boolean lineBreakNl = chars[idx] == '\n';
                // A CR forces a break only when no LF follows it. In CRLF the LF does the break.
                boolean lineBreakCr = chars[idx] == '\r' && (idx + 1 == chars.length || chars[idx + 1] != '\n');
                boolean forcedBreak = lineBreakNl || lineBreakCr;
                // The width counts the current line up to, but not including, idx.
                int textWidth = font.charsWidth(chars, lineStart, idx - lineStart);
                // A forced break ends at the newline itself. An overflow ends at the last break
                // point on this line, or one character back when there is none, which splits a
                // long word.
                if (forcedBreak || textWidth > maxWidth) {
                    int lineEnd;
                    if (forcedBreak) {
                        lineEnd = idx;
                    } else if (breakPos > lineStart) {
                        lineEnd = breakPos;
                    } else {
                        lineEnd = idx - 1;
                    }

                    wrapped.addElement(text.substring(lineStart, lineEnd).trim());
                    if (forcedBreak) {
                        lineStart = lineEnd + 1;
                        // Only LF adds the null blank marker. CRLF therefore yields one blank
                        // entry, and a lone CR yields none.
                        if (lineBreakNl) {
                            wrapped.addElement(null);
                        }
                    } else {
                        // The next line begins at the break point. A leading space it picks up is
                        // removed by trim.
                        lineStart = lineEnd;
                    }
                }

                if (breakChar) {
                    breakPos = idx + 1;
                }

                if (spaceChar) {
                    // For a space, the break point lands just after the last non-space character,
                    // so a run of spaces moves to the start of the next line.
                    breakPos = lastSpacePos + 1;
                } else {
                    lastSpacePos = idx;
                }
            }

            // The rest of the text is always added, so the result has at least one entry. A
            // trailing LF ends it with an empty string after the null. A null text returns null.
            wrapped.addElement(text.substring(lineStart).trim());
            lines = new String[wrapped.size()];
            Enumeration elements = wrapped.elements();

            int index;
            for(index = 0; elements.hasMoreElements(); lines[index++] = (String)elements.nextElement()) {
            }
        }

        return lines;
    }
}
