/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. It holds only the members the e-mail client calls. See PIM for where the contacts come
 * from.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/** A list of PIM items, opened through PIM. */
public interface PIMList {

    int getFieldDataType(int field);

    boolean isSupportedField(int field);

    int[] getSupportedFields();

    int stringArraySize(int stringArrayField);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    /** The items of the list, in the order they were stored. */
    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
