/*
 * Plays an ad video full screen, from the copy NativeAdLoader2 has cached when there is one and
 * otherwise from play_url itself. A button at the bottom opens clk_url. The first time playback
 * ends, the video counts as watched and a GET to v_report_url is sent. From then on, lifting a
 * finger on the stopped video restarts it and, when v_replay_url is given, reports that too.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.rentanix.adlib.nativead.NativeAdLoader2;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.HttpRequest.HttpMethod;

/**
 * The full-video screen NativeAdLoader2 starts: plays play_url (its cached copy when there is
 * one), shows a btnText button that opens clk_url, reports v_report_url once the video has been
 * watched, and after that replays it on a tap, reporting v_replay_url.
 */
public class AdlibVideoPlayer extends Activity {
	VideoView videoView;
	/**
	 * Set on the first completion only, so v_report_url is sent once per screen; it also gates
	 * tap-to-replay.
	 */
	boolean watched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		String playUrl = extras.getString("play_url");
		// Null when play_url has no cached copy; the choice is made just before playback starts.
		String cached = NativeAdLoader2.getExistingCacheFile(playUrl);

		FrameLayout layout = new FrameLayout(this);
		videoView = new VideoView(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		Button button = new Button(this);
		button.setText(extras.getString("btnText"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdPlatform.getInstance().openClickUrl(AdlibVideoPlayer.this, extras.getString("clk_url"), null, 0, 0, 0);
			}
		});
		layout.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);

		// Fires at the end of every playback, including replays; the watched flag keeps the report
		// to the first one.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (!watched) {
					watched = true;
					new HttpRequest().request(extras.getString("v_report_url"), null, HttpMethod.GET);
				}
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A replay needs three things: a finger lift, a finished first viewing, and a
				// video that is not already playing.
				if (event.getAction() == MotionEvent.ACTION_UP && watched && !videoView.isPlaying()) {
					videoView.start();
					if (extras.getString("v_replay_url") != null) {
						new HttpRequest().request(extras.getString("v_replay_url"), null, HttpMethod.GET);
					}
				}
				// Every touch is consumed, so taps before the first completion or during playback
				// do nothing.
				return true;
			}
		});
		// The listeners are attached before the source is set and playback starts, so the first
		// completion is always caught.
		videoView.setVideoPath(cached != null ? cached : playUrl);
		videoView.start();
	}
}
