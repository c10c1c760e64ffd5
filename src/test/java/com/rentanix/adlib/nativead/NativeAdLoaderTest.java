/*
 * Runs the per-instance NativeAdLoader against the local server, with a config whose native_url
 * points at the served ad list for each key. The loader helper starts the SDK, serves the list
 * when one is given, and sets mediaKey and adListener directly on a new loader. The tests cover a
 * banner request that reports only the first ad and then fetches its images, and a video banner
 * that is withheld until its thumb video is cached at the expected length. They also cover a
 * native inventory request that reports a count and then one event per entry, and the error cases
 * shared with the other loaders through AdTestKit.
 */
package com.rentanix.adlib.nativead;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.nativead.AdTestKit.adList;
import static com.rentanix.adlib.nativead.AdTestKit.imageAd;
import static com.rentanix.adlib.nativead.AdTestKit.putImages;
import static com.rentanix.adlib.nativead.AdTestKit.startSdk;
import static com.rentanix.adlib.nativead.AdTestKit.videoAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import adserver.AdServerRule;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.AdTestKit.Recorder;
import com.rentanix.adlib.platform.AdPlatform;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();

	/**
	 * A null adList leaves the ad URL unserved, which the error test relies on.
	 */
	private NativeAdLoader loader(String key, String adList) throws Exception {
		startSdk(server, context, key, "{\"native_url\": \"http://ads.sdk.example/ad/" + key + "\"}");
		if (adList != null) {
			server.put("ads.sdk.example/ad/" + key, adList);
		}
		NativeAdLoader loader = new NativeAdLoader(context);
		loader.mediaKey = key;
		loader.adListener = recorder;
		return loader;
	}

	private void awaitEvents(int count) throws Exception {
		// Uses at least count, not exactly count, because later callbacks may already have arrived
		// when the check runs.
		assertTrue(idleUntil(() -> recorder.events.size() >= count));
	}

	@Test
	public void bannerRequestReportsTheFirstAdAndFetchesItsImages() throws Exception {
		putImages(server, "cdn.example/b1-icon.png", "cdn.example/b1-main.png");
		// Two ads are served, but the banner request reports only the first, b1.
		loader("B1", adList(imageAd("b1"), imageAd("b2"))).requestDefaultAd();

		awaitEvents(1);
		assertEquals("[ad:b1]", recorder.events.toString());
		assertTrue(idleUntil(() -> AdPlatform.getInstance().hasCachedImage("http://cdn.example/b1-icon.png")
				&& AdPlatform.getInstance().hasCachedImage("http://cdn.example/b1-main.png")));
	}

	@Test
	public void videoBannerIsReportedOnlyOnceItsThumbVideoIsCached() throws Exception {
		server.put("cdn.example/v1.mp4", "12345");
		NativeAdLoader loader = loader("V1", adList(videoAd("v1", 5)));
		// The first request fails with error 200 because the thumb video is not cached yet; the
		// request also starts that download of the 5-byte file served above.
		loader.requestAd(2, 2);
		awaitEvents(1);
		assertEquals("error:200", recorder.events.get(0));

		// The served body "12345" is 5 bytes, matching the ad's length of 5, so only a complete
		// download counts as valid.
		assertTrue(idleUntil(() -> NativeAdLoader2.getValidCacheFile("http://cdn.example/v1.mp4", 5) != null));
		loader.requestAd(2, 2);
		awaitEvents(2);
		assertEquals("ad:v1", recorder.events.get(1));
		// The length is optional: without it any cached size will do.
		loader("V2", adList(videoAd("v1", 5).replace(", \"length\": 5", ""))).requestAd(2, 2);
		awaitEvents(3);
		assertEquals("ad:v1", recorder.events.get(2));
	}

	@Test
	public void nativeInventoryReportsCachedAdsAndFetchesTheRest() throws Exception {
		putImages(server, "cdn.example/n1-icon.png", "cdn.example/n1-main.png",
				"cdn.example/n2-icon.png", "cdn.example/n2-main.png");
		// Four entries: two image ads, an unknown type 7, and a video ad with no length whose
		// thumb is never served.
		NativeAdLoader loader = loader("N1", adList(imageAd("n1"), imageAd("n2"), "{\"type\": 7}",
				videoAd("n3", 0).replace(", \"length\": 0", "")));
		// Caching n1's images before the request makes n1 the only entry ready at once.
		AdPlatform.getInstance().downloadImage("http://cdn.example/n1-icon.png", null, context);
		AdPlatform.getInstance().downloadImage("http://cdn.example/n1-main.png", null, context);
		assertTrue(idleUntil(() -> AdPlatform.getInstance().hasCachedImage("http://cdn.example/n1-main.png")
				&& AdPlatform.getInstance().hasCachedImage("http://cdn.example/n1-icon.png")));

		loader.requestAdOfType(AdlibConfig.ContentType.IMAGE);
		awaitEvents(5);
		// The count includes all four entries, even the unknown type; n1 is reported, and n2, the
		// type 7 entry and the video ad each fail.
		assertEquals("[count:4, native:n1, failed, failed, failed]", recorder.events.toString());
		// n2 was reported as failed, but its images are still fetched afterwards.
		assertTrue(idleUntil(() -> AdPlatform.getInstance().hasCachedImage("http://cdn.example/n2-main.png")));
	}

	@Test
	public void errorsAreReportedAndKeptForTheirInterval() throws Exception {
		NativeAdLoader loader = loader("E", null);
		// For a key whose SDK instance was never loaded, error 0 is reported at once, with no
		// looper idling.
		loader.mediaKey = "NOT-LOADED";
		loader.requestDefaultAd();
		assertEquals("[error:0]", recorder.events.toString());
		recorder.events.clear();
		// The shared check reissues the request under each key that AdTestKit sets up for the
		// native_url error cases.
		AdTestKit.assertErrors(server, context, "native_url", recorder, key -> {
			loader.mediaKey = key;
			loader.requestDefaultAd();
		});
	}
}
