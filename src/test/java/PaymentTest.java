/*
 * Covers activation by SMS purchase, the pause form, and the codec, record and filter the payment
 * code uses. Form commands are fired by reading the form's private Command field and calling its
 * CommandListener. Screens shown by other threads are awaited through the emulator's polling.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PaymentTest {
    static void command(Displayable form, String name) throws Exception {
        Field field = form.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ((CommandListener) form).commandAction((Command) field.get(form), form);
    }

    private static Displayable waitForForm(final Class type) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return type.isInstance(Emulator.current());
            }
        });
        // If the form never shows, the current screen is returned anyway and the caller's
        // assertion fails.
        return Emulator.current();
    }

    @Test
    public void unpaidPurchaseEndsOnTheFailureFormAndBackReturnsToTheMenu() throws Exception {
        Game game = Emulator.start();
        Game.setGameState((byte) 2);
        // In the menu, the left soft key starts the purchase; paid is false, so the SMS thread
        // ends on the failure form.
        Emulator.press(game, Emulator.SOFT_LEFT);
        game.step();
        Displayable form = waitForForm(PaymentForm.class);
        assertTrue(form instanceof PaymentForm);
        command(form, "backCommand");
        assertSame(game, waitForForm(Game.class));
        assertFalse(Game.activated);
        assertFalse(PaymentManager.isActivated());
        assertEquals(1, Emulator.scene());
    }

    @Test
    public void paidPurchaseSavesTheActivationForTheNextStart() throws Exception {
        Emulator.activatedMenu();
        assertTrue(Game.activated);
        // Building a new Game re-reads the activation record, as the next start would; once the
        // store is deleted it reads false.
        new Game();
        assertTrue(Game.activated);
        RecordStore.deleteRecordStore(PaymentManager.STORE);
        new Game();
        assertFalse(Game.activated);
    }

    @Test
    public void pauseThenResumeShowsThePauseFormUntilBack() throws Exception {
        Game game = Emulator.start();
        CMIDlet.instance.pauseApp();
        assertTrue(Game.paused);
        // startApp after a pause shows the pause form instead of the game; its back command
        // resumes the game and clears paused.
        CMIDlet.instance.startApp();
        Displayable form = waitForForm(PaymentForm.class);
        assertTrue(form instanceof PaymentForm);
        command(form, "backCommand");
        assertSame(game, waitForForm(Game.class));
        assertFalse(Game.paused);
    }

    @Test
    public void urlCodecEscapesAllButLettersAndDigitsBothWays() {
        // Letters and digits pass through. Other characters below 256 become % and two lowercase
        // hex digits, and higher ones %u and four. Because the %u form has a fixed length, the 1
        // after U+0E3F is not taken into it.
        assertEquals("aZ9%20%0a%2f%u4e2d", UrlCodec.urlEncode("aZ9 \n/中"));
        assertEquals("aZ9 \n/中", UrlCodec.urlDecode("aZ9%20%0a%2f%u4e2d"));
        assertEquals("%u0e3f1", UrlCodec.urlEncode("\u0e3f1"));
        assertEquals("\u0e3f1", UrlCodec.urlDecode(UrlCodec.urlEncode("\u0e3f1")));
    }

    @Test
    public void smsRecordReadsBackWhatItWrote() throws Exception {
        SmsRecord record = new SmsRecord("JH 8", 0);
        record.key = "10661234";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.write(new DataOutputStream(bytes));
        SmsRecord read = new SmsRecord(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("10661234", read.key);
        assertEquals("JH 8", read.value);
        // The count given as 0 reads back as 1; the key and the value, space included, survive the
        // round trip.
        assertEquals(1, read.count);
    }

    @Test
    public void recordIdFilterMatchesOnlyItsIdAndRejectsShortRecords() {
        RecordIdFilter filter = new RecordIdFilter(null, 258);
        // The first four bytes read as a big-endian int give 0x0102 = 258, so the trailing 7 is
        // ignored; 259 does not match, and a two-byte record is rejected.
        assertTrue(filter.matches(new byte[] { 0, 0, 1, 2, 7 }));
        assertFalse(filter.matches(new byte[] { 0, 0, 1, 3 }));
        assertFalse(filter.matches(new byte[] { 0, 1 }));
    }
}
