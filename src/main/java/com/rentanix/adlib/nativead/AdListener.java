package com.rentanix.adlib.nativead;

import org.json.JSONObject;

/**
 * Hears a native or RTB ad request. onError and onAdsLoaded are required; the other hooks do
 * nothing unless a listener overrides them.
 */
public abstract class AdListener {
	/**
	 * Codes come from the loader that sends the request.
	 */
	public abstract void onError(int errorCode);

	public abstract void onAdsLoaded(JSONObject ad);

	/** The number of ads a native inventory answer holds, sent before the per-ad calls. */
	public void onAdCount(int count) {
	}

	/** A native inventory ad whose images or video are already cached. */
	public void onNativeAdLoaded(JSONObject ad) {
	}

	/** A native inventory ad that could not be reported yet; its resources are being fetched. */
	public void onNativeAdFailed() {
	}

	public void onAdsRequested(JSONObject json) {
	}

	public void onAdsClosed() {
	}

	public void onAdsShowFailed(int position) {
	}

	public void onCompleted() {
	}

	public void onDataReceived(JSONObject data) {
	}

	public void onPositionChanged(int pos) {
	}
}
