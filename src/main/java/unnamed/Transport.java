/*
 * Contract for a byte source opened on a URL at an offset, read into buffers and closed, which
 * reports its length, offset and chunking.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public interface Transport {
	long getOffset();

	public long getLength();

	public void open(String url, int offset, int chunkSize, String method,
			byte[] body, Hashtable params);

	public boolean isChunked();

	public int read(byte[] buf, int offset, int len) throws IOException;

	public void close();

	void setSink(Sink sink, Object tag);

	public byte[] getData();
}
