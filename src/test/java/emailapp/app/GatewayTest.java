package emailapp.app;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.RecordTable;
import emailapp.syncml.SyncMessage;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * Mail through the gateway: the client, as its screens call it, against the gateway stand-in
 * started here on a loopback port. The Gmail provider (URL http://127.0.0.1, port 80, through
 * ProjectEnv 448) is pointed at that port in the running client's provider table, so the test
 * needs no port 80. The steps build on each other (sign in, folders, pages, message, profile).
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayTest extends GatewayRun {

    /**
     * The Inbox holds 12 messages so the list shows a full first page of 10 (Subject 12 to Subject
     * 3) and an older page of 2.
     */
    static final String USER = "alice@gmail.com";
    /**
     * Message 11 sits on the first page between 12 and 10, so its next and previous messages can
     * be opened from its view.
     */
    static final int LONG = 11;

    @BeforeClass
    public static void startGateway() throws Exception {
        StringBuilder b = new StringBuilder("profile term status accepted\nupgrade 9.9.9 http://127.0.0.1/new.jad\n"
                + "account " + USER + " secret\nfolder Inbox\n");
        // Message i is dated day 10 + i, so later numbers are newer and the list shows Subject 12
        // first.
        for (int i = 1; i <= 12; i++) {
            b.append("message\nFrom: Sender ").append(i).append(" <s").append(i).append("@example.com>\nTo: Alice <")
                    .append(USER).append(">\nDate: 2026-12-").append(10 + i).append(" 09:00\nSubject: Subject ")
                    .append(i).append("\n\n");
            // Only message 11 gets the 80 extra lines (31 or 32 characters each, 2,550 in all), so
            // its body does not fit in the part shown first.
            if (i == LONG) for (int j = 0; j < 80; j++) b.append("Line ").append(j).append(" of a long message body.\n");
            b.append(i == LONG ? "THE END" : "Body " + i).append("\n.\n");
        }
        // The Sent message is marked seen, so its row is drawn read (b_switchFolders checks
        // shownReadStates[0] == 1).
        b.append("folder Sent\nmessage seen\nFrom: Alice <" + USER + ">\nTo: Bob <bob@example.com>\n"
                + "Date: 2026-12-01 10:00\nSubject: Sent one\n\nHi Bob\n.\n");
        // The init wait comes first so the sync handler exists before it is disconnected.
        startGateway(b.toString());
        // delivered mail is also pushed to the client's listener (PushTest): closed here, no prompt comes between the steps
        ui().waitForInit();
        ((emailapp.net.NetworkHandler) get(ui(), "syncHandler")).disconnect(2, 3708);
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        // z_errors ends with the gateway stopped, so this stop fails through reflection as an
        // InvocationTargetException.
        try {
            gw("stop");
        } catch (java.lang.reflect.InvocationTargetException stoppedByErrorsTest) {
            // already stopped
        }
    }

    /**
     * Whether the gateway has flagged message id as read; ids are the message numbers of the
     * script.
     */
    static boolean seen(int id) throws Exception {
        return (Boolean) gw("isSeen", USER, id);
    }

    /** Focuses a paging item of the message list and chooses its command. */
    static void pageItem(String item, int label) throws Exception {
        // After the last page, bottomNextPageItem is null, so this is called only while the item
        // exists.
        current().setActiveItem((Widget) get(get(ui(), "mailList"), item));
        Emulator.press(current(), Localizer.getString(label));
    }

    @Test
    public void a_addAccount() throws Exception {
        signIn("alice", "");
        assertTrue(texts(), shows(Localizer.getString(115)));
        signIn("alice", "wrong");
        assertTrue(texts(), shows(SyncMessage.describeStatus((short) 401)));
        // Neither the empty nor the wrong password may create an account.
        assertEquals(0, AccountConfig.getAccountCount());
        signIn("alice", "secret");
        assertTrue(texts(), shows("Sender 12"));
        assertEquals(1, AccountConfig.getAccountCount());
        // The selected account's field 10 follows the folder the client is on.
        assertEquals(client().getFolderName(), AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 10));
        // The first three subjects of "Subject n;" are 11 characters each, so 33 characters cover
        // 12, 11 and 10.
        assertEquals("Subject 12;Subject 11;Subject 10;", subjects(page()).substring(0, 33));
    }

    @Test
    public void b_switchFolders() throws Exception {
        // Drafts is listed although the script names only Inbox and Sent.
        assertEquals("[Inbox, Drafts, Sent]", java.util.Arrays.toString(client().getCache().getKeys()));
        // the list's folder command: Cancel closes the chooser; then the folder
        Emulator.pressField(current(), get(ui(), "mailList"), "folderCommand");
        ListScreen chooser = current();
        Emulator.press(chooser, ListScreen.cmdCancel.getLabel());
        assertTrue(Emulator.await(() -> current() != chooser && shows("Sender 12")));
        Emulator.pressField(current(), get(ui(), "mailList"), "folderCommand");
        choose("Sent");
        assertTrue(texts(), shows("Alice"));
        assertEquals("Sent one;", subjects(page()));
        assertEquals(1, page().shownReadStates[0]); // seen: plain
        assertEquals("Sent", client().getCache().getCurrent().label);
        // Back on the Inbox so the next step starts from its first page.
        client().getCache().setMailbox(client().getCache().getFirstEntry());
        AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
        assertTrue(shows("Sender 12"));
    }

    @Test
    public void c_pagesAndReload() throws Exception {
        RecordTable first = page();
        assertEquals(10, first.getSize());
        // the list's "Next Page" item below the messages: the older page, fetched after the first page's last message
        pageItem("bottomNextPageItem", 230);
        assertTrue(texts(), shows("Sender 2"));
        assertEquals("Subject 2;Subject 1;", subjects(page()));
        // With 12 messages and pages of 10, the older page is the last one, so it has no Next Page
        // item.
        assertNull(get(get(ui(), "mailList"), "bottomNextPageItem"));
        // its "Previous Page" item above the messages: back to the newer one
        pageItem("topPreviousPageItem", 234);
        assertTrue(shows("Sender 12"));
        // Going back reuses the same table instead of building a new one.
        assertSame(first, page());
        // the Inbox's reload ("Check Mail"), from the older page: the first page shows mail that arrived meanwhile
        pageItem("bottomNextPageItem", 230);
        assertTrue(shows("Sender 2"));
        // Dated later than every scripted message, so it sorts to the top of the first page.
        gw("deliver", USER, "Inbox", "New Sender <new@example.com>", "2026-12-30 08:00", "Brand new", "hello");
        Emulator.press(current(), Localizer.getString(Localizer.LABEL_CHECK_MAIL));
        assertTrue(texts(), shows("New Sender"));
        assertSame(first, page());
        // "Brand new;" is 10 characters and "Subject 12;" 11, so 21 characters hold the two
        // newest.
        assertEquals("Brand new;Subject 12;", subjects(page()).substring(0, 21));
    }

    @Test
    public void d_readMessage() throws Exception {
        RecordTable t = page();
        // The row is looked up by message id, since ids and rows differ.
        int row = t.indexOf(Integer.toString(LONG));
        assertFalse(seen(LONG));
        // the list's row of the message, opened
        focus(Integer.toString(row));
        Emulator.press(current(), Localizer.getString(191)); // the row's first command, as its select key
        assertTrue(texts(), shows("Line 0 of a long"));
        assertFalse(texts().contains("THE END"));
        // The body is split into parts; the second part starts at offset 1536, before THE END.
        assertEquals(1536, t.getEntry(Integer.toString(LONG)).partOffsets[1]);
        assertTrue(Emulator.await(() -> seen(LONG)));
        assertEquals(1, t.shownReadStates[row]);
        assertTrue(texts(), shows("2026-12-21 09:00")); // its date
        // "more" until the end of the body
        for (int i = 0; i < 3 && !texts().contains("THE END"); i++) {
            int parts = t.getEntry(Integer.toString(LONG)).count;
            AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 1, AppController.buildMessageListRequest(null)));
            Emulator.await(() -> t.getEntry(Integer.toString(LONG)).count > parts && texts().contains("Line"));
        }
        assertTrue(texts(), shows("THE END"));
        assertTrue(texts().contains("Line 79 of a long"));
        // next and previous message
        Emulator.press(current(), Localizer.getString(195));
        assertTrue(texts(), shows("Body 10"));
        Emulator.press(current(), Localizer.getString(196));
        assertTrue(texts(), shows("THE END"));
        // back in the list, the row's Mark as Unread
        AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
        assertTrue(shows("Sender 12"));
        focus(Integer.toString(row));
        Emulator.press(current(), Localizer.getString(Localizer.LABEL_MARK_UNREAD));
        assertTrue(Emulator.await(() -> !seen(LONG)));
        // Leaves message 11 unread on the gateway and in the row.
        assertEquals(0, t.shownReadStates[row]);
    }

    @Test
    public void da_readInTwoFolders() throws Exception {
        // a message read in Sent, then one in the Inbox, while the client's store worker waits for the
        // folder lock (held as the list holds it while it is drawn): each is kept in its own folder
        Emulator.pressField(current(), get(ui(), "mailList"), "folderCommand");
        choose("Sent");
        assertTrue(texts(), shows("Alice"));
        focus("0");
        Emulator.press(current(), Localizer.getString(191));
        assertTrue(texts(), shows("Hi Bob"));
        Mailbox sent = client().getCache().getCurrent(), inbox = client().getCache().getFirstEntry();
        String id = page().getId(0);
        // The Sent message is not stored yet, so the later check shows the queued job stored it.
        assertFalse(client().containsEntry(sent, id));
        Thread worker = (Thread) get(client(), "worker");
        synchronized (emailapp.sync.DraftSyncer.globalLock) {
            client().enqueueCommand(2, new String[] { "" });
            // Both folders must be queued while the worker waits on the lock; otherwise it could
            // take the first before the second arrives and the jobs would not overlap.
            assertTrue(Emulator.await(() -> worker.getState() == Thread.State.BLOCKED));
            client().queueMailbox(sent, new java.util.Vector<Object>(java.util.Arrays.asList(id)));
            client().queueMailbox(inbox, new java.util.Vector<Object>(java.util.Arrays.asList(Integer.toString(LONG))));
        }
        // The entry read in Sent lands in Sent, not in the folder queued after it.
        assertTrue(Emulator.await(() -> client().containsEntry(sent, id)));
        // Back to the Inbox for the following steps.
        client().getCache().setMailbox(inbox);
        AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
        assertTrue(shows("Sender 12"));
    }

    @Test
    public void e_requestsAroundSignIn() throws Exception {
        ui().setAccountNotifications(false, "");
        // The gateway stores the choice as the profile's notification answer: "off" here, "all"
        // after turning it on.
        assertTrue(Emulator.await(() -> "off".equals(gw("profile", USER, "notification", "answer"))));
        assertTrue(quiet()); // its reply handled
        ui().setAccountNotifications(true, "");
        assertTrue(Emulator.await(() -> "all".equals(gw("profile", USER, "notification", "answer"))));
        assertTrue(quiet());
        // the upgrade query: a version other than the running one is offered as a link
        mailClient().checkForUpgrade(true);
        assertTrue(texts(), shows(Localizer.getString(11)));
        assertEquals("http://127.0.0.1/new.jad", get(ui(), "pendingUrl"));
        // the provider's terms are asked for before it is enabled; accepted ones only ask to enable
        ui().showDelayed(8, false);
        assertTrue(Emulator.await(() -> current() != null && current() == get(ui(), "selectionScreen")));
    }

    @Test
    public void z_errors() throws Exception {
        // a command of the reply fails: a folder the server does not have
        Mailbox gone = new Mailbox("Gone", "", "Gone", (short) 0, (short) 7, false, false, false, false, 0, 0, 10);
        // A folder missing from the script, so the gateway answers 404 and the page is never
        // marked ready.
        mailClient().loadPage(true, 0, gone, "Gone", "", "", "");
        assertTrue(texts(), shows(SyncMessage.describeStatus((short) 404)));
        assertFalse(gone.getCurrent().isReady());
        // the error page ends the client; a gateway started anew knows no session: the next open
        // is told it has expired, and the one after signs in again
        int port = (Integer) gw("getPort");
        gw("stop");
        gateway = startGateway(port);
        mailClient().signIn(AccountConfig.getSelectedAccountIndex(), "secret", "", false, null);
        assertTrue(texts(), shows(SyncMessage.describeStatus((short) 974)));
        mailClient().signIn(AccountConfig.getSelectedAccountIndex(), "secret", "", false, null);
        assertTrue(shows("Sender 12"));
        // a reply for another session: rejected
        gw("stop");
        // A plain socket on the same port answers every request with a reply whose SessionID
        // belongs to another session.
        java.net.ServerSocket other = new java.net.ServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            byte[] r = ("<SyncML><SyncHdr><SessionID>another</SessionID></SyncHdr><SyncBody><Status><Data>200</Data></Status>"
                    + "<Results><Item><Data><Message id=\"99\" seen=\"false\"><Header><Subject>Not mine</Subject></Header></Message>"
                    + "</Data></Item></Results></SyncBody></SyncML>").getBytes();
            // Once the socket is closed, accept throws, the catch ends that pass and the loop
            // stops.
            while (!other.isClosed()) {
                try (java.net.Socket s = other.accept()) {
                    java.io.InputStream in = s.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
                    // The pattern ignores case and spans lines; without a Content-Length, parseInt
                    // throws and only that connection is dropped.
                    int len = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                    // The request body is read to its end before the reply is written.
                    for (int i = 0; i < len; i++) in.read();
                    // The header's length is the byte count of the reply, which is ASCII only.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Encoding: identity\r\nContent-Length: " + r.length + "\r\n\r\n").getBytes());
                    s.getOutputStream().write(r);
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
        try {
            RecordTable t = page();
            // Marked for refetch so the list request goes to the socket instead of using the
            // stored page.
            t.markForRefetch(false, true, false);
            AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(259)));
            assertTrue(texts(), shows(Localizer.getString(96)));
            // Message 99 of the other session never enters the table.
            assertEquals(-1, t.indexOf("99"));
        } finally {
            // Closed even when an assert fails, so the thread ends and the port is freed.
            other.close();
        }
    }
}
