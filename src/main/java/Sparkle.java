/*
 * Draws bursts of up to 8 sparkles, each made of 7 points that move outward on a circle. configure
 * allocates the slots and builds a full-circle sine table from the quarter table; spawn fills a
 * free slot with random angles and small radii; update grows each radius by 3 per tick for 6 ticks
 * and then frees the slot. paint draws each point as a 5x5 image region. configure must run before
 * the other methods, because they read the arrays it allocates.
 */
import javax.microedition.lcdui.Graphics;

public final class Sparkle {

    public static Sparkle instance;
    private int imageId;
    private int count;
    private int[][] particles;
    private int pointsPerParticle;
    private int[] sinTable;
    private int baseIndex;
    private int[] quarterSin;

    public Sparkle() {
        quarterSin = new int[]{0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
    }

    public final void configure(int info, int state, int imageSlot) {
        pointsPerParticle = 7;
        baseIndex = 5;
        // Row layout: 0 active, 1 and 2 centre, 3 ticks left, 4 growth, then 4 ints per point at 5
        // + 4i (angle, radius, x, y), so 5 + 28 = 33 ints.
        particles = new int[8][baseIndex + 4 * pointsPerParticle];
        count = 8;
        sinTable = new int[361];

        imageId = 83;

        // The quarter table is mirrored into the other three quadrants: sinTable[90] = 4096,
        // sinTable[180] = 0 and sinTable[270] = -4096.
        for (int i = 0; i < 90; i++) {
            sinTable[i] = quarterSin[i];
            sinTable[i + 90] = quarterSin[90 - i];
            sinTable[i + 180] = -quarterSin[i];
            sinTable[i + 270] = -quarterSin[90 - i];
        }
    }


    public final void spawn(int x, int y, int minRadius, int maxRadius) {
        // If no slot is free, the spawn is dropped.
        int slot = Screen.findFreeSlot(particles, count);
        if (slot >= 0) {
            particles[slot][0] = 1;// active
            particles[slot][1] = x;// cx
            particles[slot][2] = y;// cy
            particles[slot][3] = 6;// life counter
            particles[slot][4] = 3;// growth speed

            for (int i = 0; i < pointsPerParticle; i++) {
                particles[slot][baseIndex + (i << 2)] = minRadius + Screen.randomInt(maxRadius - minRadius);// angle
                particles[slot][baseIndex + (i << 2) + 1] = Screen.randomInt(8);// radius

                computePoint(slot, i);
            }
        }
    }

    public final void clearAll() {
        for (int i = 0; i < count; i++) {
            particles[i][0] = 0;
        }
    }

    // places point i of a particle on its circle, using the fixed-point (x4096) sine table
    private void computePoint(int idx, int i) {
        int cx = particles[idx][1];
        int radius = particles[idx][baseIndex + (i << 2) + 1];
        int angle = particles[idx][baseIndex + (i << 2)];
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 360) {
            angle -= 360;
        }
        // The x coordinate needs cos(angle) = sin(90 - angle), so angles above 90 are moved down
        // by 360 to keep the index in 0..360; angle 180 becomes -180, index 270, value -4096, so x
        // = cx - radius.
        if (angle > 90) {
            angle -= 360;
        }

        // The shift by 12 divides by 4096; radius 6 at angle 0 gives x = cx + 6.
        particles[idx][baseIndex + (i << 2) + 2] = cx + (radius * sinTable[90 - angle] >> 12);

        int cy = particles[idx][2];
        radius = particles[idx][baseIndex + (i << 2) + 1];
        angle = particles[idx][baseIndex + (i << 2)];
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 360) {
            angle -= 360;
        }
        // y uses the sine directly, so with lcdui's downward y axis, angles from 0 to 180 move
        // points down.
        particles[idx][baseIndex + (i << 2) + 3] = cy + (radius * sinTable[angle] >> 12);
    }

    public final void paint(Graphics g) {
        for (int idx = 0; idx < count; idx++) {
            if (particles[idx][0] == 1) {
                int j = 0;

                while (j < pointsPerParticle) {
                    ImageBank.drawRegionAligned(g, imageId, 28, 0, 5, 5, 0, particles[idx][baseIndex + (j << 2) + 2], particles[idx][baseIndex + (j << 2) + 3], Graphics.HCENTER | Graphics.VCENTER);
                    ++j;
                }
            }
        }

    }

    /**
     * A slot with 6 ticks left grows each radius by 18 in total, then is freed on the seventh
     * call.
     */
    public final void update() {
        for (int idx = 0; idx < count; idx++) {
            if (particles[idx][0] == 1) {
                if (particles[idx][3] != 0) {
                    for (int j = 0; j < pointsPerParticle; j++) {
                        particles[idx][baseIndex + (j << 2) + 1] += particles[idx][4];
                        computePoint(idx, j);
                    }
                    particles[idx][3]--;
                } else {
                    particles[idx][0] = 0;
                }
            }
        }
    }
}
