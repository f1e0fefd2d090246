/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. See PIM for where the contacts come from.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One opening of the contact list. Supported fields: NAME (array of family and given name),
 * FORMATTED_NAME, EMAIL and TEL.
 */
final class FileContactList implements ContactList {

    private static final int[] FIELDS = { Contact.NAME, Contact.FORMATTED_NAME, Contact.EMAIL, Contact.TEL };
    private static final int NAME_SIZE = 2;

    private final int mode;
    private boolean closed;

    FileContactList(int mode) {
        this.mode = mode;
    }

    public int getFieldDataType(int field) {
        checkField(field);
        return field == Contact.NAME ? PIMItem.STRING_ARRAY : PIMItem.STRING;
    }

    public boolean isSupportedField(int field) {
        for (int i = 0; i < FIELDS.length; i++) {
            if (FIELDS[i] == field) {
                return true;
            }
        }
        return false;
    }

    public int[] getSupportedFields() {
        int[] copy = new int[FIELDS.length];
        System.arraycopy(FIELDS, 0, copy, 0, FIELDS.length);
        return copy;
    }

    public int stringArraySize(int stringArrayField) {
        if (getFieldDataType(stringArrayField) != PIMItem.STRING_ARRAY) {
            throw new IllegalArgumentException("not a string array field: " + stringArrayField);
        }
        return NAME_SIZE;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < NAME_SIZE;
    }

    public Enumeration items() throws PIMException {
        checkOpen();
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("list is write-only");
        }
        Vector records = ContactFile.records();
        Vector items = new Vector(records.size());
        for (int i = 0; i < records.size(); i++) {
            items.addElement(new FileContact(this, (Hashtable) records.elementAt(i)));
        }
        return items.elements();
    }

    public Contact createContact() {
        return new FileContact(this, null);
    }

    public void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    /** Stores a contact of this list: a new one is added, a listed one is replaced. */
    void commit(FileContact contact) throws PIMException {
        checkOpen();
        if (mode == PIM.READ_ONLY) {
            throw new SecurityException("list is read-only");
        }
        ContactFile.commit(contact);
    }

    void checkField(int field) {
        if (!isSupportedField(field)) {
            throw new IllegalArgumentException("unsupported field " + field);
        }
    }

    private void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("list is closed");
        }
    }
}
