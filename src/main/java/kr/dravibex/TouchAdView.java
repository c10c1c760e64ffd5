/*
 * Contents view that can limit touches to a rectangle given as fractions of its own size.
 */
package kr.dravibex;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;

public class TouchAdView extends TriDContentsView {

	private boolean mTouchable = true;
	private boolean mTouchAdMode = false;
	private float mLeft = -1.0f;
	private float mTop = -1.0f;
	private float mWidth = 0.0f;
	private float mHeight = 0.0f;

	public TouchAdView(Context context, OnNotifyListener notifyListener, String adId) {
		super(context, null, null, null, notifyListener, adId, false, false);
	}
	
	@Override
	public boolean canProcessTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (mTouchAdMode) {
			// The values -1 and 0 mark an unset rectangle, which falls back to mTouchable; bounds
			// are inclusive and coordinates are truncated to int.
			if ( mLeft != -1.0f && mTop != -1.0f && mWidth != 0.0f && mHeight != 0.0f ) {
				return ( mLeft <= x && x <= (mLeft + mWidth) && mTop <= y && y <= (mTop + mHeight) );
			} else {
				return mTouchable;
			}
		} else {
			return mTouchable;
		}
	}
	
	/**
	 * Scales by the current size: for 1000 by 2000 pixels, (0.1, 0.2, 0.5, 0.25) gives left 100,
	 * top 400, width 500, height 500. Before layout the size is 0, so the rectangle counts as
	 * unset.
	 */
	public void setTouchAdMode(float left, float top, float width, float height) {
		float frameWidth = (float)this.getWidth();
		float frameHeight = (float)this.getHeight();
		mTouchAdMode = true;
		mLeft = frameWidth * left;
		mTop = frameHeight * top;
		mWidth = frameWidth * width;
		mHeight = frameHeight * height;
	}

}
