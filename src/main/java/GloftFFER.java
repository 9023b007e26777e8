/*
 * MIDlet entry point: the first startApp builds a GameCanvas on this MIDlet's Display and calls
 * initGame, later calls resume it, and destroyApp calls Utils.shutdown once a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFFER
extends MIDlet {
    public GloftFFER() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            try {
                game = new GameCanvas(this, Display.getDisplay(this));
                game.initGame();
                return;
            }
            catch (Exception exception) {
                System.out.println(exception.getMessage());
                exception.printStackTrace();
                return;
            }
        }
        game.resume();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Utils.shutdown();
        }
    }

    static GloftFFER instance;
    static GameCanvas game = null;
}
