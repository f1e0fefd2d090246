/*
 * Static owner of the MIDlet's Display, the single ScreenCanvas and the current screen, created
 * lazily once setMidlet has supplied the MIDlet. show puts a canvas-painted screen on the shared
 * canvas, hands a DisplayableScreen's own Displayable to the display, or shows nothing for null,
 * with AppController.setScreen doing the switch. reset forgets the display so the next call builds
 * a new canvas.
 */
package emailapp.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import emailapp.boot.AppController;

public final class DisplayManager {
    private static boolean initialized = false;
    private static MIDlet midlet;
    private static ScreenCanvas canvas;
    private static Display display;
    private static BaseScreen current;

    public static void show(BaseScreen screen) {
        // Until initialization succeeds, show does nothing, and current stays unchanged.
        if (ensureInit()) {
            // A ListScreen is laid out at the canvas width before it can be painted.
            if (screen instanceof ListScreen) {
                ((ListScreen)screen).layoutAtCurrentWidth();
            }

            current = screen;
            if (screen == null) {
                setDisplayable(null);
            } else if (screen instanceof DisplayableScreen) {
                canvas.setScreen(null);
                setDisplayable(((DisplayableScreen)screen).displayable);
            } else {
                // Detaching first cancels the previous screen's timer and tick tasks before the
                // new screen gets its own.
                canvas.setScreen(null);
                canvas.setScreen(screen);
                setDisplayable(canvas);
                canvas.repaint();
            }

        }
    }

    /**
     * Replaces the canvas timer with one ticking at the canvas screen's tickPeriod, as
     * setTickPeriod needs after a change; with no screen or a period of zero or less, no timer
     * runs.
     */
    public static void restartTickTimer(boolean flag) {
        if (canvas != null) {
            ScreenCanvas screenCanvas = canvas;
            if (screenCanvas.timer != null) {
                screenCanvas.timer.cancel();
                screenCanvas.timer = null;
            }

            if (screenCanvas.timer == null && screenCanvas.screen != null && screenCanvas.screen.tickPeriod > 0) {
                screenCanvas.timer = new Timer();
                screenCanvas.timer.schedule(new RepaintTask(screenCanvas, screenCanvas.screen), (long)screenCanvas.screen.tickPeriod, (long)screenCanvas.screen.tickPeriod);
            }

        }
    }

    public static void serviceRepaints() {
        if (canvas != null) {
            canvas.serviceRepaints();
        }

    }

    public static BaseScreen getCurrent() {
        return current;
    }

    /**
     * Creates the canvas now instead of on first use; setMidlet must have run.
     */
    public static void start() {
        ensureInit();
    }

    public static void setMidlet(MIDlet midlet) {
        DisplayManager.midlet = midlet;
    }

    public static int getCanvasWidth() {
        return ensureInit() ? canvas.getWidth() : -1;
    }

    public static int getCanvasHeight() {
        return ensureInit() ? canvas.getHeight() : -1;
    }

    protected static Canvas getCanvas() {
        return ensureInit() ? canvas : null;
    }

    public static void clearCurrent() {
        current = null;
        if (canvas != null) {
            canvas.setScreen(null);
        }

    }

    public static void reset() {
        clearCurrent();
        display = null;
        initialized = false;
        System.gc();
    }

    private static void setDisplayable(Displayable displayable) {
        // Switching only when the display shows something else skips redundant calls to
        // AppController.
        if (display.getCurrent() != displayable) {
            AppController.instance.setScreen(displayable);
        }

    }

    /**
     * Double-checked under a lock on the MIDlet; if no Display is obtained, initialized stays
     * false and callers get -1, null or no action.
     */
    private static boolean ensureInit() {
        if (!initialized) {
            synchronized(midlet) {
                if (!initialized) {
                    display = Display.getDisplay(midlet);
                    if (midlet != null && display != null) {
                        canvas = new ScreenCanvas();
                        initialized = true;
                    }
                }
            }
        }

        return initialized;
    }
}
