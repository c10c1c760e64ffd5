package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;

/** Stand-in for the Google Mobile Ads banner view (see BaseAdView): fills on plain red. */
public final class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context, Color.RED);
	}
}
