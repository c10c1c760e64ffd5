package com.rentanix.adlib;

/** Hears whether an ad view got its ad. */
public interface AdlibAdListener {
	/**
	 * Called when the ad view has its ad.
	 */
	void onReceiveAd();

	/**
	 * The failure counterpart of onReceiveAd.
	 */
	void onFailedToReceiveAd();
}
