package com.fsn.cauly;

/** Stand-in for Cauly's native ad listener interface: the callbacks a CaulyNativeAdView reports to. */
public interface CaulyNativeAdViewListener {
	void onReceiveNativeAd(CaulyNativeAdView adView, boolean isChargeableAd);

	void onFailedToReceiveNativeAd(CaulyNativeAdView adView, int errorCode, String errorMessage);
}
