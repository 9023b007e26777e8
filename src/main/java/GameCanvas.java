import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * GloftFFER's canvas: loads the sound pack and the animation sprite, plays the start sound and
 * runs the frame loop that animates and draws the sprite.
 */
final class GameCanvas extends Canvas implements Runnable {
    static boolean soundEnabled = true;
    static final int boardWidth = 240;
    static final int boardHeight = 320;

    MIDlet midlet;
    Display display;
    SheetSprite sprite;
    /**
     * The running frame loop; clearing it ends the loop.
     */
    Thread loop;

    GameCanvas(MIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    final void initGame() throws Exception {
        // The pack holds two sounds; 0 is the start sound.
        SoundPlayer.initialize(2);
        SoundPlayer.loadSound("/sounds.pak", 0);
        SoundPlayer.loadSound("/sounds.pak", 1);
        this.sprite = new SheetSprite();
        this.sprite.loadSheet("/ffer.spr", 0, 0);
        this.sprite.preloadImages();
        this.sprite.setPosition(112, 152);
        this.sprite.setAnimation(0, 0);
        resume();
        SoundPlayer.playSound(0, 1, 1);
    }

    final void resume() {
        this.display.setCurrent(this);
        if (this.loop == null) {
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (this.loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            this.sprite.update((int) (now - last));
            last = now;
            repaint();
            try {
                Thread.sleep(40);
            } catch (Exception exception) {
            }
        }
    }

    protected final void paint(Graphics g) {
        Utils.screenGraphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        this.sprite.draw();
    }

    static void copyPixels(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
        image.getRGB(rgb, offset, scan, x, y, w, h);
    }

    /**
     * The values in GameConstants are laid out for this 240x320 board, so they pass unchanged.
     */
    static int ratio(int value) {
        return value;
    }

    static int scaledValue(int value) {
        return value;
    }
}
