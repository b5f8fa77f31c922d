package unnamed;

/**
 * One attribute of an XML element, with its entity-decoded value.
 */
public final class XmlAttribute {
	private final String value;

	XmlAttribute(String value) {
		this.value = value;
	}

	public final String value() {
		return value;
	}
}
