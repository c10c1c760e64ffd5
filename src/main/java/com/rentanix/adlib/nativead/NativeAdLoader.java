/*
 * Builds native ad requests for the platform's native ad loader singleton. The constructor shares
 * its context with NativeAdLoader2; requestAd picks the live or demo URL from mode, packs the
 * listener, media key, ad type, asset type, count and house-ad flag into a JSONObject and passes
 * it to NativeAdLoader2.loadAd. requestDefaultAd and requestAdOfType only map video settings and
 * content types to requestAd's two codes.
 */
package com.rentanix.adlib.nativead;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public final class NativeAdLoader {
	private Context context = null;
	public String mediaKey = null;
	public AdListener adListener = null;
	public int mode = 0;
	public boolean houseAd = false;

	public NativeAdLoader(Context context) {
		this(context, (byte) 0);
	}

	/**
	 * A null context only logs an error, so context stays null and the shared singleton keeps its
	 * previous context.
	 */
	private NativeAdLoader(Context context, byte flag) {
		if (context == null) {
			Log.e("ADLIB_SDK", "Context cannot be null.");
			return;
		}

		this.context = context;

		mediaKey = null;

		NativeAdLoader2.getInstance().context = this.context;
	}

	/**
	 * adListener must be set first; otherwise this only logs. Failures are reported as onError(0)
	 * for no URL or uninitialized config, and as onError(100) for any exception.
	 */
	public final void requestAd(int adType, int assetsType) {
		if (adListener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}

		try {
			String url = AdPlatform.getInstance().adConfig.getNativeUrl();
			switch (mode) {
				case 1 :
					url = AdPlatform.getInstance().adConfig.getNativeDemoUrl();
					if(url == null) {
						// Demo mode falls back to a built-in demo address when the config has
						// none.
						url = "http://ads.sdk.example/ad/native/demo";
					}
					break;
				case 0 :
					url = AdPlatform.getInstance().adConfig.getNativeUrl();
					break;
				default:
					break;
			}

			if(url != null && !url.equals("")) {
				JSONObject option = new JSONObject();
				option.put("adListener", adListener);
				option.put("url", url);
				option.put("mediaKey", mediaKey);
				option.put("type", adType);
				option.put("prod", assetsType);
				if(mode == 1) {
					option.put("isDemo", true);
					// Demo requests ask for 4 ads, or 1 when assetsType is 4; live requests always
					// ask for 1.
					if(assetsType == 4) {
						option.put("count",1);
					} else {
						option.put("count",4);
					}
				} else {
					option.put("count",1);
				}

				option.put("isHouseAd", houseAd);

				LogUtil.getInstance().debug(getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(context, mediaKey));
				// Demo mode loads even when the config for this media key has not been
				// initialized.
				if (AdPlatform.getInstance().isConfigInitialized(context, mediaKey) || mode == 1) {
					NativeAdLoader2.getInstance().loadAd(option);
				} else {
					adListener.onError(0);
				}
			} else {
				adListener.onError(0);
			}
		} catch(Exception e) {
			adListener.onError(100);
			LogUtil.getInstance().error(getClass(), e);
		}
	}

	public final void requestDefaultAd() {
		if (AdlibConfig.getInstance().videoEnabled) {
			requestAd(3, 2);
		} else {
			requestAd(1, 2);
		}
	}

	public final void requestAdOfType(
			AdlibConfig.ContentType contentType) {
		// ContentType values other than ALL, VIDEO and IMAGE send no request at all.
		if (contentType == AdlibConfig.ContentType.ALL) {
			if (AdlibConfig.getInstance().videoEnabled) {
				requestAd(3, 4);
			} else {
				requestAd(1, 4);
			}
		} else if (contentType == AdlibConfig.ContentType.VIDEO) {

			if (AdlibConfig.getInstance().videoEnabled) {
				requestAd(2, 4);
			} else {
				requestAd(1, 4);
			}

		} else if (contentType == AdlibConfig.ContentType.IMAGE) {
			requestAd(1, 4);
		}
	}
}
