/*
 * Marks the ad loaded before notifying any listener, so both the listener and the following
 * showIfReady see the flag set.
 */
package kr.dravibex;

final class ReceiveAdRunnable implements Runnable {

	final DravibexAdController controller;

	ReceiveAdRunnable(DravibexAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.loadingFlag = true;
		if (controller.adListener != null) {
			controller.adListener.onReceiveAd();
		}
		controller.showIfReady();
	}

}
