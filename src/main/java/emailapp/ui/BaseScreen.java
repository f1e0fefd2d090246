/*
 * Base for screens painted on the shared canvas: DisplayManager makes one current, the canvas
 * forwards paint, key and size events to its hooks, and a timer calls onTick every tickPeriod
 * milliseconds. Repaint requests reach the canvas only while this screen is current, and bounds
 * set by setBounds count only after enableCustomBounds(true).
 */
package emailapp.ui;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    protected int width;
    int tickPeriod;
    int delay;
    long deadline;
    protected boolean customBounds;
    protected int boundX;
    protected int boundY;
    protected int boundWidth;
    protected int boundHeight;

    public BaseScreen() {
        this.width = 0;
        this.delay = -1;
        this.deadline = -1L;
        this.customBounds = false;
        this.boundX = 30;
        this.boundY = 45;
        this.boundWidth = 116;
        this.boundHeight = 146;
        // Width is read once here, while getHeight asks the canvas on each call, so only the
        // height follows later size changes.
        this.width = DisplayManager.getCanvas().getWidth();
        DisplayManager.getCanvas().getHeight();
    }

    protected abstract void paint(Graphics graphics);

    protected void onKey(int keyCode) {
    }

    protected void onKeyRepeated(int keyCode) {
    }

    protected void onSizeChanged(int width, int height) {
    }

    public final void repaint() {
        if (this == DisplayManager.getCurrent()) {
            DisplayManager.getCanvas().repaint();
        }
    }

    public final void serviceRepaints() {
        if (this == DisplayManager.getCurrent()) {
            DisplayManager.getCanvas().serviceRepaints();
        }
    }

    public int getWidth() {
        if (this.customBounds) {
            return this.boundWidth;
        }
        return this.width;
    }

    public int getHeight() {
        if (this.customBounds) {
            return this.boundHeight;
        }
        return DisplayManager.getCanvas().getHeight();
    }

    /**
     * The period only shortens once set: with 500 set, a request for 1000 is ignored while 200
     * replaces it and restarts the canvas timer; an unset or non-positive period accepts any
     * value.
     */
    public final void setTickPeriod(int ms) {
        if (this.tickPeriod <= 0 || this.tickPeriod > ms) {
            this.tickPeriod = ms;
            DisplayManager.restartTickTimer(true);
        }
    }

    protected void onTick() {
    }

    /**
     * The deadline is absolute, now plus ms, and the tick request obeys the shortening rule of
     * setTickPeriod.
     */
    public final void scheduleIn(int ms) {
        this.delay = ms;
        this.deadline = ms + System.currentTimeMillis();
        setTickPeriod(this.delay);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.boundX = x;
        this.boundY = y;
        this.boundWidth = width;
        this.boundHeight = height;
    }

    public final void enableCustomBounds(boolean enabled) {
        this.customBounds = enabled;
    }
}
