/*
 * Stops the current sound, clears two GameScreen redraw flags, then plays the stream chosen by
 * GameScreen.soundId through a new player whose MIME type comes from the low seven bits of that
 * sound's index byte; any exception ends the run silently.
 */
import javax.microedition.media.Manager;

/**
 * MusicThread — background thread that stops the current sound and
 * starts playback of the selected sound stream.
 */
final class MusicThread extends Thread {

    public final void run() {
        GameScreen.stopSound();
        GameScreen.forceRedraw = false;
        GameScreen.dirty2      = false;
        try {
            final byte value = GameScreen.soundMimeIndexes[GameScreen.soundId];
            // Rewinds the shared stream to its mark before a new player reads it.
            GameScreen.soundStreams[GameScreen.soundId].reset();
            GameScreen.player = Manager.createPlayer(
                GameScreen.soundStreams[GameScreen.soundId],
                GameScreen.mimeTypes[value & 0x7F]
            );
            GameScreen.player.realize();
            System.out.println("Volume control: 35");
            GameScreen.player.setLoopCount(GameScreen.soundLoopCount);
            GameScreen.player.start();
        }
        catch (Exception ex) { }
    }
}
