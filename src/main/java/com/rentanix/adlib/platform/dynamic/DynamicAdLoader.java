package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.nativead.AdCacheEntry;
import com.rentanix.adlib.dynamicad.DynamicAdListener;
import com.rentanix.adlib.dynamicad.DynamicAdRequest;
import com.rentanix.adlib.dynamicad.DynamicAdSender;
import com.rentanix.adlib.dynamicad.DynamicAdSender$1;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public final class DynamicAdLoader {
	private DynamicAdRequest request;
	public boolean loading = false;
	public Handler handler = null;
	public boolean houseAd;
	private AdlibManagerCore managerCore = null;
	String adlibKey;
	private int prod = 2;
	private int width = 0;
	private int height = 0;
	Context context;
	AdlibDynamicView dynamicView = null;
	public AdlibImageAdView imageAdView = null;
	AdlibAdListener adListener = null;

	public DynamicAdLoader(Context ctx, AdlibManagerCore core, int prod,
			int width, int height) {
		this.context = ctx;
		this.managerCore = core;
		this.prod = prod;
		this.width = width;
		this.height = height;
		this.request = new DynamicAdRequest(this.context);
		this.request.mode = AdIntervals.SDK_EXCHANGE_AD_MODE;
		this.request.houseAd = houseAd;
		this.request.listener = new DynamicAdListener() {
			@Override
			public void onError(int statusCode) {
				LogUtil.getInstance().debug(getClass(), "DI-onError:" + statusCode);
				notifyFailed();
			}

			@Override
			public void onAdsLoaded(JSONObject jsonObject) {
				try {
					LogUtil.getInstance().debug(getClass(),
							"DI-onAdsLoaded:" + jsonObject.toString());
					// Clears loading before building views, so an exception below still leaves the
					// loader reusable.
					loading = false;
					try {
						com.rentanix.adlib.ads.AdData mAds = new com.rentanix.adlib.ads.AdData(
								jsonObject);
						// With no image view supplied, a dynamic view is built and handed to the
						// handler. Otherwise the given image view is filled and adListener is
						// notified.
						if (imageAdView == null) {
							dynamicView = new AdlibDynamicView(context,
									adlibKey);
							FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
							fl.gravity = Gravity.CENTER;
							dynamicView.setLayoutParams(fl);
							dynamicView.setBackgroundColor(Color.TRANSPARENT);
							dynamicView.loadAds(mAds);
							// A loaded view is posted at once as message what=1. Otherwise the
							// view gets the handler and can report later itself.
							if (dynamicView.loaded) {
								if (handler != null) {
									Message msg = Message.obtain(handler, 1,
											dynamicView);
									handler.sendMessage(msg);
								}
							} else {
								dynamicView.setHandler(handler);
							}
						} else {
							imageAdView.setBackgroundColor(Color.TRANSPARENT);
							imageAdView.setBgColor(mAds.bgColor);
							imageAdView.loadAds(jsonObject);
							if (imageAdView.loaded) {
								if (adListener != null) {
									adListener.onReceiveAd();
								}
							} else {
								// Gives the image view 500 ms to finish loading before reporting
								// success or failure.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										if (!imageAdView.loaded) {
											LogUtil.getInstance()
													.info(getClass(),
															"Imageview loading time is delayed.");
											if (adListener != null) {
												adListener
														.onFailedToReceiveAd();
											}
										} else {
											if (adListener != null) {
												adListener.onReceiveAd();
											}
										}
									}
								}, 500);
							}
						}
					} catch (Exception e) {
						LogUtil.getInstance().exception(DynamicAdLoader.this.getClass(), e);
						if (handler != null) {
							// what=-1 signals failure to the handler, the same code notifyFailed
							// uses.
							Message msg = Message.obtain(handler, -1);
							handler.sendMessage(msg);
						}
						if (adListener != null) {
							adListener.onFailedToReceiveAd();
						}
					}
				} catch (Exception e) {
					LogUtil.getInstance().exception(getClass(), e);
					notifyFailed();
				}
			}
		};
	}

	/**
	 * Calls made while a load is in progress are ignored. loading is cleared only by onAdsLoaded
	 * or notifyFailed.
	 */
	public final void load(AdlibImageAdView mImageAdView, AdlibAdListener mAdListener) {
		if (!loading) {
			loading = true;
			imageAdView = mImageAdView;
			adListener = mAdListener;
			query();
		}
	}

	public final void query() {
		// With no managerCore, adlibKey keeps whatever value it already had.
		if (managerCore != null) {
			adlibKey = (managerCore == null) ? null
					: managerCore.getAdlibKey();
		}
		if (adlibKey == null) {
			notifyFailed();
			return;
		}
		if (context == null) {
			notifyFailed();
			return;
		}
		request.mediaKey = adlibKey;
		
		LogUtil.getInstance().info(getClass(), "------------query (Dynamic View) -----------");
		
		// If config is not ready, one retry runs after 500 ms. If it is still not ready then, send
		// reports onError(0), which ends in notifyFailed. new Handler() needs a Looper on the
		// calling thread.
		if(AdPlatform.getInstance().isConfigInitialized(context, adlibKey)) {
			send2();
		} else {
			Handler hander = new Handler();
			hander.postDelayed(new Runnable() {
				@Override
				public void run() {
					send2();
				}
			}, 500);
		}
	}
	
	public final void send2() {
		try {
			// Copies houseAd at send time, so a value set after construction still reaches the
			// request.
			request.houseAd = houseAd;
			send(request, prod, width, height);
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
			notifyFailed();
		}
	}
	
	private void send(DynamicAdRequest adReq, int mProd, int mWidth, int mHeight) {
		
		if(adReq.listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}

		try {
			String reqUrl = AdPlatform.getInstance().adConfig.getDynamicAdUrl();

			if(reqUrl == null || reqUrl.equals("")) {
				adReq.listener.onError(0);
				return;
			}
			
			JSONObject req = new JSONObject();
			req.put("adListener", adReq.listener);
			req.put("url", reqUrl);
			req.put("mediaKey", adReq.mediaKey);
			req.put("type", 1);
			req.put("prod", mProd);
			req.put("width", mWidth);
			req.put("height", mHeight);
			req.put("isHouseAd", adReq.houseAd);

			LogUtil.getInstance().info(adReq.getClass(),
					"isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(adReq.context, adReq.mediaKey));
			
			if (AdPlatform.getInstance().isConfigInitialized(adReq.context, adReq.mediaKey) 
					&& AdPlatform.getInstance().udid != null) 
			{
				DynamicAdSender dynamicAd = DynamicAdSender.getInstance();
				
				try {
					DynamicAdListener adListener = (DynamicAdListener) req.get("adListener");
					String url = req.getString("url");
					String mediaKey = req.getString("mediaKey");
					int type = req.getInt("type");
					int prod = req.getInt("prod");
					int width = req.getInt("width");
					int height = req.getInt("height");
					if (url != null && mediaKey != null
							&& adListener != null) {

						Uri.Builder builder = AdPlatform.getInstance()
								.buildBaseParams(dynamicAd.context);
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

						String mUrl = url + "?" + builder.build().getEncodedQuery();
						LogUtil.getInstance().info(dynamicAd.getClass(), "send() url >> " + url);
						// The cache key is the MD5 of the full URL including its query, so only a
						// request with identical parameters hits the same entry.
						String key = AdPlatform.getInstance().makeHash(mUrl);

						DynamicAdSender$1 callback = new DynamicAdSender$1(dynamicAd, req, key);
						boolean t = false;
						if (dynamicAd.cache.containsKey(key)) {
							AdCacheEntry ao = dynamicAd.cache.get(key);
							Date mcurDate = new Date();
							if (ao.isCache) {
								if (ao.createdAt
										.getTime() < mcurDate
										.getTime() - ao.cacheSeconds * 1000) {
									dynamicAd.cache.remove(key);
									t = false;
								} else {
									dynamicAd.cache.remove(key);
									t = false;
								}

							} else if(ao.resultCode == 300) { /* Network Error 유형에 따른 캐시 설정 */
								// A network-error entry (status 300) blocks new requests for
								// NETWORK_INTERVAL[networkIntervalIndex] seconds and replays its
								// status. Once that window passes the entry is kept, but the
								// request goes out.
								if (ao.createdAt.getTime() >= mcurDate.getTime()
										- (AdIntervals.NETWORK_INTERVAL[ao.retryIndex] * 1000)) {
									t = true;
									if(adListener != null) adListener.onError(ao.resultCode);
								}
							} else {
								// A failure entry blocks requests for failureTtl seconds. With
								// failureTtl 60, an entry 30 s old replays its status code, while
								// one 90 s old is dropped and a new request is sent.
								if (ao.createdAt
										.getTime() < mcurDate
										.getTime() - ao.intervalSeconds * 1000) {
									dynamicAd.cache.remove(key);
									t = false;
								} else {
									t = true;
									if(adListener != null) adListener.onError(ao.resultCode);
								}
							}

						}

						// HTTP goes out only when no live cache entry already answered through
						// onError.
						if (t == false)
							new HttpRequest(callback).request(url, builder,
									HttpRequest.HttpMethod.POST);
					}
				} catch (Exception e) {
					try {
						com.rentanix.adlib.exad.ExAdListener adListener = (com.rentanix.adlib.exad.ExAdListener) req.get("adListener");
						if(adListener!=null)
							adListener.onError(100);
					} catch (Exception e2) {}
					LogUtil.getInstance().warning(dynamicAd.getClass(),
							"[send] e:" + e.toString() + ", msg:" + e.getMessage());
				}
			} else {
				adReq.listener.onError(0);
			}

		} catch (Exception e) {
			adReq.listener.onError(100);
			LogUtil.getInstance().exception(adReq.getClass(), e);
			return;
		}
	}
	
	/**
	 * Resets loading so load can run again, then tells both the handler (what=-1) and adListener.
	 */
	public final void notifyFailed() {
		loading = false;
		if (handler != null) {
			Message msg = Message.obtain(handler, -1, "ADLIB" + "r");
			handler.sendMessage(msg);
		}
		if (adListener != null) {
			adListener.onFailedToReceiveAd();
		}
	}
}
