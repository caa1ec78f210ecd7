/*
 * Keeps one self-reposting Runnable on a main-looper Handler: start posts it, each tick runs the
 * task and then reposts itself, and stop removes the pending post.
 */
package com.ixlerel.dev6716.app753457;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the player screen
 * blinks the elapsed time with it while paused.
 */
public class RepeatingTimer {

	private static final long INTERVAL_MILLIS = 500;

	/**
	 * The handler is bound to the main looper, so the task runs on the main thread whichever
	 * thread calls start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public RepeatingTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * The first run comes one interval after the call. Starting a running timer changes nothing.
	 */
	public void start() {
		if (running)
			return;
		running = true;
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
