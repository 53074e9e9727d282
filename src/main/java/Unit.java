/*
 * Models a sprite-sheet unit with a pixel position and a ×1,000,000 shadow position for sub-pixel
 * movement. update advances the unit along its angle using speed, acceleration and optional
 * gravity, wraps it to the opposite side when it leaves its Bounds, then adds the game frame delta
 * to its clock. render draws the current cell frame with alignment and alpha and steps the
 * animation. Angle changes can be deferred through a PathQueue so that turns take effect one at a
 * time after a distance interval. Collision uses a per-frame point from the sheet or the part
 * bounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit {
	public int x;

	public int y;

	public int angle;

	public int lastFrameTick;

	public int frameDelay;

	// position scaled by 1,000,000
	public long xMicro;

	public long yMicro;

	/**
	 * Stays null until setMovement, and advance does nothing while it is null.
	 */
	public Movement movement;

	/**
	 * Created only by beginQueue, and reset drops it; while it exists, setAngle queues turns
	 * instead of applying them.
	 */
	public PathQueue rotationQueue;

	public SpriteFont sheet;

	public int cell;

	public int frame;

	public int elapsed;

	public boolean visible = true;

	/**
	 * Percentage from 0 to 100. Values below 100 temporarily lower the sheet's alpha while
	 * drawing, and 0 skips drawing and animation.
	 */
	public int alpha;

	public Bounds shape;

	public Object tag;

	public short typeId;

	public int historyIndex;

	/**
	 * Static scratch rectangles shared by every unit; each collision check overwrites them.
	 */
	public static int[] offsetsA = { 0, 0, 0, 0 };

	public static int[] offsetsB = { 0, 0, 0, 0 };

	public long distanceTravelled;

	public Unit(SpriteFont sheet, boolean unusedFlag, int x, int y) {
		this.sheet = sheet;
		alpha = 100;
		this.x = x;
		xMicro = x * 1000000;
		this.y = y;
		yMicro = y * 1000000;
		elapsed = 0;
		lastFrameTick = elapsed;
		frameDelay = 200;
	}

	public final void reset() {
		visible = true;
		alpha = 100;
		elapsed = 0;
		lastFrameTick = elapsed;
		frameDelay = 200;
		if (movement != null)
			movement.reset();
		rotationQueue = null;
	}

	/**
	 * Order matters: wrapping sees the freshly moved position, and the clock that drives animation
	 * advances last.
	 */
	public final void update() {
		advance();
		clampToBounds();
		elapsed += SnakeGame.frameDelta;
	}

	public final void render(Graphics graphics, int alignment) {
		int savedAlpha = -1;
		if (visible && alpha > 0) {
			int drawX = x;
			int drawY = y;
			int partWidth = sheet.getPartWidth(sheet.getCellPart(cell, frame));
			int partHeight = sheet.getPartHeight(sheet.getCellPart(cell, frame));
			// The bits match the MIDP Graphics anchors RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER
			// 2, so 0x2b tests for any of them. For example, a 20-pixel-wide part with HCENTER
			// draws 10 pixels left of x.
			if ((alignment & 0x2b) != 0) {
				if ((alignment & 8) != 0)
					drawX -= partWidth;
				else if ((alignment & 1) != 0)
					drawX -= partWidth >> 1;
				if ((alignment & 0x20) != 0)
					drawY -= partHeight;
				else if ((alignment & 2) != 0)
					drawY -= partHeight >> 1;
			}
			// The sheet's alpha is shared, so it is restored right after drawing this unit.
			if (alpha < 100) {
				savedAlpha = sheet.alphaLevel;
				sheet.alphaLevel = alpha;
			}
			sheet.drawCell(graphics, cell, frame, drawX, drawY, 0, 0, 0);
			if (savedAlpha != -1)
				sheet.alphaLevel = savedAlpha;
			int frameCount;
			// Frames advance only while the unit is drawn, and only once frameDelay ms of the
			// unit's clock have passed since the last step, wrapping to frame 0.
			if ((frameCount = sheet.getCellFrameCount(cell)) > 1 && elapsed - lastFrameTick >= frameDelay) {
				lastFrameTick = elapsed;
				if (++frame >= frameCount)
					frame = 0;
			}
		}
	}

	/**
	 * Takes a frame rate, not a delay: 5 gives 1000/5 = 200 ms per frame. Zero or negative values
	 * leave the delay unchanged.
	 */
	public final void setFrameDelay(int ms) {
		if (ms > 0)
			frameDelay = 1000 / ms;
	}

	public final void setMovement(long acceleration, boolean moving, long speed, long maxStep) {
		if (movement == null)
			movement = new Movement();
		movement.acceleration = acceleration;
		movement.moving = moving;
		movement.speed = speed;
		movement.maxStep = maxStep;
	}

	public final void advance() {
		if (movement == null)
			return;
		// Movement runs only while moving is true; setMoving(true) is what enables it.
		if (!movement.moving)
			return;
		long extra = 0L;
		long[] deltas = new long[2];
		// Each call simulates a fixed 20 ms whatever the real frame delta is.
		long tickMs = 20L;
		// A queued angle takes effect only after rotationQueue.elapsed, which grows by each
		// micro-unit step, passes interval; the interval is therefore a distance. Only one queued
		// angle is applied per call.
		if (rotationQueue != null && rotationQueue.queue.size() > 0 && rotationQueue.elapsed > rotationQueue.interval) {
			Integer next = (Integer) rotationQueue.queue.elementAt(0);
			rotationQueue.previousAngle = angle;
			angle = next.intValue();
			normalizeAngle();
			rotationQueue.queue.removeElementAt(0);
			rotationQueue.elapsed = 0L;
		}
		// s = v·t + a·t²/2 in micro-units with t = 20 ms. For example, speed 50,000,000 (50 px/s)
		// and no acceleration give a step of 1,000,000, one pixel.
		long step = movement.speed * tickMs / 1000L + movement.acceleration * tickMs * tickMs / 1000000L / 2L;
		if (movement.gravity > 0L)
			extra = movement.fallSpeed * tickMs / 1000L;
		// Caps the step at maxStep and records the speed reached, which setSpeed later uses as a
		// ceiling.
		if (movement.maxStep > 0L && step > movement.maxStep) {
			step = movement.maxStep;
			movement.speedCap = movement.speed;
		}
		movement.speed += movement.acceleration * tickMs / 1000L;
		if (movement.gravity > 0L)
			movement.fallSpeed += movement.gravity * tickMs / 1000L;
		// Rounds the step up to a whole pixel when its fraction is at least half: 1,600,000
		// becomes 2,000,000, while 1,400,000 stays as it is.
		if (step % 1000000L >= 500000L)
			step += 1000000L - step % 1000000L;
		for (int axis = 0; axis < 2; axis++) {
			// The scaled cosine and sine divided by sineScale form a unit direction, and
			// multiplying by step splits the step into x and y.
			if (axis == 0)
				deltas[axis] = (long) (SnakeGame.cosDeg(angle) / (SnakeGame.sineScale * 1.0D) * step);
			else
				deltas[axis] = (long) (SnakeGame.sinDeg(angle) / (SnakeGame.sineScale * 1.0D) * step);
		}
		xMicro += deltas[0];
		yMicro += deltas[1];
		if (movement.gravity > 0L)
			yMicro += extra;
		// Long division truncates toward zero, so the pixel position drops the fraction.
		x = (int) (xMicro / 1000000L);
		y = (int) (yMicro / 1000000L);
		movement.travelled += step;
		distanceTravelled = movement.travelled;
		if (rotationQueue != null)
			rotationQueue.elapsed += step;
	}

	public final void setMoving(boolean moving) {
		if (movement != null)
			movement.moving = moving;
	}

	/**
	 * A speedCap of 0 means advance has never clipped a step, and then any speed is accepted.
	 */
	public final void setSpeed(long speed) {
		if (movement != null) {
			if (movement.speedCap != 0L && speed > movement.speedCap)
				movement.speed = movement.speedCap;
			else
				movement.speed = speed;
		}
	}

	public final void setMaxStep(long maxStep) {
		if (movement != null)
			movement.maxStep = maxStep;
	}

	public final long getMaxStep() {
		if (movement != null)
			return movement.maxStep;
		return 0L;
	}

	public final long getTravelled() {
		if (movement != null)
			return movement.travelled;
		return 0L;
	}

	/**
	 * Brings the angle into the 0 to 359 range, for example 725 to 5 and -30 to 330.
	 */
	private void normalizeAngle() {
		if (angle >= 360)
			angle %= 360;
		else if (angle < 0)
			angle = 360 + angle % 360;
	}

	/**
	 * With a queue, the new angle is normalized and appended unless maxQueued entries are already
	 * waiting, in which case it is dropped. The current angle is then put back, so the turn only
	 * happens later in advance.
	 */
	public final void setAngle(int newAngle) {
		if (rotationQueue != null)
			rotationQueue.previousAngle = angle;
		angle = newAngle;
		normalizeAngle();
		if (rotationQueue != null) {
			if (rotationQueue.queue.size() < rotationQueue.maxQueued) {
				int queued = angle;
				if (rotationQueue.queue == null)
					rotationQueue.queue = new Vector(2);
				rotationQueue.queue.addElement(new Integer(queued));
			}
			angle = rotationQueue.previousAngle;
			normalizeAngle();
		}
	}

	/**
	 * Turns by amount toward target, starting from the last queued angle so that successive calls
	 * stack. Lowering is chosen when current lies on the half circle from target to target+180.
	 * Example: target 90, current 180 gives 180-amount; target 300 (opposite 120), current 200
	 * gives 200+amount.
	 */
	public final void turnTowardAngle(int amount, int target) {
		int opposite = target + 180;
		int current = angle;
		if (rotationQueue != null && rotationQueue.queue.size() > 0) {
			current = ((Integer) rotationQueue.queue.lastElement()).intValue();
		}
		if (opposite >= 360) {
			if (current >= opposite % 360 && current <= target)
				setAngle(current + amount);
			else
				setAngle(current - amount);
		} else if (current >= target && current <= opposite) {
			setAngle(current - amount);
		} else {
			setAngle(current + amount);
		}
	}

	/**
	 * Creates the Bounds on first use and overwrites all four limits each call.
	 */
	public final void setBounds(int unusedValue, int minX, int maxX, int minY, int maxY) {
		if (shape == null)
			shape = new Bounds();
		shape.minX = minX;
		shape.maxX = maxX;
		shape.minY = minY;
		shape.maxY = maxY;
	}

	/**
	 * Wraps rather than clamps: leaving past one edge puts the unit on the opposite edge. Each
	 * limit extends by 40% of the frame size; a 50-pixel-wide frame is scaled to 40, so minX sits
	 * 20 pixels further out. When the unit is outside on both axes, the comparison of distances
	 * decides which axis wraps, and ties wrap both.
	 */
	private void clampToBounds() {
		if (shape == null)
			return;
		int[] rect = new int[4];
		// A zero result from getPoint means no point was filled, so the part's bounds supply the
		// rectangle instead.
		if (sheet.getPoint(cell, frame, 0, rect, 0) == 0) {
			int part = sheet.getCellPart(cell, frame);
			sheet.getPartBounds(rect, part, 0);
		}
		rect[2] = rect[2] * 8 / 10;
		rect[3] = rect[3] * 8 / 10;
		int minX = shape.minX - rect[2] / 2;
		int maxX = shape.maxX + rect[2] / 2;
		int minY = shape.minY - rect[3] / 2;
		int maxY = shape.maxY + rect[3] / 2;
		if (x < minX || x > maxX || y < minY || y > maxY) {
			if (x < minX) {
				if (y < minY) {
					if ((x > 0 ? x : -x) - (y > 0 ? y : -y) > 0)
						x = maxX;
					else if ((x > 0 ? x : -x) - (y > 0 ? y : -y) < 0)
						y = maxY;
					else {
						x = maxX;
						y = maxY;
					}
				} else if (y > maxY) {
					if ((x > 0 ? x : -x) - (y - maxY) > 0)
						x = maxX;
					else if ((x > 0 ? x : -x) - (y - maxY) < 0)
						y = minY;
					else {
						x = maxX;
						y = minY;
					}
				} else {
					x = maxX;
				}
			} else if (x > maxX) {
				if (y < minY) {
					if (x - maxX - (y > 0 ? y : -y) > 0)
						x = minX;
					else if (x - maxX - (y > 0 ? y : -y) < 0)
						y = maxY;
					else {
						x = minX;
						y = maxY;
					}
				} else if (y > maxY) {
					if (x - maxX - (y - maxY) > 0)
						x = minX;
					else if (x - maxX - (y - maxY) < 0)
						y = minY;
					else {
						x = minX;
						y = minY;
					}
				} else {
					x = minX;
				}
			} else if (y < minY) {
				y = maxY;
			} else if (y > maxY) {
				y = minY;
			}
			// Resyncing the micro position discards any sub-pixel remainder after a wrap.
			xMicro = x * 1000000;
			yMicro = y * 1000000;
		}
	}

	/**
	 * Also resets the micro position to whole pixels, discarding any accumulated fraction.
	 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		xMicro = x * 1000000;
		yMicro = y * 1000000;
	}

	public final void restoreState(long xMicro, int x, long yMicro, int y) {
		this.xMicro = xMicro;
		this.yMicro = yMicro;
		this.x = x;
		this.y = y;
		this.y = (int) (yMicro / 1000000L);
	}

	/**
	 * Rounds half up for positive values: 2,500,000 gives 3 and 2,499,999 gives 2.
	 */
	public static int toPixels(long micro) {
		int pixels = (int) (micro / 1000000L);
		if (micro % 1000000L >= 500000L)
			pixels++;
		return pixels;
	}

	public final int getFrameWidth() {
		return sheet.getPartWidth(sheet.getCellPart(cell, frame));
	}

	public final int getFrameHeight() {
		return sheet.getPartHeight(sheet.getCellPart(cell, frame));
	}

	public final boolean collidesWith(Unit other) {
		return checkCollision(0, other, 0);
	}

	/**
	 * The rectangle offsets are relative to each unit's x and y, and a hidden unit never collides.
	 */
	public final boolean checkCollision(int pointA, Unit other, int pointB) {
		if (!visible || !other.visible)
			return false;

		if (sheet.getPoint(cell, frame, pointA, offsetsA, 0) == 0) {
			int part = sheet.getCellPart(cell, frame);
			sheet.getPartBounds(offsetsA, part, 0);
		}
		if (other.sheet.getPoint(other.cell, other.frame, pointB, offsetsB, 0) == 0) {
			int part = other.sheet.getCellPart(other.cell, other.frame);
			other.sheet.getPartBounds(offsetsB, part, 0);
		}
		return overlaps(x + offsetsA[0], y + offsetsA[1], offsetsA[2], offsetsA[3], other.x + offsetsB[0], other.y + offsetsB[1], offsetsB[2], offsetsB[3], 0);
	}

	/**
	 * Counts as overlap only when the intersection exceeds one tenth of the smaller box on both
	 * axes; with widths 20 and 30, 3 pixels of overlap count and 2 do not. Mode 1 treats the
	 * coordinates as centres, and any other mode treats them as top-left corners.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int mode) {
		int minW = (w1 < w2 ? w1 : w2) / 10;
		int minH = (h1 < h2 ? h1 : h2) / 10;
		int left, right, top, bottom;
		if (mode == 1) {
			left = (x1 - w1 / 2) > (x2 - w2 / 2) ? (x1 - w1 / 2) : (x2 - w2 / 2);
			right = (x1 + w1 / 2) < (x2 + w2 / 2) ? (x1 + w1 / 2) : (x2 + w2 / 2);
			top = (y1 - h1 / 2) > (y2 - h2 / 2) ? (y1 - h1 / 2) : (y2 - h2 / 2);
			bottom = (y1 + h1 / 2) < (y2 + h2 / 2) ? (y1 + h1 / 2) : (y2 + h2 / 2);
		} else {
			left = x1 > x2 ? x1 : x2;
			right = (x1 + w1) < (x2 + w2) ? (x1 + w1) : (x2 + w2);
			top = y1 > y2 ? y1 : y2;
			bottom = (y1 + h1) < (y2 + h2) ? (y1 + h1) : (y2 + h2);
		}
		if (right - left > minW && bottom - top > minH)
			return true;
		return false;
	}

	public final void setAlpha(int value) {
		alpha = value;
		if (alpha < 0)
			alpha = 0;
		if (alpha > 100)
			alpha = 100;
	}

	/**
	 * Each component is truncated to an int separately, so short distances can lose a pixel on one
	 * axis.
	 */
	public final void moveAlong(int deg, int distance) {
		if (distance != 0) {
			int dx = (int) (SnakeGame.cosDeg(deg) / (SnakeGame.sineScale * 1.0D) * distance);
			int dy = (int) (SnakeGame.sinDeg(deg) / (SnakeGame.sineScale * 1.0D) * distance);
			setPosition(x + dx, y + dy);
		}
	}

	/**
	 * Maps negative atan2 results into 0 to 359; a null unit gives 0.
	 */
	public final int angleTo(Unit other) {
		int angle = 0;
		if (other != null && (angle = SnakeGame.atan2Deg(other.y - y, other.x - x)) < 0)
			angle += 360;
		return angle;
	}

	public final void aimAt(int maxTurn, int targetX, int targetY) {
		int dx = targetX - x;
		int dy = targetY - y;
		int targetAngle = SnakeGame.atan2Deg(dy, dx);
		setAngle(rotateToward(angle, targetAngle, maxTurn));
	}

	/**
	 * The dot product is the cosine of the gap between the angles, and the cross term is the sine
	 * of to minus from, whose sign picks the turn direction. Example: from 10, to 100, maxTurn 30
	 * gives a 90-degree gap and a positive sine, so the result is 40. The result can fall outside
	 * 0 to 359, and setAngle normalizes it.
	 */
	private static int rotateToward(int from, int to, int maxTurn) {
		double sinFrom = SnakeGame.sinDeg(from) / (SnakeGame.sineScale * 1.0D);
		double cosFrom = SnakeGame.cosDeg(from) / (SnakeGame.sineScale * 1.0D);
		double sinTo = SnakeGame.sinDeg(to) / (SnakeGame.sineScale * 1.0D);
		double cosTo = SnakeGame.cosDeg(to) / (SnakeGame.sineScale * 1.0D);
		if (SnakeGame.acosDeg(sinFrom * sinTo + cosFrom * cosTo) > maxTurn)
			if (cosFrom * sinTo - sinFrom * cosTo > 0.0D)
				return from + maxTurn;
			else
				return from - maxTurn;
		return to;
	}

	/**
	 * Gives the smaller gap around the circle: 350 and 10 differ by 340, which becomes 20.
	 */
	public static int angleDifference(int first, int second) {
		int diff;
		if ((diff = (first - second) > 0 ? first - second : -(first - second)) > 180)
			diff = 360 - diff;
		return diff;
	}

	/**
	 * Edges are inclusive, and the result is 1 for inside and 0 for outside.
	 */
	public static int pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		return (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) ? 1 : 0;
	}

	public final boolean isLastFrame() {
		if (frame == sheet.getCellFrameCount(cell) - 1)
			return true;
		return false;
	}

	/**
	 * Replaces any existing queue, discarding turns still waiting in it.
	 */
	public final void beginQueue(long interval, int maxQueued) {
		rotationQueue = null;
		rotationQueue = new PathQueue();
		rotationQueue.interval = interval;
		rotationQueue.maxQueued = maxQueued;
	}
}
