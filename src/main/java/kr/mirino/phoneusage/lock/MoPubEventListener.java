/*
 * Receives impression and click callbacks for a native ad; clicks are passed to the view's event
 * listener if one is set, and impressions are ignored.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;

import com.mopub.nativeads.NativeAd;

class MoPubEventListener implements NativeAd.MoPubNativeEventListener {
    final LockAdView adView;

    MoPubEventListener(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onImpression(View view) {
    }

    @Override
    public void onClick(View view) {
        if (this.adView.eventListener != null) {
            this.adView.eventListener.onAdClicked();
        }
    }
}
