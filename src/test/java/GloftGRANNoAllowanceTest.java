/*
 * Starts GloftGRAN with no licence server listening and sets the offline mark to "0" while the
 * first validation attempt waits for its retry, leaving no offline allowance. The test checks the
 * error form and its Retry and Exit commands. It checks that Retry sends a new request which fails
 * the same way, that the mark and the missing engine never change, and that Exit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * GloftGRAN with no licence server and the offline allowance used up.
 */
public class GloftGRANNoAllowanceTest {
    /**
     * The full text the form's last StringItem must match, including the trailing code line.
     */
    private static final String ERROR = "Unable to connect to network for subscription validation. Try again later.\n(code:1)";

    @BeforeClass
    public static void startGloftGRAN() throws Exception {
        Suite.start("GloftGRAN", Suite.closedPort());
        // Written while the first attempt waits its second for the automatic retry.
        GloftGRAN.saveRecord("failsafeMark", "0");
    }

    @Test
    public void noAllowanceLeftShowsTheErrorWithRetryAndExit() throws Exception {
        Display display = Display.getDisplay(GloftGRAN.instance2);
        Suite.await("the error", () -> ERROR.equals(Suite.lastText(display.getCurrent())));
        Displayable form = display.getCurrent();
        assertEquals("[Retry][Exit]", Suite.commands(form));
        // A failed validation with no allowance leaves the mark at "0", and no game engine is
        // created.
        assertEquals("0", GloftGRAN.readRecord("failsafeMark"));
        assertNull(GameBase.engine);

        // The request time is kept so the retry can be shown to have sent a fresh request and not
        // reused the old result.
        long firstRequest = LicenseValidator.lastRequestTime;
        GloftGRAN.instance2.commandAction(Suite.command(form, "Retry"), form);
        // Directly after Retry the same form shows the waiting text and holds no commands until
        // the answer arrives.
        assertEquals("Please wait, connecting to network...", Suite.lastText(form));
        assertEquals("", Suite.commands(form));
        Suite.await("the error again", () -> ERROR.equals(Suite.lastText(form)));
        assertTrue(LicenseValidator.lastRequestTime > firstRequest);
        assertNull(GameBase.engine);

        GloftGRAN.instance2.commandAction(Suite.command(form, "Exit"), form);
        // MIDletBridge reports another current MIDlet once Exit has ended this one.
        Suite.await("the end of the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GloftGRAN.instance2);
    }
}
