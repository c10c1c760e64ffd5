/*
 * The whole screen is one LockAdView, with this activity registered for its events. Loading starts
 * in onCreate and stops in onDestroy, and every event is only logged.
 */
package kr.mirino.phoneusage;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import kr.mirino.phoneusage.lock.LockAdView;

/** The app's start: shows the lock-screen ad view and logs its ad events. */
public class LockAdActivity extends Activity implements LockAdView.AdEventListener {
    private static final String TAG = "LockAdActivity";
    LockAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before startAdLoad, so events from the first load reach it.
        adView = new LockAdView(this);
        adView.setEventListener(this);
        setContentView(adView);
        adView.startAdLoad();
    }

    @Override
    protected void onDestroy() {
        // Stopping first cancels the view's queued refresh, so no new load starts after the
        // activity is gone.
        adView.stopAdLoad();
        super.onDestroy();
    }

    @Override
    public void onReceivedAd(boolean received) {
        Log.i(TAG, "onReceivedAd(" + received + ")");
    }

    @Override
    public void onAdClicked() {
        Log.i(TAG, "onAdClicked()");
    }

    @Override
    public void onFailedAd() {
        Log.i(TAG, "onFailedAd()");
    }
}
