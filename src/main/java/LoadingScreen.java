/*
 * Shows a loading screen while a worker thread switches the game's scene. start resets the
 * progress, and update animates a bar that fills, then a strip from image 130 that moves along it.
 * The thread launched from update calls changeScene and then clears the static loading flag.
 * isFinished turns true only when the animation is in phase 2 and the thread has cleared that
 * flag.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Runnable {
    private GameCanvas game;
    private String loadingText;
    private int phase;
    private int scrollX;
    private int barWidth;
    private int barY;
    private int tickCounter;
    private int frame;
    private static boolean loading = false;
    public static byte sceneId;
    private int sceneArg;

    public LoadingScreen(GameCanvas game) {
        this.loadingText = "\u8f7d\u5165\u4e2d...";
        this.game = game;
        // barY is fixed here from Screen.height, so the screen size must be set before
        // construction.
        this.barY = Screen.height - 12;
    }

    public final void start(byte sceneId, int sceneArg) {
        loading = true;
        ImageBank.loadImage(130, 21);
        LoadingScreen.sceneId = sceneId;
        this.sceneArg = sceneArg;
        this.phase = 0;
        this.barWidth = 0;
        this.scrollX = 0;
    }

    /**
     * Unloads image 130, which start loads.
     */
    public static void release() {
        ImageBank.unloadImage(130);
    }

    public final void update() {
        // tickCounter alternates between 0 and 1, so frame moves on every second update and cycles
        // 0 to 3, selecting which 24-pixel-wide cell of image 130 paint draws.
        if (this.tickCounter <= 0) {
            this.tickCounter++;
        } else {
            this.tickCounter = 0;
            if (this.frame < 3) {
                this.frame++;
            } else {
                this.frame = 0;
            }
        }
        if (this.phase == 0) {
            // barWidth is 8 only on the second update after start (0 + 8), so the worker thread
            // starts once. If Screen.width is 8 or less, phase 1 begins before this check and no
            // thread starts.
            if (this.barWidth == 8) {
                new Thread(this).start();
            }
            if (this.barWidth < Screen.width) {
                this.barWidth += 8;
            }
            if (this.barWidth >= Screen.width) {
                this.barWidth = Screen.width;
                this.phase = 1;
                return;
            }
        } else if (this.phase == 1) {
            // With Screen.width 240, phase 0 fills the bar in 30 updates, then scrollX runs 0, 8
            // and on up to 216 over 27 updates before phase 2, where the bar is cut to 216.
            if (this.scrollX < Screen.width - 24) {
                this.scrollX += 8;
            }
            if (this.scrollX >= Screen.width - 24) {
                this.barWidth = Screen.width - 24;
                this.phase = 2;
            }
        }
    }

    public final boolean isFinished() {
        if (this.phase == 2 && !loading) {
            return true;
        }
        return false;
    }

    public final void run() {
        this.game.changeScene(sceneId, false, this.sceneArg, 0);
        loading = false;
    }

    public final void paint(Graphics graphics, Font font) {
        ImageBank.fillScreen(graphics, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(0, this.barY, Screen.width, 7);
        graphics.setColor(128, 255, 255);
        graphics.fillRect(0, this.barY + 1, this.barWidth, 6);
        graphics.setColor(0, 128, 0);
        if (this.phase == 0) {
            graphics.drawString(this.loadingText, (Screen.width - font.stringWidth(this.loadingText)) / 2, this.barY - font.getHeight() - 20, 0);
        }
        if (this.phase > 0) {
            ImageBank.drawRegionAligned(graphics, 130, this.frame * 24, 0, 24, 32, 0, this.scrollX, this.barY - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
