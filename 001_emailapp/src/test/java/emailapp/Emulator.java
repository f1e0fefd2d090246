package emailapp;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite from the built classes in MicroEmulator (headless, memory RMS).
 */
public final class Emulator {

    private Emulator() {
    }

    /** Starts midletClass with the suite's JAD properties plus the given "Name: value" lines. */
    public static MIDlet start(String midletClass, String... jadLines) throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Suite\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\nProjectEnv: 448\n"
                    + "MIDlet-1: Main, , " + midletClass + "\n");
            for (String line : jadLines) w.write(line + "\n");
        }
        Headless.main(new String[] { "--appclasspath", System.getProperty("suite.classes", "target/classes"), midletClass, "--propertiesjad", jad.getPath() });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals(midletClass)) throw new IllegalStateException("not started: " + midletClass);
        return midlet;
    }

    public static MIDletAccess access(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Polls cond for up to five seconds. */
    public static boolean await(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 100 && !cond.call(); i++) Thread.sleep(50);
        return cond.call();
    }
}
