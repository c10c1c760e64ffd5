package com.rentanix.adlib;

import static adserver.AdServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import adserver.AdServerRule;

import com.rentanix.adlib.platform.AdPlatform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdlibManagerCoreTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();

	private final List<Integer> received = new ArrayList<Integer>();
	/**
	 * The handler runs on the main looper, which idleUntil drives on the test thread, so received
	 * needs no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			received.add(msg.what);
		}
	};

	/** Starts the SDK for the key and returns the message the handler got. */
	private int start(String key) throws Exception {
		received.clear();
		new AdlibManagerCore(key, handler, null).onCreate(context);
		// Fails the test if no message arrives within idleUntil's 15 s.
		assertTrue(idleUntil(() -> !received.isEmpty()));
		return received.get(0);
	}

	@Test
	public void startingForAKeyLoadsItsConfig() throws Exception {
		// Served at the config path for KEY1; the fields checked below come from this JSON.
		server.put("ads.sdk.example/config/KEY1", "{\"engine_url\": \"http://ads.sdk.example/engine/1127.zip\","
				+ " \"wifi_only\": true, \"interstitial_order\": [\"31\", \"11\"]}");

		assertEquals(2, start("KEY1"));
		AdPlatform platform = AdPlatform.getInstance();
		assertTrue(platform.isConfigInitialized(context, "KEY1"));
		assertTrue(platform.udid != null);
		assertEquals("http://ads.sdk.example/engine/1127.zip", platform.adConfig.getEngineUrl());
		assertTrue(platform.adConfig.isWifiOnly());
		// Each call hands out a fresh list, so a caller's removal does not change the config.
		platform.getDravibexInterstitialOrders().remove("31");
		assertEquals("[31, 11]", platform.getDravibexInterstitialOrders().toString());
		assertTrue(AdlibConfig.getInstance().getEnginePath().startsWith(context.getFilesDir().getPath()));
	}

	@Test
	public void startingFailsWithoutConfigOrServer() throws Exception {
		server.put("ads.sdk.example/config/BAD", "not json");
		// NOKEY has no file on the server and BAD has a body that is not JSON; both end in message
		// 1.
		assertEquals(1, start("NOKEY"));
		assertEquals(1, start("BAD"));
		assertFalse(AdPlatform.getInstance().isConfigInitialized(context, "BAD"));

		server.put("ads.sdk.example/config/KEY2", "{}");
		// The proxy still points at the stopped port, so the KEY2 request fails as if the network
		// were down, even though its file exists.
		server.stop();
		assertEquals(1, start("KEY2"));
		assertFalse(AdPlatform.getInstance().isConfigInitialized(context, "KEY2"));
	}

	@Test
	public void aStoppedCoreHearsNoAnswer() throws Exception {
		server.put("ads.sdk.example/config/KEY3", "{}");
		AdlibManagerCore core = new AdlibManagerCore("KEY3", handler, null);
		core.onCreate(context);
		// onDestroy right after onCreate: the config request still finishes, as the wait below
		// shows, but the handler must hear nothing.
		core.onDestroy(context);
		assertTrue(idleUntil(() -> AdPlatform.getInstance().isConfigInitialized(context, "KEY3")));
		// One more idle runs anything posted after the config was saved before checking that no
		// message came.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.isEmpty());
	}
}
