/*
 * Runs DravibexAdController loading and playing a 3D ad. setUp fakes an arm64 device with ample
 * disk space and GL ES 2. It creates empty engine library and engine zip files plus a 4-byte pak
 * where the controller looks for them, and serves the K3D config, a one-ad list and the impression
 * URL. Listener callbacks are recorded by name in heard, and the helpers load an ad type and then
 * wait either for "STARTED" or for the first event and the end of the loader's request. The tests
 * cover the impression and view reports, the effect of engine actions and error codes, and each
 * way a load is refused or fails with its own error name.
 */
package kr.dravibex;

import static adserver.AdServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adserver.AdServerRule;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.dravibex.view.ViewDravibexOldTest;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import kr.dravibex.AdEnums.AdEventType;
import kr.dravibex.AdEnums.AdStatus;
import kr.dravibex.AdEnums.AdType;

@RunWith(RobolectricTestRunner.class)
public class DravibexAdControllerTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	/**
	 * The ad's length 4 matches the 4-byte pak written in setUp, and its rule maps idx01 to idx05
	 * to the action numbers the engine notifications use.
	 */
	static final String AD = "{\"contents\": {\"length\": 4, \"main\": \"http://cdn.example/pak/55_main.pak\"}, \"cg_time\": 1,"
			+ " \"imp\": \"http://ads.sdk.example/imp\", \"view\": \"http://ads.sdk.example/view?s={START}&e={END}&d={DURATION}\","
			+ " \"interaction\": \"http://ads.sdk.example/itr?a={IDX03}&b={IDX04}&c={IDX10}\", \"expand\": \"http://ads.sdk.example/expand\","
			+ " \"rule\": {\"idx01\": {\"action_no\": \"01\", \"action_value\": \"\"},"
			+ " \"idx02\": {\"action_no\": \"05\", \"action_value\": \"http://landing.example/\"},"
			+ " \"idx03\": {\"action_no\": \"07\", \"action_value\": \"\"}, \"idx04\": {\"action_no\": \"11\", \"action_value\": \"coupon\"},"
			+ " \"idx05\": {\"action_no\": \"03\", \"action_value\": \"0212345678\"}}}";

	/**
	 * Synchronized because listener callbacks add to it while the polling checks read it.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;
	private DravibexAdController host;
	private File engineZip, pak;

	private final AdEventListener listener = new AdEventListener() {
		public void onReceivedInteraction(String interaction) { heard.add("interaction:" + interaction); }
		public void onReceiveAd() { heard.add("ad"); }
		public void onFailedToReceiveAd(AdError error) { heard.add(error.name()); }
		public void onReceiveEvent(AdEventType event) { heard.add(event.name()); }
		public void onChangeStatus(AdStatus status) { heard.add(status.name()); }
	};

	@Before
	public void setUp() throws Exception {
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		// Registers equal total, free and available block counts, so the disk-space check passes
		// until a test lowers them.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
		ViewDravibexOldTest.setGlEs2(activity);
		// An empty anonymous subclass is enough to drive the controller from the test.
		host = new DravibexAdController(activity) {};

		// Empty files are enough: the load checks only that the library and the engine zip exist.
		File library = new File(activity.getFilesDir(), "tridadrra1127/libtridadrra1127.so");
		library.getParentFile().mkdirs();
		library.createNewFile();
		engineZip = new File(AdPlatform.getDravibexDirectory(activity) + "/engines/1127.zip");
		engineZip.getParentFile().mkdirs();
		engineZip.createNewFile();
		// The pak sits under inters/55, matching the 55 in the ad's main URL, so no download is
		// needed until a test deletes it.
		pak = new File(AdPlatform.getDravibexDirectory(activity) + "/inters/55/main.pak");
		pak.getParentFile().mkdirs();
		Files.write(pak.toPath(), "3D!!".getBytes());
		server.put("ads.sdk.example/config/K3D", "{\"dravibex_url\": \"http://ads.sdk.example/3d\"}");
		server.put("ads.sdk.example/3d", "{\"result\": \"0\", \"data\": {\"interval\": 60, \"ads\": [" + AD + "]}}");
		server.put("ads.sdk.example/imp", "ok");
	}

	private void load(AdType type) {
		heard.clear();
		host.setAdListener(listener);
		host.loadAd("K3D", type);
	}

	private void play() throws Exception {
		load(AdType.INTERSTITIAL);
		assertTrue(idleUntil(() -> heard.contains("STARTED")));
	}

	private String failure(AdType type) throws Exception {
		load(type);
		assertTrue(idleUntil(() -> !heard.isEmpty()));
		// The next load waits for this one's ad request to end, as the loader runs one at a time.
		assertTrue(idleUntil(() -> host.engineLoader == null || !host.engineLoader.loading));
		return heard.get(0);
	}

	@Test
	public void showsA3DAdAndReportsItsView() throws Exception {
		play();
		assertEquals(List.of("ad", "STARTED"), heard);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(host.dravibexView, content.findViewWithTag("DravibexView"));
		assertTrue(server.requested("GET http://ads.sdk.example/imp"));
		// The view report must have 14-digit START and END values and a DURATION of 1 filled into
		// its template.
		assertTrue(server.requested("GET http://ads.sdk.example/view\\?s=\\d{14}&e=\\d{14}&d=1"));
	}

	@Test
	public void actsOnButtonsAndEngineActions() throws Exception {
		play();
		DravibexLayout layout = host.dravibexView;
		NotifyAdapter renderer = new NotifyAdapter(layout);
		layout.onError(1);
		// Error code 1 from the layout makes the renderer receive a replay command.
		assertTrue(NotifyAdapterTest.rendererGot("Replay="));
		boolean soundOff = layout.soundOff;
		layout.onError(2);
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("TriD");
		// Error code 2 flips the sound setting, and the log shows the new state, the opposite of
		// soundOff before the call.
		assertEquals("sound=" + (soundOff ? "on" : "off"), told.get(told.size() - 1).msg);

		renderer.onNotify("actn", "02");
		// Action 02 opens idx02's action_value as the landing page.
		assertEquals("http://landing.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		renderer.onNotify("actn", "03");
		renderer.onNotify("actn", "04");
		renderer.onNotify("actn", "05");
		// Action 05 carries idx05's number, and the controller dials it as a tel: URI.
		assertEquals("tel:0212345678", shadowOf(activity).getNextStartedActivity().getDataString());
		renderer.onNotify("expend", "start");
		renderer.onNotify("actn", "01");
		// Over this run the listener hears, in order, the click, idx04's coupon interaction,
		// CLEARED and TERMINATED, ending with action 01.
		assertEquals(List.of("ad", "STARTED", "CLICKED", "interaction:coupon", "CLEARED", "TERMINATED"), heard);
		assertTrue(server.requested("GET http://ads.sdk.example/expand"));
		// The interaction report fills its IDX03, IDX04 and IDX10 placeholders with 1, 1 and 0.
		assertTrue(server.requested("GET http://ads.sdk.example/itr\\?a=1&b=1&c=0"));

		play();
		host.dravibexView.onError(0);
		// Error code 0 closes the ad: CLOSED then TERMINATED.
		assertEquals(List.of("ad", "STARTED", "CLOSED", "TERMINATED"), heard);
		play();
		new NotifyAdapter(host.dravibexView).onNotify("actn", "close");
		// A "close" action ends the ad as CLEARED, not CLOSED.
		assertEquals(List.of("ad", "STARTED", "CLEARED", "TERMINATED"), heard);
	}

	@Test
	public void refusesOrFailsLoadsWithTheirError() throws Exception {
		// An x86_64-only device is refused before any request.
		ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
		assertEquals("DRAVIBEX_NOT_SUPPORT_PROCESSOR", failure(AdType.INTERSTITIAL));
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		// SDK_INT 10 with an armeabi-v7a CPU_ABI fails the OS version check; the finally block
		// restores SDK_INT for the rest of the test.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
		try {
			assertEquals("DRAVIBEX_NOT_SUPPORT_OS_VERSION", failure(AdType.INTERSTITIAL));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// Free space drops to a quarter of the total, which the load rejects as too little.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 25000, 25000);
		assertEquals("DRAVIBEX_NO_DISK_SPACE", failure(AdType.INTERSTITIAL));
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);

		// A null ad type is refused with its own error.
		assertEquals("DRAVIBEX_NO_TYPE", failure(null));
		engineZip.delete();
		// Both a missing engine zip and a missing engine library give the same DRAVIBEX_NO_ENGINE
		// error.
		assertEquals("DRAVIBEX_NO_ENGINE", failure(AdType.INTERSTITIAL));
		engineZip.createNewFile();
		File library = new File(activity.getFilesDir(), "tridadrra1127/libtridadrra1127.so");
		library.delete();
		assertEquals("DRAVIBEX_NO_ENGINE", failure(AdType.INTERSTITIAL));
		library.createNewFile();

		server.put("ads.sdk.example/3d", "{\"result\": \"1\"}");
		// Result "1" from the ad server is reported as NO_AD for a banner load too.
		assertEquals("NO_AD", failure(AdType.BANNER));
		// A result without a package path is one failure, and the controller's "1".
		heard.clear();
		new DravibexLoadListener(host.engineLoader).onReceive(new JSONObject());
		assertEquals(List.of("DRAVIBEX_NO_ENGINE"), heard);
		// An ad entry with only an imp field makes handleAdResponse return "1".
		assertEquals("1", host.handleAdResponse(new JSONObject("{\"ad\": {\"imp\": \"x\"}}")));
		server.put("ads.sdk.example/3d", "{\"result\": \"0\", \"data\": {\"interval\": 60, \"ads\": [" + AD + "]}}");
		pak.delete();
		load(AdType.INTERSTITIAL);
		assertTrue(idleUntil(() -> heard.size() == 2));
		// With the pak deleted the listener hears DRAVIBEX_NO_PAK, then DRAVIBEX_DOWNLOAD_ERROR
		// because the pak URL is not served.
		assertEquals(List.of("DRAVIBEX_NO_PAK", "DRAVIBEX_DOWNLOAD_ERROR"), heard);

		server.stop();
		// With the server stopped, the request cannot connect and fails as NETWORK_ERROR.
		assertEquals("NETWORK_ERROR", failure(AdType.INTERSTITIAL));
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The proxy port points at a loopback socket that never answers, so the request
			// connects but gets no reply.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			load(AdType.INTERSTITIAL);
			// Advancing the main looper by 1500 ms passes the load's timeout, so the only event
			// heard is NETWORK_TIMEOUT_ERROR.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals(List.of("NETWORK_TIMEOUT_ERROR"), heard);
		}
	}
}
