/*
 * Posted by FetchAdTask when the campaign list request returned nothing; loads the view's next ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdNoServerTask implements Runnable {
    final FetchAdTask fetchTask;

    HideAdNoServerTask(FetchAdTask fetchAdTask) {
        this.fetchTask = fetchAdTask;
    }

    @Override
    public void run() {
        this.fetchTask.adView.loadNextAd(false);
    }
}
