/*
 * Edits one entry of a quick text array in a single text field and stores the whole array on OK.
 * After OK with an array, or after back, it goes either to a quick text picker (kind 1) or to the
 * quick text list. The array is the caller's, so the edit is written into it in place.
 */
package emailapp.compose;

import javax.microedition.lcdui.Command;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

public final class TextInputScreen implements ItemCallback {

    /**
     * Set from the constructor's nextState; 1 routes to the picker with nextArgs, and any other
     * value routes to the quick text list.
     */
    private short kind;
    private FormItem textField;
    private UIController owner;
    private ListScreen form;
    private static Command okCommand;
    private static Command backCommand;
    private String[] values;
    private int index;
    private Object[] nextArgs;

    public TextInputScreen(UIController owner, String[] values, int index, short nextState,
            Object[] nextArgs) {
        kind = nextState;
        this.nextArgs = nextArgs;
        this.owner = owner;
        this.index = index;
        this.values = values;

        this.form = new ListScreen(this, false);
        this.form.setTitleVisible(false);

        final String label = Localizer.getString(157);
        // The field starts empty when values is null or the entry equals localized text 206, the
        // same text ProtocolScreen sets as AccountConfig.emptyMarker; otherwise it shows the
        // current entry, limited to 50 characters.
        if (this.values != null && (this.values == null || this.values.length <= this.index
                || !this.values[this.index].equals(Localizer.getString(206)))) {
            textField = FormItem.createField(this.form, label, this.values[this.index],
                    0, 50);
        } else {
            this.textField = FormItem.createField(this.form, label, "", 0, 50);
        }
        this.form.addItem(this.textField);

        // create the commands
        okCommand = new Command(Localizer.getString(236), Command.OK,
                1);
        // Shares the ListScreen back command instead of creating one.
        backCommand = ListScreen.cmdBack;
        this.form.addCommand(okCommand);
        this.form.setBackCommand(backCommand);

    }

    public final void showForm() {
        try {
            AppController.instance.showBaseScreen(this.form);
        } catch (final Exception e) {
            // Display errors are ignored.
        }
    }

    public final void onCommand(Command command, Widget item, ListScreen screen) {

        // Process the commands.
        if (command == okCommand) {
            // With a null array, OK does nothing and the screen stays shown.
            if (this.values != null) {
                this.values[this.index] = this.textField.getInputText();
                AccountConfig.setStoredQuickTexts(this.values);
                switch (this.kind) {
                case 1:
                    new MailScreen(this.owner).showQuickTextPicker(this.nextArgs);
                    break;

                default:
                    this.owner.showQuickTexts();
                    break;
                }
            }
        } else if (command == backCommand) {
            // Back navigates the same way as OK but leaves the array and the stored texts
            // unchanged.
            switch (this.kind) {
            case 1:
                new MailScreen(this.owner).showQuickTextPicker(this.nextArgs);
                break;

            default:
                this.owner.showQuickTexts();
                break;
            }
        }

    }

    public final Command[] getCommands(final Widget item, final ListScreen screen) {
        return new Command[0];
    }

    public final boolean isActive() {
        return false;
    }

    public final void onSelect(final Widget item) {
    
    }

}
