package emailapp.mailbox;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One page of a folder's message rows, kept column by column in parallel arrays of depth
 * entries. Rows are found by uid through keyIndex. The named columns are also entries of the
 * five column groups that Mailbox writes and reads row by row.
 * <p>
 * Pages of one folder are linked in list order, newest mail first: the previous page holds newer
 * messages, the next page older ones.
 */
public final class RecordTable {

	/** Paging states: the page is to be filled as the one after (older) or before (newer) its neighbour. */
	private static final int STATE_OLDER = 201;
	private static final int STATE_NEWER = 202;

	public Mailbox owner;
	public RecordTable previous;
	public RecordTable next;

	/** The page is dropped from the registry when folders are next inserted. */
	public boolean dirty;
	/** The rows are loaded and valid; only ready pages are saved. */
	public boolean ready;

	public int depth;
	public int keyCount;
	public Hashtable keyIndex;
	public int currentIndex;

	private int state;
	public String targetId;
	public String targetValue;
	public boolean targetNewer;
	public int openAttempts;

	public boolean hasSelection;
	public boolean[] selection;

	// Text columns
	/** uid of the row */
	public String[] uids;
	/** server id of the row */
	public String[] values;
	/** subject */
	public String[] messageSubjects;
	/** from address */
	public String[] fromAddresses;
	/** from name */
	public String[] fromNames;
	/** reply-to address */
	public String[] replyToAddresses;
	public String[] comments;
	public String[] headers;
	public String[] descriptions;
	// Draft columns
	public String[] addresses;
	public String[] sources;
	public String[] subjects;
	/** draft: the folder's uid; received message: its date */
	public String[] dates;
	public String[] summaries;
	public String[] contents;
	public String[] signatureFlags;
	public String[] readReceiptFlags;

	// List columns
	/** To addresses and names */
	public Vector[] toAddresses;
	public Vector[] toRecipientNames;
	/** Cc addresses and names */
	public Vector[] ccAddresses;
	public Vector[] ccRecipientNames;
	/** Bcc addresses and names */
	public Vector[] bccAddresses;
	public Vector[] bccRecipientNames;
	/** Draft To and Cc lists */
	public Vector[] draftToAddresses;
	public Vector[] draftCcAddresses;

	// Flag columns
	/** To list truncated */
	public boolean[] toTruncated;
	/** Cc list truncated */
	public boolean[] ccTruncated;
	/** read */
	public boolean[] readFlags;
	public boolean[] locked;
	public boolean[] enabled;
	public boolean[] visible;
	/** detail line shown */
	public boolean[] expanded;

	// Int columns
	/** To list size, -1 when none was stored */
	public int[] toListSizes;
	/** Cc list size, -1 when none was stored */
	public int[] ccListSizes;
	public int[] ranks;
	public int[] weights;
	/** draft send mode */
	public int[] sendModes;
	/** read state shown by the list, as itemStates */
	public int[] shownReadStates;

	// Short columns
	/** 0/1 flag state, 2/3 flagged and not yet or already viewed */
	public short[] itemStates;

	// Column groups, in the order Mailbox writes them
	public int[][] intColumns;
	public boolean[][] flagColumns;
	public String[][] textColumns;
	public Vector[][] listColumns;
	public short[][] shortColumns;

	// Not saved with the rows
	public MessageMeta[] entries;
	public Vector[] attachments;
	public boolean[] hasAttachments;

	/**
	 * The outer argument is not used. width becomes depth, the fixed number of rows that every
	 * column is allocated with.
	 */
	public RecordTable(Mailbox outer, int width, Mailbox owner) {
		this.owner = owner;
		this.depth = width;
		reset();
	}

	/** Empties the page: every column is cleared and the key index dropped. */
	public final synchronized void reset() {
		int n = depth;
		// The table gets a capacity of at least 1, even when depth is 0.
		keyIndex = new Hashtable(n > 0 ? n : 1);
		keyCount = 0;
		currentIndex = 0;
		state = 0;
		targetId = "";
		targetValue = "";
		targetNewer = false;
		openAttempts = 0;
		hasSelection = false;
		selection = new boolean[n];

		// Each array is created once and is referenced both by its named field and by its group,
		// so a write through either one reaches the same row data. The order inside a group is the
		// per-row order Mailbox uses, so inserting a column here moves every later one.
		textColumns = new String[][] {
			uids = new String[n], values = new String[n], messageSubjects = new String[n], fromAddresses = new String[n],
			fromNames = new String[n], replyToAddresses = new String[n], comments = new String[n], headers = new String[n],
			descriptions = new String[n], addresses = new String[n], sources = new String[n],
			subjects = new String[n], dates = new String[n], summaries = new String[n],
			contents = new String[n], signatureFlags = new String[n], readReceiptFlags = new String[n] };
		// Text cells start as "" rather than null. List cells stay null, and flag, int and short
		// cells start at false and 0.
		for (int j = 0; j < textColumns.length; j++) {
			for (int i = 0; i < n; i++) textColumns[j][i] = "";
		}
		listColumns = new Vector[][] {
			toAddresses = new Vector[n], toRecipientNames = new Vector[n], ccAddresses = new Vector[n],
			ccRecipientNames = new Vector[n], bccAddresses = new Vector[n], bccRecipientNames = new Vector[n],
			draftToAddresses = new Vector[n], draftCcAddresses = new Vector[n] };
		flagColumns = new boolean[][] {
			toTruncated = new boolean[n], ccTruncated = new boolean[n], readFlags = new boolean[n],
			locked = new boolean[n], enabled = new boolean[n], visible = new boolean[n],
			expanded = new boolean[n] };
		intColumns = new int[][] {
			toListSizes = new int[n], ccListSizes = new int[n], ranks = new int[n], weights = new int[n],
			sendModes = new int[n], shownReadStates = new int[n] };
		shortColumns = new short[][] { itemStates = new short[n] };

		entries = new MessageMeta[n];
		attachments = new Vector[n];
		hasAttachments = new boolean[n];
	}

	/** Moves the page to the front of the registry of open pages. */
	public static void moveToFront(RecordTable table) {
		// Only a page already in the registry is moved; a page that is not registered is not
		// added.
		Vector registry = Mailbox.registry;
		if (registry != null && table != null) {
			synchronized (registry) {
				if (registry.removeElement(table)) registry.insertElementAt(table, 0);
			}
		}
	}

	/** @throws IndexOutOfBoundsException unless i is a row of this page */
	public final void checkIndex(int i) {
		// The bound is keyCount, the rows in use, not depth.
		if (i < 0 || i >= keyCount) throw new IndexOutOfBoundsException("row " + i);
	}

	public final int getSize() {
		return keyCount;
	}

	public final boolean isReady() {
		return ready;
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** Keeps the current row within the page. */
	public final void clampCurrentIndex() {
		// With keyCount 0 the current row becomes -1, the lowest value this keeps.
		if (currentIndex >= keyCount) currentIndex = keyCount - 1;
		if (currentIndex < -1) currentIndex = -1;
	}

	/** Tells the owner whether its page is on show. */
	public final void setOpen(boolean open) {
		if (owner != null) owner.opened = open;
	}

	public final int getState() {
		return state;
	}

	/** Records the way the page was left: towards the newer (true) or the older page. */
	public final void setDirection(boolean newer) {
		state = newer ? STATE_NEWER : STATE_OLDER;
	}

	/** {whether a previous (newer) page exists, whether a next (older) page exists} */
	public final boolean[] getPagingFlags() {
		return new boolean[] { previous != null, next != null };
	}

	/** Keeps this page in front of the registry while it is being viewed. */
	public final void keepInFront() {
		moveToFront(this);
	}

	/**
	 * Makes the next (true, older) or previous page the owner's current one. A neighbour not yet
	 * known is created empty, not ready and linked, so that it is fetched next.
	 */
	public final void loadPage(boolean older) {
		RecordTable page = older ? next : previous;
		// A missing neighbour is created with this page's depth and owner and linked both ways
		// before it is used.
		if (page == null) {
			page = new RecordTable(owner, depth, owner);
			if (older) {
				next = page;
				page.previous = this;
			} else {
				previous = page;
				page.next = this;
			}
			// The state records which side the new page is filled from: older for next, newer for
			// previous.
			page.state = older ? STATE_OLDER : STATE_NEWER;
		}
		// a page linked by the page reply is registered when it is first opened
		if (Mailbox.registry != null) {
			Mailbox.registry.removeElement(page);
			Mailbox.registry.insertElementAt(page, 0);
		}
		if (owner != null) {
			owner.current = page;
			// the owner's count of pages before the one shown
			if (older) {
				// The page index and the pages-before count move together by one per step, and
				// moveUp resets both to 0.
				Mailbox.incrementPageIndex(owner);
				Mailbox.incrementPagesBefore(owner);
			} else {
				Mailbox.decrementPageIndex(owner);
				Mailbox.decrementPagesBefore(owner);
			}
		}
	}

	/** Goes to the first (newest) page; false when this page is the first. */
	public final boolean moveUp() {
		RecordTable page = this;
		while (page.previous != null) page = page.previous;
		if (page == this) return false;
		moveToFront(page);
		if (owner != null) {
			owner.current = page;
			Mailbox.setPageIndex(owner, 0);
			Mailbox.resetPagesBefore(owner, 0);
		}
		return true;
	}

	/**
	 * Marks the page to be fetched again, towards the newer page when newer is set. With reload
	 * the page is no longer ready, with clear its rows are dropped.
	 */
	public final void markForRefetch(boolean newer, boolean reload, boolean clear) {
		// reset leaves ready and dirty as they were, so clearing alone keeps the page ready. Only
		// reload clears ready.
		if (clear) {
			RecordTable p = previous, n = next;
			Mailbox o = owner;
			reset();
			previous = p;
			next = n;
			owner = o;
		}
		if (reload) {
			ready = false;
			openAttempts = 0;
		}
		// Without newer the state becomes 0, which is neither paging state.
		state = newer ? STATE_NEWER : 0;
	}

	// Rows

	public final int indexOf(String uid) {
		Integer i;
		// A null or unknown uid gives -1, which every uid getter below turns into null.
		if (uid == null || (i = (Integer) keyIndex.get(uid)) == null) return -1;
		return i.intValue();
	}

	/** Registers uid at row idx; false when idx is outside the page. */
	public final synchronized boolean addKey(int idx, String uid) {
		// keyCount is not raised here. The caller must grow it, or the row stays outside
		// checkIndex, countSelected and removeMessage.
		if (idx < 0 || idx >= depth || uid == null) return false;
		uids[idx] = uid;
		keyIndex.put(uid, new Integer(idx));
		return true;
	}

	/** Removes the row of uid; the later rows move up by one. */
	public final synchronized void removeMessage(String uid) {
		int idx = indexOf(uid);
		if (idx < 0) return;
		MessageMeta meta = entries[idx];
		if (owner != null && meta != null) {
			// The owner's index loses the uid only when the row has an entry.
			Mailbox.getIndex(owner).remove(uid);
		}
		// Example: with keyCount 5 and idx 1, rows 2 to 4 move to rows 1 to 3 in every column, and
		// row 4 is then emptied.
		int last = keyCount - 1;
		for (int j = 0; j < textColumns.length; j++) shift(textColumns[j], idx, last);
		for (int j = 0; j < listColumns.length; j++) shift(listColumns[j], idx, last);
		for (int j = 0; j < flagColumns.length; j++) shift(flagColumns[j], idx, last);
		for (int j = 0; j < intColumns.length; j++) shift(intColumns[j], idx, last);
		for (int j = 0; j < shortColumns.length; j++) shift(shortColumns[j], idx, last);
		shift(entries, idx, last);
		shift(attachments, idx, last);
		shift(hasAttachments, idx, last);
		shift(selection, idx, last);
		// Flag, int and short cells of the old last row keep their copy. After the decrement they
		// lie beyond keyCount.
		if (last >= 0 && last < depth) {
			for (int j = 0; j < textColumns.length; j++) textColumns[j][last] = "";
			for (int j = 0; j < listColumns.length; j++) listColumns[j][last] = null;
			entries[last] = null;
			attachments[last] = null;
		}
		keyCount--;
		// Every row after idx now has a new number, so the index is rebuilt from the uid column
		// instead of being patched.
		keyIndex.clear();
		for (int i = 0; i < keyCount; i++) keyIndex.put(uids[i], new Integer(i));
		clampCurrentIndex();
	}

	private static void shift(Object column, int from, int last) {
		// The count copied is last - from: from 1 and last 4 copy three cells, and removing the
		// last row copies nothing.
		if (last > from) System.arraycopy(column, from + 1, column, from, last - from);
	}

	/**
	 * Sets the message entry of the row of uid: length and start of the body part held, text,
	 * flag, offset of the next part, the body, and whether it is complete and read.
	 */
	public final synchronized void putMessage(String uid, int length, int start, String text, boolean flag, int nextOffset, String body, boolean complete, boolean read) {
		int idx = indexOf(uid);
		if (idx < 0) return;
		MessageMeta meta = new MessageMeta(owner);
		meta.bodyLength = length;
		meta.partStart = start;
		meta.address = text;
		meta.hasAttachment = flag;
		// Holds the start of this part and the offset of the next part.
		meta.partOffsets = new int[] { start, nextOffset };
		meta.body = body;
		meta.parts = new Vector();
		meta.parts.addElement(body);
		meta.stored = complete;
		meta.read = read;
		meta.start = 0;
		meta.count = 1;
		// An incomplete body counts as one shown page out of two, so total stays above count until
		// more is fetched.
		meta.total = complete ? 1 : 2;
		meta.size = length;
		if (owner != null) {
			Mailbox.getIndex(owner).put(uid, meta);
		}
		entries[idx] = meta;
	}

	public final MessageMeta getEntry(String uid) {
		int i = indexOf(uid);
		return i < 0 ? null : entries[i];
	}

	public final String getId(int i) {
		// The bound is depth, not keyCount, so an unused row gives its stored cell ("" after reset
		// or removal) rather than null.
		return (i < 0 || i >= depth) ? null : uids[i];
	}

	public final String getValue(int i) {
		return (i < 0 || i >= depth) ? null : values[i];
	}

	public final String getValueFor(String uid) {
		return (String) objectAt(values, indexOf(uid));
	}

	public final String getSubjectFor(String uid) {
		return (String) objectAt(messageSubjects, indexOf(uid));
	}

	public final String getFromAddress(String uid) {
		return (String) objectAt(fromAddresses, indexOf(uid));
	}

	public final String getFromName(String uid) {
		return (String) objectAt(fromNames, indexOf(uid));
	}

	public final String getReplyTo(String uid) {
		return (String) objectAt(replyToAddresses, indexOf(uid));
	}

	public final String getDateFor(String uid) {
		return (String) objectAt(dates, indexOf(uid));
	}

	public final Vector getToAddresses(String uid) {
		return (Vector) objectAt(toAddresses, indexOf(uid));
	}

	public final Vector getCcAddresses(String uid) {
		return (Vector) objectAt(ccAddresses, indexOf(uid));
	}

	public final Vector getBccAddresses(String uid) {
		return (Vector) objectAt(bccAddresses, indexOf(uid));
	}

	public final Vector getAttachments(String uid) {
		return (Vector) objectAt(attachments, indexOf(uid));
	}

	public final void setRead(int i, boolean read) {
		setBoolAt(readFlags, i, read);
	}

	// Multi-selection

	public final void setSelected(int i, boolean value) {
		setBoolAt(selection, i, value);
	}

	public final void clearSelection() {
		// Clears every row up to depth, not only the rows in use.
		for (int i = 0; i < selection.length; i++) selection[i] = false;
		hasSelection = false;
	}

	public final int countSelected() {
		int n = 0;
		for (int i = 0; i < keyCount && i < selection.length; i++) {
			if (selection[i]) n++;
		}
		return n;
	}

	/** uids of the selected rows, or null when none is selected. */
	public final String[] getSelectedIds() {
		return selectedOf(uids);
	}

	/** server ids of the selected rows, or null when none is selected. */
	public final String[] getSelectedValues() {
		return selectedOf(values);
	}

	private String[] selectedOf(String[] column) {
		int n = countSelected();
		// setSelected never sets hasSelection. Unless a caller sets it, this returns null even
		// when rows are marked.
		if (!hasSelection || n == 0) return null;
		String[] result = new String[n];
		for (int i = 0, k = 0; i < keyCount && i < selection.length; i++) {
			if (selection[i]) result[k++] = column[i];
		}
		return result;
	}

	// Bounds-safe access to a column

	public final int intAt(int[] column, int i) {
		// Out-of-range rows and missing columns read as 0, null or false instead of throwing.
		return (column == null || i < 0 || i >= column.length) ? 0 : column[i];
	}

	public final Object objectAt(Object[] column, int i) {
		return (column == null || i < 0 || i >= column.length) ? null : column[i];
	}

	public final boolean flagAt(boolean[] column, int i) {
		return (column == null || i < 0 || i >= column.length) ? false : column[i];
	}

	public final void setBoolAt(boolean[] column, int i, boolean value) {
		// A write outside the column is ignored.
		if (column != null && i >= 0 && i < column.length) column[i] = value;
	}
}
