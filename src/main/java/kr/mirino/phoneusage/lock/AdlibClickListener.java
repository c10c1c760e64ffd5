/*
 * Opens the native ad item's click URL in a browser when its banner is tapped, then notifies the
 * view's event listener if one is set.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;

import kr.mirino.phoneusage.BrowserUtil;

class AdlibClickListener implements View.OnClickListener {
    final AdlibBannerShowTask bannerTask;

    AdlibClickListener(AdlibBannerShowTask adlibBannerShowTask) {
        this.bannerTask = adlibBannerShowTask;
    }

    @Override
    public void onClick(View view) {
        // Unlike AdClickListener, this listener does not set the view's adClicked flag.
        BrowserUtil.openBrowser(this.bannerTask.imageTask.listener.adView.getContext(), this.bannerTask.imageTask.item.getClickUrl());
        if (this.bannerTask.imageTask.listener.adView.eventListener != null) {
            this.bannerTask.imageTask.listener.adView.eventListener.onAdClicked();
        }
    }
}
