package emailapp.app;

import static emailapp.Emulator.*;

import java.io.File;
import java.io.FileWriter;

import emailapp.Emulator;
import emailapp.boot.AppController;
import emailapp.compose.AccountSetupScreen;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.RecordTable;
import emailapp.sync.DraftSyncer;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/**
 * What the tests of mail through the gateway share: the gateway stand-in on a loopback port with
 * the Gmail provider pointed at it, and the client's screens as a user reaches them. A test class
 * extends it and runs InEmulator (it is loaded by the client's class loader with the test).
 */
public abstract class GatewayRun {

    /** The stand-in, loaded by the host's class loader (not the MIDlet's): it is a server apart. */
    public static Object gateway;
    static File data;

    /** Starts the stand-in on a free port with the mailboxes text and points Gmail at it. */
    public static void startGateway(String mailboxes) throws Exception {
        data = File.createTempFile("mailboxes", ".txt");
        data.deleteOnExit();
        try (FileWriter w = new FileWriter(data)) {
            w.write(mailboxes);
        }
        gateway = startGateway(0);
        // The client's statics are touched next, so it must have shown a screen first.
        if (!await(() -> current() != null)) throw new IllegalStateException("client not started");
        pointGmailAt((Integer) gw("getPort"));
    }

    static Object startGateway(int port) throws Exception {
        Class<?> c = Class.forName("gateway.Gateway", true, org.junit.Assert.class.getClassLoader());
        return c.getConstructor(String.class, int.class).newInstance(data.getPath(), port);
    }

    public static Object gw(String method, Object... args) throws Exception {
        // Matches by name and argument count only; among overloads with the same count, whichever
        // getMethods lists first is called.
        for (java.lang.reflect.Method m : gateway.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(gateway, args);
        throw new NoSuchMethodException(method);
    }

    static void pointGmailAt(int port) throws Exception {
        for (String[] row : (String[][]) get(AccountConfig.class, "providerSettings")) {
            // The rows are changed in place, so the client's own table sees the new address.
            if ("8".equals(row[8]) || "27".equals(row[8])) row[1] = "http://127.0.0.1:" + port; // Gmail, and custom (POP3/IMAP) accounts
        }
    }

    public static UIController ui() {
        return (UIController) AppController.instance;
    }

    static MailSyncScreen mailClient() throws Exception {
        return (MailSyncScreen) get(ui(), "mailClient");
    }

    /** The sign-in form for a new Gmail account, filled in and sent. */
    public static void signIn(String user, String password) throws Exception {
        // 8 is the provider value matched in pointGmailAt.
        ui().openAccountForm(8, null);
        AccountSetupScreen form = (AccountSetupScreen) get(ui(), "accountSetup");
        // When the form is not yet shown a domain list comes first, and its Open leads to the
        // form.
        if (current() != get(form, "form")) Emulator.press(current(), ListScreen.cmdOpen.getLabel()); // domain @gmail.com
        ((FormItem) get(form, "userNameField")).setInputText(user);
        ((FormItem) get(form, "passwordField")).setInputText(password);
        Emulator.press(current(), Localizer.lookupShorts(Localizer.signInLabelIds));
    }

    /** No request is waiting for its reply (a reply is handled before its request leaves the queue). */
    static boolean quiet() throws Exception {
        return Emulator.await(() -> ((java.util.Vector<?>) get(emailapp.boot.AppController.sessionManager.transport, "pendingTransactions")).isEmpty());
    }

    static DraftSyncer client() throws Exception {
        return mailClient().getCurrentEntry();
    }

    static RecordTable page() throws Exception {
        return client().getCache().getCurrent().getCurrent();
    }

    /** Picks the folder in the list's folder chooser (shown by its folder or move command), as its Open does. */
    static void choose(String folder) throws Exception {
        // On failure the message shows the screen's texts.
        if (!shows(folder)) throw new AssertionError(texts());
        focus(folder);
        Emulator.press(current(), ListScreen.cmdOpen.getLabel());
    }

    static String subjects(RecordTable t) {
        StringBuilder b = new StringBuilder();
        // Each subject is followed by ';', so an empty table gives the empty string and a null
        // subject shows as "null".
        for (int i = 0; i < t.getSize(); i++) b.append(t.messageSubjects[i]).append(';');
        return b.toString();
    }
}
