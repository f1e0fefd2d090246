package emailapp.compose;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/** The home screen (FolderController, account list): open, edit, delete and add accounts. */
@RunWith(InEmulator.class)
public class AccountsTest {

    /** Accounts stored as a sign-in saves them (app.MailScreen.saveFields), then the home screen. */
    static ListScreen home(int accounts) throws Exception {
        assertTrue(Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen));
        while (AccountConfig.getAccountCount() > 0) AccountConfig.removeAccount(0);
        for (int i = 0; i < accounts; i++)
            AccountConfig.createAccount(8, "Name" + i, "user" + i, "pw" + i, true, "user" + i + "@example.com", "", -1, "", "off", "", false);
        AppController.instance.sendRequest(AppController.buildCloseRequest());
        return current();
    }

    static ListScreen current() {
        return (ListScreen) DisplayManager.getCurrent();
    }

    static Widget next(Widget w) throws Exception {
        java.lang.reflect.Field p = Widget.class.getDeclaredField("parent");
        p.setAccessible(true);
        return (Widget) p.get(w);
    }

    static void focus(ListScreen s, String text) throws Exception {
        for (Widget w = s.getFirstItem(); w != null; w = next(w))
            if (text.equals(w.getText())) { s.setActiveItem(w); return; }
        fail("no item " + text);
    }

    /** The texts the screen's fields and rows show. */
    static String texts(ListScreen s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Widget w = s.getFirstItem(); w != null; w = next(w))
            if (w instanceof FormItem) b.append('|').append(((FormItem) w).getText3());
            else if (w instanceof emailapp.ui.LinkField) b.append('|').append(((emailapp.ui.LinkField) w).getLabel());
        return b.toString();
    }

    @Test
    public void openAndEditTheChosenAccount() throws Exception {
        ListScreen list = home(2);
        focus(list, "1");
        Emulator.press(list, Localizer.getString(237), 0); // Open (Open Account): that account's sign-in
        String t = texts(current());
        assertTrue(t, t.startsWith("|user1|pw1|") && t.contains("|" + Localizer.lookupShorts(Localizer.slotCodeCapI) + "|"));
        Emulator.press(current(), Localizer.getString(214)); // Back
        // the list's Edit on a row opens that row's account form
        list = current();
        focus(list, "0");
        Emulator.press(list, Localizer.getString(174));
        ListScreen form = current();
        assertTrue(texts(form), texts(form).contains("|Name0|pw0|"));
        // the form's Edit opens the "edit profile" sub-form: user, password, remember box, alias
        Emulator.press(form, Localizer.getString(174));
        ListScreen profile = current();
        assertNotSame(form, profile);
        assertTrue(texts(profile), texts(profile).startsWith("|user0|pw0|"));
        Emulator.press(profile, ListScreen.cmdCancel.getLabel());
        assertSame(form, current());
        Emulator.press(form, Localizer.getString(214)); // Back
        assertEquals(0, ((UIController) AppController.instance).getLevel() - 256);
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        Object gateway = Class.forName("gateway.Gateway", true, org.junit.Assert.class.getClassLoader())
                .getConstructor(String.class, int.class).newInstance("stubs/gateway/mailboxes.txt", 0);
        ListScreen list = home(2);
        // a signed-in account: its removal switches its notifications off on the gateway stand-in
        AccountConfig.setAccountField(0, 10, "session0", false);
        AccountConfig.setAccountField(0, 2, "http://127.0.0.1:" + gateway.getClass().getMethod("getPort").invoke(gateway), false);
        focus(list, "0");
        Emulator.press(list, Localizer.getString(173));
        ListScreen confirm = current();
        assertTrue(texts(confirm), texts(confirm).contains("Name0"));
        Emulator.press(confirm, Localizer.getString(215)); // Cancel keeps it
        assertEquals(2, AccountConfig.getAccountCount());
        list = current();
        focus(list, "0");
        Emulator.press(list, Localizer.getString(173));
        Emulator.press(current(), Localizer.getString(232)); // OK
        assertEquals(1, AccountConfig.getAccountCount());
        assertEquals("Name1", AccountConfig.getAccountRecord(0)[4]);
        // the gateway's reply leads back to the accounts list
        assertTrue(Emulator.await(() -> current() != null && texts(current()).contains("|Name1|")));
        assertEquals(256, AppController.instance.getLevel());
        gateway.getClass().getMethod("stop").invoke(gateway);
    }

    @Test
    public void addShowsProvidersUpToTenAccounts() throws Exception {
        ListScreen list = home(9);
        Emulator.press(list, Localizer.getString(237), 1); // Open (Add Account)
        assertNotSame(list, current());
        assertTrue(texts(current()), texts(current()).contains(AccountConfig.resolveProviderName("1", -1)));
        list = home(10);
        Emulator.press(list, Localizer.getString(237), 1);
        assertTrue(texts(current()), texts(current()).replaceAll("[| ]", "").contains(Localizer.getString(89, new String[] { "10" }).replaceAll(" ", "")));
        Emulator.press(current(), ListScreen.cmdReply.getLabel());
        assertTrue(texts(current()), texts(current()).contains("|Name9|"));
    }
}
