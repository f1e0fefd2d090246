import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas, run by its own thread. start begins the loop, pause and resume
 * hold it and let it go on, shutdown ends it. States 7 and 9 (set by WaldoMIDlet.openLink) lead
 * the game to exit and the MIDlet's exitUrl to be opened.
 */
public class GameCanvas extends Canvas implements Runnable
{
    static final byte ACTIVE_MODE = 1;

    Hero[] slots;
    int currentSlot;

    private final WaldoMIDlet midlet;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile int state;

    public GameCanvas(WaldoMIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        slots = new Hero[] { new Hero(this) };
    }

    public void start()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void pause()
    {
        paused = true;
    }

    public synchronized void resume()
    {
        paused = false;
        notifyAll();
    }

    /**
     * Ends the loop; with exit set the game leaves: the url waiting in exitUrl is handed to the
     * platform and the MIDlet tells the host it is destroyed.
     */
    public void shutdown(boolean exit)
    {
        // running is cleared and notified under the lock, so a loop waiting in a pause wakes up
        // and sees it.
        synchronized (this) {
            running = false;
            notifyAll();
        }
        // Joining its own thread would never return, so the call from run skips the join. thread
        // is null before start.
        if (Thread.currentThread() != thread && thread != null) {
            try { thread.join(); } catch (InterruptedException e) { }
        }
        if (exit) {
            try {
                // An empty exitUrl opens nothing. Exceptions from the request are dropped, so
                // notifyDestroyed still runs.
                if (midlet.exitUrl.length() > 0) midlet.platformRequest(midlet.exitUrl);
            } catch (Exception e) { }
            midlet.notifyDestroyed();
        }
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public void run()
    {
        while (running) {
            synchronized (this) {
                // The condition is checked again after every wake. Shutdown also ends the wait,
                // because running is part of the condition.
                while (paused && running) {
                    try { wait(); } catch (InterruptedException e) { }
                }
            }
            // A shutdown during a pause or a sleep must not lead to one more state check or
            // repaint.
            if (!running) break;
            if (state == 7 || state == 9) {
                shutdown(true);
                break;
            }
            repaint();
            // The loop runs about once every 50 ms, so at most some 20 repaint requests a second.
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
    }

    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
