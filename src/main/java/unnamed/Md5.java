package unnamed;

/**
 * The MD5 message digest (RFC 1321) on top of BlockDigest, which feeds it one 32-bit word at a time.
 */
final class Md5 extends BlockDigest {
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static final int[] SINES = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    private int h1, h2, h3, h4;
    private final int[] x = new int[16];
    private int xOff;

    Md5() {
        reset();
    }

    /** The 16-byte digest of data. */
    byte[] digest(byte[] data) {
        update(data, 0, data.length);
        finish();
        byte[] out = new byte[16];
        int[] h = { h1, h2, h3, h4 };
        for (int i = 0; i < 16; i++) {
            // Little-endian output: byte i is taken from word i / 4, lowest byte first.
            out[i] = (byte)(h[i >> 2] >>> ((i & 3) << 3));
        }
        // Resets after each digest, so the same instance can hash again.
        reset();
        return out;
    }

    protected void processWord(byte[] in, int off) {
        // Four bytes form one word, lowest byte first.
        x[xOff++] = (in[off] & 0xff) | ((in[off + 1] & 0xff) << 8) | ((in[off + 2] & 0xff) << 16) | ((in[off + 3] & 0xff) << 24);
        if (xOff == 16) processBlock();
    }

    protected void writeLength(long bitLength) {
        // Words 14 and 15 must be free for the bit length; if word 14 is already used, this block
        // is finished first.
        if (xOff > 14) processBlock();
        x[14] = (int)bitLength;
        x[15] = (int)(bitLength >>> 32);
    }

    protected void processBlock() {
        int a = h1, b = h2, c = h3, d = h4;
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) { f = (b & c) | (~b & d); g = i; }
            else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) & 15; }
            else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) & 15; }
            else { f = c ^ (b | ~d); g = (7 * i) & 15; }
            int r = a + f + SINES[i] + x[g];
            // i >> 4 picks the round's row of four shifts and i & 3 picks the column. For example
            // i = 37 gives index 9, a shift of 14.
            int s = SHIFTS[((i >> 4) << 2) + (i & 3)];
            a = d; d = c; c = b;
            // Rotate left by s.
            b = b + ((r << s) | (r >>> (32 - s)));
        }
        h1 += a; h2 += b; h3 += c; h4 += d;
        xOff = 0;
        // Cleared so that the next block, including a padding block, starts from zeros.
        for (int i = 0; i < 16; i++) x[i] = 0;
    }

    public void reset() {
        super.reset();
        h1 = 0x67452301; h2 = 0xefcdab89; h3 = 0x98badcfe; h4 = 0x10325476;
        xOff = 0;
        for (int i = 0; i < 16; i++) x[i] = 0;
    }
}
