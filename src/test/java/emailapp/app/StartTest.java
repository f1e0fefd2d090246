package emailapp.app;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.boot.AppController;
import emailapp.boot.SplashCanvas;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.DisplayManager;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/**
 * No gateway here: a first run with no accounts stored.
 */
@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void firstRunShowsTheProviderList() throws Exception {
        assertTrue(AppController.instance instanceof UIController);
        assertTrue(Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen));
        // the splash was handed over: the main screen released it and its thread ended
        assertTrue(SplashCanvas.started);
        assertNull(SplashCanvas.splashThread);
        Vector ids = new Vector();
        for (Widget w = ((ListScreen) DisplayManager.getCurrent()).getFirstItem(); w != null; w = w.getNextItem()) {
            // Untagged widgets are left out, so only provider rows are compared.
            if (w.getTag() != null) ids.addElement(w.getTag());
        }
        Vector providers = new Vector();
        // Column 8 of each provider row is the tag its list row carries; order matters, as the
        // Vectors are compared in table order.
        for (String[] row : AccountConfig.copyProviderTable()) providers.addElement(row[8]);
        assertEquals(5, providers.size());
        assertEquals(providers, ids);
    }
}
