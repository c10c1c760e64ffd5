package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;

/** Stand-in for the Google Mobile Ads native express view (see BaseAdView): fills on a plain magenta view. */
public final class NativeExpressAdView extends BaseAdView {
	/** The text the next native express ads fill with; null (the default) means no fill. */
	public static String fillText;

	public NativeExpressAdView(Context context) {
		super(context);
	}

	@Override
	String fillText() {
		return fillText;
	}

	@Override
	int color() {
		return Color.MAGENTA;
	}
}
