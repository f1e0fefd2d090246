package emailapp.compose;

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

/** The home screen's Security, Language and About pages; the last test restarts the client. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    /**
     * Tests run in name order and share the stored flags and locale, so each one starts from the
     * screen and settings the one before left.
     */
    @Test
    public void a_preferencesAreSaved() throws Exception {
        Emulator.press(home(), Localizer.getString(327));
        java.util.List<FormItem> b = boxes();
        assertEquals(3, b.size());
        // The old state of each box is kept so the checks hold whatever earlier runs left in the
        // store.
        boolean[] was = { b.get(0).isChoiceSelected(0), b.get(1).isChoiceSelected(0), b.get(2).isChoiceSelected(0) };
        for (FormItem f : b) f.setChoiceSelected(0, !f.isChoiceSelected(0));
        Emulator.press(current(), Localizer.getString(236)); // OK
        assertEquals(256, AppController.instance.getScreenState());
        // The first two boxes show flags 2 and 9 inverted, so after toggling, the stored flag
        // equals the box's old state; the third box shows flag 23 as it is.
        assertEquals(was[0], AccountConfig.getGlobalFlag((short) 2));
        assertEquals(was[1], AccountConfig.getGlobalFlag((short) 9));
        assertEquals(!was[2], AccountConfig.getGlobalFlag((short) 23));
        // Cancel drops changes
        Emulator.press(current(), Localizer.getString(327));
        // The box is reverted but the page is left with string 217, so flag 23 must keep the value
        // OK saved.
        boxes().get(2).setChoiceSelected(0, was[2]);
        Emulator.press(current(), Localizer.getString(217));
        assertEquals(!was[2], AccountConfig.getGlobalFlag((short) 23));
    }

    @Test
    public void b_languageSwitchesTheStrings() throws Exception {
        String english = Localizer.getString(327);
        Emulator.press(home(), Localizer.getString(12));
        ListScreen lang = current();
        // String 14 is read while locale 0 is still current; OK on that row selects locale 1.
        focus(Localizer.getString(14));
        Emulator.press(lang, Localizer.getString(236));
        assertEquals(1, Localizer.getCurrentLocale());
        assertNotEquals(english, Localizer.getString(327));
        // The page is found by its new label, and leaving it brings d_ back to the home screen.
        Emulator.press(current(), Localizer.getString(327)); // the home screen's labels are French
        Emulator.press(current(), Localizer.getString(217));
    }

    @Test
    public void c_aboutShowsTheVersion() throws Exception {
        Emulator.press(home(), Localizer.getString(170));
        String t = texts();
        assertTrue(t, t.contains(Localizer.getString(125) + "1.0.0"));
    }

    @Test
    public void d_choicesSurviveARestart() throws Throwable {
        // This uses the same mapping as in a_. String 327 is appended, so the restarted client
        // must also come back in the locale b_ chose.
        boolean[] boxes = { !AccountConfig.getGlobalFlag((short) 2), !AccountConfig.getGlobalFlag((short) 9), AccountConfig.getGlobalFlag((short) 23) };
        System.setProperty("settings.expected", java.util.Arrays.toString(boxes) + Localizer.getString(327));
        // The system property carries the expectation into the restarted client, where
        // afterRestart compares it with its own boxes.
        Emulator.runIn(Emulator.restart(InEmulator.CLIENT), SettingsTest.class, "afterRestart");
    }

    /** Runs in the restarted client. */
    public static void afterRestart() throws Exception {
        Emulator.press(home(), Localizer.getString(327));
        java.util.List<FormItem> b = boxes();
        boolean[] shown = { b.get(0).isChoiceSelected(0), b.get(1).isChoiceSelected(0), b.get(2).isChoiceSelected(0) };
        assertEquals(System.getProperty("settings.expected"), java.util.Arrays.toString(shown) + Localizer.getString(327));
        Emulator.press(current(), Localizer.getString(217));
        Emulator.press(current(), Localizer.getString(12));
        // The language page focuses the chosen locale's row, so this shows the choice survived the
        // restart.
        assertEquals(Localizer.getString(14), ((FormItem) current().getFocusedItem()).getInputText());
    }
}
