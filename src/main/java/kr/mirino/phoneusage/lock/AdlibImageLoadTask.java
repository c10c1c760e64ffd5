/*
 * Runs on a worker thread for each item received by AdlibNativeListener, loads its banner image
 * and posts AdlibBannerShowTask to the UI thread.
 */
package kr.mirino.phoneusage.lock;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;

import kr.mirino.phoneusage.datastore.util.ImageManager3;

class AdlibImageLoadTask implements Runnable {
    final AdlibNativeListener listener;
    final AdlibNativeCommon item;

    AdlibImageLoadTask(AdlibNativeListener listener, AdlibNativeCommon adlibNativeItem) {
        this.listener = listener;
        this.item = adlibNativeItem;
    }

    @Override
    public void run() {
        // A null item means there is nothing to show, so control passes to the next ad.
        if (this.item == null) {
            this.listener.adView.post(new HideAdNoItemTask(this));
            return;
        }
        if (this.listener.adView.adlibBannerImage == null) {
            this.listener.adView.adlibBannerImage = new ImageView(this.listener.adView.getContext());
        }
        // The bitmap may be null; AdlibBannerShowTask then moves on to the next ad instead of
        // showing it.
        Bitmap bitmap = ImageManager3.getInstance(this.listener.adView.getContext()).getBitmap(this.item.getBannerUrl());
        this.listener.adView.post(new AdlibBannerShowTask(this, bitmap));
    }
}
