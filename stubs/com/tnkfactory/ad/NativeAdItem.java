package com.tnkfactory.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for TNK's native ad item. TNK's ad service is not here: prepareAd has no ad to fill
 * unless a test or a run sets {@link #fillDescription}; then the item loads with that
 * description, a plain green icon and a plain blue cover image, and a tap on the layout it is
 * attached to reports a click.
 */
public class NativeAdItem {
	/** The description the next ads fill with; null (the default) means TNK has no ad. */
	public static String fillDescription;

	private final NativeAdListener listener;
	private String description;
	private Bitmap iconImage;
	private Bitmap coverImage;

	public NativeAdItem(Context context, int style, NativeAdListener listener) {
		this.listener = listener;
	}

	/** Loads an ad for the placement; the listener hears the answer on the main thread. */
	public void prepareAd(String placementId) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (fillDescription == null) {
				listener.onFailure(0);
				return;
			}
			description = fillDescription;
			iconImage = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
			iconImage.eraseColor(Color.GREEN);
			coverImage = Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888);
			coverImage.eraseColor(Color.BLUE);
			listener.onLoad(this);
		});
	}

	public String getDescription() {
		return description;
	}

	public Bitmap getIconImage() {
		return iconImage;
	}

	public Bitmap getCoverImage() {
		return coverImage;
	}

	/** Shows the ad in the layout: a tap on it reports a click. */
	public void attachLayout(ViewGroup layout) {
		layout.setOnClickListener(view -> listener.onClick());
		listener.onShow();
	}
}
