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
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.net.NetworkHandler;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * New-mail pushes: the gateway stand-in delivers mail to the signed-in account and pushes it to
 * the port the client's listener holds (3708); the client prompts for it.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest extends GatewayRun {

    /**
     * The account the gateway seeds and that every delivery in this class goes to.
     */
    static final String USER = "alice@gmail.com";

    @BeforeClass
    public static void signedIn() throws Exception {
        startGateway("account " + USER + " secret\nfolder Inbox\nmessage\nFrom: Bob <bob@example.com>\nDate: 2026-12-10 09:00\n"
                + "Subject: Hello\n\nHi\n.\n");
        // 3708 may be held by a client that is ending (opened again until it is free) or that runs beside the tests
        NetworkHandler listener = (NetworkHandler) get(ui(), "syncHandler");
        // The lambda connects again on each try, so a port freed by an ending client during the
        // wait is taken.
        if (!Emulator.await(() -> { listener.connect(2, "", "", 3708); return get(listener, "connection") != null; })) {
            // Binding 3708 here tells the two failures apart: if it binds, the port was free and
            // the client did not listen; the socket is closed again either way.
            try (java.net.DatagramSocket free = new java.net.DatagramSocket(3708)) {
                fail("the client does not listen on 3708");
            } catch (java.net.BindException held) {
                // Held by another process, the class is skipped rather than failed.
                org.junit.Assume.assumeNoException("port 3708 is held by another process", held);
            }
        }
        signIn("alice", "secret");
        // The seeded message must be listed before the tests, so every later delivery arrives as
        // new mail.
        assertTrue(texts(), shows("Bob"));
    }

    @AfterClass
    public static void stop() throws Exception {
        ((NetworkHandler) get(ui(), "syncHandler")).disconnect(2, 3708);
        gw("stop");
    }

    static boolean prompted() throws Exception {
        // The prompt is compared by identity, and null is ruled out first, as there may be no
        // screen yet.
        return Emulator.await(() -> current() != null && current() == get(ui(), "newMailPrompt"));
    }

    static int unread() {
        // The selected account's field 11, or 0 where it does not parse.
        return AccountConfig.parseIntOrDefault(AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 11), 0);
    }

    /**
     * Runs first by name order; the next test expects Carol's message, which only this delivery
     * adds.
     */
    @Test
    public void a_yesOpensTheInbox() throws Exception {
        gw("deliver", USER, "Inbox", "Carol <carol@example.com>", "2026-12-30 08:00", "Pushed one", "hi");
        assertTrue(texts(), prompted());
        assertTrue(texts(), shows(Localizer.getString(141, new String[] { AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 5), "" })));
        Emulator.press(current(), Localizer.getString(223));
        assertTrue(texts(), shows("Carol"));
        // "Pushed one;" is exactly 11 characters, so the pushed message heads the subject list.
        assertEquals("Pushed one;", subjects(page()).substring(0, 11));
    }

    @Test
    public void b_noGoesBackWithTheIcon() throws Exception {
        gw("deliver", USER, "Inbox", "Dave <dave@example.com>", "2026-12-30 09:00", "Pushed two", "hi");
        assertTrue(texts(), prompted());
        Emulator.press(current(), Localizer.getString(221));
        // "No" leaves the prompt for the list that already holds Carol's message.
        assertTrue(texts(), shows("Carol"));
        assertNotSame(get(ui(), "newMailPrompt"), current());
        // the icon is one of the popups every list paints
        Widget w = (Widget) get(ListScreen.class, "sharedPopups");
        while (w != null && w != ui().getOverlayAlert()) w = w.getNextItem();
        assertNotNull(w);
    }

    @Test
    public void c_otherTextsIgnored() throws Exception {
        int before = unread();
        try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
            String id = client().getFolderName();
            for (String text : new String[] { "hello", "OZMAIL CI=" + id + " MC=5 SE=Eve" }) { // the second lacks SB=
                byte[] b = text.getBytes("UTF-8");
                s.send(new java.net.DatagramPacket(b, b.length, java.net.InetAddress.getByName("127.0.0.1"), 3708));
            }
        }
        // a push after them: the listener takes texts in turn, so they have been handled once it counts
        gw("deliver", USER, "Inbox", "Frank <frank@example.com>", "2026-12-30 10:00", "Pushed three", "hi");
        // Waits for any change first, so the check below sees the push and not a count caught half
        // way.
        assertTrue(Emulator.await(() -> unread() != before));
        // Exactly one more: the two stray texts added nothing, and the push counted once.
        assertEquals(before + 1, unread());
    }
}
