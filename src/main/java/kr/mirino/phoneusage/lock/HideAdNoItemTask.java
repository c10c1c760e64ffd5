/*
 * Posted when a native ad callback delivered a null item; falls through to the view's next ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdNoItemTask implements Runnable {
    final AdlibImageLoadTask imageTask;

    HideAdNoItemTask(AdlibImageLoadTask adlibImageLoadTask) {
        this.imageTask = adlibImageLoadTask;
    }

    @Override
    public void run() {
        this.imageTask.listener.adView.loadNextAd(false);
    }
}
