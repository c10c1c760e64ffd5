/*
 * Posted when the banner bitmap could not be loaded; makes the view try its next ad instead.
 */
package kr.mirino.phoneusage.lock;

class HideAdNoBannerTask implements Runnable {
    final AdlibBannerShowTask bannerTask;

    HideAdNoBannerTask(AdlibBannerShowTask adlibBannerShowTask) {
        this.bannerTask = adlibBannerShowTask;
    }

    @Override
    public void run() {
        this.bannerTask.imageTask.listener.adView.loadNextAd(false);
    }
}
