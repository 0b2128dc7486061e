/*
 * Application entry: it shows the menu canvas until startGame marks the game as started, after
 * which startApp shows the game canvas and restarts its thread. pauseApp and destroyApp reach the
 * game canvas only after the game has started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPro extends MIDlet {
	private MenuCanvas menuCanvas;
	private GameCanvas gameCanvas;
	public boolean started = false;

	public MainPro() {
		this.gameCanvas = new GameCanvas(this);
		this.menuCanvas = new MenuCanvas(this, this.gameCanvas);
	}

	public void startApp() {
		if (!this.started) {
			Display.getDisplay(this).setCurrent(this.menuCanvas);
		} else {
			Display.getDisplay(this).setCurrent(this.gameCanvas);
			this.gameCanvas.startThread();
		}

	}

	/**
	 * Sets started last, after init and the thread start, so later startApp calls resume the game
	 * instead of showing the menu.
	 */
	public final void startGame() {
		this.gameCanvas.init();
		this.gameCanvas.startThread();
		this.started = true;
	}

	public void pauseApp() {
		if (this.started) {
			this.gameCanvas.showPauseScreen();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (this.started) {
			this.gameCanvas.exitGame();
		}
	}
}
