package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A small XML parser for the server replies: builds a tree of TagEntry elements and text
 * from elements, attributes (either quote), text, entities and CDATA; it skips the
 * declaration, processing instructions, comments and DOCTYPE, and drops whitespace-only text.
 */
public final class XmlParser {
	private TagEntry root;
	private XmlSource in;
	private final StringBuffer text = new StringBuffer();

	/** The root element of the last parsed document. */
	public final TagEntry root() {
		return root;
	}

	public final void parse(XmlSource src) throws IOException {
		in = src;
		root = null;
		text.setLength(0);
		Vector open = new Vector();
		int c;

		// Text and entities gather until the next tag, then go to the innermost open element.
		while ((c = in.read()) != -1) {
			if (c == '&') {
				text.append(readEntity());
				continue;
			}
			if (c != '<') {
				text.append((char) c);
				continue;
			}
			// Peeked, not read, so a start tag's first name character stays for readName.
			c = in.peek();
			if (c == '?') {
				skipPast("?>");
			} else if (c == '!') {
				// Consumes the '!'. Anything other than a comment or CDATA is skipped to the first
				// '>'.
				in.read();
				if (in.peek() == '-') skipPast("-->");
				else if (in.peek() == '[') readCdata();
				else skipPast(">");
			} else if (c == '/') {
				in.read();
				flushText(open);
				readName();
				skipPast(">");
				// The end tag's name is not checked: it closes the innermost open element. A stray
				// end tag with nothing open is ignored.
				if (!open.isEmpty()) open.removeElementAt(open.size() - 1);
			} else {
				flushText(open);
				TagEntry e = new TagEntry(readName());
				boolean empty = readAttributes(e);
				if (open.isEmpty()) {
					// A second top-level element ends the parse; the rest is not read.
					if (root != null) break;
					root = e;
				} else {
					((TagEntry) open.lastElement()).children.addElement(e);
				}
				// Empty elements are never opened, so the text after them goes to their parent.
				if (!empty) open.addElement(e);
			}
		}
		// Input with no element at all, even if empty or only text, is an error.
		if (root == null) throw new IOException("no root element");
	}

	// adds the gathered text to the open element unless it is only whitespace
	private void flushText(Vector open) {
		String s = text.toString();
		text.setLength(0);
		// Text outside every element is discarded.
		if (open.isEmpty() || s.trim().length() == 0) return;
		((TagEntry) open.lastElement()).children.addElement(s);
	}

	private String readName() throws IOException {
		StringBuffer b = new StringBuffer();
		int c;
		while ((c = in.peek()) != -1 && c > ' ' && c != '>' && c != '/' && c != '=') {
			b.append((char) in.read());
		}
		return b.toString();
	}

	private void skipSpace() throws IOException {
		while (in.peek() != -1 && in.peek() <= ' ') in.read();
	}

	// reads attributes up to the end of the start tag; returns true for an empty element
	private boolean readAttributes(TagEntry e) throws IOException {
		while (true) {
			skipSpace();
			int c = in.read();
			if (c == -1 || c == '>') return false;
			if (c == '/') {
				skipPast(">");
				return true;
			}
			// readAttributes has already consumed the name's first character.
			String n = (char) c + readName();
			skipSpace();
			// An attribute without '=' gets an empty value. The value ends at the next occurrence
			// of its opening quote character.
			String v = "";
			if (in.peek() == '=') {
				in.read();
				skipSpace();
				int q = in.read();
				StringBuffer b = new StringBuffer();
				while ((c = in.read()) != -1 && c != q) {
					if (c == '&') b.append(readEntity());
					else b.append((char) c);
				}
				v = b.toString();
			}
			e.attributes.put(n, new XmlAttribute(v));
		}
	}

	// after '&': decodes a character or the five named entities; others stay as written
	private String readEntity() throws IOException {
		StringBuffer b = new StringBuffer();
		int c;
		// Entity names are capped at 10 characters. An entity not closed by ';' is returned as
		// written, with its '&'.
		while ((c = in.peek()) != -1 && c != ';' && c != '<' && c > ' ' && b.length() < 10) {
			b.append((char) in.read());
		}
		if (c != ';') return "&" + b;
		in.read();
		String n = b.toString();
		if (n.equals("amp")) return "&";
		if (n.equals("lt")) return "<";
		if (n.equals("gt")) return ">";
		if (n.equals("quot")) return "\"";
		if (n.equals("apos")) return "'";
		try {
			if (n.startsWith("#x")) return codePoint(Integer.parseInt(n.substring(2), 16));
			if (n.startsWith("#")) return codePoint(Integer.parseInt(n.substring(1)));
		} catch (NumberFormatException notNumber) {
		}
		// Unknown names and malformed numbers are kept verbatim.
		return "&" + n + ";";
	}

	// a code point past 16 bits becomes its surrogate pair
	private static String codePoint(int c) {
		// For U+1F600: c becomes 0xF600, giving 0xD83D then 0xDE00.
		if (c < 0x10000) return String.valueOf((char) c);
		c -= 0x10000;
		return new StringBuffer().append((char) (0xD800 + (c >> 10))).append((char) (0xDC00 + (c & 0x3FF))).toString();
	}

	// after "<!": "[CDATA[ ... ]]>" goes into the text as written
	private void readCdata() throws IOException {
		// Skips the 7 characters "[CDATA[" without checking them.
		for (int i = 0; i < 7; i++) in.read();
		int c;
		while ((c = in.read()) != -1) {
			text.append((char) c);
			int n = text.length();
			// The content joins the surrounding text as written, with no entity decoding.
			if (n >= 3 && text.charAt(n - 1) == '>' && text.charAt(n - 2) == ']' && text.charAt(n - 3) == ']') {
				text.setLength(n - 3);
				return;
			}
		}
	}

	private void skipPast(String end) throws IOException {
		int matched = 0, c;
		while (matched < end.length() && (c = in.read()) != -1) {
			// On a mismatch, matching restarts at 1 if the character starts end.
			if (c == end.charAt(matched)) matched++;
			else matched = (c == end.charAt(0)) ? 1 : 0;
		}
	}
}
