import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/** Shown while the activation SMS is sent; ProgressTicker raises its gauge. */
public final class ProgressScreen extends Form {
    private final Gauge gauge = new Gauge("正在激活，请稍候……", false, 100, 0);

    public ProgressScreen() {
        super("支付提示");
        append(gauge);
        new Thread(new ProgressTicker(this)).start();
    }

    public final Gauge getGauge() {
        return gauge;
    }
}
