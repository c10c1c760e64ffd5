/*
 * Handles native ad results. On load it fills a shared layout with the ad's icon, description and
 * cover image, attaches the ad to that layout and schedules the next refresh. On failure it moves
 * on to the next ad. Clicks are forwarded to the view's event listener.
 */
package kr.mirino.phoneusage.lock;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tnkfactory.ad.NativeAdItem;
import com.tnkfactory.ad.NativeAdListener;

import demo.galmoori.datausage.R;

import java.util.Calendar;

import kr.mirino.phoneusage.PreferenceStore;

class TnkNativeAdListener implements NativeAdListener {
    final TnkAdHandler handler;

    TnkNativeAdListener(TnkAdHandler tnkAdHandler) {
        this.handler = tnkAdHandler;
    }

    @Override
    public void onFailure(int errorCode) {
        this.handler.adView.loadNextAd(false);
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onLoad(NativeAdItem nativeAdItem) {
        this.handler.adView.detachOtherAdViews(LockAdView.TYPE_TNK);
        // The layout is inflated and added only once, then refilled on later loads.
        if (this.handler.adView.tnkAdView == null) {
            // This is the same layout AdDisplayTask inflates, with the same icon, title and
            // description image ids.
            this.handler.adView.tnkAdView = LayoutInflater.from(this.handler.adView.getContext()).inflate(R.layout.view_lock_ad_view, null);
            this.handler.adView.addView(this.handler.adView.tnkAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ((ImageView) this.handler.adView.tnkAdView.findViewById(R.id.img_icon)).setImageBitmap(nativeAdItem.getIconImage());
        ((TextView) this.handler.adView.tnkAdView.findViewById(R.id.txt_title)).setText(nativeAdItem.getDescription());
        ((ImageView) this.handler.adView.tnkAdView.findViewById(R.id.img_desc)).setImageBitmap(nativeAdItem.getCoverImage());
        nativeAdItem.attachLayout((ViewGroup) this.handler.adView.tnkAdView);
        // The loaded item replaces the one TnkAdHandler created for the request.
        this.handler.adView.tnkNativeAdItem = nativeAdItem;
        PreferenceStore.save(this.handler.adView.getContext(), "pref_key_long_last_charge_ad_received", Calendar.getInstance().getTimeInMillis());
        this.handler.adView.cancelAdRefresh();
        this.handler.adView.scheduleAdRefresh(300);
    }

    @Override
    public void onClick() {
        if (this.handler.adView.eventListener != null) {
            this.handler.adView.eventListener.onAdClicked();
        }
    }
}
