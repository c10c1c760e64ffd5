/*
 * On firing, reports NETWORK_TIMEOUT_ERROR and resets the controller unless a response already
 * arrived; otherwise does nothing.
 */
package kr.dravibex;

import com.rentanix.adlib.AdError;

final class TimeoutTask implements Runnable {

	final DravibexAdController controller;

	TimeoutTask(DravibexAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (controller.responseReceived == false) {
			controller.notifyAdFailed(AdError.NETWORK_TIMEOUT_ERROR);
			controller.reset();
		}
	}

}
