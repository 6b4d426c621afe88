package com.syvalio.discovery.metrics;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a timer that updates Property.APP_ACTIVE_TIME every minute.
 * {@link #stop()} cancels the timer and adds the time elapsed since the last update.
 */
public class ActiveDurationTask extends TimerTask {
	static Timer timer;
	static ActiveDurationTask task;
	/**
	 * Set at construction, so the first tick adds about one full minute.
	 */
	long lastTimeMillis = System.currentTimeMillis();

	@Override
	public void run() {
		updateActiveTime();
	}

	private void updateActiveTime() {
		final long now = System.currentTimeMillis();
		final Property activeTime = Property.APP_ACTIVE_TIME;
		final long normal = activeTime.getLongDefault(NimApplication.getInstance());
		// Adds elapsed milliseconds to the stored total, e.g. stopping 90 s after start adds 60000
		// at the tick, then 30000 in stop().
		activeTime.setLong(normal + (now - lastTimeMillis));
		lastTimeMillis = now;
	}

	public synchronized static void start() {
		// The timer first triggers in a minute, and then every minute after that.
		startTimer();
	}

	private synchronized static void startTimer() {
		// Repeated starts keep the running timer and its count.
		if (timer == null) {
			timer = new Timer("DownloadPerformance");
			task = new ActiveDurationTask();
			timer.scheduleAtFixedRate(task, 60 * 1000, 60 * 1000);
		}
	}

	public synchronized static void stop() {
		if (timer != null) {
			timer.cancel();
			// Adds the time since the last tick before the task is dropped.
			task.updateActiveTime();
			timer = null;
			task = null;
		}
	}

	/**
	 * Unlike stop(), the time since the last tick is discarded.
	 */
	public synchronized static void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}
	}
}
