/*
 * Shows the view's admobBannerView at full size on the UI thread, reporting a received ad first.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class AdShowTask implements Runnable {
    final AdRenderer holder;

    AdShowTask(AdRenderer adRenderer) {
        this.holder = adRenderer;
    }

    @Override
    public void run() {
        if (this.holder.adView.eventListener != null) {
            this.holder.adView.eventListener.onReceivedAd(true);
        }
        this.holder.adView.setVisibility(View.VISIBLE);
        this.holder.adView.applyDefaultLayoutParams();
        // Android's addView throws if admobBannerView already has a parent, so the banner must be
        // detached before this task runs again.
        this.holder.adView.addView(this.holder.adView.admobBannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
