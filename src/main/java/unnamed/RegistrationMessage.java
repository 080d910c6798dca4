package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RegistrationMessage extends Message {

	// the number the server assigns to this phone; 0 when the server had a problem
	public int resultCode;

	public RegistrationMessage(String url) {
		super(url);
	}

	public final void onStream(DataInputStream input) throws IOException {
		try {
			resultCode = Integer.parseInt(new String(readAll(input)).trim());
		} catch (NumberFormatException e) {
			resultCode = 0;
		}
	}
}
