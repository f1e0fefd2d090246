package emailapp;

import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the e-mail client as MicroEmulator runs it: the client is started
 * (headless, first run, memory RMS) and the test class is loaded by the client's own MIDlet class
 * loader, so the test reaches the same classes, statics and resources as the running MIDlet.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    /**
     * The MIDlet class every InEmulator test runs inside.
     */
    public static final String CLIENT = "com.oz.mobile.email.application.MobileClient";

    public InEmulator(Class<?> test) throws Exception {
        // JUnit runs the copy of the test class defined by the client-side loader, not the one it
        // was given.
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        // The client must be running before its class loader can be the parent.
        MIDlet client = Emulator.start(CLIENT);
        URL tests = test.getProtectionDomain().getCodeSource().getLocation();
        // the test classes themselves first, JUnit from the runner's loader, all else from the client's
        ClassLoader loader = new URLClassLoader(new URL[] { tests }, client.getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    // Shared with the runner so that @Test and the other annotations are the
                    // classes the runner looks for; copies from another loader would not be found.
                    if (name.startsWith("org.junit.") || name.startsWith("junit.") || name.startsWith("org.hamcrest.")) {
                        return InEmulator.class.getClassLoader().loadClass(name);
                    }
                    try {
                        // Test classes are defined by this loader first, so they bind to the
                        // client's classes through the parent.
                        return findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        return loader.loadClass(test.getName());
    }
}
