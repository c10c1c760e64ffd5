/*
 * Turns an exchange ad request into a JSON object built from this loader's public fields, then
 * hands it to DynamicAdSender, which sends it and answers the listener. The listener, and
 * mediaKey, must be set before requestAd is called. Errors found here are reported as 0 (no
 * dynamic URL, or the config is not loaded) or 100 (an exception).
 */
package com.rentanix.adlib.exad;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.dynamicad.DynamicAdSender;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Requests an exchange ad from the config's dynamic ad URL; DynamicAdSender sends it and keeps
 * the cache of its failures.
 */
public final class ExadAdLoader {
	Context context = null;
	public int mode = 0;
	public boolean houseAd = false;
	public AdListener listener = null;
	public String mediaKey = null;

	/**
	 * A null context only logs, leaving context null. Otherwise it also becomes DynamicAdSender's
	 * shared context, so the most recently built loader's context is the one used.
	 */
	public ExadAdLoader(Context context) {
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}
		this.context = context;
		DynamicAdSender.getInstance().context = context;
	}

	/** An exchange ad of no given size: width and height go out as 0. */
	public final void requestAd(int prod) {
		requestAd(prod, 0, 0);
	}

	public final void requestAd(int prod, int width, int height) {
		
		// Without a listener nothing can be told, so the request just logs and stops.
		if(listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}

		try {
			String reqUrl = AdPlatform.getInstance().adConfig.getDynamicAdUrl();

			// The URL is null until a config is loaded, or when the config has no dynamic_url.
			if(reqUrl == null || reqUrl.equals("")) {
				listener.onError(0);
				return;
			}
			
			JSONObject req = new JSONObject();
			// The listener travels inside the request so that DynamicAdSender and its response
			// handler can read it back.
			req.put("adListener", listener);
			req.put("url", reqUrl);
			req.put("mediaKey", mediaKey);
			req.put("type", 1);
			req.put("prod", prod);
			req.put("width", width);
			req.put("height", height);
			req.put("isHouseAd", houseAd);

			LogUtil.getInstance().info(getClass(),
					"isConfigInitialized() : " + AdPlatform.getInstance().isConfigInitialized(context, mediaKey));
			
			// Sent only when the config was loaded for this same mediaKey and a device id exists.
			if (AdPlatform.getInstance().isConfigInitialized(context, mediaKey) 
					&& AdPlatform.getInstance().udid != null) 
			{
				DynamicAdSender.getInstance().send(req);
			} else {
				listener.onError(0);
			}

		} catch (Exception e) {
			listener.onError(100);
			LogUtil.getInstance().exception(getClass(), e);
			return;
		}
	}
}
