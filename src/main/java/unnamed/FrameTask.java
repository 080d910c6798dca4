/*
 * Steps a camera's frames: each run bumps the counter, repaints just the video rectangle and
 * reposts itself, until the canvas holds another frame task.
 */
package unnamed;

// steps the frames of the camera while it is the canvas' frame task
public final class FrameTask implements Runnable {

	private final JalreLiaCanvas canvas;
	private final int videoX;
	private final int videoY;
	private final int videoWidth;
	private final int videoHeight;
	private int frame;

	public FrameTask(JalreLiaCanvas canvas, int videoX, int videoY, int videoWidth, int videoHeight) {
		this.canvas = canvas;
		this.videoX = videoX;
		this.videoY = videoY;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	public final int currentFrame() {
		return frame;
	}

	public final void run() {
		if (JalreLiaCanvas.getFrameTask(canvas) != this) {
			return;
		}
		frame++;
		canvas.repaint(videoX, videoY, videoWidth, videoHeight);
		// The canvas' frame delay is scaled by 100 into milliseconds, so a delay of 3 reposts
		// after 300 ms.
		canvas.postDelayed(this, JalreLiaCanvas.getFrameDelay(canvas) * 100);
	}
}
