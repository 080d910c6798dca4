package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class UpdateCheckMessage extends Message {

	// 1: licensed, 2: new version, 3: ask for the phone number, 4: invalid licence; 0: no answer
	public int responseCode;

	public UpdateCheckMessage(String url) {
		super(url);
	}

	public final void onStream(DataInputStream input) throws IOException {
		byte[] answer = readAll(input);
		if (answer.length > 0) {
			responseCode = answer[0] - '0';
		}
		// asked with the screen size, the server sends the splash image after the code
		if (answer.length > 1) {
			byte[] image = new byte[answer.length - 1];
			System.arraycopy(answer, 1, image, 0, image.length);
			PersistentStore.saveSplashImage(image);
		}
	}
}
