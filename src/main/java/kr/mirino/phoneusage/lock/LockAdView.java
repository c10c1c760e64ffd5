/*
 * adOrderIndex points into AD_ORDER at the network now in use, and adLoadRound counts failures
 * since the last refresh. Each network's result comes back through a listener object, which posts
 * a task to this view or sends a message to a main-looper Handler, so that work runs on the UI
 * thread. Each network keeps its view in a field, which lets detachOtherAdViews keep only the view
 * being shown.
 */
package kr.mirino.phoneusage.lock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyNativeAdView;
import com.fsn.cauly.CaulyNativeAdViewListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mopub.nativeads.MoPubNative;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.nativead.AdListener;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;
import com.tnkfactory.ad.NativeAdItem;

import demo.galmoori.datausage.R;

import org.json.JSONObject;

/**
 * The lock screen's ad view. It loads one ad network after another in AD_ORDER: a failure moves on
 * to the next network, a whole round of failures reports onFailedAd and hides the view, and every
 * REFRESH_SECONDS the network that showed loads again.
 */
public class LockAdView extends FrameLayout {
    static final int TYPE_ADLIB_NATIVE = 1;
    static final int TYPE_CAULY_BANNER = 2;
    static final int TYPE_TNK = 4;
    static final int TYPE_CAULY_NATIVE = 5;
    static final int TYPE_PTS_CHARGE = 8;
    static final int TYPE_ADMOB_BANNER = 16;
    static final int TYPE_ADMOB_NATIVE_EXPRESS = 17;
    static final int TYPE_MOPUB = 22;
    /**
     * Networks are tried in this order from adOrderIndex. The first seven each have their own case
     * in loadAd, and the last reaches the switch's default.
     */
    static final int[] AD_ORDER = {TYPE_PTS_CHARGE, TYPE_ADLIB_NATIVE, TYPE_CAULY_BANNER, TYPE_CAULY_NATIVE, TYPE_TNK,
            TYPE_MOPUB, TYPE_ADMOB_BANNER, TYPE_ADMOB_NATIVE_EXPRESS};
    static final int REFRESH_SECONDS = 60;

    /** Hears the view's ad events. */
    public interface AdEventListener {
        void onReceivedAd(boolean received);

        void onAdClicked();

        void onFailedAd();
    }

    /** The PTS charge campaign server's answer, with the server's JSON names. */
    static class CampaignResponse {
        String ResultCode;
        CampaignAd[] Campaigns;

        static class CampaignAd {
            String AdType;
            String AppPackage;
            String AppShowUrl;
            String AppDownloadUrl;
            String AppIcon;
            String addImage;
            String ViewDesc;
        }
    }

    /** Cauly's native ad view, which hands its answer to this view. */
    class LockCaulyNativeView extends CaulyNativeAdView implements CaulyNativeAdViewListener {
        LockCaulyNativeView(Context context) {
            super(context, context.getString(R.string.cauly_app_code));
            setAdViewListener(this);
        }

        @Override
        public void onReceiveNativeAd(CaulyNativeAdView adView, boolean isChargeableAd) {
            // post() moves the received ad onto the UI thread before it is shown.
            LockAdView.this.post(new CaulyAdShowTask(LockAdView.this, adView));
        }

        @Override
        public void onFailedToReceiveNativeAd(CaulyNativeAdView adView, int errorCode, String errorMessage) {
            caulyRemoveHandler.sendEmptyMessage(0);
            LockAdView.this.post(new HideAdTask(LockAdView.this));
        }
    }

    AdEventListener eventListener;
    boolean adClicked;
    boolean adRequestPending;
    boolean adLoadStopped;
    boolean caulyAdLoaded;
    boolean useAlternateAdId;
    /**
     * Index into AD_ORDER of the network now loading or showing. A refresh reloads it and a
     * failure advances it.
     */
    int adOrderIndex;
    /**
     * Failed loads in the current round; reaching AD_ORDER.length ends the round.
     */
    int adLoadRound;
    int refreshCycleCount;
    int totalRefreshCount;
    int ptsLoadCount;
    CampaignResponse campaignResponse;
    View ptsChargeView;
    View tnkAdView;
    View mopubAdView;
    ImageView adlibBannerImage;
    CaulyAdView caulyBannerView;
    LockCaulyNativeView caulyNativeView;
    AdView admobBannerView;
    NativeExpressAdView admobNativeExpressView;
    NativeAdItem tnkNativeAdItem;
    final MoPubEventListener mopubEventListener = new MoPubEventListener(this);
    /**
     * Both Handlers dispatch on the main looper, so their callbacks run on the UI thread. This
     * class sends refreshHandler only message 0, which is the message cancelAdRefresh removes.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper(), new AutoRefreshHandler(this));
    private final Handler caulyRemoveHandler = new Handler(Looper.getMainLooper(), new RemoveAdViewHandler(this));
    private final TnkAdHandler tnkAdHandler = new TnkAdHandler(this);

    public LockAdView(Context context) {
        super(context);
    }

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /** Loads an ad and refreshes it every REFRESH_SECONDS until stopAdLoad. */
    public void startAdLoad() {
        adLoadStopped = false;
        // The refresh is queued before the first load, so the 60 s count starts now whether that
        // load succeeds or fails.
        scheduleAdRefresh(REFRESH_SECONDS);
        loadAd(AD_ORDER[adOrderIndex]);
    }

    public void stopAdLoad() {
        // With the flag set, loadNextAd ignores callbacks that arrive later, and the queued
        // refresh is dropped.
        adLoadStopped = true;
        cancelAdRefresh();
    }

    void scheduleAdRefresh(int seconds) {
        // 1000L makes the product a long, so 60 gives 60000 ms and large values cannot overflow an
        // int.
        refreshHandler.sendEmptyMessageDelayed(0, seconds * 1000L);
    }

    void cancelAdRefresh() {
        refreshHandler.removeMessages(0);
    }

    /** The banners' size: the full width, as high as the ad. */
    void applyDefaultLayoutParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A view with no layout params yet is left as is. setLayoutParams is what applies the
        // change.
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
    }

    /**
     * Detaches every network's ad view but the one of the given type (4 TNK, 5 Cauly native, 8 PTS charge, 17 AdMob
     * native express); for 22 MoPub, whose view is made anew each time, every one.
     */
    void detachOtherAdViews(int type) {
        // Any other type gives null, so every child is removed.
        View keep = type == TYPE_TNK ? tnkAdView : type == TYPE_CAULY_NATIVE ? caulyNativeView : type == TYPE_PTS_CHARGE ? ptsChargeView
                : type == TYPE_ADMOB_NATIVE_EXPRESS ? admobNativeExpressView : null;
        // Walking backwards keeps the remaining indexes valid, since removeViewAt shifts later
        // children down.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) != keep) {
                removeViewAt(i);
            }
        }
        // Fields of removed views are cleared. The two banners and the native express view keep
        // their fields, because loadAd removes or reuses those itself.
        ptsChargeView = keep == ptsChargeView ? ptsChargeView : null;
        tnkAdView = keep == tnkAdView ? tnkAdView : null;
        caulyNativeView = keep == caulyNativeView ? caulyNativeView : null;
        mopubAdView = keep == mopubAdView ? mopubAdView : null;
    }

    /**
     * Loads the next ad: after a failure (false) the next network, or, once a whole round has failed,
     * onFailedAd and the view hides; on an auto refresh (true) the current network again, starting a new round.
     */
    void loadNextAd(boolean refresh) {
        if (adLoadStopped) {
            return;
        }
        if (refresh) {
            // A refresh keeps adOrderIndex, so the network that last loaded loads again, and the
            // next refresh is queued.
            adLoadRound = 0;
            scheduleAdRefresh(REFRESH_SECONDS);
        } else {
            // Example starting at index 0: failures 1 to 7 load indexes 1 to 7. The 8th failure
            // returns the index to 0 and sets adLoadRound to 8, so every network has failed once
            // and the round ends.
            adOrderIndex = (adOrderIndex + 1) % AD_ORDER.length;
            if (++adLoadRound >= AD_ORDER.length) {
                adLoadRound = 0;
                if (eventListener != null) {
                    eventListener.onFailedAd();
                }
                setVisibility(View.GONE);
                return;
            }
        }
        loadAd(AD_ORDER[adOrderIndex]);
    }

    private void loadAd(int type) {
        Context context = getContext();
        switch (type) {
            case TYPE_PTS_CHARGE:
                // The PTS fetch runs on a thread of its own, off the caller's.
                new Thread(new FetchAdTask(this)).start();
                break;
            case TYPE_ADLIB_NATIVE:
                loadAdlibNativeAd(context);
                break;
            case TYPE_CAULY_BANNER:
                // The old banner is removed before a new one is made, so only one Cauly banner is
                // attached, and caulyAdLoaded starts false for the new one.
                removeView(caulyBannerView);
                caulyAdLoaded = false;
                caulyBannerView = new CaulyAdView(context, context.getString(R.string.cauly_app_code));
                caulyBannerView.setAdViewListener(new CaulyListener(this));
                addView(caulyBannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                caulyBannerView.reload();
                break;
            // The request goes through the kept Cauly native view when there is one, and otherwise
            // through a new one.
            case TYPE_CAULY_NATIVE:
                (caulyNativeView != null ? caulyNativeView : new LockCaulyNativeView(context)).request();
                break;
            case TYPE_TNK:
                tnkAdHandler.sendEmptyMessage(0);
                break;
            case TYPE_MOPUB:
                // A new MoPubNative is made for each request.
                new MoPubNative(context, context.getString(R.string.mopub_ad_unit_id), new MoPubLoadListener(this)).makeRequest();
                break;
            case TYPE_ADMOB_BANNER:
                removeView(admobBannerView);
                admobBannerView = new AdView(context);
                admobBannerView.setAdUnitId(context.getString(R.string.admob_banner_unit_id));
                admobBannerView.setAdListener(new AdRenderer(this));
                admobBannerView.loadAd();
                break;
            // From AD_ORDER, only TYPE_ADMOB_NATIVE_EXPRESS reaches this case. Its view is made
            // once with an AdLayoutLoader, and later loads reuse it.
            default:
                if (admobNativeExpressView == null) {
                    admobNativeExpressView = new NativeExpressAdView(context);
                    admobNativeExpressView.setAdUnitId(context.getString(R.string.admob_native_express_unit_id));
                    admobNativeExpressView.setAdListener(new AdLayoutLoader(this));
                }
                admobNativeExpressView.loadAd();
        }
    }

    /**
     * Asks the SDK's native inventory for one image ad and hands it, or the error, to AdlibNativeListener;
     * the SDK loads its config for the media key first.
     */
    private void loadAdlibNativeAd(final Context context) {
        final String mediaKey = context.getString(R.string.adlib_media_key);
        // If the SDK's config for the media key is not loaded yet, an AdlibManagerCore is started.
        // Any message it posts to the main-looper handler, whatever its what, then sends the
        // request, and returning true marks the message handled.
        if (!AdPlatform.getInstance().isConfigInitialized(context, mediaKey)) {
            new AdlibManagerCore(mediaKey, new Handler(Looper.getMainLooper(), message -> {
                requestAdlibNativeAd(context, mediaKey);
                return true;
            }), null).onCreate(context);
            return;
        }
        requestAdlibNativeAd(context, mediaKey);
    }

    private void requestAdlibNativeAd(Context context, String mediaKey) {
        adRequestPending = false;
        final AdlibNativeAdListener listener = new AdlibNativeListener(this);
        NativeAdLoader loader = new NativeAdLoader(context);
        loader.mediaKey = mediaKey;
        // This adapts the loader's callbacks to AdlibNativeListener. A loaded ad is parsed into an
        // AdlibNativeCommon, a plain failure becomes error 200, other errors pass their code
        // through, and list answers are ignored.
        loader.adListener = new AdListener() {
            @Override
            public void onNativeAdLoaded(JSONObject ad) {
                listener.onReceiveAd(NativeAdLoader2.parseNativeAd(ad));
            }

            @Override
            public void onNativeAdFailed() {
                listener.onError(200);
            }

            @Override
            public void onAdsLoaded(JSONObject ad) {
            }

            @Override
            public void onError(int errorCode) {
                listener.onError(errorCode);
            }
        };
        loader.requestAd(1, 4);
    }
}
