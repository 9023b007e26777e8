/*
 * Starts GloftGRAN against a licence server that refuses every subscription. The first test checks
 * the expired message, its title and its single Exit command, and that Exit ends the MIDlet
 * without creating a game engine. The second checks that records can be saved, overwritten, read
 * back and deleted.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * GloftGRAN against the licence server stand-in, which refuses every subscription.
 */
public class GloftGRANRefusedTest {
    @BeforeClass
    public static void startGloftGRAN() throws Exception {
        // licenceServer starts the refusing server on a free port and returns that port for the
        // JAD's licence URL.
        Suite.start("GloftGRAN", Suite.licenceServer());
    }

    @Test
    public void refusedSubscriptionShowsExpiredWithExitOnlyAndExitEnds() throws Exception {
        Display display = Display.getDisplay(GloftGRAN.instance2);
        // String.valueOf turns a null lastText into "null", so the poll keeps waiting while the
        // form has no text yet.
        Suite.await("the expired message", () -> String.valueOf(Suite.lastText(display.getCurrent())).startsWith("Subscription expired."));
        Displayable form = display.getCurrent();
        assertEquals("Validating Subscription", form.getTitle());
        assertEquals("[Exit]", Suite.commands(form));
        assertNull(GameBase.engine);

        GloftGRAN.instance2.commandAction(Suite.command(form, "Exit"), form);
        Suite.await("the end of the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GloftGRAN.instance2);
        assertNull(GameBase.engine);
    }

    @Test
    public void recordRoundTrip() {
        // A key never saved reads as null, a second save replaces the first value, and after
        // deleteRecord the key reads as null again.
        assertNull(GloftGRAN.readRecord("probe"));
        GloftGRAN.saveRecord("probe", "first");
        GloftGRAN.saveRecord("probe", "2");
        assertEquals("2", GloftGRAN.readRecord("probe"));
        GloftGRAN.deleteRecord("probe");
        assertNull(GloftGRAN.readRecord("probe"));
    }
}
