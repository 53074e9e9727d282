import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, then holds its game thread (pauseApp)
 * so that each test runs the game's frames itself: update, then paint, as the loop does.
 */
public abstract class GameTestSupport {
	/**
	 * These are the same bits that SnakeGame.keyBit gives.
	 */
	static final int UP = 1 << 10, DOWN = 1 << 11, LEFT = 1 << 12, RIGHT = 1 << 13, FIRE = 1 << 14;

	static Graphics screen;

	@BeforeClass
	public static void startEmulator() throws Exception {
		// The emulator is started once per JVM; later test classes reuse the running MIDlet.
		if (GloftSNAK.gameCanvas == null)
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GloftSNAK" });
		// This waits up to 5 s for run to reach the menu.
		for (int i = 0; i < 100 && SnakeGame.state != 1; i++)
			Thread.sleep(50);
		// The sleep lets a frame already running finish before tests drive update themselves.
		GloftSNAK.instance.pauseApp();
		Thread.sleep(100);
		screen = Image.createImage(240, 320).getGraphics();
	}

	/** n frames of 20 ms. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// A fixed 20 ms keeps times exact: 50 frames are 1 s.
			SnakeGame.frameDelta = 20;
			SnakeGame.update();
			GloftSNAK.gameCanvas.paint(screen);
		}
	}

	/** Taps the keys of the mask for one frame. */
	static void tap(int keys) {
		// The mask is assigned, not ORed; update clears it at the end of the frame.
		SnakeGame.keysTapped = keys;
		frames(1);
	}

	/** Plays a world from the menu with a control mode. */
	static void play(int world, int controls) {
		SnakeGame.setNextState(1);
		// One frame applies the menu state before the settings are changed.
		frames(1);
		SnakeGame.savedWorld = world;
		SnakeGame.controlMode = controls;
		SnakeGame.menuCursor = 0;
		tap(FIRE);
	}

	static Unit head() {
		return UnitGroup.current.leader;
	}

	static GameEvent event(int kind) {
		for (int i = 0; i < GameEvent.instances.size(); i++) {
			GameEvent e = (GameEvent) GameEvent.instances.elementAt(i);
			if (e.kind == kind)
				return e;
		}
		return null;
	}

	/** Runs frames until the state is reached, at most n. */
	static void until(int state, int n) {
		for (int i = 0; i < n && SnakeGame.state != state; i++)
			frames(1);
	}
}
