/*
 * Runs loadNextAd(false) on the LockAdView held by the AdLayoutLoader it was created with.
 */
package kr.mirino.phoneusage.lock;

class HideAdOnMissingTask implements Runnable {
    final AdLayoutLoader loadTask;

    HideAdOnMissingTask(AdLayoutLoader adLayoutLoader) {
        this.loadTask = adLayoutLoader;
    }

    @Override
    public void run() {
        this.loadTask.adView.loadNextAd(false);
    }
}
