/*
 * Holds one animated sprite: its position in fixed point with 14 fractional bits, the current
 * sequence and frame of a SpriteRenderer sheet, and the loop and direction state. advanceTicks is
 * static and sets tickSteps, which every sprite's advanceFrame then uses, so it has to run before
 * the sprites advance in each update. paint adds up the offsets along the parent chain. The same
 * three-way choice made from frameTick, sequence and frame selects the drawing call in paint and
 * the measuring call in getBounds.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
	public SpriteRenderer sheet;
	public int transform;
	public int[] bounds;
	// positions are kept in 14-bit fixed point
	public int x;
	public int y;
	public int sequence;
	public int frame;
	public int frameTick;
	public int loops;
	public boolean finished;
	public AnimatedSprite parent;
	public int direction;
	public static int tickSteps;
	public static int tickAccumulator;
	public int lastFrame;

	public AnimatedSprite() {
	}

	public AnimatedSprite(SpriteRenderer imageSet, int posX, int posY, AnimatedSprite owner) {
		// Example: posX 3 is stored as 3 << 14 = 49152, and getX turns it back into 3.
		this.x = posX << 14;
		this.y = posY << 14;
		this.sheet = imageSet;
		this.bounds = new int[4];
		this.parent = owner;
		this.finished = false;
	}

	// converts the elapsed time into whole animation steps of 76 units each
	public static void advanceTicks(int delta) {
		// The remainder carries into the next call: with an accumulator of 0, a delta of 200 gives
		// 2 steps and leaves 48, so a later delta of 28 adds one more step.
		tickAccumulator += delta;
		for (tickSteps = 0; tickAccumulator >= 76; tickSteps++) {
			tickAccumulator -= 76;
		}
	}

	/**
	 * A loops value of -1 repeats the sequence forever. lastFrame is the frame where a forward run
	 * ends. With no sheet it stays -1, and setSheet fills it in later.
	 */
	public final void setSequence(int spriteIndex) {
		this.sequence = spriteIndex;
		this.frame = 0;
		this.frameTick = 0;
		this.loops = -1;
		this.finished = false;
		this.direction = 1;
		this.lastFrame = -1;
		if (this.sheet != null) {
			this.lastFrame = this.sheet.getSpriteCount(this.sequence) - 1;
		}
	}

	public final void playSequence(int spriteIndex, int loopCount) {
		setSequence(spriteIndex);
		this.loops = loopCount;
	}

	public final void reverseDirection() {
		// lastFrame is the boundary that advanceFrame tests against, so a backward run ends at
		// frame 0 and a forward run ends at the sequence's last index.
		if (this.direction == 1) {
			this.direction = -1;
			this.lastFrame = 0;
		} else {
			this.direction = 1;
			this.lastFrame = this.sheet.getSpriteCount(this.sequence) - 1;
		}
	}

	public final void setSheet(SpriteRenderer imageSet) {
		this.sheet = imageSet;
		// This only happens when lastFrame was never set, as after setSequence with a null sheet.
		// When running backwards it also moves the start frame to the end.
		if (this.lastFrame < 0) {
			if (this.direction == 1) {
				this.lastFrame = this.sheet.getSpriteCount(this.sequence) - 1;
			} else {
				this.lastFrame = 0;
				this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
			}
		}
	}

	public final boolean checkFinished() {
		// The finished flag is cleared at the start of each advanceFrame, so it only describes the
		// latest advance. When it is set, the frame snaps to the last index.
		if (this.finished) {
			this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
		}
		return this.finished;
	}

	public final void paint(Graphics g) {
		if (this.sheet == null) {
			return;
		}
		int posX = this.x;
		int posY = this.y;

		// positions are relative to the parent chain
		for (AnimatedSprite anim = this; anim.parent != null; ) {
			anim = anim.parent;
			posX += anim.x;
			posY += anim.y;
		}

		int drawX = fixedToPixelX(posX);
		int drawY = fixedToPixelY(posY);
		SpriteRenderer.setGraphics(g);

		// A negative frameTick switches to static drawing: a cached frame when sequence is 0 or
		// more, otherwise a frame built from parts when frame is 0 or more.
		if (this.frameTick >= 0) {
			this.sheet.drawSpriteAt(this.sequence, this.frame, drawX, drawY, this.transform);
		} else if (this.sequence >= 0) {
			this.sheet.drawCachedFrame(this.sequence, drawX, drawY, this.transform);
		} else if (this.frame >= 0) {
			this.sheet.drawFrameParts(this.frame, drawX, drawY, this.transform);
		}
	}

	public final void advanceFrame() {
		this.finished = false;
		if (this.sheet == null) {
			return;
		}
		if (this.frameTick < 0) {
			return;
		}
		// Each step raises frameTick, and the frame moves by direction once frameTick reaches the
		// frame's duration. Example: with duration 3, frameTick 1 and 2 steps, frameTick goes to 2
		// and then to 3, the frame advances and frameTick resets to 0. A duration of 0 holds the
		// frame.
		for (int i = 0; i < tickSteps; i++) {
			int duration = this.sheet.getSpriteDuration(this.sequence, this.frame);
			if (duration == 0) {
				return;
			}
			this.frameTick += 1;
			if (duration <= this.frameTick) {
				this.frameTick = 0;
				this.frame += this.direction;
				boolean advanceLoop = false;
				if (this.direction == 1) {
					if (this.frame > this.lastFrame) {
						// playSequence(s, 2) wraps at the first end (loops becomes 1) and at the
						// second (loops becomes 0), then holds on the last frame at the third end,
						// so the sequence plays three times. finished is set at every boundary,
						// wraps included.
						if (this.loops == -1 || this.loops > 0) {
							this.frame = 0;
							advanceLoop = true;
						} else {
							this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
						}
						this.finished = true;
					}
				} else if (this.frame < this.lastFrame) {
					if (this.loops == -1 || this.loops > 0) {
						this.frame = this.sheet.getSpriteCount(this.sequence) - 1;
						advanceLoop = true;
					} else {
						this.frame = 0;
					}
					this.finished = true;
				}
				if (advanceLoop && this.loops != -1) {
					this.loops -= 1;
				}
			}
		}
	}

	public final int[] getBounds() {
		// Unlike paint, this uses only the sprite's own position, not the offsets of its parents.
		int drawX = fixedToPixelX(this.x);
		int drawY = fixedToPixelY(this.y);
		if (this.bounds == null) {
			this.bounds = new int[4];
		}
		if (this.sheet != null) {
			if (this.frameTick >= 0) {
				this.sheet.measureFrameRange(this.bounds, this.sequence, this.frame, drawX, drawY, this.transform);
			} else if (this.sequence >= 0) {
				this.sheet.measureFrameBounds(this.bounds, this.sequence, drawX, drawY, this.transform);
			} else if (this.frame >= 0) {
				this.sheet.measureFrameAt(this.bounds, this.frame, drawX, drawY, this.transform);
			}
		}
		return this.bounds;
	}

	public static int fixedToPixelX(int dimensionIn) {
		// An arithmetic shift rounds toward negative infinity, so a fixed value of -1 gives pixel
		// -1 rather than 0.
		return dimensionIn >> 14;
	}

	public static int fixedToPixelY(int dimensionIn) {
		return dimensionIn >> 14;
	}

	public final void setX(int x) {
		this.x = x << 14;
	}

	public final void setY(int y) {
		this.y = y << 14;
	}

	public final void setPosition(int x, int y) {
		this.x = x << 14;
		this.y = y << 14;
	}

	public final int getX() {
		return this.x >> 14;
	}

	public final int getY() {
		return this.y >> 14;
	}
}
