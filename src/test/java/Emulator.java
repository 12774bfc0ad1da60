/*
 * Boots the game once in a headless 640 by 360 device and hands the same Game to every test. State
 * such as the game state, the activation and the saves therefore carries from test to test unless
 * a test resets it. The helpers send keys and frames, read private statics by reflection, and poll
 * for screens that other threads show.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts CMIDlet in MicroEmulator's headless device; tests then step its Game frame by frame. */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Game game;

    static synchronized Game start() throws Exception {
        if (game == null) {
            // RMS is kept in memory, and the system class loader makes the MIDlet's statics the
            // same ones the tests read and set.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "640", "360", "CMIDlet" });
            waitFor(new Condition() {
                public boolean holds() {
                    return current() instanceof Game;
                }
            });
            game = (Game) current();
            // Once stopped, the game advances only through the tests' step calls; the 300 ms sleep
            // gives it time to settle first.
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

    /** The main menu, activated through the purchase with the billing stand-in set paid. */
    static Game activatedMenu() throws Exception {
        final Game game = start();
        // Activation is bought only once; later calls just return to the main menu (state 2).
        if (!Game.activated) {
            Game.setGameState((byte) 2);
            BillingService.paid = true;
            try {
                press(game, SOFT_LEFT);
                // The extra frame and the wait cover the SMS thread, which confirms the payment
                // and shows the Game again only after a while; the finally clears paid for later
                // tests.
                game.step();
                waitFor(new Condition() {
                    public boolean holds() {
                        return Game.activated && current() == game;
                    }
                });
            } finally {
                BillingService.paid = false;
            }
        }
        Game.setGameState((byte) 2);
        return game;
    }

    /** Enters level n as a new game does and steps through the loading screen. */
    static Game play(int n) throws Exception {
        Game game = start();
        Game.startNewGame(n);
        // Gives up after 50 frames without failing, so callers depend on play (state 4) being
        // reached by then.
        for (int i = 0; i < 50 && Game.gameState != 4; i++) {
            game.step();
        }
        return game;
    }

    static int scene() throws Exception {
        return intField(GameMenu.class, "currentScene");
    }

    static int intField(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Casting to Number accepts byte, short or int fields alike.
        return ((Number) field.get(null)).intValue();
    }

    static boolean boolField(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // Polls for at most 200 × 25 ms = 5 s, then returns quietly and leaves the caller's
        // assertion to report the timeout.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(25);
        }
    }
}
