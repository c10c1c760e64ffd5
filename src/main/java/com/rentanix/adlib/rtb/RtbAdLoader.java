package com.rentanix.adlib.rtb;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.nativead.AdListener;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Requests one RTB ad for an interstitial from the config's RTB URL. The answer is a native ad
 * list, so NativeAdLoader2 sends the request, caches its failures and hands the ad on.
 */
public final class RtbAdLoader {
	private Context context = null;
	public String mediaKey = null;
	public AdListener listener = null;
	public int adType = 0;	// 0 : normal ad, 1 : demo ad (a random one of the list)
	public boolean houseAd = false;

	public RtbAdLoader(Context context) {
		// A null context leaves the shared NativeAdLoader2 context as it was.
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		this.context = context;
		// The shared NativeAdLoader2 keeps whichever context was set last by any loader.
		NativeAdLoader2.getInstance().context = context;
	}

	public final void loadAd() {
		if (listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		try {
			String url = AdPlatform.getInstance().adConfig.getRtbUrl();
			// Error 0: the config has no RTB URL, or the config for this media key is not loaded
			// yet.
			if (url == null || url.equals("") || !AdPlatform.getInstance().isConfigInitialized(context, mediaKey)) {
				listener.onError(0);
				return;
			}
			JSONObject option = new JSONObject();
			option.put("adListener", listener);
			option.put("url", url);
			option.put("mediaKey", mediaKey);
			option.put("type", 3);
			option.put("prod", 2);
			option.put("count", 1);
			option.put("isDemo", adType == 1);
			option.put("isHouseAd", houseAd);
			NativeAdLoader2.getInstance().loadAd(option);
		} catch (Exception e) {
			// Error 100: building the request or starting the load threw.
			listener.onError(100);
			LogUtil.getInstance().error(getClass(), e);
		}
	}
}
