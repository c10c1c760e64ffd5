/*
 * Timer task that posts each tick to the main looper, so counter updates run on the main thread
 * rather than the timer thread.
 */
package kr.dravibex;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

final class TickTimerTask extends TimerTask {

	final DravibexAdController controller;

	TickTimerTask(DravibexAdController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void run() {
		new Handler(Looper.getMainLooper()).post(new TickPostRunnable(this));
	}

}
