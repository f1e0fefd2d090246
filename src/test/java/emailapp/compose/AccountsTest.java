package emailapp.compose;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.ListScreen;

/** The home screen (FolderController, account list): open, edit, delete and add accounts. */
@RunWith(InEmulator.class)
public class AccountsTest {

    /** Accounts stored as a sign-in saves them (app.MailScreen.saveFields), then the home screen. */
    static ListScreen home(int accounts) throws Exception {
        // Waits for a first screen before accounts are changed.
        assertTrue(Emulator.await(() -> current() != null));
        while (AccountConfig.getAccountCount() > 0) AccountConfig.removeAccount(0);
        for (int i = 0; i < accounts; i++)
            AccountConfig.createAccount(8, "Name" + i, "user" + i, "pw" + i, true, "user" + i + "@example.com", "", -1, "", "off", "", false);
        return Emulator.home();
    }

    @Test
    public void openAndEditTheChosenAccount() throws Exception {
        ListScreen list = home(2);
        focus("1");
        // The 0 picks the first of the two commands labelled Open; 1 picks Add Account.
        Emulator.press(list, Localizer.getString(237), 0); // Open (Open Account): that account's sign-in
        String t = texts();
        // Texts are joined with '|', and the focused row "1" is the second account, so its user
        // and password lead.
        assertTrue(t, t.startsWith("|user1|pw1|") && t.contains("|" + Localizer.lookupShorts(Localizer.signInLabelIds) + "|"));
        Emulator.press(current(), Localizer.getString(214)); // Back
        // the list's Edit on a row opens that row's account form
        list = current();
        focus("0");
        Emulator.press(list, Localizer.getString(174));
        ListScreen form = current();
        assertTrue(texts(), texts().contains("|Name0|pw0|"));
        // the form's Edit opens the "edit profile" sub-form: user, password, remember box, alias
        Emulator.press(form, Localizer.getString(174));
        ListScreen profile = current();
        assertNotSame(form, profile);
        assertTrue(texts(), texts().startsWith("|user0|pw0|"));
        Emulator.press(profile, ListScreen.cmdCancel.getLabel());
        assertSame(form, current());
        Emulator.press(form, Localizer.getString(214)); // Back
        // Back leaves the state at 256, the same state a delete returns to.
        assertEquals(0, ((UIController) AppController.instance).getScreenState() - 256);
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        // The gateway is created by reflection through the test libraries' class loader; with port
        // 0 passed, its port is read back with getPort.
        Object gateway = Class.forName("gateway.Gateway", true, org.junit.Assert.class.getClassLoader())
                .getConstructor(String.class, int.class).newInstance("stubs/gateway/mailboxes.txt", 0);
        ListScreen list = home(2);
        // a signed-in account: its removal switches its notifications off on the gateway stand-in
        AccountConfig.setAccountField(0, 10, "session0", false);
        // Points the account at this gateway, so the request sent on removal reaches it.
        AccountConfig.setAccountField(0, 2, "http://127.0.0.1:" + gateway.getClass().getMethod("getPort").invoke(gateway), false);
        focus("0");
        Emulator.press(list, Localizer.getString(173));
        ListScreen confirm = current();
        assertTrue(texts(), texts().contains("Name0"));
        Emulator.press(confirm, Localizer.getString(215)); // Cancel keeps it
        // Cancel keeps both accounts.
        assertEquals(2, AccountConfig.getAccountCount());
        list = current();
        focus("0");
        Emulator.press(list, Localizer.getString(173));
        Emulator.press(current(), Localizer.getString(232)); // OK
        assertEquals(1, AccountConfig.getAccountCount());
        // The remaining account moves to index 0.
        assertEquals("Name1", AccountConfig.getAccountRecord(0)[4]);
        // the gateway's reply leads back to the accounts list
        assertTrue(Emulator.await(() -> current() != null && texts().contains("|Name1|")));
        assertEquals(256, AppController.instance.getScreenState());
        gateway.getClass().getMethod("stop").invoke(gateway);
    }

    @Test
    public void addShowsProvidersUpToTenAccounts() throws Exception {
        // With 9 accounts, Add still lists the providers.
        ListScreen list = home(9);
        Emulator.press(list, Localizer.getString(237), 1); // Open (Add Account)
        assertNotSame(list, current());
        assertTrue(texts(), texts().contains(AccountConfig.resolveProviderName("1", -1)));
        list = home(10);
        Emulator.press(list, Localizer.getString(237), 1);
        // With 10, message 89 shows instead; '|' and spaces are stripped so the split of the text
        // into rows does not matter.
        assertTrue(texts(), texts().replaceAll("[| ]", "").contains(Localizer.getString(89, new String[] { "10" }).replaceAll(" ", "")));
        Emulator.press(current(), ListScreen.cmdOk.getLabel());
        assertTrue(texts(), texts().contains("|Name9|"));
    }

    @Test
    public void extraProviderOpensAfterItsConfirmPage() throws Exception {
        // a provider table that lists "Other POP3/IMAP" (27) among the extra providers and asks for the password notice first
        String[] row = null;
        // The provider table is changed in place, so the row is cloned and copied back in the
        // finally for the tests that follow.
        for (String[] r : (String[][]) get(AccountConfig.class, "providerSettings")) if ("27".equals(r[8])) row = r;
        String[] old = row.clone();
        row[21] = "1";
        row[26] = "0";
        try {
            ListScreen list = home(1);
            Object accounts = get(AppController.instance, "accountList");
            set(accounts, "extraProviderRows", AccountConfig.getUnbrandedProviders());
            Emulator.press(list, Localizer.getString(237), 1); // Open (Add Account)
            focus(Localizer.getString(202));
            pressField(current(), accounts, "moreCommand");
            ListScreen extra = current();
            focus("27");
            pressField(extra, accounts, "selectCommand");
            ListScreen confirm = current();
            assertTrue(texts(), shows(Localizer.getString(267)));
            Emulator.press(confirm, ListScreen.cmdCancel.getLabel()); // back to the extra providers
            // Back on the extra list, whose last row reads column 0 of the changed row.
            assertTrue(texts(), Emulator.await(() -> current() != confirm && texts().endsWith("|" + old[0])));
            focus("27");
            pressField(current(), accounts, "selectCommand");
            Emulator.press(current(), ListScreen.cmdDone.getLabel()); // accepted: that provider's sign-in
            assertTrue(texts(), Emulator.await(() -> current() != null && get(current(), "screenListener") instanceof AccountSetupScreen));
        } finally {
            System.arraycopy(old, 0, row, 0, old.length);
            Object accounts = get(AppController.instance, "accountList");
            if (accounts != null) set(accounts, "extraProviderRows", AccountConfig.getUnbrandedProviders());
        }
    }
}
