/*
 * Places the view's admobNativeExpressView into the LockAdView on the UI thread, or moves on to
 * the next ad when there is none. On success it reports the ad, records when an ad was last
 * received, wires up click reporting and resets the load round.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

import kr.mirino.phoneusage.PreferenceStore;

class LinearAdShowTask implements Runnable {
    final AdLayoutLoader loadTask;

    LinearAdShowTask(AdLayoutLoader adLayoutLoader) {
        this.loadTask = adLayoutLoader;
    }

    @Override
    public void run() {
        if (this.loadTask.adView.admobNativeExpressView != null) {
            this.loadTask.adView.detachOtherAdViews(LockAdView.TYPE_ADMOB_NATIVE_EXPRESS);
        }
        // The express view is removed here before being added again at the end, because addView
        // throws for a child that already has a parent.
        if (this.loadTask.adView.admobNativeExpressView != null) {
            this.loadTask.adView.removeView(this.loadTask.adView.admobNativeExpressView);
        }
        if (this.loadTask.adView.admobNativeExpressView == null) {
            this.loadTask.adView.loadNextAd(false);
            return;
        }
        if (this.loadTask.adView.eventListener != null) {
            this.loadTask.adView.eventListener.onReceivedAd(true);
            this.loadTask.adView.setVisibility(View.VISIBLE);
            this.loadTask.adView.admobNativeExpressView.setVisibility(View.VISIBLE);
        }
        PreferenceStore.save(this.loadTask.adView.getContext(), "pref_key_long_last_charge_ad_received", Calendar.getInstance().getTimeInMillis());
        this.loadTask.adView.admobNativeExpressView.setOnClickListener(new LinearAdClickListener(this));
        this.loadTask.adView.adLoadRound = 0;
        // The ad takes the full width and its own content height, using LinearLayout params.
        this.loadTask.adView.addView(this.loadTask.adView.admobNativeExpressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.loadTask.adView.postInvalidate();
    }
}
