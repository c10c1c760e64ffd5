package com.rentanix.adlib.exad;

import org.json.JSONObject;

/** Hears an exchange ad request: the ad's JSON, or an error code. */
public interface AdListener {
	/**
	 * Codes used: 0, 100, 200, 300, 400; see ExadAdLoader and DynamicAdSender.
	 */
	void onError(int errorCode);

	void onAdsLoaded(JSONObject ad);
}
