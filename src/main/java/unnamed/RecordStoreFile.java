package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A file in RMS (rms://name): its bytes fill the record stores name.0, name.1, ... (about 100 KB each,
 * written by RecordOutputStream, read by RecordInputStream); the store count and the size are kept
 * in the meta store name.meta. Store names go through IdEncoder.
 */
public final class RecordStoreFile implements FileOperations {
    /** The meta store of the bound file. */
    RecordStoreHashtable metaStore;
    private String base;
    private long size;
    private RecordOutputStream output;
    private RecordInputStream input;

    private static String baseOf(String url) {
        return StringUtils.pathOf(url, "rms://");
    }

    private static String metaName(String base) {
        return IdEncoder.encode(base + ".meta", true, null);
    }

    private void bind(String url) {
        base = baseOf(url);
        metaStore = new RecordStoreHashtable();
        metaStore.load(metaName(base));
        String s = metaStore.get(base + ".size");
        // A missing size entry means an empty file.
        size = s == null ? 0 : Long.parseLong(s);
    }

    /** Number of record stores of the file name (0 when it does not exist). */
    public int getStoreCount(String name) {
        // Rebinds only when the name names another file, so repeated calls reuse the loaded meta
        // store.
        if (metaStore == null || !baseOf(name).equals(base)) bind(name);
        String n = metaStore.get(base + ".nstores");
        return n == null ? 0 : Integer.parseInt(n);
    }

    public long getSize() {
        return size;
    }

    public void setSize(int n) {
        size = n;
        metaStore.put(base + ".size", "" + n);
    }

    /** Opens url for appending, creating it when missing. */
    public void open(String url) {
        // A missing file is created by recording one store; no store itself is written here.
        if (getStoreCount(url) == 0) metaStore.put(base + ".nstores", "1");
        output = new RecordOutputStream(base, this);
    }

    public void open(String url, boolean readOnly) {
        // Reading needs an existing file; an unknown name fails with a RuntimeException.
        if (getStoreCount(url) == 0) throw new RuntimeException(url + " does not exist");
        input = new RecordInputStream(base, this);
        if (!readOnly) output = new RecordOutputStream(base, this);
    }

    public void create(String url) {
        // Old stores go first, then bind loads a fresh meta store under the same name.
        delete(url);
        bind(url);
        metaStore.put(base + ".nstores", "1");
    }

    public long openForAppend(String url) {
        open(url);
        return size;
    }

    public boolean exists(String url) {
        return RecordStoreHashtable.exists(metaName(baseOf(url)));
    }

    public void delete(String url) {
        String name = baseOf(url);
        // A separate instance counts the stores, so the binding of this one is only dropped below
        // when it is the same file.
        int n = new RecordStoreFile().getStoreCount(name);
        for (int i = 0; i < n; i++) {
            // Each store is deleted on its own; one that fails is skipped so the rest still go.
            try { RecordStore.deleteRecordStore(IdEncoder.encode(name + "." + i, true, null)); } catch (Exception e) { }
        }
        try { RecordStore.deleteRecordStore(metaName(name)); } catch (Exception e) { }
        // Unbinds after deleting the bound file, so the next getStoreCount reloads the meta store.
        if (name.equals(base)) metaStore = null;
    }

    public InputStream openStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    /** Closes the streams; closing the output stream writes what it still buffers, and a failed write is thrown. */
    public void close() {
        try {
            if (output != null) output.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            // Both streams are dropped even when closing the output fails.
            output = null;
            input = null;
        }
    }

    public String resolvePath(String url) {
        return new FileAccess().resolvePath(url);
    }

    /** RMS keeps only encoded store names, so no file names can be listed. */
    public Vector listFiles(String dirUrl) {
        return new Vector();
    }

    public String readText(String url) {
        // Bytes are decoded with the platform default encoding.
        return new String(readBytes(url));
    }

    public byte[] readBytes(String url) {
        // Reads through its own instance, so the streams of this one stay as they are.
        RecordStoreFile file = new RecordStoreFile();
        file.open(url, true);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = file.input.read(buffer, 0, buffer.length)) != -1) data.write(buffer, 0, n);
        return data.toByteArray();
    }
}
