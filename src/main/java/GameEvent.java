/*
 * Models the level's scripted objects: each is built from a short array, filed by spawn into a
 * shared list, then advanced once per frame by update and painted by draw. The kind read from
 * data[4] decides what the constructor builds (an area hitbox for kinds 4 and 5, a sprite
 * otherwise) and which branch of update runs, while state drives a small per-kind machine in which
 * 2 means destroyed. Timers are stamped from SnakeGame.elapsedTotal on the first update in a
 * state, with zero meaning not yet started. Events also change shared SnakeGame counters such as
 * food, goals, lives and difficulty, and pass hitboxes along through sprite.tag, which setState
 * frees on destruction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEvent {
    /**
     * Selects the constructor's shape, the list spawn files the event in, and the branch taken in
     * update.
     */
    public int kind;
    /**
     * Per-kind state: 2 is destroyed and not drawn, 4 follows target's leader, and 5 is a timed or
     * animated ending for kinds 1 and 10.
     */
    public int state;
    public Unit sprite;
    public Hitbox area; // area shape, only built for kinds 4 and 5
    public UnitGroup target; // group whose leader is followed in state 4
    public int group; // group id
    /**
     * Timestamp from SnakeGame.elapsedTotal for the current state; 0 means the next update will
     * stamp it.
     */
    public long timer;
    /**
     * Kind of the replacement a kind-10 event spawns; a negative value spawns nothing.
     */
    public byte spawnKind;
    public byte facing;
    public long idleStart;
    /**
     * Number of eaten items a kind-6 event waits for; 0 (the default for short arrays) disables
     * it.
     */
    public int limit;
    /**
     * Events that get updated and drawn; spawn creates it on first use.
     */
    public static Vector instances;
    /**
     * Kind-4 area events, the pool pickIdle draws from.
     */
    public static Vector spawnAreas;

    /**
     * Reads [2] and [3] as position, [4] as kind, [5] as sprite id (or an area field for kinds 4
     * and 5) and [6] as cell; for kinds 12 and 16, [6] is also a quarter-turn heading, e.g. 3
     * gives angle 270. Entries [13] and [14] are optional and stay 0 when the array is shorter.
     */
    private GameEvent(short[] data) {
        this.kind = data[4];
        if(data.length>13){
            this.group = data[13];
        }
        
        if(data.length>14){
            this.limit = data[14];
            // Keeps goal at the largest limit seen across all spawned events, never lowering
            // it.
            SnakeGame.goal = SnakeGame.goal > limit ? SnakeGame.goal : limit;
        }
        
        switch (kind) {
            case 4:
            case 5:
                area = new Hitbox(data[2], data[3], data[5], data[6], data[7], data[8]);
                break;
            case 12:
            case 16:
                sprite = new Unit(SnakeGame.loadSpriteOrNull(data[5], true), false, data[2], data[3]);
                sprite.setFrameDelay(data[7]);
                // Speed and distance arguments are scaled by 1000000, the same fixed-point scale
                // update uses in its own setMovement call.
                sprite.setMovement(data[8] * 1000000, data[9] == 1, data[10] * 1000000,
                        data[11] * 1000000);
                sprite.setAngle(data[6] * 90);
                sprite.cell = data[6];
                break;
            default:
                sprite = new Unit(SnakeGame.loadSpriteOrNull(data[5], true), false, data[2], data[3]);
                sprite.cell = data[6];
        }
    }

    /**
     * The sprite is animated before the kind's logic runs, so isLastFrame and alpha checks below
     * see this frame's values.
     */
    public final void update() {
        this.sprite.update();
        
        switch (kind) {
            case 0:
                switch (state) {
                    case 1:
                        // start a movement if none is set, then fade out as it travels
                        if (sprite.movement == null) {
                            long speed = SnakeGame.randomRange(50, 100);
                            sprite.setAngle(270);
                            // The last argument is the sprite's distance from scrollY, scaled like
                            // the speed.
                            sprite.setMovement(speed * 1000000L, true, speed * 1000000L,
                                    (sprite.y - SnakeGame.scrollY) * 1000000);
                        }
                        // remove it when it leaves the screen
                        if (SnakeGame.isOffscreen(sprite)) {
                            sprite.setMoving(false);
                            setState(2);
                        } else {
                            // Percent of the move done: with travelled 30 and maxStep 120, t is 25
                            // and alpha becomes 75, so the sprite fades out as it nears the end.
                            int t = (int) (sprite.getTravelled() * 100L / sprite.getMaxStep());
                            sprite.setAlpha(100 - t);
                        }
                        break;
                    case 4:
                        // Steers toward target's leader by 6 per update; target must be set before
                        // state 4 is entered.
                        sprite.moveAlong(sprite.angleTo(target.leader), 6);
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 0:
                        // The 2 s delay counts from the first update this event gets, not from
                        // spawn.
                        if (timer == 0L)
                            timer = SnakeGame.elapsedTotal;
                        // wait 2 s before exploding
                        if (SnakeGame.elapsedTotal - timer < 2000L)
                            return;
                        // start explosion
                        SnakeGame.playSound(6);
                        sprite.cell = 1;
                        sprite.frame=0;
                        setState(5);
                        // The explosion ends on its last animation frame in state 5, not when this
                        // time passes.
                        timer = SnakeGame.elapsedTotal + 1000;
                        break;
                    case 5: // explosion in progress
                        if (sprite.isLastFrame()) {
                            setState(2);
                        }
                        break;
                    case 2:
                        return;
                    case 4:
                        sprite.moveAlong(sprite.angleTo(target.leader), 6);
                        return;
                }
                break;
            case 2:
            case 3:
                switch (state) {
                    case 0:
                        if (timer == 0L)
                            timer = SnakeGame.elapsedTotal;
                        // fade by 10% every 800 ms
                        if ((SnakeGame.practiceMode || SnakeGame.world % 2 != 0)
                                && SnakeGame.elapsedTotal - timer >= 800L) {
                            // From 100 the integer steps give 90, 81, 72, 64, 57, 51, 45, 40, 36,
                            // 32, 28, so an opaque sprite drops under 30 after 11 fades, about 8.8
                            // s.
                            sprite.setAlpha(sprite.alpha * 9 / 10);
                            timer = SnakeGame.elapsedTotal;
                        }
                        // Checked on every update even when the fade above is switched off;
                        // crossing under 30 costs one life and retires the event.
                        if (sprite.alpha < 30) {
                            SnakeGame.remainingLives--;
                            setState(2);
                            timer = 0L;
                        }
                        break;
                    case 2:
                        return;
                    case 4:
                        sprite.moveAlong(sprite.angleTo(target.leader), 6);
                        return;
                }
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                switch (state) {
                    case 0:
                        if (limit > 0) {
                            // The test is equality, so itemsEaten must equal limit exactly on an
                            // update of this event to trigger it.
                            if (SnakeGame.itemsEaten == limit) {
                                setState(1);
                                // Undoes the goalsLeft increment made when this kind was spawned.
                                SnakeGame.goalsLeft--;
                            }
                        }
                        break;
                    case 1:
                        // State 1 lasts exactly one update before the event is destroyed.
                        setState(2);
                        break;
                    case 2:
                        break;
                }
                break;
            case 8:
                // fade by 10% every 800 ms
                switch (state) {
                    case 0:
                        if (timer == 0L)
                            timer = SnakeGame.elapsedTotal;
                        // Same fade as kinds 2 and 3, but it runs in every mode and costs no life.
                        if (SnakeGame.elapsedTotal - timer >= 800L) {
                            sprite.setAlpha(sprite.alpha * 9 / 10);
                            timer = SnakeGame.elapsedTotal;
                        }
                        if (sprite.alpha < 30) {
                            setState(2);
                            timer = 0L;
                        }
                        break;
                }
                break;
            case 10:
                switch (state) {
                    case 0:
                        if (timer == 0L)
                            timer = SnakeGame.elapsedTotal;
                        // wait at least 1 s before spawning replacement
                        if (SnakeGame.elapsedTotal - timer < 1000L)
                            return;
                        // Destroying first frees this event's hitbox; the code below hands that
                        // same hitbox to the replacement and marks it taken again, so the area
                        // stays claimed across the swap.
                        setState(2);
                        timer = SnakeGame.elapsedTotal;
                        if (spawnKind >= 0) {
                            // A 15-entry payload leaves entries 7 to 14 at 0, so the replacement
                            // has group 0, draws only in group-0 passes and does not raise goal.
                            short[] payload = new short[15];
                            payload[2] = (short) sprite.x;
                            payload[3] = (short) sprite.y;
                            payload[4] = spawnKind;
                            payload[5] = (short) SnakeGame.mapIcon(spawnKind);
                            payload[6] = facing;
                            GameEvent.spawn(payload);
                            // spawn appends to instances, so lastElement is the new event for
                            // every kind except 4, which goes to spawnAreas.
                            GameEvent newEvt = (GameEvent) GameEvent.instances.lastElement();
                            newEvt.sprite.tag = this.sprite.tag;
                            if (newEvt.sprite != null && newEvt.sprite.tag != null) {
                                ((Hitbox) newEvt.sprite.tag).taken = true;
                            }
                        }
                        break;
                    case 5:
                        // Ends once elapsedTotal passes timer, so timer must hold a future time
                        // when state 5 is entered.
                        if (SnakeGame.elapsedTotal > timer) {
                            setState(2);
                        }
                        break;
                }
                break;
            case 11:
                switch (state) {
                    case 0:
                        if (timer == 0L)
                            timer = SnakeGame.elapsedTotal;
                        // Stamped once on the first update and not read anywhere in this class.
                        if (idleStart == 0)
                            idleStart=SnakeGame.elapsedTotal;
                        // fade by 10% every 600 ms
                        if (SnakeGame.elapsedTotal - timer >= 600L) {
                            sprite.setAlpha(sprite.alpha * 9 / 10);
                            timer = SnakeGame.elapsedTotal;
                        }
                        // The threshold is 10, not 30; continuing past 28 gives 25, 22, 19, 17,
                        // 15, 13, 11, 9, so from 100 it takes 19 fades, about 11.4 s, before the
                        // difficulty values reset.
                        if (sprite.alpha <= 10) {
                            setState(2);
                            SnakeGame.difficultyBase = 1;
                            SnakeGame.difficulty = 1;
                            SnakeGame.speedStep = 0;
                            SnakeGame.lastSpeedUp = 0L;
                        }
                        break;
                    case 2:
                        return;
                    case 4:
                        sprite.moveAlong(sprite.angleTo(target.leader), 6);
                        return;
                    case 5:
                        return;
                }
                break;
            case 12:
                switch (state) {
                    case 0:
                        // once the current movement is done, step and pick a new heading
                        if (sprite != null && sprite.movement != null && sprite.movement.moving) {
                            // Half frame sizes let the edge tests below use the sprite's bounds
                            // around x and y.
                            int mw = sprite.getFrameWidth() / 2;
                            int mh = sprite.getFrameHeight() / 2;
                            sprite.advance();
                            
                           // Keeps the sprite inside a 240 by 320 area; only one edge is handled
                           // per update, checked in the order left, right, top, bottom.
                           if (SnakeGame.openField) {
                                // turn away from the screen edge that was reached
                                if (sprite.x - mw <= 0) {
                                    sprite.setAngle(360);
                                } else if (sprite.x + mw >= 240) {
                                    sprite.setAngle(180);
                                } else if (sprite.y - mh <= 0) {
                                    sprite.setAngle(90);
                                } else if (sprite.y + mh >= 320) {
                                    sprite.setAngle(270);
                                }
                            } else {
                                int i;
                                // Copies the heading of a touching kind-16 event; otherwise
                                // reverses on a wall.
                                if ((i = findTouching(GameEvent.instances, 16)) != -1) {
                                    GameEvent actual = (GameEvent) GameEvent.instances.elementAt(i);
                                    sprite.setAngle(actual.sprite.angle);
                                } else if (UnitGroup.touchesWall(sprite)) {
                                    // The angle is passed unwrapped, e.g. 270 becomes 450.
                                    sprite.setAngle(sprite.angle + 180);
                                }
                            }
                        }   
                        break;
                    case 2:
                        return;
                    case 4:
                        break;
                    case 5:
                        return;
                }
                break;
            case 13:
                switch (state) {
                    case 4:
                        sprite.moveAlong(sprite.angleTo(target.leader), 6);
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * group chooses what a pass paints: events with group -1 draw in every pass, others only when
     * group matches, and spriteless area events are skipped.
     */
    public final void draw(Graphics g, int group) {
        if (g == null)
            return;

        // destroyed events (state 2) are not drawn
        if (this.sprite != null && state != 2 && (this.group == -1 || this.group == group)) {
            if (SnakeGame.isOffscreen(sprite)) return;
            sprite.render(g, 0);
        }
    }

    /**
     * State changes should go through here so that entering 2 releases the hitbox held in
     * sprite.tag; the cast requires tag to be a Hitbox.
     */
    public final void setState(int state) {
        this.state = state;

        switch (this.state) {
            case 2: // Destroyed -> release the linked hitbox
                if (this.sprite != null && this.sprite.tag != null) {
                    ((Hitbox) this.sprite.tag).taken = false;
                }
                break;
        }
    }

    /**
     * Creates the shared lists on first use; kind 4 goes to spawnAreas and is never updated with the
     * others.
     */
    public static void spawn(short[] data) {
        GameEvent event = new GameEvent(data);
        if(instances==null){
            instances=new Vector(100);
        }
        if(spawnAreas==null){
            spawnAreas=new Vector(100);
        }
        
        switch (event.kind) {
            default:
                GameEvent.instances.addElement(event);
                break;
            case 12:
                GameEvent.instances.addElement(event);
                // moverCount only grows in practice mode.
                if(SnakeGame.practiceMode){
                    SnakeGame.moverCount++;
                }
                break;
            case 0:
                SnakeGame.foodCount++;
                GameEvent.instances.addElement(event);
                break;
            case 2:
                GameEvent.instances.addElement(event);
                break;
            case 4:
                GameEvent.spawnAreas.addElement(event);
                break;
            case 6:
                // update decrements this again when itemsEaten reaches the event's limit.
                SnakeGame.goalsLeft++;
                GameEvent.instances.addElement(event);
                break;
            case 7:
                // Kind 7 is also recorded in exitEvent.
                SnakeGame.exitEvent = event;
                instances.addElement(event);
                break;
        }
    }

    // Picks a random event whose area is not taken; null after 10 * size failed tries
    public static GameEvent pickIdle(Vector list) {
        // Each element must have a non-null area, as kind-4 events from spawnAreas do, or the loop
        // condition fails.
        if (list == null || list.size() == 0) {
            return null;
        }

        GameEvent event = null;
        int rep=0;
        int size = list.size();
        do {
            int index = SnakeGame.randomRange(0, size - 1);
            event = (GameEvent) list.elementAt(index);
            rep++;
            // Gives up after ten times the list size, so a list with every area taken cannot
            // loop forever.
            if(rep>=10*size){
                // The cap is checked before the drawn event's area, so with size 3 the 30th draw
                // returns null untested and at most 29 draws are checked.
                return null;
            }
        } while (event.area.taken);

        return event;
    }

    // Returns the index in the list rather than the event
    private int findTouching(Vector list, int kind) {
        int pos = 0;
        if (list == null) return -1;
        int size = list.size();
        do {
            if (pos < size) {
                GameEvent other = ((GameEvent) list.elementAt(pos));
                if (other == null || other == this)
                    continue; // nothing to do here
                if (kind == -1 || other.kind == kind) {
                    if (this.sprite.collidesWith(other.sprite)){
                        return pos;
                    }
                }
            } else
                return -1;
        } while (++pos < size);
        return -1;
    }
    
}
