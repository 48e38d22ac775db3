package com.mivorio.dev396765.app385832;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it to blink the time
 * label while playback is paused.
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking, or starts over when already ticking. The first tick comes after one interval.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/**
	 * Stops ticking; no tick runs after this.
	 */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
