public final class GameUtil {
    /** Boxes are {left, top, right, bottom}; touching edges do not overlap. */
    public static final boolean intersects(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** True n times in outOf. */
    public static final boolean chance(int n, int outOf) {
        return Utils.random(outOf) < n;
    }
}
