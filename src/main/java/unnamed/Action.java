package unnamed;

/**
 * An item's action, as the server writes it: "tel:NUMBER" (type 0), "sms:NUMBER?body=TEXT" (1),
 * "smsto:NUMBER:TEXT" (2), an http:// (3), https:// (4) or other "scheme://" URL (5).
 */
public final class Action {

    private int type = -1;
    private String target;
    private String payload;

    public Action(String action) {
        target = action;
        if (action.startsWith("tel:")) {
            type = 0;
            target = action.substring(4);
        } else if (action.startsWith("sms:") || action.startsWith("smsto:")) {
            type = action.startsWith("sms:") ? 1 : 2;
            String rest = action.substring(action.indexOf(':') + 1);
            String sep = type == 1 ? "?body=" : ":";
            int i = rest.indexOf(sep);
            target = i < 0 ? rest : rest.substring(0, i);
            payload = i < 0 ? "" : rest.substring(i + sep.length());
        } else if (action.startsWith("http://")) {
            type = 3;
        } else if (action.startsWith("https://")) {
            type = 4;
        } else if (action.indexOf("://") > 0) {
            type = 5;
        }
    }

    /** 0 call, 1 and 2 text message, 3 to 5 URL, -1 unknown. */
    public int getType() {
        return type;
    }

    /** The number to call or text, or the URL to open. */
    public String getTarget() {
        return target;
    }

    /** The text of a text message. */
    public String getPayload() {
        return payload;
    }

    /** The record store name of an rms:// file part (e.g. "rms://x_55x40.0") in the store category prefix. */
    public static String encodeName(String name, String prefix) {
        return IdEncoder.encode(StringUtils.pathOf(name, "rms://"), true, prefix);
    }
}
