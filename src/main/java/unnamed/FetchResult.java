package unnamed;

import javax.microedition.lcdui.Image;

// one ad: a link to open, or none when a click asks for the phone number
public final class FetchResult {

	public String id;
	public String title;
	public String url;
	public boolean clickable;
	public Image image;
}
