package com.rentanix.adlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.ads.AdData;
import com.rentanix.adlib.dravibex.view.AdlibDravibexBannerView;
import com.rentanix.adlib.dravibex.view.AttachContentsRunnable;
import com.rentanix.adlib.dravibex.view.ContentsTimeoutTask;
import com.rentanix.adlib.dravibex.view.EngineNotifyListener;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;
import com.rentanix.adlib.nativead.aditem.AdlibNativeCommon;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.LogUtil;

import java.util.Timer;

import kr.dravibex.AdEnums.AdType;
import kr.dravibex.AdEnums.ContentsEventCode;
import kr.dravibex.DravibexView;
import kr.dravibex.TouchAdView;
import kr.dravibex.TriggerListener;

import org.json.JSONObject;

/**
 * The interstitial screen InterstitialRequest.showAd starts. It shows the ad in the Bundle's
 * "data" as "adMode" says (11 native and 41 RTB: the cached image or video, 21 exchange: the
 * exchange image view, 31 3D: the package in an AdlibDravibexBannerView), with a close button.
 */
public class AdlibDialogActivity extends Activity implements TriggerListener {

	FrameLayout rootLayout;
	AdlibDravibexBannerView dravibexView = null;
	VideoView videoView = null;
	private Timer contentsTimer = null;
	private String mediaKey = null;
	/** The 3D ad's "rule": its buttons' actions by "idx" + button index. */
	private JSONObject rule = null;
	/** The back key does nothing before this uptime (backSec ms after the screen opened). */
	private long backEnabledAt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras there is no ad to show, and the getters below would fail on null.
		if (extras == null) {
			finish();
			return;
		}
		// requestWindowFeature has to come before setContentView below, or Android throws.
		if (extras.getBoolean("isFull")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Uptime is not moved by wall-clock changes. Without backSec the back key works at once.
		backEnabledAt = SystemClock.uptimeMillis() + extras.getInt("backSec", 0);
		mediaKey = extras.getString("mediaKey");

		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		setContentView(rootLayout);

		// Any parse or build error, including a bad "data" string or a missing key, closes the
		// screen through the catch below.
		try {
			JSONObject ad = new JSONObject(extras.getString("data"));
			switch (extras.getInt("adMode")) {
			case 11:
			case 41:
				showNativeAd(ad);
				break;
			case 21:
				AdlibImageAdView imageAdView = new AdlibImageAdView(this);
				imageAdView.adlibKey = mediaKey;
				// AdData throws when img, bgcolor or clk is missing or the colour can't be parsed.
				imageAdView.setBgColor(new AdData(ad).bgColor);
				imageAdView.loadAds(ad);
				rootLayout.addView(imageAdView, fill());
				break;
			case 31:
				showDravibexAd(ad);
				break;
			default:
				// An unknown mode has nothing to show.
				finish();
				return;
			}
		} catch (Exception e) {
			LogUtil.getInstance().exception(getClass(), e);
			finish();
			return;
		}

		// A 3D ad has its own close button, which the screen's must not cover.
		if (dravibexView != null) {
			return;
		}
		// The button is added last, so it lies above the ad view in the FrameLayout.
		Button closeButton = new Button(this);
		closeButton.setText("Close");
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rootLayout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** A native or RTB ad: its video or image from the cache; a tap opens its landing page. */
	private void showNativeAd(JSONObject ad) {
		// Anything that is not a video ad is cast to the image type; any other type throws
		// ClassCastException, which onCreate catches.
		final AdlibNativeCommon nativeAd = NativeAdLoader2.parseNativeAd(ad);
		View view;
		if (nativeAd instanceof AdlibNativeBannerV) {
			videoView = new VideoView(this);
			videoView.setVideoPath(NativeAdLoader2.getExistingCacheFile(((AdlibNativeBannerV) nativeAd).thumbVideoUrl));
			videoView.start();
			view = videoView;
		} else {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			AdPlatform.getInstance().loadImage(((AdlibNativeBannerI) nativeAd).mainImageUrl, imageView);
			view = imageView;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdPlatform.getInstance().openClickUrl(AdlibDialogActivity.this, nativeAd.getClickUrl(), mediaKey, 0, 0, 0);
			}
		});
		rootLayout.addView(view, fill());
	}

	/**
	 * A 3D ad: the view gets its engine loader, content view and button overlay, attaches them and
	 * plays the package at pak_path. Its triggers close the screen (see onTrigger).
	 */
	private void showDravibexAd(JSONObject ad) throws Exception {
		// This is set first, so the lifecycle methods reach the view even when the engine is not
		// ready and this method returns early.
		final AdlibDravibexBannerView view = new AdlibDravibexBannerView(this);
		dravibexView = view;
		view.setDravibexLister(this);
		view.setContentsType(AdType.INTERSTITIAL, "");
		JSONObject info = ad.optJSONObject("ad");
		if (info != null) {
			// A missing "picky" gives an empty data path.
			view.dataPath = info.optString("picky", "");
			rule = info.optJSONObject("rule");
		}
		// The view is added before the engine check, so it is in the layout even when the engine
		// is missing.
		rootLayout.addView(view, fill());

		// A missing engine reaches the view's state handler, which force-closes.
		view.loader = new TriDLoader(this, "1127", view.stateHandler);
		// In that case no timer starts and contentsTimer stays null.
		if (!view.loader.ready()) {
			return;
		}
		// The content layout and the 3D view share this params object.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		view.contentLayout = new RelativeLayout(this);
		view.contentLayout.setLayoutParams(params);
		view.touchAdView = new TouchAdView(this, new EngineNotifyListener(view), view.loader.getEnginePath());
		view.touchAdView.setFocusable(true);
		view.touchAdView.setFocusableInTouchMode(true);
		view.touchAdView.setZOrderOnTop(view.contentsViewTop);
		view.dravibexView = new DravibexView(this, view);
		view.dravibexView.setZOrderOnTop(view.contentsViewTop);
		view.dravibexView.setLayoutParams(params);

		// Posting from the main thread runs the attach after onCreate has returned.
		new Handler(Looper.getMainLooper()).post(new AttachContentsRunnable(view));
		contentsTimer = new Timer();
		// After 4000 ms the timeout task runs on the Timer's own thread, which is why onTrigger
		// switches to the UI thread. onDestroy cancels it.
		contentsTimer.schedule(new ContentsTimeoutTask(view), 4000L);
		view.touchAdView.setVisibility(View.VISIBLE);
		// A missing pak_path throws JSONException, and onCreate closes the screen.
		view.touchAdView.goToApp(ad.getString("pak_path"), null);
	}

	private static FrameLayout.LayoutParams fill() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	}

	/**
	 * The 3D view's close button, the content's own close and a forced close end the screen. A
	 * content action longer than two characters is a landing URL to open; a two-character one is
	 * a button of the ad's rule, whose action 05 opens its action_value and 01 closes the screen.
	 */
	@Override
	public void onTrigger(ContentsEventCode code) {
		switch (code) {
		case CONTENTS_ACTION:
			String value = code.getValue();
			// Only a two-character value is looked up; "03" reads the rule's "idx03". A missing
			// rule or button leaves the action empty.
			JSONObject button = rule != null && value.length() == 2 ? rule.optJSONObject("idx" + value) : null;
			String action = button != null ? button.optString("action_no") : "";
			// For a longer value, such as a URL, the button is null and the value itself is
			// opened.
			if (value.length() > 2 || action.equals("05")) {
				AdPlatform.getInstance().openClickUrl(this, button != null ? button.optString("action_value") : value, mediaKey, 4, 6, 3);
			}
			// For action 01 there is deliberately no break; it falls through into the close cases.
			if (!action.equals("01")) {
				break;
			}
			// Action 01 closes the screen like the close codes below.
		case CLOSE_BUTTON:
		case CONTENTS_CLOSE:
		case FORCE_CLOSE_NO_ENGINE:
		case FORCE_CLOSE_CONTENTS_ERROR:
		case FORCE_CLOSE_ENGINE_ERROR:
			// The content timeout fires on a timer thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Returning consumes the press, so the screen stays open.
		if (SystemClock.uptimeMillis() < backEnabledAt) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dravibexView != null) {
			dravibexView.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The view is paused before super and resumed after it, mirroring the order.
		if (dravibexView != null) {
			dravibexView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This stops a timeout that is still pending from firing after the screen has gone.
		if (contentsTimer != null) {
			contentsTimer.cancel();
		}
		if (dravibexView != null) {
			dravibexView.onDestroy();
		}
		if (videoView != null) {
			// This stops the native or RTB video and lets go of its player.
			videoView.stopPlayback();
		}
		super.onDestroy();
	}
}
