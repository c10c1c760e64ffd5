package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads listener: the load callbacks a banner or native express view reports. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
