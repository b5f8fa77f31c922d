package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

/**
 * OutputStream that writes to a collection of RecordStores.
 */
public final class RecordOutputStream extends OutputStream {
    /** Current record store index where data is being written at*/
    private int storeIndex = 0;
    /** Last index that was flushed. Used to avoid duplicate flush on close after explicit flush */
    private int lastFlushedIndex = -1;
    /** Buffer where data is accumulated */
    private ByteArrayOutputStream buffer;
    /** Current size of data in buffer.*/
    private int bufferedSize = 0;
    
    /** Reference to the record store file handler, used to set sizes, etc*/
    private final RecordStoreFile file;
    /** Name used to encode recordstore names. The actual name will include the index of record store*/
    private final String baseName;
    
    /** Constructs an instance to store in a collection of recordstore */
    public RecordOutputStream( String baseName, RecordStoreFile file ) {
        this.file = file;
        this.baseName = baseName;
        
        storeIndex = 0;
        buffer = new ByteArrayOutputStream();
        RecordStore rs = null;
                
        try {
            // Open the RecordStore where we left off last time
            storeIndex = file.getStoreCount(baseName) - 1;
            final String encodedName = IdEncoder.encode( this.baseName + "." + storeIndex, true, null);
            rs = RecordStore.openRecordStore(encodedName, true);
            if( rs.getNumRecords() > 0 )
                bufferedSize = rs.getSize();
            final PersistHash persist = (PersistHash) ServiceLocator.getInstance()
                .lookup("PersistHashIntf");
            // Publishes the space left in the store under "rmsav".
            persist.set("rmsav", "" + rs.getSizeAvailable());
        } catch( Exception e ) {
        } finally {
            if( rs != null ) {
                try {
                    rs.closeRecordStore();
                } catch( Exception e4 ) {
                }
            }
        }
    }
    /**Writes the a byte to the outputstream. Buffers until limit is reached*/
    public final void write(  int b ) throws IOException { write( new byte[] { ( byte )b } ); }
    /**Writes the entire array to the outputstream. Buffers until limit is reached*/
    public final void write(  final byte[] ab ) throws IOException { write( ab, 0, ab.length ); }
    /**Flushes the buffered data to the recordstore. Increases size accounting in file.*/
    
    private void flushRecord() throws Exception {
        // The store count is written first, so it already includes the store about to be filled.
        file.metaStore.put( baseName + ".nstores", ""+(storeIndex + 1) );
        RecordStore rs = null;
        try {
            String encodedName = IdEncoder.encode( baseName + "." + storeIndex,true, null);
            rs = RecordStore.openRecordStore( encodedName, true);
            final byte ab[] = buffer.toByteArray();
            // An empty buffer adds no record, yet the store is still created and counted.
            if( ab.length > 0 )
                rs.addRecord( ab, 0, ab.length);
            buffer.reset();
            lastFlushedIndex = storeIndex;
            // track size
            file.setSize ((int )file.getSize() + ab.length);
            bufferedSize = 0;
        } finally {
            try { rs.closeRecordStore(); } catch( Exception e4 ) {}
        }
        // Each flush moves on to a new store, so every store gets one record from this stream.
        storeIndex++;
    }

    /**Buffers the written byte array until more than 102400 bytes are buffered. Each buffer is written as a recordstore
     * keeping track of the number of recordstores created so far in this instance.*/
    public final void write(  final byte[] ab, final int offset, final int len ) throws IOException {
        try {
            // The limit is checked before appending, so a record can exceed it. For example,
            // 102000 buffered bytes plus a 5000-byte write are flushed as 107000 bytes on the next
            // write.
            if( bufferedSize > 102400 ) {
                flushRecord();
            }
            buffer.write(ab, offset, len);
            bufferedSize += len;
        } catch( Exception ex ) {
            throw new IOException( ex.toString() );
        }
    }
    /**Flushes out any buffer and updates the counters in the registry */
    public final void close() throws IOException {
        // After close has run, storeIndex equals lastFlushedIndex, so a second close writes
        // nothing.
        if( storeIndex == lastFlushedIndex ) return;
        try {
            flushRecord();
            // Steps back so that storeIndex names the last store written.
            storeIndex--;
        } catch( Exception ex ) {
            throw new IOException( ex.toString() );
        }
    }
}
