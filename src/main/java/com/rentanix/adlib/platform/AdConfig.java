/*
 * Holds one key's config as read from the server's JSON, with each field taken from one key. A
 * missing string gives null, a missing number 0 and a missing boolean false. The
 * interstitial_order array is copied in its given order.
 */
package com.rentanix.adlib.platform;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings the SDK server gives for a key (see README, "The config JSON"). Until a config is
 * loaded every URL is null and every switch off.
 */
public final class AdConfig {
	private String nativeUrl, nativeDemoUrl, dravibexUrl, dravibexDemoUrl, dynamicAdUrl, rtbUrl, engineUrl;
	private long engineLength;
	private boolean wifiOnly;
	private int banner3DTransType, adRequestType;
	/**
	 * This list is read by AdPlatform.getDravibexInterstitialOrders, which returns a copy; it
	 * stays empty when the JSON has no array.
	 */
	final ArrayList<String> interstitialOrders = new ArrayList<String>();

	/**
	 * This is the empty config AdPlatform holds before loadConfig succeeds.
	 */
	AdConfig() {
	}

	AdConfig(JSONObject json) {
		// The null fallback makes an absent key read as null rather than as an empty string.
		nativeUrl = json.optString("native_url", null);
		nativeDemoUrl = json.optString("native_demo_url", null);
		dravibexUrl = json.optString("dravibex_url", null);
		dravibexDemoUrl = json.optString("dravibex_demo_url", null);
		dynamicAdUrl = json.optString("dynamic_url", null);
		rtbUrl = json.optString("rtb_url", null);
		engineUrl = json.optString("engine_url", null);
		// This is 0 when engine_length is absent.
		engineLength = json.optLong("engine_length");
		wifiOnly = json.optBoolean("wifi_only");
		banner3DTransType = json.optInt("banner_3d_trans_type");
		adRequestType = json.optInt("ad_request_type");
		JSONArray orders = json.optJSONArray("interstitial_order");
		// Checking for null in the loop condition means an absent array simply adds nothing; each
		// entry is read as a string.
		for (int i = 0; orders != null && i < orders.length(); i++) {
			interstitialOrders.add(orders.optString(i));
		}
	}

	public final String getNativeUrl() {
		return nativeUrl;
	}

	public final String getNativeDemoUrl() {
		return nativeDemoUrl;
	}

	public final String getDravibexUrl() {
		return dravibexUrl;
	}

	public final String getDravibexDemoUrl() {
		return dravibexDemoUrl;
	}

	public final String getDynamicAdUrl() {
		return dynamicAdUrl;
	}

	public final String getRtbUrl() {
		return rtbUrl;
	}

	public final String getEngineUrl() {
		return engineUrl;
	}

	public final long getEngineLength() {
		return engineLength;
	}

	public final boolean isWifiOnly() {
		return wifiOnly;
	}

	public final int getBanner3DTransType() {
		return banner3DTransType;
	}

	/**
	 * This is 0 when ad_request_type is absent.
	 */
	public final int getAdRequestType() {
		return adRequestType;
	}
}
