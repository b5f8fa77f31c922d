package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * InputStream that reads from a collection of RecordStores.
 */
public final class RecordInputStream extends InputStream {
    /** Offset within the current record of the next unit of data to read */
    private int offset = 0;
    /** Base name associated with the collection. They are all encoded using IdEncoder */
    private final String baseName;
    /** Count of record stores in this collection */
    private int storeCount = 0;
    /** Current index position of RecordStore being read*/
    private int recordIndex = -1;
    /** Saved offset within the current record*/
    private int markOffset;
    /** Id of the current record within the current record store*/
    private int recordPos = 0;
    /** Count of records in the current record store */
    private int recordCount = 0;
    /** Set by reset() so that the next read stays on the current record instead of advancing.*/
    private boolean skipReset = false;

    /** reference to the registry. used as the repository, used to get the size */
    private final RecordStoreFile file;
    /** Not used. */
    private ByteArrayInputStream unusedStream = null;
    /** Not used. */
    private int unusedFlag = 0;

    /**
     * Constructs an instance to read from a collection of recordstores.
     * @param baseName name used to save the record stores
     */
    public RecordInputStream( String baseName,  RecordStoreFile file) {
        this.file = file;
        this.baseName = baseName;
        try {
            // On failure storeCount stays 0, and the first read returns -1.
            storeCount = file.getStoreCount( baseName );
        } catch( Exception e ) {}
    }

    /**
     * Reads a byte from the next available position in the collection
     * @return next byte or -1 if no byte can be read
     */
    public final int read() {
        final byte[] ab = new byte[1];
        if( -1 == read( ab ) ) {
            return -1;
        }
        // Masking maps bytes to 0..255, so a 0xFF byte is not taken as end of stream.
        return ab[0] & 0xFF;
    }
    /**Reads from a collection of recordstores. @see read(byte[], int, int).*/
    public final int read( final byte[] ab ) {
        return read( ab, 0, ab.length );
    }
    /**Reads from a collection of recordstores that exist under a name.
     * Each fragment of stream is stored as a recordstore.*/
    public final int read( final byte[] ab, final int off, final int reqLength ) {
        // skipReset indicates that we stay on the current record after a reset.
        // If true, or the current store still has data, skip this block of
        // descending into the next RecordStore
        if( skipReset || recordPos != 0
                && ( recordPos < recordCount || offset != 0 ) ) {
        } else {
            // If record pointer is 0, then this is the first time. Advance
            // to the next recordIndex
            recordIndex++;

            // Are we done?
            if( recordIndex < this.storeCount ) {
                // start from the position 1
                recordPos = 0;
                recordCount = 0;
                // reset because we could have ended in the middle of a
                // record store
                offset = 0;

                // Open the next store and determine number of records
                final String encodedName = IdEncoder.encode( baseName + "." + recordIndex, true, null);
                RecordStore rs = null;
                try {
                    // false means a missing store is not created; opening it throws, and the
                    // failure becomes an IOException.
                    rs = RecordStore.openRecordStore( encodedName, false );
                    recordCount = rs.getNumRecords();
                } catch( Exception e ) {
                    throw rethrow( new IOException( e.toString() ) );
                } finally {
                    try {
                        // The empty catch also absorbs the null rs left behind when opening
                        // failed.
                        rs.closeRecordStore();
                    } catch( Exception e ) {
                    }
                }
            }
        }

        // With zero stores the first read already lands here, because recordIndex moves from -1 to
        // 0.
        if( recordIndex >= this.storeCount ) {
            // Done reading all entries
            return -1;
        }

        // Advance pointer only if we have reached the end of record. Otherwise
        // read from the present location.
        if( offset == 0 && !skipReset ) {
            // RMS record ids start at 1, so recordPos 0 becomes 1 on the first read of each store.
            recordPos++;
        }
        // A reset affects only the single read that follows it.
        skipReset = false;

        // Open the recordstore, read the record and dispose the recordstore
        final byte[] record;
        RecordStore rs = null;
        try {
            final String encodedName = IdEncoder.encode( baseName + "." + recordIndex, true, null);
            rs = RecordStore.openRecordStore( encodedName, false );
            // The whole record is fetched on every call, even when only part of it is copied.
            record = rs.getRecord( recordPos );
        } catch( Exception e ) {
            throw rethrow( new IOException( e.toString() ) );
        } finally {
            try {
                rs.closeRecordStore();
            } catch( Exception e ) {
            }
        }

        // Compute amount to copy and copy from buffer to output array.
        int len = record.length - offset;
        // Copies no more than asked for. For example, a 100-byte record with offset 60 and
        // reqLength 30 copies 30 bytes and leaves offset at 90.
        if( len > reqLength ) {
            len = reqLength;
        }
        System.arraycopy( record, offset, ab, off, len );

        // Save position where we left off for next read
        offset += len;
        // Offset 0 marks the record as finished, so the next read moves to the next record.
        if( offset >= record.length )
            offset = 0;
        return len;
    }
    /**Returns the size recorded in the registry as an approximation.*/
    public final int available() {
        return ( int ) file.getSize();
    }
    /**No need to close anything here*/
    public final void close() {
    }
    /**Sets the mark at the current offset.*/
    public final void mark( int nBytes ) {
        // Only the offset within the record is saved; the record index and position are not.
        markOffset = offset;
    }
    /**Returns to the last marked position.*/
    public final void reset() {
        offset = markOffset;
        // Makes the next read reuse the current record from markOffset instead of advancing.
        skipReset = true;
    }
    /**Supports marking*/
    public final boolean markSupported() {
        return true;
    }

    /**Throws a checked exception without declaring it.*/
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T {
        throw ( T ) thrown;
    }
}
