/**
 * The player's fighter. States: 0 stand, 1 walk, 2 attack, 23 and up reel from a hit (23 plus the
 * attack level that landed). Game.selectedRole picks its sprite sheet.
 */
public final class Hero extends Actor {
    /** Landed hits in the current combo. */
    public int comboCount;
    /** Ticks left before the combo lapses. */
    private int comboTimer;

    public final void initState() {
        initHealth();
        data[6] = (short) Game.selectedRole;
        setDirection(data[15]);
        facing = data[16];
        setState((short) 0);
    }

    public final void applyFrame() {
        setAction(data[3] >= 23 ? 4 : data[3]);
    }

    public final boolean think() {
        if (hasFlag(8192)) {
            return false;
        }
        stateTime++;
        nextFrame();
        switch (data[3]) {
        case 0:
        case 1:
            if (KeyInput.isPressed(262656)) {
                setState((short) 2);
                break;
            }
            int dir = KeyInput.isHeld(65) ? 0 : KeyInput.isHeld(4098) ? 1 : KeyInput.isHeld(260) ? 2 : KeyInput.isHeld(1032) ? 3 : -1;
            if (dir < 0) {
                if (data[3] != 0) {
                    setState((short) 0);
                }
                break;
            }
            setDirection((short) dir);
            facing = facingFor((short) dir);
            if (data[3] != 1) {
                setState((short) 1);
            } else {
                updateFacing();
            }
            move(dir, attrs[2], attrs[2]);
            // The ground runs past the view so enemies can leave it; the hero stays in view.
            data[8] = (short) Math.max(20, Math.min(Game.levelWidth - 20, data[8]));
            break;
        case 2:
            if (isHitFrame()) {
                hitTargets();
            }
            if (isAnimationDone()) {
                setState((short) 0);
            }
            break;
        default:
            if (isAnimationDone()) {
                setState((short) 0);
            }
        }
        if (comboTimer > 0 && --comboTimer == 0) {
            comboCount = 0;
            GameMenu.showCombo(0);
        }
        frame[1] += frameStep();
        return false;
    }

    /** Hits every Minion, Monster and Breakable in the attack box that can be hit. */
    private void hitTargets() {
        short[] box = getAttackBox();
        for (int i = 0; i < Game.actorCount; ++i) {
            Actor actor = Game.getActor(Game.actorIds[i]);
            if (actor != null && (actor instanceof Minion || actor instanceof Monster || actor instanceof Breakable)
                    && !actor.hasFlag(8192) && actor.canAttack() && isTarget(actor) && GameUtil.intersects(box, actor.getBodyBox())) {
                actor.direction = directionTo(actor.data[8], data[8]);
                if (actor instanceof Monster) {
                    actor.setState((short) (13 + getAttackLevel()));
                }
                actor.takeDamage(this, attrs[8]);
                comboCount++;
                comboTimer = 30;
                GameMenu.showCombo(comboCount);
            }
        }
    }

    /** Can be hit unless dead or already reeling. */
    public final boolean canAttack() {
        return !hasFlag(8192) && data[3] < 23;
    }

    public final byte[][] getFrameTable() {
        return null;
    }

    public final boolean isFlying() {
        return false;
    }
}
