/** A crate or barrel: it stands still and breaks, leaving play, when its health runs out. */
public final class Breakable extends Actor {
    public final void initState() {
        initHealth();
        setState((short) 0);
    }

    public final void applyFrame() {
        setAction(0);
    }

    public final boolean think() {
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
