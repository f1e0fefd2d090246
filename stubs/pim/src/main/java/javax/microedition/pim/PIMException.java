/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. It holds only the members the e-mail client calls. See PIM for where the contacts come
 * from.
 */
package javax.microedition.pim;

/** Failure of a PIM operation. */
public class PIMException extends Exception {

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
