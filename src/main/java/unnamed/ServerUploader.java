/*
 * Uploads the player's non-zero high scores to the URL application property and parses the
 * server's reply, with run() as the entry point. sendRequest builds a text payload of
 * form-feed-separated key=value fields through encodeRecord, buildPayload and computeKey, POSTs
 * it, reads the reply and turns the outcome into a code: 0 success, 1 failure, 2 for HTTP 401, 3
 * cancelled. commandAction sets state to 3 and closes the connection, and sendRequest checks state
 * between steps so it can stop early. The response field first holds the outgoing payload and is
 * later overwritten with the reply.
 */
package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ServerUploader implements Runnable, CommandListener {

  /**
   * 1 while an upload runs, 3 once cancelled; after run it holds sendRequest's result code.
   */
  public int state = 1;
  public int previousState = 1;
  /**
   * Overwritten by each request from the platform property, then sent as the m= field.
   */
  public static String deviceModel = "Z1010";
  public HttpConnection connection;
  public String response;
  public String loginInfo;
  public String helpInfo;
  public String scoringMode;
  public String position;
  /**
   * Form feed ends every field, both outgoing and in the parsed reply.
   */
  private String separator = "\f";
  private String platform = null;
  private ErixMIDlet midlet;
  private final String url;

  public ServerUploader(ErixMIDlet midlet) {
    this.midlet = midlet;
    this.url = this.midlet.getAppProperty("URL");
  }

  /**
   * Resetting state to 1 keeps a cancel from an earlier run from stopping this one; previousState
   * keeps the old value, and showResult runs only after state holds the final code.
   */
  public final void run () {
    this.previousState = this.state;
    this.state = 1;
    this.state = this.sendRequest ();
    this.midlet.canvas.progressForm.showResult();
  }
  
  /**
   * Any command cancels. Before a connection is opened, close() throws, and the exception is
   * ignored.
   */
  public final void commandAction (Command c, Displayable d) {
    this.state = 3;
    try {
      this.connection.close ();
    } catch (Exception e) {}
  }

  private int sendRequest () {
    int status = 0;
    DataOutputStream out = null;
    InputStream in = null;
    try {
      this.platform = System.getProperty ("microedition.platform");
      if (this.platform == null) {
        this.platform = "SonyEricssonZ1010/R101";
      }
      // The model is the text before the first slash minus its first 12 characters; the fallback
      // platform string gives the same value deviceModel starts with.
      String[] modelParts = ErixMIDlet.splitString (this.platform, "/");
      deviceModel = modelParts[0];
      deviceModel = deviceModel.substring (12);

      this.connection = (HttpConnection)Connector.open (this.url);
      this.connection.setRequestMethod ("POST");
      this.connection.setRequestProperty ("Content-Type", "text/plain");
      this.connection.setRequestProperty ("User-Agent", this.platform);
      // Index 88 of the localized strings also fills the lang= payload field.
      this.connection.setRequestProperty ("Content-Language", ErixMIDlet.localizedStrings[88]);

      out = new DataOutputStream (this.connection.openOutputStream ());
      String playerPart = null;
      String scorePart = null;
      byte[] bodyData = null;
      byte[] partBytes = null;
      // Fixed 400-byte buffer: records together longer than that throw, and the catch turns this
      // into status 1.
      byte[] allParts = new byte[400];
      int count = 0;
      int partCount = 0;
      // Empty slots (score 0) are skipped, and each key keeps the table index, so the second slot
      // gives n1=, d1=, l1=, s1=; a cancel ends the loop early.
      for (int i = 0; i < this.midlet.highScoreValues.length && this.state != 3; i++) {
        if (this.midlet.highScoreValues[i] != 0) {
          playerPart = this.midlet.highScoreNames[i].toString ();
          playerPart = "n" + i + "=".concat (playerPart);
          // The mode is sent as the stored value plus one.
          String modePart = new Byte ((byte)(this.midlet.highScoreModes[i] + 1)).toString ();
          modePart = "d" + i + "=".concat (modePart);
          String levelPart = new Byte (this.midlet.highScoreLevels[i]).toString ();
          levelPart = "l" + i + "=".concat (levelPart);
          scorePart = Long.toString (this.midlet.highScoreValues[i]);
          scorePart = "s" + i + "=".concat (scorePart);
          partBytes = encodeRecord (playerPart, modePart, levelPart, scorePart);
          for (int j = 0; j < partBytes.length; j++) {
            allParts[count++] = partBytes[j];
          }
          partCount++;
        }
      }
      bodyData = buildPayload (allParts, count, partCount);
      // Each cancel check returns 3 and re-enables uploading; the finally block still closes the
      // streams and the connection.
      if (this.state == 3) {
        this.midlet.uploadStatus = 1;
        this.midlet.uploadAllowed = true;
        return 3;
      }
      // writeUTF adds a two-byte length prefix before the modified UTF-8 text, so the body is not
      // the bare payload.
      out.writeUTF(new String (bodyData, "UTF-8"));
      out.close ();
      this.response = null;
      if (this.state == 3) {
        this.midlet.uploadStatus = 1;
        this.midlet.uploadAllowed = true;
        return 3;
      }
      in = this.connection.openInputStream ();
      status = this.connection.getResponseCode ();
      if (this.state == 3) {
        this.midlet.uploadStatus = 1;
        this.midlet.uploadAllowed = true;
        return 3;
      }
      StringBuffer responseBuffer = new StringBuffer ();
      int ch = 0;
      // With a known length, up to that many bytes are read; otherwise reading goes on until end
      // of stream.
      long scoresLength = ((ContentConnection)this.connection).getLength ();
      if(scoresLength != -1) {
        for(int i = 0; i < scoresLength; i++) {
          if ((ch = in.read ()) != -1) {
            responseBuffer.append ((char)ch);
          }
        }
      }
      else {
        while ((ch = in.read ()) != -1) {
          in.available ();
          responseBuffer.append ((char)ch);
        }
      }
      // Each byte was stored as one char; the buffer is turned back into bytes with the default
      // encoding and decoded as UTF-8.
      this.response = new String (responseBuffer.toString ().getBytes (), "UTF-8");
      if (this.state == 3) {
        this.midlet.uploadStatus = 1;
        this.midlet.uploadAllowed = true;
        return 3;
      }
      // Each value runs from just after its key to the next separator, so "pos=12\f" gives
      // position "12".
      if (status == 200) {
        int start = this.response.indexOf ("pos=");
        int end = this.response.indexOf (this.separator, start);
        this.position = this.response.substring (start + 4, end);
        start = this.response.indexOf ("d=");
        end = this.response.indexOf (this.separator, start);
        this.scoringMode = this.response.substring (start + 2, end);
        start = this.response.indexOf ("srl=");
        end = this.response.indexOf (this.separator, start);
        this.midlet.serialNumber = this.response.substring (start + 4, end);
        this.midlet.saveSerialNumber ();
      } else {
        this.position = null;
        this.scoringMode = null;
        this.midlet.serialNumber = null;
      }
      // Login and help text are read whatever the HTTP status.
      int start = this.response.indexOf ("infLogin=");
      int end = this.response.indexOf (this.separator, start);
      this.loginInfo = this.response.substring (start + 9, end);
      start = this.response.indexOf ("infHelp=");
      end = this.response.indexOf (this.separator, start);
      this.helpInfo = this.response.substring (start + 8, end);
      // Receives the raw HTTP code, before it is mapped to the 0/1/2 result.
      this.midlet.saveUploadData (status);
      // Only success blocks further uploads; 401 and other codes mark the upload as still pending.
      if (status == 200) {
        status = 0;
        this.midlet.uploadStatus = 0;
        ErixMIDlet.setUploadStatus ((byte)0);
        this.midlet.uploadAllowed = false;
      } else if (status == 401) {
        status = 2;
        this.midlet.uploadStatus = 1;
        ErixMIDlet.setUploadStatus ((byte)1);
        this.midlet.uploadAllowed = true;
      } else {
        status = 1;
        this.midlet.uploadStatus = 1;
        ErixMIDlet.setUploadStatus ((byte)1);
        this.midlet.uploadAllowed = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A failure after a cancel still counts as cancelled.
      status = this.state == 3 ? 3 : 1;
      this.midlet.uploadStatus = 1;
      ErixMIDlet.setUploadStatus ((byte)1);
      this.midlet.uploadAllowed = true;
    } finally {
      try {
        if (in != null) {
          in.close ();
        }
        if (out != null) {
          out.close ();
        }
        if (this.connection != null) {
          this.connection.close ();
        }
      } catch (Exception e) {}
    }
    return status;
  }

  /**
   * Field order: v, srl (a NUL character when no serial is stored), m, gn, gv, ng (record count),
   * usr, pwd, lang, the records, then key. The text is built in response, because computeKey reads
   * it there.
   */
  private byte[] buildPayload (byte[] parts, int partLength, int partCount) throws UnsupportedEncodingException {
    this.response = new String ("");
    this.response = this.response.concat (new StringBuffer ().append ("v=11").append (this.separator).toString ());
    this.midlet.loadSerialNumber();
    if (this.midlet.serialNumber != null) {
      this.response = this.response.concat (new StringBuffer ().append ("srl=").append (this.midlet.serialNumber).toString ());
      this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    } else {
      this.response = this.response.concat (new StringBuffer ().append ("srl=\0").toString ());
      this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    }
    this.response = this.response.concat (new StringBuffer ().append ("m=").append (deviceModel).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new StringBuffer ().append ("gn=").append (this.midlet.getAppProperty ("MIDlet-Name")).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new StringBuffer ().append ("gv=").append (this.midlet.getAppProperty ("MIDlet-Version")).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new StringBuffer ().append ("ng=").append (Integer.toString (partCount)).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new StringBuffer ().append ("usr=").append (this.midlet.playerName).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new StringBuffer ().append ("pwd=").append (this.midlet.playerPassword).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new StringBuffer ().append ("lang=").append (ErixMIDlet.localizedStrings[88]).toString ());
    this.response = new StringBuffer ().append (this.response).append (this.separator).toString ();
    this.response = this.response.concat (new String (parts, 0, partLength, "UTF-8"));
    // The key covers everything before it and is appended last, followed by its own separator.
    char[] checksum = computeKey();
    this.response = this.response.concat (new StringBuffer ().append ("key=").append (new String (checksum)).append (this.separator).toString ());
    return this.response.getBytes ("UTF-8");
  }

  /**
   * The output holds the four parts in argument order, each followed by one separator byte, so the
   * array size is the part lengths plus 4.
   */
  private byte[] encodeRecord (String part1, String part2, String part3, String part4) throws UnsupportedEncodingException {
    byte[] b1 = part1.getBytes ("UTF-8");
    byte[] b2 = part2.getBytes ("UTF-8");
    byte[] b3 = part3.getBytes ("UTF-8");
    byte[] b4 = part4.getBytes ("UTF-8");
    byte[] out = new byte[b1.length + 1 + b4.length + 1 + b2.length + 1 + b3.length + 1];
    int i = 0;
    // Form feed encodes to one byte in UTF-8, so its first byte is the whole separator.
    byte sep = this.separator.getBytes ("UTF-8")[0];
    for (int j = 0; j < b1.length; j++) {
      out[i++] = b1[j];
    }
    out[i++] = sep;
    for (int j = 0; j < b2.length; j++) {
      out[i++] = b2[j];
    }
    out[i++] = sep;
    for (int j = 0; j < b3.length; j++) {
      out[i++] = b3[j];
    }
    out[i++] = sep;
    for (int j = 0; j < b4.length; j++) {
      out[i++] = b4[j];
    }
    out[i] = sep;
    return out;
  }

  // Checksum key derived from the byte sum of the payload built so far
  private char[] computeKey () throws UnsupportedEncodingException {
    // Java bytes are signed, so UTF-8 bytes above 127 lower the sum.
    byte[] bytes = this.response.getBytes ("UTF-8");
    int sum = 0;
    char[] digits = null;
    for (int i = 0, length = bytes.length; i < length; i++) {
      sum += bytes[i];
    }
    digits = Integer.toString (sum).toCharArray ();
    sum = 0;
    char[] scaled = new char[2 * digits.length];
    // Digits 0 and 1 add 8+2d and emit (d+8, d); larger digits add 2d-2 and emit (d-2, d). A byte
    // sum of 305 gives pairs "13","80","35" and a new sum of 4+8+8 = 20.
    for (int i = 0; i < digits.length; i++) {
      if (digits[i] < 50) {
        sum += 8 + 2 * (digits[i] - 48);
        scaled[2 * i] = (char)(digits[i] + 8);
        scaled[2 * i + 1] = digits[i];
      } else {
        sum += 2 * (digits[i] - 48) - 2;
        scaled[2 * i] = (char)(digits[i] - 2);
        scaled[2 * i + 1] = digits[i];
      }
    }
    char[] sumDigits = Integer.toString (sum).toCharArray ();
    char[] sumScaled = null;
    // A sum below 100 is written with a leading '0', then its digits, then the digit pairs; 20
    // with "138035" gives "020138035".
    if (sum < 100) {
      int i = 0;
      sumScaled = new char[1 + sumDigits.length + scaled.length];
      sumScaled[i++] = 48;
      for (int j = 1; j < sumDigits.length + 1; j++) {
        sumScaled[j] = sumDigits[j - 1];
        i++;
      }
      for (int j = 0; j < scaled.length; j++) {
        sumScaled[i] = scaled[j];
        i++;
      }
    } else {
      int i = 1;
      sumScaled = new char[sumDigits.length + scaled.length];
      for (int j = 0; j < sumDigits.length + 1; j++) {
        sumScaled[j] = sumDigits[j];
        i++;
      }
      for (int j = 0; j < scaled.length; j++) {
        sumScaled[i] = scaled[j];
        i++;
      }
    }
    return sumScaled;
  }
}
