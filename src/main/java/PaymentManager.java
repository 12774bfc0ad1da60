import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Activation by SMS, the pause screen and the recommendation shown on leaving. The activation
 * record in RMS is the only thing that makes Game.activated true.
 */
public final class PaymentManager implements SmsCallback, RankingListener {
    static final String STORE = "RMS_ACTIVATION";
    static final int ACTIVATION_ID = 1;
    static final String ADDRESS = "10661234";
    static final String CONTENT = "JH8";

    private final Game game;
    private final PaymentForm paymentForm = new PaymentForm(this);
    private RankingForm rankingForm;
    private RankingEntry[] rankings;

    public PaymentManager(Game game) {
        this.game = game;
    }

    public static final boolean isActivated() {
        return new DataSource(STORE).load(ACTIVATION_ID) != null;
    }

    private static void show(Displayable screen) {
        Display.getDisplay(CMIDlet.instance).setCurrent(screen);
    }

    /** Sends the activation SMS behind the progress screen. */
    public final void buy() {
        show(new ProgressScreen());
        new Thread(new SmsTask(this, ADDRESS, CONTENT, this)).start();
    }

    /** Activates when the billing service confirms the payment; otherwise shows the failure. */
    public final void onSendFinished() {
        if (BillingService.isPaymentConfirmed(ADDRESS, CONTENT)) {
            try {
                SmsRecord record = new SmsRecord(CONTENT, 0);
                record.key = ADDRESS;
                new DataSource(STORE).save(ACTIVATION_ID, record);
                Game.activated = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            resumeGame();
        } else {
            paymentForm.showFailure(new UrlCodec());
            show(paymentForm);
        }
    }

    public static final void onPaymentFailureClosed(UrlCodec info) {
        CMIDlet.handler.resumeGame();
    }

    public final void showPaused() {
        paymentForm.showPaused();
        show(paymentForm);
    }

    public final void resumeGame() {
        Game.paused = false;
        show(game);
    }

    public final void onBack(MIDlet midlet) {
        rankingForm = new RankingForm("精品推荐", this);
        rankingForm.showRecommend();
        show(rankingForm);
    }

    /** Lists the games of the "rank" file: a short count, then a name and an address each. */
    public final void onAccept() {
        try {
            DataInputStream in = Game.openResource("rank");
            rankings = new RankingEntry[in.readShort()];
            for (int i = 0; i < rankings.length; i++) {
                rankings[i] = new RankingEntry(in.readUTF(), in.readUTF());
            }
            in.close();
        } catch (Exception e) {
            rankings = new RankingEntry[0];
        }
        rankingForm.showRanking(rankings);
    }

    public final void onRankingSelected(int index) {
        try {
            CMIDlet.instance.platformRequest(rankings[index].address);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onExit();
    }

    public final void onExit() {
        CMIDlet.instance.destroyApp(true);
    }
}
