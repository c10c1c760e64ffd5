/*
 * Walks an ordered list of interstitial ad sources and asks each one for an ad in turn, using one
 * loader per source kind. The first ad that passes its source's check opens AdlibDialogActivity,
 * with the ad passed in a Bundle. Control runs start → request → queryAdAt(0). After that, each
 * loader's listener calls either showAd or tryNextAd, and tryNextAd moves adIndex forward until
 * the list runs out and failRequest is called. The caller's Handler gets a message with what 1
 * when an ad is shown and -1 on failure. The loading flag blocks start from running again until
 * showAd or failRequest clears it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.ExadAdLoader;
import com.rentanix.adlib.dravibex.DravibexLoader;
import com.rentanix.adlib.nativead.AdListener;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.rtb.RtbAdLoader;
import com.rentanix.adlib.unity.AdlibUnityPlugin;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 전면 광고 데이터를 서버로 부터 가져오고 실제 광고를 보여주는 액티비티 시작
 * 
 * @Class Name : InterstitialRequest
 */
public final class InterstitialRequest extends kr.dravibex.AdBase {
	/**
	 * Used both to build the four loaders and to start the dialog activity.
	 */
	Context activity;

	/**
	 * Copied into each loader's houseAd field, and also picks the text placed in every Handler
	 * message ("HOUSE" or "ADLIBr").
	 */
	private boolean house;

	private String mediaKey;

	private NativeAdLoader nativeRequest;
	private ExadAdLoader exadRequest;
	private DravibexLoader dravibexRequest;
	private RtbAdLoader rtbRequest;

	/**
	 * Index in adList of the source being queried now. request resets it to 0, and tryNextAd is
	 * the only code that advances it.
	 */
	private int adIndex = 0;
	private ArrayList<String> adList = new ArrayList<String>();

	/**
	 * Set by start and cleared only by showAd or failRequest. While it is true, further start
	 * calls do nothing, even while sources are still being tried.
	 */
	public boolean loading = false;

	private Handler handler = null;
	public boolean fullScreen = false;
	public boolean noBackDelay = false;

	private AdlibManagerCore manager = null;

	private long expTime = 0;

	/**
	 * start resets this to null. It reaches the dialog unchanged under "position".
	 */
	public String position = null;

	/**
	 * Numeric code of the source being queried, parsed in queryAdAt. showAd forwards it to the
	 * dialog under "adMode".
	 */
	private int adMode = 0;

	/**
	 * 생성자 Method
	 * 
	 * @param activity
	 *            Context
	 * @param manager
	 *            AdlibManagerCore
	 * @param expTime
	 *            long
	 */
	public InterstitialRequest(final Context activity, AdlibManagerCore manager,
			long expTime, boolean house) {
		this.activity = activity;
		this.manager = manager;
		this.expTime = expTime;
		this.house = house;

		// Must run after manager is assigned, because initRequests reads manager.testMode.
		initRequests();
	}

	/**
	 * 생성자 Method
	 * 
	 * @param activity
	 *            Context
	 * @param manager
	 *            AdlibManagerCore
	 */
	public InterstitialRequest(final Context activity, AdlibManagerCore manager,
			boolean house) {
		// This constructor leaves expTime at 0, so dravibex entries are queried.
		this.activity = activity;
		this.manager = manager;
		this.house = house;

		initRequests();
	}

	/**
	 * 초기화
	 */
	private void initRequests() {
		adIndex = 0;

		loadAdList();

		// AdLoader 생성 및 초기화.
		nativeRequest = new NativeAdLoader(activity);
		nativeRequest.houseAd = house;

		// Test mode forces mode or adType 1 on the native, dravibex and rtb loaders. The exad
		// loader always uses the SDK exchange mode.
		if(manager.testMode){
			nativeRequest.mode = 1;
		}else{
			nativeRequest.mode = AdIntervals.SDK_NATIVE_AD_MODE;
		}
		
		// AdListener 설정
		nativeRequest.adListener = new AdListener() {
			@Override
			public void onCompleted() {
			}

			@Override
			public void onDataReceived(JSONObject data) {

			}

			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().debug(getClass(), "NI-onError:" + errCode);
				tryNextAd();
			}

			@Override
			public void onPositionChanged(int pos) {

			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				// Starts false, so an exception, a parse failure or a missing cache file all end
				// in tryNextAd instead of showing an ad.
				boolean isCached = false;
				try {
					LogUtil.getInstance().debug(getClass(), "NI-onAdsLoaded:" + ad.toString());

					 AdlibNativeCommon nativeAds =
					 NativeAdLoader2.parseNativeAd(ad);
					
					 // A cached video counts only if a MediaPlayer accepts the cached file's
					 // descriptor as its data source. The player is registered with
					 // NativeAdLoader2 for the check and removed from it afterwards.
					 if(nativeAds instanceof AdlibNativeBannerV) {
						 String videoUrl = ((AdlibNativeBannerV)nativeAds).thumbVideoUrl;
						 if(videoUrl != null) {
							    if(NativeAdLoader2.getInstance().getExistingCacheFile(videoUrl) != null) {
							    	// 캐시된 동영상 파일을 MediaPlayer 에 설정할 수 있는지 확인
							    	try {
							    		MediaPlayer player = new MediaPlayer();
							    		NativeAdLoader2.getInstance().addMediaPlayer(player);
							    		FileInputStream stream = null;
							    		try {
							    			stream = new FileInputStream(NativeAdLoader2.getInstance().getExistingCacheFile(videoUrl));
							    			player.setDataSource(stream.getFD());
							    			isCached = true;
							    		} catch (Exception e) {
							    			LogUtil.getInstance().exception(getClass(), e);
							    		} finally {
							    			if (stream != null) {
							    				try {
							    					stream.close();
							    				} catch (Exception e) {
							    				}
							    			}
							    		}
							    		NativeAdLoader2.getInstance().removeMediaPlayer(player);
							    	} catch (Exception e) {
							    		LogUtil.getInstance().exception(getClass(), e);
							    	}
							    }
						 }
					 } else {
						 // Any parsed ad that is not AdlibNativeBannerV is cast to
						 // AdlibNativeBannerI. If that cast fails, the outer catch logs it and
						 // isCached stays false.
						 String path = ((AdlibNativeBannerI)nativeAds).mainImageUrl;
						 if (AdPlatform.getInstance().hasCachedImage(path)) {
							 isCached = true;
						 } else {
							 LogUtil.getInstance().debug(getClass(), "NI : The image file is not saved. -> " + path);
						 }
					 }
				} catch (Exception e) {
					LogUtil.getInstance().exception(getClass(), e);
				}

				if (isCached) {
					showAd(ad);
				} else {
					tryNextAd();
				}
			}
		};

		// AdLoader 생성 및 초기화.
		exadRequest = new ExadAdLoader(activity);
		exadRequest.mode = AdIntervals.SDK_EXCHANGE_AD_MODE;
		exadRequest.houseAd = house;

		// AdListener 설정
		exadRequest.listener = new com.rentanix.adlib.exad.AdListener() {
			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().debug(getClass(), "EI-onError:" + errCode);
				tryNextAd();
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				try {
					LogUtil.getInstance().debug(getClass(), "EI-onAdsLoaded:" + ad.toString());
					showAd(ad);
				} catch (Exception e) {
					LogUtil.getInstance().exception(getClass(), e);
					tryNextAd();
				}
			}
		};

		// AdLoader 생성 및 초기화.
		dravibexRequest = new DravibexLoader(activity);
		dravibexRequest.houseAd = house;

		if(manager.testMode){
			dravibexRequest.adType = 1;
		}else{
			dravibexRequest.adType = AdIntervals.SDK_DRAVIBEX_AD_MODE;
		}
		// AdListener 설정
		dravibexRequest.listener = new com.rentanix.adlib.dravibex.AdListener() {
			@Override
			public void onResult(int errCode) {
				LogUtil.getInstance().debug(getClass(), "GI-onError: " + errCode);
				tryNextAd();
			}

			@Override
			public void onReceive(final JSONObject ad) {
				// Starts true and is cleared when the engine path is null or reading "pak_path"
				// fails. getString throws when the key is missing, and that lands in the catch.
				boolean isCached = true;
				try {
					LogUtil.getInstance().debug(getClass(), "GI-onAdsLoaded:" + ad);
					String path = AdlibConfig.getInstance().getEnginePath();
					LogUtil.getInstance().debug(getClass(), "i ver >>> 1127");
					LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
					LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + ad.getString("pak_path"));
					
					if(path == null || ad.getString("pak_path") == null){
						isCached = false;
					}
				} catch (Exception e) {
					LogUtil.getInstance().exception(getClass(), e);
					isCached = false;
				}
				if (isCached) {
					showAd(ad);
				} else {
					tryNextAd();
				}
			}
		};

		// AdLoader 생성 및 초기화.
		rtbRequest = new RtbAdLoader(activity);
		rtbRequest.houseAd = house;

		if(manager.testMode){
			rtbRequest.adType = 1;
		}else{
			rtbRequest.adType = AdIntervals.SDK_RTB_AD_MODE;
		}

		// AdListener 설정
		rtbRequest.listener = new com.rentanix.adlib.nativead.AdListener() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onDataReceived(JSONObject data) {

			}

			@Override
			public void onError(int errCode) {
				LogUtil.getInstance().debug(getClass(), "RI-onError:" + errCode);
				tryNextAd();
			}

			@Override
			public void onPositionChanged(int pos) {
			}

			@Override
			public void onAdsLoaded(JSONObject ad) {
				boolean isCached = false;
				try {
					LogUtil.getInstance().debug(getClass(), "RI-onAdsLoaded:" + ad.toString());

					 AdlibNativeCommon nativeAds =
					 NativeAdLoader2.parseNativeAd(ad);

					 // This is the same check as in the native listener.
					 if(nativeAds instanceof AdlibNativeBannerV) {
							 String videoUrl = ((AdlibNativeBannerV)nativeAds).thumbVideoUrl;
							 if(videoUrl != null) {
								    if(NativeAdLoader2.getInstance().getExistingCacheFile(videoUrl) != null) {
								    	// 캐시된 동영상 파일을 MediaPlayer 에 설정할 수 있는지 확인
								    	try {
								    		MediaPlayer player = new MediaPlayer();
								    		NativeAdLoader2.getInstance().addMediaPlayer(player);
								    		FileInputStream stream = null;
								    		try {
								    			stream = new FileInputStream(NativeAdLoader2.getInstance().getExistingCacheFile(videoUrl));
								    			player.setDataSource(stream.getFD());
								    			isCached = true;
								    		} catch (Exception e) {
								    			LogUtil.getInstance().exception(getClass(), e);
								    		} finally {
								    			if (stream != null) {
								    				try {
								    					stream.close();
								    				} catch (Exception e) {
								    				}
								    			}
								    		}
								    		NativeAdLoader2.getInstance().removeMediaPlayer(player);
								    	} catch (Exception e) {
								    		LogUtil.getInstance().exception(getClass(), e);
								    	}
								    }
							}
					 }else {
							 // Same image-cache rule as the native listener: the main image must
							 // already be cached by AdPlatform, or the next source is tried.
							 String path = ((AdlibNativeBannerI)nativeAds).mainImageUrl;
							 if (AdPlatform.getInstance().hasCachedImage(path)) {
							 isCached = true;
							 } else {
							 LogUtil.getInstance().debug(getClass(), "RI : The image file is not saved. -> " + path);
							 }
					 }
				} catch (Exception e) {
					LogUtil.getInstance().exception(getClass(), e);
				}

				if (isCached) {
					showAd(ad);
				} else {
					tryNextAd();
				}
			}
		};
	}

	/**
	 * 전면광고 mode에 맞추어서 목록 불러오기
	 */
	private void loadAdList() {

		// adList can be null here, because in non-test mode a previous call may have stored a null
		// list from the platform.
		if (adList == null) {
			adList = new ArrayList<String>();
		}
		adList.clear();

		if (manager.testMode) {
			// 갭핑(31), 네이티브(11) 순서로 요청
			adList.add("31");
			adList.add("11");
		} else {
			// Whatever the platform returns, including null or an empty list, becomes adList.
			// request treats both null and empty as failure.
			adList = AdPlatform.getInstance().getDravibexInterstitialOrders();
		}

		if (adList != null && adList.size() != 0) {
			LogUtil.getInstance().debug(getClass(), "InterstitialRequest adlibAdList:" + adList.size());
			for (int i = 0; i < adList.size(); i++) {
				LogUtil.getInstance().debug(getClass(), "InterstitialRequest adlibAdList[" + i + "]:"
						+ adList.get(i));
			}
		}
	}

	/**
	 * 전면 광고 호출
	 * 
	 * @param handler
	 *            Handler
	 * @param fullScreen
	 *            boolean
	 * @param noBackDelay
	 *            boolean
	 */
	public final void start(Handler handler, boolean fullScreen, boolean noBackDelay) {
		// The handler and display flags are stored here because showAd and failRequest run later
		// from loader callbacks and read them from fields.
		if (!loading) {
			loading = true;
			this.handler = handler;
			this.fullScreen = fullScreen;
			this.noBackDelay = noBackDelay;

			position = null;

			request();
		}
	}

	/**
	 * key와 광고 목록들을 가져와서 광고요청
	 */
	public final void request() {
		// The key is read again on each request. If manager is null, the key from the previous
		// request stays.
		if (manager != null)
			mediaKey = manager.getAdlibKey();

		if (mediaKey == null) {
			failRequest();
		} else {
			// All four loaders get the key now, because later sources are queried from listener
			// callbacks that never pass through request again.
			nativeRequest.mediaKey = mediaKey;
			exadRequest.mediaKey = mediaKey;
			dravibexRequest.mediaKey = mediaKey;
			rtbRequest.mediaKey = mediaKey;

			// The list built in the constructor is reused. It is rebuilt only when it is null or
			// empty.
			if (adList == null || adList.size() == 0)
				loadAdList();

			if (adList == null || adList.size() == 0) {
				failRequest();
			} else {
				LogUtil.getInstance().debug(getClass(), "------------query (Interstitial Activity) -----------");

				// Example: with list ["31","11"] and expTime 0, dravibex is queried first. On its
				// error, tryNextAd moves to index 1 (native), and a native error then leads to
				// failRequest, because 1 equals size-1.
				adIndex = 0;
				queryAdAt(adIndex);
			}
		}

	}

	
	/**
	 * 특정 혼합리스트 순서대로 광고 종류별 광고 요청
	 * 
	 * @param index
	 *            int
	 */
	private void queryAdAt(int index) {
		try {
			// A non-numeric entry or an out-of-range index throws and ends the whole chain through
			// the catch. An unknown code does the same through default; neither case skips ahead
			// to the next entry.
			adMode = Integer.parseInt(adList.get(index));
			
			// 11: 네이티브, 21: 익스체인지, 31: 갭핑, 41: RTB
			switch (adMode) {
			case 11:
				nativeRequest.requestDefaultAd();
				break;
			case 21:
				exadRequest.requestAd(2);
				break;
			case 31:
				// When an expiry time was given, dravibex is skipped and the next source is tried.
				if (expTime > 0) {
					tryNextAd();
				} else {
					this.dravibexRequest.loadAd(2);
				}
				break;
			case 41:
				rtbRequest.loadAd();
				break;
			default:
				failRequest();
			}
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
			failRequest();
		}
	}

	/**
	 * 다음 광고 요청 시도
	 */
	public final void tryNextAd() {
		// Example: with 3 entries and adIndex 2, 2 < 2 is false, so the request fails.
		if (adIndex < adList.size() - 1) {
			adIndex++;
			queryAdAt(adIndex);
		} else {
			failRequest();
		}
	}

	/**
	 * 전면 광고 보여주기 위해 광고 Dialog 설정 및 Intent 사용하여 새로운 액티비티(팝업창과 유사)를 띄움
	 */
	public final void showAd(Object ad) {
		// loading is cleared before the stop check. A stopped manager therefore gets no dialog and
		// no message, yet start can be called again.
		loading = false;

		if (manager.isStopped()) {
			return;
		}

		try {
			if (handler != null) {
				// The success message (what 1) goes out before the activity is started. If
				// building the bundle or starting the activity then throws, a second message with
				// what -1 follows.
				String adliber = "ADLIBr";
				if (house)
					adliber = "HOUSE";
				Message message = Message.obtain(handler, 1, adliber);
				handler.sendMessage(message);
			}

			Bundle bundle = new Bundle();
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull", fullScreen);
			if (!noBackDelay) {
				// The "backSec" key is present only when noBackDelay is false. It is then always
				// 1500.
				bundle.putInt("backSec", 1500);
			}
			bundle.putInt("adMode", adMode);
			// The manager reaches the dialog only as its toString text.
			bundle.putString("amc", manager.toString());
			bundle.putString("mediaKey", mediaKey);
			bundle.putString("position", position);
			bundle.putBoolean("preload", false);
			bundle.putBoolean("isHouse", house);
			// For a JSONObject, toString gives its JSON text, which is stored under "data".
			bundle.putString("data", ad.toString());

			// expTime is added only when it is positive, which matches the dravibex skip in
			// queryAdAt.
			if (expTime > 0) {
				bundle.putLong("expTime", expTime);
			}

			if (AdlibUnityPlugin.instance().isUnityPlayer()) {
				// Unity 환경에서는 약간 지연 후 액티비티 시작
				final Handler handler = new android.os.Handler();
				final Intent intent = new Intent(activity, AdlibDialogActivity.class);
				intent.putExtras(bundle);

				handler.postDelayed(new Runnable() {
					public void run() {
						activity.startActivity(intent);
					}
				}, 100);
			} else {
				Intent intent = new Intent(activity, AdlibDialogActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
			if (handler != null) {
				String adliber = "ADLIBr";
				if (house)
					adliber = "HOUSE";

				Message message = Message.obtain(handler, -1, adliber);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * 모든 광고를 다 살펴보았지만 시행되었지만 실패했을때
	 */
	private void failRequest() {
		// adIndex is not reset here; request resets it at the next start. The failure message
		// carries what -1 and the same text as the success message.
		loading = false;

		if (handler != null) {
			String adliber = "ADLIBr";
			if (house)
				adliber = "HOUSE";

			Message message = Message.obtain(handler, -1, adliber);
			handler.sendMessage(message);
		}
	}
}
