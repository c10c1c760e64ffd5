package kr.mirino.phoneusage.lock;

class HideAdOnMissingTask implements Runnable {
    final AdLayoutLoader loadTask;

    HideAdOnMissingTask(AdLayoutLoader adLayoutLoader) {
        this.loadTask = adLayoutLoader;
    }

    @Override
    public void run() {
        LockAdView.access$6600(this.loadTask.adView, false);
    }
}
