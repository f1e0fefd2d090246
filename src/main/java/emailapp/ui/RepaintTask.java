/*
 * Calls onTick on its screen each period; once the screen is nulled, runs do nothing.
 */
package emailapp.ui;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    BaseScreen screen;

    public RepaintTask(ScreenCanvas canvas, BaseScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        if (this.screen != null) {
            this.screen.onTick();
        }

    }
}
