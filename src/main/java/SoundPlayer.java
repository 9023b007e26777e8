/*
 * Keeps a table of sound clips as byte arrays and plays one at a time through a single MMAPI
 * Player. initialize must run first: it sizes the tables and sets ready, and until then loadSound,
 * storeSound and releaseSound do nothing. playSound builds a fresh player for each new request
 * through preparePlayer, which closes the old one, then records the playing index and priority;
 * closePlayer tears the player down and resets both. playState holds 0 for none, 1 for prefetched
 * or stopped and 2 for started, and isPlaying checks it together with the player's own state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    static final boolean hasValidSound() {
        // Valid here means only an index below 9, not that a clip was loaded into that slot.
        if (currentIndex >= 0 && isValidIndex(currentIndex)) {
            return true;
        }
        return false;
    }

    static final int getCurrentIndex() {
        return currentIndex;
    }

    private static final boolean isValidIndex(int index) {
        if (index < 9) {
            return true;
        }
        return false;
    }

    static void initialize(int count) throws Exception {
        soundData = new byte[count][];
        mimeTypes = new int[count];
        // Index -1 with priority 7 marks no active sound; closePlayer restores the same pair.
        currentPriority = 7;
        currentIndex = -1;
        playState = 0;
        ready = true;
    }

    static void loadSound(String path, int index) throws Exception {
        byte[] data;
        if (!ready) {
            return;
        }
        if (index >= 0) {
            // Opens the pack at path and reads entry index from it; the clip goes into the same
            // slot, tagged with Utils.defaultMime. A negative index loads nothing.
            Utils.loadPack(path);
            data = Utils.readSound(index);
            storeSound(data, Utils.defaultMime, index);
            return;
        }
    }

    private static void storeSound(byte[] data, int mime, int index) throws Exception {
        if (!ready) {
            return;
        }
        soundData[index] = data;
        mimeTypes[index] = mime;
    }

    static void releaseSound(int index) throws Exception {
        if (!ready) {
            return;
        }
        if (index >= 0) {
            if (soundData[index] != null) {
                soundData[index] = null;
            }
            System.gc();
            return;
        }
    }

    private static void preparePlayer(int index) {
        try {
            closePlayer();
            // The clip bytes are wrapped in a stream, and the slot's stored MIME code becomes a
            // content type through Utils.mimeFor.
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), Utils.mimeFor(mimeTypes[index]));
            if (player == null) return;
            // Realize and prefetch acquire resources before start; if any step throws the
            // exception is dropped, and when creation failed player stays null, so playSound's
            // next call on it throws and playSound returns false.
            player.realize();
            player.prefetch();
            Thread.sleep(15);
            playState = 1;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns true without playing when sound is off. Returns false for a negative index, a
     * request outranked by the sound still playing, or any exception. Equal priority replaces the
     * current sound.
     */
    static boolean playSound(int index, int loops, int priority) {
        try {
            if (!GameCanvas.soundEnabled) {
                return true;
            }
            if (index < 0) {
                return false;
            }
            if (currentIndex >= 0) {
                // a lower value means a higher priority; a sound that has ended outranks nothing
                if (currentPriority < priority && isPlaying()) {
                    return false;
                }
                // Asking again for the clip already playing keeps it going instead of restarting
                // it.
                if (currentIndex == index && isPlaying()) {
                    return true;
                }
            }
            preparePlayer(index);
            // loops 0 means loop forever, which MMAPI expresses as -1; any other value is passed
            // on as the play count.
            if (loops == 0) {
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(loops);
            }
            player.start();
            Thread.sleep(15);
            // State is recorded only after start succeeds, so a failed start leaves currentIndex
            // at -1 as closePlayer left it.
            currentIndex = index;
            playState = 2;
            currentPriority = priority;
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    static void closePlayer() {
        // Nothing to close when no sound is tracked and no player exists.
        if (currentIndex < 0 && player == null) {
            return;
        }
        try {
            if (player == null) {
                currentIndex = -1;
                currentPriority = 7;
                return;
            }
            // Each teardown step has its own catch, so a failing step still lets the later ones
            // run and the fields get reset.
            try {
                player.stop();
            }
            catch (Exception exception) {
            }
            playState = 1;
            try {
                player.deallocate();
            }
            catch (Exception exception) {
            }
            playState = 0;
            try {
                player.close();
            }
            catch (Exception exception) {
            }
            player = null;
            currentIndex = -1;
            currentPriority = 7;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    protected static boolean isPlaying() throws Exception {
        if (!ready) {
            return false;
        }
        if (currentIndex < 0) {
            return false;
        }
        if (playState != 2) {
            return false;
        }
        if (player == null) {
            return false;
        }
        // The player's own state catches a clip that ended by itself, which playState, still 2,
        // would not show.
        if (player.getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    static void stopAll() {
        closePlayer();
    }

    static int loadCount = 0;
    private static boolean ready;
    private static byte[][] soundData;
    private static int[] mimeTypes;
    private static int currentIndex;
    private static int currentPriority;
    private static Player player;
    private static int playState;
}
