/*
 * Runs RtbAdLoader against the rtb_url from a served config. One test loads a single image ad and
 * checks that the listener gets it both as an event and as raw JSON that
 * NativeAdLoader2.parseNativeAd can read. The other runs the shared AdTestKit error cases for
 * rtb_url through the same loader.
 */
package com.rentanix.adlib.rtb;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.nativead.AdTestKit.adList;
import static com.rentanix.adlib.nativead.AdTestKit.imageAd;
import static com.rentanix.adlib.nativead.AdTestKit.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import adserver.AdServerRule;

import com.rentanix.adlib.nativead.AdTestKit;
import com.rentanix.adlib.nativead.AdTestKit.Recorder;
import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtbAdLoaderTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();
	/**
	 * Built at field setup with the application context; each test sets its listener and mediaKey
	 * before loading.
	 */
	private final RtbAdLoader loader = new RtbAdLoader(context);

	@Test
	public void rtbAdReachesTheListener() throws Exception {
		startSdk(server, context, "T1", "{\"rtb_url\": \"http://ads.sdk.example/ad/rtb\"}");
		server.put("ads.sdk.example/ad/rtb", adList(imageAd("t1")));
		loader.listener = recorder;
		// The mediaKey must match the key passed to startSdk, so the loader finds the config that
		// holds rtb_url.
		loader.mediaKey = "T1";
		loader.loadAd();

		assertTrue(idleUntil(() -> !recorder.events.isEmpty()));
		assertEquals("[ad:t1]", recorder.events.toString());
		// recorder.ads keeps the JSON each ad arrived with, so it can be parsed again here and its
		// main image checked.
		AdlibNativeBannerI ad = (AdlibNativeBannerI) NativeAdLoader2.parseNativeAd(recorder.ads.get(0));
		assertEquals("http://cdn.example/t1-main.png", ad.mainImageUrl);
	}

	@Test
	public void rtbErrors() throws Exception {
		loader.listener = recorder;
		// For each key the shared check prepares, it points the loader at that key and loads
		// again.
		AdTestKit.assertErrors(server, context, "rtb_url", recorder, key -> {
			loader.mediaKey = key;
			loader.loadAd();
		});
	}
}
