package emailapp.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.boot.AppController;
import emailapp.ui.DisplayManager;
import emailapp.ui.ListScreen;

@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void firstRunShowsTheProviderList() throws Exception {
        assertTrue(AppController.instance instanceof UIController);
        assertTrue(Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen));
    }
}
