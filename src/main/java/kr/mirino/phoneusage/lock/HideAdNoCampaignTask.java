package kr.mirino.phoneusage.lock;

class HideAdNoCampaignTask implements Runnable {
    final FetchAdTask fetchTask;

    HideAdNoCampaignTask(FetchAdTask fetchAdTask) {
        this.fetchTask = fetchAdTask;
    }

    @Override
    public void run() {
        LockAdView.access$6600(this.fetchTask.adView, false);
    }
}
