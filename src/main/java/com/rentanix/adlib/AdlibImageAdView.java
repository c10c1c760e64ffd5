package com.rentanix.adlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.rentanix.adlib.ads.AdData;
import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an exchange ad's image on its background colour; loaded turns true once the image is
 * shown, and a tap opens the ad's landing page.
 */
public class AdlibImageAdView extends ImageView {
	/**
	 * True from the first non-null bitmap after show until the next show.
	 */
	public boolean loaded = false;
	protected String adlibKey = null;
	AdData ad = null;

	public AdlibImageAdView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before any ad is set do nothing.
				if (ad != null) {
					AdPlatform.getInstance().openClickUrl(getContext(), ad.clickUrl, adlibKey, 0, 0, 0);
				}
			}
		});
	}

	public void setBgColor(int color) {
		setBackgroundColor(color);
	}

	public void loadAds(JSONObject json) throws JSONException {
		show(new AdData(json));
	}

	protected void show(AdData data) {
		ad = data;
		// The reset lets every new ad call onLoaded once.
		loaded = false;
		AdPlatform.getInstance().downloadImage(data.imageUrl, this, getContext());
	}

	/** The image downloader shows the ad's image through here. */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// A null bitmap, such as a failed decode, does not count as loaded.
		if (bitmap != null && ad != null && !loaded) {
			loaded = true;
			onLoaded();
		}
	}

	/**
	 * A hook for subclasses; AdlibDynamicView reports through it.
	 */
	protected void onLoaded() {
	}
}
