package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface FileOperations {

	/** Opens the file for appending, creating it when missing. */
	public void open(String url);

	public void open(String url, boolean readOnly);

	/** Creates the file, or truncates it when it exists. */
	public void create(String url);

	/** Opens the file for appending and returns its present length. */
	public long openForAppend(String url);

	public boolean exists(String file);

	public void delete(String file);

	/**
	 * Stream over the file opened last; PlayerLoader passes it to Manager.createPlayer after
	 * open(url, true).
	 */
	public InputStream openStream();

	public OutputStream getOutputStream();

	public void close();

	/**
	 * PlayerLoader uses the returned string as the media's MIME type.
	 */
	public String resolvePath(String file);

	public Vector listFiles(String file);

	public String readText(String file);

	public byte[] readBytes(String file);
}
