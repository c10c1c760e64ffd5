package com.rentanix.adlib.nativead;

import static adserver.AdServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import adserver.AdServerRule;

import com.rentanix.adlib.AdlibManagerCore;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Test kit of the native, RTB and exchange ad tests: starts the SDK for a key with a config,
 * records what an ad listener hears, builds ad lists and reads the stand-in's request lines.
 */
public final class AdTestKit {
	/**
	 * The image bytes served wherever an ad's images point.
	 */
	public static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGMwTpsJAAICATNWh+JUAAAAAElFTkSuQmCC");

	/** Serves the config and starts the SDK for the key; returns its core once the config is in. */
	public static AdlibManagerCore startSdk(AdServerRule server, Context context, String key, String config) throws Exception {
		server.put("ads.sdk.example/config/" + key, config);
		final List<Integer> what = new ArrayList<Integer>();
		AdlibManagerCore core = new AdlibManagerCore(key, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what.add(msg.what);
			}
		}, null);
		core.onCreate(context);
		// 2 is the config-loaded message; 1 would mean the start failed.
		assertTrue(idleUntil(() -> what.contains(2)));
		return core;
	}

	/** Serves a PNG at each http://host/path given. */
	public static void putImages(AdServerRule server, String... hostAndPaths) throws Exception {
		for (String path : hostAndPaths) {
			// put writes text, so the file is overwritten with the raw PNG bytes.
			Files.write(server.put(path, "").toPath(), PNG);
		}
	}

	/** A native image ad (type 1) whose images are at cdn.example/{id}-icon.png and -main.png. */
	public static String imageAd(String id) {
		// xid is the id, so the Recorder shows "ad:{id}".
		return "{\"type\": 1, \"xid\": \"" + id + "\", \"imp\": \"http://cdn.example/imp\", \"clk\": \"http://cdn.example/" + id + "\","
				+ " \"contents\": {" + common(id) + ", \"main\": \"http://cdn.example/" + id + "-main.png\"}}";
	}

	/** A native video ad (type 2) whose thumb video is cdn.example/{id}.mp4, length bytes long. */
	public static String videoAd(String id, int length) {
		return "{\"type\": 2, \"xid\": \"" + id + "\", \"imp\": \"http://cdn.example/imp\", \"clk\": \"http://cdn.example/" + id + "\","
				+ " \"time\": \"http://cdn.example/watched\", \"show\": \"http://cdn.example/show\","
				+ " \"contents\": {" + common(id) + ", \"main\": \"http://cdn.example/" + id + "-main.mp4\","
				+ " \"thumb\": \"http://cdn.example/" + id + ".mp4\", \"length\": " + length + ", \"redirect\": 0}}";
	}

	private static String common(String id) {
		return "\"btn\": \"Open\", \"icon\": \"http://cdn.example/" + id + "-icon.png\", \"title\": \"T\", \"subtitle\": \"S\","
				+ " \"desc\": \"D\", \"width\": 320, \"height\": 50, \"banner\": \"http://cdn.example/" + id + "-banner.png\", \"bgcolor\": \"#336699\"";
	}

	/**
	 * interval 60.
	 */
	public static String adList(String... ads) {
		return "{\"result\": \"0\", \"data\": {\"interval\": 60, \"ads\": [" + String.join(",", ads) + "]}}";
	}

	/**
	 * The errors every ad request shares, each for its own key: no URL in the config is 0; no ad
	 * (200) and a network error (300) are answered again from the cache, without a request, even
	 * once the server has an ad; a body that is not JSON is 400.
	 */
	public static void assertErrors(AdServerRule server, Context context, String urlName, Recorder recorder,
			Consumer<String> request) throws Exception {
		startSdk(server, context, "E0", "{}");
		// E0's config has no URL for the request, which answers error 0.
		request.accept("E0");
		// In order: no ad, no file at the URL, so a network error, and a body that is not JSON.
		String[] answers = {"{\"result\": \"1\", \"interval\": 60}", null, "not json"};
		for (int i = 0; i < answers.length; i++) {
			// The key carries the URL name, e.g. E1dynamic_url, which is also the path it is
			// served at.
			String key = "E" + (i + 1) + urlName;
			startSdk(server, context, key, "{\"" + urlName + "\": \"http://ads.sdk.example/" + key + "\"}");
			if (answers[i] != null) {
				server.put("ads.sdk.example/" + key, answers[i]);
			}
			int count = recorder.events.size();
			request.accept(key);
			// Each request must add one event before the next case starts.
			assertTrue(idleUntil(() -> recorder.events.size() > count));
			if (i < 2) {
				server.put("ads.sdk.example/" + key, adList(imageAd("e")));
				// Repeated with an ad now served; the expected events show the cached error again.
				request.accept(key);
			}
		}
		// 0 once, 200 and 300 twice each (first answer, then cache), 400 once.
		assertEquals("[error:0, error:200, error:200, error:300, error:300, error:400]", recorder.events.toString());
	}

	/** Records each callback of a native, RTB or exchange ad listener as a short word. */
	public static class Recorder extends AdListener implements com.rentanix.adlib.exad.AdListener {
		public final List<String> events = new ArrayList<String>();
		public final List<JSONObject> ads = new ArrayList<JSONObject>();

		@Override
		public void onError(int errorCode) {
			events.add("error:" + errorCode);
		}

		@Override
		public void onAdsLoaded(JSONObject ad) {
			ads.add(ad);
			// Exchange ads have no xid, so their img is recorded instead.
			events.add("ad:" + ad.optString("xid", ad.optString("img")));
		}

		@Override
		public void onAdCount(int count) {
			events.add("count:" + count);
		}

		@Override
		public void onNativeAdLoaded(JSONObject ad) {
			events.add("native:" + ad.optString("xid"));
		}

		@Override
		public void onNativeAdFailed() {
			events.add("failed");
		}
	}
}
