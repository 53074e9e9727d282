/*
 * Runs the MIDlet lifecycle around one shared SnakeGame canvas. The first startApp creates the
 * canvas, makes it current and runs it on a new thread, and later calls resume it and show it
 * again. pauseApp hides it, and destroyApp releases sounds, saves the record and clears the
 * display before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSNAK extends MIDlet {
	public static GloftSNAK instance;

	public static SnakeGame gameCanvas = null;

	public static Display display = null;

	public GloftSNAK() {
		instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		if (gameCanvas == null) {
			gameCanvas = new SnakeGame();
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		} else {
			gameCanvas.showNotify();
			// setting the canvas that is already current would hide it again
			if (display.getCurrent() != gameCanvas)
				display.setCurrent(gameCanvas);
		}
	}

	public final void pauseApp() {
		gameCanvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) {
		SnakeGame.releaseAllSounds();
		SnakeGame.saveRecord(true);
		Display.getDisplay(this).setCurrent(null);
		gameCanvas = null;
		super.notifyDestroyed();
	}
}
