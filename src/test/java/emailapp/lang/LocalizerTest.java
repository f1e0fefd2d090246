package emailapp.lang;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;

@RunWith(InEmulator.class)
public class LocalizerTest {

    @Test
    public void givesTheShippedStringsOfBothLocales() {
        // The third argument picks the locale: 0 gives the English text, 1 the French.
        assertEquals("Language", Localizer.getStringInLocale(12, null, 0));
        assertEquals("Langue", Localizer.getStringInLocale(12, null, 1));
        // the first and the last id, and text outside ASCII
        assertEquals("Exit", Localizer.getStringInLocale(0, null, 0));
        assertEquals("Your settings have been saved.", Localizer.getStringInLocale(354, null, 0));
        assertEquals("Vos paramètres ont été enregistrés.", Localizer.getStringInLocale(354, null, 1));
        assertEquals("La connexion a échoué. Veuillez réessayer plus tard.", Localizer.getStringInLocale(96, null, 1));
    }

    @Test
    public void fillsParameters() {
        // This uses the current locale, which must be English here. Parameters fill string 52's
        // placeholders in array order.
        assertEquals("a@b.c was added to the contact Ann.", Localizer.getString(52, new String[] { "a@b.c", "Ann" }));
    }
}
