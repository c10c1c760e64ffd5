package com.tnkfactory.ad;

/** Stand-in for TNK's native ad listener interface: the callbacks a NativeAdItem reports to. */
public interface NativeAdListener {
	void onFailure(int errorCode);

	void onShow();

	void onLoad(NativeAdItem adItem);

	void onClick();
}
