package emailapp.mailbox;

import java.util.Vector;

public final class MessageMeta {
    public int bodyLength;
    public int partStart;
    public String address;
    public boolean hasAttachment;
    public int[] partOffsets;
    public String body;
    public boolean deleted;
    public short length = 0;
    public Vector parts;
    public short priority;
    public short flagsA;
    public short flagsB;
    /** The body is kept in the record store. */
    public boolean stored;
    public boolean read;
    /** Body pages: the first one shown, how many are shown, and how many there are. */
    public int start;
    public int count;
    public int total;
    /** Paging direction of the last fetch, 1 or -1. */
    public int direction;
    public int size;

    /**
     * The mailbox argument is not used; the fields keep their Java defaults, apart from length set
     * to 0.
     */
    public MessageMeta(Mailbox mailbox) {
    }
}
