package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for MoPub's native ad requester. MoPub's ad service is not here: a request has no ad
 * to fill unless a test or a run sets {@link #fillTitle}; then the listener gets a NativeAd
 * with that title.
 */
public class MoPubNative {
	/** The title the next native ads fill with; null (the default) means MoPub has no ad. */
	public static String fillTitle;

	public interface MoPubNativeNetworkListener {
		void onNativeLoad(NativeAd nativeAd);

		void onNativeFail(NativeErrorCode errorCode);
	}

	private final MoPubNativeNetworkListener listener;

	public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
		this.listener = listener;
	}

	/** Asks for a native ad; the listener hears the answer on the main thread. */
	public void makeRequest() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (fillTitle == null) {
				listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
			} else {
				listener.onNativeLoad(new NativeAd(fillTitle));
			}
		});
	}
}
