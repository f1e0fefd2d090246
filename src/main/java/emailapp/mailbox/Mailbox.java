package emailapp.mailbox;

import emailapp.store.KeyValueStore;
import emailapp.util.MailTextUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Mailbox state with its open folders, persisted to a record store.
 */
public final class Mailbox {

	// Folders in use, most recent first; capped at five entries.
	protected static Vector registry = null;

	// The folder most recently inserted.
	protected RecordTable current;

	private static int initialCapacity = 10;

	// Number of keys kept when compacting stored bodies.
	private static int maxRetained = 3;
	
	public boolean enabled;
	public boolean draft = false;
	public boolean dirty;
	public boolean visible = true;
	public boolean loaded = false;
	public boolean stale = true;

	private short level;
	
	public short flags;
	public boolean seen;
	public boolean answered;
	private boolean flagged;
	private boolean urgent;
	
	// The four flags above are saved as one packed string field.
	private static int FLAG_COUNT = 4;
	
	public String folderName;
	public String label;

	private String uid;

	// pageIndex and pagesBefore: the pages before (newer than) the one shown, 0 on the first page.
	private int pageIndex;

	private int pagesBefore;

	private boolean ready = false;

	// Headers by key.
	private Hashtable index;

	private int total;

	private int recent;

	public boolean changed;

	public boolean locked = false;

	public boolean busy = false;

	// The folder's page has been shown; the new-mail notice was for this folder; a reload and a
	// refresh were asked for.
	public boolean opened;
	public boolean notified;
	public boolean forceReload;
	public boolean forceRefresh;

	// Keys whose bodies are stored in the record store.
	private Vector storedBodyUids;

	public final synchronized void setUid(String luid) {
		uid = luid;
	}
	
	public final synchronized String getUid() {
		return uid;
	}

	public final RecordTable getCurrent() {
		return current;
	}

	/** Makes the page current without registering it again. */
	public final void setTable(RecordTable table) {
		// a step to a neighbour page moves the count of pages before the one shown
		int step = current == null ? 0 : table == current.next ? 1 : table == current.previous ? -1 : 0;
		pageIndex += step;
		pagesBefore += step;
		current = table;
	}

	/**
	 * Find the header by key from the cache.
	 * 
	 * @param key Key mapped to the header.
	 * @return Reference to the header or null.
	 */
	public final synchronized MessageMeta findHeader(String key) {
		if (index != null) return (MessageMeta)index.get(key);
		else return null;
	}

	/**
	 * Unregisters the folder from the registry and clears it.
	 * @param folder Stale folder to handle.
	 * @param successor Folder that becomes the owner's current one if the stale folder was current, or null.
	 */
	private static void unlink(RecordTable folder, RecordTable successor) {
		// Both neighbours are detached so no folder keeps a link to the removed one.
		if (folder.previous != null) {
			folder.previous.next = null;
			folder.previous = null;
		}
		if (folder.next != null) {
			folder.next.previous = null;
			folder.next = null;
		}
		// If the removed folder is its owner's current one, it is reset; with a null successor the
		// owner keeps pointing at that reset folder.
		if (folder.owner.current == folder) {
			folder.owner.current.reset();
			if (successor != null) folder.owner.current = successor;
		}
		folder.reset();
		// Removes the first matching entry; callers step their index back because the vector
		// shifts down.
		registry.removeElement(folder);
	}

	/**
	 * Removes the dirty folders, puts the folder at the top of the registry and links it to the current one.
	 * @param folder Folder to insert.
	 * @param previous True to link the folder before the current one, false to link it after.
	 */
	public final void insertFolder(RecordTable folder, boolean previous) {
		// The constructor sets changed to false before its own insertFolder call, so the initial
		// folder is not registered there.
		if (!changed) return;
		if (!enabled)	return;

		synchronized(this) {
			int folderIndex = registry.indexOf(folder);

			// Unregister all the stale folders.
			int n = registry.size();
			for (int i = 0; i < n; i++) {
				RecordTable stale = (RecordTable)registry.elementAt(i);
				// Every dirty folder leaves the registry before the new one goes in, so only dirty
				// folders are dropped here.
				if (stale.dirty) {
					unlink(stale, folder);
					// unlink removed element i, so step back to recheck the element that moved
					// into slot i, and shrink the bound to match.
					i--;
					n--;
				}
			}

			// Insert the folder in the cache registry.
			int existing = registry.indexOf(folder);
			// Once five folders are registered, adding a new one evicts the last entry, which is
			// the least recently inserted.
			if ((registry.size() >= 5) && (existing <= -1)) {
				RecordTable stale = (RecordTable)registry.elementAt(registry.size() - 1); // Last as most stale in the list
				unlink(stale, null);
			} else if (existing > -1) {
				// A folder already registered is taken out and then put back at the top, so it is
				// never listed twice.
				registry.removeElementAt(existing); // Remove older copy
			}

			// Put the folder in its new index location at the top.
			registry.insertElementAt(folder, 0);
		}

		// Links the new folder to the old current folder on one side only; the other link of each
		// folder is left unchanged.
		if ((current != null) && (folder != current)) {
			if (previous) {
				current.previous = folder;
				folder.next = current;
			} else {
				current.next = folder;
				folder.previous = current;
			}
		}
		current = folder;  // Set the current folder as the new one.
	}
	
	/**
	 * Unregisters all dirty folders.
	 * @param parent Folder that replaces a removed current one.
	 */
	public final void removeStale(RecordTable parent) {
		int n = registry.size();
		for (int i = 0; i < n; i++) {
			RecordTable stale = (RecordTable)registry.elementAt(i);
			if (stale.dirty) {
				unlink(stale, parent);
				i--;
				n--;
			}
		}
	}
	
	public Mailbox(String label, String folderName, int width, boolean draft) {
		this(label, "", folderName, (short)-23, (short)-23, true, false, false, false, 0, 0, width);
		// Set after the delegated constructor, so folder inserts during construction still ran
		// with enabled true.
		enabled = false;
		this.draft = draft;
		current.ready = true;
	}

	public Mailbox(String label, String uid, String folderName, short level, short flags, boolean seen, boolean answered, boolean flagged, boolean urgent, int total, int recent, int width) {
		// The registry is shared by all mailboxes and created on first use; after clearRegistry
		// the next constructor makes a new one.
		if (registry == null) registry = new Vector(1);
		
		enabled = true;
		changed = false;

		this.label = label;
		this.uid = uid;
		this.folderName = folderName;
		this.level = level;
		this.flags = flags;
		this.seen = seen;
		this.answered = answered;
		this.flagged = flagged;
		this.urgent = urgent;
		this.total = total;
		this.recent = recent;
		current = createFolder(width, this);
		current.reset();
		insertFolder(current, true);
		current.ready = false;
		current.dirty = false;
		
		if (index == null) index = new Hashtable(Mailbox.initialCapacity);
	}

	public static void clearRegistry() { registry = null; }
	
	/**
	 * Marks the mailbox changed and inserts the folder before the current one.
	 * @return The inserted folder.
	 */
	public final RecordTable addFolder(RecordTable subfolder) {
		changed = true;
		insertFolder(subfolder, true);
		return subfolder;
	}
	
	public static int registrySize() {
		if (registry != null) return registry.size();
		return 0;
	}
	
	public final int getPageIndex() { return pageIndex; }
	
	public final int getPagesBefore() { return pagesBefore; }

	/**
	 * Stores the bodies of the given keys, or removes them when remove is set, and updates the list of stored keys.
	 * @return Record keys of the stored bodies, or null for an empty list.
	 */
	public final Vector storeBodies(KeyValueStore store, Vector uids, boolean remove, boolean compact, String seq, RecordTable table) {
		if (uids == null) return null;
		if (uids.size() < 1) return null;
		
		if (compact && !remove) {
			// Keep only the newest keys
			if (uids.size() > Mailbox.maxRetained) {
				int excess = uids.size() - Mailbox.maxRetained;
				for (int i = 0; i < excess; i++) uids.removeElementAt(0);
			}
			
			if (storedBodyUids == null) loadUids(store, seq);
			// Remove the oldest stored bodies so that no more than maxRetained remain
			int deletions = 0;
			Vector oldestUids = null;
			// For example, 3 new keys and 2 already stored give 3 + 2 - 3 = 2, so the two oldest
			// stored keys are deleted.
			if (storedBodyUids != null) deletions = (uids.size() + storedBodyUids.size()) - Mailbox.maxRetained;
			if (deletions > 0) { 
				oldestUids = new Vector(deletions);
				for (int i = 0; i < deletions; i++) oldestUids.addElement(storedBodyUids.elementAt(i));
			}
			// The recursive call runs with remove set and compact clear, so it only deletes and
			// cannot recurse again.
			if (oldestUids != null) storeBodies(store, oldestUids, true, false, seq, table);
		}

		Vector bodyKeys = new Vector(1);
		Vector processed = new Vector(1);
		for (int i = 0; i < uids.size(); i++) {
			String key = (String)uids.elementAt(i);
			if (!MailTextUtils.isNullOrEmpty(key)) {
				// When remove is set, the body record is deleted, the header is marked not stored,
				// and the key is later removed from the stored key list.
				if (remove) {
					processed.addElement(key);
					
					MessageMeta meta = findHeader(key);
					if (meta != null) meta.stored = false;
					
					store.delete(bodyKey(key, seq));
				} else {
					// Keys with no entry in the table are skipped and are not added to the stored
					// key list.
					MessageMeta meta = table.getEntry(key);
					if (meta != null) {
						String names = "", mimeTypes = "", contents = "", sizes = "", keys = "", attachmentFlags = "", markedFlags = "", types = "", messageIds = "", references = "", mimeIds = "";
						// Attachment fields, one line per attachment
						Vector attachments = table.getAttachments(key);
						int n = 0;
						if (attachments != null) {
							n = attachments.size();
							for (int j = 0; j < n; j++) {
								Attachment attachment = (Attachment)attachments.elementAt(j);
								// Each attachment field builds one newline-separated line per
								// attachment. loadStoredBody splits the fields by line and needs equal
								// line counts.
								names += attachment.name;
								mimeTypes += attachment.mimeType;
								contents += attachment.content;
								sizes += Integer.toString(attachment.size);
								attachmentFlags += Integer.toString(attachment.flags);
								keys += Long.toString(attachment.key);
								markedFlags += flagsToString(new boolean[]{attachment.marked});
								types += attachment.type;
								messageIds += attachment.messageId;
								references += attachment.reference;
								mimeIds += attachment.mimeId;
								
								if (j < n) {
									names += '\n';
									mimeTypes += '\n';
									contents += '\n';
									sizes += '\n';
									attachmentFlags += '\n';
									keys += '\n';
									markedFlags += '\n';
									types += '\n';
									messageIds += '\n';
									references += '\n';
									mimeIds += '\n';
								}
							}
						}

						int row = table.indexOf(key);

						// 25 fields when the second lists are in use, else 22
						int fieldCount = 22;
						// Layout: 0 to 16 are the message and its attachments, 17 to 21 are the
						// first texts, lists and flag, and 22 to 24 are the second lists and flag.
						// loadStoredBody picks the layout from the length, 22 or 25.
						if (table.intAt(table.ccListSizes, row) > 0) {
							fieldCount += 3;
						}
						String[] fields = new String[fieldCount];
						fields[0] = Integer.toString(meta.bodyLength);
						fields[1] = Integer.toString(meta.partStart);
						fields[2] = meta.address;
						fields[3] = flagsToString(new boolean[]{meta.hasAttachment});
						// Only the second number is stored; with fewer than two numbers "0" is
						// written.
						if ((meta.partOffsets == null) || (meta.partOffsets.length < 2)) {
							fields[4] = "0";
						} else {
							fields[4] = Integer.toString(meta.partOffsets[1]);
						}
						fields[5] = meta.body;
						fields[6] = names;
						fields[7] = mimeTypes;
						fields[8] = contents;
						fields[9] = sizes;
						fields[10] = attachmentFlags;
						fields[11] = keys;
						fields[12] = markedFlags;
						fields[13] = types;
						fields[14] = messageIds;
						fields[15] = references;
						fields[16] = mimeIds;
						fields[17] = (String)table.objectAt(table.fromAddresses, row);
						fields[18] = (String)table.objectAt(table.fromNames, row);
						fields[19] = MailTextUtils.joinStrings(AccountConfig.toStringArray((Vector)table.objectAt(table.toAddresses, row)), ',', false);
						fields[20] = MailTextUtils.joinStrings(AccountConfig.toStringArray((Vector)table.objectAt(table.toRecipientNames, row)), ',', false);
						fields[21] = table.flagAt(table.toTruncated, row) ? "T" : "F";
						if (fieldCount == 25) {
							fields[22] = MailTextUtils.joinStrings(AccountConfig.toStringArray((Vector)table.objectAt(table.ccAddresses, row)), ',', false);
							fields[23] = MailTextUtils.joinStrings(AccountConfig.toStringArray((Vector)table.objectAt(table.ccRecipientNames, row)), ',', false);
							fields[24] = table.flagAt(table.ccTruncated, row) ? "T" : "F";
						}
						
						meta.stored = true;
						processed.addElement(key);
						String bodyRecordKey = bodyKey(key, seq);
						bodyKeys.addElement(bodyRecordKey);
						// The old record is deleted first, so putStrings writes a fresh record
						// under the key.
						store.delete(bodyRecordKey);
						store.putStrings(bodyRecordKey, fields);
					}
				}
			}
		}
		
		// processed holds only the keys actually processed, which are added to or removed from the
		// stored key list.
		updateUids(store, processed, remove, seq);
		
		return bodyKeys;
	}
	
	public final static String bodyKey(String key, String seq) {
		return seq + "-BODY" + ":" + key;
	}
	
	private static String uidsKey(String seq) {
		return seq + "_BODY_UIDS";
	}
	/**
	 * The newline keeps the sequence and the key apart in the record name.
	 */
	private static String scopedKey(String key, String seq) {
		return seq + "\n" + key;
	}
	
	/**
	 * Reads a stored body back into the table.
	 * @return False if no usable record exists.
	 */
	public final boolean loadStoredBody(KeyValueStore store, String key, String seq, RecordTable table) {
		String[] fields = loadRecord(store, bodyKey(key, seq));
		if (fields == null) return false;
		
		boolean processFlags = false;
		boolean processAttachments = false;
		// Only 22 or 25 fields restore attachments and flags. Any other length of at least 6, or
		// exactly 17, restores just the basic message.
		if ((fields.length == 22) || (fields.length == 25)) {
			processFlags = true;
			processAttachments = true;
		} else if ((fields.length != 17) && (fields.length < 6)) {
			return false;
		}

		MessageMeta meta = new MessageMeta(this);
		meta.bodyLength = Integer.parseInt(fields[0]);
		meta.partStart = Integer.parseInt(fields[1]);
		meta.address = fields[2];
		boolean[] messageFlags = stringToFlags(fields[3]);
		meta.hasAttachment = messageFlags[0];
		meta.parts = new Vector();
		meta.parts.addElement(fields[5]);
		
		table.putMessage(key, meta.bodyLength, meta.partStart, meta.address, meta.hasAttachment, Integer.parseInt(fields[4]), fields[5], true, true);
		int idx = table.indexOf(key);

		if (processAttachments && (!MailTextUtils.isNullOrEmpty(fields[6]))) {
			// All attachment fields must have the same number of lines.
			String[] names = MailTextUtils.splitString(fields[6], '\n', false);
			String[] mimeTypes = MailTextUtils.splitString(fields[7], '\n', false);
			String[] contents = MailTextUtils.splitString(fields[8], '\n', false);
			String[] sizes = MailTextUtils.splitString(fields[9], '\n', false);
			String[] attachmentFlags = MailTextUtils.splitString(fields[10], '\n', false);
			String[] keys = MailTextUtils.splitString(fields[11], '\n', false);
			String[] markedFlags = MailTextUtils.splitString(fields[12], '\n', false);
			String[] types = MailTextUtils.splitString(fields[13], '\n', false);
			String[] messageIds = MailTextUtils.splitString(fields[14], '\n', false);
			String[] references = MailTextUtils.splitString(fields[15], '\n', false);
			String[] mimeIds = MailTextUtils.splitString(fields[16], '\n', false);
			
			// The attachment list is cleared before it is refilled, so a failed consistency check
			// leaves it empty and hasAttachments false.
			table.hasAttachments[idx] = false;
			if (table.attachments[idx] == null) {
				table.attachments[idx] = new Vector();
			} else {
				table.attachments[idx].removeAllElements();
			}
			
			if ((names == null)
			|| (names.length != mimeTypes.length)
			|| (mimeTypes.length != contents.length)
			|| (contents.length != sizes.length)
			|| (sizes.length != attachmentFlags.length)
			|| (attachmentFlags.length != keys.length)
			|| (keys.length != markedFlags.length)
			|| (markedFlags.length != types.length)
			|| (types.length != messageIds.length)
			|| (messageIds.length != references.length)
			|| (references.length != mimeIds.length)) {
				System.out.println("ERROR RETREIVING ATTACHMENT INFO FROM RMS!");
			} else {
				int n = names.length;
				for (int j = 0; j < n; j++) {
					Attachment attachment = new Attachment();
					attachment.name = names[j];
					attachment.mimeType = mimeTypes[j];
					attachment.content = contents[j];
					attachment.size = Integer.parseInt(sizes[j]);
					attachment.flags = Integer.parseInt(attachmentFlags[j]);
					attachment.key = Long.parseLong(keys[j]);
					attachment.marked = stringToFlags(markedFlags[j])[0];
					attachment.type = types[j];
					attachment.messageId = messageIds[j];
					attachment.reference = references[j];
					attachment.mimeId = Long.parseLong(mimeIds[j]);
					table.attachments[idx].addElement(attachment);
					
				}
				if (n > 0) table.hasAttachments[idx] = true;
			}
		}

		if (processFlags) {
			int i = table.indexOf(key);
			table.fromAddresses[i] = fields[17];
			table.fromNames[i] = fields[18];
			
			String[] names;
			names = MailTextUtils.splitString(fields[19], ',', false);
			if (names == null) {
				table.toAddresses[i] = new Vector();
				// A missing list is stored as an empty vector with size -1. storeBodies then
				// writes 22 fields, because it adds the second lists only when their size is above
				// 0.
				table.toListSizes[i] = -1;
			} else {
				Vector values = new Vector(names.length);
				for (int j = 0; j < names.length; j++) values.addElement(names[j]);
				table.toAddresses[i] = values;
				table.toListSizes[i] = names.length;
			}

			names = MailTextUtils.splitString(fields[20], ',', false);
			if (names == null) {
				table.toRecipientNames[i] = new Vector();
			} else {
				Vector values = new Vector(names.length);
				for (int j = 0; j < names.length; j++) values.addElement(names[j]);
				table.toRecipientNames[i] = values;
			}
			
			table.toTruncated[i] = "T".equals(fields[21]);
			
			if (fields.length == 25) {
				names = MailTextUtils.splitString(fields[22], ',', false);
				if (names == null) {
					table.ccAddresses[i] = new Vector();
					table.ccListSizes[i] = -1;
				} else {
					Vector values = new Vector(names.length);
					for (int j = 0; j < names.length; j++) values.addElement(names[j]);
					table.ccAddresses[i] = values;
					table.ccListSizes[i] = names.length;
				}
				
				names = MailTextUtils.splitString(fields[23], ',', false);
				if (names == null) {
					table.ccRecipientNames[i] = new Vector();
				} else {
					Vector values = new Vector(names.length);
					for (int j = 0; j < names.length; j++) values.addElement(names[j]);
					table.ccRecipientNames[i] = values;
				}
		
				table.ccTruncated[i] = "T".equals(fields[24]);
			}
		}

		return true;
	}

	/**
	 * Each column group is written as its length followed by one value per column, in the order
	 * int, flag, text, list, short. readRecord reads in the same order, so both must change
	 * together.
	 */
	private static boolean writeRecord(DataOutputStream out, int i, RecordTable table) throws IOException {
		try {
			table.checkIndex(i);
		} catch (IndexOutOfBoundsException ex) { return false; }
		// Only expanded tables are written; false makes persist stop writing that row.
		if (!table.ready) return false;
		
		int n = 0;
		int m = 0;
		
		// Each column group is written as its length followed by the row's values
		int arrayDepth = table.intColumns.length;
		n = arrayDepth;
		out.writeInt(n);
		for (int j = 0; j < n; j++) out.writeInt(table.intColumns[j][i]);
		
		arrayDepth = table.flagColumns.length;
		n = arrayDepth;
		out.writeInt(n);
		for (int j = 0; j < n; j++) out.writeBoolean(table.flagColumns[j][i]);

		arrayDepth = table.textColumns.length;
		n = arrayDepth;
		out.writeInt(n);
		for (int j = 0; j < n; j++) out.writeUTF(table.textColumns[j][i]);
	
		arrayDepth = table.listColumns.length;
		n = arrayDepth;
		out.writeInt(n);
		for (int j = 0; j < n; j++) {
			Vector[] array = table.listColumns[j];
			if (array[i] == null) {
				// A null list is written as an empty string and is read back as an empty vector.
				out.writeUTF("");
			} else {
				m = array[i].size();
				String[] lines = new String[m];
				for (int k = 0; k < m; k++) lines[k] = (String)array[i].elementAt(k);
				out.writeUTF(MailTextUtils.joinStrings(lines, '\n', true));
			}
		}
		
		arrayDepth = table.shortColumns.length;
		n = arrayDepth;
		out.writeInt(n);
		for (int j = 0; j < n; j++) out.writeShort(table.shortColumns[j][i]);

		return true;
	}

	/**
	 * Saves the folder header and key list. When full is set, the records of the given keys are erased first;
	 * otherwise the rows of the given keys are saved as well.
	 */
	public final void persist(KeyValueStore store, String[] uids, boolean full, String sequence, RecordTable table) {
		if (uids == null) return;

		if (!table.ready || store == null || MailTextUtils.isNullOrEmpty(sequence)) return;

		int index = 0;
		
		// In full mode the records and rows of the given keys are removed, and persist returns
		// after saving the header, without writing any rows.
		if (full) {
			for (int i = 0; i < uids.length; i++) {
				if ((index = table.indexOf(uids[i])) > -1) {
					// Delete the record.
					store.delete(scopedKey(table.uids[index], sequence));

					table.removeMessage(uids[i]);
				}
			}
		}

		// Folder header
		final String[] headerEntry = new String[10];
		// The header has 10 fields, followed by the keys. restoreFolder reads the keys
		// starting at index 10 and needs at least 10 plus keyCount entries.
		headerEntry[0] = Integer.toString(table.depth);
		headerEntry[1] = Integer.toString(table.keyCount);
		headerEntry[2] = Integer.toString(level);
		headerEntry[3] = Integer.toString(flags);
		headerEntry[4] = Integer.toString(total);
		headerEntry[5] = Integer.toString(recent);
		boolean[] states = new boolean[Mailbox.FLAG_COUNT];
		states[0] = seen;
		states[1] = answered;
		states[2] = this.flagged;
		states[3] = this.urgent;
		headerEntry[6] = flagsToString(states);
		headerEntry[7] = folderName;
		headerEntry[8] = label;
		headerEntry[9] = uid;
		
		String key = sequence;
		deleteIfExists(store, key);
		store.putStrings(key, headerEntry);

		// The keys of the table follow the header
		String[] rowUids = new String[table.keyCount];
		int k = 0;
		// Empty key slots are skipped, and the loop stops once keyCount keys have been collected.
		for (int i = 0; (i < table.depth) && (k < table.keyCount); i++) {
			if (!MailTextUtils.isNullOrEmpty(table.uids[i])) {
				rowUids[k] = table.uids[i];
				k++;
			}
		}
		store.putStrings(key, rowUids);
		
		if (full) return;
		if (uids.length <= 0) return;
		
		// One record per key holding its row
		for (int i = 0; i < uids.length; i++) {
			if (!MailTextUtils.isNullOrEmpty(uids[i])) {
				if ((index = table.indexOf(uids[i])) > -1) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
					DataOutputStream os = new DataOutputStream(baos);
					
					// This loop covers only the one row at index.
					for (int j = index; j < (index+1); j++) {
						if (MailTextUtils.isNullOrEmpty(table.uids[j])) continue;
						try {
							if (!writeRecord(os, j, table)) break;
						} catch (Exception ex) {
							// A write error abandons the remaining keys, while a failed store
							// write below only skips the current key.
							return;
						}
					}

					try {
						os.flush();
						byte[] output = baos.toByteArray();
						os.close();
						// The per-key record name matches the one restoreFolder reads in
						// per-key mode.
						key = scopedKey(String.valueOf(table.uids[index]), sequence);
						if (!store.putBytes(key, output)) throw new IOException("OZM_Mailbox::persist, failed persisting");
					} catch (IOException ex) {
						// Go on with the next key
					}
				}
			}
		}
	}
	
	private static boolean readRecord(DataInputStream is, int i, RecordTable table) {
		try {
			table.checkIndex(i);
		} catch (IndexOutOfBoundsException ex) { return false; }
			
		try {
			int n = 0;
			int arrayDepth = 0;

			arrayDepth = is.readInt();
			// A record with more columns than the table is rejected. A record with fewer columns
			// is accepted: missing text and list columns are cleared, while missing int, flag and
			// short columns keep their old values.
			if (arrayDepth > table.intColumns.length) return false;
			n = arrayDepth;
			for (int j = 0; j < n; j++) table.intColumns[j][i] = is.readInt();
			
			arrayDepth = is.readInt();
			if (arrayDepth > table.flagColumns.length) return false;
			n = arrayDepth;
			for (int j = 0; j < n; j++) table.flagColumns[j][i] = is.readBoolean();
			
			arrayDepth = is.readInt();
			if (arrayDepth > table.textColumns.length) return false;
			n = arrayDepth;
			for (int j = 0; j < n; j++) table.textColumns[j][i] = is.readUTF();
			
			// Columns missing from the record become empty
			for (int j = n; j < table.textColumns.length; j++) table.textColumns[j][i] = "";
			
			arrayDepth = is.readInt();
			if (arrayDepth > table.listColumns.length) return false;
			n = arrayDepth;
			for (int j = 0; j < n; j++) {
				String[] lines;
				Vector nv = new Vector();
				if ((lines = MailTextUtils.splitString(is.readUTF(), '\n', false)) == null) {
					lines = new String[0];
				}
				for (int k = 0; k < lines.length; k++) nv.addElement(lines[k]);
				table.listColumns[j][i] = nv;
			}
			
			for (int j = n; j < table.listColumns.length; j++) table.listColumns[j][i] = new Vector();
			
			arrayDepth = is.readInt();
			if (arrayDepth > table.shortColumns.length) return false;
			n = arrayDepth;
			for (int j = 0; j < n; j++) table.shortColumns[j][i] = is.readShort();

			return true;
		} catch (EOFException ex) {
			return false;
		} catch (IOException ex) {
			return false;
		}
	}
	
	private void loadUids(KeyValueStore store, String seq) {
		storedBodyUids = AccountConfig.toVector(loadRecord(store, Mailbox.uidsKey(seq)));
	}
	
	/**
	 * Adds the keys to the stored key list, or removes them when remove is set, and saves the list.
	 */
	private void updateUids(KeyValueStore store, Vector uids, boolean remove, String seq) {
		if (uids.size() < 1) return;
		if (storedBodyUids == null) loadUids(store, seq);
		if (storedBodyUids == null) storedBodyUids = new Vector(1);
		
		if (remove) {
			// Removal drops one matching entry per key, and the add branch skips keys already
			// listed, so the list holds no duplicates.
			for (int i = 0; i < uids.size(); i++) storedBodyUids.removeElement(uids.elementAt(i));
		} else {
			for (int i = 0; i < uids.size(); i++) {
				int position = storedBodyUids.indexOf(uids.elementAt(i));
				if (position <= -1) storedBodyUids.addElement(uids.elementAt(i));
			}
		}
		
		// The stored list is always rewritten in full from memory.
		deleteIfExists(store, uidsKey(seq));
		store.putStrings(Mailbox.uidsKey(seq), AccountConfig.toStringArray(storedBodyUids));
	}

	/**
	 * Restores the folder header, the rows and the stored bodies.
	 * @param perKey True if each row has its own record, false for a single "ALL" record.
	 */
	private boolean restoreFolder(KeyValueStore recordStore, String seq, boolean perKey, RecordTable table) throws IOException {
		String[] headers = loadRecord(recordStore, seq);
		if (headers == null) {
			return false;
		} else if (headers.length < 10) {
			return false;
		}

		// These header indices must match the order persist writes them in.
		table.depth = Integer.parseInt(headers[0]);
		table.keyCount = Integer.parseInt(headers[1]);
		level = (short)Integer.parseInt(headers[2]);
		flags = (short)Integer.parseInt(headers[3]);
		total = Integer.parseInt(headers[4]);
		recent = Integer.parseInt(headers[5]);

		boolean[] states = stringToFlags(headers[6]);
		// A missing or wrong-length flag string leaves all four flags false.
		if ((states == null) || (states.length != Mailbox.FLAG_COUNT)) states = new boolean[Mailbox.FLAG_COUNT];
		seen = states[0];
		answered = states[1];
		flagged = states[2];
		urgent = states[3];
		
		label = headers[8];
		uid = headers[9];

		if (headers.length < (10 + table.keyCount)) return false;
		for (int i = 0; i < table.keyCount; i++) {
			String key = headers[i + 10];
			table.uids[i] = key;
			table.keyIndex.put(key, new Integer(i));
		}
		
		byte[][] rows;
		if (perKey) {
			rows = new byte[table.keyCount][];
		} else {
			rows = new byte[1][];
		}
		try {
			// Per-key mode reads one record per row. Otherwise a single "ALL" record holds every
			// row, one after another.
			for (int i = 0; i < (perKey ? table.keyCount : 1); i++) {
				rows[i] = recordStore.readBytes(scopedKey(perKey ? String.valueOf(table.uids[i]) : "ALL", seq));
				if (rows[i] == null || rows[i].length == 0) throw new IOException("OZM_Mailbox::retrieve, failed retrieving");
			}
		} catch (IOException ex) { }
			
		DataInputStream dis = null;
		if (!perKey) {
			ByteArrayInputStream bais = new ByteArrayInputStream(rows[0]);
			dis = new DataInputStream(bais);
		}

		try {
			for (int i = 0; i < table.keyCount; i++) {
				if (perKey) {
					ByteArrayInputStream bais = new ByteArrayInputStream(rows[i]);
					dis = new DataInputStream(bais);
				}
				try {
					// Reading stops at the first row that fails, leaving the later rows as they
					// were.
					if (!readRecord(dis, i, table)) break;
				} catch (IllegalArgumentException ex) { return false; }
				if (perKey) dis.close();
			}
			
			if (!perKey) dis.close();
		} catch (EOFException ex) {
			return false;
		}
		
		// Stored bodies are loaded after the rows so that loadStoredBody finds their keys in the
		// table.
		loadUids(recordStore, seq);

		for (int i = 0; i < storedBodyUids.size(); i++) {
			String key = (String)storedBodyUids.elementAt(i);
			if (MailTextUtils.isNullOrEmpty(key)) continue;
			loadStoredBody(recordStore, key, seq, table);
		}
		
		table.ready = true;
		return true;
	}

	public final boolean retrieveAll(KeyValueStore recordStore, int page, boolean full, String seq, RecordTable table) throws IOException {
		return restoreFolder(recordStore, seq, true, table);
	}
	
	/**
	 * Deletes the stored bodies, the stored key list and the folder record.
	 */
	public final void deleteFolderRecords(KeyValueStore recordStore, String seq) {

		loadUids(recordStore, seq);
		
		if (storedBodyUids != null) {
			for (int i = 0; i < storedBodyUids.size(); i++) {
				String key = (String)storedBodyUids.elementAt(i);
				if (!MailTextUtils.isNullOrEmpty(key)) {
					deleteIfExists(recordStore, bodyKey(key, seq));
				}
			}
		}
		deleteIfExists(recordStore, uidsKey(seq));
		deleteIfExists(recordStore, seq);
	}
	
	private static void deleteIfExists(KeyValueStore recordStore, String key) {
		if (recordStore.exists(key)) recordStore.delete(key);
	}

	private static String[] loadRecord(KeyValueStore recordStore, String key) {
		if ((recordStore == null) || (MailTextUtils.isNullOrEmpty(key))) return null;
		
		String[] values;
		if ((values = recordStore.readStrings(key)) == null) {
			return null;
		} else {
			return values;
		}
	}
	
	private static String flagsToString(boolean[] flags) {
		StringBuffer buffer = new StringBuffer();
		
		// An empty array gives null rather than an empty string.
		if (flags.length == 0) return null;
		
		for (int i = 0; i < flags.length; i++) buffer.append(flags[i] ? "T" : "F");
		return buffer.toString();
	}
	
	private static final boolean[] stringToFlags(String text) {
		// A null or empty string gives null, so callers that index the result need at least one
		// character.
		if (MailTextUtils.isNullOrEmpty(text)) return null;
		if (text.length() < 1) return null;

		boolean[] flags = new boolean[text.length()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = (text.charAt(i) == 'T');
		}
		
		return flags;
	}

	protected final RecordTable createFolder(int width, Mailbox mailbox) {
		return new RecordTable(this, width, mailbox);
	}
	
	static Hashtable getIndex(Mailbox mailbox){ return mailbox.index; }
	
	static int setPageIndex(Mailbox mailbox, int value){ return mailbox.pageIndex = value; }
	
	static int resetPagesBefore(Mailbox mailbox, int value){ return mailbox.pagesBefore = 0; }
	
	static int incrementPageIndex(Mailbox mailbox){ return mailbox.pageIndex++; }
	
	static int incrementPagesBefore(Mailbox mailbox){ return mailbox.pagesBefore++; }
	
	static int decrementPageIndex(Mailbox mailbox){ return mailbox.pageIndex--; }
	
	static int decrementPagesBefore(Mailbox mailbox){ return mailbox.pagesBefore--; }
	
	static int peekPageIndex(Mailbox mailbox){ return mailbox.pageIndex; }
	
	static boolean setReady(Mailbox mailbox, boolean value){ return mailbox.ready = value; }
	
	static boolean isReady(Mailbox mailbox){ return mailbox.ready; }
}
