package unnamed;

// repaints an area of the canvas, the whole canvas when given -1s
public final class RepaintTask implements Runnable {

	private final JalreLiaCanvas canvas;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public RepaintTask(JalreLiaCanvas canvas, int x, int y, int width, int height) {
		this.canvas = canvas;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final void run() {
		// Only the width is tested, so any negative width repaints the whole canvas and the other
		// values are ignored.
		if (width < 0) {
			canvas.repaint();
		} else {
			canvas.repaint(x, y, width, height);
		}
	}
}
