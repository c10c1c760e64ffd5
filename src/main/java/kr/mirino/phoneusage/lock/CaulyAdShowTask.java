package kr.mirino.phoneusage.lock;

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
        this.adView.detachOtherAdViews(5);
        if (this.nativeAdView.getParent() == null) {
            this.adView.addView(this.nativeAdView, new FrameLayout.LayoutParams(-1, -1));
        }
        if (this.adView.eventListener != null) {
            this.adView.eventListener.onReceivedAd(true);
            this.adView.setVisibility(0);
        }
        this.adView.setVisibility(0);
        this.adView.caulyNativeView = (LockAdView.LockCaulyNativeView) this.nativeAdView;
        this.adView.adLoadRound = 0;
        PreferenceStore.save(this.adView.getContext(), "pref_key_long_last_charge_ad_received", Calendar.getInstance().getTimeInMillis());
    }
}
