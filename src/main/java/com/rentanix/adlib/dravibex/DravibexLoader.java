/*
 * Validates the caller's setup and picks the request URL from adType, then packs the request into
 * a JSONObject and hands it to the shared DravibexManager. Each failure is reported through
 * listener.onResult with a numeric code. The listener must be set before loadAd, and the
 * constructor must have received a non-null Context, because the manager reads the context this
 * class stores in it.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.Downloader;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;

import kr.dravibex.EngineManager;
import kr.dravibex.ReadyListener;

import org.json.JSONObject;

public final class DravibexLoader {
	private Context context = null;
	public ReadyListener engine = null;
	public AdListener listener = null;
	public String mediaKey = null;
	public int adType = 0;	// 0 : 일반 광고, 1 : 데모 광고
	public boolean houseAd = false;
	public boolean waitingForDownload = false;
	public boolean fullScreen = false;
	
	public DravibexLoader(Context context) {
		this(context, (byte)0);
	}
	
	/**
	 * A null context is only logged, so this.context stays null and the manager's context is left
	 * as it was.
	 */
	private DravibexLoader(Context context, byte garbage){
		if(context == null){
			Log.e("ADLIB_SDK", "Context cannot be null.");
		}else{
			this.context = context;
			this.mediaKey = null;
			// The manager is a singleton, so the most recently constructed loader decides which
			// context requestAd uses for query building, paths and the Wi-Fi check.
			DravibexManager.getInstance().context = context;
		}
	}
	
	public final void loadAd(int prod) {
		
		/*
		 * Validate Listener Instance
		 */
		if (listener == null) {
			Log.e("ADLIB_SDK", "You must set ad listener before loading an ad.");
			return;
		}
		
		if(!AdlibConfig.getInstance().enabled){
			listener.onResult(502);
			return;
		}
		
		/*
		 * Load Ad
		 */
		try {
			String url = null;
			url = AdPlatform.getInstance().adConfig.getDravibexUrl();
			// adType 1 switches to the demo URL. Any other value keeps the regular URL already
			// read.
			switch (adType) {
			case 0:
				url = AdPlatform.getInstance().adConfig.getDravibexUrl();
				break;
			case 1:
				url = AdPlatform.getInstance().adConfig.getDravibexDemoUrl();
				break;
			default:
				break;
			}
			
			if(url == null || url.equals("")){
				listener.onResult(0);
				return;
			}
				
			// requestAd reads adListener, url, mediaKey, type, count and prod as required keys, so
			// each must be present. isDemo, isHouseAd and waitingForDownload are read only when
			// they are non-null.
			JSONObject param = new JSONObject();
			param.put("adListener", listener);
			param.put("url", url);
			param.put("mediaKey", mediaKey);
			param.put("prod", prod);
			param.put("type", 4);
			// isDemo is only added for demo ads, and the manager treats its absence as false.
			if(adType == 1){
				param.put("isDemo", true);
			}
			param.put("count", 1);
			param.put("isHouseAd", houseAd);
			param.put("waitingForDownload", waitingForDownload);
			
			LogUtil.getInstance().debug(this.getClass(), "isInitializedConfig() : " + AdPlatform.getInstance().isConfigInitialized(context, mediaKey));
			// Without an initialized config and a udid, no request is sent and the caller gets
			// 300.
			if(AdPlatform.getInstance().isConfigInitialized(context, mediaKey) && AdPlatform.getInstance().udid != null){
				String enginePath = AdlibConfig.getInstance().getEnginePath();
				int engineVersion = 1127;
				LogUtil.getInstance().debug(this.getClass(), "enginePath : " + enginePath + ", engineVersion : " + engineVersion);
				if(enginePath == null){
					listener.onResult(500);
					return;
				}
				
				if(EngineManager.getLoader() == null && !Downloader.isDownloading(AdPlatform.getInstance().adConfig.getEngineUrl())){
					if((new File(enginePath)).exists() == true){
						if(engine != null)
							engine.onReady();
						
						// For prod 1 and 2 isImmediate is true, which makes the manager cache an
						// empty-ad result under this request's key.
						switch(prod){
							case 1:
							case 2:
								DravibexManager.getInstance().requestAd(param, true);
								break;
							default:
								DravibexManager.getInstance().requestAd(param, false);
								break;
						}
					}else{
						listener.onResult(500);
						LogUtil.getInstance().debug(this.getClass(), "Not Exist Engine");
					}
				}else{
					// 엔진을 쓸 수 없으므로 요청만 보내고 그 결과는 버린다.
					AdListener emptyListener = new AdListener() {
						@Override
						public void onReceive(JSONObject data) { }
						@Override
						public void onResult(int errorCode) { }
					};
					param.put("adListener", emptyListener);
					DravibexManager.getInstance().requestAd(param, false);
					// The real listener gets 500 at once, whatever the discarded request later
					// returns.
					listener.onResult(500);
				}
			}else{
				listener.onResult(300);
			}
		} catch (Exception e) {
			// Any exception while building or sending the request, including JSON errors, is
			// reported as 400.
			listener.onResult(400);
			LogUtil.getInstance().exception(this.getClass(), e);
		}
	}
}
