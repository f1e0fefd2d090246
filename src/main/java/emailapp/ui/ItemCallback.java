/*
 * Callbacks giving commands and handling commands and selection for widgets on a ListScreen.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;

public interface ItemCallback {
    void onCommand(Command command, Widget widget, ListScreen screen);

    Command[] getCommands(Widget widget, ListScreen screen);

    void onSelect(Widget widget);

    boolean isActive();
}
