package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;

/** Stand-in for the Google Mobile Ads banner view (see BaseAdView): fills on a plain red view. */
public final class AdView extends BaseAdView {
	/** The text the next banners fill with; null (the default) means no fill. */
	public static String fillText;

	public AdView(Context context) {
		super(context);
	}

	@Override
	String fillText() {
		return fillText;
	}

	@Override
	int color() {
		return Color.RED;
	}
}
