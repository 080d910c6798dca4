package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// reports a click on an ad
public final class ClickRequest extends Message {

	public ClickRequest(String url) {
		super(url);
	}

	public final void onStream(DataInputStream input) throws IOException {
		readAll(input);
	}
}
