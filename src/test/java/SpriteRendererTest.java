/*
 * Builds small sprite sheets in memory in SpriteRenderer's binary layout and parses them with
 * parseData. It checks how RGB565 palettes widen, how run-length codes decode, how a horizontal
 * flip places the frame, and how measure mode computes bounds. sheet writes every field
 * little-endian and fills the fields these tests do not use with zeros.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * SpriteRenderer's own rules over sheets written here in its format.
 */
public class SpriteRendererTest {
    /**
     * ARGB palettes take 4 bytes per entry, and any other colour format takes 2. INDEXED is the
     * compression code for one palette index per byte.
     */
    private static final int ARGB = 0x8888;
    private static final int INDEXED = 22018;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Suite.start("GloftGREY", Suite.closedPort());
    }

    /**
     * Writes the lowest bytes of value, least significant first; write keeps only the low 8 bits
     * of each shifted value.
     */
    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /**
     * frames: {w, h, pixel data...}; groups: {frame, x, y, frame, x, y...}, one a part group.
     */
    private static SpriteRenderer sheet(int colorFormat, int[] palette, int compression, int[][] frames, int[][] groups) {
        // The order is: frame count and each frame's width and height, then every group's parts
        // (frame, x, y), then the group table with each group's part count and first part index.
        // Next come the colour format, a single palette with its length and entries, the
        // compression code, and each frame's data length and bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0, 2);
        le(out, 0, 4);
        le(out, frames.length, 2);
        for (int[] frame : frames) {
            out.write(0);
            le(out, 0, 4);
            le(out, frame[0], 2);
            le(out, frame[1], 2);
        }
        // The part table is flat, so its length is the sum over groups of three ints per part.
        int parts = 0;
        for (int[] group : groups) {
            parts += group.length / 3;
        }
        le(out, parts, 2);
        for (int[] group : groups) {
            for (int i = 0; i < group.length; i += 3) {
                out.write(group[i]);
                le(out, group[i + 1], 2);
                le(out, group[i + 2], 2);
                out.write(0);
            }
        }
        le(out, groups.length, 2);
        // Each group's offset is the index of its first part in the flat table: groups of 2 and 1
        // parts get offsets 0 and 2.
        int offset = 0;
        for (int[] group : groups) {
            out.write(group.length / 3);
            le(out, offset, 2);
            offset += group.length / 3;
        }
        le(out, 0, 4);
        le(out, colorFormat, 2);
        out.write(1);
        out.write(palette.length);
        for (int color : palette) {
            le(out, color, colorFormat == ARGB ? 4 : 2);
        }
        le(out, compression, 2);
        for (int[] frame : frames) {
            le(out, frame.length - 2, 2);
            for (int i = 2; i < frame.length; i++) {
                out.write(frame[i]);
            }
        }
        SpriteRenderer renderer = new SpriteRenderer();
        renderer.parseData(out.toByteArray(), 0);
        return renderer;
    }

    @Test
    public void rgb565PaletteWidensChannelsAndMakesMagentaTransparent() {
        SpriteRenderer renderer = sheet(25861, new int[]{0xF81F, 0xFFFF, 0x07E0}, INDEXED, new int[][]{{1, 1, 0}}, new int[][]{{0, 0, 0}});
        // 0xF81F has red 0x1F and blue 0x1F, each shifted left 3 to 0xF8; alpha 0 makes it
        // transparent. 0xFFFF becomes 0xFFF8FCF8, with green 0x3F shifted left 2 to 0xFC. 0x07E0
        // becomes 0xFF00FC00.
        assertArrayEquals(new int[]{0x00F800F8, 0xFFF8FCF8, 0xFF00FC00}, renderer.palettes[0]);
    }

    @Test
    public void runLengthCodesHoldTheColourInTheLowBitsAndTheRepeatsAbove() {
        // Two colours: one colour bit, so 0b101 is colour 1 drawn 1 + 2 times.
        SpriteRenderer renderer = sheet(ARGB, new int[]{0xFF000000, 0xFFFFFFFF}, 25840, new int[][]{{4, 1, 5, 0}}, new int[][]{{0, 0, 0}});
        // The data bytes are 5 and 0: byte 5 gives three white pixels, and byte 0 gives colour 0
        // once, which fills the fourth pixel of the 4×1 frame with black.
        renderer.preloadFrames(0, 0, -1, -1, -1, 4);
        assertArrayEquals(new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000}, renderer.intCache[0][0]);
    }

    @Test
    public void horizontalFlipMirrorsTheFrameBackFromItsAnchor() {
        // A 2×1 frame (red, blue) drawn flipped at (10, 5) lands on x = 8 and 9 as blue then red,
        // and x = 10 stays white. The flipped frame extends left of its anchor.
        SpriteRenderer renderer = sheet(ARGB, new int[]{0xFFFF0000, 0xFF0000FF}, INDEXED, new int[][]{{2, 1, 0, 1}}, new int[][]{{0, 0, 0}});
        Image image = Image.createImage(20, 10);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 20, 10);
        renderer.drawWithGraphics(g, 0, 10, 5, 1);
        int[] row = new int[3];
        image.getRGB(row, 0, 3, 8, 5, 3, 1);
        assertArrayEquals(new int[]{0x0000FF, 0xFF0000, 0xFFFFFF}, new int[]{row[0] & 0xFFFFFF, row[1] & 0xFFFFFF, row[2] & 0xFFFFFF});

        // the same with the palette preloaded as pixel arrays
        renderer.preloadFrames(0, 0, -1, -1, -1, 4);
        // The colour is still white from the first fill, which clears the image before the second
        // draw from the preloaded pixels.
        g.fillRect(0, 0, 20, 10);
        renderer.drawWithGraphics(g, 0, 10, 5, 1);
        image.getRGB(row, 0, 3, 8, 5, 3, 1);
        assertArrayEquals(new int[]{0x0000FF, 0xFF0000, 0xFFFFFF}, new int[]{row[0] & 0xFFFFFF, row[1] & 0xFFFFFF, row[2] & 0xFFFFFF});
    }

    @Test
    public void measureModeBoundsCoverEveryPartAndFollowAFlip() {
        // Frame 0 (4×2) at (0, 0) and frame 1 (2×3) at (10, 5) span x 0 to 12 and y 0 to 8. At
        // (100, 50) that gives 100..112 and 50..58, and flipped 88..100. Measuring leaves
        // renderMode at 0.
        SpriteRenderer renderer = sheet(ARGB, new int[]{0xFFFFFFFF}, INDEXED,
                new int[][]{{4, 2, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 3, 0, 0, 0, 0, 0, 0}},
                new int[][]{{0, 0, 0, 1, 10, 5}});
        int[] bounds = new int[4];
        renderer.measureFrameAt(bounds, 0, 100, 50, 0);
        assertArrayEquals(new int[]{100, 50, 112, 58}, bounds);
        renderer.measureFrameAt(bounds, 0, 100, 50, 1);
        assertArrayEquals(new int[]{88, 50, 100, 58}, bounds);
        assertEquals(0, SpriteRenderer.renderMode);
    }
}
