/** A stronger enemy that only stands its ground: state 0 stands, 13 and up reel from a hit. */
public final class Monster extends Actor {
    public final void initState() {
        initHealth();
        direction = data[15];
        facing = data[16];
        setState((short) 0);
    }

    public final void applyFrame() {
        setAction(data[3] >= 13 ? 4 : 0);
    }

    public final boolean think() {
        if (isPaused()) {
            return false;
        }
        nextFrame();
        if (data[3] >= 13 && isAnimationDone()) {
            setState((short) 0);
        }
        frame[1] += frameStep();
        return false;
    }

    public final boolean canAttack() {
        return hasFlag(8) && !hasFlag(8192);
    }

    public final byte[][] getFrameTable() {
        return null;
    }

    public final boolean isFlying() {
        return false;
    }
}
