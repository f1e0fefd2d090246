package emailapp.mailbox;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;
import emailapp.store.KeyValueStore;

@RunWith(InEmulator.class)
public class MailboxTest {

    private static Vector list(String... items) {
        Vector v = new Vector();
        for (String s : items) v.addElement(s);
        return v;
    }

    /**
     * This fills every column of row i; keyCount is raised here, next to addKey.
     */
    private static void row(RecordTable t, int i, String uid, String subject, String body, Attachment att) {
        assertTrue(t.addKey(i, uid));
        t.keyCount++;
        t.subjects[i] = subject;
        t.fromAddresses[i] = uid + "@example.com";
        t.fromNames[i] = "Sender " + uid;
        t.toAddresses[i] = list("to1@example.com", "to2@example.com");
        t.toRecipientNames[i] = list("To One", "To Two");
        t.ccAddresses[i] = list("cc@example.com");
        t.ccRecipientNames[i] = list("Cc");
        // These sizes must match the To and Cc lists set above.
        t.toListSizes[i] = 2; // the sizes of the To and Cc lists
        t.ccListSizes[i] = 1;
        t.ccTruncated[i] = true;
        t.sendModes[i] = 3;
        t.itemStates[i] = 2;
        t.bccAddresses[i] = list("bcc@example.com");
        // An empty list, so an empty vector also has to round-trip.
        t.bccRecipientNames[i] = list();
        t.draftToAddresses[i] = list("x", "y");
        t.draftCcAddresses[i] = list("z");
        t.putMessage(uid, body.length(), 0, "", att != null, 0, body, true, false);
        if (att != null) {
            t.attachments[i] = list();
            t.attachments[i].addElement(att);
        }
    }

    @Test
    public void writtenPageReadsBackTheSame() throws Exception {
        KeyValueStore store = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
        String seq = "acct1\n0\nInbox";
        Mailbox box = new Mailbox("Inbox", "Inbox title", 10, false);
        RecordTable t = box.getCurrent();
        Attachment att = new Attachment();
        att.name = "a.txt";
        att.mimeType = "text/plain";
        att.content = "";
        att.type = "file";
        att.messageId = "m1";
        att.reference = "r1";
        att.size = 42;
        att.key = 7L;
        att.mimeId = 9L;
        // Non-ASCII characters in the body check the encoding both ways.
        row(t, 0, "u1", "Hello", "First body, é €", att);
        row(t, 1, "u2", "Again", "Second body", null);
        String[] uids = { "u1", "u2" };
        // persist and storeBodies both write while the store is open, and it is closed before
        // reading back.
        store.setOpen(true);
        box.persist(store, uids, false, seq, t);
        box.storeBodies(store, list(uids), false, false, seq, t);
        store.setOpen(false);

        // A box with a different name and label: retrieveAll must restore "Inbox" from the store.
        Mailbox back = new Mailbox("other", "other", 10, false);
        RecordTable r = back.getCurrent();
        assertTrue(back.retrieveAll(store, -1, true, seq, r));
        assertEquals("Inbox", back.label);
        assertEquals(2, r.keyCount);
        for (int i = 0; i < 2; i++) {
            assertEquals(uids[i], r.getId(i));
            assertEquals(i, r.indexOf(uids[i]));
            // Every column array is compared cell by cell, so a new column is checked without
            // editing this test.
            for (int c = 0; c < t.textColumns.length; c++) assertEquals(t.textColumns[c][i], r.textColumns[c][i]);
            for (int c = 0; c < t.listColumns.length; c++) assertEquals(t.listColumns[c][i], r.listColumns[c][i]);
            for (int c = 0; c < t.intColumns.length; c++) assertEquals(t.intColumns[c][i], r.intColumns[c][i]);
            for (int c = 0; c < t.flagColumns.length; c++) assertEquals(t.flagColumns[c][i], r.flagColumns[c][i]);
            assertEquals(2, r.itemStates[i]);
            assertEquals(t.getEntry(uids[i]).body, r.getEntry(uids[i]).body);
        }
        Vector atts = r.getAttachments("u1");
        assertEquals(1, atts.size());
        Attachment a = (Attachment) atts.elementAt(0);
        assertEquals("a.txt", a.name);
        assertEquals("text/plain", a.mimeType);
        assertEquals(42, a.size);
        assertEquals(7L, a.key);
        assertEquals(9L, a.mimeId);
        assertEquals("m1", a.messageId);
        // hasAttachments follows whether row() was given an attachment.
        assertTrue(r.hasAttachments[0]);
        assertFalse(r.hasAttachments[1]);
    }

    /** The folder list of an account whose server lists no folder: the drafts kept on the phone. */
    @Test
    public void draftsAloneMakeAFolderList() {
        MessageList folders = new MessageList(false);
        Mailbox drafts = new Mailbox("DRAFTS_MB_ID^###^\n", "Drafts", 10, false);
        folders.addEntry(drafts);
        // The first entry added to an empty list becomes the current one.
        assertSame(drafts, folders.getCurrent());
        assertArrayEquals(new String[] { "Drafts" }, folders.getKeys());
    }

    /** Keyed lists (id mode) offer every list but the current one. */
    @Test
    public void keyedListsOfferTheOthers() {
        MessageList lists = new MessageList(true);
        lists.putList("first", new Vector());
        lists.putList("second", new Vector());
        // The current list, the first one added, is left out of what is offered.
        Vector offered = lists.getVisibleEntries(true, true, true);
        assertEquals(1, offered.size());
        assertEquals("second", ((String[]) offered.elementAt(0))[MessageList.VALUE_INDEX]);
    }
}
