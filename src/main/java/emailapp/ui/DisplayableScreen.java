/*
 * Wraps an LCDUI Displayable so DisplayManager.show displays it directly; commands go to the
 * wrapped Displayable and paint draws nothing.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayableScreen extends BaseScreen {
    public Displayable displayable;

    public DisplayableScreen(Displayable disp) {
        this.displayable = disp;
    }

    public final void addCommand(Command cmd) {
        this.displayable.addCommand(cmd);
    }

    public final void removeCommand(Command cmd) {
        this.displayable.removeCommand(cmd);
    }

    protected final void paint(Graphics g) {
    }
}
