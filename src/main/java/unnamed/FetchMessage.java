/*
 * Reads one ad from the response: three UTF strings and a clickable flag, then every remaining
 * byte as the image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FetchMessage extends Message {

	public FetchResult result;

	public FetchMessage(String url) {
		super(url);
	}

	public final void onStream(DataInputStream input) throws IOException {
		FetchResult ad = new FetchResult();
		ad.id = input.readUTF();
		ad.title = input.readUTF();
		ad.url = input.readUTF();
		ad.clickable = input.readBoolean();
		byte[] image = readAll(input);
		// If decoding the image throws, result is never set, so callers see no ad.
		ad.image = Image.createImage(image, 0, image.length);
		result = ad;
	}
}
