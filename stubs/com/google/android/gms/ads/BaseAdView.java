package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the shared part of the Google Mobile Ads banner and native express views. Google's
 * ad service is not here: a load has no ad to fill (error 3, no fill) unless a test or a run puts
 * a text for the view's ad unit id in {@link #FILL_TEXTS}; then the view shows that text on its
 * plain colour.
 */
public abstract class BaseAdView extends FrameLayout {
	public static final int ERROR_CODE_NO_FILL = 3;
	/** The text each ad unit id fills with; an id that isn't here has no ad. */
	public static final Map<String, String> FILL_TEXTS = new HashMap<>();

	private final int color;
	private String adUnitId;
	private AdListener adListener;

	BaseAdView(Context context, int color) {
		super(context);
		this.color = color;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Asks for an ad; the listener hears the answer on the main thread. */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			// An unset ad unit id only gives no fill here, while Google Mobile Ads throws when
			// loadAd runs without one.
			String text = FILL_TEXTS.get(adUnitId);
			if (text == null) {
				adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				return;
			}
			TextView ad = new TextView(getContext());
			ad.setText(text);
			ad.setBackgroundColor(color);
			removeAllViews();
			addView(ad, new LayoutParams(-1, 150));
			adListener.onAdLoaded();
		});
	}
}
