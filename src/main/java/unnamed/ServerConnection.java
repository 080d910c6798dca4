package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Handles communications with the server. Allows user to post data and read results.
 * 
 */
final public class ServerConnection {

  private String baseUrl;

  private ContentConnection connection;
  private InputStream input;
  private OutputStream output;
 
  /**
   * Shared scratch buffer for every read; it only grows, and each read overwrites the data from
   * the one before.
   */
  private byte[] buffer;

  public ServerConnection(String url) {
    baseUrl = url;
  }

  public final void post(String service, String data, String version) throws IOException {
    doPost(service, data, version);
  }

  public final void close() {
    // Close streams
    if (output != null) {
      try {
        output.close();
      } catch (Exception ex) {
        /* gulp */
      }
      output = null;
    }

    if (input != null) {
      try {
        input.close();
      } catch (Exception ex) {
        /* gulp */
      }
      input = null;
    }

    // Close connection
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception ex) {
        /* gulp */
      }
      connection = null;
    }

    // Pauses 100 ms after releasing the resources; an interruption is ignored.
    try {
      Thread.sleep(100);
    } catch (Exception ex) {
    }
  }

  public final int readByte() throws IOException {
    if (input != null) {
      // Returns -1 at end of stream, which readString turns into an exception.
      return input.read();
    } else {
      throw new IOException("ERRSCONN02 - An error occurred while connecting to the server. Please try again later.");
    }
  }

  public final String readString() throws IOException {
    return readString(0);
  }

  /**
   * The one-byte prefix gives the length modulo 256, and minLength lifts it by steps of 256 until
   * it is at least minLength. For example, a prefix of 10 with minLength 300 gives 266, then 522.
   */
  public final String readString(int minLength) throws IOException {
    int length = readByte();
    if (length < 0) {
      throw new IOException("ERRSREAD01 - An error occurred while reading from the server. Please try again later.");
    }

    while (minLength > length) {
      length += 256;
    }

    readFully(length);

    // Bytes are decoded with the platform default encoding.
    return new String(buffer, 0, length);
  }

  public final Image readImage() throws IOException {
    readFully(3);
    // Big-endian 24-bit size, up to 16,777,215 bytes; for example, the bytes 00 01 2C give 300.
    int size = ((buffer[0] & 0xFF) << 16) + ((buffer[1] & 0xFF) << 8) + ((buffer[2] & 0xFF) << 0);

    // A size of zero means no image, and null is returned without reading further.
    if (size == 0)
      return null;

    readFully(size);

    return Image.createImage(buffer, 0, size);
  }

  private void ensureBuffer(int size) {
    // The buffer is reallocated only when it is missing or too small.
    if (buffer == null || size > buffer.length) {
      buffer = new byte[size];
    }
  }

  private void readFully(int size) throws IOException {
    ensureBuffer(size);

    int index = 0;
    // A single read may return fewer bytes than asked, so the loop repeats; end of stream before
    // size bytes throws.
    while (index < size) {
      int read = input.read(buffer, index, size - index);
      if (read < 0) {
        throw new IOException("ERRSREAD02 - An error occurred while reading from the server. Please try again later.");
      } else {
        index += read;
      }
    }
  }

  private void doPost(String service, String data, String version) throws IOException {
    HttpConnection conn;
    OutputStream outOS;
    int result;

    // Should be null all the time we use a new connection, but close
    // just to be sure...
    if (connection != null || input != null)
      close();

    String destUrl = "http://" + baseUrl + service;

    // version is appended directly, with no separator.
    if (version != null) {
      destUrl = destUrl + version;
    }

    conn = (HttpConnection) Connector.open(destUrl);

    // The body uses the platform default encoding, and Content-Length counts these bytes, not
    // characters.
    byte[] dataBuf = data.getBytes();

    // The connection is stored before writing, so close() can release it if the write or the
    // status check throws.
    connection = conn;

    conn.setRequestMethod(HttpConnection.POST);
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Content-Length",
        Integer.toString(dataBuf.length));

    // Write data
    outOS = null;
    try {
      outOS = conn.openOutputStream();
      output = outOS;
      outOS.write(dataBuf);
      outOS.close();
      output = null;
    } catch (IOException ex) {
      if (outOS != null) {
        try {
          outOS.close();
          output = null;
        } catch (Exception e) {
          /* gulp */
        }
      }
      throw ex;
    }

    // Verify result to check for protocol level problems
    result = conn.getResponseCode();
    // A non-200 status throws but leaves the connection stored, so it stays open until close() or
    // the next post.
    if (result != HttpConnection.HTTP_OK) {
      throw new IOException("ERRSRESP01 - An error occurred while connecting to the server. Please try again later.");
    }

    // Get input stream
    input = conn.openInputStream();
  }

}
