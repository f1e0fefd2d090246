package emailapp.boot;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import emailapp.app.UIController;

/* Splash screen that draws the logo image above the splash image. */
public final class SplashCanvas extends Canvas implements Runnable {

    /**
     * Set elsewhere; run() returns at once when it is the calling thread.
     */
    public static Thread splashThread;
    public static boolean started = false;
    public static Object lock = new Object();

    private Display display;

    /**
     * Stays -1 until the first start(), so a repeated start() keeps the first timestamp.
     */
    private static long startTime = -1;
    private static Image logoImage;
    private static Image splashImage;
    private static Image bufferImage;

    private static final int[] colors = {
        0xCCD5F3, 0x99AAE6, 0x6680DA, 0x3355CD, 0x002BC1
    };
    /**
     * Paired with colors by index; the constructor only works out the shorter length of the two
     * arrays.
     */
    private static int[] delays = { 100, 200, 200, 200, 100 };
    private static int splashDelay;

    public SplashCanvas(Display display) {
        this.display = display;
        // Static, so each new instance sets it back to 250 for every caller of getSplashDelay().
        splashDelay = 250;
        int len = delays.length;
        if (colors.length < len) len = colors.length;
    }

    /** Clears splash screen resources to free memory. */
    public static void releaseResources() {
        lock = null;
        logoImage = null;
        splashImage = null;
        bufferImage = null;
    }

    public final void run() {
        if (Thread.currentThread() == splashThread) {
            return;
        }
    }

    public final void start() {
        display.setCurrent(this);
        try {
            // Waits for setCurrent to take effect before full-screen mode; an interrupt skips
            // full-screen mode but still records the start time and repaints.
            Thread.sleep(400);
            setFullScreenMode(true);
        } catch (Exception e) {}
        if (startTime <= 0) {
            startTime = System.currentTimeMillis();
        }
        repaint();
    }

    /** Creates the main UI controller. */
    public static void openMainMenu(Display disp, MIDlet midlet) {
        new UIController(disp, midlet, true);
    }

    public static int getSplashDelay() {
        return splashDelay;
    }

    public final void paint(Graphics g) {
        int width = getWidth();
        // Reloads when either image is null, which also covers the reset done by sizeChanged().
        if (logoImage == null || splashImage == null) {
            try {
                logoImage = Image.createImage("/email/icons/op_logo.png");
                try {
                    splashImage = Image.createImage("/email/icons/splash.png");
                } catch (IOException e) {
                    // A missing splash image leaves the logo loaded but splashImage null, so only
                    // the logo is drawn below.
                    splashImage = null;
                }
            } catch (IOException e) {}
        }
        int height = getHeight();
        // A new off-screen buffer is made on every paint at the current canvas size.
        bufferImage = Image.createImage(width, height);
        Graphics bg = bufferImage.getGraphics();
        int totalH = 0;
        // A missing logo (or splash image) is not drawn; the next paint tries to load it again.
        if (logoImage != null) {
            bg.drawImage(logoImage, 0, totalH, Graphics.TOP | Graphics.LEFT);
            // The splash image starts straight below the logo, both at the left edge.
            totalH += logoImage.getHeight();
        }
        if (splashImage != null) bg.drawImage(splashImage, 0, totalH, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int k) {}

    protected final void keyReleased(int k) {}

    protected final void keyRepeated(int k) {}

    protected final void sizeChanged(int w, int h) {
        // Forces paint() to load the images again after the canvas size changes.
        logoImage = null;
        splashImage = null;
    }
}
