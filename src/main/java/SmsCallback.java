/** Told when an SMS send has ended, sent or not. */
public interface SmsCallback {
    void onSendFinished();
}
