/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. It holds only the members the e-mail client calls.
 *
 * The phone's contacts are kept in memory in one contact list, "Contacts". They are loaded from
 * the plain text file named by the system property "pim.contacts" (UTF-8, one contact per line:
 * name, e-mail address and telephone number separated by tabs; the last two may be left out;
 * empty lines and lines starting with '#' are skipped). A committed contact is added to the list
 * and the whole list is written back to that file. Without the property the list starts empty and
 * is kept in memory only.
 */
package javax.microedition.pim;

/** Entry point to the PIM lists of the phone. */
public abstract class PIM {

    /** List type of contact lists. */
    public static final int CONTACT_LIST = 1;

    /** Modes a list is opened in. */
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PhonePIM();
        }
        return instance;
    }

    /** Names of the lists of a type; the first is the default list. */
    public abstract String[] listPIMLists(int pimListType);

    /** Opens the default list of a type. */
    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** Opens the named list of a type. */
    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
