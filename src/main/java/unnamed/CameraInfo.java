package unnamed;

import javax.microedition.lcdui.Image;

public final class CameraInfo {

	// frameCount frames side by side in one image, null when the camera sent none
	public final Image frames;
	public final int frameCount;
	// the video hint for the next request
	public final String video;
	// the page the frames show
	public final String id;

	public CameraInfo(Image frames, int frameCount, String video, String id) {
		this.frames = frames;
		this.frameCount = frameCount;
		this.video = video;
		this.id = id;
	}
}
