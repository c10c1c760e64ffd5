/*
 * Posted by FetchAdTask when the ad id or the device id is missing; loads the next ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdNoIdTask implements Runnable {
    final FetchAdTask fetchTask;

    HideAdNoIdTask(FetchAdTask fetchAdTask) {
        this.fetchTask = fetchAdTask;
    }

    @Override
    public void run() {
        this.fetchTask.adView.loadNextAd(false);
    }
}
