package emailapp.app;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.compose.AccountWizard;
import emailapp.compose.AccountSetupScreen;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/**
 * A custom (POP3/IMAP) account: its sign-in asks which service serves its address; while none
 * does, the manual server wizard opens and creates the service through the gateway; then the
 * account signs in, with the provider the find service names.
 */
@RunWith(InEmulator.class)
public class ServerWizardTest extends GatewayRun {

    @BeforeClass
    public static void start() throws Exception {
        startGateway("account dan@example.org pw custom\nfolder Inbox\nmessage\nFrom: Eve <eve@example.net>\nTo: dan@example.org\n"
                + "Date: 2026-12-01 09:00\nSubject: Welcome Dan\n\nHi\n.\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        gw("stop");
    }

    static void field(Object owner, String name, String text) throws Exception {
        ((FormItem) get(owner, name)).setInputText(text);
    }

    /** The OK of the wizard's message: back to its step. */
    static void backToWizard() throws Exception {
        // The wizard's message is dismissed with OK, and the wizard's form must then be current
        // again.
        Emulator.press(current(), "OK");
        assertTrue(texts(), Emulator.await(() -> current() == get(ui().wizard, "form")));
    }

    static void wizardPress(String command) throws Exception {
        assertTrue(texts(), Emulator.await(() -> current() == get(ui().wizard, "form")));
        // The wizard's own static command is run directly, and only once its form is current, so
        // it applies to the step shown.
        ui().wizard.onCommand((javax.microedition.lcdui.Command) get(AccountWizard.class, command), null, current());
    }

    @Test
    public void customAccount() throws Exception {
        // the sign-in form of the custom provider
        ui().openAccountForm(27, null);
        AccountSetupScreen form = (AccountSetupScreen) get(ui(), "accountSetup");
        // The form may come after a picker; Open is pressed only when the form is not current yet.
        if (current() != get(form, "form")) Emulator.press(current(), ListScreen.cmdOpen.getLabel());
        field(form, "userNameField", "dan@example.org");
        field(form, "passwordField", "pw");
        Emulator.press(current(), Localizer.lookupShorts(Localizer.signInLabelIds));
        // no service serves the address: the manual server wizard (account, incoming server and
        // its checks, outgoing server)
        assertTrue(texts(), Emulator.await(() -> ui().wizard != null && current() == get(ui().wizard, "form")));
        // Nothing is stored while the wizard is open.
        assertEquals(0, AccountConfig.getAccountCount());
        AccountWizard wizard = ui().wizard;
        assertEquals("dan@example.org", ((FormItem) get(wizard, "addressField")).getInputText());
        wizardPress("okCommand");
        // The proposed incoming host is "pop." followed by the domain of the address.
        assertEquals("pop.example.org", ((FormItem) get(wizard, "incomingHostField")).getInputText());
        // The bare host "mail" is refused with message 270, then the full name is given.
        field(wizard, "incomingHostField", "mail");
        wizardPress("okCommand");
        assertTrue(texts(), shows(Localizer.getString(270)));
        backToWizard();
        field(wizard, "incomingHostField", "mail.example.org");
        // An empty port is refused with message 269.
        field(wizard, "incomingPortField", "");
        wizardPress("okCommand");
        assertTrue(texts(), shows(Localizer.getString(269)));
        backToWizard();
        field(wizard, "incomingPortField", "110");
        wizardPress("okCommand");
        assertEquals("smtp.example.org", ((FormItem) get(wizard, "outgoingHostField")).getInputText());
        wizardPress("finishCommand");
        // The outgoing port was never typed, yet the service records 25.
        assertTrue(Emulator.await(() -> "custom pop3 mail.example.org:110 smtp.example.org:25".equals(gw("service", "example.org"))));
        // back on the sign-in form, the account signs in
        assertTrue(Emulator.await(() -> current() == get(form, "form")));
        // The account is stored only by this second sign-in, so the count goes from 0 to 1.
        Emulator.press(current(), Localizer.lookupShorts(Localizer.signInLabelIds));
        assertTrue(texts(), shows("Eve"));
        assertEquals(1, AccountConfig.getAccountCount());
        assertEquals("custom", AccountConfig.resolveProviderName("27", 0));
    }
}
