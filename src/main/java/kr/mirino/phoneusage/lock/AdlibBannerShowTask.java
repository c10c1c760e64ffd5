/*
 * Puts a downloaded banner bitmap into the view's adlibBannerImage on the UI thread, or falls back
 * to the next ad when the bitmap is null. AdlibImageLoadTask creates this task after fetching the
 * image on a worker thread.
 */
package kr.mirino.phoneusage.lock;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.mirino.phoneusage.DeviceUtils;

class AdlibBannerShowTask implements Runnable {
    final Bitmap bitmap;
    final AdlibImageLoadTask imageTask;

    AdlibBannerShowTask(AdlibImageLoadTask adlibImageLoadTask, Bitmap bitmap) {
        this.imageTask = adlibImageLoadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // The old image view is removed first, so the addView at the end does not fail on a child
        // that already has a parent.
        if (this.imageTask.listener.adView.adlibBannerImage != null) {
            this.imageTask.listener.adView.removeView(this.imageTask.listener.adView.adlibBannerImage);
        }
        if (this.bitmap != null) {
            // Setting adRequestPending makes AdlibNativeListener.onError skip its fallback once a
            // banner is on screen.
            this.imageTask.listener.adView.adRequestPending = true;
            this.imageTask.listener.adView.applyDefaultLayoutParams();
            this.imageTask.listener.adView.adlibBannerImage.setImageBitmap(this.bitmap);
            this.imageTask.listener.adView.adlibBannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            this.imageTask.listener.adView.setVisibility(View.VISIBLE);
            if (this.imageTask.listener.adView.eventListener != null) {
                this.imageTask.listener.adView.eventListener.onReceivedAd(true);
                this.imageTask.listener.adView.setVisibility(View.VISIBLE);
            }
            this.imageTask.listener.adView.adlibBannerImage.setOnClickListener(new AdlibClickListener(this));
            // The banner is full width and 60 dp tall, converted to pixels for the current device.
            this.imageTask.listener.adView.addView(this.imageTask.listener.adView.adlibBannerImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.PxFromDp(this.imageTask.listener.adView.getContext(), 60.0f)));
            return;
        }
        this.imageTask.listener.adView.post(new HideAdNoBannerTask(this));
    }
}
