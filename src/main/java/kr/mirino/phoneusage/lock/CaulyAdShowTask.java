/*
 * Shows a loaded native ad view inside the LockAdView on the UI thread, keeps it as
 * caulyNativeView, and records when an ad was last received.
 */
package kr.mirino.phoneusage.lock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fsn.cauly.CaulyNativeAdView;

import java.util.Calendar;

import kr.mirino.phoneusage.PreferenceStore;

class CaulyAdShowTask implements Runnable {
    final LockAdView adView;
    final CaulyNativeAdView nativeAdView;

    CaulyAdShowTask(LockAdView lockAdView, CaulyNativeAdView caulyNativeAdView) {
        this.adView = lockAdView;
        this.nativeAdView = caulyNativeAdView;
    }

    @Override
    public void run() {
        this.adView.detachOtherAdViews(LockAdView.TYPE_CAULY_NATIVE);
        // The native view is added only when it has no parent, so running this task again for the
        // same view does not make addView throw.
        if (this.nativeAdView.getParent() == null) {
            this.adView.addView(this.nativeAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (this.adView.eventListener != null) {
            this.adView.eventListener.onReceivedAd(true);
            this.adView.setVisibility(View.VISIBLE);
        }
        this.adView.setVisibility(View.VISIBLE);
        // This cast throws ClassCastException unless the native view is a
        // LockAdView.LockCaulyNativeView.
        this.adView.caulyNativeView = (LockAdView.LockCaulyNativeView) this.nativeAdView;
        this.adView.adLoadRound = 0;
        PreferenceStore.save(this.adView.getContext(), "pref_key_long_last_charge_ad_received", Calendar.getInstance().getTimeInMillis());
    }
}
