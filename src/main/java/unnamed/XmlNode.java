package unnamed;

import java.util.Vector;

/**
 * A node of the small XML tree built by XmlParser: its ordered children, each an element
 * (a TagEntry, type 4) or a piece of text (a String, type 5).
 */
public class XmlNode {
	public static final int ELEMENT = 4;
	public static final int TEXT = 5;

	protected final Vector children = new Vector();

	public final int childCount() {
		return children.size();
	}

	public final int typeAt(int i) {
		return (children.elementAt(i) instanceof TagEntry) ? ELEMENT : TEXT;
	}

	public final TagEntry childAt(int i) {
		return (TagEntry) children.elementAt(i);
	}

	/** The i-th child: a TagEntry or a String. */
	public final Object at(int i) {
		return children.elementAt(i);
	}
}
