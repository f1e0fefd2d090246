package emailapp.mailbox;

import java.util.Vector;

public final class MessageMeta {
    public int id;
    public int offset;
    public String address;
    public boolean hasAttachment;
    public int[] pieces;
    public String encoding;
    public boolean deleted;
    public short length = 0;
    public Vector parts;
    public short priority;
    public short flagsA;
    public short flagsB;

    /**
     * The mailbox argument is not used; the fields keep their Java defaults, apart from length set
     * to 0.
     */
    public MessageMeta(Mailbox mailbox) {
    }
}
