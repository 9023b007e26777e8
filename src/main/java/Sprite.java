/*
 * Holds a positioned, animated frame from a SpriteRenderer sheet, storing coordinates as fixed
 * point with 14 fraction bits and shifting them to pixels on use. advanceTime turns elapsed ticks
 * into a static step count that each sprite's update then consumes. Each step moves the frame
 * forward or backward, looping while repeats allows and setting finished. draw adds parent offsets
 * so sprites can be nested. Both draw and getBounds choose between an animated frame, a cached
 * frame or frame parts by the signs of frameTick, sequence and frame.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {
    int x;
    int y;

    Sprite() {
    }

    int flags;
    SpriteRenderer sheet;
    int sequence;
    int frame;
    int frameTick;
    int[] bounds;
    int repeats;
    boolean finished;
    int direction;
    int endFrame;
    Sprite parent;
    /**
     * Leftover ticks below one 76-tick step, carried into the next advanceTime call.
     */
    static int accumulator;
    /**
     * Whole steps from the latest advanceTime call; it is shared, so every sprite updated
     * afterwards advances by the same count.
     */
    static int steps;

    Sprite(SpriteRenderer sheet, int x, int y, Sprite parent) {
        this.x = (x << 14);
        this.y = (y << 14);
        this.sheet = sheet;
        this.bounds = new int[4];
        this.parent = parent;
        this.finished = false;
    }

    static void advanceTime(int ticks) {
        accumulator += ticks;

        // Worked: an accumulator of 50 plus 110 ticks is 160, giving 2 steps and leaving 8.
        for (steps = 0; accumulator >= 76; ++steps) {
            accumulator -= 76;
        }
    }

    final void setSequence(int sequence) {
        this.sequence = sequence;
        this.frame = 0;
        this.frameTick = 0;
        // A repeats value of -1 loops forever; startSequence overwrites it with a finite count.
        this.repeats = -1;
        this.finished = false;
        this.direction = 1;
        this.endFrame = -1;
        // Without a sheet, endFrame stays -1 and setSheet fills it in later.
        if (sheet != null) {
            this.endFrame = sheet.getSpriteCount(this.sequence) - 1;
        }
    }

    final void startSequence(int sequence, int repeats) {
        setSequence(sequence);
        this.repeats = repeats;
    }

    final void reverse() {
        if (this.direction == 1) {
            this.direction = -1;
            this.endFrame = 0;
        } else {
            this.direction = 1;
            this.endFrame = sheet.getSpriteCount(this.sequence) - 1;
        }
    }

    final void setSheet(SpriteRenderer sheet) {
        this.sheet = sheet;
        // Only an unresolved endFrame is filled in; in reverse, the frame also moves to the last
        // one so playback starts from the end.
        if (this.endFrame < 0) {
            if (this.direction == 1) {
                this.endFrame = this.sheet.getSpriteCount(this.sequence) - 1;
            } else {
                this.endFrame = 0;
                this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
            }
        }
    }

    /**
     * update already leaves a sequence that stopped on its stop frame, and one that looped on the
     * frame it wrapped to, so the frame is kept.
     */
    final boolean checkFinished() {
        // finished is cleared at the start of every update, so true means the end was reached
        // during the latest update only.
        return this.finished;
    }

    protected final void draw(Graphics graphics) {
        if (this.sheet == null) {
            return;
        }
        int _x = this.x;
        int _y = this.y;

        // Parent offsets are summed in fixed point before shifting, so the fractional parts of
        // nested positions combine instead of being truncated separately.
        Sprite ancestor = this;
        while ((ancestor = ancestor.parent) != null) {
            _x += ancestor.x;
            _y += ancestor.y;
        }

        _x = toPixelX(_x);
        _y = toPixelY(_y);

        SpriteRenderer.setGraphics(graphics);

        // A negative frameTick marks a non-animated sprite, which then draws by sequence if that
        // is non-negative, and otherwise by frame.
        if (frameTick >= 0) {
            this.sheet.drawSpriteAt(this.sequence, this.frame, _x, _y, this.flags);
        } else if (this.sequence >= 0) {
            this.sheet.drawCachedFrame(this.sequence, _x, _y, this.flags);
        } else if (this.frame >= 0) {
            this.sheet.drawFrameParts(this.frame, _x, _y, this.flags);
        }
    }

    final void update() {
        boolean looped = false;
        this.finished = false;

        if (this.sheet == null || this.frameTick < 0) {
            return;
        }

        for (int i = 0; i < steps; ++i) {
            int ticksPerFrame = this.sheet.getSpriteDuration(this.sequence, this.frame);
            // A zero duration holds the current frame and stops stepping for the rest of this
            // update.
            if (ticksPerFrame == 0) {
                return;
            }

            ++this.frameTick;

            if (ticksPerFrame <= this.frameTick) {
                this.frameTick = 0;
                this.frame += this.direction;

                looped = false;
                if (this.direction == 1) {
                    if (this.frame > this.endFrame) {
                        // Worked: with repeats 1, the sprite wraps once to frame 0 and repeats
                        // drops to 0; the next pass clamps on the last frame. With -1 it wraps
                        // forever.
                        if (this.repeats == -1 || this.repeats > 0) {
                            this.frame = 0;
                            looped = true;
                        } else {
                            this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
                        }
                        this.finished = true;
                    }
                } else if (this.frame < this.endFrame) {
                    if (this.repeats == -1 || this.repeats > 0) {
                        this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
                        looped = true;
                    } else {
                        this.frame = 0;
                    }
                    this.finished = true;
                }

                if (looped && this.repeats != -1) {
                    --this.repeats;
                }
            }
        }
    }

    final int[] getBounds() {
        // Uses only this sprite's own position, without the parent offsets that draw adds.
        int _x = toPixelX(this.x);
        int _y = toPixelY(this.y);

        // Bounds are refilled in place and the same array is returned, so a caller's copy changes
        // on the next call.
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.sheet != null) {
            if (this.frameTick >= 0) {
                this.sheet.measureFrameRange(this.bounds, this.sequence, this.frame, _x, _y, this.flags);
            } else if (this.sequence >= 0) {
                this.sheet.measureFrameBounds(this.bounds, this.sequence, _x, _y, this.flags);
            } else if (this.frame >= 0) {
                this.sheet.measureFrameAt(this.bounds, this.frame, _x, _y, this.flags);
            }
        }

        return bounds;
    }

    static int toPixelX(int x) {
        // An arithmetic shift floors, so 57344 (3.5) gives 3 and -8192 (-0.5) gives -1.
        return x >> 14;
    }

    static int toPixelY(int y) {
        return y >> 14;
    }

    final void setX(int x) {
        this.x = x << 14;
    }

    final void setY(int y) {
        this.y = y << 14;
    }

    final void setPosition(int x, int y) {
        this.x = (x << 14);
        this.y = (y << 14);
    }

    final int getX() {
        return this.x >> 14;
    }

    final int getY() {
        return this.y >> 14;
    }
}
