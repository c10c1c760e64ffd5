/*
 * Posted by FetchAdTask after every remaining campaign failed; moves the LockAdView on to its next
 * ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdAllCampaignsTask implements Runnable {
    final FetchAdTask fetchTask;

    HideAdAllCampaignsTask(FetchAdTask fetchAdTask) {
        this.fetchTask = fetchAdTask;
    }

    @Override
    public void run() {
        this.fetchTask.adView.loadNextAd(false);
    }
}
