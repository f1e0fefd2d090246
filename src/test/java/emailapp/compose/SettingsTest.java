package emailapp.compose;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;

/** The home screen's Security, Language and About pages; the last test restarts the client. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    static ListScreen current() {
        return (ListScreen) DisplayManager.getCurrent();
    }

    static java.util.List<FormItem> boxes(ListScreen s) throws Exception {
        java.util.List<FormItem> out = new java.util.ArrayList<>();
        for (Widget w = s.getFirstItem(); w != null; w = AccountsTest.next(w))
            if (w instanceof FormItem && isChoice((FormItem) w)) out.add((FormItem) w);
        return out;
    }

    static boolean isChoice(FormItem f) throws Exception {
        java.lang.reflect.Field c = FormItem.class.getDeclaredField("choiceSelected");
        c.setAccessible(true);
        return c.get(f) != null;
    }

    static ListScreen homeList() throws Exception {
        assertTrue(Emulator.await(() -> DisplayManager.getCurrent() instanceof ListScreen));
        AppController.instance.sendRequest(AppController.buildCloseRequest());
        return current();
    }

    @Test
    public void a_preferencesAreSaved() throws Exception {
        Emulator.press(homeList(), Localizer.getString(327));
        java.util.List<FormItem> b = boxes(current());
        assertEquals(3, b.size());
        boolean[] was = { b.get(0).isChoiceSelected(0), b.get(1).isChoiceSelected(0), b.get(2).isChoiceSelected(0) };
        for (FormItem f : b) f.setChoiceSelected(0, !f.isChoiceSelected(0));
        Emulator.press(current(), Localizer.getString(236)); // OK
        assertEquals(256, AppController.instance.getLevel());
        assertEquals(was[0], AccountConfig.getGlobalFlag((short) 2));
        assertEquals(was[1], AccountConfig.getGlobalFlag((short) 9));
        assertEquals(!was[2], AccountConfig.getGlobalFlag((short) 23));
        // Cancel drops changes
        Emulator.press(current(), Localizer.getString(327));
        boxes(current()).get(2).setChoiceSelected(0, was[2]);
        Emulator.press(current(), Localizer.getString(217));
        assertEquals(!was[2], AccountConfig.getGlobalFlag((short) 23));
    }

    @Test
    public void b_languageSwitchesTheStrings() throws Exception {
        String english = Localizer.getString(327);
        Emulator.press(homeList(), Localizer.getString(12));
        ListScreen lang = current();
        focusRow(lang, Localizer.getString(14));
        Emulator.press(lang, Localizer.getString(236));
        assertEquals(1, Localizer.getCurrentLocale());
        assertNotEquals(english, Localizer.getString(327));
        Emulator.press(current(), Localizer.getString(327)); // the home screen's labels are French
        Emulator.press(current(), Localizer.getString(217));
    }

    static void focusRow(ListScreen s, String text) throws Exception {
        for (Widget w = s.getFirstItem(); w != null; w = AccountsTest.next(w))
            if (w instanceof FormItem && text.equals(((FormItem) w).getText3())) { s.setActiveItem(w); return; }
        fail("no row " + text);
    }

    @Test
    public void c_aboutShowsTheVersion() throws Exception {
        Emulator.press(homeList(), Localizer.getString(170));
        String t = AccountsTest.texts(current());
        assertTrue(t, t.contains(Localizer.getString(125) + "1.0.0"));
    }

    @Test
    public void d_choicesSurviveARestart() throws Throwable {
        boolean[] boxes = { !AccountConfig.getGlobalFlag((short) 2), !AccountConfig.getGlobalFlag((short) 9), AccountConfig.getGlobalFlag((short) 23) };
        System.setProperty("settings.expected", java.util.Arrays.toString(boxes) + Localizer.getString(327));
        Emulator.runIn(Emulator.restart(InEmulator.CLIENT), SettingsTest.class, "afterRestart");
    }

    /** Runs in the restarted client. */
    public static void afterRestart() throws Exception {
        Emulator.press(homeList(), Localizer.getString(327));
        java.util.List<FormItem> b = boxes(current());
        boolean[] shown = { b.get(0).isChoiceSelected(0), b.get(1).isChoiceSelected(0), b.get(2).isChoiceSelected(0) };
        assertEquals(System.getProperty("settings.expected"), java.util.Arrays.toString(shown) + Localizer.getString(327));
        Emulator.press(current(), Localizer.getString(217));
        Emulator.press(current(), Localizer.getString(12));
        assertEquals(Localizer.getString(14), ((FormItem) current().getFocusedItem()).getText3());
    }
}
