/*
 * Handles the MIDlet lifecycle: the first startApp builds the one Game and its PaymentManager,
 * shows the canvas and starts the loop; pauseApp halts the loop through Game.paused, and
 * destroyApp stops it before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game canvas and the payment handler, shows the canvas, runs the loop. */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static PaymentManager handler;
    private Game game;

    public CMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        // Later startApp calls only have the handler show the paused state.
        if (game != null) {
            handler.showPaused();
            return;
        }
        game = new Game();
        handler = new PaymentManager(game);
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected final void pauseApp() {
        Game.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
        notifyDestroyed();
    }
}
