package kr.mirino.phoneusage.lock;

class HideAdOnErrorTask implements Runnable {
    final AdlibAdListener2 listener;

    HideAdOnErrorTask(AdlibAdListener2 adlibAdListener2) {
        this.listener = adlibAdListener2;
    }

    @Override
    public void run() {
        this.listener.adView.loadNextAd(false);
    }
}
