package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.exad.AdListener;
import com.rentanix.adlib.nativead.AdCacheEntry;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.HttpRequest.HttpMethod;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends ExadAdLoader's exchange requests and keeps their failures, so that a request with the
 * same parameters is answered from the cache until its interval has passed.
 */
public final class DynamicAdSender {
	public Context context = null;
	/**
	 * The key is the MD5 of the full request URL; see send.
	 */
	public Hashtable<String, AdCacheEntry> cache = new Hashtable<String, AdCacheEntry>();

	/**
	 * Created on first use.
	 */
	private static DynamicAdSender instance = null;

	public static DynamicAdSender getInstance() {
		if (instance == null) {
			instance = new DynamicAdSender();
		}
		return instance;
	}

	public final void send(JSONObject req) {
		try {
			// A missing key throws; the catch then reports 100.
			AdListener adListener = (AdListener) req.get("adListener");
			String url = req.getString("url");
			String mediaKey = req.getString("mediaKey");
			int type = req.getInt("type");
			int prod = req.getInt("prod");
			int width = req.getInt("width");
			int height = req.getInt("height");
			if (url != null && mediaKey != null
					&& adListener != null) {

				Uri.Builder builder = AdPlatform.getInstance()
						.buildBaseParams(context);
				builder.appendQueryParameter("key", mediaKey);
				builder.appendQueryParameter("type", ""
						+ type);
				builder.appendQueryParameter("prod", ""
						+ prod);
				builder.appendQueryParameter("width", ""
						+ width);
				builder.appendQueryParameter("height", ""
						+ height);
				// house=Y is sent only when isHouseAd is true. Otherwise the parameter is
				// left out.
				if(!req.isNull("isHouseAd"))
					if(req.getBoolean("isHouseAd"))
						builder.appendQueryParameter("house", "Y");

				String fullUrl = url + "?" + builder.build().getEncodedQuery();
				LogUtil.getInstance().info(getClass(), "send() url >> " + url);
				// The cache key is the MD5 of the full URL including its query, so only a
				// request with identical parameters hits the same entry.
				String key = AdPlatform.makeHash(fullUrl);

				// The callback is only used if the request goes out.
				ResponseHandler callback = new ResponseHandler(req, key);
				boolean answered = false;
				if (cache.containsKey(key)) {
					AdCacheEntry entry = cache.get(key);
					Date now = new Date();
					// An isCache entry is dropped whatever its age, and the request is sent.
					if (entry.isCache) {
						if (entry.createdAt
								.getTime() < now
								.getTime() - entry.cacheSeconds * 1000) {
							cache.remove(key);
							answered = false;
						} else {
							cache.remove(key);
							answered = false;
						}

					} else if(entry.resultCode == 300) { /* Network Error 유형에 따른 캐시 설정 */
						// A network-error entry (status 300) blocks new requests for
						// NETWORK_INTERVAL[retryIndex] seconds and replays its
						// status. Once that window passes the entry is kept, but the
						// request goes out.
						if (entry.createdAt.getTime() >= now.getTime()
								- (AdIntervals.NETWORK_INTERVAL[entry.retryIndex] * 1000)) {
							// With retryIndex 1 the window is 30 s, so an entry 20 s old answers
							// 300 here.
							answered = true;
							if(adListener != null) adListener.onError(entry.resultCode);
						}
					} else {
						// A failure entry blocks requests for intervalSeconds seconds. With
						// intervalSeconds 60, an entry 30 s old replays its status code, while
						// one 90 s old is dropped and a new request is sent.
						if (entry.createdAt
								.getTime() < now
								.getTime() - entry.intervalSeconds * 1000) {
							cache.remove(key);
							answered = false;
						} else {
							answered = true;
							if(adListener != null) adListener.onError(entry.resultCode);
						}
					}

				}

				// HTTP goes out only when no live cache entry already answered through
				// onError.
				if (answered == false)
					new HttpRequest(callback).request(url, builder,
							HttpMethod.POST);
			}
		} catch (Exception e) {
			// If the listener itself can't be read, only the log remains.
			try {
				AdListener adListener = (AdListener) req.get("adListener");
				if(adListener!=null)
					adListener.onError(100);
			} catch (Exception e2) {}
			LogUtil.getInstance().warning(getClass(),
					"[send] e:" + e.toString() + ", msg:" + e.getMessage());
		}
	}

	/**
	 * The exchange answer: result "0" hands its data (the ad) to the listener; any other result
	 * is no ad (200), kept for the answer's interval; a body that can't be read is 400 and a
	 * connection error 300, each kept in the cache like NativeAdLoader2 keeps its own.
	 */
	final class ResponseHandler extends Handler {
		private final JSONObject req;
		private final String key;

		ResponseHandler(JSONObject req, String key) {
			this.req = req;
			this.key = key;
		}

		@Override
		public final void handleMessage(Message msg) {
			// The listener is read back from req, the only thing this handler keeps.
			AdListener listener = null;
			try { listener = (AdListener) req.get("adListener"); } catch (JSONException e) { }
			// what=1 is a connection error and what=2 a body; any other value is ignored.
			if (msg.what == 1) {
				LogUtil.getInstance().error(getClass(), "HTTP Connection : Error - " + msg.obj);
				NativeAdLoader2.putCacheEntry(cache, key, 300, -1);
				if (listener != null) listener.onError(300);
			} else if (msg.what == 2) {
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					if (json.getString("result").equals("0")) {
						if (listener != null) listener.onAdsLoaded(json.getJSONObject("data"));
					} else {
						// The answer's interval is passed on, or -1 when it has none.
						NativeAdLoader2.putCacheEntry(cache, key, 200, json.optInt("interval", -1));
						if (listener != null) listener.onError(200);
					}
				} catch (Exception e) {
					LogUtil.getInstance().exception(getClass(), e);
					NativeAdLoader2.putCacheEntry(cache, key, 400, -1);
					if (listener != null) listener.onError(400);
				}
			}
		}
	}
}
