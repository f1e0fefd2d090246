package emailapp.compose;

import javax.microedition.lcdui.Command;
import emailapp.app.UIController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * Screen with three check boxes that edit global flags 2, 9 and 23.
 */
public final class SecurityScreen implements ItemCallback {

    public ListScreen screen;
    private boolean firstFlag;
    private boolean secondFlag;
    private boolean thirdFlag;

    private static Object result = null;
    private static int resultCode;
    private FormItem firstBox;
    private FormItem secondBox;
    private FormItem thirdBox;
    private UIController owner;
    static private Command okCommand;
    static private Command backCommand;

    public SecurityScreen(UIController owner, Object screen, boolean init, String title) {
        // State 265 is not kept as the return target; the previous resultCode stays in effect, so
        // returning never goes back to state 265.
        int previousState = UIController.uiController.getPreviousState();
        if (previousState != 265) {
            SecurityScreen.resultCode = previousState;
        }

        // result and resultCode are static, so a newer instance replaces where every instance
        // returns to.
        SecurityScreen.result = screen;
        this.owner = owner;

        // Initialize form.
        this.screen = new ListScreen(this, init);

        if (!init) {
            this.screen.clearSelection();
            final FormItem spacer = FormItem.createIconItem(this.screen,
                    1115136, "", false);
            this.screen.addItem(spacer);
        }
        this.screen.setTitleVisible(false);

        // Initialize the boolean values.

        this.firstFlag = !(AccountConfig.getGlobalFlag((short) 2));
        this.secondFlag = !(AccountConfig.getGlobalFlag((short) 9));
        this.thirdFlag = AccountConfig.getGlobalFlag((short) 23);

        // Add labels.
        final FormItem label = FormItem.createTextItem(this.screen, title, 2);
        this.screen.addItem(label);

        // Setup check boxes.
        final int[] mask = new int[] { 1117250, 1117251 };
        final int[] codes = new int[] { 1117248, 1117249 };
        String[] temp;
        temp = new String[] { Localizer.getString(135) };
        this.firstBox = FormItem.createChoiceGroup(this.screen, null, 2, temp, codes);
        this.firstBox.setChoiceStates(new boolean[] { firstFlag });
        this.screen.addItem(this.firstBox);

        temp = new String[] { Localizer.getString(15) };
        this.secondBox = FormItem.createChoiceGroup(this.screen, null, 2, temp, codes);
        this.secondBox.setChoiceStates(new boolean[] { secondFlag });
        this.screen.addItem(this.secondBox);

        temp = new String[] { Localizer.getString(156) };
        this.thirdBox = FormItem.createChoiceGroup(this.screen, null, 2, temp, codes);
        this.thirdBox.setChoiceStates(new boolean[] { thirdFlag });
        this.screen.addItem(this.thirdBox);

        // Assign commands
        okCommand = new Command(Localizer.getString(236), Command.OK, 1);
        backCommand = new Command(Localizer.getString(217), Command.BACK, 1);

        this.screen.addCommand(okCommand);
        this.screen.setBackCommand(backCommand);

    }

    public final void onCommand(final Command c, final Widget item, final ListScreen screen) {
        if (c == okCommand) {
            this.firstFlag = this.firstBox.isChoiceSelected(0);
            // Inverting again on save keeps the stored meaning of flags 2 and 9 matching what the
            // constructor read.
            AccountConfig.setGlobalFlag((short) 2, !this.firstFlag);

            this.secondFlag = this.secondBox.isChoiceSelected(0);
            AccountConfig.setGlobalFlag((short) 9, !this.secondFlag);

            this.thirdFlag = this.thirdBox.isChoiceSelected(0);
            AccountConfig.setGlobalFlag((short) 23, this.thirdFlag);

            AccountConfig.commitGlobalConfig();
            this.owner.setPendingTarget(resultCode);
            this.owner.returnToPreviousScreen(result);
            return;
        }
        if (c == backCommand) {
            // Back returns to the same place as OK but commits nothing, so unsaved box changes are
            // dropped.
            this.owner.setPendingTarget(resultCode);
            this.owner.returnToPreviousScreen(result);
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
