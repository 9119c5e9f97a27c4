/*
 * Keeps one animation's play state: which animation, its mode, its time position and total length,
 * and a drawing offset. bind must run after Engine.loadAnimation for the same set and variant and
 * before play, because it takes the sprite and frame arrays from Engine.animations. play resets
 * the time and sums the frame durations, tick advances the time according to the mode, and draw
 * picks the frame that covers the current time.
 */
import javax.microedition.lcdui.Graphics;

// Plays one animation of a set that Engine.loadAnimation loaded, at a position.
public final class Layer {
    int animation = -1;
    /**
     * 1 loops, 16 holds on the last millisecond, and anything else stops and sets animation to -1.
     */
    int state;
    int offsetX;
    int offsetY;
    /**
     * {minX, minY, maxX, maxY} relative to the offset; the caller supplies the array before
     * growBounds runs.
     */
    int[] bounds;
    // rows[0][4]: the ms into the animation; rows[0][11]: its length
    int[][] rows = new int[1][12];
    private Engine[] sprites;
    private short[][] animations;

    void bind(int set, int variant) {
        Object[] loaded = (Object[]) Engine.animations.get(new Integer(set << 8 | variant));
        sprites = (Engine[]) loaded[0];
        animations = (short[][]) loaded[1];
    }

    void play(int anim, boolean loop) {
        animation = anim;
        state = loop ? 1 : 0;
        rows[0][4] = 0;
        rows[0][11] = 0;
        short[] frames = animations[anim];
        for (int at = 3; at < frames.length; at += 4) {
            rows[0][11] += frames[at];
        }
    }

    void tick(int timeStep) {
        if (animation < 0) {
            return;
        }
        int time = rows[0][4] + timeStep;
        if (time >= rows[0][11]) {
            if (state == 1) {
                // Looping wraps: with a length of 300, a time of 250 plus a 100 ms step gives 50.
                time %= rows[0][11];
            } else if (state == 16) {
                time = rows[0][11] - 1;
            } else {
                animation = -1;
                time = 0;
            }
        }
        rows[0][4] = time;
    }

    void setPosition(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    void draw(Graphics g) {
        if (animation < 0) {
            return;
        }
        short[] frames = animations[animation];
        int time = rows[0][4];
        int at = 0;
        // Subtracts each duration in turn to find the frame; the last frame is kept even if the
        // time runs past it.
        while (at + 4 < frames.length && time >= frames[at + 3]) {
            time -= frames[at + 3];
            at += 4;
        }
        if (frames[at] >= 0) {
            sprites[frames[at]].drawAt(g, offsetX + frames[at + 1], offsetY + frames[at + 2]);
        }
    }

    void reset() {
        animation = -1;
        rows[0][4] = 0;
    }

    // Grows bounds over frame n of the current animation
    void growBounds(int n) {
        short[] frames = animations[animation];
        int at = n * 4;
        if (frames[at] < 0) {
            return;
        }
        Engine sprite = sprites[frames[at]];
        bounds[0] = Math.min(bounds[0], frames[at + 1]);
        bounds[1] = Math.min(bounds[1], frames[at + 2]);
        bounds[2] = Math.max(bounds[2], frames[at + 1] + sprite.width());
        bounds[3] = Math.max(bounds[3], frames[at + 2] + sprite.height());
    }
}
