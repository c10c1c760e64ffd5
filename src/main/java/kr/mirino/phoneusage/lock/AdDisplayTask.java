/*
 * Shows one campaign ad chosen by FetchAdTask, running on the UI thread after FetchAdTask posts it
 * through the LockAdView. It reuses a single inflated layout and fills in its icon, description
 * image and title. It stores the download URL as the view's tag for AdClickListener to open. It
 * then records when an ad was last received and resets the view's load round.
 */
package kr.mirino.phoneusage.lock;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import demo.galmoori.datausage.R;

import java.util.Calendar;

import kr.mirino.phoneusage.PreferenceStore;

class AdDisplayTask implements Runnable {
    final FetchAdTask fetchTask;
    final String url;
    final Bitmap descBitmap;
    final Bitmap iconBitmap;
    final LockAdView.CampaignResponse.CampaignAd ad;

    /**
     * descBitmap or iconBitmap may be null, because FetchAdTask posts this task once at least one
     * of them has loaded.
     */
    AdDisplayTask(FetchAdTask fetchAdTask, String url, Bitmap descBitmap, Bitmap iconBitmap, LockAdView.CampaignResponse.CampaignAd campaignAd) {
        this.fetchTask = fetchAdTask;
        this.url = url;
        this.descBitmap = descBitmap;
        this.iconBitmap = iconBitmap;
        this.ad = campaignAd;
    }

    @Override
    public void run() {
        this.fetchTask.adView.detachOtherAdViews(LockAdView.TYPE_PTS_CHARGE);
        // The layout is inflated and added only once; later runs refill the same view instead of
        // stacking new ones.
        if (this.fetchTask.adView.ptsChargeView == null) {
            this.fetchTask.adView.ptsChargeView = LayoutInflater.from(this.fetchTask.adView.getContext()).inflate(R.layout.view_lock_ad_view, null);
            this.fetchTask.adView.addView(this.fetchTask.adView.ptsChargeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.fetchTask.adView.ptsChargeView.setTag(this.url);
        this.fetchTask.adView.ptsChargeView.setOnClickListener(new AdClickListener(this));
        ((ImageView) this.fetchTask.adView.ptsChargeView.findViewById(R.id.img_desc)).setImageBitmap(this.descBitmap);
        ((ImageView) this.fetchTask.adView.ptsChargeView.findViewById(R.id.img_icon)).setImageBitmap(this.iconBitmap);
        ((TextView) this.fetchTask.adView.ptsChargeView.findViewById(R.id.txt_title)).setText(this.ad.ViewDesc);
        if (this.fetchTask.adView.eventListener != null) {
            this.fetchTask.adView.eventListener.onReceivedAd(true);
            // Visibility is switched on here only when an event listener is set.
            this.fetchTask.adView.setVisibility(View.VISIBLE);
        }
        PreferenceStore.save(this.fetchTask.adView.getContext(), "pref_key_long_last_charge_ad_received", Calendar.getInstance().getTimeInMillis());
        this.fetchTask.adView.postInvalidate();
        // A successful show resets adLoadRound to 0, as CaulyAdShowTask and LinearAdShowTask also
        // do.
        this.fetchTask.adView.adLoadRound = 0;
    }
}
