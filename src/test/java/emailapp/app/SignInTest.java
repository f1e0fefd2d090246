package emailapp.app;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.compose.AccountSetupScreen;
import emailapp.lang.Localizer;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/** The sign-in form of a new Gmail account, as a user fills it in. */
@RunWith(InEmulator.class)
public class SignInTest extends GatewayRun {

    @BeforeClass
    public static void start() throws Exception {
        startGateway("account alice@gmail.com secret\nfolder Inbox\nmessage\nFrom: Dan <dan@example.com>\nTo: Alice <alice@gmail.com>\n"
                + "Date: 2026-12-11 09:00\nSubject: Hello\n\nHi\n.\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        gw("stop");
    }

    @Test
    public void anAddressTypedInFullSignsIn() throws Exception {
        // the domain picker's last entry leaves the domain to the address typed
        ui().openAccountForm(8, null);
        AccountSetupScreen form = (AccountSetupScreen) get(ui(), "accountSetup");
        // The entry with label 204 is the one that keeps the domain out of the address.
        focus(Localizer.getString(204));
        Emulator.press(current(), ListScreen.cmdOpen.getLabel());
        assertTrue(Emulator.await(() -> current() == get(form, "form")));
        ((FormItem) get(form, "userNameField")).setInputText("alice@gmail.com");
        ((FormItem) get(form, "passwordField")).setInputText("secret");
        Emulator.press(current(), Localizer.lookupShorts(Localizer.signInLabelIds));
        // The typed address comes back unchanged, with no domain added to it.
        assertEquals("alice@gmail.com", form.getFullAddress());
        assertTrue(texts(), shows("Dan"));
    }
}
