package com.rentanix.adlib.dravibex.view;

/**
 * Receives ViewDravibexOld's events as a code (100 content state, 200 action, or a loader code)
 * and its value.
 */
public interface ViewDravibexListener {
	void onEvent(int code, String value);
}
