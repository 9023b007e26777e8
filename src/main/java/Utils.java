import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * GloftFFER's helpers: shutdown, the sound pack and the screen measures of GameConstants.
 *
 * <p>A sound pack holds one mime code byte, an entry count byte, then each entry as a 16-bit
 * big-endian length and its bytes.
 */
final class Utils {
    static Graphics screenGraphics;
    /**
     * The 240x320 screen: its width and span, with a unit of one pixel at scale 1.
     */
    static final int width = 240;
    static final int span = 240;
    static final int unitSize = 1;
    static final int unitScale = 1;
    static int defaultMime;
    static final String[] mimeNames = {"audio/x-wav", "audio/midi"};
    static String packPath;
    static byte[][] packEntries;

    static void shutdown() {
        SoundPlayer.stopAll();
        if (GloftFFER.game != null) {
            GloftFFER.game.loop = null;
        }
    }

    static void loadPack(String path) throws IOException {
        if (path.equals(packPath)) {
            return;
        }
        DataInputStream in = new DataInputStream(Utils.class.getResourceAsStream(path));
        defaultMime = in.readUnsignedByte();
        packEntries = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < packEntries.length; i++) {
            packEntries[i] = new byte[in.readUnsignedShort()];
            in.readFully(packEntries[i]);
        }
        in.close();
        packPath = path;
    }

    static byte[] readSound(int index) {
        return packEntries[index];
    }

    static String mimeFor(int code) {
        return mimeNames[code];
    }

    static int scale(int value) {
        return value;
    }

    static int fit(int value) {
        return value;
    }
}
