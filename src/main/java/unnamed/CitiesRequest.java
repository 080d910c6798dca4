/*
 * Keeps the whole response body from its URL as one string, decoded with the platform's default
 * encoding.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CitiesRequest extends Message {

	// name;streamUrl;name;streamUrl...
	public String data;

	public CitiesRequest(String url) {
		super(url);
	}

	public final void onStream(DataInputStream input) throws IOException {
		data = new String(readAll(input));
	}
}
