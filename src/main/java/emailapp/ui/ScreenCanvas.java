/*
 * Full-screen LCDUI canvas hosting one BaseScreen at a time, forwarding paint, key, repeat, size
 * and show events to it and resetting the app's idle timer on keys and on show. It owns the tick
 * timer: setScreen cancels the old one, detaches every task it scheduled and starts a new timer
 * when the new screen has a positive tickPeriod. A screen with custom bounds gets the area behind
 * it dimmed once when the display has more than two alpha levels.
 */
package emailapp.ui;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import emailapp.boot.AppController;

public final class ScreenCanvas extends Canvas {
    BaseScreen screen;
    Timer timer;
    private boolean painting;
    /**
     * Static list of the tasks setScreen scheduled, so the next setScreen can detach them.
     */
    private static Vector tasks;
    private boolean alphaSupported;
    private boolean needsBackdrop;

    protected ScreenCanvas() {
        this.alphaSupported = false;
        this.needsBackdrop = false;
        setFullScreenMode(true);
        if (AppController.instance != null && AppController.instance.display != null) {
            this.alphaSupported = AppController.instance.display.numAlphaLevels() > 2;
        }
    }

    protected final void paint(Graphics graphics) {
        if (this.screen != null) {
            try {
                // dim the screen behind a dialog-sized screen once
                if (this.alphaSupported && this.screen.customBounds && this.needsBackdrop) {
                    // One scan line of a constant colour is blended row by row; clearing
                    // needsBackdrop stops later repaints of the same screen from darkening it
                    // again.
                    int width = this.getWidth();
                    int[] buf = new int[width];

                    for(int i = 0; i < width; ++i) {
                        buf[i] = 1073741824;
                    }

                    for(int row = 0; row < this.getHeight(); ++row) {
                        graphics.drawRGB(buf, 0, width, 0, row, width, 1, true);
                    }

                    this.needsBackdrop = false;
                }

                this.screen.paint(graphics);
            } catch (Throwable t) {
                // painting errors are ignored
            } finally {
                this.painting = false;
            }

        }
    }

    protected final void keyPressed(int key) {
        AppController.resetIdleTimer();
        if (this.screen != null) {
            this.screen.onKey(key);
        }

        // With no screen attached, a key press triggers a garbage collection instead.
        if (this.screen == null) {
            System.gc();
        }

    }
    protected final void keyReleased(int keyCode) {
        AppController.resetIdleTimer();
    }

    protected final void keyRepeated(int keyCode) {
        AppController.resetIdleTimer();
        if (this.screen != null) {
            this.screen.onKeyRepeated(keyCode);
        }

    }

    protected final void sizeChanged(int width, int height) {
        if (this.screen != null) {
            this.screen.onSizeChanged(width, height);
        }

    }

    protected final void showNotify() {
        AppController.resetIdleTimer();
        // Becoming visible gives the screen a tick at once, before the repaint, without waiting a
        // full period.
        if (this.screen != null) {
            this.screen.onTick();
        }

        this.repaint();
    }

    public final synchronized void setScreen(BaseScreen screen) {
        if (screen == null || !screen.customBounds) {
            this.needsBackdrop = false;
        } else {
            this.needsBackdrop = true;
        }

        RepaintTask task;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        // Nulling each task's screen makes any later run of an old task do nothing.
        if (tasks != null) {
            for(int i = 0; i < tasks.size(); i++) {
                task = (RepaintTask)tasks.elementAt(i);
                task.screen = null;
            }

            tasks.removeAllElements();
        } else {
            tasks = new Vector();
        }

        this.screen = screen;
        if (this.screen != null && this.screen.tickPeriod > 0) {
            this.timer = new Timer();
            task = new RepaintTask(this, this.screen);
            tasks.addElement(task);
            this.timer.schedule(task, (long)this.screen.tickPeriod, (long)this.screen.tickPeriod);
        }

    }
}
