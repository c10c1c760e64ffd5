package com.rentanix.adlib.dravibex;

import org.json.JSONObject;

/**
 * Receives a 3D ad request's outcome: the ad data with its package path, or a result code.
 */
public interface AdListener {
	void onReceive(JSONObject data);
	void onResult(int resultCode);
}
