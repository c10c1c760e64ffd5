/*
 * Drives one engine ad request for a controller: the constructor configures a DravibexLoader and
 * registers a DravibexLoadListener, load asks the engine for the slot matching adType, and the
 * listener routes replies into handleResult or notifyError. Success posts a ReceiveAdRunnable to
 * the main looper; failures reach the controller as AdError values.
 */
package kr.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.dravibex.DravibexLoader;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.AdEnums.AdType;

public final class DravibexAdLoader extends AdBase {
	/**
	 * 엔진 구동에 필요한 기본적인 Engine
	 */
	private DravibexLoader engine;
	private Context context = null;
	
	boolean loading = false;
	/**
	 * Copied into the engine's waitingForDownload on each load.
	 */
	boolean requested = false;
	
	private DravibexAdController ad = null;
	private ReadyListener readyListener = null;
	private String adlibKey;
	AdType adType;
	
	public DravibexAdLoader(Context context, DravibexAdController ad, ReadyListener readyListener) {
		this.context = context;
		this.ad = ad;
		this.readyListener = readyListener;
		
		this.engine = new DravibexLoader(this.context);
		
		if (this.ad != null) {
			boolean testMode;
			// Test mode comes from the controller's adView when present, otherwise from the
			// controller; it selects engine ad type 1 instead of the SDK default.
			if (this.ad.adView != null) {
				testMode = this.ad.adView.testMode;
			} else {
				testMode = this.ad.testMode;
			}

			// testmode 여부에 따른 모드 결정
			if (testMode) {
				engine.adType = 1;
			} else {
				engine.adType = AdIntervals.SDK_DRAVIBEX_AD_MODE;
			}
		} else {
			engine.adType = AdIntervals.SDK_DRAVIBEX_AD_MODE;
		}
		
		if (this.ad != null)
			engine.fullScreen = ad.engineFlag;
		
		this.engine.engine = this.readyListener;
		this.engine.listener = new DravibexLoadListener(this);
	}
	
	public void load(boolean fullScreen) {
		if (ad != null)
			this.adlibKey = ad.getAdlibKey();
		
		// A null key reports AD_SDK_LOADING (code 0) and a null context DRAVIBEX_NO_CONTEXT (505),
		// both before the engine is touched.
		if (adlibKey == null) {
			notifyError(0);
			return;
		}
		
		if (context == null) {
			notifyError(505);
			return;
		}
		
		engine.mediaKey = adlibKey;
		// Replaces the value the constructor copied from engineFlag.
		engine.fullScreen = fullScreen;
		
		LogUtil.getInstance().debug(getClass(), "------------query (Dravibex) -----------");
		
		try {
			engine.waitingForDownload = this.requested;
			// A null adType matches no branch, so no request goes out and no callback follows.
			if (adType == AdType.FLOATING) {
				engine.loadAd(100);
			} else if (adType == AdType.BANNER) {
				engine.loadAd(5);
			} else if (adType == AdType.INTERSTITIAL) {
				engine.loadAd(6);
			} else if (adType == AdType.INTRO || adType == AdType.LOADING) {
				engine.loadAd(7);
			} else if (adType == AdType.HOME_SECTION) {
				engine.loadAd(8);
			} else if (adType == AdType.VIRTUAL) {
				engine.loadAd(9);
			} else if (adType == AdType.INTERSTITIAL_OLD) {
				engine.loadAd(2);
			}
		} catch (Exception e) {
			LogUtil.getInstance().error(getClass(), e);
			notifyError(100);
		}
	}
	
	public void handleResult(Object result) {
		// Starts empty so a null controller falls to the default branch; a null code from
		// handleAdResponse throws on equals and is reported as code 0.
		String resultCode = "";
		
		loading = false;
		
		try {
			if (ad != null) {
				resultCode = ad.handleAdResponse(result);
			}
			
			if (resultCode.equals("0")) {
				if (ad != null) {
					// Posted so ReceiveAdRunnable and the listener it calls run on the main
					// thread, whatever thread delivered the result.
					new Handler(Looper.getMainLooper()).post(new ReceiveAdRunnable(ad));
				}
			} else if (resultCode.equals("1")) {
				notifyError(501);
			} else if (resultCode.equals("2")) {
				notifyError(0);
			} else if (resultCode.equals("3")) {
				notifyError(500);
			} else if (resultCode.equals("4")) {
				notifyError(502);
			} else {
				notifyError(100);
			}
		} catch (Exception e) {
			LogUtil.getInstance().error(getClass(), e);
			notifyError(0);
		}
	}
	
	public void notifyError(int errorCode) {
		loading = false;
		
		// Codes 100, 400 and 900 all give INTERNAL_ERROR; unlisted codes such as 503 only clear
		// loading and report nothing.
		if (ad != null) {
			switch (errorCode) {
				case 0:
					ad.notifyAdFailed(AdError.AD_SDK_LOADING);
					break;
				case 100:
					ad.notifyAdFailed(AdError.INTERNAL_ERROR);
					break;
				case 200:
					ad.notifyAdFailed(AdError.NO_AD);
					break;
				case 300:
					ad.notifyAdFailed(AdError.NETWORK_ERROR);
					break;
				case 400:
					ad.notifyAdFailed(AdError.INTERNAL_ERROR);
					break;
				case 500:
					ad.notifyAdFailed(AdError.DRAVIBEX_NO_ENGINE);
					break;
				case 501:
					ad.notifyAdFailed(AdError.DRAVIBEX_NO_PAK);
					break;
				case 502:
					ad.notifyAdFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
					break;
				case 504:
					ad.notifyAdFailed(AdError.DRAVIBEX_NO_TYPE);
					break;
				case 505:
					ad.notifyAdFailed(AdError.DRAVIBEX_NO_CONTEXT);
					break;
				case 509:
					ad.notifyAdFailed(AdError.DRAVIBEX_DOWNLOAD_ERROR);
					break;
				case 900:
					ad.notifyAdFailed(AdError.INTERNAL_ERROR);
					break;
				default:
					break;
			}
		}
	}
}
