import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menu, a level loaded and waiting, steering in the four modes, wrapping, movers. */
public class StartAndPlayTest extends GameTestSupport {

	@Test
	public void menuIsDrawnWithTheFontsGlyphs() {
		SnakeGame.setNextState(1);
		frames(1);
		Image image = Image.createImage(240, 320);
		GloftSNAK.gameCanvas.paint(image.getGraphics());
		int[] row = new int[240 * 40];
		image.getRGB(row, 0, 240, 0, 100, 240, 40);
		int lit = 0;
		for (int i = 0; i < row.length; i++)
			if ((row[i] & 0xFFFFFF) != 0)
				lit++;
		assertTrue("the first item is drawn", lit > 50);
		assertEquals(95, SnakeGame.sprites[0].mapCount);
	}

	/** The widest line sets an anchored text's width; palette code 5 and a cleared image cache draw on. */
	@Test
	public void textOfSeveralLinesAndFramesWithoutCachedImages() {
		SpriteFont font = SnakeGame.sprites[0];
		font.drawText(screen, "WWW", 120, 100, 1);
		int wide = SpriteFont.measuredWidth;
		font.drawText(screen, "WWW\nW", 120, 100, 1);
		assertEquals(wide, SpriteFont.measuredWidth);
		font.drawText(screen, "\u0001\u0005W", 120, 100, 0);
		assertTrue(font.currentPalette < font.maxPaletteSize);
		SnakeGame.sprites[38].clearImages(0);
		SnakeGame.sprites[38].drawFrame(screen, 0, 120, 160, 0);
	}

	@Test
	public void controlsCycleThroughTheFourModes() {
		SnakeGame.setNextState(1);
		frames(1);
		SnakeGame.controlMode = 4;
		SnakeGame.menuCursor = 0;
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		assertEquals(1, SnakeGame.controlMode);
		tap(FIRE);
		assertEquals(2, SnakeGame.controlMode);
		assertEquals(1, SnakeGame.state);
	}

	@Test
	public void playLoadsWorldOneAndWaitsForATurnKey() {
		play(1, 1);
		assertEquals(2, SnakeGame.state);
		assertEquals(15, SnakeGame.mapCols);
		assertEquals(30, SnakeGame.tileAt(0, 0));
		assertEquals(0, SnakeGame.tileAt(120 << 8, 200 << 8));
		assertEquals(30, SnakeGame.tileAt(-1 << 8, 200 << 8));
		assertNotNull(SnakeGame.exitEvent);
		assertEquals(1, UnitGroup.groups.size());
		int y = head().y;
		frames(20);
		tap(UP); // not a turn key in mode 1
		frames(5);
		assertEquals(0, SnakeGame.gameMode);
		assertEquals(y, head().y);
		tap(LEFT);
		frames(10);
		assertEquals(1, SnakeGame.gameMode);
		assertTrue(head().y < y);
		assertTrue(((UnitGroup) UnitGroup.groups.elementAt(0)).leader.movement.moving);
	}

	@Test
	public void modeOneTurnsWhileHeld() {
		play(1, 1);
		tap(RIGHT);
		SnakeGame.keysDown = LEFT;
		frames(5);
		SnakeGame.keysDown = 0;
		assertEquals(240, head().angle);
		frames(5);
		assertEquals(240, head().angle);
	}

	@Test
	public void modeTwoTurnsToTheFourDirections() {
		play(1, 2);
		tap(LEFT);
		assertEquals(180, head().angle);
		tap(DOWN);
		assertEquals("queued until the snake has moved on", 180, head().angle);
		frames(20);
		assertEquals(90, head().angle);
		tap(UP); // no reverse
		frames(20);
		assertEquals(90, head().angle);
	}

	@Test
	public void modesThreeAndFourTurnByQuartersAndEighths() {
		play(1, 3);
		tap(LEFT);
		assertEquals(180, head().angle);
		tap(RIGHT);
		frames(20);
		assertEquals(270, head().angle);
		play(1, 4);
		tap(RIGHT);
		assertEquals(315, head().angle);
		tap(LEFT);
		assertEquals(270, head().angle);
	}

	@Test
	public void theTailFollowsTheHead() {
		play(1, 1);
		tap(LEFT);
		frames(80);
		assertEquals("grown by the item on the way", 4, UnitGroup.current.members.size());
		Unit previous = head();
		for (int i = 0; i < UnitGroup.current.members.size(); i++) {
			Unit unit = (Unit) UnitGroup.current.members.elementAt(i);
			assertEquals(head().x, unit.x);
			int gap = unit.y - previous.y;
			assertTrue("gap " + gap, gap >= 11 && gap <= 14);
			previous = unit;
		}
	}

	@Test
	public void theOpenFieldWrapsAtTheEdges() {
		play(2, 1);
		assertTrue(SnakeGame.openField);
		GameEvent.instances.removeAllElements();
		UnitGroup.groups.removeAllElements();
		tap(LEFT);
		int lowest = head().y;
		for (int i = 0; i < 400 && head().y <= lowest; i++) {
			lowest = head().y;
			frames(1);
		}
		assertTrue("wrapped from " + lowest + " to " + head().y, lowest < 0 && head().y > 300);
		assertEquals(2, SnakeGame.state);
	}

	@Test
	public void moversMoveAndTurnOnTurnTiles() {
		play(1, 1);
		GameEvent mover = event(12);
		int x = mover.sprite.x;
		frames(10);
		assertTrue(mover.sprite.x > x);
		frames(100);
		assertEquals(180, mover.sprite.angle);
		assertFalse(SnakeGame.isOffscreen(mover.sprite));
	}

	@Test
	public void afterTheLastWorldComesWorldOne() {
		play(3, 1);
		assertEquals(1, SnakeGame.world);
		assertEquals(15, SnakeGame.mapCols);
	}

	@Test
	public void anglesForAnyDegreeAndMissingSprites() {
		assertEquals(-SnakeGame.sineScale, SnakeGame.sinDeg(-90));
		assertEquals(SnakeGame.sinDeg(30), SnakeGame.sinDeg(750));
		assertEquals(0, SnakeGame.cosDeg(450));
		assertEquals(-90, SnakeGame.atan2Deg(-5, 0));
		assertEquals(180, SnakeGame.atan2Deg(0, -3));
		assertEquals(45, SnakeGame.atan2Deg(2, 2));
		assertEquals(60, SnakeGame.acosDeg(0.5));
		assertEquals(4, SnakeGame.randomRange(4, 4));
		assertNull(SnakeGame.loadSpriteOrNull(7, true));
	}
}
