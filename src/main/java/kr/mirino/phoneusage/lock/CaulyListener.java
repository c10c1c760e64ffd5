/*
 * Reacts to banner load callbacks by posting UI work to the LockAdView, and forwards
 * landing-screen opens as ad clicks.
 */
package kr.mirino.phoneusage.lock;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;

class CaulyListener implements CaulyAdViewListener {
    final LockAdView adView;

    CaulyListener(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onReceiveAd(CaulyAdView caulyAdView, boolean isChargeableAd) {
        // Only the first received ad is handled, and the listener is detached so that further
        // callbacks stop reaching it.
        if (!this.adView.caulyAdLoaded) {
            this.adView.caulyBannerView.setAdViewListener(null);
            this.adView.caulyAdLoaded = true;
            this.adView.post(new CaulyReceiveTask(this));
        }
    }

    @Override
    public void onFailedToReceiveAd(CaulyAdView caulyAdView, int errorCode, String errorMessage) {
        // The removal is posted before HideAdOnFailTask, so the failed banner leaves the layout
        // before the next ad loads.
        if (this.adView.caulyBannerView.getParent() != null) {
            this.adView.post(new CaulyRemoveTask(this));
        }
        this.adView.caulyBannerView.setAdViewListener(null);
        this.adView.post(new HideAdOnFailTask(this));
    }

    @Override
    public void onShowLandingScreen(CaulyAdView caulyAdView) {
        if (this.adView.eventListener != null) {
            this.adView.eventListener.onAdClicked();
        }
    }

    @Override
    public void onCloseLandingScreen(CaulyAdView caulyAdView) {
    }
}
