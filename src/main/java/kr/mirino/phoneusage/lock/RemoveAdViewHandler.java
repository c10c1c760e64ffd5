/*
 * On any message, removes an attached caulyNativeView from the LockAdView and reports a failed ad
 * to the event listener.
 */
package kr.mirino.phoneusage.lock;

import android.os.Handler;
import android.os.Message;

class RemoveAdViewHandler implements Handler.Callback {
    final LockAdView adView;

    RemoveAdViewHandler(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (!(this.adView.caulyNativeView == null || this.adView.caulyNativeView.getParent() == null)) {
            // Exceptions from the removal or from the listener are swallowed, and the field is
            // cleared either way.
            try {
                this.adView.removeView(this.adView.caulyNativeView);
                if (this.adView.eventListener != null) {
                    this.adView.eventListener.onFailedAd();
                }
            } catch (Exception e) {
            }
            this.adView.caulyNativeView = null;
        }
        return false;
    }
}
