/*
 * Loads one interstitial ad by walking an ordered list of source codes and asking the loader that
 * matches each code, moving to the next code whenever a source errors or returns an unusable
 * creative. The constructors build that order and four loaders, each with a listener that calls
 * either sendResult or requestNext. start records the result Handler and guards re-entry with
 * loading, and query sets each loader's mediaKey before requesting index 0. The Handler gets
 * what=1 with a JSON result, or what=-1 when the list runs out, a code is unknown or a request
 * throws; both outcomes clear loading.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.ExadAdLoader;
import com.rentanix.adlib.dravibex.DravibexLoader;
import com.rentanix.adlib.nativead.AdListener;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdIntervals;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.rtb.RtbAdLoader;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdManager extends kr.dravibex.AdBase
{
    /**
     * Position in adList of the source being requested; reset to 0 by initLoaders and query, and
     * advanced only by requestNext.
     */
    private int adIndex = 0;

    /**
     * Holds codes as strings that requestAdAt turns into ints; buildAdList may swap in the list
     * object returned by AdPlatform.
     */
    private ArrayList<String> adList = new ArrayList<String>();

    private NativeAdLoader nativeLoader;

    private ExadAdLoader exadLoader;

    private DravibexLoader dravibexLoader;

    private RtbAdLoader rtbLoader;

    private Context context;

    private String adlibKey;

    /**
     * True from start until sendResult or notifyFailure runs; while it is true, further start
     * calls do nothing.
     */
    public boolean loading = false;

    public Handler resultHandler = null;

    private boolean nativeOnly = false;

    private AdlibManagerCore adlibManager;

    private boolean houseAd = false;

    /**
     * Code of the source most recently requested; sendResult copies it into the result as "adMode"
     * so the receiver knows which loader produced adData.
     */
    private int adMode = 0;

    /**
     * Used by requestAdAt only when both are positive; at the default -1 the exchange loader is
     * asked without a size.
     */
    public int exadWidth = -1, exadHeight = -1;

    /**
     * adlibManager must be non-null here, because initLoaders reads its testMode flag.
     */
    public InterstitialAdManager(Context ctx, AdlibManagerCore _adlibManager, boolean fullAdOnly)
    {
    	this.context = ctx;
    	adlibManager = _adlibManager;
    	this.nativeOnly = fullAdOnly;
    	this.houseAd = false;

    	initLoaders();
    }

    /**
     * Always uses native-only ordering; house_ad is copied into every loader's houseAd flag.
     */
    public InterstitialAdManager(Context ctx, AdlibManagerCore _adlibManager, boolean house_ad, byte beta)
    {
    	this.context = ctx;
    	adlibManager = _adlibManager;
    	this.nativeOnly = true;
    	this.houseAd = house_ad;

    	initLoaders();
    }

    private void initLoaders()
    {
    	adIndex = 0;
    	buildAdList();

	  	// for native ad loader
      nativeLoader = new NativeAdLoader(context);
      nativeLoader.houseAd = houseAd;
      // In test mode the native loader is forced to mode 1 instead of the AdIntervals value.
      if (adlibManager.testMode) {
        nativeLoader.mode = 1;
      } else {
        nativeLoader.mode = AdIntervals.SDK_NATIVE_AD_MODE;
      }
		  // Errors and creatives that are not yet cached both fall through to requestNext, so one
		  // bad source does not end the request while later sources remain.
		  nativeLoader.adListener = new AdListener() {
        @Override
        public final void onError(int errorCode) {
          LogUtil.getInstance().debug(this.getClass(), "NI-onError:" + errorCode);
          requestNext();
        }

        // A video banner counts as ready only if its thumbVideoUrl has a cached file that
        // MediaPlayer accepts as a data source; an image banner is ready if AdPlatform reports its
        // main image cached. A null URL, a missing cache file or any exception gives false.
        private boolean isCreativeCached(AdlibNativeCommon native_data) {
          boolean flag = false;
          try {
            String media_file_url;
            if (native_data instanceof AdlibNativeBannerV) {
              media_file_url = ((AdlibNativeBannerV) native_data).thumbVideoUrl;
              if (media_file_url != null) {
                String cp = NativeAdLoader2.getInstance().getExistingCacheFile(media_file_url);
                if (cp != null) {
                  MediaPlayer mp = new MediaPlayer();
                  // The probe player is registered with NativeAdLoader2 for the duration of the
                  // check and removed afterwards, whether setDataSource succeeded or not.
                  NativeAdLoader2.getInstance().addMediaPlayer(mp);
                  FileInputStream fis = null;

                  try {
                    fis = new FileInputStream(NativeAdLoader2.getInstance().getExistingCacheFile(media_file_url));
                    mp.setDataSource(fis.getFD());
                    flag = true;
                  } catch (Exception ex) {
                    LogUtil.getInstance().error(this.getClass(), ex);
                  } finally {
                    // Closing in finally releases the file descriptor even when setDataSource
                    // throws.
                    if (fis != null) {
                      try {
                        fis.close();
                      } catch (Exception ex) {
                      }
                    }
                  }
                  try {
                    NativeAdLoader2.getInstance().removeMediaPlayer(mp);
                  } catch (Exception ex) {
                    LogUtil.getInstance().error(this.getClass(), ex);
                  }
                }
              }
            } else {
              // Any type other than a video banner is cast to AdlibNativeBannerI; a different type
              // throws ClassCastException, which the outer catch turns into false.
              flag = AdPlatform.getInstance().hasCachedImage(((AdlibNativeBannerI) native_data).mainImageUrl);
              if (!flag) {
                LogUtil.getInstance().info(
                    this.getClass(),
                    "NI : The image file is not saved. -> "
                    + ((AdlibNativeBannerI) native_data).mainImageUrl);
              }
            }
          } catch (Exception ex) {
            LogUtil.getInstance().error(this.getClass(), ex);
          }
          return flag;
        }

        @Override
        public final void onAdsLoaded(JSONObject ad_json) {
          boolean ad_ok = false;
          try {
            LogUtil.getInstance().debug(this.getClass(), "NI-onAdsLoaded:" + ad_json.toString());
            final AdlibNativeCommon native_data = NativeAdLoader2.getInstance().parseNativeAd(ad_json);
            // A parse failure or a cache check that throws leaves ad_ok false, so this source is
            // skipped instead of delivered.
            ad_ok = isCreativeCached(native_data);
          } catch (Exception ex) {
            LogUtil.getInstance().error(this.getClass(), ex);
          }

          if (ad_ok) {
            sendResult(ad_json);
          } else {
            requestNext();
          }
        }

        @Override
        public final void onAdsRequested(JSONObject json) {
        }

        @Override
        public final void onAdsClosed() {
        }
        @Override
        public final void onAdsShowFailed(int position) {
        }

		  };

      // for exad loader
      exadLoader = new ExadAdLoader(context);
      exadLoader.houseAd = houseAd;
      exadLoader.mode = AdIntervals.SDK_EXCHANGE_AD_MODE;
      // Exchange ads get no cache check, and a loaded JSON is forwarded as it is. The catch only
      // runs if the log line throws, for example on a null ad_json.
      exadLoader.listener = new com.rentanix.adlib.exad.AdListener() {
        @Override
        public final void onError(int errorCode) {
        	LogUtil.getInstance().debug(this.getClass(), "EI-onError:" + errorCode);
        	requestNext();
        }

        @Override
        public final void onAdsLoaded(JSONObject ad_json) {
        	try {
            LogUtil.getInstance().debug(this.getClass(), "EI-onAdsLoaded:" + ad_json.toString());
            sendResult(ad_json);
          } catch (Exception e) {
            LogUtil.getInstance().error(this.getClass(), e);
            requestNext();
          }
        }

      };

      // for dravibex loader
      dravibexLoader = new DravibexLoader(context);
      dravibexLoader.houseAd = houseAd;
      if (adlibManager.testMode) {
        dravibexLoader.adType = 1;
      } else {
        dravibexLoader.adType = AdIntervals.SDK_DRAVIBEX_AD_MODE;
      }
      // For this loader onResult carries an error code and is always treated as a failure of this
      // source.
      dravibexLoader.listener = new com.rentanix.adlib.dravibex.AdListener() {
        @Override
        public final void onResult(int errorCode) {
          LogUtil.getInstance().debug(this.getClass(), "GI-onError:" + errorCode);
          requestNext();
        }

        @Override
        public final void onReceive(JSONObject ad_json) {
          boolean ad_ok = false;
          try {
            LogUtil.getInstance().debug(this.getClass(), "GI-onAdsLoaded:" + ad_json);
            String enginePath = AdlibConfig.getInstance().getEnginePath();
            LogUtil.getInstance().info(this.getClass(), "i ver >>> " + 1127);
            LogUtil.getInstance().info(this.getClass(), "i path >>> " + enginePath);
            LogUtil.getInstance().info(this.getClass(), "i pakpath >>> " + ad_json.getString("pak_path"));
            // The ad is accepted only when the config has an engine path and the JSON has
            // "pak_path"; org.json getString throws when the key is missing, which leads to
            // requestNext.
            if (enginePath != null && ad_json.getString("pak_path") != null) {
              ad_ok = true;
            }
          } catch (Exception ex) {
            LogUtil.getInstance().error(this.getClass(), ex);
          }
          if (ad_ok) {
            sendResult(ad_json);
          } else {
            requestNext();
          }
        }

      }
    ;
    // for rtb loader
    rtbLoader = new RtbAdLoader(context);
    rtbLoader.houseAd = houseAd;
    if (adlibManager.testMode) {
      rtbLoader.adType = 1;
    } else {
      rtbLoader.adType = AdIntervals.SDK_RTB_AD_MODE;
    }
    // The RTB reply is handled through the native AdListener type and parsed as a native ad.
    rtbLoader.listener = new com.rentanix.adlib.nativead.AdListener() {
      // Same readiness check as the native listener.
      private boolean isCreativeCached(AdlibNativeCommon native_data) {
        boolean flag = false;
        try {
          String media_file_url;
          if (native_data instanceof AdlibNativeBannerV) {
            media_file_url = ((AdlibNativeBannerV) native_data).thumbVideoUrl;
            if (media_file_url != null) {
              String cp = NativeAdLoader2.getInstance().getExistingCacheFile(media_file_url);
              if (cp != null) {
                MediaPlayer mp = new MediaPlayer();
                NativeAdLoader2.getInstance().addMediaPlayer(mp);
                FileInputStream fis = null;

                try {
                  fis = new FileInputStream(NativeAdLoader2.getInstance().getExistingCacheFile(media_file_url));
                  mp.setDataSource(fis.getFD());
                  flag = true;
                } catch (Exception ex) {
                  LogUtil.getInstance().error(this.getClass(), ex);
                } finally {
                  if (fis != null) {
                    try {
                      fis.close();
                    } catch (Exception ex) {
                    }
                  }
                }
                try {
                  NativeAdLoader2.getInstance().removeMediaPlayer(mp);
                } catch (Exception ex) {
                  LogUtil.getInstance().error(this.getClass(), ex);
                }
              }
            }
          } else {
            flag = AdPlatform.getInstance().hasCachedImage(((AdlibNativeBannerI) native_data).mainImageUrl);
            if (!flag) {
              LogUtil.getInstance().info(
                  this.getClass(),
                  "RI : The image file is not saved. -> "
                  + ((AdlibNativeBannerI) native_data).mainImageUrl);
            }
          }
        } catch (Exception ex) {
          LogUtil.getInstance().error(this.getClass(), ex);
        }
        return flag;
      }

      @Override
      public final void onError(int errorCode) {
        LogUtil.getInstance().debug(this.getClass(), "RI-onError:" + errorCode);
        requestNext();
      }

      @Override
      public final void onAdsLoaded(JSONObject ad_json) {
        boolean ad_ok = false;
        try {
          LogUtil.getInstance().debug(this.getClass(), "RI-onAdsLoaded:" + ad_json.toString());
          final AdlibNativeCommon native_data = NativeAdLoader2.parseNativeAd(ad_json);
          ad_ok = isCreativeCached(native_data);
        } catch (Exception ex) {
          LogUtil.getInstance().error(this.getClass(), ex);
        }

        if (ad_ok) {
          sendResult(ad_json);
        } else {
          requestNext();
        }
      }

      @Override
      public final void onAdsRequested(JSONObject json) {
      }

      @Override
      public final void onAdsClosed() {
      }
      @Override
      public final void onAdsShowFailed(int position) {
      }

    }
    ;
    }

    private void buildAdList()
    {
      // Clearing first keeps the fixed test-mode entries from piling up when the list is rebuilt.
      adList.clear();
	  	if (nativeOnly) {
        if (adlibManager.testMode) {
          adList.add("11");
        } else {
  	  		// In non-fixed mode the order comes from AdPlatform and replaces the list object, so
  	  		// adList may be null afterwards. Native-only mode removes dravibex ("31") from it.
  	  		adList = AdPlatform.getInstance().getDravibexInterstitialOrders();
  				adList.remove("31");
        }
	  	} else {
        // Fixed mode tries dravibex first and falls back to native.
        if (adlibManager.testMode) {
          adList.add("31");
          adList.add("11");
        } else {
	  			adList = AdPlatform.getInstance().getDravibexInterstitialOrders();
        }
	  	}

	  	if (adList != null && adList.size() != 0) {
	  		LogUtil.getInstance().info(this.getClass(), "InterstitialPreRequest adlibAdList:" + adList.size());
	  		for (int i = 0; i < adList.size(); i++)
	  	  		LogUtil.getInstance().info(this.getClass(), "InterstitialPreRequest adlibAdList[" + i + "]:" + adList.get(i));
		}
    }

    /**
     * If a request is already running, the call is ignored, including its Handler, so results
     * still go to the first caller's Handler.
     */
    public final void start(Handler uiHandler)
    {
    	if (loading == false) {
			loading = true;
			resultHandler = uiHandler;
			query();
		}
    }

    public final void query()
    {
        LogUtil.getInstance().info(this.getClass(), "------------query (Interstitial View) -----------");

        // With a null manager, the key from an earlier query is reused; if none was ever set, the
        // request fails at once.
        if (adlibManager != null)
        	adlibKey = adlibManager.getAdlibKey();
        if (adlibKey == null) {
        	notifyFailure();
        	return;
        }

        // set mediaKey for each loader
        nativeLoader.mediaKey = adlibKey;
        exadLoader.mediaKey = adlibKey;
        dravibexLoader.mediaKey = adlibKey;
        rtbLoader.mediaKey = adlibKey;

        // The order built at construction is reused; a rebuild happens only when the list is
        // empty.
        if (adList == null || adList.size() == 0)
        	buildAdList();

        if (adList == null || adList.size() == 0) {
        	// no ad
        	notifyFailure();
        	return;
        }

        // Each query starts again from the first source, whatever index an earlier run stopped at.
        adIndex = 0;
        requestAdAt(adIndex);
    }

  	private void requestAdAt(int k)
  	{
  		try
  		{
        // Example: with the list ["31","11"], index 0 parses to 31 and calls
        // dravibexLoader.loadAd(2); if that source fails, requestNext moves to index 1, parses 11
        // and calls nativeLoader.requestDefaultAd. A non-numeric entry throws
        // NumberFormatException and ends in notifyFailure.
        adMode = Integer.parseInt(adList.get(k));
        switch (adMode) {
          case 11:
            nativeLoader.requestDefaultAd();
            break;
          case 21:
            if (exadWidth > 0 && exadHeight > 0) {
              exadLoader.requestAd(2, exadWidth, exadHeight);
            } else {
              exadLoader.requestAd(2);
            }
            break;
          case 31:
            dravibexLoader.loadAd(2);
            break;
          case 41:
            rtbLoader.loadAd();
            break;
          // An unknown code ends the whole request instead of moving on to the next entry.
          default:
            notifyFailure();
            break;
        }
      } catch (Exception ex) {
        // Any exception while dispatching, including an index out of range, reports failure
        // instead of trying later sources.
        LogUtil.getInstance().error(this.getClass(), ex);

        notifyFailure();
      }
  	}

  	public final void requestNext() {
      // Example with two entries: at adIndex 0 the check 0 < 1 passes and index 1 is requested; at
      // adIndex 1 the check 1 < 1 fails and failure is reported.
      if (adIndex < adList.size() - 1) {
        adIndex++;
        requestAdAt(adIndex);
      } else {
        notifyFailure();
      }
    }

  	public final void sendResult(Object result_obj)
  	{
  		// loading is cleared before the message is sent, so the receiver may call start again at
  		// once.
  		loading = false;

  		try
  		{
    		if (resultHandler != null) {
    			JSONObject message = new JSONObject();
    			message.put("adMode", adMode);
    			message.put("adData", result_obj);
    			// adDate is the send time in milliseconds since the epoch, not the time the loader
    			// fetched the ad.
    			message.put("adDate", new Date().getTime());
    			// what=1 marks success; obj is the JSONObject holding adMode, adData and adDate.
    			Message msg = Message.obtain(resultHandler, 1, message);
    			resultHandler.sendMessage(msg);
    		}
  		}
  		catch(Exception ex)
  		{
  		}
  	}

  	private void notifyFailure()
  	{
  		// loading is cleared even when no Handler is set, so a later start can run.
  		loading = false;
  		if (resultHandler != null) {
  			String message = "ADLIB" + "r";
  			// what=-1 marks failure; obj is a fixed string, not an error code from a loader.
  			Message msg = Message.obtain(resultHandler, -1, message);
  			resultHandler.sendMessage(msg);
  		}
  	}
}
