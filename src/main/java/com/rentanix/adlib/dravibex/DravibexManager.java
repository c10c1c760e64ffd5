/*
 * Sends ad requests for the Dravibex engine and keeps a per-request result cache, so repeated
 * failures are answered locally for a while. requestAd builds the query from the JSONObject that
 * DravibexLoader prepares, hashes the full URL into a cache key and either replays a cached code
 * or POSTs through HttpRequest. A Handler parses the response and maps the ad's asset URL to a
 * local file. It then delivers the ad or starts a download, and outcomes are saved with saveEntry.
 * checkEngine fetches the engine file when it is missing or its size differs, and deleteResources
 * clears downloaded contents at most once every seven days.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.AdCacheEntry;
import com.rentanix.adlib.platform.AdConfig;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.Downloader;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import kr.dravibex.AdEnums;
import kr.dravibex.DownloadListener;
import kr.dravibex.EngineManager;
import kr.dravibex.EngineSupportChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DravibexManager {
	private static DravibexManager instance = null;
	/**
	 * Set by DravibexLoader's constructor, and null until a loader has been created.
	 */
	Context context = null;
	private Hashtable<String, String> stringCache = new Hashtable<String, String>();
	/**
	 * Keyed by the hash built in requestAd from the URL plus its encoded query.
	 */
	private Hashtable<String, AdCacheEntry> entryCache = new Hashtable<String, AdCacheEntry>();

	public static DravibexManager getInstance() {
		if (instance == null) {
			instance = new DravibexManager();
		}
		return instance;
	}

	/**
	 * Because instance is cleared, the next getInstance builds a fresh manager whose context stays
	 * null until a loader is constructed again.
	 */
	public final void release() {
		if (entryCache != null) {
			entryCache.clear();
			entryCache = null;
		}

		if (stringCache != null) {
			stringCache.clear();
			stringCache = null;
		}

		instance = null;
	}

	public final void requestAd(final JSONObject param, final boolean isImmediate) {
		try {
			final AdListener listener = (AdListener) param.get("adListener");
			final String url = param.getString("url");
			final String mediaKey = param.getString("mediaKey");
			final int type = param.getInt("type");
			final int count = param.getInt("count");
			final int prod = param.getInt("prod");
			// A missing required key makes the getters throw, which leads to code 100 below. count
			// 0 returns with no callback at all.
			if (url == null || mediaKey == null || count == 0 || listener == null) {
				return;
			}
			
			/*
			 * Add Query Parameters
			 */
			Uri.Builder additionalParams = AdPlatform.getInstance().buildBaseParams(context);
			additionalParams.appendQueryParameter("key", mediaKey);
			additionalParams.appendQueryParameter("type", String.valueOf(type));
			additionalParams.appendQueryParameter("prod", String.valueOf(prod));
			additionalParams.appendQueryParameter("count", String.valueOf(count));
			additionalParams.appendQueryParameter("engine", "trid1127");
			if (param.isNull("isHouseAd") == false && param.getBoolean("isHouseAd")) {
				additionalParams.appendQueryParameter("house", "Y");
			}
			
			// Every query parameter is part of the key, so the same URL with prod 1 and prod 2, or
			// with house=Y added, gets separate cache entries.
			final String key = url + "?" + additionalParams.build().getEncodedQuery();
			AdPlatform.getInstance();
			final String cacheKey = AdPlatform.makeHash(key);
			// The no-argument Handler binds to the calling thread's Looper, so requestAd must run
			// on a thread that has one.
			Handler handler = new Handler() {
				@Override
				public final void handleMessage(Message msg) {
					AdListener listener = null;
					try {
						// The listener is read again from param, so the replacement listener that
						// DravibexLoader puts in when the engine is unavailable is the one that
						// gets called.
						listener = (AdListener) param.get("adListener");
					} catch (JSONException e) {}
					
					// what 2 carries the response body as a String, and what 1 marks a failed
					// connection.
					switch (msg.what) {
						case 2:
							LogUtil.getInstance().debug(this.getClass(), "HTTP Connection : Success");
							
							String resultString = (String) msg.obj;
							boolean hasError = true;
							int cacheGap = -1;
							try {
								JSONObject rootObj = new JSONObject(resultString);
								// Only result "0" yields data, and its interval becomes the cache
								// gap used if no ad is found.
								if (rootObj.getString("result").equals("0") == true) {
									JSONObject dataObj = rootObj.getJSONObject("data");
									cacheGap = dataObj.getInt("interval");
									
									final boolean isDemo = (param.isNull("isDemo") == false && param.getBoolean("isDemo")) ? true : false;
									final int prod = param.getInt("prod");
									final boolean waitingForDownload = (param.isNull("waitingForDownload") == false && param.getBoolean("waitingForDownload")) ? true : false;
									
									JSONArray adsArr = dataObj.getJSONArray("ads");
									// hasError is cleared only for a non-empty ads array. A
									// missing ads key throws and ends in the 400 branch.
									if (adsArr != null && adsArr.length() != 0) {
										hasError = false;
										
										// Demo requests pick a random ad, for example an index
										// from 0 to 2 out of three ads. Otherwise the first ad is
										// used.
										final JSONObject ad = adsArr.getJSONObject((isDemo == true ? (new Random()).nextInt(adsArr.length()) : 0));
										final AdListener finalListener = listener;
										JSONObject contents = ad.getJSONObject("contents");
										final long serverPakSize = contents.getInt("length");
										final String mainUrl = contents.getString("main");
										
										final String path = resolvePath(mainUrl, prod);
										LogUtil.getInstance().debug(DravibexManager.this.getClass(), "[parseContents] url:" + mainUrl + ", path:" + path + " -> " + " serverPakSize : " + serverPakSize);
										// An empty path means the asset id or file name could not
										// be parsed, or no path was built. The caller then gets
										// 200 and nothing is cached, since hasError is already
										// false.
										if(path != null && !path.equals("")){
											/* 
											 * 파일 다운로드 리스너
											 */
											DownloadListener downloadListener = new DownloadListener() {
												
												// Without waitingForDownload a successful download
												// triggers no callback. The file is then used by a
												// later request once its size matches.
												@Override
												public void onDownload(AdEnums.DownloadResult result) {
													try {
														if (waitingForDownload && result == AdEnums.DownloadResult.SUCCESS) {
															JSONObject data = new JSONObject();
															data.put("pak_path", path);
															data.put("length", serverPakSize);
															data.put("ad", ad);
															if (finalListener != null) {
																finalListener.onReceive(data);
															}
														} else if (result == AdEnums.DownloadResult.ERROR) {
															if (finalListener != null) {
																finalListener.onResult(509); //509 : Asset download failed.
															}
														}
													} catch (Exception e) {
														if (finalListener != null) {
															finalListener.onResult(400);
														}
													}
												}
											};
											
	
											File file = new File(path);
											if(file.exists() == true){
												long localPakSize = file.length();
												LogUtil.getInstance().debug(DravibexManager.this.getClass(), "[parseContents] path:" + path + " -> " + " localPakSize : " + localPakSize + ", serverPakSize : " + serverPakSize);
												// A server length of zero or less skips the size
												// check, so any existing file is accepted.
												if(serverPakSize <= 0 || localPakSize == serverPakSize){
													JSONObject data = new JSONObject();
													data.put("pak_path", path);
													data.put("length", serverPakSize);
													data.put("ad", ad);
													if (listener != null) {
														listener.onReceive(data);
													}
												}else{
													if (listener != null) {
														listener.onResult(501); //501 : Asset is downloading.
													}
													
													// In Wi-Fi-only mode without Wi-Fi, the caller still
													// gets 501 but no download starts.
													if(!AdPlatform.getInstance().adConfig.isWifiOnly() || AdPlatform.getInstance().isWifiConnected(context)){ //Wifi 전용 설정이면 Wifi상태에서만 다운로드 하도록
														Downloader downloader = new Downloader();
														downloader.download(mainUrl, path, downloadListener);
													}
												}
											}else{
												if (listener != null) {
													listener.onResult(501);
												}
	
												if(!AdPlatform.getInstance().adConfig.isWifiOnly() || AdPlatform.getInstance().isWifiConnected(context)){ //Wifi 전용 설정이면 Wifi상태에서만 다운로드 하도록
													Downloader downloader = new Downloader();
													downloader.download(mainUrl, path, downloadListener);
												}
											}
										}else{
											if (listener != null) {
												listener.onResult(200);
											}
										}
									}
								}
								
								// For prod 1 and 2 (isImmediate), a missing ad is cached as 200
								// with the server interval, or with -1 when result was not "0".
								if (hasError) {
									if (isImmediate) {
										saveEntry(cacheKey, 200, cacheGap);
									}
									if (listener != null) {
										listener.onResult(200);
									}
								}
							} catch (Exception e) {
								// Parse failures are cached as 400 whatever isImmediate is.
								LogUtil.getInstance().error(this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
								// The -1 gap keeps AdCacheEntry's default intervalSeconds.
								saveEntry(cacheKey, 400, -1);
								if (listener != null) {
									listener.onResult(400);
								}
							}
							break;
						case 1:
							LogUtil.getInstance().error(this.getClass(), "HTTP Connection : Error - " + (msg.obj != null ? msg.obj.toString() : ""));
							// Each connection error is cached as 300, which moves retryIndex on in
							// saveEntry.
							saveEntry(cacheKey, 300, -1);
							if (listener != null) {
								listener.onResult(300);
							}
							break;
						default:
							break;
					}
				}
			};

			// isChecked is set when a cached code was replayed, and then no HTTP request is made.
			boolean isChecked = false;
			if (entryCache.containsKey(cacheKey)) {
				AdCacheEntry entry = entryCache.get(cacheKey);
				
				Date currentDate = new Date();
				
				// An entry marked isCache is dropped in both branches, whatever its age, so the
				// request is sent.
				if (entry.isCache == true) {
					if (entry.createdAt.getTime() < (currentDate.getTime() - entry.cacheSeconds*1000)) {
						entryCache.remove(cacheKey);
					} else {
						entryCache.remove(cacheKey);
					}
				} else if (entry.resultCode == 300) {
					// A cached 300 is replayed until NETWORK_INTERVAL[retryIndex] seconds have
					// passed. After that the old entry stays, so the next 300 can advance
					// retryIndex.
					if (entry.createdAt.getTime() >= (currentDate.getTime() - AdIntervals.NETWORK_INTERVAL[entry.retryIndex]*1000)) {
						isChecked = true;
						if (listener != null) {
							listener.onResult(entry.resultCode);
						}
					}
				} else {
					// Other results are replayed for intervalSeconds. With 60 seconds and a save
					// at 10:00:00, hits until 10:01:00 get the cached code without a request.
					if (entry.createdAt.getTime() < (currentDate.getTime() - entry.intervalSeconds * 1000)) {
						entryCache.remove(cacheKey);
					} else {
						isChecked = true;
						if (listener != null) {
							listener.onResult(entry.resultCode);
						}
					}
				}
			}

			if (isChecked == false) {
				(new HttpRequest(handler)).request(url, additionalParams, HttpRequest.HttpMethod.POST);
			}
		} catch (Exception e) {
			// The listener is looked up again because the failure may have happened before it was
			// read. Any error in that lookup is ignored.
			try {
				AdListener listener = (AdListener) param.get("adListener");
				if (listener != null) {
					listener.onResult(100);
				}
			} catch (Exception ee) {
				
			}
			LogUtil.getInstance().exception(this.getClass(), e);
		}
	}

	/**
	 * "…/123_banner.pak" gives "123", and "…/123.pak" gives "123". A name with no "_" after its
	 * first character and no ".pak" makes substring throw, so the result is "".
	 */
	private static String parseAdId(String url) {
		String assetId = "";
		try {
			String pakName = url.substring(url.lastIndexOf("/")+1);
			int start = pakName.indexOf("_");
			if (start > 0) {
				assetId = pakName.substring(0, pakName.indexOf("_"));
			} else {
				assetId = pakName.substring(0, pakName.indexOf(".pak"));
			}
		} catch (Exception e) {}
		return assetId;
	}
	
	/**
	 * "…/123_banner.pak" gives "banner.pak". A name without "_" after its first character is
	 * returned whole, for example "123.pak".
	 */
	private static String parseFileName(String url) {
		String fileName = "";
		try {
			fileName = url.substring(url.lastIndexOf("/")+1);
			int start = fileName.indexOf("_");
			if (start > 0) {
				fileName = fileName.substring(fileName.indexOf("_") + 1);
			}
		} catch (Exception e) {}
		return fileName;
	}
	
	/**
	 * For prod 1 and "…/123_banner.pak", the result is dravibexDir + "/banner/123/banner.pak". An
	 * unlisted prod leaves dirPath empty, and an empty id or file name yields "".
	 */
	private String resolvePath(String url, int prod) {
		String path = "";
		
		String assetId = parseAdId(url);
		String fileName = parseFileName(url);
		
		AdPlatform.getInstance();
		String dravibexDir = AdPlatform.getDravibexDirectory(context);
		String dirPath = "";

		try {
			switch (prod) {
				case 2:
				case 6:
					dirPath = dravibexDir + "/inters";
					break;
				case 1:
				case 5:
					dirPath = dravibexDir + "/banner";
					break;
				case 100:
					dirPath = dravibexDir + "/icon";
					break;
				case 7:
					dirPath = dravibexDir + "/intro";
					break;
				case 8:
					dirPath = dravibexDir + "/section";
					break;
				case 9:
					dirPath = dravibexDir + "/virtual";
					break;
				default:
					break;
			}

			if (assetId != null && !assetId.equals("") && fileName != null && !fileName.equals("")) {
				path = dirPath + "/" + assetId + "/" + fileName;
			}
		} catch (Exception e) {
			path = "";
		}

		return path;
	}

	final void saveEntry(String key, int result, int cacheGap) {
		try {
			AdCacheEntry entry = new AdCacheEntry();
			// Entries saved here are never marked isCache, so requestAd treats them through the
			// 300 branch or the interval branch.
			entry.isCache = false;
			entry.resultCode = result;
			entry.createdAt = new Date();

			// A zero or negative gap keeps AdCacheEntry's default intervalSeconds.
			if (cacheGap > 0) {
				entry.intervalSeconds = cacheGap;
			}

			// Consecutive 300 results step through NETWORK_INTERVAL and wrap to 0 after the last
			// index. With three intervals the steps run 0, 1, 2, 0. Any other result starts from
			// the default retryIndex.
			if (result == 300) {
				AdCacheEntry previous = entryCache.get(key);
				if (previous != null) {
					if (previous.retryIndex < (AdIntervals.NETWORK_INTERVAL.length - 1)) {
						entry.retryIndex = previous.retryIndex + 1;
					} else {
						entry.retryIndex = 0;
					}
				}
			}

			// Replaces any earlier entry for the key, and its createdAt restarts the replay
			// window.
			entryCache.put(key, entry);
		} catch (Exception e) {}
	}
	
	/**
	 * 3D SDK Engine 다운로드 or 업데이트를 체크하는 메소드.
	 * @param context is 현재 Activity의 Context 입니다.
	 * @param listener is 엔진 다운로드 결과를 받는 리스너입니다.
	 */
	public final void checkEngine(Context context, DownloadListener listener){

		try {
			AdConfig adConfig = AdPlatform.getInstance().adConfig;
			LogUtil.getInstance().debug(getClass(), "setDravibexSource - engine path ::: " + AdlibConfig.getInstance().getEnginePath());
			LogUtil.getInstance().debug(getClass(), "setDravibexSource - engine version ::: 1127");
			LogUtil.getInstance().debug(getClass(), "setDravibexSource - engine length ::: " + adConfig.getEngineLength());
			// When both settings are 0 no engine download is attempted.
			if (adConfig.getBanner3DTransType() == 0 && adConfig.getAdRequestType() == 0) {
				LogUtil.getInstance().warning(getClass(), "The 3D advertising of Adlib is disable!");
				return;
			}

			if(!adConfig.isWifiOnly() || AdPlatform.getInstance().isWifiConnected(context)){
				/*
				 * Engine Download - Wifi 전용 설정이면 Wifi 환경상태에서만 다운로드 하도록 함.
				 */
				
				File file = new File(AdlibConfig.getInstance().getEnginePath());
				// The flag only selects which downloadEngine overload is called. The engine URL
				// and listener are the same in both calls.
				boolean unsupportedEngine = EngineSupportChecker.getInstance().getFlag(context, "unSupportedEngine");
				if(file.exists() == true){
					long localPakSize = file.length();
					long serverPakSize = adConfig.getEngineLength();
					// An unknown server length, or a local file of exactly that size, counts as up
					// to date.
					if(serverPakSize <= 0 || localPakSize == serverPakSize){
						return;
					}else{
						if(unsupportedEngine){
							Downloader downloader = new Downloader();
							downloader.downloadEngine(context, adConfig.getEngineUrl(), 2, listener);
						}else{
							Downloader downloader = new Downloader();
							downloader.downloadEngine(context, adConfig.getEngineUrl(), listener);
						}
					}
				}else{
					if(unsupportedEngine){
						Downloader downloader = new Downloader();
						downloader.downloadEngine(context, adConfig.getEngineUrl(), 2, listener);
					}else{
						Downloader downloader = new Downloader();
						downloader.downloadEngine(context, adConfig.getEngineUrl(), listener);
					}
					return;
				}

			}
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
		}
	}
	
	/**
	 * 현재 날짜를 기준으로 엔진이 필요없는 다운로드된 컨텐츠들을 일정 주기로 삭제하는 메소드 입니다. 7일에 한번씩 삭제하도록 되어 있습니다.
	 * @param context is 현재 Activity의 Context 입니다.
	 */
	public final void deleteResources(Context context){
		Date date = new Date();
		long time = date.getTime();
		long dravibexResourceDeleteDate = AdPlatform.getInstance().getRawLong(context, "3D_resouce_delete_date");
		
		boolean mustDelete = false;
		// A stored 0 means no earlier clear, so contents are cleared at once. Stored at time T, a
		// call at T plus 604800000 ms clears again and stores the new time.
		if(dravibexResourceDeleteDate == 0L || (time - dravibexResourceDeleteDate) >= 604800000L){ // 7일
			mustDelete = true;
		}
		
		if(mustDelete){
			// The new time is saved before clearing, so the seven-day period counts from this
			// call.
			if (dravibexResourceDeleteDate == 0L) { //저장값이 0일경우
				LogUtil.getInstance().debug(this.getClass(), "Dravibex deleteResource : " + dravibexResourceDeleteDate);
				AdPlatform.getInstance().saveRawLong(context, "3D_resouce_delete_date", time);
				
				EngineManager.getInstance().clearTridContents(context);
			} else {
				long rest = time - dravibexResourceDeleteDate;
				if (rest >= 604800000L) { 
					AdPlatform.getInstance().saveRawLong(context, "3D_resouce_delete_date", time);
					LogUtil.getInstance().debug(this.getClass(), "Dravibex deleteResource : " + dravibexResourceDeleteDate);
					EngineManager.getInstance().clearTridContents(context);
				}
			}
		}
	}
}
