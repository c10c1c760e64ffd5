/*
 * Runs NativeAdLoader2 under Robolectric against the local ad server from AdServerRule. It covers
 * full-screen video requests, the static parser that turns ad JSON into banner items, cache-file
 * length checks, per-key interval and max-count settings, and the cap on tracked media players.
 * The full-video tests go through requestFullVideo, which starts the SDK, serves the ad list,
 * points the shared singleton's context at a started Activity, and loads until the Recorder has
 * heard something. The Recorder keeps events as strings such as "ad:f1" or "error:200", so each
 * test compares the list's printed form.
 */
package com.rentanix.adlib.nativead;

import static adserver.AdServerRule.idleUntil;
import static com.rentanix.adlib.nativead.AdTestKit.adList;
import static com.rentanix.adlib.nativead.AdTestKit.imageAd;
import static com.rentanix.adlib.nativead.AdTestKit.startSdk;
import static com.rentanix.adlib.nativead.AdTestKit.videoAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.VideoView;

import adserver.AdServerRule;

import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.nativead.AdTestKit.Recorder;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerI;
import com.rentanix.adlib.nativead.aditem.AdlibNativeBannerV;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoader2Test {
	@Rule
	public final AdServerRule server = new AdServerRule();

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Collects the loader's callbacks as strings; each test reads its events list after idling the
	 * loopers.
	 */
	private final Recorder recorder = new Recorder();
	/**
	 * A fully set-up Activity, so shadowOf(host) can report which activity the loader started from
	 * it.
	 */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The key names both the SDK instance and the served ad URL, so each test gets its own path on
	 * the server.
	 */
	private void requestFullVideo(String key, String adList) throws Exception {
		startSdk(server, context, key, "{}");
		server.put("ads.sdk.example/ad/" + key, adList);
		// The host starts a full video from its screen, so the loader holds an Activity.
		NativeAdLoader2.getInstance().context = host;
		// The listener object itself goes into the JSON options, and "url" is the path served two
		// lines above; "isFullVideo" true selects the full-video path checked by the tests below.
		JSONObject option = new JSONObject().put("adListener", recorder).put("url", "http://ads.sdk.example/ad/" + key)
				.put("mediaKey", key).put("type", 2).put("prod", 2).put("count", 1).put("isFullVideo", true);
		NativeAdLoader2.getInstance().loadAd(option);
		// Fails the test if idleUntil gives up before the Recorder hears any event.
		assertTrue(idleUntil(() -> !recorder.events.isEmpty()));
	}

	@Test
	public void fullVideoAdPlaysInTheVideoPlayer() throws Exception {
		requestFullVideo("F1", adList(videoAd("f1", 5)));
		assertEquals("[ad:f1]", recorder.events.toString());
		// requested takes a pattern, so this passes for any GET of the show URL whatever query
		// follows.
		assertTrue(server.requested("GET http://cdn.example/show.*"));

		// The loader starts the player from the host Activity it was given, so that Activity's
		// shadow holds the Intent.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(AdlibVideoPlayer.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals("http://cdn.example/f1-main.mp4", extras.getString("play_url"));
		assertEquals("http://cdn.example/f1", extras.getString("clk_url"));

		// The player: its button opens the landing page, the end of the video is reported.
		AdlibVideoPlayer player = Robolectric.buildActivity(AdlibVideoPlayer.class, intent).setup().get();
		// The player's own layout is the first child of the content frame: child 0 is the
		// VideoView and child 1 is the button.
		ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(1).performClick();
		assertEquals("http://cdn.example/f1", shadowOf(player).getNextStartedActivity().getDataString());
		// Calls the completion listener by hand, with a null player, to stand in for the video
		// reaching its end; this is what triggers the watched request.
		shadowOf((VideoView) layout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
		assertTrue(server.requested("GET http://cdn.example/watched.*"));
	}

	@Test
	public void fullVideoRequestWithAnImageAdIsNoAd() throws Exception {
		requestFullVideo("F2", adList(imageAd("f2")));
		// An image ad cannot serve a full-video request, so the listener hears error 200 and no
		// player activity is started.
		assertEquals("[error:200]", recorder.events.toString());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void nativeRules() throws Exception {
		startSdk(server, context, "R0", "{}");
		// parseNativeAd picks the item class from the ad JSON: the image ad yields an
		// AdlibNativeBannerI and the video ad an AdlibNativeBannerV with its length (9 here).
		AdlibNativeBannerI image = (AdlibNativeBannerI) NativeAdLoader2.parseNativeAd(new JSONObject(imageAd("p1")));
		assertEquals("http://cdn.example/p1-main.png", image.mainImageUrl);
		assertEquals("http://cdn.example/p1-banner.png", image.getBannerUrl());
		assertEquals("http://cdn.example/p1", image.getClickUrl());
		AdlibNativeBannerV video = (AdlibNativeBannerV) NativeAdLoader2.parseNativeAd(new JSONObject(videoAd("p2", 9)));
		assertEquals("http://cdn.example/p2-main.mp4", video.mainVideoUrl);
		assertEquals("http://cdn.example/show", video.showUrl);
		assertEquals(9, video.videoLength);
		// Both an unknown type and a bare type with no other fields parse to null instead of
		// throwing.
		assertNull(NativeAdLoader2.parseNativeAd(new JSONObject("{\"type\": 3}")));
		assertNull(NativeAdLoader2.parseNativeAd(new JSONObject("{\"type\": 1}")));

		// A cached file counts only at its exact length (0 takes any).
		File file = new File(NativeAdLoader2.getCacheFilePath("http://cdn.example/c.mp4"));
		file.getParentFile().mkdirs();
		// Four bytes are written, so the checks below pass for an expected length of 4, pass for
		// 0, and fail for 5.
		Files.write(file.toPath(), new byte[4]);
		assertNotNull(NativeAdLoader2.getValidCacheFile("http://cdn.example/c.mp4", 4));
		assertNotNull(NativeAdLoader2.getValidCacheFile("http://cdn.example/c.mp4", 0));
		assertNull(NativeAdLoader2.getValidCacheFile("http://cdn.example/c.mp4", 5));

		NativeAdLoader2 loader = NativeAdLoader2.getInstance();
		// A negative interval is stored as 0.
		loader.setInterval("r", -5);
		assertEquals(0, loader.getInterval("r"));
		loader.setMaxCount("r", 5);
		// The second, smaller call leaves 5 in place, so a later max count of 3 does not lower it.
		loader.setMaxCount("r", 3);
		assertEquals(5, loader.getMaxCount("r"));

		// A fifth media player releases the oldest.
		MediaPlayer[] players = new MediaPlayer[5];
		// The loader holds at most four players, so adding the fifth releases players[0] (END
		// state) while players[1] stays IDLE.
		for (int i = 0; i < 5; i++) {
			players[i] = new MediaPlayer();
			loader.addMediaPlayer(players[i]);
		}
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).getState());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players[1]).getState());
		// Removing a player also releases it, not just forgets it.
		loader.removeMediaPlayer(players[1]);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).getState());
	}
}
