/*
 * Posted by CaulyListener after a banner failed to load; runs loadNextAd(false) on the UI thread.
 */
package kr.mirino.phoneusage.lock;

class HideAdOnFailTask implements Runnable {
    final CaulyListener listener;

    HideAdOnFailTask(CaulyListener caulyListener) {
        this.listener = caulyListener;
    }

    @Override
    public void run() {
        this.listener.adView.loadNextAd(false);
    }
}
