package emailapp.net;

/**
 * One of the TransportManager's two workers. Type 2 runs the transaction loop, which sends the
 * queued jobs and is the worker that enqueue wakes; type 1 runs the idle loop, which watches the
 * transaction worker for hangs.
 */
final class WorkerThread implements Runnable {

    public boolean stopRequested;
    // time the transaction loop started its current job, 0 between jobs
    public long lastActivity;

    private final TransportManager manager;
    private final int type;
    private boolean woken;

    WorkerThread(TransportManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    public void run() {
        if (type == 2) {
            TransportManager.runTransactionLoop(manager, this);
        } else {
            TransportManager.runIdleLoop(manager, this);
        }
    }

    /**
     * stopRequested is never cleared, so after stop every later pause returns at once.
     */
    public synchronized void stop() {
        stopRequested = true;
        notify();
    }

    public synchronized void wake() {
        woken = true;
        notify();
    }

    /**
     * Waits for ms milliseconds, or until woken or stopped; 0 waits until woken. A wake that came
     * before the pause ends it at once, so no wake is lost.
     */
    public synchronized void pause(long ms) {
        if (!woken && !stopRequested) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }
        // The flag is cleared whether the pause was woken, timed out or skipped, so one wake ends
        // at most one pause.
        woken = false;
    }
}
