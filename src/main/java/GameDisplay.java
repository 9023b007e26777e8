import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * GloftGREY's engine: the licence screen until the licence is accepted, then the game screen, an
 * AnimatedSprite over a SpriteRenderer sheet driven by a frame loop. Its statics load nothing,
 * since every MIDlet of the suite draws through SpriteRenderer, which reads them.
 */
public final class GameDisplay extends Canvas implements Runnable {
	/**
	 * Bit 1 scales cached pixel frames, bit 2 filters them and bit 4 fades them after drawing.
	 */
	public static int effectFlags;
	public static Thread loop;
	public LicenseScreen licenseScreen;
	public SpriteRenderer sheet;
	public AnimatedSprite sprite;

	public GameDisplay() {
		this.sheet = new SpriteRenderer();
		this.sheet.load("/grey.spr");
		this.sprite = new AnimatedSprite(this.sheet, 112, 152, null);
		this.sprite.setSequence(0);
	}

	public final void startGame() {
		if (!LicenseScreen.licenseValid) {
			if (this.licenseScreen == null) {
				showLicenseScreen();
			}
			return;
		}
		Display.getDisplay(GloftGREY.instance).setCurrent(this);
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * Builds the licence screen with the strings of the first row and shows the language list.
	 */
	private void showLicenseScreen() {
		String[] row = LocalizedStrings.strings[0];
		LicenseScreen screen = new LicenseScreen();
		LicenseScreen.midlet = GloftGREY.instance;
		LicenseScreen.validator = new LicenseValidator(GloftGREY.instance);
		LicenseScreen.selectCommand = new Command(row[7], Command.OK, 1);
		LicenseScreen.exitCommand = new Command(row[8], Command.EXIT, 1);
		LicenseScreen.retryCommand = new Command(row[9], Command.OK, 1);
		screen.languageList = new List(row[0], List.IMPLICIT);
		for (int i = 0; i < DifficultyLevels.levelSteps.length; i++) {
			screen.languageList.append(row[1 + DifficultyLevels.levelSteps[i]], null);
		}
		screen.languageList.setSelectCommand(LicenseScreen.selectCommand);
		screen.languageList.addCommand(LicenseScreen.exitCommand);
		screen.languageList.setCommandListener(screen);
		screen.mainForm = new Form(row[10]);
		screen.mainForm.addCommand(LicenseScreen.exitCommand);
		screen.mainForm.setCommandListener(screen);
		screen.progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
		screen.itemIndex = -1;
		this.licenseScreen = screen;
		Display.getDisplay(GloftGREY.instance).setCurrent(screen.languageList);
	}

	/**
	 * Stops the frame loop; the next startGame starts it again.
	 */
	public static void pauseGame() {
		loop = null;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			AnimatedSprite.advanceTicks((int) (now - last));
			last = now;
			this.sprite.advanceFrame();
			repaint();
			try {
				Thread.sleep(40);
			} catch (Exception exception) {
			}
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		this.sprite.paint(g);
	}

	public static int getScalePercent() {
		return 100;
	}

	/**
	 * Nearest-neighbour scaling by getScalePercent into a new array.
	 */
	public static int[] scaleImage(int[] pixels, int w, int h) {
		int scaledW = w * getScalePercent() / 100;
		int scaledH = h * getScalePercent() / 100;
		int[] scaled = new int[scaledW * scaledH];
		for (int y = 0; y < scaledH; y++) {
			for (int x = 0; x < scaledW; x++) {
				scaled[y * scaledW + x] = pixels[(y * h / scaledH) * w + x * w / scaledW];
			}
		}
		return scaled;
	}

	/**
	 * Grey-scale copy that keeps the alpha channel.
	 */
	public static int[] applyFilter(int[] pixels, int w, int h) {
		int[] filtered = new int[w * h];
		for (int i = 0; i < w * h; i++) {
			int p = pixels[i];
			int grey = (((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255)) / 3;
			filtered[i] = (p & -16777216) | (grey << 16) | (grey << 8) | grey;
		}
		return filtered;
	}

	/**
	 * Halves the alpha of the drawn pixels in place, so a frame fades a step with every draw.
	 */
	public static void postProcess(int[] pixels, int w, int h) {
		if (pixels == null) {
			return;
		}
		for (int i = 0; i < w * h; i++) {
			pixels[i] = ((pixels[i] >>> 25) << 24) | (pixels[i] & 16777215);
		}
	}
}
