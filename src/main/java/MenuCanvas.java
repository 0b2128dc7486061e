/*
 * A black screen that hands over to the game: showNotify queues run on the display's event thread,
 * and run starts the game and makes the game canvas current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: once shown it hands over to the game, which then becomes current.
 */
public final class MenuCanvas extends Canvas implements Runnable {
    private MainPro midlet;
    private GameCanvas game;

    public MenuCanvas(MainPro midlet, GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected final void showNotify() {
        // callSerially runs this only after pending repaints are serviced.
        Display.getDisplay(this.midlet).callSerially(this);
    }

    public final void run() {
        // showNotify may fire again, so this skips everything once started is true.
        if (!this.midlet.started) {
            this.midlet.startGame();
            Display.getDisplay(this.midlet).setCurrent(this.game);
        }
    }
}
