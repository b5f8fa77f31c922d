/*
 * Holds the key/value settings of one record store in memory and keeps each key in a record of its
 * own. load rebuilds three structures from the records: values, recordIds (which record holds each
 * key) and keys in newest-first order. store adds or rewrites a key's single record, and
 * getOrDefault deletes it. Each of them opens and closes the store on every call. While no store
 * name is bound, changes are kept only in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key/value settings kept in one RMS record store, one record per key. Every change is
 * written through at once; keys are listed newest first.
 */
public class RecordStoreHashtable implements PersistHash {
    /** Keys, newest first. */
    protected Vector keys = new Vector();
    /**
     * Maps each key to its current value.
     */
    private Hashtable values = new Hashtable();
    /**
     * Maps each key to the record id that holds it, so a later put rewrites that record instead of
     * adding another.
     */
    private Hashtable recordIds = new Hashtable();
    /**
     * Null until load(name) binds a store; while null, put and remove change only memory.
     */
    private String storeName;

    public static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no stores, hence the null check.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) return true;
        }
        return false;
    }

    /** Binds this table to the record store of that name and reads it. */
    public synchronized void load(String name) {
        storeName = name;
        load();
    }

    /** Reads the bound record store again (empty when it does not exist yet). */
    public synchronized void load() {
        // The tables are emptied first, so a missing or unreadable store leaves an empty table
        // rather than stale keys.
        keys.removeAllElements();
        values.clear();
        recordIds.clear();
        if (storeName == null) return;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false); // throws when the store does not exist yet
            Vector ids = new Vector();
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                Integer id = new Integer(en.nextRecordId());
                // Insertion sort by descending id: ids 3, 7, 5 become 7, 5, 3. Record ids rise as
                // records are added, so keys come out newest first.
                int i = 0;
                while (i < ids.size() && ((Integer)ids.elementAt(i)).intValue() > id.intValue()) i++;
                ids.insertElementAt(id, i);
            }
            en.destroy();
            for (int i = 0; i < ids.size(); i++) {
                Integer id = (Integer)ids.elementAt(i);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id.intValue())));
                String key = in.readUTF();
                // For a key stored in several records, the one with the highest id wins. Older
                // duplicates are skipped but remain in the store.
                if (values.containsKey(key)) continue;
                values.put(key, in.readUTF());
                recordIds.put(key, id);
                keys.addElement(key);
            }
        } catch (Exception e) {
        } finally {
            // rs is still null when opening failed; the resulting exception is swallowed here.
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }

    public synchronized String get(String key) {
        return (String)values.get(key);
    }

    /** The value of key; throws when there is none. */
    public synchronized String contains(String key) {
        String value = (String)values.get(key);
        if (value == null) throw new RuntimeException(key + " not found");
        return value;
    }

    public void put(String key, String value) {
        store(key, value);
    }

    public void set(String key, String value) {
        store(key, value);
    }

    /** Deletes key; returns its former value. */
    public synchronized String getOrDefault(String key) {
        String value = (String)values.remove(key);
        keys.removeElement(key);
        Integer id = (Integer)recordIds.remove(key);
        // A key added while no store was bound has no record id, so there is nothing to delete on
        // disk.
        if (id != null && storeName != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(storeName, true);
                rs.deleteRecord(id.intValue());
            } catch (Exception e) {
            } finally {
                try { rs.closeRecordStore(); } catch (Exception e) { }
            }
        }
        return value;
    }

    public void remove(String key) {
        getOrDefault(key);
    }

    public synchronized Enumeration keys() {
        return keys.elements();
    }

    public synchronized void clear() {
        keys.removeAllElements();
        values.clear();
        recordIds.clear();
        if (storeName != null) {
            // Deletes the whole store; the next put recreates it, because store opens with create
            // set to true.
            try { RecordStore.deleteRecordStore(storeName); } catch (Exception e) { }
        }
    }

    public synchronized int size() {
        return keys.size();
    }

    private synchronized void store(String key, String value) {
        // Only a new key goes to the front. An existing key keeps its place in the order even
        // though its value changes.
        if (!values.containsKey(key)) keys.insertElementAt(key, 0);
        values.put(key, value);
        if (storeName == null) return;
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout is two modified-UTF strings, key then value, which is exactly what
            // load reads back.
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(storeName, true);
            Integer id = (Integer)recordIds.get(key);
            if (id != null) {
                // Rewriting in place keeps the record id, so the key's position after a reload
                // does not change.
                rs.setRecord(id.intValue(), data, 0, data.length);
            } else {
                recordIds.put(key, new Integer(rs.addRecord(data, 0, data.length)));
            }
        } catch (Exception e) {
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
    }
}
