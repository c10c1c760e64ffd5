/*
 * Forwards a tap on the admobNativeExpressView to the LockAdView's event listener as an ad click;
 * LinearAdShowTask installs it.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;

class LinearAdClickListener implements View.OnClickListener {
    final LinearAdShowTask showTask;

    LinearAdClickListener(LinearAdShowTask linearAdShowTask) {
        this.showTask = linearAdShowTask;
    }

    @Override
    public void onClick(View view) {
        if (this.showTask.loadTask.adView.eventListener != null) {
            this.showTask.loadTask.adView.eventListener.onAdClicked();
        }
    }
}
