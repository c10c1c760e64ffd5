package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the shared part of the Google Mobile Ads banner and native express views. Google's
 * ad service is not here: a load has no ad to fill (error 3, no fill) unless a test or a run sets
 * the subclass's fill text; then the view shows that text on its plain colour.
 */
public abstract class BaseAdView extends FrameLayout {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdListener adListener;

	BaseAdView(Context context) {
		super(context);
	}

	/** The text this kind of view fills with; null means no fill. */
	abstract String fillText();

	abstract int color();

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Asks for an ad; the listener hears the answer on the main thread. */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			String text = fillText();
			if (text == null) {
				adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				return;
			}
			TextView ad = new TextView(getContext());
			ad.setText(text);
			ad.setBackgroundColor(color());
			removeAllViews();
			addView(ad, new LayoutParams(-1, 150));
			adListener.onAdLoaded();
		});
	}
}
