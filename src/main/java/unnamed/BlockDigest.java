/*
 * Feeds bytes to a subclass one 4-byte word at a time through processWord, and counts every byte
 * passed in. finish appends a 0x80 marker byte, pads with zeros up to a word boundary, then hands
 * over the bit length before calling processBlock. reset clears the count and any partial word so
 * the object can be reused.
 */
package unnamed;

public abstract class BlockDigest
{

    /**
     * Holds a partial word; bufferOffset is how many of its bytes are filled.
     */
    private byte buffer[] = new byte[4];
    private int bufferOffset = 0;
    private long byteCount;

    protected abstract void processWord(byte[] bytes, int offset);

    protected abstract void processBlock();

    protected abstract void writeLength(long length);

    protected BlockDigest()
    {
    }

    private void updateByte(byte b)
    {
        buffer[bufferOffset++] = b;
        if (bufferOffset == buffer.length)
        {
            processWord(buffer, 0);
            bufferOffset = 0;
        }
        byteCount += 1L;
    }

    public final void update(byte bytes[], int offset, int len)
    {
        // Completes any partial word first, so the loop below can read whole words straight from
        // the caller's array.
        for (; bufferOffset != 0 && len > 0; len--)
        {
            updateByte(bytes[offset]);
            offset++;
        }

        // The strict comparison leaves up to 4 bytes for the byte path; with len 8, one word goes
        // direct and the last 4 go through updateByte, which processes them on the fourth byte.
        while (len > buffer.length)
        {
            processWord(bytes, offset);
            offset += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }

        for (; len > 0; len--)
        {
            updateByte(bytes[offset]);
            offset++;
        }

    }

    public final void finish()
    {
        // The length is taken before padding so the marker and zero bytes are not counted; 5 bytes
        // give 40.
        long bitLength = byteCount << 3;
        updateByte((byte)-128);
        while (bufferOffset != 0) 
            updateByte((byte)0);
        writeLength(bitLength);
        processBlock();
    }

    public void reset()
    {
        byteCount = 0L;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = 0;

    }
}
