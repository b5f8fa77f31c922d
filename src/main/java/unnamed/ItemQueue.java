package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue of media entries, backed by a persistence store for entries saved
 * under a source key.
 */
public final class ItemQueue implements PlayerIntf {
    
    /** Maximum number of entries that will be held.*/
    private static final int MAX_ENTRIES = 30;

    
    /** Container holding all the queued entries.*/
    private Vector items;
    
    /** Entries indexed by their "key" value.*/
    private Hashtable keyed;
    
    /** Reference to the active persistence to save and load persisted requests.*/
    private PersistHash store;
    
    /** Current transaction key for which items are being saved*/
    private String currentKey = null;
    
    
    /** Running number taken from the numeric keys found in the persistence store.*/
    private int sequence = 1;

    /** Current service locator reference.*/
    private ServiceLocator services = ServiceLocator.getInstance();
    
    /** Event listener callback.*/
    private Listener callback;

    /**Empty constructor. Initialization happens in start().*/
    public ItemQueue() { }
    /**Starts up the queue and gets all the reqd. services*/
    public final void start() {
        // Register this instance with the service locator
        services.registerWithDependencies(
            "XqIntf.class.getName()", this, null);

        // The queue, key map and store are created here, so every other method expects start() to
        // have run first.
        initialize();
    }
    /**Initialize shared instances*/
    private void initialize() {
        items = new Vector();
        keyed = new Hashtable();
        
        
        new Vector();
        // Get the persistence store from the utilities service
        final UtilsInterface utils = (UtilsInterface)services
                .lookup("UtilsIntf.class.getName()");
        // The persistence store comes from the utilities service looked up just above.
        store = utils.getPersist();
    }
    
    /**
     * Sets the source key. The previous persisted entries are cleared and the
     * numeric keys found in the persistence store are walked.
     * 
     * @param source
     *            source key
     */
    public final void setSource(final String source) {
        if (currentKey != null) {
            try {
                store.clear();
            } catch (Exception ignore) {
            }
            // currentKey stays null while stored entries are replayed, so setParams below does not
            // write them back to the store a second time.
            currentKey = null;
        }
        // sequence ends up as the highest numeric key and is then incremented. For example, keys
        // "3", "7" and "x" give 7, and new entries start at 8.
        sequence  = 0;
        try {
            store.load(source);
            final Enumeration keys = store.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                try {
                    // A key that is not a number jumps to the next key, so its entry is never
                    // queued.
                    sequence = Math.max(sequence, Integer.parseInt(key));
                } catch( Exception ex ) {
                    continue;
                }
                // Each reloaded entry is tagged with its store key so that applyParams can later
                // pass that key to the store.
                final MediaInfo mdata = MediaInfo.parse( store.contains( key ) );
                mdata.put( "XqIntf.class.getName().transkey", key );
                // Any failure here, including a full queue, silently ends the walk, and the
                // remaining stored entries stay unqueued.
                setParams( mdata );
            }
        } catch( Exception ignore ) {
        }
        // The source is recorded even when loading failed part way.
        currentKey = source;
        sequence++;
    }
    /**
     * Adds a new entry to the end of the queue.
     * 
     * @param params
     *            entry to add
     * @throws QueueFullException
     *             if the maximum number of entries in queue have been attained
     */
    public final synchronized void setParams( final MediaInfo params ) {
        
        // At most 30 entries are held; adding the 31st throws, and nothing is changed.
        if( items.size() >=MAX_ENTRIES ) {
            // rethrow lets the checked exception escape undeclared; the throw keyword only
            // satisfies the compiler.
            throw rethrow( new QueueFullException("Q already has " + items.size() + " elements" ) );
        }
        
        // Clear any invalid marker before queueing
        params.remove( "invalid" );
        
        // The entry is kept both in order and by key. A repeated key replaces the map entry, but
        // both entries stay in the list.
        items.addElement( params );
        final String key = (String)params.get( "key" );
        // Hashtable rejects null keys, so entries without a "key" are only listed.
        if( key != null ) keyed.put( key, params );

        // Non-volatile entries trigger a refresh while a source key is set
        if( !params.containsKey( "volatile" ) ) {
            // Persisting failures are ignored; the entry stays queued either way.
            try {
                if( currentKey != null ) {
                    // The entry stores its sequence number, and that number is then used as its
                    // store key and advanced. For example, sequence 8 saves under "8" and leaves
                    // 9.
                    params.put( "XqIntf.class.getName().transkey", "" + sequence );
                    MediaInfo.refresh( store, "" + sequence++, params );
                }
            } catch( Exception e1 ) {
            }
        }
    }
    /**
     * Removes the given entry from the queue and from the keyed entries, and
     * passes its transaction key to the persistence store.
     * 
     * @param params
     *            entry to remove
     */
    public final void applyParams(final MediaInfo params ) {
        synchronized( this) {
            try {
                items.removeElement( params );
                String key = (String)params.get("key");
                if (key != null) keyed.remove(key);
                key = (String)params.get( "XqIntf.class.getName().transkey" );
                if( key != null )
                    store.getOrDefault( key );
            } catch (Exception e) {
                // Any failure is reported as QueueException, possibly after the entry was already
                // removed from the list.
                throw rethrow( new QueueException( e.toString() ) );
            }
        }
    }
    /**Removes all the queued entries, one by one, ignoring failures.*/
    public final void pause() {
        // The loop walks a copy because applyParams removes from items, and removing while
        // indexing the live list would skip entries.
        final Vector v = snapshot();
        for( int i = 0; i < v.size(); i++ ){ 
            final MediaInfo params = ( MediaInfo )v.elementAt( i );
            try { applyParams(params); } 
            catch( Exception ex ) {} }
    }
    
    /**
     * Copies the entries under the lock so that callers can iterate without holding it.
     */
    private Vector snapshot() {
        final Vector vec = new Vector();
        synchronized( this) {
            for( int i = 0; i < items.size(); i++ )
            vec.addElement( (MediaInfo)items.elementAt( i ) );
        }
        return vec;
    }
    
    /**
     * Returns the first entry of the queue without removing it.
     * 
     * @return the first entry
     * @throws QueueException if the queue is empty
     */
    public final MediaInfo getParams() {
        MediaInfo it = null;
        synchronized( this) {
            try {
                // On an empty queue firstElement throws, and the exception is passed on as
                // QueueException.
                it = (MediaInfo)items.firstElement();
            } catch (Exception e) {
                throw rethrow( new QueueException( e.toString() ) );
            }
        }
        return it;
    }
    /**
     * Passes the first queued entry to the listener.
     * 
     * @see #getParams
     */
    public final void stop() {
        
        final MediaInfo params = getParams();
        if( params == null ) return;
        // setListener must have been called before this.
        callback.onParams( params );
    }
    
    public final void setListener( final Listener l ) {
        this.callback = l;
    }
    /**
     * Returns the number of queued entries
     * 
     * @return total number of queued entries
     */
    public final int getPosition() {
        // Read without the lock, so the count may already be stale.
        return items.size();
    }
    /**
     * Returns a new, initialized queue. The entries are not copied.
     * @return fully initialized queue
     */
    public final Object copy() {
        // Uses initialize, not start, so the new queue is not registered with the service locator.
        ItemQueue ch = new ItemQueue();
        ch.initialize();
        return ch;
    }
    /**
     * Marks every queued entry as invalid.
     */
    public final void play( ) {
        synchronized( this) {
            for( int i = 0; i < items.size(); i++ ) {
                MediaInfo params = ( MediaInfo )items.elementAt( i );
                // setParams removes this marker again when the entry is re-added.
                params.put( "invalid", "true" );
            }
        }
    }

    /**Throws a checked exception without declaring it.*/
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow( final Throwable thrown ) throws T {
        // At call sites T is inferred as an unchecked type, so any Throwable passes through
        // without a throws clause.
        throw ( T ) thrown;
    }
}
