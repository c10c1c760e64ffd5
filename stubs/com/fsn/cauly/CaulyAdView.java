package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Cauly's banner ad view. Cauly's ad service is not here: a load has no ad to fill
 * unless a test or a run sets {@link #fillText}; then the banner shows that text on a plain
 * yellow view and the listener hears it received.
 */
public class CaulyAdView extends FrameLayout {
	/** The text the next banners fill with; null (the default) means Cauly has no ad. */
	public static String fillText;

	private CaulyAdViewListener listener;

	public CaulyAdView(Context context, String appCode) {
		super(context);
	}

	public void setAdViewListener(CaulyAdViewListener listener) {
		this.listener = listener;
	}

	/** Asks for a banner; the listener hears the answer on the main thread. */
	public void reload() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null) {
				return;
			}
			if (show(fillText, Color.YELLOW)) {
				listener.onReceiveAd(this, true);
			} else {
				listener.onFailedToReceiveAd(this, 0, "no fill");
			}
		});
	}

	/** Shows the text on the plain colour; false when there is no text, that is no ad. */
	boolean show(String text, int color) {
		if (text == null) {
			return false;
		}
		TextView ad = new TextView(getContext());
		ad.setText(text);
		ad.setBackgroundColor(color);
		removeAllViews();
		addView(ad, new LayoutParams(-1, 150));
		return true;
	}
}
