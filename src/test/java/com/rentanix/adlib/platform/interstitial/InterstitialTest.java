/*
 * Runs interstitial source selection: InterstitialAdManager for preloading and InterstitialRequest
 * for showing. start serves a config whose native, demo, exchange, rtb and 3D URLs all live under
 * /key/, with an interstitial_order of mode codes. In these tests 11 pairs with the native URL, 21
 * with the exchange, 31 with the 3D list and 41 with rtb. Results arrive on a main-looper Handler
 * as [what, obj] pairs. For a preload, what 1 carries JSON with adMode, adData and adDate, and
 * what -1 means no source was ready. For a show, obj is a sender string and the Activity started
 * from the caller holds the ad in its extras.
 */
package com.rentanix.adlib.platform.interstitial;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.InterstitialAds.cacheImage;
import static com.rentanix.adlib.InterstitialAds.dravibexList;
import static com.rentanix.adlib.InterstitialAds.exchange;
import static com.rentanix.adlib.InterstitialAds.list;
import static com.rentanix.adlib.InterstitialAds.nativeAd;
import static com.rentanix.adlib.InterstitialAds.readyDravibex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerRule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.InterstitialAds;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Each entry is {what, obj}, copied out of the Message because the looper recycles it after
	 * handling.
	 */
	private final List<Object[]> received = new ArrayList<Object[]>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			received.add(new Object[] {msg.what, msg.obj});
		}
	};

	/** Starts the SDK for key; its config names every source's URL under /key/ and the order. */
	private AdlibManagerCore start(String key, String... order) throws Exception {
		String base = "http://ads.sdk.example/" + key;
		// A JSONArray of the order strings is what the SDK reads as interstitial_order, so the
		// varargs set the order each test checks.
		server.put("ads.sdk.example/config/" + key, new JSONObject().put("native_url", base + "/native")
				.put("native_demo_url", base + "/native_demo").put("dynamic_url", base + "/exad")
				.put("rtb_url", base + "/rtb").put("dravibex_url", base + "/3d").put("dravibex_demo_url", base + "/3d_demo")
				.put("interstitial_order", new JSONArray(Arrays.asList(order))).toString());
		AdlibManagerCore core = new AdlibManagerCore(key, null, null);
		core.onCreate(context);
		// Blocks until the SDK has parsed the served config, so every manager or request built
		// from this core sees the URLs and order.
		assertTrue(idleUntil(() -> AdPlatform.getInstance().isConfigInitialized(context, key)));
		return core;
	}

	/** Serves a ready ad at key's 3D, exchange, native and native demo URLs (no 3D demo). */
	private void serveReadyAds(String key) throws Exception {
		readyDravibex();
		String base = "ads.sdk.example/" + key;
		String image = "http://" + base + "/main.png";
		// Pre-caching the image makes image ads at these URLs ready; the 3D demo URL is left
		// unserved.
		cacheImage(image);
		server.put(base + "/3d", dravibexList());
		server.put(base + "/exad", exchange(image));
		server.put(base + "/native", list(nativeAd(1, image)));
		server.put(base + "/native_demo", list(nativeAd(1, image)));
	}

	/** Preloads; returns the what=1 message's JSON, or null for what=-1. */
	private JSONObject preload(InterstitialAdManager manager) throws Exception {
		// Clearing first makes received.get(0) the answer to this preload and not one left from an
		// earlier call.
		received.clear();
		manager.start(handler);
		assertTrue(idleUntil(() -> !received.isEmpty()));
		// what is stored boxed in the Object array, so it is cast to Integer before the
		// comparison.
		return (Integer) received.get(0)[0] == 1 ? (JSONObject) received.get(0)[1] : null;
	}

	/** Shows an interstitial from activity; checks what=1 and returns the screen's Intent. */
	private Intent show(Activity activity, InterstitialRequest request, String sender) throws Exception {
		received.clear();
		request.start(handler, true, true);
		assertTrue(idleUntil(() -> !received.isEmpty()));
		assertEquals(1, received.get(0)[0]);
		assertEquals(sender, received.get(0)[1]);
		// Returns null if the request opened no screen; callers read extras from it straight away.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void preloadSendsTheFirstSourceWithAReadyAd() throws Exception {
		AdlibManagerCore core = start("PRE", "11", "21");
		String image = "http://ads.sdk.example/PRE/main.png";
		server.put("ads.sdk.example/PRE/native", list(nativeAd(1, image)));
		server.put("ads.sdk.example/PRE/exad", exchange(image));

		// The native ad's image is not cached, so it is passed over for the exchange ad.
		JSONObject result = preload(new InterstitialAdManager(context, core, false));
		assertEquals(21, result.getInt("adMode"));
		assertEquals(InterstitialAds.LANDING, result.getJSONObject("adData").getString("clk"));
		// adDate is stamped when the ad is picked, so it must be positive.
		assertTrue(result.getLong("adDate") > 0);

		cacheImage(image);
		// With the image cached, the native source, first in the order, now wins.
		result = preload(new InterstitialAdManager(context, core, false));
		assertEquals(11, result.getInt("adMode"));
		assertEquals(image, result.getJSONObject("adData").getJSONObject("contents").getString("main"));
	}

	@Test
	public void videoAdsAreReadyOnceTheSdkCachedTheirThumbAndTheScreenPlaysIt() throws Exception {
		// Gives every data source an empty MediaInfo, so the screen's VideoView can be given the
		// cached thumb and start playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs once for the native source (11) and once for rtb (41), each under its own key.
		for (String[] source : new String[][] {{"11", "native"}, {"41", "rtb"}}) {
			String key = "V" + source[0], base = "ads.sdk.example/" + key + "/", thumb = "http://" + base + "thumb.mp4";
			AdlibManagerCore core = start(key, source[0]);
			JSONObject ad = nativeAd(2, "http://" + base + "main.mp4");
			// The thumb's length 4 matches the 4-byte body "MP4!" served for it.
			ad.getJSONObject("contents").put("thumb", thumb).put("length", 4);
			server.put(base + source[1], list(ad));
			server.put(base + "thumb.mp4", "MP4!");

			// The first answer starts the thumb's download; once it is cached the ad is ready.
			assertNull(preload(new InterstitialAdManager(context, core, false)));
			assertTrue(idleUntil(() -> NativeAdLoader2.getValidCacheFile(thumb, 4) != null));
			assertEquals(Integer.parseInt(source[0]), preload(new InterstitialAdManager(context, core, false)).getInt("adMode"));

			Intent intent = show(activity, new InterstitialRequest(activity, core, false), "ADLIBr");
			AdlibDialogActivity screen = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
			ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			VideoView video = (VideoView) root.getChildAt(0);
			// The screen plays the cached thumb file, so its path must equal the one
			// getValidCacheFile returns.
			assertEquals(NativeAdLoader2.getValidCacheFile(thumb, 4), shadowOf(video).getVideoPath());
			assertTrue(video.isPlaying());
		}
	}

	@Test
	public void fullAdOnlyDrops3DAndTestModeUsesItsFixedOrder() throws Exception {
		AdlibManagerCore core = start("ORDER", "31", "21");
		serveReadyAds("ORDER");

		// Order 31 then 21 with every source ready: 31 wins, and its pak_path names a real file on
		// disk.
		JSONObject result = preload(new InterstitialAdManager(context, core, false));
		assertEquals(31, result.getInt("adMode"));
		assertTrue(new File(result.getJSONObject("adData").getString("pak_path")).isFile());
		// With the third argument true the 3D source is dropped, so 21 is next in line.
		assertEquals(21, preload(new InterstitialAdManager(context, core, true)).getInt("adMode"));

		// Test mode asks the demo URLs, 31 (none served) then 11, whatever the config's order says.
		core.setAdlibTestMode(true);
		// The 3D demo URL is unserved, so 11 from the native demo URL wins even though 11 is not
		// in the config's order.
		assertEquals(11, preload(new InterstitialAdManager(context, core, false)).getInt("adMode"));
	}

	@Test
	public void everySourceFailingSendsMinusOne() throws Exception {
		// No ad URL is served for NONE, so every source in the order fails.
		AdlibManagerCore core = start("NONE", "11", "21", "31", "41");
		assertNull(preload(new InterstitialAdManager(context, core, false)));
		assertEquals("ADLIBr", received.get(0)[1]);

		received.clear();
		// A request that never finds an ad still answers, with what -1 and "HOUSE" as the sender.
		new InterstitialRequest(context, core, true).start(handler, false, false);
		assertTrue(idleUntil(() -> !received.isEmpty()));
		assertEquals(-1, received.get(0)[0]);
		assertEquals("HOUSE", received.get(0)[1]);
	}

	@Test
	public void showingOpensTheScreenWithTheAd() throws Exception {
		AdlibManagerCore core = start("SHOW", "31", "11");
		serveReadyAds("SHOW");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Order 31 then 11 with all served, so the screen opens with the 3D ad.
		Intent intent = show(activity, new InterstitialRequest(activity, core, false), "ADLIBr");
		assertEquals(AdlibDialogActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(31, intent.getIntExtra("adMode", 0));
		assertTrue(new JSONObject(intent.getStringExtra("data")).has("pak_path"));
		// The full-screen flag is set, and no backSec extra is added.
		assertTrue(intent.getBooleanExtra("isFull", false));
		assertFalse(intent.hasExtra("backSec"));

		// With an expiry time the 3D ad is skipped: the native ad opens and the screen shows it.
		intent = show(activity, new InterstitialRequest(activity, core, 60000L, true), "HOUSE");
		assertEquals(11, intent.getIntExtra("adMode", 0));
		assertEquals(60000L, intent.getLongExtra("expTime", 0));
		AdlibDialogActivity screen = Robolectric.buildActivity(AdlibDialogActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The native ad's image was cached by serveReadyAds, so the screen's first child shows it
		// at once.
		assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());

		// A stopped core shows nothing and tells nobody.
		core.onDestroy(context);
		received.clear();
		InterstitialRequest request = new InterstitialRequest(activity, core, false);
		request.start(handler, true, true);
		// Waits on the request's own loading flag, since no message will arrive to wait on.
		assertTrue(idleUntil(() -> !request.loading));
		assertTrue(received.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
