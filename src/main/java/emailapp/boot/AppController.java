package emailapp.boot;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import emailapp.net.Session;
import emailapp.ui.BaseScreen;

/* Abstract base controller for managing application threads, sessions, and UI. */
public abstract class AppController implements Runnable {
    public static AppController instance;

    private static Thread mainThread;
    private static boolean started = false;

    private Object[] pendingArgs;
    private boolean busy = false;

    public Display display;
    public boolean enabled = true;

    public static MIDlet midlet;
    public static Session sessionManager;

    public Object[] pendingRequest = null;

    private static Thread timerThread;
    private static long idleTimeout;
    private static long lastActivity;
    private static boolean idleWarned;
    private static boolean suspended = false;
    private static boolean idleExpired = false;
    private static boolean timedOut = false;

    // abstract methods bound to the concrete app controllers
    public abstract int runStartup();

    public abstract int runShutdownTasks();

    public abstract int saveScreenOnPause();

    public abstract int initMailClient();
    public abstract int sendRequest(Object[] req);

    public abstract void handlePushText(String msg);

    public abstract void showBaseScreen(BaseScreen msg);

    public abstract int getScreenState();

    public abstract void onIdleChanged(boolean active);

    public abstract long getIdleTimeout();

    /** Starts the application main loop and timers if they are not active. */
    public final synchronized boolean startThreads() {
        // runStartup() is called only on the first start, before the main thread exists.
        boolean shouldStart = !started;
        if (shouldStart) runStartup();
        
        if (shouldStart) {
            started = true;
            mainThread = new Thread(this);
            mainThread.setPriority(Thread.MIN_PRIORITY);
            mainThread.start();
        }

        // The timer thread runs alongside the main thread and shares run(); it is made once and
        // lives until shutdown() clears timerThread.
        if (timerThread == null) {
            idleTimeout = instance.getIdleTimeout();
            // A negative timeout is clamped to 0, which the timer loop treats as idle checking
            // turned off.
            if (idleTimeout < 0) idleTimeout = 0;
            idleWarned = false;
            timerThread = new Thread(this);
            timerThread.setPriority(Thread.MIN_PRIORITY);
            timerThread.start();
        }

        // Runs on every call, even when both threads already exist, so calling again also resets
        // the idle clock.
        resetIdleTimer();
        return shouldStart;
    }

    /** Called on every timer tick; does nothing by default. */
    public void onTick() {
        // default
    }

    public final synchronized void pause() {
        enabled = false;
        instance.saveScreenOnPause();
        midlet.notifyPaused();
    }

    public final synchronized void resume() {
        if (sessionManager == null) {
            sessionManager = new Session();
        }
        sessionManager.transport.start();
        busy = true;
        suspended = false;
        resetIdleTimer();
        idleWarned = false;

        // With no pending request an account list request is sent; otherwise the stored request is sent
        // again.
        if (instance.pendingRequest == null) {
            instance.sendRequest(buildAccountListRequest());
        } else {
            sendRequest(instance.pendingRequest);
        }

        // busy is true only while resume() runs, and the method is synchronized, so other callers
        // see it only from unsynchronized reads such as isBusy().
        busy = false;
        pendingArgs = null;
        enabled = true;
    }

    public final boolean isBusy() {
        return busy;
    }

    /** Stops the threads, releases the session and destroys the MIDlet. */
    public final void shutdown() {
        try {
            if (timerThread != null) {
                // Clearing the field ends the timer loop; notify wakes it from its one-second wait
                // so it exits now rather than after the wait runs out.
                timerThread = null;
                synchronized (this) {
                    this.notify();
                }
            }

            if (mainThread != null) {
                mainThread = null;
            }

            if (instance != null) {
                instance.runShutdownTasks();
            }

            if (sessionManager != null) {
                sessionManager.transport.stop(true);
            }

            if (midlet != null) {
                // notifyDestroyed() is called twice in a row.
                midlet.notifyDestroyed();
                midlet.notifyDestroyed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void run() {
        try {
            Thread thread = Thread.currentThread();
            // Both threads run this method; the current thread is compared with the static fields
            // to pick the role.
            if (thread == timerThread) {
                AppController ctrl = this;
                while (timerThread != null) {
                    long currentTime;
                    long elapsed;

                    // Idle checks are skipped while suspended, when the timeout is 0, or after
                    // lastActivity is set to -1 once idle handling is done.
                    if (!suspended && idleTimeout > 0 && lastActivity > 0) {
                        currentTime = System.currentTimeMillis();
                        elapsed = currentTime - lastActivity;

                        // Two stages: first going past the timeout sends onIdleChanged(true); 60 s
                        // later, with no activity in between, onIdleChanged(false) is sent. With a
                        // 300000 ms timeout, the first fires after 300 s idle and the second after
                        // 360 s.
                        if (elapsed > idleTimeout && !idleWarned) {
                            timedOut = true;
                            ctrl.onIdleChanged(true);
                            idleWarned = true;
                        } else if (elapsed > idleTimeout + 60000L && idleWarned) {
                            timedOut = false;
                            idleExpired = true;
                            ctrl.onIdleChanged(false);
                            idleWarned = false;
                            // Setting -1 stops further idle checks until resetIdleTimer() or
                            // clearTimeout() records a new activity time.
                            lastActivity = -1;
                        }
                    }

                    ctrl.onTick();

                    // The wait needs the controller's monitor, the same one shutdown() uses for
                    // notify.
                    synchronized (ctrl) {
                        try {
                            ctrl.wait(1000L);
                        } catch (Exception e) {}
                    }
                }
            }

            // When the timer loop ends it falls through to here, and since it is not the main
            // thread it returns.
            if (thread != mainThread) return;
            Thread.sleep(1);
            instance.initMailClient();
            mainThread = null;
        } catch (Exception e) {}
    }

    // -------------------------------------------------------------------------
    // Request builders
    // -------------------------------------------------------------------------

    /** Builds a 3-element request: [0]=command (Short), [1]=stringValue, [2]=Boolean(false) */
    public static Object[] buildMessageListRequest(String s) {
        return buildFlaggedRequest(s, false);
    }

    /** Builds a 3-element request: [0]=commandId, [1]=stringValue, [2]=boolFlag */
    public static Object[] buildFlaggedRequest(String s, boolean flag) {
        Object[] req = new Object[3];
        // Element 0 of every request is a Short command code, and the array length and the other
        // slots depend on that code.
        req[0] = new Short((short) 0x1000);
        req[1] = s;
        req[2] = new Boolean(flag);
        return req;
    }

    /** Builds a 2-element request: [0]=command (Short), [1]=text */
    public static Object[] buildTextRequest(String text) {
        Object[] req = new Object[2];
        req[0] = new Short((short) 0x1021);
        req[1] = text;
        return req;
    }

    /** Builds a 3-element request with null at index 1 and false at index 2. */
    public static Object[] buildMessageListReloadRequest(String unused) {
        Object[] req = new Object[3];
        req[0] = new Short((short) 0x1019);
        req[1] = null;
        req[2] = new Boolean(false);
        return req;
    }

    /** Builds a 5-element request: [0]=Short(cmd), [1]=text, [2]=Boolean, [3]=innerReq, [4]=Boolean(false) */
    public static Object[] buildComposeRequest(short cmd, String text, Object[] innerReq, boolean flag) {
        Object[] req = new Object[5];
        req[0] = new Short(cmd);
        req[1] = text;
        // Slot 3 is filled before slot 2; the order does not matter, as each slot is set only
        // once.
        req[3] = innerReq;
        req[2] = new Boolean(flag);
        req[4] = new Boolean(false);
        return req;
    }

    /** Builds a 2-element request: [0]=command (Short), [1]=Integer */
    public static Object[] buildActionRequest(int n) {
        Object[] req = new Object[2];
        req[0] = new Short((short) 0x1009);
        req[1] = new Integer(n);
        return req;
    }

    /** Builds a 3-element request: [0]=command (Short), [1]=Short(param), [2]=reqElement */
    public static Object[] buildMessageViewRequest(short param, Object[] reqElement) {
        Object[] req = new Object[3];
        req[0] = new Short((short) 0x1006);
        req[1] = new Short(param);
        req[2] = reqElement;
        return req;
    }

    /** Builds a 4-element request: [0]=Short, [1]=Short(0), [2]=reqElement, [3]=Short(param) */
    public static Object[] buildMessageViewLayoutRequest(short cmd, Object[] reqElement, short param) {
        Object[] req = new Object[4];
        // Uses the same command code as buildMessageViewRequest, with Short(0) in slot 1 and param moved
        // to slot 3; cmd is not used.
        req[0] = new Short((short) 0x1006);
        req[1] = new Short((short) 0);
        req[2] = reqElement;
        req[3] = new Short(param);
        return req;
    }

    /** Builds a 2-element request: [0]=Short, [1]=reqElement */
    public static Object[] buildQuickTextPickerRequest(Object[] reqElement) {
        Object[] req = new Object[2];
        req[0] = new Short((short) 0x1018);
        req[1] = reqElement;
        return req;
    }

    /** Builds a 4-element request: [0]=Short, [1]=reqElement, [2]=userData, [3]=canBack */
    public static Object[] buildSecurityFormRequest(Object[] reqElement, Object userData, boolean canBack) {
        Object[] req = new Object[4];
        req[0] = new Short((short) 0x101F);
        req[1] = reqElement;
        req[2] = userData;
        req[3] = new Boolean(canBack);
        return req;
    }

    /** Builds a 3-element request: [0]=Short, [1]=reqElement, [2]=userData */
    public static Object[] buildNotificationFormRequest(Object[] reqElement, Object userData) {
        Object[] req = new Object[3];
        req[0] = new Short((short) 0x1020);
        req[1] = reqElement;
        req[2] = userData;
        return req;
    }

    /** Builds a 2-element request: [0]=Short, [1]=reqElement */
    public static Object[] buildAboutRequest(short cmd, Object[] reqElement) {
        Object[] req = new Object[2];
        // The command is fixed; the cmd argument is not used.
        req[0] = new Short((short) 0x1013);
        req[1] = reqElement;
        return req;
    }

    /** Builds a 2-element request: [0]=Short, [1]=null */
    public static Object[] buildExitPromptRequest(short cmd, Object[] reqElement) {
        Object[] req = new Object[2];
        // Both arguments are not used, and slot 1 is always null.
        req[0] = new Short((short) 0x100C);
        req[1] = null;
        return req;
    }

    /** Builds a 1-element request: [0]=Short(cmdVal) */
    public static Object[] buildSignInRequest() {
        Object[] req = new Object[1];
        req[0] = new Short((short) 0x100A);
        return req;
    }

    /** Builds a 1-element request: [0]=Short(cmdVal) */
    public static Object[] buildAccountListRequest() {
        Object[] req = new Object[1];
        req[0] = new Short((short) 0x1010);
        return req;
    }

    /** Builds a 1-element request: [0]=Short */
    public static Object[] buildSetupEditRequest() {
        Object[] req = new Object[1];
        req[0] = new Short((short) 0x1016);
        return req;
    }

    /** Builds a 1-element request: [0]=Short */
    public static Object[] buildIncomingServerRequest() {
        Object[] req = new Object[1];
        req[0] = new Short((short) 0x1017);
        return req;
    }

    /** Builds a 3-element request: [0]=Short, [1]=reqElement, [2]=reqElement0 */
    public static Object[] buildCodeEntryRequest(Object[] reqElement, Object[] reqElement0) {
        Object[] req = new Object[3];
        req[0] = new Short((short) 0x100B);
        req[1] = reqElement;
        req[2] = reqElement0;
        return req;
    }

    /** Builds a 4-element request: [0]=Short, [1]=str1, [2]=str2, [3]=reqElement */
    public static Object[] buildContactPickerRequest(String name, String address, Object[] reqElement) {
        Object[] req = new Object[4];
        req[0] = new Short((short) 0x1022);
        req[1] = name;
        req[2] = address;
        req[3] = reqElement;
        return req;
    }

    public void openUrl(String url, int mode) {
        try {
            platformRequest(url);
        } catch (Exception e) {}
    }

    /** Opens a URL using the platform request handler. */
    public static void platformRequest(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    public static void resetIdleTimer() {
        // While timed out, user activity does not restart the idle clock; only clearTimeout()
        // clears the timed-out state.
        if (!timedOut) {
            lastActivity = System.currentTimeMillis();
            idleWarned = false;
        }
    }

    public final Object[] getPendingRequest() {
        return pendingRequest;
    }

    public static Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public static void stopBacklightFlash(boolean v) {
        // The argument is not used, and a duration of 0 asks the display to stop flashing.
        Display.getDisplay(midlet).flashBacklight(0);
    }

    public static void clearTimeout(boolean v) {
        // Unlike resetIdleTimer(), this records activity even while timed out and clears the
        // timed-out state; the argument is not used.
        lastActivity = System.currentTimeMillis();
        timedOut = false;
        idleWarned = false;
    }

    public static boolean hasTimedOut() {
        return timedOut;
    }

    public static boolean hasIdleExpired() {
        return idleExpired;
    }

    public static void suspendIdle() {
        suspended = true;
    }

    public final void clearSuspend() {
        suspended = false;
        resetIdleTimer();
    }

    public static boolean isSuspended() {
        return suspended;
    }

    public void setScreen(Displayable screen) {
        if (display != null) display.setCurrent(screen);
    }

}
