package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dravibex.DravibexManager;
import com.rentanix.adlib.platform.AdPlatform;

import kr.dravibex.DownloadListener;

/**
 * Starts the SDK for one key: onCreate binds the SDK to the context and loads the key's config,
 * then tells the handler what=2 (ready) or what=1 (the server could not be reached or answered
 * badly).
 */
public final class AdlibManagerCore {
	private final String adlibKey;
	private Handler handler;
	final DownloadListener downloadListener;
	public boolean testMode = false;
	boolean soundEnabled = false;
	private boolean stopped = false;

	public AdlibManagerCore(String adlibKey, Handler handler, DownloadListener downloadListener) {
		this.adlibKey = adlibKey;
		this.handler = handler;
		this.downloadListener = downloadListener;
	}

	public final String getAdlibKey() {
		return adlibKey;
	}

	public final void setAdlibTestMode(boolean mode) {
		this.testMode = mode;
	}

	public final void setSoundEnabled(boolean enabled) {
		this.soundEnabled = enabled;
	}

	/**
	 * With a download listener (DravibexAdController.downloadEngine) a loaded config also starts the
	 * 3D engine check and the weekly cleanup of downloaded 3D contents.
	 */
	public final void onCreate(final Context context) {
		// Holding the application context keeps the singleton from pinning an Activity. It is set
		// before loadConfig because the cache and engine paths need it.
		AdlibConfig.getInstance().context = context.getApplicationContext();
		stopped = false;
		// The answer goes through this handler, so that after onDestroy the caller's hears nothing.
		AdPlatform.getInstance().loadConfig(context, adlibKey, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The engine check and cleanup run only after a good config and only with a
				// listener.
				if (msg.what == 2 && downloadListener != null) {
					DravibexManager.getInstance().checkEngine(context, downloadListener);
					DravibexManager.getInstance().deleteResources(context);
				}
				// After onDestroy the handler is null, so a late answer is dropped.
				if (handler != null) {
					handler.sendEmptyMessage(msg.what);
				}
			}
		});
	}

	public final void onResume(Context context) {
		// This only clears the flag; the config is not loaded again.
		stopped = false;
	}

	public final void onDestroy(Context context) {
		stopped = true;
		handler = null;
	}

	public final boolean isStopped() {
		return stopped;
	}
}
