package unnamed;

import javax.microedition.lcdui.Font;

/** Default soft key labels and text truncation. */

public class SoftKeys {

    /** Cancel label for softkeys. */
    private String      cancelLabel = "Cancel";
    
    /** Ok button for softkeys. */
    private String      okLabel     = "Ok";

    /** Back button for softkeys. */
    private String      backLabel   = "Back";
    
    /** Menu button for the softkeys. */
    private String      menuLabel   = "Menu";
    
    /**
     * Get Back label.
     * 
     * @return back label string
     */
    public final String getBackLabel() {
        return backLabel;
    }

    /**
     * Get Menu label.
     * 
     * @return menu label 
     */
    public final String getMenuLabel() {
        return menuLabel;
    }

    /**
     * Get Cancel label.
     * 
     * @return cancel label
     */
    public final String getCancelLabel() {
        return cancelLabel;
    }

    /**
     * Get Ok label.
     * 
     * @return ok label 
     */
    public final String getOkLabel() {
        return okLabel;
    }

    /**
     * Returns the text if it fits into the allotted space, else the longest
     * prefix that still leaves room for the width of four dots, followed by "..".
     * 
     * @param text
     *            - text for which we need to check the width.
     * @param font
     *            - current font of the graphics context.
     * @param maxWidth
     *            - width allotted for the content.
     * @return truncated string, or ".." for null or empty text.
     */
    public static String truncateToWidth(final String text, final Font font,
        final int maxWidth) {

        // Null or empty text gives ".." rather than throwing.
        if (text == null || text.length() <= 0) {
            return "..";
        }

        final int s = text.length();
        // width of a single "."
        int dotWidth = font.charWidth('.');

        char chars[] = new char[s];
        text.getChars(0, s, chars, 0);

        // the whole text fits into the allotted space
        if (font.charsWidth(chars, 0, s) < maxWidth) {
            return text;
        }
        int width, i;
        for (i = 0; i < s; i++) {
            // Room for four dots is reserved although only two are appended. For example, a dot
            // width of 3 reserves 12.
            width = dotWidth << 2;
            width += font.charsWidth(chars, 0, i);
            if (width > maxWidth) {
                // Keeps the i characters measured before the first one that overflowed.
                return text.substring(0, i) + "..";
            }
        }
        // Reached only when every prefix up to s - 1 characters fitted with the reserve; the full
        // text is then returned unchanged.
        return text;
    }
}
