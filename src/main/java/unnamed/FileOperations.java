package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface FileOperations {

	public void save(String url, boolean autoclose);

	public boolean exists(String file);

	public void deleteFile(String file);

	public InputStream openInput();

	public OutputStream openOutput();

	public void close();

	public String resolvePath(String file);

	public void createDir(String file);

	public long sizeOf(String file);

	public Vector listFiles(String file);

	public void removeRecursive(String dir);

	public String readText(String file);

	public byte[] readBytes(String file);
}
