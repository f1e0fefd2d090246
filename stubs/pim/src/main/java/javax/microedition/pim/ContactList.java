/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. It holds only the members the e-mail client calls. See PIM for where the contacts come
 * from.
 */
package javax.microedition.pim;

/** A list of contacts. */
public interface ContactList extends PIMList {

    /** A new contact of this list; it is stored by its commit(). */
    Contact createContact();
}
