/*
 * Measures how long something stays active. A false-to-true switch in setActive stores the
 * elapsed-realtime start and calls onStarted; true-to-false reports elapsed milliseconds to
 * onElapsed. Repeating the current state only returns it.
 */
package flipboard.util;

import android.os.SystemClock;

import flipboard.toolbox.activation.Activatable;

public final class VisibilityTimer implements Activatable {
	private final Listener listener;
	private boolean running;
	private long startTime;

	public VisibilityTimer(Listener listener) {
		this.listener = listener;
		this.running = false;
		this.startTime = 0;
	}

	public interface Listener {
		public void onStarted();

		public void onElapsed(long elapsedMillis);
	}

	@Override
	public final boolean setActive(boolean shouldRun) {
		if (!running && shouldRun) {
			startTime = SystemClock.elapsedRealtime();
			listener.onStarted();
		} else if (running && !shouldRun) {
			listener.onElapsed(SystemClock.elapsedRealtime() - startTime);
			startTime = 0;
		}
		running = shouldRun;
		return running;
	}
}
