/*
 * Requests an exchange ad through an ExadAdLoader and delivers the result either as a message on a
 * Handler or through an AdlibAdListener. A caller sets handler, or passes an image view and
 * listener to load, which stores them and calls query. query takes the key from the core and, once
 * platform config is ready, send2 issues the request. The loader's callback builds an
 * AdlibDynamicView when no image view was given, and otherwise fills the given image view. The
 * loading flag blocks overlapping loads and is cleared on any ad response or failure.
 */
package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.exad.AdListener;
import com.rentanix.adlib.exad.ExadAdLoader;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

public final class DynamicAdLoader {
	private ExadAdLoader request;
	/**
	 * Guards load against overlap; it is set in load and cleared at the start of onAdsLoaded and
	 * in notifyFailed.
	 */
	public boolean loading = false;
	/**
	 * Receives what 1 with the loaded view as obj on success, and what -1 on failure.
	 */
	public Handler handler = null;
	public boolean houseAd;
	private AdlibManagerCore managerCore = null;
	String adlibKey;
	/**
	 * prod, width and height are passed unchanged to requestAd on every send.
	 */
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
		this.request = new ExadAdLoader(this.context);
		this.request.mode = AdIntervals.SDK_EXCHANGE_AD_MODE;
		// houseAd is still false at this point; send2 copies it again before each request, so a
		// value set after construction takes effect.
		this.request.houseAd = houseAd;
		this.request.listener = new AdListener() {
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
					// Cleared before parsing, so a parse failure still lets the next load run.
					loading = false;
					try {
						com.rentanix.adlib.ads.AdData adData = new com.rentanix.adlib.ads.AdData(
								jsonObject);
						// With no image view given, the ad goes into a new full-size transparent
						// dynamic view that is delivered through the handler.
						if (imageAdView == null) {
							dynamicView = new AdlibDynamicView(context,
									adlibKey);
							FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
							fl.gravity = Gravity.CENTER;
							dynamicView.setLayoutParams(fl);
							dynamicView.setBackgroundColor(Color.TRANSPARENT);
							dynamicView.loadAds(adData);
							if (dynamicView.loaded) {
								if (handler != null) {
									Message msg = Message.obtain(handler, 1,
											dynamicView);
									handler.sendMessage(msg);
								}
							} else {
								// The view is not loaded yet, so no message is sent here; the view
								// holds the handler instead.
								dynamicView.setHandler(handler);
							}
						} else {
							imageAdView.setBackgroundColor(Color.TRANSPARENT);
							imageAdView.setBgColor(adData.bgColor);
							imageAdView.loadAds(jsonObject);
							if (imageAdView.loaded) {
								if (adListener != null) {
									adListener.onReceiveAd();
								}
							} else {
								// A single check after 500 ms: an image still unloaded then counts
								// as a failure, with no further retry.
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
						// The failure message sent here carries no obj, unlike the one from
						// notifyFailed.
						if (handler != null) {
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
	 * Calls made while a load is pending are dropped, and their view and listener are not kept.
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
		// The key is refreshed from the core on each query; with no core, the key from an earlier
		// query stays.
		if (managerCore != null) {
			adlibKey = (managerCore == null) ? null
					: managerCore.getAdlibKey();
		}
		// A missing key or context ends the attempt through notifyFailed, which also clears
		// loading so a later load can start.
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
		
		// If config is not ready, one retry runs after 500 ms. If it is still not ready then,
		// requestAd reports onError(0), which ends in notifyFailed. new Handler() needs a Looper on the
		// calling thread.
		if(AdPlatform.getInstance().isConfigInitialized(context, adlibKey)) {
			send2();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					send2();
				}
			}, 500);
		}
	}
	
	/**
	 * Runs either directly or from the delayed retry; an exception thrown by requestAd is reported
	 * as a failure.
	 */
	public final void send2() {
		try {
			request.houseAd = houseAd;
			request.requestAd(prod, width, height);
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
			notifyFailed();
		}
	}

	/**
	 * Reports failure on whichever channels are set, the handler first and then the listener.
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
