package emailapp.compose;

import static emailapp.Emulator.*;
import static emailapp.compose.PhoneContactsTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/** A phone without contacts: the picker offers none, and a recipient saved from it is offered next. */
@RunWith(NoPhoneContactsTest.EmptyContacts.class)
public class NoPhoneContactsTest {

    /**
     * Runs the client with an empty contacts file.
     */
    public static class EmptyContacts extends InEmulator {
        public EmptyContacts(Class<?> test) throws Exception {
            super(Emulator.withProperties(test, "pim.contacts", contactsFile("")));
        }
    }

    @Test
    public void recipientSavedFromThePickerBecomesAPhoneContact() throws Exception {
        ListScreen picker = openPicker(openCompose("sam@example.com"));
        MailScreen lists = (MailScreen) get(picker, "screenListener");
        FormItem groups = (FormItem) get(lists, "contactListTabs");
        // Tab 2 is the phone contacts; it opens its own screen, with no rows.
        groups.setImageIndex((short) 2); // the phone contacts (203)
        lists.onSelect(groups);
        ListScreen empty = current();
        assertNotSame(picker, empty);
        assertEquals(0, rows(empty).size());

        groups.setImageIndex((short) 0); // recently used
        lists.onSelect(groups);
        ListScreen sent = current();
        lists.onCommand((Command) get(lists, "addContactCommand"), focus("sam@example.com"), sent);
        ListScreen contacts = current();
        RecipientPicker save = (RecipientPicker) get(contacts, "screenListener");
        // The third item of the contacts screen, the same one saveToPhoneContacts selects.
        save.onCommand((Command) get(save, "selectCommand"), contacts.getFirstItem().getNextItem().getNextItem(), contacts);
        ListScreen form = current();
        ((FormItem) get(save, "contactNameField")).setInputText("Sam Smith");
        save.onCommand((Command) get(save, "saveContactCommand"), form.getFocusedItem(), form);
        // One line: name, address and an empty phone field, hence the trailing tab.
        assertEquals(Arrays.asList("Sam Smith\tsam@example.com\t"), fileLines());

        ListScreen back = current();
        assertSame(lists, get(back, "screenListener"));
        groups.setImageIndex((short) 2);
        lists.onSelect(groups);
        // The saved recipient is now offered among the phone contacts.
        assertEquals(Arrays.asList("Sam Smith <sam@example.com>"), rows(current()));
    }
}
