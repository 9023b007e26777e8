/*
 * Plays one animation from a SpriteRenderer sheet at a position: setAnimation picks an animation
 * and repeat count, update advances frames by elapsed time, and draw renders the current frame to
 * Utils.screenGraphics. The other methods pass through to the renderer for loading sheet data,
 * preloading frames and building RGB images for palette 0. loadSheet sets the renderer's static
 * palette and step just before the load, so they apply to that load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SheetSprite {
    SheetSprite() {
        this.reset();
        this.sheet = new SpriteRenderer();
    }

    private void reset() {
        this.x = 0;
        this.y = 0;
        this.animIndex = -1;
        this.frameIndex = 0;
        this.drawFlags = 0;
        this.frameTime = 0;
        this.repeatsLeft = 1;
        this.finished = true;
    }

    /**
     * Calling with the running animation does nothing unless it has finished, so asking for it
     * again each tick doesn't restart it. repeatsLeft stores repeats - 1: repeats 1 plays once, 3
     * plays three times, and 0 stores -1, which update never counts down, so the animation loops
     * forever.
     */
    final void setAnimation(int anim, int repeats) {
        if (this.finished || anim != this.animIndex) {
            this.animIndex = anim;
            this.setFrame(0);
            this.repeatsLeft = repeats - 1;
            this.finished = false;
        }
    }

    private int setFrame(int frame) {
        if (this.animIndex < 0) {
            return -1;
        }
        int count = this.getFrameCount();
        // Wraps only while frame exceeds count, so a frame equal to count is kept; the only call
        // here passes 0.
        while (frame > count) {
            frame -= count;
        }
        this.frameIndex = frame;
        this.frameTime = 0;
        return frame;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private int getFrameCount() {
        if (this.animIndex >= 0) {
            return this.sheet.getSpriteCount(this.animIndex);
        }
        return -1;
    }

    private int getFrameDuration() {
        if (this.animIndex >= 0) {
            return this.sheet.getSpriteDuration(this.animIndex, this.frameIndex);
        }
        return 0;
    }

    final void draw() {
        if (this.animIndex < 0) {
            return;
        }
        SpriteRenderer.setGraphics(Utils.screenGraphics);
        this.sheet.drawSpriteAt(this.animIndex, this.frameIndex, this.x, this.y, this.drawFlags);
    }

    final void update(int elapsed) {
        if (this.finished || this.animIndex < 0) {
            return;
        }
        // Leftover time carries into the next frame, so one large elapsed can advance several
        // frames; e.g. durations of 100, frameTime 30 and elapsed 250 give 280, which advances two
        // frames and leaves 80.
        this.frameTime += elapsed;
        int duration = this.getFrameDuration();
        for (; this.frameTime >= duration; duration = this.getFrameDuration()) {
            this.frameTime -= duration;
            if (this.frameIndex < this.sheet.getSpriteCount(this.animIndex) - 1) {
                this.frameIndex = this.frameIndex + 1;
            } else if (this.repeatsLeft == 0) {
                this.finished = true;
                return;
            } else {
                if (this.repeatsLeft > 0) {
                    this.repeatsLeft = this.repeatsLeft - 1;
                }
                this.frameIndex = 0;
            }
        }
    }

    final void preloadImages() {
        this.sheet.preloadFrames(0, 0, -1, -1, -1, 2);
    }

    final void paint(Graphics graphics, int frame, int posX, int posY) {
        this.sheet.drawWithGraphics(graphics, frame, posX, posY, this.drawFlags);
    }

    final void loadFrameData(byte[] data, int offset) {
        this.sheet.parseData(data, offset);
    }

    /**
     * Preloads into slot every frame that animation anim uses, one frame per call, looked up
     * through getFrameAt.
     */
    final void addFrames(int slot, int anim) {
        int count = this.sheet.getSpriteCount(anim);
        for (int i = 0; i < count; ++i) {
            int frame = this.sheet.getFrameAt(anim, i);
            this.sheet.preloadFrames(slot, frame, frame, -1, -1, 2);
        }
    }

    final void buildFrameImages(Image image) {
        // Replaces the cache with a single palette row holding one RGB image per frame, each cut
        // from image at that frame's source rectangle through the shared pixelBuffer.
        this.sheet.imageCache = new Image[1][this.sheet.frames];
        for (int i = 0; i < this.sheet.frames; ++i) {
            short rawX = this.sheet.frameSrcX[i];
            short rawY = this.sheet.frameSrcY[i];
            // Masking with 0xFFFF reads the stored shorts as unsigned, so values above 32767 don't
            // turn negative.
            int srcX = rawX & 0xFFFF;
            int srcY = rawY & 0xFFFF;
            int width = this.sheet.frameWidth[i] & 0xFFFF;
            int height = this.sheet.frameHeight[i] & 0xFFFF;
            GameCanvas.copyPixels(image, SpriteRenderer.pixelBuffer, 0, width, srcX, srcY, width, height);
            this.sheet.imageCache[0][i] = Image.createRGBImage(SpriteRenderer.pixelBuffer, width, height, true);
        }
        // Palette flag 2 makes drawing show these images for palette 0.
        this.sheet.paletteFlags[0] |= 2;
    }

    final void loadSheet(String path, int palette, int step) {
        SpriteRenderer.palette = palette;
        SpriteRenderer.step = step;
        this.sheet.load(path);
    }

    SpriteRenderer sheet;
    int x;
    int y;
    int drawFlags;
    int repeatsLeft;
    int animIndex;
    int frameIndex;
    int frameTime;
    boolean finished;
    static final int screenWidth = 240;
    static final int screenHeight = 320;
}
