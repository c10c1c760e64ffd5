/*
 * Applies the default layout params after a banner arrives, then reports the ad and shows the view
 * only when an event listener is set.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;

class CaulyReceiveTask implements Runnable {
    final CaulyListener listener;

    CaulyReceiveTask(CaulyListener caulyListener) {
        this.listener = caulyListener;
    }

    @Override
    public void run() {
        this.listener.adView.applyDefaultLayoutParams();
        if (this.listener.adView.eventListener != null) {
            this.listener.adView.eventListener.onReceivedAd(true);
            this.listener.adView.setVisibility(View.VISIBLE);
        }
    }
}
