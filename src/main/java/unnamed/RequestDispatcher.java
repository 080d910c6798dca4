/*
 * Processes queued messages in order on one worker thread. send adds to the outbox under the
 * object's lock and notifies the worker waiting in takeNext. For each message the worker opens an
 * HTTP connection, issues a GET or an empty POST, and passes the response stream to the message.
 * It then calls every registered listener with the message, on the worker thread, whether or not
 * the request succeeded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import jalrelia.io.IMessenger;

public final class RequestDispatcher implements Runnable, IMessenger, MessageListener {

	private Vector outbox;
	private Vector listeners;

	public RequestDispatcher() {
		outbox = new Vector();
		listeners = new Vector();
                // The dispatcher registers itself as a listener, and its own onResponse does
                // nothing.
                addListener(this);
	}

	public final synchronized void send(Message message) {
		outbox.addElement(message);
		this.notify();
	}

	public final synchronized void start() {
		new Thread(this).start();
	}

	public final synchronized void addListener(MessageListener listener) {
		listeners.addElement(listener);
	}

	public final synchronized void removeListener(MessageListener listener) {
		listeners.removeElement(listener);
	}

	public final void onResponse(Message messageReceived /* received response */) {
	}

	public final void run() {
		Message message;
		HttpConnection connection = null;

		// The loop ends only when takeNext returns null, which happens when a wait ends with the
		// outbox still empty.
		while (null != (message = takeNext())) {
			try {
				connection = openConnection(message);
				try {
					prepareRequest(connection, message);
					if (HttpConnection.HTTP_OK != connection.getResponseCode()) {
						message.onError("HTTP response code: " + connection.getResponseCode());
						throw new IOException("Http-Response-Code:" + String.valueOf(connection.getResponseCode()));
					}
					readResponse(connection, message);
					connection.close();
				} catch (Exception e) {
					message.onError("Error: " + e.getMessage());
					connection.close();
					throw e;
				}
			} catch (Exception e) {
				message.onError("Error: " + e.getMessage());
			}
			// Listeners are called under the lock, so addListener and removeListener from other
			// threads wait until the loop ends. An exception from one listener is ignored, so the
			// remaining listeners are still called.
			synchronized (this) {
				for (int i = 0; i < listeners.size(); i++) {
					try {
						MessageListener listener = (MessageListener) listeners.elementAt(i);
						listener.onResponse(message);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

	}

	/**
	 * Waits at most once, and only when the outbox is empty; after a wake-up it takes the oldest
	 * message if one exists.
	 */
	private synchronized Message takeNext() {
		Message ret = null;
		if (null != outbox) {
			if (0 == outbox.size()) {
				try {
					this.wait();
				} catch (InterruptedException e) {
				}
			}
			if (null != outbox) {
				if (outbox.size() > 0) {
					ret = (Message) outbox.firstElement();
					outbox.removeElementAt(0);
				}
			}
		}
		return ret;
	}

	private static HttpConnection openConnection(Message message) throws Exception {
		// POST connections open read-write and GET read-only; the true argument asks for timeout
		// exceptions.
		HttpConnection connection = (HttpConnection) Connector.open(message.getUrl(),
						(message.isPost()) ? Connector.READ_WRITE : Connector.READ, true);
		try {
			connection.setRequestProperty("connection", "close");
			return connection;
		} catch (Exception e) {
			connection.close();
			throw e;
		}
	}

	private static void prepareRequest(HttpConnection connection, Message message) throws IOException {
		if (message.isPost()) {
			connection.setRequestMethod(HttpConnection.POST);
			// The output stream is opened and closed without writing, so a POST carries an empty
			// body.
			DataOutputStream output = connection.openDataOutputStream();
			output.close();
		} else {
			connection.setRequestMethod(HttpConnection.GET);
		}
	}

	private static void readResponse(HttpConnection connection, Message message) throws IOException {
		DataInputStream input = connection.openDataInputStream();
		try {
			message.onStream(input);
		} finally {
			input.close();
		}
	}

}
