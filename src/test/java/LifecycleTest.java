/*
 * Runs the real game thread between startApp and pauseApp and checks round time and head position,
 * then the release of the sound players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause and resume on the game's own thread, and the sounds. */
public class LifecycleTest extends GameTestSupport {

	@Test
	public void pausingFreezesTheRoundAndResumingGoesOn() throws Exception {
		play(1, 1);
		tap(LEFT);
		SnakeGame canvas = GloftSNAK.gameCanvas;
		int start = SnakeGame.elapsedTotal;
		GloftSNAK.instance.startApp();
		Thread.sleep(300);
		GloftSNAK.instance.pauseApp();
		// The 60 ms let a frame already under way finish before the values are read.
		Thread.sleep(60);
		int time = SnakeGame.elapsedTotal;
		int y = head().y;
		assertTrue(time > start);
		Thread.sleep(500);
		assertEquals(time, SnakeGame.elapsedTotal);
		assertEquals(y, head().y);
		GloftSNAK.instance.startApp();
		Thread.sleep(200);
		GloftSNAK.instance.pauseApp();
		Thread.sleep(60);
		// run() moves last to now on every pass, counted or not, so the first frame after the
		// pause measures about 20 ms, not the 500 ms.
		assertTrue("the pause is not counted", SnakeGame.elapsedTotal > time && SnakeGame.elapsedTotal - time < 450);
		assertTrue(head().y < y);
		assertEquals(2, SnakeGame.state);
		assertTrue(canvas == GloftSNAK.gameCanvas);
	}

	@Test
	public void soundsPlayOrStaySilentAndAreReleased() {
		SnakeGame.playSound(6);
		SnakeGame.playSound(7);
		SnakeGame.playSound(8);
		SnakeGame.releaseAllSounds();
		for (int i = 0; i < SnakeGame.players.length; i++)
			assertNull(SnakeGame.players[i]);
	}
}
