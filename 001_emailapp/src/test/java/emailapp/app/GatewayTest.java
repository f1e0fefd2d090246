package emailapp.app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.boot.AppController;
import emailapp.compose.ComposeScreen2;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.RecordTable;
import emailapp.sync.DraftSyncer;
import emailapp.syncml.SyncMessage;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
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
public class GatewayTest {

    static final String USER = "alice@gmail.com";
    static final int LONG = 11;
    /** The stand-in, loaded by the host's class loader (not the MIDlet's): it is a server apart. */
    static Object gateway;
    static File data;

    @BeforeClass
    public static void startGateway() throws Exception {
        data = File.createTempFile("mailboxes", ".txt");
        data.deleteOnExit();
        StringBuilder b = new StringBuilder("profile term status accepted\nupgrade 9.9.9 http://127.0.0.1/new.jad\n"
                + "account " + USER + " secret\nfolder Inbox\n");
        for (int i = 1; i <= 12; i++) {
            b.append("message\nFrom: Sender ").append(i).append(" <s").append(i).append("@example.com>\nTo: Alice <")
                    .append(USER).append(">\nDate: 2026-12-").append(10 + i).append(" 09:00\nSubject: Subject ")
                    .append(i).append("\n\n");
            if (i == LONG) for (int j = 0; j < 80; j++) b.append("Line ").append(j).append(" of a long message body.\n");
            b.append(i == LONG ? "THE END" : "Body " + i).append("\n.\n");
        }
        b.append("folder Sent\nmessage seen\nFrom: Alice <" + USER + ">\nTo: Bob <bob@example.com>\n"
                + "Date: 2026-12-01 10:00\nSubject: Sent one\n\nHi Bob\n.\n");
        try (FileWriter w = new FileWriter(data)) {
            w.write(b.toString());
        }
        gateway = startGateway(0);
        assertTrue(Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen));
        pointGmailAt((Integer) gw("getPort"));
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        try {
            gw("stop");
        } catch (java.lang.reflect.InvocationTargetException stoppedByErrorsTest) {
            // already stopped
        }
    }

    static Object startGateway(int port) throws Exception {
        Class<?> c = Class.forName("gateway.Gateway", true, org.junit.Assert.class.getClassLoader());
        return c.getConstructor(String.class, int.class).newInstance(data.getPath(), port);
    }

    static Object gw(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : gateway.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(gateway, args);
        throw new NoSuchMethodException(method);
    }

    static boolean seen(int id) throws Exception {
        return (Boolean) gw("isSeen", USER, id);
    }

    static void pointGmailAt(int port) throws Exception {
        Field f = AccountConfig.class.getDeclaredField("providerSettings");
        f.setAccessible(true);
        for (String[] row : (String[][]) f.get(null)) {
            if ("8".equals(row[8])) row[1] = "http://127.0.0.1:" + port;
        }
    }

    static UIController ui() {
        return (UIController) AppController.instance;
    }

    static MailSyncScreen screens() throws Exception {
        return (MailSyncScreen) get(ui(), "screens");
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ListScreen current() {
        return (ListScreen) DisplayManager.getCurrent();
    }

    /** The texts the screen's items show, '|'-separated. */
    static String texts() throws Exception {
        StringBuilder b = new StringBuilder();
        Field parent = Widget.class.getDeclaredField("parent");
        parent.setAccessible(true);
        ListScreen screen = current();
        for (Widget w = screen == null ? null : screen.getFirstItem(); w != null; w = (Widget) parent.get(w)) {
            if (w instanceof FormItem) b.append('|').append(((FormItem) w).getText3());
            else if (w instanceof emailapp.ui.LinkField) b.append('|').append(((emailapp.ui.LinkField) w).getLabel());
            else b.append('|').append(w.getText());
        }
        return b.toString();
    }

    static boolean shows(String text) throws Exception {
        // lines of a wrapped text are items of their own
        for (int i = 0; i < 3; i++)
            if (Emulator.await(() -> current() != null && texts().replaceAll("[| ]", "").contains(text.replace(" ", "")))) return true;
        return false;
    }

    /** The sign-in form for a new Gmail account, filled in and sent. */
    static void signIn(String user, String password) throws Exception {
        ui().openMessage(8, null);
        ComposeScreen2 form = (ComposeScreen2) get(ui(), "accountSetup");
        if (current() != get(form, "form")) Emulator.press(current(), ListScreen.cmdOpen.getLabel()); // domain @gmail.com
        ((FormItem) get(form, "toField")).setText2(user);
        ((FormItem) get(form, "bodyField")).setText2(password);
        Emulator.press(current(), Localizer.lookupShorts(Localizer.slotCodeCapI));
    }

    static DraftSyncer client() throws Exception {
        return screens().getCurrentEntry();
    }

    static RecordTable page() throws Exception {
        return client().getCache().getCurrent().getCurrent();
    }

    static String subjects(RecordTable t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.getSize(); i++) b.append(t.ids[i]).append(';');
        return b.toString();
    }

    @Test
    public void a_addAccount() throws Exception {
        signIn("alice", "");
        assertTrue(texts(), shows(Localizer.getString(115)));
        signIn("alice", "wrong");
        assertTrue(texts(), shows(SyncMessage.describeStatus((short) 401)));
        assertEquals(0, AccountConfig.getAccountCount());
        signIn("alice", "secret");
        assertTrue(texts(), shows("Sender 12"));
        assertEquals(1, AccountConfig.getAccountCount());
        assertEquals(client().getFolderName(), AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 10));
        assertEquals("Subject 12;Subject 11;Subject 10;", subjects(page()).substring(0, 33));
    }

    @Test
    public void b_switchFolders() throws Exception {
        assertEquals("[Inbox, Sent]", java.util.Arrays.toString(client().getCache().getKeys()));
        // with one other folder, the list's folder command is named after it
        Emulator.press(current(), "Sent");
        assertTrue(texts(), shows("Alice"));
        assertEquals("Sent one;", subjects(page()));
        assertEquals("Sent", client().getCache().getCurrent().label);
        client().getCache().moveCursor(-1);
        AppController.instance.sendRequest(AppController.buildStringRequest(null));
        assertTrue(shows("Sender 12"));
    }

    @Test
    public void c_pagesAndReload() throws Exception {
        RecordTable first = page();
        assertEquals(10, first.getSize());
        assertTrue(first.getPagingFlags()[1]);
        // "Next Page" of the list: the older page, fetched after the first page's last message
        first.loadPage(true);
        AppController.instance.sendRequest(AppController.buildStringRequest(Localizer.getString(260)));
        assertTrue(texts(), shows("Sender 2"));
        assertEquals("Subject 2;Subject 1;", subjects(page()));
        assertFalse(page().getPagingFlags()[1]);
        // "Previous Page": back to the newer one
        page().loadPage(false);
        AppController.instance.sendRequest(AppController.buildStringRequest(Localizer.getString(260)));
        assertTrue(shows("Sender 12"));
        assertSame(first, page());
        // reload ("Refresh") shows mail that arrived meanwhile
        gw("deliver", USER, "Inbox", "New Sender <new@example.com>", "2026-12-30 08:00", "Brand new", "hello");
        page().expandTree(false, true, false);
        AppController.instance.sendRequest(AppController.buildStringRequest(Localizer.getString(259)));
        assertTrue(texts(), shows("New Sender"));
        assertEquals("Brand new;Subject 12;", subjects(page()).substring(0, 21));
    }

    @Test
    public void d_readMessage() throws Exception {
        RecordTable t = page();
        assertFalse(seen(LONG));
        // the list's row of the message, opened
        Field parent = Widget.class.getDeclaredField("parent");
        parent.setAccessible(true);
        for (Widget w = current().getFirstItem(); w != null; w = (Widget) parent.get(w))
            if (Integer.toString(t.indexOf(Integer.toString(LONG))).equals(w.getText())) current().setActiveItem(w);
        Emulator.press(current(), Localizer.getString(191)); // the row's first command, as its select key
        assertTrue(texts(), shows("Line 0 of a long"));
        assertFalse(texts().contains("THE END"));
        assertEquals(1536, t.getEntry(Integer.toString(LONG)).pieces[1]);
        assertTrue(Emulator.await(() -> seen(LONG)));
        // "more" until the end of the body
        for (int i = 0; i < 3 && !texts().contains("THE END"); i++) {
            int parts = t.getEntry(Integer.toString(LONG)).count;
            AppController.instance.sendRequest(AppController.buildShortRequest((short) 1, AppController.buildStringRequest(null)));
            Emulator.await(() -> t.getEntry(Integer.toString(LONG)).count > parts && texts().contains("Line"));
        }
        assertTrue(texts(), shows("THE END"));
        assertTrue(texts().contains("Line 79 of a long"));
        // next and previous message
        Emulator.press(current(), Localizer.getString(195));
        assertTrue(texts(), shows("Body 10"));
        Emulator.press(current(), Localizer.getString(196));
        assertTrue(texts(), shows("THE END"));
    }

    @Test
    public void e_requestsAroundSignIn() throws Exception {
        ui().showConnectionResult(false, "");
        assertTrue(Emulator.await(() -> "off".equals(gw("profile", USER, "notification", "answer"))));
        ui().showConnectionResult(true, "");
        assertTrue(Emulator.await(() -> "all".equals(gw("profile", USER, "notification", "answer"))));
        // the upgrade query: a version other than the running one is offered as a link
        screens().showSettings(true);
        assertTrue(texts(), shows(Localizer.getString(11)));
        assertEquals("http://127.0.0.1/new.jad", get(ui(), "pendingInput"));
        // the provider's terms are asked for before it is enabled; accepted ones only ask to enable
        ui().showDelayed(8, false);
        assertTrue(Emulator.await(() -> current() != null && current() == get(ui(), "selectionScreen")));
    }

    @Test
    public void z_errors() throws Exception {
        // a command of the reply fails: a folder the server does not have
        Mailbox gone = new Mailbox("Gone", "", "Gone", (short) 0, (short) 7, false, false, false, false, 0, 0, 10);
        screens().loadPage(true, 0, gone, "Gone", "", "", "");
        assertTrue(texts(), shows(SyncMessage.describeStatus((short) 404)));
        assertFalse(gone.getCurrent().isReady());
        // the error page ends the client; signing in again reuses the saved session
        screens().signIn(AccountConfig.getSelectedAccountIndex(), "secret", "", false, null);
        assertTrue(shows("Sender 12"));
        // a reply for another session: rejected
        int port = (Integer) gw("getPort");
        gw("stop");
        java.net.ServerSocket other = new java.net.ServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            byte[] r = ("<SyncML><SyncHdr><SessionID>another</SessionID></SyncHdr><SyncBody><Status><Data>200</Data></Status>"
                    + "<Results><Item><Data><Message id=\"99\" seen=\"false\"><Header><Subject>Not mine</Subject></Header></Message>"
                    + "</Data></Item></Results></SyncBody></SyncML>").getBytes();
            while (!other.isClosed()) {
                try (java.net.Socket s = other.accept()) {
                    java.io.InputStream in = s.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) head += (char) in.read();
                    int len = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                    for (int i = 0; i < len; i++) in.read();
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Encoding: identity\r\nContent-Length: " + r.length + "\r\n\r\n").getBytes());
                    s.getOutputStream().write(r);
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
        try {
            RecordTable t = page();
            t.expandTree(false, true, false);
            AppController.instance.sendRequest(AppController.buildStringRequest(Localizer.getString(259)));
            assertTrue(texts(), shows(Localizer.getString(96)));
            assertEquals(-1, t.indexOf("99"));
        } finally {
            other.close();
        }
    }
}
