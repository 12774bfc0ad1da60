/** Sends an SMS message on a background thread. */
public final class SmsTask implements Runnable {
    private final String address;
    private final String text;
    private final SmsCallback resultCallback;

    public SmsTask(PaymentManager eventSource, String address, String text, SmsCallback resultCallback) {
        this.address = address;
        this.text = text;
        this.resultCallback = resultCallback;
    }

    /**
     * The callback runs after sendSms whatever the result, because the returned boolean is not
     * passed on. A failure shows only in the trace that sendSms prints.
     */
    public final void run() {
        SmsRecord.sendSms(address, text);
        resultCallback.onSendFinished();
    }
}
