/*
 * Flags the controller's impression as ready on message what 2; every other message is ignored.
 */
package kr.dravibex;

import android.os.Handler;
import android.os.Message;

final class StatusHandler extends Handler {

	final DravibexAdController controller;

	StatusHandler(DravibexAdController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			controller.impressionReady = true;
		}
	}
}
