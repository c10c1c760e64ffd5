/*
 * Posted by FetchAdTask on an unusable response or an exception; asks the view to load its next
 * ad.
 */
package kr.mirino.phoneusage.lock;

class HideAdFailedResponseTask implements Runnable {
    final FetchAdTask fetchTask;

    HideAdFailedResponseTask(FetchAdTask fetchAdTask) {
        this.fetchTask = fetchAdTask;
    }

    @Override
    public void run() {
        this.fetchTask.adView.loadNextAd(false);
    }
}
