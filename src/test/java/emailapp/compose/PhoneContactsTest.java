package emailapp.compose;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.sync.DraftSyncer;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/** The phone's contacts (JSR-75 PIM) in the compose picker and "save to phone contacts". */
@RunWith(PhoneContactsTest.WithContacts.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneContactsTest {

    /** Starts the client with a contacts file: two contacts share an address, one has none, 13 have one. */
    public static class WithContacts extends InEmulator {
        public WithContacts(Class<?> test) throws Exception {
            super(Emulator.withProperties(test, "pim.contacts", contactsFile(CONTACTS)));
        }
    }

    static final String CONTACTS = "Zoe Zimmer\tzoe@example.com\t555-0101\nAnn Archer\tann@example.com\t555-0102\n"
            + "No Mail\t\t555-0103\nAnnie\tann@example.com\nMax Moor\tmax1@example.com\nMax Moor\tmax2@example.com\n"
            + "Max Moor\tmax3@example.com\nMax Moor\tmax4@example.com\nMax Moor\tmax5@example.com\nMax Moor\tmax6@example.com\n"
            + "Max Moor\tmax7@example.com\nMax Moor\tmax8@example.com\nMax Moor\tmax9@example.com\n"
            + "Max Moor\tmax10@example.com\nMax Moor\tmax11@example.com\n";

    /**
     * A file that outlives the test only until the JVM exits.
     */
    static String contactsFile(String lines) throws Exception {
        File f = File.createTempFile("contacts", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    static List<String> fileLines() throws Exception {
        // The file the running client reads, as named by the system property.
        return Files.readAllLines(new File(System.getProperty("pim.contacts")).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void pickerInComposeListsPhoneContactsFiltersAndInserts() throws Exception {
        // the class's contacts, whatever the tests before saved: the file, the stand-in's and the client's copies of it
        Files.write(new File(System.getProperty("pim.contacts")).toPath(), CONTACTS.getBytes(StandardCharsets.UTF_8));
        set(Class.forName("javax.microedition.pim.ContactFile"), "records", null);
        UIController.restartBackground(false);
        // 11 recipients, one more than ten, so the eleventh row is checked as well.
        String[] sent = new String[11];
        for (int i = 0; i < sent.length; i++) sent[i] = "sam" + i + "@example.com";
        ComposeForm compose = openCompose(sent);
        TextField to = (TextField) get(compose, "toField");
        ListScreen picker = openPicker(compose), recent = picker;
        // recently used recipients (without names) shown first, the eleventh too
        assertTrue(Emulator.await(() -> rows(recent).size() == 11));
        // Row 10 equals row 0 with sam0 turned into sam10, so both show the same label.
        assertEquals(rows(picker).get(0).replace("sam0", "sam10"), rows(picker).get(10)); // "(no name)" too
        MailScreen lists = (MailScreen) get(picker, "screenListener");
        FormItem groups = (FormItem) get(lists, "contactListTabs");
        groups.setImageIndex((short) 2); // the phone contacts (203)
        lists.onSelect(groups);
        ListScreen phone = picker = current();
        // sorted by name, each address once, none without one, the rows after the tenth added while the list is shown
        assertTrue(Emulator.await(() -> rows(phone).size() == 13));
        // "Ann Archer" sorts before "Annie" (' ' before 'i'), so the shared address is listed
        // under Ann Archer.
        assertEquals("Ann Archer <ann@example.com>", rows(picker).get(0));
        assertEquals("Zoe Zimmer <zoe@example.com>", rows(picker).get(12));

        FormItem filter = (FormItem) get(lists, "filterField");
        filter.setInputText("zo");
        lists.onCommand((Command) get(lists, "filterCommand"), filter, picker);
        Widget zoe = picker.getFocusedItem();
        // Filtering on "zo" focuses Zoe's row.
        assertEquals("zoe@example.com", zoe.getTag());
        lists.onCommand((Command) get(lists, "selectCommand"), zoe, picker);
        assertTrue(Emulator.await(() -> to.getString().indexOf("zoe@example.com") >= 0));
        // a key on the form once the host has made the switches it queued (the form was shown twice, so
        // hidden after it was shown, and the host's event thread died on the key)
        Display display = Display.getDisplay(AppController.midlet);
        boolean[] done = new boolean[2];
        // Nested calls: the inner one runs only after whatever the outer round queued, so the
        // queued switches are done.
        display.callSerially(() -> display.callSerially(() -> done[0] = true));
        assertTrue(Emulator.await(() -> done[0]));
        // The class is loaded through Display's class loader, the same way the keypad reaches it.
        Class.forName("org.microemu.DisplayAccess", false, Display.class.getClassLoader()) // the host's, as the keypad calls it
                .getMethod("keyPressed", int.class).invoke(get(display, "accessor"), Canvas.KEY_NUM1);
        display.callSerially(() -> done[1] = true);
        // This later serial call runs only if the event thread outlived the key.
        assertTrue(Emulator.await(() -> done[1]));
    }

    @Test
    public void addsASenderAsANewContactOnlyOnce() throws Exception {
        // The first test restarted the background; it must end before the contacts file is written
        // again.
        assertTrue(Emulator.await(() -> !UIController.isBackgroundAlive()));
        saveToPhoneContacts("Bob Baker", "bob@example.com");
        assertTrue(fileLines().contains("Bob Baker\tbob@example.com\t"));
        assertEquals(1, countAddress("bob@example.com"));

        saveToPhoneContacts("Bob Baker", "bob@example.com");
        ListScreen confirm = current(); // "already there": replace or keep
        ItemCallback picker = (ItemCallback) get(confirm, "screenListener");
        picker.onCommand((Command) get(picker, "replaceCommand"), null, confirm);
        // 15 lines plus Bob once: replacing did not add a second line.
        assertEquals(16, fileLines().size());
        assertEquals(1, countAddress("bob@example.com"));
    }

    @Test
    public void givesAnAddressToAContactThatHasNone() throws Exception {
        assertTrue(Emulator.await(() -> !UIController.isBackgroundAlive()));
        AppController.instance.sendRequest(AppController.buildContactPickerRequest("Noam", "noam@example.com",
                AppController.buildMessageListRequest(null)));
        ListScreen list = current();
        RecipientPicker picker = (RecipientPicker) get(list, "screenListener");
        Widget noMail = focus("No Mail");
        picker.onCommand((Command) get(picker, "selectCommand"), noMail, list);
        ListScreen confirm = current();
        assertNotSame(list, confirm);
        picker.onCommand((Command) get(picker, "replaceCommand"), null, confirm);
        // The contact keeps its name and phone and gains the address.
        assertTrue(fileLines().contains("No Mail\tnoam@example.com\t555-0103"));
    }

    @Test
    public void keepsTheEntryOfAContactNoLongerOnThePhone() throws Exception {
        assertTrue(Emulator.await(() -> !UIController.isBackgroundAlive()));
        // the phone's contacts app renames Zoe Zimmer after the client has read the contacts
        List<String> lines = fileLines();
        // Renamed only in the file, with the cache cleared after, so the picker works from entries
        // read before.
        lines.replaceAll(l -> l.replace("Zoe Zimmer\t", "Zoe Young\t"));
        Files.write(new File(System.getProperty("pim.contacts")).toPath(), lines, StandardCharsets.UTF_8);
        set(Class.forName("javax.microedition.pim.ContactFile"), "records", null);
        AppController.instance.sendRequest(AppController.buildContactPickerRequest("Nina", "nina@example.com",
                AppController.buildMessageListRequest(null)));
        ListScreen list = current();
        RecipientPicker picker = (RecipientPicker) get(list, "screenListener");
        // The picker still offers the old name, from its cached entries.
        picker.onCommand((Command) get(picker, "selectCommand"), focus("Zoe Zimmer"), list);
        ListScreen confirm = current();
        assertNotSame(list, confirm);
        picker.onCommand((Command) get(picker, "replaceCommand"), null, confirm);
        // nothing was saved: the cached entry keeps its address
        assertFalse(fileLines().toString(), fileLines().toString().contains("nina@example.com"));
        assertEquals(0, countAddress("nina@example.com"));
        assertEquals(1, countAddress("zoe@example.com"));
    }

    /** The request the message list and the message view send for "save to phone contacts". */
    static void saveToPhoneContacts(String name, String address) throws Exception {
        Object back = DisplayManager.getCurrent();
        AppController.instance.sendRequest(AppController.buildContactPickerRequest(name, address, AppController.buildMessageListRequest(null)));
        ListScreen list = current();
        assertNotSame(back, list);
        RecipientPicker picker = (RecipientPicker) get(list, "screenListener");
        // The same third item NoPhoneContactsTest selects.
        picker.onCommand((Command) get(picker, "selectCommand"), list.getFirstItem().getNextItem().getNextItem(), list);
        ListScreen form = current();
        assertNotSame(list, form);
        assertEquals(name, ((FormItem) get(picker, "contactNameField")).getInputText());
        picker.onCommand((Command) get(picker, "saveContactCommand"), form.getFocusedItem(), form);
    }

    /** The To picker of the compose screen. */
    static ListScreen openPicker(ComposeForm compose) throws Exception {
        compose.commandAction((Command) get(compose, "selectToCommand"), (TextField) get(compose, "toField"));
        assertTrue(Emulator.await(() -> current() != null && get(current(), "screenListener") instanceof MailScreen));
        return current();
    }

    /**
     * A new message of an account as sign-in stores it, with its inbox as the folder list gives it
     * and the recipients of messages sent before.
     */
    static ComposeForm openCompose(String... sent) throws Exception {
        UIController ui = (UIController) AppController.instance;
        // Each call adds an account; the returned index is the one selected.
        int index = AccountConfig.createAccount(8, "me@gmail.com", "me", "secret", true, "me@gmail.com", "Me", -1, "", "",
                "", false);
        AccountConfig.setSelectedAccountIndex(index);
        // the selected account's client, as sign-in makes it (without asking a server)
        Method client = emailapp.app.MailSyncScreen.class.getDeclaredMethod("currentClient");
        client.setAccessible(true);
        DraftSyncer account = (DraftSyncer) client.invoke(get(ui, "mailClient"));
        assertSame(account, ((emailapp.app.MailScreen) get(ui, "mailClient")).getCurrentEntry());
        MessageList folders = new MessageList(false);
        folders.addEntry(new Mailbox("0", "", "", (short) 0, (short) 0, true, false, false, false, 0, 0, 10));
        account.setCache(folders);
        // The sent records are set only once the account has some, and these then replace them.
        assertTrue(Emulator.await(() -> account.getSentRecords() != null));
        account.setSentRecords(sent);
        AppController.instance.sendRequest(AppController.buildComposeRequest((short) 4097, null,
                AppController.buildMessageListRequest(null), false));
        assertTrue(Emulator.await(() -> get(ui, "composeForm") != null));
        return (ComposeForm) get(ui, "composeForm");
    }

    static int countAddress(String address) {
        int n = 0;
        // Counts matching entries, so 0 and duplicates both show.
        for (Object e : RecipientPicker.getValidEntries()) n += address.equals(get(e, "address")) ? 1 : 0;
        return n;
    }

    static List<String> rows(ListScreen screen) {
        List<String> rows = new ArrayList<>();
        for (Widget w = screen.getFirstItem(); w != null; w = w.getNextItem()) {
            // Only kind-9 items whose tag has an '@' after its first character; each row reads
            // "text <tag>".
            if (w instanceof FormItem && w.getKind() == 9 && w.getTag() != null && w.getTag().indexOf('@') > 0) {
                rows.add(((FormItem) w).getInputText() + " <" + w.getTag() + ">");
            }
        }
        return rows;
    }
}
