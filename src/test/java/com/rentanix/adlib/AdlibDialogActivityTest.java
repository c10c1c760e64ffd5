/*
 * Tests that AdlibDialogActivity shows each kind of ad in the Bundle's adMode: 11 is a native
 * image, 41 a video, 21 an exchange ad and 31 a 3D package. Each test first puts the ad's files
 * where the SDK looks for them, through the InterstitialAds helpers or directly. It then opens the
 * screen with open() and checks the first child of rootLayout, the window's fullscreen flag, the
 * click that starts the landing page and when the screen finishes. Time-based behaviour is driven
 * by advancing the main looper's clock with idleFor rather than by sleeping.
 */
package com.rentanix.adlib;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.InterstitialAds.cacheImage;
import static com.rentanix.adlib.InterstitialAds.nativeAd;
import static com.rentanix.adlib.InterstitialAds.readyDravibex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rentanix.adlib.dravibex.view.AdlibDravibexBannerView;
import com.rentanix.adlib.dravibex.view.EngineNotifyListener;
import com.rentanix.adlib.nativead.NativeAdLoader2;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdlibDialogActivityTest {

	/** Opens the screen with the Bundle InterstitialRequest.showAd gives it. */
	private static AdlibDialogActivity open(int adMode, Object data, boolean isFull, int backSec) {
		Bundle bundle = new Bundle();
		bundle.putInt("adMode", adMode);
		bundle.putString("data", data.toString());
		bundle.putBoolean("isFull", isFull);
		// backSec is put only when positive, so the video and exchange tests, which pass 0, open
		// the screen with no such key at all.
		if (backSec > 0) {
			bundle.putInt("backSec", backSec);
		}
		bundle.putString("mediaKey", "KEY");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdlibDialogActivity.class).putExtras(bundle);
		// setup() takes the activity through create, start and resume, so rootLayout and its
		// children exist when this returns.
		return Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
	}

	private static boolean isFullScreen(AdlibDialogActivity screen) {
		// Checks the single FLAG_FULLSCREEN bit, which the tests expect to be set exactly when
		// isFull was true in the Bundle.
		return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	private static void assertOpensLanding(AdlibDialogActivity screen, int child) {
		// getNextStartedActivity removes the intent it returns, so each call checks only the
		// activity started by this click.
		screen.rootLayout.getChildAt(child).performClick();
		assertEquals(InterstitialAds.LANDING, shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void nativeImageShowsFullScreenAndHoldsTheBackKey() throws Exception {
		String image = "http://ads.sdk.example/main.png";
		// No server runs in this class, so the image must already be in the SDK's image cache
		// under the hash of its URL.
		cacheImage(image);
		AdlibDialogActivity screen = open(11, nativeAd(1, image), true, 1500);

		assertNotNull(((ImageView) screen.rootLayout.getChildAt(0)).getDrawable());
		assertTrue(isFullScreen(screen));
		assertOpensLanding(screen, 0);
		// The first back press comes before the 1500 given as backSec has passed, so the screen
		// must ignore it.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		// Advancing the paused main looper by the same 1500 ends the hold, so the second press
		// finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void rtbVideoPlaysFromTheCacheAndTheCloseButtonCloses() throws Exception {
		// The config's context is set first, as cacheImage does, before getCacheFilePath builds
		// the path from it.
		AdlibConfig.getInstance().context = RuntimeEnvironment.getApplication();
		String video = "http://ads.sdk.example/main.mp4";
		File cached = new File(NativeAdLoader2.getCacheFilePath(video));
		cached.getParentFile().mkdirs();
		// An empty file at the cache path is enough for the screen to play the video from the
		// cache.
		cached.createNewFile();
		AdlibDialogActivity screen = open(41, nativeAd(2, video), false, 0);

		// The VideoView's path must be the cached file, not the http URL of the ad.
		assertEquals(cached.getPath(), shadowOf((VideoView) screen.rootLayout.getChildAt(0)).getVideoPath());
		assertFalse(isFullScreen(screen));
		assertOpensLanding(screen, 0);
		// Child 1, added after the video, is the close button; one click finishes the screen.
		screen.rootLayout.getChildAt(1).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void exchangeAdShowsInTheExchangeView() throws Exception {
		String image = "http://ads.sdk.example/exad.png";
		cacheImage(image);
		// Built in the same shape as the data of an exchange answer from
		// InterstitialAds.exchange().
		JSONObject ad = new JSONObject().put("img", image).put("bgcolor", "#ffffff").put("clk", InterstitialAds.LANDING);
		AdlibDialogActivity screen = open(21, ad, false, 0);

		AdlibImageAdView view = (AdlibImageAdView) screen.rootLayout.getChildAt(0);
		// The image view loads its picture off the test thread; idleUntil runs the main looper
		// until loaded turns true or 15 s pass.
		assertTrue(idleUntil(() -> view.loaded));
		assertOpensLanding(screen, 0);
	}

	@Test
	public void dravibexAdPlaysItsPackageAndActsOnItsButtonsAndContent() throws Exception {
		// The rule maps each button index to an action: idx01 runs action 05 with the landing URL,
		// idx02 runs action 01 with no value.
		JSONObject rule = new JSONObject().put("idx01", new JSONObject().put("action_no", "05").put("action_value", InterstitialAds.LANDING))
				.put("idx02", new JSONObject().put("action_no", "01").put("action_value", ""));
		// readyDravibex creates empty engine, package and library files, so the view finds
		// everything it checks for.
		JSONObject data = new JSONObject().put("pak_path", readyDravibex()).put("ad", new JSONObject().put("picky", "p=1").put("rule", rule));
		AdlibDialogActivity screen = open(31, data, true, 0);
		AdlibDravibexBannerView view = screen.dravibexView;
		// Idling lets the package's "ready" answer reach the view before the layout is inspected.
		shadowOf(Looper.getMainLooper()).idle();

		// Attached with the button overlay on top, and the package answered "ready".
		assertSame(view.touchAdView, view.contentLayout.getChildAt(0));
		assertSame(view.dravibexView, view.contentLayout.getChildAt(1));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.touchAdView.getLayoutParams().width);
		// The screen adds nothing over the 3D view's own buttons.
		assertEquals(1, screen.rootLayout.getChildCount());

		// The content's landing and its rule's buttons: 05 opens the page, 01 closes.
		EngineNotifyListener engine = new EngineNotifyListener(view);
		// directLanding opens the URL it carries, not the one in the rule.
		engine.onNotify("directLanding", "http://landing.example/direct");
		assertEquals("http://landing.example/direct", shadowOf(screen).getNextStartedActivity().getDataString());
		// The "actn" value is a button index: "01" selects idx01, whose action 05 opens its
		// action_value, the landing page.
		engine.onNotify("actn", "01");
		assertEquals(InterstitialAds.LANDING, shadowOf(screen).getNextStartedActivity().getDataString());
		// The buttons show 3.2 s after "ready"; the close button is the top right one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
		// A point 20 px from the right edge and 15 px from the top lands on the top right button.
		int x = view.dravibexView.getWidth() - 20;
		view.dravibexView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 15, 0));
		// The down event alone does not close; only the matching up completes the press.
		assertFalse(screen.isFinishing());
		view.dravibexView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 15, 0));
		// Idling runs the work the up event posted, after which the screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// The first screen has finished, so a new one is opened for the next action.
		screen = open(31, data, true, 0);
		// "02" selects idx02, whose action 01 closes the screen.
		new EngineNotifyListener(screen.dravibexView).onNotify("actn", "02");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// Without the engine the view force-closes the screen.
		new File(screen.getFilesDir(), "tridadrra1127/libtridadrra1127.so").delete();
		// The library is deleted before opening, so the view's engine check fails when it starts.
		screen = open(31, data, true, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
