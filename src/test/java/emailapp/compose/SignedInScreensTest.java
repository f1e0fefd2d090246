package emailapp.compose;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;


import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.syncml2.Compressor;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/**
 * Quick texts, the sync-mode form and the signature, as the screens of a signed-in account offer
 * them. The account signs in through the gateway stand-in, reached through a recorder of requests.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignedInScreensTest {

    static Object gateway;
    static java.net.ServerSocket recorder;
    static final Vector<String> requests = new Vector<>();

    @BeforeClass
    public static void signIn() throws Exception {
        File data = File.createTempFile("mailboxes", ".txt");
        data.deleteOnExit();
        try (FileWriter w = new FileWriter(data)) {
            w.write("account alice@gmail.com secret\nfolder Inbox\nmessage\nFrom: Bob <bob@example.com>\nTo: Alice <alice@gmail.com>\n"
                    + "Date: 2026-12-10 09:00\nSubject: Hello\n\nHi\n.\n");
        }
        // the gateway runs on the host's side (its HttpServer cannot be loaded by the MIDlet class loader)
        Class<?> g = Class.forName("gateway.Gateway", true, org.junit.Assert.class.getClassLoader());
        gateway = g.getConstructor(String.class, int.class).newInstance(data.getPath(), 0);
        int port = (Integer) g.getMethod("getPort").invoke(gateway);
        recorder = new java.net.ServerSocket(0, 16, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!recorder.isClosed()) {
                try (java.net.Socket s = recorder.accept()) {
                    java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
                    String line, path = in.readLine().split(" ")[1], enc = null;
                    int length = 0;
                    java.util.Map<String, String> headers = new java.util.HashMap<>();
                    while ((line = in.readLine()) != null && line.length() > 0) {
                        int c = line.indexOf(':');
                        headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                        if (line.toLowerCase().startsWith("content-encoding:")) enc = line.substring(17).trim();
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    requests.add(enc != null && enc.startsWith("x-ozmail-compress") ? Compressor.decompress(body) : new String(body, "UTF-8"));
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + path).openConnection();
                    c.setDoOutput(true);
                    headers.forEach((k, v) -> { if (!k.equalsIgnoreCase("Content-Length") && !k.equalsIgnoreCase("Host")) c.setRequestProperty(k, v); });
                    c.getOutputStream().write(body);
                    byte[] reply = c.getInputStream().readAllBytes();
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: " + c.getContentType() + "\r\nContent-Encoding: identity\r\nContent-Length: "
                            + reply.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    s.getOutputStream().write(reply);
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        assertTrue(Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen));
        Field f = AccountConfig.class.getDeclaredField("providerSettings");
        f.setAccessible(true);
        for (String[] row : (String[][]) f.get(null)) if ("8".equals(row[8])) row[1] = "http://127.0.0.1:" + recorder.getLocalPort();
        ui().openMessage(8, null);
        Object form = get(ui(), "accountSetup");
        SettingsTest.focusRow(current(), AccountConfig.gmailDomains[0]); // the domain picker comes first
        Emulator.press(current(), ListScreen.cmdOpen.getLabel());
        ((FormItem) get(form, "toField")).setText2("alice");
        ((FormItem) get(form, "bodyField")).setText2("secret");
        Emulator.press(current(), Localizer.lookupShorts(Localizer.slotCodeCapI));
        assertTrue(Emulator.await(() -> current() != null && AccountsTest.texts(current()).contains("|Bob")));
    }

    @AfterClass
    public static void stop() throws Exception {
        recorder.close();
        gateway.getClass().getMethod("stop").invoke(gateway);
    }

    static UIController ui() {
        return (UIController) AppController.instance;
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static ListScreen current() {
        return DisplayManager.getCurrent() instanceof ListScreen ? (ListScreen) DisplayManager.getCurrent() : null;
    }

    /** A new message (the list's "new message" request); returns its form. */
    static ComposeForm compose() throws Exception {
        AppController.instance.sendRequest(AppController.buildComplexRequest((short) 4097, null, AppController.buildStringRequest(null), false));
        return (ComposeForm) get(ui(), "attachments");
    }

    static TextField body(ComposeForm c) throws Exception {
        return (TextField) get(c, "subjectField");
    }

    @Test
    public void a_quickTextsAreEditedClearedAndInserted() throws Exception {
        ComposeForm c = compose();
        body(c).setString("Hi. ");
        // the body's Edit opens the quick texts
        c.commandAction((Command) get(c, "editCcCommand"), (Item) body(c));
        ListScreen list = current();
        AccountsTest.focus(list, "0");
        Emulator.press(list, Localizer.getString(205)); // edit
        ((FormItem) current().getFirstItem()).setText2("On my way");
        Emulator.press(current(), Localizer.getString(236));
        assertEquals("On my way", AccountConfig.getStoredQuickTexts()[0]);
        assertTrue(AccountsTest.texts(current()), AccountsTest.texts(current()).contains("|1. On my way|"));
        AccountsTest.focus(current(), "1");
        Emulator.press(current(), Localizer.getString(209)); // clear, after its confirmation
        Emulator.press(current(), Localizer.getString(209));
        assertEquals(Localizer.getString(206), AccountConfig.getStoredQuickTexts()[1]);
        // an empty quick text inserts nothing
        AccountsTest.focus(current(), "1");
        Emulator.press(current(), Localizer.getString(180));
        assertEquals("Hi. ", body(c).getString());
        c.commandAction((Command) get(c, "editCcCommand"), (Item) body(c));
        AccountsTest.focus(current(), "0");
        Emulator.press(current(), Localizer.getString(180));
        assertEquals("Hi. On my way", body(c).getString());
        // Back, after its confirmation, returns to the message list
        c.commandAction((Command) get(c, "backCommand"), (javax.microedition.lcdui.Displayable) null);
        Emulator.press(current(), Localizer.getString(232));
        assertTrue(Emulator.await(() -> current() != null && AccountsTest.texts(current()).contains("|Bob")));
        // the list's key-2 command (194) offers them to reply with, as the message view's does; Cancel comes back
        Emulator.press(current(), Localizer.getString(194));
        assertTrue(AccountsTest.texts(current()), AccountsTest.texts(current()).contains("|" + Localizer.getString(207) + "|"));
        Emulator.press(current(), Localizer.getString(215));
        assertTrue(Emulator.await(() -> current() != null && AccountsTest.texts(current()).contains("|Bob")));
    }

    @Test
    public void b_syncModeIsToggled() throws Exception {
        boolean all = "all".equals(AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 19));
        Emulator.press(current(), Localizer.getString(186));
        FormItem choice = null;
        for (emailapp.ui.Widget w = current().getFirstItem(); w != null; w = AccountsTest.next(w))
            if (w instanceof FormItem && SettingsTest.isChoice((FormItem) w)) choice = (FormItem) w;
        assertEquals(all ? 0 : 1, choice.getSelectedIndex());
        choice.setChoiceStates(new boolean[] { !all, all });
        requests.clear();
        Emulator.press(current(), Localizer.getString(146));
        String sent = "<Profile category=\"notification\"><ProfileEntry id=";
        assertTrue(Emulator.await(() -> requests.toString().contains(sent)));
        String mode = requests.toString().substring(requests.toString().lastIndexOf(sent) + sent.length());
        assertTrue(mode, mode.matches("(?s)[^>]*>" + (all ? "off" : "all") + "</ProfileEntry>.*"));
        // the reply leads back to the message list
        assertTrue(Emulator.await(() -> current() != null && AccountsTest.texts(current()).contains("|Bob")));
    }

    @Test
    public void c_newMessageCarriesTheSignature() throws Exception {
        Emulator.press(current(), Localizer.getString(49));
        ListScreen form = current();
        FormItem box = null, text = null;
        for (emailapp.ui.Widget w = form.getFirstItem(); w != null; w = AccountsTest.next(w))
            if (w instanceof FormItem && SettingsTest.isChoice((FormItem) w)) box = (FormItem) w;
            else if (w instanceof FormItem && box != null) text = (FormItem) w;
        box.setChoiceSelected(0, true);
        text.setText2("-- Alice");
        Emulator.press(form, Localizer.getString(236));
        String id = ui().screens.getCurrentEntry().getFolderName();
        assertEquals("-- Alice", AccountConfig.getAccountSecret(id));
        assertEquals(0, AccountConfig.getAccountSyncInterval(id));
        ComposeForm c = compose();
        assertTrue(((ChoiceGroup) get(c, "optionsItem")).isSelected(0));
        ((TextField) get(c, "toField")).setString("bob@example.com");
        ((TextField) get(c, "bodyField")).setString("Lunch");
        body(c).setString("At noon?");
        requests.clear();
        c.commandAction((Command) get(c, "sendCommand"), (javax.microedition.lcdui.Displayable) null);
        assertTrue(Emulator.await(() -> requests.toString().contains("At noon?")));
        assertTrue(requests.toString(), requests.toString().contains("At noon?\n\n-- Alice"));
    }

    @Test
    public void cc_theListAskedForWhileAMessageIsWrittenComesBack() throws Exception {
        compose();
        // as a reply of the server (a page, a deletion) asks for it while the form is shown
        AppController.instance.sendRequest(AppController.buildStringRequest(null));
        assertTrue(Emulator.await(() -> current() != null && AccountsTest.texts(current()).contains("|Bob")));
        assertFalse(AppController.instance.isBusy());
    }

    @Test
    public void d_profileSetsTheAlias() throws Exception {
        // the Inbox's Accounts leads back to the accounts list
        Emulator.press(current(), Localizer.getString(Localizer.LABEL_HELP));
        assertTrue(Emulator.await(() -> AppController.instance.getLevel() == 256));
        AccountsTest.focus(current(), "0");
        Emulator.press(current(), Localizer.getString(174)); // Edit: the account form
        Emulator.press(current(), Localizer.getString(174)); // its Edit: the profile sub-form
        FormItem alias = (FormItem) current().getLastItem();
        assertEquals("alice", alias.getText3());
        alias.setText2("Ally");
        requests.clear();
        Emulator.press(current(), Localizer.getString(225)); // Save
        assertEquals("Ally", ui().screens.getCurrentEntry().displayName);
        // under "Your settings have been saved." the account signs in again: its list follows
        assertTrue(Emulator.await(() -> current() != null && AccountsTest.texts(current()).contains("|Bob")));
        assertTrue(requests.toString(), requests.toString().contains("./AccountView"));
    }
}
