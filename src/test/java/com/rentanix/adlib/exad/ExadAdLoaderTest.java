package com.rentanix.adlib.exad;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.nativead.AdTestKit.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import adserver.AdServerRule;

import com.rentanix.adlib.nativead.AdTestKit;
import com.rentanix.adlib.nativead.AdTestKit.Recorder;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExadAdLoaderTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private final Recorder recorder = new Recorder();
	/**
	 * JUnit makes a new test instance per test, so each test gets its own loader and recorder.
	 */
	private final ExadAdLoader loader = new ExadAdLoader(context);

	@Test
	public void exchangeAdReachesTheListener() throws Exception {
		startSdk(server, context, "X1", "{\"dynamic_url\": \"http://ads.sdk.example/ad/dynamic\"}");
		server.put("ads.sdk.example/ad/dynamic", "{\"result\": \"0\", \"data\": {\"img\": \"http://cdn.example/x.png\","
				+ " \"bgcolor\": \"#336699\", \"clk\": \"http://cdn.example/x\"}}");
		loader.listener = recorder;
		loader.mediaKey = "X1";
		loader.requestAd(2);
		// Two requests for product 2, the second with a 320 × 480 size.
		loader.requestAd(2, 320, 480);

		assertTrue(idleUntil(() -> recorder.events.size() == 2));
		// The exchange ad has no xid, so Recorder names each event by its img.
		assertEquals("[ad:http://cdn.example/x.png, ad:http://cdn.example/x.png]", recorder.events.toString());
		// requested waits, as idleUntil does, for a logged request line with the size in its
		// query.
		assertTrue(server.requested(".*width=320&height=480.*"));
	}

	@Test
	public void exchangeErrors() throws Exception {
		loader.listener = recorder;
		// assertErrors hands each of its keys to this lambda, which sets it as the media key
		// before requesting.
		AdTestKit.assertErrors(server, context, "dynamic_url", recorder, key -> {
			loader.mediaKey = key;
			loader.requestAd(2);
		});
	}
}
