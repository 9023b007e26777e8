/*
 * Runs GloftFFER inside MicroEmulator and checks its canvas drawing, its pause and destroy
 * lifecycle, SoundPlayer's priority and loop rules, and SheetSprite's timing and drawing. The
 * licence URL points at a port where nothing listens. Tests run in name order, so lifecycle1 still
 * sees the start sound playing and lifecycle2 destroys the MIDlet before the later tests. The
 * later tests work on the static SoundPlayer state and on fresh sprites. pixel and player are
 * read-only probes the tests share.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * GloftFFER started in MicroEmulator: its canvas, its sound pack and its animation sprite. The
 * pack's sound 0 lasts two seconds, sound 1 a third of one; the sprite's animation 0 has three
 * frames of 100 ms.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftFFERTest {
    @BeforeClass
    public static void startGloftFFER() throws Exception {
        Suite.start("GloftFFER", Suite.closedPort());
    }

    /**
     * Reads one pixel into a one-element array, with scan length 1, and masks off alpha so the
     * result can be compared as 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Reads SoundPlayer's private static field by reflection; get(null) works because the field is
     * static. Tests compare the returned object's identity to tell whether playSound kept the
     * running player or built a new one.
     */
    private static Object player() throws Exception {
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void lifecycle1StartShowsTheAnimatedSpriteAndPlaysTheStartSound() throws Exception {
        assertEquals(0, SoundPlayer.getCurrentIndex());
        assertTrue(SoundPlayer.isPlaying());
        GameCanvas canvas = GloftFFER.game;
        Display display = Display.getDisplay(GloftFFER.instance);
        Suite.await("the canvas", () -> display.getCurrent() == canvas);
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        // The point (120, 160) is the centre of the 240×320 image and must be green, while (100,
        // 100) outside the drawn area stays black.
        assertEquals(0x00FF00, pixel(image, 112 + 8, 152 + 8));
        assertEquals(0, pixel(image, 100, 100));
        // Captures the frame index and then waits for it to change, which only happens if the
        // canvas's animation keeps running after startup.
        int frame = canvas.sprite.frameIndex;
        Suite.await("the next frame", () -> canvas.sprite.frameIndex != frame);

        // Another screen is shown first, so the check below proves that startApp after pauseApp
        // makes the canvas current again.
        display.setCurrent(new Form("elsewhere"));
        GloftFFER.instance.pauseApp();
        GloftFFER.instance.startApp();
        Suite.await("the canvas again", () -> display.getCurrent() == canvas);
    }

    @Test
    public void lifecycle2DestroyStopsTheSoundAndTheLoop() {
        // After destroyApp(true), no sound index remains (-1) and the canvas's loop field is
        // cleared to null.
        GloftFFER.instance.destroyApp(true);
        assertEquals(-1, SoundPlayer.getCurrentIndex());
        assertNull(GloftFFER.game.loop);
    }

    @Test
    public void soundPlayerKeepsTheHigherPriorityAndTheSameSoundStillPlaying() throws Exception {
        // stopAll clears whatever the earlier tests left playing. The arguments are sound, loop
        // count and priority, and a smaller priority number wins: priority 4 is refused while
        // priority 3 plays.
        SoundPlayer.stopAll();
        assertTrue(SoundPlayer.playSound(0, 0, 3));
        Object first = player();
        assertFalse(SoundPlayer.playSound(1, 1, 4));
        assertEquals(0, SoundPlayer.getCurrentIndex());
        // Replaying sound 0 while it still plays returns true but keeps the same player object;
        // the different sound 1 at an equal priority of 3 gets a new player.
        assertTrue(SoundPlayer.playSound(0, 1, 3));
        assertSame(first, player());
        assertTrue(SoundPlayer.playSound(1, 1, 3));
        assertEquals(1, SoundPlayer.getCurrentIndex());
        assertNotSame(first, player());
    }

    @Test
    public void soundPlayerLoopsZeroForeverAndOtherCountsThatManyTimes() throws Exception {
        SoundPlayer.stopAll();
        // A loop count of 0 repeats without end, so the one-third-second sound still plays after
        // 1000 ms.
        SoundPlayer.playSound(1, 0, 1);
        Thread.sleep(1000);
        assertTrue(SoundPlayer.isPlaying());
        SoundPlayer.stopAll();
        // With a loop count of 2, the 333 ms sound lasts about 667 ms: it is playing at 400 ms and
        // has stopped by 1000 ms.
        SoundPlayer.playSound(1, 2, 1);
        Thread.sleep(400);
        assertTrue(SoundPlayer.isPlaying());
        Thread.sleep(600);
        assertFalse(SoundPlayer.isPlaying());
        // the ended sound of priority 1 no longer keeps out one of priority 4
        assertTrue(SoundPlayer.playSound(0, 1, 4));
    }

    private static SheetSprite sprite() {
        SheetSprite sprite = new SheetSprite();
        sprite.loadSheet("/ffer.spr", 0, 0);
        return sprite;
    }

    @Test
    public void spriteWithOneRepeatPlaysOnceAndWithZeroLoops() {
        SheetSprite sprite = sprite();
        // Animation 0 with one repeat. Its first update of 150 ms passes one 100 ms frame, giving
        // frame 1 with 50 ms left over. Adding 160 ms makes 210 ms, which would pass two more
        // frames, but the animation stops on its last frame (2) and sets finished.
        sprite.setAnimation(0, 1);
        sprite.update(150);
        assertEquals(1, sprite.frameIndex);
        assertEquals(50, sprite.frameTime);
        sprite.update(160);
        assertEquals(2, sprite.frameIndex);
        assertTrue(sprite.finished);

        // With 0 repeats the animation loops: 1000 ms is 10 frames of 100 ms from frame 0, and 10
        // mod 3 lands on frame 1, with finished left false.
        sprite.setAnimation(0, 0);
        sprite.update(1000);
        assertFalse(sprite.finished);
        assertEquals(1, sprite.frameIndex);
    }

    @Test
    public void spriteDrawsTheImagesBuiltFromAPng() {
        SheetSprite sprite = sprite();
        // A 16×16 image filled with blue becomes the frame images, so any pixel the sprite covers
        // from (4, 4) reads back blue.
        Image png = Image.createImage(16, 16);
        Graphics g = png.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 16, 16);
        sprite.buildFrameImages(png);
        sprite.setAnimation(0, 1);
        sprite.setPosition(4, 4);
        Image screen = Image.createImage(40, 40);
        // draw takes no Graphics and paints through the static Utils.screenGraphics, so the test
        // points that field at an off-screen image before drawing.
        Utils.screenGraphics = screen.getGraphics();
        sprite.draw();
        assertEquals(0x0000FF, pixel(screen, 10, 10));
    }
}
