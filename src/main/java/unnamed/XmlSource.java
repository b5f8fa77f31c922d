package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * The characters of an XML reply, read one at a time with one character of look-ahead.
 */
public final class XmlSource {
	private final Reader reader;
	private int next = -2;

	public XmlSource(Reader r) {
		reader = r;
	}

	/** Returns the next character without taking it, or -1 at the end. */
	final int peek() throws IOException {
		if (next == -2) next = reader.read();
		return next;
	}

	/** Takes the next character, or -1 at the end. */
	final int read() throws IOException {
		int c = peek();
		next = -2;
		return c;
	}
}
