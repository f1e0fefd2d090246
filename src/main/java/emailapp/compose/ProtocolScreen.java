/*
 * Offers two localized choices, saves the chosen one as the application locale, then resets
 * locale-dependent resources before going back to the previous screen. The constructor builds one
 * row per choice and focuses the stored choice, or the device's choice if none is stored.
 * onCommand reads the focused row on OK. A back command is created only once a locale has been
 * stored.
 */
package emailapp.compose;

import javax.microedition.lcdui.Command;
import emailapp.app.UIController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

public final class ProtocolScreen implements ItemCallback {

    /**
     * The two localized choice texts; a choice's position in this array is the locale index passed
     * to Localizer.saveLocale.
     */
    private String[] choices;
    private String storedValue;
    private String selectedValue;
    ListScreen screen;
    private String defaultValue;

    private static Command okCommand;
    private static Command backCommand;
    private UIController owner;
    private static Object returnData;

    ProtocolScreen(UIController owner, Object screen, boolean init) {
        returnData = null;
        this.owner = owner;

        // Initialize form.
        this.screen = new ListScreen(this, false);

        this.screen.resetContent();
        this.screen.addItem(FormItem.createIconItem(this.screen, 1115136,
                "", false));
        this.screen.setTitleVisible(false);

        // Available language choices.
        this.choices = new String[] { Localizer.getString(13),
                Localizer.getString(14) };

        // Get the locale of mobile device.
        int currentLocale = Localizer.getCurrentLocale();
        // Indexes the choices with the device locale, so getCurrentLocale must return 0 or 1 here.
        this.defaultValue = choices[currentLocale];

        // Stored value of application locale.
        int savedLocale;

        // Global int 16 holds the saved locale index, with -1 meaning none is saved; the same test
        // decides below whether a back command is offered.
        if ((savedLocale = AccountConfig.getGlobalInt((short) 16)) != -1) {
            this.storedValue = choices[savedLocale];
        } else {
            this.storedValue = "";
        }

        // Prefer the stored language over the device default.
        if (!this.storedValue.equals("")) {
            this.selectedValue = this.storedValue;
        } else {
            this.selectedValue = this.defaultValue;
        }

        this.screen.addItem(FormItem.createTextItem(this.screen, Localizer
                .getString(12)));
        FormItem localeBox = null;

        // Add the Choices.

        for (int i = 0; i < this.choices.length; i++) {
            // Each choice gets its own row whose text is the choice string, and onCommand later
            // reads that text back from the focused row.
            localeBox = FormItem.createRow(this.screen, new String[] { this.choices[i] },
                    new int[] { -1 }, new int[] { 0x0 }, false, false, (short) 4);
            this.screen.addItem(localeBox);

            // Set the focus over the current locale.
            if (this.choices[i].equals(this.selectedValue)) {
                this.screen.focusItem(localeBox);
            }
        }

        // Create the commands.
        okCommand = new Command(Localizer.getString(236), Command.OK, 1);

        // Back command only when a language has been stored before.
        if (AccountConfig.getGlobalInt((short) 16) > -1) {
            backCommand = new Command(Localizer.getString(217), Command.BACK, 1);
        }

        this.screen.addCommand(okCommand);
        this.screen.setBackCommand(backCommand);

    }

    public final void onCommand(final Command cmd, final Widget item, final ListScreen screen) {

        // Runs for every command, including ones this screen ignores, before the command is
        // checked: global int 7 is set to 0 and committed.
        AccountConfig.setGlobalInt((short) 7, 0);
        AccountConfig.commitGlobalConfig();

        if (cmd == okCommand) {
            this.selectedValue = ((FormItem) this.screen.getFocusedItem()).getInputText();
            int index = 0;

            // Maps the focused text back to its position, and index stays 0 if nothing matches;
            // for example, with the second choice focused, index becomes 1.
            for (int i = 0; i < this.choices.length; i++) {
                if (choices[i].equals(this.selectedValue)) {
                    index = i;
                    break;
                }
            }

            AccountConfig.emptyMarker = Localizer.getString(206);
            Localizer.saveLocale(index);
            ListScreen.resetFonts();
            // Rebuilds the wizard's static commands, titles and choice names so they use the newly
            // saved locale.
            AccountWizard.reset();
            UIController.restartBackground(true);
        } else if (cmd == backCommand) {
            // Leaving without a choice while none is saved still stores the device locale, so the
            // next construction finds a saved value and offers a back command.
            if (AccountConfig.getGlobalInt((short) 16) == -1) {
                // Save the default locale language in the global configuration
                // setting.
                Localizer.saveLocale(Localizer.getCurrentLocale());
            }
        } else {
            return;
        }

        // returnData is always null here, because the constructor clears it.
        this.owner.returnToPreviousScreen(returnData);
    }

    public final Command[] getCommands(final Widget item, final ListScreen screen) {
        return new Command[0];
    }

    public final void onSelect(final Widget item) {
    
    }

    public final boolean isActive() {
        return false;
    }

}
