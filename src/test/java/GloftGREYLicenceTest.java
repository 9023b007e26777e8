/*
 * Starts GloftGREY against a licence server that refuses every licence, then waits for the
 * language list. The test picks Spanish and checks that the refusal is shown in that language with
 * only an Exit command. It checks that Exit clears the engine at once and that the MIDlet ends
 * afterwards.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * GloftGREY against the licence server stand-in, which refuses every licence.
 */
public class GloftGREYLicenceTest {
    @BeforeClass
    public static void startGloftGREY() throws Exception {
        Suite.start("GloftGREY", Suite.licenceServer());
        // Validation only begins once a language is chosen, so setup waits for the List first.
        Suite.await("the language list", () -> current() instanceof List);
    }

    private static Displayable current() {
        return Display.getDisplay(GloftGREY.instance).getCurrent();
    }

    @Test
    public void refusedLicenceShowsTheChosenLanguagesExpiredMessageAndExitEnds() throws Exception {
        List languages = (List) current();
        assertEquals("SELECT LANGUAGE", languages.getTitle());
        assertEquals("ENGLISH", languages.getString(0));
        assertEquals("SPANISH", languages.getString(1));
        assertEquals("PORTUGUESE", languages.getString(2));
        assertEquals(3, languages.size());

        // Selecting list position 1 and sending selectCommand directly stores language index 3, so
        // the list position and the stored index differ.
        languages.setSelectedIndex(1, true);
        LicenseScreen screen = GloftGREY.engine.licenseScreen;
        screen.commandAction(LicenseScreen.selectCommand, languages);
        assertEquals(3, LicenseScreen.languageIndex);
        // The expired text and the title both come out in Spanish, which shows the chosen language
        // drives the licence screens.
        Suite.await("the expired message", () -> "LICENCIA EXPIRADA.".equals(Suite.lastText(current())));
        assertEquals("VALIDANDO LICENCIA", current().getTitle());
        assertEquals("[EXIT]", Suite.commands(current()));
        assertFalse(LicenseScreen.licenseValid);

        // exitCommand clears GloftGREY.engine before returning; the MIDlet itself ends later, so
        // that step is polled.
        screen.commandAction(LicenseScreen.exitCommand, current());
        assertNull(GloftGREY.engine);
        Suite.await("the end of the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GloftGREY.instance);
    }
}
