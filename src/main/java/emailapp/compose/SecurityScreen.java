/*
 * Shows three check boxes bound to global flags 2, 9 and 23, saves them on OK, and on either OK or
 * back returns to the screen recorded in the static return state. The constructor reads the flags
 * into the boxes. onCommand writes the box states back, inverting flags 2 and 9, commits once, and
 * sets the pending target before returning.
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

public final class SecurityScreen implements ItemCallback {

    public ListScreen screen;
    private boolean askBeforeDelete;
    private boolean askBeforeExit;
    private boolean askCodeBeforeSend;

    private static Object returnData = null;
    /**
     * A static int, so if the first instance is built while the previous state is 265, it keeps
     * its default of 0.
     */
    private static int returnState;
    private FormItem askBeforeDeleteBox;
    private FormItem askBeforeExitBox;
    private FormItem askCodeBeforeSendBox;
    private UIController owner;
    static private Command okCommand;
    static private Command backCommand;

    public SecurityScreen(UIController owner, Object returnData, boolean init, String title) {
        // State 265 is not kept as the return target; the previous returnState stays in effect, so
        // returning never goes back to state 265.
        int previousState = UIController.uiController.getPreviousState();
        if (previousState != 265) {
            SecurityScreen.returnState = previousState;
        }

        // returnData and returnState are static, so a newer instance replaces where every instance
        // returns to.
        SecurityScreen.returnData = returnData;
        this.owner = owner;

        // Initialize form.
        this.screen = new ListScreen(this, init);

        // When init is false, the content is cleared and an icon item is added first, so the title
        // text and check boxes follow it.
        if (!init) {
            this.screen.resetContent();
            this.screen.addItem(FormItem.createIconItem(this.screen,
                    1115136, "", false));
        }
        this.screen.setTitleVisible(false);

        // Initialize the boolean values.

        this.askBeforeDelete = !(AccountConfig.getGlobalFlag((short) 2));
        // Flags 2 and 9 are read inverted, so a false flag shows a checked box; flag 23 is shown
        // as it is stored.
        this.askBeforeExit = !(AccountConfig.getGlobalFlag((short) 9));
        this.askCodeBeforeSend = AccountConfig.getGlobalFlag((short) 23);

        // Add labels.
        this.screen.addItem(FormItem.createTextItem(this.screen, title, 2));

        // Setup check boxes.
        final int[] checkboxIcons = new int[] { 1117248, 1117249 };
        String[] choiceText;
        choiceText = new String[] { Localizer.getString(135) };
        this.askBeforeDeleteBox = FormItem.createChoiceGroup(this.screen, null, 2, choiceText, checkboxIcons);
        // Each group holds a single choice, so the state array has one entry and
        // isChoiceSelected(0) reads it back.
        this.askBeforeDeleteBox.setChoiceStates(new boolean[] { askBeforeDelete });
        this.screen.addItem(this.askBeforeDeleteBox);

        choiceText = new String[] { Localizer.getString(15) };
        this.askBeforeExitBox = FormItem.createChoiceGroup(this.screen, null, 2, choiceText, checkboxIcons);
        this.askBeforeExitBox.setChoiceStates(new boolean[] { askBeforeExit });
        this.screen.addItem(this.askBeforeExitBox);

        choiceText = new String[] { Localizer.getString(156) };
        this.askCodeBeforeSendBox = FormItem.createChoiceGroup(this.screen, null, 2, choiceText, checkboxIcons);
        this.askCodeBeforeSendBox.setChoiceStates(new boolean[] { askCodeBeforeSend });
        this.screen.addItem(this.askCodeBeforeSendBox);

        // Assign commands
        okCommand = new Command(Localizer.getString(236), Command.OK, 1);
        // Both commands are static and recreated by every constructor, so onCommand compares
        // against the commands of the latest instance.
        backCommand = new Command(Localizer.getString(217), Command.BACK, 1);

        this.screen.addCommand(okCommand);
        this.screen.setBackCommand(backCommand);

    }

    public final void onCommand(final Command c, final Widget item, final ListScreen screen) {
        if (c == okCommand) {
            this.askBeforeDelete = this.askBeforeDeleteBox.isChoiceSelected(0);
            // Stored inverted: for example, unchecking the box makes askBeforeDelete false and
            // sets flag 2 to true.
            AccountConfig.setGlobalFlag((short) 2, !this.askBeforeDelete);

            this.askBeforeExit = this.askBeforeExitBox.isChoiceSelected(0);
            AccountConfig.setGlobalFlag((short) 9, !this.askBeforeExit);

            this.askCodeBeforeSend = this.askCodeBeforeSendBox.isChoiceSelected(0);
            AccountConfig.setGlobalFlag((short) 23, this.askCodeBeforeSend);

            // One commit persists all three flags together after they are set.
            AccountConfig.commitGlobalConfig();
            this.owner.setPendingTarget(returnState);
            this.owner.returnToPreviousScreen(returnData);
            return;
        }
        if (c == backCommand) {
            // Back returns to the same target without writing the flags, so any box changes are
            // dropped.
            this.owner.setPendingTarget(returnState);
            this.owner.returnToPreviousScreen(returnData);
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
