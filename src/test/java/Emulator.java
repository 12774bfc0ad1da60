import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts CMIDlet once in MicroEmulator's headless device; tests then step its Game by hand. */
final class Emulator {
    private static Game game;

    static synchronized Game start() throws Exception {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "640", "360", "CMIDlet" });
            for (int i = 0; i < 100 && !(current() instanceof Game); i++) {
                Thread.sleep(50);
            }
            game = (Game) current();
            game.stop();
            Thread.sleep(300);
        }
        return game;
    }

    static Displayable current() {
        return CMIDlet.instance == null ? null : Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    static void steps(Game game, int n) {
        for (int i = 0; i < n; i++) {
            game.step();
        }
    }

    /** Presses and releases a key, then runs the frame that sees it. */
    static void press(Game game, int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.step();
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int NUM5 = Canvas.KEY_NUM5;
}
