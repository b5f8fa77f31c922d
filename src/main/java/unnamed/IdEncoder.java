package unnamed;

/**
 * Turns strings into ids: the hex MD5 of a string, and record store names (at most 32 characters).
 */
public final class IdEncoder {
    private static final String HEX = "0123456789abcdef";

    private IdEncoder() { }

    /** The MD5 of s as 32 lowercase hex digits. */
    public static synchronized String encode(String s) {
        byte[] digest = new Md5().digest(s.getBytes());
        StringBuffer hex = new StringBuffer(32);
        for (int i = 0; i < digest.length; i++) {
            hex.append(HEX.charAt((digest[i] >> 4) & 15)).append(HEX.charAt(digest[i] & 15));
        }
        return hex.toString();
    }

    /** A record store name for name: its MD5 when hash is set, after prefix when one is given, cut to 32 characters. */
    public static String encode(String name, boolean hash, Object prefix) {
        String s = hash ? encode(name) : name;
        if (prefix != null) s = prefix + s;
        return s.length() > 32 ? s.substring(0, 32) : s;
    }
}
