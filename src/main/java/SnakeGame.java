import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: a 20 ms frame loop, the menu, the levels and the rules of a round. States: 1
 * menu, 2 a level in play, 14 the end of a round.
 */
public final class SnakeGame extends Canvas implements Runnable {
	/**
	 * Indexed by resource id: slots 0..38, loaded by loadSpriteOrNull from "/spr<id>.bin".
	 */
	public static SpriteFont[] sprites = new SpriteFont[39];

	public static SpriteFont effectSheet;

	public static SpriteFont hudFont;

	public static Graphics graphics;

	public static int state;

	public static int nextState;

	private boolean hidden;

	// time
	public static int frameDelta;

	public static int elapsedTotal;

	public static long playStart;

	public static long hintFrameTime;

	public static int hintFrame;

	// keys, one bit a key: 0-9 the number keys, 10 up, 11 down, 12 left, 13 right, 14 fire
	public static int keysDown;

	public static int keysTapped;

	// menu and record
	public static int controlMode = 1;

	public static int menuCursor;

	public static boolean practiceMode;

	public static int world = 1;

	public static int savedWorld = 1;

	// level
	public static byte[] map;

	public static int mapCols;

	public static int mapRows;

	public static boolean openField;

	public static int scrollY;

	public static GameEvent exitEvent;

	public static Vector particles;

	public static Vector playerGroup;

	public static int[][] paletteGroups = { { 0, 1, 2 }, { 3, 4, 5 } };

	// round
	public static int gameMode;

	public static int crashed;

	public static int crashPending;

	public static int endReason;

	public static boolean levelCleared;

	public static boolean firstFrame;

	public static int remainingLives;

	public static int itemsEaten;

	public static int goal;

	public static int goalsLeft;

	public static int foodCount;

	public static int moverCount;

	public static int turnStep;

	public static int difficulty;

	public static int difficultyBase;

	public static int speedStep;

	public static long lastSpeedUp;

	// maths
	public static int sineScale = 1 << 14;

	/**
	 * One entry per whole degree, scaled by sineScale: sin 30 is stored as 8192.
	 */
	private static int[] sine = new int[360];

	private static Random random = new Random();

	public static Player[] players = new Player[9];

	static {
		// Adding 0.5 before floor rounds to the nearest integer, so sin 90 is exactly 16384.
		for (int i = 0; i < 360; i++)
			sine[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * sineScale + 0.5);
	}

	public SnakeGame() {
		setFullScreenMode(true);
	}

	/**
	 * Loads the resources, then runs one frame every 20 ms while this is the MIDlet's canvas; the
	 * time spent hidden is not counted.
	 */
	public void run() {
		SpriteFont.allocScratch();
		for (int i = 0; i < 7; i++)
			loadSpriteOrNull(i, true);
		loadSpriteOrNull(38, true);
		// Sheet 6 was loaded by the loop above; effectSheet must not be read before this.
		effectSheet = sprites[6];
		// the menu font's map: 95 buckets, character c in bucket c % 95, its glyph frame c - 30
		int[] charMap = new int[191];
		// The length is 191, one count plus 95 pairs. Each c in 32..126 gets its own bucket: 'A',
		// 65, sits at indices 131 and 132 with frame 35.
		charMap[0] = 95;
		for (int c = 32; c < 127; c++) {
			charMap[1 + c % 95 * 2] = c;
			charMap[2 + c % 95 * 2] = c - 30;
		}
		sprites[0].setMap(charMap, charMap.length);
		hudFont = new SpriteFont(-1);
		hudFont.renderer = new Sprite();
		hudFont.renderer.load("/hud.fnt");
		hudFont.renderer.outline = true;
		try {
			// Record 1 holds the world reached, then the control mode, one byte each; saveRecord
			// writes it.
			RecordStore store = RecordStore.openRecordStore("snake", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				savedWorld = record[0];
				controlMode = record[1];
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// no record: world 1, controls 1
		}
		state = nextState = 1;
		long last = System.currentTimeMillis();
		// The loop ends once this is no longer the MIDlet's canvas; ExitTest waits for this after
		// Exit.
		while (GloftSNAK.gameCanvas == this) {
			long now = System.currentTimeMillis();
			if (!hidden) {
				frameDelta = (int) (now - last);
				update();
				repaint();
				serviceRepaints();
			}
			// last also moves on while the canvas is hidden, so the first frame after a pause
			// counts about 20 ms, not the whole pause.
			last = now;
			try {
				// This sleeps for the rest of the 20 ms: a 7 ms frame sleeps 13. It sleeps at
				// least 1 ms, so an overrun frame still yields.
				Thread.sleep(Math.max(1L, 20L - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void showNotify() {
		hidden = false;
	}

	public void hideNotify() {
		hidden = true;
	}

	public static void setNextState(int s) {
		nextState = s;
	}

	/** One frame: the menu, the level or the round's end; the keys tapped are then cleared. */
	public static void update() {
		// A state change takes effect at the start of a frame. Only entering 14 with lives left
		// and the level not cleared takes a life, once.
		if (nextState != state) {
			state = nextState;
			// a lost round costs a life
			if (state == 14 && !levelCleared && remainingLives > 0)
				remainingLives--;
		}
		if (state == 1)
			updateMenu();
		else if (state == 2)
			updateLevel();
		else if (state == 14 && isKeyTapped(16416)) {
			if (levelCleared) {
				// loadLevel may reset world to 1 past the last world, so savedWorld is copied
				// after the load.
				world++;
				loadLevel();
				if (!practiceMode)
					savedWorld = world;
			} else if (remainingLives > 0)
				loadLevel();
			else
				setNextState(1);
		}
		// Taps last exactly one frame; keyPressed sets them again between frames.
		keysTapped = 0;
	}

	private static void updateMenu() {
		// 1028 is 1024 + 4, so up or key 2.
		if (isKeyTapped(1028))
			menuCursor = (menuCursor + 3) % 4;
		else if (isKeyTapped(2304))
			menuCursor = (menuCursor + 1) % 4;
		else if (isKeyTapped(16416)) {
			if (menuCursor == 2)
				controlMode = controlMode % 4 + 1;
			else if (menuCursor == 3)
				GloftSNAK.instance.destroyApp(true);
			else {
				practiceMode = menuCursor == 1;
				// Practice always starts at world 1 and never advances savedWorld.
				world = practiceMode ? 1 : savedWorld;
				remainingLives = 3;
				loadLevel();
			}
		}
	}

	private static void updateLevel() {
		// Play time counts only in gameMode 1; the tests show that follows the first turn key.
		if (gameMode == 1)
			elapsedTotal += frameDelta;
		// the exit shows once every goal is met
		if (exitEvent != null)
			exitEvent.sprite.visible = goalsLeft <= 0;
		Vector events = GameEvent.instances;
		// size() is read on every pass: touch may append a spawner, which is then updated in this
		// same frame.
		for (int i = 0; i < events.size(); i++) {
			GameEvent event = (GameEvent) events.elementAt(i);
			if (event.sprite == null)
				continue;
			event.update();
			// An item in state 4 trails the swallowing group; once within 6 px of its leader it
			// goes to state 2.
			if (event.state == 4 && Math.abs(event.sprite.x - event.target.leader.x) <= 6
					&& Math.abs(event.sprite.y - event.target.leader.y) <= 6)
				event.setState(2);
			touch(event, UnitGroup.current);
			for (int n = 0; n < UnitGroup.groups.size(); n++)
				touch(event, (UnitGroup) UnitGroup.groups.elementAt(n));
		}
		UnitGroup.stepAll();
		UnitGroup.tickAll();
		// The flag is cleared first, so beginMove runs once per crash, after the groups have
		// stepped.
		if (crashPending == 1) {
			crashPending = 0;
			UnitGroup.current.beginMove();
		}
		if (particles != null)
			for (int i = particles.size() - 1; i >= 0; i--) {
				Unit particle = (Unit) particles.elementAt(i);
				particle.update();
				if (isOffscreen(particle))
					particles.removeElementAt(i);
			}
		if (UnitGroup.current.stage.phase == 3 || remainingLives <= 0)
			setNextState(14);
		// every 20 s of play the snakes speed up; a zero lastSpeedUp starts the count
		if (gameMode == 1 && crashed == 0) {
			// A zero lastSpeedUp means not yet started. Example: with a base of 1, after 20000 ms
			// the difficulty becomes 2.
			if (lastSpeedUp == 0L)
				lastSpeedUp = elapsedTotal;
			else if (elapsedTotal - lastSpeedUp >= 20000L) {
				speedStep++;
				difficulty = difficultyBase + speedStep;
				lastSpeedUp = elapsedTotal;
				UnitGroup.current.trailEffect = new Effect(effectSheet, false, 2, 0, 0, 0);
				UnitGroup.current.trailEffect.sprite.cell = 1;
			}
		}
		// Speed is 96 + 32 × difficulty: 128 at difficulty 1 and 160 at 2. The player and the
		// enemies always share it.
		UnitGroup.setBaseSpeed(UnitGroup.groups, 96 + difficulty * 32);
		UnitGroup.setBaseSpeed(playerGroup, 96 + difficulty * 32);
	}

	/**
	 * A group's visible leader touching an event: it catches an item in state 0 and grows by one,
	 * and dies in an exploding bomb.
	 */
	private static void touch(GameEvent event, UnitGroup group) {
		// Only the leader's box counts; tail members never touch events.
		Unit head = group.leader;
		if (!head.collidesWith(event.sprite))
			return;
		// A bomb (kind 1) hurts only in state 5. An enemy starts its beginMove, and the player
		// crashes only once per round.
		if (event.kind == 1) {
			if (event.state != 5)
				return;
			if (group.enemy)
				group.beginMove();
			else if (crashed == 0) {
				playSound(7);
				// endReason 2 selects "BOMB" in paint's reasons.
				endReason = 2;
				crashed = 1;
				crashPending = 1;
			}
			return;
		}
		// Only state-0 items of kinds 0, 2, 3, 11 and 13 are caught; other kinds pass through.
		if (event.state != 0 || event.kind != 0 && event.kind != 2 && event.kind != 3 && event.kind != 11 && event.kind != 13)
			return;
		// The tail uses the sprite id after the head's, which createSnake loads.
		Unit tail = new Unit(sprites[head.sheet.spriteId + 1], false, head.x, head.y);
		tail.historyIndex = -1;
		group.members.addElement(tail);
		if (group.enemy) {
			event.target = group;
			event.setState(4);
		} else {
			itemsEaten++;
			// Food (kind 0) goes to state 1; the other kinds go to state 2.
			event.setState(event.kind == 0 ? 1 : 2);
			group.flashEffect = new Effect(effectSheet, false, 1, 0, 0, 0);
		}
		// food comes back on an idle spawn area
		GameEvent spawnArea;
		// Only food comes back, and only when pickIdle finds a spawn area not taken.
		if (event.kind != 0 || GameEvent.spawnAreas.size() == 0 || (spawnArea = GameEvent.pickIdle(GameEvent.spawnAreas)) == null)
			return;
		// This record is laid out like a level-file record: [2] x, [3] y, [4] kind 10, [5] icon
		// 20. The offsets run 0..width inclusive.
		short[] record = new short[15];
		record[2] = (short) (spawnArea.area.x + randomRange(0, spawnArea.area.width));
		record[3] = (short) (spawnArea.area.y + randomRange(0, spawnArea.area.height));
		record[4] = 10;
		record[5] = (short) mapIcon(10);
		GameEvent.spawn(record);
		// spawn appends, so the new spawner is the last element.
		GameEvent spawner = (GameEvent) GameEvent.instances.lastElement();
		spawner.spawnKind = 0;
		spawner.facing = (byte) event.sprite.cell;
		spawner.sprite.tag = spawnArea.area;
		// The area is marked taken, so the next catch picks another.
		spawnArea.area.taken = true;
	}

	/** Reads the world's level: the map, then its records, events and snakes. */
	private static void loadLevel() {
		// A missing world file falls back to world 1, so play goes on after the last world.
		ResourceReader reader = new ResourceReader("/world" + world + ".lvl");
		if (reader.buffer == null) {
			world = 1;
			reader = new ResourceReader("/world1.lvl");
		}
		// All round state is reset before any record is read, because spawn and createSnake add to
		// these fresh vectors.
		UnitGroup.clearAll();
		UnitGroup.groups = new Vector();
		GameEvent.instances = new Vector();
		GameEvent.spawnAreas = new Vector();
		exitEvent = null;
		particles = null;
		goalsLeft = goal = itemsEaten = foodCount = moverCount = 0;
		gameMode = crashed = crashPending = endReason = speedStep = hintFrame = 0;
		levelCleared = false;
		lastSpeedUp = hintFrameTime = 0L;
		// Difficulty starts at the world number: world 2 gives 2.
		difficultyBase = difficulty = world;
		mapCols = reader.readShort();
		mapRows = reader.readShort();
		// The level file holds cols and rows, then cols × rows tile bytes, then a count of
		// records, each a length followed by that many shorts.
		map = new byte[mapCols * mapRows];
		reader.readBytes(map, map.length);
		// A zero column count means an open field with an empty map.
		openField = mapCols == 0;
		for (int n = reader.readShort(); n > 0; n--) {
			short[] record = new short[reader.readShort()];
			for (int i = 0; i < record.length; i++)
				record[i] = reader.readShort();
			// record[4] 15 is an enemy and 14 is the player; each group gets the kind minus 14.
			if (record[4] == 15)
				UnitGroup.groups.addElement(createSnake(record, record.length));
			else if (record[4] == 14) {
				UnitGroup.current = createSnake(record, record.length);
				playerGroup = new Vector();
				playerGroup.addElement(UnitGroup.current);
			} else
				GameEvent.spawn(record);
		}
		// Setting both state and nextState means update sees no change, so reloading never costs a
		// life.
		state = nextState = 2;
	}

	/** A snake from its record: a leader not yet moving, its track and its stage. */
	private static UnitGroup createSnake(short[] data, int n) {
		// Record layout: [2],[3] position, [5] sprite id, [6] quarter turns, then [7]..[11]. A
		// record shorter than 12 shorts throws.
		Unit head = new Unit(loadSpriteOrNull(data[5], true), false, data[2], data[3]);
		loadSpriteOrNull(data[5] + 1, true);
		head.setMovement(0L, false, 0L, 0L);
		head.setAngle(data[6] * 90);
		TrailHistory track = new TrailHistory();
		track.cellDegrees = 45;
		UnitGroup group = new UnitGroup(head, new Vector(), track, (byte) (data[4] - 14));
		group.extraCount = data[7];
		group.palette = data[8];
		group.mode = (byte) data[9];
		group.targetIndex = (byte) data[10];
		group.steerDir = data[11];
		group.stage = new Stage(data, n);
		// Spacing is the frame width in the same 1,000,000 scale as the other positions.
		group.spacing = head.getFrameWidth() * 1000000L;
		if (openField)
			head.setBounds(0, 0, 240, 0, 320);
		return group;
	}

	/** Replaces a dead enemy by a new one from its record, which waits delay ms. */
	public static void spawnCreature(UnitGroup old, short[] data, int n, int delay) {
		UnitGroup group = createSnake(data, n);
		group.stage.delay = delay;
		// The leader moves at once, but stage.delay holds it; the test sees it still for 2 s.
		group.leader.setMoving(true);
		// old must be in groups, or indexOf gives -1 and setElementAt throws.
		UnitGroup.groups.setElementAt(group, UnitGroup.groups.indexOf(old));
	}

	/** Sends particles out from the dead player's head. */
	public static void startFlight(int x, int y) {
		particles = new Vector();
		// Eight particles go out 45 degrees apart, each with its own cell.
		for (int i = 0; i < 8; i++) {
			Unit particle = new Unit(sprites[UnitGroup.current.leader.sheet.spriteId + 1], false, x, y);
			particle.setAngle(i * 45);
			particle.cell = i;
			particle.setMovement(0L, true, 150000000L, 0L);
			particles.addElement(particle);
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (state == 1) {
			String[] items = { "PLAY", "PRACTICE", "CONTROLS " + controlMode, "EXIT" };
			for (int i = 0; i < 4; i++) {
				sprites[0].setPalette(i == menuCursor ? 1 : 0);
				sprites[0].drawText(g, items[i], 120, 110 + i * 30, 1);
			}
			return;
		}
		// State 0 exists only before run's first frame, when map is still null.
		if (state == 0)
			return;
		for (int i = 0; i < map.length; i++)
			sprites[5].drawCell(g, 0, map[i], i % mapCols * 16 + 8, i / mapCols * 16 + 8, 0, 0, 0);
		for (int i = 0; i < GameEvent.instances.size(); i++)
			((GameEvent) GameEvent.instances.elementAt(i)).draw(g, 0);
		for (int i = 0; i < UnitGroup.groups.size(); i++) {
			UnitGroup group = (UnitGroup) UnitGroup.groups.elementAt(i);
			// A dying enemy draws its death frame at the leader's place.
			if (group.stage.phase == 2)
				effectSheet.drawCell(g, 2, group.stage.deathFrame, group.leader.x, group.leader.y, 0, 0, 0);
		}
		UnitGroup.drawAll(g);
		if (particles != null)
			for (int i = 0; i < particles.size(); i++)
				((Unit) particles.elementAt(i)).render(g, 0);
		hudFont.drawText(g, "LIVES " + remainingLives + "   " + itemsEaten + "/" + goal + "   WORLD " + world, 4, 3, 0);
		if (state == 14) {
			// The array is indexed by endReason: 1 enemy out first, 2 bomb, 3 wall, 4 own tail.
			String[] reasons = { "", "ENEMY OUT FIRST", "BOMB", "WALL", "OWN TAIL" };
			sprites[0].setPalette(1);
			sprites[0].drawText(g, levelCleared ? "LEVEL CLEARED" : reasons[endReason], 120, 140, 1);
			sprites[0].setPalette(0);
			sprites[0].drawText(g, levelCleared || remainingLives > 0 ? "PRESS 5" : "GAME OVER  PRESS 5", 120, 170, 1);
		}
	}

	protected void keyPressed(int keyCode) {
		keysDown |= keyBit(keyCode);
		// A press released before the next frame still counts as one tap.
		keysTapped |= keyBit(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keysDown &= ~keyBit(keyCode);
	}

	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 1 << (keyCode - KEY_NUM0);
		switch (getGameAction(keyCode)) {
		case UP:
			return 1 << 10;
		case DOWN:
			return 1 << 11;
		case LEFT:
			return 1 << 12;
		case RIGHT:
			return 1 << 13;
		case FIRE:
			return 1 << 14;
		}
		return 0;
	}

	public static boolean isKeyDown(int mask) {
		return (keysDown & mask) != 0;
	}

	public static boolean isKeyTapped(int mask) {
		return (keysTapped & mask) != 0;
	}

	public static int sinDeg(int deg) {
		// The double modulo maps negative angles too: -90 becomes 270.
		return sine[(deg % 360 + 360) % 360];
	}

	public static int cosDeg(int deg) {
		return sinDeg(deg + 90);
	}

	/** The angle 0..180 whose cosine is nearest to c. */
	public static int acosDeg(double c) {
		int best = 0;
		for (int a = 1; a <= 180; a++)
			if (Math.abs(cosDeg(a) - c * sineScale) < Math.abs(cosDeg(best) - c * sineScale))
				best = a;
		return best;
	}

	/** Degrees in -180..180 of the point (x, y); y grows downwards, so 90 is down. */
	public static int atan2Deg(double y, double x) {
		double r = Math.sqrt(x * x + y * y);
		if (r == 0.0D)
			return 0;
		// x / r lies in -1..1. A negative y mirrors the angle: (-5, 0) gives -90 and (0, -3) gives
		// 180.
		int angle = acosDeg(x / r);
		return y < 0.0D ? -angle : angle;
	}

	public static int randomRange(int min, int max) {
		// Both ends are inclusive. max below min makes nextInt's bound non-positive, and it
		// throws.
		return min + random.nextInt(max - min + 1);
	}

	/** sprites[id], loaded on first use; null when there is no such resource. */
	public static SpriteFont loadSpriteOrNull(int id, boolean flag) {
		// A missing resource is not cached, so each call reads the file again.
		if (sprites[id] == null) {
			ResourceReader reader = new ResourceReader("/spr" + id + ".bin");
			if (reader.buffer == null)
				return null;
			sprites[id] = new SpriteFont(id);
			sprites[id].load(reader);
			// drawn as images, the transparent pixels stay transparent
			for (int p = 0; p < sprites[id].maxPaletteSize; p++)
				sprites[id].cachePalette(p, 0, -1);
		}
		return sprites[id];
	}

	public static int mapIcon(int kind) {
		return 10 + kind;
	}

	/** The tile under a point in 8.8 fixed point; off the map it is a wall, 30. */
	public static byte tileAt(int x, int y) {
		// Positions are 8.8 fixed point: 120 << 8 is 120 px, which is column 7.
		int col = (x >> 8) / 16;
		int row = (y >> 8) / 16;
		if (x < 0 || y < 0 || col >= mapCols || row >= mapRows)
			return 30;
		return map[row * mapCols + col];
	}

	/** A unit not wholly on the 240x320 screen. */
	public static boolean isOffscreen(Unit unit) {
		int w = unit.getFrameWidth() / 2;
		int h = unit.getFrameHeight() / 2;
		// The check uses half the frame each way; vertically it is measured from scrollY.
		return unit.x - w < 0 || unit.x + w > 240 || unit.y - h < scrollY || unit.y + h > scrollY + 320;
	}

	/** Plays the sound of that id; a device without sound stays silent. */
	public static void playSound(int id) {
		try {
			// A player is made once per id and kept; setMediaTime(0) restarts it from the start.
			if (players[id] == null) {
				players[id] = Manager.createPlayer(GloftSNAK.gameCanvas.getClass().getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
				players[id].realize();
			}
			players[id].setMediaTime(0L);
			players[id].start();
		} catch (Exception e) {
			// no sound on this device
		}
	}

	public static void releaseAllSounds() {
		for (int i = 0; i < players.length; i++)
			if (players[i] != null) {
				// Nulled after close, so the next playSound makes a new player.
				players[i].close();
				players[i] = null;
			}
	}

	/** Writes the world reached and the control mode; the next start reads them back. */
	public static void saveRecord(boolean flag) {
		try {
			RecordStore store = RecordStore.openRecordStore("snake", true);
			byte[] record = { (byte) savedWorld, (byte) controlMode };
			// In a new record store the first record added gets id 1, which run reads.
			if (store.getNumRecords() == 0)
				store.addRecord(record, 0, 2);
			else
				store.setRecord(1, record, 0, 2);
			store.closeRecordStore();
		} catch (Exception e) {
			// the record is lost
		}
	}
}
