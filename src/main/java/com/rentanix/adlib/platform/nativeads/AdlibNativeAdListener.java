package com.rentanix.adlib.platform.nativeads;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;

/** Hears the answer to a native ad request: the ad item, or the SDK's error code. */
public interface AdlibNativeAdListener {
	void onReceiveAd(AdlibNativeCommon item);

	/**
	 * Called instead of onReceiveAd when the request fails; the code is the SDK's own.
	 */
	void onError(int errorCode);
}
