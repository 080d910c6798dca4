package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// asks the server to send the link to the update by SMS
public final class DownloadRequest extends Message {

	public DownloadRequest(String url) {
		super(url);
	}

	public final void onStream(DataInputStream input) throws IOException {
		readAll(input);
	}
}
