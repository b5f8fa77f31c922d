package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A JSR-75 file whose bytes are XORed with a key taken from the MD5 of a clip id; without a key
 * the bytes pass unchanged.
 */
public class EncryptedFile extends FileAccess {
    private byte[] key;

    public EncryptedFile(byte[] seed) {
        computeKeySum(seed);
    }

    public final void computeKeySum(byte[] seed) {
        // A null seed leaves no key, so both streams pass bytes through unchanged. Otherwise the
        // key is the 16-byte digest.
        key = seed == null ? null : new Md5().digest(seed);
    }

    public final long getLength() {
        return getSize();
    }

    public InputStream openStream() {
        final InputStream in = super.openStream();
        if (in == null || key == null) return in;
        return new InputStream() {
            // Counts from 0, so the key index follows the file offset only when reading starts at
            // the beginning of the file.
            private long pos = 0;

            public int read() throws IOException {
                int b = in.read();
                // End of stream is returned as is; the mask keeps the result in 0..255.
                return b < 0 ? b : (b ^ key[(int)(pos++ % key.length)]) & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = in.read(b, off, len);
                // When read returns -1, the loop is skipped and -1 is passed on.
                for (int i = 0; i < n; i++) b[off + i] ^= key[(int)(pos++ % key.length)];
                return n;
            }

            public int available() throws IOException {
                return in.available();
            }

            public void close() throws IOException {
                in.close();
            }
        };
    }

    /** The output stream, ciphered from the file's present length on (the append position). */
    public OutputStream getOutputStream() {
        final OutputStream out = super.getOutputStream();
        if (out == null || key == null) return out;
        // Starting at the current size gives appended bytes the key position of their file offset,
        // so reading from 0 lines up.
        final long start = getSize();
        return new OutputStream() {
            private long pos = start;

            public void write(int b) throws IOException {
                out.write(b ^ key[(int)(pos++ % key.length)]);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                // The XOR goes into a copy, leaving the caller's buffer unchanged.
                byte[] c = new byte[len];
                for (int i = 0; i < len; i++) c[i] = (byte)(b[off + i] ^ key[(int)(pos++ % key.length)]);
                out.write(c, 0, len);
            }

            public void flush() throws IOException {
                out.flush();
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }
}
