/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. It holds only the members the e-mail client calls. See PIM for where the contacts come
 * from.
 */
package javax.microedition.pim;

/** A contact of a contact list. */
public interface Contact extends PIMItem {

    /** E-mail address (string). */
    int EMAIL = 103;

    /** Whole name as one string. */
    int FORMATTED_NAME = 105;

    /** Structured name (string array). */
    int NAME = 106;

    /** Nickname (string). */
    int NICKNAME = 107;

    /** Telephone number (string). */
    int TEL = 115;

    /** Index of the given name in the NAME array. */
    int NAME_GIVEN = 1;

    void setString(int field, int index, int attributes, String value);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);
}
