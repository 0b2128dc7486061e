/*
 * Draws a wipe of black vertical bars that widen step by step. setup sizes the columns from the
 * given width and height, and each step call widens the earlier columns by one pixel. paint fills
 * the columns from the top edge, and isFinished reports when the steps run out. Only setup's width
 * and height arguments are read, and state stays 0, so every switch takes its first case.
 */
import javax.microedition.lcdui.Graphics;

public final class BarAnimation {
    private int[][] columns;
    private int startX;
    private int startY;
    private int barHeight;
    private int columnCount;
    private int columnWidth;
    private int maxSteps;
    private int step;
    private int state;
    public static BarAnimation instance;

    public final void setup(int unusedA, int unusedB, int unusedC, int width, int height, int unusedD) {
        this.state = 0;
        this.columns = null;
        switch (this.state) {
            case 0:
                this.startX = 0;
                this.startY = 0;
                this.barHeight = height;
                // There is one column per 18 pixels plus one, so a width of 240 gives 14 columns;
                // maxSteps of 17 means isFinished turns true after 17 step calls.
                this.columnCount = width / 18 + 1;
                this.columnWidth = 18;
                this.columns = new int[this.columnCount][1];
                this.maxSteps = this.columnWidth - 1;
                this.step = 0;
                break;
        }
    }

    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                graphics.setColor(0);
                for (int i = 0; i < this.columnCount; i++) {
                    graphics.fillRect(this.startX + this.columnWidth * i, this.startY, this.columns[i][0], this.barHeight);
                }
                break;
        }
    }

    public final void step() {
        switch (this.state) {
            case 0:
                if (this.step < this.maxSteps) {
                    // On step s only columns below s grow, so column i ends 16 - i pixels wide:
                    // column 0 reaches 16, column 13 reaches 3, and columns from 16 on stay at
                    // zero.
                    for (int i = 0; i < this.columnCount && i < this.step; i++) {
                        this.columns[i][0]++;
                    }
                    this.step++;
                    break;
                }
                break;
        }
    }

    public final boolean isFinished() {
        switch (this.state) {
            case 0:
                if (this.step >= this.maxSteps) {
                    return true;
                }
                break;
        }
        return false;
    }
}
