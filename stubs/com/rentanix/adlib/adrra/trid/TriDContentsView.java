package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.File;

/**
 * Stand-in for the 3D renderer's content view (the native TriD engine cannot be had): a plain
 * SurfaceView that logs what it is told and reports a content package as ready to play.
 */
public class TriDContentsView extends SurfaceView {
	private final OnNotifyListener listener;

	public TriDContentsView(Context context, AttributeSet attrs, Object config, Object resources,
			OnNotifyListener listener, String enginePath, boolean translucent, boolean debug) {
		super(context, attrs);
		this.listener = listener;
	}

	/**
	 * Logs each (key, value) the project tells the renderer under the tag "TriD".
	 */
	public void notify(String key, String value) {
		Log.i("TriD", key + "=" + value);
	}

	/**
	 * Answers ("play", "ready") on the main thread when the package file exists; otherwise nothing.
	 */
	public void goToApp(String path, String param) {
		if (path != null && new File(path).exists() && listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onNotify("play", "ready"));
		}
	}

	public boolean canProcessTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return canProcessTouchEvent(event);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void requestRender() {
	}

	public void release() {
	}
}
