/*
 * Handles network replies for the controller: once handler is cleared, messages are ignored;
 * otherwise any message marks responseReceived, what 2 requests an engine load and what 1 reports
 * NETWORK_ERROR.
 */
package kr.dravibex;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdError;

final class MessageHandler extends Handler {

	final DravibexAdController controller;

	MessageHandler(DravibexAdController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		if (controller.handler == null) {
			return;
		}

		controller.responseReceived = true;

		if (msg.what == 2) {
			controller.requestEngineLoad();
		} else if (msg.what == 1) {
			controller.notifyAdFailed(AdError.NETWORK_ERROR);
		}
	}

}
