import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that lives in a level. data is the actor's row from the level file: [0]
 * portrait frame, [1] starting flags, [3] state, [6] sprite sheet, [7] action, [8] x, [9] y, [15]
 * direction and [16] facing. frame holds the frame index and the tick within that frame.
 */
public abstract class Actor {
    /** Number of actors still walking to a target. */
    public static int walkingCount;

    public short[] data;
    public short[] attrs;
    public short[] frame = new short[2];
    public short[] extraData;
    public int flags;
    public short direction;
    public short facing;
    public short prevState;
    public int stateTime;
    public int stepCount;
    public int blockedCount;
    public short targetX;
    public short targetY;
    public short targetDirection;
    public int nextX;
    public int nextY;
    private boolean animationDone;

    public abstract void initState();

    public abstract void applyFrame();

    public abstract boolean think();

    public abstract boolean canAttack();

    public abstract byte[][] getFrameTable();

    public abstract boolean isFlying();

    /** Takes the actor's row from the level and sets it up. */
    public void loadState(short[] data) {
        this.data = data;
        flags = data[1];
        initState();
    }

    public void setState(short n) {
        prevState = data[3];
        data[3] = n;
        stateTime = 0;
        updateFacing();
        resetFrame();
        applyFrame();
        attrs[2] = (short) getSpeed();
    }

    public final void setAction(int action) {
        data[7] = (short) action;
        resetFrame();
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    /** Flag 8 marks an actor that is active in the level; without it the actor stands still. */
    public final boolean isPaused() {
        return !hasFlag(8);
    }

    /** Leaves play. */
    public final void finish() {
        setFlag(8192);
    }

    public final SpriteSheet getSpriteSheet() {
        return data[6] < 0 || Game.sprites == null ? null : Game.sprites[data[6]];
    }

    /** The frame clock runs for actors that have a sheet. */
    public final boolean isFrameDue() {
        return getSpriteSheet() != null;
    }

    /** Steps to the next frame once the current one has lasted its duration, looping the row. */
    public final void nextFrame() {
        if (frame[1] < getSpriteSheet().getDuration(data[7], frame[0])) {
            return;
        }
        frame[1] = 0;
        frame[0]++;
        if (frame[0] >= getFrameCount()) {
            frame[0] = 0;
            animationDone = true;
        }
    }

    public final int frameStep() {
        return 1;
    }

    public final void resetFrame() {
        frame[0] = 0;
        frame[1] = 0;
        animationDone = false;
    }

    public final boolean isAnimationDone() {
        return animationDone;
    }

    public final int getFrameCount() {
        return getSpriteSheet().getRowLength(data[7]);
    }

    public final int getFrameIndex() {
        return frame[0];
    }

    /** A frame hits on its first tick when its attribute word holds a hit count. */
    public final boolean isHitFrame() {
        return frame[1] == 0 && getSpriteSheet().getAttrLow(data[7], frame[0]) > 0;
    }

    public final int getAttackLevel() {
        return getSpriteSheet().getAttrMid(data[7], frame[0]);
    }

    /** Walking speed of the current action, kept in its first frame. */
    public final int getSpeed() {
        SpriteSheet sheet = getSpriteSheet();
        return sheet == null ? 0 : sheet.getAttrHigh(data[7], 0);
    }

    public final int currentSpeed() {
        return getSpeed();
    }

    public final boolean speedChanged() {
        return attrs[2] != currentSpeed();
    }

    /**
     * Steps dx for directions 0 (left) and 1 (right), dy for 2 (up) and 3 (down). nextX and nextY
     * keep the position the step aims at; a step that leaves the level stops at its edge and
     * returns false.
     */
    public final boolean move(int dir, int dx, int dy) {
        nextX = data[8] + (dir == 0 ? -dx : dir == 1 ? dx : 0);
        nextY = data[9] + (dir == 2 ? -dy : dir == 3 ? dy : 0);
        int x = Math.max(Game.levelBounds[0], Math.min(Game.levelBounds[2], nextX));
        int y = Math.max(Game.levelBounds[1], Math.min(Game.levelBounds[3], nextY));
        data[8] = (short) x;
        data[9] = (short) y;
        return x == nextX && y == nextY;
    }

    public final void setDirection(short dir) {
        direction = dir;
        data[15] = dir;
    }

    /** Left faces 0 and right faces 1; up and down keep the facing. */
    public final short facingFor(short dir) {
        return dir == 0 || dir == 1 ? dir : facing;
    }

    public final void updateFacing() {
        data[15] = direction;
        data[16] = facing;
    }

    /** The direction that leads from x to targetX. */
    public final short directionTo(int x, int targetX) {
        return (short) (targetX > x ? 1 : 0);
    }

    public final boolean isTarget(Actor actor) {
        return actor != this;
    }

    public final short[] getAttackBox() {
        return getBox((byte) 1);
    }

    public final short[] getBodyBox() {
        return getBox((byte) 2);
    }

    /** A box of the current frame placed at the actor, mirrored when it faces right. */
    private short[] getBox(byte group) {
        short[] box = getSpriteSheet().getGroupFrame(group, data[7], frame[0]);
        int x = data[8];
        int y = data[9];
        if (data[16] == 1) {
            return new short[] { (short) (x - box[2]), (short) (y + box[1]), (short) (x - box[0]), (short) (y + box[3]) };
        }
        return new short[] { (short) (x + box[0]), (short) (y + box[1]), (short) (x + box[2]), (short) (y + box[3]) };
    }

    /** Loses n health and leaves play at zero. */
    public boolean takeDamage(Actor actor, int n) {
        if (hasFlag(8192)) {
            return false;
        }
        attrs[4] -= n;
        if (attrs[4] <= 0) {
            attrs[4] = 0;
            finish();
        }
        return true;
    }

    /** Health from data[21], attack from data[22]. */
    protected final void initHealth() {
        attrs = new short[20];
        attrs[4] = data[21];
        attrs[5] = attrs[4];
        attrs[8] = data[22];
    }

    public void paint(Graphics g, int x, int y) {
        SpriteSheet sheet = getSpriteSheet();
        if (sheet != null && !hasFlag(8192)) {
            sheet.drawCell(g, data[7], frame[0], x, y, data[16] == 1);
            drawShadow(g, x, y);
        }
    }

    public final void drawShadow(Graphics g, int x, int y) {
        g.setColor(0x202020);
        g.drawArc(x - 12, y - 3, 24, 6, 0, 360);
    }

    /** Health bar over the actor. */
    public final void drawStatus(Graphics g, int x, int y) {
        if (attrs != null && attrs[5] > 0) {
            g.setColor(0xff0000);
            g.fillRect(x - 15, y, 30 * attrs[4] / attrs[5], 3);
        }
    }

    /** A small marker over the actor's head. */
    public final void drawMarker(Graphics g, int x, int y) {
        g.setColor(0xffff00);
        g.fillTriangle(x - 4, y - 4, x + 4, y - 4, x, y);
    }
}
