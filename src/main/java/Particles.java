/*
 * Keeps up to 8 looping four-frame particles scattered over a rectangle. reset sets the count and
 * area and randomises every point; step advances each frame and moves a particle to a new random
 * spot after its last frame; paint draws each as an 18-px frame. reset must come before step or
 * paint, since both read config and points.
 */
import javax.microedition.lcdui.Graphics;

public final class Particles {

    public static Particles instance;
    private int[][] points;
    private int[] config;// 0 count; 1 x; 2 y; 3 spreadX; 4 spreadY
    private static int imageId;
    /**
     * Positive values count down to 0 and then turn the effect off; 0 makes step do nothing;
     * negative values keep it stepping until stop.
     */
    private int life;
    private boolean active;
    /**
     * 0 draws at screen coordinates; any other value subtracts the camera position.
     */
    private int mode;

    public Particles() {
    }

    public static void init(int version) {// 初始化粒子--版本版本并不影响初始化操作
        instance = new Particles();
        imageId = 80;
    }

    public final void start(int duration, int type) {
        active = true;
        life = duration;
        mode = type;
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        if (mode == 0) {
            for (int i = 0; i < config[0]; i++) {
                // Each point holds its frame (0..3), x and y; source x is frame * 18.
                ImageBank.drawRegionAligned(g, imageId, points[i][0] * 18, 0, 18, 18, 0, points[i][1], points[i][2], Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            for (int i = 0; i < config[0]; i++) {
                ImageBank.drawRegionAligned(g, imageId, points[i][0] * 18, 0, 18, 18, 0, points[i][1] - StageScreen.cameraX, points[i][2] - StageScreen.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    public final void stop() {
        active = false;
        life = 0;
    }

    public final void step() {
        if (life == 0) {
            return;
        }
        if (life > 0) {
            life--;
            if (life == 0) {
                active = false;
            }
        }
        for (int i = 0; i < config[0]; i++) {
            if (points[i][0] < 3) {
                points[i][0]++;
            } else {
                points[i][0] = 0;
                points[i][1] = config[1] + Screen.randomInt(config[3]);
                points[i][2] = config[2] + Screen.randomInt(config[4]);
            }
        }
    }

    /**
     * Moves the spawn area only; points already placed keep their position until they respawn.
     */
    public final void shift(int dx, int dy) {
        config[1] += dx;
        config[2] += dy;
    }

    public final void reset(int count, int x, int y, int spreadX, int spreadY) {
        points = null;
        points = new int[8][3];

        config = null;
        config = new int[5];

        for (int i = 0; i < 8; i++) {
            points[i][0] = 0;
        }

        if (count > 8) {
            // count is capped at the 8 allocated points, but all 8 are still randomised.
            count = 8;
        }

        config[0] = count;
        config[1] = x;
        config[2] = y;
        config[3] = spreadX;
        config[4] = spreadY;
        for (int i = 0; i < 8; i++) {
            points[i][0] = Screen.randomInt(4);
            points[i][1] = config[1] + Screen.randomInt(spreadX);
            points[i][2] = config[2] + Screen.randomInt(spreadY);
        }
    }
}
