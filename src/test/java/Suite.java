import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import static org.junit.Assert.fail;

/**
 * Starts MIDlets of the suite in MicroEmulator as the program starts them, and reads their screens.
 */
final class Suite {
    /**
     * Starts the MIDlet with the suite's JAD, its licence URL pointed at the given port of this
     * machine.
     */
    static void start(String midlet, int licencePort) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("suite.jad")), "UTF-8")
                .replaceAll("License-URL: .*", "License-URL: http://localhost:" + licencePort + "/license");
        File file = File.createTempFile("suite", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad);
        out.close();
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", file.getPath(), midlet});
    }

    /** A port with nothing listening on it. */
    static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts the licence server stand-in and returns its port. */
    static int licenceServer() throws Exception {
        int port = closedPort();
        LicenseServer.main(new String[]{String.valueOf(port)});
        return port;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The labels of the commands on a screen, in the order they were added. */
    static String commands(Displayable screen) throws Exception {
        StringBuffer labels = new StringBuffer();
        for (Object command : commandList(screen)) {
            labels.append('[').append(((Command) command).getLabel()).append(']');
        }
        return labels.toString();
    }

    static Command command(Displayable screen, String label) throws Exception {
        for (Object command : commandList(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    private static Vector commandList(Displayable screen) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    /** The text of the last item of a form, or null when there is none or it is no StringItem. */
    static String lastText(Displayable screen) {
        if (!(screen instanceof Form)) {
            return null;
        }
        Form form = (Form) screen;
        if (form.size() == 0 || !(form.get(form.size() - 1) instanceof StringItem)) {
            return null;
        }
        return ((StringItem) form.get(form.size() - 1)).getText();
    }
}
