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
import emailapp.compose.ComposeForm;
import emailapp.lang.Localizer;
import emailapp.mailbox.RecordTable;
import emailapp.syncml.SyncMessage;
import emailapp.ui.DisplayManager;
import emailapp.ui.ListScreen;

/**
 * The client's mail jobs through the gateway stand-in: sending (new, reply, reply-all, forward),
 * drafts, deleting and moving, each started as its screen starts it. Steps build on each other.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailJobsTest extends GatewayRun {

    static final String USER = "alice@gmail.com";

    @BeforeClass
    public static void start() throws Exception {
        // Alice's Inbox has messages 1 to 7 and Plans; Bob and Carol get accounts so delivery to
        // them can be checked.
        StringBuilder b = new StringBuilder("profile term status accepted\naccount " + USER + " secret\nfolder Inbox\n");
        // The day is "0" + i, so this holds only while i stays at most 9.
        for (int i = 1; i <= 7; i++)
            b.append("message\nFrom: Sender " + i + " <s" + i + "@example.com>\nTo: Alice <" + USER + ">\nDate: 2026-12-0" + i
                    + " 09:00\nSubject: Subject " + i + "\n\nBody " + i + "\n.\n");
        // Plans is the newest, so it heads the list; it is addressed to Alice and Carol, which
        // gives reply-all a second recipient.
        b.append("message\nFrom: Bob <bob@gmail.com>\nTo: Alice <" + USER + ">, Carol <carol@gmail.com>\nDate: 2026-12-20 09:00\n"
                + "Subject: Plans\n\nSee you at noon.\n.\n");
        b.append("folder Sent\nfolder Saved saved\naccount bob@gmail.com pw\nfolder Inbox\naccount carol@gmail.com pw\nfolder Inbox\n");
        startGateway(b.toString());
        signIn("alice", "secret");
        assertTrue(texts(), shows("Sender 7"));
    }

    @AfterClass
    public static void stop() throws Exception {
        gw("stop");
    }

    /** The compose form that a screen's request opens (4097 new, 4098 reply, 4099 reply-all, 4100 forward, 4101 draft). */
    static ComposeForm compose(int request, String to, String subject, String body) throws Exception {
        // A new form object is awaited so fields are not set on the one left from a previous step.
        Object before = get(ui(), "composeForm");
        AppController.instance.sendRequest(AppController.buildComposeRequest((short) request, null,
                AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)), false));
        assertTrue(Emulator.await(() -> get(ui(), "composeForm") != null && get(ui(), "composeForm") != before));
        ComposeForm form = (ComposeForm) get(ui(), "composeForm");
        // Field 2 is To, 3 Subject and 4 the body; null keeps what the client filled in, such as
        // "Re: Plans".
        if (to != null) form.setFieldText(2, to);
        if (subject != null) form.setFieldText(3, subject);
        if (body != null) form.setFieldText(4, body);
        return form;
    }

    /** Runs the form's command (a field of ComposeScreen) as its menu does. */
    static void press(ComposeForm form, String command) throws Exception {
        form.commandAction((javax.microedition.lcdui.Command) get(form, command), (javax.microedition.lcdui.Displayable) null);
    }

    /** Sends the form and waits for the message list to be shown again. */
    static void send(ComposeForm form) throws Exception {
        press(form, "sendCommand");
        assertTrue(texts(), Emulator.await(() -> get(current(), "screenListener") == get(ui(), "mailList")));
    }

    static String box(String user, String folder) throws Exception {
        // The gateway's subjects of the folder, newest first, each followed by ";", and "" when
        // empty.
        return (String) gw("subjects", user, folder);
    }

    static boolean arrives(String user, String folder, String subjects) throws Exception {
        return Emulator.await(() -> subjects.equals(box(user, folder)));
    }

    /** Focuses the subject's row, as the keys do: the list's commands act on the focused row (its text is the row's index). */
    static void select(String subject) throws Exception {
        RecordTable t = page();
        int row = -1;
        // If the subject occurs more than once, the last row wins.
        for (int i = 0; i < t.getSize(); i++) if (subject.equals(t.messageSubjects[i])) row = i;
        assertTrue(subjects(t), row >= 0);
        int index = row;
        String text = Integer.toString(row);
        // Repeated because the list may be drawn again and lose the focus; the widget and the
        // table's current index must both point at the row.
        assertTrue(texts(), Emulator.await(() -> {
            if (get(current(), "screenListener") != get(ui(), "mailList")) return false;
            for (emailapp.ui.Widget w = current().getFirstItem(); w != null; w = w.getNextItem())
                if (w instanceof emailapp.ui.FormItem && text.equals(w.getTag())) current().setActiveItem(w);
            t.setCurrentIndex(index);
            return text.equals(current().getFocusedItem().getTag());
        }));
    }

    @Test
    public void a_newMessage() throws Exception {
        // the form refuses an empty To and an address that is not one, with the client's messages
        press(compose(4097, "", "Hi", "text"), "sendCommand");
        assertTrue(texts(), shows(Localizer.getString(113)));
        press(compose(4097, "bob@", "Hi", "text"), "sendCommand");
        assertTrue(texts(), shows(Localizer.getString(121)));
        // The second recipient has no account on the gateway, so only Bob's Inbox is checked.
        send(compose(4097, "bob@gmail.com, dan@example.com", "Hello Bob", "Lunch at noon?"));
        assertTrue(arrives("bob@gmail.com", "Inbox", "Hello Bob;"));
        assertTrue(arrives(USER, "Sent", "Hello Bob;"));
        assertTrue(texts(), shows("Sender 7"));
    }

    @Test
    public void b_replies() throws Exception {
        select("Plans");
        send(compose(4098, null, null, "Fine"));
        assertTrue(arrives("bob@gmail.com", "Inbox", "Re: Plans;Hello Bob;"));
        // A plain reply goes to the sender only, so Carol's Inbox stays empty.
        assertEquals("", box("carol@gmail.com", "Inbox"));
        select("Plans");
        send(compose(4099, null, null, "Fine for all"));
        assertTrue(arrives("carol@gmail.com", "Inbox", "Re: Plans;"));
        assertTrue(arrives("bob@gmail.com", "Inbox", "Re: Plans;Re: Plans;Hello Bob;"));
        // forward from the message view
        select("Plans");
        AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
        assertTrue(texts(), shows("See you at noon."));
        send(compose(4100, "carol@gmail.com", null, "FYI"));
        assertTrue(arrives("carol@gmail.com", "Inbox", "Fwd: Plans;Re: Plans;"));
        // Sent lists everything Alice sent so far, newest first.
        assertTrue(arrives(USER, "Sent", "Fwd: Plans;Re: Plans;Re: Plans;Hello Bob;"));
    }

    static RecordTable drafts() throws Exception {
        return client().getDraftMailbox().getCurrent();
    }

    /** Waits until the draft folder holds n and the save has ended on the page it leads to (its link reads string 4). */
    static boolean saved(int n) throws Exception {
        return Emulator.await(() -> drafts().getSize() == n && current() != null
                && get(current(), "screenListener") == ui() && texts().endsWith("|" + Localizer.getString(4)));
    }

    @Test
    public void c_drafts() throws Exception {
        // an empty message is not saved
        press(compose(4097, "", "", ""), "saveDraftCommand");
        assertTrue(texts(), shows(Localizer.getString(116)));
        press(compose(4097, "carol@gmail.com", "Draft one", "To finish later"), "saveDraftCommand");
        assertTrue(texts(), saved(1));
        // the draft folder, chosen in the list's folder chooser; the draft's command opens it
        openFolder("Inbox");
        pressList("folderCommand");
        choose("Drafts");
        // A draft row shows its recipient in place of a sender.
        assertTrue(texts(), shows("carol@gmail.com")); // a draft shows its recipient
        Object before = get(ui(), "composeForm");
        pressList("readCommand");
        assertTrue(Emulator.await(() -> get(ui(), "composeForm") != before));
        ComposeForm form = (ComposeForm) get(ui(), "composeForm");
        send(form);
        assertTrue(arrives("carol@gmail.com", "Inbox", "Draft one;Fwd: Plans;Re: Plans;"));
        // Sending the draft removes it from the draft folder, which e_draftLimit relies on to
        // count from 1.
        assertTrue(Emulator.await(() -> drafts().getSize() == 0));
    }

    /** The Inbox as the list shows it and as the server holds it. */
    static void agree(String subjects) throws Exception {
        assertTrue(Emulator.await(() -> subjects.equals(subjects(page()))));
        assertEquals(subjects, box(USER, "Inbox"));
        // and the list is drawn again with them (senders of "Subject n" are "Sender n")
        String rows = ("|" + subjects.replace(";", "|")).replace("Plans", "Bob").replace("Subject", "Sender");
        assertTrue(texts(), Emulator.await(() -> (texts() + "|").endsWith(rows)));
        // the list is drawn twice: when the request goes and when the reply comes
        assertTrue(quiet());
    }


    @Test
    public void d_deleteAndMove() throws Exception {
        openFolder("Inbox");
        assertTrue(texts(), shows("Sender 7"));
        agree("Plans;Subject 7;Subject 6;Subject 5;Subject 4;Subject 3;Subject 2;Subject 1;");
        // delete asks first; "don't ask again" is remembered
        select("Subject 7");
        pressList("deleteMessageCommand"); // the list's delete
        assertTrue(texts(), shows(Localizer.getString(55)));
        // the prompt's text rows are drawn before its "don't ask again" box is made
        assertTrue(Emulator.await(() -> get(get(ui(), "mailList"), "choiceItem") != null));
        ((emailapp.ui.FormItem) get(get(ui(), "mailList"), "choiceItem")).setChoiceSelected(0, true);
        pressList("confirmDeleteCommand"); // the prompt's "Delete"
        agree("Plans;Subject 6;Subject 5;Subject 4;Subject 3;Subject 2;Subject 1;");
        select("Subject 6");
        // No prompt this time, because "don't ask again" was ticked.
        pressList("deleteMessageCommand");
        agree("Plans;Subject 5;Subject 4;Subject 3;Subject 2;Subject 1;");
        // several selected, deleted together
        select("Subject 5");
        // Starts marking with Subject 5; Subject 4 is added below and both go in one delete.
        pressList("deleteMultipleCommand");
        select("Subject 4");
        pressList("selectCommand");
        pressList("deleteSelectedCommand");
        agree("Plans;Subject 3;Subject 2;Subject 1;");
        // moved to another folder: one, then two
        move("Subject 3");
        agree("Plans;Subject 2;Subject 1;");
        openFolder("Saved");
        assertTrue(texts(), shows("Sender 3"));
        assertEquals("Subject 3;", subjects(page()));
        openFolder("Inbox");
        move("Subject 2", "Subject 1");
        agree("Plans;");
        // Saved lists the moved messages newest first.
        assertEquals("Subject 3;Subject 2;Subject 1;", box(USER, "Saved"));
        openFolder("Saved");
        assertTrue(texts(), shows("Sender 1"));
        assertEquals("Subject 3;Subject 2;Subject 1;", subjects(page()));
    }

    @Test
    public void e_draftLimit() throws Exception {
        // Starts from an empty draft folder, so the counts run 1 to 10.
        for (int i = 1; i <= 10; i++) {
            press(compose(4097, "bob@gmail.com", "Draft " + i, "text"), "saveDraftCommand");
            assertTrue(texts(), saved(i));
        }
        press(compose(4097, "bob@gmail.com", "Draft 11", "text"), "saveDraftCommand");
        // The eleventh save is refused and the folder keeps 10.
        assertTrue(texts(), shows(Localizer.getString(97)));
        assertTrue(quiet());
        assertEquals(10, drafts().getSize());
    }

    @Test
    public void y_senderLink() throws Exception {
        // the sender's address in the message view is a link: the middle key starts a message to it
        openFolder("Inbox");
        select("Plans");
        AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
        assertTrue(texts(), shows("See you at noon."));
        assertTrue(quiet()); // the view is drawn again when its reply comes
        for (emailapp.ui.Widget w = current().getFirstItem(); w != null; w = w.getNextItem())
            if (w.getKind() == 12 && "bob@gmail.com".equals(w.getTag())) current().setActiveItem(w);
        assertEquals(texts(), "bob@gmail.com", current().getFocusedItem().getTag());
        Object before = get(ui(), "composeForm");
        current().onKey(-5);
        assertTrue(Emulator.await(() -> get(ui(), "composeForm") != null && get(ui(), "composeForm") != before));
        assertEquals("bob@gmail.com", ((javax.microedition.lcdui.TextField) get(get(ui(), "composeForm"), "toField")).getString());
    }

    @Test
    public void z_sendRefused() throws Exception {
        // the form takes the address; the gateway does not
        press(compose(4097, "bob@gmail@example.com", "Hi", "text"), "sendCommand");
        assertTrue(texts(), shows(SyncMessage.describeStatus((short) 406)));
        // Bob's Inbox still holds only what a_newMessage and b_replies sent.
        assertEquals("Re: Plans;Re: Plans;Hello Bob;", box("bob@gmail.com", "Inbox"));
    }

    /** Opens the folder and waits for its list, built anew from its loaded page, to be shown. */
    static void openFolder(String name) throws Exception {
        Object before = DisplayManager.getCurrent();
        emailapp.mailbox.Mailbox folder = client().getCache().lookup(name);
        client().getCache().setMailbox(folder);
        AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
        // The list must show this folder's current table, loaded and ready, on a display other
        // than the one before.
        assertTrue(texts(), Emulator.await(() -> DisplayManager.getCurrent() != before && current() != null
                && get(current(), "screenListener") == get(ui(), "mailList") && get(get(ui(), "mailList"), "folder") == folder
                && get(get(ui(), "mailList"), "messages") == folder.getCurrent() && folder.getCurrent().isReady()));
    }

    /** Runs a command of the message list (by its field). */
    static void pressList(String command) throws Exception {
        // Some commands, such as the delete prompt's, exist only once their screen is built, so
        // they are awaited first.
        assertTrue(Emulator.await(() -> get(get(ui(), "mailList"), command) != null
                && get(current(), "screenListener") == get(ui(), "mailList")));
        Emulator.pressField(current(), get(ui(), "mailList"), command);
    }

    /** Marks the messages for moving and moves them to the folder Saved, as the list's move does. */
    static void move(String... subjects) throws Exception {
        for (int i = 0; i < subjects.length; i++) {
            select(subjects[i]);
            // The first subject starts marking with the move command; the others are added with
            // select.
            pressList(i == 0 ? "moveCommand" : "selectCommand");
        }
        pressList("moveSelectedCommand");
        // Cancel leads back to the marked messages
        ListScreen chooser = current();
        Emulator.press(chooser, ListScreen.cmdCancel.getLabel());
        assertTrue(Emulator.await(() -> current() != chooser));
        pressList("moveSelectedCommand");
        choose("Saved");
    }
}
