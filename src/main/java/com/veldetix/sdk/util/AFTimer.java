/*
 * Schedules one TimerTask to run once after a delay. Each start cancels any earlier timer first,
 * and a negative delay changes nothing.
 */
package com.veldetix.sdk.util;

import java.util.Timer;
import java.util.TimerTask;

public class AFTimer {
	private Timer timer = null;
	private TimerTask timerTask = null;

	public void start(long millisecond, TimerTask timerTask) {
		if (millisecond < 0) {
			return;
		}

		stop();

		timer = new Timer();
		this.timerTask = timerTask;
		timer.schedule(this.timerTask, millisecond);
	}

	public void stop() {
		if (timer != null && timerTask != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			timerTask = null;
		}
	}
}
