/*
 * Uses the live game thread: key presses set tapped bits that its next frame consumes, and name
 * order runs the exit before the restart that reads its record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu's Exit ends the MIDlet and saves the record; the next start reads it back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends GameTestSupport {

	/**
	 * keyReleased clears only the held bit; the tapped bit lasts until a frame on the game thread
	 * clears it.
	 */
	static void press(SnakeGame game, int keyCode) throws InterruptedException {
		game.keyPressed(keyCode);
		game.keyReleased(keyCode);
		Thread.sleep(100);
	}

	@Test
	public void a_exitFromTheMenuEndsTheMidletAndSavesTheRecord() throws Exception {
		SnakeGame game = GloftSNAK.gameCanvas;
		SnakeGame.savedWorld = 2;
		GloftSNAK.instance.startApp();
		// Key 8 is in the down mask and key 5 in the fire mask: two downs reach CONTROLS, and two
		// fires turn mode 1 into 3.
		press(game, Canvas.KEY_NUM8);
		press(game, Canvas.KEY_NUM8);
		press(game, Canvas.KEY_NUM5);
		press(game, Canvas.KEY_NUM5);
		assertEquals(3, SnakeGame.controlMode);
		press(game, Canvas.KEY_NUM8);
		press(game, Canvas.KEY_NUM5);
		assertNull(GloftSNAK.gameCanvas);
		SnakeGame.setNextState(2);
		Thread.sleep(100);
		assertEquals("the game thread has ended", 1, SnakeGame.state);
		RecordStore store = RecordStore.openRecordStore("snake", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(2, record[0]);
		assertEquals(3, record[1]);
	}

	@Test
	public void b_theNextStartReadsTheRecord() throws Exception {
		SnakeGame.savedWorld = 1;
		SnakeGame.controlMode = 1;
		// run() sets state 1 only after reading the record, so waiting for 1 from 0 waits for that
		// read.
		SnakeGame.state = SnakeGame.nextState = SnakeGame.menuCursor = 0;
		GloftSNAK.instance.startApp();
		for (int i = 0; i < 100 && SnakeGame.state != 1; i++)
			Thread.sleep(50);
		assertEquals(3, SnakeGame.controlMode);
		press(GloftSNAK.gameCanvas, Canvas.KEY_NUM5);
		assertEquals(2, SnakeGame.world);
		assertTrue(SnakeGame.openField);
		GloftSNAK.instance.pauseApp();
	}
}
