package kr.mirino.phoneusage.lock;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.nativeads.AdlibNativeAdListener;

class AdlibAdListener2 implements AdlibNativeAdListener {
    final LockAdView adView;

    AdlibAdListener2(LockAdView lockAdView) {
        this.adView = lockAdView;
    }

    @Override
    public void onReceiveAd(AdlibNativeCommon adlibNativeItem) {
        new Thread(new AdlibImageLoadTask(this, adlibNativeItem)).start();
    }

    @Override
    public void onError(int i) {
        if (!this.adView.adRequestPending) {
            this.adView.post(new HideAdOnErrorTask(this));
        }
    }
}
