package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for MoPub's loaded native ad: its view is a plain purple text view with the ad's
 * title, and a tap on a prepared view reports a click to the event listener.
 */
public class NativeAd {
	public interface MoPubNativeEventListener {
		void onImpression(View view);

		void onClick(View view);
	}

	private final String title;
	private MoPubNativeEventListener eventListener;

	NativeAd(String title) {
		this.title = title;
	}

	public View createAdView(Context context, ViewGroup parent) {
		return new TextView(context);
	}

	public void renderAdView(View view) {
		((TextView) view).setText(title);
		view.setBackgroundColor(Color.rgb(160, 80, 220));
	}

	public void prepare(View view) {
		view.setOnClickListener(clicked -> {
			if (eventListener != null) {
				eventListener.onClick(clicked);
			}
		});
	}

	public void setMoPubNativeEventListener(MoPubNativeEventListener eventListener) {
		this.eventListener = eventListener;
	}
}
