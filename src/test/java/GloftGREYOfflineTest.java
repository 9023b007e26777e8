/*
 * Starts GloftGREY with no licence server listening. The first test picks a language and checks
 * the retry message, its commands, and that Retry sends a fresh request without piling up items on
 * the form. The second paints the game screen and runs its frame loop by hand until pauseGame
 * stops the frames from changing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GloftGREY with no licence server: the retry message, and the game screen behind the licence.
 */
public class GloftGREYOfflineTest {
    @BeforeClass
    public static void startGloftGREY() throws Exception {
        Suite.start("GloftGREY", Suite.closedPort());
        Suite.await("the language list", () -> current() instanceof List);
    }

    private static Displayable current() {
        return Display.getDisplay(GloftGREY.instance).getCurrent();
    }

    @Test
    public void noAnswerOffersRetryAndRetryAsksAgain() throws Exception {
        List languages = (List) current();
        // Position 2 is PORTUGUESE. The expected message is read from LocalizedStrings, not
        // written out, so the test follows the string table.
        languages.setSelectedIndex(2, true);
        LicenseScreen screen = GloftGREY.engine.licenseScreen;
        screen.commandAction(LicenseScreen.selectCommand, languages);
        Suite.await("the retry message", () -> Suite.lastText(current()) != null);
        assertEquals(LocalizedStrings.strings[5][11], Suite.lastText(current()));
        assertEquals("[EXIT][RETRY]", Suite.commands(current()));
        assertFalse(LicenseScreen.licenseValid);

        long firstRequest = LicenseValidator.lastRequestTime;
        // The request time is in milliseconds, so a 20 ms pause makes the retry's time strictly
        // greater.
        Thread.sleep(20);
        screen.commandAction(LicenseScreen.retryCommand, current());
        assertTrue(LicenseValidator.lastRequestTime > firstRequest);
        Suite.await("the retry message again", () -> Suite.lastText(current()) != null);
        // After the retry the form still holds one item, so the new message replaced the old one
        // instead of being added after it.
        assertEquals(1, screen.mainForm.size());
        assertEquals("[EXIT][RETRY]", Suite.commands(current()));
    }

    @Test
    public void gameScreenDrawsTheSpriteAndItsFrameAdvancesUntilPaused() throws Exception {
        GameDisplay engine = GloftGREY.engine;
        Image image = Image.createImage(240, 320);
        engine.paint(image.getGraphics());
        int[] pixel = new int[1];
        // The centre (120, 160) of the 240×320 image must be red, and (100, 100) outside the drawn
        // area black.
        image.getRGB(pixel, 0, 1, 112 + 8, 152 + 8, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 100, 100, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);

        // The frame loop as startGame runs it once the licence is accepted; this test accepts none.
        GameDisplay.loop = new Thread(engine);
        // The test starts the engine's Runnable on its own thread and keeps it in the static loop
        // field.
        GameDisplay.loop.start();
        int frame = engine.sprite.frame;
        Suite.await("the next frame", () -> engine.sprite.frame != frame);
        // After pauseGame, 100 ms lets any frame already in progress finish; the frame then must
        // not change over the next 400 ms.
        GameDisplay.pauseGame();
        Thread.sleep(100);
        int paused = engine.sprite.frame;
        Thread.sleep(400);
        assertEquals(paused, engine.sprite.frame);
    }
}
