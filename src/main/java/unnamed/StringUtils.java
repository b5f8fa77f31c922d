package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * String helpers: splitting, name=value parsing, URL encoding and decoding.
 */
public final class StringUtils {
	private static final String HEX = "0123456789ABCDEF";

	private StringUtils() { }

	/** Adds the non-empty pieces of s between occurrences of delim to result; true when any was added. */
	public static boolean split(String s, String delim, Vector result) {
		int before = result.size();
		int start = 0, end;
		while ((end = s.indexOf(delim, start)) != -1) {
			if (end > start) result.addElement(s.substring(start, end));
			start = end + delim.length();
		}
		if (start < s.length()) result.addElement(s.substring(start));
		return result.size() > before;
	}

	/** Puts the name=value pairs of s (after any '?', separated by '&') into result; true when any was found. */
	public static boolean parseInto(String s, Hashtable result) {
		Vector pairs = new Vector();
		split(s.substring(s.indexOf('?') + 1), "&", pairs);
		boolean found = false;
		for (int i = 0; i < pairs.size(); i++) {
			String pair = (String)pairs.elementAt(i);
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(pair.substring(0, eq), pair.substring(eq + 1));
				found = true;
			}
		}
		return found;
	}

	/** s with every character other than a letter, a digit, '.', '-' or '_' replaced by '_', for use in a URL path. */
	public static String normalize(String s) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(isPlain(c) ? c : '_');
		}
		return b.toString();
	}

	/** URL-encodes s (UTF-8, %XX). */
	public static String encode(String s) {
		StringBuffer b = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if (c < 128 && isPlain((char)c)) {
				b.append((char)c);
			} else {
				b.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return b.toString();
	}

	/** Decodes a URL-encoded s ('+' is a space). */
	public static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else {
				out.write(c);
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return new String(out.toByteArray());
		}
	}

	/** The token that follows key in tokens, or null. */
	public static String findPart(String key, Vector tokens) {
		int i = tokens.indexOf(key);
		return i == -1 || i + 1 >= tokens.size() ? null : (String)tokens.elementAt(i + 1);
	}

	/** The path of url under scheme (e.g. "rms://"), without its leading slashes. */
	public static String pathOf(String url, String scheme) {
		String s = url.startsWith(scheme) ? url.substring(scheme.length()) : url;
		while (s.startsWith("/")) s = s.substring(1);
		return s;
	}

	private static boolean isPlain(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_';
	}
}
