/*
 * Starts a new native ad request on each message and replaces tnkNativeAdItem; TnkNativeAdListener
 * receives the result.
 */
package kr.mirino.phoneusage.lock;

import android.os.Handler;
import android.os.Message;

import com.tnkfactory.ad.NativeAdItem;

class TnkAdHandler extends Handler {
    final LockAdView adView;

    TnkAdHandler(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void handleMessage(Message message) {
        this.adView.tnkNativeAdItem = new NativeAdItem(this.adView.getContext(), 6, new TnkNativeAdListener(this));
        // useAlternateAdId decides which of the two string ids is passed to prepareAd.
        if (this.adView.useAlternateAdId) {
            this.adView.tnkNativeAdItem.prepareAd("tnk_ad_native_cpi");
        } else {
            this.adView.tnkNativeAdItem.prepareAd("tnk_ad_native");
        }
    }
}
