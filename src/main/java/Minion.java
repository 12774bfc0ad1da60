/*
 * An enemy actor driven by a state number in data[3]. Each tick, think advances its animation and
 * calls the handler for the current state. A handler moves the minion and changes state when its
 * animation ends or a chance roll succeeds. setState is where every state change happens: it
 * resets timers and frames and reloads the speed into attrs[2]. hitTargets applies its attacks to
 * the hero, monsters and breakables, and takeDamage picks its reaction to being hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Minion extends Actor {
    // Animation action shown for each state
    public static final short[][] STATE_ACTIONS = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 1 }, { 6 }, { 7 } };
    /**
     * True while the last hitTargets call landed; while it stays true, think stops advancing
     * frame[1].
     */
    public boolean attacked = false;
	
	/**
	 * Copies spawn values from data into attrs. attrs[4] and attrs[5] both start at data[21],
	 * attrs[8] holds the hit value and attrs[18] the chance per hundred of state 8 when hit. A
	 * zero data[24] starts the minion in state 2; otherwise it waits in state 0.
	 */
	@Override
	public final void initState() {
		attrs = new short[20];
        direction = data[15];
        facing = data[16];
        attrs[8] = data[22];
        attrs[4] = data[21];
        attrs[5] = attrs[4];
        attrs[18] = data[23];
        attrs[19] = data[24];
        if (attrs[19] == 0) {
            setState((short)2);
        } else {
            setState((short)0);
        }
    }
	
	@Override
	public final void loadState(short[] data) {
		super.loadState(data);
	}
	
	/**
	 * State 100 has no STATE_ACTIONS row, so the current action is kept.
	 */
	@Override
	public final void applyFrame() {
		if (data[3] != 100) {
        	super.setAction(Minion.STATE_ACTIONS[data[3]][0]);
        }
    }
	
	/**
	 * State 0 has no handler, so an idle minion only animates; think always returns false.
	 */
	@Override
	public final boolean think() {
		if (isPaused()) {
			return false;
		}
		stateTime++;
		if (isFrameDue()) {
			nextFrame();
		}
		switch (data[3]) {
		case 1:
			waitAfterHit();
			break;
		case 2:
			chaseHero();
			break;
		case 3:
			rushAttack();
			break;
		case 4:
			attackFinish();
			break;
		case 5:
			attackFinish();
			break;
		case 6:
			dieAnimation();
			break;
		case 7:
			retreat();
			break;
		case 8:
			waitAfterDefend();
			break;
		case 100:
			patrol();
			break;
		}
		if (isFrameDue() && !attacked) {
			frame[1] += frameStep();
		}
		return false;
	}
	
	public final void chaseHero() {
        if (isFrameDue() && isHitFrame()) {
            hitTargets();
        }
        // Waits 3 ticks in the state before it starts moving.
        if (stateTime > 3) {
            move(data[15], attrs[2], attrs[2]);
        }
        // The hero box is 10 wide and 20 high above the hero's position; the minion box is 30 by
        // 20, centred on the minion.
        final short[] heroBox = { (short)(Game.hero.data[8] - 5), (short)(Game.hero.data[9] - 20), (short)(Game.hero.data[8] + 5), Game.hero.data[9] };
        final short[] minionBox = { (short)(data[8] - 15), (short)(data[9] - 10), (short)(data[8] + 15), (short)(data[9] + 10) };
        // Switches to state 3 when the boxes overlap and GameUtil.chance(10, 100) returns true. A
        // second chance(10, 100) call can also switch it, whether or not the boxes overlap.
        if ((GameUtil.intersects(heroBox, minionBox) && GameUtil.chance(10, 100)) || GameUtil.chance(10, 100)) {
            setState((short)3);
        }
        // A moving minion more than 20 pixels past either viewport edge turns back toward the
        // screen and snaps to the hero's y.
        if (attrs[2] > 0) {
            if (data[8] < Game.viewport[0] - 20) {
                facing = 1;
                direction = 1;
                updateFacing();
                resetFrame();
                data[9] = Game.hero.data[9];
            } else if (data[8] > Game.viewport[2] + 20) {
                facing = 0;
                direction = 0;
                updateFacing();
                resetFrame();
                data[9] = Game.hero.data[9];
            }
        }
    }
	
    public final void retreat() {
        facing = 0;
        direction = 0;
        updateFacing();
        resetFrame();
        move(data[15], attrs[2], attrs[2]);
        // More than 40 pixels off either edge, it gets flag 8192 and loses flags 16 and 8, which
        // canAttack needs, so it can no longer be hit.
        if (data[8] < Game.viewport[0] - 40 || data[8] > Game.viewport[2] + 40) {
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
        }
    }

    /**
     * States 1 and 8 hold still until their animation ends, then return to chasing.
     */
    public final void waitAfterHit() {
        if (isAnimationDone()) {
            setState((short)2);
        }
    }

    public final void waitAfterDefend() {
        if (isAnimationDone()) {
            setState((short)2);
        }
    }

    /**
     * State 6 leads to state 7 once its animation ends, and state 7 runs retreat.
     */
    public final void dieAnimation() {
        if (isAnimationDone()) {
            setState((short)7);
        }
    }

    public final void attackFinish() {
        if (isAnimationDone()) {
            setState((short)2);
        }
        move(data[15], attrs[2], attrs[2]);
    }

    public final void rushAttack() {
        if (isFrameDue() && isHitFrame()) {
            // A hit frame whose getAttrLow value is above 1 also shakes the screen.
            if (Game.sprites[data[6]].getAttrLow(data[7], frame[0]) > 1) {
                Game.shake(2, 1200);
            }
            hitTargets();
        }
        if (isAnimationDone()) {
            setState((short)2);
        }
        move(data[15], attrs[2], attrs[2]);
    }
    
    public final void patrol() {
        walkToTarget();
    }
	
    // Walks toward the target point, then turns to the target direction and idles
    public final void walkToTarget() {
        // X is matched first, and only once x equals targetX does the minion head toward targetY.
        // From (10, 5) with target (30, 40), it walks in direction 1 until x is 30, then in
        // direction 3.
        int dir = 1;
        if (data[8] < targetX) {
            dir = 1;
        } else if (data[8] > targetX) {
            dir = 0;
        } else if (data[9] < targetY) {
            dir = 3;
        } else if (data[9] > targetY) {
            dir = 2;
        }
        if (dir != data[15]) {
            setDirection((short)dir);
            facing = facingFor((short)dir);
            updateFacing();
        }
        // Each failed move counts toward blockedCount; four failures end the walk even if the
        // target was not reached.
        if (!move(data[15], 0, 0)) {
            ++blockedCount;
        }
        // If nextX or nextY has passed the target along the current direction, the position snaps
        // to the target instead of overshooting.
        switch (data[15]) {
            case 0:
                if (nextX < targetX) {
                    data[8] = targetX;
                    break;
                }
                break;
            case 1:
                if (nextX > targetX) {
                    data[8] = targetX;
                    break;
                }
                break;
            case 2:
                if (nextY < targetY) {
                    data[9] = targetY;
                    break;
                }
                break;
            case 3:
                if (nextY > targetY) {
                    data[9] = targetY;
                    break;
                }
                break;
        }
        if (blockedCount >= 4 || (data[8] == targetX && data[9] == targetY)) {
            setState((short)0);
            setDirection(targetDirection);
            facing = facingFor(targetDirection);
            updateFacing();
            // Flag 2048 is cleared as Actor.walkingCount is decremented, so each walker is
            // uncounted only once.
            if (hasFlag(2048)) {
                clearFlag(2048);
                --Actor.walkingCount;
            }
        }
    }
    
    public final void paint(final Graphics g, final int x, final int y) {
        SpriteSheet spriteSheet = getSpriteSheet();
        if (spriteSheet == null) {
            return;
        }
        // A data[16] of 1 draws the cell mirrored.
        spriteSheet.drawCell(g, data[7], frame[0], x, y, data[16] == 1);
        if (!hasFlag(8192)) {
            drawShadow(g, x, y);
            drawStatus(g, x, y - 50);
            drawMarker(g, x, y - 55);
        }
        // The health bar shows in states 4, 5, 7 and 8, and its last argument is true only in
        // state 7.
        if (data[3] == 4 || data[3] == 5 || data[3] == 8 || data[3] == 7) {
            Game.drawHealthBar(g, data[0], attrs[4], attrs[5], data[3] == 7);
        }
    }

	@Override
	public final boolean canAttack() {
		// An attrs[4] of -1 makes the minion never attackable, and takeDamage subtracts nothing
		// from such a value.
		if (attrs != null && attrs[4] == -1) {
            return false;
        }
		// Requires flags 16 and 8, no flag 8192, and a state other than 1, 6 or 7. In states 4 and
		// 5, only the last two frames qualify: with 6 frames, index 4 gives 6 - 4 = 2, which is
		// below 3, but index 3 does not.
		if (hasFlag(16) && hasFlag(8) && !hasFlag(8192) && data[3] != 1 && data[3] != 6 && data[3] != 7 && (data[3] != 4 || getFrameCount() - getFrameIndex() < 3) && (data[3] != 5 || getFrameCount() - getFrameIndex() < 3)) {
				return true;
		}
		return false;
	}

	@Override
	public final boolean isFlying() {
		return false;
	}

	@Override
	public final byte[][] getFrameTable() {
		return null;
	}
	
	@Override
	public final void setState(final short state) {
        // Keeps the previous state, then restarts stateTime and the frame; the speed is read after
        // the new action is set.
        prevState = data[3];
        data[3] = state;
        stateTime = 0;
        updateFacing();
        resetFrame();
        applyFrame();
        attrs[2] = (short)getSpeed();
    }

    private boolean hitTargets() {
    	// Cleared first so that attacked reports only this call.
    	attacked = false;
        short[] box = getAttackBox();
        // The hero is hit into state 23 plus this minion's attack level, and monsters into 13 plus
        // it; breakables only take damage. Each victim is turned by directionTo, using its own x
        // and the minion's x.
        if (Game.hero != null && !Game.hero.hasFlag(8192) && Game.hero.canAttack() && GameUtil.intersects(box, Game.hero.getBodyBox())) {
            Game.hero.direction = directionTo(Game.hero.data[8], data[8]);
            Game.hero.setState((short)(23 + getAttackLevel()));
            Game.hero.takeDamage(this, attrs[8]);
            attacked = true;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            Actor actor = Game.getActor(Game.actorIds[i]);
            if (actor != null && !actor.hasFlag(8192) && actor.canAttack() && isTarget(actor) && GameUtil.intersects(box, actor.getBodyBox())) {
                if (actor instanceof Monster) {
                    actor.direction = directionTo(actor.data[8], data[8]);
                    actor.setState((short)(13 + getAttackLevel()));
                    actor.takeDamage(this, attrs[8]);
                    attacked = true;
                }
                if (actor instanceof Breakable) {
                    actor.direction = directionTo(actor.data[8], data[8]);
                    actor.takeDamage(this, attrs[8]);
                    attacked = true;
                }
            }
        }
        return attacked;
    }

    @Override
    public final boolean takeDamage(final Actor actor, final int n) {
        if (hasFlag(8192)) {
            return false;
        }
        if (attrs[4] >= 0) {
            // Subtracts the attacker's attrs[8] plus n, so an attrs[8] of 5 and an n of 5 remove
            // 10 from attrs[4].
            attrs[4] -= (actor.attrs[8] + n);
            // At zero or below, the minion starts dying in state 6, and an idle minion goes to
            // state 1. Otherwise it turns to the attacker and rolls attrs[18] in 100 for state 8.
            // If that fails, it takes state 4 for attack levels below 2 and state 5 for higher
            // ones.
            if (attrs[4] <= 0) {
                setState((short)6);
            } else if (data[3] == 0) {
                setState((short)1);
            } else {
                direction = directionTo(data[8], actor.data[8]);
                resetFrame();
                if (GameUtil.chance(attrs[18], 100)) {
                    setState((short)8);
                } else {
                    if (actor.getAttackLevel() < 2) {
                        setState((short)4);
                    } else {
                        setState((short)5);
                    }
                }
            }
        }
        // Returns true whenever flag 8192 is clear, even when attrs[4] was negative and nothing
        // was subtracted.
        return true;
    }
}
