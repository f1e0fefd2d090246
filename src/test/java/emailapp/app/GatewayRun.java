package emailapp.app;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import emailapp.Emulator;
import emailapp.boot.AppController;
import emailapp.compose.ComposeScreen2;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.RecordTable;
import emailapp.sync.DraftSyncer;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * What the tests of mail through the gateway share: the gateway stand-in on a loopback port with
 * the Gmail provider pointed at it, and the client's screens as a user reaches them. A test class
 * extends it and runs InEmulator (it is loaded by the client's class loader with the test).
 */
public abstract class GatewayRun {

    /** The stand-in, loaded by the host's class loader (not the MIDlet's): it is a server apart. */
    static Object gateway;
    static File data;

    /** Starts the stand-in on a free port with the mailboxes text and points Gmail at it. */
    static void startGateway(String mailboxes) throws Exception {
        data = File.createTempFile("mailboxes", ".txt");
        data.deleteOnExit();
        try (FileWriter w = new FileWriter(data)) {
            w.write(mailboxes);
        }
        gateway = startGateway(0);
        if (!Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen)) throw new IllegalStateException("client not started");
        pointGmailAt((Integer) gw("getPort"));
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

    static void pointGmailAt(int port) throws Exception {
        Field f = AccountConfig.class.getDeclaredField("providerSettings");
        f.setAccessible(true);
        for (String[] row : (String[][]) f.get(null)) {
            if ("8".equals(row[8]) || "27".equals(row[8])) row[1] = "http://127.0.0.1:" + port; // Gmail, and custom (POP3/IMAP) accounts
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

    /** Picks the folder in the list's folder chooser (shown by its folder or move command), as its Open does. */
    static void choose(String folder) throws Exception {
        if (!shows(folder)) throw new AssertionError(texts());
        Field parent = Widget.class.getDeclaredField("parent");
        parent.setAccessible(true);
        for (Widget w = current().getFirstItem(); w != null; w = (Widget) parent.get(w))
            if (folder.equals(w.getText())) current().setActiveItem(w);
        Emulator.press(current(), ListScreen.cmdOpen.getLabel());
    }

    static String subjects(RecordTable t) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.getSize(); i++) b.append(t.ids[i]).append(';');
        return b.toString();
    }
}
