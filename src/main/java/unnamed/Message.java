/*
 * Base for server requests: it holds the URL and any error text, and each subclass decodes the
 * response body in onStream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class Message {

	public String errorText;

	private final String url;

	public Message(String url) {
		this.url = url;
	}

	public final String getUrl() {
		return url;
	}

	public final boolean isPost() {
		return false;
	}

	public final void onError(String text) {
		errorText = text;
	}

	public abstract void onStream(DataInputStream input) throws IOException;

	/**
	 * Copies one byte at a time until read returns -1, so it returns only at the end of the
	 * stream.
	 */
	protected static byte[] readAll(DataInputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) >= 0) {
			bytes.write(b);
		}
		return bytes.toByteArray();
	}
}
