/*
 * Opens a tapped charge ad's link in a browser and reports the click to the view's event listener,
 * if one is set.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;

import kr.mirino.phoneusage.BrowserUtil;

class AdClickListener implements View.OnClickListener {
    final AdDisplayTask displayTask;

    AdClickListener(AdDisplayTask adDisplayTask) {
        this.displayTask = adDisplayTask;
    }

    @Override
    public void onClick(View view) {
        // The URL comes from the clicked view's tag, which AdDisplayTask sets to the campaign's
        // download link.
        BrowserUtil.openBrowser(this.displayTask.fetchTask.adView.getContext(), (String) view.getTag());
        if (this.displayTask.fetchTask.adView.eventListener != null) {
            this.displayTask.fetchTask.adView.eventListener.onAdClicked();
            this.displayTask.fetchTask.adView.adClicked = true;
        }
    }
}
