package com.rentanix.adlib;

import android.content.Context;

import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the interstitial ads as the ad-server stand-in serves them, and their files. */
public final class InterstitialAds {
	/**
	 * The clk of every ad built here, so tests compare the started activity's data with it.
	 */
	public static final String LANDING = "http://landing.example/page";

	/** A native ad of type 1 (image) or 2 (video) whose main creative is at main. */
	public static JSONObject nativeAd(int type, String main) throws Exception {
		// Every creative field points at main, so one cached file serves them all.
		JSONObject contents = new JSONObject().put("icon", main).put("title", "T").put("subtitle", "S")
				.put("desc", "D").put("width", 320).put("height", 480).put("banner", main).put("bgcolor", "#000000")
				.put("main", main).put("thumb", main).put("redirect", 0);
		return new JSONObject().put("type", type).put("imp", "http://ads.sdk.example/imp").put("clk", LANDING)
				.put("time", "http://ads.sdk.example/time").put("show", "http://ads.sdk.example/show")
				.put("contents", contents);
	}

	/** A native, RTB or 3D server answer listing one ad. */
	public static String list(JSONObject ad) throws Exception {
		return new JSONObject().put("result", "0")
				.put("data", new JSONObject().put("interval", 0).put("ads", new JSONArray().put(ad))).toString();
	}

	/** An exchange answer: its data is the ad. */
	public static String exchange(String img) throws Exception {
		return new JSONObject().put("result", "0")
				.put("data", new JSONObject().put("img", img).put("bgcolor", "#ffffff").put("clk", LANDING)).toString();
	}

	/** Puts a real PNG into the SDK's image cache for url, as a finished download leaves it. */
	public static void cacheImage(String url) throws Exception {
		AdlibConfig.getInstance().context = RuntimeEnvironment.getApplication();
		// Named by makeHash(url) under images/, where the SDK looks for a finished download.
		File file = new File(AdlibConfig.getInstance().getCacheDirPath() + "/images/" + AdPlatform.makeHash(url));
		file.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the file exists, so each url is cached
		// once per test.
		Files.copy(Paths.get("src/main/assets/adlib/dravibex_btn_close.png"), file.toPath());
	}

	/** Installs the 3D engine and the package of dravibexList() as downloaded; returns its path. */
	public static String readyDravibex() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdlibConfig.getInstance().context = context;
		String pak = AdPlatform.getDravibexDirectory(context) + "/inters/77/77.pak";
		// Empty files are enough: the engine zip, the package and the engine library only have to
		// exist.
		for (String path : new String[] {AdlibConfig.getInstance().getEnginePath(), pak,
				context.getFilesDir() + "/tridadrra1127/libtridadrra1127.so"}) {
			new File(path).getParentFile().mkdirs();
			// createNewFile leaves an existing file as it is, so calling this twice is harmless.
			new File(path).createNewFile();
		}
		return pak;
	}

	/** A 3D server answer listing the package http://ads.sdk.example/pak/77.pak. */
	public static String dravibexList() throws Exception {
		return list(new JSONObject().put("imp", "http://ads.sdk.example/imp")
				.put("contents", new JSONObject().put("length", 0).put("main", "http://ads.sdk.example/pak/77.pak")));
	}
}
