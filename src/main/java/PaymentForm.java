/*
 * A form with one back command that shows either a pause notice or a payment-failure notice. mode
 * records which notice is on screen and decides what the back command does. Each show method
 * clears the form, swaps in a fresh command and then appends its text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Displays payment status and handles pause/back navigation. */
public final class PaymentForm extends Form implements CommandListener {
    private Command backCommand;
    private UrlCodec payInfo;
    private PaymentManager parent;
    /**
     * 0 means the failure screen and 1 the pause screen; it is also 0 before either show method
     * runs.
     */
    private int mode;

    public PaymentForm(PaymentManager parent) {
        super("支付提示");
        this.parent = parent;
        // The host's removeCommand rejects null, so the first screen removes this unused one.
        backCommand = new Command("返回游戏", Command.CANCEL, 1);
    }

    /** Show the pause screen. */
    public final void showPaused() {
        mode = 1;
        deleteAll();
        removeCommand(backCommand);
        backCommand = new Command("返回游戏", Command.CANCEL, 1);
        addCommand(backCommand);
        setCommandListener(this);
        append("游戏暂停");
    }

    /** Show the payment failure screen. */
    public final void showFailure(UrlCodec info) {
        mode = 0;
        payInfo = info;
        deleteAll();
        removeCommand(backCommand);
        backCommand = new Command("返回游戏", Command.CANCEL, 1);
        addCommand(backCommand);
        setCommandListener(this);
        append("支付失败，请退出游戏后再进入游戏支付，如需联网请务必选择CMWAP接入点！");
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Only the command made by the latest show call matches, because each show call replaces
        // backCommand.
        if (cmd == backCommand) {
            if (mode == 0) {
                // Passes on the payInfo stored by showFailure, then drops the command so this
                // screen can be closed only once.
                PaymentManager.onPaymentFailureClosed(payInfo);
                removeCommand(backCommand);
            } else if (mode == 1) {
                parent.resumeGame();
            }
        }
    }
}
