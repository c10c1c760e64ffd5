/*
 * Accepts messages for a LockAdView without acting on them and returns false, so the Handler's own
 * handleMessage still runs.
 */
package kr.mirino.phoneusage.lock;

import android.os.Handler;
import android.os.Message;

class NoopMessageHandler implements Handler.Callback {
    final LockAdView adView;

    NoopMessageHandler(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 1) {
        }
        return false;
    }
}
