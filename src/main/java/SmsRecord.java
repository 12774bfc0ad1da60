/*
 * Holds a key, a value and a count, and reads and writes them as two URL-encoded UTF strings
 * followed by an int. A static helper sends a text SMS. The stream constructor and write must keep
 * the same field order, or a record cannot be read back as written.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** Represents an SMS message record for payment processing. */
public final class SmsRecord {
    public String key;
    public String value;
    public int count;

    /**
     * Sets only value, with count 1; key stays null.
     */
    public SmsRecord(String value, int unused) {
        this.value = value;
        count = 1;
    }

    public SmsRecord(DataInputStream dis) throws IOException {
        key = UrlCodec.urlDecode(dis.readUTF());
        value = UrlCodec.urlDecode(dis.readUTF());
        count = dis.readInt();
    }

    public final void write(DataOutputStream dos) throws IOException {
        dos.writeUTF(UrlCodec.urlEncode(key));
        dos.writeUTF(UrlCodec.urlEncode(value));
        dos.writeInt(count);
    }

    public SmsRecord() {
    }

    /** Sends an SMS message via the wireless messaging API. */
    public static final boolean sendSms(String address, String content) {
        String url = "sms://" + address;
        try {
            MessageConnection conn = (MessageConnection) Connector.open(url);
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setAddress(url);
            msg.setPayloadText(content);
            conn.send(msg);
            conn.close();
            System.out.println("send " + content + " to " + address);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
