package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileAccess implements FileOperations {
    /**
     * Set by open, openForAppend and create, and nulled by close.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * File size seen by open or openForAppend. close resets it to 0, and create leaves it as it
     * was.
     */
    private long length = 0L;

    public FileAccess() {
        ServiceLocator.getInstance();
    }

    public long getSize() {
        return this.length;
    }

    /**
     * Opens read-only. Any exception, such as a malformed URL or denied access, counts as the file
     * being absent.
     */
    public boolean exists(String url) {
        FileConnection connection = null;
        boolean result = false;

        try {
            connection = (FileConnection)Connector.open(url, Connector.READ);
            if (connection.exists()) {
                result = true;
            }
        } catch (Exception e) {
            ;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }

        return result;
    }

    public void createDirectories(String url) {
        FileConnection connection = null;
        Vector parts = new Vector();

        try {
            String path = "file://";
            StringUtils.split(url.substring(path.length() + 1), "/", parts);

            for(int i = 0; i < parts.size(); ++i) {
                String part = (String)parts.elementAt(i);
                path = path + "/" + part;
                String dirUrl = path + "/";
                connection = (FileConnection)Connector.open(dirUrl);
                if (!connection.exists()) {
                    connection.mkdir();
                }

                connection.close();
                // Nulling after close keeps the finally block from closing this connection a
                // second time.
                connection = null;
            }

        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    public void delete(String url) {
        FileConnection connection = null;

        try {
            connection = (FileConnection)Connector.open(url);
            connection.delete();
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Returns null when the file does not exist. The whole file is read into one array sized from
     * fileSize and decoded with the platform default encoding.
     */
    public String readText(String url) {
        byte[] data = null;
        FileConnection connection = null;
        DataInputStream stream = null;

        try {
            connection = (FileConnection)Connector.open(url);
            if (connection.exists()) {
                stream = connection.openDataInputStream();
                data = new byte[(int)connection.fileSize()];
                stream.readFully(data);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                ;
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }

        return data == null ? null : new String(data);
    }

    /**
     * Same as readText without decoding: null for a missing file and an empty array for an empty
     * one.
     */
    public byte[] readBytes(String url) {
        byte[] data = null;
        FileConnection connection = null;
        DataInputStream stream = null;

        try {
            connection = (FileConnection)Connector.open(url);
            if (connection.exists()) {
                stream = connection.openDataInputStream();
                data = new byte[(int)connection.fileSize()];
                stream.readFully(data);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                ;
            }

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }

        return data;
    }

    /**
     * Unlike exists, a missing file is an error here, and the AppException leaves through the
     * catch.
     */
    public final long getFileLength(String url) {
        FileConnection connection = null;
        long size = 0L;

        try {
            connection = (FileConnection)Connector.open(url, Connector.READ);
            if (connection.exists()) {
                size = connection.fileSize();
            } else {
                throw new AppException(url + " does not exist");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }

        return size;
    }

    /**
     * The file must already exist. The input stream is always opened; the output stream is opened
     * only when readOnly is false, and it writes from offset 0, so output overwrites existing
     * bytes.
     */
    public void open(String url, boolean readOnly) {
        FileConnection connection = null;

        try {
            if (readOnly) {
                connection = (FileConnection)Connector.open(url, Connector.READ);
            } else {
                connection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            }

            if (connection.exists()) {
                this.length = connection.fileSize();
                if (!readOnly) {
                    this.outputStream = connection.openOutputStream();
                }

                this.inputStream = connection.openInputStream();
            } else {
                throw new AppException(url + " does not exist");
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /** Opens url for appending, creating it when missing. */
    public void open(String url) {
        this.openForAppend(url);
    }

    public long openForAppend(String url) {
        FileConnection connection = null;

        try {
            connection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if (connection.exists()) {
                this.length = connection.fileSize();
                this.outputStream = connection.openOutputStream(this.length);
            } else {
                String parent = url.substring(0, url.lastIndexOf('/'));
                this.createDirectories(parent);
                connection.create();
                this.length = 0L;
                this.outputStream = connection.openOutputStream();
            }

            this.inputStream = connection.openInputStream();
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }
        return this.length;
    }

    /**
     * Truncates an existing file to zero bytes, or creates it along with its parent directories,
     * then opens both streams.
     */
    public void create(String url) {
        FileConnection connection = null;

        try {
            connection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
            if (connection.exists()) {
                connection.truncate(0L);
            } else {
                String parent = url.substring(0, url.lastIndexOf('/'));
                this.createDirectories(parent);
                connection.create();
            }

            this.outputStream = connection.openOutputStream();
            this.inputStream = connection.openInputStream();
        } catch (ConnectionNotFoundException e) {
            // A connection that cannot be found is logged to standard output, then rethrown like
            // any other failure.
            System.out.println("fuitl.opennew " + e.toString());
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Each stream is nulled after closing, so repeated calls do nothing more. Close errors are
     * ignored.
     */
    public void close() {
        this.length = 0L;
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception e) {
                ;
            }

            this.outputStream = null;
        }

        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception e) {
                ;
            }

            this.inputStream = null;
        }

    }

    public InputStream openStream() {
        return this.inputStream;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Returns the first root the registry lists, and throws AppException when none is listed.
     */
    public static String getRootDirectory() {
        String root = null;

        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                root = (String)roots.nextElement();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }

        if (root == null) {
            throw sneakyThrow(new AppException("No root exists"));
        } else {
            return root;
        }
    }

    public static String getMemoryCardRoot() {
        String root = null;
        root = System.getProperty("fileconn.dir.memorycard");
        if (root == null) {
            String cardPrefix = "e:";

            try {
                Enumeration roots = FileSystemRegistry.listRoots();

                while(roots.hasMoreElements()) {
                    String candidate = (String)roots.nextElement();
                    String lower = candidate.toLowerCase();
                    if (lower.startsWith(cardPrefix)) {
                        root = candidate;
                        break;
                    }
                }

                if (root == null) {
                    throw new Exception("Memory card does not exist");
                }
            } catch (SecurityException e) {
                throw e;
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        } else {
            root = root.substring(8);
        }

        return root;
    }

    /**
     * Lists non-hidden entries matching "*" and prefixes each with url, so url should end in "/"
     * to give usable paths. On any failure it returns the entries gathered so far, possibly none.
     */
    public Vector listFiles(String url) {
        Vector files = new Vector();
        FileConnection connection = null;

        try {
            connection = (FileConnection)Connector.open(url);
            Enumeration names = connection.list("*", false);

            while(names.hasMoreElements()) {
                String name = (String)names.nextElement();
                name = url + name;
                files.addElement(name);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                ;
            }

        }

        return files;
    }

    /**
     * Maps a file extension to a MIME type by exact, case-sensitive suffix. "clip.mp4" gives
     * "video/mp4", while "clip.MP4", an unknown extension or a null name gives null.
     */
    public final String resolvePath(String fileName) {
        String mimeType = null;
        if (fileName != null) {
            if (fileName.endsWith(".3gp")) {
                mimeType = "video/3gpp";
            } else if (fileName.endsWith(".egp")) {
                mimeType = "video/3gpp";
            } else if (fileName.endsWith(".mpg")) {
                mimeType = "video/mpeg";
            } else if (fileName.endsWith(".mpeg")) {
                mimeType = "video/mpeg";
            } else if (fileName.endsWith(".mp4")) {
                mimeType = "video/mp4";
            } else if (fileName.endsWith(".mp3")) {
                mimeType = "audio/mp3";
            } else if (fileName.endsWith(".aac")) {
                mimeType = "audio/aac";
            } else if (fileName.endsWith(".m4a")) {
                mimeType = "audio/m4a";
            } else if (fileName.endsWith(".amr")) {
                mimeType = "audio/amr";
            } else if (fileName.endsWith(".awb")) {
                mimeType = "audio/amr-wb";
            }
        }

        return mimeType;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
