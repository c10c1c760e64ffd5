/*
 * Posted by FetchAdTask when the resume index has passed the last campaign; loads the next ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdNoCampaignTask implements Runnable {
    final FetchAdTask fetchTask;

    HideAdNoCampaignTask(FetchAdTask fetchAdTask) {
        this.fetchTask = fetchAdTask;
    }

    @Override
    public void run() {
        this.fetchTask.adView.loadNextAd(false);
    }
}
