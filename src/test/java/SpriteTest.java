/*
 * Animates a Sprite over sheet 19 by advancing the shared static clock 76 ticks per step, so each
 * step moves sequence 0 by one frame. The tests check repeats, reversal with and without repeats,
 * and how leftover ticks carry into the next update. play encodes finished steps as negative
 * numbers so one array shows both the frame and whether the sequence finished.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * 001's fixed-point Sprite animated over a SpriteRenderer sheet: sequence 0 of sheet 19 has three
 * frames of one 76-tick step each.
 */
public class SpriteTest {
    /**
     * Each step advances time, updates, and records the frame, or -10 - frame once finished: a
     * finished frame 2 is stored as -12 and a finished frame 0 as -10.
     */
    private static int[] play(Sprite sprite, int steps) {
        int[] frames = new int[steps];
        for (int i = 0; i < steps; i++) {
            // advanceTime is static, so every Sprite shares this clock.
            Sprite.advanceTime(76);
            sprite.update();
            boolean finished = sprite.checkFinished();
            frames[i] = sprite.frame * (finished ? -1 : 1) - (finished ? 10 : 0);
        }
        return frames;
    }

    private static Sprite sprite() {
        SpriteRenderer sheet = new SpriteRenderer();
        sheet.load("/sheet19.bin");
        return new Sprite(sheet, 0, 0, null);
    }

    @Test
    public void repeatsLoopThatManyTimesMoreThenRestOnTheLastFrame() {
        Sprite sprite = sprite();
        // With one repeat the three frames run twice; the first pass's end reads finished on frame
        // 0. After the second pass the sprite rests on frame 2.
        sprite.startSequence(0, 1);
        // a finished step is written as -10 - frame
        assertArrayEquals(new int[]{1, 2, -10, 1, 2, -12, -12}, play(sprite, 7));
    }

    @Test
    public void reversedSequenceRunsBackAndWrapsToItsLastFrame() {
        Sprite sprite = sprite();
        sprite.setSequence(0);
        play(sprite, 2);
        // After two steps on frame 2, reversing runs 1 and 0, then wraps to the last frame, 2,
        // which reads as finished, and carries on to 1.
        sprite.reverse();
        assertArrayEquals(new int[]{1, 0, -12, 1}, play(sprite, 4));
    }

    @Test
    public void reversedSequenceWithNoRepeatsStopsOnFrameZero() {
        Sprite sprite = sprite();
        sprite.startSequence(0, 0);
        play(sprite, 3);
        sprite.reverse();
        // With no repeats, a reversed run from frame 2 stops on frame 0 and stays there, finished.
        assertArrayEquals(new int[]{1, 0, -10, -10}, play(sprite, 4));
    }

    @Test
    public void elapsedTicksCarryOverIntoWholeSteps() {
        Sprite sprite = sprite();
        sprite.setSequence(0);
        Sprite.advanceTime(50);
        sprite.update();
        Sprite.advanceTime(30);
        sprite.update();
        // 50 + 30 = 80 ticks make one 76-tick step, so the frame is 1 and 4 ticks remain in the
        // accumulator.
        assertArrayEquals(new int[]{1, 4}, new int[]{sprite.frame, Sprite.accumulator});
    }
}
