/*
 * Parses a packed little-endian sprite sheet and draws it through a MIDP Graphics. The sheet holds
 * frame rectangles, parts that place frames at offsets, animations whose steps place part groups,
 * palettes and per-frame compressed pixels. parseData fills the instance tables. Frames are then
 * drawn from per-palette Image or int[] caches built by preloadFrames, decoded on every draw, or
 * looked up in a shared static ring cache chosen by selectCache and initCache. Drawing runs
 * drawSpriteAt, drawFrameParts, drawPart and drawCachedFrame, combining flip and rotate bits by
 * XOR at each level. The Graphics target, renderMode, bounds and scratch buffers are static and
 * shared by all instances, so setGraphics must come before any drawing; the measure methods rerun
 * the same path with renderMode 1, which only grows the bounds.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
    /**
     * Per-frame tables indexed 0..frames-1. Kind 0 frames store 16-bit sizes here, but every
     * drawing path reads widths and heights with & 255, so only 0..255 takes effect.
     */
    public short[] frameSrcX;
    public short[] frameSrcY;
    public short[] frameWidth;
    public short[] frameHeight;
    /**
     * Per part group: how many parts it has and the index of its first entry in the part arrays.
     */
    public byte[] partsPerFrame;
    public short[] partOffsets;
    /**
     * Per part: the low 8 bits of the frame index and a signed x/y offset. The top two bits of
     * partTileFlags (mask 192) supply index bits 8-9. Its low nibble is XORed into the render
     * flags, bit 4 swaps flip axes, and bit 16 makes the index name a nested part group.
     */
    public byte[] partTileLow;
    public short[] partX;
    public short[] partY;
    public byte[] partTileFlags;
    /**
     * Per animation: the step count and the index of its first step in the sprite arrays.
     */
    public byte[] frameSpriteCounts;
    public short[] frameSpriteOffsets;
    /**
     * Per animation step: the part group it shows (low byte plus the top two bits of spriteFlags),
     * a duration of 0..255, an offset, and flags whose low nibble is XORed into the render flags.
     */
    public byte[] spriteTileLow;
    public byte[] spriteDurations;
    public short[] spriteDx;
    public short[] spriteDy;
    public byte[] spriteFlags;
    /**
     * Bit 32768 marks a sheet that carries palette rows and per-group row counts.
     */
    public int flags;
    public int frames;
    public int paletteCount;
    public int colorsPerPalette;
    /**
     * Selects the row of palettes, paletteFlags and the caches used by drawing. preloadFrames and
     * cacheFrame swap it temporarily and restore it.
     */
    public int currentPalette;
    /**
     * Chooses the decodeFrame branch; a value that matches no branch leaves decodeBuffer
     * unchanged.
     */
    public short compression;
    /**
     * Four-byte rows. paletteBase gives each part group's first row and partPaletteCount gives its
     * row count.
     */
    public byte[][] paletteRows;
    public short[] paletteBase;
    public byte[] partPaletteCount;
    /**
     * Up to 40 tables, each mapping a frame index to the frame actually drawn. drawCachedFrame
     * uses the table at remapIndex, and -1 disables remapping.
     */
    public short[][] remapTables;
    public int remapIndex;
    /**
     * Only set for compression 25840: the mask picks the color index out of a byte, and the shift
     * exposes the run count.
     */
    public int codeMask;
    public int codeShift;
    /**
     * All frames' compressed bytes laid end to end; pixelOffsets[i] is where frame i starts.
     */
    public byte[] pixelData;
    public int[] pixelOffsets;
    /**
     * 0 is a decoded bitmap, 1 an outlined rectangle and 2 a filled rectangle, each drawn in
     * frameColors.
     */
    public byte[] frameKinds;
    public int[] frameColors;
    /**
     * At most six palettes, indexed by palette then color index.
     */
    public int[][] palettes;
    /**
     * Preloaded frames indexed by [palette][frame]. Flag 2 fills imageCache and flag 4 fills
     * intCache.
     */
    public Image[][] imageCache;
    public int[][][] intCache;
    /**
     * Shared image arrays for cache types 1, 2 and 3; any other type, including 0, uses
     * smallImageCache. initCache reallocates them and resetCache drops them.
     */
    public static Image[] smallImageCache = new Image[100];
    public static Image[] mediumImageCache = new Image[70];
    public static Image[] largeImageCache = new Image[50];
    public static Image[] extraImageCache = new Image[120];
    /**
     * Per cache type: cacheSlots is a ring of occupying indices, with -1 for an empty slot.
     * cacheCapacity is the index space handed out by selectCache, cacheNext the ring slot evicted
     * next, and cacheSize the ring length.
     */
    public static short[][] cacheSlots = new short[4][];
    public static int[] cacheCapacity = new int[4];
    public static int[] cacheNext = new int[4];
    public static int[] cacheSize = new int[4];
    /**
     * resetCache restores cache type 0's capacity to this value instead of 0, so selectCache on
     * type 0 hands out indices after it.
     */
    public static int defaultCapacity;
    /**
     * First index of this sheet in its shared cache array, assigned by selectCache.
     */
    public int cacheBase;
    public int cacheType;
    /**
     * Indexed by renderFlags & 7 (1 horizontal flip, 2 vertical flip, 4 rotate) to give
     * drawRegion's transform argument. For example, flag 1 maps to 2, Sprite.TRANS_MIRROR.
     */
    public static final int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    public static int sheetCount;

    public static byte[] paletteData = null;
    public static Graphics graphics = null;
    /**
     * Scratch arrays shared by every instance. rowBuffer holds one row during a vertical flip,
     * pixelBuffer receives a rotated frame, and decodeFrame writes into decodeBuffer. A frame
     * therefore needs w ≤ 4096 and, when rotated, w*h ≤ 5760.
     */
    public static int[] rowBuffer = new int[4096];
    public static int[] pixelBuffer = new int[5760];
    public static int[] decodeBuffer = new int[16384];
    /**
     * 0 draws; 1 only grows the bound fields below without touching graphics.
     */
    public static int renderMode = 0;
    public static int boundMinX;
    public static int boundMinY;
    public static int boundMaxX;
    public static int boundMaxY;
    /**
     * Per palette: the preloadFlags last given to preloadFrames. Drawing tests bit 2 (Image cache)
     * and bit 4 (int cache and GameDisplay effects).
     */
    public int[] paletteFlags;
    public int tag;
    /**
     * Read by load: the palette it selects and the offset of the sheet in the resource.
     */
    public static int palette;
    public static int step;

    public SpriteRenderer() {
        // -1 means no shared ring cache: drawCachedFrame then decodes a frame every time it is
        // drawn.
        this.cacheType = -1;
    }

    /**
     * Fields are read in a fixed order: flags, frames, parts, optional palette rows, part groups,
     * animation steps, animations, palettes, compression and pixel data. The two bytes at offset
     * are skipped. remapTables and paletteFlags survive a second parse when already allocated.
     */
    public final void parseData(byte[] data, int offset) {
        int pos = offset + 2;
        // Little-endian 32-bit read. For example, bytes 0, 128, 0, 0 give 32768, which enables the
        // palette-row sections below.
        this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
        this.frames = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
        if (this.frames > 0) {
            this.frameSrcX = new short[this.frames];
            this.frameSrcY = new short[this.frames];
            this.frameWidth = new short[this.frames];
            this.frameHeight = new short[this.frames];
            this.frameKinds = new byte[this.frames];
            this.frameColors = new int[this.frames];
            for (int i = 0; i < this.frames; i++) {
                // 255 and 254 introduce rectangle frames. Any other value is consumed and a bitmap
                // frame follows.
                int format = data[pos++] & 255;
                if (format == 255) {
                    // outlined rectangle: color, width, height
                    this.frameKinds[i] = 1;
                    this.frameColors[i] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                    pos += 4;
                    this.frameWidth[i] = (short) (data[pos++] & 255);
                    this.frameHeight[i] = (short) (data[pos++] & 255);
                } else if (format == 254) {
                    // filled rectangle: color, width, height
                    this.frameKinds[i] = 2;
                    this.frameColors[i] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
                    pos += 4;
                    this.frameWidth[i] = (short) (data[pos++] & 255);
                    this.frameHeight[i] = (short) (data[pos++] & 255);
                } else {
                    this.frameKinds[i] = 0;
                    // Bitmap frames store four 16-bit fields; the source position is kept but not
                    // read by the drawing code here.
                    this.frameSrcX[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.frameSrcY[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.frameWidth[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.frameHeight[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
        }
        // Each part record is 6 bytes: low index byte, 16-bit x, 16-bit y, flags byte. The two
        // offsets are stored as signed shorts.
        int partCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
        if (partCount > 0) {
            this.partTileLow = new byte[partCount];
            this.partX = new short[partCount];
            this.partY = new short[partCount];
            this.partTileFlags = new byte[partCount];
            for (int part = 0; part < partCount; part++) {
                this.partTileLow[part] = data[pos++];
                this.partX[part] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.partY[part] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.partTileFlags[part] = data[pos++];
            }
        }
        int rowCount;
        // Short-circuit evaluation means the row-count bytes are read only when flag 32768 is set,
        // so sheets without it must omit them.
        if ((this.flags & 32768) != 0 && (rowCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
            this.paletteRows = new byte[rowCount][4];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < 4; col++) {
                    this.paletteRows[row][col] = (byte) (data[pos++] & 255);
                }
            }
        }
        // Running total, so each group with rows gets the rows just after the previous group's.
        // For example, counts 2, 0, 3 give bases 0, 0 (unset), 2.
        int rowBase = 0;
        int frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
        if (frameCount > 0) {
            this.partsPerFrame = new byte[frameCount];
            this.partOffsets = new short[frameCount];
            if ((this.flags & 32768) != 0) {
                this.paletteBase = new short[frameCount];
                this.partPaletteCount = new byte[frameCount];
            }
            for (int f = 0; f < frameCount; f++) {
                this.partsPerFrame[f] = data[pos++];
                this.partOffsets[f] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                if ((this.flags & 32768) != 0) {
                    this.partPaletteCount[f] = (byte) (data[pos++] & 255);
                    // The count is stored in a byte, so a stored value above 127 reads back
                    // negative and this group gets no base.
                    if (this.partPaletteCount[f] > 0) {
                        this.paletteBase[f] = (short) rowBase;
                        rowBase += this.partPaletteCount[f];
                    }
                }
            }
        }
        int spriteCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
        if (spriteCount > 0) {
            this.spriteTileLow = new byte[spriteCount];
            this.spriteDurations = new byte[spriteCount];
            this.spriteDx = new short[spriteCount];
            this.spriteDy = new short[spriteCount];
            this.spriteFlags = new byte[spriteCount];
            for (int sprite = 0; sprite < spriteCount; sprite++) {
                this.spriteTileLow[sprite] = data[pos++];
                this.spriteDurations[sprite] = data[pos++];
                this.spriteDx[sprite] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.spriteDy[sprite] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.spriteFlags[sprite] = data[pos++];
            }
        }
        int spriteFrameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
        if (spriteFrameCount > 0) {
            this.frameSpriteCounts = new byte[spriteFrameCount];
            this.frameSpriteOffsets = new short[spriteFrameCount];
            for (int anim = 0; anim < spriteFrameCount; anim++) {
                this.frameSpriteCounts[anim] = data[pos++];
                this.frameSpriteOffsets[anim] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
        }
        // The color format selects one of three palette encodings. With any other value the
        // palettes stay all zero (fully transparent).
        short colorFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        this.paletteCount = data[pos++] & 255;
        this.colorsPerPalette = data[pos++] & 255;
        // Only the first parse sets every palette to flag 1 (no preloading); later parses keep the
        // flags preloadFrames set.
        if (this.paletteFlags == null) {
            this.paletteFlags = new int[this.paletteCount];
            for (int p = 0; p < this.paletteCount; p++) {
                this.paletteFlags[p] = 1;
            }
        }
        // A count byte of 0 means 256 colors.
        if (this.colorsPerPalette == 0) {
            this.colorsPerPalette = 256;
        }
        // Fixed at six slots, so paletteCount must not exceed 6.
        this.palettes = new int[6][];
        for (int p = 0; p < this.paletteCount; p++) {
            this.palettes[p] = new int[this.colorsPerPalette];
            if (colorFormat == -30584) {
                // 32-bit ARGB
                for (int c = 0; c < this.colorsPerPalette; c++) {
                    this.palettes[p][c] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                }
            } else if (colorFormat == 17476) {
                // ARGB4444 expanded to 8 bits per channel
                for (int c = 0; c < this.colorsPerPalette; c++) {
                    int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    // Each 4-bit channel is copied into both nibbles of its 8-bit channel, so
                    // nibble n becomes n*17. For example, a red nibble of 3 becomes red 51 and 15
                    // becomes 255.
                    this.palettes[p][c] = ((61440 & color) << 16) | ((61440 & color) << 12) | ((3840 & color) << 12) | ((3840 & color) << 8) | ((240 & color) << 8) | ((240 & color) << 4) | ((15 & color) << 4) | (15 & color);
                }
            } else if (colorFormat == 25861) {
                // RGB565, magenta (0xF81F) is transparent
                for (int c = 0; c < this.colorsPerPalette; c++) {
                    int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                    int alpha = -16777216;
                    if (color == 63519) {
                        alpha = 0;
                    }
                    // Red's 5 bits land in bits 19-23, green's 6 bits in 10-15 and blue's 5 bits
                    // in 3-7. The low bits stay 0, so full red or blue is 248 and full green 252.
                    this.palettes[p][c] = alpha | ((63488 & color) << 8) | ((2016 & color) << 5) | ((31 & color) << 3);
                }
            }
        }
        this.compression = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (this.compression == 25840) {
            // Counts the bits needed for colorsPerPalette-1. For example, 16 colors gives
            // codeShift 4 and codeMask 15, leaving 4 high bits per byte for run counts. 256 colors
            // gives shift 8 and mask 255, leaving no run bits.
            int bits = this.colorsPerPalette - 1;
            this.codeMask = 1;
            this.codeShift = 0;
            while (bits != 0) {
                this.codeMask <<= 1;
                this.codeShift++;
                bits >>= 1;
            }
            this.codeMask--;
        }
        if (this.frames > 0) {
            // Two passes: the first sums each frame's 16-bit length to size pixelData exactly, and
            // the second copies the blocks. Every frame, including rectangle kinds, has a length
            // entry.
            this.pixelOffsets = new int[this.frames];
            int total = 0;
            int scan = pos;
            for (int i = 0; i < this.frames; i++) {
                int length = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
                this.pixelOffsets[i] = total;
                scan += length;
                total += length;
            }
            this.pixelData = new byte[total];
            for (int i = 0; i < this.frames; i++) {
                int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
                System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[i], length);
                pos += length;
            }
        }
        if (this.remapTables == null) {
            // Allocated once with remapping off; a later parse keeps the existing tables.
            this.remapTables = new short[40][];
            this.remapIndex = -1;
        }
    }

    /**
     * Records preloadFlags for the palette, then builds frames frameStart..frameEnd, where -1
     * means the last frame. Bit 2 builds Images and takes precedence over bit 4, which builds int
     * arrays. A sourcePalette of 0 or more copies references already built for that palette over
     * the same range. A remapSlot of 0 or more builds only the frames that parts reference, passed
     * through that table.
     */
    public final void preloadFrames(int palette, int frameStart, int frameEnd, int sourcePalette, int remapSlot, int preloadFlags) {
        this.paletteFlags[palette] = preloadFlags;
        // Bit 1, or a sheet without frames, stores the flag and builds nothing, so draws of this
        // palette decode on demand.
        if (this.frames == 0 || (preloadFlags & 1) != 0) {
            return;
        }
        if (frameEnd == -1) {
            frameEnd = this.frames - 1;
        }
        if ((preloadFlags & 2) != 0) {
            if (this.imageCache == null) {
                this.imageCache = new Image[this.paletteCount][];
            }
            if (this.imageCache[palette] == null) {
                this.imageCache[palette] = new Image[this.frames];
            }
        } else if ((preloadFlags & 4) != 0) {
            if (this.intCache == null) {
                this.intCache = new int[this.paletteCount][][];
            }
            if (this.intCache[palette] == null) {
                this.intCache[palette] = new int[this.frames][];
            }
        }
        if (sourcePalette >= 0) {
            // share the frames already built for another palette
            if ((preloadFlags & 2) != 0) {
                for (int fs = frameStart; fs <= frameEnd; fs++) {
                    this.imageCache[palette][fs] = this.imageCache[sourcePalette][fs];
                }
            } else if ((preloadFlags & 4) != 0) {
                for (int fs = frameStart; fs <= frameEnd; fs++) {
                    this.intCache[palette][fs] = this.intCache[sourcePalette][fs];
                }
            }
        } else {
            // Restored at the end so preloading leaves the palette used by later draws unchanged.
            int before = this.currentPalette;
            this.currentPalette = palette;
            if (remapSlot >= 0) {
                // only the frames referenced by parts, after remapping
                for (int p = 0; p < this.partTileLow.length; p++) {
                    // Rebuilds the 10-bit frame index. For example, low byte 5 with flags 64 gives
                    // (64 & 192) << 2 = 256, so index 261.
                    int idx = (this.partTileLow[p] & 255) | (((this.partTileFlags[p] & 255) & 192) << 2);
                    if (this.remapTables[remapSlot] != null) {
                        idx = this.remapTables[remapSlot][idx];
                    }
                    // && binds before ||: a frame is built when the cache selected by the flags
                    // lacks it. A frame used by several parts is therefore built once.
                    if ((preloadFlags & 2) != 0 && this.imageCache[palette][idx] == null || (preloadFlags & 4) != 0 && this.intCache[palette][idx] == null) {
                        cacheFrame(idx, palette, preloadFlags);
                    }
                }
            } else {
                for (int fs2 = frameStart; fs2 <= frameEnd; fs2++) {
                    cacheFrame(fs2, palette, preloadFlags);
                }
            }
            this.currentPalette = before;
        }
    }

    /**
     * Decodes one frame with paletteIndex active and stores it in the Image or int cache chosen by
     * preloadFlags. Zero-sized frames and frames decodeFrame rejects are skipped.
     */
    public final void cacheFrame(int frameIndex, int paletteIndex, int preloadFlags) {
        int frameW = this.frameWidth[frameIndex] & 255;
        int frameH = this.frameHeight[frameIndex] & 255;
        if (frameW <= 0 || frameH <= 0) {
            return;
        }
        int savedPalette = this.currentPalette;
        this.currentPalette = paletteIndex;
        int[] pixels = decodeFrame(frameIndex);
        this.currentPalette = savedPalette;
        if (pixels == null) {
            return;
        }
        // Only a fully opaque frame is built with processAlpha false. For example, one pixel with
        // alpha below 255 makes the whole Image keep its alpha.
        int pixelCount = frameW * frameH;
        boolean hasAlpha = false;
        for (int pi = 0; pi < pixelCount; pi++) {
            if ((pixels[pi] & -16777216) != -16777216) {
                hasAlpha = true;
                break;
            }
        }
        if ((preloadFlags & 2) != 0) {
            this.imageCache[paletteIndex][frameIndex] = Image.createRGBImage(pixels, frameW, frameH, hasAlpha);
        } else if ((preloadFlags & 4) != 0) {
            // Copied because decodeBuffer is reused by the next decode.
            this.intCache[paletteIndex][frameIndex] = new int[pixelCount];
            System.arraycopy(pixels, 0, this.intCache[paletteIndex][frameIndex], 0, pixelCount);
        }
    }

    /**
     * Drops the compressed pixels. decodeFrame then returns null, so frames not already cached are
     * skipped when drawn.
     */
    public final void releasePixels() {
        this.pixelData = null;
        this.pixelOffsets = null;
    }

    /**
     * Frees the parsed tables but keeps imageCache, frameKinds, frameColors, paletteRows and
     * remapTables. The drawing and table accessors need the freed arrays, so they must not run
     * until parseData is called again.
     */
    public final void releaseAll() {
        this.frameSrcX = null;
        this.frameSrcY = null;
        this.frameWidth = null;
        this.frameHeight = null;
        this.partsPerFrame = null;
        this.partOffsets = null;
        this.partTileLow = null;
        this.partX = null;
        this.partY = null;
        this.partTileFlags = null;
        this.frameSpriteCounts = null;
        this.frameSpriteOffsets = null;
        this.spriteTileLow = null;
        this.spriteDurations = null;
        this.spriteDx = null;
        this.spriteDy = null;
        this.spriteFlags = null;
        this.palettes = null;
        this.pixelData = null;
        this.pixelOffsets = null;
        this.intCache = null;
    }

    /**
     * The data is a list of 4-byte pairs: a 16-bit frame index and the 16-bit frame to draw
     * instead. A new slot starts as the identity map, so unlisted frames map to themselves, and
     * later loads into the same slot override individual entries.
     */
    public final void loadRemap(int slot, byte[] data) {
        if (data == null) {
            return;
        }
        if (this.remapTables[slot] == null) {
            this.remapTables[slot] = new short[this.frames];
            for (short s = 0; s < this.frames; s = (short) (s + 1)) {
                this.remapTables[slot][s] = s;
            }
        }
        int pos = 0;
        while (pos < data.length) {
            int frame = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            int target = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
            this.remapTables[slot][frame] = (short) target;
        }
    }

    /**
     * Reads the whole resource at path, parses the sheet that starts at step and selects palette.
     */
    public final void load(String path) {
        try {
            // Reads the resource in 1 KB chunks until read returns 0 or -1, then parses from the
            // static step offset.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            parseData(out.toByteArray(), step);
            setCurrentPalette(palette);
        } catch (IOException e) {
            System.out.println("load " + path + " FAILED !");
        }
    }

    /**
     * The frame that sprite (animation) anim shows at its step i, packed as drawSpriteAt packs it.
     */
    public final int getFrameAt(int anim, int i) {
        // For example, with frameSpriteOffsets[anim] = 4 and i = 1, step 5 is read; spriteTileLow
        // 3 with spriteFlags 128 gives 3 | 512 = 515.
        int idx = this.frameSpriteOffsets[anim] + i;
        return (this.spriteTileLow[idx] & 255) | ((this.spriteFlags[idx] & 192) << 2);
    }

    public final int getSpriteDuration(int frame, int spriteIdx) {
        return this.spriteDurations[this.frameSpriteOffsets[frame] + spriteIdx] & 255;
    }

    public final int getSpriteCount(int frame) {
        // The byte is read unsigned, so up to 255 steps per animation.
        return this.frameSpriteCounts[frame] & 255;
    }

    public final int getFrameParts(int frame) {
        return this.partsPerFrame[frame] & 255;
    }

    /**
     * Runs drawSpriteAt in measure mode and writes minX, minY, maxX, maxY into bounds[0..3]. The
     * sentinels are replaced by the first drawn frame; if nothing has a nonzero size they remain,
     * with min greater than max.
     */
    private void measureFrame(int[] bounds, int frame, int spriteIdx, int x, int y, int renderFlags) {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        renderMode = 1;
        drawSpriteAt(frame, spriteIdx, x, y, renderFlags);
        renderMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Measures a part group the same way, with wider sentinels (±26214400).
     */
    public final void measureSprite(int[] bounds, int frame, int x, int y, int renderFlags) {
        boundMinX = 26214400;
        boundMinY = 26214400;
        boundMaxX = -26214400;
        boundMaxY = -26214400;
        renderMode = 1;
        drawFrameParts(frame, x, y, renderFlags);
        renderMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Measures a single frame, after remapping; its size is swapped when flag 4 rotates it.
     */
    public final void measureFrameBounds(int[] bounds, int frameIdx, int x, int y, int renderFlags) {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        renderMode = 1;
        drawCachedFrame(frameIdx, x, y, renderFlags);
        renderMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Static, so one target serves every instance until it is replaced.
     */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public final void drawWithGraphics(Graphics g, int frame, int x, int y, int renderFlags) {
        setGraphics(g);
        drawFrameParts(frame, x, y, renderFlags);
    }

    public final void measureFrameRange(int[] bounds, int frame, int spriteIdx, int x, int y, int renderFlags) {
        measureFrame(bounds, frame, spriteIdx, x, y, renderFlags);
    }

    public final void measureFrameAt(int[] bounds, int frame, int x, int y, int renderFlags) {
        measureSprite(bounds, frame, x, y, renderFlags);
    }

    public final byte[] getPaletteRow(int palette, int idx) {
        // The first argument indexes paletteBase, which parseData fills per part group. The
        // returned array is the stored row itself, so writing to it changes the sheet's data.
        return this.paletteRows[this.paletteBase[palette] + idx];
    }

    public final void drawSpriteAt(int frame, int spriteIdx, int x, int y, int renderFlags) {
        // Offsets are subtracted when flipped along that axis. For example, x 100 and spriteDx 10
        // with flag 1 give vx 90, otherwise 110.
        int i = this.frameSpriteOffsets[frame] + spriteIdx;
        int partFrame = (this.spriteTileLow[i] & 255) | ((this.spriteFlags[i] & 192) << 2);
        int vx;
        int vy;
        if ((renderFlags & 4) != 0) {
            vx = (renderFlags & 1) != 0 ? x - this.spriteDx[i] : x + this.spriteDx[i];
            vy = (renderFlags & 2) != 0 ? y - this.spriteDy[i] : y + this.spriteDy[i];
        } else {
            vx = (renderFlags & 1) != 0 ? x - this.spriteDx[i] : x + this.spriteDx[i];
            vy = (renderFlags & 2) != 0 ? y - this.spriteDy[i] : y + this.spriteDy[i];
        }
        // XOR with the step's flags makes a step flip cancel a caller flip on the same axis.
        drawFrameParts(partFrame, vx, vy, renderFlags ^ (this.spriteFlags[i] & 15));
    }

    public final void drawFrameParts(int frameIdx, int vx, int vy, int renderFlags) {
        // Parts are drawn in stored order, so later parts cover earlier ones.
        int cnt = this.partsPerFrame[frameIdx] & 255;
        for (int i = 0; i < cnt; i++) {
            drawPart(frameIdx, i, vx, vy, renderFlags);
        }
    }

    public final void drawPart(int frame, int partIdx, int x, int y, int renderFlags) {
        // Draws one part: it finds the part's position relative to (x, y) under the current flips,
        // then draws the referenced frame or, with tile flag 16, recurses into a nested group.
        int i = this.partOffsets[frame] + partIdx;
        int tileFlags = this.partTileFlags[i] & 255;
        int partFrame = (this.partTileLow[i] & 255) | ((tileFlags & 192) << 2);
        int offsetX = this.partX[i];
        int offsetY = this.partY[i];
        // Scales offsets by half of the scale change. For example, if getScalePercent returns 150,
        // offsetX 20 gives 50*20/100 = 10, halved to 5, so the offset becomes 25.
        if ((this.paletteFlags[this.currentPalette] & 4) != 0 && (GameDisplay.effectFlags & 1) != 0) {
            int scaleDelta = GameDisplay.getScalePercent() - 100;
            offsetX += (scaleDelta * offsetX) / 100 >> 1;
            offsetY += (scaleDelta * offsetY) / 100 >> 1;
        }
        int vx;
        int vy;
        if ((renderFlags & 4) != 0) {
            // rotated: the part offsets swap axes
            vy = (renderFlags & 1) != 0 ? y - this.partX[i] : y + offsetX;
            vx = (renderFlags & 2) != 0 ? x - this.partY[i] : x + offsetY;
        } else {
            vx = (renderFlags & 1) != 0 ? x - this.partX[i] : x + offsetX;
            vy = (renderFlags & 2) != 0 ? y - this.partY[i] : y + offsetY;
        }
        // A flipped frame is drawn leftward or upward from the anchor, so the frame's extent is
        // subtracted. For example, a 16-wide frame flipped at vx 100 starts at 84.
        int hFlipDX = 0;
        int vFlipDY = 0;
        // Tile flag 4 with exactly one flip active exchanges that flip for the other axis's flip
        // and shifts by the other dimension. With both or neither flip active, the usual shifts
        // apply.
        if ((tileFlags & 4) != 0) {
            if ((renderFlags & 2) != 0 && (renderFlags & 1) == 0) {
                renderFlags = (renderFlags | 1) & -3;
                vFlipDY = 0 - (this.frameWidth[partFrame] & 255);
            } else if ((renderFlags & 1) != 0 && (renderFlags & 2) == 0) {
                renderFlags = (renderFlags | 2) & -2;
                hFlipDX = 0 - (this.frameHeight[partFrame] & 255);
            } else {
                if ((renderFlags & 1) != 0) {
                    hFlipDX = 0 - (this.frameWidth[partFrame] & 255);
                }
                if ((renderFlags & 2) != 0) {
                    vFlipDY = 0 - (this.frameHeight[partFrame] & 255);
                }
            }
        } else {
            if ((renderFlags & 1) != 0) {
                hFlipDX = 0 - (this.frameWidth[partFrame] & 255);
            }
            if ((renderFlags & 2) != 0) {
                vFlipDY = 0 - (this.frameHeight[partFrame] & 255);
            }
        }
        // Under rotation the two shifts apply to swapped axes. Nested groups (flag 16) skip them,
        // since their own parts apply shifts.
        if ((renderFlags & 4) != 0) {
            if ((tileFlags & 16) == 0) {
                vx += vFlipDY;
                vy += hFlipDX;
            }
        } else if ((tileFlags & 16) == 0) {
            vx += hFlipDX;
            vy += vFlipDY;
        }
        // Adds the part's own flips and rotation; applying the same flip twice cancels it.
        int transformedFlags = renderFlags ^ (tileFlags & 15);
        if ((tileFlags & 16) != 0) {
            drawFrameParts(partFrame, vx, vy, transformedFlags);
        } else {
            drawCachedFrame(partFrame, vx, vy, transformedFlags);
        }
    }

    public final void drawCachedFrame(int frameIdx, int vx, int vy, int renderFlags) {
        int frame = frameIdx;
        // Remapping happens first, so size, kind, caches and decoding all use the substituted
        // frame.
        if (this.remapIndex >= 0 && this.remapTables[this.remapIndex] != null) {
            frame = this.remapTables[this.remapIndex][frame];
        }
        int w3 = this.frameWidth[frame] & 255;
        int h3 = this.frameHeight[frame] & 255;
        if (w3 <= 0 || h3 <= 0) {
            return;
        }
        // Measuring uses the top-left corner and the on-screen size, which is swapped when
        // rotated.
        if (renderMode == 1) {
            if (vx < boundMinX) {
                boundMinX = vx;
            }
            if (vy < boundMinY) {
                boundMinY = vy;
            }
            int w;
            int h;
            if ((renderFlags & 4) != 0) {
                w = h3;
                h = w3;
            } else {
                w = w3;
                h = h3;
            }
            if (vx + w > boundMaxX) {
                boundMaxX = vx + w;
            }
            if (vy + h > boundMaxY) {
                boundMaxY = vy + h;
            }
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // Skips frames wholly outside the clip rectangle, testing the rotated extent when flag 4
        // is set.
        if ((renderFlags & 4) == 0) {
            if (vx + w3 < clipX || vy + h3 < clipY || vx >= clipX + clipW || vy >= clipY + clipH) {
                return;
            }
        } else if (vx + h3 < clipX || vy + w3 < clipY || vx >= clipX + clipW || vy >= clipY + clipH) {
            return;
        }
        // Rectangle frames ignore flips and rotation. MIDP drawRect covers w+1 by h+1 pixels,
        // while fillRect covers w by h.
        if (this.frameKinds[frame] != 0) {
            graphics.setColor(this.frameColors[frame]);
            if (this.frameKinds[frame] == 1) {
                graphics.drawRect(vx, vy, w3, h3);
                return;
            }
            graphics.fillRect(vx, vy, w3, h3);
            return;
        }
        Image cachedImage = null;
        int[] cachedPixels = null;
        // An Image missing from the cache leaves cachedImage null and falls through to decoding
        // below.
        if ((this.paletteFlags[this.currentPalette] & 2) != 0) {
            if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                cachedImage = this.imageCache[this.currentPalette][frame];
            }
        } else if ((this.paletteFlags[this.currentPalette] & 4) != 0) {
            // Requires intCache built for this palette. Effect bit 1 scales the pixels and the
            // stored sizes, so the draw below uses the scaled size; bit 2 filters them.
            int[] decodedPixels = this.intCache[this.currentPalette][frame];
            int effects = GameDisplay.effectFlags;
            if ((effects & 1) != 0) {
                decodedPixels = GameDisplay.scaleImage(decodedPixels, w3, h3);
                int scalePct = GameDisplay.getScalePercent();
                w3 = (w3 * scalePct) / 100;
                h3 = (h3 * scalePct) / 100;
            }
            if ((effects & 2) != 0) {
                decodedPixels = GameDisplay.applyFilter(decodedPixels, w3, h3);
            }
            cachedPixels = decodedPixels;
        }
        if (cachedImage == null && cachedPixels == null) {
            try {
                // Without a shared cache, the frame is decoded into decodeBuffer and transformed
                // in place on each draw.
                if (this.cacheType < 0) {
                    int[] decoded = decodeFrame(frame);
                    if (decoded == null) {
                        return;
                    }
                    // Horizontal flip: swaps pixels pairwise from both ends of each row toward the
                    // middle.
                    if ((renderFlags & 1) != 0) {
                        int row = 0;
                        for (int y = 0; y < h3; y++) {
                            int i2 = row + (w3 - 1);
                            for (int idx = row; idx < i2; idx++, i2--) {
                                int tmp = decoded[idx];
                                decoded[idx] = decoded[i2];
                                decoded[i2] = tmp;
                            }
                            row += w3;
                        }
                    }
                    // Vertical flip: swaps the top and bottom rows through rowBuffer, moving
                    // inward until they meet.
                    if ((renderFlags & 2) != 0) {
                        int top = 0;
                        int bottom = (h3 - 1) * w3;
                        while (top < bottom) {
                            System.arraycopy(decoded, top, rowBuffer, 0, w3);
                            System.arraycopy(decoded, bottom, decoded, top, w3);
                            System.arraycopy(rowBuffer, 0, decoded, bottom, w3);
                            top += w3;
                            bottom -= w3;
                        }
                    }
                    // Reads each column bottom to top into a row of pixelBuffer, which rotates the
                    // frame clockwise. For example, 2 wide by 3 tall rows [a b][c d][e f] become
                    // [e c a][f d b], 3 wide by 2 tall, so the sizes are swapped.
                    if ((renderFlags & 4) != 0) {
                        int base = w3 * (h3 - 1);
                        int write = 0;
                        for (int x = 0; x < w3; x++) {
                            int read = base + x;
                            for (int y = 0; y < h3; y++) {
                                pixelBuffer[write] = decoded[read];
                                write++;
                                read -= w3;
                            }
                        }
                        System.arraycopy(pixelBuffer, 0, decoded, 0, h3 * w3);
                        int swap = w3;
                        w3 = h3;
                        h3 = swap;
                    }
                    try {
                        // A negative vx or vy starts the source offset past the hidden columns and
                        // rows and shrinks the drawn size. For example, vx -3, vy -2 and width 10
                        // give offset 3+20 = 23, drawn at (0, 0) with width 7 and height h-2.
                        // drawRGB exceptions skip the frame.
                        if (vx >= 0) {
                            if (vy >= 0) {
                                graphics.drawRGB(decoded, 0, w3, vx, vy, w3, h3, true);
                                return;
                            }
                            graphics.drawRGB(decoded, (-vy) * w3, w3, vx, 0, w3, h3 + vy, true);
                            return;
                        }
                        if (vy >= 0) {
                            graphics.drawRGB(decoded, -vx, w3, 0, vy, w3 + vx, h3, true);
                            return;
                        }
                        graphics.drawRGB(decoded, ((-vx) - (vy * w3)), w3, 0, 0, w3 + vx, h3 + vy, true);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                // This sheet's block starts at cacheBase and holds paletteCount*frames entries,
                // one per palette-and-frame pair. It must lie inside the array that initCache
                // sized.
                int cacheIdx = frame + this.cacheBase + this.currentPalette * this.frames;
                Image[] cache;
                switch (this.cacheType) {
                    case 1:
                        cache = mediumImageCache;
                        break;
                    case 2:
                        cache = largeImageCache;
                        break;
                    case 3:
                        cache = extraImageCache;
                        break;
                    default:
                        cache = smallImageCache;
                        break;
                }
                if (cache[cacheIdx] == null) {
                    // evict the oldest slot of this cache ring
                    int victimIdx = cacheNext[this.cacheType];
                    short victim = cacheSlots[this.cacheType][victimIdx];
                    if (victim >= 0) {
                        cache[victim] = null;
                    }
                    cacheSlots[this.cacheType][victimIdx] = (short) cacheIdx;
                    // Wraps modulo the ring length, so initCache must have run for this type; a
                    // size of 0 throws.
                    cacheNext[this.cacheType] = (cacheNext[this.cacheType] + 1) % cacheSize[this.cacheType];
                    int[] decoded2 = decodeFrame(frame);
                    if (decoded2 == null) {
                        System.out.println("DecodeImage() FAILED !");
                        return;
                    }
                    if ((renderFlags & 1) != 0) {
                        int row2 = 0;
                        for (int y2 = 0; y2 < h3; y2++) {
                            int i1 = row2 + (w3 - 1);
                            for (int idx2 = row2; idx2 < i1; idx2++, i1--) {
                                int tmp2 = decoded2[idx2];
                                decoded2[idx2] = decoded2[i1];
                                decoded2[i1] = tmp2;
                            }
                            row2 += w3;
                        }
                    }
                    if ((renderFlags & 2) != 0) {
                        int top2 = 0;
                        int bottom2 = (h3 - 1) * w3;
                        while (top2 < bottom2) {
                            System.arraycopy(decoded2, top2, rowBuffer, 0, w3);
                            System.arraycopy(decoded2, bottom2, decoded2, top2, w3);
                            System.arraycopy(rowBuffer, 0, decoded2, bottom2, w3);
                            top2 += w3;
                            bottom2 -= w3;
                        }
                    }
                    if ((renderFlags & 4) != 0) {
                        int base2 = w3 * (h3 - 1);
                        int write2 = 0;
                        for (int x2 = 0; x2 < w3; x2++) {
                            int read2 = base2 + x2;
                            for (int y2 = 0; y2 < h3; y2++) {
                                pixelBuffer[write2] = decoded2[read2];
                                write2++;
                                read2 -= w3;
                            }
                        }
                        System.arraycopy(pixelBuffer, 0, decoded2, 0, h3 * w3);
                        int swap2 = w3;
                        w3 = h3;
                        h3 = swap2;
                    }
                    try {
                        if (vx >= 0) {
                            if (vy >= 0) {
                                graphics.drawRGB(decoded2, 0, w3, vx, vy, w3, h3, true);
                                return;
                            }
                            graphics.drawRGB(decoded2, (-vy) * w3, w3, vx, 0, w3, h3 + vy, true);
                            return;
                        }
                        if (vy >= 0) {
                            graphics.drawRGB(decoded2, -vx, w3, 0, vy, w3 + vx, h3, true);
                            return;
                        }
                        graphics.drawRGB(decoded2, ((-vx) - (vy * w3)), w3, 0, 0, w3 + vx, h3 + vy, true);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                // On a hit, the stored Image is drawn below.
                cachedImage = cache[cacheIdx];
            } catch (RuntimeException e2) {
            }
        }
        if (renderMode == 0) {
            // Preloaded pixels stay unflipped in the cache, so a flipped or rotated draw makes an
            // Image of them for drawRegion below.
            if (cachedPixels != null && (renderFlags & 7) != 0) {
                cachedImage = Image.createRGBImage(cachedPixels, w3, h3, true);
            }
            if (cachedImage != null) {
                // Without flips or rotation the Image is drawn directly; otherwise drawRegion
                // applies the transform mapped from the low three flag bits.
                if ((renderFlags & 7) == 0) {
                    graphics.drawImage(cachedImage, vx, vy, 0);
                } else {
                    graphics.drawRegion(cachedImage, 0, 0, w3, h3, transformMap[renderFlags & 7], vx, vy, 0);
                }
            } else if (cachedPixels != null) {
                try {
                    if (vx >= 0) {
                        if (vy >= 0) {
                            graphics.drawRGB(cachedPixels, 0, w3, vx, vy, w3, h3, true);
                        } else {
                            graphics.drawRGB(cachedPixels, (-vy) * w3, w3, vx, 0, w3, h3 + vy, true);
                        }
                    } else if (vy >= 0) {
                        graphics.drawRGB(cachedPixels, (-vx), w3, 0, vy, w3 + vx, h3, true);
                    } else {
                        graphics.drawRGB(cachedPixels, ((-vx) - (vy * w3)), w3, 0, 0, w3 + vx, h3 + vy, true);
                    }
                } catch (Exception e3) {
                }
            }
        }
        // Effect bit 4 passes the frame's pixels and their possibly scaled size on after drawing.
        if ((this.paletteFlags[this.currentPalette] & 4) != 0 && (GameDisplay.effectFlags & 4) != 0) {
            GameDisplay.postProcess(cachedPixels, w3, h3);
        }
    }

    /**
     * Returns decodeBuffer filled with w*h ARGB values for the current palette, valid until the
     * next decode by any instance. It returns null when pixel data was released, the frame is a
     * rectangle kind, or the palette slot is empty.
     */
    private int[] decodeFrame(int frameIdx) {
        if (this.pixelData == null || this.pixelOffsets == null || this.frameKinds[frameIdx] != 0) {
            return null;
        }
        int w = this.frameWidth[frameIdx] & 255;
        int h = this.frameHeight[frameIdx] & 255;
        byte[] src = this.pixelData;
        int srcPos = this.pixelOffsets[frameIdx];
        int idx = 0;
        int pixels = w * h;
        int[] buf = decodeBuffer;
        int[] rgbPalette = this.palettes[this.currentPalette];
        if (rgbPalette == null) {
            return null;
        }
        if (this.compression == 25840) {
            // low bits select the color, high bits hold the extra repeat count
            while (idx < pixels) {
                // For example, with codeShift 4, byte 53 gives color index 53 & 15 = 5 and run 53
                // >> 4 = 3. The loop runs for 3, 2, 1 and 0, writing 4 pixels, so the high bits
                // count repeats beyond the first.
                int mixedByte = src[srcPos++] & 255;
                int sharedColor = rgbPalette[mixedByte & this.codeMask];
                int shiftedRun = mixedByte >> this.codeShift;
                while (true) {
                    int runLength = shiftedRun;
                    shiftedRun = runLength - 1;
                    if (runLength < 0) {
                        break;
                    }
                    buf[idx] = sharedColor;
                    idx++;
                }
            }
        } else if (this.compression == 10225) {
            // tokens above 127 repeat the next color, others are a color index
            while (idx < pixels) {
                // For example, token 131 writes the next byte's color 3 times; token 128 consumes
                // two bytes and writes nothing.
                int rawToken = src[srcPos++] & 255;
                if (rawToken > 127) {
                    int repeatColor = rgbPalette[src[srcPos++] & 255];
                    int count = rawToken - 128;
                    while (true) {
                        int remaining = count;
                        count = remaining - 1;
                        if (remaining <= 0) {
                            break;
                        }
                        buf[idx] = repeatColor;
                        idx++;
                    }
                } else {
                    buf[idx] = rgbPalette[rawToken];
                    idx++;
                }
            }
        } else if (this.compression == 22258) {
            // tokens above 127 are followed by literal indexes, others repeat one color
            while (idx < pixels) {
                // For example, token 130 copies the next 2 bytes as indexes, token 5 repeats the
                // next index 5 times, and token 0 consumes one index without writing.
                int token = src[srcPos++] & 255;
                if (token > 127) {
                    int token2 = token - 128;
                    while (true) {
                        int remaining2 = token2;
                        token2 = remaining2 - 1;
                        if (remaining2 <= 0) {
                            break;
                        }
                        buf[idx] = rgbPalette[src[srcPos++] & 255];
                        idx++;
                    }
                } else {
                    int literalColor = rgbPalette[src[srcPos++] & 255];
                    int token3 = token;
                    while (true) {
                        int remaining3 = token3;
                        token3 = remaining3 - 1;
                        if (remaining3 <= 0) {
                            break;
                        }
                        buf[idx] = literalColor;
                        idx++;
                    }
                }
            }
        } else if (this.compression == 5632) {
            // two 4-bit indexes per byte
            while (idx < pixels) {
                // The masks drop the sign bits that >> copies in from the signed byte.
                buf[idx] = rgbPalette[(src[srcPos] >> 4) & 15];
                idx++;
                buf[idx] = rgbPalette[src[srcPos] & 15];
                idx++;
                srcPos++;
            }
        } else if (this.compression == 2048) {
            // eight 3-bit indexes packed in three bytes
            while (idx < pixels) {
                // Every three bytes hold 24 bits, eight 3-bit indexes. The third index takes byte
                // 0's low two bits and byte 1's top bit, and the sixth takes byte 1's low bit and
                // byte 2's top two bits. The early returns stop a frame that ends inside a group.
                buf[idx++] = rgbPalette[(src[srcPos] >> 5) & 7];
                buf[idx++] = rgbPalette[(src[srcPos] >> 2) & 7];
                if (idx >= pixels) {
                    return buf;
                }
                int high = (src[srcPos] << 1) & 6;
                srcPos++;
                buf[idx++] = rgbPalette[high | ((src[srcPos] >> 7) & 1)];
                buf[idx++] = rgbPalette[(src[srcPos] >> 4) & 7];
                buf[idx++] = rgbPalette[(src[srcPos] >> 1) & 7];
                if (idx >= pixels) {
                    return buf;
                }
                int high2 = (src[srcPos] << 2) & 4;
                srcPos++;
                buf[idx++] = rgbPalette[high2 | ((src[srcPos] >> 6) & 3)];
                buf[idx++] = rgbPalette[(src[srcPos] >> 3) & 7];
                buf[idx++] = rgbPalette[src[srcPos] & 7];
                srcPos++;
            }
        } else if (this.compression == 1024) {
            // four 2-bit indexes per byte
            while (idx < pixels) {
                buf[idx] = rgbPalette[(src[srcPos] >> 6) & 3];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 4) & 3];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 2) & 3];
                idx++;
                buf[idx] = rgbPalette[src[srcPos] & 3];
                idx++;
                srcPos++;
            }
        } else if (this.compression == 512) {
            // eight 1-bit indexes per byte
            while (idx < pixels) {
                buf[idx] = rgbPalette[(src[srcPos] >> 7) & 1];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 6) & 1];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 5) & 1];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 4) & 1];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 3) & 1];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 2) & 1];
                idx++;
                buf[idx] = rgbPalette[(src[srcPos] >> 1) & 1];
                idx++;
                buf[idx] = rgbPalette[src[srcPos] & 1];
                idx++;
                srcPos++;
            }
        } else if (this.compression == 22018) {
            // one 8-bit index per pixel
            while (idx < pixels) {
                buf[idx] = rgbPalette[src[srcPos++] & 255];
                idx++;
            }
        }
        return buf;
    }

    public final int getFirstFrameHeight() {
        // Reads frame 0 only, so the sheet must have at least one frame.
        return this.frameHeight[0] & 255;
    }

    public final void setCurrentPalette(int paletteIndex) {
        // An index at or above paletteCount is ignored and the previous palette stays selected.
        if (paletteIndex < this.paletteCount) {
            this.currentPalette = paletteIndex;
        }
    }

    /**
     * Builds the ring for one cache type. A negative capacity uses the index space already
     * reserved as the ring length. The image array is always sized to cacheCapacity, so every
     * sheet must call selectCache before this. cacheNext is not reset here.
     */
    public static void initCache(int cacheType, int capacity) {
        if (capacity < 0) {
            capacity = cacheCapacity[cacheType];
        }
        cacheSize[cacheType] = capacity;
        cacheSlots[cacheType] = new short[capacity];
        int i = 0;
        while (true) {
            int i2 = i;
            if (i2 < cacheSlots[cacheType].length) {
                cacheSlots[cacheType][i2] = -1;
                i = i2 + 1;
            } else {
                switch (cacheType) {
                    case 1:
                        mediumImageCache = new Image[cacheCapacity[cacheType]];
                        return;
                    case 2:
                        largeImageCache = new Image[cacheCapacity[cacheType]];
                        return;
                    case 3:
                        extraImageCache = new Image[cacheCapacity[cacheType]];
                        return;
                    default:
                        smallImageCache = new Image[cacheCapacity[cacheType]];
                        return;
                }
            }
        }
    }

    /**
     * Drops the ring and image array. Type 0's capacity returns to defaultCapacity and the others
     * to 0, so later selectCache calls hand out indices from there.
     */
    public static void resetCache(int cacheType) {
        cacheSlots[cacheType] = null;
        cacheNext[cacheType] = 0;
        cacheSize[cacheType] = 0;
        switch (cacheType) {
            case 1:
                mediumImageCache = null;
                break;
            case 2:
                largeImageCache = null;
                break;
            case 3:
                extraImageCache = null;
                break;
            default:
                smallImageCache = null;
                break;
        }
        if (cacheType != 0) {
            cacheCapacity[cacheType] = 0;
        } else {
            cacheCapacity[cacheType] = defaultCapacity;
        }
    }

    /**
     * Hands out index space in turn. For example, from capacity 0, a sheet with 3 palettes of 10
     * frames gets cacheBase 0 and raises capacity to 30, so the next sheet gets base 30.
     */
    public final void selectCache(int cacheType) {
        this.cacheBase = cacheCapacity[cacheType];
        cacheCapacity[cacheType] = cacheCapacity[cacheType] + (this.paletteCount * this.frames);
        this.cacheType = cacheType;
    }
}
