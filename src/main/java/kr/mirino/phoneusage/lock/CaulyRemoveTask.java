/*
 * Removes the failed banner from the LockAdView on the UI thread and clears the field so the
 * banner is not reused.
 */
package kr.mirino.phoneusage.lock;

class CaulyRemoveTask implements Runnable {
    final CaulyListener listener;

    CaulyRemoveTask(CaulyListener caulyListener) {
        this.listener = caulyListener;
    }

    @Override
    public void run() {
        this.listener.adView.removeView(this.listener.adView.caulyBannerView);
        this.listener.adView.caulyBannerView = null;
    }
}
