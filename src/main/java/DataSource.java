/*
 * Saves and loads SmsRecords in a named RMS record store, opening and closing the store around
 * each call. save puts the id in front of the record's own bytes and appends the result; load
 * looks the id up through a RecordIdFilter, skips the id and rebuilds the SmsRecord from the rest.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** An RMS store of SmsRecords, each record an int id followed by the SmsRecord. */
public final class DataSource {
    private final String storeName;

    public DataSource(String storeName) {
        this.storeName = storeName;
    }

    /** The record saved under id, or null when there is none. */
    public final SmsRecord load(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                // Only the first match the enumeration yields is read; any exception gives null,
                // as no match does.
                RecordEnumeration found = store.enumerateRecords(new RecordIdFilter(this, id), null, false);
                if (!found.hasNextElement()) {
                    return null;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(found.nextRecord()));
                // Skips the leading id.
                in.readInt();
                return new SmsRecord(in);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public final void save(int id, SmsRecord record) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(id);
        record.write(out);
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // Each save appends a record; the store is closed even when adding fails, and the
            // failure reaches the caller.
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }
}
