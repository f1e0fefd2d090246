package emailapp;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * Starts a MIDlet of the suite from the built classes in MicroEmulator (headless, memory RMS).
 */
public final class Emulator {

    /**
     * Only static helpers; never instantiated.
     */
    private Emulator() {
    }

    /** A JAD with the suite's properties plus the given "Name: value" lines. */
    private static File jad(String midletClass, String... jadLines) throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Suite\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\nProjectEnv: 448\n"
                    + "MIDlet-1: Main, , " + midletClass + "\n");
            // Each line must be a whole "Name: value" line; a newline is added after each.
            for (String line : jadLines) w.write(line + "\n");
        }
        return jad;
    }

    /** Starts midletClass with the suite's JAD properties plus the given "Name: value" lines. */
    public static MIDlet start(String midletClass, String... jadLines) throws Exception {
        File jad = jad(midletClass, jadLines);
        Headless.main(new String[] { "--appclasspath", System.getProperty("suite.classes", "target/classes"), midletClass, "--propertiesjad", jad.getPath() });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Guards against a start that fails and leaves an earlier MIDlet current.
        if (!midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException("not started: " + midletClass);
        return midlet;
    }

    public static MIDletAccess access(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /**
     * Sets system properties (name, value, name, value, ...) and returns test: a runner extending
     * InEmulator passes its test class through here, so the client starts with them set.
     */
    public static Class<?> withProperties(Class<?> test, String... namesAndValues) {
        // Reads pairs; an odd trailing name has no value and is ignored.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) System.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        return test;
    }

    /**
     * Ends the running MIDlet as the host does (destroyApp) and starts midletClass again with the
     * same record stores, as a phone keeps its RMS between runs. The new MIDlet has its own class
     * loader, so its classes and statics are fresh; see runIn.
     */
    public static MIDlet restart(String midletClass, String... jadLines) throws Exception {
        // a test running inside the client holds its own copy of this class: use the host's
        Class<?> host = Class.forName(Emulator.class.getName(), true, org.junit.Assert.class.getClassLoader());
        // Differs when this copy was defined by a runIn or InEmulator loader; the call goes to the
        // host's copy, whose MIDletBridge state is the emulator's.
        if (host != Emulator.class) {
            try {
                return (MIDlet) host.getMethod("restart", String.class, String[].class).invoke(null, midletClass, jadLines);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Unwraps the reflective wrapper so the caller sees the host's own exception.
                throw (Exception) e.getCause();
            }
        }
        // Taken before the old MIDlet ends, so the new one gets the same record stores.
        org.microemu.RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (MIDletBridge.getMIDletContext(old) != null) access(old).destroyApp(true); // unless it has ended itself
        File jad = jad(midletClass, jadLines);
        // what Headless.main does, with the old record store manager set before the MIDlet starts
        java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        // A fresh Headless only to reach its emulator, whose steps are then run one by one.
        org.microemu.app.Common emulator = (org.microemu.app.Common) f.get(new Headless());
        emulator.initParams(new java.util.ArrayList<String>(java.util.Arrays.asList("--appclasspath",
                System.getProperty("suite.classes", "target/classes"), midletClass, "--propertiesjad", jad.getPath())),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        // Must come before initMIDlet, or the new MIDlet would open its stores from a new manager.
        emulator.setRecordStoreManager(rms);
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException("not started: " + midletClass);
        return midlet;
    }

    /** The host's pauseApp then startApp on the running MIDlet (callable from a test inside the client). */
    public static void pauseAndStart() throws Exception {
        // Forwarded to the host's copy for the same reason as in restart.
        Class<?> host = Class.forName(Emulator.class.getName(), true, org.junit.Assert.class.getClassLoader());
        if (host != Emulator.class) {
            host.getMethod("pauseAndStart").invoke(null);
            return;
        }
        MIDletAccess a = access(MIDletBridge.getCurrentMIDlet());
        a.pauseApp();
        a.startApp();
    }

    /** Runs the static method of test inside client (test loaded by the client's class loader, as InEmulator does). */
    public static void runIn(MIDlet client, Class<?> test, String method) throws Throwable {
        // The test classes come first from their own location; all else falls back to the client's
        // loader, its parent.
        ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] { test.getProtectionDomain().getCodeSource().getLocation() },
                client.getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    // JUnit is shared with the host, so org.junit.Assert.class.getClassLoader()
                    // inside the client names the host's loader, which restart and pauseAndStart
                    // use to find the host's copy.
                    if (name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")) {
                        return org.junit.Assert.class.getClassLoader().loadClass(name);
                    }
                    try {
                        // Child-first: classes at the test location (this class too) are defined
                        // anew here and see the client's classes, not the host's.
                        return findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        try {
            // The method must be public, static and take no arguments.
            loader.loadClass(test.getName()).getMethod(method).invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Rethrows what the test itself threw, assertion failures included.
            throw e.getCause();
        }
    }

    /**
     * Runs the command of the screen (its own, its focused item's or Back) whose label is label, as
     * its menu does; nth picks among commands of the same label (MicroEmulator drops long labels).
     */
    public static void press(ListScreen screen, String label, int... nth) throws Exception {
        // Order is the screen's commands, then the focused item's, then Back; nth counts matching
        // labels in this order.
        java.util.Vector<Object> all = new java.util.Vector<Object>();
        all.addAll((java.util.Vector<?>) get(screen, "commandList"));
        if (screen.getFocusedItem() != null) { // the menu asks the listener only for a focused item
            javax.microedition.lcdui.Command[] own = ((emailapp.ui.ItemCallback) get(screen, "screenListener")).getCommands(screen.getFocusedItem(), screen);
            if (own != null) all.addAll(java.util.Arrays.asList(own));
        }
        all.add(screen.getBackCommand());
        // With no nth the first match is run.
        int skip = nth.length > 0 ? nth[0] : 0;
        StringBuilder found = new StringBuilder();
        for (Object o : all) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) o;
            // A missing Back command or a null entry is skipped and not listed.
            if (c == null) continue;
            found.append(" [").append(c.getLabel()).append("]");
            // skip counts down only on matching labels, so nth 1 is the second command with that
            // label.
            if (label.equals(c.getLabel()) && skip-- == 0) {
                dispatch(screen, c);
                return;
            }
        }
        // Lists every label offered, to show what the menu had instead.
        throw new AssertionError("no command " + label + " in" + found);
    }

    /** Runs the command held in the named field of owner (a screen's controller) on the screen, as its menu does. */
    public static void pressField(ListScreen screen, Object owner, String name) throws Exception {
        javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) get(owner, name);
        if (c == null) throw new AssertionError("no command in " + name);
        dispatch(screen, c);
    }

    /** The screen's own command dispatch, as its menu calls it. */
    private static void dispatch(ListScreen screen, javax.microedition.lcdui.Command c) throws Exception {
        // a method handle: Method.invoke would soon spin accessor classes the MIDlet class loader cannot define
        try {
            java.lang.invoke.MethodHandles.privateLookupIn(ListScreen.class, java.lang.invoke.MethodHandles.lookup())
                    .findVirtual(ListScreen.class, "dispatchCommand",
                            java.lang.invoke.MethodType.methodType(void.class, javax.microedition.lcdui.Command.class))
                    .invoke(screen, c);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The field of o or of its class's superclasses (o a class: its static field). */
    public static Object get(Object o, String name) {
        try {
            // For a Class the field is static and is read with a null receiver.
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the field that get reads. */
    public static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static java.lang.reflect.Field field(Object o, String name) {
        // The first match walking up from the class wins, so a subclass field hides one of the
        // same name above it.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new AssertionError("no field " + name);
    }

    /** The screen shown, or null while it is not a ListScreen. */
    public static ListScreen current() {
        return DisplayManager.getCurrent() instanceof ListScreen ? (ListScreen) DisplayManager.getCurrent() : null;
    }

    /** The texts the current screen's items show, '|'-separated. */
    public static String texts() {
        StringBuilder b = new StringBuilder();
        ListScreen screen = current();
        // With no ListScreen shown the result is the empty string.
        for (Widget w = screen == null ? null : screen.getFirstItem(); w != null; w = w.getNextItem())
            if (w instanceof FormItem) b.append('|').append(((FormItem) w).getInputText());
            else if (w instanceof emailapp.ui.LinkField) b.append('|').append(((emailapp.ui.LinkField) w).getLabel());
            else b.append('|').append(w.getTag());
        return b.toString();
    }

    /** Whether the current screen comes to show text (lines of a wrapped text are items of their own). */
    public static boolean shows(String text) throws Exception {
        for (int i = 0; i < 3; i++)
            if (await(() -> current() != null && texts().replaceAll("[| ]", "").contains(text.replace(" ", "")))) return true;
        return false;
    }

    /** Focuses the current screen's item whose text (a field's: its label) is text, awaited as rows are added while a list is shown. */
    public static Widget focus(String text) throws Exception {
        Widget[] found = new Widget[1];
        await(() -> {
            // The first item in screen order whose tag, or FormItem input text, equals text is
            // taken.
            for (Widget w = current() == null ? null : current().getFirstItem(); w != null && found[0] == null; w = w.getNextItem())
                if (text.equals(w.getTag()) || w instanceof FormItem && text.equals(((FormItem) w).getInputText())) found[0] = w;
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError("no item " + text + " in " + texts());
        current().setActiveItem(found[0]);
        return found[0];
    }

    /** The current screen's check boxes and choices. */
    public static java.util.List<FormItem> boxes() {
        java.util.List<FormItem> out = new java.util.ArrayList<>();
        for (Widget w = current().getFirstItem(); w != null; w = w.getNextItem())
            if (w instanceof FormItem && get(w, "choiceSelected") != null) out.add((FormItem) w);
        return out;
    }

    /** The home screen (the accounts list), once the client shows a screen. */
    public static ListScreen home() throws Exception {
        if (!await(() -> current() != null)) throw new AssertionError("no screen");
        emailapp.boot.AppController.instance.sendRequest(emailapp.boot.AppController.buildAccountListRequest());
        return current();
    }

    /** Polls cond for up to ten seconds. */
    public static boolean await(Callable<Boolean> cond) throws Exception {
        // 200 polls of 50 ms make the ten seconds.
        for (int i = 0; i < 200 && !cond.call(); i++) Thread.sleep(50);
        return cond.call();
    }
}
