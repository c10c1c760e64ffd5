/*
 * Receives native ad load results: a loaded ad is rendered by a task posted to the UI thread, and
 * a failure moves on to the next ad.
 */
package kr.mirino.phoneusage.lock;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

class MoPubLoadListener implements MoPubNative.MoPubNativeNetworkListener {
    final LockAdView adView;

    MoPubLoadListener(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        // A null ad posts nothing and does not trigger loadNextAd.
        if (nativeAd != null) {
            this.adView.post(new MoPubRenderTask(this, nativeAd));
        }
    }

    @Override
    public void onNativeFail(NativeErrorCode nativeErrorCode) {
        this.adView.loadNextAd(false);
    }
}
