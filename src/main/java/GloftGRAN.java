/*
 * Gates the game behind a subscription check before handing control to GameBase. startApp runs
 * checkLicense until startGame sets started, and checkLicense shows a status form and starts a
 * LicenseValidator whose outcome is read in onValidationTick. A network failure is retried once
 * after a one-second pause. After that, a count kept in the failsafeMark record store lets play
 * continue a limited number of times, and a confirmed valid license deletes that record. The Exit
 * and Retry commands on the form feed back through commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class GloftGRAN extends GameBase implements CommandListener {
    public static GloftGRAN instance2;
    public static boolean demo = false;
    private static boolean started = false;

    /**
     * Indexed first by messageIndex, which is only 0 here, then by message number: 0 Exit, 1
     * Retry, 2 the form title, 3 network failure, 4 expiry, 6 the wait text shown while a
     * validation runs.
     */
    private static final String[][] messages = {
            {"Exit", "Retry", "Validating Subscription", "Unable to connect to network for subscription validation. Try again later.", "Subscription expired. You can renew your subscription at Acme Mobile portal!", "Demo",
                    "Please wait, connecting to network...",
                    "Unable to connect to network for subscription validation. Continue to demo or retry?",
                    "Proceeding to demo version..."},
    };
    private boolean initialized2 = false;

    private static boolean firstStart = true;

    private static int messageIndex = 0;

    private static Form form;
    private static StringItem statusItem;
    private static LicenseValidator validator;

    private static boolean demoAllowed = false;

    private static int errorCode;

    private static Command exitCommand;
    private static Command retryCommand;

    /**
     * Automatic retries left after a network failure; the Retry command puts it back to 1, so one
     * silent retry happens before the failsafe count is consulted.
     */
    private static int retryCount = 1;

    public void init() {
        if (this.initialized2) {
            return;
        }

        this.initialized2 = true;
        instance2 = this;
    }

    // Writes the value as the first record of the given record store
    public static void saveRecord(String storeName, String value) {
        RecordStore rc_store = null;
        try {
            rc_store = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = value.getBytes();
            // Record IDs in a new store start at 1, so an existing record 1 is overwritten and the
            // store holds a single value.
            if (rc_store.getNumRecords() >= 1) {
                rc_store.setRecord(1, bytes, 0, bytes.length);
            } else {
                rc_store.addRecord(bytes, 0, bytes.length);
            }

        } catch (Exception e) {
        }

        // Errors above are swallowed, so a failed save leaves the old value, but a store that did
        // open is still closed.
        if (rc_store != null) {
            try {
                rc_store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void deleteRecord(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    public static String readRecord(String storeName) {
        RecordStore rc_store = null;
        int index = 1;
        String tmp = null;

        try {
            rc_store = RecordStore.openRecordStore(storeName, true);
            if (rc_store.getNumRecords() >= 1) {
                byte[] bytes = rc_store.getRecord(index);
                String str = new String(bytes);
                tmp = str;
            }

        } catch (Exception e) {
        }
        // When opening failed, rc_store is still null and the close throws into this catch, so
        // null is returned; null is also returned for an empty store.
        try {
            rc_store.closeRecordStore();
        } catch (Exception e) {
        }

        return tmp;
    }

    public void startGame(boolean _demo) {
        started = true;
        demo = _demo;
        startApp();
    }

    public void pauseApp() {
        if (started) {
            super.pauseApp();
        }
    }

    public void startApp() {
        if (started) {
            super.startApp();
        } else {
            checkLicense();
        }
    }

    private int readFailsafeCount() {
        String str = readRecord("failsafeMark");

        // A missing record means the failsafe has not been used since the last valid license,
        // which allows two network-failure passes before the error form appears.
        if (str == null) {
            return 2;
        }
        int count = Integer.parseInt(str);

        return count;
    }

    private static String getMessage(int index) {
        return messages[messageIndex][index];
    }

    public void checkLicense() {
        // Check if we are already running the game. No need to re-verify the
        // subscription in this case.
        if (firstStart) {
            firstStart = false;

            try {
                // Class.forName throws when the class is absent, and the catch absorbs that; when
                // the class loads, validation is skipped and the game starts.
                if (Class.forName("emulator.GLEmulator") != null) {
                    demoAllowed = true;
                    exitApp();
                    return;
                }
            } catch (Exception e) {
            }

            validator = new LicenseValidator(this);
            // Checked before any form is built, so a license already known to be valid never shows
            // the status screen.
            if (validator.isLicenseValid()) {
                demoAllowed = true;
                exitApp();
                return;
            }

            statusItem = new StringItem(null, getMessage(6));

            form = new Form(getMessage(2), new Item[]{statusItem});

            // Command types 7 and 4 are Command.EXIT and Command.OK. Neither is added here,
            // because refreshForm removes both while a validation runs.
            exitCommand = new Command(getMessage(0), 7, 1);
            retryCommand = new Command(getMessage(1), 4, 1);

            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);

            // Keeps the wait message on screen for a second before validation starts.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            refreshForm();
        }
    }

    /**
     * Returns the form to its waiting state and restarts validation; both commands are removed so
     * the user cannot retry or exit while a check is in flight, and onValidationTick adds them
     * back.
     */
    private void refreshForm() {
        statusItem.setText(getMessage(6));
        form.removeCommand(exitCommand);
        form.removeCommand(retryCommand);
        validator.beginValidation();
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == exitCommand) {
            exitApp();
        } else if (cmd == retryCommand) {
            retryCount = 1;
            refreshForm();
        }
    }

    /**
     * Clears the validator, then either starts the game with demo set to true or destroys the
     * MIDlet; only paths that set demoAllowed lead to play.
     */
    private void exitApp() {
        try {
            validator = null;
            if (demoAllowed) {
                startGame(true);
            } else {
                notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing until the validator reports finished; a result code of 0 means the check
     * completed, and any other code is handled as a connection failure.
     */
    public void onValidationTick() {
        if (validator.isFinished()) {
            errorCode = validator.getResultCode();
            validator.cleanup();

            switch (errorCode) {
                case 0:
                    if (validator.isLicenseValid()) {
                        deleteRecord("failsafeMark");
                        demoAllowed = true;
                        exitApp();
                        return;
                    }
                    // The check completed but the license is not valid, so the expiry message is
                    // shown with only Exit, since retrying cannot help.
                    statusItem.setText(getMessage(4));
                    form.removeCommand(retryCommand);

                    form.addCommand(exitCommand);
                    break;
                default:
                    if (retryCount == 0) {
                        // check fail safe count
                        int count = readFailsafeCount();
                        // Worked trace: no record gives 2, which is saved as 1 and play starts;
                        // the next failure saves 0 and plays; the one after shows the error form.
                        // A valid license deletes the record and restores 2.
                        if (count > 0) {
                            count--;
                            saveRecord("failsafeMark", "" + count);
                            demoAllowed = true;
                            exitApp();
                            return;
                        }
                        statusItem.setText(getMessage(3) + "\n(code:" + validator.getResultCode() + ")");
                        form.addCommand(retryCommand);
                        form.addCommand(exitCommand);
                    } else {
                        // This is the first failure since the check started, so it waits a second,
                        // uses up the automatic retry and validates again.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        retryCount--;
                        refreshForm();
                    }
                    break;
            }
        }
    }

    public GloftGRAN() {
        init();
    }

}
