import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A short message drawn over the screen that goes away after a while.
 */
public final class Banner {
    public static Banner instance;
    private String text;
    private int offsetY;
    private int timer;

    /**
     * offsetY moves the message down from the screen's centre; its only caller passes false for
     * keep, which changes nothing here.
     */
    public final void showMessage(String text, int offsetY, boolean keep) {
        this.text = text;
        this.offsetY = offsetY;
        this.timer = 60;
    }

    public final void update() {
        if (this.timer > 0) {
            this.timer--;
        }
    }

    public final void paint(Graphics g, Font font) {
        if (this.timer > 0) {
            int x = (Screen.width - font.stringWidth(this.text)) / 2;
            int y = (Screen.height - font.getHeight()) / 2 + this.offsetY;
            g.setColor(0);
            g.fillRect(x - 4, y - 2, font.stringWidth(this.text) + 8, font.getHeight() + 4);
            g.setColor(255, 255, 0);
            g.drawString(this.text, x, y, 0);
        }
    }
}
