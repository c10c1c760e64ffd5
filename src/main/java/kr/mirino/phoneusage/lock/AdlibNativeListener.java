/*
 * Receives the results of a native ad request and hands each item to a new background thread for
 * image loading.
 */
package kr.mirino.phoneusage.lock;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;

class AdlibNativeListener implements AdlibNativeAdListener {
    final LockAdView adView;

    AdlibNativeListener(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onReceiveAd(AdlibNativeCommon adlibNativeItem) {
        new Thread(new AdlibImageLoadTask(this, adlibNativeItem)).start();
    }

    @Override
    public void onError(int errorCode) {
        // Errors fall back to the next ad only while adRequestPending is false;
        // AdlibBannerShowTask sets it after showing a banner.
        if (!this.adView.adRequestPending) {
            this.adView.post(new HideAdOnErrorTask(this));
        }
    }
}
