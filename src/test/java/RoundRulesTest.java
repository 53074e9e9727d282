/*
 * Starts world 1 from the menu, then forces each case by moving sprites or setting fields, and
 * runs 20 ms frames until update and touch settle it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Catching, goal and exit, deaths, enemies, speed-up, lives and the round's end. */
public class RoundRulesTest extends GameTestSupport {

	/**
	 * spawnCreature puts a new enemy at the old one's index, so element 0 still gives the live
	 * enemy after a replacement.
	 */
	static UnitGroup enemy() {
		return (UnitGroup) UnitGroup.groups.elementAt(0);
	}

	/** Food put in the player's way is caught: the snake grows and food comes back on an area. */
	@Test
	public void catchingFoodGrowsTheSnakeAndBringsFoodBack() {
		play(1, 1);
		tap(LEFT);
		// State 2 takes the kind 2 item out of touch, which acts only on state 0, so only the food
		// is caught.
		event(2).setState(2);
		GameEvent food = event(0);
		food.sprite.setPosition(head().x, head().y - 10);
		frames(3);
		assertEquals(1, SnakeGame.itemsEaten);
		assertEquals(4, UnitGroup.current.members.size());
		assertEquals(1, food.state);
		assertNotNull(UnitGroup.current.flashEffect);
		GameEvent spawner = event(10);
		assertTrue(((Hitbox) spawner.sprite.tag).taken);
		int foods = 0;
		// 60 frames are 1200 ms, past the flash's second and long enough for the spawner to put
		// food at its own spot.
		frames(60);
		for (int i = 0; i < GameEvent.instances.size(); i++) {
			GameEvent e = (GameEvent) GameEvent.instances.elementAt(i);
			if (e.kind == 0 && e.state == 0 && e.sprite.x == spawner.sprite.x && e.sprite.y == spawner.sprite.y)
				foods++;
		}
		assertEquals(1, foods);
		assertNull("the flash lasts a second", UnitGroup.current.flashEffect);
		assertNull("no idle area in an empty list", GameEvent.pickIdle(new java.util.Vector()));
	}

	@Test
	public void anEnemySwallowsWhatItCatches() {
		play(1, 1);
		tap(LEFT);
		GameEvent item = event(13);
		item.sprite.setPosition(enemy().leader.x, enemy().leader.y);
		int size = enemy().members.size();
		frames(1);
		assertEquals(4, item.state);
		assertEquals(enemy(), item.target);
		assertEquals(size + 1, enemy().members.size());
		assertEquals(0, SnakeGame.itemsEaten);
		// A state 4 item turns to state 2 once it is within 6 px of its target's leader on both
		// axes.
		frames(2);
		assertEquals(2, item.state);
	}

	@Test
	public void theExitOpensOnTheGoalAndLeadsToTheNextWorld() {
		play(1, 1);
		tap(LEFT);
		frames(1);
		assertFalse(SnakeGame.exitEvent.sprite.visible);
		SnakeGame.itemsEaten = SnakeGame.goal;
		// updateLevel sets the exit's visibility from goalsLeft at the start of a frame, so it can
		// lag one frame behind.
		frames(2);
		assertEquals(0, SnakeGame.goalsLeft);
		assertTrue(SnakeGame.exitEvent.sprite.visible);
		UnitGroup.groups.removeAllElements();
		head().setPosition(SnakeGame.exitEvent.sprite.x, SnakeGame.exitEvent.sprite.y + 30);
		until(14, 300);
		assertTrue(SnakeGame.levelCleared);
		assertEquals(3, SnakeGame.remainingLives);
		tap(FIRE);
		assertEquals(2, SnakeGame.world);
		assertEquals(2, SnakeGame.savedWorld);
		assertEquals(2, SnakeGame.state);
		assertEquals(2, SnakeGame.difficulty);
	}

	/** A wall kills: the snake dissolves, particles fly out, a life is lost and the level is replayed. */
	@Test
	public void aWallEndsTheRoundAndTheLevelIsReplayed() {
		play(1, 1);
		UnitGroup.groups.removeAllElements();
		tap(LEFT);
		boolean flew = false;
		for (int i = 0; i < 1000 && SnakeGame.state == 2; i++) {
			frames(1);
			flew |= SnakeGame.particles != null && SnakeGame.particles.size() == 8;
		}
		assertTrue(flew);
		assertEquals(14, SnakeGame.state);
		assertEquals(3, SnakeGame.endReason);
		assertEquals(0, UnitGroup.current.members.size());
		// Entering state 14 without clearing takes 3 lives to 2; FIRE with lives left reloads the
		// same world, and loadLevel resets endReason.
		assertEquals(2, SnakeGame.remainingLives);
		tap(FIRE);
		assertEquals(2, SnakeGame.state);
		assertEquals(1, SnakeGame.world);
		assertEquals(0, SnakeGame.endReason);
	}

	@Test
	public void turningIntoTheOwnTailKills() {
		play(1, 4);
		UnitGroup.groups.removeAllElements();
		tap(LEFT);
		frames(40);
		// In mode 4 each RIGHT tap turns 45 degrees, so four make 180 and point the head back
		// along its tail.
		for (int i = 0; i < 4; i++)
			tap(RIGHT);
		frames(30);
		assertEquals(4, SnakeGame.endReason);
		assertEquals(1, SnakeGame.crashed);
	}

	@Test
	public void anExplodingBombKillsThePlayerAndEnemies() {
		play(1, 1);
		tap(LEFT);
		GameEvent bomb = event(1);
		for (int i = 0; i < 200 && bomb.state != 5; i++)
			frames(1);
		assertEquals(5, bomb.state);
		// Only a bomb in state 5 hurts; an enemy whose leader touches it is sent to beginMove.
		bomb.sprite.setPosition(enemy().leader.x, enemy().leader.y);
		frames(1);
		assertEquals(1, enemy().stage.phase);
		bomb.sprite.setPosition(head().x, head().y);
		frames(1);
		assertEquals(2, SnakeGame.endReason);
		assertEquals(1, SnakeGame.crashed);
	}

	/** A dead enemy plays its death animation, then a new one takes its place and waits 2 s. */
	@Test
	public void aDeadEnemyIsReplaced() {
		play(1, 1);
		tap(LEFT);
		UnitGroup old = enemy();
		old.beginMove();
		for (int i = 0; i < 200 && old.stage.phase < 2; i++)
			frames(1);
		assertEquals(2, old.stage.phase);
		assertFalse(old.leader.visible);
		int frame = old.stage.deathFrame;
		frames(20);
		assertTrue(old.stage.deathFrame > frame);
		for (int i = 0; i < 200 && enemy() == old; i++)
			frames(1);
		UnitGroup fresh = enemy();
		assertTrue(fresh != old);
		assertEquals(2000, fresh.stage.delay);
		int x = fresh.leader.x;
		// 50 frames are 1000 ms of the 2000 ms wait, so the leader stays put; 60 more make 2200
		// ms.
		frames(50);
		assertEquals(x, fresh.leader.x);
		frames(60);
		assertEquals(0, fresh.stage.delay);
		assertTrue(fresh.leader.x != x);
	}

	@Test
	public void anEnemyOutFirstLosesTheRound() {
		play(1, 1);
		tap(LEFT);
		SnakeGame.goalsLeft = 0;
		for (int i = 0; i < GameEvent.instances.size(); i++)
			((GameEvent) GameEvent.instances.elementAt(i)).setState(2);
		head().setPosition(40, 280);
		enemy().leader.setPosition(SnakeGame.exitEvent.sprite.x, SnakeGame.exitEvent.sprite.y + 20);
		enemy().leader.setAngle(270);
		until(14, 200);
		assertEquals(1, SnakeGame.endReason);
		assertFalse(SnakeGame.levelCleared);
	}

	/** Every 20 s of play the snakes speed up; a kind 11 item that fades out slows them down. */
	@Test
	public void theSpeedUpAndItsReset() {
		play(1, 1);
		tap(LEFT);
		frames(1);
		long base = UnitGroup.current.baseSpeed;
		assertEquals(base, enemy().baseSpeed);
		// The next frame adds 20 ms, making the gap 20010 ms and passing the 20000 ms check.
		SnakeGame.lastSpeedUp = SnakeGame.elapsedTotal - 19990;
		frames(1);
		assertEquals(1, SnakeGame.speedStep);
		// difficulty is difficultyBase 1 plus speedStep 1; the speed handed to setBaseSpeed rises
		// from 96 + 32 = 128 to 96 + 64 = 160.
		assertEquals(2, SnakeGame.difficulty);
		assertNotNull(UnitGroup.current.trailEffect);
		frames(1);
		assertTrue(UnitGroup.current.baseSpeed > base);
		assertEquals(UnitGroup.current.baseSpeed, enemy().baseSpeed);
		event(11).sprite.setAlpha(11);
		frames(31);
		assertEquals(1, SnakeGame.difficulty);
		assertEquals(base, UnitGroup.current.baseSpeed);
	}

	/** Items of kinds 2 and 3 fading on an odd world cost a life; at none left the game ends. */
	@Test
	public void livesRunOutAndTheGameEnds() {
		play(1, 1);
		tap(LEFT);
		SnakeGame.remainingLives = 1;
		event(3).sprite.setAlpha(31);
		frames(41);
		assertEquals(0, SnakeGame.remainingLives);
		// updateLevel asks for state 14 once lives are 0, and the next update enters it; update
		// takes a life only while some remain, so lives stay 0.
		frames(1);
		assertEquals(14, SnakeGame.state);
		tap(FIRE);
		// FIRE with no lives only records state 1, so one more frame is needed for update to
		// switch to the menu.
		frames(1);
		assertEquals(1, SnakeGame.state);
	}
}
