package unnamed;

// a value that moves to a target over a given time, read at the time paint takes once per frame
public final class Animator {

	private static long now = System.currentTimeMillis();

	private int from;
	private int to;
	private long start;
	private long duration;

	public Animator(int value) {
		setValue(value);
	}

	public static void updateTime() {
		now = System.currentTimeMillis();
	}

	public static long currentTime() {
		return now;
	}

	public final void setValue(int value) {
		from = value;
		to = value;
		duration = 0;
	}

	public final void animateTo(int target, int ms) {
		if (target == to) {
			// already there, or on the way
			return;
		}
		updateTime();
		from = getValue();
		to = target;
		start = now;
		duration = ms;
	}

	public final int getValue() {
		long elapsed = now - start;
		if (elapsed >= duration) {
			return to;
		}
		return from + (int) ((to - from) * elapsed / duration);
	}

	public final boolean isRunning() {
		return now - start < duration;
	}
}
