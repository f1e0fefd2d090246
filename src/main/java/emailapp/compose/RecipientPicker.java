/*
 * Lets the user link an email address (addressToSave) to a device contact, either by picking a
 * cached entry or by entering a name for a new contact. open builds a list screen with a find
 * field, a row that opens the manual-entry form and up to ten cached entries, then hands the list
 * to startLookup; run fills the static entries cache from every PIM contact list that supports
 * email. A chosen row leads to a confirmation page, and confirming writes the address into the
 * matching PIM contact and updates the cache. A manual name either creates a new PIM contact or,
 * if that name and address are already cached, leads to the same confirmation. Every finished path
 * ends in dismiss, which returns to the calling MailScreen or sends the original args back to
 * AppController.
 */
package emailapp.compose;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

public final class RecipientPicker
        implements ItemCallback, Runnable {

    /**
     * The three states are distinct Integer objects kept as a form's user data and compared with
     * ==, so identity marks the state: READY for the manual-entry form, PICKING while a list row
     * has focus, and DONE when the list is built or focus is back on the find field.
     */
    private static final Integer STATE_READY = new Integer(1);
    private static final Integer STATE_PICKING = new Integer(2);
    private static final Integer STATE_DONE = new Integer(3);

    /**
     * Shared by every picker instance and filled by run and by saving a new contact. List rows
     * store an index into this Vector as their tag, so re-sorting it changes which entry an
     * existing tag points to.
     */
    private static Vector entries = new Vector();

    /**
     * The address the chosen or newly created contact receives; it also appears in the
     * confirmation messages and in the manual form's footer.
     */
    private String addressToSave;
    private String nameHint;
    /**
     * Reused to rebuild the manual form and, when there is no calling MailScreen, sent back
     * through AppController in dismiss.
     */
    private Object[] args;
    private MailScreen callerScreen; // optionally specify the backward prompt
    private ListScreen form; // the list item form
    private Command cancelCommand;
    /**
     * getCommands and the find command recognise this field by identity, not by its contents.
     */
    private FormItem findField;
    private Command selectCommand;
    private Command saveContactCommand;
    private Command findCommand;
    /**
     * Holds the name typed on the manual form; the save command reads it only when that form is in
     * the READY state.
     */
    private FormItem contactNameField;
    private Command backCommand;
    /**
     * replaceCommand and declineCommand are recreated for each confirmation page, and onCommand
     * matches them by identity, so only the latest pair is recognised.
     */
    private Command replaceCommand;
    private Command declineCommand;

    /**
     * Records the caller, normalises the name hint and builds the picker list. args must have at
     * least one element because args[0] is read unconditionally.
     */
    public final void open(String addressToSave, String recipientName,
            Object[] args) {
        if (args[0] instanceof MailScreen)
            this.callerScreen = (MailScreen) args[0];
        this.args = args;
        this.addressToSave = addressToSave;
        this.nameHint = recipientName != null ?
                recipientName.trim() : "";
        // Any name containing "@" is treated as an address, not a name; for example "jane@host"
        // gives an empty hint, while "  Jane " gives "Jane".
        this.nameHint = (recipientName != null && recipientName.indexOf("@") != -1 ? "" :
                this.nameHint);
        final ListScreen form = new ListScreen(this, false);
        form.setTitleVisible(false);
        form.resetContent();
        form.addItem(FormItem.createIconItem(
                form, 1119232, "", false));
        // Both commands are created before the list exists, because getCommands hands them to the
        // rows as soon as focus lands on one.
        this.selectCommand = new Command(Localizer
                .getString(168), 1, 1);
        this.findCommand = new Command(Localizer
                .getString(224), 1, 1);
        // builds the PICKING section of the form UI, AND STARTS
        // a TASK to build the remaining entries in the form
        buildPickerList(form);
    }

    // builds the PICKING section of the form UI, AND STARTS
    // a TASK to build the remaining entries in the form
    private void buildPickerList(final ListScreen form) {
        // done picking
        form.setUserData(STATE_DONE);
        // The find field takes text and drives the find command, which focuses the first row whose
        // text starts with the typed prefix.
        this.findField = FormItem.createField(form, Localizer.getString(
                69), "", 8388608, 25);
        this.findField.scrollsWithBody = false;
        this.findField.hideModeIndicator(false);
        form.addItem(this.findField);
        // The list uses ListScreen's shared back command, so a back press reaches onCommand as
        // cancelCommand and dismisses the picker.
        this.cancelCommand = ListScreen.cmdBack;
        // the fake entry used to display the entries getting loaded
        Widget wItem = FormItem.createRow(form, new String[] {
            Localizer.getString(148)
        }, new int[] { 1119488 }, new int[] { 2, 0 }, true, false,
            (short) 4);
        // This localized tag is how onCommand tells the manual-entry row apart from entry rows,
        // whose tags are numeric indexes.
        wItem.setTag(Localizer.getString(147));
        ((FormItem) wItem).setHintLines(new String[] {
            Localizer.getString(149)
        });
        ((FormItem) wItem).setHintsForced(true, false);

        form.addItem(wItem);

        // show at most the first 10 cached entries
        int size = Math.min(entries.size(), 10);
        // Each row's tag is its index in entries, and its hint line shows the address; a row whose
        // address is the no-address marker is handled differently when it is selected.
        for (int u = 0; u < size; u++) {
            SenderEntry entry = (SenderEntry) entries.elementAt(u);
            wItem = FormItem.createRow(form, new String[] {
                entry.name
            }, new int[] { 1120512 }, new int[] { 2,
                0 }, true, false, (short) 4);
            // The tag is the decimal index, for example "3" for entries.elementAt(3); onCommand
            // parses it back with Integer.parseInt.
            wItem.setTag(u + "");
            ((FormItem) wItem).setHintLines(new String[] {
                entry.address
            });
            ((FormItem) wItem).setHintsForced(true, false);

            form.addItem(wItem);
        }
        // This sets only the back command; select and find are offered per row through
        // getCommands.
        form.setBackCommand(this.cancelCommand);

        // focus the address field
        form.setActiveItem(this.findField);
        // this screen is "registered" into the GUI system
        AppController.instance.showBaseScreen(form);
        // The last row added is passed as the anchor for further entries. With an empty cache that
        // row is the manual-entry row.
        startLookup(form, (FormItem) wItem, entries);
    }

    // the manual address entry screen
    private void showNewContactForm(Object[] args) {
        // Builds a fresh manual-entry form each time; the save command also calls this to
        // redisplay the form after a failed save.
        if (args[0] instanceof MailScreen)
            this.callerScreen = (MailScreen) args[0];
        this.args = args;
        final ListScreen form = new ListScreen(this, false);
        form.setTitleVisible(false);
        form.resetContent();
        form.addItem(FormItem.createIconItem(
                form, 1119232, "", false));
        // READY is the only state in which the save command acts, and getCommands offers no select
        // or find commands to rows on this form.
        form.setUserData(STATE_READY);
        this.saveContactCommand = form.addTextCommand(Localizer
                .getString(236));
        this.backCommand = ListScreen.cmdBack;
        form.setLeftCommand(this.saveContactCommand);
        form.setBackCommand(this.backCommand);
        // message header in the first lines
        Widget[] labels = FormItem.createLinks(form, Localizer
                .getString(147), false, true,
                -1, false, 0, false);
        // just an empty space here
        Widget emptyLine = FormItem.createLink(
                form, "", false, true);
        // A 6-pixel spacer between the header icon and the message lines.
        emptyLine.markHeightOverridden(true);
        emptyLine.setOverrideHeight(6);
        form.addItem(emptyLine);
        for (int u = 0; u < labels.length; u++)
            form.addItem(labels[u]);
        // address field prefilled with the hint
        this.contactNameField = FormItem.createField(form, "", this.nameHint, 8388608, 25);
        if (this.contactNameField != null)
            form.addItem(this.contactNameField);
        // empty line to serve as vertical space
        // before starting the new line
        emptyLine = FormItem.createLink(
                form, "", false, true);
        form.addItem(emptyLine);
        emptyLine = FormItem.createLink(
                form, "", false, true);
        form.addItem(emptyLine);
        // footer line naming the account
        Widget[] fromLine = FormItem.createLinksWithFont(form,
                Localizer.getString(155) +
                " " + this.addressToSave, ListScreen.smallFont, false, false, -1,
                false, false, false);
        // The footer shows the account address that will be stored with the new contact.
        form.addItems(fromLine, true);
        AppController.instance.showBaseScreen(form);
    }

    // sets the email address for the contact provided (adds
    // an entry if necessary) and commits the changes to the
    // pim database
    private static boolean setContactEmail(Contact contact, String address) {
        // change the contact's primary email address
        try {
            // hasField is false for a null contact, so a lookup that found nothing lands in the
            // else branch.
            if (hasField(contact, Contact.EMAIL)) {
                // The first email value is replaced when one exists; otherwise one is added.
                // Either way the change is written by commit.
                int size = contact.countValues(Contact.EMAIL);
                if (size > 0)
                    contact.setString(Contact.EMAIL, 0, 0, address);
                else
                    contact.addString(Contact.EMAIL, 0, address);
                contact.commit();
            } else
                return false; // no contact (or none with an address field): nothing saved
        } catch (Exception e) {
            // Any PIM or security failure during set, add or commit is reported as false.
            return false;
        }
        return true;
    }

    // Handle this here and also the ADD command
    public final void onCommand(Command command, Widget wItem,
            ListScreen form) {
        // a command was issued from a recipient entry
        if (command == this.selectCommand || command == this.replaceCommand ||
                command == this.declineCommand) {
            // Select and replace share the lookup of the chosen entry; decline only returns to the
            // saved form.
            if (command == this.selectCommand || command == this.replaceCommand) {
                // The picker list is remembered so that decline can return to it from the
                // confirmation page.
                this.form = form;
                // resolve the selected entry and its contact
                Contact contact = null;
                SenderEntry entry = null;
                int index = -1;
                boolean contactFound = false;
                if (command == this.selectCommand || command ==
                        this.replaceCommand) {
                    try {
                        if (command == this.replaceCommand)
                            wItem = (FormItem) form.getUserData();
                        // A non-numeric tag, such as the manual-entry row's localized tag, makes
                        // parseInt throw and leaves index at -1.
                        index = Integer.parseInt(wItem.getTag());
                    } catch (Exception e) {
                    }
                    if (index > -1) {
                        // look up the PIM contact of the selected entry
                        entry = (SenderEntry) entries.elementAt(index);
                        // findContact returns the first PIM contact whose built name equals the
                        // entry's name, so two contacts with the same name resolve to the first
                        // one found.
                        if (entry != null && (contact = findContact(entry.name))
                                 != null)
                            contactFound = true;
                    }
                }
                String text = null;
                String msg = null;
                if (command == this.selectCommand) {
                    // the message line opens the manual address screen
                    if (wItem.getTag() != null && wItem.getTag().
                            equals(Localizer.getString(147))
                            ) {
                        showNewContactForm(this.args);
                        return;
                    } else {
                        FormItem target = wItem instanceof FormItem ? (FormItem) wItem : null;

                        if (target != null) {
                            boolean noAddress = false;
                            String[] params = new String[] {
                                "", ""
                            };
                            String[] lines = target.getHintLines();
                            // A first hint line equal to the no-address marker means the entry has
                            // no email yet, so the add wording is chosen instead of the replace
                            // wording.
                            if (lines != null && lines.length > 0 && lines[0]
                                    .equals(Localizer.
                                    getString(152))) {
                                noAddress = true;
                            }
                            // The two messages take their parameters in opposite order: message 52
                            // gets account address then row text, and message 66 gets row text
                            // then account address.
                            if (noAddress) {
                                params[0] = this.addressToSave;
                                params[1] = target.getInputText();
                                msg = Localizer.getString(52,
                                        params);
                                text = Localizer.getString(236);
                            } else {
                                params[0] = target.getInputText();
                                params[1] = this.addressToSave;
                                msg = Localizer.getString(66,
                                        params);
                                text = Localizer.getString(235);
                            }
                            this.replaceCommand = new Command(text,
                                    1, 1);
                            this.declineCommand = new Command(Localizer
                                    .getString(217),
                                    1, 1);
                            // The confirmation page answers with the new replace or decline
                            // command. Storing the row as its user data lets the replace branch
                            // recover the index.
                            final ListScreen warning = MailScreen.createActionPage(msg, this.replaceCommand, this.declineCommand, this,
                                    1114673, false, false, false);

                            warning.setUserData(wItem);
                            DisplayManager.show(warning);
                            DisplayManager.serviceRepaints();
                            return;
                        }

                    }
                } else if (command == this.replaceCommand) {
                    // store the account address in the selected contact
                    if (!contactFound) {
                        text = command == this.selectCommand ? Localizer.getString(167) :
                                Localizer.getString(248);
                    }
                    // an unchanged address needs no update of the contact
                    boolean sameAddress = false;
                    // If the entry already has this address, no PIM write is made and the step
                    // counts as changed.
                    if (entry != null && entry.address.equals(this.addressToSave))
                        sameAddress = true;
                    // change the contact's primary email address
                    boolean changed = sameAddress || setContactEmail(
                            contact, this.addressToSave);
                    // changed can be true only when entry is non-null, either through sameAddress
                    // or through a found contact, so the else branch can read entry safely.
                    if (!changed) {
                        text = Localizer.getString(167);
                        // show an error
                        final ListScreen error = MailScreen.createWideListPage(
                                1114672, text, this,
                                null);
                        DisplayManager.show(error);
                        DisplayManager.serviceRepaints();
                        try {
                            // Blocks the calling thread for 2.5 seconds so the error stays visible
                            // before dismiss runs.
                            Thread.sleep(2500);
                        } catch (Exception e) {
                        }
                    } else {
                        // The cached entry is replaced in place at the same index, keeping its
                        // name and third field, so row tags stay valid.
                        SenderEntry updated = new SenderEntry(entry.name, this.addressToSave, entry.label);
                        entries.setElementAt(updated, index);
                    }
                    dismiss();
                }
            } else if (command == this.declineCommand) {
                // Returns to whichever form was saved last: the picker list after a select, or the
                // manual form after a save.
                DisplayManager.show(this.form);
            }
        } else if (command == this.saveContactCommand) {
            // check for complete email address
            this.form = form;
            boolean missingAddress = true;
            String text = null;
            // The save command acts only on a form marked READY, which only showNewContactForm
            // sets.
            if (this.form.getUserData() == RecipientPicker.STATE_READY) {
                try {
                    String contactName = this.contactNameField.getInputText();
                    String addr = this.addressToSave;
                    // Both the typed name and the account address must be non-empty; for example a
                    // blank name sets missingAddress, and message 150 is shown.
                    missingAddress = MailTextUtils.isNullOrEmpty(contactName) || MailTextUtils.isNullOrEmpty(addr);
                    if (!missingAddress) {
                        SenderEntry newEntry = new SenderEntry(contactName, addr, "");
                        // does this already exist?
                        if (RecipientPicker.containsEntry(newEntry)) {
                            // yes: then go to the replace/allow offer UI path
                            String[] params = new String[] {
                                "", "" };
                            // The first parameter comes from the item the save command was issued
                            // on, when it is a FormItem.
                            if (wItem instanceof FormItem)
                                params[0] = ((FormItem) wItem).getInputText();
                            params[1] = this.addressToSave;
                            String msg = Localizer.getString(
                                    66, params);
                            String label = Localizer.getString(
                                    235);
                            this.replaceCommand = new Command(label,
                                    1, 1);
                            this.declineCommand = new Command(Localizer
                                    .getString(217),
                                    1, 1);
                            final ListScreen warning = MailScreen.createActionPage(msg, this.replaceCommand, this.declineCommand, this,
                                    1114673, false, false, false);
                            // The duplicate's cache index is written into the item's tag so that
                            // the replace branch can parse it after the confirmation.
                            int index = RecipientPicker.indexOfEntry(newEntry);
                            wItem.setTag(String.valueOf(index));
                            warning.setUserData(wItem);
                            DisplayManager.show(warning);
                            DisplayManager.serviceRepaints();
                            return;
                        } else {
                            // create a new contact
                            RecipientPicker.createContact(
                                    contactName, addr);
                            // The new entry is cached immediately and the cache re-sorted, so
                            // existing row indexes can shift.
                            this.entries.addElement(newEntry);
                            this.entries = RecipientPicker.sortEntries(this.entries);
                        }
                    } else {
                        text = Localizer.getString(150);
                    }
                } catch (PIMException e) {
                    // A PIMException from createContact, such as an unsupported email or name
                    // field, shows message 154 and reopens the form.
                    text = Localizer.getString(154);
                    // show an error
                    missingAddress = true;
                }
                if (text != null) {
                    final ListScreen error = MailScreen.createWideListPage(1114672, text, this, null);
                    DisplayManager.show(error);
                    DisplayManager.serviceRepaints();
                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                    }
                }
                // A successful save leaves the picker; any failure rebuilds the manual form with
                // the same args.
                if (!missingAddress)
                    dismiss();
                else
                    showNewContactForm(this.args);
            }
        } else if (command == this.cancelCommand)
            dismiss();
        else if (command == this.backCommand) {
            // cancelCommand is checked first and holds the same ListScreen.cmdBack object that
            // backCommand is given, so once the picker list has been built a back press ends in
            // the cancel branch.
            DisplayManager.show(this.form);
            return;
        } else if (command == this.findCommand) {
            // On the find field the typed text selects the first matching row; on any other item,
            // find just moves focus back to the field.
            if (wItem == this.findField) {
                // check if the text entered matches an existing entry
                final String typed = this.findField.getInputText();
                final Widget match = findMatchingItem(form, typed);
                if (match != null)
                    form.setActiveItem(match);
            } else if (this.findField != null)
                form.setActiveItem(this.findField);
        }
    }

    /**
     * Picks the commands for the focused item and updates the form's state as focus moves between
     * the find field and the rows.
     */
    public final Command[] getCommands(Widget wItem, ListScreen form) {
        Vector cmds = new Vector();
        Command[] commands;

        // the address field only offers the ADD command
        if (wItem == this.findField) {
            cmds.addElement(this.findCommand);
            // Returning to the find field after a row had focus marks the list DONE again.
            if (form.getUserData() == STATE_PICKING)
                form.setUserData(STATE_DONE);
        } else {
            // Rows on the READY manual form get no commands here; that form's save command is set
            // as its left command instead.
            if (form.getUserData() != STATE_READY) {
                // something was picked
                form.setUserData(STATE_PICKING);
                cmds.addElement(this.selectCommand);
                cmds.addElement(this.findCommand);
            }
        }
        commands = new Command[cmds.size()];
        cmds.copyInto(commands);
        return commands;
    }

    /**
     * Always reports the picker as active.
     */
    public final synchronized boolean isActive() {
        return true;
    }

    public final void onSelect(Widget wItem) {
    }

    /**
     * Clears the recipient list.
     */
    public static void clearEntries() {
        // Replaces the reference, not the contents, so a Vector already obtained by
        // getValidEntries keeps its elements.
        entries = new Vector();
    }

    /**
     * All sender entries having a valid address.
     */
    public static Vector getValidEntries() {
        // Waits for a running background task first, so the result does not come from a
        // half-filled cache.
        if (UIController.isBackgroundAlive()) {
            UIController.joinBackground();
        }
        Vector valid = new Vector();
        Vector addresses = new Vector();
        String address = null;
        SenderEntry se = null;
        // Keeps the cache order and the first entry for each address. For example, [Ann a@x, Bob
        // a@x, Cy ""] gives [Ann a@x].
        for (int u = 0; u < entries.size(); u++) {
            se = (SenderEntry) entries.elementAt(u);
            address = se.address;
            boolean addEntry = !MailTextUtils.isNullOrEmpty(address) &&
                    !address.equals(Localizer.getString(152));
            // Address-level de-duplication uses a parallel Vector of strings compared with equals.
            if (addEntry && !addresses.contains(se.address)) {
                addresses.addElement(se.address);
                valid.addElement(se);
            }
        }
        return valid;
    }

    /**
     * Returns the first email value, or "" when the item is null, the list lacks the field, there
     * is no value or reading fails.
     */
    private static String getEmail(PIMItem contact) {
        String email = "";
        if (contact != null && hasField(contact, Contact.EMAIL) &&
                contact.countValues(Contact.EMAIL) > 0) {
            try {
                email = contact.getString(Contact.EMAIL, 0);
            } catch (Exception e) {
            }
        }
        // Values are trimmed, so an address of only spaces becomes "" and counts as empty in
        // getValidEntries.
        email = email.trim();
        return email;
    }

    /**
     * Builds a display name from NAME, in plain or array form, and falls back to FORMATTED_NAME
     * and then NICKNAME when the result is empty.
     */
    private static String getName(PIMItem contact) {
        StringBuffer totalName = new StringBuffer();
        try {
            if (contact != null) {
                if (hasField(contact, Contact.NAME) &&
                        contact.countValues(Contact.NAME) > 0) {
                    PIMList list = contact.getPIMList();
                    int dataType = list.getFieldDataType(Contact.NAME);
                    // The field's data type comes from the item's list, so the same code handles
                    // lists that store NAME as one string or as a string array.
                    if (dataType == PIMItem.STRING) {
                        try {
                            totalName = new StringBuffer(contact.getString(
                                    Contact.NAME, 0));
                        } catch (Exception e) {
                        }
                    } else if (contact.getPIMList().getFieldDataType(
                            Contact.NAME) == PIMItem.STRING_ARRAY) {
                        String[] nameParts = null;
                        try {
                            nameParts = contact.getStringArray(Contact.NAME, 0);
                        } catch (Exception e) {
                        }
                        // Non-null parts are joined with a space when the next part is non-empty.
                        // For example, ["Doe", "John", null] gives "Doe John", and a literal
                        // "null" part becomes "".
                        for (int i = 0; nameParts != null && i < nameParts.length; i++) {
                            if (nameParts[i] != null) {
                                nameParts[i] = nameParts[i].equals("null") ? "" : nameParts[i];
                                totalName.append(nameParts[i]);
                            }
                            if (i < nameParts.length - 1 && nameParts[i + 1] != null && !"".
                                    equals(nameParts[i + 1]))
                                totalName.append(' ');
                        }
                    }
                }
                // The fallbacks run only when NAME gave nothing, including when the list has no
                // NAME field at all.
                if (MailTextUtils.isNullOrEmpty(totalName.toString())) {
                    if (hasField(contact, Contact.FORMATTED_NAME) &&
                            contact.countValues(Contact.FORMATTED_NAME) > 0)
                        totalName = new StringBuffer(contact.getString(
                                Contact.FORMATTED_NAME, 0));
                    else if (hasField(contact, Contact.NICKNAME) &&
                            contact.countValues(Contact.NICKNAME) > 0)
                        totalName = new StringBuffer(contact.getString(
                                Contact.NICKNAME, 0));
                }
            }
        } catch (Exception e) {
        }
        // Any exception stops the building and returns whatever was collected so far, trimmed, or
        // "" if nothing was.
        return totalName.toString().trim();
    }

    /**
     * Returns the first TEL value, or ""; unlike the email, it is not trimmed.
     */
    private static String getPhone(PIMItem contact) {
        String phone = "";
        if (contact != null && hasField(contact, Contact.TEL) &&
                contact.countValues(Contact.TEL) > 0) {
            try {
                phone = contact.getString(Contact.TEL, 0);
            } catch (Exception e) {
            }
        }
        return phone;
    }

    /**
     * Tests only whether the item's list supports the field, not whether it has a value; callers
     * check countValues themselves.
     */
    private static boolean hasField(PIMItem contact, int field) {
        try {
            if (contact != null && contact.
                    getPIMList().isSupportedField(field))
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Searches every contact list, opened read-write, for the first contact whose getName result
     * equals the trimmed name; it returns null when none matches or on any failure.
     */
    private static Contact findContact(String name) {
        ContactList contactList;
        String currName;
        boolean found = false;
        String[] listNames = null;
        Contact contact = null;
        try {
            listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            int length = listNames.length;
            // The found flag stops both loops at the first match, so later lists are not opened.
            for (int i = 0; i < length && !found; i++) {
                contactList = (ContactList) PIM.getInstance().openPIMList(
                        PIM.CONTACT_LIST, PIM.READ_WRITE, listNames[i]);
                if (contactList != null) {
                    Enumeration iter = contactList.items();
                    while (iter.hasMoreElements() && !found) {
                        contact = (Contact) iter.nextElement();
                        RecipientPicker.getEmail(contact);
                        currName = RecipientPicker.getName(contact);
                        // The comparison is exact and case-sensitive, against the same
                        // name-building rules that run used to fill the cache.
                        found = currName.equals(name.trim());
                    }
                }
            }
        } catch (Exception e) {
        }
        // contact still holds the last item examined, so the found flag decides whether it is
        // returned.
        return found ? contact : null;
    }

    ///////////////// Search-like UI operations //////////////////////////////
    // cycles through the items of the form looking for
    // the word in the hint
    public static Widget findMatchingItem(final ListScreen form,
            final String hint) {
        // Walks the form's item chain from the first item and returns the first FormItem, other
        // than those of kind 2, whose text starts with the hint, ignoring case and surrounding
        // spaces.
        Widget wItem = form.getFirstItem();
        // A null or blank hint becomes "", which every text starts with, so the first eligible
        // item matches.
        String prefix = hint != null ? hint.toLowerCase().trim() : "";
        Widget match = null;
        while (wItem != null) {
            // is this line a RECIPIENT line?
            if (wItem instanceof FormItem && wItem.getKind() != 2) {
                String text = ((FormItem) wItem).getInputText();
                text = text != null ? text.toLowerCase().trim() : "";
                // Example: hint " Jo" becomes "jo" and matches an item reading "John Doe".
                if (text.startsWith(prefix)) {
                    match = wItem;
                    break;
                }
            }
            // Moves on through getNextItem until the chain ends, returning null when no line
            // matches.
            wItem = wItem.getNextItem();
        }
        return match;
    }

    /**
     * An entry counts as present only when both name and address are equal; the third field is
     * ignored.
     */
    private static boolean containsEntry(SenderEntry newEntry) {
        SenderEntry cached = null;
        for (int u = 0; u < entries.size(); u++) {
            cached = (SenderEntry) entries.elementAt(u);
            boolean sameName = cached.name != null && cached.name.equals(newEntry.name);
            boolean sameAddr = cached.address != null && cached.address.
                    equals(newEntry.address);
            if (sameName && sameAddr)
                return true;
        }
        return false;
    }

    /**
     * Uses the same name-and-address rule as containsEntry and returns the first matching index,
     * or -1.
     */
    private static int indexOfEntry(SenderEntry newEntry) {
        SenderEntry cached = null;
        for (int u = 0; u < entries.size(); u++) {
            cached = (SenderEntry) entries.elementAt(u);
            boolean sameName = cached.name != null && cached.name.equals(newEntry.name);
            boolean sameAddr = cached.address != null && cached.address.
                    equals(newEntry.address);
            if (sameName && sameAddr)
                return u;
        }
        return -1;
    }

    /**
     * Creates and commits a contact in the default contact list, opened write-only, with the email
     * and whichever name fields the list supports.
     */
    private static Contact createContact(String name, String address) throws PIMException {
        Contact person = null;
        ContactList list = null;
        try {
            PIM pim = PIM.getInstance();
            // A null list makes the method return null without an exception, so the caller still
            // caches the entry.
            list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST,
                    PIM.WRITE_ONLY);
            if (list == null)
                return null;
            person = list.createContact();
            // Email support is required; without it a PIMException is thrown and turned into
            // message 154 by the caller.
            if (list.isSupportedField(Contact.EMAIL)) {
                person.addString(Contact.EMAIL, Contact.ATTR_NONE,
                        address);
                if (list.isSupportedField(Contact.NAME)) {
                    if (person.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING)
                        person.addString(Contact.NAME, Contact.ATTR_NONE,
                                name);
                    else if (person.getPIMList().getFieldDataType(Contact.NAME) ==
                            PIMItem.STRING_ARRAY) {
                        // For array names, the array matches the list's size, and the name goes in
                        // the given-name slot only when that element is supported and the array
                        // has more than one slot.
                        int size = list.stringArraySize(Contact.NAME);
                        String[] nameParts = new String[size];
                        if (list.isSupportedArrayElement(Contact.NAME,
                                Contact.NAME_GIVEN) && nameParts.length > 1)
                            nameParts[Contact.NAME_GIVEN] = name;
                        person.addStringArray(Contact.NAME, Contact.ATTR_NONE,
                                nameParts);
                    }
                }
                if (list.isSupportedField(Contact.FORMATTED_NAME)) {
                    person.addString(Contact.FORMATTED_NAME,
                            Contact.ATTR_NONE, name);
                }
                // At least one of NAME or FORMATTED_NAME must be supported, or the contact is not
                // committed.
                if (!list.isSupportedField(Contact.NAME) &&
                        !list.isSupportedField(Contact.FORMATTED_NAME))
                    throw new PIMException(
                            "Contact.NAME or Contact.FORMATTED_NAME is not supported");
                person.commit();
            } else {
                throw new PIMException("Contact.EMAIL is not supported");
            }
        } catch (PIMException pe) {
            // A PIMException is passed on to the caller, while a SecurityException is swallowed
            // and the possibly uncommitted person is returned.
            throw pe;
        } catch (SecurityException se) {
        } finally {
            // The list is closed on every path, including the thrown and swallowed exceptions.
            if (list != null)
                list.close();
        }
        return person;
    }

    /**
     * Fills the static cache from every contact list that supports email, one entry per distinct
     * name and address pair, then sorts it.
     */
    public final void run() {
        PIM pim = null;
        String[] listNames = null;
        SenderEntry entry = null;
        ContactList contactList = null;
        Contact contact = null;
        // extract a list of the email entries
        // that exist on the device
        try {
            pim = PIM.getInstance();
            try {
                listNames = pim.listPIMLists(PIM.CONTACT_LIST);
                String name = "";
                String addr = "";
                String phone = "";
                // A null result from listPIMLists is treated as having no lists.
                int length = listNames != null ? listNames.length : 0;
                for (int i = 0; i < length; i++) {
                    contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listNames[i]);
                    if (contactList != null) {
                        Vector supportedFields = new Vector();
                        int[] fields = contactList.getSupportedFields();
                        for (int x = 0; x < fields.length; x++)
                            supportedFields.addElement(new Integer(fields[x]));

                        // lists without email addresses are skipped
                        if (!supportedFields.contains(new Integer(Contact.EMAIL))) {
                          // A list without email support is closed and skipped before any items
                          // are read.
                          contactList.close();
                          continue;
                        }

                        Enumeration iter = contactList.items();
                        boolean done = false;
                        // done ends the scan of the current list only; later lists are still
                        // opened.
                        while (iter != null && iter.hasMoreElements() &&
                                !done) {
                            contact = (Contact) iter.nextElement();
                            name = getName(contact);
                            addr = getEmail(contact);
                            phone = getPhone(contact);
                            entry = new SenderEntry(name, addr, phone);
                            // Duplicates by name and address are skipped. Adding stops once the
                            // cache holds more than 3000 entries, so it can reach 3001.
                            if (!containsEntry(entry)) {
                                // limit the number of entries
                                if (this.entries.size() <= 3000)
                                    this.entries.addElement(entry);
                                else
                                    done = true;
                            }
                        }
                        // Each list is closed after its items are read, before the next list is
                        // opened.
                        contactList.close();
                    }
                }
                // Sorting produces a new Vector, so anyone holding the old reference keeps the
                // unsorted version.
                entries = sortEntries(entries);
            } catch (Exception e) {
                // on any PIM failure the cache is emptied
                entries = new Vector();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Passes the form, the last row and the target object to a new MessageLoader and starts it.
     */
    public static void startLookup(final ListScreen form,
            final FormItem lastLine, final Object target) {
        // load the items of interest
        new MessageLoader(form, lastLine, target).start();
    }

    /**
     * Returns a new Vector holding the same entries in the order that MailTextUtils.sortedIndices
     * gives for their names; a null Vector is returned as is.
     */
    private static Vector sortEntries(Vector entries) {
        if (entries == null)
            return entries;
        String[] names = new String[entries.size()];
        SenderEntry entry = null;
        for (int i = 0; i < names.length; i++) {
            entry = (SenderEntry) entries.elementAt(i);
            names[i] = entry.name;
        }
        // The indexes refer to positions in the input, so sorted.elementAt(i) is
        // entries.elementAt(indices[i]).
        int[] indices = MailTextUtils.sortedIndices(names, true);
        Vector sorted = new Vector(indices.length);
        for (int i = 0; i < indices.length; i++)
            sorted.addElement(entries.elementAt(indices[i]));
        return sorted;
    }

    /**
     * Ends the picker by showing the calling MailScreen's contacts when a caller was recorded,
     * otherwise by sending the stored args through AppController.
     */
    private void dismiss() {
        if (this.callerScreen != null)
            callerScreen.showContactsWithEntry(this.callerScreen.model, true);
        else
            AppController.instance.sendRequest(this.args);
    }
}
