/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. See PIM for where the contacts come from.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact as read from (or made for) a list opening. Its values are a copy; commit() stores
 * them.
 */
final class FileContact implements Contact {

    private final FileContactList list;
    // the stored record this contact was read from, or null for a new contact
    Hashtable record;
    // field (Integer) -> Vector of values (String or String[])
    final Hashtable values = new Hashtable();

    FileContact(FileContactList list, Hashtable record) {
        this.list = list;
        this.record = record;
        if (record != null) {
            for (Enumeration e = record.keys(); e.hasMoreElements();) {
                Object field = e.nextElement();
                values.put(field, copy((Vector) record.get(field)));
            }
        }
    }

    static Vector copy(Vector v) {
        Vector c = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o instanceof String[]) {
                String[] a = (String[]) o;
                String[] b = new String[a.length];
                System.arraycopy(a, 0, b, 0, a.length);
                o = b;
            }
            c.addElement(o);
        }
        return c;
    }

    public PIMList getPIMList() {
        return list;
    }

    public int countValues(int field) {
        list.checkField(field);
        Vector v = (Vector) values.get(new Integer(field));
        return v == null ? 0 : v.size();
    }

    public String getString(int field, int index) {
        checkType(field, PIMItem.STRING);
        return (String) valuesOf(field).elementAt(index);
    }

    public String[] getStringArray(int field, int index) {
        checkType(field, PIMItem.STRING_ARRAY);
        String[] a = (String[]) valuesOf(field).elementAt(index);
        String[] b = new String[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    public void setString(int field, int index, int attributes, String value) {
        checkType(field, PIMItem.STRING);
        valuesOf(field).setElementAt(value, index);
    }

    /**
     * The attributes are ignored here, as in setString and addStringArray, and a field never
     * fills; JSR-75 keeps attributes with each value and throws FieldFullException on a full
     * field.
     */
    public void addString(int field, int attributes, String value) {
        checkType(field, PIMItem.STRING);
        valuesOf(field).addElement(value);
    }

    public void addStringArray(int field, int attributes, String[] value) {
        checkType(field, PIMItem.STRING_ARRAY);
        if (value == null || value.length != list.stringArraySize(field)) {
            throw new IllegalArgumentException("array size");
        }
        String[] b = new String[value.length];
        System.arraycopy(value, 0, b, 0, value.length);
        valuesOf(field).addElement(b);
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    private Vector valuesOf(int field) {
        Integer key = new Integer(field);
        Vector v = (Vector) values.get(key);
        if (v == null) {
            v = new Vector();
            values.put(key, v);
        }
        return v;
    }

    private void checkType(int field, int type) {
        if (list.getFieldDataType(field) != type) {
            throw new IllegalArgumentException("field " + field + " is not of type " + type);
        }
    }
}
