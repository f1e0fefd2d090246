package emailapp.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A table of string keys to String[] or byte[] values, kept in one RMS record store named by the
 * first constructor argument. Each RMS record holds one entry: the key (UTF), a type byte, then
 * the value. A missing key reads back as an empty value.
 * <p>
 * Each operation opens the record store and closes it again, unless setOpen(true) holds it open
 * until setOpen(false).
 */
public class KeyValueStore {

    /**
     * The type byte follows the key in each record. Reading a key with the other type gives an
     * empty value, so a key written by putBytes reads back from readStrings as an empty array.
     */
    private static final byte TYPE_STRINGS = 0;
    private static final byte TYPE_BYTES = 1;

    private final String name;
    private RecordStore store;
    private boolean held;
    /** key -> Integer record id, read when the record store is opened. */
    private Hashtable index;

    /**
     * The sizes, the flag and the secret are accepted as the callers pass them; the entries are
     * kept in the record store named by storeName.
     */
    public KeyValueStore(String storeName, int initialSize, int growSize, boolean writable, String secret) {
        this(storeName, initialSize, growSize, writable);
    }

    /**
     * Instances built with the same storeName share one RMS record store, but each keeps its own
     * index, which is rebuilt only when that instance opens the store.
     */
    public KeyValueStore(String storeName, int initialSize, int growSize, boolean writable) {
        this.name = storeName;
    }

    /** Holds the record store open (true) until called with false. */
    public synchronized void setOpen(boolean open) {
        if (open) {
            // held becomes true only when the open succeeded, so after a failed open each
            // operation still opens and closes on its own.
            held = open() != null;
        } else {
            held = false;
            release();
        }
    }

    public synchronized String[] readStrings(String key) {
        byte[] data = read(key, TYPE_STRINGS);
        if (data == null) {
            return new String[0];
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Layout: an int count, then for each entry an int byte length and the UTF-8 bytes,
            // with -1 for a null entry. For example, {"ab", null} takes 4 + 4 + 2 + 4 = 14 bytes.
            String[] values = new String[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                int length = in.readInt();
                // A negative length leaves the slot null, matching the -1 that writeStrings uses
                // for a null entry.
                if (length >= 0) {
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    values[i] = new String(bytes, "UTF-8");
                }
            }
            return values;
        } catch (IOException e) {
            // A truncated record yields an empty array, not the entries read so far.
            return new String[0];
        }
    }

    /** Replaces the value under key. */
    public synchronized boolean writeStrings(String key, String[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A null array is stored as count 0 and reads back as an empty array, not null.
            int count = values == null ? 0 : values.length;
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                if (values[i] == null) {
                    out.writeInt(-1);
                } else {
                    byte[] text = values[i].getBytes("UTF-8");
                    out.writeInt(text.length);
                    out.write(text);
                }
            }
            out.close();
            return write(key, TYPE_STRINGS, bytes.toByteArray());
        } catch (IOException e) {
            return false;
        }
    }

    /** Appends values to the value under key, creating it when missing. */
    public synchronized boolean putStrings(String key, String[] values) {
        // The read and the write each open and close the store unless it is held. For example, old
        // {"a"} and values {"b", "c"} store {"a", "b", "c"}.
        String[] old = readStrings(key);
        int count = values == null ? 0 : values.length;
        String[] joined = new String[old.length + count];
        System.arraycopy(old, 0, joined, 0, old.length);
        if (count > 0) {
            System.arraycopy(values, 0, joined, old.length, count);
        }
        return writeStrings(key, joined);
    }

    public synchronized byte[] readBytes(String key) {
        byte[] data = read(key, TYPE_BYTES);
        // A missing key, a key holding strings and a failed read all give an empty array, the same
        // as a stored empty value.
        return data == null ? new byte[0] : data;
    }

    public synchronized boolean putBytes(String key, byte[] value) {
        // A null value is still stored as an entry, so exists returns true for the key afterwards.
        return write(key, TYPE_BYTES, value == null ? new byte[0] : value);
    }

    /** Removes the entry; false when there was none or it could not be removed. */
    public synchronized boolean delete(String key) {
        RecordStore rs = open();
        boolean done = false;
        try {
            Integer id;
            if (rs != null && (id = (Integer) index.get(key)) != null) {
                // The index entry goes only after the record is deleted, so a failed delete leaves
                // the key in place.
                rs.deleteRecord(id.intValue());
                index.remove(key);
                done = true;
            }
        } catch (RecordStoreException e) {
        }
        release();
        return done;
    }

    public synchronized boolean exists(String key) {
        boolean found = open() != null && index.containsKey(key);
        release();
        return found;
    }

    public synchronized String[] listKeys() {
        String[] keys = new String[0];
        if (open() != null) {
            keys = new String[index.size()];
            int i = 0;
            for (Enumeration e = index.keys(); e.hasMoreElements();) {
                keys[i++] = (String) e.nextElement();
            }
        }
        release();
        return keys;
    }

    /** Moves the value under oldKey to newKey; false when oldKey is missing. */
    public synchronized boolean renameKey(String oldKey, String newKey) {
        RecordStore rs = open();
        boolean done = false;
        try {
            Integer id;
            if (rs != null && (id = (Integer) index.get(oldKey)) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id.intValue())));
                in.readUTF();
                byte type = in.readByte();
                // available gives the bytes left after the key and the type byte, which for a
                // ByteArrayInputStream is the whole value.
                byte[] value = new byte[in.available()];
                in.readFully(value);
                Integer other = (Integer) index.get(newKey);
                // An existing entry under newKey is dropped first; the renamed value keeps the
                // record id of oldKey.
                if (other != null) {
                    rs.deleteRecord(other.intValue());
                }
                byte[] record = encode(newKey, type, value);
                rs.setRecord(id.intValue(), record, 0, record.length);
                index.remove(oldKey);
                index.put(newKey, id);
                done = true;
            }
        } catch (Exception e) {
        }
        release();
        return done;
    }

    /** Closes the record store, also when it was held open. */
    public synchronized void close() {
        // held is cleared first, because release does nothing while the store is held.
        held = false;
        release();
    }

    /** Deletes every entry, together with the record store itself. */
    public synchronized void purge() {
        // The store is closed first, since RMS does not delete a record store that is still open.
        close();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        index = null;
    }

    private RecordStore open() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
                // The index is rebuilt from every record's leading key whenever the store is
                // actually opened, so each unheld operation reads all records; setOpen(true)
                // avoids that for a run of calls. If two records carry the same key, the one
                // enumerated last wins.
                index = new Hashtable();
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    byte[] record = store.getRecord(id);
                    // getRecord gives null for a record with no data, and such a record is not
                    // indexed.
                    if (record != null) {
                        index.put(new DataInputStream(new ByteArrayInputStream(record)).readUTF(), new Integer(id));
                    }
                }
                records.destroy();
            } catch (Exception e) {
                release();
                // store is cleared even when release kept it open because it was held, so a failed
                // open always returns null.
                store = null;
            }
        }
        return store;
    }

    private void release() {
        // Nothing is closed while held, so every call between setOpen(true) and setOpen(false)
        // shares one open.
        if (!held && store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            // Cleared even when closing failed, so the next open starts afresh.
            store = null;
        }
    }

    /**
     * Returns null for a null or missing key, a type mismatch or a failed read; the public readers
     * turn that into an empty value.
     */
    private byte[] read(String key, byte type) {
        RecordStore rs = open();
        byte[] value = null;
        try {
            Integer id;
            if (rs != null && key != null && (id = (Integer) index.get(key)) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id.intValue())));
                in.readUTF();
                if (in.readByte() == type) {
                    value = new byte[in.available()];
                    in.readFully(value);
                }
            }
        } catch (Exception e) {
            value = null;
        }
        release();
        return value;
    }

    private boolean write(String key, byte type, byte[] value) {
        RecordStore rs = open();
        boolean done = false;
        try {
            if (rs != null && key != null) {
                byte[] record = encode(key, type, value);
                Integer id = (Integer) index.get(key);
                // An existing key is overwritten in place and keeps its record id; a new key gets
                // a record added and indexed.
                if (id != null) {
                    rs.setRecord(id.intValue(), record, 0, record.length);
                } else {
                    index.put(key, new Integer(rs.addRecord(record, 0, record.length)));
                }
                done = true;
            }
        } catch (Exception e) {
        }
        release();
        return done;
    }

    private static byte[] encode(String key, byte type, byte[] value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF puts a two-byte length before the key, so a key over 65535 encoded bytes makes
        // write return false. For example, key "ab", the type byte and a 3-byte value give a
        // record of 2 + 2 + 1 + 3 = 8 bytes.
        out.writeUTF(key);
        out.writeByte(type);
        out.write(value);
        out.close();
        return bytes.toByteArray();
    }
}
