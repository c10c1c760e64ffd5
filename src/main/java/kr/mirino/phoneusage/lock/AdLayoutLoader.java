package kr.mirino.phoneusage.lock;

import com.google.android.gms.ads.AdListener;

/** The AdMob native express view's load listener: shows the ad, or moves on to the next network. */
class AdLayoutLoader extends AdListener {
    final LockAdView adView;

    AdLayoutLoader(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onAdLoaded() {
        // Posted to the view so that showing the ad runs on its UI thread.
        this.adView.post(new LinearAdShowTask(this));
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        this.adView.post(new HideAdOnMissingTask(this));
    }
}
