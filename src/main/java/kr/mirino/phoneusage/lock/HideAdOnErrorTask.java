/*
 * Posted by AdlibNativeListener on an error while no banner is pending; loads the next ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdOnErrorTask implements Runnable {
    final AdlibNativeListener listener;

    HideAdOnErrorTask(AdlibNativeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.adView.loadNextAd(false);
    }
}
