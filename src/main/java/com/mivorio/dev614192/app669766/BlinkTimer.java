/*
 * Drives a repeating task with one self-reposting Runnable: start() posts the first tick after 500
 * ms, and each tick runs the task and reposts itself while the running flag is set.
 */
package com.mivorio.dev614192.app669766;

import android.os.Handler;

/**
 * Runs its task every half second on the main thread, from start() until stop().
 */
final class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	BlinkTimer(Runnable task) {
		this.task = task;
	}

	void start() {
		// The guard stops a second start() from posting a second chain of ticks, which would
		// double the rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		// Clearing the flag also halts a tick that is already running.
		running = false;
		handler.removeCallbacks(tick);
	}
}
