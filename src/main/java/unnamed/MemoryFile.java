/*
 * Keeps named in-memory files as byte buffers in one table that every instance shares, and each
 * instance holds only the streams of the file it opened last. A read-only open copies the buffer's
 * current bytes into an input stream. A writable open also empties the buffer, so new writes
 * replace the old content. openForAppend keeps the content, returns its length, and later writes
 * go on at the end. close drops only the streams, and a file's bytes stay in the table until
 * delete.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Files kept in memory (mem://name, the same file as mem:///name): a table of byte buffers shared by the app.
 */
public final class MemoryFile implements FileOperations {
    private static final Hashtable files = new Hashtable();

    private InputStream input;
    private ByteArrayOutputStream output;

    private static String nameOf(String url) {
        return StringUtils.pathOf(url, "mem://");
    }

    /** Opens url for appending, creating it when missing. */
    public void open(String url) {
        openForAppend(url);
    }

    public void open(String url, boolean readOnly) {
        ByteArrayOutputStream data = (ByteArrayOutputStream)files.get(nameOf(url));
        if (data == null) throw new RuntimeException(url + " does not exist");
        // The input is copied from the buffer before the reset below. The old content can
        // therefore still be read while the same buffer takes new writes.
        input = new ByteArrayInputStream(data.toByteArray());
        if (!readOnly) data.reset();
        output = readOnly ? null : data;
    }

    public void create(String url) {
        files.put(nameOf(url), new ByteArrayOutputStream());
    }

    /**
     * Returns the length already stored, 0 for a newly created file, which is the offset where the
     * next written byte lands.
     */
    public long openForAppend(String url) {
        if (!exists(url)) create(url);
        output = (ByteArrayOutputStream)files.get(nameOf(url));
        return output.size();
    }

    public boolean exists(String url) {
        return files.containsKey(nameOf(url));
    }

    public void delete(String url) {
        files.remove(nameOf(url));
    }

    public InputStream openStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /** Drops the streams; what was written stays in the table. */
    public void close() {
        output = null;
        input = null;
    }

    public String resolvePath(String url) {
        return new FileAccess().resolvePath(url);
    }

    public Vector listFiles(String dirUrl) {
        Vector result = new Vector();
        String dir = nameOf(dirUrl);
        for (Enumeration e = files.keys(); e.hasMoreElements();) {
            String file = (String)e.nextElement();
            if (file.startsWith(dir)) result.addElement("mem:///" + file);
        }
        return result;
    }

    public String readText(String url) {
        // Bytes are decoded with the platform's default character encoding.
        return new String(readBytes(url));
    }

    public byte[] readBytes(String url) {
        ByteArrayOutputStream data = (ByteArrayOutputStream)files.get(nameOf(url));
        if (data == null) throw new RuntimeException(url + " does not exist");
        return data.toByteArray();
    }
}
