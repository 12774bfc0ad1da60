/*
 * Drives the game from state 2 with the right soft key to a RankingForm, fires its primary
 * command, picks the second of three choices and fires the command again. A listener on the
 * emulator's messages collects their text. The test waits until a message arrives, then checks
 * that the text ends with the chosen entry's address and that the current MIDlet is no longer
 * CMIDlet.instance.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class RankingTest {
    @Test
    public void backOnTheUnactivatedMenuRecommendsGamesAndAChoiceOpensItsAddress() throws Exception {
        // The listener appends to this buffer and the wait condition reads it, so a non-empty
        // buffer means at least one message was shown.
        final StringBuffer messages = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text);
            }
        });
        Game game = Emulator.start();
        // State 2 is where StartTest's intro run ends, with the game not activated.
        Game.setGameState((byte) 2);
        Emulator.press(game, Emulator.SOFT_RIGHT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof RankingForm;
            }
        });
        Displayable form = Emulator.current();
        assertTrue(form instanceof RankingForm);
        PaymentTest.command(form, "primaryCommand");
        // After the first primary command, the form's first item must be a ChoiceGroup with three
        // entries.
        ChoiceGroup list = (ChoiceGroup) ((Form) form).get(0);
        assertEquals(3, list.size());
        list.setSelectedIndex(1, true);
        PaymentTest.command(form, "primaryCommand");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return messages.length() > 0;
            }
        });
        assertTrue(messages.toString(), messages.toString().endsWith("http://wap.game.example/g2"));
        assertNotSame(CMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
