package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;

/** Stand-in for the Google Mobile Ads native express view (see BaseAdView): fills on plain magenta. */
public final class NativeExpressAdView extends BaseAdView {
	public NativeExpressAdView(Context context) {
		super(context, Color.MAGENTA);
	}
}
