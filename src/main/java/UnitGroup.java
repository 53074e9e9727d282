import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class UnitGroup
{
	public Unit leader;
	public Vector members;
	public TrailHistory track;

	public boolean enemy;
	public boolean initialized;
	public int latest;
	public long spacing;

	public ProbeBoxes probes;

	public int steerDir;
	public int turnCount;
	public byte mode;
	public byte targetIndex;

	public Effect flashEffect;
	public Effect trailEffect;

	public int extraCount;
	public long speed;
	public long baseSpeed;

	public boolean finished;
	public int outCount; // members gone out through the exit
	public Stage stage;

	public int palette;

	public static UnitGroup current = null;

	public static int normalRate = 10;
	public static int maxRate = 12;
	public static int minRate = 5;

	public static Vector groups = null;

	// Binds leader, members, track and faction flag
	public UnitGroup(Unit leader, Vector members, TrailHistory track, byte enemyFlag)
	{
		this.leader = leader;
		this.members = members;
		this.track = track;
		this.enemy = (enemyFlag != 0);
	}

	// Update the trails of all groups
	public static void tickAll()
	{
		current.updateUnits();
		if (groups != null)
		{
			UnitGroup g = null;
			int i = 0;

			for (int count = groups.size(); i < count; i++)
			{
				g = (UnitGroup)groups.elementAt(i);
				g.updateUnits();

				// updateUnits may remove a group from groups; the index and bound step back so the
				// next group is not skipped. This only handles the case where the group just
				// processed is the one removed.
				if (groups.size() < count)
				{
					i--;
					count--;
				}
			}
		}
	}

	private void updateUnits()
	{
		if (leader == null || members == null)
		{
			return;
		}

		int i = 0;
		int j = 0;
		int k = 0;

		Unit unit;

		long[][] microPositions = track.microPositions;
		int[][] positions = track.positions;
		long[] distances = track.distances;
		int[] angles = track.angles;
		int cellDegrees = track.cellDegrees;

		Vector list = members;

		// First-time spawn
		if (!initialized)
		{
			initialized = true;

			if (list.size() < extraCount)
			{
				SpriteFont spriteSet = SnakeGame.sprites[leader.sheet.spriteId + 1];

				for (k = 1; k <= extraCount; k++)
				{
					unit = new Unit(spriteSet, false, leader.x, leader.y);
					list.addElement(unit);
					unit.historyIndex = -1;
				}
			}
		}

		// Append movement history
		if (microPositions[latest][0] != leader.xMicro || microPositions[latest][1] != leader.yMicro
				|| positions[latest][0] != leader.x || positions[latest][1] != leader.y)
		{
			microPositions[latest][0] = leader.xMicro;
			positions[latest][0] = leader.x;
			microPositions[latest][1] = leader.yMicro;
			positions[latest][1] = leader.y;

			// Advance trailing units
			j = latest;
			i = j;

			distances[latest] = leader.distanceTravelled;
			angles[latest] = leader.angle;
			k = list.size();

			for (int m = 0; m < k; m++)
			{
				unit = (Unit)list.elementAt(m);

				if (unit.historyIndex >= 0)
				{
					// A trailing unit walks forward through the history until its gap to the unit
					// ahead, measured in distance travelled, is no more than spacing; j then
					// becomes this unit's index so the next unit in the list follows it rather
					// than the leader.
					while (distances[j] - distances[unit.historyIndex + 1] > spacing)
					{
						unit.historyIndex = unit.historyIndex + 1;
						unit.restoreState(
								microPositions[unit.historyIndex][0],
								positions[unit.historyIndex][0],
								microPositions[unit.historyIndex][1],
								positions[unit.historyIndex][1]
						);
						unit.setAngle(angles[unit.historyIndex]);
						unit.cell = unit.angle / cellDegrees;
					}

					j = unit.historyIndex;
					// i tracks the oldest history index still in use; the compaction when latest
					// reaches 999 keeps it and everything after it.
					if (unit.historyIndex < i)
					{
						i = unit.historyIndex;
					}
				}
			}

			// Place new spawns behind leader
			int start = i;

			for (int m = 0; m < k; m++)
			{
				unit = (Unit)list.elementAt(m);

				if (unit.historyIndex < 0)
				{
					// A new spawn searches backwards from the last placed unit for the first entry
					// more than spacing behind it, then takes the entry before that; if none is
					// far enough back, historyIndex stays negative and the spawn is retried on a
					// later tick.
					for (int n = start - 1; n > 0; n--)
					{
						if (distances[start] - distances[n] > spacing)
						{
							unit.historyIndex = n - 1;
							unit.restoreState(
									microPositions[unit.historyIndex][0],
									positions[unit.historyIndex][0],
									microPositions[unit.historyIndex][1],
									positions[unit.historyIndex][1]
							);

							unit.setAngle(angles[unit.historyIndex]);
							unit.cell = unit.angle / cellDegrees;

							// start moves to the new unit so the next spawn is placed behind this
							// one, not stacked on it.
							if ((start = unit.historyIndex) < i)
							{
								i = start;
							}
							break;
						}
					}
				}
			}

			// Update units and check collisions
			j = extraCount;

			for (int m = 0; m < k; m++)
			{
				unit = (Unit)list.elementAt(m);

				if (unit.alpha < 100)
				{
					unit.alpha += 2;
				}

				if (unit.alpha > 100)
				{
					unit.alpha = 100;
				}

				// This runs inside the per-unit loop, so when every member has been made invisible
				// the end-of-round state is set once per member in that tick.
				if (outCount == k)
				{
					finished = true;
					leader.setMoving(false);

					if (!enemy)
					{
						SnakeGame.levelCleared = true;
					}
					else
					{
						SnakeGame.endReason = 1;
					}

					SnakeGame.setNextState(14);
				}

				if (!unit.visible || unit.historyIndex < 0)
				{
					continue;
				}

				boolean hit = false;

				// Only members from index extraCount-2 onward are tested against the leader. The
				// spawned extras sit at the front, just behind the head, and would overlap it all
				// the time.
				if (j > 1 && m >= j - 2)
				{
					if (enemy || SnakeGame.controlMode != 2 && SnakeGame.controlMode != 3)
					{
						hit = unit.collidesWith(leader);
					}
					else
					{
						// In control modes 2 and 3 the angle gap decides the test: a reverse (180) or
						// a right-angle turn uses checkCollision, and a plain overlap counts only
						// when the leader lies ahead along its axis.
						int diff = (unit.angle - leader.angle > 0) ? (unit.angle - leader.angle) : (-(unit.angle - leader.angle));

						if (diff == 180)
						{
							hit = unit.checkCollision(1, leader, 1);
						}
						else if (diff == 90 || diff == 270)
						{
							hit = unit.checkCollision(1, leader, 1);
						}
						else if (leader.angle == 0 && leader.x < unit.x
								|| leader.angle == 180 && leader.x > unit.x
								|| leader.angle == 90 && leader.y < unit.y
								|| leader.angle == 270 && leader.y > unit.y)
						{
							hit = unit.collidesWith(leader);
						}
						else
						{
							hit = unit.checkCollision(1, leader, 1);
						}
					}

					if (hit)
					{
						if (enemy)
						{
							if (stage != null)
							{
								beginMove();
							}
							else
							{
								// Removing this group shrinks groups while tickAll is iterating;
								// tickAll steps its index back to make up for it. The return keeps
								// this group from doing more work after removal.
								groups.removeElement(this);
								if (groups.size() == 0)
								{
									SnakeGame.levelCleared = true;
									SnakeGame.setNextState(14);
								}
							}

							return;
						}

						if (finished)
						{
							return;
						}

						leader.rotationQueue = null;
						SnakeGame.playSound(7);
						SnakeGame.endReason = 4;
						SnakeGame.crashed = 1;
						SnakeGame.crashPending = 1;
					}
				}

				// Members going out through the exit
				if (SnakeGame.exitEvent != null && unit.collidesWith(SnakeGame.exitEvent.sprite))
				{
					int[] bounds = new int[4];
					// getPoint fills bounds with an offset rectangle relative to the unit; the
					// first two entries are then moved to world pixels before the point test.
					unit.sheet.getPoint(unit.cell, unit.frame, 0, bounds, 0);
					bounds[0] = unit.x + bounds[0];
					bounds[1] = unit.y + bounds[1];

					if (Unit.pointInRect(SnakeGame.exitEvent.sprite.x, SnakeGame.exitEvent.sprite.y, bounds[0], bounds[1], bounds[2], bounds[3]) == 1)
					{
						unit.visible = false;
						outCount++;
					}
				}
			}

			latest++;

			// The history holds 1000 entries, so on reaching 999 the live part is shifted to the
			// front. 100 extra entries before the oldest used one are kept so new spawns still
			// have history to search. Example: i = 350 gives shift 250, 750 entries are copied and
			// latest becomes 749.
			if (latest >= 999)
			{
				i = i - 100;
				if (i < 0)
				{
					i = 0;
				}

				int shifted = 1000 - i;

				for (j = 0; j < shifted; j++)
				{
					microPositions[j][0] = microPositions[j + i][0];
					positions[j][0] = positions[j + i][0];
					microPositions[j][1] = microPositions[j + i][1];
					positions[j][1] = positions[j + i][1];
					distances[j] = distances[j + i];
					angles[j] = angles[j + i];
				}

				latest = 1000 - i - 1;
				// The new current slot is zeroed so the next leader position always counts as a
				// change and gets recorded.
				microPositions[latest][0] = 0L;
				positions[latest][0] = 0;
				microPositions[latest][1] = 0L;
				positions[latest][1] = 0;

				for (j = 0; j < k; j++)
				{
					unit = (Unit)list.elementAt(j);

					if (unit.historyIndex >= 0)
					{
						// Unit indices are rebased by the same shift so each unit still points at
						// its own history entry.
						unit.historyIndex -= i;
					}
				}
			}
		}
	}

	// Per-frame simulation
	public static void stepAll()
	{
		current.update();

		if (groups != null)
		{
			UnitGroup currentGroup = null;
			int count = groups.size();

			for (int n = 0; n < count; n++)
			{
				currentGroup = (UnitGroup)groups.elementAt(n);
				currentGroup.update();

				// update can remove the current group from groups as well, so the same index
				// adjustment applies.
				if (groups.size() < count)
				{
					n--;
					count--;
				}
			}
		}
	}

	// Probe points ahead of the leader
	private void placeProbes()
	{
		int sideAngle = 0;
		long aheadDistance = 40000000L;
		long sideDistance = 15000000L;

		if (probes == null)
		{
			probes = new ProbeBoxes();
		}

		switch (SnakeGame.controlMode)
		{
			case 1:
			case 2:
			case 3:
			case 4:

			{
				// The ahead probe sits aheadDistance ahead of the leader along its heading, scaled
				// by sineScale. The left and right probes are then placed sideDistance to each side,
				// perpendicular to the heading. Each quadrant branch picks the signs for that
				// perpendicular.
				long offX = (long)(SnakeGame.cosDeg(leader.angle)
						/ (SnakeGame.sineScale * 1.0D) * aheadDistance);

				long offY = (long)(SnakeGame.sinDeg(leader.angle)
						/ (SnakeGame.sineScale * 1.0D) * aheadDistance);

				probes.aheadX = leader.xMicro + offX;
				probes.aheadY = leader.yMicro + offY;

				int fw = leader.getFrameWidth() * 2;
				probes.rightWidth = probes.leftWidth = probes.aheadWidth = fw;

				int fh = leader.getFrameHeight() * 2;
				probes.rightHeight = probes.leftHeight = probes.aheadHeight = fh;

				if (leader.angle >= 0 && leader.angle < 90)
				{
					sideAngle = 90 - leader.angle;

					long dx = (long)(SnakeGame.cosDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					long dy = (long)(SnakeGame.sinDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					probes.leftX = probes.aheadX + dx;
					probes.leftY = probes.aheadY - dy;
					probes.rightX = probes.aheadX - dx;
					probes.rightY = probes.aheadY + dy;
				}

				else if (leader.angle >= 90 && leader.angle < 180)
				{
					sideAngle = leader.angle - 90;

					long dx = (long)(SnakeGame.cosDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					long dy = (long)(SnakeGame.sinDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					probes.leftX = probes.aheadX + dx;
					probes.leftY = probes.aheadY + dy;
					probes.rightX = probes.aheadX - dx;
					probes.rightY = probes.aheadY - dy;
				}

				else if (leader.angle >= 180 && leader.angle < 270)
				{
					sideAngle = 270 - leader.angle;

					long dx = (long)(SnakeGame.cosDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					long dy = (long)(SnakeGame.sinDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					probes.leftX = probes.aheadX - dx;
					probes.leftY = probes.aheadY + dy;
					probes.rightX = probes.aheadX + dx;
					probes.rightY = probes.aheadY - dy;
				}

				else if (leader.angle >= 270 && leader.angle < 360)
				{
					sideAngle = leader.angle - 270;

					long dx = (long)(SnakeGame.cosDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					long dy = (long)(SnakeGame.sinDeg(sideAngle)
							/ (SnakeGame.sineScale * 1.0D) * sideDistance);

					probes.leftX = probes.aheadX - dx;
					probes.leftY = probes.aheadY - dy;
					probes.rightX = probes.aheadX + dx;
					probes.rightY = probes.aheadY + dy;
				}
			}
		}
	}

	// Obstacles in the left and right probes
	private int findHits(boolean turn)
	{
		int result = 0;

		if (members == null || probes == null)
		{
			return result;
		}

		int size = members.size();
		Unit unit = null;
		int count = track.cellDegrees;

		int cx = Unit.toPixels(probes.leftX);
		int cy = Unit.toPixels(probes.leftY);
		int ex = Unit.toPixels(probes.rightX);
		int ey = Unit.toPixels(probes.rightY);

		int ax = probes.leftWidth;
		int ay = probes.leftHeight;
		int bx = probes.rightWidth;
		int by = probes.rightHeight;

		// Members start at extraCount so the group's own spawned extras are not treated as
		// obstacles.
		for (int i = extraCount; i < size; i++)
		{
			unit = (Unit)members.elementAt(i);
			if (unit == null)
			{
				continue;
			}

			int ux = unit.x;
			int uy = unit.y;
			int uw = unit.getFrameWidth();
			int uh = unit.getFrameHeight();

			if (Unit.overlaps(ux, uy, uw, uh, cx, cy, ax, ay, 1))
			{
				result |= 1;
			}

			if (Unit.overlaps(ux, uy, uw, uh, ex, ey, bx, by, 1))
			{
				result |= 16;
			}

			if (result != 0)
			{
				if ((result & 1) != 0)
				{
					if (turn)
					{
						leader.setAngle(leader.angle + count);
					}
				}

				else if (turn)
				{
					leader.setAngle(leader.angle - count);
				}

				if (turn)
				{
					leader.cell = leader.angle / track.cellDegrees;
				}

				return result;
			}
		}

		return result;
	}

	// Steering input handler
	private void steer(int mode)
	{
		Unit unit = leader;

		// When rotations are queued, turns are based on the last queued angle instead of the
		// current one, so quick taps build on each other rather than overwrite.
		int refBase = unit.angle;

		if (unit.rotationQueue != null && unit.rotationQueue.queue.size() > 0)
		{
			refBase = ((Integer)unit.rotationQueue.queue.lastElement()).intValue();
		}

		if (finished)
		{
			return;
		}

		switch (mode)
		{
			case 1:
				SnakeGame.turnStep = 6;

				if (SnakeGame.isKeyDown(4112))
				{
					unit.setAngle(refBase - SnakeGame.turnStep);
					unit.cell = refBase / track.cellDegrees;
				}

				else if (SnakeGame.isKeyDown(8256))
				{
					unit.setAngle(refBase + SnakeGame.turnStep);
					unit.cell = refBase / track.cellDegrees;
				}
				break;

			case 2:
			{
				// In mode 2 the heading snaps to the four axes. A tap toward the reverse of an
				// axis heading is ignored, and an off-axis heading is first turned by the
				// remainder needed to reach the nearest axis.
				int remainder = refBase % 90;
				SnakeGame.turnStep = 90;

				if (SnakeGame.isKeyTapped(4112))
				{
					if (remainder == 0)
					{
						if (refBase == 0 || refBase == 180)
						{
							break;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 180);
						unit.cell = refBase / track.cellDegrees;
					}
					else if (refBase >= 90 && refBase <= 270)
					{
						SnakeGame.turnStep = remainder;
						if (refBase < 180)
						{
							SnakeGame.turnStep = 90 - remainder;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 180);
						unit.cell = refBase / track.cellDegrees;
					}
				}

				else if (SnakeGame.isKeyTapped(8256))
				{
					if (remainder == 0)
					{
						if (refBase == 0 || refBase == 180)
						{
							break;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 0);
						unit.cell = refBase / track.cellDegrees;
					}
					else if (refBase > 0 && refBase <= 90 || refBase >= 270 && refBase < 360)
					{
						SnakeGame.turnStep = remainder;
						if (refBase > 270)
						{
							SnakeGame.turnStep = 90 - remainder;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 0);
						unit.cell = refBase / track.cellDegrees;
					}
				}

				else if (SnakeGame.isKeyTapped(2304))
				{
					if (remainder == 0)
					{
						if (refBase == 90 || refBase == 270)
						{
							break;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 90);
						unit.cell = refBase / track.cellDegrees;
					}
					else if (refBase >= 0 && refBase <= 180)
					{
						SnakeGame.turnStep = remainder;
						if (refBase < 90)
						{
							SnakeGame.turnStep = 90 - remainder;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 90);
						unit.cell = refBase / track.cellDegrees;
					}
				}

				else if (SnakeGame.isKeyTapped(1028))
				{
					if (remainder == 0)
					{
						if (refBase == 90 || refBase == 270)
						{
							break;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 270);
						unit.cell = refBase / track.cellDegrees;
					}
					else if (refBase >= 180 && refBase < 360 || refBase == 0)
					{
						SnakeGame.turnStep = remainder;
						if (refBase < 270)
						{
							SnakeGame.turnStep = 90 - remainder;
						}
						unit.turnTowardAngle(SnakeGame.turnStep, 270);
						unit.cell = refBase / track.cellDegrees;
					}
				}
				break;
			}

			case 3:
			case 4:
			{
				int stepSize = 90;
				if (mode == 4)
				{
					stepSize = 45;
				}

				// Modes 3 and 4 step by 90 or 45 degrees. An off-grid heading first turns just far
				// enough to land back on the grid: the remainder when turning one way, its
				// complement when turning the other.
				SnakeGame.turnStep = refBase % stepSize;
				if (SnakeGame.turnStep == 0)
				{
					SnakeGame.turnStep = stepSize;
				}

				if (SnakeGame.isKeyTapped(4112))
				{
					unit.setAngle(refBase - SnakeGame.turnStep);
					unit.cell = refBase / track.cellDegrees;
				}

				else if (SnakeGame.isKeyTapped(8256))
				{
					if (SnakeGame.turnStep < stepSize)
					{
						SnakeGame.turnStep = stepSize - SnakeGame.turnStep;
					}
					unit.setAngle(refBase + SnakeGame.turnStep);
					unit.cell = refBase / track.cellDegrees;
				}
				break;
			}
		}
	}

	public final void update()
	{
		Unit unit = leader;
		Vector list = members;
		int mask = 12368;

		unit.cell = unit.angle / track.cellDegrees;

		if (SnakeGame.controlMode == 2)
		{
			mask = 15700;
		}

		// Movement starts on the first tapped key in the mask; control mode 2 uses a wider key mask.
		if ((SnakeGame.gameMode == 0 || unit.movement != null
				&& !unit.movement.moving) && SnakeGame.isKeyTapped(mask))
		{
			SnakeGame.gameMode = 1;
			SnakeGame.playStart = SnakeGame.elapsedTotal;
			unit.setMoving(true);
		}

		if (stage != null)
		{
			int remaining;
			int batch;

			if (stage.phase == 0)
			{
				if (stage.delay > 0)
				{
					// Phase 0 waits delay milliseconds, counted by adding frameDelta to clock,
					// before normal movement resumes.
					if (stage.clock - stage.markTime >= stage.delay)
					{
						stage.delay = 0;
					}

					stage.clock += SnakeGame.frameDelta;
					return;
				}
			}

			else if (stage.phase == 1)
			{
				if (list != null)
				{
					remaining = list.size();
				}
				else
				{
					remaining = 0;
				}

				if (remaining > 0)
				{
					// batch is always 1 here, so one member is removed each time 500/rate ms pass.
					// Example: rate 10 gives a step every 50 ms.
					batch = remaining < 1 ? remaining : 1;
					int rate = stage.rate / batch;
					if (rate <= 0)
					{
						rate = 1;
					}

					if (stage.clock - stage.markTime >= 500 / rate)
					{
						stage.markTime = stage.clock;

						for (int index = remaining - 1; index >= remaining - batch; --index)
						{
							list.removeElementAt(index);
						}
					}
				}

				else
				{
					batch = stage.rate;
					if (batch <= 0)
					{
						batch = 1;
					}

					if (leader.visible)
					{
						if (stage.clock - stage.markTime >= 500 / batch)
						{
							leader.visible = false;
						}
					}

					else if (stage.clock - stage.markTime >= 500 / batch)
					{
						// Once the members are gone and the leader is hidden, the stage moves to
						// phase 2; only the player group starts the flight effect.
						stage.phase = 2;
						stage.markTime = stage.clock;
						if (!enemy)
						{
							SnakeGame.startFlight(leader.x, leader.y);
						}
					}
				}

				stage.clock += SnakeGame.frameDelta;
				return;
			}

			else if (stage.phase == 2)
			{
				remaining = 0;
				batch = 0;

				if (enemy)
				{
					int frames = SnakeGame.effectSheet.getCellFrameCount(2);
					// An enemy steps stage.deathFrame through the frames of font cell 2 within about
					// 750 ms, then moves to phase 3.
					if (stage.clock - stage.markTime >= 750 / frames)
					{
						stage.markTime = stage.clock;
						if (stage.deathFrame >= frames - 1)
						{
							stage.phase = 3;
							return;
						}
						else
						{
							++stage.deathFrame;
						}
					}
				}

				else if (stage.clock - stage.markTime >= 3000 || SnakeGame.particles != null && SnakeGame.particles.size() == 0)
				{
					stage.phase = 3;
					return;
				}

				stage.clock += SnakeGame.frameDelta;
				return;
			}

			else if (stage.phase == 3)
			{
				if (enemy)
				{
					SnakeGame.spawnCreature(this, stage.record, stage.recordLength, 2000);
				}

				return;
			}
		}

		if (SnakeGame.crashed == 0 && SnakeGame.gameMode == 1)
		{
			// stage is read here without a null check, so this branch expects a stage to be set.
			if (unit.visible && stage.delay == 0)
			{
				long speedLimit = 68750000L;
				long speedCap = 187500000L;

				unit.setSpeed(speed);

				if (!enemy)
				{
					// Speed grows with member count: baseSpeed + size*rate*1e6*10/32. Example: 8
					// members at rate 10 adds 25,000,000. Once past speedLimit the player uses
					// maxRate, and every group is capped at speedCap.
					speed = baseSpeed + (long)list.size() * normalRate * 1000000L * 10L / 32L;
					if (speed >= speedLimit)
					{
						speed = baseSpeed + (long)list.size() * maxRate * 1000000L * 10L / 32L;
					}
				}

				else
				{
					speed = baseSpeed + (long)list.size() * minRate * 1000000L * 10L / 32L;
				}

				if (speed >= speedCap)
				{
					speed = speedCap;
				}

				if (!enemy)
				{
					steer(SnakeGame.controlMode);

					if (unit.shape == null && touchesWall(unit))
					{
						SnakeGame.playSound(7);
						SnakeGame.endReason = 3;
						SnakeGame.crashed = 1;
						SnakeGame.crashPending = 1;
					}
				}

				else
				{
					placeProbes();
					int hits = findHits(true);
					if (hits == 0)
					{
						// With no obstacle ahead and no turn pending, an enemy aims at an idle
						// kind-0 event: targetIndex when it is in range, otherwise the first one.
						if (mode == 0 && steerDir == 0 && GameEvent.instances != null)
						{
							int count = GameEvent.instances.size();
							GameEvent event = null;
							Vector candidates = new Vector(100);

							for (int n = 0; n < count; ++n)
							{
								event = (GameEvent)GameEvent.instances.elementAt(n);
								if (event.kind == 0 && event.state == 0)
								{
									candidates.addElement(event);
								}
							}

							byte pick = 0;

							if ((count = candidates.size()) > 0)
							{
								if (targetIndex < count)
								{
									pick = targetIndex;
								}

								event = (GameEvent)candidates.elementAt(pick);

								switch (SnakeGame.controlMode)
								{
									case 1:
									case 2:
									case 3:
									case 4:
										unit.aimAt(track.cellDegrees, event.sprite.x, event.sprite.y);
										unit.cell = unit.angle / track.cellDegrees;
									default:
								}
							}
						}

						else if (turnCount < 186)
						{
							turnCount += 6;
							if (steerDir == 1)
							{
								leader.setAngle(leader.angle + track.cellDegrees);
							}
							else if (steerDir == 2)
							{
								leader.setAngle(leader.angle - track.cellDegrees);
							}
							leader.cell = leader.angle / track.cellDegrees;
						}

						else
						{
							turnCount = 0;
							steerDir = 0;
						}
					}
				}
			}

			if (!enemy)
			{
				if (SnakeGame.crashed == 0 && SnakeGame.exitEvent != null
						&& unit.collidesWith(SnakeGame.exitEvent.sprite))
				{
					finished = true;
				}

				if (finished)
				{
					int[] rect = new int[4];

					unit.sheet.getPoint(unit.cell, unit.frame, 0, rect, 0);
					rect[0] = unit.x + rect[0];
					rect[1] = unit.y + rect[1];

					// exitEvent is dereferenced here without a check; finished can also be set by
					// updateUnits when every member is gone.
					if (unit.visible
							&& Unit.pointInRect(
							SnakeGame.exitEvent.sprite.x,
							SnakeGame.exitEvent.sprite.y,
							rect[0],
							rect[1],
							rect[2],
							rect[3]) == 1)
					{
						leader.visible = false;
						SnakeGame.playSound(8);
					}

					SnakeGame.firstFrame = false;

					if (unit.visible)
					{
						unit.aimAt(
								track.cellDegrees * 10,
								SnakeGame.exitEvent.sprite.x,
								SnakeGame.exitEvent.sprite.y
						);

						leader.cell = leader.angle / track.cellDegrees;
					}
				}
			}
		}

		else if (unit.visible)
		{
			unit.setMoving(false);
			unit.setSpeed(speed);
			speed = 0L;
		}

		unit.update();

		if (flashEffect != null)
		{
			Effect effect = flashEffect;
			effect.sprite.update();
			effect.sprite.setPosition(unit.x, unit.y);

			// secondsLeft counts down once per 1000 ms of elapsedTotal, and the effect is dropped
			// when it reaches 0; lastTick 0 means the timer has not started yet.
			if (effect.secondsLeft > 0)
			{
				if (effect.lastTick == 0)
				{
					effect.lastTick = SnakeGame.elapsedTotal;
				}

				if (SnakeGame.elapsedTotal - effect.lastTick >= 1000)
				{
					effect.lastTick = SnakeGame.elapsedTotal;
					--effect.secondsLeft;
				}
			}

			else
			{
				flashEffect = null;
			}
		}

		if (trailEffect != null)
		{
			Effect effect = trailEffect;
			effect.sprite.update();
			effect.sprite.setPosition(unit.x, unit.y);

			if (effect.secondsLeft > 0)
			{
				if (effect.lastTick == 0)
				{
					effect.lastTick = SnakeGame.elapsedTotal;
				}

				if (SnakeGame.elapsedTotal - effect.lastTick >= 1000)
				{
					effect.lastTick = SnakeGame.elapsedTotal;
					--effect.secondsLeft;
				}
			}

			else
			{
				trailEffect = null;
			}
		}

		if (SnakeGame.gameMode == 1 && !enemy)
		{
			if (SnakeGame.controlMode == 2 || SnakeGame.controlMode == 3)
			{
				if (unit.rotationQueue == null)
				{
					unit.beginQueue(12000000L, 2);
				}
			}
		}
	}

	// Draw all
	public static void drawAll(Graphics surface)
	{
		if (groups != null)
		{
			UnitGroup g = null;
			int i = 0;

			for (int count = groups.size(); i < count; i++)
			{
				g = (UnitGroup)groups.elementAt(i);
				g.draw(surface);

				if (g.flashEffect != null)
				{
					g.flashEffect.sprite.render(surface, 0);
				}

				if (g.trailEffect != null)
				{
					g.trailEffect.sprite.render(surface, 0);
				}
			}
		}

		if (current != null)
		{
			current.draw(surface);

			if (SnakeGame.gameMode == 0)
			{
				// While waiting to start, the hint animation runs at hintFrames frames per second
				// using wall-clock time; hintFrames must be nonzero.
				int hintFrames = SnakeGame.sprites[38].getCellFrameCount(SnakeGame.controlMode - 1);

				if (SnakeGame.hintFrameTime == 0L)
				{
					SnakeGame.hintFrameTime =
							System.currentTimeMillis();
				}

				if (System.currentTimeMillis() - SnakeGame.hintFrameTime >= 1000 / hintFrames)
				{
					SnakeGame.hintFrameTime =
							System.currentTimeMillis();

					SnakeGame.hintFrame++;
				}

				SnakeGame.sprites[38].drawCell(
						SnakeGame.graphics,
						SnakeGame.controlMode - 1,
						SnakeGame.hintFrame % hintFrames,
						current.leader.x,
						current.leader.y,
						0,
						0,
						0
				);
			}

			else if (SnakeGame.crashed != 0)
			{
				SnakeGame.hintFrameTime = 0L;
				SnakeGame.hintFrame = 0;
			}

			if (current.flashEffect != null)
			{
				current.flashEffect.sprite.render(surface, 0);
			}

			if (current.trailEffect != null)
			{
				current.trailEffect.sprite.render(surface, 0);
			}
		}
	}

	private void draw(Graphics surface)
	{
		Unit unit = null;
		Vector list = members;

		if (list != null)
		{
			int count = list.size();

			for (int n = 0; n < count; n++)
			{
				unit = (Unit)list.elementAt(n);

				// palette 6 and above picks palettes from paletteGroups, cycling members through
				// columns 1 to 2 and 0 by (n+1)%3; column 0 goes to the leader.
				if (palette >= 6)
				{
					int k = SnakeGame.paletteGroups[palette - 6][(n + 1) % 3];
					unit.sheet.setPalette(k);
				}
				else
				{
					unit.sheet.setPalette(palette);
				}

				unit.render(surface, 0);
			}
		}

		if (leader != null)
		{
			int k = 0;

			if ((k = palette) >= 6)
			{
				k = SnakeGame.paletteGroups[palette - 6][0];
			}

			leader.sheet.setPalette(k);
			leader.render(surface, 0);
		}
	}

	// Cleanup
	public static void clearAll()
	{
		current = null;
		if (groups != null)
		{
			groups = null;
		}
	}

	// Wall tile check
	public static boolean touchesWall(Unit u)
	{
		int[] xyxy = new int[4];
		int[] bounds = new int[4];

		if (!u.visible)
		{
			return false;
		}

		// When getPoint returns 0 the whole cell rectangle is used; otherwise the point box.
		// Coordinates are shifted left by 8 to the fixed-point units tileAt takes.
		if (u.sheet.getPoint(u.cell, u.frame, 0, bounds, 0) == 0)
		{
			u.sheet.getCellRect(
					xyxy,
					u.cell,
					u.frame,
					u.x << 8,
					u.y << 8,
					0,
					0,
					0
			);
		}

		else
		{
			xyxy[0] = u.x + bounds[0] << 8;
			xyxy[1] = u.y + bounds[1] << 8;
			xyxy[2] = xyxy[0] + (bounds[2] << 8);
			xyxy[3] = xyxy[1] + (bounds[3] << 8);
		}

		// Returns true as soon as any corner lies on a wall tile, 30 or 20.
		byte topLeft = SnakeGame.tileAt(xyxy[0], xyxy[1]);
		if (topLeft != 30 && topLeft != 20)
		{
			byte topRight = SnakeGame.tileAt(xyxy[2], xyxy[1]);
			if (topRight != 30 && topRight != 20)
			{
				byte bottomLeft = SnakeGame.tileAt(xyxy[0], xyxy[3]);
				if (bottomLeft != 30 && bottomLeft != 20)
				{
					byte bottomRight = SnakeGame.tileAt(xyxy[2], xyxy[3]);
					return bottomRight == 30 || bottomRight == 20;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	// Set the base speed of all groups
	public static void setBaseSpeed(Vector list, int value)
	{
		if (list != null)
		{
			UnitGroup group = null;
			int i = 0;

			for (int count = list.size(); i < count; ++i)
			{
				group = (UnitGroup)list.elementAt(i);
				if (group != null && group.leader != null)
				{
					// Same scale as the member term in update: value*10/32*1e6. Example: value 32
					// gives 10,000,000. Integer division comes before the multiply, so the
					// fraction is dropped.
					group.baseSpeed = value * 10L / 32L * 1000000L;
				}
			}
		}
	}

	// Collision check between a list of units and a unit
	public static boolean collidesWithAny(Vector list, Unit target)
	{
		if (list != null && target != null)
		{
			int count = list.size();
			Unit other = null;

			for (int i = 0; i < count; ++i)
			{
				other = (Unit)list.elementAt(i);
				if (target.collidesWith(other))
				{
					return true;
				}
			}

			return false;
		}
		else
		{
			return false;
		}
	}

	// Begin the shrinking phase of the stage
	public final void beginMove()
	{
		if (stage != null && leader != null)
		{
			// Only a stage still in phase 0 starts; rate defaults to the current member count so
			// removal pacing matches the group size.
			if (stage.phase == 0)
			{
				stage.phase = 1;
				stage.markTime = leader.elapsed;
				stage.clock = leader.elapsed;
				if (members != null && stage.rate == 0)
				{
					stage.rate = members.size();
				}
				stage.deathFrame = 0;
			}
		}
	}
}
