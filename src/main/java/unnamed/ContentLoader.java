package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A thread that loads camera content. Namely:
 *
 * <ul>
 *   <li>Camera frames</li>
 *   <li>Generation information: when a page contains multiple elements under a single trail,
 *       the different 'generations' of this trail</li>
 *   <li>Menu information: what elements are available on a given page.
 * </ul>
 *
 */
public final class ContentLoader extends Thread
{

  /**
   * The connection to the server.
   */
  private ServerConnection connection;

  /**
   * The path portion of the server request.
   */
  private String path;

  /**
   * The user's current menu position on the server.
   */
  public String currentPage;

  /**
   * The user's previous menu position on the server.
   */
  private String fromPage;

  /**
   * Indicates that the user was browsing a specific camera when the the last menu position change occurred.
   */
  public String browse;

  /**
   * The amount of frames to return in the result.
   */
  private int frameCount;

  /**
   * The delay between each frame.
   */
  private String delay = "0.3";

  /**
   * The ad state sent by the server.
   */
  private String adState;

  /**
   * The video hint sent with each request. An empty string means no video is being played.
   */
  private String video;

  /**
   * The user-id hash that was stored in the record store.
   */
  private String userId;

  /**
   * A count of the requests made by this loader.
   */
  private int requestCount = 0;

  /**
   * The current maximum width.
   */
  private int width = 60;

  /**
   * The current maximum height.
   */
  private int height = 40;

  /**
   * The global cookie.
   */
  private String cookie = null;

  /**
   * Where the cookies for this run of the connection go.
   */
  private Hashtable entries;

  /**
   * The ID of the next page to fetch, or null if no request is pending.
   */
  private  String pending;

  /**
   * Lock object for pendingRequest.
   */
  private Object requestLock;

  /**
   * Whether no request has been taken yet.
   */
  private boolean firstRun;

  /**
   * Lock object for frames.
   */
  private Object resultLock;

  /**
   * The temporarily pending current frame.
   */
  private CameraInfo pendingFrame;

  /**
   * Indicates if a frame is ready.
   */
  private boolean resultReady;

  /**
   * Stop the thread from running.
   */
  private boolean stopped = false;

  /**
   * The listener for all changes.
   */
  public JalreLiaCanvas listener;

  /**
   * The number of records processed.
   */
  private int recordCount;

  /**
   * Creates a new content loader.
   *
   * @param path      the URL of the server
   * @param frameCount  the number of frames to request
   */
  public ContentLoader(String path, int frameCount)
  {
    super();

    // Split URL into host and path

    int server = path.indexOf("://");
    // The host runs from just after "://" (or from the start) up to the next '/'. That '/' must
    // exist, or the substring calls throw.
    int rootfolder = path.indexOf("/", server >= 0 ? server + 3 : 0);
    String host = path.substring(server < 0 ? 0 : server + 3, rootfolder);
    String dir = path.substring(rootfolder);
    this.connection = new ServerConnection(host);
    this.path = dir;
    userId = loadUserId();

    this.entries = new Hashtable();
    this.fromPage = "";
    this.video = "";
    this.frameCount = frameCount;
    currentPage = "";
    pending = "Gtop";
    adState = "no-ads";
    firstRun = true;
    resultReady = false;
    resultLock = new Object();
    requestLock = new Object();
    stopped = false;
  }

  /**
   * Stops the current thread. Should not be used after this point. At least,
   * don't depend on it!
   */
  public final void shutdown()
  {
    try {
      // Notify the thread to shut down with pending connection

      synchronized (requestLock) {
        // Set under requestLock so the run loop's check inside the same lock sees it. With entries
        // nulled, the entry getters fail after shutdown.
        stopped = true;
        entries = null;
      }
    } catch (Exception ex) {}

    try {
      connection.close();
    } catch (Exception ex) {}

    try {
      synchronized (requestLock) {
        // Wakes the run loop from its wait so it sees stopped and returns.
        requestLock.notifyAll();
      }
    } catch (Exception ex) {}

    System.gc();
  }

  /**
   * Loads the user ID from the record store.
   *
   * @return  the user ID
   */
  private static String loadUserId()
  {
    RecordStore store = null;

    try {
      // Attempt to read user ID from the record store

      String id = "";

      // Passing false does not create the store. If it is missing, this throws and "" is returned,
      // so userId is never null.
      store = RecordStore.openRecordStore("id", false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);

      // Only the first record is used as the id.
      if (records.hasNextElement()) {
        int record = records.nextRecordId();

        id = new String(store.getRecord(record));
      }

      // Close store and return

      store.closeRecordStore();
      return id;
    } catch (Exception ex) {}

    // Ensure that the record store is always closed

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {}

    // Didn't load the user ID

    return "";
  }

  /**
   * Saves the user ID to the record store.
   *
   * @param id id
   */
  private static void saveUserId(String id)
  {
    RecordStore store = null;
    byte[] idData = id.getBytes();

    try {
      // Attempt to save user ID...

      store = RecordStore.openRecordStore("id", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      int existing = -1;

      if (records.hasNextElement()) {
        existing = records.nextRecordId();
      }

      // Overwrites the first record so the store keeps a single id.
      if (existing >= 0) {
        store.setRecord(existing, idData, 0, idData.length);
      } else {
        store.addRecord(idData, 0, idData.length);
      }

      // Close store and return

      store.closeRecordStore();
      return;
    } catch (Exception ex) {}

    // Ensure that the record store is always closed

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception ex) {}
  }

  /**
   * Sets the area of the display. Can be any conceivable width/height value.
   *
   * @param width  w
   * @param height h
   */
  public final void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  /**
   * Requests that the specified menu entry be fetched.
   *
   * @param id
   */
  public final void requestPage(String id)
  {
    browse = null;

    synchronized (requestLock) {
      // Going back to the top clears the previous page, so the request reports no origin.
      if (id.equals("Gtop")) {
        fromPage = "";
      }

      // Always replaces any earlier pending id. Only the latest request is fetched.
      pending = id;
      requestLock.notify();
    }
  }

  /**
   *
   * Requests the next content for the given frame if no request is pending.
   *
   * @param f   frame
   */
  public final void acceptResult(CameraInfo f)
  {
    synchronized (requestLock) {
      // Only queues the follow-up when nothing is pending, so a page chosen through requestPage is
      // never replaced by automatic playback.
      if (pending == null) {
        pending = f.id;
        video = f.video;

        requestLock.notify();
      }
    }
  }

  /**
   * Gets the current frame from this thread if available.
   *
   * @return  the frame
   */
  public final CameraInfo takeFrame()
  {
    synchronized (resultLock) {
      if (resultReady) {
        resultReady = false;

        return pendingFrame;
      } else {
        return null;
      }
    }
  }

  /**
   * Sets the delay between frames.
   *
   * @param tenths  the delay to use between each frame on video playback, in 10ths of a second
   */
  public final void setDelay(int tenths)
  {
    // For example, 23 becomes "2.3" and 5 becomes "0.5".
    delay = (tenths / 10) + "." + (tenths % 10);
  }

  /**
   * Gets the single menu entry identified by the specified string.
   *
   * @param id
   * @return an object or null
   */
  public final Object getEntry(String id)
  {
    return id == null ? null : entries.get(id);
  }

  /**
   * Puts an entry if the ID isn't found. Keeps the existing entry if the ID was found.
   *
   * @param entry the entry to put
   */
  public final void putEntry(CacheEntry entry)
  {
    // Unlike readEntry, this never replaces an entry the server already sent.
    if (entries.get(entry.id) == null) {
      entries.put(entry.id, entry);
    }
  }

  /**
   * Gets the single menu entry identified by the specified string.
   *
   * @param id
   * @return an object or null
   */
  public final CacheEntry getItem(String id)
  {
    Object o = getEntry(id);

    // Entries holds both kinds. A Generation under this id yields null here.
    return o instanceof CacheEntry ? (CacheEntry)o : null;
  }

  /**
   * Gets the single menu entry identified by the specified string.
   *
   * @param id
   * @return an object or null
   */
  public final Generation getGeneration(String id)
  {
    Object o = getEntry(id);

    return o instanceof Generation ? (Generation)o : null;
  }

  /**
   * Thread method.
   */
  public final void run()
  {
    while (!stopped) {
      try {
        // Obtain request.

        boolean requestMore = false;
        // Read again under the lock below. requestPage clears browse, and a null is sent as the
        // text "null".
        String browse = this.browse;
        String error = null;
        int frameCount;

        synchronized (requestLock) {
          // Loop while no requests are pending

          while (!stopped && pending == null) {
            try {
              // Wait up to two seconds
              requestLock.wait(2000);
            } catch (InterruptedException ex) {
              break;
            }
          }

          // Check if finished

          if (stopped) {
            return;
          }

          // Get properties of request

          currentPage = pending;
          pending = null;
          frameCount = this.frameCount;

          if (firstRun) {
            firstRun = false;
          }

          // Browse camera

          if (this.browse != null) {
            browse = this.browse;
          }
        }

        // Make a new post request to get a new result

        String postData = "from=" + fromPage + "&to=" + currentPage + "&browse=" + browse + "&frames=" + frameCount + "&delay=" + delay + "&quality=35&video=" + video + "&width=" + width + "&height=" + height + "&user=" + userId + "&device=jme&request=" + requestCount++;

        recordCount = 0;

        try {
          // Post and process request
          connection.post(path, postData, cookie);
          int record = 0;

          // A negative byte ends the response. The stopped check lets shutdown cut a long response
          // short between records.
          while (!stopped && (record = connection.readByte()) >= 0) {
            recordCount++;

            // Each record starts with one tag byte. An unknown tag has no payload read, so its
            // next byte is taken as a tag.
            switch (record) {
              case 'U':
                String newUserId = connection.readString();

                // Persisted only when the server sends a different id, which avoids a record-store
                // write on every response.
                if (!userId.equals(newUserId)) {
                  userId = newUserId;
                  saveUserId(userId);
                }

                break;
              case 'A':
                this.readAdState();
                break;
              case 'V':
                requestMore = this.readFrame();
                break;
              case 'C':
                this.readEntry();
                break;
              case 'G':
                this.readGeneration();
                break;
              case 'D':
                this.removeEntry();
            }
          }
        } catch (SecurityException ex) {
          error = "ERRPERM01 – Application does not sufficient permissions to connect. You may need to check the permission settings on your device.";
        } catch (Exception ex) {
          error = "ERRSCONN01 - An error occurred while connecting to the server. Please try again by selecting Resume from the menu.";
        } finally {
          // Close connection
          connection.close();
        }

        // Notify the listener
        if (!stopped) {
          if (listener != null) {
            if (error == null) {
              listener.reloadTick();
            } else {
              listener.onConnectionError(error);
            }
          }

          // Signal the end of the video if no frame was obtained

          if (video.length() > 0 && !requestMore) {
            synchronized (resultLock) {
              resultReady = true;
            }
          }

          // Remember the current page as the previous one

          fromPage = currentPage;
        }
      } catch (Exception ex) {
        // Any other failure also marks a result ready, so a caller polling takeFrame is not left
        // waiting, and the loop goes on.
        synchronized (resultLock) {
          resultReady = true;
        }
      }
    }
  }

  /**
   * Reads the next ad state.
   *
   * @throws IOException if an IO exception occurs
   */
  private void readAdState() throws IOException
  {
    // The ad image that follows the state is read and dropped so the stream stays aligned on the
    // next record tag. Once a state is known, its length is passed to the read.
    adState = adState == null ? connection.readString() : connection.readString(adState.length());
    connection.readImage();
  }

  /**
   * Reads the next menu entry into the entries.
   *
   * @throws IOException if an IO exception occurs
   */
  private void readEntry() throws IOException
  {
    String id = readString();
    String parentId = connection.readString();
    String name = readString();
    String previousId = readString();
    String nextId = readString();

    // An empty id means there is no neighbour, and it is stored as null.
    if (nextId.length() == 0) {
      nextId = null;
    }

    if (previousId.length() == 0) {
      previousId = null;
    }

    entries.put(id, new CacheEntry(id, parentId, name, previousId, nextId));
  }

  /**
   * For the current player position, reads the next frame.
   *
   * @return true once the frame has been read
   * @throws IOException if an IO exception occurs
   */
  private boolean readFrame() throws IOException
  {
    String video = connection.readString();
    int frameCount;

    // The per-frame count comes as one byte. Negative means the stream ended.
    if ((frameCount = connection.readByte()) < 0) {
      throw new IOException("ERRVREAD01 – An error occurred while reading from the server.");
    }

    try {
      Image image = connection.readImage();

      synchronized (resultLock) {
        pendingFrame = new CameraInfo(image, frameCount, video, currentPage);
        resultReady = true;
      }

      return true;
    } catch (Exception ex) {
      // Any failure while decoding the image is turned into an IOException, so run reports it as a
      // connection error.
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Reads an entire generation and puts it into the entries.
   *
   * @throws IOException if an IO exception occurs
   */
  private void readGeneration() throws IOException
  {
    String id = readString();
    String title = connection.readString();
    String parentId = readString();
    int selection;

    if ((selection = connection.readByte()) < 0) {
      throw new IOException("ERRCREAD01 – An error occurred while reading from the server.");
    }

    int count;

    if ((count = connection.readByte()) < 0) {
      throw new IOException("ERRCREAD01 – An error occurred while reading from the server.");
    }

    // The selection must index one of the count items. A count of 0 is always rejected, since
    // selection is never negative here.
    if (selection >= count) {
      throw new IOException("selection (" + selection + ") > count (" + count + ")" + " on Generation '" + id + "' with title '" + title + "', parent '" + parentId + "'");
    }

    Generation generation = new Generation(id, title, parentId, selection, count);

    for (int i = 0; i < count; i++) {
      // Get the entry

      generation.setItem(i, readString(), connection.readString());
    }

    // Shares the id space with menu entries, so a generation replaces any entry with the same id
    // and the reverse.
    entries.put(id, generation);
  }

  private void removeEntry() throws IOException
  {
    String id = readString();

    entries.remove(id);
  }

  /**
   * Reads the next string from the connection.
   *
   * @return a string
   * @throws IOException if an IO exception occurs
   */
  private String readString() throws IOException
  {
    return connection.readString();
  }
}
