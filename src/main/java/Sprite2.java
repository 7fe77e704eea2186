import javax.microedition.lcdui.Graphics;

/**
 * An animation player on a Sprite: the sheet, the current animation and anim-frame, and a
 * position in 14-bit fixed point (pixels << 14), relative to the parent when there is one.
 * With anim < 0 it shows the still frame number frame.
 */
final class Sprite2 {
    /** Ticks (76 ms each) elapsed this game frame; set by GameCanvas.paint. */
    static int tickCount;
    /** Milliseconds not yet turned into ticks; kept by GameCanvas.paint. */
    static int tickRemainder;
    /** Set by the loader scripts; nothing here reads it. */
    static int updateMode;

    Sprite sprite;
    /** Position in 14-bit fixed point. */
    int x;
    int y;
    /** Current animation, or -1 for a still frame. */
    int anim;
    /** Current anim-frame (or the still frame when anim < 0). */
    int frame;
    /** Ticks spent on the current anim-frame. */
    int counter;
    /** Passes still to play after this one; -1 = forever. */
    int loopCount;
    /** 1 plays forward, -1 backward. */
    int direction;
    /** The anim-frame that ends a pass. */
    int frameLimit;

    private Sprite2 parent;
    private boolean passEnded;
    private final int[] bounds = new int[4];

    /** x and y are pixels, relative to parent when it is not null. Plays animation 0 forever. */
    Sprite2(Sprite sprite, int x, int y, Sprite2 parent) {
        this.sprite = sprite;
        // Pixel positions beyond ±131071 overflow the shift into 14-bit fixed point.
        this.x = x << 14;
        this.y = y << 14;
        this.parent = parent;
        setAnimation(0, -1);
    }

    // ---------------------------------------------------------------- animation

    /** Starts anim from its first anim-frame; loops = passes after the first (-1 = forever). */
    void setAnimation(int anim, int loops) {
        this.anim = anim;
        loopCount = loops;
        direction = 1;
        frame = 0;
        counter = 0;
        // With no sheet, length() is 0 and this gives -1. update corrects it once the animation
        // has frames.
        frameLimit = length() - 1;
        passEnded = false;
    }

    /** Switches to anim, playing forever; keeps playing when anim is already the current one. */
    void setAnimation(int anim) {
        // A repeated anim keeps its frame, counter and loop count.
        if (anim != this.anim) {
            setAnimation(anim, -1);
        }
    }

    /** Starts anim from its first anim-frame, playing forever, even when it is the current one. */
    void restartAnimation(int anim) {
        setAnimation(anim, -1);
    }

    /** Restarts the current animation. */
    void reset() {
        // When playing backward, a pass starts from the last anim-frame.
        frame = direction < 0 ? length() - 1 : 0;
        counter = 0;
        passEnded = false;
    }

    /**
     * Advances by tickCount ticks. At frameLimit a pass ends: the animation stops there when
     * loopCount is 0, else it starts over (counting loopCount down when it is above 0).
     */
    void update() {
        int n = length();
        if (n <= 0) {
            return;
        }
        // Cleared on every update, so isFinished reports a pass end only for the update that
        // produced it.
        passEnded = false;
        // Re-clamps frame and frameLimit, which may no longer fit after setSprite or after the
        // animation length changes.
        if (frame < 0 || frame >= n) {
            frame = direction < 0 ? n - 1 : 0;
        }
        if (frameLimit < 0 || frameLimit >= n) {
            frameLimit = direction < 0 ? 0 : n - 1;
        }
        counter += tickCount;
        // Consumes whole anim-frame durations. A large tickCount can advance several anim-frames
        // in one update, and the remainder stays in counter.
        for (int ticks = ticks(); counter >= ticks; ticks = ticks()) {
            if (frame == frameLimit) {
                passEnded = true;
                if (loopCount == 0) {
                    // Pins counter at the duration so the animation rests on its last anim-frame
                    // and isFinished sees its time used up, without counter growing further.
                    counter = ticks;
                    return;
                }
                if (loopCount > 0) {
                    loopCount--;
                }
                // A new pass starts at the first anim-frame in the playing direction.
                frame = direction < 0 ? n - 1 : 0;
            } else {
                frame += direction < 0 ? -1 : 1;
                if (frame < 0 || frame >= n) {
                    // Stepping past either end jumps to frameLimit.
                    frame = frameLimit;
                }
            }
            counter -= ticks;
        }
    }

    /**
     * True when a pass ended in the last update, or the animation stands on frameLimit with its
     * time used up; always true with no sheet, a still frame or an empty animation.
     */
    boolean isFinished() {
        if (length() <= 0 || passEnded) {
            return true;
        }
        return frame == frameLimit && counter >= ticks();
    }

    /** Anim-frame count of the current animation. */
    int getFrameCount() {
        return length();
    }

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    // ---------------------------------------------------------------- position and drawing

    /** Moves to (x, y) pixels. */
    void setPosition(int x, int y) {
        this.x = x << 14;
        this.y = y << 14;
    }

    /** Sets x in pixels. */
    void setX(int x) {
        this.x = x << 14;
    }

    /** Sets y in pixels. */
    void setY(int y) {
        this.y = y << 14;
    }

    void draw(Graphics g) {
        if (sprite == null) {
            return;
        }
        if (anim >= 0) {
            sprite.drawAnimation(g, anim, frame, pixelX(), pixelY(), 0);
        } else {
            sprite.drawFrame(g, frame, pixelX(), pixelY(), 0);
        }
    }

    /**
     * Bounds of the current frame in pixels: left, top, right, bottom. The array belongs to this
     * player and is overwritten by the next call.
     */
    int[] getBounds() {
        if (sprite == null) {
            bounds[0] = bounds[2] = pixelX();
            bounds[1] = bounds[3] = pixelY();
        } else if (anim >= 0) {
            sprite.fillAnimBounds(bounds, anim, frame, pixelX(), pixelY(), 0);
        } else {
            sprite.fillFrameBounds(bounds, frame, pixelX(), pixelY(), 0);
        }
        return bounds;
    }

    /** 14-bit fixed point to pixels. */
    static int toPixelX(int x) {
        return x >> 14;
    }

    /** 14-bit fixed point to pixels. */
    static int toPixelY(int y) {
        return y >> 14;
    }

    // ---------------------------------------------------------------- helpers

    private int pixelX() {
        // Each level floors its own position before adding the parent's, so the sum can differ
        // from flooring the combined fixed-point value. The shift floors toward negative infinity:
        // -1 gives pixel -1.
        return (x >> 14) + (parent != null ? parent.pixelX() : 0);
    }

    private int pixelY() {
        return (y >> 14) + (parent != null ? parent.pixelY() : 0);
    }

    private int length() {
        return sprite != null && anim >= 0 ? sprite.frameCount(anim) : 0;
    }

    /** Duration of the current anim-frame, at least 1. */
    private int ticks() {
        // Only reached with a sheet and a non-empty animation, because both callers check length()
        // first.
        int ticks = sprite.frameDuration(anim, frame);
        return ticks > 0 ? ticks : 1;
    }
}
