package emailapp.mailbox;

/**
 * One attachment of a message, as Mailbox stores it with the message body.
 */
public class Attachment {
	/**
	 * Each field is saved as one line of a newline-separated list, so no value may contain a
	 * newline.
	 */
	public String name;
	public String mimeType;
	public String content;
	public int size;
	public int flags;
	public long key;
	public boolean marked;
	public String type;
	public String messageId;
	public String reference;
	public long mimeId;
}
