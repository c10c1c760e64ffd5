/*
 * Calls loadNextAd(false) on its LockAdView when run, moving on to the next ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdTask implements Runnable {
    final LockAdView adView;

    HideAdTask(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void run() {
        this.adView.loadNextAd(false);
    }
}
