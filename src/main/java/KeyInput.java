/**
 * Key state as bit masks: 1 LEFT, 2 RIGHT, 4 UP, 8 DOWN, 64 NUM4, 256 NUM2, 512 NUM5, 1024 NUM8,
 * 4096 NUM6, 65536 left soft, 131072 right soft, 262144 FIRE. A press shows in isPressed for the
 * frame after it arrives; isHeld lasts until the key is released.
 */
public final class KeyInput {
    private static int pending;
    private static int pressed;
    private static int held;

    public static final synchronized void keyDown(int bit) {
        pending |= bit;
        held |= bit;
    }

    public static final synchronized void keyUp(int bit) {
        held &= ~bit;
    }

    /** Starts a frame: the presses that arrived since the last frame become visible. */
    public static final synchronized void nextFrame() {
        pressed = pending;
        pending = 0;
    }

    public static final boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static final boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Forgets this frame's presses, so one press acts only once. */
    public static final void clear() {
        pressed = 0;
    }
}
