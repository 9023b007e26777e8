/*
 * Shows a form with a progress gauge while a worker thread waits for LicenseValidator to finish.
 * Select sets the language from the list through levelSteps, and select and retry both start
 * validation. Exit resumes the game if the license is valid and destroys the MIDlet otherwise.
 * Result code 0 with a valid license resumes the game, 0 without one shows message 13, and any
 * other code shows message 11 along with the retry command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class LicenseScreen implements Runnable, CommandListener, DifficultyLevels, LocalizedStrings {
	public Form mainForm;
	public int itemIndex;
	public List languageList;
	public Gauge progressGauge;
	public static GloftGREY midlet;
	public static Thread worker;
	public static LicenseValidator validator;
	public static int languageIndex;
	public static boolean licenseValid;
	public static int resultCode;
	public static Command selectCommand;
	public static Command exitCommand;
	public static Command retryCommand;

	private void startValidation() {
		mainForm.setTitle(strings[languageIndex][10]);

		validator.beginValidation();
		// An itemIndex of -1 means the form has no status item yet. Otherwise the old message or
		// gauge is removed, so the form shows only one.
		if (this.itemIndex != -1) {
			mainForm.delete(this.itemIndex);
		}
		mainForm.removeCommand(retryCommand);
		progressGauge.setValue(2);
		this.itemIndex = mainForm.append(progressGauge);
		Display.getDisplay(midlet).setCurrent(mainForm);
		worker = new Thread(this);
		worker.start();
	}

	public final void commandAction(Command command, Displayable screenable) {
		if (command == exitCommand) {
			resumeOrExit();
			return;
		} else if (command != retryCommand) {
			if (command != selectCommand) {
				return;
			} else {
				// Example: list position 1 gives languageIndex 3, which selects the row of strings
				// used for titles and messages.
				languageIndex = levelSteps[this.languageList.getSelectedIndex()];
			}
		}
		startValidation();
	}

	private static void resumeOrExit() {
		if (licenseValid) {
			midlet.startApp();
		} else {
			midlet.destroyApp(true);
		}
	}

	public final void run() {
		// wait until the validator has finished its request
		while (!validator.isFinished()) {
		}

		progressGauge.setValue(0);
		resultCode = validator.getResultCode();

		validator.cleanup();

		// Only code 0 can lead to the game resuming. Every other code offers a retry.
		switch (resultCode) {
			case 0:
				if (validator.isLicenseValid()) {
					licenseValid = true;
					resumeOrExit();
				} else {
					showExpiredMessage();
				}
				break;
			default:
				showRetryMessage();
				break;
		}
	}

	private void showRetryMessage() {
		// The gauge added by startValidation is replaced in place, and itemIndex keeps track of
		// the new message.
		mainForm.delete(this.itemIndex);
		this.itemIndex = mainForm.append(new StringItem("", strings[languageIndex][11]));
		mainForm.addCommand(retryCommand);
	}

	private void showExpiredMessage() {
		mainForm.delete(this.itemIndex);
		this.itemIndex = mainForm.append(new StringItem("", strings[languageIndex][13]));
		// Removing retry leaves exit as the only way out, which destroys the MIDlet because
		// licenseValid is still false.
		mainForm.removeCommand(retryCommand);
	}
}
