import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Utils {
    private static final Random random = new Random();
    private static int[] row = new int[0];

    /** Fills a rectangle with a translucent 0xAARRGGBB colour; alpha 0 draws nothing. */
    public static final void fillAlphaRect(Graphics g, int x, int y, int width, int height, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        if (row.length < width) {
            row = new int[width];
        }
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    /** A random number from 0 to n - 1. */
    public static final int random(int n) {
        return random.nextInt(n);
    }
}
