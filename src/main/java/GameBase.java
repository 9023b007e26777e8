/*
 * Acts as the MIDlet entry point: startApp builds one shared GameScreen only once, keeping it in
 * the static engine field, and asks it to refresh, while pauseApp marks the screen for refresh and
 * destroyApp drops the engine before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameBase extends MIDlet {
    static GameScreen engine;
    static GameBase instance;

    private boolean initialized = false;

    public void initEngine() {
        if (this.initialized) {
            return;
        }

        this.initialized = true;
        instance = this;
        Display.getDisplay(this);
        engine = new GameScreen();
    }

    public void startApp() {
        initEngine();
        engine.refreshDisplay();
    }

    public void pauseApp() {
        GameScreen.markForRefresh();
    }

    public void destroyApp(boolean unconditional) {
        engine = null;
        notifyDestroyed();
    }
}
