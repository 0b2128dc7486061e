/*
 * Shows a number as a row of digit sprites, and can count up toward a target instead of jumping to
 * it. value is the target, current the number shown, and delta the rise still pending, which tick
 * takes off in shrinking steps. recalc has Screen fill positions with the frame index of each
 * digit and return how many to draw, which paint then lays out from rect. setSprite sets done,
 * which stops both tick and paint until setDone(false) is called; startAnimation drifts the number
 * upward and sets done again when it ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Gauge {

    private int segments;
    private int imageId;
    private int max;
    /**
     * Target value, clamped to 0..max by setValue, add and subtract.
     */
    public int value;
    private int current;
    public int delta;
    private int step;
    private int mode;
    /**
     * Frame index of each digit in the sprite image; paint takes source x = rect[0] + rect[2] *
     * positions[i].
     */
    private int[] positions;
    private int visibleCount;
    /**
     * 0 and 1 source origin, 2 and 3 digit size, 4 and 5 draw position, 6 gap in px between
     * digits.
     */
    private int[] rect;
    private int timer;
    private int dx, dy;
    private boolean done;
    private boolean inWorld;

    
    public Gauge(int count, int mode, boolean inWorld) {
        init(count, mode, inWorld);
    }

    public final void init(int count, int mode, boolean inWorld) {
        delta = 0;
        current = 0;
        value = 0;
        segments = count;
        this.max = 0;
        for (int i = 0; i < count; i++) {
            // max is the largest number count digits can show: count 3 builds 9, 99, 999.
            this.max = this.max * 10 + 9;
        }
        this.mode = mode;

        positions = null;

        this.positions = new int[count];

        rect = null;

        this.rect = new int[7];

        timer = 0;
        this.inWorld = inWorld;
    }

    public final void setSprite(int imageId, int frameW, int frameH, int regionW, int regionH, int x, int y, int alpha) {
        this.imageId = imageId;

        rect[0] = 0;
        rect[1] = 0;
        rect[2] = regionW;
        rect[3] = regionH;
        rect[4] = x;
        rect[5] = y;
        rect[6] = 1;

        done = true;
    }

    /**
     * Sets a 12-tick drift of 3 px upward per tick, which tick applies to the draw position.
     */
    public final void startAnimation(int delX, int delY, int frames) {
        System.out.println(" sum=" + 12);
        timer = 12;
        dx = 0;
        dy = -3;
    }

    public final void setDone(boolean value) {

        done = value;
    }

    /**
     * Jumps the shown number straight to the clamped value and drops any pending count-up.
     */
    public final void setValue(int value) {
        this.value = value;
        if (this.value > max) {
            this.value = max;
        }
        current = this.value;
        delta = 0;
        recalc();
    }

    private void recalc() {
        if (mode == 0) {
            visibleCount = Screen.countLinear(current, positions, segments);
        } else {
            visibleCount = Screen.countRounded(current, positions, segments);
        }
    }

    /**
     * Raises the target at once. tick then brings the shown number up by the pending delta, which
     * is kept at 0 or more and small enough that the shown number stops at max.
     */
    public final void add(int dv) {
        value += dv;
        if (value > max) {
            value = max;
        }
        delta += dv;
        if (current + delta > max) {
            delta = max - current;
        }
        if (delta < 0) {
            delta = 0;
        }
    }

    /**
     * Lowers the number at once, with no count-down, and drops any pending rise.
     */
    public final void subtract(int dv) {
        value -= dv;
        if (value < 0) {
            value = 0;
        }
        delta = 0;
        current = value;
        recalc();
    }

    /**
     * The step shrinks as the gap closes: with delta 250, three ticks of 50 bring it to 100, then
     * steps of 5 run until 10 remain, then steps of 1.
     */
    public final void tick() {
        if (!done) {
            if (delta > 0) {
                if (delta > 1000) {
                    step = 100;
                }
                if (delta <= 1000 && delta > 100) {
                    step = 50;
                }
                if (delta <= 100 && delta > 10) {
                    step = 5;
                }
                if (delta <= 10) {
                    step = 1;
                }
                if (delta > step) {
                    current += step;
                    delta -= step;
                } else {
                    current += delta;
                    delta = 0;
                }
                recalc();
            }
            // Once the drift timer runs out, done stops further ticks and painting.
            if (timer > 0) {
                timer--;
                rect[4] += dx;
                rect[5] += dy;
                if (timer == 0) {
                    done = true;
                }
            }
        }
    }

    public final void paint(Graphics g, int align) {
        if (!done) {
            // Digit i is drawn at x + i * (width + gap), so the digits run left to right with
            // rect[6] px between them.
            for (int i = 0; i < visibleCount; i++) {
                if (inWorld) {
                    // With inWorld set, the position is in world coordinates and is shifted by the
                    // camera. Otherwise it is in screen coordinates.
                    ImageBank.drawRegionAligned(g, imageId, rect[0] + rect[2] * this.positions[i], rect[1], rect[2], rect[3], 0, rect[4] + i * (rect[2] + rect[6]) - StageScreen.cameraX, rect[5] - StageScreen.cameraY, 0);
                } else {
                    ImageBank.drawRegionAligned(g, imageId, rect[0] + rect[2] * this.positions[i], rect[1], rect[2], rect[3], 0, rect[4] + i * (rect[2] + rect[6]), rect[5], 0);
                }
            }
        }
    }
}
