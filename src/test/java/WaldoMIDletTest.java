import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** The game as MicroEmulator runs it: started headless from the built classes with a JAD of the test's own. */
public class WaldoMIDletTest {

    /**
     * Listener threads add while the test thread reads and clears, so the list must tolerate
     * concurrent use.
     */
    static final List<String> requests = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void listen() {
        // Headless reports each platformRequest as an info message
        Message.addListener((level, title, text, e) -> {
            // The URL is taken as everything after the first ':' in the message, so the text
            // before the URL must hold no colon.
            if (text != null && text.contains("following URL")) requests.add(text.substring(text.indexOf(':') + 1).trim());
        });
    }

    static MIDlet start(String extraJadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Name: Game\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\nMIDlet-1: Waldo, , WaldoMIDlet\n"
                    + "CAPCOM-GMG-Link: http://127.0.0.1/gmg\nCAPCOM-Purchase-Link: http://127.0.0.1/buy\n" + extraJadLines);
        }
        // The listener is static and outlives each test, so requests left from an earlier start
        // are dropped here.
        requests.clear();
        Headless.main(new String[] { "--appclasspath", System.getProperty("suite.classes", "target/classes"), "WaldoMIDlet", "--propertiesjad", jad.getPath() });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("WaldoMIDlet", midlet.getClass().getName());
        // Waits up to about five seconds (100 polls of 50 ms) for the MIDlet to show its first
        // screen.
        assertTrue(await(() -> current(midlet) != null));
        return midlet;
    }

    static Displayable current(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent();
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    static boolean await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // After the last poll the condition is checked once more, so the result is its state at
        // return, not a stale one.
        for (int i = 0; i < 100 && !cond.call(); i++) Thread.sleep(50);
        return cond.call();
    }

    static Thread loop(Displayable canvas) throws Exception {
        return (Thread) field(canvas, "thread");
    }

    @Test
    public void pauseThenStartResumesTheSameCanvas() throws Exception {
        MIDlet m = start("");
        MIDletAccess access = MIDletBridge.getMIDletAccess(m);
        Displayable canvas = current(m);
        assertEquals("GameCanvas", canvas.getClass().getName());
        assertTrue(loop(canvas).isAlive());
        access.pauseApp();
        assertEquals(Boolean.TRUE, field(canvas, "paused"));
        // The loop reaches its wait on its own thread, so the WAITING state is polled for, not
        // asserted at once.
        assertTrue(await(() -> loop(canvas).getState() == Thread.State.WAITING));
        access.startApp();
        assertSame(canvas, current(m));
        assertEquals(Boolean.FALSE, field(canvas, "paused"));
        assertTrue(await(() -> loop(canvas).getState() != Thread.State.WAITING));
    }

    @Test
    public void destroyAppEndsTheLoop() throws Exception {
        MIDlet m = start("");
        Displayable canvas = current(m);
        MIDletBridge.getMIDletAccess(m).destroyApp(true);
        // Checked with no wait: the loop must have ended by the time destroyApp returns.
        assertFalse(loop(canvas).isAlive());
    }

    @Test
    public void openLinkOpensTheLinkAndKeepsPlaying() throws Exception {
        // With ForceExit false, opening a link must leave the MIDlet running.
        MIDlet m = start("CAPCOM-URL-ForceExit: false\n");
        Displayable canvas = current(m);
        java.lang.reflect.Method open = m.getClass().getMethod("openLink", int.class);
        open.invoke(m, 2); // opens nothing
        open.invoke(m, 0);
        open.invoke(m, 1);
        assertTrue(await(() -> requests.size() >= 2));
        // the host hands each request to a thread of its own, so they may arrive in either order
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("http://127.0.0.1/gmg", "http://127.0.0.1/buy")),
                new java.util.HashSet<>(requests));
        // Set equality alone would pass with a duplicate request; the count rules that out.
        assertEquals(2, requests.size());
        assertTrue(loop(canvas).isAlive());
        assertSame(m, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void forcedExitEndsTheGameThenOpensTheLink() throws Exception {
        // Upper case on purpose: the value must count as true whatever its case.
        MIDlet m = start("CAPCOM-URL-ForceExit: TRUE\n");
        Displayable canvas = current(m);
        m.getClass().getMethod("openLink", int.class).invoke(m, 1);
        assertTrue(await(() -> !loop(canvas).isAlive()));
        assertTrue(await(() -> requests.size() == 1));
        assertEquals("http://127.0.0.1/buy", requests.get(0));
        assertEquals("http://127.0.0.1/buy", field(m, "exitUrl"));
        assertTrue(await(() -> MIDletBridge.getCurrentMIDlet() != m));
    }
}
