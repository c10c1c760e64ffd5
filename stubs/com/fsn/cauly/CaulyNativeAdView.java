package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Cauly's native ad view. Cauly's ad service is not here: a request has no ad to
 * fill unless a test or a run sets {@link #fillText}; then the view shows that text on a plain
 * orange view and the listener hears it received.
 */
public class CaulyNativeAdView extends CaulyAdView {
	/** The text the next native ads fill with; null (the default) means Cauly has no ad. */
	public static String fillText;

	private CaulyNativeAdViewListener nativeListener;

	public CaulyNativeAdView(Context context, String appCode) {
		super(context, appCode);
	}

	public void setAdViewListener(CaulyNativeAdViewListener listener) {
		this.nativeListener = listener;
	}

	/** Asks for a native ad; the listener hears the answer on the main thread. */
	public void request() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (show(fillText, Color.rgb(255, 140, 0))) {
				nativeListener.onReceiveNativeAd(this, true);
			} else {
				nativeListener.onFailedToReceiveNativeAd(this, 0, "no fill");
			}
		});
	}
}
