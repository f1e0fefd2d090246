package emailapp.compose;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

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
import emailapp.app.GatewayRun;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/**
 * Quick texts, the sync-mode form and the signature, as the screens of a signed-in account offer
 * them. The account signs in through the gateway stand-in.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignedInScreensTest extends GatewayRun {

    /**
     * This runs once, so all tests share alice's session and depend on the screen the previous
     * test leaves.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        // Each account has one Inbox message. A message ends at a line holding a single dot, and
        // carl is used only in d_.
        startGateway("account alice@gmail.com secret\nfolder Inbox\nmessage\nFrom: Bob <bob@example.com>\nTo: Alice <alice@gmail.com>\n"
                + "Date: 2026-12-10 09:00\nSubject: Hello\n\nHi\n.\naccount carl@gmail.com pw\nfolder Inbox\nmessage\n"
                + "From: Dora <dora@example.com>\nTo: Carl <carl@gmail.com>\nDate: 2026-12-10 10:00\nSubject: Tea\n\nTea?\n.\n");
        signIn("alice", "secret");
        assertTrue(texts(), shows("Bob"));
    }

    @AfterClass
    public static void stop() throws Exception {
        gw("stop");
    }

    /** What the client has sent the stand-in since record(). */
    static StringBuffer requests() {
        // This reads the gateway's field reflectively; record() swaps in a new buffer so a test
        // sees only requests made after it.
        return (StringBuffer) get(gateway, "requests");
    }

    static void record() throws Exception {
        set(gateway, "requests", new StringBuffer());
    }

    /** A new message (the list's "new message" request); returns its form. */
    static ComposeForm compose() throws Exception {
        // The message-list request passed in is where the form goes back to; (short) 4097 is
        // passed as given.
        AppController.instance.sendRequest(AppController.buildComposeRequest((short) 4097, null, AppController.buildMessageListRequest(null), false));
        return (ComposeForm) get(ui(), "composeForm");
    }

    static TextField body(ComposeForm c) throws Exception {
        return (TextField) get(c, "messageField");
    }

    @Test
    public void a_quickTextsAreEditedClearedAndInserted() throws Exception {
        ComposeForm c = compose();
        body(c).setString("Hi. ");
        // the body's Edit opens the quick texts
        c.commandAction((Command) get(c, "editMessageCommand"), (Item) body(c));
        ListScreen list = current();
        // Quick text rows are focused by their index text, "0" to "8".
        focus("0");
        Emulator.press(list, Localizer.getString(205)); // edit
        ((FormItem) current().getFirstItem()).setInputText("On my way");
        Emulator.press(current(), Localizer.getString(236));
        assertEquals("On my way", AccountConfig.getStoredQuickTexts()[0]);
        assertTrue(texts(), texts().contains("|1. On my way|"));
        focus("1");
        // The first press asks for confirmation and the second clears; a cleared slot stores
        // string 206, not null or "".
        Emulator.press(current(), Localizer.getString(209)); // clear, after its confirmation
        Emulator.press(current(), Localizer.getString(209));
        assertEquals(Localizer.getString(206), AccountConfig.getStoredQuickTexts()[1]);
        // an empty quick text inserts nothing
        focus("1");
        // Inserting a cleared slot must leave the body unchanged; the list is then opened again
        // for slot 0.
        Emulator.press(current(), Localizer.getString(180));
        assertEquals("Hi. ", body(c).getString());
        c.commandAction((Command) get(c, "editMessageCommand"), (Item) body(c));
        focus("0");
        Emulator.press(current(), Localizer.getString(180));
        // The quick text goes after the text already in the body.
        assertEquals("Hi. On my way", body(c).getString());
        // Back, after its confirmation, returns to the message list
        c.commandAction((Command) get(c, "backCommand"), (javax.microedition.lcdui.Displayable) null);
        Emulator.press(current(), Localizer.getString(232));
        assertTrue(texts(), shows("Bob"));
        // the list's key-2 command (194) offers them to reply with, as the message view's does; Cancel comes back
        Emulator.press(current(), Localizer.getString(194));
        assertTrue(texts(), texts().contains("|" + Localizer.getString(207) + "|"));
        Emulator.press(current(), Localizer.getString(215));
        assertTrue(texts(), shows("Bob"));
    }

    @Test
    public void b_syncModeIsToggled() throws Exception {
        // Field 19 of the selected account holds the mode; the form's last box shows "all" as
        // index 0.
        boolean all = "all".equals(AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 19));
        Emulator.press(current(), Localizer.getString(186));
        java.util.List<FormItem> boxes = boxes();
        FormItem choice = boxes.get(boxes.size() - 1);
        assertEquals(all ? 0 : 1, choice.getSelectedIndex());
        // Selecting the opposite of the stored mode makes the save always change it.
        choice.setChoiceStates(new boolean[] { !all, all });
        String mode = all ? "off" : "all";
        // If the gateway already held the target, the await below would pass with no request sent.
        assertNotEquals(mode, gw("profile", "alice@gmail.com", "notification", "answer"));
        Emulator.press(current(), Localizer.getString(146));
        // The mode is saved through the server, so the test waits for the gateway's profile to
        // change.
        assertTrue(Emulator.await(() -> mode.equals(gw("profile", "alice@gmail.com", "notification", "answer"))));
        // the reply leads back to the message list
        assertTrue(texts(), shows("Bob"));
    }

    @Test
    public void c_newMessageCarriesTheSignature() throws Exception {
        Emulator.press(current(), Localizer.getString(49));
        ListScreen form = current();
        FormItem box = null, text = null;
        // The signature checkbox is the page's only box, and the text field is the last form item
        // after it.
        for (emailapp.ui.Widget w = form.getFirstItem(); w != null; w = w.getNextItem())
            if (boxes().contains(w)) box = (FormItem) w;
            else if (w instanceof FormItem && box != null) text = (FormItem) w;
        box.setChoiceSelected(0, true);
        text.setInputText("-- Alice");
        Emulator.press(form, Localizer.getString(236));
        // The current entry's folder name serves as the account id for the signature lookups.
        String id = ui().mailClient.getCurrentEntry().getFolderName();
        assertEquals("-- Alice", AccountConfig.getAccountSignature(id));
        assertEquals(0, AccountConfig.getAccountSignatureMode(id));
        ComposeForm c = compose();
        assertTrue(((ChoiceGroup) get(c, "signatureItem")).isSelected(0));
        ((TextField) get(c, "toField")).setString("bob@example.com");
        ((TextField) get(c, "subjectField")).setString("Lunch");
        body(c).setString("At noon?");
        // Recording starts just before Send, so the match below concerns this message only.
        record();
        c.commandAction((Command) get(c, "sendCommand"), (javax.microedition.lcdui.Displayable) null);
        assertTrue(Emulator.await(() -> requests().indexOf("At noon?") >= 0));
        // The signature follows the body after one blank line.
        assertTrue(requests().toString(), requests().toString().contains("At noon?\n\n-- Alice"));
    }

    @Test
    public void cc_theListAskedForWhileAMessageIsWrittenComesBack() throws Exception {
        compose();
        // as a reply of the server (a page, a deletion) asks for it while the form is shown
        AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
        assertTrue(texts(), shows("Bob"));
        assertFalse(AppController.instance.isBusy());
    }

    @Test
    public void d_profileSetsTheAliasOfTheEditedAccount() throws Exception {
        // the Inbox's Accounts leads back to the accounts list, where carl is added and opened
        Emulator.press(current(), Localizer.getString(Localizer.LABEL_ACCOUNTS));
        assertTrue(Emulator.await(() -> AppController.instance.getScreenState() == 256));
        // Index -1 selects the Add Account row, so signIn creates carl instead of reopening alice.
        AccountConfig.setSelectedAccountIndex(-1); // the Add Account row
        signIn("carl", "pw");
        assertTrue(texts(), shows("Dora"));
        // alice's profile while carl is open, then while she is (leaving for the accounts list shut her session down)
        for (String name : new String[] { "Ally", "Al" }) {
            home();
            focus("alice");
            Emulator.press(current(), Localizer.getString(174)); // Edit: alice's account form
            Emulator.press(current(), Localizer.getString(174)); // its Edit: the profile sub-form
            ((FormItem) current().getLastItem()).setInputText(name);
            record();
            Emulator.press(current(), Localizer.getString(225)); // Save
            // under "Your settings have been saved." alice signs in again: her list follows
            FormItem bar = (FormItem) get(ui(), "progressItem");
            // Saving signs alice back in; her AccountView request shows that this happened.
            assertTrue(Emulator.await(() -> requests().indexOf("./AccountView") >= 0));
            // String 354 is still the progress bar's top text while she signs in.
            assertEquals(Localizer.getString(354), get(bar, "topText"));
            assertTrue(texts(), shows("Bob"));
            String id = ui().mailClient.getCurrentEntry().getFolderName();
            // The reopened account is alice's, and its display name is the alias just saved.
            assertEquals("alice", AccountConfig.getAccountField(AccountConfig.findAccountIndex(id), 5));
            assertEquals(name, ui().mailClient.getCurrentEntry().displayName);
            // compose's Contacts opens the picker
            ComposeForm c = compose();
            c.commandAction((Command) get(c, "selectToCommand"), (Item) get(c, "toField"));
            // The picker opens asynchronously; it is recognised by its MailScreen listener.
            assertTrue(Emulator.await(() -> get(current(), "screenListener") instanceof MailScreen));
        }
    }
}
