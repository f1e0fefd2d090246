/*
 * Builds and runs an LCDUI Form for composing mail, filling in the screen hooks that ComposeScreen
 * declares. buildScreen appends the fields and wires the commands. getFieldText, setFieldText,
 * isFieldShown and focusField map the numeric field ids (1 header, 2 To, 3 subject, 4 message, 5
 * Cc, 6 Bcc) onto TextFields. Whether a field is visible is read from the Form's item list, so the
 * Form itself is the state that buildScreen, updateFieldVisibility, updateCommands and showScreen
 * share. Both command listeners pass every command to the superclass's onCommand, and onEvent
 * repaints the provider icon at the top with or without a new-mail overlay.
 */
package emailapp.compose;

import emailapp.app.UIController;
import emailapp.boot.AccountListener;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.sync.DraftSyncer;
import emailapp.ui.DisplayManager;
import emailapp.ui.DisplayableScreen;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.util.MailTextUtils;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form-based compose screen: header/To/Cc/Bcc/subject/message are LCDUI TextFields on one Form, and
 * Cc/Bcc/To are shown or hidden by inserting or deleting them from the Form rather than by a
 * visibility flag.
 */
public final class ComposeForm extends ComposeScreen  implements AccountListener, CommandListener, ItemCommandListener {
    /**
     * Icon fetched for the account at the canvas width; it is kept unmodified so the overlay can
     * be drawn on a copy and removed by putting this image back.
     */
    private Image providerIcon;
    /**
     * Priority source for createCommand and addRightCommand; each such command gets a larger value
     * than the one before, so those commands keep their creation order relative to each other.
     */
    private int commandCounter = 0;
    private ImageItem providerIconItem;
    /**
     * Wrapper whose displayable is the Form; screen-level commands go here, while picker commands
     * also attach to the individual fields as item commands.
     */
    private DisplayableScreen commandMenu;

    public ComposeForm(Object[] args, Mailbox mailbox, String messageId, short mode, String header, Object account, UIController navigator, boolean hasReadReceipt) {
        super(args, mailbox, messageId, mode, header, account, navigator, hasReadReceipt);
        // Brings the To and Cc/Bcc toggle commands in line with what is currently on the Form.
        this.updateCommands();
        this.backEnabled = false;
    }


    /**
     * Creates the untitled Form only once; later calls reuse it until reset sets screen back to
     * null.
     */
    protected final void ensureScreen() {
        if (this.screen == null) {
            this.screen = new Form((String) null);
        }

    }

    /**
     * Clears the Form, its menu wrapper and the icon, so the next ensureScreen and buildScreen
     * start from a fresh Form; the superclass reset runs only after these are cleared.
     */
    public final void reset() {
        this.commandMenu = null;
        this.providerIcon = null;
        this.providerIconItem = null;
        this.screen = null;
        super.reset();
    }

    /**
     * The Form is filled in this order: icon, then header or To, then subject, message, signature
     * box, an optional label link, and finally an optional read-receipt box. Cc and Bcc are
     * created but never appended here, so they start hidden until updateFieldVisibility inserts
     * them. For example, provider 1 in mode 1 shows a read-only header holding the reply address,
     * and its To field stays off the Form.
     */
    protected final void buildScreen(String label, String[] accountRecord) {
        int emailFieldFlags = TextField.NON_PREDICTIVE;
        // The subject's maximum length is taken from this value, so it must be a positive size the
        // device accepts.
        this.maxLength = AccountConfig.getMaxSubjectLength(accountRecord);
        this.ensureScreen();
        this.providerIcon = AccountConfig.getProviderIcon(accountRecord, DisplayManager.getCanvasWidth());
        this.providerIconItem = new ImageItem("", this.providerIcon, ImageItem.LAYOUT_CENTER, "");
        ((Form)this.screen).append(this.providerIconItem);
        // Registers this form, as an AccountListener, with the navigator.
        this.navigator.setListener(this);
        this.commandMenu = new DisplayableScreen((Form)this.screen);
        this.commandMenu.displayable.setCommandListener(this);
        // In provider 1 reply modes (1 and 5), the reply address is shown read-only, with a
        // maximum size equal to its length so it cannot grow. The empty To field is built but left
        // off the Form.
        if (AccountConfig.getCurrentProvider() == 1 && (this.mode == 1 || this.mode == 5)) {
            this.headerField = new TextField(Localizer.getString(166), this.replyAddress, this.replyAddress.length(), TextField.UNEDITABLE);
            this.toField = new TextField("", "", 300, emailFieldFlags);
            ((TextField)this.toField).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            ((Form)this.screen).append((TextField)this.headerField);
        } else if (this.mode != 2 && this.mode != 6) {
            // All other modes except 2 and 6 show an editable To field of up to 300 characters
            // that starts in lowercase Latin input.
            this.toField = new TextField(Localizer.getString(166), "", 300, emailFieldFlags);
            ((TextField) this.toField).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            ((Form)this.screen).append((TextField)this.toField);
        } else {
            // Modes 2 and 6 join the reply address with both extra recipient groups, separated by
            // commas; for example, "a@x" with groups ["b@x"] and ["c@x"] becomes "a@x,b@x,c@x".
            String recipients = this.replyAddress;
            String[][] extraRecipients = this.splitRecipients();
            if (extraRecipients[0].length > 0) {
                recipients = recipients + "," + MailTextUtils.joinStrings(extraRecipients[0], ',', false);
            }

            if (extraRecipients[1].length > 0) {
                recipients = recipients + "," + MailTextUtils.joinStrings(extraRecipients[1], ',', false);
            }

            // An empty result is turned into one space, because the TextField below takes its
            // maximum size from the text length, and LCDUI rejects a maximum size of zero.
            if (MailTextUtils.isNullOrEmpty(recipients)) {
                recipients = " ";
            }

            this.headerField = new TextField(Localizer.getString(166), recipients, recipients.length(), TextField.UNEDITABLE);
            ((Form)this.screen).append((TextField)this.headerField);
            this.toField = new TextField("", "", 300, emailFieldFlags);
            ((TextField) this.toField).setInitialInputMode("MIDP_LOWERCASE_LATIN");
        }

        int textFieldFlags = TextField.INITIAL_CAPS_SENTENCE;
        // The subject is capped at maxLength and the message at 1000 characters; both start each
        // sentence in capitals.
        this.subjectField = new TextField(Localizer.getString(134), "", this.maxLength, textFieldFlags);
        this.messageField = new TextField(Localizer.getString(138), "", 1000, textFieldFlags);
        ((Form)this.screen).append((TextField)this.subjectField);
        ((Form)this.screen).append((TextField)this.messageField);
        // Kept off the Form at build time; their text survives while hidden, because hiding only
        // removes the item from the Form.
        this.ccField = new TextField(Localizer.getString(132), "", 300, emailFieldFlags);
        this.bccField = new TextField(Localizer.getString(131), "", 300, emailFieldFlags);
        // One-option multiple-choice box whose only entry, index 0, starts from the static
        // appendSignature setting.
        this.signatureItem = new ChoiceGroup((String)null, ChoiceGroup.MULTIPLE, new String[] {Localizer.getString(137)}, (Image[])null);
        ((ChoiceGroup)this.signatureItem).setSelectedIndex(0, ComposeScreen.appendSignature);
        ((Form)this.screen).append((ChoiceGroup)this.signatureItem);
        if (!MailTextUtils.isNullOrEmpty(label)) {
            ((Form)this.screen).append(new StringItem("", label, Item.HYPERLINK));
        }

        // The header gets the show-recipients command except in provider 1 reply modes 1 and 5,
        // where it holds only the reply address.
        if (this.headerField != null && (this.mode != 1 && this.mode != 5 || AccountConfig.getCurrentProvider() != 1)) {
            ((Item)this.headerField).setItemCommandListener(this);
            ((Item)this.headerField).addCommand(this.showRecipientsCommand);
        }

        this.commandMenu.addCommand(this.sendCommand);
        if (this.toField != null) {
            ((Item)this.toField).setItemCommandListener(this);
            ((Item)this.toField).addCommand(this.selectToCommand);
            // the pickers of the shown fields are also on the screen's menu: hosts such as
            // MicroEmulator list no item commands
            if (this.isFieldShown(2))
                this.commandMenu.addCommand(this.selectToCommand);
        }

        if (this.ccField != null) {
            ((Item)this.ccField).setItemCommandListener(this);
            ((Item)this.ccField).addCommand(this.selectCcCommand);
        }

        if (this.bccField != null) {
            ((Item)this.bccField).setItemCommandListener(this);
            ((Item)this.bccField).addCommand(this.selectBccCommand);
        }

        if (this.subjectField != null) {
            ((Item)this.subjectField).setItemCommandListener(this);
            ((Item)this.subjectField).addCommand(this.editSubjectCommand);
        }

        if (this.messageField != null) {
            ((Item)this.messageField).setItemCommandListener(this);
            ((Item)this.messageField).addCommand(this.editMessageCommand);
            // the message field's quick texts are also on the screen's menu, as the pickers are
            this.commandMenu.addCommand(this.editMessageCommand);
        }

        // In modes 0..3 saving a draft needs a draft mailbox on the account
        boolean canSaveDraft = true;
        if (this.mode >= 0 && this.mode <= 3) {
            canSaveDraft = ((DraftSyncer)this.account).getDraftMailbox() != null;
        }

        if (canSaveDraft) {
            this.commandMenu.addCommand(this.saveDraftCommand);
        }

        // The outer test fails only in a mode that hides To (2, 6, or 1 and 5 on provider 1) while
        // To is off the Form, and then addTo is offered. The inner test adds removeTo only when
        // such a mode already shows To. For example, mode 2 right after building gives addTo, and
        // mode 0 gives neither command.
        if (this.mode != 2 && this.mode != 6 && (this.mode != 1 && this.mode != 5 || AccountConfig.getCurrentProvider() != 1) || this.isFieldShown(2)) {
            if (this.mode == 2 || this.mode == 6 || (this.mode == 1 || this.mode == 5) && AccountConfig.getCurrentProvider() == 1) {
                this.commandMenu.addCommand(this.removeToCommand);
            }
        } else {
            this.commandMenu.addCommand(this.addToCommand);
        }

        // Right after building, neither Cc nor Bcc is on the Form, so the show command is the one
        // added here.
        if (!this.isFieldShown(5) && !this.isFieldShown(6)) {
            this.commandMenu.addCommand(this.showCcBccCommand);
        } else {
            this.commandMenu.addCommand(this.hideCcBccCommand);
        }

        Item focusItem;
        // New-message modes focus To; reply and forward modes (1, 2, 5, 6) start on the message
        // field.
        if (this.mode != 2 && this.mode != 6 && this.mode != 1 && this.mode != 5) {
            focusItem = (Item)this.toField;
        } else {
            focusItem = (Item)this.messageField;
        }

        this.commandMenu.addCommand(this.signatureCommand);
        // The read-receipt box is added last and only with hasReadReceipt; isReadReceiptChecked
        // assumes it exists.
        if (this.hasReadReceipt) {
            this.readReceiptItem = new ChoiceGroup((String)null, ChoiceGroup.MULTIPLE, new String[] {Localizer.getString(201)}, (Image[])null);
            ((ChoiceGroup)this.readReceiptItem).setSelectedIndex(0, false);
            ((Form)this.screen).append((ChoiceGroup)this.readReceiptItem);
        }

        // setCurrentItem also makes the containing Form the current displayable, besides moving
        // focus to the chosen field.
        Display.getDisplay(AppController.midlet).setCurrentItem(focusItem);
    }

    /**
     * Generic item commands take the next counter value as their priority.
     */
    protected final Command createCommand(String label) {
        return new Command(label, Command.ITEM, this.commandCounter++);
    }

    /**
     * Unlike createCommand, this keeps the priority the caller supplies.
     */
    protected final Command addLeftCommand(String label, int priority) {
        return new Command(label, Command.ITEM, priority);
    }

    /**
     * Right commands use the OK type but take their priority from the shared counter, so they sort
     * together with createCommand's commands.
     */
    protected final Command addRightCommand(String label, int priority) {
        return new Command(label, Command.OK, this.commandCounter++);
    }

    /**
     * Secondary commands are built exactly like left commands.
     */
    protected final Command addSecondaryCommand(String label, int priority) {
        return this.addLeftCommand(label, priority);
    }

    /**
     * Adds the command to the Form's screen menu and returns it, so the caller can keep a
     * reference for later removal.
     */
    protected final Command addScreenCommand(Command command) {
        this.commandMenu.addCommand(command);
        return command;
    }

    /**
     * Each accessor resets the idle timer. Unknown ids return null. Cc and Bcc can be read while
     * hidden, because the TextFields exist whether or not they are on the Form.
     */
    protected final String getFieldText(int field) {
        AppController.resetIdleTimer();
        String value = null;
        switch (field) {
            case 1:
                value = ((TextField)this.headerField).getString();
                break;
            case 2:
                value = ((TextField)this.toField).getString();
                break;
            case 3:
                // Newlines in the subject field's text are turned into spaces before returning.
                value = MailTextUtils.replaceNewlines('\n', ' ', ((TextField)this.subjectField).getString());
                break;
            case 4:
                value = ((TextField)this.messageField).getString();
                break;
            case 5:
                value = ((TextField)this.ccField).getString();
                break;
            case 6:
                value = ((TextField)this.bccField).getString();
        }

        return value;
    }

    /**
     * Index 0 is the single "append signature" option.
     */
    protected final boolean isSignatureChecked() {
        return ((ChoiceGroup)this.signatureItem).isSelected(0);
    }

    protected final boolean isReadReceiptChecked() {
        return ((ChoiceGroup)this.readReceiptItem).isSelected(0);
    }

    /**
     * Unknown ids are ignored. LCDUI's setString throws IllegalArgumentException when the text
     * exceeds the field's maximum size, so a subject longer than maxLength fails here.
     */
    public final void setFieldText(int field, String value) {
        AppController.resetIdleTimer();
        switch (field) {
            case 1:
                ((TextField)this.headerField).setString(value);
                break;
            case 2:
                ((TextField)this.toField).setString(value);
                break;
            case 3:
                ((TextField)this.subjectField).setString(value);
                break;
            case 4:
                ((TextField)this.messageField).setString(value);
                break;
            case 5:
                ((TextField)this.ccField).setString(value);
                break;
            case 6:
                ((TextField)this.bccField).setString(value);
                break;
        }

    }

    /**
     * Only To, Cc and Bcc can be toggled. Each branch checks the current state first, so a
     * repeated call with the same flag changes nothing. The field's picker command is added to or
     * removed from the screen menu together with the field, and other ids are ignored.
     */
    protected final void updateFieldVisibility(int field, boolean visible) {
        AppController.resetIdleTimer();
        int index;
        switch (field) {
            case 2:
                // To goes before Cc when Cc is shown, otherwise before the subject, keeping the
                // order To, Cc/Bcc, subject.
                if (visible && !this.isFieldShown(2)) {
                    if (this.isFieldShown(5)) {
                        index = this.indexOfItem((Item)this.ccField);
                        ((Form)this.screen).insert(index, (Item)this.toField);
                    } else {
                        index = this.indexOfItem((Item)this.subjectField);
                        ((Form)this.screen).insert(index, (Item)this.toField);
                    }
                    // The To picker appears on the screen menu only while To is on the Form.
                    this.commandMenu.addCommand(this.selectToCommand);
                } else if (!visible && this.isFieldShown(2)) {
                    ((Form)this.screen).delete(this.indexOfItem((Item)this.toField));
                    this.commandMenu.removeCommand(this.selectToCommand);
                }
                break;
            case 5:
                // Cc and Bcc both go directly before the subject, so whichever is shown later ends
                // up nearer the subject.
                if (visible && !this.isFieldShown(5)) {
                    index = this.indexOfItem((Item)this.subjectField);
                    ((Form)this.screen).insert(index, (Item)this.ccField);
                    this.commandMenu.addCommand(this.selectCcCommand);
                } else if (!visible && this.isFieldShown(5)) {
                    ((Form)this.screen).delete(this.indexOfItem((Item)this.ccField));
                    this.commandMenu.removeCommand(this.selectCcCommand);
                }
                break;
            case 6:
                // Example: with To at index 1 and subject at 2, showing Cc inserts it at 2, which
                // pushes subject to 3; showing Bcc next inserts it at 3, giving To, Cc, Bcc,
                // subject.
                if (visible && !this.isFieldShown(6)) {
                    index = this.indexOfItem((Item)this.subjectField);
                    ((Form)this.screen).insert(index, (Item)this.bccField);
                    this.commandMenu.addCommand(this.selectBccCommand);
                } else if (!visible && this.isFieldShown(6)) {
                    ((Form)this.screen).delete(this.indexOfItem((Item)this.bccField));
                    this.commandMenu.removeCommand(this.selectBccCommand);
                }
                break;
        }

    }

    /**
     * Scans every Form item on each call and compares it with the field object; an id without a
     * case, or a field that is not appended, gives false.
     */
    protected final boolean isFieldShown(int field) {
        AppController.resetIdleTimer();
        boolean shown = false;

        for(int i = 0; i < ((Form)this.screen).size(); ++i) {
            if (field == 1 && ((Form)this.screen).get(i).equals(this.headerField)) {
                shown = true;
            } else if (field == 2 && ((Form)this.screen).get(i).equals(this.toField)) {
                shown = true;
            } else if (field == 5 && ((Form)this.screen).get(i).equals(this.ccField)) {
                shown = true;
            } else if (field == 6 && ((Form)this.screen).get(i).equals(this.bccField)) {
                shown = true;
            } else if (field == 3 && ((Form)this.screen).get(i).equals(this.subjectField)) {
                shown = true;
            } else if (field == 4 && ((Form)this.screen).get(i).equals(this.messageField)) {
                shown = true;
            }
        }

        return shown;
    }

    protected final void focusField(int field) {
        AppController.resetIdleTimer();
        Item focusItem = (Item)this.toField;
        // Default focus is To in modes 0, 3, 4, 7 and the message otherwise; an unknown field
        // number keeps this default.
        if (this.mode != 0 && this.mode != 4 && this.mode != 3 && this.mode != 7) {
            focusItem = (Item)this.messageField;
        }

        switch (field) {
            case 1:
                focusItem = (Item)this.headerField;
                break;
            case 2:
                focusItem = (Item)this.toField;
                break;
            case 3:
                focusItem = (Item)this.subjectField;
                break;
            case 4:
                focusItem = (Item)this.messageField;
                break;
            case 5:
                focusItem = (Item)this.ccField;
                break;
            case 6:
                focusItem = (Item)this.bccField;
        }

        // Because setCurrentItem also brings the Form forward, calling this method can make the
        // compose screen current.
        Display.getDisplay(AppController.midlet).setCurrentItem(focusItem);
    }

    private int indexOfItem(Item item) {
        int index = -1;

        // Keeps the last match and returns -1 when the item is absent; callers that insert at -1
        // would get an index error, so Cc/subject must already be on the Form.
        for(int i = 0; i < ((Form)this.screen).size(); ++i) {
            if (item.equals(((Form)this.screen).get(i))) {
                index = i;
            }
        }

        return index;
    }

    /**
     * Focus is set last, so the field chosen by focusedItemIndex overrides any focus that
     * updateCommands moved to To or Cc.
     */
    protected final void showScreen() {
        AppController.suspendIdle();
        this.updateCommands();
        DisplayManager.show(this.commandMenu);
        this.focusField(this.focusedItemIndex());
    }

    /**
     * Screen commands and item commands both reach onCommand with no item and no list, so the
     * superclass tells commands apart by the Command object alone.
     */
    public final void commandAction(Command command, Displayable displayable) {
        AppController.resetIdleTimer();
        super.onCommand(command, (FormItem)null, (ListScreen)null);
    }

    public final void commandAction(Command command, Item item) {
        AppController.resetIdleTimer();
        super.onCommand(command, (FormItem)null, (ListScreen)null);
    }

    /**
     * Follows the same tests as buildScreen, but also removes the opposite toggle command. It
     * focuses To when a To-hiding mode already shows To, and focuses Cc when Cc or Bcc is shown;
     * when both apply, the later Cc focus wins.
     */
    private void updateCommands() {
        if (this.mode != 2 && this.mode != 6 && (this.mode != 1 && this.mode != 5 || AccountConfig.getCurrentProvider() != 1) || this.isFieldShown(2)) {
            if (this.mode == 2 || this.mode == 6 || (this.mode == 1 || this.mode == 5) && AccountConfig.getCurrentProvider() == 1) {
                this.commandMenu.removeCommand(this.addToCommand);
                this.commandMenu.addCommand(this.removeToCommand);
                this.focusField(2);
            }
        } else {
            this.commandMenu.addCommand(this.addToCommand);
            this.commandMenu.removeCommand(this.removeToCommand);
        }

        if (!this.isFieldShown(5) && !this.isFieldShown(6)) {
            this.commandMenu.addCommand(this.showCcBccCommand);
            this.commandMenu.removeCommand(this.hideCcBccCommand);
        } else {
            this.commandMenu.addCommand(this.hideCcBccCommand);
            this.commandMenu.removeCommand(this.showCcBccCommand);
            this.focusField(5);
        }

    }

    public final void onEvent(String event) {
        if (event == "NEWMAIL_ADD_OVERLAY") {
            // Draw the new-mail overlay on top of a copy of the provider icon
            FormItem overlay = this.navigator.getOverlayAlert();
            // The overlay is drawn on a fresh mutable image of the same size, leaving providerIcon
            // untouched so the remove event can restore it directly.
            Image image = Image.createImage(this.providerIcon.getWidth(), this.providerIcon.getHeight());
            Graphics graphics;
            (graphics = image.getGraphics()).drawImage(this.providerIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Moves the origin to the overlay item's position, offset 4 pixels right and 1 pixel
            // up, before the overlay paints itself.
            graphics.translate(overlay.getX() + 4, overlay.getY() - 1);
            overlay.paintImageItem(graphics, false);
            // Replacing the ImageItem's image updates the icon in place, without rebuilding the
            // Form.
            this.providerIconItem.setImage(image);
        } else if (event == "NEWMAIL_REMOVE_OVERLAY") {
            // Restores the untouched original icon, which removes the overlay.
            this.providerIconItem.setImage(this.providerIcon);
        }

    }
}
