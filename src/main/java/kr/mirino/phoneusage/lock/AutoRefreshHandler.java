/*
 * Handles each timed refresh message by loading the next ad, unless loading has been stopped.
 */
package kr.mirino.phoneusage.lock;

import android.os.Handler;
import android.os.Message;

class AutoRefreshHandler implements Handler.Callback {
    final LockAdView adView;

    AutoRefreshHandler(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (!this.adView.adLoadStopped) {
            // refreshCycleCount feeds FetchAdTask, which discards its cached campaign list once
            // this count reaches 30.
            this.adView.refreshCycleCount++;
            this.adView.totalRefreshCount++;
            this.adView.loadNextAd(true);
        }
        return false;
    }
}
