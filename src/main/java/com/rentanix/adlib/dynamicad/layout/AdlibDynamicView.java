package com.rentanix.adlib.dynamicad.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.ads.AdData;

/**
 * The exchange ad view DynamicAdLoader builds when it is given no image view: once its image is
 * shown it sends what=1 with itself to its handler.
 */
public class AdlibDynamicView extends AdlibImageAdView {
	private Handler handler = null;

	public AdlibDynamicView(Context context, String adlibKey) {
		super(context);
		// Clicks on the parent view carry this key.
		this.adlibKey = adlibKey;
	}

	/**
	 * This takes an already parsed AdData and sets the colour before the image loads.
	 */
	public void loadAds(AdData data) {
		setBgColor(data.bgColor);
		show(data);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void onLoaded() {
		if (handler != null) {
			// The view is sent as obj so the handler can tell which view loaded. It is sent at
			// most once per show.
			handler.sendMessage(Message.obtain(handler, 1, this));
		}
	}
}
