/*
 * The MIDlet's entry point: the constructor records the single instance and builds the GameDisplay
 * engine, and the lifecycle callbacks start, pause or drop that engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftGREY extends MIDlet {
	public static GameDisplay engine;
	public static GloftGREY instance;

	public GloftGREY() {
		instance = this;
		Display.getDisplay(this);
		engine = new GameDisplay();
	}

	public void startApp() {
		GloftGREY.engine.startGame();
	}

	public void pauseApp() {
		GameDisplay.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		// The engine is dropped before notifyDestroyed, so a later startApp would find it null.
		GloftGREY.engine = null;
		notifyDestroyed();
	}
}
