/*
 * Tests the 3D ad path: DravibexLoader asks the server for a package list by product number and
 * downloads the package, and DravibexManager checks and downloads the engine zip and clears old
 * resources. startSdk first loads the config for K4 through AdlibManagerCore, from which the tests
 * take the 3D list URL and the engine settings. setUp releases the manager singleton before each
 * test, so no state from an earlier test carries over. Results from listener callbacks collect in
 * a synchronized list that request() waits on and copies.
 */
package com.rentanix.adlib.dravibex;

import static adserver.AdServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import adserver.AdServerRule;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.Downloader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.dravibex.AdEnums.DownloadResult;
import kr.dravibex.AdEnums.EngineFile;
import kr.dravibex.DravibexAdController;
import kr.dravibex.EngineManager;
import kr.dravibex.EngineManagerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DravibexManagerTest {
	@Rule
	public final AdServerRule server = new AdServerRule();

	/**
	 * One ad whose package is 4 bytes long, matching the 4-byte "3D!!" served at its main URL.
	 */
	static final String ADS = "{\"result\": \"0\", \"data\": {\"interval\": 60, \"ads\": [{\"contents\": {\"length\": 4,"
			+ " \"main\": \"http://cdn.example/pak/55_main.pak\"}, \"imp\": \"http://ads.sdk.example/imp\"}]}}";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because listener callbacks may add to it from threads other than the test
	 * thread.
	 */
	private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());

	/** Loads the key's config from the stand-in server, as AdlibManagerCore does for the controller. */
	private void startSdk(String config) throws Exception {
		server.put("ads.sdk.example/config/K4", config);
		final List<Integer> got = new ArrayList<Integer>();
		new AdlibManagerCore("K4", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		}, null).onCreate(context);
		// Waits for message 2, the loaded config.
		assertTrue(idleUntil(() -> got.contains(2)));
	}

	@Before
	public void setUp() {
		// Clears what the manager singleton holds from a previous test.
		DravibexManager.getInstance().release();
	}

	private List<Object> request(DravibexLoader loader, int prod, int count) throws Exception {
		results.clear();
		loader.loadAd(prod);
		assertTrue(idleUntil(() -> results.size() >= count));
		// A copy, so callbacks arriving later cannot change the list being asserted.
		return new ArrayList<Object>(results);
	}

	private File pak(String dir) {
		// The product's folder name, then 55 and main.pak, the 55 coming from the package URL's
		// file name 55_main.pak.
		return new File(AdPlatform.getDravibexDirectory(context) + "/" + dir + "/55/main.pak");
	}

	@Test
	public void requestsAPackageAndCachesFailures() throws Exception {
		startSdk("{\"dravibex_url\": \"http://ads.sdk.example/3d\"}");
		File engineZip = new File(AdlibConfig.getInstance().getEnginePath());
		engineZip.getParentFile().mkdirs();
		// An empty engine zip at the engine path; the list request goes ahead with it in place.
		engineZip.createNewFile();
		server.put("ads.sdk.example/3d", ADS);
		File served = server.put("cdn.example/pak/55_main.pak", "3D!!");
		DravibexLoader loader = new DravibexLoader(context);
		loader.mediaKey = "K4";
		loader.listener = new AdListener() {
			public void onReceive(JSONObject data) {
				results.add(data.optString("pak_path"));
			}

			public void onResult(int resultCode) {
				results.add(resultCode);
			}
		};

		pak("inters").getParentFile().mkdirs();
		Files.write(pak("inters").toPath(), "3D!!".getBytes());
		// Product 6 is kept under inters; the file there already has the 4 bytes the list gives as
		// length, so the path comes back at once with no 501.
		assertEquals(List.of(pak("inters").getPath()), request(loader, 6, 1));
		// With waitingForDownload set, product 5 first reports 501, then the banner path once the
		// download ends.
		loader.waitingForDownload = true;
		assertEquals(List.of(501, pak("banner").getPath()), request(loader, 5, 2));
		loader.waitingForDownload = false;
		pak("intro").getParentFile().mkdirs();
		Files.write(pak("intro").toPath(), "3D".getBytes());
		// The 2-byte intro file does not match length 4, so 501 is reported and, without
		// waitingForDownload, no path follows.
		assertEquals(List.of(501), request(loader, 7, 1));
		// The download still replaces the intro file with the 4 served bytes.
		assertTrue(idleUntil(() -> pak("intro").length() == 4));
		served.delete();
		// With the served package deleted the download fails: 501, then 509, and nothing is left
		// in section.
		assertEquals(List.of(501, 509), request(loader, 8, 2));
		assertFalse(pak("section").exists());

		server.put("ads.sdk.example/3d", "{\"result\": \"1\"}");
		// A result of "1" means no ad and gives 200.
		assertEquals(List.of(200), request(loader, 1, 1));
		new File(server.getRoot(), "ads.sdk.example/3d").delete();
		// With the list deleted, product 9's request fails and gives 300.
		assertEquals(List.of(300), request(loader, 9, 1));
		server.put("ads.sdk.example/3d", ADS);
		assertEquals(List.of(200), request(loader, 1, 1));
		// Though the server has the list again, products 1 and 9 answer with their earlier 200 and
		// 300.
		assertEquals(List.of(300), request(loader, 9, 1));
		server.put("ads.sdk.example/3d", "{\"result\": \"0\", \"data\": ");
		// A truncated JSON body gives 400 for product 100.
		assertEquals(List.of(400), request(loader, 100, 1));
	}

	@Test
	public void checkEngineKeepsTheEngine() throws Exception {
		File served = new File(server.getRoot(), "cdn.example/engine/1127.zip");
		// Writes an engine zip whose content is sized from LUA_JSON, so the downloaded engine
		// passes the validity check.
		EngineManagerTest.writeEngineZip(served, EngineFile.LUA_JSON.getSize());
		String engineUrl = "http://cdn.example/engine/1127.zip";
		// engine_length equals the served zip's size and wifi_only is on.
		startSdk("{\"engine_url\": \"" + engineUrl + "\", \"engine_length\": " + served.length()
				+ ", \"wifi_only\": true, \"ad_request_type\": 1}");
		DravibexManager manager = DravibexManager.getInstance();
		File engineZip = new File(AdlibConfig.getInstance().getEnginePath());
		List<DownloadResult> downloads = Collections.synchronizedList(new ArrayList<DownloadResult>());

		manager.checkEngine(context, downloads::add);
		// Before any Wi-Fi network is set, checkEngine starts no download of the engine URL.
		assertFalse(Downloader.isDownloading(engineUrl));
		// A connected Wi-Fi network becomes the active one, so downloads may run from here on.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// The host asks its controller for the engine; the started SDK checks it.
		var host = new DravibexAdController(context) {
			void keepEngine() {
				downloadEngine("K4", downloads::add);
			}
		};
		host.keepEngine();
		assertTrue(idleUntil(() -> !downloads.isEmpty()));
		assertEquals(List.of(DownloadResult.SUCCESS), downloads);
		assertTrue(EngineManager.getInstance().isEngineValid(context));
		// The local zip has the served length after the single SUCCESS.
		assertEquals(served.length(), engineZip.length());
		manager.checkEngine(context, downloads::add);
		// With a valid engine in place, checkEngine starts no new download.
		assertFalse(Downloader.isDownloading(engineUrl));

		EngineManager.getInstance().handleUnsupportedEngine(context);
		// handleUnsupportedEngine deletes the zip and the engine no longer counts as valid.
		assertFalse(engineZip.exists());
		assertFalse(EngineManager.getInstance().isEngineValid(context));
		// An engine once marked unsupported gets two downloads; a bad one fails both checks.
		EngineManagerTest.writeEngineZip(served, 7);
		downloads.clear();
		manager.checkEngine(context, downloads::add);
		assertTrue(idleUntil(() -> !downloads.isEmpty()));
		assertEquals(List.of(DownloadResult.ERROR), downloads);
		// Three GETs of the engine URL in all: the successful one above plus the two for the bad
		// zip.
		assertEquals(3, server.requests().stream().filter(line -> line.startsWith("GET " + engineUrl)).count());
	}

	@Test
	public void deleteResourcesClearsContentsOnceAWeek() throws Exception {
		File contents = new File(context.getFilesDir(), "resource/tridcontents/9/main.pak");
		contents.getParentFile().mkdirs();
		contents.createNewFile();
		DravibexManager.getInstance().deleteResources(context);
		// The first call deletes the contents folder.
		assertFalse(contents.exists());

		contents.getParentFile().mkdirs();
		contents.createNewFile();
		DravibexManager.getInstance().deleteResources(context);
		// A second call right after keeps the new file, as the week since the last deletion has
		// not passed.
		assertTrue(contents.exists());
		// Stores a last deletion 8 days back (8 × 86400000 ms), past the week, so the next call
		// deletes again.
		AdPlatform.getInstance().saveRawLong(context, "3D_resouce_delete_date", System.currentTimeMillis() - 8 * 86400000L);
		DravibexManager.getInstance().deleteResources(context);
		assertFalse(contents.exists());
	}
}
