/*
 * Accepts a stored record only when its first four bytes, read as a big-endian int, equal the id
 * passed to the constructor; the data source argument is not kept.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class RecordIdFilter
  implements RecordFilter
{
  private int expectedId;
  
  public RecordIdFilter(DataSource src, int targetId)
  {
    expectedId = targetId;
  }
  
  public final boolean matches(byte[] rec) {
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(rec);
      DataInputStream dataStream = new DataInputStream(byteStream);
      // Only the leading int is read; a record shorter than four bytes raises an EOFException,
      // which is printed and rejected as a non-match.
      int recordId = dataStream.readInt();
      dataStream.close();
      if (recordId == expectedId) {
        return true;
      }
      
      return false;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }
}
