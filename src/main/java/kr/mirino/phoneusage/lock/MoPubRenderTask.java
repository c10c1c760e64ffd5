/*
 * Builds and renders a view for a loaded native ad on the UI thread, then reports the ad, shows
 * the LockAdView and adds the ad view at full size.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.nativeads.NativeAd;

class MoPubRenderTask implements Runnable {
    final MoPubLoadListener listener;
    final NativeAd nativeAd;

    MoPubRenderTask(MoPubLoadListener moPubLoadListener, NativeAd nativeAd) {
        this.listener = moPubLoadListener;
        this.nativeAd = nativeAd;
    }

    @Override
    public void run() {
        if (this.listener.adView.mopubAdView != null) {
            this.listener.adView.detachOtherAdViews(LockAdView.TYPE_MOPUB);
        }
        // A new ad view is created on every run and replaces the stored mopubAdView.
        this.listener.adView.mopubAdView = this.nativeAd.createAdView(this.listener.adView.getContext(), null);
        this.nativeAd.renderAdView(this.listener.adView.mopubAdView);
        this.nativeAd.prepare(this.listener.adView.mopubAdView);
        if (this.listener.adView.eventListener != null) {
            this.listener.adView.eventListener.onReceivedAd(true);
        }
        this.listener.adView.setVisibility(View.VISIBLE);
        // Click reporting goes through the shared mopubEventListener held by the LockAdView.
        this.nativeAd.setMoPubNativeEventListener(this.listener.adView.mopubEventListener);
        this.listener.adView.addView(this.listener.adView.mopubAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
