package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text helpers: fitting a string on one line, and turning a clip's slice
 * durations ("durs": comma-separated seconds) into a play time.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /** The text cut to fit the width on one line (ending in ".." when cut). */
    public static String ellipsize(String text, Font font, int width) {
        return SoftKeys.truncateToWidth(text, font, width);
    }

    public static String wrap(String text, Font font, int width) {
        return ellipsize(text, font, width);
    }

    public static String fitToWidth(String text, Font font, int width) {
        return ellipsize(text, font, width);
    }

    public static String wrapText(String text, Font font, int width) {
        return ellipsize(text, font, width);
    }

    /**
     * The total of the slice durations as "m:ss", or "h:mm:ss" from one hour
     * on when hours is true; "" when there is no duration.
     */
    public static String formatDuration(String durs, boolean hours) {
        int total = totalSeconds(durs);
        if (total < 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int minutes = total / 60;
        if (hours && minutes >= 60) {
            sb.append(minutes / 60).append(':');
            minutes %= 60;
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (total % 60 < 10) {
            sb.append('0');
        }
        return sb.append(total % 60).toString();
    }

    /**
     * The play time of the slice durations written with the badge glyphs
     * (digits and ':'), or null when there is no duration.
     */
    public static String extract(String durs, boolean hours) {
        String s = formatDuration(durs, hours);
        return s.length() == 0 ? null : s;
    }

    /** Sum of the comma-separated seconds, or -1 when none can be read. */
    private static int totalSeconds(String durs) {
        if (durs == null) {
            return -1;
        }
        int total = -1;
        int start = 0;
        while (start <= durs.length()) {
            int end = durs.indexOf(',', start);
            if (end < 0) {
                end = durs.length();
            }
            try {
                int secs = Integer.parseInt(durs.substring(start, end).trim());
                total = (total < 0 ? 0 : total) + secs;
            } catch (NumberFormatException e) {
                // not a number: skipped
            }
            start = end + 1;
        }
        return total;
    }
}
