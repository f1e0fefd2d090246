/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. It holds only the members the e-mail client calls. See PIM for where the contacts come
 * from.
 */
package javax.microedition.pim;

/** An entry of a PIM list: fields, each holding a number of values. */
public interface PIMItem {

    /** Data type of a field holding one string per value. */
    int STRING = 4;

    /** Data type of a field holding a string array per value. */
    int STRING_ARRAY = 5;

    /** No attributes on a value. */
    int ATTR_NONE = 0;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    /** Stores the item in its list. */
    void commit() throws PIMException;
}
