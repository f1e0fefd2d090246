/*
 * Mutable holder for one message's header values, with defaults of "", -1, false and 0. copyFrom
 * overwrites every field from another header, including the private rank, which no other shown
 * method reads or sets.
 */
package emailapp.mailbox;

public final class MessageHeader {

    public String subject = "";
    public String sender = "";
    public int type = -1;
    public String folder = "";
    public String summary = "";
    public int status = -1;
    private int rank = -1;
    public long date = -1L;
    public boolean flagged = false;
    public String uid = "";
    public String from = "";
    public long size = 0L;

    public final void copyFrom(MessageHeader other) {
        subject = other.subject;
        sender = other.sender;
        type = other.type;
        folder = other.folder;
        summary = other.summary;
        status = other.status;
        rank = other.rank;
        date = other.date;
        flagged = other.flagged;
        uid = other.uid;
        from = other.from;
        size = other.size;
    }
}
