/*
 * Runs DynamicAdLoader, which requests one ad from the config's dynamic_url and builds a view
 * showing its image, background colour and click target. The result reaches the test two ways: as
 * a message on the loader's handler, which the test swaps for one that copies each message, and as
 * calls on an AdlibAdListener that logs "received" or "failed". Passing null to load makes the
 * loader build an AdlibDynamicView and send it as the message object; passing an AdlibImageAdView
 * makes it fill that view instead. A last test loads before the SDK config exists and checks that
 * the loader waits on the main looper before answering.
 */
package com.rentanix.adlib.platform.dynamic;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.nativead.AdTestKit.putImages;
import static com.rentanix.adlib.nativead.AdTestKit.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import adserver.AdServerRule;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DynamicAdLoaderTest {
	private static final String CONFIG = "{\"dynamic_url\": \"http://ads.sdk.example/ad/dynamic\"}";

	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Message> messages = new ArrayList<Message>();
	private final List<String> events = new ArrayList<String>();
	private final AdlibAdListener listener = new AdlibAdListener() {
		@Override
		public void onReceiveAd() {
			events.add("received");
		}

		@Override
		public void onFailedToReceiveAd() {
			events.add("failed");
		}
	};

	private DynamicAdLoader loader(AdlibManagerCore core) throws Exception {
		// The loader fetches this image before it treats the view as loaded.
		putImages(server, "cdn.example/d.png");
		// The served answer uses result "0" with the image, background colour and click URL the
		// tests check.
		server.put("ads.sdk.example/ad/dynamic", "{\"result\": \"0\", \"data\": {\"img\": \"http://cdn.example/d.png\","
				+ " \"bgcolor\": \"#336699\", \"clk\": \"http://cdn.example/d\"}}");
		DynamicAdLoader loader = new DynamicAdLoader(context, core, 2, 320, 50);
		// Replacing the handler field routes every result message into the messages list.
		loader.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Android recycles a Message once handleMessage returns, so a copy is kept instead
				// of msg itself.
				messages.add(Message.obtain(msg));
			}
		};
		return loader;
	}

	@Test
	public void dynamicViewIsHandedOnOnceItsImageShows() throws Exception {
		loader(startSdk(server, context, "D1", CONFIG)).load(null, listener);

		assertTrue(idleUntil(() -> !messages.isEmpty()));
		// what 1 marks success, and obj carries the finished view.
		assertEquals(1, messages.get(0).what);
		AdlibDynamicView view = (AdlibDynamicView) messages.get(0).obj;
		assertTrue(view.loaded);
		// The colour "#336699" has no alpha, so it parses to the opaque ARGB value 0xff336699.
		assertEquals(0xff336699, ((ColorDrawable) view.getBackground()).getColor());
		view.performClick();
		// Clicking starts an activity from the application context with the clk URL as its data.
		assertEquals("http://cdn.example/d", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void imageViewIsFilledAndItsListenerHears() throws Exception {
		AdlibImageAdView view = new AdlibImageAdView(context);
		loader(startSdk(server, context, "D2", CONFIG)).load(view, listener);

		assertTrue(idleUntil(() -> view.loaded));
		// The listener hears onReceiveAd only after 500 ms of main-looper time, so the looper is
		// advanced before events is checked.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("[received]", events.toString());
		assertEquals(0xff336699, ((ColorDrawable) view.getBackground()).getColor());
	}

	@Test
	public void failedRequestIsSentAsMinusOne() throws Exception {
		// Nothing is served at /ad/none, so the request fails, the message has what -1 and the
		// listener hears "failed".
		loader(startSdk(server, context, "D3", "{\"dynamic_url\": \"http://ads.sdk.example/ad/none\"}")).load(null, listener);

		assertTrue(idleUntil(() -> !messages.isEmpty()));
		assertEquals(-1, messages.get(0).what);
		assertEquals("[failed]", events.toString());
	}

	@Test
	public void configNotYetLoadedIsWaitedFor500ms() throws Exception {
		server.put("ads.sdk.example/config/D4", CONFIG);
		// The core is built but onCreate has not run yet, so load below starts before any config
		// exists.
		AdlibManagerCore core = new AdlibManagerCore("D4", null, null);
		loader(core).load(null, listener);
		core.onCreate(context);
		assertTrue(idleUntil(() -> AdPlatform.getInstance().isConfigInitialized(context, "D4")));
		// Even after the config is initialized, no message arrives until 500 ms of main-looper
		// time have passed.
		assertTrue(messages.isEmpty());

		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(idleUntil(() -> !messages.isEmpty()));
		assertEquals(1, messages.get(0).what);
	}
}
