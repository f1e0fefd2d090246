package emailapp.app;

import static emailapp.Emulator.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;

/** Pause and start, the idle time-out and exit; the client ends (and is started again) as it goes. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest {

    /** Idle for ms, until the idle alert shows (the canvas showing a screen counts as activity, so it is set again). */
    static boolean idle(long ms) throws Exception {
        // Spaces and the "|" between rows are removed so the alert text still matches when it
        // wraps onto several rows.
        String s = Localizer.getString(51).replaceAll(" ", "");
        // lastActivity is set again on every poll, because showing the alert itself counts as
        // activity.
        return Emulator.await(() -> {
            set(AppController.class, "lastActivity", System.currentTimeMillis() - ms);
            return current() != null && texts().replaceAll("[| ]", "").contains(s);
        });
    }

    /** The client has run AppController.shutdown: its timer is gone and the transport stopped. */
    static boolean ended() throws Exception {
        // All three must hold: no timer thread, a session manager, and its transport in state 0.
        return get(AppController.class, "timerThread") == null && AppController.sessionManager != null
                && ((Number) get(AppController.sessionManager.transport, "state")).intValue() == 0;
    }

    @Test
    public void a_pauseAndStartBringBackTheSameScreen() throws Exception {
        Emulator.press(home(), Localizer.getString(327)); // Security
        assertTrue(security());
        Emulator.pauseAndStart();
        assertTrue(Emulator.await(() -> security()));
        Emulator.press(current(), Localizer.getString(217));
        // The same state home() leaves the client in.
        assertEquals(256, AppController.instance.getScreenState());
    }

    static boolean security() throws Exception {
        return current() != null && get(current(), "screenListener") instanceof emailapp.compose.SecurityScreen;
    }

    @Test
    public void b_aKeyOnTheIdleAlertKeepsItRunning() throws Exception {
        home();
        // 600001 ms is ten minutes and one millisecond without activity.
        assertTrue(idle(600001L));
        Emulator.press(current(), ListScreen.cmdOk.getLabel());
        assertFalse(AppController.hasTimedOut());
        String s = Localizer.getString(51).replaceAll(" ", "");
        assertTrue(Emulator.await(() -> current() != null && !texts().replaceAll("[| ]", "").contains(s)));
        // idle again, the alert comes again: the key began a new idle time
        assertTrue(idle(600001L));
        assertFalse(ended());
        Emulator.press(current(), ListScreen.cmdOk.getLabel());
        assertEquals(256, AppController.instance.getScreenState());
    }

    @Test
    public void c_idleExitsAMinuteAfterTheAlert() throws Exception {
        home();
        Thread timer = (Thread) get(AppController.class, "timerThread");
        assertTrue(idle(600001L));
        set(AppController.class, "lastActivity", System.currentTimeMillis() - 660001L);
        assertTrue(Emulator.await(() -> ended()));
        // The timer thread must end within 3 s after shutdown.
        timer.join(3000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void d_exitAsksUnlessToldNotTo() throws Throwable {
        // Each run restarts the client; the second relies on the choice ticked in the first being
        // stored and surviving the restart.
        Emulator.runIn(Emulator.restart(InEmulator.CLIENT), LifeCycleTest.class, "exitAfterAsking");
        Emulator.runIn(Emulator.restart(InEmulator.CLIENT), LifeCycleTest.class, "exitWithoutAsking");
    }

    public static void exitAfterAsking() throws Exception {
        Emulator.press(home(), ListScreen.cmdBack.getLabel());
        assertTrue(shows(Localizer.getString(59)));
        Emulator.press(current(), Localizer.getString(231)); // Cancel: stays
        assertEquals(256, AppController.instance.getScreenState());
        assertFalse(ended());
        Emulator.press(current(), ListScreen.cmdBack.getLabel());
        // Ticks the first choice of every box on the prompt.
        for (FormItem f : boxes()) f.setChoiceSelected(0, true);
        Emulator.press(current(), Localizer.getString(243)); // Continue, "don't ask again" ticked
        assertTrue(Emulator.await(() -> ended()));
    }

    public static void exitWithoutAsking() throws Exception {
        // Global 9 holds the "don't ask again" choice stored by exitAfterAsking.
        assertEquals(1, AccountConfig.getGlobalInt((short) 9));
        Emulator.press(home(), ListScreen.cmdBack.getLabel());
        assertTrue(Emulator.await(() -> ended()));
    }

    @Test
    public void e_destroyAppEndsTheThreadsAndTheTransport() throws Throwable {
        javax.microedition.midlet.MIDlet client = Emulator.restart(InEmulator.CLIENT);
        Emulator.runIn(client, LifeCycleTest.class, "running");
        // The restart destroys the client started above; "stopped" then runs against that old
        // instance.
        Emulator.restart(InEmulator.CLIENT); // the host's destroyApp on client
        Emulator.runIn(client, LifeCycleTest.class, "stopped");
    }

    public static void running() throws Exception {
        home();
        Emulator.pauseAndStart(); // starts the transport
        assertFalse(ended());
        // The timer is kept in the system properties, which are shared by the whole JVM, so the
        // second run can find it.
        System.getProperties().put("lifecycle.timer", get(AppController.class, "timerThread"));
    }

    public static void stopped() throws Exception {
        assertTrue(ended());
        Thread timer = (Thread) System.getProperties().get("lifecycle.timer");
        timer.join(3000);
        assertFalse(timer.isAlive());
    }
}
