package kr.mirino.phoneusage.lock;

import com.google.android.gms.ads.AdListener;

/** The AdMob banner's load listener: shows the banner, or moves on to the next network. */
class AdRenderer extends AdListener {
    final LockAdView adView;

    AdRenderer(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onAdLoaded() {
        // Both outcomes are posted, so the view only changes on its UI thread.
        this.adView.post(new AdShowTask(this));
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        this.adView.post(new HideAdTask(this.adView));
    }
}
