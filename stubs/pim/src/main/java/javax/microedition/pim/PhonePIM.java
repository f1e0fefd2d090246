/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. See PIM for where the contacts come from.
 */
package javax.microedition.pim;

/** The phone's PIM: a single contact list backed by ContactFile. */
final class PhonePIM extends PIM {

    static final String CONTACTS = "Contacts";

    public String[] listPIMLists(int pimListType) {
        checkType(pimListType);
        return new String[] { CONTACTS };
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        return openPIMList(pimListType, mode, CONTACTS);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        checkType(pimListType);
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
            throw new IllegalArgumentException("mode " + mode);
        }
        if (!CONTACTS.equals(name)) {
            throw new PIMException("no list named " + name);
        }
        return new FileContactList(mode);
    }

    /**
     * Event and to-do list types also throw here, though JSR-75 treats them as valid.
     */
    private static void checkType(int pimListType) {
        if (pimListType != CONTACT_LIST) {
            throw new IllegalArgumentException("list type " + pimListType);
        }
    }
}
