/*
 * Index 6 of the main menu, reached by wrapping up from the top, asks before quitting: the right
 * soft key cancels and keeps the MIDlet, and a second fire ends it, so the emulator no longer
 * reports it current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Game game = Emulator.activatedMenu();
        Emulator.press(game, Emulator.UP);
        Emulator.press(game, Emulator.FIRE);
        assertTrue(Emulator.boolField(GameMenu.class, "showExitConfirm"));
        Emulator.press(game, Emulator.SOFT_RIGHT);
        assertFalse(Emulator.boolField(GameMenu.class, "showExitConfirm"));
        assertSame(CMIDlet.instance, MIDletBridge.getCurrentMIDlet());

        Emulator.press(game, Emulator.FIRE);
        Emulator.press(game, Emulator.FIRE);
        assertNotSame(CMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
