package unnamed;

import java.util.Hashtable;

/**
 * An XML element: its name, its attributes and its children (elements and text).
 */
public final class TagEntry extends XmlNode {
	private final String name;
	final Hashtable attributes = new Hashtable();

	TagEntry(String name) {
		this.name = name;
	}

	public final String name() {
		return name;
	}

	/** The attribute n, or null when the element has none of that name. */
	public final XmlAttribute attr(String n) {
		return (XmlAttribute) attributes.get(n);
	}

	/** The first child element named n, or null. */
	public final TagEntry getChild(String n) {
		for (int i = 0; i < children.size(); i++) {
			if (typeAt(i) == ELEMENT && childAt(i).name.equals(n)) return childAt(i);
		}
		return null;
	}

	/** The text directly inside this element ("" when it holds none). */
	public final String getText() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (typeAt(i) == TEXT) b.append((String) children.elementAt(i));
		}
		return b.toString();
	}

	public final Object getValue(int i) {
		return at(i);
	}
}
