/*
 * Requests ads from a server, holds back repeat requests after failures, and hands each result to
 * an AdListener. loadAd builds the request from AdPlatform's base parameters plus the caller's
 * JSON fields, then looks in cacheEntries under a hash of that query; if sending is allowed, the
 * response comes back through a Handler. The Handler either launches the full-screen video player,
 * checks every ad of a native inventory, or prepares one image or banner ad. Failures are recorded
 * with putCacheEntry, so identical calls are answered from that record until its wait elapses. The
 * public context must be set before loadAd, because the request parameters, the player Intent and
 * the downloads use it.
 */
package com.rentanix.adlib.nativead;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.Downloader;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.HttpRequest.HttpMethod;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared loader reached through getInstance; all of its maps live on that single object until
 * release drops it.
 */
public final class NativeAdLoader2
{
	/**
	 * Used for the base request parameters, the video player Intent and image downloads; release
	 * sets it back to null.
	 */
	public Context context = null;

    private Hashtable<String, String> resourceUrls = new Hashtable<String, String>();
    /**
     * Maps the hash of a full request to the result of its last failed attempt; loadAd reads it to
     * decide whether to send that request again.
     */
    private Hashtable<String, AdCacheEntry> cacheEntries = new Hashtable<String, AdCacheEntry>();
    private Queue<JSONObject> pendingAds = new LinkedList<JSONObject>();
    /**
     * Players handed over through addMediaPlayer, oldest at the head; that method keeps this to at
     * most four entries.
     */
    private Queue<MediaPlayer> mediaPlayers = new LinkedList<MediaPlayer>();
    /**
     * Per-key values stored by setInterval, never negative.
     */
    private Hashtable<String, Integer> intervals = new Hashtable<String, Integer>();
    /**
     * Per-key values that setMaxCount only ever raises.
     */
    private Hashtable<String, Integer> maxCounts = new Hashtable<String, Integer>();

    private static NativeAdLoader2 instance = null;

    /**
     * Creates the loader on the first call; later calls return the same object until release
     * clears it.
     */
    public static NativeAdLoader2 getInstance()
    {
        if(instance == null)
        {
            instance = new NativeAdLoader2();
        }
        return instance;
    }

    /**
     * Dropping the singleton means the next getInstance() builds a new loader with empty maps.
     * Held players are stopped and released, and maxCounts is kept.
     */
    public  final  void release()
    {
    	if(cacheEntries != null)
    	{
    		cacheEntries.clear();
    		cacheEntries = null;
    	}
    	if(pendingAds != null)
    	{
    		pendingAds.clear();
    		pendingAds = null;
    	}
    	if(resourceUrls != null)
    	{
    		resourceUrls.clear();
    		resourceUrls = null;
    	}
    	// Polling takes each player off the head, and removeMediaPlayer then stops and releases
    	// it; its own remove call finds nothing left to remove.
    	if(mediaPlayers != null)
    	{
    		while(!mediaPlayers.isEmpty()) removeMediaPlayer(mediaPlayers.poll());
    		mediaPlayers.clear();
    		mediaPlayers = null;
    	}
    	if(intervals != null)
    	{
    		intervals.clear();
    		intervals = null;
    	}
    	// A reference kept to this object has null maps afterwards, so callers must go back
    	// through getInstance.
    	context = null;
    	instance = null;
    }


    /**
     * Reads the request from object: adListener, url, mediaKey, type, count and prod are required;
     * force, isHouseAd, isDemo and isFullVideo are optional. A missing required field throws and
     * ends in onError(100). Results reach the caller only through listener callbacks.
     */
    public final void loadAd(final JSONObject object)
    {
    	try
    	{
                    final AdListener listener=(AdListener)object.get("adListener");
                    String url = object.getString("url");
                    final String mediaKey = object.getString("mediaKey");
                    final int type = object.getInt("type");
                    final int count = object.getInt("count");
                    final int prod = object.getInt("prod");
                    String force = null;
                    if(!object.isNull("force"))
                    {
                              force = object.getString("force");
                    }
                    // A count of zero or a null listener ends the call with no callback and no
                    // request.
                    if(url == null || mediaKey == null || count == 0 || listener == null)
                    {
                          return;
                    }

                    // Starts from the platform's shared parameters for this context and adds the
                    // per-request ones below, so the cache key changes when any of them changes.
                    Uri.Builder query = AdPlatform.getInstance().buildBaseParams(context);

                    query.appendQueryParameter("key", mediaKey);
                    query.appendQueryParameter("type", ""+type);
                    query.appendQueryParameter("prod", ""+prod);
                    query.appendQueryParameter("count", ""+count);
                    if(force != null)
                    {
                    	query.appendQueryParameter("force", force);
                    }
                    if(!object.isNull("isHouseAd"))
                    {
                        if(object.getBoolean("isHouseAd"))
	                    {
	                    	query.appendQueryParameter("house", "Y");
	                    }
                    }
                    /* the cache key covers the full query, the request itself goes to the bare url */
                    final String cacheKey = AdPlatform.makeHash(url + "?" + query.build().getEncodedQuery());

                    // HttpRequest reports back through this Handler, which runs on the Looper of
                    // the thread that called loadAd; that thread must have one, or construction
                    // throws and the outer catch reports 100.
                    final Handler handler = new Handler()
                    {
                          @Override
                          public final void handleMessage(Message msg)
                          {
                                // Read again at response time, so the callback goes to whatever
                                // listener object holds when the response arrives.
                                AdListener listener = null;
                                try { listener = (AdListener)object.get("adListener"); } catch(JSONException e) { }
                                switch(msg.what)
                                {
                                case 1: /* connection error */
                                {
                              	  LogUtil.getInstance().error(getClass(), "HTTP Connection : Error - " + ((msg.obj != null) ? msg.obj.toString() : ""));
                              	  // A connection failure is stored as 300 with no interval; the
                              	  // wait before a retry then comes from
                              	  // AdIntervals.NETWORK_INTERVAL at the entry's retry index.
                              	  putCacheEntry(cacheKey, 300, -1);
                              	  if(listener != null) listener.onError(300);
                              	  break;
                                }
                                case 2: /* connection success */
                                {
                              	  LogUtil.getInstance().info(getClass(), "HTTP Connection : Success");
                              	  // On success the response body arrives as a String in msg.obj.
                              	  String response = (String)msg.obj;
                              	  try
                              	  {
                              		  JSONObject json = new JSONObject(response);
                              		  String result = json.getString("result");
                              		  boolean noAds = true;
                              		  int interval = -1;
                              		  // Any result other than "0" goes straight to the noAds step
                              		  // with interval -1, so the stored entry keeps AdCacheEntry's
                              		  // default wait.
                              		  if(result.equals("0"))
                              		  {
                              			  JSONObject data = json.getJSONObject("data");
                              			  if(!data.isNull("interval"))
                              			  {
                              				  // The server's interval only matters if the response
                              				  // turns out to have no ads; it then becomes the wait
                              				  // stored at the noAds step.
                              				  interval = data.getInt("interval");
                              			  }
                              			  boolean isDemo = false;
                                        if(!object.isNull("isDemo"))
                                        {
                                                if(object.getBoolean("isDemo")) isDemo = true;
                                        }
                                        boolean isFullVideo = false;
                                        if(!object.isNull("isFullVideo"))
                                        {
                                                if(object.getBoolean("isFullVideo")) isFullVideo = true;
                                        }

                                        boolean isTest = false;
                                        if(!data.isNull("test"))
                                        {
                                                if(data.getString("test").equals("Y"))
                                                {
                                                      isTest = true;
                                                }
                                        }
                                        boolean isNativeInventory = false;
                                        // prod 4 selects the native inventory path, which handles
                                        // every returned ad instead of one.
                                        if(object.getInt("prod") == 4)
                                        {
                                                isNativeInventory = true;
                                        }
                              			  JSONArray adList = data.getJSONArray("ads");
                              			  if(adList == null)
                              			  {
                              				  noAds = true;
                              			  }
                              			  else
                              			  {
                              				  if(adList.length() == 0)
                              				  {
                              					  noAds = true;
                              				  }
                              				  else
                              				  {
                              					  // Full-screen video uses only the first ad and
                              					  // requires it to be a video (type 2).
                              					  if(isFullVideo)
                              					  {
                              						  JSONObject ad = adList.getJSONObject(0);
                              						  if(ad.getInt("type") != 2)
                              						  {
                              							  if(listener != null) listener.onError(200);
                              							  // This break leaves the switch before the noAds
                              							  // step, so no cache entry is written and the next
                              							  // identical loadAd sends a new request.
                              							  break;
                              						  }
                              						  noAds = false;
                              						  JSONObject contents = ad.getJSONObject("contents");
                              						  // Passes the click, report, replay, video and button
                              						  // values to AdlibVideoPlayer as bundle extras, with
                              						  // inventory set to 4.
                              						  Intent intent = new Intent(context, AdlibVideoPlayer.class);
                        							  Bundle bundle = new Bundle();
                        							  bundle.putString("clk_url", ad.getString("clk"));
                				                      bundle.putString("v_report_url", ad.getString("time"));
                				                      if(!ad.isNull("time"))
                				                      {
			                				                	bundle.putString("v_report_url", ad.getString("time"));
			                				              }
                				                      if(!ad.isNull("replay"))
                				                      {
			                				                	bundle.putString("v_replay_url", ad.getString("replay"));
                				                      }
			                                bundle.putString("play_url", contents.getString("main"));
                				                      bundle.putString("btnText", contents.getString("btn"));
                				                      bundle.putInt("inventory", 4);
			                                intent.putExtras(bundle);
			                                context.startActivity(intent);
                        							  // onAdsLoaded comes right after the player activity
                        							  // is started; the ad's show URL is then requested
                        							  // with an HttpRequest built without a handler.
                        							  if(listener != null) listener.onAdsLoaded(ad);
                        							  HttpRequest http = new HttpRequest();
                        							  http.request(ad.getString("show"), null, HttpMethod.GET);
                              					  }
                              					  else
                              					  {
                                                LogUtil.getInstance().debug(getClass(), "isNativeInventory : " + isNativeInventory + ", adList.length() : " + adList.length());
                                                if(isNativeInventory) /* 네이티브 */
                                                {
                                                        noAds = false;
                                                        // The count goes out before the per-ad callbacks.
                                                        // Each ad then yields exactly one onNativeAdLoaded
                                                        // or onNativeAdFailed from checkAdResources, unless
                                                        // an exception stops the loop and the catch below
                                                        // reports 400.
                                                        if(listener != null) listener.onAdCount(adList.length());
                                                        for(int i = 0; i < adList.length(); ++i)
                                                        {
                                                              JSONObject ad = adList.getJSONObject(i);
                                                              if(isTest && ad.isNull("xid"))
                                                              {
                                                                    // Test responses may lack xid, so a random
                                                                    // non-negative one is filled in; an xid sent by the
                                                                    // server is left as it is.
                                                                    ad.put("xid", new Random().nextInt(Integer.MAX_VALUE));
                                                              }
                                                              checkAdResources(ad, listener);
                                                        }
                                                }
                                                else /* 이미지 || 배너 */
                                                {
                                                        noAds = false;
                                                        // A demo request picks a random ad: with 3 ads,
                                                        // nextInt(3) gives index 0, 1 or 2. Otherwise the
                                                        // first ad is always used.
                                                        JSONObject ad = adList.getJSONObject((isDemo) ? (new Random().nextInt(adList.length())) : 0);
                                                        if(isTest && ad.isNull("xid"))
                                                        {
                                                              ad.put("xid", new Random().nextInt(Integer.MAX_VALUE));
                                                        }
                                                        fetchAdResources(ad, listener);
                                                }
                            			}
                              				  }
                              			  }
                              		  }
                              		  // Reached with noAds still true only when the result was not
                              		  // "0" or the ad list was empty. Storing 200 with the
                              		  // server's interval makes identical calls within that
                              		  // interval get onError(200) without a request.
                              		  if(noAds)
                              		  {
                              			   putCacheEntry(cacheKey, 200, interval);
                                             if(listener != null) listener.onError(200);
                              		  }
    								} catch (Exception e)
    								{
    									// Any exception in the success branch lands here,
    									// including a missing JSON field or one thrown by a
    									// listener callback; it is stored as 400 and reported, so
    									// a callback may be followed by onError(400).
    									LogUtil.getInstance().exception(getClass(), e);
    								    putCacheEntry(cacheKey, 400, -1);
    									if(listener != null) listener.onError(400);
    								}
                              	  break;
                                }
                                }
                          }
                    };

                    boolean sendRequest = true;
                    // With no entry under the key, the request is always sent.
                    if(cacheEntries.containsKey(cacheKey))
                    {
                          AdCacheEntry entry = cacheEntries.get(cacheKey);
                          Date now = new Date();
                          // An entry marked isCache is dropped and the request sent, whatever its
                          // age.
                          if(entry.isCache) /* isCache */
                          {
                                if(entry.createdAt.getTime() < now.getTime() - entry.cacheSeconds*1000)
                                {
                                      cacheEntries.remove(cacheKey);
                                      sendRequest = true;
                                }
                                else
                                {
                                      cacheEntries.remove(cacheKey);
                                      sendRequest = true;
                                }
                          }
                          else
                          {
                                // A network-error entry is not removed, even after its wait, so
                                // the next failure's putCacheEntry can read its retryIndex and
                                // move to the next NETWORK_INTERVAL slot.
                                if(entry.resultCode == 300) /* network error */
                                {
                                      if(entry.createdAt.getTime() < now.getTime() - AdIntervals.NETWORK_INTERVAL[entry.retryIndex]*1000)
                                      {
                                            sendRequest = true;
                                      }
                                      else
                                      {
                                            sendRequest = false;
                                            if(listener != null) listener.onError(entry.resultCode);
                                      }
                                }
                                else
                                {
                                      // Other results wait intervalSeconds. With 60 stored, a call
                                      // 30 seconds after the failure gets onError with the stored
                                      // code and no request; a call 61 seconds after removes the
                                      // entry and sends again.
                                      if(entry.createdAt.getTime() < now.getTime() - entry.intervalSeconds*1000)
                                      {
                                            cacheEntries.remove(cacheKey);
                                            sendRequest = true;
                                      }
                                      else
                                      {
                                            sendRequest = false;
                                            if(listener != null) listener.onError(entry.resultCode);
                                      }
                                }
                          }
                    }
 
                    // The query goes out with POST to the bare url, and the outcome arrives at
                    // handler.
                    if(sendRequest)
                    {
                          HttpRequest httpReq = new HttpRequest(handler);
                          httpReq.request(url, query, HttpMethod.POST);
                    }
    	}
    	catch(Exception e)
    	{
                    // The listener is looked up again because the failure may have happened before
                    // it was read; if that lookup fails too, only the log entry remains.
                    try
                    {
                        AdListener listener=(AdListener)object.get("adListener");
                        if(listener != null) listener.onError(100);
                    }
                    catch(Exception ex)
                    {

                    }
                    LogUtil.getInstance().exception(getClass(),e);
    	}
    }

    /**
     * A given url always maps to the same file: its hash plus a .data suffix inside the configured
     * cache directory. checkAdResources and fetchAdResources look here for a downloaded thumbnail
     * video.
     */
    public static String getCacheFilePath(String url)
    {
    	final String hash = AdPlatform.makeHash(url);
        String cacheDir = AdlibConfig.getInstance().getCacheDirPath();
        String fName = cacheDir + "/" + hash + ".data";
        return fName;
    }

    /**
     * Returns the path only when a regular file already exists there; an exception while checking
     * counts as absent and yields null.
     */
    public static String getExistingCacheFile(String url)
    {
    	String fName = getCacheFilePath(url);
    	if(fName != null)
    	{
    		try
    		{
                File file = new File(fName);
                if(file.exists() && file.isFile())
                {
                	return fName;
                }
    		}
            catch (Exception e)
            {
            }
    	}
    	return null;
    }

    /**
     * A length of zero or less accepts any existing file; otherwise the file must have exactly
     * that many bytes, so with length 5000 a 4096-byte file returns null. Callers pass
     * contents.optInt("length"), which is 0 when the field is missing.
     */
    public static String getValidCacheFile(String url, int length)
    {
            String fName = getCacheFilePath(url);
            if(fName != null)
            {
                  try
                  {
                          File file = new File(fName);
                          if(file.exists() && file.isFile())
                          {
                                if(length <= 0)
                                {
                                        return fName;
                                }
                                else
                                {
                                        if(file.length() == length)
                                        {
                                                return fName;
                                        }
                                }
                          }
                  }
                  catch (Exception e)
                  {
                  }
            }
            return null;
    }

    /**
     * Stores value under the hash of key, so hasResourceUrl must be asked with the same unhashed
     * key.
     */
    public final void putResourceUrl(String key, String value)
    {
    	String hash = AdPlatform.makeHash(key);
    	this.resourceUrls.put(hash, value);
    }

    public final boolean hasResourceUrl(String key)
    {
    	String hash = AdPlatform.makeHash(key);
    	return this.resourceUrls.containsKey(hash);
    }

    /**
     * Keeps at most four players: with four held, the oldest is removed, stopped and released
     * before the new one is appended, leaving four. Errors from stop or release are ignored, so
     * one failing player does not block the eviction.
     */
    public final void addMediaPlayer(MediaPlayer player)
    {
    	try
    	{
    		if(mediaPlayers.size() >= 4)
    		{
    			Iterator<MediaPlayer> it = mediaPlayers.iterator();
    			for(;it.hasNext();)
    			{
    				MediaPlayer m = it.next();
    				// Checked before each removal, so eviction stops as soon as three players
    				// remain.
    				if(mediaPlayers.size() < 4)
            		{
            			break;
            		}
    				it.remove();
    				if(m != null)
    				{
                        try
                        {
                        	m.stop();
                            m.release();
                        } catch(Exception e)
                        {

                        }
    				}
    			}
    			mediaPlayers.add(player);
    		}
    		else
    		{
    			mediaPlayers.add(player);
    		}
    	}
    	catch(Exception e)
    	{
    		Log.e("ADLIB_SDK", "e:"+e.getMessage());
    	}
    }

    /**
     * Drops the player from the pool if it is there, then stops and releases it even if it was
     * never added, so the caller must not use it afterwards. The null check on mediaPlayers keeps
     * calls made after release from failing on the pool.
     */
    public final void removeMediaPlayer(MediaPlayer player)
    {
    	if(player != null)
    	{
        	try
        	{
        		if(mediaPlayers != null)
        		{
        			mediaPlayers.remove(player);
        		}
        	}
        	catch(Exception e)
        	{

        	}
        	if(player != null)
        	{
                try
                {
                    player.stop();
                    player.release();
                } catch(Exception e)
                {

                }
        	}
    	}
    }

    /**
     * Recreates the map if release has cleared it, then delegates to the static version.
     */
    final void putCacheEntry(String key, int resultCode, int interval)
    {
                if(cacheEntries == null) cacheEntries = new Hashtable<String, AdCacheEntry>();
                putCacheEntry(cacheEntries, key, resultCode, interval);
    }

    /* also keeps DynamicAdSender's cache of exchange request failures */
    public static void putCacheEntry(Hashtable<String, AdCacheEntry> cacheEntries, String key, int resultCode, int interval)
    {
        try
                {
                // Each call replaces any entry under key with a new one marked not-cached and
                // timestamped now; only a positive interval overrides AdCacheEntry's default wait.
                AdCacheEntry entry = new AdCacheEntry();
                entry.isCache  = false; /* isCache */
                entry.resultCode = resultCode;
                entry.data = null;
                entry.createdAt = new Date();
                if(interval > 0) entry.intervalSeconds = interval;
                // Repeated network errors advance retryIndex from whatever entry is under the key
                // and wrap to 0 after the last slot: with three NETWORK_INTERVAL slots, an old
                // index of 1 becomes 2 and an old index of 2 becomes 0. With no earlier entry, the
                // index keeps AdCacheEntry's default.
                if(resultCode == 300) /* network error */
                {
                	AdCacheEntry oldEntry = cacheEntries.get(key);
                    if(oldEntry != null)
                    {
				        if(oldEntry.retryIndex < AdIntervals.NETWORK_INTERVAL.length - 1)
				        {
				        	entry.retryIndex = oldEntry.retryIndex + 1;
				        }
				        else
				        {
				        	entry.retryIndex = 0;
				        }
	                }
                }
                cacheEntries.put(key, entry);
                }
                catch(Exception e)
                {

                }
    }

    /**
     * Starts image downloads through AdPlatform and file downloads through Downloader, both with
     * no callback, so callers learn nothing of completion and must check the caches again on a
     * later load.
     */
    private void preloadResources(String[] urls, String[] files)
    {
    	for(int i = 0; i < urls.length; ++i)
    	{
            AdPlatform.getInstance().downloadImage(urls[i], null, this.context);
    	}
    	for(int i = 0; i < files.length; ++i)
    	{
            new Downloader().download(files[i], null);
    	}
    }

    /**
     * Builds a video item (type 2) or an image item (type 1) from an ad object. Any other type, or
     * a missing required field, returns null because the exception is caught. xid, btn, replay,
     * length and vtime are optional and stay unset when absent.
     */
    public static AdlibNativeCommon parseNativeAd(JSONObject ad)
    {
    	try
    	{
    		if(ad.getInt("type") == 2)
	        {
    			AdlibNativeCommon nad = new AdlibNativeBannerV();
    			if(!ad.isNull("xid")) nad.xid = ad.getString("xid");
    			nad.impressionUrl = ad.getString("imp");
    			nad.clickUrl = ad.getString("clk");
    			((AdlibNativeBannerV)nad).timeReportUrl = ad.getString("time");
    			((AdlibNativeBannerV)nad).showUrl = ad.getString("show");
    			if(!ad.isNull("replay")) ((AdlibNativeBannerV)nad).replayUrl = ad.getString("replay");
    			JSONObject contents = ad.getJSONObject("contents");
    			if(!contents.isNull("btn")) nad.buttonText = contents.getString("btn");
    			nad.iconUrl = contents.getString("icon");
				nad.title = contents.getString("title");
				nad.subtitle = contents.getString("subtitle");
				nad.description = contents.getString("desc");
				nad.width = contents.getInt("width");
				nad.height = contents.getInt("height");
				nad.bannerUrl = contents.getString("banner");
				nad.bgColor = contents.getString("bgcolor");
				((AdlibNativeBannerV)nad).mainVideoUrl = contents.getString("main");
				((AdlibNativeBannerV)nad).thumbVideoUrl = contents.getString("thumb");
				if(!contents.isNull("length")) ((AdlibNativeBannerV)nad).videoLength = contents.getInt("length");
				if(!contents.isNull("vtime")) ((AdlibNativeBannerV)nad).videoTime = contents.getInt("vtime");
				((AdlibNativeBannerV)nad).redirect = contents.getInt("redirect");
				return nad;
	        }
	        else if(ad.getInt("type") == 1)
	        {
	        	AdlibNativeCommon nad = new AdlibNativeBannerI();
	        	if(!ad.isNull("xid")) nad.xid = ad.getString("xid");
    			nad.impressionUrl = ad.getString("imp");
    			nad.clickUrl = ad.getString("clk");
    			JSONObject contents = ad.getJSONObject("contents");
    			if(!contents.isNull("btn")) nad.buttonText = contents.getString("btn");
    			nad.iconUrl = contents.getString("icon");
				nad.title = contents.getString("title");
				nad.subtitle = contents.getString("subtitle");
				nad.description = contents.getString("desc");
				nad.width = contents.getInt("width");
				nad.height = contents.getInt("height");
				nad.bannerUrl = contents.getString("banner");
				nad.bgColor = contents.getString("bgcolor");
				((AdlibNativeBannerI)nad).mainImageUrl = contents.getString("main");
				return nad;
	        }
    	}
        catch (Exception e)
        {
        	
        }
		return null;
    }

    /**
     * Null keys are ignored, and negative intervals are stored as 0.
     */
    public final void setInterval(String adKey, int interval)
    {
    	if(adKey != null)
    	{
    		if(interval < 0) interval = 0;
    		this.intervals.put(adKey, interval);
    	}
    }

    /**
     * Unknown or null keys read back as 0, the same as a stored 0.
     */
    public final int getInterval(String adKey)
    {
    	return (adKey != null && this.intervals.containsKey(adKey)) ? this.intervals.get(adKey) : 0;
    }

    /**
     * The stored count only grows: with 5 stored, setting 3 keeps 5 and setting 8 stores 8.
     * Negatives become 0 before the comparison.
     */
    public final void setMaxCount(String adKey, int count)
    {
    	if(adKey != null)
    	{
    		if(count < 0) count = 0;
    		if(this.maxCounts.containsKey(adKey))
    		{
    			int oldVal = this.maxCounts.get(adKey);
    			if(count <= oldVal) count = oldVal;
    		}
    		this.maxCounts.put(adKey, count);
    	}
    }

    public final int getMaxCount(String adKey)
    {
    	return (adKey != null && this.maxCounts.containsKey(adKey)) ? this.maxCounts.get(adKey) : 0;
    }

    /* native inventory: reports the ad only when its resources are already cached, otherwise starts downloading them */
    private void checkAdResources(JSONObject ad, AdListener listener) throws JSONException
    {
    	// A video ad counts as ready only when its icon image is cached and its thumbnail video
    	// file matches the advertised length.
    	if(ad.getInt("type") == 2)
    	{
    		JSONObject contents = ad.getJSONObject("contents");
    		String thumbUrl = contents.getString("thumb");
    		if(thumbUrl == null)
    		{
    			LogUtil.getInstance().error(getClass(), "thumbVideoUrl is null!");
    			if(listener != null) listener.onNativeAdFailed();
    		}
    		else
    		{
    			boolean hasIcon = AdPlatform.getInstance().hasCachedImage(contents.getString("icon"));
    			boolean hasVideo = getValidCacheFile(thumbUrl, contents.optInt("length")) != null;
    			if(hasIcon && hasVideo)
    			{
    				if(listener != null) listener.onNativeAdLoaded(ad);
    			}
    			else
    			{
    				// Only the missing resources are requested, without the wifi-only check that
    				// fetchAdResources makes, and this call still reports failure; a later load
    				// can report the ad once the downloads have finished.
    				if(!hasIcon && !hasVideo)
    				{
    					preloadResources(new String[]{contents.getString("icon")}, new String[]{thumbUrl});
    				}
    				else if(!hasIcon)
    				{
    					preloadResources(new String[]{contents.getString("icon")}, new String[0]);
    				}
    				else
    				{
    					preloadResources(new String[0], new String[]{thumbUrl});
    				}
    				if(listener != null) listener.onNativeAdFailed();
    			}
    		}
    	}
    	else if(ad.getInt("type") == 1)
    	{
    		// An image ad needs both its icon and its main image cached to be reported as loaded.
    		JSONObject contents = ad.getJSONObject("contents");
    		boolean hasIcon = AdPlatform.getInstance().hasCachedImage(contents.getString("icon"));
    		boolean hasMain = AdPlatform.getInstance().hasCachedImage(contents.getString("main"));
    		if(hasIcon && hasMain)
    		{
    			if(listener != null) listener.onNativeAdLoaded(ad);
    		}
    		else
    		{
    			if(!hasIcon && !hasMain)
    			{
    				preloadResources(new String[]{contents.getString("icon"), contents.getString("main")}, new String[0]);
    			}
    			else if(!hasIcon)
    			{
    				preloadResources(new String[]{contents.getString("icon")}, new String[0]);
    			}
    			else
    			{
    				preloadResources(new String[]{contents.getString("main")}, new String[0]);
    			}
    			if(listener != null) listener.onNativeAdFailed();
    		}
    	}
    	else
    	{
    		LogUtil.getInstance().error(getClass(), "Type is not define.");
    		if(listener != null) listener.onNativeAdFailed();
    	}
    }

    /* image / banner: loads the ad's resources and reports the ad, a video ad only when its video is already cached */
    private void fetchAdResources(JSONObject ad, AdListener listener) throws JSONException
    {
    	if(ad.getInt("type") == 2)
    	{
    		JSONObject contents = ad.getJSONObject("contents");
    		String thumbUrl = contents.getString("thumb");
    		if(thumbUrl == null)
    		{
    			if(listener != null) listener.onError(200);
    		}
    		else if(getValidCacheFile(thumbUrl, contents.optInt("length")) != null)
    		{
    			// The icon download is started but not awaited, so the ad is reported loaded while
    			// its icon may still be downloading.
    			AdPlatform.getInstance().downloadImage(contents.getString("icon"), null, this.context);
    			if(listener != null) listener.onAdsLoaded(ad);
    		}
    		else
    		{
    			// The ad is reported unavailable at once. The downloads below only prepare a later
    			// request, and only run when the config allows downloads off wifi or wifi is
    			// connected.
    			if(listener != null) listener.onError(200);
    			if(!AdPlatform.getInstance().adConfig.isWifiOnly() || AdPlatform.getInstance().isWifiConnected(this.context))
    			{
    				AdPlatform.getInstance().downloadImage(contents.getString("icon"), null, this.context);
    				new Downloader().download(thumbUrl, null);
    			}
    		}
    	}
    	else if(ad.getInt("type") == 1)
    	{
    		JSONObject contents = ad.getJSONObject("contents");
    		// Both image downloads are only started, not awaited, before onAdsLoaded.
    		AdPlatform.getInstance().downloadImage(contents.getString("icon"), null, this.context);
    		AdPlatform.getInstance().downloadImage(contents.getString("main"), null, this.context);
    		if(listener != null) listener.onAdsLoaded(ad);
    	}
    	else if(listener != null)
    	{
    		// onError(200) from this method writes no cache entry, since noAds is already false in
    		// the handler, so the next identical loadAd sends a new request.
    		listener.onError(200);
    	}
    }
}
