/*
 * Serves a cached clip from device storage through the Transport contract, reading an
 * EncryptedFile whose key sum comes from the clip id. open must run before read: it builds the
 * file path, skips to the requested offset and records the file length. Sinks, chunking and
 * in-memory data are not supported, and the chunk size, method and body arguments are ignored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class CacheTransport implements Transport {

	private EncryptedFile file;
	private long length;
	private int start;
	private String path;
	private DataInputStream input;

	public CacheTransport() {
		length = -1;
		path = null;
		file = new EncryptedFile(null);
	}

	public final void setSink(Sink sink, Object tag) {
	}

	public final void close() {
		file.close();
		file = null;
		length = -1;
		path = null;
	}

	public final boolean isChunked() {
		return false;
	}

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		return input.read(buffer, offset, length);
	}

	public final byte[] getData() {
		return null;
	}

	/**
	 * Bytes left after the start offset; e.g. a 1000-byte file opened at offset 200 reports 800.
	 */
	public final long getLength() {
		return length - start;
	}

	/**
	 * Returns the whole file length, not the current read position.
	 */
	public final long getOffset() {
		return length;
	}

	public final void open(String url, int offset, int chunkSize, String method, byte[] body,
			Hashtable params) {

		DeviceEnvironment env = DeviceEnvironment.getInstance();
		String dir;
		StatusTable clip;
		try {

			if (!env.isDirAvailable()) {
				throw new Exception("No memcard found");
			}

			dir = "file:///" + env.resolveDirectory(true) + "lib/";
			clip = (StatusTable) params.get("clip");
			// The last URL segment keeps its slash, so clip id 42 and url .../seg1.ts give
			// lib/42/seg1.ts.
			this.path = dir + clip.get("id") + url.substring(url.lastIndexOf('/'));
			file.computeKeySum(((String) clip.get("id")).getBytes());
			file.open(this.path, true);
			input = new DataInputStream(file.openStream());

			if (offset > 0) {
				input.skip(offset);
			}
			start = offset;

			length = file.getLength();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
